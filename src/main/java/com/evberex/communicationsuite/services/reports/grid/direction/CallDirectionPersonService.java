/*
 * Builds the per-person call direction grid report. A repository query returns flat rows that are
 * grouped by person, filtered by value ranges, sorted by the requested column and paged into
 * display rows. Each display row carries a nested list of per-direction detail rows. Grand totals
 * and record counts cover every person left after filtering, not just the page. Headers and column
 * visibility come from localized bundle texts and stored user preferences, and some columns are
 * hidden depending on direction and login type. Unless the request length is 0, bar and pie charts
 * are fetched from the person or direction bar report services, and getExcelColumnFormat gives the
 * exporter a cell format for each column index.
 */
package com.evberex.communicationsuite.services.reports.grid.direction;

import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionPersonService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallDirectionReportUtility;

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
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The Call Direction Person service class
 */
@Service
public class CallDirectionPersonService implements ICallDirectionPersonService {

    /**
     * Prepares the localized header names and passes them through closeHeaderWithCompanyDefault
     * for this report id. Code further down writes header slots 22, 23 and 24 by position, so the
     * resulting list must keep that layout.
     */
    private HeaderUtility headerUtility;
    /**
     * Source of the stored per-user column visibility, the default visibility used as a fallback,
     * and the order column numbers placed into the row actions.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Called only for logins other than vcr, and always before the grid query runs.
     */
    private IUpdateCallTablesService updateCallTablesService;
    /**
     * Supplies both the flat grid rows (getPersonCallList) and the rows for the internal pie
     * (getInternalPieChart).
     */
    private ICallDirectionPersonRepository callDirectionPersonRepository;
    /**
     * Read once per grid request for the values stored under PKEY.
     */
    private IPropertiesService propertiesService;
    /**
     * Receives each person's finished detail rows through fillEmptyCallDirection.
     */
    private CallDirectionReportUtility callDirectionReportUtility;
    private ReportUtility reportUtility;

    /**
     * Bar chart source used when a non-zero direction is selected and no detail mode is set.
     */
    private IPersonBarReportService personBarReportService;
    /**
     * Bar chart source used for direction 0 without a detail mode, and for detail modes 1 and 2.
     */
    private IDirectionBarReportService directionBarReportService;

    /**
     * Property key whose values are joined with commas into the busy string on the request. When
     * no values are stored, the joined string is empty and the code falls back to -1, so the
     * request never carries an empty busy string.
     */
    private static final String PKEY = "BusyCauseCodes";


    /**
     * Returns Call Direction Person Grid Report
     * @param request CallListReportRequest
     * @param user User
     * @param isExport Boolean
     * @return ReportResponse
     */
    @Override
    public ReportResponse getPersonCallList(CallListReportRequest request, User user, Boolean isExport) {
        // The result is filled in stages: headers and visibility, then the query and grouping,
        // then filtering and sorting, then totals over every group, then display rows and detail
        // rows for the requested page only, and finally grand totals, actions and charts. The
        // request is changed along the way (length, busy string, and whatever
        // setLengthWithTopParameter sets), so the caller's object leaves this method modified.
        final ReportResponse result = new ReportResponse();
        final ArrayList<Object> details = new ArrayList<>();
        boolean isExecutive = Boolean.FALSE;
        // A length of 0 asks for every row. The length becomes Integer.MAX_VALUE so the page spans
        // the whole list. The method then returns right after counts and grand totals are set,
        // skipping charts, data, headers and actions.
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = Boolean.TRUE;
        }

