/*
 * Builds the internal call report grid for one request. It loads report metadata, asks a
 * repository chosen by the factory for overall totals, and then asks it for call rows. Those rows
 * are folded into grid data, per-group detail rows, sankey links and drill-down action values. The
 * request's direction decides whether the starter or the end side of each call is the main row.
 * The totals feed both the grand totals row and two pie charts, and the normalised sort key picks
 * the sankey weight and the unit chart denominator.
 */
package com.evberex.communicationsuite.services.reports.grid.internal;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.grid.internal.InternalCallReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.internal.IInternalCallReportNuxtService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.factory.report.InternalCallReportNuxtRepositoryFactory;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.InternalCallReportUtility;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose three collaborators are injected through the Lombok all-args constructor.
 * It keeps no per-request state in fields, so every working collection lives inside getCallList
 * and each call starts clean.
 */
@Service
@AllArgsConstructor
public final class InternalCallNuxtService implements IInternalCallReportNuxtService {
    /**
     * Resolves the report metadata for the request, page and user; its attributes become the grid
     * headers and also drive the pie table header choice.
     */
    private final ReportUtility reportUtility;
    /**
     * Applies locale adjustments to the metadata, rearranges display names, answers the visited
     * checks and builds the sankey title; its AVG_COLUMNS constant is read by the pie table header
     * logic.
     */
    private final InternalCallReportUtility internalCallReportUtility;
    /**
     * Picks the repository for a request and direction. When the end side is main it is asked
     * twice: once for the grid, and once with the starter side forced as main for the sankey.
     */
    private final InternalCallReportNuxtRepositoryFactory internalCallReportRepositoryFactory;

