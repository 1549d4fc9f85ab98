/*
 * Builds a per-person call statistics grid for a date range. Repository rows are grouped by person
 * name, and each row becomes one dated detail line. Each group's counts, durations and cost are
 * summed and written back onto every row of that group, and the groups are then filtered, sorted
 * and paged. Each group on the requested page yields a summary row in data and its detail rows in
 * rowDetail. Grand totals, the record count, visibility, redirect actions and optional charts
 * describe the whole filtered set. The comparator, applyValueFilters, the totals loop and the
 * summary rows all read group sums from a group's first row, so the write-back must run before
 * them.
 */
package com.evberex.communicationsuite.services.reports.grid.date;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DatePersonCallReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDatePersonCallReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDatePersonCallReportService;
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

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose fields are only the collaborators set once in the constructor. Everything
 * built for a report lives in locals of getPersonCalls, except the group sums written onto the
 * repository's entities.
 */
@Service
public class DatePersonCallReportService implements IDatePersonCallReportService {

    /**
     * Builds the localized header list whose positions define the column indexes used throughout
     * this class.
     */
    private HeaderUtility headerUtility;

    private DateTimeUtility dateTimeUtility;

    /**
     * Turns an entity's month, date and weekday values, plus the range length, into the default
     * label of a detail row.
     */
    private DateReportUtility dateReportUtility;

    /**
     * Supplies stored or default column visibility and the JSON headers of the response, all keyed
     * by the report id date-list-person.
     */
    private IReportOptionsService reportOptionsService;

    /**
     * Runs the daily call-table update before the report query, except for the vcr login type.
     */
    private IUpdateCallTablesService updateCallTablesService;

    private IDatePersonCallReportRepository datePersonCallReportRepository;

    /**
     * Gives the oldest and newest record dates that clamp the requested range.
     */
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;

    /**
     * Holds the busy cause codes read under PKEY.
     */
    private IPropertiesService propertiesService;

    private ReportUtility reportUtility;

    /**
     * Source of the bar data behind the optional pie and bar charts.
     */
    private IPersonBarReportService personBarReportService;

    /**
     * Property key whose values are joined into the comma list set on the request as busy codes;
     * an empty result becomes -1.
     */
    private static final String PKEY = "BusyCauseCodes";

    /*
     * Builds the date-person call report, grouped by person.
     */
    @Override
    public ReportResponse getPersonCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException {

        // The locale string goes to the date label utility. The bundle built from the same value
        // supplies every header, month name and total label, so a key missing from it makes
        // getString throw MissingResourceException.
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A length of 0 marks an executive request. The length is widened to Integer.MAX_VALUE,
        // and the method returns right after setting the record count and grand totals, without
        // rows, headers, actions or charts.
        boolean isExecutive = false;
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }

        // Positions in this list fix the column indexes used below. Column 0 is the name and 1 to
        // 4 are employee record number, title, site and department. Columns 5 to 23 are the
        // numeric columns in the order of the totals switch, and 24 is the chart link.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DATE_REPORT_PERSON_HEADER_NAMES, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "date-list-person");

        JSONObject columnVisibility;

