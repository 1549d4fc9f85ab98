/*
 * Builds a grouped hunt-group report of internal calls: overall totals, one summary row per hunt
 * group in data, and each group's per-person breakdown in rowDetail. getCallList first resolves
 * localized headers and the user's column visibility. It then fetches the totals and the row list
 * from the repository and walks the rows once, in order. A detail group is closed as soon as a
 * different hunt id appears, so rows must arrive sorted by hunt id, or one group splits into
 * several detail lists.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerDepartmentGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerDepartmentGroupService;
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

/**
 * Spring bean whose only constructor supplies all four collaborators.
 */
@Service
public class HuntInternalCallerDepartmentGroupService implements IHuntInternalCallerDepartmentGroupService {

    /**
     * Supplies both the aggregate counts and the per-person row list for this report.
     */
    private IHuntInternalCallerDepartmentGroupRepository huntInternalCallerDepartmentGroupRepository;
    /**
     * Holds each user's saved column visibility and the default visibility map.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    /**
     * Formats group and personnel names and decides, through visited, whether a group summary row
     * is emitted.
     */
    private HuntGroupReportUtil huntGroupReportUtil;

    @Override
    public ReportResponse getCallList(CallListReportRequest callListReportRequest, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();
        // Must run before anything reads the request's length, because the early return below
        // depends on it.
        ReportHelper.setLengthWithTopParameter(callListReportRequest);

        // The bundle is loaded for the user's locale; getString throws MissingResourceException
        // for any key the bundle lacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.HUNT_GROUP_INTERNAL_CALLER_GROUP_ORG,
                bundle,
                callListReportRequest.getDurationType());

