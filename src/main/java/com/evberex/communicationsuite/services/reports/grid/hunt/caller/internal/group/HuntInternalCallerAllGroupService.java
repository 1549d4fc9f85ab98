/*
 * Builds a hunt-group report of internal callers with one row per group: the request's paging is
 * adjusted first, then localized headers are closed with the company default, and a saved
 * column-visibility map is loaded or rebuilt. The repository's getTotal feeds the record counts
 * and an overall totals row, and getCallList feeds the data rows. Each data row has counts,
 * answered and unanswered ratios shown as percentages, formatted durations, a member count and a
 * second name column. Each row also adds one entry to a redirect action, keyed by hunt group name
 * and hunt id. A zero length ends the call after the counts, so getCallList is never queried.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerAllGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerAllGroupService;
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

/**
 * Spring service whose four collaborators come in through the constructor and are only read
 * afterwards.
 */
@Service
public class HuntInternalCallerAllGroupService implements IHuntInternalCallerAllGroupService {

    private IHuntInternalCallerAllGroupRepository huntInternalCallerAllGroupRepository;

    private IReportOptionsService reportOptionsService;

    private HeaderUtility headerUtility;

    private HuntGroupReportUtil huntGroupReportUtil;

    public HuntInternalCallerAllGroupService(final IHuntInternalCallerAllGroupRepository huntInternalCallerAllGroupRepository,
            final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility, final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntInternalCallerAllGroupRepository = huntInternalCallerAllGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }

    @Override
    public ReportResponse getCallList(final CallListReportRequest request, final User user) {
        final ReportResponse result = new ReportResponse();
        // Runs before any repository call, so both queries and the length check below see the
        // length as adjusted for the top parameter.
        ReportHelper.setLengthWithTopParameter(request);
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_INTERNAL_CALLER_GROUP_ALL, bundle, request.getDurationType());
        // The report id string used here is also the key for the saved visibility and the
        // response's report id, so all three must change together.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-internal-caller-group-all");

        JSONObject columnVisibility;
        // A missing or unreadable saved setting, or one whose entry count differs from the header
        // count, falls through to the catch and is rebuilt from defaults.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-internal-caller-group-all");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                // In the rebuilt default, every percentage column (any header containing "%")
                // starts hidden; for example, with headers 0..9 and "%" in headers 3 and 5, keys
                // "3" and "5" are set to false.
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        final CountsOfHuntGroupReport counts = huntInternalCallerAllGroupRepository.getTotal(request);

        // The reported total is derived from the raw row count and the top limit, and is used for
        // both the filtered and the total record counts.
        final Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Ratios arrive as fractions and are scaled by 100 before formatting, so 0.25 becomes
        // "25.0", is formatted to the requested digits, and gets "%" appended; a null ratio or
        // null average shows "0". The two trailing empty strings pad the totals row to the ten
        // columns of a data row, leaving the member-count and second-name cells blank.
        final ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                counts.getInternalLegCount().toString(),
                counts.getAnsweredCount().toString(),
                Objects.nonNull(counts.getAnsweredRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")
                        : "0",
                counts.getUnansweredCount().toString(),
                Objects.nonNull(counts.getUnansweredRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")
                        : "0",
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getAverageDuration())
                        ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getAverageDuration().doubleValue()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint())
                        : "0"
                , "", ""));

        // Totals are sent only when no top limit is set; a top-limited report gets null grand
        // totals.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        if (request.getLength() == 0) {
            return result;
        }

        final List<HuntCalleeEntity> huntCalleeEntityList = huntInternalCallerAllGroupRepository.getCallList(request);

        final ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        final ArrayList<ArrayList<String>> data = new ArrayList<>();

        // Row order follows the repository, and actionValues is filled in the same loop, so action
        // value i belongs to data row i.
        for (final HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {

            final ArrayList<String> entity = new ArrayList<>();
            // rearrangeName is called with true for the first column and false for the last, so
            // the same entity yields two different name cells.
            entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));
            entity.add(huntCalleeEntity.getInternalLegCount().toString());
            entity.add(huntCalleeEntity.getAnsweredCount().toString());
            entity.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")
                    : "0");
            entity.add(huntCalleeEntity.getUnansweredCount().toString());
            entity.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")
                    : "0");
            entity.add(Objects.nonNull(huntCalleeEntity.getInternalDuration())
                    ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint())
                    : "0");
            // The average is truncated to whole units before formatting, for example 12.9 becomes
            // 12.
            entity.add(Objects.nonNull(huntCalleeEntity.getAverageDuration())
                    ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getAverageDuration().doubleValue()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint())
                    : "0");
            // A missing member count leaves the cell empty instead of "0", unlike the numeric
            // cells above.
            entity.add(Objects.nonNull(huntCalleeEntity.getHuntGroupMemberCount())
                    ? huntCalleeEntity.getHuntGroupMemberCount().toString()
                    : "");
            entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false));
            data.add(entity);

            // The redirect value carries the group name as display text and the hunt id as the
            // value sent on.
            final Map<String, String> value = new HashMap<>();
            value.put("text", huntCalleeEntity.getHuntGroup());
            value.put("value", huntCalleeEntity.getHuntId().toString());

            final Map<String, Object> values = new HashMap<>();
            values.put("hunt", value);

            actionValues.add(values);
        }

        // Columns whose header is "-" are always hidden; the others take the saved or default flag
        // stored under the string index, for example key "4" for column 4.
        final ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            }
            else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        // One route covers the whole grid: clicking column 0 of a row redirects to the
        // person-level report with that row's hunt value.
        routeDetail.setTarget("hunt-callee-group-person");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Hunt_internal_caller_all_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-internal-caller-group-all");
        // Keeps the first column, the group name, pinned on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // The start date gets a " | " suffix so it reads as a range when shown beside the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }
}
