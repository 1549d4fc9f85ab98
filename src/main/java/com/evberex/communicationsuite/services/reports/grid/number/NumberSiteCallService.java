/*
 * Builds the "number by site" grid report. Call records fetched for the request are grouped by
 * number, filtered by value ranges, sorted, totaled and paged into table rows, and each number
 * gets a nested list of per-site detail rows. Each group's first record supplies the number-level
 * sums, while every record in the group supplies one site row. Column visibility, header
 * placeholders and grand totals are adjusted to the call direction and the internal-call flag, and
 * the response also carries three action descriptors and optional pie and bar chart data. A
 * separate method maps the numeric columns to export cell formats.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberSiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberSiteCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberSiteCallService;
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
import java.util.Map.Entry;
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
 * Raw-type warnings are suppressed because the paged rows are read back from an Object array as
 * raw Entry values and cast to a List of NumberSiteCallEntity at each use.
 */
@SuppressWarnings("rawtypes")
@Service
@AllArgsConstructor
public class NumberSiteCallService implements INumberSiteCallService {

    /**
     * All collaborators are set through the constructor that Lombok generates for every field, and
     * Spring uses it for injection; no request data is kept in fields, so each call works only on
     * local variables.
     */
    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private INumberSiteCallRepository numberSiteCallRepository;
    private ISiteBarReportService siteBarReportService;
    private ReportUtility reportUtility;

    /**
     * Produces one page of the report plus totals for the whole filtered set. Headers and
     * visibility are resolved first, then the daily call table update runs unless the login type
     * is "vcr", and then the call list is read, grouped by getGroupId, filtered, sorted and
     * totaled. Paging uses start and length against the number of groups, not raw records, and a
     * length of zero returns only counts and grand totals.
     */
    @Override
    public ReportResponse getSiteNumberCalls(CallListReportRequest reportInput, User user) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> details = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumberType = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        // Labels such as "Overall_total", "Other" and the report title come from the "messages"
        // bundle for the user's locale, so a missing key there throws MissingResourceException at
        // runtime.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The hide-call-count flag comes from the where-clause object built for this request; when
        // it is true, column 1 is hidden further down.
        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();

