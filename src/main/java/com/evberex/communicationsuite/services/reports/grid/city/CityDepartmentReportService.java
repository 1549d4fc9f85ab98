/*
 * Builds a paged grid report of call statistics grouped by city, where each city row carries its
 * own sums and an expandable list of per-name detail rows, and maps the grid's columns to
 * spreadsheet export formats. Repository rows are grouped by city name, narrowed by the request's
 * value filters, sorted on the requested column, then cut to the requested page. Grand totals
 * cover every city left after filtering, while page totals cover only the rows shown. Column
 * visibility comes from the user's saved options with a default fallback, and then request flags
 * can hide columns 1, 5 and 6. Each page row also gets redirect action data holding its city and
 * country codes.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityDepartmentReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityDepartmentReportService;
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import static com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility.replaceTokens;

/**
 * The shown methods never reassign the four injected collaborators, so all per-request state lives
 * in the locals of getCityDepartmentListData.
 */
@Service
public class CityDepartmentReportService implements ICityDepartmentReportService {

    /**
     * Key for the header defaults, saved column visibility and column order lookups, and the
     * report id sent back to the client; changing it makes every one of those lookups use a
     * different key.
     */
    private static final String REPORT_NAME = "city-call-list-department";

    /**
     * Set only through the constructor: the repository supplies the rows, and the other three
     * supply headers, column options and the daily call-table refresh.
     */
    private ICityDepartmentReportRepository cityDepartmentReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IUpdateCallTablesService updateCallTablesService;