    /**
     * Returns only grand totals when perPage is 0; otherwise it returns rows, grouped details,
     * charts and meta. Grand totals are left out of the response whenever top is set. All labels
     * come from the messages bundle for the user's locale.
     */
    @Override
    public GridResponse getCallList(final CallListReportNuxtRequest request, final User user, final String pageId) throws UnprocessableEntityException {
        // region @Initialization Properties
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Caller names already given an action. The sankey pre-pass fills it, and it is replaced
        // with a fresh set before the grid loop, so each pass checks duplicates on its own.
        Set<String> mainRowEntitySet = new HashSet<>();
        // Plays the same role as mainRowEntitySet, but for callee names and callee actions.
        Set<String> detailRowEntitySet = new HashSet<>();
        // Holds the single pending "Other" detail row of the current group, so it can be appended
        // after all of that group's named rows.
        List<String> others = new ArrayList<>();
        // Detail rows of the main-row group now being read. The list is pushed into rowDetail when
        // the main row changes or when the last record is reached.
        List<List<String>> detailList = new ArrayList<>();

        // Each entry is a [from, to, weight] triple, in the order given by the sankey "keys" list.
        final List<List<Object>> sanKeyData = new ArrayList<>();
        // Holds one list of detail rows for each run of consecutive records that share a main row.
        final List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds one summary row for each main row name that visited does not report as already
        // seen. It lines up with rowDetail only if the repository returns each main row's records
        // next to each other.
        final List<InternalCallReportResponse> data = new ArrayList<>();

        // Holds two route details, caller actions first and callee actions second.
        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        final ActionRouteDetail callerRouteDetail = new ActionRouteDetail();
        final ActionRouteDetail calleeRouteDetail = new ActionRouteDetail();
        // Each element maps "caller_" plus the caller unit ("site" when the unit is empty) to a
        // text/value pair holding the name and the id as a string; calleeActionValues uses
        // "callee_" the same way.
        final ArrayList<Map<String, Object>> callerActionValues = new ArrayList<>();
        final ArrayList<Map<String, Object>> calleeActionValues = new ArrayList<>();

        // Main row of the previous grid record. It is set to "" just before the loop, which marks
        // that no group has started yet.
        String previousMainRow;
        // Counts records read in the grid loop; when it reaches the list size, the current record
        // is the last one and its group must be flushed.
        int count = 0;
        // Handed to the repository factory with the grid repository and later returned as the meta
        // name. The sankey repository gets a separate builder, so it never touches this one.
        StringBuilder reportTitle = new StringBuilder();
        // A null or 0 direction makes the starter the main row; any other value makes the end side
        // main and the starter the detail.
        final boolean isStarterMain = Objects.isNull(request.getDirection()) || request.getDirection().equals(0);
        // When either the caller unit or the callee unit is "title", no caller or callee action
        // values are built in either pass.
        final boolean isTitleOrType = Objects.nonNull(request.getCallerUnit()) && request.getCallerUnit().equals("title") ||
                Objects.nonNull(request.getCalleeUnit()) && request.getCalleeUnit().equals("title");
        // Grows by one space for each record read, in both passes, so every "Other" sankey node
        // gets a distinct name. Starting from its single-space value, after three records it holds
        // four spaces.
        StringBuilder emptyString;
        // endregion

        // apply top parameter to the requested length
        ReportHelper.setLengthWithTopParameter(request);

        // region ReportMetaDataEntity
        // Retrieve Report Metadata from Request
        final ReportMetaDataEntity reportMetaData = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Adjust For Application Level Translations
        internalCallReportUtility.setAppLevelAdjustments(request, bundle, reportMetaData);
        // endregion

        // region @Total Properties
        final InternalCallReportNuxtRepository internalCallReportRepository = internalCallReportRepositoryFactory.getRepository(request, reportTitle, bundle, isStarterMain);

        // Get total column of json response
        CountsOfInternalCallReports counts = internalCallReportRepository.getTotal(request);
        // The meta total comes from the repository row count combined with top; it is computed
        // before the perPage check but only used in the full response.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Holds sixteen cells in the same column order as each detail row: label, leg count,
        // answered count and ratio, average response, unanswered count and ratio, missed count and
        // ratio, average ring, busy count and ratio, fault count and ratio, total duration and
        // average duration. Each ratio is a fraction multiplied by 100 before formatting, so 0.25
        // becomes 25 with "%" appended. A null ratio or a null average duration prints a bare "0"
        // with no percent sign.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                counts.getTotalLegCount().toString(),
                counts.getTotalAnsweredCount().toString(),
                Objects.nonNull(counts.getTotalAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(counts.getTotalAvgResponseDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                counts.getTotalUnansweredCount().toString(),
                Objects.nonNull(counts.getTotalUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getTotalMissedCount().toString(),
                Objects.nonNull(counts.getTotalMissedRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalMissedRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(counts.getTotalAvgRingDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                counts.getTotalBusyCount().toString(),
                Objects.nonNull(counts.getTotalBusyRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalBusyRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                counts.getTotalFaultCount().toString(),
                Objects.nonNull(counts.getTotalFaultRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getTotalFaultRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(counts.getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports((long) counts.getTotalAvgDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"));

        // A perPage of 0 asks for totals only, so the row query, sankey, actions and charts are
        // all skipped.
        if (request.getPerPage() == 0) {
            // Has no chart, data, details, meta or headers; only grand totals, and those only when
            // top is null.
            return GridResponse.builder()
                    .grandTotals(request.getTop() == null ? grandTotals : null)
                    .build();
        }
        // endregion

        // region @Query Properties
        emptyString = new StringBuilder(" "); // Suffix that keeps sankey node names unique

        // Grid records add sankey links only when the starter is main. In the other direction,
        // this pass queries a second repository with the starter forced as main, so sankey links
        // always run from starter to end. In that mode every caller and callee action also comes
        // from this pass.
        if (!isStarterMain) {
            final InternalCallReportNuxtRepository internalCallReportRepositorySankey = internalCallReportRepositoryFactory.getRepository(request, new StringBuilder(), bundle, true);
            final List<InternalCallReportNuxtEntity> internalReportEntitiesSankey = internalCallReportRepositorySankey.getCallList(request);
            for (InternalCallReportNuxtEntity internalCallRecord : internalReportEntitiesSankey) {
                emptyString.append(" "); // Empty space being concatenated to ensure duplicate names does not happen

                ArrayList<Object> diagram = new ArrayList<>();
                // An empty starter name becomes "-" here, as in the grid loop.
                String mainRow = internalCallRecord.getStarterName();
                mainRow = StringUtils.isEmpty(mainRow) ? "-" : mainRow;
                String detailRow = internalCallRecord.getEndName();
                // The trailing space keeps a source node apart from a target node with the same
                // name, so "A" calling "A" gives the nodes "A " and "A".
                diagram.add(mainRow + " ");
                // An empty end name becomes "-". The end name "DIGER" becomes the localized
                // "Other" label with the entity count it covers, plus the growing space suffix.
                if (StringUtils.isEmpty(detailRow)) {
                    diagram.add("-");
                } else if (detailRow.equals("DIGER")) {
                    String detailRowValue = bundle.getString("Other")  +
                            " (" + (internalCallRecord.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")";
                    diagram.add(detailRowValue + emptyString);
                } else {
                    diagram.add(detailRow);
                }
                // The weight is picked by a case-sensitive search for "duration" in the raw sort
                // string. So "-duration" weights by duration, while "avgDuration" (with a capital
                // D) weights by leg count, unlike the grid loop's switch.
                diagram.add(request.getSort().contains("duration") ? internalCallRecord.getDuration() : internalCallRecord.getLegCount());
                sanKeyData.add(diagram);
                Map<String, String> caller = new HashMap<>();
                Map<String, Object> callerAction = new HashMap<>();
                // A caller action is added only for a starter name that visited does not report as
                // seen in this pass, and only when the starter id differs from the starter user
                // id.
                if (!isTitleOrType &&
                        Boolean.FALSE.equals(internalCallReportUtility.visited(internalCallRecord.getStarterName(), mainRowEntitySet)) &&
                        !internalCallRecord.getStarterId().equals(internalCallRecord.getStarterUserId())) {
                    caller.put("text", internalCallRecord.getStarterName());
                    caller.put("value", internalCallRecord.getStarterId().toString());
                    callerAction.put("caller_".concat(StringUtils.isEmpty(request.getCallerUnit()) ? "site" : request.getCallerUnit()), caller);
                    callerActionValues.add(callerAction);
                }

                // Applies the caller rule to the end side, using detailRowEntitySet and the end id
                // and end user id.
                Map<String, String> callee = new HashMap<>();
                Map<String, Object> calleeAction = new HashMap<>();
                if (!isTitleOrType &&
                        Boolean.FALSE.equals(internalCallReportUtility.visited(internalCallRecord.getEndName(), detailRowEntitySet)) &&
                        !internalCallRecord.getEndId().equals(internalCallRecord.getEndUserId())) {
                    callee.put("text", internalCallRecord.getEndName());
                    callee.put("value", internalCallRecord.getEndId().toString());
                    calleeAction.put("callee_".concat(StringUtils.isEmpty(request.getCalleeUnit()) ? "site" : request.getCalleeUnit()), callee);
                    calleeActionValues.add(calleeAction);
                }
            }
        }

        // Main row query. It uses the same request as the totals query and the optional sankey
        // query, after setLengthWithTopParameter has run.
        final List<InternalCallReportNuxtEntity> internalCallReportEntities = internalCallReportRepository.getCallList(request);

        // endregion

        // region @Grid Panel
        mainRowEntitySet = new HashSet<>();
        // Both sets start empty again, so names seen in the sankey pre-pass still get grid actions
        // where the grid rules allow them.
        detailRowEntitySet = new HashSet<>();
        // Back to "" so the first grid record never closes a group.
        previousMainRow = "";
        for (InternalCallReportNuxtEntity internalCallRecord : internalCallReportEntities) {
            emptyString.append(" "); // Empty space being concatenated to ensure duplicate names does not happen

            final ArrayList<String> detail = new ArrayList<>();

            // Initialize Sankey Expected Data and List
            ArrayList<Object> diagram = new ArrayList<>();

            // Declare Property Indicator to Distinguish Main Row and Detail Row
            String mainRow = isStarterMain ? internalCallRecord.getStarterName() : internalCallRecord.getEndName();
            // An empty main name is shown as "-". The detail name's emptiness is handled
            // separately when its cell is built.
            mainRow = StringUtils.isEmpty(mainRow) ? "-" : mainRow;
            // Takes the opposite side of the call from mainRow.
            String detailRow = isStarterMain ? internalCallRecord.getEndName() : internalCallRecord.getStarterName();

            // If current row's main entity not in mainRowEntity list
            if (Boolean.FALSE.equals(internalCallReportUtility.visited(mainRow, mainRowEntitySet))) {
                // Built only for the first record of each new main row. It is filled from the
                // record's total* getters, while the detail cells below use the plain getters.
                // Null ratios and averages fall back to "0"; counts are passed through unchanged.
                final InternalCallReportResponse tmp = InternalCallReportResponse.builder()
                        .callerCalleeName(internalCallReportUtility.rearrangeName(request, internalCallRecord, isStarterMain))
                        .legCount(internalCallRecord.getTotalLegCount())
                        .answeredCount(internalCallRecord.getTotalAnsweredCount())
                        .answeredRatio(Objects.nonNull(internalCallRecord.getTotalAnsweredRatio()) ?
                                Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getTotalAnsweredRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
                        .avgResponseDuration(Objects.nonNull(internalCallRecord.getTotalAvgResponseDuration()) ?
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) internalCallRecord.getTotalAvgResponseDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
                        .unansweredCount(internalCallRecord.getTotalUnansweredCount())
                        .unansweredRatio(Objects.nonNull(internalCallRecord.getTotalUnansweredRatio()) ?
                                Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getTotalUnansweredRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
                        .missedCount(internalCallRecord.getTotalMissedCount())
                        .missedRatio(Objects.nonNull(internalCallRecord.getTotalMissedRatio()) ?
                                Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getTotalMissedRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
                        .avgRingDuration(Objects.nonNull(internalCallRecord.getTotalAvgRingDuration()) ?
                                DateTimeUtility.setDurationOfReports(Long.valueOf((long) internalCallRecord.getTotalAvgRingDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
                        .busyCount(internalCallRecord.getTotalBusyCount())
                        .busyRatio(Objects.nonNull(internalCallRecord.getTotalBusyRatio()) ?
                                Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getTotalBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
                        .faultCount(internalCallRecord.getTotalFaultCount())
                        .faultRatio(Objects.nonNull(internalCallRecord.getTotalFaultRatio()) ?
                                Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getTotalFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0")
                        .duration(Objects.nonNull(internalCallRecord.getTotalDuration()) ?
                                DateTimeUtility.setDurationOfReports(internalCallRecord.getTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
                        .avgDuration(Objects.nonNull(internalCallRecord.getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports((long) internalCallRecord.getTotalAvgDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0")
                        .build();
                // Summary rows keep the repository's order of first appearance.
                data.add(tmp);
                // Caller/Caller site action
                if (!isTitleOrType && isStarterMain && !internalCallRecord.getStarterId().equals(internalCallRecord.getStarterUserId())) {
                    Map<String, String> caller = new HashMap<>();
                    Map<String, Object> callerAction = new HashMap<>();
                    caller.put("text", internalCallRecord.getStarterName());
                    caller.put("value", internalCallRecord.getStarterId().toString());
                    callerAction.put("caller_".concat(StringUtils.isEmpty(request.getCallerUnit()) ? "site" : request.getCallerUnit()), caller);
                    callerActionValues.add(callerAction);
                }
            }
            // Counts every record, including those whose main row was already seen, so the
            // last-record test below stays exact.
            count++;
            // add mainRow and detailRow names to demonstrate on diagram.
            diagram.add(mainRow + " ");
            // Uses the same empty and "DIGER" handling as the pre-pass, but the grid cell for
            // "DIGER" gets no space suffix, while the sankey node does.
            if (StringUtils.isEmpty(detailRow)) {
                detail.add("-");
                diagram.add("-");
            } else if (detailRow.equals("DIGER")) {
                String detailRowValue = bundle.getString("Other")  +
                        " (" + (internalCallRecord.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")";
                detail.add(detailRowValue);
                diagram.add(detailRowValue + emptyString);
            } else {
                // A named detail cell is rearranged with the opposite direction flag, because the
                // detail is the other side of the call.
                detail.add(internalCallReportUtility.rearrangeName(request, internalCallRecord, !isStarterMain));
                diagram.add(detailRow);
            }

            // Find strip and replace char "-" and add order value to diagram
            switch (request.getSort().strip().replace("-", "")) {
                case "legCount", "avgResponseDuration", "avgRingDuration" -> diagram.add(internalCallRecord.getLegCount());
                case "answeredCount", "answeredRatio" -> diagram.add(internalCallRecord.getAnsweredCount());
                case "unansweredCount", "unansweredRatio" -> diagram.add(internalCallRecord.getUnansweredCount());
                case "missedCount", "missedRatio" -> diagram.add(internalCallRecord.getMissedCount());
                case "busyCount", "busyRatio" -> diagram.add(internalCallRecord.getBusyCount());
                case "faultCount", "faultRatio" -> diagram.add(internalCallRecord.getFaultCount());
                case "duration", "avgDuration" -> diagram.add(internalCallRecord.getDuration());
                default -> diagram.add(internalCallRecord.getLegCount());
            }

            // In the grid, sankey links and callee actions come only from this branch when the
            // starter is main; otherwise the pre-pass supplied them and this diagram is dropped.
            if (isStarterMain) {
                // Callee/Callee site action
                if (!isTitleOrType &&
                        Boolean.FALSE.equals(internalCallReportUtility.visited(internalCallRecord.getEndName(), detailRowEntitySet)) &&
                        !internalCallRecord.getEndId().equals(internalCallRecord.getEndUserId())) {
                    Map<String, String> callee = new HashMap<>();
                    Map<String, Object> calleeAction = new HashMap<>();
                    callee.put("text", internalCallRecord.getEndName());
                    callee.put("value", internalCallRecord.getEndId().toString());
                    calleeAction.put("callee_".concat(StringUtils.isEmpty(request.getCalleeUnit()) ? "site" : request.getCalleeUnit()), callee);
                    calleeActionValues.add(calleeAction);
                }
                sanKeyData.add(diagram);
            }

            // Adds fifteen value cells after the name cell, in grandTotals order. Counts are
            // unboxed through toString, so a null count here throws.
            detail.add(internalCallRecord.getLegCount().toString());
            detail.add(internalCallRecord.getAnsweredCount().toString());
            detail.add(Objects.nonNull(internalCallRecord.getAnsweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getAnsweredRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(internalCallRecord.getAvgResponseDuration()) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) internalCallRecord.getAvgResponseDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(internalCallRecord.getUnansweredCount().toString());
            detail.add(Objects.nonNull(internalCallRecord.getUnansweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getUnansweredRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(internalCallRecord.getMissedCount().toString());
            detail.add(Objects.nonNull(internalCallRecord.getMissedRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getMissedRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(Objects.nonNull(internalCallRecord.getAvgRingDuration()) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf((long) internalCallRecord.getAvgRingDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(internalCallRecord.getBusyCount().toString());
            detail.add(Objects.nonNull(internalCallRecord.getBusyRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            detail.add(internalCallRecord.getFaultCount().toString());
            detail.add(Objects.nonNull(internalCallRecord.getFaultRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(internalCallRecord.getFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0");
            // Duration is converted through its string form, so it must print as a whole number
            // for Long.valueOf to parse it.
            detail.add(Objects.nonNull(internalCallRecord.getDuration()) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf(internalCallRecord.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(internalCallRecord.getAvgDuration()) ?
                    DateTimeUtility.setDurationOfReports((long) internalCallRecord.getAvgDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            // Set Detail Object of Grid
            if (!previousMainRow.equals("") && !mainRow.equals(previousMainRow)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The first cell equals the rebuilt "Other" label when the detail name was "DIGER", or
            // when a real name happens to match that text. Such a row is held back instead of
            // being added in place; if a group has two, the later one replaces the earlier.
            if (detail.get(0).equals(bundle.getString("Other") +
                    " (" + (internalCallRecord.getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }

            // Recorded after the group check, so the next record compares against this one.
            previousMainRow = mainRow;

            // The last record closes its group the same way a main-row change does. With no
            // records the loop never runs, and rowDetail stays empty.
            if (internalCallReportEntities.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // The caller route detail is added first, so index 0 of actions always holds caller
        // values, even when that list is empty.
        callerRouteDetail.setAction("chart");
        callerRouteDetail.setTarget("dashboard-internal");
        callerRouteDetail.setValues(callerActionValues);
        actions.add(callerRouteDetail);

        // The callee route detail always sits at index 1 of actions.
        calleeRouteDetail.setAction("chart");
        calleeRouteDetail.setTarget("dashboard-internal");
        calleeRouteDetail.setValues(calleeActionValues);
        actions.add(calleeRouteDetail);

        // Create Object for Sankey Diagram to Set on Chart Object
        final Map<String, Object> sanKey = new HashMap<>();
        // The key order matches the [from, to, weight] order of every sanKeyData entry.
        sanKey.put("keys", Arrays.asList("from", "to", "weight"));
        sanKey.put("data", sanKeyData);
        // The title is built from the bundle and the request.
        sanKey.put("page_title", internalCallReportUtility.prepareSanKeyTitle(bundle, request));
        sanKey.put("actions", actions);

        // Both pie charts are built from the totals counts that were fetched before the row query.
        final ArrayList<Object> pieChartList = getPieChartList(request, bundle, counts, reportMetaData);

        // The sankey map and the pie chart list are stored under "san_key" and "pie_chart".
        final Map<String, Object> charts = new HashMap<>();
        charts.put("san_key", sanKey);
        charts.put("pie_chart", pieChartList);
        // endregion

        // region @Create - @Return @GridResponse
        return GridResponse.builder()
                .chart(charts)
                .data(new ArrayList<>(data))
                .details(rowDetail)
                .meta(Meta.builder().type(InternalCallReportResponse.class)
                        .name(reportTitle.toString())
                        .reportMetaDataEntity(reportMetaData)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .total(totalCount).build())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .headers(reportMetaData.getAttributes())
                .build();
        // endregion
    }

    /**
     * Returns two chart responses, call status first and unit second. Each pairs chart slices
     * labelled "name - percent" with table rows of name, count and filter entry, kept in the same
     * order, plus headers, a total row and a title. The answered slice uses two fewer decimal
     * digits than requested, never below 0: a request for 4 gives 2, and 2 gives 0. Every other
     * slice uses the requested digits.
     */
    private ArrayList<Object> getPieChartList(CallListReportNuxtRequest request, ResourceBundle bundle, CountsOfInternalCallReports counts, ReportMetaDataEntity reportMetaData) {
        // region Pie Chart
        // Call Status Distribution Pie Chart Data
        final ArrayList<Object> callStatusDistributionChartList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(bundle.getString("Answered").concat(" - ")
                        .concat(Objects.nonNull(counts.getTotalAnsweredRatio()) ?
                                Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalAnsweredRatio().toString()) * 100), (request.getDigitsAfterFloatPoint() <= 2 ? 0 : (request.getDigitsAfterFloatPoint() - 2))).concat("%") : "0"),
                                counts.getTotalAnsweredCount())),
                new ArrayList<>(Arrays.asList(bundle.getString("User_unanswered_call_count").concat(" - ")
                        .concat(Objects.nonNull(counts.getTotalMissedRatio()) ?
                                Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalMissedRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                                counts.getTotalMissedCount())),
                new ArrayList<>(Arrays.asList(bundle.getString("Busy").concat(" - ")
                        .concat(Objects.nonNull(counts.getTotalBusyRatio()) ?
                                Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalBusyRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                                counts.getTotalBusyCount())),
                new ArrayList<>(Arrays.asList(bundle.getString("Short_duration_count").concat(" - ")
                        .concat(Objects.nonNull(counts.getTotalShortDurationRatio()) ?
                                Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalShortDurationRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                                counts.getTotalShortDurationCount())),
                new ArrayList<>(Arrays.asList(bundle.getString("Fault").concat(" - ")
                        .concat(Objects.nonNull(counts.getTotalFaultRatio()) ?
                                Formatter.formatFloatingPoint(Float.toString(Float.parseFloat(counts.getTotalFaultRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%") : "0"),
                                counts.getTotalFaultCount()))
        ));
        // Each table row carries a "call_status" filter entry holding a single-element list, and
        // the rows keep the order of the chart slices.
        final ArrayList<Object> callStatusDistributionTableList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(bundle.getString("Answered"),
                        counts.getTotalAnsweredCount(), new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(10)))),
                new ArrayList<>(Arrays.asList(bundle.getString("User_unanswered_call_count"),
                        counts.getTotalMissedCount(), new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(20)))),
                new ArrayList<>(Arrays.asList(bundle.getString("Busy"),
                        counts.getTotalBusyCount(), new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(28)))),
                new ArrayList<>(Arrays.asList(bundle.getString("Short_duration_count"),
                        counts.getTotalShortDurationCount(), new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(30)))),
                new ArrayList<>(Arrays.asList(bundle.getString("Fault"),
                        counts.getTotalFaultCount(), new AbstractMap.SimpleImmutableEntry<>("call_status", Collections.singletonList(29))))
        ));

        // The status table total adds the answered, unanswered, busy and fault counts; a null
        // among them throws on unboxing.
        final Long totalCallCountForResponseStatus = counts.getTotalAnsweredCount()
                + counts.getTotalUnansweredCount()
                + counts.getTotalBusyCount()
                + counts.getTotalFaultCount();
        final ArrayList<Object> callStatusDistributionTableTotal = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Total"),
                        totalCallCountForResponseStatus
                ));
        // Two headers, matching the name and count cells of each table row.
        final ArrayList<String> callStatusDistributionTableHeaders = new ArrayList<>(Arrays.asList(bundle.getString("Status"), bundle.getString("Call_count_h")));

        // Unit Distribution Pie Chart Data
        final ArrayList<Object> unitDistributionChartList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(bundle.getString("In_department_call").concat(" - ")
                        .concat(Formatter.formatFloatingPoint(Float.toString((float) (counts.getTotalLegCount().equals(0L) || getColumnForChartRatio(request, counts) == 0 ? 0.0 : counts.getTotalInDepartmentCall().doubleValue() / getColumnForChartRatio(request, counts) * 100.0)), request.getDigitsAfterFloatPoint()).concat("%")),
                                counts.getTotalInDepartmentCall())),
                new ArrayList<>(Arrays.asList(bundle.getString("In_site_call").concat(" - ")
                        .concat(Formatter.formatFloatingPoint(Float.toString((float) (counts.getTotalLegCount().equals(0L) || getColumnForChartRatio(request, counts) == 0 ? 0.0 : counts.getTotalInSiteCall().doubleValue() / getColumnForChartRatio(request, counts) * 100.0)), request.getDigitsAfterFloatPoint()).concat("%")),
                                counts.getTotalInSiteCall())),
                new ArrayList<>(Arrays.asList(bundle.getString("Inter_site_call").concat(" - ")
                        .concat(Formatter.formatFloatingPoint(Float.toString((float) (counts.getTotalLegCount().equals(0L) || getColumnForChartRatio(request, counts) == 0 ? 0.0 : counts.getTotalInterSiteCall().doubleValue() / getColumnForChartRatio(request, counts) * 100.0)), request.getDigitsAfterFloatPoint()).concat("%")),
                                counts.getTotalInterSiteCall()))
        ));

        // Each unit row carries a "show_internal_calls" filter entry with a plain integer rather
        // than a list.
        final ArrayList<Object> unitDistributionTableList = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(bundle.getString("In_department_call"),
                        counts.getTotalInDepartmentCall(), new AbstractMap.SimpleImmutableEntry<>("show_internal_calls", 2))),
                new ArrayList<>(Arrays.asList(bundle.getString("In_site_call"),
                        counts.getTotalInSiteCall(), new AbstractMap.SimpleImmutableEntry<>("show_internal_calls", 3))),
                new ArrayList<>(Arrays.asList(bundle.getString("Inter_site_call"),
                        counts.getTotalInterSiteCall(), new AbstractMap.SimpleImmutableEntry<>("show_internal_calls", 7)))
        ));

        // The three counts are summed as doubles and truncated to long; with 50, 30 and 20 calls
        // the total is 100.
        final Long totalCallCountForUnitDistribution = (long) (counts.getTotalInDepartmentCall().doubleValue() + counts.getTotalInSiteCall().doubleValue() + counts.getTotalInterSiteCall().doubleValue());
        final ArrayList<Object> unitDistributionTableTotal = new ArrayList<>(Arrays.asList(
                bundle.getString("Total"),
                totalCallCountForUnitDistribution
        ));
        // The unit table's second header follows the sort key, while the cells under it always
        // hold call counts.
        String text;
        // An empty sort string uses the call count header.
        if (!request.getSort().equals("")) {
            // A sort key that names one of the metadata's AVG_COLUMNS attributes also uses the
            // call count header.
            if (reportMetaData.getAttributes().stream().filter(attribute -> InternalCallReportUtility.AVG_COLUMNS.contains(attribute.getValue()))
                    .anyMatch(a -> a.getValue().equals(request.getSort().strip().replace("-", "")))) {
                text = bundle.getString("Call_count_h");
            } else if (reportMetaData.getAttributes().stream().filter(attribute -> "avgDuration".contains(attribute.getValue()))
                    .allMatch(a -> a.getValue().equals(request.getSort().strip().replace("-", "")))) {
                // Reached when every attribute whose value is a substring of "avgDuration" equals
                // the sort key. allMatch over no such attributes is true, so metadata without any
                // of them also lands here.
                text = bundle.getString("internal_call_report_header_duration");
            } else {
                // Otherwise the header is the text of the attribute whose stripped value matches
                // the sort key; with no match, a new Attribute is used.
                Attribute billDateAttr = reportMetaData.getAttributes().stream()
                        .filter(attribute -> attribute.getValue().strip().equals(request.getSort().strip().replace("-", ""))).findAny()
                        .orElseGet(Attribute::new);
                // Removing "%" keeps a ratio column's header from showing a percent sign over
                // plain counts.
                text = billDateAttr.getText().replace("%", "");
            }

        } else {
            // Same header as the AVG_COLUMNS case.
            text = bundle.getString("Call_count_h");
        }
        // A unit label, then the sort-dependent header.
        final ArrayList<String> unitDistributionTableHeaders = new ArrayList<>(Arrays.asList(
                bundle.getString("Unit"),
                text));
        // The status chart is first and the unit chart second; callers read them by position in
        // "pie_chart".
        return new ArrayList<>(
                Arrays.asList(
                        CostReportResponse.builder()
                                .chartData(callStatusDistributionChartList)
                                .tableData(callStatusDistributionTableList)
                                .tableHeaders(callStatusDistributionTableHeaders)
                                .tableTotal(callStatusDistributionTableTotal)
                                .pageTitle(bundle.getString("Distribution_of_calls_by_status"))
                                .build(),
                        CostReportResponse.builder()
                                .chartData(unitDistributionChartList)
                                .tableData(unitDistributionTableList)
                                .tableHeaders(unitDistributionTableHeaders)
                                .tableTotal(unitDistributionTableTotal)
                                .pageTitle(bundle.getString("Distribution_of_calls_by_unit"))
                                .build()
                )
        );
        // endregion
    }

    /**
     * Supplies the denominator for the unit chart percentages, chosen with the same normalised
     * sort key as the grid's sankey weight. Example: sort "-busyRatio" with 80 busy calls and 20
     * in-site calls shows in-site as 25%. The chart reports 0% when totalLegCount or the chosen
     * column total is 0.
     */
    private long getColumnForChartRatio(CallListReportNuxtRequest request, CountsOfInternalCallReports counts) {
        Long value;
        // Uses the same normalised key, case labels and leg-count fallback as the grid's sankey
        // weight switch.
        switch (request.getSort().strip().replace("-", "")) {
            case "legCount", "avgResponseDuration", "avgRingDuration" -> value = counts.getTotalLegCount();
            case "answeredCount", "answeredRatio" -> value = counts.getTotalAnsweredCount();
            case "unansweredCount", "unansweredRatio" -> value = counts.getTotalUnansweredCount();
            case "missedCount", "missedRatio" -> value = counts.getTotalMissedCount();
            case "busyCount", "busyRatio" -> value = counts.getTotalBusyCount();
            case "faultCount", "faultRatio" -> value = counts.getTotalFaultCount();
            // With a duration sort, call counts are divided by total duration. For example, 50
            // in-department calls over a total duration of 1000 shows 5%.
            case "duration", "avgDuration" -> value = counts.getTotalDuration();
            default -> value = counts.getTotalLegCount();

        }
        // The Long is unboxed here, so a null total for the chosen column throws.
        return value;
    }
}