        // Get headers
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.NUMBER_SITE_REPORT_HEADERS, bundle,
                reportInput.getDurationType());
        // The header list may be replaced here, so the later index-based edits that set columns 4
        // and 5 to "-" work on the result of this call.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "number-call-service-Site");

        // Read permission levels for the report page and the phonebook. Both are passed to number
        // masking, and a phonebook level of 5 or more is needed for the add-to-phonebook icon.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.grid.number.site");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        JSONObject columnVisibility;
        // Saved visibility is keyed by column index as a string ("0", "1", ...). If loading fails,
        // or the stored count differs from the header count (for example 6 stored flags against 7
        // headers), control passes to the default visibility sized to the headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "number-call-report-Site");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Run table update query
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, columnVisibility, headers, false, bundle);
        }

        // This is applied to the request before the repository query and before start and length
        // are used for paging below.
        ReportHelper.setLengthWithTopParameter(reportInput);
        // Returns the raw per-site records; the grouping below relies on every record of one
        // number sharing the same group id.
        List<NumberSiteCallEntity> calls = numberSiteCallRepository.getCallList(reportInput);
        Long totalDuration = 0L;
        Long totalCallCount = 0L;
        Long totalCallLeg = 0L;
        Double totalCost = 0D;
        ArrayList<Map<String, ArrayList<String>>> actionValues = new ArrayList<>();

        // Each group keeps the records of one number together. Its first element carries the
        // number-level sums (call count, call legs, duration, cost, distinct sites) used for
        // sorting, filtering, totals and the main row, and each element becomes one site detail
        // row.
        Map<Object, List<NumberSiteCallEntity>> entityListGrouped = calls.stream()
                .collect(Collectors.groupingBy(w -> w.getGroupId()));
        Set<Entry<Object, List<NumberSiteCallEntity>>> entries = entityListGrouped.entrySet();

        // Compares groups by the requested order column. Index 0 compares keys as text with a
        // Turkish collator, 2 compares call legs, 3 duration, 4 cost, and any other index call
        // count. Numeric values are converted to Double so that all numeric columns share one
        // compareTo.
        Comparator<Entry<Object, List<NumberSiteCallEntity>>> valueComparator = (e1, e2) -> {

            Double v1, v2;

            if (reportInput.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(),
                        e2.getKey().toString());
            } else if (reportInput.getOrderColumnIndex() == 3) {
                v1 = (double) e1.getValue().get(0).getSumDuration();
                v2 = (double) e2.getValue().get(0).getSumDuration();
            } else if (reportInput.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalCallLeg().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalCallLeg().toString());
            } else if (reportInput.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumTotalCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumTotalCost().toString());
            } else {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCallCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumCallCount().toString());
            }
            return v1.compareTo(v2);
        };

        List<Entry<Object, List<NumberSiteCallEntity>>> listOfEntries = new ArrayList<Entry<Object, List<NumberSiteCallEntity>>>(
                entries);

        // Filtering runs on the entry list before sorting, so removed groups are left out of
        // totals, counts and pages alike.
        listOfEntries = applyValueFilters(reportInput, listOfEntries);

        // Only the exact lowercase keyword "desc" reverses the order; null or any other keyword
        // sorts ascending.
        if (Objects.nonNull(reportInput.getOrderSortKeyword()) && reportInput.getOrderSortKeyword().equals("desc"))
            Collections.sort(listOfEntries, valueComparator.reversed());
        else
            Collections.sort(listOfEntries, valueComparator);
        // A LinkedHashMap keeps the sorted order while the entries are copied into it and turned
        // into an array for index-based paging.
        LinkedHashMap<Object, List<NumberSiteCallEntity>> sortedByValue = new LinkedHashMap<Object, List<NumberSiteCallEntity>>(
                listOfEntries.size());

        for (Entry<Object, List<NumberSiteCallEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // Paging reads entries by index from this array; the entries are raw, which is why the
        // casts below are needed.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex = null;

        // The page end is clamped to the group count. With start 20, length 10 and 25 groups,
        // endIndex is 25; with 40 groups it is 30.
        if (reportInput.getStart() + reportInput.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = reportInput.getLength() + reportInput.getStart();
        }

        // Totals add up every filtered group, not only the current page, so the grand total row
        // stays the same while paging. Call counts and legs are added as the int values of each
        // group's sums.
        int i = 0;
        while (i < valuesAsArray.size()) {
            Entry call = (Entry) valuesAsArray.get(i);
            totalCallCount += ((List<NumberSiteCallEntity>) call.getValue()).get(0).getSumCallCount().intValue();
            totalDuration += ((List<NumberSiteCallEntity>) call.getValue()).get(0).getSumDuration();
            totalCallLeg += ((List<NumberSiteCallEntity>) call.getValue()).get(0).getTotalCallLeg().intValue();
            totalCost += ((List<NumberSiteCallEntity>) call.getValue()).get(0).getSumTotalCost();
            i++;
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // The overrides below run after the saved settings and only ever hide columns. Internal
        // calls hide columns 1, 4 and 5, any direction other than 1 hides column 4, direction 0
        // hides column 5, and the hide-call-count flag hides column 1.
        if (reportInput.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }

        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls()) {
            columnVisibility.put("4", false);
        }

        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            columnVisibility.put("5", false);
        }

        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Direction 0 replaces headers 4 and 5 with "-", while direction 2 replaces only header 4.
        // A "-" header makes that column invisible whatever the saved visibility says.
        if (reportInput.getDirection().equals(0)) {
            headers.set(4, "-");
            headers.set(5, "-");
        }

        if (reportInput.getDirection().equals(2)) {
            headers.set(4, "-");
        }

        // Builds one visibility flag and one grand-total cell per header, so both lists line up
        // with the header indexes. Index 0 holds the localized "Overall_total" label, 1 to 4 hold
        // the formatted count, legs, duration and cost, and later columns hold an empty string.
        for (int j = 0; j < headers.size(); j++) {
            if (headers.get(j).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + j).toString()));
            }

            if (j == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (j == 1) {
                grandTotals.add(totalCallCount.toString());
            } else if (j == 2) {
                grandTotals.add(totalCallLeg.toString());
            } else if (j == 3) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(totalDuration.toString()),
                        reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (j == 4) {
                grandTotals
                        .add(Formatter.formatFloatingPoint(totalCost.toString(), reportInput.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        // The record count is derived from the number of filtered groups and the top parameter,
        // and the same value is used for both the filtered and the total count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), reportInput.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);

        // With zero length the response carries only counts and totals; data, headers, actions and
        // charts stay unset.
        if (reportInput.getLength() == 0) {
            return result;
        }

        // Matches keys made only of digits, "*", "#", "+", parentheses, spaces and hyphens.
        // Because matches() requires the whole key to fit, "0212 555-12-12" is treated as a number
        // and "Reception" as a description.
        String numberFormatRegex = "[0-9*#+() -]*";
        Pattern pattern = Pattern.compile(numberFormatRegex);

        i = reportInput.getStart();
        // Only groups from start up to endIndex become rows. Each group adds one data row, one
        // detail list, one actionValues entry and one actionPhoneNumberType entry, which keeps the
        // four lists aligned by index.
        while (i < endIndex) {
            Entry call = (Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();
            // The key is masked only when it parses as a number after everything except letters,
            // digits and underscores is stripped. For example, "+90 (212) 555" becomes "90212555"
            // and is masked using the two permission levels, while a text key is shown as is.
            entity.add((NumberUtils.isParsable(call.getKey().toString().replaceAll("[^a-zA-Z0-9_]", ""))
                    ? phoneNumberFormat.maskNumber(call.getKey().toString(), readF, phoneBookPermission)
                    : call.getKey().toString()));
            entity.add(((List<NumberSiteCallEntity>) call.getValue()).get(0).getSumCallCount().toString());
            entity.add(((List<NumberSiteCallEntity>) call.getValue()).get(0).getTotalCallLeg().toString());
            entity.add(DateTimeUtility.setDurationOfReports(
                    Long.valueOf(((List<NumberSiteCallEntity>) call.getValue()).get(0).getSumDuration().toString()),
                    reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(
                    ((List<NumberSiteCallEntity>) call.getValue()).get(0).getSumTotalCost().toString(),
                    reportInput.getDigitsAfterFloatPoint()));
            // Column 5 always holds the chart icon markup, and column 6 holds either the phonebook
            // icon or null.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            // Phonebook icon
            Map<String, ArrayList<String>> phoneNumberActionType = new HashMap<>();
            // The phonebook icon and its value appear only for groups flagged as undefined, and
            // only when the phonebook level is at least 5. Otherwise a null cell and a null action
            // entry are added, so actionPhoneNumberType keeps one entry per page row in data
            // order.
            if (Boolean.TRUE.equals(((List<NumberSiteCallEntity>) call.getValue()).get(0).getIsUndefined()) && phoneBookPermission >= 5) {
                entity.add("<a href=\"#\"><i class=\"far fa-address-book\"></i></a>");
                phoneNumberActionType.put("phone_number", new ArrayList<String>(Collections.singletonList(
                        (NumberUtils.isParsable(call.getKey().toString().replaceAll("[^a-zA-Z0-9_]", ""))
                                ? phoneNumberFormat.maskNumber(call.getKey().toString(), readF, phoneBookPermission)
                                : call.getKey().toString()))));
            } else {
                entity.add(null);
                phoneNumberActionType = null;
            }

            actionPhoneNumberType.add(phoneNumberActionType);
            data.add(entity);

            // Row details per site
            ArrayList<Object> entityDetail = new ArrayList<>();
            // The row setting defaults to 5 when absent. othersCount is the number shown after the
            // "Other" label: with 8 distinct sites and a row setting of 5 it is 8 - 5 + 1 = 4.
            Integer rowCount = reportInput.getRow() == null ? 5 : reportInput.getRow();
            Integer othersCount = ((List<NumberSiteCallEntity>) call.getValue()).get(0).getDistinctSiteCount().intValue()
                    - rowCount + 1;
            List<NumberSiteCallEntity> callEntity = orderDetails(call, reportInput.getOrderColumnIndex(),
                    reportInput.getOrderSortKeyword());

            Map<String, ArrayList<String>> actions = new HashMap<>();
            ArrayList<String> phoneNumber = new ArrayList<>();
            ArrayList<String> description = new ArrayList<>();

            Matcher matcher = pattern.matcher(call.getKey().toString());
            // One actionValues entry is added per page row, in step with data. It is null when the
            // displayed key contains "*" (such as a masked number), a phone_number entry when the
            // raw key fits the number pattern, and a phone_description entry otherwise. The raw
            // key, not the masked text, is sent in the last two cases.
            if (entity.get(0).contains("*")) {
                actionValues.add(null);
            } else if (Boolean.TRUE.equals(matcher.matches())) {
                phoneNumber.add(call.getKey().toString());
                actions.put("phone_number", phoneNumber);
                actionValues.add(actions);
            } else {
                description.add(call.getKey().toString());
                actions.put("phone_description", description);
                actionValues.add(actions);
            }

            int j = 0;
            while (j < callEntity.size()) {
                ArrayList<Object> detail = new ArrayList<>();

                // A site named "DIGER" is shown as the localized "Other" label with othersCount in
                // parentheses; every other site name is shown unchanged.
                detail.add(callEntity.get(j).getSiteName().equals("DIGER")
                        ? bundle.getString("Other") + " (" + othersCount + ")"
                        : callEntity.get(j).getSiteName());
                detail.add(callEntity.get(j).getCallCount().toString());
                detail.add(callEntity.get(j).getCallLeg().toString());
                detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()),
                        reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(callEntity.get(j).getTotalCost().toString(),
                        reportInput.getDigitsAfterFloatPoint()));
                // Two empty cells pad each detail row to the same seven cells as the main row.
                detail.add("");
                detail.add("");
                entityDetail.add(detail);
                j++;
            }

            details.add(entityDetail);
            i++;
        }

        //Action
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();

        // The drill-down action and the chart action share the same actionValues list, so both
        // rely on its one-entry-per-row order. The column for each action is looked up in the
        // user's saved column order for base indexes 0, 5 and 6.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "number-call-report-Site", 0));
        routeDetail.setValues(actionValues);

        actionChart.setAction("redirect-chart");
        actionChart.setColumn(reportOptionsService.getOrderColumn(user, "number-call-report-Site", 5));

        // Direction 1 targets the outgoing-number dashboard; every other direction targets the
        // incoming one.
        if (reportInput.getDirection() == 1)
            actionChart.setTarget("dashboard-outgoing-number");
        else
            actionChart.setTarget("dashboard-incoming-number");
        actionChart.setValues(actionValues);

        // The modal action targets report-directory-modal and uses the per-row values of
        // actionPhoneNumberType, where null marks a row without the phonebook icon.
        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();
        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("report-directory-modal");
        routeDetailAddGuide.setColumn(reportOptionsService.getOrderColumn(user, "number-call-report-Site", 6));
        routeDetailAddGuide.setValues(actionPhoneNumberType);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);
        actions.add(actionChart);
        actions.add(routeDetailAddGuide);

        // Build chart data
        Map<String, Object> charts = buildCharts(reportInput, user, headers);
        // Chart data comes from the bar report services, separately from the page rows. It is
        // replaced by an empty list when the page has no rows or no chart was built.
        result.setChart(CollectionUtils.isEmpty(data) ? new ArrayList<>() : charts.isEmpty() ? new ArrayList<>() : charts);

        result.setReportTitle(bundle.getString("Number_report_by_site"));
        result.setData(data);
        // Headers are returned in the user's saved column order for this report id.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "number-call-report-Site"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("number-call-report-Site");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The start date carries a " | " suffix so that it reads as a range when shown before the
        // end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);

        // Detail rows are attached when the row setting is null or non-zero; a row setting of 0
        // suppresses them.
        if (Objects.nonNull(reportInput.getRow()) && reportInput.getRow() != 0 || Objects.isNull(reportInput.getRow())) {
            result.setRowDetail(details);
        }

        return result;
    }

    /**
     * Returns an empty map unless the user's showGraph value is 1. Otherwise the order column
     * decides which site bar data is fetched and which header becomes the chart title, and the
     * same bar series are reshaped into pie chart pairs of name and combined values.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers) {
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            String title;
            BarReportResponse barReportResponse = null;
            // Case labels are order column indexes. Paired indexes such as 6 and 7 share one query
            // and the header of the lower index, and 0, 2, 10, 21 and any unlisted index fall back
            // to site count with header 2. The chosen title index must exist in headers, or get
            // throws.
            switch (request.getOrderColumnIndex()) {
                case 1:
                    barReportResponse = siteBarReportService.getSiteCallCountData(request, user);
                    title = headers.get(1);
                    break;
                case 3://duration
                    barReportResponse = siteBarReportService.getSiteDurationData(request, user);
                    title = headers.get(3);
                    break;
                case 4://cost
                    barReportResponse = siteBarReportService.getSiteCostData(request, user);
                    title = headers.get(4);
                    break;
                case 6://unanswered
                case 7://unanswered
                    barReportResponse = siteBarReportService.getSiteUnansweredCountData(request, user);
                    title = headers.get(6);
                    break;
                case 8://missed
                case 9://missed
                    barReportResponse = siteBarReportService.getSiteMissedCountData(request, user);
                    title = headers.get(8);
                    break;
                case 11://short answered
                case 12://short answered
                    barReportResponse = siteBarReportService.getSiteShortAnsweredCountData(request, user);
                    title = headers.get(11);
                    break;
                case 13://busy
                case 14://busy
                    barReportResponse = siteBarReportService.getSiteBusyCountData(request, user);
                    title = headers.get(13);
                    break;
                case 15://fault
                case 16://fault
                    barReportResponse = siteBarReportService.getSiteFaultCountData(request, user);
                    title = headers.get(15);
                    break;
                case 17://duration
                case 18://duration
                    barReportResponse = siteBarReportService.getSiteDurationData(request, user);
                    title = headers.get(17);
                    break;
                case 19://total cost
                case 20://total cost
                    barReportResponse = siteBarReportService.getSiteCostData(request, user);
                    title = headers.get(19);
                    break;
                case 0:
                case 10:
                case 21:
                case 2://site count
                default:
                    barReportResponse = siteBarReportService.getSiteCountData(request, user);
                    title = headers.get(2);
                    break;
            }

            // Each series becomes a pair of name and combined values; a null or empty name is
            // shown as "-".
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(!StringUtils.hasLength(entity.getName()) ? "-" : entity.getName());
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            ArrayList<CostReportResponse> pieChart = new ArrayList<>();
            pieChart.add(CostReportResponse.builder().chartData(chartList).build());
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }

        return charts;
    }

    /**
     * Sorts one group's site rows for the detail list using the same column index and keyword as
     * the main table: 0 sorts by site name, 1 by call count, 2 by call legs, 3 by duration and 4
     * by cost. Unlike the main sort, "desc" matches ignoring case here, and a null keyword is
     * treated as ascending.
     */
    private List<NumberSiteCallEntity> orderDetails(Entry entry, Integer orderColumn, String orderKey) {
        List<NumberSiteCallEntity> result = new ArrayList<>();
        orderKey = Objects.isNull(orderKey) ? "" : orderKey;
        switch (orderColumn) {
            case 0:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getSiteName).reversed())
                            .collect(Collectors.toList());
                } else {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getSiteName))
                            .collect(Collectors.toList());
                }
                break;
            case 1:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getCallCount).reversed())
                            .collect(Collectors.toList());
                } else {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getCallCount))
                            .collect(Collectors.toList());
                }
                break;
            case 2:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getCallLeg).reversed())
                            .collect(Collectors.toList());
                } else {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getCallLeg))
                            .collect(Collectors.toList());
                }
                break;
            case 3:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getDuration).reversed())
                            .collect(Collectors.toList());
                } else {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getDuration))
                            .collect(Collectors.toList());
                }
                break;
            case 4:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getTotalCost).reversed())
                            .collect(Collectors.toList());
                } else {
                    result = ((List<NumberSiteCallEntity>) entry.getValue()).stream()
                            .sorted(Comparator.comparing(NumberSiteCallEntity::getTotalCost))
                            .collect(Collectors.toList());
                }
                break;
            default:
                break;
        }

        // Search for "other" key to prioritize it to the bottom if exists
        int i = 0;
        while (i < result.size()) {
            if (result.get(i).getSiteName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
            i++;
        }

        return result;
    }

    /**
     * Removes groups whose number-level sum falls outside the inclusive min–max range of a value
     * filter. Id 4 checks call count, 1 call legs, 2 duration and 3 cost; other ids are ignored.
     * Filters run one after another on the same list, so several filters narrow it together. For
     * example, min "2" and max "10" on id 4 keep a group with 10 calls and drop one with 11.
     * Bounds are parsed from strings, so a non-numeric bound throws NumberFormatException.
     */
    private List<Entry<Object, List<NumberSiteCallEntity>>> applyValueFilters(
            CallListReportRequest request, List<Entry<Object, List<NumberSiteCallEntity>>> listOfEntries) {

        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 4) {

                    Iterator<Entry<Object, List<NumberSiteCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<NumberSiteCallEntity>> tmp = it.next();
                        // Call count, call legs and duration are reduced to int or long before
                        // they are compared with the parsed bound, while cost is compared with its
                        // full fractional value.
                        if ((tmp.getValue().get(0).getSumCallCount().intValue() > Double
                                .parseDouble(request.getValueFilters().get(i).getMax()))
                                || (tmp.getValue().get(0).getSumCallCount().intValue() < Double
                                .parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }

                } else if (request.getValueFilters().get(i).getId() == 1) {

                    Iterator<Entry<Object, List<NumberSiteCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<NumberSiteCallEntity>> tmp = it.next();

                        if ((tmp.getValue().get(0).getTotalCallLeg().intValue() > Float
                                .parseFloat(request.getValueFilters().get(i).getMax()))
                                || (tmp.getValue().get(0).getTotalCallLeg().intValue() < Float
                                .parseFloat(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }

                } else if (request.getValueFilters().get(i).getId() == 2) {

                    Iterator<Entry<Object, List<NumberSiteCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<NumberSiteCallEntity>> tmp = it.next();

                        if ((tmp.getValue().get(0).getSumDuration().longValue() > Double
                                .parseDouble(request.getValueFilters().get(i).getMax()))
                                || (tmp.getValue().get(0).getSumDuration().longValue() < Double
                                .parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }

                } else if (request.getValueFilters().get(i).getId() == 3) {

                    Iterator<Entry<Object, List<NumberSiteCallEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<NumberSiteCallEntity>> tmp = it.next();

                        if ((tmp.getValue().get(0).getSumTotalCost() > Double
                                .parseDouble(request.getValueFilters().get(i).getMax()))
                                || (tmp.getValue().get(0).getSumTotalCost() < Double
                                .parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Maps export column indexes to cell formats: 1 and 2 as integers and 4 as float. Column 3
     * depends on the duration type: 2 gives float, 3 gives the DURATION_SEC_TO_HH_MM_SS format,
     * and null or any other type gives integer. Column 0 and the icon columns get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }
}
