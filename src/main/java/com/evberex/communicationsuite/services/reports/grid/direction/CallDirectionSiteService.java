/*
 * Builds the per-site call direction grid report. Repository rows are grouped by site name,
 * filtered by numeric ranges, sorted on the requested column and paged, while grand totals are
 * summed over every filtered site. For each site on the page it emits one formatted summary row,
 * one routing value, and nested detail rows per call direction ordered by orderDetails.
 * buildCharts then takes bar data from the site or direction bar service and picks one of three
 * pie builders. Column visibility comes from stored user options or a default, then is narrowed by
 * direction and internal-call flags; getExcelColumnFormat separately maps export columns to cell
 * formats.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionSiteRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionSiteService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators are all injected through the Lombok-generated constructor,
 * one parameter per field below in declaration order. Apart from these collaborators and the
 * constant, the class holds no fields, so each call works only on its request, its user and its
 * locals. The one exception is the shared header constant that getSiteCallList writes at index 0.
 */
@Service
@AllArgsConstructor
public class CallDirectionSiteService implements ICallDirectionSiteService {
    /**
     * Supplies the header list in two passes: first localized names for the request's duration
     * type, then a pass keyed by user id and this report's id.
     */
    private HeaderUtility headerUtility;
    private IPropertiesService propertiesService;
    /**
     * Source of the stored per-user column visibility, of the default visibility used when the
     * stored copy is absent or the wrong size, and of the order columns attached to the routing
     * actions.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Its daily call table update runs before the site query for every login type except vcr, and
     * it receives the same header list and visibility object the report keeps changing.
     */
    private IUpdateCallTablesService updateCallTablesService;
    private CallDirectionReportUtility callDirectionReportUtility;
    private ReportUtility reportUtility;
    /**
     * Delivers the grouped site rows for the grid, the site-level personnel pie rows and the rows
     * of the internal/external pie.
     */
    private ICallDirectionSiteRepository callDirectionSiteRepository;
    /**
     * Used only for the personnel pie when the request direction is 0; every other chart path goes
     * through the two bar services.
     */
    private IDirectionBarReportRepository directionBarReportRepository;
    /**
     * Site-level bar chart data, chosen in buildCharts when direction is not 0 and no details are
     * requested.
     */
    private ISiteBarReportService siteBarReportService;
    /**
     * Direction-level bar chart data, chosen when direction is 0 or when showDetails is 1 or 2.
     */
    private IDirectionBarReportService directionBarReportService;