        // Stored visibility is used only when it has one entry per header. Both the thrown
        // exception and any failure reading the stored value fall back to defaults.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "date-list-person");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {

            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());

            // On fallback, several columns start hidden: ratio columns (their header contains %),
            // the busy, fault, short-duration and user-unanswered counts, and the four identity
            // columns. The match uses contains on the localized text, so any header that includes
            // one of those labels is hidden as well.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")
                        || headers.get(i).contains(bundle.getString("Busy_count"))
                        || headers.get(i).contains(bundle.getString("Fault_counts"))
                        || headers.get(i).contains(bundle.getString("Short_duration_count"))
                        || headers.get(i).contains(bundle.getString("User_unanswered_call_count"))
                        || headers.get(i).contains(bundle.getString("Employee_record_no"))
                        || headers.get(i).contains(bundle.getString("Title"))
                        || headers.get(i).contains(bundle.getString("Site"))
                        || headers.get(i).contains(bundle.getString("Department"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // The call-table update runs only when the login type is not vcr, compared without case,
        // and it receives the visibility and headers chosen above.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, bundle);
        }

        // Runs after isExecutive was captured, so whatever this does to the length does not change
        // the executive decision.
        ReportHelper.setLengthWithTopParameter(request);

        // get oldest and newest date in entities
        String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request).replace(".0", "");
        String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request).replace(".0", "");

        // if the selected end year is greater than the latest year, set the date
        if (ReportHelper.getYear(request.getDateEnd()).intValue() > ReportHelper.getYear(newestDate).intValue()) {
            // Only years are compared. With newest 2024-03-10, an end of 2024-12-31 is kept, while
            // 2025-01-31 becomes the newest date and its time.
            request.setDateEnd(newestDate);
        }

        // if the selected start year is less than the oldest year, set the date
        if (ReportHelper.getYear(request.getDateStart()).intValue() < ReportHelper.getYear(oldestDate).intValue()) {
            // Same year-only rule. With oldest 2021-06-01, a start of 2021-01-01 is kept and
            // 2020-12-01 becomes the oldest date.
            request.setDateStart(oldestDate);
        }

        // Values a and b give the string a,b. When the property has no values the join is empty
        // and -1 is used, so the string set on the request is never empty.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        request.setBusyArrayStr(busyArray);

        // Runs after the range clamping and busy codes are set, since the repository receives the
        // adjusted request.
        List<DatePersonCallReportEntity> calls = datePersonCallReportRepository.getCallList(request);

        ReportResponse result = new ReportResponse();

        // data gets one summary row per group on the page, and rowDetail gets that group's list of
        // detail rows at the same index.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();

        // One entry per summary row, in the same order as data, carrying the person name and user
        // id that the redirect actions use.
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();

        // Grand totals over every filtered group, not just the page. The two duration fields hold
        // count-weighted sums, which are later divided by the matching count to give averages.
        Double sumCost = 0.0;
        Long sumDuration = 0L;
        Long sumCallCount = 0L;
        Long sumUnansweredCallCount = 0L;
        Double sumAnswer10CallDuration = 0.0;
        Float sumAvgUnansweredCallDuration = 0F;
        Long sumAnsweredCallCount = 0L;
        Long sumUserUnansweredCallCount = 0L;
        Long totalShortDurationCount = 0L;
        Long sumFaultCount = 0L;
        Long sumBusyCount = 0L;
        Long avgDuration = 0L;

        // Only the date part before the first space goes to dayDiff, so 2024-01-01 00:00:00 gives
        // 2024-01-01. The resulting day count picks the label style of the detail rows.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);

        // Groups are keyed by the name string, which also becomes the first column. The resulting
        // map has no defined order, which is why the groups are sorted below.
        Map<Object, List<DatePersonCallReportEntity>> entityListGrouped = calls.stream()
                .collect(Collectors.groupingBy(entity -> entity.getName()));

        for (Map.Entry<Object, List<DatePersonCallReportEntity>> entry : entityListGrouped.entrySet()) {
            // Per-group sums, reset for each person.
            Double rowSumCost = 0.0;
            Long rowSumDuration = 0L;
            Long rowSumCallCount = 0L;
            Long rowSumUnansweredCallCount = 0L;
            Double rowSumAnswer10CallDuration = 0.0;
            Float rowSumAvgUnansweredCallDuration = 0F;
            Long rowSumAnsweredCallCount = 0L;
            Long rowSumUserUnansweredCallCount = 0L;
            Long rowTotalShortDurationCount = 0L;
            Long rowSumFaultCount = 0L;
            Long rowSumBusyCount = 0L;

            // Averages are summed as average times count so they can be re-averaged by weight.
            // Rows with answer10 averages of 10 over 4 answered and 20 over 1 answered give (40 +
            // 20) / 5 = 12, not 15.
            for (int i = 0; i < entry.getValue().size(); i++) {
                rowSumCost += entry.getValue().get(i).getCost();
                rowSumDuration += entry.getValue().get(i).getDuration();
                rowSumCallCount += entry.getValue().get(i).getCallCount();
                rowSumUnansweredCallCount += entry.getValue().get(i).getUnansweredCall();
                rowSumAnswer10CallDuration += entry.getValue().get(i).getAnswer10CallSum() * entry.getValue().get(i).getAnsweredCall();
                rowSumAvgUnansweredCallDuration += entry.getValue().get(i).getAvgUnansweredDuration() * entry.getValue().get(i).getUnansweredCall();
                rowSumAnsweredCallCount += entry.getValue().get(i).getAnsweredCall();
                rowSumUserUnansweredCallCount += entry.getValue().get(i).getUserUnansweredCall();
                rowTotalShortDurationCount += entry.getValue().get(i).getShortDurationCount();
                rowSumFaultCount += entry.getValue().get(i).getFaultCount();
                rowSumBusyCount += entry.getValue().get(i).getBusyCount();
            }

            // Every row of the group gets the same sums, so later code can read them from get(0).
            // Averages fall back to 0 when the count they divide by is 0.
            for (int j = 0; j < entry.getValue().size(); j++) {
                entry.getValue().get(j).setSumCost(rowSumCost);
                entry.getValue().get(j).setSumDuration(rowSumDuration);
                entry.getValue().get(j).setSumCallCount(rowSumCallCount);
                entry.getValue().get(j).setSumUnansweredCall(rowSumUnansweredCallCount);
                entry.getValue().get(j).setSumAnswer10CallSum(rowSumAnsweredCallCount == 0 ? 0.0 : rowSumAnswer10CallDuration / rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumAvgUnansweredDuration(rowSumUnansweredCallCount == 0 ? 0F : rowSumAvgUnansweredCallDuration / rowSumUnansweredCallCount);
                entry.getValue().get(j).setSumAnsweredCall(rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumUserUnansweredCall(rowSumUserUnansweredCallCount);
                entry.getValue().get(j).setTotalShortDurationCount(rowTotalShortDurationCount);
                entry.getValue().get(j).setSumFaultCount(rowSumFaultCount);
                entry.getValue().get(j).setSumBusyCount(rowSumBusyCount);
            }
        }

        Set<Map.Entry<Object, List<DatePersonCallReportEntity>>> entries = entityListGrouped.entrySet();
        // Sort columns 0 to 4 compare text with a Turkish collator, so letters order by Turkish
        // rules rather than by char code. Columns 5 to 22 compare group sums or ratios as doubles.
        // Any other index falls through to average cost.
        Comparator<Map.Entry<Object, List<DatePersonCallReportEntity>>> valueComparator = (Comparator<Map.Entry<Object, List<DatePersonCallReportEntity>>>) (e1, e2) -> {

            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }
            if (request.getOrderColumnIndex() == 1) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getEmployeeRecordNo(), e2.getValue().get(0).getEmployeeRecordNo());
            }
            if (request.getOrderColumnIndex() == 2) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getTitle(), e2.getValue().get(0).getTitle());
            }
            if (request.getOrderColumnIndex() == 3) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getSite(), e2.getValue().get(0).getSite());
            }
            if (request.getOrderColumnIndex() == 4) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getDepartment(), e2.getValue().get(0).getDepartment());
            }
            // Ratios divide by the call count in double arithmetic. A group with zero calls gives
            // NaN or Infinity, which Double.compareTo places above every finite value, so such
            // groups sort last ascending and first descending.
            Double v1;
            Double v2;
            if (request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 6) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumAnsweredCall());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumAnsweredCall());
            } else if (request.getOrderColumnIndex() == 7) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumAnsweredCall() / e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumAnsweredCall() / e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 8) {
                v1 = e1.getValue().get(0).getSumAnswer10CallSum();
                v2 = e2.getValue().get(0).getSumAnswer10CallSum();
            } else if (request.getOrderColumnIndex() == 9) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumUnansweredCall());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumUnansweredCall());
            } else if (request.getOrderColumnIndex() == 10) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumUnansweredCall() / e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumUnansweredCall() / e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 11) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumUserUnansweredCall());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumUserUnansweredCall());
            } else if (request.getOrderColumnIndex() == 12) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumUserUnansweredCall() / e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumUserUnansweredCall() / e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 13) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumAvgUnansweredDuration());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumAvgUnansweredDuration());
            } else if (request.getOrderColumnIndex() == 14) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getTotalShortDurationCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getTotalShortDurationCount());
            } else if (request.getOrderColumnIndex() == 15) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getTotalShortDurationCount() / e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getTotalShortDurationCount() / e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 16) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumBusyCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumBusyCount());
            } else if (request.getOrderColumnIndex() == 17) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumBusyCount() / e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumBusyCount() / e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 18) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumFaultCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumFaultCount());
            } else if (request.getOrderColumnIndex() == 19) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumFaultCount() / e1.getValue().get(0).getSumCallCount());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumFaultCount() / e2.getValue().get(0).getSumCallCount());
            } else if (request.getOrderColumnIndex() == 20) {
                v1 = Double.valueOf((double) e1.getValue().get(0).getSumDuration());
                v2 = Double.valueOf((double) e2.getValue().get(0).getSumDuration());
            } else if (request.getOrderColumnIndex() == 21) {
                // Average duration per answered call, with answered taken as calls minus
                // unanswered. Duration 100 over 5 calls with 2 unanswered gives 33.3.
                v1 = e1.getValue().get(0).getSumDuration() / ((double) e1.getValue().get(0).getSumCallCount() - e1.getValue().get(0).getSumUnansweredCall());
                v2 = e2.getValue().get(0).getSumDuration() / ((double) e2.getValue().get(0).getSumCallCount() - e2.getValue().get(0).getSumUnansweredCall());
            } else if (request.getOrderColumnIndex() == 22) {
                v1 = e1.getValue().get(0).getSumCost();
                v2 = e2.getValue().get(0).getSumCost();
            } else {

                // Reached for index 23 and for any index not listed above: average cost per call,
                // so cost 30 over 4 calls gives 7.5.
                v1 = e1.getValue().get(0).getSumCost() / (e1.getValue().get(0).getSumCallCount());
                v2 = e2.getValue().get(0).getSumCost() / (e2.getValue().get(0).getSumCallCount());
            }

            return v1.compareTo(v2);
        };

        // Copying the entries into a list lets filtering remove groups without touching the
        // grouped map.
        List<Map.Entry<Object, List<DatePersonCallReportEntity>>> listOfEntries
                = new ArrayList<>(entries);

        // Filtering runs before sorting, totals and paging, so dropped groups vanish from the
        // record count and the grand totals as well as from the page.
        listOfEntries = applyValueFilters(request, listOfEntries);

        // Only the exact lower-case desc reverses the order; null or any other value sorts
        // ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The insertion-ordered map keeps the sorted order. Its keys come from the grouping, so no
        // entry collides.
        LinkedHashMap<Object, List<DatePersonCallReportEntity>> sortedByValue
                = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<DatePersonCallReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // Raw list of the sorted entries, indexed both by the totals loop and by the page loop.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // End of the page, capped at the number of groups. Start 20 and length 10 with 25 groups
        // give 25; start 0 and length 10 give 10.
        Integer endIndex = request.getStart() + request.getLength() > valuesAsArray.size() ? valuesAsArray.size() : (request.getLength() + request.getStart());
        // Totals run over all filtered groups regardless of paging. Group averages are turned back
        // into weighted sums here, in the same way as the per-row loop.
        for (int j = 0; j < valuesAsArray.size(); j++) {
            Map.Entry<Object, List<DatePersonCallReportEntity>> call = (Map.Entry<Object, List<DatePersonCallReportEntity>>) valuesAsArray.get(j);
            sumCost += call.getValue().get(0).getSumCost();
            sumDuration += call.getValue().get(0).getSumDuration();
            sumCallCount += call.getValue().get(0).getSumCallCount();
            sumUnansweredCallCount += call.getValue().get(0).getSumUnansweredCall();
            sumAnswer10CallDuration += call.getValue().get(0).getSumAnswer10CallSum() * call.getValue().get(0).getSumAnsweredCall();
            sumAvgUnansweredCallDuration += call.getValue().get(0).getSumAvgUnansweredDuration() * call.getValue().get(0).getSumUnansweredCall();
            sumAnsweredCallCount += call.getValue().get(0).getSumAnsweredCall();
            sumUserUnansweredCallCount += call.getValue().get(0).getSumUserUnansweredCall();
            totalShortDurationCount += call.getValue().get(0).getTotalShortDurationCount();
            sumBusyCount += call.getValue().get(0).getSumBusyCount();
            sumFaultCount += call.getValue().get(0).getSumFaultCount();
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // Cost columns 22 and 23 stay visible only for direction 1 without internal calls. For the
        // vcr login their headers also become -, which the visibility loop below always treats as
        // hidden.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("22", false);
            columnVisibility.put("23", false);

            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
        }

        // Column 24 holds the chart link. It is hidden for internal calls and for direction 0, and
        // for the vcr login its header also becomes -.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("24", false);
            headers.set(24, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(24));
        }

        // Builds the visibility list and the grand-total row in one pass over the headers, so both
        // get exactly one entry per header.
        for (int i = 0; i < headers.size(); i++) {

            if (headers.get(i).equals("-")) {

                visibility.add(false);

            } else {

                // The lookup key is the column index as a string, which is how both the stored and
                // the default visibility objects are indexed.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));

            }

            // Percentages are a count over the total call count times 100, so 3 answered of 4
            // gives 75 followed by %. They become a plain 0 when there are no calls. Columns 1 to
            // 4 and 24 fall to the empty-string branch.
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 5) {
                grandTotals.add(sumCallCount.toString());
            } else if (i == 6) {
                grandTotals.add(sumAnsweredCallCount.toString());
            } else if (i == 7) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((sumAnsweredCallCount.floatValue()
                        / sumCallCount.floatValue()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 8) {
                // The weighted sum is divided by the answered count and truncated to whole units
                // before formatting: 60 over 5 answered gives 12.
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumAnsweredCallCount == 0 ? 0L : (long) (sumAnswer10CallDuration / sumAnsweredCallCount)), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 9) {
                grandTotals.add(sumUnansweredCallCount.toString());
            } else if (i == 10) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((sumUnansweredCallCount.floatValue()
                        / sumCallCount.floatValue()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 11) {
                grandTotals.add(sumUserUnansweredCallCount.toString());
            } else if (i == 12) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((sumUserUnansweredCallCount.floatValue()
                        / sumCallCount.floatValue()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 13) {
                // Same weighted average for unanswered duration. A weighted sum of 45 over 3
                // unanswered calls gives 15.
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumUnansweredCallCount == 0 ? 0L : (long) (sumAvgUnansweredCallDuration / sumUnansweredCallCount)), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 14) {
                grandTotals.add(totalShortDurationCount.toString());
            } else if (i == 15) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((totalShortDurationCount.floatValue()
                        / sumCallCount.floatValue()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 16) {
                grandTotals.add(sumBusyCount.toString());
            } else if (i == 17) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((sumBusyCount.floatValue()
                        / sumCallCount.floatValue()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 18) {
                grandTotals.add(sumFaultCount.toString());
            } else if (i == 19) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((sumFaultCount.floatValue()
                        / sumCallCount.floatValue()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 20) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 21) {
                // Average over answered calls with long division: duration 100, 5 calls and 2
                // unanswered give 33. The result is a plain 0 when every call was unanswered.
                grandTotals.add(sumCallCount - sumUnansweredCallCount == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration / (sumCallCount - sumUnansweredCallCount)), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 22) {
                grandTotals.add(Formatter.formatFloatingPoint(sumCost.toString(), request.getDigitsAfterFloatPoint()));
            } else if (i == 23) {
                grandTotals.add(sumCallCount == 0 ? "0" : Formatter.formatFloatingPoint(Double.toString(sumCost / sumCallCount), request.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }

        // Based on the number of filtered groups, not on repository rows, and passed through
        // ReportHelper together with the top parameter.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(Objects.isNull(request.getTop()) ? grandTotals : null);

        // Executive requests stop here, carrying only the counts and, when top is unset, the grand
        // totals.
        if (isExecutive == true) {
            return result;
        }

        // Only groups in the range from start up to endIndex become summary and detail rows.
        for (int i = request.getStart(); i < endIndex; i++) {

            Map.Entry<Object, List<DatePersonCallReportEntity>> call = (Map.Entry<Object, List<DatePersonCallReportEntity>>) valuesAsArray.get(i);

            // Request dates must match this pattern exactly, or parse throws
            // DateTimeParseException. Only the day part is kept for the label arithmetic below.
            DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDate started = LocalDate.parse(request.getDateStart(), formatterDate);
            // now is read only to decide whether the year may be left off month labels.
            LocalDateTime now = LocalDateTime.now();
            LocalDate ended = LocalDate.parse(request.getDateEnd(), formatterDate);

            List<DatePersonCallReportEntity> callEntity = call.getValue();

            ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();

            for (int j = 0; j < callEntity.size(); j++) {

                ArrayList<String> row = new ArrayList<>();

                // Default label for the row. The branches below either keep it, append the year to
                // it, or replace it with a computed month or year label.
                String date = dateReportUtility.setDateString(locale, callEntity.get(j).getMonth(),
                        Integer.parseInt(callEntity.get(j).getDate().toString()), dayDiff, callEntity.get(j).getWeekDayName());

                // Months from start to end across at most one year boundary. November 2023 to
                // February 2024 gives 2 + 12 - 11 = 3, so four month labels (offsets 0 to 3) are
                // built.
                Integer monthDiff = started.getYear() == ended.getYear()
                        ? ended.getMonthValue() - started.getMonthValue()
                        : ended.getMonthValue() + 12 - started.getMonthValue();
                // Used only by the year-label branch, which builds yearDiff + 1 labels.
                Integer yearDiff = ended.getYear() - started.getYear();

                StringBuilder day = new StringBuilder();
                ArrayList<String> labels = new ArrayList<>();

                // First branch: the range is 32 to 366 days, the group's rows filtered by
                // distinctByKey on getYear number more than one, and the default label is not the
                // year itself.
                if (dayDiff > 31 && dayDiff < 367
                        && callEntity.stream().filter(ReportHelper.distinctByKey(DatePersonCallReportEntity::getYear)).toList().size() > 1
                        && !date.equals(callEntity.get(j).getYear())) {

                    // When the range runs from the first day of a month to the last day of a
                    // month, the default label only gets the entity's year appended.
                    if (started.getDayOfMonth() == 1
                            && ended.getDayOfMonth() == ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                        row.add(date + ", " + callEntity.get(j).getYear());
                    } else {

                        // One label per month from the start month. A partial first month gets its
                        // day span, so a start of 15 March gives 15-31 March. A partial last month
                        // gets 1 to its end day, so an end of 10 June gives 1-10 June. Whole
                        // months get only a leading space before the month name.
                        for (int monthOffset = 0; monthOffset <= monthDiff; monthOffset++) {
                            if (monthOffset == 0 && started.getDayOfMonth() != 1
                                    && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                                day.append(started.getDayOfMonth()).append("-").append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                            } else if (monthOffset == monthDiff
                                    && ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()
                                    && ended.getDayOfMonth() != 1) {
                                day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth()).append("-").append(ended.getDayOfMonth());
                            }
                            labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(monthOffset).getMonthValue() - 1))
                                    + ", " + callEntity.get(j).getYear());
                            // Clearing the buffer keeps one month's day span from leaking into the
                            // next label.
                            day.setLength(0);
                        }
                        // This picks the label of the entity's own month (its month number and
                        // year counted from the start month), so a month without an entity shifts
                        // no label. Only that label is used, so taking the year from entity j
                        // gives the right year for it.
                        row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                    }
                } else if (dayDiff > 31 && dayDiff < 367
                        && (started.getDayOfMonth() != 1 || ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())) {
                    for (int monthOffset = 0; monthOffset <= monthDiff; monthOffset++) {
                        if (monthOffset == 0 && started.getDayOfMonth() != 1
                                && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                            day.append(started.getDayOfMonth()).append("-").append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                        } else if (monthOffset == monthDiff
                                && ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()
                                && ended.getDayOfMonth() != 1) {
                            day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth()).append("-").append(ended.getDayOfMonth());
                        }
                        // The year is left off only when start, end and today all share one year.
                        // Otherwise each label carries its own month's year from plusMonths.
                        labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(monthOffset).getMonthValue() - 1))
                                + " " + (started.getYear() == ended.getYear() && started.getYear() == now.getYear() ? ""
                                : started.plusMonths(monthOffset).getYear()));
                        day.setLength(0);
                    }
                    // getDate serves as the month number here. Start November 2023 with an entity
                    // of year 2024 and month 2 gives (2024 - 2023) * 12 + 2 - 11 = 3, the fourth
                    // label, February.
                    row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                } else if (started.getMonth().getValue() == 1 && ended.getMonth().getValue() == 12 || dayDiff < 367) {

                    row.add(date);
                } else {
                    // Ranges of 367 days or more that are not January-to-December get one label
                    // per year. The first year is "startMonth-December", the last is
                    // "January-endMonth", and middle years carry only the year. Each entity
                    // takes the label of its own year, counted from the start year.
                    for (int monthOffset = 0; monthOffset <= yearDiff; monthOffset++) {
                        // The loop counts years despite its variable name. Start March 2022 and
                        // end August 2024 give three labels. An entity of 2023 takes index 1,
                        // whose prefix is empty, and an entity of 2024 takes the January-August
                        // label.
                        if (monthOffset == 0 && started.getMonth().getValue() != 1) {
                            day.append(bundle.getString(Constants.Months.MONTHS.get(started.getMonthValue() - 1))).append("-").append(bundle.getString(Constants.Months.MONTHS.get(11)));
                        } else if (monthOffset == yearDiff && ended.getMonth().getValue() != 12) {
                            day.append(bundle.getString(Constants.Months.MONTHS.get(0))).append("-").append(bundle.getString(Constants.Months.MONTHS.get(ended.getMonthValue() - 1)));
                        }
                        labels.add(day + " " + callEntity.get(j).getYear());
                        day.setLength(0);
                    }
                    row.add(labels.get(Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()));
                }
                // Identity columns 1 to 4 are filled in detail rows only for export. On screen
                // they stay empty, since the summary row already shows them.
                if (isExport == true) {
                    row.add(callEntity.get(j).getEmployeeRecordNo());
                    row.add(callEntity.get(j).getTitle());
                    row.add(callEntity.get(j).getSite());
                    row.add(callEntity.get(j).getDepartment());
                } else {
                    row.add("");
                    row.add("");
                    row.add("");
                    row.add("");
                }
                // Detail cells 5 to 23 come from the row's own values, in header order. Ratios are
                // multiplied by 100 before formatting, so 0.25 shows as 25%.
                row.add(callEntity.get(j).getCallCount().toString());
                row.add(callEntity.get(j).getAnsweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getAnsweredRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                // Durations are truncated to whole units before DateTimeUtility formats them for
                // the request's duration type.
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAnswer10CallSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(callEntity.get(j).getUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getUserUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getUserMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(callEntity.get(j).getShortDurationCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getShortDurationRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getBusyCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getFaultCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getCost().toString(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getAvgCost().toString(), request.getDigitsAfterFloatPoint()));

                // The empty cell for column 24 keeps detail rows as wide as the headers.
                row.add("");
                rowDetailLine.add(row);
            }
            rowDetail.add(rowDetailLine);

            // Summary row built from the group sums held on the first row; the identity fields
            // also come from that first row.
            ArrayList<String> rowHeader = new ArrayList<>();
            rowHeader.add(call.getKey().toString());
            rowHeader.add(callEntity.get(0).getEmployeeRecordNo());
            rowHeader.add(callEntity.get(0).getTitle());
            rowHeader.add(callEntity.get(0).getSite());
            rowHeader.add(callEntity.get(0).getDepartment());
            rowHeader.add(call.getValue().get(0).getSumCallCount().toString());
            rowHeader.add(call.getValue().get(0).getSumAnsweredCall().toString());

            // Each ratio falls back to a plain 0, without %, when the group has no calls.
            // Otherwise it is the sum over calls times 100, so 1 of 4 gives 25%.
            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumAnsweredCall() / call.getValue().get(0).getSumCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            }

            // The null check guards the averaged field before it is truncated to whole units for
            // formatting.
            rowHeader.add(Objects.nonNull(call.getValue().get(0).getSumAnswer10CallSum())
                    ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) call.getValue().get(0).getSumAnswer10CallSum().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            rowHeader.add(call.getValue().get(0).getSumUnansweredCall().toString());

            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumUnansweredCall() / call.getValue().get(0).getSumCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            }

            rowHeader.add(call.getValue().get(0).getSumUserUnansweredCall().toString());

            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumUserUnansweredCall() / call.getValue().get(0).getSumCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(Objects.nonNull(call.getValue().get(0).getSumAvgUnansweredDuration())
                    ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) call.getValue().get(0).getSumAvgUnansweredDuration().floatValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            rowHeader.add(call.getValue().get(0).getTotalShortDurationCount().toString());
            
            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getTotalShortDurationCount() / call.getValue().get(0).getSumCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            }
            
            rowHeader.add(call.getValue().get(0).getSumBusyCount().toString());

            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumBusyCount() / call.getValue().get(0).getSumCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            }
            
            rowHeader.add(call.getValue().get(0).getSumFaultCount().toString());

            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumFaultCount() / call.getValue().get(0).getSumCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // Average duration per answered call, answered being calls minus unanswered. Duration
            // 90 over 4 calls with 1 unanswered gives 90 / 3 = 30, and no answered calls gives 0.
            if (call.getValue().get(0).getSumCallCount() == 0 || call.getValue().get(0).getSumCallCount() - call.getValue().get(0).getSumUnansweredCall() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration() / (call.getValue().get(0).getSumCallCount() - call.getValue().get(0).getSumUnansweredCall())), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }
            rowHeader.add(Formatter.formatFloatingPoint(call.getValue().get(0).getSumCost().toString(), request.getDigitsAfterFloatPoint()));
            if (call.getValue().get(0).getSumCallCount() == 0) {
                rowHeader.add("0");
            } else {
                // Average cost per call over the whole group, skipped by the zero-call guard
                // above.
                rowHeader.add(Formatter.formatFloatingPoint(Double.toString(call.getValue().get(0).getSumCost() / call.getValue().get(0).getSumCallCount()), request.getDigitsAfterFloatPoint()));
            }
            // Column 24 holds the chart icon that the redirect-chart action is bound to.
            rowHeader.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(rowHeader);

            // Added in the same loop as the summary row, so index k of actionValues describes row
            // k of data. The user id comes from the group's first row.
            Map<String, Map<String, String>> infoList = new HashMap<>();
            Map<String, String> userInfo = new HashMap<>();

            userInfo.put("text", callEntity.get(0).getName());
            userInfo.put("value", callEntity.get(0).getUserId().toString());
            infoList.put("user", userInfo);
            actionValues.add(infoList);

        }
        ArrayList<ActionRouteDetail> routeDetails = new ArrayList<>();

        // A click on column 0 redirects to this same report id, with the person taken from
        // actionValues.
        ActionRouteDetail organizationRedirection = new ActionRouteDetail();
        organizationRedirection.setAction("redirect");
        organizationRedirection.setColumn(0);
        organizationRedirection.setTarget("date-list-person");
        organizationRedirection.setValues(actionValues);
        routeDetails.add(organizationRedirection);

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        // The chart redirect is added only for direction 1 or 2 without internal calls. It targets
        // the outgoing-person dashboard for 1 and the incoming-person dashboard for 2.
        if ((request.getDirection().equals(1) || request.getDirection().equals(2))
                && !request.isShowInternalCalls()) {
            routeDetail.setAction("redirect-chart");
            routeDetail.setColumn(24);
            if (request.getDirection() == 1) {
                routeDetail.setTarget("dashboard-outgoing-person");
            } else {
                routeDetail.setTarget("dashboard-incoming-person");
            }

            routeDetail.setValues(actionValues);
            routeDetails.add(routeDetail);
        }

        // Charts are built even when the page is empty. The next line then replaces them with an
        // empty list, as it also does when buildCharts returns an empty map.
        Map<String, Object> charts = buildCharts(request, user, headers, isExport);

        result.setChart((CollectionUtils.isEmpty(data) || charts.isEmpty()) ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Date_person_call_title"));
        result.setData(data);
        // Detail rows are attached unless the request sets row to 0, and a missing row value
        // counts as attached.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0)
                || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail);
        }
        result.setActions(routeDetails);
        // The header list, including any - placeholders set above, is turned into the JSON headers
        // for this user and report id.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "date-list-person"));
        result.setDraw(0);
        result.setReportId("date-list-person");
        // One fixed column on each side, which in this layout are the name column and the
        // chart-link column.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start text ends with " | " and the end text has none, so placed together they read
        // as start | end.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);

        return result;
    }

    /**
     * Returns an empty map unless the call is not an export and the user's showGraph is 1. The
     * sort column picks the bar data and title: each ratio column shares its count column's chart,
     * and both cost columns share the cost chart. Every other index, including 0 to 4, 8 and 13,
     * falls back to call count.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport) {

        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        BarReportResponse barReportResponse;
        String title;

        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {

            switch (request.getOrderColumnIndex()) {
                case 5 -> {
                    barReportResponse = personBarReportService.getPersonCountData(request, user);
                    title = headers.get(5);
                }
                case 6, 7 -> {
                    barReportResponse = personBarReportService.getPersonAnsweredCountData(request, user);
                    title = headers.get(6);
                }

                case 9, 10 -> {
                    barReportResponse = personBarReportService.getPersonUnansweredCountData(request, user);
                    title = headers.get(9);
                }
                case 11, 12 -> {
                    barReportResponse = personBarReportService.getPersonMissedCountData(request, user);
                    title = headers.get(11);
                }

                case 14, 15 -> {
                    barReportResponse = personBarReportService.getPersonShortAnsweredCountData(request, user);
                    title = headers.get(14);
                }
                case 16, 17 -> {
                    barReportResponse = personBarReportService.getPersonBusyCountData(request, user);
                    title = headers.get(16);
                }
                case 18, 19 -> {
                    barReportResponse = personBarReportService.getPersonFaultCountData(request, user);
                    title = headers.get(18);
                }
                case 20, 21 -> {
                    barReportResponse = personBarReportService.getPersonDurationData(request, user);
                    title = headers.get(20);
                }
                case 22, 23 -> {
                    barReportResponse = personBarReportService.getPersonCostData(request, user);
                    title = headers.get(22);
                }
                default -> {
                    barReportResponse = personBarReportService.getPersonCountData(request, user);
                    title = headers.get(5);
                }
            }

            // Each bar series becomes one pie entry of name and combined values, with a blank name
            // shown as -.
            for (BarChartSeriesEntity b : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(b.getName()) ? b.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(b.getData()));
                chartList.add(chartEntityValues);
            }
            ArrayList<CostReportResponse> pieChart = new ArrayList<>();
            pieChart.add(CostReportResponse.builder().chartData(chartList).build());

            // The three keys pieChart, barChart and report_title form the chart object placed on
            // the response.
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);

        }

        return charts;
    }

    /**
     * Applies each value filter in turn, removing groups whose metric lies outside min to max.
     * Bounds are inclusive, so a value equal to either bound is kept. Removal goes through the
     * iterator of the list passed in, so that list is changed in place and returned. Unknown ids
     * are ignored, and several filters narrow the list cumulatively.
     */
    private List<Map.Entry<Object, List<DatePersonCallReportEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<DatePersonCallReportEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            // Filter ids follow the numeric columns: 1 calls, 2 answered, 3 answered %, 4 answer10
            // average, 5 unanswered, 6 its %, 7 user unanswered, 8 its %, 9 average unanswered
            // duration, 10 short duration, 11 its %, 12 busy, 13 its %, 14 fault count, 15 its %,
            // 16 duration, 17 average duration, 18 cost, 19 average cost.
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Count and duration bounds go through Integer.parseInt, so a decimal bound
                // such as "1.5" throws NumberFormatException. Only the percentage and cost filters
                // accept decimals.
                if (request.getValueFilters().get(i).getId() == 1) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumCallCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumCallCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumAnsweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumAnsweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        // Percent filters compare on a 0 to 100 scale. 3 answered of 4 calls is
                        // 75.0, kept by min 50 and max 80, while a group with no calls counts as
                        // 0.
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumAnsweredCall()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumAnsweredCall()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        // The weighted answer10 average set during grouping is compared against
                        // whole-number bounds.
                        if (tmp.getValue().get(0).getSumAnswer10CallSum() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumAnswer10CallSum() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumUnansweredCall()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumUnansweredCall()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumUserUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumUserUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumUserUnansweredCall()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumUserUnansweredCall()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumAvgUnansweredDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumAvgUnansweredDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalShortDurationCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getTotalShortDurationCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getTotalShortDurationCount()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getTotalShortDurationCount()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumBusyCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumBusyCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumBusyCount()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumBusyCount()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumFaultCount() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumFaultCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumFaultCount()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : ((double) tmp.getValue().get(0).getSumFaultCount()
                                / tmp.getValue().get(0).getSumCallCount()) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        // Average duration per answered call uses long division and is 0 when no
                        // call was answered. Duration 100 over 5 calls with 2 unanswered gives 33,
                        // so max 33 keeps the group and max 32 drops it.
                        if (((tmp.getValue().get(0).getSumCallCount() - tmp.getValue().get(0).getSumUnansweredCall() == 0) ? 0
                                : tmp.getValue().get(0).getSumDuration()
                                / (tmp.getValue().get(0).getSumCallCount() - tmp.getValue().get(0).getSumUnansweredCall()))
                                > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() - tmp.getValue().get(0).getSumUnansweredCall() == 0) ? 0
                                : tmp.getValue().get(0).getSumDuration()
                                / (tmp.getValue().get(0).getSumCallCount() - tmp.getValue().get(0).getSumUnansweredCall()))
                                < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        // Cost bounds are parsed as doubles, so 12.5 is a valid bound.
                        if (tmp.getValue().get(0).getSumCost() > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getSumCost() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    for (Iterator<Map.Entry<Object, List<DatePersonCallReportEntity>>> it = listOfEntries.iterator(); it.hasNext();) {
                        Map.Entry<Object, List<DatePersonCallReportEntity>> tmp = it.next();
                        // Average cost per call, 0 for a group without calls: cost 30 over 4 calls
                        // gives 7.5, dropped by max 7.
                        if (((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : tmp.getValue().get(0).getSumCost()
                                / tmp.getValue().get(0).getSumCallCount()) > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((tmp.getValue().get(0).getSumCallCount() == 0) ? 0 : tmp.getValue().get(0).getSumCost()
                                / tmp.getValue().get(0).getSumCallCount()) < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Maps column index to an export cell format for the same layout the grid uses; columns 0 to 4
     * and 24 get no entry. Counts are integers, ratios are percentages and cost columns 22 and 23
     * are floats. The duration columns 8, 13, 20 and 21 follow the request's duration type.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(10, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(15, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(17, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(19, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Duration type 2 gives floats, 3 gives a seconds-to-HH:MM:SS format, and any other value
        // or null gives integers.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(8, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(13, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(8, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(13, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(21, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(21, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(23, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }

    /**
     * Spring passes every collaborator through this single constructor. All fields are set once
     * here and are not reassigned anywhere in the class.
     */
    public DatePersonCallReportService(final HeaderUtility headerUtility, final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility, final IReportOptionsService reportOptionsService,
            final IUpdateCallTablesService updateCallTablesService,
            final IDatePersonCallReportRepository datePersonCallReportRepository,
            final ITimeDistributionUtilityRepository timeDistributionUtilityRepository,
            final IPropertiesService propertiesService, final ReportUtility reportUtility,
            final IPersonBarReportService personBarReportService) {
        this.headerUtility = headerUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.datePersonCallReportRepository = datePersonCallReportRepository;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.propertiesService = propertiesService;
        this.reportUtility = reportUtility;
        this.personBarReportService = personBarReportService;
    }

}