        // The same report id string is used for header defaults, the saved visibility lookup and
        // the response's report id, so all three must stay equal.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-internal-caller-group-department");
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-internal-caller-group-department");
            // A count mismatch is thrown into the catch on purpose, so a saved setting whose
            // column count no longer fits the headers is replaced by defaults, just like a failed
            // lookup.
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        }
        catch (Exception e) {
            //default visibility, with percentage columns hidden
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // Hides every column whose header contains "%". With eight headers whose ratio columns
            // sit at index 3 and 5, exactly those two keys are set to false.
            for (int i = 0; i < headers.size(); i++)
            {
                if (headers.get(i).contains("%"))
                    columnVisibility.put(String.valueOf(i), false);
            }
        }

        CountsOfHuntGroupReport huntGroupReport = this.huntInternalCallerDepartmentGroupRepository.getTotal(callListReportRequest);
        // The total is derived from the repository's row count and the top limit, and is reported
        // as both the total and the filtered record count.
        Long totalCount = ReportHelper.delegateSizeOfReports(huntGroupReport.getRCount(), callListReportRequest.getTop());
        // The order here must match the header order. Ratios arrive as fractions and are
        // multiplied by 100, so 0.254 becomes 25.4, is formatted to the requested digits and gets
        // a "%". A missing ratio yields a plain "0" with no "%". The long cast truncates the
        // average, so 37.8 becomes 37.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                huntGroupReport.getInternalLegCount().toString(),
                huntGroupReport.getAnsweredCount().toString(),
                Objects.nonNull(huntGroupReport.getAnsweredRatio()) ? Formatter.formatFloatingPointPercentage(
                        Float.toString(Float.parseFloat(huntGroupReport.getAnsweredRatio().toString()) * 100),
                        callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0",
                huntGroupReport.getUnansweredCount().toString(),
                Objects.nonNull(huntGroupReport.getUnansweredRatio()) ? Formatter.formatFloatingPointPercentage(
                        Float.toString(Float.parseFloat(huntGroupReport.getUnansweredRatio().toString()) * 100),
                        callListReportRequest.getDigitsAfterFloatPoint()).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(
                        Long.valueOf(huntGroupReport.getInternalDuration().toString()),
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()
                ),
                Objects.nonNull(huntGroupReport.getAverageDuration())
                        ? DateTimeUtility.setDurationOfReports(
                        Long.valueOf((long) huntGroupReport.getAverageDuration().doubleValue()),
                        callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()
                )
                        : "0"
        ));
        // Grand totals are sent only when no top limit is set.
        reportResponse.setGrandTotals(callListReportRequest.getTop() == null ? grandTotals : null);
        reportResponse.setRecordsFiltered(totalCount);
        reportResponse.setRecordsTotal(totalCount);

        // With a length of zero only the counts and grand totals are returned; headers, data,
        // visibility and title stay unset.
        if (callListReportRequest.getLength() == 0)
            return reportResponse;

        List<HuntCalleeEntity> huntCalleeEntityList = this.huntInternalCallerDepartmentGroupRepository.getCallList(callListReportRequest);
        HashMap<String, Object> rowDetails = new HashMap<>();
        List<Object> rowDetailDataList = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();

        // The empty string means no group has been seen yet, so the first row never closes a
        // group. The count tracks how many rows have been processed, to detect the last one.
        String previousHuntGroup = "";
        int count = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList
        ) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary row is added only when visited returns FALSE for this hunt id. This method
            // never reads or writes personnel itself, so any record of already-seen groups lives
            // inside visited.
            if (Boolean.FALSE.equals(this.huntGroupReportUtil.visited(String.valueOf(huntCalleeEntity.getHuntId()), personnel))) {
                // Passing true asks for the group's name; the detail rows below pass false for the
                // person's name.
                entity.add(huntGroupReportUtil.rearrangeName(callListReportRequest, huntCalleeEntity, true));
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallAnsweredCount().toString());
                entity.add(
                        Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio())
                                ? Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100),
                                callListReportRequest.getDigitsAfterFloatPoint()).concat("%")
                                : "0"
                );
                entity.add(huntCalleeEntity.getOverallUnansweredCount().toString());
                entity.add(
                        Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio())
                                ? Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString()) * 100),
                                callListReportRequest.getDigitsAfterFloatPoint()).concat("%")
                                : "0"
                );
                entity.add(
                        Objects.nonNull(huntCalleeEntity.getOverallInternalDuration())
                                ? DateTimeUtility.setDurationOfReports(
                                Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()),
                                callListReportRequest.getDurationType(),
                                callListReportRequest.getDigitsAfterFloatPoint())
                                : "0"
                );
                entity.add(
                        Objects.nonNull(huntCalleeEntity.getOverallAverageDuration())
                                ? DateTimeUtility.setDurationOfReports(
                                Long.valueOf((long) huntCalleeEntity.getOverallAverageDuration().doubleValue()),
                                callListReportRequest.getDurationType(),
                                callListReportRequest.getDigitsAfterFloatPoint())
                                : "0"
                );

                data.add(entity);
            }

            // Incremented for every row, so it equals the list size exactly on the last row.
            count++;

            // Chooses the first detail cell. For the marker row, the label counts the remaining
            // people as the distinct count minus (row - 1), or minus 4 when row is null. A
            // distinct count of 12 with row 6 gives "Other (7)"; with row null it gives "Other
            // (8)".
            if (Objects.isNull(huntCalleeEntity.getPersonnel()))
                detail.add("-");
            else if (huntCalleeEntity.getPersonnel().equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" +
                        (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(callListReportRequest.getRow()) ? callListReportRequest.getRow() - 1 : 4)) +
                        ")");
            else {
                String personnelName;

                // An empty name shows "-", and a name containing "0Unanswered" shows the localized
                // Unanswered label instead of a formatted name.
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel()))
                    personnelName = "-";
                else if (huntCalleeEntity.getPersonnel().contains("0Unanswered"))
                    personnelName = bundle.getString("Unanswered");
                else
                    personnelName = huntGroupReportUtil.rearrangeName(callListReportRequest, huntCalleeEntity, false);

                detail.add(personnelName);
            }
            // Detail columns follow the same order as the summary columns but carry this row's own
            // values rather than the group's overall ones.
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(huntCalleeEntity.getAnsweredCount().toString());
            detail.add(
                    Objects.nonNull(huntCalleeEntity.getAnsweredRatio())
                            ? Formatter.formatFloatingPointPercentage(
                            Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100),
                            callListReportRequest.getDigitsAfterFloatPoint()).concat("%")
                            : "0"
            );
            detail.add(huntCalleeEntity.getUnansweredCount().toString());
            detail.add(
                    Objects.nonNull(huntCalleeEntity.getUnansweredRatio())
                            ? Formatter.formatFloatingPointPercentage(
                            Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100),
                            callListReportRequest.getDigitsAfterFloatPoint()).concat("%")
                            : "0"
            );
            detail.add(
                    Objects.nonNull(huntCalleeEntity.getInternalDuration())
                            ? DateTimeUtility.setDurationOfReports(
                            Long.valueOf(huntCalleeEntity.getInternalDuration().toString()),
                            callListReportRequest.getDurationType(),
                            callListReportRequest.getDigitsAfterFloatPoint()) : "0"
            );
            detail.add(
                    Objects.nonNull(huntCalleeEntity.getAverageDuration())
                            ? DateTimeUtility.setDurationOfReports(
                            Long.valueOf((long) huntCalleeEntity.getAverageDuration().doubleValue()),
                            callListReportRequest.getDurationType(),
                            callListReportRequest.getDigitsAfterFloatPoint()) : "0"
            );

            // On a change of hunt id, the pending Other row is appended last to the finished
            // group, and the group is moved into rowDetail before this row is placed.
            if (!previousHuntGroup.equals("") && !String.valueOf(huntCalleeEntity.getHuntId()).equals(previousHuntGroup)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // Rebuilds the same Other label to recognise that row. It is held aside in others
            // rather than added to detailList, so it ends up after the named rows even when it
            // arrives earlier in the group.
            if (detail.get(0).equals(bundle.getString("Other")+ " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(callListReportRequest.getRow()) ? callListReportRequest.getRow() - 1 : 4)) +")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);

            // Remembered as a string so the next iteration can compare hunt ids the same way the
            // check above does.
            previousHuntGroup = String.valueOf(huntCalleeEntity.getHuntId());

            // The last row flushes the final group, since no later id change will close it. With
            // an empty row list the loop never runs and rowDetail stays empty.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        // A "-" header is always hidden. Every other column reads the visibility map by its index
        // as a string key ("0", "1", …), and JSONObject.get throws if a key is absent.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }

        reportResponse.setReportTitle(bundle.getString("Hunt_internal_caller_department_group"));
        reportResponse.setData(data);
        reportResponse.setHeaders(headers);
        reportResponse.setActions(actions);
        reportResponse.setDraw(0);
        reportResponse.setReportId("hunt-internal-caller-group-department");
        // Keeps the first column, the group name, pinned on the left.
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(0);
        reportResponse.setNumberOfDigitsAfterFloatPoint(callListReportRequest.getDigitsAfterFloatPoint());
        reportResponse.setVisibility(visibility);

        // Equivalent to a row value that is null or non-zero, so a row value of 0 leaves rowDetail
        // unset.
        if ((Objects.nonNull(callListReportRequest.getRow()) && callListReportRequest.getRow() != 0) || Objects.isNull(callListReportRequest.getRow()))
            reportResponse.setRowDetail(new ArrayList<>(rowDetail));
        // The trailing " | " lets the start and end dates read as one range when they are shown
        // side by side.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateStart(), new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateEnd(), new Locale(user.getLocale())));

        return reportResponse;
    }

    /**
     * The constructor is the only place the four fields are assigned.
     */
    public HuntInternalCallerDepartmentGroupService(final IHuntInternalCallerDepartmentGroupRepository huntInternalCallerDepartmentGroupRepository,
                                                    final IReportOptionsService reportOptionsService,
                                                    final HeaderUtility headerUtility,
                                                    final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntInternalCallerDepartmentGroupRepository = huntInternalCallerDepartmentGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }
}
