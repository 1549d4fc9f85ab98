/*
 * Builds a grid report that groups call rows by formatted cause code and pages, sorts and filters
 * the groups. It also attaches one row of detail per entity under each group, plus grand totals,
 * column visibility, drill-down actions and optional charts. `getSiteCalls` queries the repository
 * once with the request's filters. When `removeSelectedFilters` returns a request, it queries a
 * second time with that request to get the denominators for every percentage. It then calls
 * `applyValueFilters` to drop groups by value range and `orderDetails` to sort each page row's
 * entity list. The cause-code totals of a group are always read from the first row of that group.
 */
package com.evberex.communicationsuite.services.reports.grid.causecode;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.SiteCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ISiteCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.options.ICauseCodeRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.ISiteCauseCodeReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IReportGridBarService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.ISiteCauseCodeReportService;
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class SiteCauseCodeReportService implements ISiteCauseCodeReportService {

    /**
     * Queried up to twice per report, once with the request as given and once with the request
     * returned by `removeSelectedFilters`.
     */
    private ISiteCauseCodeReportRepository siteRepository;
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private ICauseCodeRepository causeCodeRepository;
    private CauseCodeReportUtility causeCodeReportUtility;
    /**
     * Used only when a chart is wanted: it builds the bar chart and converts it into the
     * cause-code pie chart.
     */
    private IReportGridBarService iReportGridBarService;
    /**
     * Supplies the rows for the status pie chart, which is fetched only when ordering by column 0
     * or 9.
     */
    private ISiteCauseCodeBarRepository iSiteCauseCodeBarRepository;

    /**
     * Returns one page of the report. When the request length is 0, it returns only the record
     * counts and grand totals. Percentages are computed against the totals of the
     * `removeSelectedFilters` query when that request is non-null. Otherwise they use the totals
     * of the groups fetched before value filtering.
     */
    @Override
    public ReportResponse getSiteCalls(CallListReportRequest request, User user, boolean isExport) {
        // Initializes required objects and utilities
        ReportResponse result = new ReportResponse();
        // Marks the summary-only mode: the method returns right after the counts and grand totals
        // are set, skipping rows, details, actions and charts.
        boolean isExecutive = false;

        // A length of 0 is rewritten to `Integer.MAX_VALUE` so the repository and the paging
        // bounds take every group.
        if(request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }

        Long totalIncoming = 0L, totalOutgoing = 0L, totalInternal = 0L, total = 0L;

        // The user's locale picks the message bundle used for headers, the "Unknown" and "Other"
        // labels, and the overall-total label.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Prepares headers with localization support
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CAUSE_CODE_SITE_HEADERS, bundle, request.getDurationType());
        // The report id string used here is also used for visibility lookup, the order column and
        // `setReportId`, so all four must stay the same.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-cause-code-list-Site");
        ArrayList<Object> details = new ArrayList<>();
        JSONObject columnVisibility;

        // Loads user's column visibility preferences with fallback to defaults
        try {
            // Stored preferences are used only if they hold exactly one entry per header.
            // Otherwise the throw below sends control to the defaults.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-cause-code-list-Site");

            if(columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            // Defaults are rebuilt from the header count. Any header containing "%" is then set to
            // false, so percentage columns start hidden.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // Percentage columns are hidden by default
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%"))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }

        // Updates call tables unless logged in with the VCR login type
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, bundle);

        // Retrieves base call data from repository
        ReportHelper.setLengthWithTopParameter(request);
        // Each returned row holds its group's cause-code totals and one entity's leg counts, and
        // many rows share one cause code.
        List<SiteCauseCodeReportEntity> timeDepartmentCallEntities = siteRepository.getCallList(request);

        // Groups and processes entities by cause code
        Map<Object, List<SiteCauseCodeReportEntity>> entityListGrouped = timeDepartmentCallEntities.stream().collect(Collectors.groupingBy(w -> w.getCauseCodeWithFormat()));
        // The keys come from `getCauseCodeWithFormat`, so rows whose formatted cause code is equal
        // fall into one group.
        Set<Entry<Object, List<SiteCauseCodeReportEntity>>> entries = entityListGrouped.entrySet();

        // Sorts groups for the grid. Column 0 compares the key strings with a Turkish-locale
        // `Collator`. Every other index compares the group's first-row totals as doubles.
        Comparator<Entry<Object, List<SiteCauseCodeReportEntity>>> valueComparator = (e1, e2) -> {
            if(request.getOrderColumnIndex() == 0)
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            else {
                Double v1 = 0d, v2 = 0d;
                // Columns come in pairs of count and percentage: 1–2 incoming, 3–4 outgoing, 5–6
                // internal. Any other index, including 7–8, falls to total legs, because a
                // percentage sorts the same as its count.
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    v1 = (double) e1.getValue().get(0).getIncomingTotalLegs();
                    v2 = (double) e2.getValue().get(0).getIncomingTotalLegs();
                } else if(request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    v1 = Double.valueOf(e1.getValue().get(0).getOutgoingTotalLegs().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getOutgoingTotalLegs().toString());
                } else if(request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    v1 = Double.valueOf(e1.getValue().get(0).getInternalTotalLegs().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getInternalTotalLegs().toString());
                } else {
                    v1 = Double.valueOf(e1.getValue().get(0).getTotalLegs().toString());
                    v2 = Double.valueOf(e2.getValue().get(0).getTotalLegs().toString());
                }

                return v1.compareTo(v2);
            }
        };

        // These four sums become the percentage denominators for the grand totals, the page rows
        // and the detail rows. A zero denominator makes the matching percentage cells show plain
        // "0".
        Long incomingTotalLegsRemoved = 0L;
        Long outgoingTotalLegsRemoved = 0L;
        Long internalLegsRemoved = 0L;
        Long totalLegsRemoved = 0L;
        // When this returns null, the denominators fall back to the groups already fetched, before
        // value filtering.
        CallListReportRequest reportRequest=causeCodeReportUtility.removeSelectedFilters(request);

        // Each group contributes its first row's totals once, so the entity rows of one group are
        // not counted several times. For example, two groups with 40 and 60 incoming give an
        // incoming denominator of 100.
        if(Objects.nonNull(reportRequest)){
            List<SiteCauseCodeReportEntity> siteCauseCodeReportEntityList=siteRepository.getCallList(reportRequest);
            Map<Object, List<SiteCauseCodeReportEntity>> entitiesGrouped=  siteCauseCodeReportEntityList.stream().collect(Collectors.groupingBy(w -> w.getCauseCodeWithFormat()));
            Set<Entry<Object, List<SiteCauseCodeReportEntity>>> entriesWithRemovedFilters=entitiesGrouped.entrySet();
            for (Entry<Object,List<SiteCauseCodeReportEntity>> entry:entriesWithRemovedFilters){
                incomingTotalLegsRemoved= incomingTotalLegsRemoved + entry.getValue().get(0).getIncomingTotalLegs();
                outgoingTotalLegsRemoved = outgoingTotalLegsRemoved + entry.getValue().get(0).getOutgoingTotalLegs();
                internalLegsRemoved = internalLegsRemoved + entry.getValue().get(0).getInternalTotalLegs();
                totalLegsRemoved = totalLegsRemoved + entry.getValue().get(0).getTotalLegs();
            }
        } else {
            // Sums the same four totals over the first query's groups. `applyValueFilters` has not
            // run yet, so every fetched group counts.
            for (Entry<Object, List<SiteCauseCodeReportEntity>> entry : entries) {
                incomingTotalLegsRemoved = incomingTotalLegsRemoved + entry.getValue().get(0).getIncomingTotalLegs();
                outgoingTotalLegsRemoved = outgoingTotalLegsRemoved + entry.getValue().get(0).getOutgoingTotalLegs();
                internalLegsRemoved = internalLegsRemoved + entry.getValue().get(0).getInternalTotalLegs();
                totalLegsRemoved = totalLegsRemoved + entry.getValue().get(0).getTotalLegs();
            }
        }

        // The order is incoming, outgoing, internal, total, and `applyValueFilters` reads it by
        // index 0 to 3.
        List<Long> overallTotal = new ArrayList<>(Arrays.asList(incomingTotalLegsRemoved, outgoingTotalLegsRemoved, internalLegsRemoved, totalLegsRemoved));
        List<Entry<Object, List<SiteCauseCodeReportEntity>>> listOfEntries = new ArrayList<>(entries);
        // Removes groups from this list in place, so the grand totals below cover only groups that
        // pass the value filters, while the denominators do not change.
        listOfEntries = applyValueFilters(request, listOfEntries, overallTotal);

        // Descending order applies only to the exact lowercase keyword "desc"; null or any other
        // text sorts ascending.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }

        // A `LinkedHashMap` keeps the sorted order when the entries are turned back into an
        // indexed array for paging.
        LinkedHashMap<Object, List<SiteCauseCodeReportEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());

        for(Entry<Object,List<SiteCauseCodeReportEntity>> entry : listOfEntries){
            sortedByValue.put(entry.getKey(), entry.getValue());
        }

        // The entries become a positional list, so rows `start` up to `endIndex` can be picked out
        // of the sorted groups.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;

        // The end is clamped to the number of groups. With start 20, length 10 and 25 groups,
        // `endIndex` is 25 and the page shows 5 rows.
        if(request.getStart()+request.getLength() > valuesAsArray.size()){
            endIndex = valuesAsArray.size();
        } else {
            endIndex = request.getLength() + request.getStart();
        }

        // Calculates grand totals for the entire dataset
        for (int i = 0; i < valuesAsArray.size(); i++)
        {
            // The grand totals loop over every filtered group, not just the current page.
            Entry call = (Entry) valuesAsArray.get(i);
            totalIncoming += ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getIncomingTotalLegs();
            totalOutgoing += ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getOutgoingTotalLegs();
            totalInternal += ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getInternalTotalLegs();
            total += ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getTotalLegs();
        }

        // Computes grand totals for display
        ArrayList<String> grandTotals = new ArrayList<>(
            Arrays.asList(
            bundle.getString("Overall_total"),
            totalIncoming.toString(),
            incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) totalIncoming / incomingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%",
            totalOutgoing.toString(),
            outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) totalOutgoing / outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%",
            totalInternal.toString(),
            internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) totalInternal / internalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%",
            total.toString(),
            totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) total / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%")
        );

        // The group count is passed through `ReportHelper.delegateSizeOfReports` together with the
        // top parameter before being reported as both the filtered and the total record count.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top parameter is set; with a top value, the field is
        // null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // Summary-only requests stop here, so none of the rows, headers or visibility below are
        // set on the response.
        if(isExecutive){
            return result;
        }

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        causeCodeRepository.findAll();

        // Processes each call record for display
        for (int i = request.getStart(); i < endIndex; i++) {
            // Each page row renders a group from its first entity row: the label, then count and
            // percentage pairs in the header order of incoming, outgoing, internal and total.
            Entry call = (Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();

            // The raw label "Unknown" is replaced by the localized "Unknown" message; any other
            // formatted cause code is shown as it is.
            entity.add("Unknown".equals(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getCauseCodeWithFormat()) ? bundle.getString("Unknown"): ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getCauseCodeWithFormat());
            entity.add(String.valueOf(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getIncomingTotalLegs()));
            // For example, a group with 30 incoming legs and an incoming denominator of 120 shows
            // 25 formatted to `getDigitsAfterFloatPoint` digits, plus "%".
            entity.add(incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getIncomingTotalLegs() / incomingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");
            entity.add(String.valueOf(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getOutgoingTotalLegs()));
            entity.add(outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getOutgoingTotalLegs() / outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");
            entity.add(String.valueOf(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getInternalTotalLegs()));
            entity.add(internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getInternalTotalLegs() / internalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");
            entity.add(String.valueOf(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getTotalLegs()));
            entity.add(totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getTotalLegs() / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%");

            data.add(entity);
            // Builds action mapping for drill-down links
            Map<String, Object> cCodeMap = new HashMap<>();
            Map<String, String> cCode = new HashMap<>();
            List<Object> list = new ArrayList<>();
            // The drill-down filter pairs the shown cause-code text with its id as a string,
            // nested under the "cause_code" key with an "except" flag of "0".
            cCode.put("text", ((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getCauseCodeWithFormat());
            cCode.put("value", String.valueOf(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getCauseCodeID()));
            list.add(cCode);
            Map<String, Object> causeCode = new HashMap<>();
            causeCode.put("except", "0");
            causeCode.put("cause_code", list);
            cCodeMap.put("cause_code", causeCode);
            // A null entry is added when the cause-code id is null, so `actionValues` stays
            // aligned by index with the data rows.
            actionValues.add(Objects.nonNull(((List<SiteCauseCodeReportEntity>) call.getValue()).get(0).getCauseCodeID()) ? cCodeMap : null);

            // Processes detailed site data for each cause code
            ArrayList<Object> entityDetail = new ArrayList<>();
            // Sorts this group's entity rows by the same column and direction as the grid. Here
            // the keyword check ignores case, unlike the group sort above.
            List<SiteCauseCodeReportEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), Objects.toString(request.getOrderSortKeyword(), ""));

            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> detail = new ArrayList<>();

                // A null entity name is shown as "-".
                if(Objects.isNull(callEntity.get(j).getEntityName())){
                    detail.add("-");
                } else if (callEntity.get(j).getEntityName().equals("DIGER")) {
                    // The "DIGER" row is labelled with the localized "Other" and a count. The
                    // count is `getTotalCauseCode` minus the request's row value, which defaults
                    // to 4 when null. For example, 10 with a null row value gives "Other (6)".
                    detail.add(bundle.getString("Other") +" "+ "("+ (callEntity.get(j).getTotalCauseCode() - (Objects.nonNull(request.getRow()) ? request.getRow() : 4)) +")");
                } else {
                    detail.add(callEntity.get(j).getEntityName());
                }

                // Detail counts can be null. Null counts show "0" and null percentages show "0",
                // without calling the formatter.
                detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount()) ? callEntity.get(j).getIncomingTotalLegCount().toString() : "0");
                // Detail percentages divide by the same denominators as the group rows, so an
                // entity's share is measured against the overall total, not against its own group.
                detail.add(Objects.nonNull(callEntity.get(j).getIncomingTotalLegCount())? incomingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getIncomingTotalLegCount() / incomingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount()) ? callEntity.get(j).getOutgoingTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getOutgoingTotalLegCount()) ? outgoingTotalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getOutgoingTotalLegCount() / outgoingTotalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount()) ? callEntity.get(j).getInternalTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getInternalTotalLegCount()) ? internalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getInternalTotalLegCount() / internalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? callEntity.get(j).getTotalLegCount().toString() : "0");
                detail.add(Objects.nonNull(callEntity.get(j).getTotalLegCount()) ? totalLegsRemoved == 0 ? "0" : Formatter.formatFloatingPointPercentage(String.valueOf((double) callEntity.get(j).getTotalLegCount() / totalLegsRemoved * 100), request.getDigitsAfterFloatPoint()) + "%" : "0");
                entityDetail.add(detail);
            }

            details.add(entityDetail);
        }

        // There is one flag per header: headers that read "-" are always hidden, and the others
        // take the stored or default flag at the same index.
        ArrayList<Boolean> visibility = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // Configures navigation action for drill-down to detailed reports
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        // One redirect action covers the whole grid; the client pairs `actionValues` with the data
        // rows by index.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        // The drill-down column comes from the user's column-order settings for this report, with
        // 0 passed to `getOrderColumn`.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-cause-code-list-Site",0));
        routeDetail.setValues(actionValues);actions.add(routeDetail);
        Map<String,Object> charts=new HashMap<>();
        // Charts are built only for non-export calls by users whose `getShowGraph` is exactly 1.
        if(!isExport && Objects.nonNull(user.getShowGraph()) && user.getShowGraph()==1) {
            BarReportResponse b=iReportGridBarService.getBarChart(request,user,"site");
            Map<String,Object> gridPieChart=iReportGridBarService.getPieChart(b,bundle);
            // The status pie is fetched and added only when ordering by column 0 or 9, so the pie
            // chart list holds either one chart or two.
            List<BarChartReportEntity> rep=request.getOrderColumnIndex()==0 || request.getOrderColumnIndex()==9 ? iSiteCauseCodeBarRepository.getStatusPieChart(request,"site"):null;
            Map<String,Object> gridStatusPieChart=request.getOrderColumnIndex()==0 || request.getOrderColumnIndex()==9 ? iReportGridBarService.getPieChartStatus(rep,bundle):null;
            List<Object> pieChartList=new ArrayList<>();
            pieChartList.add(gridPieChart);
            if(request.getOrderColumnIndex()==0 || request.getOrderColumnIndex()==9) {
                pieChartList.add(gridStatusPieChart);
            }
            charts.put("pieChart",pieChartList);
            charts.put("barChart",b);

        }
        // The response gets the chart map only when there is at least one data row and a chart was
        // built; otherwise it gets an empty list.
        result.setChart(!CollectionUtils.isEmpty(data)  && !charts.isEmpty() ? charts : new ArrayList<>());
        result.setReportTitle("Cause_Code_Site_Call");
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("grid-cause-code-list-Site");
        result.setFixedColumnsLeft(1);
        result.setVisibility(visibility);

        // Detail rows are attached when the row setting is null or non-zero; an empty details list
        // is sent as null.
        if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(details.size() > 0 ? details : null);

        // The start date carries a " | " suffix so the start and end dates read as one range when
        // shown together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Sorts one group's entity rows for the column in `orderColumn`. Column 0 sorts the group's
     * own list in place by natural order. Columns 1 to 8 build a new list sorted by the matching
     * per-entity count, with nulls first. For any other index, the result stays empty and no
     * detail rows are shown. Afterwards, any "DIGER" row is moved to the end.
     */
    private List<SiteCauseCodeReportEntity> orderDetails(Entry entry, Integer orderColumn, String orderKey) {
        // Prepare result list for ordering results
        List<SiteCauseCodeReportEntity> result = new ArrayList<>();

        // Select appropriate sorting method based on column index
        switch (orderColumn) {
        case 0:
            // Sort by the entities' natural order when ordering by column 0
            if (orderKey.equalsIgnoreCase("desc")) {
                // `Collections.sort` modifies the grouped list itself, so the map entry's order
                // changes too.
                Collections.sort((List<SiteCauseCodeReportEntity>) entry.getValue(), Collections.reverseOrder());
            } else {
                Collections.sort((List<SiteCauseCodeReportEntity>) entry.getValue());
            }
            result = (List<SiteCauseCodeReportEntity>) entry.getValue();
            break;

        case 1:
        case 2:
            // Sort by incoming leg count for columns 1-2
            if (orderKey.equalsIgnoreCase("desc")) {
                // `reversed()` flips the whole comparator, null handling included, so in
                // descending order null counts come last.
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                        .collect(Collectors.toList());
            } else {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getIncomingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
                        .collect(Collectors.toList());
            }
            break;

        case 3:
        case 4:
            // Sort by outgoing leg count for columns 3-4
            if (orderKey.equalsIgnoreCase("desc")) {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                        .collect(Collectors.toList());
            } else {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getOutgoingTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
                        .collect(Collectors.toList());
            }
            break;

        case 5:
        case 6:
            // Sort by internal leg count for columns 5-6
            if (orderKey.equalsIgnoreCase("desc")) {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                        .collect(Collectors.toList());
            } else {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getInternalTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
                        .collect(Collectors.toList());
            }
            break;

        case 7:
        case 8:
            // Sort by total leg count for columns 7-8
            if (orderKey.equalsIgnoreCase("desc")) {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                        .collect(Collectors.toList());
            } else {
                result = ((List<SiteCauseCodeReportEntity>) entry.getValue()).stream()
                        .sorted(Comparator.comparing(SiteCauseCodeReportEntity::getTotalLegCount, Comparator.nullsFirst(Comparator.naturalOrder())))
                        .collect(Collectors.toList());
            }
            break;
        }

        // Move "DIGER" (Other) value to the end of the list for proper display
        for (int i = 0; i < result.size(); i++) {
            // Each "DIGER" row is appended and then removed from its old spot. For example, [A,
            // DIGER, B] becomes [A, B, DIGER]. When the loop reaches the moved row at the last
            // index, the same add and remove leave it there.
            if ("DIGER".equals(result.get(i).getEntityName())) {
                result.add(result.get(i));
                result.remove(i);
            }
        }

        return result;
    }

    /**
     * Applies each value filter in turn to the list, removing entries in place, so filters combine
     * as an AND. Bounds are inclusive. Odd ids 1, 3, 5 and 7 test the incoming, outgoing, internal
     * and total leg counts, parsed as integers. Even ids 2, 4, 6 and 8 test those counts as
     * percentages of `overallTotal` at index 0 to 3, parsed as doubles.
     */
    private List<Entry<Object, List<SiteCauseCodeReportEntity>>> applyValueFilters(CallListReportRequest request, List<Entry<Object, List<SiteCauseCodeReportEntity>>> listOfEntries, List<Long> overallTotal) {
        // A null filter list returns the entries unchanged; an id outside 1 to 8 is ignored.
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++)
            {
                if (request.getValueFilters().get(i).getId() == 1) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        // The group is kept only if its count lies within min to max inclusive.
                        // Min and max must parse as integers, or `parseInt` throws.
                        if (tmp.getValue().get(0).getIncomingTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getIncomingTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        // The percentage is the group's incoming legs over the incoming
                        // denominator, times 100. For example, with min 10 and max 50, 30 of 120
                        // (25%) stays, and 70 of 120 (about 58.3%) is removed.
                        if ((((double) tmp.getValue().get(0).getIncomingTotalLegs() / overallTotal.get(0)) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getIncomingTotalLegs() / overallTotal.get(0)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();

                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getOutgoingTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getOutgoingTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        // Same percentage test on outgoing legs against `overallTotal` index 1. If
                        // that denominator is 0, the double division gives NaN for a 0 count,
                        // which fails both checks and is kept, and Infinity otherwise, which
                        // exceeds max and is removed.
                        if ((((double) tmp.getValue().get(0).getOutgoingTotalLegs() / overallTotal.get(1)) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getOutgoingTotalLegs() / overallTotal.get(1)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();

                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getInternalTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getInternalTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 6)
                {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        if ((((double) tmp.getValue().get(0).getInternalTotalLegs() / overallTotal.get(2)) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getInternalTotalLegs() / overallTotal.get(2)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getTotalLegs() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalLegs() < Integer.parseInt(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    Iterator<Entry<Object, List<SiteCauseCodeReportEntity>>> it = listOfEntries.iterator();
                    while (it.hasNext()) {
                        Entry<Object, List<SiteCauseCodeReportEntity>> tmp = it.next();
                        if ((((double) tmp.getValue().get(0).getTotalLegs() / overallTotal.get(3)) * 100) > Double.parseDouble(request.getValueFilters().get(i).getMax()) || (((double) tmp.getValue().get(0).getTotalLegs() / overallTotal.get(3)) * 100) < Double.parseDouble(request.getValueFilters().get(i).getMin()))
                            it.remove();
                    }
                }
            }
        }

        // The list returned is the same list that was passed in, now holding only entries that
        // passed every filter.
        return listOfEntries;
    }

    /**
     * Maps export columns 1 to 8 to alternating integer and percentage cell formats, matching the
     * count and percentage pairs of each row. Column 0, the cause-code label, has no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1,ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2,ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(3,ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4,ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(5,ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6,ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7,ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8,ExportCellFormatEnums.PERCENTAGE.getValue());
        return excelFormat;
    }


}
