/*
 * Builds a paged, sortable grid report of call statistics per company, where each company row
 * opens into per-date detail rows, and returns it with grand totals, headers, visibility flags and
 * click actions. getCompanyCalls works out headers and column visibility, clamps the requested
 * date range to the stored records, and loads per-date entities from the repository. It groups
 * them by name and writes each group's summed figures onto every entity in the group. From then on
 * those sums, read from the group's first entity, drive value filtering in applyValueFilters,
 * sorting, the grand totals and each company's header row. getExcelColumnFormat maps the same
 * column indexes to export cell formats.
 */
package com.evberex.communicationsuite.services.reports.grid.date;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DateCompanyCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateCompanyCallReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateCompanyCallReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Collator;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor
public class DateCompanyCallReportService implements IDateCompanyCallReportService {

    private HeaderUtility headerUtility;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    /**
     * Supplies the per-date entities for the report. getCallList receives the request, already
     * clamped and carrying the busy-code string, plus the unique-personnel flag.
     */
    private IDateCompanyCallReportRepository dateCompanyCallRepository;
    /**
     * Gives the oldest and newest stored record dates. The requested date range is clamped to
     * these before the main query runs.
     */
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    private IPropertiesService propertiesService;
    private ICompanyBarReportService companyBarReportService;
    private ReportUtility reportUtility;
    /**
     * Property key whose values are joined into the busy-code list set on the request before the
     * query.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Builds the company grid in stages. It prepares headers and visibility, clamps the dates,
     * queries, groups by name and sums each group. It then filters, sorts, computes grand totals
     * over all surviving companies, and renders only the page from start to endIndex. Each page
     * row gets a header row, detail rows and action values. When the request length is 0 it
     * returns after the totals, so data, headers and visibility are never set. The request is
     * mutated along the way: its length, start and end dates, and busy-code string.
     */
    @Override
    public ReportResponse getCompanyCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException {
        // Get locale for i18n purposes
        String locale = user.getLocale();
        // The same bundle localises header labels and supplies the strings that the fallback
        // visibility step searches for in those labels. Both must therefore come from this one
        // locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // The hide-call-count flag comes from the filter's where-clause object. Later it is
        // unboxed to hide column 1, and it is also passed to the call-table update.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        boolean isExecutive = false;
        // A length of 0 means no paging limit. Length becomes Integer.MAX_VALUE and isExecutive
        // makes the method return right after the totals are set, without building any rows.
        if (request.getLength() == 0) { // Used for limitless list. It can use while export process;
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }

        // Prepare headers
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DATE_REPORT_COMPANY_HEADER_NAMES, bundle, request.getDurationType());
        // Headers are built for the current duration type and then adjusted under the
        // "date-list-company" report id. That id is also used to load the saved visibility and to
        // order the returned headers.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "date-list-company");

