/*
 * Builds the internal-call dashboard response: a summary table with one row per main entity and
 * nested detail rows, overall totals, a sankey flow chart with drill-down actions, and two
 * distribution pie charts. getCallList picks a repository from the request's direction, reads
 * aggregate counts first and then the per-pair call list, and walks the records once (twice when
 * the callee is the main side) to fill the table, the detail groups and the sankey links.
 * getPieChartList turns the aggregate counts into chart and table data. prepareSanKeyTitle names
 * the chart from the caller and callee units.
 */
package com.evberex.communicationsuite.services.reports.grid.internal;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.factory.report.InternalCallReportRepositoryFactory;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean; visited and rearrangeName, used below, are not declared here and come from
 * InternalCallReportService or its ancestors.
 */
@Service
public class InternalCallService extends InternalCallReportService {

    /**
     * Builds and closes the header row; all three fields are set once by the constructor and are
     * not reassigned.
     */
    private HeaderUtility headerUtility;
    /**
     * Supplies the user's saved column visibility for "dashboard-internal" and the default
     * visibility used when the saved set cannot be used.
     */
    private IReportOptionsService reportOptionsService;
    /**
     * Hands out the repository for a request; it is called once, or twice when the callee side is
     * the main row.
     */
    private InternalCallReportRepositoryFactory internalCallReportRepositoryFactory;

