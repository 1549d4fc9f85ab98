/*
 * Builds the cause-code-by-person grid report. Call records are grouped by formatted cause code,
 * filtered by value ranges, sorted, paged and turned into string rows of counts and percentage
 * ratios, with per-person detail rows under each cause code. Percentages are taken against totals
 * from a second repository query whose selected filters are removed through
 * CauseCodeReportUtility, so a row's share is measured against the wider data. getPersonCalls
 * drives the flow and calls applyValueFilters, orderDetails and rearrangeName in that order.
 * getExcelColumnFormat gives export cell formats for the same nine-column layout.
 */
package com.evberex.communicationsuite.services.reports.grid.causecode;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.PersonCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IPersonCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.options.ICauseCodeRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IPersonCauseCodeReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IReportGridBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IPersonCauseCodeReportService;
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
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Actual implementation for report logic of Cause Code - Person
 */

@Service
public class PersonCauseCodeReportService implements IPersonCauseCodeReportService {

    /**
     * Queried up to twice per report: once with the request as given for the rows, and once with
     * selected filters removed for the percentage bases.
     */
    private IPersonCauseCodeReportRepository personRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ICauseCodeRepository causeCodeRepository; //used as findAll
    /**
     * Returns a request with the selected filters removed, or null; on null the percentage bases
     * fall back to the groups of the main query.
     */
    private CauseCodeReportUtility causeCodeReportUtility;
    /**
     * Builds the bar and pie chart payloads, used only when the user has graphs enabled and the
     * call is not an export.
     */
    private IReportGridBarService iReportGridBarService;
    /**
     * Supplies status pie chart data, fetched only when ordering by column 0 or 9.
     */
    private IPersonCauseCodeBarRepository iPersonCauseCodeBarRepository;


