/*
 * Builds the grid response for a hunt group report that breaks each hunt group down by internal
 * caller person. The one method resolves headers and per-user column visibility, then takes
 * aggregate counts from the repository for the grand totals row. It then takes the per-person rows
 * and formats counts, ratios and durations as strings. Each new hunt group adds a summary row to
 * the grid, and each group's person rows form one row-detail list with any "Other" row moved to
 * its end. That grouping relies on the repository returning rows of one hunt group next to each
 * other.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerPersonGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerPersonGroupService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose four dependencies arrive through the Lombok-generated constructor.
 */
@AllArgsConstructor
@Service
public class HuntInternalCallerPersonGroupService implements IHuntInternalCallerPersonGroupService {

    /**
     * Supplies both the aggregate counts behind the grand totals and the per-person rows behind
     * the grid, each read from the same request.
     */
    private IHuntInternalCallerPersonGroupRepository huntInternalCallerPersonGroupRepository;
    /**
     * Holds the stored column visibility for this report id and builds the default visibility used
     * as fallback.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Returns totals, record counts, summary rows, per-group detail rows and visibility in one
     * response; a request length of 0 returns after the totals and counts only.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {

        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();
        // Runs first because the length check and both repository calls below read the request
        // after this adjustment.
        ReportHelper.setLengthWithTopParameter(request);

        // Every label used below, including the "Other" label matched later to sort detail rows,
        // comes from this bundle in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_INTERNAL_CALLER_GROUP_ORG,
                bundle, request.getDurationType());
        // The same report id string is used for the visibility lookup and in setReportId, so all
        // three must stay equal.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-internal-caller-group-person");


        JSONObject columnVisibility;
        // A failed lookup and a stored visibility of the wrong size both land in the catch, so the
        // result always has one entry per header.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-internal-caller-group-person");
            if (columnVisibility.length() != headers.size()) /** Defaults are not match */
                throw new Exception();
        } catch (Exception e) {
            // Defaults are sized to the headers, then each header containing "%" is hidden under
            // its index as a string key, e.g. "3" for the fourth header.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%"))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }

        CountsOfHuntGroupReport counts = huntInternalCallerPersonGroupRepository.getTotal(request);
        /**
         * prepare and fill the total values
         */
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Cells run label, leg count, answered count, answered ratio, unanswered count, unanswered
        // ratio, total duration, average duration, the same order as grid rows. A ratio of 0.25
        // becomes "25.0" before the formatter applies the requested digits and "%" is appended; a
        // null ratio prints "0". The average is cast to long, so 12.7 is passed as 12.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                (counts.getInternalLegCount().toString()),
                counts.getAnsweredCount().toString(),
                Objects.nonNull(counts.getAnsweredRatio()) ? (Formatter.formatFloatingPointPercentage
                        ((Float.toString((Float.parseFloat(counts.getAnsweredRatio().toString()) * 100))),
                                request.getDigitsAfterFloatPoint())).concat("%") : "0",
                counts.getUnansweredCount().toString(),
                Objects.nonNull(counts.getUnansweredRatio()) ? (Formatter.
                        formatFloatingPointPercentage(Float.toString((Float.parseFloat(counts.getUnansweredRatio().toString()) * 100)), request.getDigitsAfterFloatPoint())).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((Long) (long) counts.getAverageDuration().doubleValue())
                        , request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"));

        // With top set the response carries no grand totals.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        // Filtered and total counts share the value derived from the row count and top.
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        /***
         * if length is 0 then return Grand totals
         */
        if (request.getLength() == 0) return result;

        /***
         * Get Records which are based on given criteria
         */

        List<HuntCalleeEntity> huntCalleeEntityList = huntInternalCallerPersonGroupRepository.getCallList(request);
        HashMap<String, String> users = new HashMap<>();
        ArrayList<String> userList = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        /****
         * Prepare Grid data
         */
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Collects the detail rows of the hunt group being read; rowDetail receives one such list
        // per group, in the order groups appear.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // Holds the current group's "Other" row so it can be appended after the named rows when
        // the group closes.
        ArrayList<String> others = new ArrayList<>();
        // Empty means no row has been read yet, so the first row does not close an empty group.
        String previousHuntGroup = "";
        // Compared with the list size to recognise the last row, where the final group must be
        // closed.
        int count = 0;
        /***
         * end of preparing grid data
         */

        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {

            ArrayList<String> entity = new ArrayList<>();

            ArrayList<String> detail = new ArrayList<>();

            // check that hunt group is visited before or not, if not visited before then add the detail into list
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(String.valueOf(huntCalleeEntity.getHuntId()), personnel))) {

                // The summary row uses the overall fields and is built only when the helper
                // reports this hunt id as not yet visited in personnel, so later rows of the same
                // group add detail rows only.
                entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallAnsweredCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio()) ?
                        (Formatter.formatFloatingPointPercentage((Float.toString(Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100)),
                                request.getDigitsAfterFloatPoint()).concat("%")) : "0");
                entity.add(huntCalleeEntity.getOverallUnansweredCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio()) ? (Formatter.
                        formatFloatingPointPercentage(Float.toString((Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString()) * 100)),
                                request.getDigitsAfterFloatPoint())).concat("%") : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(
                        Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                // The cast drops the fraction, as in the grand totals.
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAverageDuration()) ? DateTimeUtility.setDurationOfReports(
                        ((Long) (long) huntCalleeEntity.getOverallAverageDuration().doubleValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()) : "0");
                data.add(entity);
            }

            /**  Prepare rowDetail   */
            count++;

            // The first detail cell is "-" for null or empty personnel, the Other label for
            // "DIGER", the localized "Unanswered" for text containing "0Unanswered", and the
            // rearranged name otherwise.
            if (Objects.isNull(huntCalleeEntity.getPersonnel())) detail.add("-");
            else {
                // The count subtracts row − 1, or 4 without a row: distinctCount 9 and no row
                // gives "Other (5)"; row 3 gives "Other (7)".
                if (huntCalleeEntity.getPersonnel().equals("DIGER"))
                    detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() -
                            (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
                else {
                    String personnelName;
                    if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel()))
                        personnelName = "-";
                    else {
                        if (huntCalleeEntity.getPersonnel().contains("0Unanswered"))
                            personnelName = bundle.getString("Unanswered");
                        else
                            personnelName = huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false);
                    }
                    detail.add(personnelName);
                }
            }

            // The remaining cells follow the summary row's order, using this person's values
            // instead of the group's overall ones.
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(huntCalleeEntity.getAnsweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio()) ? (Formatter.formatFloatingPointPercentage
                    (Float.toString((Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100)),
                            request.getDigitsAfterFloatPoint())).concat("%") : "0");
            detail.add(huntCalleeEntity.getUnansweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio()) ? (Formatter.
                    formatFloatingPointPercentage(Float.toString
                            ((Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100)), request.getDigitsAfterFloatPoint())).concat("%") : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports
                    (Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getAverageDuration()) ? DateTimeUtility.setDurationOfReports
                    (((Long) (long) huntCalleeEntity.getAverageDuration().doubleValue()), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0");

            // check that if it is the first row of new hunt group and push the previous list(detailList or others) into rowDetail list
            if (!previousHuntGroup.equals("") && !String.valueOf(huntCalleeEntity.getHuntId()).equals(previousHuntGroup)) {
                // if Other exists, push it as last entry of detailList (detailList)
                if (!CollectionUtils.isEmpty(others)) {
                    // A new hunt id closes the previous group: its Other row is appended last and
                    // a fresh holder started so it cannot leak into the next group.
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                // The finished list goes to rowDetail and a new list starts for the group this row
                // belongs to.
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // check that whether returned entity is Other or not. If it is Other, add it into others list, otherwise add it into detailList
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() -
                    (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                // The label is rebuilt with the same formula to recognise the Other row; a copy is
                // kept aside, replacing any earlier one of this group, until the group closes.
                others =  new ArrayList<>(detail);
            } else detailList.add(detail);

            // Recorded after the close check above so the check compares against the previous
            // row's group.
            previousHuntGroup = String.valueOf(huntCalleeEntity.getHuntId());

            // check that if it is the last row of the list, push others list end of detailList and then add detailList into rowDetail
            if (huntCalleeEntityList.size() == count) {
                // if Other exists, push it as last entry of detailList (detailList)
                if (!CollectionUtils.isEmpty(others)) {
                    // Without this final close the last group would never reach rowDetail; an
                    // empty entity list skips the loop and leaves rowDetail empty.
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        /**    Prepare details of reports    */
        ArrayList<Boolean> visibility = new ArrayList<>();
        // One flag per header: headers shown as "-" are always hidden, others read their flag from
        // the visibility object.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Visibility keys are column indices as strings, matching the keys used by the
                // fallback above.
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        result.setReportTitle(bundle.getString("Hunt_internal_caller_person_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-internal-caller-group-person");
        // Keeps the first column, the hunt group or person name, fixed while scrolling.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Row detail is attached when row is null or non-zero; a row of 0 leaves it unset.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(rowDetail));
        // The " | " suffix separates the start date from the end date set next.
        result.setStartDate((ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))) + " | ");
        result.setEndDate((ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale()))));

        return result;


    }
}
