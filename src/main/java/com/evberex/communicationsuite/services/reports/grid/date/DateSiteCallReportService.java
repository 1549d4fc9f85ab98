/*
 * Builds a two-level grid report of call statistics per site over a date range. The repository
 * returns one entity per site and date bucket, and the service groups them by site name and writes
 * each group's totals onto every entity of that group. It then filters and sorts the groups, sums
 * grand totals over all groups that pass the filters, and pages through them. Each paged group
 * yields a header row (layer 1) and one detail row per bucket (layer 2). Headers, visibility,
 * grand totals, sorting, value filters and the export format map all share the same column indexes
 * 0 to 22. The request object is changed in place along the way (length, date bounds, busy codes),
 * so later steps depend on the earlier ones.
 */
package com.evberex.communicationsuite.services.reports.grid.date;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DateSiteCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateSiteCallReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateSiteCallReportService;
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
 * Spring service whose collaborators all arrive through the constructor at the end of the class.
 */
@Service
public class DateSiteCallReportService implements IDateSiteCallReportService {

    /**
     * Builds the localized header list and applies the company default to it.
     */
    private HeaderUtility headerUtility;

    /**
     * Supplies the day difference that chooses how date labels are built.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Formats the basic date label of each detail row.
     */
    private DateReportUtility dateReportUtility;

    /**
     * Supplies the busy cause codes stored under PKEY.
     */
    private IPropertiesService propertiesService;

    /**
     * Reads and orders per-user column visibility for report id "date-list-site", and supplies
     * default visibility.
     */
    private IReportOptionsService reportOptionsService;

    /**
     * Refreshes call tables before the query runs, except for the "vcr" login type.
     */
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Returns the per-site, per-date-bucket entities that every total here is built from.
     */
    private IDateSiteCallReportRepository dateSiteCallRepository;

    /**
     * Gives the oldest and newest record dates that clamp the requested range.
     */
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;

    private ISiteBarReportService siteBarReportService;

    private ReportUtility reportUtility;