        // For example, property values x and y give the string x,y. StringUtils.isEmpty is true
        // when the join produced nothing, which is when no values are stored.
        String busyArray = String.join(",", this.propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        // Stored on the request so the repository query can read it together with the other
        // request parameters.
        request.setBusyArrayStr(busyArray);

        Long total = 0L, answered;
        Double totalAnswer10CallSum;
        double totalAvgUnanswered;
        Long totalShortCalls, totalBusyCalls, totalFaultCalls, totalDuration;

        // Running totals for the grand total row. They are summed over every group left after the
        // value filters, not only the rows on the current page. totalAvgUnanswered adds up each
        // person's average, so it holds a sum of those averages.
        total = 0L;
        answered = 0L;
        Long unansweredOfNow = 0L, unansweredOfUser = 0L;
        totalAvgUnanswered = 0;
        totalShortCalls = 0L;
        totalBusyCalls = 0L;
        totalFaultCalls = 0L;
        totalDuration = 0L;
        totalAnswer10CallSum = 0d;
        Double totalCost= 0d;
        // Every label in the grid, the detail rows and the grand total row comes from this bundle,
        // which is chosen by the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Writes the localized person label into slot 0 of the static header constant list before
        // prepareHeaderNames reads that list. Because the list is static, the value written here
        // stays in it for later requests.
        Constants.Headers.CALL_DIRECTION_DISTRIBUTION_PERSON_HEADERS.set(0, bundle.getString("person"));

        // Header names come from the localized constant list, with the request's duration type
        // passed in. Slots 22, 23 and 24 are rewritten later by direction and login type, so the
        // positional layout matters.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CALL_DIRECTION_DISTRIBUTION_PERSON_HEADERS,
                bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-call-direction-person");

        JSONObject columnVisibility;
        // A stored visibility whose key count differs from the header count is handled like a
        // missing one. The thrown Exception lands in the same catch block as any failure inside
        // getColumnVisibility, and defaults are built instead.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "grid-call-direction-person");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Defaults start from getDefaultVisibility for the header count. Every header that
            // contains a % sign, or any of the listed localized labels, is then hidden. The test
            // uses contains, so a header that merely includes one of those texts is hidden as
            // well.
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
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

        // For any login type other than vcr (case ignored), the call tables are updated before the
        // query, with the request, the visibility and the headers passed along. vcr logins skip
        // this step.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, bundle);
        }

