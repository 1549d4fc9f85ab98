/*
 * Builds a paged, city-level call report. Repository rows are grouped by city name, filtered by
 * value ranges and sorted by the requested column, then a page of them becomes table rows, each
 * with its own sorted detail rows. Column visibility starts from the user's stored options or
 * defaults and is then narrowed by the call direction, internal-call and hide-count flags. Grand
 * totals cover every filtered city, page totals cover only the page, and both are left out when a
 * top limit is set. A second method maps columns to cell formats for export.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICitySiteReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICitySiteReportService;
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

@Service
public class CitySiteReportService implements ICitySiteReportService {

    /**
     * The key for stored column visibility, header defaults and column order, and the report id
     * set on the response.
     */
    private static final String REPORT_NAME = "city-call-list-site";

    private ICitySiteReportRepository citySiteReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * @param request
     *            This object includes filter options for city site call list.
     * @return Returns detailed city site call list report for an end-user.
     */
    @Override
    public ReportResponse getCitySiteListData(final CallListReportRequest request) {
        // Two sets of accumulators: total* sums every city left after filtering and feeds
        // grandTotals, while sumTotal* sums only the cities on the requested page and feeds
        // totals.
        final ReportResponse result = new ReportResponse();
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
        final User userInfo = ContextManager.get().getUser();
        // Every header, total label, the "Other" label and the report title come from this bundle
        // in the user's locale, so a missing key throws MissingResourceException.
        final ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CITY_SITE_HEADER_NAMES, resourceBundle,
                request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);

        var filterSelector = FilterSelector.createWhereClause(request);
        // Unboxed in the if further down, so a null here would throw NullPointerException there.
        Boolean isCallCountHide = filterSelector.getHideCallCount();

        JSONObject columnVisibility;

        // Stored visibility is kept only when it has one entry per header. A count mismatch is
        // raised as an exception so that it, like any failure while loading, falls through to
        // default visibility sized to the headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // The daily call table update is skipped only when the login type equals "vcr", ignoring
        // case; every other login runs it before the report rows are fetched.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, resourceBundle);

        ReportHelper.setLengthWithTopParameter(request);
        final ArrayList<Object> details = new ArrayList<>();
        // Each CityCustomCost is one detail line of a city. City-level figures are always read
        // from the first row of a group, so that row's Sum* fields stand for the whole city.
        final ArrayList<CityCustomCost> values = citySiteReportRepository.getTopCitySiteCosts(request);
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Keys are header indexes as strings: 1 is call count, 5 cost and 6 the chart link column.
        // Call count is hidden for internal calls or when the filter hides counts. Cost shows only
        // for direction 1 without internal calls. The chart column is hidden for internal calls or
        // direction 0. These overrides run after the stored options are loaded, so they take
        // precedence over the user's choice.
        if (request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("5", false);
        }
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("6", false);
        }
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // groupingBy builds a HashMap keyed by city name, so its order means nothing until the
        // sort below; each group holds all detail rows of one city.
        Map<Object, List<CityCustomCost>> entityListGrouped = values.stream().collect(Collectors.groupingBy(w -> w.getCityName()));

        Set<Map.Entry<Object, List<CityCustomCost>>> entries = entityListGrouped.entrySet();
        // Reads the requested column from each city's first row and boxes it to Double through its
        // string form, so counts, duration and cost all compare the same way. Index 0 or any index
        // above 5 sorts by city name with a Turkish collator, which places "Çorum" before
        // "Denizli", whereas raw char comparison would put it after every name starting with A to
        // Z.
        Comparator<Map.Entry<Object, List<CityCustomCost>>> valueComparator = (e1, e2) -> {
            Double v1 = null;
            Double v2 = null;

            if (request.getOrderColumnIndex() == 1) {
                v1 = Double.valueOf("" + e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf("" + e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf("" + e1.getValue().get(0).getSumCallLegCount());
                v2 = Double.valueOf("" + e2.getValue().get(0).getSumCallLegCount());
            } else if (request.getOrderColumnIndex() == 3) {
                v1 = Double.valueOf("" + e1.getValue().get(0).getSumUnansweredCallsCount());
                v2 = Double.valueOf("" + e2.getValue().get(0).getSumUnansweredCallsCount());
            } else if (request.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf("" + e1.getValue().get(0).getSumDuration());
                v2 = Double.valueOf("" + e2.getValue().get(0).getSumDuration());
            } else if (request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf("" + e1.getValue().get(0).getSumCost());
                v2 = Double.valueOf("" + e2.getValue().get(0).getSumCost());
            } else {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }

            return v1.compareTo(v2);
        };

        // Copied into an ArrayList so filtering can remove entries and sorting can reorder them
        // without touching the grouped map.
        List<Map.Entry<Object, List<CityCustomCost>>> listOfEntries = new ArrayList<>(entries);
        listOfEntries = applyValueFilters(request, listOfEntries);
        // Only the exact lowercase keyword "desc" reverses the order here; anything else,
        // including null, sorts ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc"))
            Collections.sort(listOfEntries, valueComparator.reversed());
        else
            Collections.sort(listOfEntries, valueComparator);
        // The LinkedHashMap keeps the sorted order; its entries are then turned into an
        // array-backed list so the page can be read by index.
        LinkedHashMap<Object, List<CityCustomCost>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<CityCustomCost>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        // endIndex is clamped to the number of cities: start 20 and length 10 over 25 cities gives
        // 25 instead of 30. If start is already past the end, the page loop runs zero times.
        Integer endIndex;
        if ((request.getStart() + request.getLength()) > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else
            endIndex = request.getLength() + request.getStart();

        // Walks every filtered city, not just the page, so grand totals stay the same from page to
        // page.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry<Object, List<CityCustomCost>> call = (Map.Entry<Object, List<CityCustomCost>>) valuesAsArray.get(i);

            totalDuration += call.getValue().get(0).getSumDuration();
            totalCallCount += call.getValue().get(0).getSumCallCount();
            totalLegCount += call.getValue().get(0).getSumCallLegCount();
            totalUnansweredCount += call.getValue().get(0).getSumUnansweredCallsCount();
            totalCost += call.getValue().get(0).getSumCost();

        }

        final ArrayList<String> grandTotals = new ArrayList<String>();
        // Produces one visibility flag and one grand-total cell per header. A header equal to "-"
        // is always hidden; any other flag is read from columnVisibility under the index as a
        // string key, and a missing key throws JSONException. Cells 1 to 5 follow the row layout
        // (call count, leg count, unanswered, duration, cost), and any later column gets an empty
        // string.
        for (int i = 0; i < (headers.size()); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));

            if (i == 0)
                grandTotals.add(resourceBundle.getString("Overall_total"));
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

        // The filtered city count is widened to Long through its string form and passed to
        // ReportHelper with the top value. The result is reported as both the filtered and the
        // total record count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // A zero length returns only the counts and grand totals, with no rows, headers,
        // visibility, actions or dates set on the response.
        if (request.getLength() == 0)
            return result;
        // Rows are built only for the page slice from start to endIndex. Each row has seven cells
        // in header order: city name, call count, leg count, unanswered count, formatted duration,
        // formatted cost and a pie-chart link that the second action targets through column 6.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry<Object, List<CityCustomCost>> call = (Map.Entry<Object, List<CityCustomCost>>) valuesAsArray.get(i);

            final ArrayList<String> entity = new ArrayList<String>();
            entity.add(call.getKey().toString());
            entity.add(String.valueOf(call.getValue().get(0).getSumCallCount()));
            entity.add(String.valueOf(call.getValue().get(0).getSumCallLegCount()));
            entity.add(String.valueOf(call.getValue().get(0).getSumUnansweredCallsCount()));
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration()), request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(Double.toString(call.getValue().get(0).getSumCost()), request.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            list.add(entity);

            // One action value per page row, holding the city code and the country code, each
            // wrapped in a single-element list. Its position matches the row's position in list.
            ArrayList<Object> city = new ArrayList<>();
            ArrayList<Object> country = new ArrayList<>();
            Map<String, Object> cityAction = new HashMap<String, Object>();
            city.add(call.getValue().get(0).getCityCode());
            country.add(call.getValue().get(0).getCountryCode());
            cityAction.put("city", city);
            cityAction.put("country", country);
            actionValues.add(cityAction);

            // Page totals add up only the cities that make it onto this page.
            sumTotalDuration += call.getValue().get(0).getSumDuration();
            sumTotalCount += call.getValue().get(0).getSumCallCount();
            sumTotalLegCount += call.getValue().get(0).getSumCallLegCount();
            sumTotalUnansweredCount += call.getValue().get(0).getSumUnansweredCallsCount();
            sumTotalCost += call.getValue().get(0).getSumCost();

            final ArrayList<Object> entityDetail = new ArrayList<Object>();

            // A null row setting defaults to 5. othersCount is the distinct company count minus
            // the row count plus one; for example, 12 companies with 5 rows gives 8. It appears
            // only in the label of a "DIGER" row.
            Integer rowCount = request.getRow() == null ? 5 : request.getRow();
            Integer othersCount = ((call.getValue().get(0).getDistinctCompanyCount() - rowCount + 1));

            // Detail rows are sorted by the same column index as the cities. A null keyword
            // becomes "", which orderDetails treats as ascending.
            List<CityCustomCost> callEntity = orderDetails(call, request.getOrderColumnIndex(), Objects.toString(request.getOrderSortKeyword(), ""));

            for (int j = 0; j < callEntity.size(); j++) {
                final ArrayList<Object> detail = new ArrayList<Object>();
                // A "DIGER" name is replaced by the localized "Other" label with the count
                // appended, such as "Other (8)"; all other names pass through unchanged.
                detail.add(callEntity.get(j).getName().equals("DIGER") ? resourceBundle.getString("Other") + " ("+othersCount+")" : callEntity.get(j).getName());
                detail.add(String.valueOf(callEntity.get(j).getCallCount()));
                detail.add(String.valueOf(callEntity.get(j).getCallLegCount()));
                detail.add(String.valueOf(callEntity.get(j).getUnansweredCallsCount()));
                detail.add(
                        DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(Double.toString(callEntity.get(j).getCost()), request.getDigitsAfterFloatPoint()));
                // The empty last cell keeps each detail row at seven cells, in line with the main
                // row's chart column.
                detail.add("");
                entityDetail.add(detail);
            }

            details.add(entityDetail);

        }

        // Same cell layout as grand totals, but built from the sums of the rows on this page only.
        final ArrayList<String> totals = new ArrayList<String>();
        for (int i = 0; i < (headers.size()); i++) {
            if (i == 0)
                totals.add(resourceBundle.getString("Total"));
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

        // Both actions share the same per-row city and country values. A click on column 0, the
        // city name, goes to the call details report; a click on column 6, the chart link, goes to
        // the outgoing country dashboard.
        final ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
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
        // Headers go through the report options service with the user and REPORT_NAME, while
        // visibility is passed in plain header index order.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date gets a " | " separator appended; the end date has none.
        result.setStartDate(
                ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
        result.setEndDate(
                ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));

        // Detail rows are attached unless row is explicitly 0; a null row counts as the default
        // and still sends details.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(details);

        // Like grand totals, page totals are sent only when no top limit is set.
        result.setTotals(request.getTop() == null ? totals : null);
        return result;
    }

    /**
     * Returns a new list of a city's detail rows, sorted by the requested column, descending when
     * the keyword equals "desc" in any case. Columns 1 to 5 sort by call count, leg count,
     * unanswered count, duration and cost. Any other index sorts by name in natural String order,
     * not by the Turkish collator used for cities. Sorting runs on a stream, so the list inside
     * the entry keeps its order.
     */
    private List<CityCustomCost> orderDetails(Map.Entry entry, final Integer orderColumn, final String orderKey) {
        List<CityCustomCost> result = new ArrayList<>();
        switch (orderColumn) {
            case 1:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCallCount)
                                    .reversed()).collect(Collectors.toList());
                else
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCallCount))
                            .collect(Collectors.toList());

                break;
            case 2:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCallLegCount)
                                    .reversed()).collect(Collectors.toList());
                else
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCallLegCount))
                            .collect(Collectors.toList());

                break;
            case 3:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount)
                                    .reversed()).collect(Collectors.toList());
                else
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getUnansweredCallsCount))
                            .collect(Collectors.toList());

                break;
            case 4:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getDuration)
                                    .reversed()).collect(Collectors.toList());
                else
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getDuration))
                            .collect(Collectors.toList());

                break;
            case 5:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCost)
                                    .reversed()).collect(Collectors.toList());
                else
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getCost))
                            .collect(Collectors.toList());

                break;
            default:
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getName)
                                    .reversed()).collect(Collectors.toList());
                else
                    result = ((List<CityCustomCost>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(CityCustomCost::getName))
                            .collect(Collectors.toList());

                break;
        }

        // Move the "DIGER" (others) row to the end
        for (int i = 0; i < result.size(); i++) {
            // The same object is appended before index i is removed, which keeps the size
            // unchanged and the loop bound valid. The moved row is met again at the tail and
            // re-appended in place, and every other row keeps its sorted order.
            if (result.get(i).getName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }

        return result;
    }

    /**
     * Filters run one after another on the same list, so an entry must pass every filter to stay.
     * Each filter id picks a city-level value: 1 call count, 2 leg count, 3 unanswered count, 4
     * duration, 5 cost. Other ids are ignored. The list comes back unchanged when there are no
     * filters or no entries.
     */
    private List<Map.Entry<Object, List<CityCustomCost>>> applyValueFilters(
            final CallListReportRequest request, List<Map.Entry<Object, List<CityCustomCost>>> listOfEntries) {

        if (request.getValueFilters() != null && !listOfEntries.isEmpty()) {

            // Placeholders [1] to [5] are replaced by the call count, leg count, unanswered count,
            // duration and cost sums of the entry being tested. For example, a max of "[1]" with a
            // sum call count of 40 becomes "40".

            for (int i = 0; i < request.getValueFilters().size(); i++) {

                String min = request.getValueFilters().get(i).getMin();
                String max = request.getValueFilters().get(i).getMax();

                // Tokens are replaced for each entry with that entry's own values (see replaceTokens)

                if (!StringUtils.isEmpty(max)) {
                    // With a max set, an entry is kept only inside the inclusive range from min to
                    // max: for id 5 with min "10" and max "50", a cost of 60 is removed and a cost
                    // of 50 stays. Counts are parsed with Integer.parseInt and duration or cost
                    // with Double.parseDouble, so a min or max that does not parse after token
                    // replacement throws NumberFormatException.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        // Removal goes through the iterator so the list can shrink while it is
                        // walked without a ConcurrentModificationException.
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallCount() > Integer.parseInt(replaceTokens(max, tmp))
                                    || tmp.getValue().get(0).getSumCallCount() < Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 2) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallLegCount() > Integer.parseInt(replaceTokens(max, tmp))
                                    || tmp.getValue().get(0).getSumCallLegCount() < Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 3) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumUnansweredCallsCount() > Integer.parseInt(replaceTokens(max, tmp))
                                    || tmp.getValue().get(0).getSumUnansweredCallsCount() < Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 4) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumDuration() > Double.parseDouble(replaceTokens(max, tmp))
                                    || tmp.getValue().get(0).getSumDuration() < Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 5) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCost() > Double.parseDouble(replaceTokens(max, tmp))
                                    || tmp.getValue().get(0).getSumCost() < Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    }
                } else {
                    // Without a max, min acts as a single value to exclude: only entries exactly
                    // equal to it are removed. For example, min "0" for id 3 drops cities with no
                    // unanswered calls.
                    if (request.getValueFilters().get(i).getId() == 1) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 2) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCallLegCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 3) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumUnansweredCallsCount() == Integer.parseInt(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 4) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            // Duration and cost are compared with exact double equality in this
                            // branch.
                            if (tmp.getValue().get(0).getSumDuration() == Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    } else if (request.getValueFilters().get(i).getId() == 5) {
                        Iterator<Map.Entry<Object, List<CityCustomCost>>> it = listOfEntries.iterator();
                        while (it.hasNext()) {
                            Map.Entry<Object, List<CityCustomCost>> tmp = it.next();
                            if (tmp.getValue().get(0).getSumCost() == Double.parseDouble(replaceTokens(min, tmp))) {
                                it.remove();
                            }
                        }
                    }
                }
            }
        }
        // The same list instance is returned after removal in place.
        return listOfEntries;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(final CallListReportRequest request) {
        // Maps export column index to cell format. Columns 1 to 3 are integers. Column 4 depends
        // on durationType: 2 is float, 3 is seconds shown as hh:mm:ss, and anything else or null
        // is integer. Column 5, cost, is float. Column 0, the city name, gets no entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        } else
            excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());

        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * This is the constructor to set object types it takes four parameters
     * 
     * @param citySiteReportRepository
     *            from citySiteReportRepository interface.
     * @param reportOptionsService
     *            from reportOptionsService interface.
     * @param headerUtility
     *            from headerUtility class.
     * @param updateCallTablesService
     *            from updateCallTablesService interface.
     */
    public CitySiteReportService(final ICitySiteReportRepository citySiteReportRepository,
            final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility,
            final IUpdateCallTablesService updateCallTablesService) {

        // All four collaborators arrive through this single constructor, which Spring uses to
        // inject the @Service bean; none is checked for null.
        this.citySiteReportRepository = citySiteReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }

}
