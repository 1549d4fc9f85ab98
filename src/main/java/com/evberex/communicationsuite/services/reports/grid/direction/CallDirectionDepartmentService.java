/*
 * Builds the department-by-call-direction grid report. Rows come from the repository, one per
 * department and direction, and are grouped by department name. The groups are filtered, sorted
 * and rendered as formatted string rows, with an expandable detail table per department, a
 * grand-total row, column visibility flags, action routes and optional bar and pie charts.
 * getDepartmentCallList drives the flow and calls applyValueFilters, orderDetails and buildCharts
 * in that order; buildCharts in turn picks one of the pie helpers. In each group the first row is
 * read for department-wide totals, while each row supplies its own direction's values.
 * getExcelColumnFormat maps the same column indexes, 0 to 23, to export cell formats, so headers,
 * sort keys, filters, visibility keys and formats must stay aligned.
 */
package com.evberex.communicationsuite.services.reports.grid.direction;

import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDirectionBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionDepartmentService;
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

import java.io.Serializable;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators all come from the Lombok-generated all-arguments constructor,
 * so every non-static field below becomes a constructor parameter in declaration order. The fields
 * hold only collaborators, and each call keeps its working data in local variables. The request
 * object passed in is mutated during processing: its length, its busy array string and whatever
 * ReportHelper changes on it all stay on the caller's object after the call returns.
 */
@Service
@AllArgsConstructor
public class CallDirectionDepartmentService implements ICallDirectionDepartmentService {

    /**
     * Localizes the shared header template for the chosen duration type and closes the list with
     * the company default for "grid-call-direction-department". The header count it returns is the
     * size that the saved column visibility must match.
     */
    private HeaderUtility headerUtility;
    /**
     * Source of the values stored under PKEY, which are joined with commas into the busy array
     * string that travels with the request to the repository query.
     */
    private IPropertiesService propertiesService;
    /**
     * Per-user options for the report id "grid-call-direction-department": saved column
     * visibility, default visibility of a given size, and the order column attached to both action
     * routes.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Called before the repository query, except when the login type is "vcr", with the
     * hide-call-count flag, the request, the visibility object and the headers.
     */
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Receives each department's finished detail table before it is added to the response, so
     * anything it adds or changes in that table is what the client sees.
     */
    private CallDirectionReportUtility callDirectionReportUtility;
    /**
     * Used by buildCharts to turn each bar series' data into the single value placed next to the
     * series name in the pie chart list.
     */
    private ReportUtility reportUtility;

    /**
     * Supplies the grid rows, the per-department personnel pie rows and the internal versus
     * external pie rows.
     */
    private ICallDirectionDepartmentRepository callDirectionDepartmentRepository;
    /**
     * Used only when the order column is 19 or 20 and the direction is 0, to load personnel pie
     * rows grouped by direction instead of by department.
     */
    private IDirectionBarReportRepository directionBarReportRepository;
    /**
     * Bar chart data grouped by department; buildCharts uses it when the direction is not 0 and
     * showDetails is 0 or null.
     */
    private IDepartmentBarReportService departmentBarReportService;
    /**
     * Bar chart data grouped by direction; buildCharts uses it when the direction is 0 with
     * showDetails 0 or null, and whenever showDetails is 1 or 2.
     */
    private IDirectionBarReportService directionBarReportService;

    /**
     * Property key whose values form the busy array string; an empty result is replaced by "-1"
     * before it is stored on the request.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Builds the paged grid response. A request length of zero switches to executive mode: the
     * length becomes Integer.MAX_VALUE and the method returns right after counts and grand totals,
     * with no rows, headers, visibility or charts. Otherwise it renders departments from
     * request.getStart() up to endIndex, gives each a sorted detail table, then sets visibility,
     * actions, charts and localized date labels. Grand totals and record counts cover every
     * department that passed the value filters, not just the rendered page.
     */
    @Override
    public ReportResponse getDepartmentCallList(CallListReportRequest request, User user, boolean isExport) {
        ReportResponse result = new ReportResponse();
        ArrayList<Object> details = new ArrayList<>();

        // Remembered here because the length is overwritten next, so the length alone can no
        // longer tell an executive request apart afterwards.
        boolean isExecutive = false;

        // Only an exact zero triggers executive mode; any positive length keeps normal paging.
        if(request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }
        // The property values are joined with commas, for example values 17 and 21 become "17,21".
        // When the join is empty the string falls back to "-1", so busyArrayStr on the request is
        // never empty.
        String busyArray = String.join(",", this.propertiesService.getValuesByKey(PKEY));
        if(StringUtils.isEmpty(busyArray))
            busyArray = "-1";
        request.setBusyArrayStr(busyArray);

        // Counters for the grand-total row. Each one is filled in the totals loop from the first
        // row of every filtered department group, so departments removed by value filters do not
        // count.
        Long totalCallCount =0L, totalCallLeg=0L, totalAnswered=0L,totalUnanswered=0L,totalUserUnanswered=0L,totalShortDurationCount=0L,totalBusyCount=0L,totalFaultCount=0L;
        // Summed with the department-level answer-10 values and later passed as a long to the
        // duration formatter for the grand-total row.
        Double totalAnswer10Call=0D;
        // totalDuration feeds three grand-total cells: total duration, average per answered leg
        // and average per person; the personnel sum is the divisor of the last one.
        Long totalDuration=0L, uniquePersonnelCountByDepartment= 0L;
        Double totalCost=0D;
        // Holds a sum of each department's average unanswered duration, not a recomputed average,
        // and is printed as a duration in the grand-total row.
        Double totalAvgUnansweredDuration= 0D;

        // One bundle, chosen by the user's locale, supplies the header labels, the direction names
        // in detail rows, the "Other" labels and the report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The flag is read from the where clause built for this request; it is passed to the call
        // table update and later hides column 1. It must be non-null, because it is unboxed in a
        // plain if further down.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

        // Overwrites the first label of the shared header template with the localized department
        // label before the template is localized, so column 0 reads as the department column for
        // this report.
        Constants.Headers.CALL_DIRECTION_DISTRIBUTION_HEADERS.set(0, bundle.getString("department"));
        // Header names depend on the duration type, so the same column index can carry a different
        // label per request while keeping its position.
        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(
                Constants.Headers.CALL_DIRECTION_DISTRIBUTION_HEADERS, bundle, request.getDurationType());
        // The header list is replaced by the closed version; every later index-based step
        // (visibility keys, headers 1, 21, 22, 23, chart titles) uses this final list.
        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-call-direction-department");

        // Either the user's saved visibility or a rebuilt default; in both cases its keys are the
        // column indexes as strings.
        JSONObject columnVisibility;
        try{
            // Any exception while loading the saved visibility, including a missing entry, sends
            // control to the default-visibility branch below.
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "grid-call-direction-department");
            // A saved object whose size differs from the header count is treated as stale:
            // throwing here reuses the catch block, so a changed header set falls back to defaults
            // instead of showing misaligned flags.
            if (columnVisibility.length() != headers.size()){
                throw new Exception();
            }
        }catch(Exception e){
            // Default visibility for the current header count, after which the loop hides the more
            // detailed columns.
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
            for(int i=0; i< headers.size(); i++){
                // A column is hidden by default when its header contains "%" or contains one of
                // six localized labels. Matching is by substring, so a header that merely includes
                // one of those labels is hidden too. For example, a header "Busy_count %" in any
                // locale contains "%" and is hidden.
                if(headers.get(i).contains("%") ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Unique_personnel_count")) ||
                        headers.get(i).contains(bundle.getString("Avg_duration_personnel")))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }

        // Boolean.FALSE.equals on the autoboxed result is true only when the login type is not
        // "vcr" in any letter case; only then does the call table update run.
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            // Runs before the repository query, with the final header list and visibility object,
            // so whatever it updates is in place when the grid rows are read.
            this.updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }



        // Called on the request right before the query, so any change it makes to the length
        // reaches the repository.
        ReportHelper.setLengthWithTopParameter(request);
        // Each returned row stands for one department and one call direction; the department
        // totals are repeated on its rows and read from the first row of each group below.
        List<CallDirectionEntity> callDirectionEntities = this.callDirectionDepartmentRepository.getDepartmentCallList(request);

        // Groups rows by department name. groupingBy rejects null keys, so every row must carry a
        // non-null entity name. The resulting map has no defined order; the sort below is what
        // fixes the row order.
        Map<Object, List<CallDirectionEntity>> entityListGrouped =
                callDirectionEntities.stream().collect(Collectors.groupingBy(w -> (w.getEntityName())));
        Set<Map.Entry<Object, List<CallDirectionEntity>>> entries = entityListGrouped.entrySet();

        // Compares two department groups by the column chosen in request.getOrderColumnIndex(),
        // reading department totals from the first row of each group. Column 0 compares names;
        // every other index compares a numeric total converted to Double.
        Comparator<Map.Entry<Object, List<CallDirectionEntity>>> valueComparator = (e1, e2) -> {
            Double v1, v2;

            if(request.getOrderColumnIndex() == 0) {
                // Names are compared with a Turkish collator, so letters such as "Ç" sort between
                // "C" and "D" rather than after "Z" as plain string comparison would place them.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(),e2.getKey().toString());
            }
            else{
                if(request.getOrderColumnIndex()==1){
                    // Column 1 casts the total call count straight to double; the other numeric
                    // columns go through toString and Double.valueOf, which turns any boxed
                    // numeric type into a comparable Double.
                    v1 = (double) e1.getValue().get(0).getTotalCallCount();
                    v2 = (double) e2.getValue().get(0).getTotalCallCount();
                }else if(request.getOrderColumnIndex()==2){
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalLegCount().toString());
                    v2 =Double.valueOf( e2.getValue().get(0).getTotalLegCount().toString());
                }else if(request.getOrderColumnIndex()==3){
                    v1 =Double.valueOf( e1.getValue().get(0).getTotalAnsweredCall().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalAnsweredCall().toString());
                }else if(request.getOrderColumnIndex()==4){
                    v1 =Double.valueOf(e1.getValue().get(0).getSumAnsweredRatio().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getSumAnsweredRatio().toString());
                }else if(request.getOrderColumnIndex()==5){
                    v1 =Double.valueOf(e1.getValue().get(0).getSumAnswer10CallSum().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getSumAnswer10CallSum().toString());
                }else if(request.getOrderColumnIndex()==6){
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalUnansweredCall().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalUnansweredCall().toString());
                }else if(request.getOrderColumnIndex()==7){
                    v1 =Double.valueOf(e1.getValue().get(0).getSumMissedCallRatio().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getSumMissedCallRatio().toString());
                } else if(request.getOrderColumnIndex()==8){
                    v1 = Double.valueOf(e1.getValue().get(0).getTotalUserUnansweredCall().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getTotalUserUnansweredCall().toString());
                }else if(request.getOrderColumnIndex()==9){
                    v1 =Double.valueOf(e1.getValue().get(0).getSumUserMissedCallRatio().toString());
                    v2 =Double.valueOf( e2.getValue().get(0).getSumUserMissedCallRatio().toString());
                }else if(request.getOrderColumnIndex()==10){
                    v1 =Double.valueOf( e1.getValue().get(0).getTotalAvgUnansweredDuration().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalAvgUnansweredDuration().toString());
                } else if(request.getOrderColumnIndex()==11){
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalShortDurationCount().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalShortDurationCount().toString());
                }else if(request.getOrderColumnIndex()==12){
                    v1 = Double.valueOf(e1.getValue().get(0).getSumShortDurationRatio().toString());
                    v2 =Double.valueOf( e2.getValue().get(0).getSumShortDurationRatio().toString());
                }else if(request.getOrderColumnIndex()==13){
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalBusyCount().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalBusyCount().toString());
                }else if(request.getOrderColumnIndex()==14){
                    v1 =Double.valueOf(e1.getValue().get(0).getSumBusyRatio().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getSumBusyRatio().toString());
                } else if(request.getOrderColumnIndex()==15){
                    v1 = Double.valueOf(e1.getValue().get(0).getTotalFaultCount().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getTotalFaultCount().toString());
                }else if(request.getOrderColumnIndex()==16){
                    v1 =Double.valueOf(e1.getValue().get(0).getSumFaultRatio().toString());
                    v2 =Double.valueOf( e2.getValue().get(0).getSumFaultRatio().toString());
                } else if (request.getOrderColumnIndex()==17) {
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalDuration().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalDuration().toString());
                }else if(request.getOrderColumnIndex()==18){
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalAvgDuration().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalAvgDuration().toString());
                } else if(request.getOrderColumnIndex()==19){
                    v1 =Double.valueOf( e1.getValue().get(0).getUniquePersonnelCountByDepartment().toString());
                    v2 =Double.valueOf( e2.getValue().get(0).getUniquePersonnelCountByDepartment().toString());
                }else if(request.getOrderColumnIndex()==20) {
                    // Column 20 is computed rather than stored: total duration divided by unique
                    // personnel. For example 7200 and 4 give 1800.0. Because the division is in
                    // double, a zero personnel count yields Infinity or NaN instead of an
                    // exception.
                    v1 = (double) e1.getValue().get(0).getTotalDuration() / e1.getValue().get(0).getUniquePersonnelCountByDepartment();
                    v2 = (double) e2.getValue().get(0).getTotalDuration() / e2.getValue().get(0).getUniquePersonnelCountByDepartment();
                }else if(request.getOrderColumnIndex()==21){
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalCost().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalCost().toString());
                }else {
                    // Index 22, and any index not matched above, sorts by the department's total
                    // average cost.
                    v1 =Double.valueOf(e1.getValue().get(0).getTotalAvgCost().toString());
                    v2 =Double.valueOf(e2.getValue().get(0).getTotalAvgCost().toString());
                }
            }
            // Double.compareTo gives a total order in which NaN is greater than every other value,
            // so groups with an undefined value end up last in ascending order.
            return v1.compareTo(v2);
        };
        // Copied into an ArrayList because the filters remove entries through an iterator and
        // Collections.sort needs a mutable list.
        List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries = new ArrayList<>(entries);
        // Filtering runs before sorting and before the totals loop, so departments outside a
        // filter's range vanish from the page, the grand totals and the record counts alike.
        listOfEntries = applyValueFilters(request,listOfEntries);
        // Only the exact lowercase "desc" reverses the group order; orderDetails uses
        // equalsIgnoreCase, so "DESC" sorts groups ascending but detail rows descending.
        if(Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc"))
            Collections.sort(listOfEntries, valueComparator.reversed());
        else
            Collections.sort(listOfEntries, valueComparator);

        // LinkedHashMap keeps insertion order, which carries the sorted order of the groups into
        // the entry array used for paging.
        LinkedHashMap<Object, List<CallDirectionEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());

        for(Map.Entry<Object, List<CallDirectionEntity>> entry : listOfEntries){
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        // Entries are held in a raw list and cast back on each use. They are live entries of
        // sortedByValue, so setValue on one of them later replaces that department's list in the
        // map.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;

        // Clamps the page end to the number of groups. With 45 groups, start 40 and length 10 the
        // end is 45; with start 10 and length 10 it is 20.
        if((request.getStart() + request.getLength()) > valuesAsArray.size()){
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Walks every filtered group, not just the page, so the grand-total row reflects the whole
        // result set.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalCallCount = totalCallCount + ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCallCount() ;
            totalCallLeg = totalCallLeg + ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalLegCount();
            totalAnswered = totalAnswered +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAnsweredCall());
            totalUnanswered = totalUnanswered +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUnansweredCall());
            totalUserUnanswered = totalUserUnanswered +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUserUnansweredCall());
            totalShortDurationCount = totalShortDurationCount +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalShortDurationCount());
            totalBusyCount = totalBusyCount +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalBusyCount());
            totalFaultCount = totalFaultCount +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalFaultCount());
            // The answer-10 total is a Double; it is converted to long only when formatted, so
            // fractional parts are dropped at that point.
            totalAnswer10Call = totalAnswer10Call +( ((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnswer10CallSum());
            // Summed raw durations; for example departments with 1200 and 2400 give 3600, later
            // split per answered leg and per person.
            totalDuration = totalDuration +( ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration());
            // Summed per department, so a person counted under two departments counts twice in
            // this total.
            uniquePersonnelCountByDepartment = uniquePersonnelCountByDepartment +( ((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByDepartment());
            // Total cost is later divided by total legs for the average cost cell; for example
            // 250.0 over 100 legs gives 2.5 before rounding to the requested digits.
            totalCost = totalCost + ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCost();
            // Each department's average is narrowed to float before being added, and the sum is
            // printed as a single duration.
            totalAvgUnansweredDuration = totalAvgUnansweredDuration + ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgUnansweredDuration().floatValue();
        }


        // Grand-total row in column order 0 to 23, ending with an empty cell for the action
        // column. Percentages use total legs as divisor: 30 answered of 120 legs gives 25 before
        // formatting. Average duration divides by answered legs, legs minus unanswered: 3600 over
        // 120 minus 20 gives 36. Each division is guarded by a zero check that prints "0". The
        // call count cell prints "0" when internal calls are shown.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total") ,
                request.isShowInternalCalls() ? "0" : totalCallCount.toString(),
                totalCallLeg.toString(), totalAnswered.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float)totalAnswered/totalCallLeg * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(totalAnswer10Call.longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                totalUnanswered.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float)totalUnanswered/totalCallLeg * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalUserUnanswered.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float)totalUserUnanswered/totalCallLeg * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(totalAvgUnansweredDuration.longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                totalShortDurationCount.toString(),
                totalCallLeg == 0 ? "0" :Formatter.formatFloatingPointPercentage(Float.toString((float) totalShortDurationCount/totalCallLeg * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalBusyCount.toString(),
                totalCallLeg == 0 ? "0" :Formatter.formatFloatingPointPercentage(Float.toString((float)totalBusyCount/totalCallLeg * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalFaultCount.toString(),
                totalCallLeg == 0 ? "0" :Formatter.formatFloatingPointPercentage(Float.toString((float) totalFaultCount/totalCallLeg * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports((long) totalDuration.floatValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()),
                (totalCallLeg - totalUnanswered) == 0 ? "0" : DateTimeUtility.setDurationOfReports((long)(float)(totalDuration / (totalCallLeg-(double) totalUnanswered)),request.getDurationType(), request.getDigitsAfterFloatPoint()),
                uniquePersonnelCountByDepartment.toString(),
                (uniquePersonnelCountByDepartment == 0) ? "0" : DateTimeUtility.setDurationOfReports((long)(float)(totalDuration / (double)uniquePersonnelCountByDepartment),request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()), totalCallLeg == 0 ? "0" : Formatter.formatFloatingPoint(Double.toString(totalCost/totalCallLeg),request.getDigitsAfterFloatPoint()),
                ""));

        // The group count, converted to Long and passed with the top parameter, gives both the
        // filtered and the total record count.
        Long counts = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(counts);
        result.setRecordsTotal(counts);
        // Grand totals are sent only when no top limit is set; with a top value the totals slot is
        // null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Executive requests stop here, with counts and possibly totals but no rows, headers,
        // visibility or charts.
        if (isExecutive) return result;

        // One entry per rendered department, holding its name and id; both action routes share
        // this list.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ActionRouteDetail> action = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Renders only the page slice from start to endIndex; indexes outside the list are
        // prevented by the clamp above.
        for(int i=request.getStart();i<endIndex;i++){
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();
            // The department name from the grouping key. toString never returns null for a present
            // key, so this cell holds the name.
            entity.add(Objects.nonNull(call.getKey().toString()) ? call.getKey().toString() : "-");
            // When internal calls are shown, the call count cell is forced to "0" and column 1 is
            // hidden further down.
            if (!request.isShowInternalCalls()) {
                entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCallCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCallCount().toString() : "0");
            }else{
                entity.add("0");
            }
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalLegCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalLegCount().toString() : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAnsweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAnsweredCall().toString() : "0");
            // Ratios are stored as fractions and multiplied by 100 here, so 0.375 is printed as
            // about 37.5 followed by "%".
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUnansweredCall().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUserUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUserUnansweredCall().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalShortDurationCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalShortDurationCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalBusyCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalBusyCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalFaultCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalFaultCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // Raw total duration formatted for the request's duration type; the null check puts
            // "0" in the cell instead of calling the formatter.
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration()) ?  DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration(),request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByDepartment()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByDepartment().toString() : "0");
            // Average duration per person uses long division on the two totals, so 1000 and 3 give
            // 333 and the remainder is dropped. A zero personnel count prints "0".
            entity.add((((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByDepartment() != 0 ? DateTimeUtility.setDurationOfReports(((((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration()) / ((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByDepartment()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

            // The last cell is an icon link; the chart action targets this column through the
            // order column fetched for index 23.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            data.add(entity);

            // Action payload per rendered row: "text" is the department name or "-", "value" is
            // its id as text. The id must be non-null, since toString is called on it.
            Map<String, Object> department = new HashMap<>();
            department.put("text", Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getEntityName()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getEntityName() : "-");
            department.put("value", ((List<CallDirectionEntity>) call.getValue()).get(0).getEntityId().toString());
            Map<String, Object> mainRowAction = new HashMap<>();
            mainRowAction.put("department", department);
            actionValues.add(mainRowAction);

            // Detail table of one department: one row per call direction, each with the same
            // column count as the main row so columns line up.
            ArrayList<ArrayList<String>> entityDetail = new ArrayList<>();
            // Sorts this department's rows by the same column and direction as the main grid, then
            // writes the result back into the map entry, so later reads of call.getValue() see the
            // sorted list.
            List<CallDirectionEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());
            call.setValue(callEntity);
            for(int j=0; j < callEntity.size(); j++) {
                ArrayList<String> detail = new ArrayList<>();
                // A row without a call direction gets a null label cell, and the rest of the row
                // is still built.
                if (Objects.isNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCallDirection())) {
                    detail.add(null);
                } else if (request.getShowDetails() == 2) {
                    String[] callDirection = ((List<CallDirectionEntity>) call.getValue()).get(j).getCallDirection().split(" ");
                    switch (callDirection[0].trim()) {
                        case "0": detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue())); break;
                        case "1": detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue())); break;
                        case "2": detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue())); break;
                        case "3": detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue())); break;
                        case "4": detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue())); break;
                        case "5": detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue())); break;
                        case "6": detail.add(bundle.getString("Outgoing_Internal")); break;
                        case "7": detail.add(bundle.getString("Incoming_Internal")); break;
                        // Any other code becomes "Other (n)". n is the distinct entity count minus
                        // row minus 1, or minus 4 when row is null: 12 distinct entities with row
                        // 6 gives "Other (7)".
                        default: detail.add(bundle.getString("Other") + " ("
                                + (((List<CallDirectionEntity>) call.getValue()).get(j).getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow()-1 : 4)) + ")"); break;
                    }
                } else {
                    // Outside showDetails 2 the direction string is used whole as a bundle key, so
                    // each value must exist in the bundle or getString throws
                    // MissingResourceException.
                    detail.add(bundle.getString(((List<CallDirectionEntity>) call.getValue()).get(j).getCallDirection()));
                }
                // The call count cell is "0" whenever internal calls are shown or a percentage
                // mode other than 1 is set; only mode 1 adds a share, and with no mode the raw
                // count is shown.
                if (request.isShowInternalCalls() || Objects.nonNull(request.getShowPercentages())) {
                    if (request.isShowInternalCalls() || request.getShowPercentages() != 1) {
                        detail.add("0");
                    } else {
                        // Share of this direction in the department's call count: 40 of 160 prints
                        // "40" followed by about 25% in parentheses. The guard checks the leg
                        // total for zero, and a null count also prints "0".
                        detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalLegCount() != 0 ?
                                ((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                                + ")" : "0");
                    }
                } else {
                    // Without a percentage mode the raw call count is printed, or "0" when it is
                    // null.
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount()) ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount().toString() : "0");
                }

                // Percentage mode 1: each count column shows the value followed by its share of
                // the department total for that column, and ratio columns show the stored ratio
                // times 100.
                if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
                    // Leg share, for example 15 of 60 legs prints "15" followed by about 25% in
                    // parentheses; a null count or zero department total prints "0".
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalLegCount() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalLegCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalAnsweredCall() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalAnsweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum()) ?
                            DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUnansweredCall() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUnansweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUserUnansweredCall() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUserUnansweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration()) ?
                            DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalShortDurationCount() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalShortDurationCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalBusyCount() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalBusyCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalFaultCount() != 0 ?
                            ((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalFaultCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%")
                            + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    // Duration share: the formatted duration followed by its part of the
                    // department's total duration, for example 900 of 3600 gives 25% before
                    // formatting.
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalDuration() != 0 ?
                            DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) + " (" + Formatter.formatFloatingPointPercentage(Float.toString((((float)((List<CallDirectionEntity>) call.getValue()).get(j).getDuration()/((List<CallDirectionEntity>) call.getValue()).get(j).getTotalDuration())) * 100),request.getDigitsAfterFloatPoint()).concat("%")+")"
                            : "0");
                    detail.add( Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    // Unique personnel for this direction, or "0" when null; this column has no
                    // percentage even in mode 1.
                    detail.add(((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount() != null ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount().toString() : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    // Empty cell in the action column keeps detail rows the same width as the main
                    // row.
                    detail.add("");
                } else {
                    // Plain mode: same columns as mode 1, but counts are printed without a share,
                    // with "0" for null values.
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount().toString() : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum()) ?
                            DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration()) ?
                            DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration()) ?  DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add( Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount().toString() : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    // Empty cell for the action column, as in the percentage branch.
                    detail.add("");
                }
                entityDetail.add(detail);
            }

            // The table is passed on before being added to details, so changes the utility makes
            // to it are kept in the response.
            this.callDirectionReportUtility.fillEmptyCallDirection(request, bundle, entityDetail, false);
            // One detail table per rendered department, in the same order as the data rows, so row
            // i and detail i belong together.
            details.add(entityDetail);
        }
        // Showing internal calls hides the call count column. For the "vcr" login type its header
        // also becomes "-", which forces visibility false in the loop below whatever the saved
        // flag says.
        if(request.isShowInternalCalls()){
            columnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        // Hides column 1 through the where-clause flag as well, even when internal calls are off.
        if(isCallCountHide) columnVisibility.put("1", false);

        // Columns 21 and 22 stay visible only for direction 1 with internal calls off; in every
        // other case they are hidden, and for "vcr" logins their headers are replaced by "-".
        if(!(request.getDirection() == 1) || request.isShowInternalCalls()) {
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }
        // Column 23, the chart icon column, is hidden when internal calls are shown or the
        // direction is 0, matching the cases in which no chart action is added below.
        if(request.isShowInternalCalls() || request.getDirection()  == 0){
            columnVisibility.put("23", false);
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
        }

        // One flag per header, built in header order. A "-" header is hidden outright; any other
        // header reads its flag from the JSON key of its index, so every such index must have a
        // key or get throws.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for( int i = 0; i < headers.size(); i++){
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }else{
                // Boolean.parseBoolean on the value's text gives true only for "true" in any
                // letter case; any other stored value hides the column.
                visibility.add(Boolean.parseBoolean(columnVisibility.get( "" + i).toString()));
            }
        }

        // Row click action: redirect to this same report with the department values, using the
        // user's order column for index 0.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-call-direction-department");
        routeDetail.setColumn(this.reportOptionsService.getOrderColumn(user, "grid-call-direction-department", 0));
        routeDetail.setValues(actionValues);
        ActionRouteDetail actionChart = new ActionRouteDetail();

        // The chart action exists only for directions 1 and 2 with internal calls off, and it
        // points at index 23, the icon column.
        if((request.getDirection()  == 1 || request.getDirection() == 2) && !request.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(this.reportOptionsService.getOrderColumn(user, "grid-call-direction-department", 23));

            // Direction 1 opens the outgoing department dashboard, direction 2 the incoming one.
            if (request.getDirection() == 1)
                actionChart.setTarget("dashboard-outgoing-department");
            else
                actionChart.setTarget("dashboard-incoming-department");
            actionChart.setValues(actionValues);
            action.add(actionChart);
        }

        // Added after the chart action, so when both exist the chart action is first in the list.
        action.add(routeDetail);

        // Charts are built from the final headers, whose entries supply the chart titles.
        Map<String, Object> charts = buildCharts(request, user, headers, isExport);

        // When no data rows were rendered or no charts were built, the chart slot gets an empty
        // list instead of the map.
        result.setChart(!CollectionUtils.isEmpty(data) && !charts.isEmpty() ? charts : new ArrayList<>());
        result.setReportTitle(bundle.getString("Call_Direction_Department_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(action);
        result.setDraw(0);
        result.setReportId("grid-call-direction-department");
        // The department name column on the left and the icon column on the right stay fixed while
        // the grid scrolls.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);

        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Detail tables are sent unless row is exactly zero; a null row counts as sending them.
        if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(details));
        }
        // The start date is followed by " | " so the client can show start and end dates side by
        // side.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))+" | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }
    /**
     * Builds a two-slice pie, "External" from the first row and "Internal" from the second, so the
     * list must hold at least two rows when the graph is enabled. The metric follows the order
     * column. When the user's graph flag is not 1, the map holds an empty list under "data_chart".
     */
    private Map<String, Object> getPieChartInternal(CallListReportRequest request, ResourceBundle bundle, List<CallDirectionEntity> e, User user){
        ArrayList<Object> internalPie = new ArrayList<>();
        Integer showGraph =  user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1){
            // Count and ratio columns share a metric: 3 and 4 use answered calls, 6 and 7
            // unanswered calls, and so on. Columns 19 and 20 use cost; column 0, 2, 5, 10, 21, 22
            // and any other index fall to leg count.
            switch (request.getOrderColumnIndex()) {
                case 1:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getCallCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getCallCount())));
                    break;
                case 3:
                case 4:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getAnsweredCall())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getAnsweredCall())));
                    break;
                case 6:
                case 7:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getUnansweredCall())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getUnansweredCall())));
                    break;
                case 8:
                case 9:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getUserUnansweredCall())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getUserUnansweredCall())));
                    break;
                case 11:
                case 12:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getShortDurationCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getShortDurationCount())));
                    break;
                case 13:
                case 14:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getBusyCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getBusyCount())));
                    break;
                case 15:
                case 16:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getFaultCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getFaultCount())));
                    break;
                case 17:
                case 18:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getDuration())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getDuration())));
                    break;
                case 19:
                case 20:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getCost())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getCost())));
                    break;
                default:
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("External"), e.get(0).getLegCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(
                            bundle.getString("Internal"), e.get(1).getLegCount())));
            }
        }
        // The slices are wrapped under "data_chart", the key the other pie helpers use too.
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", internalPie);

        return pieChart;
    }
    /**
     * Personnel pie per department. The rows are sorted in place, largest personnel count first.
     * The top five become slices and the rest are added into one "Other" slice. For counts 10, 8,
     * 6, 5, 4, 3, 2 the slices are the first five plus "Other" with 5. With the graph flag off the
     * list stays empty.
     */
    private Map<String, Object> getPersonnelPieChart(List<CallDirectionEntity> e, User user){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> companyPieData = new ArrayList<>();
        Integer showGraph =  user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            // The caller's list is reordered in place; Comparator.comparing needs a non-null
            // personnel count on every row.
            e.sort(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCountByDepartment).reversed());
            int otherCount = 0;
            for(int i = 0; i < e.size(); i++){
                CallDirectionEntity entity = e.get(i);
                if(i<5) {
                    companyPieData.add(new ArrayList<Serializable>(Arrays.asList(
                            entity.getEntityName(), entity.getUniquePersonnelCountByDepartment())));
                }else{
                    // The remaining counts are summed as long and cast to int after each addition.
                    otherCount = (int) (otherCount + entity.getUniquePersonnelCountByDepartment());
                }
            }
            // "Other" is added only for a positive sum, so five or fewer departments produce no
            // extra slice.
            if(otherCount > 0){
                companyPieData.add(new ArrayList<Serializable>(Arrays.asList(
                        bundle.getString("Other"), otherCount)));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);

        return pieChart;
    }
    /**
     * Personnel pie by direction: one slice per row, labelled with the call direction and sized by
     * the company-wide unique personnel count, in the order the repository returned them. With the
     * graph flag off the list stays empty.
     */
    private Map<String, Object> getPersonnelPieChartDirection(List<CallDirectionEntity> e, User user){
        ArrayList<Object> companyPieData = new ArrayList<>();
        Integer showGraph =  user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            for(CallDirectionEntity entity: e){
                companyPieData.add(new ArrayList<Serializable>(Arrays.asList(entity.getCallDirection(), entity.getUniquePersonnelCountByCompany())));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);

        return pieChart;
    }
    /**
     * Builds bar and pie chart data for the grid. Export requests and users whose graph flag is
     * not 1 get an empty map. Otherwise the order column selects the metric, direction and
     * showDetails select the bar data service, and the order column with the direction selects the
     * pie. The result holds "pieChart", "barChart" and "report_title".
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        String title = null;
        Integer showGraph =  user.getShowGraph();
        if(!isExport) {
            if (Objects.nonNull(showGraph) && showGraph == 1) {
                BarReportResponse barReportResponse = null;
                // Columns sharing a metric share a case: 3 and 4, 6 and 7, and so on. Column 1 and
                // the default case use their own count methods, and the title is the header of
                // that metric's count column.
                switch (request.getOrderColumnIndex()) {
                    case 1:
                        // Direction 0 with showDetails 0 goes to direction data, another direction
                        // with showDetails 0 goes to department data, and showDetails 1 or 2 goes
                        // to direction data. The showDetails value is compared to 0 before the
                        // null check, so the value must be non-null.
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionCallCountData(request, user);
                            title = headers.get(1);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentCallCountData(request, user);
                            title = headers.get(1);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionCallCountData(request, user);
                            title = headers.get(1);
                        }
                        break;
                    case 3:
                    case 4:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionAnsweredCountData(request, user);
                            title = headers.get(3);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentAnsweredCountData(request, user);
                            title = headers.get(3);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionAnsweredCountData(request, user);
                            title = headers.get(3);
                        }
                        break;
                    case 6:
                    case 7:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionUnansweredCountData(request, user);
                            title = headers.get(6);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentUnansweredCountData(request, user);
                            title = headers.get(6);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionUnansweredCountData(request, user);
                            title = headers.get(6);
                        }
                        break;
                    case 8:
                    case 9:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionMissedCountData(request, user);
                            title = headers.get(8);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentMissedCountData(request, user);
                            title = headers.get(8);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionMissedCountData(request, user);
                            title = headers.get(8);
                        }
                        break;
                    case 11:
                    case 12:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                            title = headers.get(11);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentShortAnsweredCountData(request, user);
                            title = headers.get(11);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                            title = headers.get(11);
                        }
                        break;
                    case 13:
                    case 14:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionBusyCountData(request, user);
                            title = headers.get(13);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentBusyCountData(request, user);
                            title = headers.get(13);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionBusyCountData(request, user);
                            title = headers.get(13);
                        }
                        break;
                    case 15:
                    case 16:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionFaultCountData(request, user);
                            title = headers.get(15);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentFaultCountData(request, user);
                            title = headers.get(15);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionFaultCountData(request, user);
                            title = headers.get(15);
                        }
                        break;
                    case 17:
                    case 18:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionDurationData(request, user);
                            title = headers.get(17);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentDurationData(request, user);
                            title = headers.get(17);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionDurationData(request, user);
                            title = headers.get(17);
                        }
                        break;
                    case 19:
                    case 20:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getPersonnelData(request, user);
                            title = headers.get(19);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentPersonnalData(request, user);
                            title = headers.get(19);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getPersonnelData(request, user);
                            title = headers.get(19);
                        }
                        break;
                    case 21:
                    case 22:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionCostData(request, user);
                            title = headers.get(19);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentCostData(request, user);
                            title = headers.get(19);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionCostData(request, user);
                            title = headers.get(19);
                        }
                        break;
                    // Column 0, 2, 5, 10 and any other unmatched index chart leg counts, titled
                    // with header 2.
                    default:
                        if (request.getDirection() == 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.directionBarReportService.getDirectionCountData(request, user);
                            title = headers.get(2);
                        } else if (request.getDirection() != 0 && (request.getShowDetails() == 0 || Objects.isNull(request.getShowDetails()))) {
                            barReportResponse = this.departmentBarReportService.getDepartmentCountData(request, user);
                            title = headers.get(2);
                        } else if (request.getShowDetails() == 2 || request.getShowDetails() == 1) {
                            barReportResponse = this.directionBarReportService.getDirectionCountData(request, user);
                            title = headers.get(2);
                        }
                        break;
                }
                // One of the branches above must have set barReportResponse, because its series
                // are read without a null check.
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    // A series without a name gets "-" as its label; each entry pairs that label
                    // with the combined value of its data.
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(this.reportUtility.cleanAndCombineSeriesValues(entity.getData()));

                    chartList.add(chartEntityValues);
                }

                ArrayList<Object> pieChart = new ArrayList<>();
                // Personnel columns 19 and 20 use a personnel pie: grouped by department when the
                // direction is not 0, grouped by direction when it is 0.
                if ((request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) && !(request.getDirection() == 0)) {
                    List<CallDirectionEntity> personnelEntities = this.callDirectionDepartmentRepository.getPersonnelPieChart(request);
                    Map<String, Object> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                    pieChart.add(pieChartPersonnel);
                } else if ((request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) && request.getDirection() == 0) {
                    List<CallDirectionEntity> personnelEntities = this.directionBarReportRepository.getPersonnelPieChart(request);
                    Map<String, Object> pieChartPersonnel = getPersonnelPieChartDirection(personnelEntities, user);
                    pieChart.add(pieChartPersonnel);
                } else {
                    // For other columns the first pie reuses the label and value pairs built from
                    // the bar series.
                    pieChart.add(CostReportResponse.builder()
                            .chartData(chartList)
                            .build());
                    // A second pie splitting external and internal calls is added only when
                    // internal calls are shown and showDetails is 2, or showDetails is 1 with
                    // direction 0.
                    if (((request.getShowDetails() == 1 && request.getDirection() == 0) || request.getShowDetails() == 2)
                            && request.isShowInternalCalls()) {
                        List<CallDirectionEntity> callDirectionEntities = this.callDirectionDepartmentRepository.getInternalPieChart(request);
                        Map<String, Object> pieChartInternal = getPieChartInternal(request, bundle, callDirectionEntities, user);
                        pieChart.add(pieChartInternal);
                    }
                }
                // The bar response and the title are stored next to the pie list, so the client
                // gets all three together.
                charts.put("pieChart", pieChart);
                charts.put("barChart", barReportResponse);
                charts.put("report_title", title);
            }
        }

        return charts;
    }
    /**
     * Sorts one department's direction rows by the grid's order column: "desc" in any letter case
     * reverses it. Column 0 sorts the entry's own list in place by natural order; other columns
     * return a new sorted list. When orderColumn or orderKey is null, or the column is above 22,
     * the result stays empty, so the caller builds no detail rows for that department.
     */
    private List<CallDirectionEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey){
        List<CallDirectionEntity> result = new ArrayList<>();

        if (Objects.nonNull(orderColumn)) {
            if (Objects.nonNull(orderKey)) {
                switch (orderColumn) {
                    // Natural ordering requires the row type to be comparable; sorting in place
                    // also reorders the list held by the map entry.
                    case 0:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            Collections.sort((List<CallDirectionEntity>) entry.getValue(), Collections.reverseOrder());
                        } else {
                            Collections.sort((List<CallDirectionEntity>) entry.getValue());
                        }

                        result = (List<CallDirectionEntity>) entry.getValue();
                        break;
                    case 1:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            // The stream sorts a copy, leaving the entry's list untouched until
                            // the caller writes the result back. Comparator.comparing needs
                            // non-null values for the chosen field.
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getCallCount).reversed())
                                    .collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getCallCount))
                                    .collect(Collectors.toList());
                        }

                        break;
                    case 2:
                        if(orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount).reversed())
                                    .collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount))
                                    .collect(Collectors.toList());
                        }

                        break;
                    case 3:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall)).collect(Collectors.toList());
                        }
                        break;
                    case 4:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio)).collect(Collectors.toList());
                        }
                        break;
                    case 5:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum)).collect(Collectors.toList());
                        }
                        break;
                    case 6:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall)).collect(Collectors.toList());
                        }
                        break;
                    case 7:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio)).collect(Collectors.toList());
                        }
                        break;
                    case 8:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall)).collect(Collectors.toList());
                        }
                        break;
                    case 9:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio)).collect(Collectors.toList());
                        }
                        break;
                    case 10:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration)).collect(Collectors.toList());
                        }
                        break;
                    case 11:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount)).collect(Collectors.toList());
                        }
                        break;
                    case 12:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio)).collect(Collectors.toList());
                        }
                        break;
                    case 13:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getBusyCount).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getBusyCount)).collect(Collectors.toList());
                        }
                        break;
                    case 14:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio)).collect(Collectors.toList());
                        }
                        break;
                    case 15:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getFaultCount).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getFaultCount)).collect(Collectors.toList());
                        }
                        break;
                    case 16:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio)).collect(Collectors.toList());
                        }
                        break;
                    case 17:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getTotalDuration).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getTotalDuration)).collect(Collectors.toList());
                        }
                        break;
                    case 18:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getTotalAvgDuration).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getTotalAvgDuration)).collect(Collectors.toList());
                        }
                        break;
                    case 19:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCount).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCount)).collect(Collectors.toList());
                        }
                        break;
                    case 20:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAvgDurationPerPersonnel).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAvgDurationPerPersonnel)).collect(Collectors.toList());
                        }
                        break;
                    case 21:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getCost).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getCost)).collect(Collectors.toList());
                        }
                        break;
                    case 22:
                        if (orderKey.equalsIgnoreCase("desc")) {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAverageCost).reversed()).collect(Collectors.toList());
                        } else {
                            result = ((List<CallDirectionEntity>) entry.getValue()).stream()
                                    .sorted(Comparator.comparing(CallDirectionEntity::getAverageCost)).collect(Collectors.toList());
                        }
                        break;
                    // Unmatched columns leave result as the empty list created at the start.
                    default:
                        break;
                }
            }
        }
        // Move the "DIGER" (other) group to the end of the list
        for(int i=0; i<result.size(); i++) {
            // The name must match exactly and be non-null on every row. Appending before removing
            // keeps the list size, so the loop's bound does not change while it runs.
            if(result.get(i).getEntityName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }
    /**
     * Removes department groups whose value in a filtered column lies outside the filter's min and
     * max, both inclusive. Filters apply one after another, so a group must pass all of them. Ids
     * 1 to 22 follow the grid columns, unknown ids are ignored, and a null filter list returns the
     * list unchanged. Removal goes through the iterator, so the caller's list shrinks in place.
     */
    private List<Map.Entry<Object, List<CallDirectionEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries){
        if(request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Id 1 parses bounds as long and all others as int. A bound that is not a whole
                // number makes the parse throw NumberFormatException, which is not caught here.
                if (request.getValueFilters().get(i).getId() == 1) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalCallCount() > Long.parseLong(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCallCount() < Long.parseLong(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalLegCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalLegCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAnsweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAnsweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Ratio filters compare the ratio times 100 with percent bounds: a ratio
                        // of 0.42 gives 42, so a filter from 50 to 100 removes that department.
                        if ((tmp.getValue().get(0).getSumAnsweredRatio() * 100) > Integer.parseInt(request.getValueFilters().get(i).getMax()) || (tmp.getValue().get(0).getSumAnsweredRatio() * 100) < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumAnswer10CallSum() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumAnswer10CallSum() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumMissedCallRatio() * 100) > Integer.parseInt(request.getValueFilters().get(i).getMax()) || (tmp.getValue().get(0).getSumMissedCallRatio() * 100) < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalUserUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalUserUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumUserMissedCallRatio() * 100) > Integer.parseInt(request.getValueFilters().get(i).getMax()) || (tmp.getValue().get(0).getSumUserMissedCallRatio() * 100) < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgUnansweredDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgUnansweredDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalShortDurationCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalShortDurationCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumShortDurationRatio() * 100) > Integer.parseInt(request.getValueFilters().get(i).getMax()) || (tmp.getValue().get(0).getSumShortDurationRatio() * 100) < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalBusyCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalBusyCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumBusyRatio() * 100) > Integer.parseInt(request.getValueFilters().get(i).getMax()) || (tmp.getValue().get(0).getSumBusyRatio() * 100) < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalFaultCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalFaultCount() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if ((tmp.getValue().get(0).getSumFaultRatio() * 100) > Integer.parseInt(request.getValueFilters().get(i).getMax()) || (tmp.getValue().get(0).getSumFaultRatio() * 100) < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getUniquePersonnelCountByDepartment() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getUniquePersonnelCountByDepartment() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 20) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Id 20 recomputes the average duration per person with long division,
                        // giving 0 for zero personnel: 1000 and 3 give 333, which is then checked
                        // against the bounds.
                        long avgDurationPerPersonnel = tmp.getValue().get(0).getUniquePersonnelCountByDepartment() != 0 ? tmp.getValue().get(0).getTotalDuration() / tmp.getValue().get(0).getUniquePersonnelCountByDepartment() : 0;
                        if (avgDurationPerPersonnel > Integer.parseInt(request.getValueFilters().get(i).getMax()) || avgDurationPerPersonnel < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 21) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Cost filters compare the stored cost against whole-number bounds, so a
                        // cost of 99.5 passes a maximum of 100 but fails a maximum of 99.
                        if (tmp.getValue().get(0).getTotalCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCost() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 22) {
                    for (Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                         it.hasNext(); ) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgCost() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }
            }

        }
        return listOfEntries;
    }


    /**
     * Maps column index to an export cell format code. In percentage mode 1 the count columns that
     * hold value-and-share text get no entry, and only ratio, personnel, cost and duration columns
     * are mapped. Otherwise counts are integers and ratios percentages. Duration columns depend on
     * the duration type: 2 maps to FLOAT, 3 to DURATION_SEC_TO_HH_MM_SS, and any other value or
     * null to INTEGER.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();

        // Mode 1 leaves columns 1, 2, 3, 6, 8, 11, 13, 15 and 17 unmapped because their detail
        // cells mix a value with a percentage in parentheses.
        if(Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
            // Column 19, unique personnel, stays an integer, and 21 and 22, the cost columns, are
            // floats in both modes.
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
            // Duration columns 5, 10, 18 and 20 follow the duration type; column 17 is not among
            // them in this mode.
            if(Objects.nonNull(request.getDurationType())) {
                if (request.getDurationType().equals(2)) {
                    excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
                } else if (request.getDurationType().equals(3)) {
                    excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                } else {
                    excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
                }
            }else{
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else {
            // Without percentage mode every count column is an integer, every ratio column a
            // percentage, and column 17 joins the duration columns.
            excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());
            // Same duration-type mapping as above, with 17 added because its cells hold a plain
            // formatted duration here.
            if(Objects.nonNull(request.getDurationType())) {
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
            }else{
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        }
        return excelFormat;
    }
}
