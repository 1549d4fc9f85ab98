/*
 * Builds the country-by-company call list report. Company-level cost rows from the repository are
 * grouped by country, filtered by value ranges, sorted and paged. They are then turned into
 * display strings with grand totals, page totals, per-country company detail rows and click
 * actions. getCompanyListData drives the whole path: it calls applyValueFilters before sorting and
 * orderDetails for each shown country. Header names, column visibility and labels come from the
 * user's locale and stored report options. getExcelColumnFormat supplies export cell formats for
 * the same numbered columns.
 */
package com.evberex.communicationsuite.services.reports.grid.country;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryCompanyService;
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

/**
 * Spring bean; the four collaborators arrive through the constructor and are only read afterwards,
 * so every per-request value lives in method locals.
 */
@Service
public class CountryCompanyService implements ICountryCompanyService {

    /* Local Constants */
    private static final String REPORT_NAME = "country-call-list-company";

    /**
     * Supplies the CountryCustomCost rows from which the report reads both per-company figures and
     * the country sums.
     */
    private ICountryCompanyRepository countryCompanyRepository;
    /**
     * Reads and defaults per-user column visibility, and orders the JSON headers, all keyed by
     * REPORT_NAME.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * With a zero request length, returns only counts and grand totals. Otherwise it also fills
     * data, detail rows, page totals, headers and actions for the rows from start up to endIndex.
     */
    @Override
    public ReportResponse getCompanyListData(CallListReportRequest request) {
        ReportResponse result = new ReportResponse();
        // Grand totals, summed over every country that passes the value filters, not just the
        // shown page.
        long totalDuration = 0;
        long totalCallCount = 0;
        long totalLegCount = 0;
        long totalUnansweredCount = 0;
        double totalCost = 0;

        // Page totals, summed only over the rows from start to endIndex.
        long sumTotalDuration = 0;
        long sumTotalCount = 0;
        long sumTotalLegCount = 0;
        long sumTotalUnansweredCount = 0;
        double sumTotalCost = 0;
        // Runs first so that every later read of the request's paging values sees whatever this
        // helper sets.
        ReportHelper.setLengthWithTopParameter(request);
        // Header List
        User userInfo = ContextManager.get().getUser();
        // Labels and header names come from the messages bundle in the user's locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COUNTRY_HEADER_NAMES, resourceBundle,
                request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);
        // Taken from the filter where-clause builder; when true, the call count column is forced
        // hidden further down.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            // Stored visibility is used only when it has one entry per header. A size mismatch is
            // thrown so that it lands in the same fallback as a failed lookup.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Fallback visibility is sized to the header count.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Call Table Update
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, resourceBundle);
        }
        ArrayList<Object> details = new ArrayList<>();
        // Get Data
        ArrayList<CountryCustomCost> values = countryCompanyRepository.getTopIntCompanyCosts(request);

        ArrayList<Map<String, Object>> actionValues = new ArrayList<Map<String, Object>>();
        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();

        // The group map is unordered, so row order comes only from the sort below. Within a group,
        // every later read of the country sums uses the row at index 0.
        Map<Object, List<CountryCustomCost>> entityListGrouped = values.stream().collect(Collectors.groupingBy(w -> w.getCountryName()));
        Set<Map.Entry<Object, List<CountryCustomCost>>> entries = entityListGrouped.entrySet();

        // Column 0 sorts by country name with a Turkish collator. Columns 1 to 4 compare the call
        // count, leg count, unanswered count and duration sums, and any other index compares cost
        // sums. Numbers pass through a string into Double so every sum type compares the same way;
        // for example 120 and 95 become 120.0 and 95.0, and 95.0 sorts first ascending.
        Comparator<Map.Entry<Object, List<CountryCustomCost>>> valueComparator = (e1, e2) -> {
            Double v1 = null;
            Double v2 = null;
            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(
                        e1.getKey().toString(), e2.getKey().toString());
            } else if (request.getOrderColumnIndex() == 1) {
                v1 = Double.valueOf("" + (e1.getValue().get(0).getSumCallCount()));
                v2 = Double.valueOf("" + (e2.getValue().get(0).getSumCallCount()));
            } else if (request.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf("" + (e1.getValue().get(0).getSumCallLegCount()));
                v2 = Double.valueOf("" + (e2.getValue().get(0).getSumCallLegCount()));
            } else if (request.getOrderColumnIndex() == 3) {
                v1 = Double.valueOf("" + (e1.getValue().get(0).getSumUnansweredCallsCount()));
                v2 = Double.valueOf("" + (e2.getValue().get(0).getSumUnansweredCallsCount()));
            } else if (request.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf("" + (e1.getValue().get(0).getSumDuration()));
                v2 = Double.valueOf("" + (e2.getValue().get(0).getSumDuration()));
            } else {
                v1 = Double.valueOf("" + (e1.getValue().get(0).getSumCost()));
                v2 = Double.valueOf("" + (e2.getValue().get(0).getSumCost()));
            }
            return v1.compareTo(v2);
        };

        // Copying the entries into an ArrayList lets the filters remove items through the iterator
        // without touching the group map.
        List<Map.Entry<Object, List<CountryCustomCost>>> listOfEntries = new ArrayList<Map.Entry<Object, List<CountryCustomCost>>>(entries);
        listOfEntries = applyValueFilters(request, listOfEntries);
        // Only the exact lowercase keyword desc reverses the order; null or any other value sorts
        // ascending. Collections.sort is stable, so ties keep their prior order.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        // A LinkedHashMap keeps the sorted order when the entries are turned into an array for
        // index access.
        LinkedHashMap<Object, List<CountryCustomCost>> sortedByValue = new LinkedHashMap<Object, List<CountryCustomCost>>(listOfEntries.size());
        for (Map.Entry<Object, List<CountryCustomCost>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        Integer endIndex;
        // endIndex caps the page at the list size. With 12 countries, start 10 and length 10 give
        // 12; with start 15 the page loop never runs.
        if ((request.getStart() + request.getLength()) > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Grand totals add up every filtered country before paging, so they do not change from
        // page to page.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry<Object, List<CountryCustomCost>> call = (Map.Entry<Object, List<CountryCustomCost>>) valuesAsArray.get(i);
            totalDuration += call.getValue().get(0).getSumDuration();
            totalCallCount += call.getValue().get(0).getSumCallCount();
            totalLegCount += call.getValue().get(0).getSumCallLegCount();
            totalUnansweredCount += call.getValue().get(0).getSumUnansweredCallsCount();
            totalCost += call.getValue().get(0).getSumCost();
        }

        ArrayList<String> grandTotals = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Internal calls hide column 1 and the cost column 5. Column 5 is also hidden for any
        // direction other than 1. Column 6, the chart link, is hidden for internal calls or
        // direction 0.
        if (request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("5", false);
        }
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("6", false);
        }

        // The where-clause flag hides column 1 as well, overriding the stored value.
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Visibility and grand totals are built in header order. A header named - is always
        // hidden, and every other column reads its stored flag by its index as a string key.
        // Columns past 5 get an empty total.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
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
                grandTotals.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 5) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost), request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        // The record count comes from the filtered size and the top value. When top is set, both
        // totals lists are left null.
        Long count = ReportHelper.delegateSizeOfReports((long) valuesAsArray.size(), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // A zero length returns counts and grand totals only, before any data, headers or actions
        // are set.
        if (request.getLength() == 0) {
            return result;
        }

        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry<Object, List<CountryCustomCost>> call = (Map.Entry<Object, List<CountryCustomCost>>) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<String>();
            // Seven cells per row, in header positions: country name, the three count sums,
            // duration, cost and the chart icon link.
            entity.add(call.getKey().toString());
            entity.add(String.valueOf(call.getValue().get(0).getSumCallCount()));
            entity.add(String.valueOf(call.getValue().get(0).getSumCallLegCount()));
            entity.add(String.valueOf(call.getValue().get(0).getSumUnansweredCallsCount()));
            entity.add(DateTimeUtility.setDurationOfReports(call.getValue().get(0).getSumDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(Double.toString(call.getValue().get(0).getSumCost()), request.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            list.add(entity);

            // One action entry per shown row, holding the country id from the first row of the
            // group, so entry k lines up with data row k for both click actions below.
            ArrayList<Object> country = new ArrayList<>();
            Map<String, Object> countryAction = new HashMap<String, Object>();
            country.add(call.getValue().get(0).getId());
            countryAction.put("country", country);
            actionValues.add(countryAction);

            /* Total Calculation */

            sumTotalDuration += call.getValue().get(0).getSumDuration();
            // Unlike the grand totals, these sums cover only the rows of this page.
            sumTotalCount += call.getValue().get(0).getSumCallCount();
            sumTotalLegCount += call.getValue().get(0).getSumCallLegCount();
            sumTotalUnansweredCount += call.getValue().get(0).getSumUnansweredCallsCount();
            sumTotalCost += call.getValue().get(0).getSumCost();

            ArrayList<Object> entityDetail = new ArrayList<>();
            // A null row setting counts as 5. othersCount is the distinct company count minus
            // rowCount plus one; for example, 12 companies with 5 rows gives 8, shown as the Other
            // label followed by (8).
            Integer rowCount = request.getRow() == null ? 5 : request.getRow();
            Integer othersCount = call.getValue().get(0).getDistinctCompanyCount() - (rowCount) + 1;

            // Detail rows are sorted by the same column and keyword as the countries, with the
            // DIGER row moved last.
            List<CountryCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<Object> detail = new ArrayList<>();
                // The DIGER row is relabelled with the localized Other text and the count; other
                // rows keep their names. The last cell stays empty because detail rows carry no
                // chart link.
                detail.add(callEntity.get(j).getName().equals("DIGER") ? resourceBundle.getString("Other") + " (" + othersCount + ")" : callEntity.get(j).getName());
                detail.add(String.valueOf(callEntity.get(j).getCallCount()));
                detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
                detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
                detail.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getDuration(), request.getDurationType()
                    , request.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()), request.getDigitsAfterFloatPoint()));
                detail.add("");
                entityDetail.add(detail);
            }
            // details gets one list per shown row, in the same order as the data.
            details.add(entityDetail);
        }

        ArrayList<String> totals = new ArrayList<>();
        // Page totals follow the same column layout as the grand totals, with the localized Total
        // label first.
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

        // Column 0 redirects to the call details report and column 6 to the outgoing country
        // dashboard; both read the same per-row country ids.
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

        /*Result Mapping */
        result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listintcompany_List"));
        result.setData(list);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date ends with a separator so the two dates can be shown side by side.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));
        // Detail rows are attached when row is null or any non-zero value; a row setting of 0
        // leaves them off.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(details);
        }
        result.setTotals(request.getTop() == null ? totals : null);
        return result;
    }

    /**
     * Sorts one country's company rows by the column matching the report's sort column and returns
     * a new list. The order is descending when the keyword is desc in any case. The switch unboxes
     * orderColumn, so it must not be null.
     */
    private List<CountryCustomCost> orderDetails(Map.Entry<Object, List<CountryCustomCost>> entry, Integer orderColumn, String orderKey) {
        List<CountryCustomCost> result = new ArrayList<CountryCustomCost>();
        // A null keyword becomes empty, which falls through to ascending.
        orderKey = Objects.toString(orderKey, "");

        switch (orderColumn) {
            case 0:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getName).reversed()).collect(Collectors.toList());
                } else {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getName)).collect(Collectors.toList());
                }
                break;
            case 1:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getCallCount).reversed()).collect(Collectors.toList());
                } else {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getCallCount)).collect(Collectors.toList());
                }
                break;
            case 2:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getCallLegCount).reversed()).collect(Collectors.toList());
                } else {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getCallLegCount)).collect(Collectors.toList());
                }
                break;
            case 3:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount).reversed()).collect(Collectors.toList());
                } else {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount)).collect(Collectors.toList());
                }
                break;
            case 4:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getDuration).reversed()).collect(Collectors.toList());
                } else {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getDuration)).collect(Collectors.toList());
                }
                break;
            case 5:
            // Column 5 and any unknown index sort by cost, matching the country comparator's final
            // branch.
            default:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getCost).reversed()).collect(Collectors.toList());
                } else {
                    result = entry.getValue().stream().sorted(Comparator.comparing(CountryCustomCost::getCost)).collect(Collectors.toList());
                }
                break;
        }

        // Move the aggregated "other" row to the end
        for (int i = 0; i < result.size(); i++) {
            // The row named DIGER is appended to the end and removed from its old place, so it
            // follows the sorted companies whatever its values. The list came from collect, so the
            // group's own list is untouched.
            if (result.get(i).getName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }

        return result;
    }

    /**
     * Drops countries whose sum for the filter id falls outside min to max inclusive. Ids map to
     * sums as follows: 1 call count, 2 leg count, 3 unanswered, 4 duration, 5 cost. Filters apply
     * one after another, so a country must pass all of them. For example, min 10, max 50 and a
     * call count sum of 60 removes the country.
     */
    private List<Map.Entry<Object, List<CountryCustomCost>>> applyValueFilters(CallListReportRequest request,
                                                                                 List<Map.Entry<Object, List<CountryCustomCost>>> listOfEntries) {
        // A null filter list leaves the entries unchanged; unknown ids are ignored.
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    for (Iterator<Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        // Bounds are parsed as int for ids 1 to 4 and as double for cost. A bound
                        // that does not parse throws NumberFormatException out of the report.
                        if (tmp.getValue().get(0).getSumCallCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumCallCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    for (Iterator<Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumCallLegCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumCallLegCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    for (Iterator<Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumUnansweredCallsCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumUnansweredCallsCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    for (Iterator<Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    for (Iterator<Map.Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumCost() > Double.parseDouble(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumCost() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Maps export column index to cell format: columns 1 to 3 are integers and column 5 is a
     * float. Column 4 follows the duration type: 2 is a float, 3 is seconds shown as hh:mm:ss, and
     * anything else, including null, is an integer. Columns 0 and 6 get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        if(Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            excelFormat.put(4,ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /* All-Args Constructor */
    public CountryCompanyService(final ICountryCompanyRepository countryCompanyRepository,
                                 final IReportOptionsService reportOptionsService,
                                 final HeaderUtility headerUtility,
                                 final IUpdateCallTablesService updateCallTablesService){
        // Constructor injection; Spring supplies each collaborator when it builds the bean.
        this.countryCompanyRepository = countryCompanyRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }
}
