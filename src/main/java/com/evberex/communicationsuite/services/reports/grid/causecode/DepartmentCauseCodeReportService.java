/*
 * Builds the department cause-code grid report, in which each row groups call-leg rows by
 * formatted cause code and shows incoming, outgoing, internal and total leg counts, each followed
 * by its share of an overall total. getDepartmentCalls loads column visibility, runs the daily
 * call-table update unless the login type is "vcr", queries the repository, and groups rows by
 * cause code. It then computes the percentage denominators, filters and sorts the groups, and
 * pages them into grid rows. Each row carries per-entity detail rows, a redirect action and
 * optional charts. orderDetails orders the detail rows, applyValueFilters drops groups outside
 * requested ranges, and getExcelColumnFormat gives export cell types for columns 1 to 8.
 */
package com.evberex.communicationsuite.services.reports.grid.causecode;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.DepartmentCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IDepartmentCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.options.ICauseCodeRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IDepartmentCauseCodeReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IReportGridBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IDepartmentCauseCodeReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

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

@Service
public class DepartmentCauseCodeReportService implements IDepartmentCauseCodeReportService {

    /**
     * Collaborators used by getDepartmentCalls; in the shown code only the constructor assigns
     * them.
     */
    private IDepartmentCauseCodeReportRepository departmentRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ICauseCodeRepository causeCodeRepository;
    private CauseCodeReportUtility causeCodeReportUtility;
    private IReportGridBarService iReportGridBarService;

    private IDepartmentCauseCodeBarRepository iDepartmentCauseCodeBarRepository;