    /**
     * Reads the current user from ContextManager, so it must run where a context with a user is
     * set. With a length of 0 it returns only the counts and grand totals, leaving data, headers,
     * visibility and actions unset.
     */
    @Override
    public ReportResponse getCityDepartmentListData(CallListReportRequest request) {

        ReportResponse result = new ReportResponse();

        // The total* sums span every city left after filtering and feed the grand totals; the
        // sumTotal* sums span only the cities on the current page and feed the page totals.
        long totalDuration = 0L;
        long totalCallCount = 0L;
        long totalLegCount = 0L;
        long totalUnansweredCount = 0L;
        double totalCost = 0d;
        long sumTotalDuration = 0L;
        long sumTotalCount = 0L;
        long sumTotalLegCount = 0L;
        long sumTotalUnansweredCount = 0L;
        double sumTotalCost = 0d;


        //GET USER INFORMATION
        User userInfo = ContextManager.get().getUser();

        //PREPARE LOCALE
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));

        //Get Headers
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CITY_DEPARTMENT_HEADER_NAMES, resourceBundle, request.getDurationType());

        // Runs before the visibility lookup because saved visibility is accepted only when its
        // entry count equals this final header count.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);

        //conditional for hiding call count
        var filterSelector = FilterSelector.createWhereClause(request);
        // Comes from the where-clause builder; it is passed to the call-table refresh and later
        // hides column 1.
        Boolean isCallCountHide = filterSelector.getHideCallCount();

        JSONObject columnVisibility;
        // Any exception while loading saved visibility, or a saved object whose size differs from
        // the header count, falls back to default visibility for that many columns; for example, 8
        // saved flags against 7 headers forces the default.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        //Update Call Tables
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, resourceBundle);
        }

        // Applied to the request before the request reaches the repository and before start and
        // length are read for paging.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<Object> details = new ArrayList<>();
        // Each row holds both per-name values and its city's sums; the code below reads the city
        // sums from only the first row of each city group.
        ArrayList<CityCustomCost> values = cityDepartmentReportRepository.getTopCityDepartmentCosts(request);
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();

        //columnVisibility Canceler
        if (request.isShowInternalCalls() == true) {
            columnVisibility.put("1", false);
        }
        if (request.getDirection() != 1 || request.isShowInternalCalls() == true) {
            columnVisibility.put("5", false);
        }
        if (request.isShowInternalCalls() == true || request.getDirection() == 0) {
            columnVisibility.put("6", false);
        }
        if (isCallCountHide == true) {
            columnVisibility.put("1", false);
        }


        //Order and Apply Filters
        Map<Object, List<CityCustomCost>> entityListGrouped = values.stream().collect(Collectors.groupingBy(w -> w.getCityName()));
        Set<Entry<Object, List<CityCustomCost>>> entries = entityListGrouped.entrySet();

        // Columns 1 to 5 compare the city sums of each group's first row, converted through their
        // string form to Double so every numeric getter type compares the same way. Any other
        // index, including 0, compares city names with Turkish-locale collation.
        Comparator<Entry<Object, List<CityCustomCost>>> valueComparator = (e1, e2) -> {

            Double v1 = null;
            Double v2 = null;

            if (request.getOrderColumnIndex() == 1) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCallCount() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumCallCount() + "");
            } else if (request.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCallLegCount() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumCallLegCount() + "");
            } else if (request.getOrderColumnIndex() == 3) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumUnansweredCallsCount() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumUnansweredCallsCount() + "");
            } else if (request.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumDuration() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumDuration() + "");
            } else if (request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCost() + "");
                v2 = Double.valueOf(e2.getValue().get(0).getSumCost() + "");
            } else {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }

            return v1.compareTo(v2);
        };

        // Copied into a new list so filtering can remove entries through an iterator and sorting
        // can reorder them without touching the grouped map.
        List<Entry<Object, List<CityCustomCost>>> listOfEntries = new ArrayList<>(entries);

        // Filtering runs before sorting and paging, so record counts, grand totals and pages
        // reflect only the cities that survive.
        listOfEntries = applyValueFilters(request, listOfEntries);

        // Only the exact lowercase "desc" reverses the order, and this reversal also applies to
        // the name-collation branch; null or any other keyword sorts ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // LinkedHashMap keeps insertion order, so the entry array built from it stays in display
        // order.
        LinkedHashMap<Object, List<CityCustomCost>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());

        for (Entry<Object, List<CityCustomCost>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // Each element of this raw list is a Map.Entry from city name to that city's rows, indexed
        // directly by the total and paging loops.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        //PAGINATION
        Integer endIndex;

        // endIndex is start plus length, clamped to the list size; for example, 23 cities with
        // start 20 and length 10 give endIndex 23, so the last page shows three rows.
        if ((request.getStart() + request.getLength()) > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        //grand total calculations .
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Entry call = (Entry) valuesAsArray.get(i);

            totalDuration += ((List<CityCustomCost>) call.getValue()).get(0).getSumDuration();
            totalCallCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount();
            totalLegCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            totalUnansweredCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            totalCost += ((List<CityCustomCost>) call.getValue()).get(0).getSumCost();

        }

        ArrayList<String> grandTotals = new ArrayList<>();

        // A header of "-" always hides its column; otherwise the flag is read from the visibility
        // object under the index as a string. Grand-total cells follow column positions: a label,
        // three counts, the formatted duration, the formatted cost, then blanks for any later
        // column.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            if (i == 0) {
                grandTotals.add(resourceBundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(String.valueOf(totalCallCount));
            } else if (i == 2) {
                grandTotals.add(String.valueOf(totalLegCount));
            } else if (i == 3) {
                grandTotals.add(String.valueOf(totalUnansweredCount));
            } else if (i == 4) {
                // Duration and cost go through the same formatters and digit count as the rows, so
                // totals display in the same units.
                grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 5) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost), request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        // The filtered city count goes to the helper together with top, and the one result serves
        // as both the filtered and the total record count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top value is set; page totals follow the same rule
        // further down.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);


        // A zero length stops here, after the counts and grand totals are set.
        if (request.getLength() == 0) {
            return result;
        }

        // Runs from start up to endIndex, so a start at or beyond the list size yields no rows.
        // Each city row has seven cells in column order; the last is a chart icon link that lines
        // up with the column-6 action.
        for (int i = request.getStart(); i < endIndex; i++) {

            Entry call = (Entry) valuesAsArray.get(i);

            ArrayList<String> entity = new ArrayList<>();
            entity.add(call.getKey().toString());
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount()));
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount()));
            entity.add(String.valueOf(((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount()));
            entity.add(DateTimeUtility.setDurationOfReports(((List<CityCustomCost>) call.getValue()).get(0).getSumDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(Double.toString(((List<CityCustomCost>) call.getValue()).get(0).getSumCost()), request.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            list.add(entity);

            // Adds one action map per page row, in the same order as the data rows, each holding
            // the city code and country code wrapped in one-element lists.
            ArrayList<Object> city = new ArrayList<>();
            ArrayList<Object> country = new ArrayList<>();
            Map<String, Object> cityAction = new HashMap<>();

            city.add(((List<CityCustomCost>) call.getValue()).get(0).getCityCode());
            country.add(((List<CityCustomCost>) call.getValue()).get(0).getCountryCode());
            cityAction.put("city", city);
            cityAction.put("country", country);
            actionValues.add(cityAction);

            // Page totals accumulate only the rows on this page.
            sumTotalDuration += ((List<CityCustomCost>) call.getValue()).get(0).getSumDuration();
            sumTotalCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallCount();
            sumTotalLegCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            sumTotalUnansweredCount += ((List<CityCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            sumTotalCost += ((List<CityCustomCost>) call.getValue()).get(0).getSumCost();

            //COMPANY DETAILS
            ArrayList<Object> entityDetail = new ArrayList<>();

            // Uses 5 when the request has no row value. The "Other" label count is the city's
            // distinct company count minus this value plus one; for example, 12 distinct companies
            // with row 5 give "Other (8)".
            Integer rowCount = request.getRow() == null ? 5 : request.getRow();
            Integer othersCount = ((List<CityCustomCost>) call.getValue()).get(0).getDistinctCompanyCount() - rowCount + 1;

            // Detail rows are sorted on the same column and direction as the cities, and any
            // "DIGER" row is moved last.
            List<CityCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());

            for (int j = 0; j < callEntity.size(); j++) {

                ArrayList<Object> detail = new ArrayList<>();

                // A name equal to "DIGER" is replaced with the localized Other label plus the
                // count; other names appear unchanged. Detail cells use per-row values rather than
                // city sums and end with an empty cell in place of the chart link, which keeps
                // them aligned with the seven city columns.
                detail.add(callEntity.get(j).getName().equals("DIGER") ? resourceBundle.getString("Other") + " (" + othersCount + ")" : callEntity.get(j).getName());
                detail.add(String.valueOf(callEntity.get(j).getCallCount()));
                detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
                detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
                detail.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()), request.getDigitsAfterFloatPoint()));
                detail.add("");
                entityDetail.add(detail);
            }

            details.add(entityDetail);

        }

        // Same layout as the grand totals, but with the "Total" label and sums from this page
        // only.
        ArrayList<String> totals = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                totals.add(resourceBundle.getString("Total"));
            } else if (i == 1) {
                totals.add(String.valueOf(sumTotalCount));
            } else if (i == 2) {
                totals.add(String.valueOf(sumTotalLegCount));
            } else if (i == 3) {
                totals.add(String.valueOf(sumTotalUnansweredCount));
            } else if (i == 4) {
                totals.add(DateTimeUtility.setDurationOfReports(sumTotalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 5) {
                totals.add(Formatter.formatFloatingPoint(Double.toString(sumTotalCost), request.getDigitsAfterFloatPoint()));
            } else {
                totals.add("");
            }
        }
        // Both actions share one per-row values list: column 0 redirects to the call-details
        // report and column 6 to the country dashboard.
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
        actionRouteDetail.setColumn(6);
        actions.add(actionRouteDetail);

        result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listldcity_List"));
        result.setData(list);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        // Pins the first column, the city name, on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date ends with a " | " separator so start and end render as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));


        // True when row is null or non-zero; a row of 0 leaves row details unset, even though they
        // were still built above.
        if ((Objects.nonNull(request.getRow()) && request.getRow() == 0) == false || Objects.isNull(request.getRow())) {
            result.setRowDetail(details);
        }
        result.setTotals(request.getTop() == null ? totals : null);

        return result;

    }


    /**
     * Returns a new sorted list of one city's rows, leaving the group's own list in its original
     * order. Columns 1 to 5 sort by per-row call count, leg count, unanswered count, duration and
     * cost; any other column sorts by name. The order is descending when the keyword equals "desc"
     * ignoring case, unlike the case-sensitive city sort, and a null keyword counts as ascending.
     */
    private List<CityCustomCost> orderDetails(Entry value, Integer orderColumn, String orderKey) {

        List<CityCustomCost> result = new ArrayList<>();
        orderKey = Objects.isNull(orderKey) ? "" : orderKey;

        switch (orderColumn) {
            case 1:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallCount).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallCount)).collect(Collectors.toList());
                }
                break;

            case 2:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallLegCount).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCallLegCount)).collect(Collectors.toList());
                }
                break;

            case 3:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount)).collect(Collectors.toList());
                }
                break;

            case 4:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getDuration).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getDuration)).collect(Collectors.toList());
                }
                break;

            case 5:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCost).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getCost)).collect(Collectors.toList());
                }
                break;

            default:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getName).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CityCustomCost>) value.getValue()).stream().sorted(Comparator.comparing(CityCustomCost::getName)).collect(Collectors.toList());
                }
                break;

        }
        // Moving a "DIGER" row appends it and then removes its old slot, shifting later rows left.
        // When the loop later reaches the moved row at the end, it is appended and removed again,
        // so it stays last, and the loop ends because the size never grows; for example, [A,
        // DIGER, B] becomes [A, B, DIGER].
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }


    /**
     * Filters run in request order, each narrowing what the earlier ones left, and entries are
     * removed in place. The filter id selects the city sum: 1 call count, 2 leg count, 3
     * unanswered count, 4 duration, 5 cost; any other id removes nothing. Ids 1 to 3 parse bounds
     * as int and ids 4 and 5 as double, so a bound that is not a number after token replacement
     * throws NumberFormatException.
     */
    private List<Entry<Object, List<CityCustomCost>>> applyValueFilters(CallListReportRequest request, List<Entry<Object, List<CityCustomCost>>> listOfEntries) {

        // A null filter list or an empty entry list returns the input unchanged.
        if (request.getValueFilters() != null && !listOfEntries.isEmpty()) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                String min = request.getValueFilters().get(i).getMin();
                String max = request.getValueFilters().get(i).getMax();

                // Placeholders [1] to [5] in a filter bound are replaced with the column sums of
                // the entry being tested (see replaceTokens).

                if (!StringUtils.isEmpty(max)) {
                    // With a max set, entries outside the inclusive min-to-max range are removed;
                    // for example, min "10" and max "50" drop a city with 60 calls and keep cities
                    // with 10 or 50. Bounds are resolved again for each entry because the tokens
                    // depend on that entry's sums.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallCount() > Integer.parseInt(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumCallCount() < Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 2) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallLegCount() > Integer.parseInt(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumCallLegCount() < Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 3) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumUnansweredCallsCount() > Integer.parseInt(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumUnansweredCallsCount() < Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 4) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumDuration() > Double.parseDouble(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumDuration() < Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 5) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCost() > Double.parseDouble(replaceTokens(max, tmp)) || tmp.getValue().get(0).getSumCost() < Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    }

                } else {
                    // Without a max, min acts as an excluded value, and entries whose sum equals
                    // it are removed; for example, id 1 with min "0" removes cities with zero
                    // calls. Duration and cost are compared as doubles for exact equality.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 2) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallLegCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 3) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumUnansweredCallsCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 4) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumDuration() == Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }

                    } else if (request.getValueFilters().get(i).getId() == 5) {
                        Iterator<Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCost() == Double.parseDouble(replaceTokens(min, tmp))) {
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
     * Maps grid column index to export cell format, giving columns 0 and 6 no entry. Column 4
     * follows durationType: 2 maps to FLOAT, 3 to DURATION_SEC_TO_HH_MM_SS, and any other value or
     * null to INTEGER.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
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
     * This is the only constructor, so Spring injects all four collaborators through it.
     */
    public CityDepartmentReportService(
            final ICityDepartmentReportRepository cityDepartmentReportRepository,
            final IReportOptionsService reportOptionsService,
            final HeaderUtility headerUtility,
            final IUpdateCallTablesService updateCallTablesService) {
        this.cityDepartmentReportRepository = cityDepartmentReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }
}