        JSONObject columnVisibility;
        try {
            // Loads the user's saved visibility flags for this report. If the number of keys
            // differs from the header count, the saved set is treated as stale: the bare Exception
            // sends control into the same fallback used when loading fails.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "date-list-company");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }

        } catch (Exception e) {
            // Fallback visibility is sized to the headers. It then hides every column whose label
            // contains "%" or any of the six listed localised labels. For example, a ratio header
            // at index 4 containing "%" gets key "4" set to false.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i=0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Unique_personnel_count")) ||
                        headers.get(i).contains(bundle.getString("Avg_duration_per_personnel"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        // Builds a Boolean list parallel to headers, which is returned to the client. A "-" header
        // is always hidden. Other entries read key "i" as text, and Boolean.parseBoolean gives
        // true only for "true" in any case. JSONObject.get throws if a key from "0" to size-1 is
        // missing.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i=0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        // For every login type other than "vcr" (ignoring case), the call-table update runs before
        // any data is read, so the query sees its result. Boolean.FALSE.equals on the boxed result
        // is the same as negating it.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            this.updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }
        ReportHelper.setLengthWithTopParameter(request);

        // CHECK START DATE AND END DATE AND SYNC WITH CDR
        String oldestDate = this.timeDistributionUtilityRepository.getOldestRecordDate(request).replace(".0", "");
        String newestDate = this.timeDistributionUtilityRepository.getNewestRecordDate(request).replace(".0", "");
        // Only years are compared. An end date whose year is later than the newest record's year
        // is replaced by that record's date. A later month within the same year is left alone. The
        // start date is pulled up to the oldest record the same way.
        if (ReportHelper.getYear(request.getDateEnd()) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
        }
        if (ReportHelper.getYear(request.getDateStart()) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
        }

        // Busy cause codes are joined with commas. An empty or missing result becomes "-1", so the
        // string set on the request is never empty.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }

        request.setBusyArrayStr(busyArray);

        // Unique personnel counts are treated as hidden only when both column 19 and column 20 are
        // hidden. The flag goes to the repository and turns those cells into "-". The visibility
        // list must hold at least 21 entries here.
        boolean isUniquePersonnelHidden = Boolean.FALSE.equals(visibility.get(19)) && Boolean.FALSE.equals(visibility.get(20));

        List<DateCompanyCallReportEntity> calls = this.dateCompanyCallRepository.getCallList(request, isUniquePersonnelHidden);

        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        // Initialize calculation fields
        Double sumCost = 0d;
        Double sumAvgAnsweredTime = 0d;
        Double sumAvgUnansweredTime = 0d;
        Long sumDuration = 0L;
        Long sumCallCount = 0L;
        Long sumCallLegCount = 0L;
        Long sumUniquePersonnelCount = 0L;
        Long sumUnansweredCallCount = 0L;
        Long sumShortDurationCallCount = 0L;
        Long sumAnsweredCallCount = 0L;
        Long sumUserUnansweredCallCount = 0L;
        Long sumFaultCount = 0L;
        Long sumBusyCount = 0L;

        // We use it for day difference
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);
        // groupingBy collects into a HashMap, so group order has no meaning until the sort. Each
        // group's list keeps the entities in the order the repository returned them.
        Map<Object, List<DateCompanyCallReportEntity>> entityListGrouped = calls.stream().collect(Collectors.groupingBy(w -> w.getName()));

        for (Map.Entry<Object, List<DateCompanyCallReportEntity>> entry : entityListGrouped.entrySet()) {
            // Per-company accumulators, reset for each group.
            Double rowSumCost = 0d;
            Double rowSumAvgAnsweredTime = 0d;
            Double rowSumAvgUnansweredTime = 0d;
            Long rowSumDuration = 0L;
            Long rowSumCallCount = 0L;
            Long rowSumCallLegCount = 0L;
            Long rowSumUnansweredCallCount = 0L;
            Long rowSumShortDurationCallCount = 0L;
            Long rowSumAnsweredCallCount = 0L;
            Long rowSumUserUnansweredCallCount = 0L;
            Long rowSumFaultCount = 0L;
            Long rowSumBusyCount = 0L;

            for (int i = 0; i < entry.getValue().size(); i++) {
                rowSumCost += entry.getValue().get(i).getCost();
                // Average times are weighted by their date row's answered or unanswered legs, so
                // the company value is the average over all of its legs.
                rowSumAvgAnsweredTime += entry.getValue().get(i).getAvgAnsweredTime() * entry.getValue().get(i).getAnsweredCall();
                rowSumAvgUnansweredTime += entry.getValue().get(i).getAvgUnansweredTime() * entry.getValue().get(i).getUnansweredCall();
                rowSumDuration += entry.getValue().get(i).getDuration();
                rowSumCallCount += entry.getValue().get(i).getCallCount();
                rowSumCallLegCount += entry.getValue().get(i).getCallLeg();
                rowSumUnansweredCallCount += entry.getValue().get(i).getUnansweredCall();
                rowSumShortDurationCallCount += entry.getValue().get(i).getShortDurationCall();
                rowSumAnsweredCallCount += entry.getValue().get(i).getAnsweredCall();
                rowSumUserUnansweredCallCount += entry.getValue().get(i).getUserUnansweredCall();
                rowSumFaultCount += entry.getValue().get(i).getFaultCount();
                rowSumBusyCount += entry.getValue().get(i).getBusyCount();
            }

            // Every entity in the group receives the same totals. Later code reads only get(0), so
            // any member could serve.
            for (int j=0; j < entry.getValue().size(); j++) {
                entry.getValue().get(j).setSumCost(rowSumCost);
                // The company average is the weighted sum over the answered legs. Example: 30 s
                // over 2 legs and 60 s over 1 leg gives (60 + 60) / 3 = 40 s. With zero answered
                // legs the result is 0 instead of a division by zero.
                entry.getValue().get(j).setSumAvgAnsweredTime(rowSumAnsweredCallCount == 0 ? 0d : rowSumAvgAnsweredTime / rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumAvgUnansweredTime(rowSumUnansweredCallCount == 0 ? 0d : rowSumAvgUnansweredTime / rowSumUnansweredCallCount);
                entry.getValue().get(j).setSumDuration(rowSumDuration);
                entry.getValue().get(j).setSumCallCount(rowSumCallCount);
                entry.getValue().get(j).setSumCallLeg(rowSumCallLegCount);
                entry.getValue().get(j).setSumUnansweredCall(rowSumUnansweredCallCount);
                entry.getValue().get(j).setSumShortDurationCall(rowSumShortDurationCallCount);
                entry.getValue().get(j).setSumAnsweredCall(rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumUserUnansweredCall(rowSumUserUnansweredCallCount);
                entry.getValue().get(j).setSumFaultCount(rowSumFaultCount);
                entry.getValue().get(j).setSumBusyCount(rowSumBusyCount);
            }
        }

        Set<Map.Entry<Object, List<DateCompanyCallReportEntity>>> entries = entityListGrouped.entrySet();

        // Column 0 sorts by group name with a Turkish-locale Collator, created for each
        // comparison. Every other index compares a value taken from the first entity's group sums.
        // Ratios and averages are computed here on the fly. Any index not listed falls through to
        // average cost.
        Comparator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> valueComparator = (e1, e2) -> {
            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }
            Double v1, v2;
            if (request.getOrderColumnIndex() == 2) { // Call Leg
                v1 = (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 1) { // Call Count
                v1 = (double) e1.getValue().get(0).getSumCallCount();
                v2 = (double) e2.getValue().get(0).getSumCallCount();
            } else if (request.getOrderColumnIndex() == 3) { // Answered Call Count
                v1 = (double) e1.getValue().get(0).getSumAnsweredCall();
                v2 = (double) e2.getValue().get(0).getSumAnsweredCall();
            } else if (request.getOrderColumnIndex() == 4) { // Answered Ratio
                // With zero legs the double division gives NaN or Infinity instead of throwing.
                // Double.compareTo orders NaN above every other value, Infinity included.
                v1 = (double) e1.getValue().get(0).getSumAnsweredCall() / (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumAnsweredCall() / (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 5) { // Avg Ans Time
                v1 = e1.getValue().get(0).getSumAvgAnsweredTime();
                v2 = e2.getValue().get(0).getSumAvgAnsweredTime();
            } else if (request.getOrderColumnIndex() == 6) { // Unanswered Call Count
                v1 = (double) e1.getValue().get(0).getSumUnansweredCall();
                v2 = (double) e2.getValue().get(0).getSumUnansweredCall();
            } else if (request.getOrderColumnIndex() == 7) { // Missed Call Ratio
                v1 = (double) e1.getValue().get(0).getSumUnansweredCall() / (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumUnansweredCall() / (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 8) { // User Unanswered Call Count
                v1 = (double) e1.getValue().get(0).getSumUserUnansweredCall();
                v2 = (double) e2.getValue().get(0).getSumUserUnansweredCall();
            } else if (request.getOrderColumnIndex() == 9) { // User Missed Call Ratio
                v1 = (double) e1.getValue().get(0).getSumUserUnansweredCall() / (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumUserUnansweredCall() / (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 10) { // Avg Unanswered Call Dur
                v1 = e1.getValue().get(0).getSumAvgUnansweredTime();
                v2 = e2.getValue().get(0).getSumAvgUnansweredTime();
            } else if (request.getOrderColumnIndex() == 11) { // Short Call Count
                v1 = (double) e1.getValue().get(0).getSumShortDurationCall();
                v2 = (double) e2.getValue().get(0).getSumShortDurationCall();
            } else if (request.getOrderColumnIndex() == 12) { // Short Call Ratio
                v1 = (double) e1.getValue().get(0).getSumShortDurationCall() / (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumShortDurationCall() / (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 13) { // Busy Count
                v1 = (double) e1.getValue().get(0).getSumBusyCount();
                v2 = (double) e2.getValue().get(0).getSumBusyCount();
            } else if (request.getOrderColumnIndex() == 14) { // Busy Ratio
                v1 = (double) e1.getValue().get(0).getSumBusyCount() / (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumBusyCount() / (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 15) { // Fault Count
                v1 = (double) e1.getValue().get(0).getSumFaultCount();
                v2 = (double) e2.getValue().get(0).getSumFaultCount();
            } else if (request.getOrderColumnIndex() == 16) { // Fault Ratio
                v1 = (double) e1.getValue().get(0).getSumFaultCount() / (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumFaultCount() / (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 17) { // Total Duration
                v1 = (double) e1.getValue().get(0).getSumDuration();
                v2 = (double) e2.getValue().get(0).getSumDuration();
            } else if (request.getOrderColumnIndex() == 18) { // Avg Duration
                // The denominator is answered legs, meaning legs minus unanswered. The subtraction
                // is done in long and the division in double.
                v1 = (double) e1.getValue().get(0).getSumDuration() / (e1.getValue().get(0).getSumCallLeg() - e1.getValue().get(0).getSumUnansweredCall());
                v2 = (double) e2.getValue().get(0).getSumDuration() / (e2.getValue().get(0).getSumCallLeg() - e2.getValue().get(0).getSumUnansweredCall());
            } else if (request.getOrderColumnIndex() == 19) { // Unique Personnel Count
                // The per-company unique personnel value is converted through its text form to a
                // Long, then widened to double.
                v1 = (double) (Long.valueOf(e1.getValue().get(0).getUniquePersonnelCountByCompany().toString()));
                v2 = (double) (Long.valueOf(e2.getValue().get(0).getUniquePersonnelCountByCompany().toString()));
            } else if (request.getOrderColumnIndex() == 20) { // Avg Duration Per Personnel
                v1 = (double) e1.getValue().get(0).getSumDuration() / (e1.getValue().get(0).getUniquePersonnelCountByCompany());
                v2 = (double) e2.getValue().get(0).getSumDuration() / (e2.getValue().get(0).getUniquePersonnelCountByCompany());
            } else if (request.getOrderColumnIndex() == 21) { // Cost
                v1 = e1.getValue().get(0).getSumCost();
                v2 = e2.getValue().get(0).getSumCost();
            } else { // Avg Cost
                v1 = (double) (e1.getValue().get(0).getSumCost()) / (e1.getValue().get(0).getSumCallLeg());
                v2 = (double) (e2.getValue().get(0).getSumCost()) / (e2.getValue().get(0).getSumCallLeg());
            }
            // Ascending by default. The sort below reverses this comparator for "desc".
            return v1.compareTo(v2);
        };
        List<Map.Entry<Object, List<DateCompanyCallReportEntity>>> listOfEntries = new ArrayList<>(entries);

        // Value Filter
        listOfEntries = applyValueFilters(request, listOfEntries);

        // Only the exact, case-sensitive "desc" sorts descending. Null or any other keyword sorts
        // ascending. Collections.sort is stable, so ties keep the HashMap iteration order.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps the sorted order. Group names are unique keys, so no entry is
        // lost. It is then flattened into a list so pages can be read by index.
        LinkedHashMap<Object, List<DateCompanyCallReportEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());

        for (Map.Entry<Object, List<DateCompanyCallReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        Integer endIndex;
        // endIndex clamps the page to the list size. Example: 25 companies, start 20, length 10
        // gives 30 > 25, so endIndex is 25 and rows 20 to 24 are rendered.
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Grand totals cover every filtered company, not just the current page. Average times are
        // weighted again by each company's answered or unanswered legs. Unique personnel is summed
        // across companies.
        for (int j = 0; j < valuesAsArray.size(); j++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(j);
            sumCost += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCost();
            sumAvgAnsweredTime += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAvgAnsweredTime() * ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAnsweredCall();
            sumAvgUnansweredTime += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAvgUnansweredTime() * ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUnansweredCall();
            sumDuration += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumDuration();
            sumCallCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallCount();
            sumCallLegCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg();
            sumUniquePersonnelCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getUniquePersonnelCountByCompany();
            sumUnansweredCallCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUnansweredCall();
            sumShortDurationCallCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumShortDurationCall();
            sumAnsweredCallCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAnsweredCall();
            sumUserUnansweredCallCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUserUnansweredCall();
            sumBusyCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumBusyCount();
            sumFaultCount += ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumFaultCount();
        }

        ArrayList<String> grandTotals = new ArrayList<>();

        // The visibility list returned to the client was built earlier from columnVisibility, so
        // each change is set in both.
        if (request.isShowInternalCalls()) {
            // Internal-call mode hides column 1. For "vcr" logins its header also becomes "-".
            columnVisibility.put("1", false);
            visibility.set(1, false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        // A hidden call count also hides column 1. Here only the flags change, not the header.
        if (isCallCountHide) {
            columnVisibility.put("1", false);
            visibility.set(1, false);
        }
        // The cost columns 21 and 22 stay visible only when direction is 1 and internal calls are
        // not shown. Otherwise both are hidden, and for "vcr" logins their headers become "-".
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            visibility.set(21, false);
            visibility.set(22, false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }
        // Average cost (22) is also hidden for direction 0 or internal-call mode.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("22", false);
            visibility.set(22, false);
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }

        // One total per header, matched by index. Index 0 holds the localised label, and any index
        // past 22 gets an empty string. For ratios, 30 answered of 120 legs gives 25.0 formatted
        // to the requested digits plus "%". Zero legs gives a bare "0" with no "%".
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) { // Call Count
                grandTotals.add(sumCallCount.toString());
            } else if (i == 2) { // Call Leg
                grandTotals.add(sumCallLegCount.toString());
            } else if (i == 3) { // Answered Call Count
                grandTotals.add(sumAnsweredCallCount.toString());
            } else if (i == 4) { // Answered Ratio
                grandTotals.add(sumCallLegCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumAnsweredCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 5) { // Avg Answered Duration
                // The weighted average time is truncated to a whole long before formatting.
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumAnsweredCallCount == 0 ? 0L : (long) (sumAvgAnsweredTime / sumAnsweredCallCount)), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 6) { // Unanswered Call Count
                grandTotals.add(sumUnansweredCallCount.toString());
            } else if (i == 7) { // Missed Call Ratio
                grandTotals.add(sumCallLegCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumUnansweredCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 8) { // User Missed Call Count
                grandTotals.add(sumUserUnansweredCallCount.toString());
            } else if (i == 9) { // User Missed Call Ratio
                grandTotals.add(sumCallLegCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumUserUnansweredCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 10) { // Avg Unanswered Duration
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumUnansweredCallCount == 0 ? 0L : (long) (sumAvgUnansweredTime / sumUnansweredCallCount)), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 11) { // Short Call Count
                grandTotals.add(sumShortDurationCallCount.toString());
            } else if (i == 12) { // Short Call Ratio
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumShortDurationCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 13) { // Busy Count
                grandTotals.add(sumBusyCount.toString());
            } else if (i == 14) { // Busy Ratio
                grandTotals.add(sumCallLegCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumBusyCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 15) { // Fault Count
                grandTotals.add(sumFaultCount.toString());
            } else if (i == 16) { // Fault Ratio
                grandTotals.add(sumCallLegCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumFaultCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 17) { // Duration Total
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 18) { // Average Duration
                // Long integer division by answered legs: 1000 over 3 answered legs gives 333.
                // With no answered legs the cell is "0".
                grandTotals.add((sumCallLegCount - sumUnansweredCallCount) == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration / (sumCallLegCount - sumUnansweredCallCount)), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 19) { // Unique Personnel Count
                if (isUniquePersonnelHidden) {
                    grandTotals.add("-");
                } else {
                    grandTotals.add(sumUniquePersonnelCount.toString());
                }
            } else if (i == 20) { // Avg Duration Per Personnel
                if (isUniquePersonnelHidden) {
                    grandTotals.add("-");
                } else {
                    // Total duration is divided, as a long, by the summed unique personnel of all
                    // filtered companies. A zero count gives "0".
                    grandTotals.add(sumUniquePersonnelCount == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration / sumUniquePersonnelCount), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            } else if (i == 21) { // Total Cost
                grandTotals.add(Formatter.formatFloatingPoint(sumCost.toString(), request.getDigitsAfterFloatPoint()));
            } else if (i == 22) { // Average Cost
                // Average cost is total cost over total legs in double, formatted to the requested
                // digits. Zero legs gives "0".
                grandTotals.add(sumCallLegCount == 0 ? "0" : Formatter.formatFloatingPoint(Double.toString(sumCost / sumCallLegCount), request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        // Set totals
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Limitless requests stop here. The response holds only counts and totals, with no data,
        // headers, visibility, title or actions.
        if (isExecutive) {
            return result;
        }
        // Only the requested page of companies is rendered, from start up to the clamped endIndex.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // LocalDate.parse with a date-time pattern keeps just the date part. The request dates
            // must therefore be full "yyyy-MM-dd HH:mm:ss" strings at this point.
            LocalDate started = LocalDate.parse(request.getDateStart(), formatterDate);
            LocalDateTime now = LocalDateTime.now();
            LocalDate ended = LocalDate.parse(request.getDateEnd(), formatterDate);
            List<DateCompanyCallReportEntity> callEntity = (List<DateCompanyCallReportEntity>) call.getValue();
            ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();

            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> row = new ArrayList<>();

                // Default localised label for the entity's date, built from month, date number,
                // dayDiff and weekday name. The third branch below uses it as is.
                String date = this.dateReportUtility.setDateString(
                        locale,
                        callEntity.get(j).getMonth(),
                        Integer.parseInt(callEntity.get(j).getDate().toString()),
                        dayDiff,
                        callEntity.get(j).getWeekDayName()
                );
                // Months from the start month to the end month, assuming at most one year
                // boundary. Example: start in month 11, end in month 2 of the next year gives 2 +
                // 12 - 11 = 3. yearDiff is the plain difference in years.
                Integer monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
                Integer yearDiff = ended.getYear() - started.getYear();
                StringBuilder day = new StringBuilder();
                ArrayList<String> labels = new ArrayList<>();
                // Used for ranges of 32 to 366 days when this company's entities span more than
                // one distinct year and the default label is not just the year. Whole-month ranges
                // get "label, year". Otherwise a label is built for each month.
                if (
                    (dayDiff > 31 && dayDiff < 367) && callEntity.stream().filter(ReportHelper.distinctByKey(DateCompanyCallReportEntity::getYear)).toList().size() > 1 && !date.equals(callEntity.get(j).getYear())) {
                    // Check whether start and end dates are the first and last days of the month or not
                    if (started.getDayOfMonth() == 1 && ended.getDayOfMonth() == ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                        row.add(date + ", " + callEntity.get(j).getYear());
                    } else {
                        // Builds monthDiff + 1 labels, each carrying the entity's year. Example:
                        // start on day 15 of a 31-day month and end on day 10 two months later.
                        // The labels are "15-31 M1", " M2" and "1-10 M3". Middle months get an
                        // empty day prefix.
                        for (int monthOffset = 0; monthOffset <= monthDiff; monthOffset++) {
                            // This line determines whether it's the first month of the start date, and if it is, it adds the day number to the string.
                            if (monthOffset == 0 && started.getDayOfMonth() != 1 && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                                day.append(started.getDayOfMonth())
                                        .append("-")
                                        .append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                            }
                            // Here, it is checked whether the step is equal to the number of months of the end date or not, and if it is, the days up to the end date are added to the string. This ensures that the range is fully covered.
                            else if (monthOffset == monthDiff && ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth() && ended.getDayOfMonth() != 1) {
                                day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth())
                                        .append("-")
                                        .append(ended.getDayOfMonth());
                            }
                            // The day prefix is cleared after each label, so a partial range never
                            // carries into the next month.
                            labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(monthOffset).getMonthValue() - 1)) + ", " + callEntity.get(j).getYear());
                            day.setLength(0);
                        }
                        // Takes the label of the entity's own month (its month number and year
                        // counted from the start month), so a month without an entity shifts no
                        // label.
                        row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                    }
                }
                else if (
                        (dayDiff > 31 && dayDiff < 367) && ( ( started.getDayOfMonth() != 1 || ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth() ))
                ) {
                    for (int monthOffset=0; monthOffset <= monthDiff; monthOffset++) {
                        // This line determines whether it's the first month of the start date, and if it is, it adds the day number to the string.
                        if (monthOffset == 0 && (started.getDayOfMonth() != 1 && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())) {
                            day.append(started.getDayOfMonth())
                                    .append("-")
                                    .append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                        }
                        // Here, it is checked whether the step is equal to the number of months of the end date or not, and if it is, the days up to the end date are added to the string. This ensures that the range is fully covered.
                        else if (monthOffset == monthDiff && (ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth() && ended.getDayOfMonth() != 1)) {
                            day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth())
                                    .append("-")
                                    .append(ended.getDayOfMonth());
                        }
                        // The year is left off only when start and end share the current year.
                        // Otherwise each label carries the year of its own month, counted from the
                        // start.
                        labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(monthOffset).getMonthValue() - 1)) + " " + ((started.getYear() == ended.getYear() && started.getYear() == now.getYear()) ? "" : started.plusMonths(monthOffset).getYear()));
                        day.setLength(0);
                    }
                    // Example: start month 11 and an entity of month 2 in the next year give (1 *
                    // 12) + 2 - 11 = 3, the fourth label. getDate serves as the month number here.
                    row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                }
                else if ((started.getMonth().getValue() == 1 && ended.getMonth().getValue() == 12) || (dayDiff < 367)) {
                    row.add(date);
                }
                else {
                    // Long ranges that do not run January to December get one label per year. The
                    // first year is prefixed "Mstart-M12" when it does not start in January, and
                    // the last year "M1-Mend" when it does not end in December. Middle years get
                    // no prefix. The entity's own year offset from the start selects the label.
                    for (int yearOffset=0; yearOffset <= yearDiff; yearOffset++) {
                        // In the first year, if it does not start in January, the month range up to December is added to the string.
                        if (yearOffset == 0 && !(started.getMonth().getValue() == 1)) {
                            day.append(bundle.getString(Constants.Months.MONTHS.get(started.getMonthValue() - 1)))
                                    .append("-")
                                    .append(bundle.getString(Constants.Months.MONTHS.get(11)));
                        } else if (yearOffset == yearDiff && !(ended.getMonth().getValue() == 12)) {
                            day.append(bundle.getString(Constants.Months.MONTHS.get(0)))
                                    .append("-")
                                    .append(bundle.getString(Constants.Months.MONTHS.get(ended.getMonthValue() - 1)));
                        }
                        labels.add(day + " " + callEntity.get(j).getYear());
                        day.setLength(0);
                    }
                    row.add(labels.get(Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()));
                }
                // Detail cells follow the header order from column 1 to 22, using the entity's own
                // per-date values rather than the company sums. Entity ratios are fractions, so
                // each is multiplied by 100. The final empty cell fills the action column.
                row.add(callEntity.get(j).getCallCount().toString());
                row.add(callEntity.get(j).getCallLeg().toString());
                row.add(callEntity.get(j).getAnsweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAvgAnsweredTime().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())); // Average Anw Duration
                row.add(callEntity.get(j).getUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getUserUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAvgUnansweredTime().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())); // Avg Unans Duration
                row.add(callEntity.get(j).getShortDurationCall().toString()); // Short Duration Count
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%")); // Short Duration Count Ratio
                row.add(callEntity.get(j).getBusyCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getFaultCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())); // Duration
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())); // Average Duration
                row.add(isUniquePersonnelHidden ? "-" : callEntity.get(j).getUniquePersonnelCount().toString());
                row.add(isUniquePersonnelHidden ? "-" : DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAvgDurationPerPersonnel().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getCost().toString(), request.getDigitsAfterFloatPoint())); // Cost
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getAvgCost().toString(), request.getDigitsAfterFloatPoint())); // Avg Cost
                row.add("");

                rowDetailLine.add(row);
            }
            // rowDetail holds one list of detail rows per rendered company, in the same order as
            // data.
            rowDetail.add(rowDetailLine);
            // The company header row has the same columns as the detail rows, filled from the
            // group sums on the first entity. The ratio cells show "0" when there are zero legs.
            ArrayList<String> rowHeader = new ArrayList<>();
            rowHeader.add(call.getKey().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallCount().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAnsweredCall().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAnsweredCall() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAvgAnsweredTime().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUnansweredCall().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUnansweredCall() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUserUnansweredCall().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUserUnansweredCall() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            rowHeader.add(DateTimeUtility.setDurationOfReports((Long.valueOf(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumAvgUnansweredTime().longValue())), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumShortDurationCall().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumShortDurationCall() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumBusyCount().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumBusyCount() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumFaultCount().toString());
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumFaultCount() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // Shows "0" when the company has no legs or every leg was unanswered. Otherwise total
            // duration is divided by answered legs in long integer arithmetic.
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 || ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() - ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUnansweredCall() == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumDuration() / (((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() - ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumUnansweredCall())), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(isUniquePersonnelHidden ? "-" : ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getUniquePersonnelCountByCompany().toString());
            // The nested ternaries bind to the right. Hidden personnel gives "-". Otherwise a zero
            // count gives "0", and any other count gives total duration over that count.
            rowHeader.add(isUniquePersonnelHidden ? "-" : ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getUniquePersonnelCountByCompany() == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumDuration() / ((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getUniquePersonnelCountByCompany()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(Formatter.formatFloatingPoint(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCost().toString(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg() == 0 ? "0" : Formatter.formatFloatingPoint(Double.toString((((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCost()) / (((DateCompanyCallReportEntity) (((List) call.getValue())).get(0)).getSumCallLeg())), request.getDigitsAfterFloatPoint()));

            // The last cell holds the pie-chart icon link. Column 23 is the column that the chart
            // action below targets.
            rowHeader.add("<a href=\"#\"><i class=\'fas fa-chart-pie\'></i></a>");

            data.add(rowHeader);
            // One action entry per rendered company, index-aligned with data. It holds the company
            // name as text and the first entity's company id as value.
            Map<String, Map<String, String>> infoList = new HashMap<>();
            Map<String, String> company = new HashMap<>();
            company.put("text", call.getKey().toString());
            company.put("value", callEntity.get(0).getCompanyId().toString());
            infoList.put("company", company);
            actionValues.add(infoList);
        }

        ArrayList<ActionRouteDetail> routeDetails = new ArrayList<>();

        // Clicking column 0 redirects to the "date-list-company" target using the company values
        // gathered above.
        ActionRouteDetail organizationRedirection = new ActionRouteDetail();
        organizationRedirection.setAction("redirect");
        organizationRedirection.setColumn(0);
        organizationRedirection.setTarget("date-list-company");
        organizationRedirection.setValues(actionValues);
        routeDetails.add(organizationRedirection);

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        // The chart action exists only for direction 1 or 2 outside internal-call mode. Direction
        // 1 targets the outgoing dashboard, and direction 2 the incoming one.
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            routeDetail.setAction("redirect-chart");
            routeDetail.setColumn(23);
            if (request.getDirection() == 1) {
                routeDetail.setTarget("dashboard-outgoing-site");
            } else {
                routeDetail.setTarget("dashboard-incoming-site");
            }
            routeDetail.setValues(actionValues);
            routeDetails.add(routeDetail);
        }

        // Prepare result
        result.setReportTitle(bundle.getString("Date_company_call_title"));
        result.setData(data);
        // && binds tighter than ||, so row detail is left out only when row is non-null and equals
        // 0.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail);
        }
        result.setActions(routeDetails);
        // The headers, including any replaced with "-" above, are ordered for this user and report
        // id.
        result.setHeaders(this.reportOptionsService.getColumnOrderedJSONHeader(headers, user, "date-list-company"));
        result.setDraw(0);
        result.setReportId("date-list-company");
        // Keeps the company name column and the action column fixed at the left and right edges.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The " | " suffix separates the localised start date from the end date when they are
        // shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))+" | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // Returns the visibility list after the internal-call, call-count and direction
        // adjustments above.
        result.setVisibility(visibility);

        return result;
    }

    /**
     * Each value filter's id matches a grid column index, and its min and max strings are
     * inclusive bounds checked against the company's sums. Filters run in sequence on the same
     * list, so a company must pass all of them. Entries are removed in place with the iterator,
     * and the same list is returned. A null filter list or an unknown id changes nothing. Count
     * bounds use Integer.parseInt, so a decimal or empty string throws NumberFormatException.
     */
    private List<Map.Entry<Object, List<DateCompanyCallReportEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<DateCompanyCallReportEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {

                if (request.getValueFilters().get(i).getId() == 1) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // Example: min "10" and max "50". A company with 60 calls is removed,
                        // while 10 and 50 are kept.
                        if ((tmp.getValue().get(0).getSumCallCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumCallCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumCallLeg() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumCallLeg() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumAnsweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumAnsweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }  else if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // The ratio filters compare percentages from 0 to 100, not fractions.
                        // Example: 45 answered of 60 legs gives 75.0. Zero legs count as 0, so a
                        // min above 0 removes them.
                        double answeredRatio = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((double) tmp.getValue().get(0).getSumAnsweredCall() / tmp.getValue().get(0).getSumCallLeg() * 100));
                        if ((answeredRatio > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (answeredRatio < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // The double average answered time is compared with integer bounds, so
                        // decimal bounds throw here even though the value has a fraction.
                        if ((tmp.getValue().get(0).getSumAvgAnsweredTime() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumAvgAnsweredTime() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        double unansweredRatio = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((double) tmp.getValue().get(0).getSumUnansweredCall() / tmp.getValue().get(0).getSumCallLeg() * 100));
                        if ((unansweredRatio > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (unansweredRatio < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumUserUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumUserUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        double userUnansweredRatio = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((double) tmp.getValue().get(0).getSumUserUnansweredCall() / tmp.getValue().get(0).getSumCallLeg() * 100));
                        if ((userUnansweredRatio > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (userUnansweredRatio < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumAvgUnansweredTime() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumAvgUnansweredTime() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumShortDurationCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumShortDurationCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        double shortDurationRatio = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((double) tmp.getValue().get(0).getSumShortDurationCall() / tmp.getValue().get(0).getSumCallLeg() * 100));
                        if ((shortDurationRatio > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (shortDurationRatio < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumBusyCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumBusyCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        double busyRatio = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((double) tmp.getValue().get(0).getSumBusyCount() / tmp.getValue().get(0).getSumCallLeg() * 100));
                        if ((busyRatio > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (busyRatio < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumFaultCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumFaultCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        double faultCountRatio = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((double) tmp.getValue().get(0).getSumFaultCount() / tmp.getValue().get(0).getSumCallLeg() * 100));
                        if ((faultCountRatio > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (faultCountRatio < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // Average duration is long division over answered legs, and zero answered
                        // legs count as 0. Example: 1000 over 3 gives 333, which a max of "333"
                        // keeps.
                        long duration = (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall() == 0 ? 0 : tmp.getValue().get(0).getSumDuration() / (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall()));
                        if ((duration > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (duration < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getUniquePersonnelCountByCompany() > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getUniquePersonnelCountByCompany() < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }  else if (request.getValueFilters().get(i).getId() == 20) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // Duration per person uses long division, and a zero personnel count
                        // counts as 0 and is not divided.
                        long durationPerPersonnel = (tmp.getValue().get(0).getUniquePersonnelCountByCompany() == 0 ? 0 : tmp.getValue().get(0).getSumDuration() / tmp.getValue().get(0).getUniquePersonnelCountByCompany());

                        if ((durationPerPersonnel > Integer.parseInt(request.getValueFilters().get(i).getMax())) || (durationPerPersonnel < Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }  else if (request.getValueFilters().get(i).getId() == 21) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // Cost bounds are parsed as doubles, so decimal limits work here, unlike
                        // the count filters.
                        if ((tmp.getValue().get(0).getSumCost() > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (tmp.getValue().get(0).getSumCost() < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }  else if (request.getValueFilters().get(i).getId() == 22) {
                    Iterator<Map.Entry<Object, List<DateCompanyCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateCompanyCallReportEntity>> tmp = it.next();
                        // Average cost is total cost over legs in double, and zero legs count as
                        // 0.
                        double avgCost = (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : ((tmp.getValue().get(0).getSumCost()) / tmp.getValue().get(0).getSumCallLeg()));
                        if ((avgCost > Double.parseDouble(request.getValueFilters().get(i).getMax())) || (avgCost < Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Maps grid column indexes to export cell format codes: counts as INTEGER, ratios as
     * PERCENTAGE, column 11 as DOUBLE, and cost as FLOAT. Column 0 has no entry. Only the five
     * duration columns, 5, 10, 17, 18 and 20, depend on the request.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(11, ExportCellFormatEnums.DOUBLE.getValue());
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
        // Duration type 2 gives FLOAT cells and type 3 gives seconds shown as HH:MM:SS. Any other
        // type, or null, gives INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
        }
        // Unique personnel count (19) and the two cost columns (21, 22) keep the same format
        // whatever the duration type.
        excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }
}