    /**
     * Produces the full report in this order: headers, then visibility, then totals, then an early
     * return when length is 0, then rows and charts. Columns in every row follow one fixed 16-slot
     * order: name, call count, answered count and ratio, average response, unanswered count and
     * ratio, missed count and ratio, average ring, busy count and ratio, fault count and ratio,
     * total duration, average duration.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {

        ReportResponse result = new ReportResponse();
        ArrayList<Map<String, Object>> callerActionValues = new ArrayList<>();
        ArrayList<Map<String, Object>> calleeActionValues = new ArrayList<>();
        ArrayList<Map<String, Object>> callStatusActionValues = new ArrayList<>();
        ArrayList<Map<String, Object>> internalCallDetailsActionValues = new ArrayList<>();
        ActionRouteDetail callerRouteDetail = new ActionRouteDetail();
        ActionRouteDetail calleeRouteDetail = new ActionRouteDetail();
        ActionRouteDetail callStatusRouteDetail = new ActionRouteDetail();
        ActionRouteDetail internalCallDetailsRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        // Looks up the "messages" bundle for the user's locale string; every label below,
        // including the "Other" label that is later compared, comes from this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A null or 0 direction makes the caller (starter) the main row and the callee the detail
        // row; any other value swaps them.
        boolean isStarterMain = Objects.isNull(request.getDirection()) || (Objects.nonNull(request.getDirection()) && request.getDirection().equals(0));
        // The repository depends on the direction, so it must be chosen after isStarterMain is
        // known.
        InternalCallReportRepository internalCallReportRepository = internalCallReportRepositoryFactory.getRepository(request, result, bundle, isStarterMain);
        List<String> mainRowEntityList = new ArrayList<>();
        List<String> detailRowEntityList = new ArrayList<>();

        // Adjusts the request before it is used by getTotal, the length check and getCallList
        // below.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.INTERNAL_REPORT_HEADERS, bundle, request.getDurationType());
        // When callers are the main rows, the first header becomes the combined caller/callee
        // label.
        if (isStarterMain) headers.set(0, bundle.getString("Caller_callee"));
        // Closing must happen before the visibility check, because the check compares the saved
        // settings with the final header count.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "dashboard-internal");

        JSONObject columnVisibility = new JSONObject();
        boolean useDefaultVisibility = false;

        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "dashboard-internal");

            // A saved setting whose entry count differs from the header count cannot be matched to
            // columns by index, so it is discarded.
            if (columnVisibility.length() != headers.size()) {
                useDefaultVisibility = true;
            }
        } catch (Exception e) {
            // Any failure while reading saved settings also falls back to the defaults instead of
            // failing the report.
            useDefaultVisibility = true;
        }

        if (useDefaultVisibility) {
            // reset to default visibility settings
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Aggregate counts from one query feed the grand totals, the record counts and both pie
        // charts.
        CountsOfInternalCallReports counts = internalCallReportRepository.getTotal(request);
        // The same value is used both as the filtered count and as the total count.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

        // The total row follows the 16-slot column order. Each ratio is scaled by 100 through a
        // float string and gets a "%" suffix, so 0.25 becomes "25.0" before formatting to the
        // requested digits. A null ratio or null average duration shows as a plain "0", with no
        // percent sign.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                counts.getTotalLegCount().toString(),
                counts.getTotalAnsweredCount().toString(),
                Objects.nonNull(counts.getTotalAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalAnsweredRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(counts.getTotalAvgResponseDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()
                ),
                counts.getTotalUnansweredCount().toString(),
                Objects.nonNull(counts.getTotalUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalUnansweredRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getTotalMissedCount().toString(),
                Objects.nonNull(counts.getTotalMissedRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalMissedRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(counts.getTotalAvgRingDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()
                ),
                counts.getTotalBusyCount().toString(),
                Objects.nonNull(counts.getTotalBusyRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalBusyRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getTotalFaultCount().toString(),
                Objects.nonNull(counts.getTotalFaultRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalFaultRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(counts.getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()
                ),
                Objects.nonNull(counts.getTotalAvgDuration()) ?
                        DateTimeUtility.setDurationOfReports((long) counts.getTotalAvgDuration().doubleValue(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "0"
        ));

        // Totals are returned only for unlimited requests; a request with top set gets null here.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        //If length equals to zero that means report is just on demand for grand totals, no need to get reports.
        if (request.getLength() == 0) {
            return result;
        }

        // Rows come back per main/detail pair. The grouping below assumes that rows of one main
        // entity are adjacent.
        List<InternalCallReportEntity> internalReportEntities = internalCallReportRepository.getCallList(request);
        List<List<Object>> sanKeyData = new ArrayList<>();
        // grows by one space per record so that repeated "Other" labels stay distinct in the sankey chart
        StringBuilder emptyString = new StringBuilder(" ");
        // When the callee is the main row, the sankey still flows caller to callee, so a second
        // query with the caller as main supplies its links. The grid loop then adds no sankey
        // links.
        if (!isStarterMain) {
            // The result and bundle are passed again, as for the first repository, but the
            // direction flag is forced to the caller side.
            InternalCallReportRepository internalCallReportRepositorySankey = internalCallReportRepositoryFactory.getRepository(request, result, bundle, true);
            List<InternalCallReportEntity> internalReportEntitiesSankey = internalCallReportRepositorySankey.getCallList(request);
            for (InternalCallReportEntity internalCallRecord : internalReportEntitiesSankey) {

                // With emptyString starting at one space, the first record here gets two trailing
                // spaces and the next gets three. The counter keeps growing through the grid loop
                // as well.
                emptyString.append(" ");
                ArrayList<Object> diagram = new ArrayList<>();
                String mainRow = internalCallRecord.getStarterName();
                // A missing starter name becomes "-" so the link still has a source node.
                mainRow = StringUtils.isEmpty(mainRow) ? "-" : mainRow;
                String detailRow = internalCallRecord.getEndName();

                // The trailing space keeps a source label different from an identical target
                // label, so the same name can appear on both sides of the chart.
                diagram.add(mainRow + " ");
                if (StringUtils.isEmpty(detailRow)) {
                    diagram.add("-");
                } else if (detailRow.equals("DIGER")) {
                    // The "DIGER" end row aggregates the remaining entities. Its count is
                    // distinctEntityCount minus (row - 1), or minus 4 when row is null: 12
                    // distinct with row 5 gives "Other (8)".
                    String detailRowValue = bundle.getString("Other") + " (" + (internalCallRecord.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4 )) + ")";

                    diagram.add(detailRowValue + emptyString);
                } else {
                    diagram.add(detailRow);
                }
                // Index 14 is the total-duration column, so sorting by it weights links by
                // duration; any other sort weights them by call count.
                diagram.add(request.getOrderColumnIndex() != 14 ? internalCallRecord.getLegCount() : internalCallRecord.getDuration());
                sanKeyData.add(diagram);

                // -- Routing Action Preparations
                // 1. add caller dropdown actions
                Map<String, String> caller = new HashMap<>();
                Map<String, Object> callerAction = new HashMap<>();

                // A caller is offered once per name, and only when its id differs from its user
                // id.
                if (Boolean.FALSE.equals(visited(internalCallRecord.getStarterName(), mainRowEntityList)) && !internalCallRecord.getStarterId().equals(internalCallRecord.getStarterUserId())) {
                    caller.put("text", internalCallRecord.getStarterName());
                    caller.put("value", internalCallRecord.getStarterId().toString());
                    // The key names the caller unit, for example "caller_department", with "site"
                    // used when no unit is given.
                    callerAction.put("caller_".concat(StringUtils.isEmpty(request.getCallerUnit()) ? "site" : request.getCallerUnit()), caller);

                    callerActionValues.add(callerAction);
                }

                // 2. add callee dropdown actions
                Map<String, String> callee = new HashMap<>();
                Map<String, Object> calleeAction = new HashMap<>();

                // Callee options follow the same rule against their own list, with the unit
                // falling back to "site" in the same way.
                if (Boolean.FALSE.equals(visited(internalCallRecord.getEndName(), detailRowEntityList)) && !internalCallRecord.getEndId().equals(internalCallRecord.getEndUserId())) {
                    callee.put("text", internalCallRecord.getEndName());
                    callee.put("value", internalCallRecord.getEndId().toString());
                    calleeAction.put("callee_".concat(StringUtils.isEmpty(request.getCalleeUnit()) ? "site" : request.getCalleeUnit()), callee);

                    calleeActionValues.add(calleeAction);
                }
            }
        }

        // Fresh lists, so entries passed to visited in the sankey pass play no part in the grid
        // pass.
        mainRowEntityList = new ArrayList<>();
        detailRowEntityList = new ArrayList<>();
        // data holds one summary row per main entity. rowDetail holds, at the same position, that
        // entity's list of detail rows.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Holds the pending "Other" detail row of the current group, so it can be placed after
        // that group's named rows.
        ArrayList<String> others = new ArrayList<>();
        // Main-row label of the previous record; an empty string means no record has been seen
        // yet.
        String p = "";
        // Counts the records processed, so the last one can be detected and its group flushed.
        int count = 0;
        for (InternalCallReportEntity internalCallRecord : internalReportEntities) {
            emptyString.append(" ");
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            ArrayList<Object> diagram = new ArrayList<>();
            // The main and detail names swap with the direction, matching the repository chosen
            // for it.
            String mainRow = isStarterMain ? internalCallRecord.getStarterName() : internalCallRecord.getEndName();
            mainRow = StringUtils.isEmpty(mainRow) ? "-" : mainRow;
            String detailRow = isStarterMain ? internalCallRecord.getEndName() : internalCallRecord.getStarterName();

            // The summary row is written only on the first record of each main entity; every
            // record still yields a detail row.
            if (Boolean.FALSE.equals(visited(mainRow, mainRowEntityList))) {
                // The name column is formatted for the main side; the detail row below passes the
                // opposite flag.
                entity.add(rearrangeName(request, internalCallRecord, isStarterMain));
                entity.add(internalCallRecord.getTotalLegCount().toString()); // totalCallCount
                entity.add(internalCallRecord.getTotalAnsweredCount().toString()); // totalAnsweredCallCount
                entity.add(Objects.nonNull(internalCallRecord.getTotalAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getTotalAnsweredRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalAnsweredRatio
                entity.add(Objects.nonNull(internalCallRecord.getTotalAvgResponseDuration()) ?
                        DateTimeUtility.setDurationOfReports((long) internalCallRecord.getTotalAvgResponseDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // totalAvgResponseDuration
                entity.add(internalCallRecord.getTotalUnansweredCount().toString()); // totalUnansweredCallCount
                entity.add(Objects.nonNull(internalCallRecord.getTotalUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getTotalUnansweredRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalUnansweredRatio
                entity.add(internalCallRecord.getTotalMissedCount().toString()); // totalMissedCallCount
                entity.add(Objects.nonNull(internalCallRecord.getTotalMissedRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getTotalMissedRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalMissedRatio
                entity.add(Objects.nonNull(internalCallRecord.getTotalAvgRingDuration()) ?
                        DateTimeUtility.setDurationOfReports((long) internalCallRecord.getTotalAvgRingDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // totalAvgRingDuration
                entity.add(internalCallRecord.getTotalBusyCount().toString()); // totalBusyCallCount
                entity.add(Objects.nonNull(internalCallRecord.getTotalBusyRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getTotalBusyRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalBusyRatio
                entity.add(internalCallRecord.getTotalFaultCount().toString()); // totalFaultCallCount
                entity.add(Objects.nonNull(internalCallRecord.getTotalFaultRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getTotalFaultRatio().toString())*100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalFaultRatio
                entity.add(Objects.nonNull(internalCallRecord.getTotalDuration()) ?
                        DateTimeUtility.setDurationOfReports(Long.valueOf(internalCallRecord.getTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // totalDuration
                entity.add(Objects.nonNull(internalCallRecord.getTotalAvgDuration()) ?
                        DateTimeUtility.setDurationOfReports((long) internalCallRecord.getTotalAvgDuration().doubleValue(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "0"); // totalAvgDuration
                // Same 16 slots as the grand totals, taken from the per-entity totals carried on
                // each record.
                data.add(entity);

                // -- Routing Action Preparations
                // 1. add caller dropdown actions
                if (isStarterMain && !internalCallRecord.getStarterId().equals(internalCallRecord.getStarterUserId())) {
                    Map<String, String> caller = new HashMap<>();
                    Map<String, Object> callerAction = new HashMap<>();

                    caller.put("text", internalCallRecord.getStarterName());
                    caller.put("value", internalCallRecord.getStarterId().toString());
                    callerAction.put("caller_".concat(StringUtils.isEmpty(request.getCallerUnit()) ? "site" : request.getCallerUnit()), caller);

                    callerActionValues.add(callerAction);
                }
            }

            count++;
            // Links are built for every record but are kept only in the caller-main layout.
            diagram.add(mainRow + " ");
            if (StringUtils.isEmpty(detailRow)) {
                detail.add("-");
                diagram.add("-");
            } else if (detailRow.equals("DIGER")) {
                // Same "Other (n)" label as in the sankey pass; the table cell has no padding,
                // while the chart label gets the growing run of spaces.
                String detailRowValue = bundle.getString("Other") + " (" + (internalCallRecord.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4 )) + ")";

                detail.add(detailRowValue);
                diagram.add(detailRowValue + emptyString);
            } else {
                // When callers are the main rows, the detail name is formatted for the callee
                // side, and the other way round.
                detail.add(rearrangeName(request, internalCallRecord, !isStarterMain));
                diagram.add(detailRow);
            }
            // The weight uses the per-pair values (legCount or duration), not the entity totals.
            diagram.add(request.getOrderColumnIndex() != 14 ? internalCallRecord.getLegCount() : internalCallRecord.getDuration());

            if (isStarterMain) {
                // -- Routing Action Preparations
                // 2. add callee dropdown actions
                if (Boolean.FALSE.equals(visited(internalCallRecord.getEndName(), detailRowEntityList)) && !internalCallRecord.getEndId().equals(internalCallRecord.getEndUserId())) {
                    Map<String, String> callee = new HashMap<>();
                    Map<String, Object> calleeAction = new HashMap<>();

                    callee.put("text", internalCallRecord.getEndName());
                    callee.put("value", internalCallRecord.getEndId().toString());
                    calleeAction.put("callee_".concat(StringUtils.isEmpty(request.getCalleeUnit()) ? "site" : request.getCalleeUnit()), callee);

                    calleeActionValues.add(calleeAction);
                }

                sanKeyData.add(diagram);
            }
            // The detail columns mirror the summary columns but use the per-pair fields instead of
            // the totals.
            detail.add(internalCallRecord.getLegCount().toString()); // totalCallCount
            detail.add(internalCallRecord.getAnsweredCount().toString()); // totalAnsweredCallCount
            detail.add(Objects.nonNull(internalCallRecord.getAnsweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getAnsweredRatio().toString())*100),
                            request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalAnsweredRatio
            detail.add(Objects.nonNull(internalCallRecord.getAvgResponseDuration()) ?
                    DateTimeUtility.setDurationOfReports((long) internalCallRecord.getAvgResponseDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()
                    ) : "0"); // totalAvgResponseDuration
            detail.add(internalCallRecord.getUnansweredCount().toString()); // totalUnansweredCallCount
            detail.add(Objects.nonNull(internalCallRecord.getUnansweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getUnansweredRatio().toString())*100),
                            request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalUnansweredRatio
            detail.add(internalCallRecord.getMissedCount().toString()); // totalMissedCallCount
            detail.add(Objects.nonNull(internalCallRecord.getMissedRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getMissedRatio().toString())*100),
                            request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalMissedRatio
            detail.add(Objects.nonNull(internalCallRecord.getAvgRingDuration()) ?
                    DateTimeUtility.setDurationOfReports((long) internalCallRecord.getAvgRingDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()
                    ) : "0"); // totalAvgRingDuration
            detail.add(internalCallRecord.getBusyCount().toString()); // totalBusyCallCount
            detail.add(Objects.nonNull(internalCallRecord.getBusyRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getBusyRatio().toString())*100),
                            request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalBusyRatio
            detail.add(internalCallRecord.getFaultCount().toString()); // totalFaultCallCount
            detail.add(Objects.nonNull(internalCallRecord.getFaultRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(internalCallRecord.getFaultRatio().toString())*100),
                            request.getDigitsAfterFloatPoint()).concat("%") : "0"); // totalFaultRatio
            detail.add(Objects.nonNull(internalCallRecord.getDuration()) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf(internalCallRecord.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"); // totalDuration
            detail.add(Objects.nonNull(internalCallRecord.getAvgDuration()) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) internalCallRecord.getAvgDuration().doubleValue()), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0"); // totalAvgDuration


            // A change of main entity closes the previous group: its pending "Other" row is
            // appended last, then the group is stored. Records A-x, A-Other, A-y, B-z give [[x, y,
            // Other], [z]].
            if (!p.equals("")) {
                if (!mainRow.equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }

            }
            // Only a detail produced by the "DIGER" branch starts with this recomputed label, so
            // this check is what sends it to the pending slot.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (internalCallRecord.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                // A later "Other" row in the same group would replace this one rather than add to
                // it.
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            // Must be updated after the group check, so the next record is compared with this one.
            p = mainRow;
            // The last record flushes its group, because no later change of main entity will do
            // it. An empty result never enters the loop and leaves rowDetail empty.
            if (internalReportEntities.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // Builds one flag per header. Headers shown as "-" are always hidden.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // In default mode the ratio columns at indexes 3, 6, 8, 11 and 13 are hidden as well.
            if (headers.get(i).equals("-") || (useDefaultVisibility && (i == 3 || i == 6 || i == 8 || i == 11 || i == 13))) {
                visibility.add(false);
            } else {
                // Settings are keyed by the column index as a string, for example "3", so a
                // missing key here means the saved set does not match the headers.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Both route details point back at this same report as a chart action. Caller options come
        // first and callee options second.
        callerRouteDetail.setAction("chart");
        callerRouteDetail.setTarget("dashboard-internal");
        callerRouteDetail.setValues(callerActionValues);
        actions.add(callerRouteDetail);
        calleeRouteDetail.setAction("chart");
        calleeRouteDetail.setTarget("dashboard-internal");
        calleeRouteDetail.setValues(calleeActionValues);
        actions.add(calleeRouteDetail);

        // The title depends only on the units and the sort column, not on the records.
        String sankeyTitle = prepareSanKeyTitle(bundle, request);

        // SanKey Chart Data Returning
        Map<String, Object> sanKey = new HashMap<>();
        // Each element of data is a [from, to, weight] triple in this key order.
        sanKey.put("keys", Arrays.asList("from", "to", "weight"));
        sanKey.put("data", sanKeyData);
        sanKey.put("page_title", sankeyTitle);
        sanKey.put("actions", actions);

        // Pie Chart Data Returning
        ArrayList<Object> pieChartList = getPieChartList(request, bundle, counts);

        // Charts Data Returning
        Map<String, Object> charts = new HashMap<>();
        // The charts map holds the sankey map and the pie chart list.
        charts.put("san_key", sanKey);
        charts.put("pie_chart", pieChartList);

        // The response also sets the table, headers and visibility, plus draw 0 and one fixed left
        // column, the name column at index 0.
        result.setChart(charts);
        result.setData(data);
        result.setHeaders(headers);
        result.setDraw(0);
        result.setReportId("dashboard-internal");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);

        // Detail groups are attached unless row is exactly 0; a null row also gets them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date carries a " | " suffix, so it reads as a range when shown before the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Builds two chart-plus-table blocks from the aggregate counts: calls by response status and
     * calls by unit. Chart entries read "label - pct%" with their count. Table rows carry the
     * label, the count and a key/value filter entry.
     */
    private ArrayList<Object> getPieChartList(CallListReportRequest request, ResourceBundle bundle, CountsOfInternalCallReports counts) {
        // The answered percentage uses two fewer digits than requested, never below zero: 4 digits
        // gives 2 and 2 digits gives 0. The other slices use the full count. A null ratio shows
        // "0" without a percent sign.
        ArrayList<Object> callStatusDistributionChartList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Answered").concat(" - ")
                                .concat(Objects.nonNull(counts.getTotalAnsweredRatio()) ? Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalAnsweredRatio().toString())*100),
                                        request.getDigitsAfterFloatPoint() <= 2 ? 0 : request.getDigitsAfterFloatPoint() - 2 ).concat("%") : "0"),
                        counts.getTotalAnsweredCount()
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("User_unanswered_call_count").concat(" - ")
                                .concat(Objects.nonNull(counts.getTotalMissedRatio()) ? Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalMissedRatio().toString())*100),
                                        request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                        counts.getTotalMissedCount()
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Busy").concat(" - ")
                                .concat(Objects.nonNull(counts.getTotalBusyRatio()) ? Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalBusyRatio().toString())*100),
                                        request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                        counts.getTotalBusyCount()
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Short_duration_count").concat(" - ")
                                .concat(Objects.nonNull(counts.getTotalShortDurationRatio()) ? Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalShortDurationRatio().toString())*100),
                                        request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                        counts.getTotalShortDurationCount()
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Fault").concat(" - ")
                                .concat(Objects.nonNull(counts.getTotalFaultRatio()) ? Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalFaultRatio().toString())*100),
                                        request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                        counts.getTotalFaultCount()
                ))
        ));

        // Each row pairs its count with a "call_status" entry that holds a single-element code
        // list. These values are what a consumer of the table receives to filter on.
        ArrayList<Object> callStatusDistributionTableList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Answered"),
                        counts.getTotalAnsweredCount(),
                        new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(10))
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("User_unanswered_call_count"),
                        counts.getTotalMissedCount(),
                        new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(20))
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Busy"),
                        counts.getTotalBusyCount(),
                        new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(28))
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Short_duration_count"),
                        counts.getTotalShortDurationCount(),
                        new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(30))
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Fault"),
                        counts.getTotalFaultCount(),
                        new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(29))
                ))
        ));

        // Answered + unanswered + busy + fault, for example 50 + 10 + 5 + 2 = 67. Short-duration
        // calls are not part of this sum, and the chart's missed slice uses a different count from
        // the unanswered one added here.
        Long totalCallCountForResponseStatus = counts.getTotalAnsweredCount() + counts.getTotalUnansweredCount() + counts.getTotalBusyCount() + counts.getTotalFaultCount();
        ArrayList<Object> callStatusDistributionTableTotal = new ArrayList<>(Arrays.<Serializable>asList(
                bundle.getString("Total"),
                totalCallCountForResponseStatus
        ));

        ArrayList<String> callStatusDistributionTableHeaders = new ArrayList<>(Arrays.asList(
                bundle.getString("Response_status"),
                bundle.getString("Call_count_h")
        ));

        // Each share is part / total leg count * 100, for example 30 of 120 gives 25.0. A zero leg
        // count gives 0.0 instead of dividing by zero.
        ArrayList<Object> unitDistributionChartList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("In_department_call").concat(" - ")
                                .concat(Formatter.formatFloatingPoint(Float.toString((float) (counts.getTotalLegCount().equals(0L) ? 0.0d : ((counts.getTotalInDepartmentCall().doubleValue() / counts.getTotalLegCount().longValue()) * 100))),
                                        request.getDigitsAfterFloatPoint()).concat("%")),
                        counts.getTotalInDepartmentCall()
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("In_site_call").concat(" - ")
                                .concat(Formatter.formatFloatingPoint(Float.toString((float) (counts.getTotalLegCount().equals(0L) ? 0.0d : ((counts.getTotalInSiteCall().doubleValue() / counts.getTotalLegCount().longValue()) * 100))),
                                        request.getDigitsAfterFloatPoint()).concat("%")),
                        counts.getTotalInSiteCall()
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Inter_site_call").concat(" - ")
                                .concat(Formatter.formatFloatingPoint(Float.toString((float) (counts.getTotalLegCount().equals(0L) ? 0.0d : ((counts.getTotalInterSiteCall().doubleValue() / counts.getTotalLegCount().longValue()) * 100))),
                                        request.getDigitsAfterFloatPoint()).concat("%")),
                        counts.getTotalInterSiteCall()
                ))
        ));

        // Same layout as the status table, with a "show_internal_calls" entry that holds an
        // integer code in each row.
        ArrayList<Object> unitDistributionTableList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("In_department_call"),
                        counts.getTotalInDepartmentCall(),
                        new AbstractMap.SimpleImmutableEntry<>("show_internal_calls", 2)
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("In_site_call"),
                        counts.getTotalInSiteCall(),
                        new AbstractMap.SimpleImmutableEntry<>("show_internal_calls", 3)
                )),
                new ArrayList<>(Arrays.<Serializable>asList(
                        bundle.getString("Inter_site_call"),
                        counts.getTotalInterSiteCall(),
                        new AbstractMap.SimpleImmutableEntry<>("show_internal_calls", 7)
                ))
        ));

        // The three unit counts are added as doubles and cut to a long, for example 30 + 50 + 40 =
        // 120.
        Long totalCallCountForUnitDistribution = Long.valueOf(String.valueOf((long) (counts.getTotalInDepartmentCall().doubleValue() + counts.getTotalInSiteCall().doubleValue() + counts.getTotalInterSiteCall().doubleValue())));
        ArrayList<Object> unitDistributionTableTotal = new ArrayList<>(Arrays.<Serializable>asList(
                bundle.getString("Total"),
                totalCallCountForUnitDistribution
        ));

        ArrayList<String> unitDistributionTableHeaders = new ArrayList<>(Arrays.asList(
                bundle.getString("Unit"),
                bundle.getString("Call_count_h")
        ));

        // The status block comes first and the unit block second, each titled from the bundle.
        return new ArrayList<>(Arrays.asList(
                CostReportResponse.builder().chartData(callStatusDistributionChartList).tableData(callStatusDistributionTableList)
                        .tableHeaders(callStatusDistributionTableHeaders).tableTotal(callStatusDistributionTableTotal).pageTitle(bundle.getString("Distribution_of_calls_by_status")).build(),
                CostReportResponse.builder().chartData(unitDistributionChartList).tableData(unitDistributionTableList)
                        .tableHeaders(unitDistributionTableHeaders).tableTotal(unitDistributionTableTotal).pageTitle(bundle.getString("Distribution_of_calls_by_unit")).build()
        ));
    }

    /**
     * Returns "Caller -> Callee" followed by the distribution type, using localized unit names.
     * Department callers with no callee unit give the Department label, " -> ", the Site label,
     * then the call-count distribution label.
     */
    private String prepareSanKeyTitle(ResourceBundle bundle, CallListReportRequest request) {
        String sanKeyTitle = "";
        // The units are lowercased with the English locale, so the matching does not depend on the
        // server locale. An empty unit counts as "site", matching the action keys above.
        String callerUnit = StringUtils.isEmpty(request.getCallerUnit()) ? "site" : request.getCallerUnit().toLowerCase(Locale.ENGLISH);
        String calleeUnit = StringUtils.isEmpty(request.getCalleeUnit()) ? "site" : request.getCalleeUnit().toLowerCase(Locale.ENGLISH);
        // The same index-14 rule as the sankey weights, so the title and the weights always
        // describe the same measure.
        String distributionType = request.getOrderColumnIndex() != 14 ? bundle.getString("Call_count_distribution") : bundle.getString("Time_distribution");

        // Any caller unit other than company, site or department, including a person-level one,
        // falls to the Person label.
        switch (callerUnit) {
            case "company":
                switch (calleeUnit) {
                    case "company":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Company")).concat(" -> ")
                                .concat(bundle.getString("Company")).concat(" ").concat(distributionType);
                        break;
                    case "site":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Company")).concat(" -> ")
                                .concat(bundle.getString("Site")).concat(" ").concat(distributionType);
                        break;
                    case "department":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Company")).concat(" -> ")
                                .concat(bundle.getString("Department")).concat(" ").concat(distributionType);
                        break;
                    // A callee unit that is not recognized is labelled as Person.
                    default:
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Company")).concat(" -> ")
                                .concat(bundle.getString("Person")).concat(" ").concat(distributionType);
                        break;
                }
                break;
            case "site":
                switch (calleeUnit) {
                    case "company":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Site")).concat(" -> ")
                                .concat(bundle.getString("Company")).concat(" ").concat(distributionType);
                        break;
                    case "site":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Site")).concat(" -> ")
                                .concat(bundle.getString("Site")).concat(" ").concat(distributionType);
                        break;
                    case "department":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Site")).concat(" -> ")
                                .concat(bundle.getString("Department")).concat(" ").concat(distributionType);
                        break;
                    default:
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Site")).concat(" -> ")
                                .concat(bundle.getString("Person")).concat(" ").concat(distributionType);
                        break;
                }
                break;
            case "department":
                switch (calleeUnit) {
                    case "company":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Department")).concat(" -> ")
                                .concat(bundle.getString("Company")).concat(" ").concat(distributionType);
                        break;
                    case "site":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Department")).concat(" -> ")
                                .concat(bundle.getString("Site")).concat(" ").concat(distributionType);
                        break;
                    case "department":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Department")).concat(" -> ")
                                .concat(bundle.getString("Department")).concat(" ").concat(distributionType);
                        break;
                    default:
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Department")).concat(" -> ")
                                .concat(bundle.getString("Person")).concat(" ").concat(distributionType);
                        break;
                }
                break;
            // The default caller branch repeats the callee switch with Person as the source label.
            default:
                switch (calleeUnit) {
                    case "company":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Person")).concat(" -> ")
                                .concat(bundle.getString("Company")).concat(" ").concat(distributionType);
                        break;
                    case "site":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Person")).concat(" -> ")
                                .concat(bundle.getString("Site")).concat(" ").concat(distributionType);
                        break;
                    case "department":
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Person")).concat(" -> ")
                                .concat(bundle.getString("Department")).concat(" ").concat(distributionType);
                        break;
                    default:
                        sanKeyTitle = sanKeyTitle.concat(bundle.getString("Person")).concat(" -> ")
                                .concat(bundle.getString("Person")).concat(" ").concat(distributionType);
                        break;
                }
                break;
        }

        // Every pair of cases sets the title, so the initial empty string is never returned.
        return sanKeyTitle;
    }

    /**
     * Constructor injection; all three collaborators are required before any report can be built.
     */
    public InternalCallService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService, final InternalCallReportRepositoryFactory internalCallReportRepositoryFactory) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.internalCallReportRepositoryFactory = internalCallReportRepositoryFactory;
    }
}
