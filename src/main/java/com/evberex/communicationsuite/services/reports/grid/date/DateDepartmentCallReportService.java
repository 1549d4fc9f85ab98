/*
 * Builds the date-by-department call report. It loads per-period call rows, groups them by
 * department name and writes each group's totals onto every row of that group. It then filters,
 * sorts and pages the departments. Each shown department yields one summary row and a list of
 * per-period detail rows, and a grand-total row is computed over every department that passes the
 * filters. Column indexes are shared by the headers, the visibility list, the sort switch, the
 * value filter ids and the export format map, so a column moved in one place must move in all of
 * them.
 */
package com.evberex.communicationsuite.services.reports.grid.date;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DateDepartmentCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateDepartmentCallReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateDepartmentCallReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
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
import org.springframework.util.StringUtils;

import static java.lang.Boolean.FALSE;

/**
 * Under Spring's default singleton scope, one instance serves every call. Its fields are set only
 * by the constructor and nothing shown here reassigns them, so every per-report value lives in
 * local variables of getDepartmentCalls.
 */
@Service
public class DateDepartmentCallReportService implements IDateDepartmentCallReportService {
    private HeaderUtility headerUtility;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    /**
     * Source of the per-period department rows. Each returned entity carries a name, counts,
     * durations, costs and ratios, and the service writes the group totals back onto these same
     * entities through their setters.
     */
    private IDateDepartmentCallReportRepository dateDepartmentCallRepository;
    private ITimeDistributionUtilityRepository timeDistributionUtilityRepository;
    private IPropertiesService propertiesService;
    /**
     * Key under which the properties service holds the values joined into the request's busy list;
     * the report sends "-1" when the key yields no values.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * @param request request from controller.
     * @param user    user information from session.
     * @param isExport export to excel flag
     * @return report response with the grid data.
     */
    @Override
    public ReportResponse getDepartmentCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException {
        // Steps run in a fixed order: resolve headers and visibility, optionally refresh call
        // tables, clamp the date range, query, total each department, filter, sort, compute grand
        // totals, then build only the requested page. The request object is changed along the way
        // (length, start and end dates, busy list), so later steps and the repository query see
        // the changed values rather than what the controller sent.
        String locale = user.getLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        // Only the hide-call-count flag of the built where clause is read here. It is handed to
        // the call table update and later forces column 1 hidden.
        var wherePredicates = FilterSelector.createWhereClause(request);
        Boolean isCallCountHide = wherePredicates.getHideCallCount();
        boolean isExecutive = false;
        // A length of 0 marks an executive call. The length becomes Integer.MAX_VALUE so no
        // department is cut by paging, and isExecutive makes the method return right after the
        // counts and grand totals are set, before any row, header or action is built.
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DATE_REPORT_DEPARTMENT_HEADER_NAMES,
                bundle,
                request.getDurationType());
        // The list from prepareHeaderNames is replaced by the result for "date-list-department".
        // From here on, header positions are the column indexes used by visibility, sorting, the
        // grand-total switch and the export map.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "date-list-department");
        JSONObject columnVisibility;
        // Saved visibility is a JSON object keyed by column index written as a string, "0", "1"
        // and so on. It is used only when it holds exactly one entry per header.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "date-list-department");
            // Throwing here sends a count mismatch down the same catch path as a failed read, so
            // both end with the default visibility. For example, 24 headers against 23 saved
            // entries rebuilds the defaults instead of using the saved object.
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            // Defaults start from getDefaultVisibility. Any header containing a percent sign, or
            // the localized text of one of the listed bundle keys, is then switched off. The match
            // uses contains, so a header that merely includes one of those texts is hidden as
            // well.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Unique_personnel_count")) ||
                        headers.get(i).contains(bundle.getString("Avg_duration_per_personnel")))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }
        // This list is index-aligned with headers and is what the response finally returns. A
        // header of "-" is always false whatever the saved setting says, and every other index is
        // looked up by its string key in columnVisibility.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(FALSE);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        // The daily call table update runs for every login type except "vcr", compared without
        // regard to case. It receives columnVisibility before the column-hiding steps further down
        // change it.
        if (FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }
        // Runs after the executive length change, so for an executive call it sees
        // Integer.MAX_VALUE as the length.
        ReportHelper.setLengthWithTopParameter(request);

        // Removing ".0" drops a fractional-second suffix from the stored timestamps before they
        // may be copied into the request as its start or end date.
        String oldestDate = timeDistributionUtilityRepository.getOldestRecordDate(request).replace(".0", "");
        String newestDate = timeDistributionUtilityRepository.getNewestRecordDate(request).replace(".0", "");
        // Only years are compared. An end date is moved back to the newest record only when it
        // lies in a later year: an end in year N+1 with newest data in year N is replaced, while a
        // later month of year N is kept. The start date is clamped the same way against the oldest
        // record.
        if (ReportHelper.getYear(request.getDateEnd()) > ReportHelper.getYear(newestDate)) {
            request.setDateEnd(newestDate);
        }
        if (ReportHelper.getYear(request.getDateStart()) < ReportHelper.getYear(oldestDate)) {
            request.setDateStart(oldestDate);
        }
        // Stored values are joined with commas, so values A and B give "A,B". With no stored
        // values the joined string is empty and "-1" is sent instead, so the request's busy list
        // is never empty.
        var busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        // Set before the repository call below, which receives the request and so sees this busy
        // list.
        request.setBusyArrayStr(busyArray);

        // Unique personnel data is treated as hidden only when both column 19 and column 20 are
        // hidden. The flag goes into the repository query and also makes those two columns print
        // "-" in the detail, summary and grand-total rows. The visibility list must therefore hold
        // at least 21 entries.
        boolean isUniquePersonnelHidden = FALSE.equals(visibility.get(19)) && FALSE.equals(visibility.get(20));

        // The query receives the request after the clamping, the busy list and the length changes
        // above.
        List<DateDepartmentCallReportEntity> calls = dateDepartmentCallRepository.getCallList(request, isUniquePersonnelHidden);
        var result = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> rowDetail = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        // Grand-total accumulators. They are filled from every department that passes the value
        // filters, not only from the page that is displayed.
        Double sumCost = 0.0;
        Long sumDuration = 0L;
        Long sumCallCount = 0L;
        Long sumCallLegCount = 0L;
        Long sumUniquePersonnelCount = 0L;
        Long sumUnansweredCallCount = 0L;
        // Holds a weighted sum, each department's average times its answered count, so it can be
        // divided back into one overall average after all departments are added.
        Double sumAnswer10CallDuration = 0.0;
        Long sumAnsweredCallCount = 0L;
        Long sumUserUnansweredCallCount = 0L;
        Double sumAverageUnansweredTime = 0.0;
        Long sumShortDurationCallCount = 0L;
        Long sumFaultCount = 0L;
        Long sumBusyCount = 0L;
        Long sumAvgDuration = 0L;
        //dates index
        String[] start = request.getDateStart().split(" ");
        // Only the date part before the first space is used to count the days in the range.
        // dayDiff later picks the label style of each detail row.
        String[] end = request.getDateEnd().split(" ");
        Integer dayDiff = dateTimeUtility.dayDiff(start[0], end[0]);
        // Grouping by name puts every period row of one department into one list. groupingBy
        // returns a HashMap, so the order here carries no meaning, and the sort below decides the
        // display order. Each list holds at least one row, which every later get(0) relies on.
        Map<Object, List<DateDepartmentCallReportEntity>> entityListGrouped = calls.stream().collect(Collectors.groupingBy(w -> w.getName()));

        // For each department, the first loop adds its period rows into department totals, and the
        // second loop writes those totals onto every row of the group. Any row, get(0) in
        // practice, can then stand for the department in sorting, filtering, summary rows and
        // grand totals.
        for (var entry : entityListGrouped.entrySet()) {
            Double rowSumCost = 0.0;
            Long rowSumDuration = 0L;
            Long rowSumCallCount = 0L;
            Long rowSumCallLegCount = 0L;
            Long rowSumUnansweredCallCount = 0L;
            Double rowSumAnswer10CallDuration = 0.0;
            Long rowSumAnsweredCallCount = 0L;
            Long rowSumUserUnansweredCallCount = 0L;
            Double rowSumAverageUnansweredTime = 0.0;
            Long rowSumShortDurationCallCount = 0L;
            Long rowSumFaultCount = 0L;
            Long rowSumBusyCount = 0L;

            for (int i = 0; i < entry.getValue().size(); i++) {
                rowSumCost += entry.getValue().get(i).getCost();
                rowSumDuration += entry.getValue().get(i).getDuration();
                rowSumCallCount += entry.getValue().get(i).getCallCount();
                rowSumCallLegCount += entry.getValue().get(i).getCallLeg();
                rowSumUnansweredCallCount += entry.getValue().get(i).getUnansweredCall();
                // Each row's value is weighted by that row's answered count before adding. Rows of
                // 4 over 2 answered calls and 10 over 1 answered call add 8 + 10 = 18. Divided
                // below by 3, this gives 6 rather than the plain mean of 7.
                rowSumAnswer10CallDuration += entry.getValue().get(i).getAnswer10CallSum() * entry.getValue().get(i).getAnsweredCall();
                rowSumAnsweredCallCount += entry.getValue().get(i).getAnsweredCall();
                rowSumUserUnansweredCallCount += entry.getValue().get(i).getUserUnansweredCall();
                rowSumAverageUnansweredTime += entry.getValue().get(i).getAverageUnansweredTimeSum() * entry.getValue().get(i).getUnansweredCall();
                rowSumShortDurationCallCount += entry.getValue().get(i).getShortDurationCount();
                rowSumFaultCount += entry.getValue().get(i).getFaultCount();
                rowSumBusyCount += entry.getValue().get(i).getBusyCount();
            }

            for (int j = 0; j < entry.getValue().size(); j++) {
                entry.getValue().get(j).setSumCost(rowSumCost);
                entry.getValue().get(j).setSumDuration(rowSumDuration);
                entry.getValue().get(j).setSumCallCount(rowSumCallCount);
                entry.getValue().get(j).setSumCallLeg(rowSumCallLegCount);
                entry.getValue().get(j).setSumUnansweredCall(rowSumUnansweredCallCount);
                // A zero answered count stores 0.0 instead of dividing. Otherwise the stored value
                // is the weighted mean of the per-row values.
                entry.getValue().get(j).setSumAnswer10CallSum(rowSumAnsweredCallCount == 0 ? 0.0 : rowSumAnswer10CallDuration / rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumAnsweredCall(rowSumAnsweredCallCount);
                entry.getValue().get(j).setSumUserUnansweredCall(rowSumUserUnansweredCallCount);
                // Same weighting with the unanswered count; 0.0 is stored when the department has
                // no unanswered calls.
                entry.getValue().get(j).setSumAvgUnansweredTime(rowSumUnansweredCallCount == 0 ? 0.0 : rowSumAverageUnansweredTime / rowSumUnansweredCallCount);
                entry.getValue().get(j).setSumShortDurationCount(rowSumShortDurationCallCount);
                entry.getValue().get(j).setSumFaultCount(rowSumFaultCount);
                entry.getValue().get(j).setSumBusyCount(rowSumBusyCount);
            }
        }


        Set<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> entries = entityListGrouped.entrySet();

        // Reads department totals from the first row of each group. Order index 0 compares names
        // with a Turkish collator. Every other listed index compares the matching total or ratio
        // as a double, and any index not listed, including 22, falls to cost per leg.
        Comparator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> valueComparator = (e1, e2) -> {
            Double v1 = 0.0;
            Double v2 = 0.0;
            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else if (request.getOrderColumnIndex() == 2) {
                v1 = e1.getValue().get(0).getSumCallLeg().doubleValue();
                v2 = e2.getValue().get(0).getSumCallLeg().doubleValue();
            } else if (request.getOrderColumnIndex() == 1) {
                v1 = e1.getValue().get(0).getSumCallCount().doubleValue();
                v2 = e2.getValue().get(0).getSumCallCount().doubleValue();
            } else if (request.getOrderColumnIndex() == 3) {
                v1 = e1.getValue().get(0).getSumAnsweredCall().doubleValue();
                v2 = e2.getValue().get(0).getSumAnsweredCall().doubleValue();
            } else if (request.getOrderColumnIndex() == 4) {
                // Ratio columns divide as doubles, so a department with zero legs yields NaN or
                // Infinity rather than an exception. Double.compareTo places NaN after every
                // number and Infinity after every finite value.
                v1 = e1.getValue().get(0).getSumAnsweredCall().doubleValue() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumAnsweredCall().doubleValue() / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 5) {
                v1 = (e1.getValue().get(0).getSumAnswer10CallSum());
                v2 = (e2.getValue().get(0).getSumAnswer10CallSum());
            } else if (request.getOrderColumnIndex() == 6) {
                v1 = e1.getValue().get(0).getSumUnansweredCall().doubleValue();
                v2 = e2.getValue().get(0).getSumUnansweredCall().doubleValue();
            } else if (request.getOrderColumnIndex() == 7) {
                v1 = e1.getValue().get(0).getSumUnansweredCall().doubleValue() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumUnansweredCall().doubleValue() / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 8) {
                v1 = e1.getValue().get(0).getSumUserUnansweredCall().doubleValue();
                v2 = e2.getValue().get(0).getSumUserUnansweredCall().doubleValue();
            } else if (request.getOrderColumnIndex() == 9) {
                v1 = e1.getValue().get(0).getSumUserUnansweredCall().doubleValue() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumUserUnansweredCall().doubleValue() / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 10) {
                v1 = (e1.getValue().get(0).getSumAvgUnansweredTime());
                v2 = (e2.getValue().get(0).getSumAvgUnansweredTime());
            } else if (request.getOrderColumnIndex() == 11) {
                v1 = e1.getValue().get(0).getSumShortDurationCount().doubleValue();
                v2 = e2.getValue().get(0).getSumShortDurationCount().doubleValue();
            } else if (request.getOrderColumnIndex() == 12) {
                v1 = e1.getValue().get(0).getSumShortDurationCount().doubleValue() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumShortDurationCount().doubleValue() / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 13) {
                v1 = e1.getValue().get(0).getSumBusyCount().doubleValue();
                v2 = e2.getValue().get(0).getSumBusyCount().doubleValue();
            } else if (request.getOrderColumnIndex() == 14) {
                v1 = e1.getValue().get(0).getSumBusyCount().doubleValue() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumBusyCount().doubleValue() / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 15) {
                v1 = e1.getValue().get(0).getSumFaultCount().doubleValue();
                v2 = e2.getValue().get(0).getSumFaultCount().doubleValue();
            } else if (request.getOrderColumnIndex() == 16) {
                v1 = e1.getValue().get(0).getSumFaultCount().doubleValue() / e1.getValue().get(0).getSumCallLeg();
                v2 = e2.getValue().get(0).getSumFaultCount().doubleValue() / e2.getValue().get(0).getSumCallLeg();
            } else if (request.getOrderColumnIndex() == 17) {
                v1 = e1.getValue().get(0).getSumDuration().doubleValue();
                v2 = e2.getValue().get(0).getSumDuration().doubleValue();
            } else if (request.getOrderColumnIndex() == 18) {
                // Column 18 divides duration by answered legs, that is, legs minus unanswered. A
                // department with duration 1200, 20 legs and 5 unanswered sorts by 1200 / 15 =
                // 80.0.
                v1 = e1.getValue().get(0).getSumDuration().doubleValue() / (e1.getValue().get(0).getSumCallLeg() - e1.getValue().get(0).getSumUnansweredCall());
                v2 = e2.getValue().get(0).getSumDuration().doubleValue() / (e2.getValue().get(0).getSumCallLeg() - e2.getValue().get(0).getSumUnansweredCall());
            } else if (request.getOrderColumnIndex() == 19) {
                v1 = Long.valueOf(e1.getValue().get(0).getUniquePersonnelCountByDepartment().toString()).doubleValue();
                v2 = Long.valueOf(e2.getValue().get(0).getUniquePersonnelCountByDepartment().toString()).doubleValue();
            } else if (request.getOrderColumnIndex() == 20) {
                // Duration per unique person, with the count converted by longValue before the
                // double division.
                v1 = e1.getValue().get(0).getSumDuration().doubleValue() / e1.getValue().get(0).getUniquePersonnelCountByDepartment().longValue();
                v2 = e2.getValue().get(0).getSumDuration().doubleValue() / e2.getValue().get(0).getUniquePersonnelCountByDepartment().longValue();
            } else if (request.getOrderColumnIndex() == 21) {
                v1 = (e1.getValue().get(0).getSumCost());
                v2 = (e2.getValue().get(0).getSumCost());
            } else {
                // Fallback for index 22 and any index above 21 not matched earlier: total cost
                // divided by legs as doubles.
                v1 = (e1.getValue().get(0).getSumCost()) / (e1.getValue().get(0).getSumCallLeg().doubleValue());
                v2 = (e2.getValue().get(0).getSumCost()) / (e2.getValue().get(0).getSumCallLeg().doubleValue());
            }
            // Gives ascending order. Descending order comes from reversing the whole comparator
            // below, which also reverses the name order for column 0.
            return v1.compareTo(v2);
        };
        // Copied into an ArrayList because the value filters remove entries through an iterator,
        // and the list is then sorted in place.
        List<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> listOfEntries = new ArrayList<>(entries);

        // Filtering runs before sorting and before the grand totals. Departments removed here
        // affect neither the order, the totals nor the record count.
        listOfEntries = applyValueFilters(request, listOfEntries);

        // Only the exact lowercase text "desc" sorts descending; null, "asc" or any other text
        // sorts ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // LinkedHashMap keeps the sorted insertion order. Names are already unique keys from the
        // grouping, so no entry is lost when copying.
        LinkedHashMap<Object, List<DateDepartmentCallReportEntity>> sortedByValue = new LinkedHashMap<Object, List<DateDepartmentCallReportEntity>>(listOfEntries.size());

        for (Map.Entry<Object, List<DateDepartmentCallReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // The entry array gives index access for paging. Its elements are untyped and are cast
        // back to map entries where they are read.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // The page ends at start plus length, capped at the department count. With 45 departments,
        // start 40 and length 10, the page covers indexes 40 to 44.
        Integer endIndex;
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }
        //grandtotal for top parameter
        for (int j = 0; j < valuesAsArray.size(); j++) {
            // Each department contributes its stored totals once. The two averages are weighted
            // again by answered or unanswered count, so the overall average counts every call once
            // rather than every department once.
            Map.Entry<Object, List<DateDepartmentCallReportEntity>> call = (Map.Entry<Object, List<DateDepartmentCallReportEntity>>) valuesAsArray.get(j);
            sumCost = sumCost + call.getValue().get(0).getSumCost();
            sumDuration += call.getValue().get(0).getSumDuration();
            sumCallCount += call.getValue().get(0).getSumCallCount();
            sumCallLegCount += call.getValue().get(0).getSumCallLeg();
            sumUniquePersonnelCount += call.getValue().get(0).getUniquePersonnelCountByDepartment();
            sumUnansweredCallCount += call.getValue().get(0).getSumUnansweredCall();
            sumAnswer10CallDuration += call.getValue().get(0).getSumAnswer10CallSum() * call.getValue().get(0).getSumAnsweredCall();
            sumAnsweredCallCount += call.getValue().get(0).getSumAnsweredCall();
            sumUserUnansweredCallCount += call.getValue().get(0).getSumUserUnansweredCall();
            sumAverageUnansweredTime += call.getValue().get(0).getSumAvgUnansweredTime() * call.getValue().get(0).getSumUnansweredCall();
            sumShortDurationCallCount += call.getValue().get(0).getSumShortDurationCount();
            sumBusyCount += call.getValue().get(0).getSumBusyCount();
            sumFaultCount += call.getValue().get(0).getSumFaultCount();
        }


        // A cell is built for every header index, hidden ones included, so the grand-total row
        // stays aligned with the header list.
        ArrayList<String> grandTotals = new ArrayList<>();
        // These changes come after the visibility list was built, so each is set in the
        // visibility sent back too. For the "vcr" login type the header itself becomes "-", while
        // other login types keep their header text.
        if (request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
            visibility.set(1, false);
            headers.set(1, (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(1));
        }
        //call count filter is set according to request flag
        if (isCallCountHide) {
            columnVisibility.put("1", false);
            visibility.set(1, false);
        }
        // The cost columns 21 and 22 stay visible only when the direction is 1 and internal calls
        // are not shown; for "vcr" logins their headers are also replaced with "-".
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            visibility.set(21, false);
            visibility.set(22, false);
            headers.set(21, (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(21));
            headers.set(22, (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(22));
        }
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("22", false);
            visibility.set(22, false);
            headers.set(22, (ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) ? "-" : headers.get(22));
        }
        //grandtotal row is added
        for (int i = 0; i < headers.size(); i++) {
            // Percentages are the part divided by all legs, times 100, formatted and given "%";
            // with no legs the cell is "0". For example, 45 answered of 60 legs gives 75. Columns
            // 5 and 10 divide the weighted sums by the total count and truncate to long. Column 18
            // divides duration by answered legs and column 20 by unique personnel, both in integer
            // arithmetic. Column 22 is cost per leg as a double, and indexes past 22 get an empty
            // cell.
            if (i == 0)
                grandTotals.add(bundle.getString("Overall_total"));
            else if (i == 1) //call count
                grandTotals.add(sumCallCount.toString());
            else if (i == 2) //call leg count
                grandTotals.add(sumCallLegCount.toString());
            else if (i == 3)  //answered calls
                grandTotals.add(sumAnsweredCallCount.toString());
            else if (i == 4)  //answered calls %
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumAnsweredCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            else if (i == 5) //answered 10sec. call duration
                grandTotals.add(DateTimeUtility.setDurationOfReports(sumAnsweredCallCount == 0L ? 0L : (long) (sumAnswer10CallDuration / sumAnsweredCallCount), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            else if (i == 6)  //unanswered
                grandTotals.add(sumUnansweredCallCount.toString());
            else if (i == 7)  //unanswered
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumUnansweredCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            else if (i == 8)  //user unanswered
                grandTotals.add(sumUserUnansweredCallCount.toString());
            else if (i == 9)  //user unanswered
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumUserUnansweredCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            else if (i == 10) //user unanswered avg time
                grandTotals.add(DateTimeUtility.setDurationOfReports(sumUnansweredCallCount == 0L ? 0L : (long) (sumAverageUnansweredTime / sumUnansweredCallCount), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            else if (i == 11)  //short dur count
                grandTotals.add(sumShortDurationCallCount.toString());
            else if (i == 12)  // short dur count %
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumShortDurationCallCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            else if (i == 13)  //busy count
                grandTotals.add(sumBusyCount.toString());
            else if (i == 14)  //busy count
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumBusyCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            else if (i == 15)  //fault count
                grandTotals.add(sumFaultCount.toString());
            else if (i == 16)  //fault count
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) sumFaultCount / sumCallLegCount) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            else if (i == 17) //total duration
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            else if (i == 18) //call Avg
                grandTotals.add((sumCallLegCount - sumUnansweredCallCount) == 0L ? "0" : (DateTimeUtility.setDurationOfReports(sumDuration / (sumCallLegCount - sumUnansweredCallCount), request.getDurationType(), request.getDigitsAfterFloatPoint())));
            else if (i == 19)  //unique personnel count
                if (isUniquePersonnelHidden)
                    grandTotals.add("-");
                else
                    grandTotals.add(sumUniquePersonnelCount.toString());
            else if (i == 20) //avg duration per personnel
                if (isUniquePersonnelHidden)
                    grandTotals.add("-");
                else
                    grandTotals.add(sumUniquePersonnelCount == 0L ? "0" : DateTimeUtility.setDurationOfReports(sumDuration / sumUniquePersonnelCount, request.getDurationType(), request.getDigitsAfterFloatPoint()));
            else if (i == 21) //total cost
                grandTotals.add(Formatter.formatFloatingPoint(sumCost.toString(), request.getDigitsAfterFloatPoint()));
            else if (i == 22) //call avg cost
                grandTotals.add(sumCallLegCount == 0L ? "0" : Formatter.formatFloatingPoint(Double.toString(sumCost / sumCallLegCount), request.getDigitsAfterFloatPoint()));
            else
                grandTotals.add("");
        }

        // Record counts reflect the filtered departments and are passed through
        // delegateSizeOfReports with the top value. Grand totals are attached only when no top
        // value is set.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // An executive response carries only record counts and grand totals; data, headers,
        // visibility, title and actions stay unset.
        if (isExecutive)
            return result;

        // Only departments inside the page range get a summary row, detail rows and action values,
        // so those three lists stay index-aligned with one another.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry<Object, List<DateDepartmentCallReportEntity>> call = (Map.Entry<Object, List<DateDepartmentCallReportEntity>>) valuesAsArray.get(i);
            // The request dates must match "yyyy-MM-dd HH:mm:ss" at this point, or LocalDate.parse
            // throws DateTimeParseException. The parse is repeated for each department with the
            // same result.
            DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDate started = LocalDate.parse(request.getDateStart(), formatterDate);
            LocalDateTime now = LocalDateTime.now();
            LocalDate ended = LocalDate.parse(request.getDateEnd(), formatterDate);

            List<DateDepartmentCallReportEntity> callEntity = call.getValue();
            ArrayList<ArrayList<String>> rowDetailLine = new ArrayList<>();
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> row = new ArrayList<>();
                // Default label for the row, built from its month, date number, weekday name and
                // the day span. Of the branches below, only the third keeps this label; the others
                // build their own.
                String date = dateReportUtility.setDateString(locale, callEntity.get(j).getMonth(), Integer.parseInt(callEntity.get(j).getDate().toString()), dayDiff, callEntity.get(j).getWeekDayName());
                // Months from start to end, counted as if the range crosses at most one year
                // boundary. Start month 11 and end month 2 of the next year give 2 + 12 - 11 = 3.
                Integer monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
                Integer yearDiff = ended.getYear() - started.getYear();
                StringBuilder day = new StringBuilder();
                ArrayList<String> labels = new ArrayList<>();

                // First case: a span of 32 to 366 days whose rows for this department fall in more
                // than one year, unless the row's label already equals its year text.
                // distinctByKey keeps one row per year, so a size above 1 means the rows cross a
                // year boundary.
                if (dayDiff > 31 && dayDiff < 367 && callEntity.stream().filter(ReportHelper.distinctByKey(DateDepartmentCallReportEntity::getYear)).toList().size() > 1 && !date.equals(callEntity.get(j).getYear())) {

                    // When the range starts on day 1 and ends on the last day of its month, every
                    // month is whole, and the row label just gets ", " and the row's year
                    // appended.
                    if (started.getDayOfMonth() == 1 && ended.getDayOfMonth() == ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth()) {
                        row.add(date + ", " + callEntity.get(j).getYear());
                    } else {
                        // Builds one label per month from start to end, and only the first and
                        // last month get a day range. A start on day 15 of month 11 and an end on
                        // day 10 of month 2 give "15-30", "", "" and "1-10" before the localized
                        // names of November, December, January and February. A row for month 1 of
                        // the later year then takes index 12 + 1 - 11 = 2.
                        for (int a = 0; a <= monthDiff; a++) {
                            // A start on the first or last day of its month adds no range for the
                            // first month, and an end on the first or last day adds none for the
                            // last. When monthDiff is 0, only the start range can apply, because
                            // the first test runs before the second.
                            if (a == 0 && started.getDayOfMonth() != 1 && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())
                                day.append(started.getDayOfMonth()).append("-").append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                            else if (a == monthDiff && ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth() && ended.getDayOfMonth() != 1)
                                day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth()).append("-").append(ended.getDayOfMonth());

                            // Every label uses the current row's year, but only the label of the
                            // row's own month is picked, so the printed year matches that row.
                            labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(a).getMonthValue() - 1)) + ", " + callEntity.get(j).getYear());
                            day.setLength(0);
                        }
                        // Each row takes the label of its own month (its month number and year
                        // counted from the start month), so a month without a row, or rows out of
                        // calendar order, shift no label.
                        row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                    }
                } else if (dayDiff > 31 && dayDiff < 367 && (started.getDayOfMonth() != 1 || ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())) {
                    // Second case: the same span, but with the rows in one year and a partial
                    // first or last month. Labels are built as above, but the year comes from each
                    // month itself, and it is omitted when start, end and the current date all
                    // fall in one year.
                    for (int a = 0; a <= monthDiff; a++) {
                        if (a == 0 && started.getDayOfMonth() != 1 && started.getDayOfMonth() != started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth())
                            day.append(started.getDayOfMonth()).append("-").append(started.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth());
                        else if (a == monthDiff && ended.getDayOfMonth() != ended.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth() && ended.getDayOfMonth() != 1)
                            day.append(ended.with(TemporalAdjusters.firstDayOfMonth()).getDayOfMonth()).append("-").append(ended.getDayOfMonth());

                        // A year-less label ends with a trailing space, because the year text is
                        // replaced by an empty string rather than dropped along with its
                        // separator.
                        labels.add(day + " " + bundle.getString(Constants.Months.MONTHS.get(started.plusMonths(a).getMonthValue() - 1)) + " " +
                                (started.getYear() == ended.getYear() && started.getYear() == now.getYear() ? "" : started.plusMonths(a).getYear()));
                        day.setLength(0);
                    }
                    // As above, each detail row takes the label of its own month.
                    row.add(labels.get((Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()) * 12 + callEntity.get(j).getDate() - started.getMonthValue()));
                } else if ((started.getMonth().getValue() == 1 && ended.getMonth().getValue() == 12) || dayDiff < 367)
                    row.add(date);
                else {
                    // Last case: spans of 367 days or more that do not run from January to
                    // December. One label per year, with "StartMonth-December" for the first year,
                    // "January-EndMonth" for the last and no month range in between. A start in
                    // month 4 of year Y and an end in month 6 of Y+2 give three labels, and a row
                    // from Y+1 takes index 1.
                    for (int a = 0; a <= yearDiff; a++) {
                        // When yearDiff is 0, only the first-year range is applied, since that
                        // test comes first.
                        if (a == 0 && started.getMonth().getValue() != 1)
                            day.append(bundle.getString(Constants.Months.MONTHS.get(started.getMonthValue() - 1))).append("-").append(bundle.getString(Constants.Months.MONTHS.get(11)));
                        else if (a == yearDiff && ended.getMonth().getValue() != 12)
                            day.append(bundle.getString(Constants.Months.MONTHS.get(0))).append("-").append(bundle.getString(Constants.Months.MONTHS.get(ended.getMonthValue() - 1)));
                        labels.add(day + " " + callEntity.get(j).getYear());
                        day.setLength(0);
                    }
                    // Per year: each detail row takes the label of its own year, counted from the
                    // start year.
                    row.add(labels.get(Integer.parseInt(callEntity.get(j).getYear()) - started.getYear()));
                }

                // The remaining cells follow header order 1 to 22 from the row's own values.
                // Ratios arrive precomputed on the entity and are multiplied by 100 here, so 0.25
                // shows as 25 with "%".
                row.add(callEntity.get(j).getCallCount().toString());
                row.add(callEntity.get(j).getCallLeg().toString());
                row.add(callEntity.get(j).getAnsweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(callEntity.get(j).getUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getUserUnansweredCall().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(callEntity.get(j).getShortDurationCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(callEntity.get(j).getBusyCount().toString());
                row.add((Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getBusyRatio() * 100), request.getDigitsAfterFloatPoint())).concat("%"));
                row.add(callEntity.get(j).getFaultCount().toString());
                row.add(Formatter.formatFloatingPointPercentage(Float.toString(callEntity.get(j).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                row.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(DateTimeUtility.setDurationOfReports(callEntity.get(j).getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // The same unique-personnel flag as the summary and grand-total rows, so all three
                // print "-" together.
                row.add(isUniquePersonnelHidden ? "-" : callEntity.get(j).getUniquePersonnelCount().toString());
                row.add(isUniquePersonnelHidden ? "-" : DateTimeUtility.setDurationOfReports(callEntity.get(j).getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getCost().toString(), request.getDigitsAfterFloatPoint()));
                row.add(Formatter.formatFloatingPoint(callEntity.get(j).getAvgCost().toString(), request.getDigitsAfterFloatPoint()));
                // The empty last cell lines up with the chart icon cell of the summary row.
                row.add("");
                rowDetailLine.add(row);
            }
            // rowDetail holds one list of detail rows per shown department, in the same order as
            // data.
            rowDetail.add(rowDetailLine);

            // The summary row is built from the group totals stored on the first row, with the
            // department name in column 0. Its ratios use formatFloatingPoint plus "%", whereas
            // the detail and grand-total rows use formatFloatingPointPercentage.
            ArrayList<String> rowHeader = new ArrayList<>();
            rowHeader.add(call.getKey().toString());
            rowHeader.add(call.getValue().get(0).getSumCallCount().toString()); //callCount
            rowHeader.add(call.getValue().get(0).getSumCallLeg().toString());
            //answered call
            rowHeader.add(call.getValue().get(0).getSumAnsweredCall().toString());
            //answered call ratio
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumAnsweredCall() / call.getValue().get(0).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // duration of 10sec answered call sum
            rowHeader.add(Objects.nonNull(call.getValue().get(0).getSumAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(call.getValue().get(0).getSumAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            // unanswered call
            rowHeader.add(call.getValue().get(0).getSumUnansweredCall().toString());
            //unanswered call ratio
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumUnansweredCall() / call.getValue().get(0).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            //user unanswered call
            rowHeader.add(call.getValue().get(0).getSumUserUnansweredCall().toString());
            //user unanswered call ratio
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumUserUnansweredCall() / call.getValue().get(0).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // avg user unanswered pick up time
            rowHeader.add(Objects.nonNull(call.getValue().get(0).getSumAvgUnansweredTime()) ?
                    DateTimeUtility.setDurationOfReports(call.getValue().get(0).getSumAvgUnansweredTime().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            //short duration call count
            rowHeader.add(call.getValue().get(0).getSumShortDurationCount().toString());
            //short duration call ratio
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumShortDurationCount() / call.getValue().get(0).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            //busy call count
            rowHeader.add(call.getValue().get(0).getSumBusyCount().toString());
            //busy call count call ratio
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumBusyCount() / call.getValue().get(0).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            //fault call count
            rowHeader.add(call.getValue().get(0).getSumFaultCount().toString());
            //fault call count call ratio
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Float.toString(((float) call.getValue().get(0).getSumFaultCount() / call.getValue().get(0).getSumCallLeg()) * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // sum of the duration
            rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()));

            // avg of the duration
            if (call.getValue().get(0).getSumCallLeg() == 0L || call.getValue().get(0).getSumCallLeg() - call.getValue().get(0).getSumUnansweredCall() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration()) / (call.getValue().get(0).getSumCallLeg() - call.getValue().get(0).getSumUnansweredCall()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // Unique personnel count is read from the group's first row, as in sorting and
            // filtering.
            rowHeader.add(isUniquePersonnelHidden ? "-" : call.getValue().get(0).getUniquePersonnelCountByDepartment().toString());
            // Zero personnel prints "0"; otherwise duration is divided by personnel count in
            // integer arithmetic, so 605 over 2 gives 302.
            rowHeader.add(isUniquePersonnelHidden ? "-" : call.getValue().get(0).getUniquePersonnelCountByDepartment() == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(call.getValue().get(0).getSumDuration()) / call.getValue().get(0).getUniquePersonnelCountByDepartment(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            rowHeader.add(Formatter.formatFloatingPoint(call.getValue().get(0).getSumCost().toString(), request.getDigitsAfterFloatPoint()));
            if (call.getValue().get(0).getSumCallLeg() == 0L)
                rowHeader.add("0");
            else
                rowHeader.add(Formatter.formatFloatingPoint(Double.toString(call.getValue().get(0).getSumCost() / call.getValue().get(0).getSumCallLeg()), request.getDigitsAfterFloatPoint()));
            // Index 23 of each summary row is an HTML icon link; the chart redirect below points
            // its column at this cell.
            rowHeader.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(rowHeader);

            // One action value per shown department: the name as text and the department id as
            // value, both from the first row. Its list index matches the summary row index in
            // data.
            Map<String, Map<String, String>> infoList = new HashMap<>();
            Map<String, String> department = new HashMap<>();
            department.put("text", callEntity.get(0).getName());
            department.put("value", callEntity.get(0).getDepartmentId().toString());
            infoList.put("department", department);
            actionValues.add(infoList);
        }
        // Column 0 redirects to the same report id, carrying the department action values.
        ArrayList<ActionRouteDetail> routeDetails = new ArrayList<>();
        ActionRouteDetail organizationRedirection = new ActionRouteDetail();
        organizationRedirection.setAction("redirect");
        organizationRedirection.setColumn(0);
        organizationRedirection.setTarget("date-list-department");
        organizationRedirection.setValues(actionValues);
        routeDetails.add(organizationRedirection);
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        //check direction
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            // The chart redirect is offered only for direction 1 or 2 without internal calls, and
            // it shares the same actionValues list as the column 0 redirect.
            routeDetail.setAction("redirect-chart");
            // The column comes from the report options for "call-listing-department-list", with 23
            // passed in, which is the index of the icon cell appended last to each summary row.
            routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "call-listing-department-list", 23));
            if (request.getDirection() == 1)        //if purpose outgoing
                routeDetail.setTarget("dashboard-outgoing-person");
            else if (request.getDirection() == 2)   //if purpose incoming
                routeDetail.setTarget("dashboard-incoming-person");

            routeDetail.setValues(actionValues);
            routeDetails.add(routeDetail);
        }
        result.setReportTitle(bundle.getString("Date_department_call_title"));
        // Detail rows are attached when the row parameter is null or non-zero; a row value of 0
        // leaves rowDetail unset while data is still returned.
        result.setData(data);
        //rowdetails are added according to the row param
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(rowDetail);
        result.setActions(routeDetails);
        // Headers are reordered by the user's options for this report id. The visibility list set
        // below is not reordered here and keeps the header index order built above.
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "date-list-department"));
        result.setDraw(0);
        result.setReportId("date-list-department");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date string ends with " | ", so it reads as a range when shown next to the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // The returned visibility includes every column hidden after the saved or default settings
        // were read: call count, internal calls, direction and cost.
        result.setVisibility(visibility);
        return result;
    }


    /**
     * A method is defined for applying value filters that are came by the request
     *
     * @param request is the filters that are came by the request
     * @return list which it have values between filters
     */
    private List<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> listOfEntries) {

        // With no filters, the list comes back unchanged. Each filter removes departments whose
        // value for the column with the same index lies outside its min and max, both bounds
        // inclusive. Filters run one after another, so a department must pass all of them, and ids
        // not listed are ignored. The list passed in is changed in place and also returned.
        if (request.getValueFilters() != null) {

            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Count and duration bounds are parsed with Integer.parseInt, so a decimal
                // or empty bound throws NumberFormatException. Percentage and cost ids parse their
                // bounds as doubles.
                if (request.getValueFilters().get(i).getId() == 1) {
                    // The bounds are parsed again for every department, so a bad bound throws on
                    // the first department checked, while an empty list never reaches the parse.
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumCallCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumCallCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumCallLeg() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumCallLeg() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumAnsweredCall() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumAnsweredCall() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // Percentage filters compare the ratio times 100 with decimal bounds, and
                        // zero legs count as 0%. For example, 45 answered of 60 legs is 75.0,
                        // which passes a range of 70 to 80 and fails 80 to 90.
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumAnsweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumAnsweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // The weighted average stored on the row is compared with integer bounds,
                        // so 12.5 passes 10 to 13 but fails 13 to 20.
                        if (!(tmp.getValue().get(0).getSumAnswer10CallSum() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumAnswer10CallSum() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumUnansweredCall() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumUnansweredCall() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumUserUnansweredCall() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumUserUnansweredCall() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumUserUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumUserUnansweredCall() / tmp.getValue().get(0).getSumCallLeg()) * 100) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // The average unanswered time is a double compared with integer bounds,
                        // the same way as id 5.
                        if (!(tmp.getValue().get(0).getSumAvgUnansweredTime() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumAvgUnansweredTime() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumShortDurationCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumShortDurationCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumShortDurationCount() / tmp.getValue().get(0).getSumCallLeg()) * 100) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumShortDurationCount() / tmp.getValue().get(0).getSumCallLeg()) * 100) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumBusyCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumBusyCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumBusyCount() / tmp.getValue().get(0).getSumCallLeg()) * 100) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumBusyCount() / tmp.getValue().get(0).getSumCallLeg()) * 100) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumFaultCount() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumFaultCount() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumFaultCount() / tmp.getValue().get(0).getSumCallLeg()) * 100) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 : ((double) tmp.getValue().get(0).getSumFaultCount() / tmp.getValue().get(0).getSumCallLeg()) * 100) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getSumDuration() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumDuration() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // Average duration uses long division. Duration 605 over 20 legs with 5
                        // unanswered is 605 / 15 = 40 after truncation, which passes 40 to 50. A
                        // department with no answered legs counts as 0.
                        if (!((tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall() == 0L ? 0 :
                                (tmp.getValue().get(0).getSumDuration() / (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall()))) <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall() == 0L ? 0 :
                                (tmp.getValue().get(0).getSumDuration() / (tmp.getValue().get(0).getSumCallLeg() - tmp.getValue().get(0).getSumUnansweredCall()))) >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getUniquePersonnelCountByDepartment() <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getUniquePersonnelCountByDepartment() >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 20) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // Duration per unique person also uses integer division, and a count of 0
                        // yields 0 instead of dividing.
                        if (!((tmp.getValue().get(0).getUniquePersonnelCountByDepartment() == 0L ? 0 :
                                (tmp.getValue().get(0).getSumDuration() / tmp.getValue().get(0).getUniquePersonnelCountByDepartment())) <= Integer.parseInt(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getUniquePersonnelCountByDepartment() == 0L ? 0 :
                                (tmp.getValue().get(0).getSumDuration() / tmp.getValue().get(0).getUniquePersonnelCountByDepartment())) >= Integer.parseInt(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 21) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // Total cost is the only plain total filtered with decimal bounds; all the
                        // other plain totals use integers.
                        if (!(tmp.getValue().get(0).getSumCost() <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && tmp.getValue().get(0).getSumCost() >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 22) {
                    Iterator<Map.Entry<Object, List<DateDepartmentCallReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DateDepartmentCallReportEntity>> tmp = it.next();
                        // Average cost is a double division compared with decimal bounds. For
                        // example, cost 10.0 over 4 legs is 2.5, which passes a range of 2 to 3.
                        if (!((tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 :
                                (tmp.getValue().get(0).getSumCost() / tmp.getValue().get(0).getSumCallLeg())) <= Double.parseDouble(request.getValueFilters().get(i).getMax())
                                && (tmp.getValue().get(0).getSumCallLeg() == 0L ? 0 :
                                (tmp.getValue().get(0).getSumCost() / tmp.getValue().get(0).getSumCallLeg())) >= Double.parseDouble(request.getValueFilters().get(i).getMin()))) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * According to the duration, a integer or float number will be converted.
     *
     * @param request is a request that came by controller, is an instance of the obj: CallListReportRequest
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are column indexes matching header positions. Index 0, the name, and the icon
        // column get no entry, so the exporter receives no format for them.
        Map<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());  //call count
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());    //call leg
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());    //answered call
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());    //answered call %
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());    //unanswered call
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());    //unanswered call %
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());    //user unanswered call
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());    //user unanswered call %
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());    //short dur count
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());    //short dur count %
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());    //busy count
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());    //busy count %
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());    //fault count
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());    //fault count %

        // Count and percentage columns are fixed. Duration columns 5, 10, 17, 18 and 20 depend on
        // durationType: 2 gives FLOAT, 3 gives DURATION_SEC_TO_HH_MM_SS, and any other value or
        // null gives INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());  //Duration of 10 / min
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());     //Duration of un.avg / min
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());     //Duration / min
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());     //Avg duration / min
                excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());     //Avg duration per personnel / min
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());  //Duration of 10
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());     //Duration of un.avg
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());     //Duration
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());     //Avg duration
                excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());     //Avg duration per personnel
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());  //Duration of 10
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());     //Duration of un.avg
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());     //Duration
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());     //Avg duration
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());     //Avg duration per personnel
            }
        } else {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());  //Duration of 10
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());     //Duration of un.avg
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());     //Duration
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());     //Avg duration
            excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());     //Avg duration per personnel
        }

        // These formats do not depend on durationType: column 19 is an integer count, and the cost
        // columns 21 and 22 are floats.
        excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());    //Unique Personnel count
        excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());    //costs
        excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());    //costs
        return excelFormat;
    }

    /**
     * The only constructor. Spring supplies all eight collaborators when it creates the instance,
     * and each is stored once in its field.
     */
    public DateDepartmentCallReportService(final HeaderUtility headerUtility, final DateTimeUtility dateTimeUtility,
                                           final DateReportUtility dateReportUtility, final IReportOptionsService reportOptionsService,
                                           final IUpdateCallTablesService updateCallTablesService,
                                           final IDateDepartmentCallReportRepository dateDepartmentCallRepository,
                                           final ITimeDistributionUtilityRepository timeDistributionUtilityRepository,
                                           final IPropertiesService propertiesService) {
        this.headerUtility = headerUtility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.dateDepartmentCallRepository = dateDepartmentCallRepository;
        this.timeDistributionUtilityRepository = timeDistributionUtilityRepository;
        this.propertiesService = propertiesService;
    }//end of constructor
}