    /**
     * Property key of the busy cause codes.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * @param request {@link CallListReportRequest}
     * @param user    {@link User}
     * @return {@link ReportResponse}
     */
    @Override
    public ReportResponse getSiteCallList(CallListReportRequest request, User user, boolean isExport) {
        // Builds the response in a fixed order: resolve headers and visibility, optionally refresh
        // call tables, query and group rows, filter, sort, sum totals and set counts, then, unless
        // this is an executive call, format the page, adjust visibility, attach actions and
        // charts. The request is changed along the way (its length, the busy code string, and
        // whatever ReportHelper sets), and callers see those changes afterwards. isExport is only
        // passed on to buildCharts, where a true value stops any chart from being built.
        ReportResponse result = new ReportResponse();
        ArrayList<Object> details = new ArrayList<>();
        boolean isExecutive = false;
        // A length of 0 marks an executive call. The length is widened to Integer.MAX_VALUE so
        // every filtered site falls inside the page window, and the flag later makes the method
        // return right after counts and grand totals are set, with no rows, headers, visibility or
        // charts in the response.
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }
        // The busy cause codes stored in settings are joined with commas, so stored values 17 and
        // 21 become "17,21". With nothing stored the joined string is empty and is replaced by
        // "-1", so the request always carries a non-empty list to the repository.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if (StringUtils.isEmpty(busyArray)) {
            busyArray = "-1";
        }
        request.setBusyArrayStr(busyArray);
        // Running totals for the grand-total row. They are summed over every site left after value
        // filtering, not only the sites on the current page, so the totals row stays identical
        // from page to page.
        Long totalCallCount = 0L;
        Long totalCallLeg = 0L;
        Long totalAnswered = 0L;
        Long totalUnanswered = 0L;
        Long totalUserUnanswered = 0L;
        Long totalShortDurationCount = 0L;
        Long totalBusyCount = 0L;
        Long totalFaultCount = 0L;
        Double totalAnswer10Call = 0D;
        Long totalDuration = 0L;
        Double totalCost = 0D;
        Long uniquePersonnelCountBySite = 0L;
        Double totalAvgUnansweredDuration = 0D;

        // Every label below is looked up in this bundle. ResourceBundle.getString throws
        // MissingResourceException for an absent key, so a direction code, header label or report
        // title without a translation fails the whole request instead of printing a blank cell.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Read once and used twice: it is handed to the call table update and, near the end,
        // forces the call count column hidden when set.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        // Index 0 of the shared static header list is overwritten with the localized site label
        // before names are prepared, so the first column reads as the site in the user's language.
        // The write stays in that shared list, so any later reader of the constant sees the label
        // of the last locale that ran this report.
        Constants.Headers.CALL_DIRECTION_DISTRIBUTION_HEADERS.set(0, bundle.getString("site"));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CALL_DIRECTION_DISTRIBUTION_HEADERS,
                bundle, request.getDurationType());

        // The second pass uses the report id "grid-call-direction-site", the same id used for
        // visibility, order columns, routing targets and the response's report id. Changing it in
        // one place but not the others would split those stored settings across two ids.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-call-direction-site");

        // Stored visibility is kept only if it has exactly one entry per header. A failed lookup
        // or a size mismatch, for example 20 stored entries against 24 headers, lands in the catch
        // block, which rebuilds the default; the bare throw exists only to send the mismatch down
        // that path.
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-call-direction-site");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // In the rebuilt default, every percentage column (any header containing "%") and the
            // user unanswered, short duration, busy, fault, unique personnel and average per
            // personnel columns start hidden. Matching is by substring of the localized labels, so
            // any header that merely contains one of those labels is hidden as well.
            for (int i = 0; i < headers.size(); i++)
                if (headers.get(i).contains("%") || headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Unique_personnel_count")) ||
                        headers.get(i).contains(bundle.getString("Avg_duration_personnel"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
        }

        // The daily call table update runs for any login type other than vcr, compared ignoring
        // case. It runs before the site query and gets the hide flag, the request, the visibility
        // object, the header list and the bundle.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }

        // Runs after isExecutive has been decided and before the query, so the executive decision
        // rests on the caller's original length while the repository query and the paging below
        // see the request as the helper leaves it.
        ReportHelper.setLengthWithTopParameter(request);

        // Each repository row carries a site name and a call direction. groupingBy collects them
        // into an unordered map keyed by entity name, so two sites sharing a name merge into one
        // group, and a null name makes groupingBy throw NullPointerException. Throughout this
        // method the first row of each group supplies the site-level figures, the getTotal and
        // getSum fields.
        List<CallDirectionEntity> callDirectionEntities = callDirectionSiteRepository.getSiteCallList(request);
        Map<Object, List<CallDirectionEntity>> entityListGrouped = callDirectionEntities.stream().collect(Collectors.groupingBy(w -> w.getEntityName()));

        Set<Map.Entry<Object, List<CallDirectionEntity>>> entries = entityListGrouped.entrySet();
        // Obtaining a comparator for entries
        Comparator<Map.Entry<Object, List<CallDirectionEntity>>> valueComparator = (e1, e2) -> {
            Double v1, v2;
            if (request.getOrderColumnIndex() == 0) {
                // Names are compared with Turkish collation, from a Collator fetched on each
                // comparison, so letters such as Ç and Ş sort beside C and S instead of after Z,
                // where plain String.compareTo would place them.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else if (request.getOrderColumnIndex() == 1) {
                // Call count is cast straight to double; the other numeric branches convert
                // through toString and Double.valueOf, which gives the same ordering for whole
                // numbers.
                v1 = (double) e1.getValue().get(0).getTotalCallCount();
                v2 = (double) e2.getValue().get(0).getTotalCallCount();
            } else if (request.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalLegCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalLegCount().toString());
            } else if (request.getOrderColumnIndex() == 3) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAnsweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAnsweredCall().toString());
            } else if (request.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumAnsweredRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumAnsweredRatio().toString());
            } else if (request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumAnswer10CallSum().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumAnswer10CallSum().toString());
            } else if (request.getOrderColumnIndex() == 6) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalUnansweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalUnansweredCall().toString());
            } else if (request.getOrderColumnIndex() == 7) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumMissedCallRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumMissedCallRatio().toString());
            } else if (request.getOrderColumnIndex() == 8) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalUserUnansweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalUserUnansweredCall().toString());
            } else if (request.getOrderColumnIndex() == 9) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumUserMissedCallRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumUserMissedCallRatio().toString());
            } else if (request.getOrderColumnIndex() == 10) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgUnansweredDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgUnansweredDuration().toString());
            } else if (request.getOrderColumnIndex() == 11) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalShortDurationCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalShortDurationCount().toString());
            } else if (request.getOrderColumnIndex() == 12) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumShortDurationRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumShortDurationRatio().toString());
            } else if (request.getOrderColumnIndex() == 13) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalBusyCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalBusyCount().toString());
            } else if (request.getOrderColumnIndex() == 14) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumBusyRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumBusyRatio().toString());
            } else if (request.getOrderColumnIndex() == 15) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalFaultCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalFaultCount().toString());
            } else if (request.getOrderColumnIndex() == 16) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumFaultRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumFaultRatio().toString());
            } else if (request.getOrderColumnIndex() == 17) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalDuration().toString());
            } else if (request.getOrderColumnIndex() == 18) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgDuration().toString());
            } else if (request.getOrderColumnIndex() == 19) {
                v1 = Double.valueOf(e1.getValue().get(0).getUniquePersonnelCountBySite().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getUniquePersonnelCountBySite().toString());
            } else if (request.getOrderColumnIndex() == 20) {
                // Average duration per personnel is computed here rather than read, using floating
                // division: 3600 and 4 give 900.0. Zero personnel gives Infinity, or NaN when
                // duration is also 0, and Double.compareTo orders both above every finite value.
                v1 = (double) e1.getValue().get(0).getTotalDuration() / e1.getValue().get(0).getUniquePersonnelCountBySite();
                v2 = (double) e2.getValue().get(0).getTotalDuration() / e2.getValue().get(0).getUniquePersonnelCountBySite();
            } else if (request.getOrderColumnIndex() == 21) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalCost().toString());
            } else {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgCost().toString());
            }
            // Ascending order on the chosen value; the descending case reuses this comparator
            // through reversed().
            return (v1).compareTo(v2);
        };

        // A mutable copy of the map entries, needed because value filters remove from it through
        // an iterator and Collections.sort reorders it in place.
        List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries = new ArrayList<>(entries);

        // Filtering comes before sorting, totals and counting, so a site removed by a range filter
        // disappears from the grand totals and from the record counts as well as from the rows.
        listOfEntries = applyValueFilters(request, listOfEntries);
        // Only the exact lowercase "desc" reverses the site order; null or any other text sorts
        // ascending. orderDetails compares the same keyword ignoring case, so "DESC" orders the
        // detail rows descending while the sites stay ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        // A LinkedHashMap keeps the sorted order for the index-based paging below; its initial
        // capacity is the filtered entry count.
        LinkedHashMap<Object, List<CallDirectionEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<CallDirectionEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        Integer endIndex;
        // The sorted entries as a fixed-size list, so both the totals loop and the page loop can
        // read them by index in sorted order.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // The page end is clamped to the filtered site count: start 20 and length 10 with 25 sites
        // give 25, while start 0 and length 10 give 10. A start at or past the count leaves
        // endIndex at or below start, so the row loop produces no rows.
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Sums site-level values from the first row of every filtered site, not only the page.
        // With leg counts 10, 20 and 30 across three sites, totalCallLeg becomes 60, and that 60
        // is the divisor for every ratio in the totals row.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalCallCount = totalCallCount + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalCallCount();
            totalCallLeg = totalCallLeg + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalLegCount();
            totalAnswered = totalAnswered + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAnsweredCall();
            totalUnanswered = totalUnanswered + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalUnansweredCall();
            totalUserUnanswered = totalUserUnanswered + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalUserUnansweredCall();
            totalShortDurationCount = totalShortDurationCount + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalShortDurationCount();
            totalBusyCount = totalBusyCount + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalBusyCount();
            totalFaultCount = totalFaultCount + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalFaultCount();
            totalAnswer10Call = totalAnswer10Call + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumAnswer10CallSum();
            totalDuration = totalDuration + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalDuration();
            uniquePersonnelCountBySite = uniquePersonnelCountBySite + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getUniquePersonnelCountBySite();
            totalCost = totalCost + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalCost();
            // The average unanswered duration is narrowed to float before being added to the
            // double total, so each site's contribution carries float precision.
            totalAvgUnansweredDuration = totalAvgUnansweredDuration + ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgUnansweredDuration().floatValue();
        }

        // Ratios in the totals row are recomputed from the summed counts, not averaged from site
        // ratios: 45 answered over 60 legs gives 75%. Every ratio prints "0" when there are no
        // legs. Average duration divides total duration by legs minus unanswered, so 3600 over 60
        // minus 15 gives 80. The per-personnel average divides by the summed unique personnel, and
        // average cost divides cost by legs. Call count prints "0" when internal calls are shown,
        // and the trailing empty string fills the chart-link column.
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Overall_total") //Total
                        , request.isShowInternalCalls() ? "0" : totalCallCount.toString() //Call Count
                        , totalCallLeg.toString() //Leg Count
                        , totalAnswered.toString() //Answered Call
                        , totalCallLeg == 0 ? "0"
                        : Formatter.formatFloatingPointPercentage(Float.toString((float) totalAnswered / (float) totalCallLeg * 100f)
                        , request.getDigitsAfterFloatPoint()) + "%" //Answered/Leg Count Ratio
                        , DateTimeUtility.setDurationOfReports(Long.valueOf(totalAnswer10Call.longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())//Average Answer Time
                        , totalUnanswered.toString() //Unanswered Call Count
                        , totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) totalUnanswered / (float) totalCallLeg * 100f)
                                , request.getDigitsAfterFloatPoint()) + "%" //Missed/Leg Count Ratio
                        , totalUserUnanswered.toString() //User Unanswered Call Count
                        , totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) totalUserUnanswered / (float) totalCallLeg * 100f)
                                , request.getDigitsAfterFloatPoint()) + "%" //User Missed/Leg Count Ratio
                        , DateTimeUtility.setDurationOfReports(Long.valueOf(totalAvgUnansweredDuration.longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint())
                        , totalShortDurationCount.toString() //Short Duration Call Count
                        , totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) totalShortDurationCount / (float) totalCallLeg * 100f)
                                , request.getDigitsAfterFloatPoint()) + "%" //Short Duration Call/Leg Count Ratio
                        , totalBusyCount.toString() //Busy Call Count
                        , totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) totalBusyCount / (float) totalCallLeg * 100f)
                                , request.getDigitsAfterFloatPoint()) + "%" //Busy/Leg Count Ratio
                        , totalFaultCount.toString() //Fault Call Count
                        , totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString((float) totalFaultCount / (float) totalCallLeg * 100f)
                                , request.getDigitsAfterFloatPoint()) + "%" //Fault/Leg Count Ratio
                        , DateTimeUtility.setDurationOfReports(Long.valueOf((long) (float) totalDuration), request.getDurationType(), request.getDigitsAfterFloatPoint())//Duration
                        , ((totalCallLeg - totalUnanswered) == 0) ? "0"
                        : DateTimeUtility.setDurationOfReports(Long.valueOf((long) (float) (totalDuration / (double) (totalCallLeg - totalUnanswered))), request.getDurationType(), request.getDigitsAfterFloatPoint()) //AverageDuration
                        , uniquePersonnelCountBySite.toString() //Unique Personnel Count
                        , uniquePersonnelCountBySite == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf((long) (float) ((double) totalDuration / uniquePersonnelCountBySite)), request.getDurationType(), request.getDigitsAfterFloatPoint()) //Avg Duration Personnel
                        , Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()) //Cost
                        , totalCallLeg == 0 ? "0" : Formatter.formatFloatingPoint(Double.toString((totalCost / totalCallLeg)), request.getDigitsAfterFloatPoint()), //Avg Cost
                        ""

                )
        );

        // Both the filtered and total record counts come from the helper, applied to the filtered
        // site count and the request's top value, so both reflect only the sites left after value
        // filtering.
        Long counts = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(counts);
        result.setRecordsTotal(counts);

        // Grand totals are sent only when no top value is set; with a top value the field is set
        // to null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // Executive calls stop here. The response carries the counts and, when there is no top
        // value, the grand totals, but no data, headers, visibility, actions or charts.
        if (isExecutive) {
            return result;
        }

        // actionValues receives exactly one map per data row, in the same order, holding the
        // site's display text and id. Both routing actions share this one list, so the rows and
        // the action values must stay aligned index for index.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ActionRouteDetail> action = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList();

        // Only the requested page is formatted. Each site adds one summary row to data, one entry
        // to actionValues and one detail block to details, all at the same position in their
        // lists.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();
            // The first cell is the site name taken from the group key.
            entity.add(Objects.nonNull(call.getKey().toString()) ? call.getKey().toString() : "-"); //Name
            // With internal calls shown the call count cell is forced to "0", matching the grand
            // total, and that column is hidden further down.
            if (!request.isShowInternalCalls()) {
                entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalCallCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalCallCount().toString() : "0"); //0Call Count
            } else {
                entity.add("0"); //0Call Count
            }
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalLegCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalLegCount().toString() : "0"); //1Leg Count
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAnsweredCall()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAnsweredCall().toString() : "0"); //2Answered Call
            // Ratio fields hold fractions and are scaled by 100 before formatting, so 0.756
            // becomes 75.6, printed with the requested digits after the point and a "%" appended.
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumAnsweredRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%")); //3Answered/Leg Count Ratio -
            // Duration-like values are cut to whole units with longValue or a long cast, then
            // rendered by setDurationOfReports in the request's duration type and digits; a null
            // value prints "0".
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumAnswer10CallSum().longValue()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");//4Average Answer Time
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalUnansweredCall()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalUnansweredCall().toString() : "0"); //5Unanswered Call Count
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumMissedCallRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%")); //6Missed/Leg Count Ratio -
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalUserUnansweredCall()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalUserUnansweredCall().toString() : "0"); //7User Unanswered Call Count
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumUserMissedCallRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%")); //8User Missed/Leg Count Ratio -
            // The average unanswered duration is read as a double and cast to long, which drops
            // the fraction: 42.9 becomes 42 before it is formatted.
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) (((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgUnansweredDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); //9Average Unanswered Duration
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalShortDurationCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalShortDurationCount().toString() : "0"); //10Short Duration Call Count
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumShortDurationRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%")); //11Short Duration Call/Leg Count Ratio -
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalBusyCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalBusyCount().toString() : "0"); //12Busy Call Count
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumBusyRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%")); //13Busy/Leg Count Ratio -
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalFaultCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalFaultCount().toString() : "0"); //14Fault Call Count
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(0)).getSumFaultRatio() * 100f),
                    request.getDigitsAfterFloatPoint()).concat("%")); //15Fault/Leg Count Ratio -
            // Total duration is handed over as it stands, with no cast, unlike the averages around
            // it.
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); //16Duration
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) (((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgDuration().doubleValue())), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");//17AverageDuration
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getUniquePersonnelCountBySite()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getUniquePersonnelCountBySite().toString() : "0"); //18Unique Personnel Count
            // Average duration per personnel uses integer division of the site totals, so 3605
            // over 2 gives 1802 before formatting. Zero personnel prints "0" instead of dividing.
            entity.add(((CallDirectionEntity) ((List) call.getValue()).get(0)).getUniquePersonnelCountBySite() == 0 ? "0" : DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalDuration() / ((CallDirectionEntity) ((List) call.getValue()).get(0)).getUniquePersonnelCountBySite()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint())); //Avg Duration Personnel -
            // Cost and average cost are formatted as plain numbers with the requested digits after
            // the point; a null value prints "0".
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0"); //Cost
            entity.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List) call.getValue()).get(0)).getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0"); //Avg Cost
            // The last summary cell is an HTML link with a pie icon. Detail rows end with an empty
            // string, so every row keeps the same number of columns as the headers.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);
            // The routing value for this row: the display text is the site name, or "-" when it is
            // null, and the value is the site id as text. getEntityId must be non-null because
            // toString is called on it.
            Map<String, Object> site = new HashMap<>();
            site.put("text", Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(0)).getEntityName()) ? ((CallDirectionEntity) ((List) call.getValue()).get(0)).getEntityName() : "-");
            site.put("value", ((CallDirectionEntity) ((List) call.getValue()).get(0)).getEntityId().toString());
            Map<String, Object> mainRowAction = new HashMap<>();
            mainRowAction.put("site", site);
            actionValues.add(mainRowAction);

            ArrayList<ArrayList<String>> entityDetail = new ArrayList<>();
            // The detail rows are reordered on the same column and keyword as the sites, then
            // written back into the entry, so the loop below reads the ordered rows. When
            // orderDetails returns an empty list, because there is no order column or keyword or
            // the index is unmatched, this site gets no detail rows.
            List<CallDirectionEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());
            call.setValue(callEntity);
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> detail = new ArrayList<>();
                // The first detail cell is the direction label; a null direction leaves a null
                // cell instead of a bundle lookup.
                if (Objects.isNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallDirection())) {
                    detail.add(null);
                } else if (request.getShowDetails() == 2) {
                    String[] callDirection = ((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallDirection().split(" ");
                    switch (callDirection[0].trim()) {
                        case "0":
                            detail.add(bundle.getString(callDirection[1]).concat(" ").concat(bundle.getString(CallDirection.UNKNOWN.getValue())));
                            break;
                        case "1":
                            detail.add(bundle.getString(callDirection[1]).concat(" ").concat(bundle.getString(CallDirection.SHORT_DISTANCE.getValue())));
                            break;
                        case "2":
                            detail.add(bundle.getString(callDirection[1]).concat(" ").concat(bundle.getString(CallDirection.LONG_DISTANCE.getValue())));
                            break;
                        case "3":
                            detail.add(bundle.getString(callDirection[1]).concat(" ").concat(bundle.getString(CallDirection.MOBILE.getValue())));
                            break;
                        case "4":
                            detail.add(bundle.getString(callDirection[1]).concat(" ").concat(bundle.getString(CallDirection.INTERNATIONAL.getValue())));
                            break;
                        case "5":
                            detail.add(bundle.getString(callDirection[1]).concat(" ").concat(bundle.getString(CallDirection.SERVICE.getValue())));
                            break;
                        case "6":
                            detail.add(bundle.getString("Outgoing_Internal"));
                            break;
                        case "7":
                            detail.add(bundle.getString("Incoming_Internal"));
                            break;
                        default:
                            // Any other code prints "Other (n)", where n is the distinct entity
                            // count minus one less than row, or minus 4 when row is null: 12
                            // distinct with row 5 gives "Other (8)".
                            detail.add(bundle.getString("Other").concat(" (")
                                    .concat(String.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getDistinctEntityCount()
                                            - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4))).concat(")"));
                            break;

                    }
                } else {
                    // Outside showDetails 2 the direction text itself is used as the bundle key.
                    detail.add(bundle.getString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallDirection()));
                }
                // Call count cell: "0" whenever internal calls are shown, and a plain count when
                // percentages are null. With percentages set to 1, the count is followed by its
                // share of the site call count, so 30 of 120 prints "30 (25%)". A non-null
                // showPercentages other than 1 also prints "0".
                if (!request.isShowInternalCalls() && Objects.isNull(request.getShowPercentages())) {
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallCount().toString() : "0"); //Call Count -
                } else if (!request.isShowInternalCalls() && request.getShowPercentages() == 1) {
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallCount()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalLegCount() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallCount() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getCallCount() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalCallCount() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //Call Count -
                } else {
                    detail.add("0");
                }
                // Percentage mode: each count cell is the direction's value followed by its share
                // of the same measure at site level, so 18 answered out of a site's 45 prints "18
                // (40%)". A null value or a zero site total prints "0". Ratio cells stay as the
                // fraction times 100, and averages, personnel counts and costs are printed as
                // plain values.
                if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getLegCount()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalLegCount() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getLegCount() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getLegCount() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalLegCount() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //3Leg Count -
                    // The answered share divides by the site's answered total, not by legs, so the
                    // shares across one site's directions add up to about 100%.
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredCall()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalAnsweredCall() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredCall() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredCall() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalAnsweredCall() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //5Answered Call Count
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //7Answered/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnswer10CallSum().longValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // Average Answer Time
                    // The unanswered, user unanswered, short duration, busy and fault cells below
                    // follow the same pattern, each divided by its own site-level total.
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUnansweredCall()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalUnansweredCall() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUnansweredCall() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUnansweredCall() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalUnansweredCall() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //Unanswered Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Unansewered/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserUnansweredCall()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalUserUnansweredCall() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserUnansweredCall() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserUnansweredCall() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalUserUnansweredCall() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //User Unanswered Call Count -
                    // The user missed ratio goes through floatValue before scaling, unlike the
                    // other ratios here, which are multiplied by 100f directly.
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserMissedCallRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //User Unansewered/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) (((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgUnansweredDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");// Average Unanswered Duration
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationCount()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalShortDurationCount() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationCount() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationCount() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalShortDurationCount() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //Short Duration Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Short Duration Call/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyCount()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalBusyCount() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyCount() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyCount() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalBusyCount() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //Busy Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Busy/Leg Count Ratio +
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultCount()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalFaultCount() != 0 ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultCount() + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultCount() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalFaultCount() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //Fault Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Fault/Leg Count Ratio -
                    // Duration gets the same treatment: the formatted duration followed by its
                    // share of the site's total duration, so 900 of 3600 prints the formatted 900
                    // followed by " (25%)".
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getDuration()) && ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalDuration() != 0 ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List) call.getValue()).get(j)).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) + " ("
                            + Formatter.formatFloatingPointPercentage(Float.toString((float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getDuration() / (float) ((CallDirectionEntity) ((List) call.getValue()).get(j)).getTotalDuration() * 100f), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0"); //Duration
                    // The average duration, personnel count, per-personnel average and costs carry
                    // no share, because a share of an average would not add up across directions.
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageDuration().longValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // Average Duration -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUniquePersonnelCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUniquePersonnelCount().toString() : "0"); //Unique Personnel Count
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgDurationPerPersonnel().longValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); //Avg Duration Personnel
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0"); //Cost
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0"); //Avg Cost
                    // The trailing empty cell keeps detail rows as wide as summary rows, which end
                    // with the chart link.
                    detail.add("");
                } else {
                    // Plain mode: each measure is printed on its own, with "0" for null counts and
                    // durations. Ratio cells are formatted exactly as in percentage mode.
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getLegCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getLegCount().toString() : "0"); //3Leg Count -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredCall()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredCall().toString() : "0"); //5Answered Call Count
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnsweredRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //7Answered/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAnswer10CallSum().longValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // Average Answer Time
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUnansweredCall()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUnansweredCall().toString() : "0"); //Unanswered Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getMissedCallRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Unansewered/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserUnansweredCall()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserUnansweredCall().toString() : "0"); //User Unanswered Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUserMissedCallRatio().floatValue() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //User Unansewered/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) (((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgUnansweredDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");// Average Unanswered Duration
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationCount().toString() : "0"); //Short Duration Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getShortDurationRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Short Duration Call/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyCount().toString() : "0"); //Busy Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getBusyRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Busy/Leg Count Ratio +
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultCount().toString() : "0"); //Fault Call Count -
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((CallDirectionEntity) ((List) call.getValue()).get(j)).getFaultRatio() * 100f), request.getDigitsAfterFloatPoint()).concat("%")); //Fault/Leg Count Ratio -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getDuration()) ? DateTimeUtility.setDurationOfReports(((CallDirectionEntity) ((List) call.getValue()).get(j)).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); //Duration -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageDuration().longValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // Average Duration -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getUniquePersonnelCount()) ? ((CallDirectionEntity) ((List) call.getValue()).get(j)).getUniquePersonnelCount().toString() : "0"); //Unique Personnel Count
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAvgDurationPerPersonnel().longValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); //Avg Duration Personnel -
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List) call.getValue()).get(j)).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0"); //Cost
                    detail.add(Objects.nonNull(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageCost()) ? Formatter.formatFloatingPoint(((CallDirectionEntity) ((List) call.getValue()).get(j)).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0"); //Avg Cost
                    detail.add("");
                }
                entityDetail.add(detail);
            }
            // The detail list is handed to the utility after ordering and before it joins details,
            // so whatever the utility leaves in it is what the client receives, in that order.
            callDirectionReportUtility.fillEmptyCallDirection(request, bundle, entityDetail, false);
            details.add(entityDetail);
        }

        //Hide Call Count column for internal calls or when hidden by the filter
        if (request.isShowInternalCalls()) {
            // Column 1 is hidden whenever internal calls are shown. For the vcr login its header
            // also becomes "-", which the visibility loop below turns into a hidden column no
            // matter what the stored options say.
            columnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        // Hides column 1 whenever the filter flag is set, independently of the internal-calls
        // case. The Boolean is unboxed here, so a null flag throws NullPointerException.
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Cost and average cost, columns 21 and 22, stay visible only for direction 1 without
        // internal calls. Any other direction, or the internal view, hides them, and the vcr login
        // also blanks their headers to "-".
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }

        // Column 23, the chart link, is hidden for internal calls or direction 0. This matches the
        // chart action below, which is added only for directions 1 and 2 without internal calls.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("23", false);
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
        }

        // Builds the per-column flags sent to the client. A "-" header is always hidden; otherwise
        // the value under key i is parsed with Boolean.valueOf, so any text other than "true" in
        // any case reads as false. JSONObject.get throws JSONException when the key is absent.
        ArrayList<Boolean> visibility = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.valueOf(columnVisibility.get("" + i).toString()));
            }

        }
        //Route with column for detail
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        // The row-level redirect targets this same report id and carries actionValues. Its column
        // is looked up from report options for this report with 0 as the last argument, while the
        // chart action below uses 23.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-call-direction-site");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-call-direction-site", 0));
        routeDetail.setValues(actionValues);

        ActionRouteDetail actionChart = new ActionRouteDetail();
        // The chart redirect exists only for directions 1 and 2 without internal calls: direction
        // 1 targets the outgoing site dashboard and direction 2 the incoming one. It is added
        // before the row redirect, so when present it comes first in the action list.
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "grid-call-direction-site", 23));
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-site");
            } else {
                actionChart.setTarget("dashboard-incoming-site");
            }
            actionChart.setValues(actionValues);
            action.add(actionChart);
        }

        action.add(routeDetail);

        // Charts become an empty list when the page has no rows, or when buildCharts returned an
        // empty map, which happens for exports and for users whose showGraph is not 1.
        Map<String, Object> charts = buildCharts(request, user, headers, isExport);
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Call_Direction_Site_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(action);
        result.setDraw(0);
        result.setReportId("grid-call-direction-site");
        // One column is pinned on each side, the site name on the left and the chart link on the
        // right, which is also why every row ends with that link cell or an empty string.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);

        // Row details are attached unless row is exactly 0; a null row counts as a request for
        // details.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(details));
        }

        // Both dates are localized with the user's locale, and the start date ends with " | " so
        // the two read as a range when shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * @param request  data of request
     * @param bundle   for multile language
     * @param entities list of call direction entity
     * @param user     current user
     * @return return map of chart's data
     */
    private Map<String, Object> getPieChartInternal(CallListReportRequest request, ResourceBundle bundle, List<CallDirectionEntity> entities, User user) {
        // Two-slice pie built from the first two repository rows, labelled External and Internal
        // in that order, so the list needs at least two rows with the external one first. The
        // order column picks the measure: 1 call count, 3 and 4 answered, 6 and 7 unanswered, 8
        // and 9 user unanswered, 11 and 12 short duration, 13 and 14 busy, 15 and 16 fault, 17 and
        // 18 duration, 19 and 20 cost, anything else leg count. Unless showGraph is 1, the data
        // list stays empty.
        ArrayList<Object> internalPie = new ArrayList();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            switch (request.getOrderColumnIndex()) {
                case 1: // Call Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getCallCount())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getCallCount())));
                    break;
                case 3: // Answered/Leg Count Ratio
                case 4: // Answered/Leg Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getAnsweredCall())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getAnsweredCall())));
                    break;
                case 6: // Unaswered/Leg Count Ratio
                case 7: // Unaswered/Leg Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getUnansweredCall())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getUnansweredCall())));
                    break;
                case 8: // User Unaswered/Leg Count Ratio
                case 9: // User Unaswered/Leg Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getUserUnansweredCall())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getUserUnansweredCall())));
                    break;
                case 11: // Short Duration/Leg Count Ratio
                case 12: // Short Duration/Leg Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getShortDurationCount())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getShortDurationCount())));
                    break;
                case 13: // Busy/Leg Count Ratio
                case 14: // Busy/Leg Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getBusyCount())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getBusyCount())));
                    break;
                case 15: // Fault/Leg Count Ratio
                case 16: // Fault/Leg Count Ratio
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getFaultCount())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getFaultCount())));
                    break;
                case 17: // Duration
                case 18: // Average Duration
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getDuration())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getDuration())));
                    break;
                case 19: // Unique Personnel
                case 20: // Avg Duration
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getCost())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getCost())));
                    break;
                default:
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("External"), entities.get(0).getLegCount())));
                    internalPie.add(new ArrayList<>(Arrays.asList(bundle.getString("Internal"), entities.get(1).getLegCount())));
                    break;
            }
        }
        // The slices are always wrapped under "data_chart", the same key the two personnel pies
        // use, so every pie is read the same way.
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", internalPie);
        return pieChart;
    }

    /**
     * @param entities sites with unique personnel counts; the top 5 are shown, the rest grouped as other
     * @param user     current user
     * @return map of chart's data
     */
    private Map<String, Object> getPersonnelPieChart(List<CallDirectionEntity> entities, User user) {
        // The top five sites by unique personnel become their own slices and the rest are summed
        // into one "Other" slice: counts 9, 7, 5, 4, 3, 2 and 1 give five slices plus Other 3. The
        // caller's list is sorted in place, in descending order. Other is left out when the
        // remaining sum is 0, and a null count makes the comparator throw.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> companyPieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            entities.sort(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCountBySite).reversed());
            int otherCount = 0;
            for (int i = 0; i < entities.size(); i++) {
                CallDirectionEntity entity = entities.get(i);
                if (i < 5) {
                    companyPieData.add(new ArrayList<>(Arrays.asList(entity.getEntityName(), entity.getUniquePersonnelCountBySite())));
                } else {
                    otherCount += entity.getUniquePersonnelCountBySite();
                }
            }
            if (otherCount > 0) {
                companyPieData.add(new ArrayList<>(Arrays.asList(bundle.getString("Other"), otherCount)));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);
        return pieChart;
    }

    /**
     * @param entities call directions with unique personnel counts
     * @param user     current user
     * @return map of chart's data
     */
    private Map<String, Object> getPersonnelPieChartDirection(List<CallDirectionEntity> entities, User user) {
        // One slice per direction row, labelled with the raw call direction text rather than a
        // translated label and sized by the company-level unique personnel count; the list is
        // empty unless showGraph is 1.
        ArrayList<Object> companyPieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            for (CallDirectionEntity entity : entities) {
                companyPieData.add(new ArrayList<>(Arrays.asList(entity.getCallDirection(), entity.getUniquePersonnelCountByCompany())));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);
        return pieChart;
    }

    /**
     * Builds a call direction distribution chart map.
     *
     * @param request   {@link CallListReportRequest}
     * @param user      {@link User}
     * @param headers   headers for column
     * @param isExport  show that option is export
     * @return {@link Map<String, Object>}
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport) {
        // Only non-export calls from users with showGraph 1 build charts; otherwise the empty map
        // is returned. Each metric case follows one pattern: direction 0 without details uses the
        // direction service, any other direction without details uses the site service, and
        // showDetails 1 or 2 uses the direction service again. A header label from the list
        // becomes the chart title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        BarReportResponse barReportResponse = null;
        String title = null;
        Integer showGraph = user.getShowGraph();
        if (!isExport && Objects.nonNull(showGraph) && showGraph == 1) {
            switch (request.getOrderColumnIndex()) {
                // Call count bars, titled with header 1. Cases that pair a count with its ratio
                // below share one chart, because only the count data is requested from the bar
                // services.
                case 1:
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionCallCountData(request, user);
                        title = headers.get(1);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteCallCountData(request, user);
                        title = headers.get(1);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionCallCountData(request, user);
                        title = headers.get(1);
                    }
                    break;
                // Indexes 3 and 4, the answered count and its ratio, share the answered count
                // chart titled with header 3.
                case 3: // Answered/Leg Count Ratio
                case 4: // Answered/Leg Count Ratio
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionAnsweredCountData(request, user);
                        title = headers.get(3);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteAnsweredCountData(request, user);
                        title = headers.get(3);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionAnsweredCountData(request, user);
                        title = headers.get(3);
                    }
                    break;
                // The unanswered count and its ratio share the unanswered chart, titled with
                // header 6.
                case 6: // Unaswered/Leg Count Ratio
                case 7: // Unaswered/Leg Count Ratio
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionUnansweredCountData(request, user);
                        title = headers.get(6);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteUnansweredCountData(request, user);
                        title = headers.get(6);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionUnansweredCountData(request, user);
                        title = headers.get(6);
                    }
                    break;
                // The user unanswered count and its ratio use the missed count data from either
                // service, titled with header 8.
                case 8: // User Unaswered/Leg Count Ratio
                case 9: // User Unaswered/Leg Count Ratio
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionMissedCountData(request, user);
                        title = headers.get(8);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteMissedCountData(request, user);
                        title = headers.get(8);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionMissedCountData(request, user);
                        title = headers.get(8);
                    }
                    break;
                // The short duration count and its ratio use the short answered data, titled with
                // header 11.
                case 11: // Short Duration/Leg Count Ratio
                case 12: // Short Duration/Leg Count Ratio
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                        title = headers.get(11);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteShortAnsweredCountData(request, user);
                        title = headers.get(11);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                        title = headers.get(11);
                    }
                    break;
                // The busy count and its ratio share the busy chart, titled with header 13.
                case 13: // Busy/Leg Count Ratio
                case 14: // Busy/Leg Count Ratio
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionBusyCountData(request, user);
                        title = headers.get(13);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteBusyCountData(request, user);
                        title = headers.get(13);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionBusyCountData(request, user);
                        title = headers.get(13);
                    }
                    break;
                // The fault count and its ratio share the fault chart, titled with header 15.
                case 15: // Fault/Leg Count Ratio
                case 16: // Fault/Leg Count Ratio
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionFaultCountData(request, user);
                        title = headers.get(15);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteFaultCountData(request, user);
                        title = headers.get(15);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionFaultCountData(request, user);
                        title = headers.get(15);
                    }
                    break;
                // Total and average duration both chart duration data, titled with header 17.
                case 17: // Duration
                case 18: // Average Duration
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionDurationData(request, user);
                        title = headers.get(17);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteDurationData(request, user);
                        title = headers.get(17);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionDurationData(request, user);
                        title = headers.get(17);
                    }
                    break;
                // Unique personnel and the per-personnel average chart personnel data, titled with
                // header 19. These two indexes also switch the pie to a personnel pie further
                // down.
                case 19: // Unique Personnel
                case 20: // Avg Duration
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getPersonnelData(request, user);
                        title = headers.get(19);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSitePersonnalData(request, user);
                        title = headers.get(19);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getPersonnelData(request, user);
                        title = headers.get(19);
                    }
                    break;
                // Cost and average cost chart cost data from either service; the title reads
                // header 19.
                case 21: // Cost
                case 22: // Avg Cost
                    if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = directionBarReportService.getDirectionCostData(request, user);
                        title = headers.get(19);
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteCostData(request, user);
                        title = headers.get(19);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionCostData(request, user);
                        title = headers.get(19);
                    }
                    break;
                // Every other index, including 0, 2, 5 and 10, charts leg count data titled with
                // header 2. The first test holds exactly when direction is 0, and then the
                // direction service is used for showDetails 0, 1 or 2.
                default:
                    if (request.getDirection().equals(0) || (request.getDirection().equals(0) && request.isShowInternalCalls())) {
                        if (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails())) {
                            barReportResponse = directionBarReportService.getDirectionCountData(request, user);
                            title = headers.get(2);
                        } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                            barReportResponse = directionBarReportService.getDirectionCountData(request, user);
                            title = headers.get(2);
                        }
                    } else if (!request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
                        barReportResponse = siteBarReportService.getSiteCountData(request, user);
                        title = headers.get(2);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionCountData(request, user);
                        title = headers.get(2);
                    }
                    break;
            }

            // Each bar series becomes a pair of its name, or "-" when the name is null or empty,
            // and its data merged by the report utility; these pairs feed the default pie.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(reportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            // Pie selection: indexes 19 and 20 use a personnel pie, by site from this service's
            // repository when direction is not 0, and by direction from the bar repository when it
            // is 0. All other indexes reuse the bar series pairs as cost-report chart data. They
            // add the internal/external pie when internal calls are shown together with
            // showDetails 2, or with showDetails 1 and direction 0.
            ArrayList<Object> pieChart = new ArrayList<>();
            if ((request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) && !request.getDirection().equals(0)) {
                List<CallDirectionEntity> personnelEntities = callDirectionSiteRepository.getPersonnelPieChart(request);
                Map<String, Object> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                pieChart.add(pieChartPersonnel);
            } else if ((request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) && request.getDirection().equals(0)) {
                List<CallDirectionEntity> personnelEntities = directionBarReportRepository.getPersonnelPieChart(request);
                Map<String, Object> pieChartPersonnel = getPersonnelPieChartDirection(personnelEntities, user);
                pieChart.add(pieChartPersonnel);
            } else {
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                if (((request.getShowDetails().equals(1) && request.getDirection().equals(0)) || request.getShowDetails().equals(2)) && request.isShowInternalCalls()) {
                    List<CallDirectionEntity> callDirectionEntities = callDirectionSiteRepository.getInternalPieChart(request);
                    Map<String, Object> pieChartInternal = getPieChartInternal(request, bundle, callDirectionEntities, user);
                    pieChart.add(pieChartInternal);
                }
            }
            // The map holds the pie list, the full bar response and the title; getSiteCallList
            // only checks whether the map is empty.
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;
    }

    /**
     * @param entry       site entry with its call direction entities
     * @param orderColumn index of column
     * @param orderKey    ascending or descending
     * @return return lits of call direction
     */
    private List<CallDirectionEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        // Orders one site's direction rows by the same column index as the site grid, ascending
        // unless the keyword is "desc" in any case. A null column or keyword, or an index outside
        // 0 to 22, leaves the result empty, so the site shows no detail rows. Case 0 sorts the
        // group list in place and returns that same list; every other case builds a new sorted
        // list. Comparator.comparing throws NullPointerException when a key value is null.
        List<CallDirectionEntity> result = new ArrayList<>();
        if (Objects.nonNull(orderColumn) && Objects.nonNull(orderKey)) {
            switch (orderColumn) {
                case 0:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        // Uses the entities' natural ordering, reversed for desc. The group list
                        // held by the map entry is modified in place rather than copied.
                        Collections.sort((List) entry.getValue(), Collections.reverseOrder());
                    } else {
                        Collections.sort((List) entry.getValue());
                    }
                    result = (List<CallDirectionEntity>) entry.getValue();
                    break;
                // From here on each case sorts a stream copy. Stream sorting is stable for lists,
                // so rows with equal keys keep their repository order.
                case 1:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCallCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCallCount)).collect(Collectors.toList());
                    }
                    break;
                // Index 2 sorts on getTotalLegCount, and indexes 17 and 18 on getTotalDuration and
                // getTotalAvgDuration, the same fields the site row reads; the other cases use
                // each row's own measure.
                case 2:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount)).collect(Collectors.toList());
                    }
                    break;
                case 3:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall)).collect(Collectors.toList());
                    }
                    break;
                case 4:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio)).collect(Collectors.toList());
                    }
                    break;
                case 5:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum)).collect(Collectors.toList());
                    }
                    break;
                case 6:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall)).collect(Collectors.toList());
                    }
                    break;
                case 7:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio)).collect(Collectors.toList());
                    }
                    break;
                case 8:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall)).collect(Collectors.toList());
                    }
                    break;
                case 9:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio)).collect(Collectors.toList());
                    }
                    break;
                case 10:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration)).collect(Collectors.toList());
                    }
                    break;
                case 11:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount)).collect(Collectors.toList());
                    }
                    break;
                case 12:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio)).collect(Collectors.toList());
                    }
                    break;
                case 13:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyCount)).collect(Collectors.toList());
                    }
                    break;
                case 14:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio)).collect(Collectors.toList());
                    }
                    break;
                case 15:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultCount)).collect(Collectors.toList());
                    }
                    break;
                case 16:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio)).collect(Collectors.toList());
                    }
                    break;
                case 17:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalDuration).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalDuration)).collect(Collectors.toList());
                    }
                    break;
                case 18:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalAvgDuration).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalAvgDuration)).collect(Collectors.toList());
                    }
                    break;
                case 19:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        // Index 19 uses each row's own unique personnel count, while the site
                        // comparator reads the site-level count for the same index.
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCount).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCount)).collect(Collectors.toList());
                    }
                    break;
                case 20:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgDurationPerPersonnel).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgDurationPerPersonnel)).collect(Collectors.toList());
                    }
                    break;
                case 21:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCost).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCost)).collect(Collectors.toList());
                    }
                    break;
                case 22:
                    if (orderKey.equalsIgnoreCase("desc")) {
                        // Index 22 sorts on each row's average cost, which is the fall-through
                        // value the site comparator also uses for this index.
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageCost).reversed()).collect(Collectors.toList());
                    } else {
                        result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageCost)).collect(Collectors.toList());
                    }
                    break;
            }
        }
        // Rows whose entity name equals "DIGER" are moved to the end by appending them and
        // removing their old slot. Trace [A, DIGER, B]: at i 1 it becomes [A, B, DIGER] and B is
        // skipped because it shifted into the checked slot; at i 2 DIGER is appended and removed
        // again, leaving [A, B, DIGER]. A null entity name throws here.
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getEntityName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }

    /**
     * Drops sites whose site-level value, read from the first row of each group, falls outside the
     * inclusive min and max of a filter. Filters run one after another, so a site must pass every
     * one of them. Ids 1 to 22 match the grid's column indexes, unknown ids are ignored, and a
     * null filter list returns the entries untouched. Bounds are parsed on every comparison, and
     * text that is not an integer throws NumberFormatException.
     */
    private List<Map.Entry<Object, List<CallDirectionEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Id 1 parses its bounds as long; every other id parses them as int, so
                        // bounds beyond the int range throw for those filters.
                        if (tmp.getValue().get(0).getTotalCallCount() > Long.parseLong(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCallCount() < Long.parseLong(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Integer bounds on an integer count make both ends inclusive: min 10 and
                        // max 20 keep sites with 10 and 20 legs and drop 9 and 21.
                        if (tmp.getValue().get(0).getTotalLegCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalLegCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAnsweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAnsweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Ratio filters compare the fraction times 100 against whole-number
                        // bounds: min 50 and max 80 keep ratios from 0.50 to 0.80 inclusive and
                        // drop 0.81.
                        if (tmp.getValue().get(0).getSumAnsweredRatio() * 100f > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumAnsweredRatio() * 100f < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Answer time is compared in its stored unit against the raw bounds,
                        // whatever duration type the grid displays.
                        if (tmp.getValue().get(0).getSumAnswer10CallSum() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumAnswer10CallSum() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumMissedCallRatio() * 100f > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumMissedCallRatio() * 100f < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalUserUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalUserUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumUserMissedCallRatio() * 100f > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumUserMissedCallRatio() * 100f < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Average unanswered duration is compared as stored, so a fractional
                        // average such as 30.5 passes min 30 and max 31.
                        if (tmp.getValue().get(0).getTotalAvgUnansweredDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgUnansweredDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalShortDurationCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalShortDurationCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumShortDurationRatio() * 100f > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumShortDurationRatio() * 100f < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalBusyCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalBusyCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumBusyRatio() * 100f > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumBusyRatio() * 100f < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalFaultCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalFaultCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumFaultRatio() * 100f > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumFaultRatio() * 100f < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Total duration is also compared in its stored unit, not in the unit
                        // chosen by durationType for display.
                        if (tmp.getValue().get(0).getTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalAvgDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Unique personnel is filtered on the site-level count from the first row,
                        // the same value shown in the site row.
                        if (tmp.getValue().get(0).getUniquePersonnelCountBySite() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getUniquePersonnelCountBySite() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 20) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // The per-personnel average is derived with integer division and treated
                        // as 0 when there is no personnel: 3600 over 4 gives 900, so min 0 and max
                        // 600 removes that site, while a site with 0 personnel passes any range
                        // that contains 0.
                        long avgDurationPerPersonnel = tmp.getValue().get(0).getUniquePersonnelCountBySite() == 0 ? 0 : tmp.getValue().get(0).getTotalDuration() / tmp.getValue().get(0).getUniquePersonnelCountBySite();
                        if (avgDurationPerPersonnel > Integer.parseInt(request.getValueFilters().get(i).getMax()) || avgDurationPerPersonnel < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 21) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Cost bounds are whole numbers compared against the stored cost, so a
                        // cost of 12.5 passes min 12 and max 13.
                        if (tmp.getValue().get(0).getTotalCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCost() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 22) {
                    Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<CallDirectionEntity>> tmp = it.next();
                        // Average cost is filtered on the site-level getTotalAvgCost, the same
                        // field the comparator uses for index 22 and above.
                        if (tmp.getValue().get(0).getTotalAvgCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgCost() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // The same list instance is returned after in-place removals; the caller keeps using it
        // for sorting.
        return listOfEntries;
    }

    /**
     * @param request {@link CallListReportRequest}
     * @return {@link Map<Integer, Integer>}
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Maps an export column index to a format code. Column 0, the label, and column 23, the
        // chart link, get no entry in either mode. Percentage columns 4, 7, 9, 12, 14 and 16,
        // personnel column 19, and cost columns 21 and 22 are formatted the same in both modes.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        // In percentage mode the count columns 1, 2, 3, 6, 8, 11, 13 and 15 and the duration
        // column 17 get no entry, since their detail cells hold a value followed by a bracketed
        // share rather than a bare number.
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
            excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());

            // Duration columns follow durationType: 2 gives FLOAT, 3 gives
            // DURATION_SEC_TO_HH_MM_SS, and any other value or null gives INTEGER. Columns 5, 10,
            // 18 and 20 hold answer time, average unanswered duration, average duration and the
            // per-personnel average.
            if (Objects.nonNull(request.getDurationType())) {
                if (request.getDurationType() == 2) {
                    excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
                } else if (request.getDurationType() == 3) {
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
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }

        } else {
            // Plain mode gives every count column an INTEGER format, since every detail cell here
            // holds a bare value.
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

            // Here duration column 17 joins the duration group, because in plain mode its cells
            // hold only the formatted duration, and it gets the same format as 5, 10, 18 and 20.
            if (Objects.nonNull(request.getDurationType())) {
                if (request.getDurationType() == 2) {
                    excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
                } else if (request.getDurationType() == 3) {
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
        }
        return excelFormat;
    }
}
