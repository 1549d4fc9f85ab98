/*
 * Builds the hunt group report for external caller contact groups as one ReportResponse: a
 * localized header row, column visibility, grand totals and record counts, then one summary row
 * per hunt group with a nested list of per-personnel detail rows. getCallList first asks the
 * repository for aggregate counts, which fill the grand totals and paging totals. It then fetches
 * the detail rows and walks them once, grouping consecutive rows by hunt group. The formatting
 * helpers turn ratios into percentage strings and seconds into duration strings.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerContactGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerContactGroupService;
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
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring creates this service and passes in its four collaborators through the constructor; the
 * service keeps no per-request state in fields.
 */
@Service
public class HuntExternalCallerContactGroupService implements IHuntExternalCallerContactGroupService {

    /**
     * Source of both the aggregate counts and the per-personnel rows; getTotal is called before
     * getCallList for each request.
     */
    private IHuntExternalCallerContactGroupRepository huntExternalCallerContactGroupRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Builds the full response for one request. Returns early, with totals only, when the
     * requested length is zero.
     */
    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {
        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();
        // Must run before the length check and the queries, since the top parameter can change the
        // length the rest of the method uses.
        ReportHelper.setLengthWithTopParameter(request);
        // Header names, the "Overall_total", "Other" and "Unanswered" labels and the report title
        // all come from this bundle in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_EXTERNAL_CALLER_GROUP_ORG, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-external-caller-group-contact");
        JSONObject columnVisibility;
        // Saved visibility is used only when it has one entry per header; a size mismatch is
        // thrown on purpose so the catch rebuilds the defaults.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-external-caller-group-contact");
            if (columnVisibility.length() != headers.size()) throw new Exception();
        } catch (Exception e) {
            // Default visibility hides every column whose header contains "%", so the ratio
            // columns start hidden when no matching saved setting exists.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) columnVisibility.put(String.valueOf(i), false);
            }
        }
        // The totals come from their own query, so the grand totals and record counts do not
        // depend on which page of rows is fetched below.
        CountsOfHuntGroupReport counts = huntExternalCallerContactGroupRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Ratios arrive as fractions and are scaled by 100 before formatting. For example, 0.25
        // becomes 25.0, is formatted to the requested digits and gets "%" appended. A null ratio
        // or average shows as "0".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                counts.getInternalLegCount().toString(),
                counts.getAnsweredCount().toString(),
                (Objects.nonNull(counts.getAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") :
                        "0"),
                counts.getUnansweredCount().toString(),
                (Objects.nonNull(counts.getUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") :
                        "0"),
                (DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())),
                (Objects.nonNull(counts.getAverageDuration()) ?
                        (DateTimeUtility.setDurationOfReports((long) counts.getAverageDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint())) :
                        "0")));
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals((request.getTop() == null ? grandTotals : null));
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        // With a zero length the caller gets headers-free totals only; no row query is made.
        if (request.getLength() == 0) return result;
        List<HuntCalleeEntity> huntCalleeEntityList = huntExternalCallerContactGroupRepository.getCallList(request);
        Map<String, Integer> personnelLegCounts = new HashMap<>();
        List<String> actionRouteIds = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        // The empty string marks the first row, so no group is closed before any group has
        // started.
        String previousHuntGroup = "";
        int count = 0;
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // A summary row is added only when the helper returns FALSE for this hunt group and
            // the personnel list. Each group therefore gets one summary row in data, while every
            // entity adds a detail row.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), personnel))) {
                entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallAnsweredCount().toString());
                entity.add((Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") :
                        "0"));
                entity.add(huntCalleeEntity.getOverallUnansweredCount().toString());
                entity.add((Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString()) * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") :
                        "0"));
                entity.add((Objects.nonNull(huntCalleeEntity.getOverallInternalDuration())) ?
                        ((DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()))) :
                        "0");
                entity.add((Objects.nonNull(huntCalleeEntity.getOverallAverageDuration())) ?
                        ((DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()))) :
                        "0");
                data.add(entity);
            }
            // Counts processed entities so the last one can be detected and its group closed after
            // the loop body.
            count++;
            // The detail label is "-" for null personnel. The "DIGER" marker becomes "Other (n)",
            // where n is the distinct count minus row-1, or minus 4 when row is null. For example,
            // a distinct count of 12 with row 5 gives "Other (8)".
            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                detail.add("-");
            } else if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                // Aggregated row for personnel beyond the shown top rows
                detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - ((Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4))) + ")");
            } else {
                String personnelName;
                // An empty personnel value shows as "-". A value containing "0Unanswered" shows
                // the localized Unanswered label. Any other value gets a name from the helper.
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                    personnelName = "-";
                } else {
                    if (huntCalleeEntity.getPersonnel().contains("0Unanswered"))
                        personnelName = bundle.getString("Unanswered");
                    else
                        personnelName = huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false);
                }
                detail.add(personnelName);
            }
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(huntCalleeEntity.getAnsweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") :
                    "0");
            detail.add(huntCalleeEntity.getUnansweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100.0F), request.getDigitsAfterFloatPoint()).concat("%") :
                    "0");
            detail.add((Objects.nonNull(huntCalleeEntity.getInternalDuration())) ?
                    (DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint())) :
                    "0");
            detail.add((Objects.nonNull(huntCalleeEntity.getAverageDuration())) ?
                    (DateTimeUtility.setDurationOfReports((long) huntCalleeEntity.getAverageDuration().doubleValue(), request.getDurationType(), request.getDigitsAfterFloatPoint())) :
                    "0");
            // A change of hunt group closes the previous group. Its pending "Other" row is
            // appended last, and the group's detail list goes into rowDetail. Rows of one group
            // must arrive together; a group that reappears later starts a new entry.
            if (!previousHuntGroup.equals("") && (!huntCalleeEntity.getHuntGroup().equals(previousHuntGroup))) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula as above, so the "Other" row is held
            // aside rather than mixed into the list. Only one such row is kept per group, and a
            // later one replaces it.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - ((Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4))) + ")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);
            previousHuntGroup = huntCalleeEntity.getHuntGroup();
            // The last entity has no following group change, so its group is closed here, again
            // with the "Other" row placed last.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Visibility is read by column index as a string key, matching the keys written by the
        // default visibility path.
        for (int i = 0; i < headers.size(); i++) {
            // Headers equal to "-" are always hidden, whatever the saved setting says.
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        result.setReportTitle(bundle.getString("Hunt_external_caller_contact_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-external-caller-group-contact");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Row details are attached when row is null or non-zero, and left out only when row is
        // explicitly zero.
        if ((Objects.nonNull(request.getRow()) && request.getRow().intValue() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(rowDetail));
        // The " | " suffix lets the start and end dates display as a single range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Constructor injection of the repository, the report options service and the two utilities
     * used by getCallList.
     */
    public HuntExternalCallerContactGroupService(final IHuntExternalCallerContactGroupRepository huntExternalCallerContactGroupRepository, final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility, final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntExternalCallerContactGroupRepository = huntExternalCallerContactGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }
}