    /**
     * Returns one page of grouped rows plus totals, headers, visibility, actions and charts. When
     * the request length is 0 it returns early with only counts and grand totals.
     */
    @Override
    public ReportResponse getDepartmentCalls(CallListReportRequest request, User user, boolean isExport) {

        ReportResponse result = new ReportResponse();

        // Set when the caller asks for length 0; the method then returns right after the counts
        // and grand totals are set, and no page rows, details or charts are built.
        boolean isExecutive = false;

        if (request.getLength() == 0) {
            // Integer.MAX_VALUE makes the repository query and the page window cover all groups in
            // the executive case.
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }

        // Running sums over every group that survives filtering, not just the current page; they
        // feed the "Overall_total" row.
        Long totalIncoming = 0L;
        Long totalOutgoing = 0L;
        Long totalInternal = 0L;
        Long total = 0L;

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Headers are localized through the user's message bundle and then adjusted by the company
        // default for this report id, which is the same id used for visibility and order-column
        // lookups.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CAUSE_CODE_DEPARTMENT_HEADERS, bundle,
                    request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-cause-code-list-Department");

        ArrayList<ArrayList<String>> data;
        ArrayList<Object> details = new ArrayList<>();

        JSONObject columnVisibility;

        // Any failure reading saved visibility, or a saved map whose size differs from the header
        // count, falls through to the default visibility.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-cause-code-list-Department");

            // A size mismatch means the stored keys no longer line up with header indexes, so the
            // thrown exception routes it to the same fallback.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }

        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // In the default layout every percentage column (header containing "%") is hidden,
            // keyed by its header index as a string.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // The update runs for every login type except "vcr", compared case-insensitively. It
        // receives the visibility and headers built above, so it must stay after them.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility,
                    headers, false, bundle);
        }

        // Must run before getCallList so that the repository sees the request as ReportHelper
        // adjusts it from the top parameter.
        ReportHelper.setLengthWithTopParameter(request);
        List<DepartmentCauseCodeReportEntity> timeDepartmentCallEntities = departmentRepository.getCallList(request);

        // Groups rows by their formatted cause code. All later logic reads the group-level leg
        // totals from the first entity of each group, so each group is assumed non-empty and its
        // first element is assumed to carry the group totals.
        Map<Object, List<DepartmentCauseCodeReportEntity>> entityListGrouped =
                timeDepartmentCallEntities.stream().collect(Collectors.groupingBy(w -> w.getCauseCodeWithFormat()));
        Set<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> entries = entityListGrouped.entrySet();

        // Column 0 compares cause-code keys with a Turkish-locale collator. Columns 1/2 compare
        // incoming totals, 3/4 outgoing, 5/6 internal, and every other index, including 7 and 8,
        // compares total legs. A count column and its percentage column share a key because both
        // derive from the same value.
        Comparator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> valueComparator = (e1, e2) -> {
            if (request.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else {
                Double v1, v2;
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    v1 = ((double) e1.getValue().get(0).getIncomingTotalLegs());
                    v2 = (double) e2.getValue().get(0).getIncomingTotalLegs();

                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    // The outgoing, internal and total getters are converted through toString into
                    // Double, while the incoming value is cast directly; both yield the same
                    // numeric comparison.
                    v1 = Double.valueOf((e1.getValue().get(0).getOutgoingTotalLegs()).toString());
                    v2 = Double.valueOf((e2.getValue().get(0).getOutgoingTotalLegs()).toString());

                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    v1 = Double.valueOf((e1.getValue().get(0).getInternalTotalLegs()).toString());
                    v2 = Double.valueOf((e2.getValue().get(0).getInternalTotalLegs()).toString());
                } else {
                    v1 = Double.valueOf((e1.getValue().get(0).getTotalLegs()).toString());
                    v2 = Double.valueOf((e2.getValue().get(0).getTotalLegs()).toString());
                }
                return v1.compareTo(v2);
            }

        };

        // Denominators for every percentage in the grid. They are the leg totals summed over
        // groups, taken either from a second query or from the current groups.
        Long incomingTotalLegsRemoved = 0L;
        Long outgoingTotalLegsRemoved = 0L;
        Long internalLegsRemoved = 0L;
        Long totalLegsRemoved = 0L;

        // When the utility returns a request, the denominators are summed from a fresh query with
        // that request. When it returns null, they fall back to the groups already loaded. For
        // example, if the second query yields groups with incoming 120 and 80,
        // incomingTotalLegsRemoved becomes 200.
        CallListReportRequest reportRequest = causeCodeReportUtility.removeSelectedFilters(request);

        if (Objects.nonNull(reportRequest)) {

            List<DepartmentCauseCodeReportEntity> departmentCauseCodeReportEntityList =  departmentRepository.getCallList(reportRequest);

            Map<Object, List<DepartmentCauseCodeReportEntity>> entitiesGrouped =
                    departmentCauseCodeReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getCauseCodeWithFormat()));
            Set<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> entriesWithRemovedFilters = entitiesGrouped.entrySet();

            for (Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> entry : entriesWithRemovedFilters) {
                incomingTotalLegsRemoved = incomingTotalLegsRemoved + entry.getValue().get(0).getIncomingTotalLegs();

                outgoingTotalLegsRemoved = outgoingTotalLegsRemoved + entry.getValue().get(0).getOutgoingTotalLegs();

                internalLegsRemoved = internalLegsRemoved + entry.getValue().get(0).getInternalTotalLegs();

                totalLegsRemoved = totalLegsRemoved + entry.getValue().get(0).getTotalLegs();
            }
        } else {
            // Fallback path: denominators equal the sums of the current, unfiltered groups, so
            // percentages of all groups before value filtering add up to 100.
            for (Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> entry : entries) {

                incomingTotalLegsRemoved = incomingTotalLegsRemoved + entry.getValue().get(0).getIncomingTotalLegs();

                outgoingTotalLegsRemoved = outgoingTotalLegsRemoved + entry.getValue().get(0).getOutgoingTotalLegs();

                internalLegsRemoved = internalLegsRemoved + entry.getValue().get(0).getInternalTotalLegs();

                totalLegsRemoved = totalLegsRemoved + entry.getValue().get(0).getTotalLegs();
            }
        }

        // Order matters: applyValueFilters reads index 0 for incoming, 1 for outgoing, 2 for
        // internal and 3 for total.
        List<Long> overallTotal = new ArrayList<>(Arrays.asList(incomingTotalLegsRemoved, outgoingTotalLegsRemoved,
                internalLegsRemoved, totalLegsRemoved));

        List<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> listOfEntries = new ArrayList<>(entries);
        // Value filters run before sorting and before the totals loop, so removed groups count
        // neither in the page, in the record count nor in the grand totals.
        listOfEntries = applyValueFilters(request, listOfEntries, overallTotal);

        // Only the exact lowercase keyword "desc" reverses the order here, while orderDetails
        // matches "desc" case-insensitively.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // The LinkedHashMap keeps the sorted order; keys are already unique because they come from
        // the grouping map.
        LinkedHashMap<Object, List<DepartmentCauseCodeReportEntity>> sortedByValue
                = new LinkedHashMap<>(listOfEntries.size());

        for (Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // The raw array view allows indexed paging below. Each element is a Map.Entry whose value
        // is the group's entity list.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());

        // End of the page window, clamped to the number of groups. With start 10, length 10 and 15
        // groups, 20 exceeds 15, so endIndex becomes 15 and the page shows groups 10 to 14.
        final Integer endIndex;
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Sums over all sorted groups, not only the page, so the grand totals stay the same when
        // paging.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);

            totalIncoming =
                    (totalIncoming + ((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getIncomingTotalLegs());

            totalOutgoing = (totalOutgoing + ((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getOutgoingTotalLegs());

            totalInternal = totalInternal + ((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getInternalTotalLegs();

            total = total + ((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getTotalLegs();

        }

        // Each count is followed by its share of the matching denominator, or "0" when that
        // denominator is 0 to avoid dividing by zero. For example, totalIncoming 150 over
        // incomingTotalLegsRemoved 200 gives 75.0, which Formatter formats with the requested
        // digits before "%" is appended.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                totalIncoming.toString(),
                incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((totalIncoming.doubleValue() / incomingTotalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%",
                totalOutgoing.toString(), outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((totalOutgoing.doubleValue() / outgoingTotalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%",
                totalInternal.toString(), internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((totalInternal.doubleValue() / internalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%",
                total.toString(), totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((total.doubleValue() / totalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%"
        ));

        // The int group count is converted to Long through a string round trip, then ReportHelper
        // derives the reported count from it and the top parameter.
        final Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);

        result.setRecordsTotal(count);

        // Grand totals are sent only when no top parameter is given.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        if (isExecutive) {
            return result;
        }

        data = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();

        // The returned list is not used here.
        causeCodeRepository.findAll();

        // Builds grid rows only for the page window [start, endIndex).
        for (int i = request.getStart(); i < endIndex; i++) {

            Map.Entry call = (Map.Entry) valuesAsArray.get(i);

            ArrayList<String> entity = new ArrayList<>();

            // The literal "Unknown" cause code is replaced by its localized text; any other code
            // is shown as formatted.
            entity.add("Unknown".equals(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeWithFormat()) ? bundle.getString("Unknown") :
                    ((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeWithFormat());

            entity.add(String.valueOf(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getIncomingTotalLegs()));
            // Row percentage uses the same denominators as the grand totals. For example, a group
            // with 25 incoming legs over a denominator of 200 gives 12.5 before formatting.
            entity.add(incomingTotalLegsRemoved == 0 ? "0" :
                    Formatter.formatFloatingPointPercentage(String.valueOf((((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getIncomingTotalLegs().doubleValue() / incomingTotalLegsRemoved) * 100), request.getDigitsAfterFloatPoint()) + "%");

            entity.add(String.valueOf(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getOutgoingTotalLegs()));
            entity.add(outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getOutgoingTotalLegs().doubleValue() / outgoingTotalLegsRemoved) * 100), request.getDigitsAfterFloatPoint()) + "%");

            entity.add(String.valueOf(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getInternalTotalLegs()));
            entity.add(internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getInternalTotalLegs().doubleValue() / internalLegsRemoved) * 100), request.getDigitsAfterFloatPoint()) + "%");

            entity.add(String.valueOf(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getTotalLegs()));
            entity.add(totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getTotalLegs().doubleValue() / totalLegsRemoved) * 100), request.getDigitsAfterFloatPoint()) + "%");

            data.add(entity);

            // Redirect filter for this row: the cause code's text and id under "cause_code", with
            // except set to "0". A null cause-code id adds null instead, which keeps actionValues
            // aligned index by index with data rows.
            Map<String, Object> cCodeMap = new HashMap<>();
            Map<String, String> cCode = new HashMap<>();
            List<Object> list = new ArrayList<>();
            cCode.put("text", ((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeWithFormat());
            cCode.put("value", String.valueOf(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeID()));
            list.add(cCode);
            Map<String, Object> causeCode = new HashMap<>();
            causeCode.put("except", "0");
            causeCode.put("cause_code", list);
            cCodeMap.put("cause_code", causeCode);
            actionValues.add(Objects.nonNull(((DepartmentCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeID()) ? cCodeMap : null);

            ArrayList<Object> entityDetail = new ArrayList<>();
            // Detail rows come back ordered to match the grid's sort column. For order column 0,
            // orderDetails sorts the group list itself in place.
            List<DepartmentCauseCodeReportEntity> callEntity = orderDetails(call,
                    request.getOrderColumnIndex(), request.getOrderSortKeyword());

            for (int j = 0; j < callEntity.size(); j++) {

                ArrayList<String> detail = new ArrayList<>();

                // Entity label: "-" when null. The "DIGER" entity becomes a localized "Other" with
                // a count equal to totalCauseCode minus the request's row value, or minus 4 when
                // row is null. For example, totalCauseCode 9 with row null shows "Other (5)".
                if (Objects.isNull(callEntity.get(j).getEntityName())) {
                    detail.add("-");
                } else if (callEntity.get(j).getEntityName().equals("DIGER")) {
                    detail.add(bundle.getString("Other") + " (" + (callEntity.get(j).getTotalCauseCode() - (Objects.nonNull(request.getRow()) ? request.getRow() : 4)) + ")");
                } else {
                    detail.add(callEntity.get(j).getEntityName());
                }

                // Detail counts may be null and then show "0" for both the count and its
                // percentage. Percentages use the same group-level denominators as the parent row.
                detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount()) ? callEntity.get(j).getIncomingTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount()) ? (
                        incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((callEntity.get(j).getIncomingTotalLegCount().doubleValue() / incomingTotalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%")
                        : "0");

                detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount()) ? callEntity.get(j).getOutgoingTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount()) ? (
                        outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((callEntity.get(j).getOutgoingTotalLegCount().doubleValue() / outgoingTotalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%")
                        : "0");

                detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount()) ? callEntity.get(j).getInternalTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount()) ? (
                        internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((callEntity.get(j).getInternalTotalLegCount().doubleValue() / internalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%")
                        : "0");

                detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? callEntity.get(j).getTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? (
                        totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf(((callEntity.get(j).getTotalLegCount().doubleValue() / totalLegsRemoved) * 100)), request.getDigitsAfterFloatPoint()) + "%")
                        : "0");

                entityDetail.add(detail);

            }
            // One detail list per page row, in the same order as data.
            details.add(entityDetail);
        }

        // Headers equal to "-" are always hidden. Any other column reads its saved flag from
        // columnVisibility under its index as a string key.
        ArrayList<Boolean> visibility = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        // A single redirect action to the call details report. Its values list holds one filter
        // per page row, and the clickable column comes from the user's saved order column for this
        // report, defaulting to 0.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-cause-code-list-Department", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        Map<String, Object> charts = new HashMap<>();

        // Charts are built only for on-screen views of users whose showGraph is 1. The status pie
        // chart is queried and added only when ordering by column 0 or 9.
        if (!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {
            BarReportResponse b = iReportGridBarService.getBarChart(request, user,
                    "department");
            List<BarChartReportEntity> rep = ((request.getOrderColumnIndex() == 0 ||
                    request.getOrderColumnIndex() == 9) ?
                    iDepartmentCauseCodeBarRepository.getStatusPieChart(request, "department") : null);
            Map<String, Object> gridPieChart = iReportGridBarService.getPieChart(b, bundle);
            Map<String, Object> gridStatusPieChart
                    = (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9)
                    ? iReportGridBarService.getPieChartStatus(rep, bundle)
                    : null;

            List<Object> pieChartList = new ArrayList<>();

            pieChartList.add(gridPieChart);

            if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) {
                pieChartList.add(gridStatusPieChart);
            }

            charts.put("pieChart", pieChartList);

            charts.put("barChart", b);
        }

        // An empty page or absent charts yields an empty list instead of a chart map.
        result.setChart(data.isEmpty() || charts.isEmpty() ? new ArrayList<>() : charts);

        result.setReportTitle("Cause_Code_Department_call");
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("grid-cause-code-list-Department");
        result.setFixedColumnsLeft(1);
        result.setVisibility(visibility);

        // Row details are attached unless the request's row value is exactly 0; an empty details
        // list becomes null.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(details.size() > 0 ? details : null);
        }

        // The start date carries a trailing " | " separator so that it reads as a range next to
        // the end date in the user's locale.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Returns the group's detail entities ordered by the grid's order column. Case 0 sorts the
     * group list in place by the entity's natural ordering and returns that same list. Cases 1 to
     * 8 return new lists sorted by the matching leg count, with nulls first before any reversal.
     * Any other column leaves the result empty, so no detail rows are produced.
     */
    private List<DepartmentCauseCodeReportEntity> orderDetails(final Map.Entry entry, final Integer orderColumn,
                                                               final String orderKey) {

        List<DepartmentCauseCodeReportEntity> result = new ArrayList<>();

        switch (orderColumn) {
            case 0:
                if ("desc".equalsIgnoreCase(orderKey)) {
                    Collections.sort((List<DepartmentCauseCodeReportEntity>) entry.getValue(), Collections.reverseOrder());
                } else {
                    Collections.sort((List<DepartmentCauseCodeReportEntity>) entry.getValue());
                }
                result = (List<DepartmentCauseCodeReportEntity>) entry.getValue();
                break;
            case 1:
            case 2:
                if ("desc".equalsIgnoreCase(orderKey)) {
                    // Reversing the nulls-first comparator puts null counts last in descending
                    // order.
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                }
                break;
            case 3:
            case 4:
                if ("desc".equalsIgnoreCase(orderKey)) {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                }
                break;
            case 5:
            case 6:
                if ("desc".equalsIgnoreCase(orderKey)) {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                }
                break;
            case 7:
            case 8:
                if ("desc".equalsIgnoreCase(orderKey)) {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<DepartmentCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(
                            DepartmentCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                }
                break;
            default:
                break;
        }
        // The aggregated "other" row is always moved to the end of the details
        for (int i = 0; i < result.size(); i++) {
            // After the "DIGER" entry moves to the end, index i holds the next entity; a single
            // "DIGER" entry per group always ends up last.
            if ("DIGER".equals(result.get(i).getEntityName())) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }

    /**
     * Removes entries from listOfEntries in place and returns the same list. Filters apply one
     * after another, so a group must fall within every range to remain. Ids 1, 3, 5 and 7 bound
     * the incoming, outgoing, internal and total counts, inclusive, with min and max parsed as
     * int. Ids 2, 4, 6 and 8 bound the same values as a percentage of overallTotal at index 0 to
     * 3, parsed as double. For example, id 2 with min "10", max "50" keeps a group with 30 of 200
     * incoming legs (15%). Unknown ids are ignored.
     */
    private List<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> applyValueFilters(
            final CallListReportRequest request, final List<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> listOfEntries,
            final List<Long> overallTotal) {

        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {

                // Count filters compare the group-level totals from the first entity of each
                // group.
                if (request.getValueFilters().get(i).getId() == 1) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getIncomingTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getIncomingTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        // The percentage is computed before formatting, so a bound such as "12.5"
                        // is compared against the raw ratio times 100.
                        if (((double) tmp.getValue().get(0).getIncomingTotalLegs() / overallTotal.get(0)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((double) tmp.getValue().get(0).getIncomingTotalLegs() / overallTotal.get(0)) * 100 < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getOutgoingTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getOutgoingTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (((double) tmp.getValue().get(0).getOutgoingTotalLegs() / overallTotal.get(1)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((double) tmp.getValue().get(0).getOutgoingTotalLegs() / overallTotal.get(1)) * 100 < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getInternalTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getInternalTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (((double) tmp.getValue().get(0).getInternalTotalLegs() / overallTotal.get(2)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((double) tmp.getValue().get(0).getInternalTotalLegs() / overallTotal.get(2)) * 100 < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax())
                                || tmp.getValue().get(0).getTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Map.Entry<Object, List<DepartmentCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<DepartmentCauseCodeReportEntity>> tmp = it.next();
                        if (((double) tmp.getValue().get(0).getTotalLegs() / overallTotal.get(3)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax())
                                || ((double) tmp.getValue().get(0).getTotalLegs() / overallTotal.get(3)) * 100 < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }

            }
        }

        return listOfEntries;

    }

    /**
     * Export cell types for columns 1 to 8: odd columns are integer counts and even columns their
     * percentages. Column 0, the cause-code label, has no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {

        HashMap<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());

        return excelFormat;
    }

    /**
     * Constructor injection of every collaborator that getDepartmentCalls and its helpers use.
     */
    public DepartmentCauseCodeReportService(final IDepartmentCauseCodeReportRepository departmentRepository,
                                            final HeaderUtility headerUtility,
                                            final IReportOptionsService reportOptionsService,
                                            final IUpdateCallTablesService updateCallTablesService,
                                            final ICauseCodeRepository causeCodeRepository,
                                            final CauseCodeReportUtility causeCodeReportUtility,
                                            final IReportGridBarService iReportGridBarService,
                                            final IDepartmentCauseCodeBarRepository iDepartmentCauseCodeBarRepository) {

        this.departmentRepository = departmentRepository;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.causeCodeRepository = causeCodeRepository;
        this.causeCodeReportUtility = causeCodeReportUtility;
        this.iReportGridBarService = iReportGridBarService;
        this.iDepartmentCauseCodeBarRepository = iDepartmentCauseCodeBarRepository;
    }
}
