/*
 * Builds the country person call list report: it loads person cost rows, groups them by country
 * name, drops groups outside requested value ranges, sorts them, and returns one page of country
 * rows, each with its sorted per-person detail rows. Country-level figures are always read from
 * the first cost row of a group, while detail rows use each row's own values. Grand totals cover
 * every filtered group, whereas page totals cover only the rows on the returned page. A second
 * entry point maps the numeric grid columns to export cell formats.
 */
package com.evberex.communicationsuite.services.reports.grid.country;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryPersonRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryPersonService;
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

/**
 * Country Person service that builds the country call list report, in which
 * person costs are grouped by country name and each country row carries its
 * per-person details.
 *
 */
@Service
public class CountryPersonService implements ICountryPersonService {

    /**
     * Key used for the user's column visibility, the company default header closing and column
     * ordering, and also returned as the report id.
     */
    private static final String REPORT_NAME = "country-call-list-person";
    /**
     * Collaborators are set once by the constructor and never reassigned.
     */
    private ICountryPersonRepository countryPersonRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IUpdateCallTablesService updateCallTablesService;

    @Override
    public ReportResponse getPersonListData(CallListReportRequest request) {
        ReportResponse result = new ReportResponse();
        // The total* counters accumulate over every filtered country group for the grand totals
        // row.
        long totalDuration = 0;
        long totalCallCount = 0;
        long totalLegCount = 0;
        long totalUnansweredCount = 0;
        double totalCost = 0;
        // The sumTotal* counters accumulate only over the rows of the returned page for the totals
        // row.
        long sumTotalDuration = 0;
        long sumTotalCount = 0;
        long sumTotalLegCount = 0;
        long sumTotalUnansweredCount = 0;

        double sumTotalCost = 0;
        // The user comes from the request context, and the user's locale selects the message
        // bundle used for every label and header below.
        User userInfo = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
        // Header names come from a constant list translated through the bundle, with the duration
        // type passed in, before the company default closing is applied for this report.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COUNTRY_PERSON_HEADER_NAMES,
                resourceBundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);

        JSONObject columnVisibility;
        // Any failure to load the stored visibility, including a stored entry count that differs
        // from the header count, falls back to default visibility for that many columns. For
        // example, six headers with five stored entries gives the default.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            if (!(columnVisibility.length() == headers.size()))
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // The call table update runs before the query for every login type except "vcr", compared
        // without regard to case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            this.updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, resourceBundle);

        // The helper receives the request before the repository query and before start, length and
        // top are read for paging below.
        ReportHelper.setLengthWithTopParameter(request);
        // Prepare details
        ArrayList<Object> details = new ArrayList<>();
        // Get top person costs
        ArrayList<CountryCustomCost> values = countryPersonRepository.getTopIntPersonCosts(request);

        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();

        // Prepare grid rows
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        // Group costs by country name
        Map<Object, List<CountryCustomCost>> entityListGrouped = values.stream()
                .collect(Collectors.groupingBy(w -> w.getCountryName()));

        Set<Entry<Object, List<CountryCustomCost>>> entries = entityListGrouped.entrySet();