    /**
     * Property key whose values are joined with commas and passed to the repository through the
     * request as the busy cause list.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Produces the report page: visibility, clamped range, query, per-site totals, filtering,
     * sorting, grand totals and then paged rows. A request length of 0 switches to an executive
     * mode that returns only counts and grand totals.
     */
    @Override
    public ReportResponse getSiteCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException {
        // Kept as a plain string for the date label formatter; the bundle below needs a Locale
        // built from the same value.
        String locale = user.getLocale();
        // Every header, month name, total label and title lookup goes through this bundle, so a
        // missing key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // When this flag is set, column 1 (call count) is hidden later regardless of the saved
        // visibility.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        // Length 0 means all rows: the length becomes Integer.MAX_VALUE and the method returns
        // after the grand totals, before any row is built.
        boolean isExecutive = false;
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }
        // Header names depend on the duration type, so the duration columns can carry a
        // unit-specific title.
        ArrayList<String> headers = headerUtility
                .prepareHeaderNames(Constants.Headers.DATE_REPORT_SITE_HEADER_NAMES, bundle, request.getDurationType());
        // The same report id is used for visibility, header ordering and the redirect target
        // below, and these must stay in step.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "date-list-site");
        JSONObject columnVisibility;
        // Saved visibility is trusted only when it has exactly one entry per header; a count
        // mismatch is turned into an exception so the catch block rebuilds the defaults.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "date-list-site");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Defaults hide every header containing '%' and the listed count columns, matched by
            // substring against the localized header texts.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") || headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Unique_personnel_count")) ||
                        headers.get(i).contains(bundle.getString("Avg_duration_per_personnel"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        // Builds a visibility list parallel to headers; JSONObject.get throws if an index key is
        // missing, which the length check above guards against.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // A header of "-" marks a column that does not apply, so it is always hidden.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        // The Boolean.FALSE.equals wraps a primitive result, so this simply reads "login type is
        // not vcr"; the update runs before the query so the query sees fresh tables.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }
        // The top parameter may change the page length here, before the count and paging below use
        // it.
        ReportHelper.setLengthWithTopParameter(request);
        // Stripping ".0" removes a fractional-seconds suffix, so a date copied into the request
        // still parses with the "yyyy-MM-dd HH:mm:ss" pattern used for labels later.
        String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request).replace(".0", "");
        String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request).replace(".0", "");
        // Clamping compares years only: the end is replaced by the newest record date only when
        // its year is later, and a range inside the right years is left unchanged.
        if (ReportHelper.getYear(request.getDateEnd()) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
        }
        if (ReportHelper.getYear(request.getDateStart()) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
        }
        // An empty code list becomes "-1" so the request always carries a non-empty busy list.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (!StringUtils.isEmpty(busyArray)) {
            request.setBusyArrayStr(busyArray);
        }
        else {
            busyArray = "-1";
            request.setBusyArrayStr(busyArray);
        }
        // Unique-personnel work is skipped only when both column 18 (count) and column 19
        // (duration per person) are hidden; the same flag later prints "-" in those cells.
        // Visibility must therefore hold at least 20 entries.
        boolean isUniquePersonnelHidden = (Boolean.FALSE.equals(visibility.get(18)) && Boolean.FALSE.equals(visibility.get(19)));
        // Each entity is one date bucket of one site and carries both its own values and slots for
        // its group's totals.
        List<DateSiteCallReportEntity> calls = dateSiteCallRepository.getCallList(request, isUniquePersonnelHidden);
        ReportResponse result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        // Grand-total accumulators, filled from every group that passes the filters and not only
        // from the current page.
        Double sumCost = 0.0;
        Long sumDuration = 0L;
        Long sumCallCount = 0L;
        Long sumCallLegCount = 0L;
        Long sumUniquePersonnelCount = 0L;
        Long sumUnansweredCallCount = 0L;
        Long sumAnswer10Call = 0L;
        Long sumAnsweredCallCount = 0L;
        Long sumUserUnansweredCallCount = 0L;
        Long sumShortDurationCallCount = 0L;
        Long sumFaultCount = 0L;
        Long sumBusyCount = 0L;
        // Only the date part before the space is used for the day difference.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // dayDiff chooses the label style: up to 31 days, 32 to 366 days with month labels, or 367
        // days and more with year labels.
        Integer dayDiff = dateTimeUtility.dayDiff(start[0],end[0]);
        // Groups by site name into an unordered map, so two entities with the same name share one
        // row; the order is set later by the sort.
        Map<Object, List<DateSiteCallReportEntity>> entityListGrouped = calls.stream().collect(Collectors.groupingBy(w -> w.getName()));
        for (Map.Entry<Object, List<DateSiteCallReportEntity>> entry : entityListGrouped.entrySet()) {
            Double rowSumCost = 0.0;
            Long rowSumDuration = 0L;
            Long rowSumCallCount = 0L;
            Long rowSumCallLegCount = 0L;
            Long rowSumUnansweredCallCount = 0L;
            Long rowAnswer10Call = 0L;
            Long rowSumAnsweredCallCount = 0L;
            Long rowSumUserUnansweredCallCount = 0L;
            Long rowSumShortDurationCallCount = 0L;
            Long rowSumFaultCount = 0L;
            Long rowSumBusyCount = 0L;
            // Sums the group's buckets; answer10 is weighted by each bucket's answered count so
            // the group value can become a weighted average.
            for (int i = 0; i < entry.getValue().size(); i++) {
                rowSumCost = rowSumCost + entry.getValue().get(i).getCost();
                rowSumDuration = rowSumDuration + entry.getValue().get(i).getDuration();
                rowSumCallCount = rowSumCallCount + entry.getValue().get(i).getCallCount();
                rowSumCallLegCount = rowSumCallLegCount + entry.getValue().get(i).getCallLeg();
                rowSumUnansweredCallCount = rowSumUnansweredCallCount + entry.getValue().get(i).getUnansweredCall();
                rowAnswer10Call = rowAnswer10Call + entry.getValue().get(i).getAnswer10CallSum() * entry.getValue().get(i).getAnsweredCall();
                rowSumAnsweredCallCount = rowSumAnsweredCallCount + entry.getValue().get(i).getAnsweredCall();
                rowSumUserUnansweredCallCount = rowSumUserUnansweredCallCount + entry.getValue().get(i).getUserUnansweredCall();
                rowSumShortDurationCallCount = rowSumShortDurationCallCount + entry.getValue().get(i).getShortDurationCount();
                rowSumFaultCount = rowSumFaultCount + entry.getValue().get(i).getFaultCount();
                rowSumBusyCount = rowSumBusyCount + entry.getValue().get(i).getBusyCount();
            }
            // Copies the group totals onto every entity of the group, so later code reads any
            // group total from get(0).
            for (int j = 0; j < entry.getValue().size(); j++) {
                entry.getValue().get(j).setSumCost(rowSumCost);
                entry.getValue().get(j).setSumDuration(rowSumDuration);
                entry.getValue().get(j).setSumCallCount(rowSumCallCount);
                entry.getValue().get(j).setSumCallLeg(rowSumCallLegCount);
                entry.getValue().get(j).setSumUnansweredCall(rowSumUnansweredCallCount);
                // Integer division truncates, and zero answered calls gives 0. This overwrites
                // each bucket's own answer10 value, so the detail rows also show the group
                // average.
                entry.getValue().get(j).setAnswer10CallSum(rowSumAnsweredCallCount == 0 ? 0L : rowAnswer10Call / rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumAnsweredCall(rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumUserUnansweredCall(rowSumUserUnansweredCallCount);
                entry.getValue().get(j).setSumShortDurationCount(rowSumShortDurationCallCount);
                entry.getValue().get(j).setSumFaultCount(rowSumFaultCount);
                entry.getValue().get(j).setSumBusyCount(rowSumBusyCount);
            }
        }
        Set<Map.Entry<Object, List<DateSiteCallReportEntity>>> entries = entityListGrouped.entrySet();
        // Sort key per column index, matching the header formulas; index 0 compares names with
        // Turkish collation, and every index not listed falls through to cost per call leg (column
        // 21).
        Comparator<Map.Entry<Object, List<DateSiteCallReportEntity>>> valueComparator = (e1, e2) -> {
            Double v1;
            Double v2;

            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else if (request.getOrderColumnIndex() == 2) {
                v1 = (double) e1.getValue().get(0).getSumCallLeg();
                v2 = (double) e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 1) {
                v1 = (double) e1.getValue().get(0).getSumCallCount();
                v2 = (double) e2.getValue().get(0).getSumCallCount();
            } else if (request.getOrderColumnIndex() == 3) {
                v1 = (double) e1.getValue().get(0).getSumAnsweredCall();
                v2 = (double) e2.getValue().get(0).getSumAnsweredCall();
            } else if (request.getOrderColumnIndex() == 4) {
                // Ratio keys are computed in double without the zero-leg guard the displayed cells
                // use.
                v1 = ((double) e1.getValue().get(0).getSumAnsweredCall()) / e1.getValue().get(0).getSumCallLeg();
                v2 = ((double) e2.getValue().get(0).getSumAnsweredCall()) / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 5) {
                v1 = (double) e1.getValue().get(0).getAnswer10CallSum();
                v2 = (double) e2.getValue().get(0).getAnswer10CallSum();
            } else if (request.getOrderColumnIndex() == 6) {
                v1 = (double) e1.getValue().get(0).getSumUnansweredCall();
                v2 = (double) e2.getValue().get(0).getSumUnansweredCall();
            } else if (request.getOrderColumnIndex() == 7) {
                v1 = ((double) e1.getValue().get(0).getSumUnansweredCall()) / e1.getValue().get(0).getSumCallLeg();
                v2 = ((double) e2.getValue().get(0).getSumUnansweredCall()) / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 8) {
                v1 = (double) e1.getValue().get(0).getSumUserUnansweredCall();
                v2 = (double) e2.getValue().get(0).getSumUserUnansweredCall();
            } else if (request.getOrderColumnIndex() == 9) {
                v1 = ((double) e1.getValue().get(0).getSumUserUnansweredCall()) / e1.getValue().get(0).getSumCallLeg();
                v2 = ((double) e2.getValue().get(0).getSumUserUnansweredCall()) / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 10) {
                v1 = (double) e1.getValue().get(0).getSumShortDurationCount();
                v2 = (double) e2.getValue().get(0).getSumShortDurationCount();
            } else if (request.getOrderColumnIndex() == 11) {
                v1 = ((double) e1.getValue().get(0).getSumShortDurationCount()) / e1.getValue().get(0).getSumCallLeg();
                v2 = ((double) e2.getValue().get(0).getSumShortDurationCount()) / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 12) {
                v1 = (double) e1.getValue().get(0).getSumBusyCount();
                v2 = (double) e2.getValue().get(0).getSumBusyCount();
            } else if (request.getOrderColumnIndex() == 13) {
                v1 = ((double) e1.getValue().get(0).getSumBusyCount()) / e1.getValue().get(0).getSumCallLeg();
                v2 = ((double) e2.getValue().get(0).getSumBusyCount()) / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 14) {
                v1 = (double) e1.getValue().get(0).getSumFaultCount();
                v2 = (double) e2.getValue().get(0).getSumFaultCount();
            } else if (request.getOrderColumnIndex() == 15) {
                v1 = ((double) e1.getValue().get(0).getSumFaultCount()) / e1.getValue().get(0).getSumCallLeg();
                v2 = ((double) e2.getValue().get(0).getSumFaultCount()) / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 16) {
                v1 = (double) e1.getValue().get(0).getSumDuration();
                v2 = (double) e2.getValue().get(0).getSumDuration();
            } else if (request.getOrderColumnIndex() == 17) {
                // Average duration per answered leg, where answered legs are call legs minus
                // unanswered calls, as in column 17.
                v1 = e1.getValue().get(0).getSumDuration() / (((double) e1.getValue().get(0).getSumCallLeg()) - (e1.getValue().get(0).getSumUnansweredCall()));
                v2 = e2.getValue().get(0).getSumDuration() / (((double) e2.getValue().get(0).getSumCallLeg()) - (e2.getValue().get(0).getSumUnansweredCall()));
            } else if (request.getOrderColumnIndex() == 18) {
                v1 = Double.valueOf(e1.getValue().get(0).getUniquePersonnelCountBySite());
                v2 = Double.valueOf(e2.getValue().get(0).getUniquePersonnelCountBySite());
            } else if (request.getOrderColumnIndex() == 19) {
                v1 = ((double) e1.getValue().get(0).getSumDuration()) / e1.getValue().get(0).getUniquePersonnelCountBySite();
                v2 = ((double) e2.getValue().get(0).getSumDuration()) / e2.getValue().get(0).getUniquePersonnelCountBySite();
            } else if (request.getOrderColumnIndex() == 20) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCost());
                v2 = Double.valueOf(e2.getValue().get(0).getSumCost());
            } else {
                v1 = e1.getValue().get(0).getSumCost() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumCost() / e2.getValue().get(0).getSumCallLeg();
            }
            // Double.compareTo gives the ascending order; the caller reverses it for "desc".
            return v1.compareTo(v2);
        };

        // Copied into an ArrayList so the filters can remove entries and Collections.sort can
        // reorder them.
        List<Map.Entry<Object, List<DateSiteCallReportEntity>>> listOfEntries = new ArrayList<>(entries);

        // Filters run before the sort, the grand totals and the count, so all three reflect only
        // the groups that pass.
        listOfEntries = applyValueFilters(request, listOfEntries);
        // Only the exact string "desc" reverses the order; null or any other value sorts
        // ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        // The LinkedHashMap keeps the sorted order; the keys are already distinct because they
        // come from the grouping.
        LinkedHashMap<Object, List<DateSiteCallReportEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<DateSiteCallReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        // Turned into a list so the page loop can address groups by index.
        List valuesAsArray = (List) Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;
        // Clamps the page end to the list size. Example: start 20, length 10, 25 groups gives 30 >
        // 25, so endIndex is 25.
        if ((request.getStart() + request.getLength() > valuesAsArray.size())) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Grand totals cover every filtered group, so they do not change when the user pages.
        for (int j = 0; j < valuesAsArray.size(); j++) {
            Map.Entry<Object, List<DateSiteCallReportEntity>> call = (Map.Entry<Object, List<DateSiteCallReportEntity>>) valuesAsArray.get(j);
            sumCost += (call.getValue().get(0).getSumCost());
            sumDuration += call.getValue().get(0).getSumDuration();
            sumCallCount += call.getValue().get(0).getSumCallCount();
            sumCallLegCount += (call.getValue().get(0).getSumCallLeg());
            sumUnansweredCallCount += (call.getValue().get(0).getSumUnansweredCall());
            // Multiplying the group's average answer10 back by its answered count rebuilds a
            // weighted sum, so column 5's grand total is again a weighted average.
            sumAnswer10Call += call.getValue().get(0).getAnswer10CallSum() * call.getValue().get(0).getSumAnsweredCall();
            sumAnsweredCallCount += call.getValue().get(0).getSumAnsweredCall();
            sumUniquePersonnelCount += call.getValue().get(0).getUniquePersonnelCountBySite();
            sumUserUnansweredCallCount += call.getValue().get(0).getSumUserUnansweredCall();
            sumShortDurationCallCount += call.getValue().get(0).getSumShortDurationCount();
            sumBusyCount += call.getValue().get(0).getSumBusyCount();
            sumFaultCount += call.getValue().get(0).getSumFaultCount();
        }
        // Gets one cell per header, in the same index order as the headers.
        ArrayList<String> grandTotals = new ArrayList<>();
        // With internal calls shown, the call-count column is hidden; for the "vcr" login its
        // header also becomes "-", which the visibility loop treats as not applicable.
        if (request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
            visibility.set(1, false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        // Applies the hide-call-count flag read at the start from the where-clause builder.
        if (isCallCountHide) {
            columnVisibility.put("1", false);
            visibility.set(1, false);
        }
        // Cost columns 20 and 21 are treated as not applying unless the direction is 1 without
        // internal calls.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("20", false);
            columnVisibility.put("21", false);
            visibility.set(20, false);
            visibility.set(21, false);
            // Only the "vcr" login replaces the header text with "-"; other logins keep the text
            // and rely on the visibility flags.
            headers.set(20, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(20));
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
        }
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("21", false);
            visibility.set(21, false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
        }
        // Ratio cells guard zero call legs and then show "0" without a percent sign; the other
        // cells format the sums directly.
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(sumCallCount.toString());
            } else if (i == 2) {
                grandTotals.add(sumCallLegCount.toString());
            } else if (i == 3) {
                grandTotals.add(sumAnsweredCallCount.toString());
            } else if (i == 4) {
                // Example: 30 answered of 40 legs gives 0.75 × 100 = 75.0, formatted to the
                // requested digits, plus "%".
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) sumAnsweredCallCount / sumCallLegCount) * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 5) {
                // Divides the rebuilt weighted sum by the answered calls, with integer truncation,
                // to give the overall average.
                grandTotals.add(Long.toString(sumAnsweredCallCount == 0 ? 0L : sumAnswer10Call / sumAnsweredCallCount));
            } else if (i == 6) {
                grandTotals.add(sumUnansweredCallCount.toString());
            } else if (i == 7) {
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) sumUnansweredCallCount / sumCallLegCount) * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 8) {
                grandTotals.add(sumUserUnansweredCallCount.toString());
            } else if (i == 9) {
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) sumUserUnansweredCallCount / sumCallLegCount) * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 10) {
                grandTotals.add(sumShortDurationCallCount.toString());
            } else if (i == 11) {
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) sumShortDurationCallCount / sumCallLegCount) * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 12) {
                grandTotals.add(sumBusyCount.toString());
            } else if (i == 13) {
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) sumBusyCount / sumCallLegCount) * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 14) {
                grandTotals.add(sumFaultCount.toString());
            } else if (i == 15) {
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPointPercentage(Float.toString(((float) sumFaultCount / sumCallLegCount) * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
            } else if (i == 16) {
                // The duration type controls the unit and format of every duration cell through
                // setDurationOfReports.
                grandTotals.add(DateTimeUtility.setDurationOfReports(sumDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 17) {
                // Average over answered legs. Example: 900 total duration, 40 legs and 10
                // unanswered give 900 / 30 = 30 before formatting; the long division truncates.
                grandTotals.add(sumCallLegCount - sumUnansweredCallCount == 0 ? "0" :
                        DateTimeUtility.setDurationOfReports(sumDuration / (sumCallLegCount - sumUnansweredCallCount), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            } else if (i == 18) {
                // Shows "-" instead of a number when the personnel columns were left out of the
                // query.
                if (isUniquePersonnelHidden) {
                    grandTotals.add("-");
                } else {
                    grandTotals.add(sumUniquePersonnelCount.toString());
                }
            } else if (i == 19) {
                if (isUniquePersonnelHidden) {
                    grandTotals.add("-");
                } else {
                    // Total duration divided by the summed per-site unique personnel counts,
                    // guarded against zero.
                    grandTotals.add(sumUniquePersonnelCount == 0 ? "0" :
                            DateTimeUtility.setDurationOfReports(sumDuration / sumUniquePersonnelCount, request.getDurationType(), request.getDigitsAfterFloatPoint()));
                }
            } else if (i == 20) {
                grandTotals.add(Formatter.formatFloatingPoint(sumCost.toString(), request.getDigitsAfterFloatPoint()));
            } else if (i == 21) {
                // Average cost per call leg, computed in double.
                grandTotals.add(sumCallLegCount == 0 ? "0" :
                        Formatter.formatFloatingPoint(Double.toString(sumCost / sumCallLegCount), request.getDigitsAfterFloatPoint()));
            } else {
                // Any header past index 21, such as the chart column, gets an empty total.
                grandTotals.add("");
            }
        }
        // The count is the number of filtered groups, possibly capped by top; it serves as both
        // the total and the filtered record count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top parameter is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Executive mode returns counts and totals only: no data, headers or visibility are set on
        // the result.
        if (isExecutive) {
            return result;
        }
        // Builds rows only for the requested page of sorted groups.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry<Object, List<DateSiteCallReportEntity>> call = (Map.Entry<Object, List<DateSiteCallReportEntity>>) valuesAsArray.get(i);
            DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Parsing needs exactly "yyyy-MM-dd HH:mm:ss"; only the date part is kept for the
            // label rules.
            LocalDate started = LocalDate.parse(request.getDateStart(), formatterDate);
            LocalDateTime now = LocalDateTime.now();
            LocalDate ended = LocalDate.parse(request.getDateEnd(), formatterDate);

            // LAYER 2
            List<DateSiteCallReportEntity> callEntity = call.getValue();
            ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> row = new ArrayList<>();
                // Basic label from the month, the bucket number and the weekday name; its form
                // depends on dayDiff.
                String date = dateReportUtility.setDateString(locale, callEntity.get(j).getMonth(), Integer.parseInt(callEntity.get(j).getDate().toString()), dayDiff, callEntity.get(j).getWeekDayName());
                // Adds 12 only once, so it counts the months of a range that crosses at most one
                // year boundary. Example: start month 11, end month 2 of the next year gives 2 +
                // 12 - 11 = 3, which means four labels.
                Integer monthDiff = started.getYear() == ended.getYear() ? (ended.getMonthValue() - started.getMonthValue()) : ended.getMonthValue() + 12 - started.getMonthValue();
                Integer yearDiff = ended.getYear() - started.getYear();
                StringBuilder day = new StringBuilder();
                ArrayList<String> labels = new ArrayList<>();
                // Used when the range is 32 to 366 days, the group's buckets span more than one
                // year and the label differs from the year text; month labels then carry the
                // bucket's year.
                if (dayDiff > 31 && dayDiff < 367 && callEntity.stream().filter(ReportHelper.distinctByKey(DateSiteCallReportEntity::getYear)).toList().size() > 1 && !date.equals(callEntity.get(j).getYear())) {
                    // When the range starts on day 1 and ends on a month's last day, every month
                    // is whole, so the basic label plus the year is enough.
                    if (started.getDayOfMonth() == 1 && ended.getDayOfMonth() == ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                        row.add(date + ", " + callEntity.get(j).getYear());
                    } else {
                        for (int a = 0; a <= monthDiff; a++) {
                            // A partial first month gets a "startDay-lastDay" prefix. Example: a
                            // start on the 15th of a 30-day month gives "15-30".
                            if (a == 0 && started.getDayOfMonth() != 1 && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                                day.append(started.getDayOfMonth()).append("-").append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                            } else if (a == monthDiff && (ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())
                                    && ended.getDayOfMonth() != 1) {
                                // A partial last month gets a "1-endDay" prefix; the months in
                                // between have an empty prefix, so their label starts with a
                                // space.
                                day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth()).append("-").append(ended.getDayOfMonth());
                            }
                            // Month names come from the bundle via Constants.Months.MONTHS at
                            // index month minus 1, and the year printed is this entity's year.
                            labels.add(day +  " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(a).getMonthValue()-1))+ ", " + callEntity.get(j).getYear());
                            // Cleared so the next month's prefix starts empty.
                            day.setLength(0);
                        }
                        // Each entity takes the label of its own month (its month number and year
                        // counted from the start month), so a month without a row shifts no label.
                        row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                    }
                } else if (dayDiff > 31 && dayDiff < 367 && (started.getDayOfMonth() != 1 || ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())) {
                    for (int a = 0; a <= monthDiff; a++) {
                        if (a == 0 && started.getDayOfMonth() != 1 && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                            day.append(started.getDayOfMonth()).append("-").append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                        } else if (a == monthDiff && (ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())
                                && ended.getDayOfMonth() != 1) {
                            day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth()).append("-").append(ended.getDayOfMonth());
                        }
                        // The year is left out only when the start, the end and the current date
                        // all fall in the same year.
                        labels.add(day +  " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(a).getMonthValue()-1))+ " " + (started.getYear() == ended.getYear() && started.getYear() == now.getYear() ? "" : started.plusMonths(a).getYear()));
                        day.setLength(0);
                    }
                    // getDate holds the month number here. Example: start month 11 of year Y and
                    // bucket month 1 of Y+1 give 12 + 1 - 11 = 2, the third label.
                    row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                } else  if ((started.getMonth().getValue() == 1 && ended.getMonth().getValue() == 12) || dayDiff < 367){
                    row.add(date);
                } else {
                    // For ranges of 367 days or more, builds one label per year; a partial first
                    // or last year gets a month-span prefix, such as start month to December or
                    // January to end month.
                    for (int a = 0; a <= yearDiff; a++) {
                        if (a == 0 && (started.getMonth().getValue()) != 1) {
                            day.append(bundle.getString(Constants.Months.MONTHS.get(started.getMonthValue()-1))).append("-").append(bundle.getString(Constants.Months.MONTHS.get(11)));
                        } else if (a == yearDiff && ended.getMonth().getValue() != 12) {
                            day.append(bundle.getString(Constants.Months.MONTHS.get(0))).append("-").append(bundle.getString(Constants.Months.MONTHS.get(ended.getMonthValue()-1)));
                        }
                        labels.add(day +  " " + callEntity.get(j).getYear());
                        day.setLength(0);
                    }
                    // Picks the label by the bucket's year offset from the start year; every label
                    // in the list carries this entity's year, but only its own slot is used.
                    row.add(labels.get(Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()));
                }
                // Detail cells follow columns 1 to 21 in header order; the entity's ratios are
                // fractions multiplied by 100 for display.
                row.add(callEntity.get(j).getCallCount().toString());
                row.add(callEntity.get(j).getCallLeg().toString());
                row.add(callEntity.get(j).getAnsweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getAnsweredRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getAnswer10CallSum().toString());
                row.add(callEntity.get(j).getUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getMissedCallRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getUserUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getUserMissedCallRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getShortDurationCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getShortDurationRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getBusyCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getBusyRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getFaultCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getFaultRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // The personnel cells show "-" when the query left them out, matching the header
                // row and the grand totals.
                row.add(isUniquePersonnelHidden ? "-" : callEntity.get(j).getUniquePersonnelCount().toString());
                row.add(isUniquePersonnelHidden ? "-" : DateTimeUtility.setDurationOfReports(callEntity.get(j).getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getCost().toString(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getAvgCost().toString(), request.getDigitsAfterFloatPoint()));
                // An empty chart cell keeps the detail rows as wide as the headers.
                row.add("");
                rowDetailLine.add(row);
            }
            // rowDetail, data and actionValues grow together, so index i in each refers to the
            // same site.
            rowDetail.add(rowDetailLine);
            //LAYER 1
            ArrayList<String> rowHeader = new ArrayList<>();
            // Header-row cells come from the group totals on get(0), with the same zero guards as
            // the grand totals.
            rowHeader.add(call.getKey().toString());
            rowHeader.add(call.getValue().get(0).getSumCallCount().toString());
            rowHeader.add(call.getValue().get(0).getSumCallLeg().toString());
            rowHeader.add(call.getValue().get(0).getSumAnsweredCall().toString());
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                // Header-row ratios go through formatFloatingPoint, while detail and grand-total
                // ratios use formatFloatingPointPercentage; both append "%".
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumAnsweredCall() / call.getValue().get(0).getSumCallLeg()) * 100f),
                            request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(call.getValue().get(0).getAnswer10CallSum().toString());
            rowHeader.add(call.getValue().get(0).getSumUnansweredCall().toString());
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumUnansweredCall() / call.getValue().get(0).getSumCallLeg()) * 100f),
                        request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(call.getValue().get(0).getSumUserUnansweredCall().toString());
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumUserUnansweredCall() / call.getValue().get(0).getSumCallLeg()) * 100f),
                        request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(call.getValue().get(0).getSumShortDurationCount().toString());
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumShortDurationCount() / call.getValue().get(0).getSumCallLeg()) * 100f),
                        request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(call.getValue().get(0).getSumBusyCount().toString());
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumBusyCount() / call.getValue().get(0).getSumCallLeg()) * 100f),
                        request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(call.getValue().get(0).getSumFaultCount().toString());
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumFaultCount() / call.getValue().get(0).getSumCallLeg()) * 100f),
                        request.getDigitsAfterFloatPoint()).concat("%"));
            }
            rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // Guards both zero legs and zero answered legs before dividing duration by answered
            // legs.
            if (call.getValue().get(0).getSumCallLeg() == 0 || (call.getValue().get(0).getSumCallLeg() - call.getValue().get(0).getSumUnansweredCall() == 0)) {
                rowHeader.add("0");
            } else {
                rowHeader.add(DateTimeUtility.setDurationOfReports(call.getValue().get(0).getSumDuration() / (call.getValue().get(0).getSumCallLeg()
                        - call.getValue().get(0).getSumUnansweredCall()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            }
            rowHeader.add(isUniquePersonnelHidden ? "-" : call.getValue().get(0).getUniquePersonnelCountBySite().toString());
            // Nested choice: hidden gives "-", zero personnel gives "0", otherwise total duration
            // per unique person.
            rowHeader.add(isUniquePersonnelHidden ? "-" : call.getValue().get(0).getUniquePersonnelCountBySite() == 0 ? "0" :
                    DateTimeUtility.setDurationOfReports(call.getValue().get(0).getSumDuration() / (call.getValue().get(0).getUniquePersonnelCountBySite()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(Formatter.formatFloatingPoint(call.getValue().get(0).getSumCost().toString(), request.getDigitsAfterFloatPoint()));
            if (call.getValue().get(0).getSumCallLeg() == 0) {
                rowHeader.add("0");
            } else {
                rowHeader.add(Formatter.formatFloatingPoint(Double.toString(call.getValue().get(0).getSumCost() / call.getValue().get(0).getSumCallLeg()),
                        request.getDigitsAfterFloatPoint()));
            }
            // Column 22 holds the chart icon link that the redirect-chart action below attaches
            // to.
            rowHeader.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(rowHeader);
            // Per-row action payload: the site name as text and the first entity's site id as
            // value.
            Map<String, Map<String, String>> infoList = new HashMap<>();
            Map<String, String> site = new HashMap<>();
            site.put("text", call.getKey().toString());
            site.put("value", callEntity.get(0).getSiteId().toString());
            infoList.put("site", site);
            actionValues.add(infoList);
        }
        // LAYER 1'in rowHeader'daki 0. elemanı
        ArrayList<ActionRouteDetail> routeDetails = new ArrayList<>();
        // Clicking column 0 redirects to the same report id with the row's site values taken from
        // actionValues.
        ActionRouteDetail organizationRedirection = new ActionRouteDetail();
        organizationRedirection.setAction("redirect");
        organizationRedirection.setColumn(0);
        organizationRedirection.setTarget("date-list-site");
        organizationRedirection.setValues(actionValues);
        routeDetails.add(organizationRedirection);

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        // LAYER 1'in rowHeader'daki son elemanı (Grafik kolonu), topladığımız tüm kolonlardan sonra
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            routeDetail.setAction("redirect-chart");
            routeDetail.setColumn(22);
            if (request.getDirection() == 1) {
                routeDetail.setTarget("dashboard-outgoing-person");
            } else {
                routeDetail.setTarget("dashboard-incoming-person");
            }
            // Uses the same payload list as the column-0 action, so both actions see the same site
            // per row.
            routeDetail.setValues(actionValues);
            routeDetails.add(routeDetail);
        }
        result.setReportTitle(bundle.getString("Date_site_call_title"));
        result.setData(data);
        // Row details are omitted only when row is set and equals 0; a null row includes them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(rowDetail);
        }
        result.setActions(routeDetails);
        // Headers are reordered by the user's saved column order for this report id.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "date-list-site"));
        result.setDraw(0);
        result.setReportId("date-list-site");
        // Keeps the site-name column and the chart column fixed while scrolling.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The " | " suffix separates the start date from the end date when they are shown
        // together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);
        return result;
    }

    /**
     * Removes the groups whose value for the filter's column id lies outside [min, max],
     * inclusive. Filters run in sequence, so several filters intersect, and unknown ids are
     * ignored. Count bounds are parsed as int and ratio and cost bounds as double, so a bound that
     * does not parse throws NumberFormatException. The given list is changed in place and
     * returned.
     */
    private List<Map.Entry<Object, List<DateSiteCallReportEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<DateSiteCallReportEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                ValueFilters valueFilter = request.getValueFilters().get(i);
                if (valueFilter.getId() == 1) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumCallCount() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumCallCount() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 2) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumCallLeg() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumCallLeg() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 3) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumAnsweredCall() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumAnsweredCall() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 4) {
                    // Ratio filters compare percentages, with zero legs counted as 0. Example: 30
                    // answered of 40 legs is 75, so min 50 and max 80 keep the group.
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumAnsweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumAnsweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) < Double.parseDouble(valueFilter.getMin())));
                } else if (valueFilter.getId() == 5) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getAnswer10CallSum() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getAnswer10CallSum() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 6) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumUnansweredCall() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumUnansweredCall() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 7) {
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) < Double.parseDouble(valueFilter.getMin())));
                } else if (valueFilter.getId() == 8) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumUserUnansweredCall() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumUserUnansweredCall() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 9) {
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumUserUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumUserUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) < Double.parseDouble(valueFilter.getMin())));
                } else if (valueFilter.getId() == 10) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumShortDurationCount() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumShortDurationCount() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 11) {
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumShortDurationCount() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumShortDurationCount() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) < Double.parseDouble(valueFilter.getMin())));
                } else if (valueFilter.getId() == 12) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumBusyCount() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumBusyCount() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 13) {
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumBusyCount() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumBusyCount() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) < Double.parseDouble(valueFilter.getMin())));
                } else if (valueFilter.getId() == 14) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumFaultCount() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumFaultCount() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 15) {
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumFaultCount() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (((double) tmp.getValue().get(0).getSumFaultCount() / tmp.getValue().get(0).getSumCallLeg()) * 100f)) < Double.parseDouble(valueFilter.getMin())));
                } else if (valueFilter.getId() == 16) {
                    // The total duration is compared in its stored unit, not in the display unit
                    // chosen by the duration type.
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getSumDuration() <= Integer.parseInt(valueFilter.getMax()) && tmp.getValue().get(0).getSumDuration() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 17) {
                    // Average duration uses long division over answered legs. Example: 900 over 30
                    // gives 30, and zero answered legs count as 0.
                    listOfEntries.removeIf(tmp -> !((tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall() == 0 ? 0 : tmp.getValue().get(0).getSumDuration() / (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall())) <= Integer.parseInt(valueFilter.getMax())
                            && (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall() == 0 ? 0 : tmp.getValue().get(0).getSumDuration() / (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall())) >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 18) {
                    listOfEntries.removeIf(tmp -> !(tmp.getValue().get(0).getUniquePersonnelCountBySite() <= Integer.parseInt(valueFilter.getMax())
                            && tmp.getValue().get(0).getUniquePersonnelCountBySite() >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 19) {
                    // Duration per unique person, with zero personnel counted as 0, compared
                    // against integer bounds.
                    listOfEntries.removeIf(tmp -> !((tmp.getValue().get(0).getUniquePersonnelCountBySite() == 0 ? 0 : tmp.getValue().get(0).getSumDuration() / tmp.getValue().get(0).getUniquePersonnelCountBySite()) <= Integer.parseInt(valueFilter.getMax())
                            && (tmp.getValue().get(0).getUniquePersonnelCountBySite() == 0 ? 0 : tmp.getValue().get(0).getSumDuration() / tmp.getValue().get(0).getUniquePersonnelCountBySite()) >= Integer.parseInt(valueFilter.getMin())));
                } else if (valueFilter.getId() == 20) {
                    // Cost is compared as a double against double bounds, with no zero guard
                    // needed.
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCost()) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCost()) < Double.parseDouble(valueFilter.getMin())));
                }
                else if (valueFilter.getId() == 21) {
                    // Cost per leg, with zero legs counted as 0.
                    listOfEntries.removeIf(tmp -> ((tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (tmp.getValue().get(0).getSumCost() / tmp.getValue().get(0).getSumCallLeg())) > Double.parseDouble(valueFilter.getMax())
                            || (tmp.getValue().get(0).getSumCallLeg() == 0 ? 0 : (tmp.getValue().get(0).getSumCost() / tmp.getValue().get(0).getSumCallLeg())) < Double.parseDouble(valueFilter.getMin())));
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Maps column indexes to export cell formats. Column 0 (site name) and column 22 (chart) get
     * no entry. Duration columns 16, 17 and 19 follow the duration type: 2 gives float, 3 gives
     * seconds shown as hours, minutes and seconds, and anything else, including null, gives
     * integer.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(11, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(13, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(15, ExportCellFormatEnums.PERCENTAGE.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(16, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(16, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(19, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
        }
        // The unique personnel count is always an integer, whatever the duration type.
        excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Spring injects every collaborator through this sole constructor.
     */
    public DateSiteCallReportService(final HeaderUtility headerUtility, final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility, final IPropertiesService propertiesService,
            final IReportOptionsService reportOptionsService, final IUpdateCallTablesService updateCallTablesService,
            final IDateSiteCallReportRepository dateSiteCallRepository,
            final ITimeDistributionUtilityRepository timeDistributionUtilityRepository,
            final ISiteBarReportService siteBarReportService, final ReportUtility reportUtility) {
        this.headerUtility = headerUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.propertiesService = propertiesService;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.dateSiteCallRepository = dateSiteCallRepository;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.siteBarReportService = siteBarReportService;
        this.reportUtility = reportUtility;
    }
}