        // Must run before the repository call so that whatever it sets on the request becomes part
        // of the query.
        ReportHelper.setLengthWithTopParameter(request);
        // Rows come back flat. At this point the request carries the busy string, the adjusted
        // length and the value filters.
        final List<CallDirectionEntity> callDirectionEntities = callDirectionPersonRepository.getPersonCallList(request);
        // One group per entity id, holding that person's rows, one per call direction. The
        // grouping map has no defined order, so the order shown comes only from the sort below.
        final Map<Object, List<CallDirectionEntity>> entityListGrouped = callDirectionEntities.stream().collect(Collectors.groupingBy(w -> w.getEntityId()));
        final Set<Map.Entry<Object, List<CallDirectionEntity>>> entries = entityListGrouped.entrySet();
        // Compares two person groups using only the first row of each group, picked by the order
        // column index. Indexes 0 to 4 are text columns and 5 to 22 are numeric ones. Every other
        // index, 23 included, compares the total average cost.
        final Comparator<Map.Entry<Object, List<CallDirectionEntity>>> valueComparator = (e1, e2) -> {

            if (request.getOrderColumnIndex() == 0) {
                // Text columns use a Collator for the tr-TR locale, so names follow Turkish
                // alphabet rules rather than raw character codes. A new Collator instance is
                // created on every comparison.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getEntityName(), e2.getValue().get(0).getEntityName());
            } else if (request.getOrderColumnIndex() == 1) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getEmployeeRecordNo(), e2.getValue().get(0).getEmployeeRecordNo());
            } else if (request.getOrderColumnIndex() == 2) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getTitle(), e2.getValue().get(0).getTitle());
            } else if (request.getOrderColumnIndex() == 3) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getSite(), e2.getValue().get(0).getSite());
            } else if (request.getOrderColumnIndex() == 4) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getValue().get(0).getDepartment(), e2.getValue().get(0).getDepartment());
            }
            // Numeric values go through toString and Double.valueOf, so the comparison works
            // whatever boxed number type a getter returns. For example, a leg count of 12 becomes
            // 12.0 and sorts below 100.0.
            Double v1, v2;
            if (request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalLegCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalLegCount().toString());
            } else if (request.getOrderColumnIndex() == 6) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAnsweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAnsweredCall().toString());
            } else if (request.getOrderColumnIndex() == 7) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumAnsweredRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumAnsweredRatio().toString());
            } else if (request.getOrderColumnIndex() == 8) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumAnswer10CallSum().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumAnswer10CallSum().toString());
            } else if (request.getOrderColumnIndex() == 9) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalUnansweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalUnansweredCall().toString());
            } else if (request.getOrderColumnIndex() == 10) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumMissedCallRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumMissedCallRatio().toString());
            } else if (request.getOrderColumnIndex() == 11) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalUserUnansweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalUserUnansweredCall().toString());
            } else if (request.getOrderColumnIndex() == 12) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumUserMissedCallRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumUserMissedCallRatio().toString());
            } else if (request.getOrderColumnIndex() == 13) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgUnansweredDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgUnansweredDuration().toString());
            } else if (request.getOrderColumnIndex() == 14) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalShortDurationCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalShortDurationCount().toString());
            } else if (request.getOrderColumnIndex() == 15) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumShortDurationRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumShortDurationRatio().toString());
            } else if (request.getOrderColumnIndex() == 16) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalBusyCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalBusyCount().toString());
            } else if (request.getOrderColumnIndex() == 17) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumBusyRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumBusyRatio().toString());
            } else if (request.getOrderColumnIndex() == 18) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalFaultCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalFaultCount().toString());
            } else if (request.getOrderColumnIndex() == 19) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumFaultRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumFaultRatio().toString());
            } else if (request.getOrderColumnIndex() == 20) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalDuration().toString());
            } else if (request.getOrderColumnIndex() == 21) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgDuration().toString());
            } else if (request.getOrderColumnIndex() == 22) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalCost().toString());
            } else {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgCost().toString());
            }
            return v1.compareTo(v2);
        };

        // A list copy of the entry set, since a set cannot be sorted. The entries inside are still
        // those of the grouping map.
        List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries = new ArrayList<>(entries);

        // Filtering comes before sorting, totals and paging. A person removed here therefore
        // counts nowhere: not on the page, not in the grand totals, and not in the record counts.
        listOfEntries = applyValueFilters(request, listOfEntries);

        // Only the exact lowercase string desc reverses the comparator. A null keyword or any
        // other value sorts ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps the sorted insertion order, which the index-based paging below
        // relies on.
        final LinkedHashMap<Object, List<CallDirectionEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (final Map.Entry<Object, List<CallDirectionEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // A fixed-size list view over the sorted entries. Both loops below read it by index, and
        // it shares the entry objects of sortedByValue.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;
        // Clamps the page end to the list size. Example: start 20, length 10 and 25 persons give
        // 30, which is greater than 25, so endIndex is 25 and rows 20 to 24 are shown. With 40
        // persons, endIndex is 30.
        if ((request.getStart() + request.getLength()) > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Sums every group, not only the page, reading each person's totals from the first row of
        // the group.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            total = total + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalLegCount();
            answered = answered + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAnsweredCall();
            unansweredOfNow = unansweredOfNow + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalUnansweredCall();
            unansweredOfUser = unansweredOfUser + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalUserUnansweredCall();
            totalAvgUnanswered = totalAvgUnanswered + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgUnansweredDuration();
            totalShortCalls = totalShortCalls + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalShortDurationCount();
            totalBusyCalls = totalBusyCalls + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalBusyCount();
            totalFaultCalls = totalFaultCalls + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalFaultCount();
            totalDuration = totalDuration + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalDuration();
            totalAnswer10CallSum = totalAnswer10CallSum + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumAnswer10CallSum();
            totalCost = totalCost + ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalCost();
        }

        // actionValues gets one entry per displayed row, in row order, and is shared by both
        // actions built later. data and details are filled in the same order, so index k in each
        // list belongs to the same person.
        final ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        final ArrayList<ActionRouteDetail> action = new ArrayList<>();
        final ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Display cells are built only for the requested page, from start up to the clamped
        // endIndex.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            // Cells follow the header layout. Slot 0 is the name; 1 to 4 are employee record
            // number, title, site and department; 5 to 23 are the metrics in the comparator's
            // order; 24 is a chart icon link.
            final ArrayList<String> entity = new ArrayList<>();
            // A null name shows as -, and null counts in the following cells show as 0.
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getEntityName()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getEntityName() : "-");
            entity.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getEmployeeRecordNo());
            entity.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTitle());
            entity.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSite());
            entity.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getDepartment());
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalLegCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalLegCount().toString() : "0");
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAnsweredCall()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAnsweredCall().toString() : "0");
            // Ratios are stored as fractions. For example, 0.25 becomes the string 25.0 before
            // Formatter rounds it to the requested digits, and a % sign is then appended.
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // Durations are formatted by DateTimeUtility using the request's duration type and
            // digits. Fractional values are cut by longValue first, so 12.9 is passed as 12.
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalUnansweredCall()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalUnansweredCall().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalUserUnansweredCall()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalUserUnansweredCall().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalShortDurationCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalShortDurationCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalBusyCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalBusyCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalFaultCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalFaultCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSumFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            // Costs keep their fraction and are only formatted to the requested number of digits.
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            // Fixed HTML icon filling column 24, the column hidden later for internal calls or
            // direction 0.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            data.add(entity);

            // text and value carry the person's name and their entity id as a string. The same map
            // feeds both the redirect action and the chart action.
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("text", ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getEntityName());
            userInfo.put("value", ((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getEntityId().toString());
            Map<String, Object> mainRowAction = new HashMap<>();
            mainRowAction.put("user", userInfo);

            actionValues.add(mainRowAction);

            // Detail rows for this person, one per direction row, each with the same 25-cell
            // layout as the main row.
            final ArrayList<ArrayList<String>> entityDetail = new ArrayList<>();
            // orderDetails returns the group's rows sorted like the main grid. Writing them back
            // with setValue means every call.getValue() read below sees that order.
            List<CallDirectionEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());
            call.setValue(callEntity);
            for (int j = 0; j < callEntity.size(); j++) {
                final ArrayList<String> detail = new ArrayList<>();
                // A row without a direction gets a null label cell instead of a bundle lookup.
                if (Objects.isNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCallDirection())) {
                    detail.add(null);
                } else if (Objects.equals(request.getShowDetails(), 2)) {
                    String[] callDirection = ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCallDirection().split(" ");
                    switch (callDirection[0].trim()) {
                        case "0":
                            detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue()));
                            break;
                        case "1":
                            detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
                            break;
                        case "2":
                            detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
                            break;
                        case "3":
                            detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue()));
                            break;
                        case "4":
                            detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()));
                            break;
                        case "5":
                            detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue()));
                            break;
                        case "6":
                            // Codes 6 and 7 use fixed bundle keys and ignore the second token.
                            detail.add(bundle.getString("Outgoing_Internal"));
                            break;
                        case "7":
                            detail.add(bundle.getString("Incoming_Internal"));
                            break;
                        default:
                            // Any other code is labelled with the Other text plus a count: the
                            // distinct entity count minus (row - 1), or minus 4 when row is null.
                            // Example: 12 distinct entities and row 5 give 12 - 4 = 8, shown as
                            // Other (8).
                            detail.add(bundle.getString("Other") + " (" + (((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                            break;
                    }
                } else {
                    // Outside detail mode 2, the whole direction string is itself the bundle key.
                    detail.add(bundle.getString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCallDirection()));
                }

                // Exports repeat the person's employee record number, title, site and department,
                // taken from the first row of the group, on every detail row. The on-screen grid
                // leaves those four cells blank.
                if (isExport) {
                    detail.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getEmployeeRecordNo());
                    detail.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getTitle());
                    detail.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getSite());
                    detail.add(((CallDirectionEntity) ((List<?>) call.getValue()).get(0)).getDepartment());
                } else {
                    detail.add("");
                    detail.add("");
                    detail.add("");
                    detail.add("");
                }

                // With percentages on, each count cell also shows its share of the person's total
                // for that metric. The cell reads 0 when the count is null or the total is 0, so
                // no division by zero happens. Example: a leg count of 3 out of a total of 12
                // gives 3 (25.0%) before Formatter rounding.
                if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getLegCount()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalLegCount() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getLegCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getLegCount() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalLegCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredCall()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalAnsweredCall() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredCall() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalAnsweredCall() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUnansweredCall()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalUnansweredCall() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUnansweredCall() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalUnansweredCall() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserUnansweredCall()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalUserUnansweredCall() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserUnansweredCall() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalUserUnansweredCall() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationCount()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalShortDurationCount() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationCount() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalShortDurationCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyCount()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalBusyCount() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyCount() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalBusyCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultCount()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalFaultCount() != 0 ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultCount() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalFaultCount() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    // Duration shares work the same way: the formatted duration, then its share of
                    // the person's total duration in parentheses.
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getDuration()) && ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalDuration() != 0 ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getDuration() / (float) ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getTotalDuration() * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    // A blank cell under the chart icon column keeps the detail row at 25 cells.
                    detail.add("");
                } else {
                    // Without percentages, the cells hold plain values, with 0 for null.
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getLegCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getLegCount().toString()  : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredCall()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUnansweredCall()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUnansweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserUnansweredCall()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserUnansweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultCount()) ? ((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List<?>) call.getValue()).get(j)).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add("");
                }

                entityDetail.add(detail);
            }

            // Runs only after every detail row of this person exists, so it works on the complete,
            // ordered list.
            callDirectionReportUtility.fillEmptyCallDirection(request, bundle, entityDetail, true);

            // details grows in step with data, so details index k holds the detail rows of display
            // row k.
            details.add(entityDetail);
        }

        // Grand total row in the same 25-cell layout, with blanks for the four person columns and
        // the icon. Shares divide by the total leg count and read 0 when it is 0; for example, 30
        // answered out of 120 gives 25.0%. Average duration divides total duration by total minus
        // unanswered: 3600 over 120 - 20 = 100 gives 36. Average cost divides total cost by the
        // total leg count.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),"","","","",total.toString(),answered.toString(),
                total == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString(((float) answered / total) * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(totalAnswer10CallSum.longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),unansweredOfNow.toString(),
                total == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString(((float) unansweredOfNow / total) * 100), request.getDigitsAfterFloatPoint()) + "%",
                unansweredOfUser.toString(),
                total == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString(((float) unansweredOfUser / total) * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports((long) totalAvgUnanswered, request.getDurationType(), request.getDigitsAfterFloatPoint()),totalShortCalls.toString(),
                total == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString(((float) totalShortCalls / total) * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalBusyCalls.toString(),
                total == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString(((float) totalBusyCalls / total) * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalFaultCalls.toString(),
                total == 0 ? "0": Formatter.formatFloatingPointPercentage(Float.toString(((float) totalFaultCalls / total) * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports((long) (float) totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()),
                (total - unansweredOfNow) == 0 ? "0": DateTimeUtility.setDurationOfReports((long) (float) (totalDuration / (total - (double) unansweredOfNow)), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()),
                total == 0 ? "0": Formatter.formatFloatingPoint(Double.toString(totalCost / total), request.getDigitsAfterFloatPoint()), ""));

        // Cost columns 22 and 23 are hidden unless the direction is 1 with internal calls off. For
        // vcr logins their headers also become -, and a - header is forced hidden below whatever
        // the stored visibility says.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("22", false);
            columnVisibility.put("23", false);
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
        }
        // Column 24 is hidden for internal calls or direction 0. The chart action below exists
        // only for directions 1 and 2 without internal calls.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("24", false);
            headers.set(24, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(24));
        }

        // One boolean per header. A - header is always false; the others read the visibility JSON
        // under the column index as a string key, for example key 7 for column 7.
        final ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Row click action: redirect to this same report id, with the order column looked up for
        // column 0 and the per-row user values attached.
        final ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-call-direction-person");
        routeDetail.setColumn(this.reportOptionsService.getOrderColumn(user, "grid-call-direction-person", 0));
        routeDetail.setValues(actionValues);

        // Chart action, built only for directions 1 and 2 without internal calls. Direction 1
        // targets the outgoing person dashboard and direction 2 the incoming one, with the column
        // taken from the stored order column for 24. It is added before the redirect, so the
        // action list reads chart, then redirect, whenever the chart action is present.
        final ActionRouteDetail actionChart = new ActionRouteDetail();
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(this.reportOptionsService.getOrderColumn(user, "grid-call-direction-person", 24));
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-person");
            } else {
                actionChart.setTarget("dashboard-incoming-person");
            }
            actionChart.setValues(actionValues);
            action.add(actionChart);
        }
        action.add(routeDetail);

        // Record counts are based on every filtered person, not just the page, and pass through
        // delegateSizeOfReports together with the top value.
        final Long counts = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());

        result.setRecordsFiltered(counts);
        result.setRecordsTotal(counts);
        // Grand totals are left out whenever a top value is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Early return when the length was 0: only the counts and grand totals are filled.
        if (isExecutive) {
            return result;
        }

        // An empty page or an empty chart map both give an empty list. Exports, and users whose
        // graph setting is not 1, therefore get no chart.
        final Map<String, Object> charts = this.buildCharts(request, user, headers, isExport);
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);

        result.setReportTitle(bundle.getString("Call_Direction_Person_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(action);
        result.setDraw(0);
        result.setReportId("grid-call-direction-person");
        // One column is fixed on the left (the name) and one on the right (the icon column).
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);

        // True when row is null or non-zero, so a row value of 0 leaves the row details out of the
        // result.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(details));
        }

        // Localized Date Time
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts one person's direction rows by the same column and keyword as the main grid. Column 0
     * sorts the group's own list in place by the entity's natural order; columns 1 to 23 sort a
     * new list by the row's own field. When the column or keyword is null, or the column is
     * outside 0 to 23, result stays the empty list and that person gets no detail rows.
     */
    private List<CallDirectionEntity> orderDetails(Map.Entry e, Integer orderColumn, String orderKeyword) {
        List<CallDirectionEntity> result = new ArrayList<>();

        if (Objects.nonNull(orderColumn) && Objects.nonNull(orderKeyword)) {
            switch (orderColumn) {
                case 0:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        Collections.sort((List<CallDirectionEntity>) e.getValue(), Collections.reverseOrder());
                    } else {
                        Collections.sort((List<CallDirectionEntity>) e.getValue());
                    }
                    result = (List<CallDirectionEntity>) e.getValue();
                    break;
                case 1:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        // Comparator.comparing uses the field's natural order, so text columns
                        // here compare by String order rather than by the Collator used for the
                        // main rows.
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getEmployeeRecordNo).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getEmployeeRecordNo)).collect(Collectors.toList());
                    }
                    break;
                case 2:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTitle).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTitle)).collect(Collectors.toList());
                    }
                    break;
                case 3:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getSite).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getSite)).collect(Collectors.toList());
                    }
                    break;
                case 4:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getDepartment).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getDepartment)).collect(Collectors.toList());
                    }
                    break;
                case 5:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount)).collect(Collectors.toList());
                    }
                    break;
                case 6:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall)).collect(Collectors.toList());
                    }
                    break;
                case 7:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio)).collect(Collectors.toList());
                    }
                    break;
                case 8:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum)).collect(Collectors.toList());
                    }
                    break;
                case 9:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall)).collect(Collectors.toList());
                    }
                    break;
                case 10:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio)).collect(Collectors.toList());
                    }
                    break;
                case 11:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall)).collect(Collectors.toList());
                    }
                    break;
                case 12:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio)).collect(Collectors.toList());
                    }
                    break;
                case 13:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration)).collect(Collectors.toList());
                    }
                    break;
                case 14:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount)).collect(Collectors.toList());
                    }
                    break;
                case 15:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio)).collect(Collectors.toList());
                    }
                    break;
                case 16:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyCount)).collect(Collectors.toList());
                    }
                    break;
                case 17:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio)).collect(Collectors.toList());
                    }
                    break;
                case 18:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultCount)).collect(Collectors.toList());
                    }
                    break;
                case 19:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio)).collect(Collectors.toList());
                    }
                    break;
                case 20:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getDuration).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getDuration)).collect(Collectors.toList());
                    }
                    break;
                case 21:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageDuration).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageDuration)).collect(Collectors.toList());
                    }
                    break;
                case 22:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCost).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCost)).collect(Collectors.toList());
                    }
                    break;
                case 23:
                    if (orderKeyword.equalsIgnoreCase("desc")) {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageCost).reversed()).collect(Collectors.toList());
                    } else {
                        result = ((List<CallDirectionEntity>) e.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageCost)).collect(Collectors.toList());
                    }
                    break;
                default:
                    break;
            }
        }
        // Rows whose entity name is DIGER are moved to the end of the list: the row is appended
        // first, then removed from its old index.
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getEntityName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }

    /**
     * Applies each value filter in turn, so several filters combine as AND. Groups are removed in
     * place from the given list, which is also the return value. Filter id n tests the person
     * total shown in grid column n + 4, read from the group's first row; for example, id 1 tests
     * column 5 (the leg count) and id 19 tests column 23 (the average cost). Other ids are
     * ignored.
     */
    private List<Map.Entry<Object, List<CallDirectionEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Bounds are inclusive: a group stays when min <= value <= max. min and
                        // max are parsed with Integer.parseInt for every group, so they must be
                        // whole-number strings.
                        if (tmp.getValue().get(0).getTotalLegCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalLegCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAnsweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalAnsweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Ratio filters compare the ratio times 100 with percent bounds. For
                        // example, 0.42 becomes 42, which a filter with min 40 and max 50 keeps.
                        if (tmp.getValue().get(0).getSumAnsweredRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumAnsweredRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Duration and cost filters compare raw stored values against whole-number
                        // bounds, without the duration-type conversion used for display.
                        if (tmp.getValue().get(0).getSumAnswer10CallSum() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumAnswer10CallSum() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumMissedCallRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumMissedCallRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalUserUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalUserUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumUserMissedCallRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumUserMissedCallRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgUnansweredDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalAvgUnansweredDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalShortDurationCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalShortDurationCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumShortDurationRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumShortDurationRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalBusyCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalBusyCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumBusyRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumBusyRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalFaultCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalFaultCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumFaultRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getSumFaultRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalAvgDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalCost() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) ||
                                tmp.getValue().get(0).getTotalAvgCost() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Builds the internal pie as two label-and-value pairs: External from row 0 and Internal from
     * row 1. The list passed in therefore needs at least two rows, in that order. The metric
     * follows the order column; 8, 13 and every unlisted index fall to the default leg count,
     * while 5 uses the call count getter.
     */
    private Map<String, Object> getPieChartInternal(CallListReportRequest request, ResourceBundle bundle, List<CallDirectionEntity> e, User user) {
        final ArrayList<Object> internalPie = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        // With graphs off, the map still holds data_chart, as an empty list.
        if(Objects.nonNull(showGraph) && showGraph == 1){
            switch (request.getOrderColumnIndex()) {
                case 5:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getCallCount())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getCallCount())));
                    break;

                case 6:
                case 7:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getAnsweredCall())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getAnsweredCall())));
                    break;

                case 9:
                case 10:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getUnansweredCall())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getUnansweredCall())));
                    break;

                case 11:
                case 12:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getUserUnansweredCall())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getUserUnansweredCall())));
                    break;

                case 14:
                case 15:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getShortDurationCount())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getShortDurationCount())));
                    break;

                case 16:
                case 17:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getBusyCount())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getBusyCount())));
                    break;

                case 18:
                case 19:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getFaultCount())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getFaultCount())));
                    break;

                case 20:
                case 21:

                    // Durations and costs are passed raw here, without the duration-type
                    // formatting used in the grid cells.
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getDuration())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getDuration())));
                    break;

                case 22:
                case 23:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getCost())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getCost())));
                    break;
                default:

                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("External"), e.get(0).getLegCount())));
                    internalPie.add(new ArrayList(Arrays.asList(bundle.getString("Internal"), e.get(1).getLegCount())));
                    break;
            }
        }
        final Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", internalPie);
        return pieChart;
    }

    /**
     * Fetches a bar report for the metric behind the order column and turns its series into pie
     * data, adding an internal pie when requested. Returns an empty map for exports and for users
     * whose graph setting is not 1, which getPersonCallList turns into an empty chart list. The
     * bundle is loaded again here from the user's locale.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        String title = null;

        Integer showGraph = user.getShowGraph();
        if(!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            BarReportResponse barReportResponse = null;
            // Each case picks the data source. Direction 0 with no detail mode uses the direction
            // service; any other direction with no detail mode uses the person service; detail
            // modes 1 and 2 use the direction service. The title is the header of the case's first
            // column, so 6 and 7 are both titled with header 6.
            switch (request.getOrderColumnIndex()){
                case 5:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionCallCountData(request, user);
                        title = headers.get(5);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonCountData(request, user);
                        title = headers.get(5);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionCallCountData(request, user);
                        title = headers.get(5);
                    }
                    break;
                case 6: case 7:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionAnsweredCountData(request, user);
                        title = headers.get(6);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonAnsweredCountData(request, user);
                        title = headers.get(6);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionAnsweredCountData(request, user);
                        title = headers.get(6);
                    }
                    break;
                case 9: case 10:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionUnansweredCountData(request, user);
                        title = headers.get(9);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonUnansweredCountData(request, user);
                        title = headers.get(9);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionUnansweredCountData(request,user);
                        title = headers.get(9);
                    }
                    break;
                case 11:case 12:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionMissedCountData(request, user);
                        title = headers.get(11);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonMissedCountData(request, user);
                        title = headers.get(11);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionMissedCountData(request,user);
                        title = headers.get(11);
                    }
                    break;
                case 14:case 15:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                        title = headers.get(14);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonShortAnsweredCountData(request, user);
                        title = headers.get(14);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionShortAnsweredCountData(request,user);
                        title = headers.get(14);
                    }
                    break;
                case 16:case 17:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionBusyCountData(request, user);
                        title = headers.get(16);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonBusyCountData(request, user);
                        title = headers.get(16);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionBusyCountData(request,user);
                        title = headers.get(16);
                    }
                    break;
                case 18:case 19:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionFaultCountData(request, user);
                        title = headers.get(18);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonFaultCountData(request, user);
                        title = headers.get(18);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionFaultCountData(request,user);
                        title = headers.get(18);
                    }
                    break;
                case 20:case 21:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionDurationData(request, user);
                        title = headers.get(20);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonDurationData(request, user);
                        title = headers.get(20);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionDurationData(request,user);
                        title = headers.get(20);
                    }

                    break;
                case 22: case 23:
                    if(request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionCostData(request, user);
                        title = headers.get(22);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonCostData(request, user);
                        title = headers.get(22);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionCostData(request,user);
                        title = headers.get(22);
                    }
                    break;
                default:
                    // The default case covers order columns 0 to 4, 8, 13 and any other index. It
                    // charts the plain count, titled with header 5.
                    if((request.getDirection().equals(0) || request.getDirection().equals(0) && request.isShowInternalCalls()) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = this.directionBarReportService.getDirectionCountData(request, user);
                        title = headers.get(5);
                    }
                    else if(!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = this.personBarReportService.getPersonCountData(request, user);
                        title = headers.get(5);
                    }
                    else if(request.getShowDetails().equals(2) || request.getShowDetails().equals(1)){
                        barReportResponse = this.directionBarReportService.getDirectionCountData(request,user);
                        title = headers.get(5);
                    }
            }

            // Each bar series becomes one pie slice: its name (or - when empty) and its data
            // combined into one value by cleanAndCombineSeriesValues.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ?entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            // pieChart is a list: first the external data wrapped in a CostReportResponse, then
            // the internal pie when it is added below.
            ArrayList<Object> pieChart = new ArrayList<>();
            pieChart.add(CostReportResponse.builder().chartData(chartList).build());

            // The internal pie is added only with internal calls on, and either detail mode 2 or
            // detail mode 1 with direction 0. Its data comes from a separate repository query.
            if(((Objects.equals(request.getShowDetails(), 1) && request.getDirection() == 0) || Objects.equals(request.getShowDetails(), 2))
                    && request.isShowInternalCalls()){

                final List<CallDirectionEntity> callDirectionEntities = callDirectionPersonRepository.getInternalPieChart(request);
                Map<String, Object> pieChartInternal = getPieChartInternal(request, bundle, callDirectionEntities, user);
                pieChart.add(pieChartInternal);
            }
            // The map holds the pie list, the bar response as returned by the service, and the
            // title under report_title.
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title",title);
        }
        return charts;
    }

    /**
     * Maps an export column index to a cell format, using the same 0 to 24 layout as the grid
     * rows. Columns not in the map get no format entry here.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();
        // With percentages on, count cells hold text such as 3 (25.0%). Only pure ratio, cost and
        // share-free duration columns get a format, and column 20 is left out because its cell
        // also carries a share.
        if(Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(10, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(15, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(17, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(19, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(23, ExportCellFormatEnums.FLOAT.getValue());
            // Duration type 2 exports durations as floats, 3 uses the DURATION_SEC_TO_HH_MM_SS
            // format, and any other or null value exports them as integers.
            if (Objects.nonNull(request.getDurationType())) {
                if (request.getDurationType().equals(2)) {
                    excelFormat.put(8, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(13, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
                } else if (request.getDurationType().equals(3)) {
                    excelFormat.put(8, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(13, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(21, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                } else {
                    excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(21, ExportCellFormatEnums.INTEGER.getValue());
                }
            }
            else {
                excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(21, ExportCellFormatEnums.INTEGER.getValue());
            }

        } else {
            // Without percentages, the count columns 5, 6, 9, 11, 14, 16 and 18 are integers and
            // each ratio column is a percentage.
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
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(23, ExportCellFormatEnums.FLOAT.getValue());

            // Column 20, the total duration, joins the duration columns here since its cell holds
            // a plain duration.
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
        }
        return excelFormat;
    }

    public CallDirectionPersonService(final HeaderUtility headerUtility,
                                      final IReportOptionsService reportOptionsService,
                                      final IUpdateCallTablesService updateCallTablesService,
                                      final ICallDirectionPersonRepository callDirectionPersonRepository,
                                      final IPropertiesService propertiesService,
                                      final CallDirectionReportUtility callDirectionReportUtility,
                                      final ReportUtility reportUtility,
                                      final IPersonBarReportService personBarReportService,
                                      final IDirectionBarReportService directionBarReportService) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.callDirectionPersonRepository = callDirectionPersonRepository;
        this.propertiesService = propertiesService;
        this.callDirectionReportUtility = callDirectionReportUtility;
        this.reportUtility = reportUtility;
        this.personBarReportService = personBarReportService;
        this.directionBarReportService = directionBarReportService;
    }
}