    /**
     * Raw types are needed because the sorted groups are later read back as plain Map.Entry
     * objects out of an Object array and cast per cell.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ReportResponse getPersonCalls(CallListReportRequest request, User user, boolean isExport) {
        // GENERAL HEADER SETTINGS
        ReportResponse result = new ReportResponse();
        boolean isExecutive = false;

        // A length of 0 marks an executive call. Length becomes Integer.MAX_VALUE so the whole
        // list counts as one page, and the method returns once counts and footer totals are set,
        // with no rows, details, actions or charts.
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }

        // Running sums over every filtered group, not just the current page; they feed the footer
        // row.
        Long totalIncoming = 0L;
        Long totalOutgoing = 0L;
        Long totalInternal = 0L;
        Long total = 0L;

        // LOCALE - MESSAGES SETTINGS
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // GET HEADERS
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CAUSE_CODE_PERSON_HEADERS, bundle, request.getDurationType());
        // The final header count here is what stored column visibility must match below.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-cause-code-list-Person");

        ArrayList<Object> details = new ArrayList<>();
        // GET COLUMN VISIBILITY
        JSONObject columnVisibility;
        // Stored visibility is used only when it has exactly one entry per header. A size mismatch
        // is turned into an exception so that it, like any loading failure, falls into the catch
        // and rebuilds defaults.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-cause-code-list-Person");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            // Default visibility is sized to the current headers.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                // In the rebuilt defaults, every percentage column (a header containing "%")
                // starts hidden.
                if (headers.get(i).contains("%"))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }
        // EXTRACT/GET CALL RECORDS
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            // Runs only when the login type is not "vcr". getLoginType must be non-null, or
            // equalsIgnoreCase throws before this point.
            updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, bundle);
        }

        // apply the top parameter to the request length
        ReportHelper.setLengthWithTopParameter(request);
        // Each entity is one person under one cause code. The cause-code-level totals
        // (getIncomingTotalLegs and the rest) are read from the first entity of each group
        // throughout, so the code treats those values as shared by the whole group.
        List<PersonCauseCodeReportEntity> timeDepartmentCallEntities = personRepository.getCallList(request);
        // groupingBy collects into a HashMap, so group order is unspecified until the sort below.
        // A null cause code key makes groupingBy throw.
        Map<Object, List<PersonCauseCodeReportEntity>> entityListGrouped =
                timeDepartmentCallEntities.stream().collect(Collectors.groupingBy(w -> w.getCauseCodeWithFormat()));
        Set<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> entries = entityListGrouped.entrySet();

        // BASE COMPARATOR
        Comparator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> valueComparator = (e1, e2) -> {
            // SORT DATA WITH CAUSE CODE NAME
            if (request.getOrderColumnIndex() == 0) {
                // Column 0 compares cause code text with a Turkish-locale Collator, so letters
                // such as ç, ğ and ş sort in Turkish alphabetical order rather than by code point.
                // A new Collator is obtained on every comparison.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            } else {
                // Each count column and its ratio column (1/2, 3/4, 5/6, 7/8) compare the raw leg
                // total, because a ratio is that count over one shared base and gives the same
                // order. For example, ordering by column 4 compares outgoing totals such as 30
                // against 12. Column 9 or any other index falls through to total legs.
                Double v1, v2;
                // WORK AROUND FOR SORTING RATIO VALUES
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    v1 = (double) e1.getValue().get(0).getIncomingTotalLegs();
                    v2 = (double) e2.getValue().get(0).getIncomingTotalLegs();
                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    v1 = Double.valueOf(e1.getValue().get(0).getOutgoingTotalLegs().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getOutgoingTotalLegs().toString());
                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    v1 = Double.valueOf(e1.getValue().get(0).getInternalTotalLegs().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getInternalTotalLegs().toString());
                } else {
                    v1 = Double.valueOf(e1.getValue().get(0).getTotalLegs().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getTotalLegs().toString());
                }
                // Equal values return 0. Collections.sort is stable, so ties keep their earlier
                // order, which here comes from the HashMap and is unspecified.
                return v1.compareTo(v2);
            }
        };

        // These become the denominators for every percentage in rows, details, footer and ratio
        // filters.
        Long incomingTotalLegsRemoved = 0L, outgoingTotalLegsRemoved = 0L, internalLegsRemoved = 0L, totalLegsRemoved = 0L;

        // A non-null result means there is a wider request to query for the bases.
        CallListReportRequest reportRequest = causeCodeReportUtility.removeSelectedFilters(request);

        if (Objects.nonNull(reportRequest)) {
            // The groups from this second query only feed the ratio bases; none of them become
            // rows.
            List<PersonCauseCodeReportEntity> personCauseCodeReportEntityList = personRepository.getCallList(reportRequest);
            Map<Object, List<PersonCauseCodeReportEntity>> entitiesGrouped =
                    personCauseCodeReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getCauseCodeWithFormat()));
            Set<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> entriesWithRemovedFilters = entitiesGrouped.entrySet();
            for (Map.Entry<Object, List<PersonCauseCodeReportEntity>> entry : entriesWithRemovedFilters) {
                // Sums one value per cause code, again from the first entity of each group. For
                // example, groups with incoming totals 40 and 60 give an incoming base of 100.
                incomingTotalLegsRemoved += entry.getValue().get(0).getIncomingTotalLegs();
                outgoingTotalLegsRemoved += entry.getValue().get(0).getOutgoingTotalLegs();
                internalLegsRemoved += entry.getValue().get(0).getInternalTotalLegs();
                totalLegsRemoved += entry.getValue().get(0).getTotalLegs();

            }
        } else {
            // With no wider request, the bases are the totals of the main query's groups. They are
            // taken before value filters, so a shown group's share is measured against everything
            // the request matched.
            for (Map.Entry<Object, List<PersonCauseCodeReportEntity>> entry : entries) {
                incomingTotalLegsRemoved += entry.getValue().get(0).getIncomingTotalLegs();
                outgoingTotalLegsRemoved += entry.getValue().get(0).getOutgoingTotalLegs();
                internalLegsRemoved += entry.getValue().get(0).getInternalTotalLegs();
                totalLegsRemoved += entry.getValue().get(0).getTotalLegs();
            }
        }

        // Order is incoming, outgoing, internal, total; applyValueFilters reads the bases by
        // indices 0 to 3 in that order.
        List<Long> overallTotal = new ArrayList<>(Arrays.asList(incomingTotalLegsRemoved, outgoingTotalLegsRemoved, internalLegsRemoved, totalLegsRemoved));

        // The entries go into an ArrayList so the filter's iterator removal and the sort work on
        // this list, not on the map's entry set.
        List<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> listOfEntries = new ArrayList<>(entries);

        // Value filters run before sorting and before the footer sums. Removed groups drop out of
        // the rows and footer totals but still count in the ratio bases.
        listOfEntries = applyValueFilters(request, listOfEntries, overallTotal);

        // SORT CALLS
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            // Only the exact string "desc" selects descending; null or any other value sorts
            // ascending.
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // CONVERT LIST TO MAP AGAIN
        LinkedHashMap<Object, List<PersonCauseCodeReportEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());

        // The LinkedHashMap keeps the sorted order. Keys are distinct because they come from
        // groupingBy, so no entry is overwritten.
        for (Map.Entry<Object, List<PersonCauseCodeReportEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        // The entries become an Object list so pages can be read by index. Each element is a
        // Map.Entry, which is why the cells below use raw casts.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;

        // endIndex clamps the page to the list size. For example, start 20, length 10 and 25
        // groups gives 30 > 25, so endIndex is 25 and the page shows groups 20 to 24.
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // The footer sums cover every filtered group, not only the page. In the footer, each
        // percentage is the summed count over its base times 100; for example, 30 of 120 gives 25
        // before formatting with the requested digits and a "%" sign. A zero base shows "0" with
        // no sign, which also avoids the division.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalIncoming += ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getIncomingTotalLegs();
            totalOutgoing += ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getOutgoingTotalLegs();
            totalInternal += ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getInternalTotalLegs();
            total += ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getTotalLegs();
        }


        // prepare data for footer
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                totalIncoming.toString(),

                // column 2
                incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) totalIncoming / incomingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalOutgoing.toString(),

                // column 4
                outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) totalOutgoing / outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalInternal.toString(),

                // column 6
                internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) totalInternal / internalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%",
                total.toString(),

                // column 8
                totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) total / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%"));


        // The record count is the number of cause code groups after filtering, passed with top to
        // the helper. The same value is reported as both total and filtered.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // The footer is sent only when no top parameter is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // Executive calls end here, with only counts and footer totals filled.
        if (isExecutive)
            return result;

        // SET ACTION SETTINGS
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // data, actionValues and details stay index-aligned, with one entry per shown row.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        // GET ALL CAUSE CODES HERE
        causeCodeRepository.findAll();

        // SET RECORDS WITH INLINE PAGING
        for (int i = request.getStart(); i < endIndex; i++) {
            // Walks only the current page, from start up to the clamped endIndex.
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            // Row layout is the name, then count/percentage pairs for incoming, outgoing, internal
            // and total: nine cells matching getExcelColumnFormat keys 1 to 8. A cause code of
            // "Unknown" is replaced by its localized text.
            ArrayList<String> entity = new ArrayList<>();
            // set cause code name
            entity.add("Unknown".equals(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeWithFormat()) ? bundle.getString("Unknown") : ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeWithFormat());

            // set incoming call entity
            entity.add(String.valueOf(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getIncomingTotalLegs()));
            // The group count is divided by the matching base and multiplied by 100; for example,
            // 15 of 60 gives 25, which is formatted to the requested digits and given a "%" sign.
            // A zero base yields "0".
            entity.add(incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getIncomingTotalLegs() / incomingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");

            // set outgoing call entity
            entity.add(String.valueOf(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getOutgoingTotalLegs()));
            entity.add(outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getOutgoingTotalLegs() / outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");

            // set internal call entity
            entity.add(String.valueOf(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getInternalTotalLegs()));
            entity.add(internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getInternalTotalLegs() / internalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");

            // set all call entity
            entity.add(String.valueOf(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getTotalLegs()));
            entity.add(totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getTotalLegs() / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");


            data.add(entity);
            // Builds the filter payload for the redirect action: a cause_code object with except
            // "0" and a single text/value pair for this group's cause code.
            Map<String, Object> cCodeMap = new HashMap<>();
            Map<String, String> cCode = new HashMap<>();
            List<Object> list = new ArrayList<>();
            cCode.put("text", ((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeWithFormat());
            cCode.put("value ", String.valueOf(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeID()));
            list.add(cCode);
            Map<String, Object> causeCode = new HashMap<>();
            causeCode.put("except", "0");
            causeCode.put("cause_code", list);
            cCodeMap.put("cause_code", causeCode);


            // A null placeholder is added when the cause code ID is null, so actionValues stays
            // aligned with the data rows.
            actionValues.add(Objects.nonNull(((PersonCauseCodeReportEntity) ((List) call.getValue()).get(0)).getCauseCodeID()) ? cCodeMap : null);


            ArrayList<Object> entityDetail = new ArrayList<>();
            // Detail rows for this group are ordered by the same column and direction as the grid.
            // A null sort keyword becomes "", which sorts ascending.
            List<PersonCauseCodeReportEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), Objects.toString(request.getOrderSortKeyword(), ""));
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> detail = new ArrayList<>();
                // A null entity name shows "-". The "DIGER" entity shows the localized Other label
                // with getTotalCauseCode minus row, or minus 4 when row is null; for example, 10
                // with row 4 gives "Other (6)".
                if (Objects.isNull(callEntity.get(j).getEntityName())) {
                    detail.add("-");
                } else if (callEntity.get(j).getEntityName().equals("DIGER")) {
                    //TODO:(4)yerine top varsa onu al
                    detail.add(bundle.getString("Other") + " (" + (callEntity.get(j).getTotalCauseCode() - (Objects.nonNull(request.getRow()) ? request.getRow() : 4)) + ")");
                } else
                    detail.add(rearrangeName(request, callEntity.get(j)));

                // A null detail count shows "0" for both its count and its percentage. Detail
                // percentages use the same cause-code-level bases as the parent rows, not the
                // group's own total.
                detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount()) ? callEntity.get(j).getIncomingTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount()) ? incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getIncomingTotalLegCount() / incomingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount()) ? callEntity.get(j).getOutgoingTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount()) ? outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getOutgoingTotalLegCount() / outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount()) ? callEntity.get(j).getInternalTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount()) ? internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getInternalTotalLegCount() / internalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? callEntity.get(j).getTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getTotalLegCount() / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                entityDetail.add(detail);
            }
            // One list of detail rows per shown row, in the same order as data.
            details.add(entityDetail);
        }

        // set visibility of columns
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Visibility is read from columnVisibility by the column index as a string key. A header
        // of "-" is always hidden, whatever value is stored.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // set first column details action for execute the details of interrelated column
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        // The first-column action redirects to the call details report and carries each row's
        // cause code filter from actionValues.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-cause-code-list-Person", 0));
        routeDetail.setValues(actionValues);

        actions.add(routeDetail);
        //report chart settings
        Map<String, Object> charts = new HashMap<>();
        // Charts are built only for non-export calls when showGraph is exactly 1; a null setting
        // means no charts.
        if (!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {

            BarReportResponse b = iReportGridBarService.getBarChart(request, user, "person");
            // The status pie chart is fetched and built only when ordering by column 0 or 9.
            // Otherwise it stays null and is left out of the pie list.
            List<BarChartReportEntity> rep = (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) ? iPersonCauseCodeBarRepository.getStatusPieChart(request, "person") : null;

            Map<String, Object> gridPieChart = iReportGridBarService.getPieChart(b, bundle);
            Map<String, Object> gridStatusPieChart = (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) ? iReportGridBarService.getPieChartStatus(rep, bundle):null;


            List<Object> pieChartList = new ArrayList<>();
            pieChartList.add(gridPieChart);
            if(request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) {
                pieChartList.add(gridStatusPieChart);
            }
            charts.put("pieChart", pieChartList);
            charts.put("barChart", b);
        }

        // The chart field becomes an empty list when there are no rows or no charts were built.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);

        result.setReportTitle("Cause_Code_Person_call");
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("grid-cause-code-list-Person");
        result.setFixedColumnsLeft(1);
        result.setVisibility(visibility);
        // Row details are sent when row is null or non-zero, and are omitted when row is 0. An
        // empty details list is sent as null.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(details.size() > 0 ? details : null);

        // The start date carries a " / " suffix; the end date is set unchanged.
        result.setStartDate(request.getDateStart() + " / ");
        result.setEndDate(request.getDateEnd());
        return result;
    }

    /**
     * When sub data is going, make their sort
     *
     * @param entry       entry which will be sorted
     * @param orderColumn which columns will be sorted
     * @param orderKey    asc/desc will be done
     * @return wanted list
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<PersonCauseCodeReportEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        // result stays empty for any order column outside 0 to 8, such as 9, so those groups show
        // no detail rows. orderColumn must be non-null, because switching on a null Integer
        // throws.
        List<PersonCauseCodeReportEntity> result = new ArrayList<>();
        switch (orderColumn) {
            case 0: // Sort by natural order
                if (orderKey.equalsIgnoreCase("desc")) {
                    // Column 0 sorts the group's own list in place by the entity's natural
                    // ordering, so the list stored in the grouped map is reordered too. The other
                    // columns sort a new list built from a stream.
                    Collections.sort((List<PersonCauseCodeReportEntity>) entry.getValue(), Collections.reverseOrder());
                } else {
                    Collections.sort((List<PersonCauseCodeReportEntity>) entry.getValue());
                }
                result = (List<PersonCauseCodeReportEntity>) entry.getValue();
                break;
            // The count and ratio columns sort by the person's own leg count. Nulls come first in
            // ascending order and, after reversed(), last in descending order.
            case 1: // Sort by incoming count
            case 2: // Order by ratio
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                else
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                break;
            case 3: // Sort by outgoing count
            case 4: // Order by ratio
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                else
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                break;
            case 5: // Sort by internal count
            case 6: // Order by ratio
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                else
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                break;
            case 7: // Sort by total count
            case 8: // Order by ratio
                if (orderKey.equalsIgnoreCase("desc"))
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed()).collect(Collectors.toList());
                else
                    result = ((List<PersonCauseCodeReportEntity>) entry.getValue()).stream().sorted(Comparator.comparing(PersonCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
                break;
        }

        // move the "other" row to the end
        for (int i = 0; i < result.size(); i++) {
            if ("DIGER".equals(result.get(i).getEntityName())) {
                result.add(result.get(i));
                result.remove(i);

            }
        }
        return result;
    }

    /**
     * All the subs are clean according to value filter
     *  @param request
     * @param listOfEntries
     * @param overallTotal
     */
    private List<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> listOfEntries, List<Long> overallTotal) {
        // Filter ids 1, 3, 5 and 7 are inclusive count ranges on incoming, outgoing, internal and
        // total legs. Ids 2, 4, 6 and 8 are inclusive percentage ranges against bases 0 to 3.
        // Filters narrow the list one after another, and other ids are ignored. Min and max are
        // parsed on every comparison, so a non-numeric bound throws NumberFormatException.
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        // A group is kept only when min ≤ count ≤ max. For example, with min "5"
                        // and max "20", a total of 12 stays and 25 is removed.
                        if (!(tmp.getValue().get(0).getIncomingTotalLegs() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getIncomingTotalLegs() >= Integer.parseInt(request.getValueFilters().get(i).getMin())))
                            it.remove();
                    }
                }

                if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        // The share is count / base × 100; for example, 30 of 120 gives 25.0,
                        // which is kept for the range 10 to 30. With a zero base, 0/0 is NaN and
                        // both comparisons are false, so the group stays. A positive count over
                        // zero is Infinity, which exceeds max, so that group is removed.
                        if (((double) tmp.getValue().get(0).getIncomingTotalLegs() / overallTotal.get(0)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getIncomingTotalLegs() / overallTotal.get(0)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }

                if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getOutgoingTotalLegs() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getOutgoingTotalLegs() >= Integer.parseInt(request.getValueFilters().get(i).getMin())))
                            it.remove();
                    }
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        if (((double) tmp.getValue().get(0).getOutgoingTotalLegs() / overallTotal.get(1)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax()) || ((double) tmp.getValue().get(0).getOutgoingTotalLegs() / overallTotal.get(1)) * 100 < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }

                if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getInternalTotalLegs() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getInternalTotalLegs() >= Integer.parseInt(request.getValueFilters().get(i).getMin())))
                            it.remove();
                    }
                }

                if (request.getValueFilters().get(i).getId() == 6) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        if (((double) tmp.getValue().get(0).getInternalTotalLegs() / overallTotal.get(2)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getInternalTotalLegs() / overallTotal.get(2)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }

                if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        if (!(tmp.getValue().get(0).getTotalLegs() <= Integer.parseInt(request.getValueFilters().get(i).getMax()) && tmp.getValue().get(0).getTotalLegs() >= Integer.parseInt(request.getValueFilters().get(i).getMin())))
                            it.remove();
                    }
                }

                if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Map.Entry<Object, List<PersonCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Map.Entry<Object, List<PersonCauseCodeReportEntity>> tmp = it.next();
                        if (((double) tmp.getValue().get(0).getTotalLegs() / overallTotal.get(3)) * 100 > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getTotalLegs() / overallTotal.get(3)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }
            }
        }
        // Returns the same list instance it received, now filtered in place.
        return listOfEntries;
    }


    /**
     * Builds the display name of a detail entity according to the chosen options, such as adding the
     * record number and/or the title
     *  @param request
     * @param entity
     */
    private String rearrangeName(CallListReportRequest request, PersonCauseCodeReportEntity entity) {
        // With both flags on, the name gets "(recordNo - title)", or just whichever of the two is
        // non-empty, or stays plain; for example, name N, record 102 and title Lead give "N (102 -
        // Lead)". A null flag counts as off.
        if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getEntityName().concat(" (").concat(entity.getRecordNo()).concat(" - ").concat(entity.getTitle()).concat(")");
            } else if (!StringUtils.isEmpty(entity.getTitle()) && StringUtils.isEmpty(entity.getRecordNo())) {
                return entity.getEntityName().concat(" (").concat(entity.getTitle()).concat(")");
            } else if (StringUtils.isEmpty(entity.getTitle()) && !StringUtils.isEmpty(entity.getRecordNo()))
                return entity.getEntityName().concat(" (").concat(entity.getRecordNo()).concat(")");
            else
                return entity.getEntityName();
        } else if (Objects.nonNull(request.getShowRecordNo()) && request.getShowRecordNo() && !StringUtils.isEmpty(entity.getRecordNo())) {
            // Record number only, appended when non-empty.
            return entity.getEntityName().concat(" (").concat(entity.getRecordNo()).concat(")");
        } else if (Objects.nonNull(request.getShowTitle()) && request.getShowTitle() && !StringUtils.isEmpty(entity.getTitle())) {
            // Title only, appended when non-empty; with nothing to add, the bare entity name is
            // returned.
            return entity.getEntityName().concat(" (").concat(entity.getTitle()).concat(")");
        }

        return entity.getEntityName();
    }

    /**
     * Columns 1 to 8 alternate between integer and percentage formats, matching the count/ratio
     * pairs of each row. Column 0, the name, gets no entry, and the request is not read.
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
     * Spring injects all eight collaborators through this constructor; none are checked for null.
     */
    public PersonCauseCodeReportService(final IPersonCauseCodeReportRepository personRepository,
                                        final HeaderUtility headerUtility,
                                        final IReportOptionsService reportOptionsService,
                                        final IUpdateCallTablesService updateCallTablesService,
                                        final ICauseCodeRepository causeCodeRepository,
                                        final CauseCodeReportUtility causeCodeReportUtility,
                                        final IReportGridBarService iReportGridBarService,
                                        final IPersonCauseCodeBarRepository iPersonCauseCodeBarRepository) {
        this.personRepository = personRepository;
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.updateCallTablesService = updateCallTablesService;
        this.causeCodeRepository = causeCodeRepository;
        this.causeCodeReportUtility = causeCodeReportUtility;
        this.iReportGridBarService = iReportGridBarService;
        this.iPersonCauseCodeBarRepository = iPersonCauseCodeBarRepository;
    }
}