        // Column 0 compares country names with a Turkish-locale collator. Columns 1, 2 and 3
        // compare leg count, unanswered count and duration, and any other index compares cost.
        // Numeric values go through a string into Double so that compareTo works whatever numeric
        // type the getters return.
        Comparator<Entry<Object, List<CountryCustomCost>>> valueComparator = (e1, e2) -> {
            Double v1 = null;
            Double v2 = null;
            if (request.getOrderColumnIndex() == 0) {
                // Country name is the first column.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(),
                        e2.getKey().toString());
            } else {
                if (request.getOrderColumnIndex() == 1) {
                    v1 = Double.valueOf("" + e1.getValue().get(0).getSumCallLegCount());
                    v2 = Double.valueOf("" + e2.getValue().get(0).getSumCallLegCount());
                } else if (request.getOrderColumnIndex() == 2) {
                    v1 = Double.valueOf("" + e1.getValue().get(0).getSumUnansweredCallsCount());
                    v2 = Double.valueOf("" + e2.getValue().get(0).getSumUnansweredCallsCount());
                } else if (request.getOrderColumnIndex() == 3) {
                    v1 = Double.valueOf("" + e1.getValue().get(0).getSumDuration());
                    v2 = Double.valueOf("" + e2.getValue().get(0).getSumDuration());
                } else {
                    v1 = Double.valueOf("" + e1.getValue().get(0).getSumCost());
                    v2 = Double.valueOf("" + e2.getValue().get(0).getSumCost());
                }
                return v1.compareTo(v2);
            }
        };

        // The entry set is copied into a list because the filter removes entries in place and
        // Collections.sort needs a list.
        List<Entry<Object, List<CountryCustomCost>>> listOfEntries = new ArrayList<Entry<Object, List<CountryCustomCost>>>(entries);
        // Filtering happens before sorting and before totals, so record counts and grand totals
        // reflect only the groups that pass.
        listOfEntries = applyValueFilters(request, listOfEntries);
        // Sort method needs a List, so let's first convert Set to List in Java
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps insertion order, so the sorted order survives. Keys are unique
        // because they come from the grouping.
        LinkedHashMap<Object, List<CountryCustomCost>> sortedByValue = new LinkedHashMap<Object, List<CountryCustomCost>>(
                listOfEntries.size());

        // now let's iterate over the sorted list and put key-value pair
        // separately to construct sorted map from unsorted Map in Java
        for (Entry<Object, List<CountryCustomCost>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        Integer endIndex;

        // The entries are snapshotted into a list so the page slice and the totals loop can use
        // index access.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // The page end is clamped to the group count. For example, start 20 and length 10 give 25
        // with 25 groups, and 30 with 40 groups.
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();

        }
        // This loop runs over all filtered groups, not just the page, so the grand totals ignore
        // paging.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry<String, List<CountryCustomCost>>) valuesAsArray.get(i);
            totalDuration += ((List<CountryCustomCost>) call.getValue()).get(0).getSumDuration();
            totalCallCount += ((List<CountryCustomCost>) call.getValue()).get(0).getSumCallCount();
            totalLegCount += ((List<CountryCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            totalUnansweredCount += ((List<CountryCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            totalCost += ((List<CountryCustomCost>) call.getValue()).get(0).getSumCost();
        }
        ArrayList<String> grandTotals = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Column 4 (cost) is hidden unless direction is 1 and internal calls are not shown. These
        // writes override whatever the stored visibility said.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("4", false);
        }
        // Column 5, the chart link column, is hidden when internal calls are shown or when
        // direction is 0.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("5", false);
        }
        // A header named "-" is always hidden, and every other header reads its flag from the JSON
        // under its index as a string key. Positions 0 to 4 of the grand totals row hold the
        // label, leg count, unanswered count, formatted duration and formatted cost, and any later
        // position is blank.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);

            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }

            if (i == 0) {
                grandTotals.add(resourceBundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(String.valueOf(totalLegCount));
            } else if (i == 2) {
                grandTotals.add(String.valueOf(totalUnansweredCount));
            } else if (i == 3) {
                grandTotals
                        .add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(totalCost), request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }
        // The filtered group count and the top value go through the helper, and the resulting
        // count is used for both filtered and total records.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set; otherwise the field is null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // With length 0 the response carries only counts and grand totals, with no rows, headers,
        // visibility, actions or dates.
        if (request.getLength() == 0) {return result;}
        // Each iteration adds one grid row, one action value map and one detail list at the same
        // position, so the three lists stay index-aligned.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry<String, List<CountryCustomCost>>) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();

            entity.add(call.getKey().toString());
            entity.add(String.valueOf(((List<CountryCustomCost>) call.getValue()).get(0).getSumCallLegCount()));
            entity.add(String.valueOf(((List<CountryCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount()));
            entity.add(DateTimeUtility.setDurationOfReports(((List<CountryCustomCost>) call.getValue()).get(0).getSumDuration(),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(
                    Double.toString(((List<CountryCustomCost>) call.getValue()).get(0).getSumCost()), request.getDigitsAfterFloatPoint()));
            // This cell is the target of the second action, which is bound to column 5.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            list.add(entity);
            ArrayList<Object> country = new ArrayList<>();
            // Each row's action values hold a single-element list under the key "country".
            Map<String, Object> countryAction = new HashMap<>();
            // The redirect action carries the country id, not the country name.
            country.add(((List<CountryCustomCost>) call.getValue()).get(0).getId());

            countryAction.put("country", country);
            actionValues.add(countryAction);
            // Page totals take the same first-row group sums, limited to the rows shown.
            sumTotalDuration += ((List<CountryCustomCost>) call.getValue()).get(0).getSumDuration();
            sumTotalLegCount += ((List<CountryCustomCost>) call.getValue()).get(0).getSumCallLegCount();
            sumTotalUnansweredCount += ((List<CountryCustomCost>) call.getValue()).get(0).getSumUnansweredCallsCount();
            sumTotalCost += ((List<CountryCustomCost>) call.getValue()).get(0).getSumCost();

            ArrayList<Object> entityDetail = new ArrayList<Object>();
            // When row is null, 5 is used as the detail row count. othersCount is distinct company
            // count minus that count plus one: for example, 12 distinct with row 5 gives 8.
            Integer rowCount = request.getRow() == null ? 5 : request.getRow();
            Integer othersCount = ((List<CountryCustomCost>) call.getValue()).get(0).getDistinctCompanyCount() - rowCount + 1;
            // Detail rows are sorted by the same column index and keyword as the country list.
            List<CountryCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());

            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<Object> detail = new ArrayList<Object>();
                // A detail row named "DIGER" is shown as the localized "Other" label with
                // othersCount in brackets. Every other name goes through rearrangeName.
                detail.add((callEntity.get(j).getName().equals("DIGER"))
                        ? resourceBundle.getString("Other") + " (" + othersCount + ")"
                        : rearrangeName(request, callEntity.get(j)));

                detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
                detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
                detail.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()), request.getDigitsAfterFloatPoint()));
                // The blank cell gives detail rows the same six cells as a country row.
                detail.add("");
                entityDetail.add(detail);
            }
            details.add(entityDetail);
        }

        // This totals row has the same layout as the grand totals, but it uses the page-only sums.
        ArrayList<String> totals = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                totals.add(resourceBundle.getString("Total"));
            } else if (i == 1) {
                totals.add(String.valueOf(sumTotalLegCount));
            } else if (i == 2) {
                totals.add(String.valueOf(sumTotalUnansweredCount));
            } else if (i == 3) {
                totals.add(
                        DateTimeUtility.setDurationOfReports(sumTotalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                totals.add(Formatter.formatFloatingPoint(Double.toString(sumTotalCost), request.getDigitsAfterFloatPoint()));
            } else {
                totals.add("");
            }
        }
        // Both actions share the same per-row values list. Column 0 redirects to the call details
        // report, and column 5 redirects by country to the outgoing country dashboard.
        ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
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
        result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listintperson_List"));
        result.setData(list);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        // The first column, holding the country name, stays fixed on the left, and no column is
        // fixed on the right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // Both dates are localized with the user's locale, and the " | " separator is appended
        // only to the start date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));
        // Row details are attached unless row is exactly 0. A null row, which is treated as 5
        // above, still attaches them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(details);
        }
        // The page totals row is sent only when no top limit is set.
        result.setTotals(request.getTop() == null ? totals : null);
        return result;
    }

    /**
     * Sorts one country's detail rows by the grid column. A null orderKey sorts ascending.
     * Any other index sorts by cost, like the country list.
     */
    private List<CountryCustomCost> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        // A null orderKey becomes an empty string so that equalsIgnoreCase can run; "desc" is
        // matched here in any case.
        List<CountryCustomCost> result = new ArrayList<>();
        orderKey = Objects.toString(orderKey, "");
        // The switch unboxes orderColumn, so it must not be null. Case 0 sorts names in natural
        // String order rather than with the collator used for countries.
        switch (orderColumn) {
            case 0:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getName).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getName)).collect(Collectors.toList());
                }
                break;
            case 1:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getCallLegCount).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getCallLegCount)).collect(Collectors.toList());
                }
                break;
            case 2:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getUnansweredCallsCount)).collect(Collectors.toList());
                }
                break;
            case 3:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getDuration).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getDuration)).collect(Collectors.toList());
                }
                break;
            case 4:
            default:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getCost).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<CountryCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CountryCustomCost::getCost)).collect(Collectors.toList());
                }
                break;
        }
        // Move the "DIGER" (others) entry to the end of the list.
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }

        // The returned list is a new list built by the stream, so the grouped map's list keeps its
        // order.
        return result;
    }

    /**
     * Each filter removes groups from the passed list in place and returns that same list. With
     * several filters, a group must pass all of them.
     */
    private List<Entry<Object, List<CountryCustomCost>>> applyValueFilters(CallListReportRequest request,
            List<Entry<Object, List<CountryCustomCost>>> listOfEntries) {
        // With no filters, the list is returned unchanged, and filter ids other than 1 to 4 are
        // ignored.
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Id 1 keeps groups whose leg count lies within min and max inclusive; the bounds
                // are parsed as int. For example, min "5" and max "10" remove a group with 12
                // legs. A bound that cannot be parsed throws NumberFormatException.
                if (request.getValueFilters().get(i).getId() == 1) {
                    for (Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumCallLegCount() <= Integer
                                .parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumCallLegCount() >= Integer
                                        .parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    // Id 2 applies the same inclusive int range to the unanswered call count.
                    for (Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumUnansweredCallsCount() <= Integer
                                .parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumUnansweredCallsCount() >= Integer
                                        .parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    // Id 3 applies the same inclusive int range to the summed duration value as
                    // returned by the entity.
                    for (Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumDuration() <= Integer
                                .parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumDuration() >= Integer
                                        .parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // Id 4 compares cost with bounds parsed as double and removes groups above max
                    // or below min, which also keeps both ends inclusive.
                    for (Iterator<Entry<Object, List<CountryCustomCost>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Entry<Object, List<CountryCustomCost>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumCost() > Double
                                .parseDouble(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumCost() < Double
                                        .parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * StringUtils.isEmpty treats null and "" alike. When both the title and record number flags
     * are true, both present values give "N (12 - T)", one present value gives "N (12)" or "N
     * (T)", and neither gives just the name.
     */
    private String rearrangeName(CallListReportRequest request, CountryCustomCost entity) {
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo())
                && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName().concat(" (").concat(entity.getRecordNo()).concat(" - ")
                        .concat(entity.getTitle()).concat(")");

            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName().concat(" (").concat(entity.getTitle()).concat(")");

            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getName().concat(" (").concat(entity.getRecordNo()).concat(")");

            } else {
                return entity.getName();

            }

        } else if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()
                && !StringUtils.isEmpty(entity.getRecordNo())) {
            return entity.getName().concat(" (").concat(entity.getRecordNo()).concat(")");

        } else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle()
                && !StringUtils.isEmpty(entity.getTitle())) {
            return entity.getName().concat(" (").concat(entity.getTitle()).concat(")");
        } else {
            return entity.getName();

        }
    }

    /**
     * Column 0 (the name) and column 5 (the link) get no entry. Columns 1 and 2 are integers, and
     * column 4 is always a float.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        // Column 3 follows the duration type: 2 gives a float, 3 gives a seconds-to-hh:mm:ss
        // duration format, and any other value or null gives an integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else{
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Spring injects all four collaborators through this single constructor.
     */
    public CountryPersonService(
            final ICountryPersonRepository countryPersonRepository,
            final IReportOptionsService reportOptionsService,
            final HeaderUtility headerUtility,
            final IUpdateCallTablesService updateCallTablesService) {
        this.countryPersonRepository = countryPersonRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }


}
