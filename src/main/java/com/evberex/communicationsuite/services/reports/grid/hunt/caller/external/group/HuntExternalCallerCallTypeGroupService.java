/*
 * Builds the hunt-group report of external callers split by caller type, returned as one
 * ReportResponse for a grid that has a summary row per hunt group and expandable child rows per
 * caller category. Headers and column visibility come from shared header and option services, and
 * grand totals come from a repository count query. Row data comes from a second repository query
 * whose entities are walked once in order. A parent row is emitted when a hunt group is first
 * seen, and child rows are collected into one list per group, with the aggregated "Other" row
 * always placed last.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCallTypeGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCallTypeGroupService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.HuntGroupReportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class HuntExternalCallerCallTypeGroupService implements IHuntExternalCallerCallTypeGroupService {

    /**
     * Collaborators are set once by the constructor; no per-request state lives in fields, so
     * every working list is local to getCallList.
     */
    private IHuntExternalCallerCallTypeGroupRepository huntExternalCallerCallTypeGroupRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();
        // Runs before anything reads the request length, so the zero-length early return below
        // sees whatever this helper leaves in the request.
        ReportHelper.setLengthWithTopParameter(request);

        // The locale string of the user picks the "messages" bundle that supplies header names,
        // category labels, the "Other" label and the report title; getString throws if a key is
        // missing.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // header part
        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.HUNT_GROUP_EXTERNAL_CALLER_GROUP_ORG, bundle,
                request.getDurationType());
        // The report id passed here must match the one used for column visibility and setReportId,
        // or saved settings and defaults would refer to different reports.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),
                "hunt-external-caller-group-calltype");

        // column visibility
        JSONObject columnVisibility;

        // Any failure while loading saved visibility, including a count mismatch, falls into the
        // catch and uses defaults instead.
        try {
            columnVisibility = reportOptionsService
                    .getColumnVisibility(user.getUserId(), "hunt-external-caller-group-calltype");
            // Saved visibility is keyed by column index, so a different header count would shift
            // flags onto the wrong columns; throwing forces the default path.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            // Default visibility hides every header containing "%", so percentage columns start
            // hidden until the user saves a choice.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // grand totals
        CountsOfHuntGroupReport counts = huntExternalCallerCallTypeGroupRepository.getTotal(request);
        // Both recordsTotal and recordsFiltered get this value, so the grid pages against the
        // total as limited by the top parameter.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Ratios arrive as fractions and are scaled by 100 before formatting, so 0.25 becomes
        // "25.0" and then gets "%" appended; a null ratio or average shows "0", and the average
        // duration is truncated to whole units, so 12.7 becomes 12.
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Overall_total"),
                        counts.getInternalLegCount().toString(),
                        counts.getAnsweredCount().toString(),
                        Objects.nonNull(counts.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(Float
                                .toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                        counts.getUnansweredCount().toString(),
                        Objects.nonNull(counts.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100),
                                request.getDigitsAfterFloatPoint()).concat("%") : "0",
                        DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Objects.nonNull(counts.getAverageDuration()) ? DateTimeUtility.setDurationOfReports(
                                Long.valueOf((long)counts.getAverageDuration().doubleValue()),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"));
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero length returns counts and totals only; headers, visibility, title and data are
        // not filled in.
        if (request.getLength() == 0) {
            return result;
        }

        // data part
        List<HuntCalleeEntity> huntCalleeEntityList = this.huntExternalCallerCallTypeGroupRepository
                .getCallList(request);
        HashMap<String, String> callListMap = new HashMap<>();
        ArrayList<String> rowDetailedRecords = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        // An empty string means no hunt group has been seen yet, so the first entity never
        // triggers a group flush.
        String previousHuntGroup = "";
        int count = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Boolean.FALSE.equals treats a null answer like true, so a parent row is added only
            // when visited returns exactly false.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), personnel))) {
                entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true)); // 0
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());// 1
                entity.add(huntCalleeEntity.getOverallAnsweredCount().toString());// 2
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio()) ? Formatter
                        .formatFloatingPointPercentage(
                                Float.toString(
                                        Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100),
                                request.getDigitsAfterFloatPoint())
                        .concat("%") : "0"); // 3
                entity.add(huntCalleeEntity.getOverallUnansweredCount().toString());// 4
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio()) ? Formatter
                        .formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString())
                                        * 100),
                                request.getDigitsAfterFloatPoint())
                        .concat("%") : "0"); // 5
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration())
                        ? DateTimeUtility.setDurationOfReports(
                                Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()),
                                request.getDurationType(), request.getDigitsAfterFloatPoint())
                        : "0"); // 6
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAverageDuration())
                        ? DateTimeUtility.setDurationOfReports(
                                Long.valueOf((long)huntCalleeEntity.getOverallAverageDuration().doubleValue()),
                                request.getDurationType(), request.getDigitsAfterFloatPoint())
                        : "0"); // 7
                data.add(entity);
            }

            // Counted for every entity, including those that add no parent row, so the end-of-list
            // test below fires on the last entity.
            count++;

            // child rows part
            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                // A null personnel value shows "-", as does an empty one further down.
                detail.add("-");
            }
            else {
                // "DIGER" marks the aggregated row; its label counts the remainder as
                // distinctCount minus (row - 1), or minus 4 when row is null, so distinctCount 12
                // with row 6 gives "Other (7)".
                if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                    detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount()
                            .intValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                }
                else {
                    String personnelName;
                    // The category checks use contains and run in this order, so the first marker
                    // found in the value picks the label, and a value with none of them shows
                    // "Unknown".
                    if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                        personnelName = "-";
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("-1Unanswered")) {
                        personnelName = bundle.getString("Unanswered");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("0Undefined")) {
                        personnelName = bundle.getString("Undefined");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("1Work")) {
                        personnelName = bundle.getString("Business_Numbers");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("2Site")) {
                        personnelName = bundle.getString("Site_Number");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("3Personnel")) {
                        personnelName = bundle.getString("Personel_Number");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("4GroupCompany")) {
                        personnelName = bundle.getString("Group_Company");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("5GroupPerson")) {
                        personnelName = bundle.getString("Group_Employee");
                    }
                    else if (huntCalleeEntity.getPersonnel()
                            .contains("7Banned")) {
                        personnelName = bundle.getString("Banned_Number");
                    }
                    else {
                        personnelName = bundle.getString("Unknown");
                    }
                    detail.add(personnelName);
                }
            }

            // Child columns 1 to 7 repeat the parent layout with per-category values and use the
            // same null-to-"0" and scale-by-100 rules.
            detail.add(huntCalleeEntity.getInternalLegCount().toString()); // 1
            detail.add(huntCalleeEntity.getAnsweredCount().toString()); // 2
            detail.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(
                    Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100),
                    request.getDigitsAfterFloatPoint()).concat("%") : "0"); // 3
            detail.add(huntCalleeEntity.getUnansweredCount().toString()); // 4
            detail.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(
                    Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100),
                    request.getDigitsAfterFloatPoint()).concat("%") : "0");// 5
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility
                    .setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint())
                    : "0");// 6
            detail.add(Objects.nonNull(huntCalleeEntity.getAverageDuration())
                    ? DateTimeUtility.setDurationOfReports(
                            Long.valueOf((long)huntCalleeEntity.getAverageDuration().doubleValue()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint())
                    : "0");// 7

            // CALLEE ROW DETAIL
            if (!previousHuntGroup.equals("") && !huntCalleeEntity.getHuntGroup().equals(previousHuntGroup)) {
                // Reached when a new hunt group starts after an earlier one; the held-back Other
                // row closes the previous group's list, which then becomes one rowDetail entry.
                // Entities of one group must arrive together, since a group that reappears later
                // opens a new list.
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt the same way as above, so only the aggregated row matches and
            // is held back in others instead of joining the list in arrival order.
            if (detail.get(0)
                    .equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount()
                            .intValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                // the "other" row is held back so it is added last in its group
                others = new ArrayList<>(detail);
            }
            else {
                detailList.add(detail);
            }
            // Remembered after the flush check so the next entity compares against the group of
            // this one.
            previousHuntGroup = huntCalleeEntity.getHuntGroup();

            // if it is end of list
            if (huntCalleeEntityList.size() == count) {
                // Without this final flush the last group's child rows, and its Other row, would
                // never reach rowDetail.
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // visibility
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Produces one flag per header: "-" placeholder headers are always hidden, and the others
        // read the saved or default map by index.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i)
                    .equals("-")) {
                visibility.add(false);
            }
            else {
                // The visibility JSON uses string keys "0", "1" and so on, so the index is turned
                // into a string before lookup.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i)
                        .toString()));
            }
        }

        result.setReportTitle(bundle.getString("Hunt_external_caller_calltype_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-external-caller-group-calltype");
        // Keeps the first column, the hunt group name, pinned on the left while the grid scrolls.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // The condition is true when row is null or nonzero, so only a row value of 0 leaves out
        // the child rows.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }

        // " | " is appended to the start date so the start and end dates show as a range.
        result.setStartDate(
                ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Spring injects all four collaborators through this single constructor when it creates the
     * service bean.
     */
    public HuntExternalCallerCallTypeGroupService(
            IHuntExternalCallerCallTypeGroupRepository huntExternalCallerCallTypeGroupRepository, IReportOptionsService reportOptionsService, HeaderUtility headerUtility, HuntGroupReportUtil huntGroupReportUtil) {
        super();
        this.huntExternalCallerCallTypeGroupRepository = huntExternalCallerCallTypeGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }

}
