/*
 * Builds the localized "hunt-callee-group-all" report for the logged-in user. The request passes
 * through ReportHelper first, then goes to the repository twice: once for the rows and once for
 * the aggregate counts. The counts become a grand-totals row, and each entity becomes a row of
 * display strings plus entries in two action lists that stay index-aligned with the rows. Column
 * visibility comes from the user's stored options when they match the header count, otherwise from
 * defaults. All of it lands in a single ReportResponse, which stops after totals and record counts
 * when the request length is zero.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupService;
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
 * Spring service whose four collaborators arrive through the constructor and are held for the life
 * of the bean.
 */
@Service
public class HuntCalleeAllGroupService implements IHuntCalleeAllGroupService {
    private IHuntCalleeAllGroupRepository huntCalleeAllGroupRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Headers and visibility are resolved before any data is read, so a failing options lookup
     * only changes which columns show, never which rows come back.
     */
    @Override
    public ReportResponse getCallList(final CallListReportRequest request, final User loginedUser) {
        ReportResponse result = new ReportResponse();
        // The "messages" bundle for the user's locale supplies the header names, the overall-total
        // label and the report title.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(loginedUser.getLocale()));
        // Called on the request before anything else reads it, so the repository calls and the
        // later zero-length check both see whatever it sets from the top parameter.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_CALLEE_GROUP_ALL, resourceBundle, request.getDurationType());
        // The returned list replaces the prepared headers, and the company default is looked up by
        // user id and this report's id.
        headers = headerUtility.closeHeaderWithCompanyDefault(
                headers,
                loginedUser.getUserId(),
                "hunt-callee-group-all");
        JSONObject columnVisibility;
        // A stored visibility map is kept only when its entry count equals the header count, so a
        // mismatch deliberately throws and falls into the default branch, as does any failure of
        // the lookup itself.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(loginedUser.getUserId(), "hunt-callee-group-all");
            if(columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            // Default visibility is keyed by the column index as a string, and any column whose
            // header contains "%" (the ratio columns) starts hidden.
            for(int i = 0; i < headers.size(); i++) {
                if(headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        // Rows and aggregate counts both come from the same request, so they cover the same
        // filter.
        List<HuntCalleeEntity> huntCalleeEntityList = huntCalleeAllGroupRepository.getCallList(request);
        CountsOfHuntGroupReport counts = huntCalleeAllGroupRepository.getTotal(request);
        // The resulting count feeds both recordsFiltered and recordsTotal, so the two always
        // match.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Each ratio is multiplied by 100, formatted to the requested digits and suffixed with
        // "%"; for example 0.25 becomes "25.0" before formatting, and a null ratio shows as plain
        // "0" with no percent sign. The average duration is cast to long, so 12.9 seconds-units
        // become 12. The hunt-subscriber and callee totals are read from the first row, or fall
        // back to "0" when the list is empty.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                resourceBundle.getString("Overall_total"),
                counts.getInternalLegCount().toString(),
                counts.getAnsweredCount().toString(),
                Objects.nonNull(counts.getAnsweredRatio())?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                        "0",
                counts.getUnansweredCount().toString(),
                Objects.nonNull(counts.getUnansweredRatio())?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                        "0",
                counts.getShortDurationCount().toString(),
                Objects.nonNull(counts.getShortDurationRatio())?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getShortDurationRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                        "0",
                counts.getFaultCount().toString(),
                Objects.nonNull(counts.getFaultRatio())?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getFaultRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                        "0",
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Objects.nonNull(counts.getAverageDuration())?
                        DateTimeUtility.setDurationOfReports(Long.valueOf((long) counts.getAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()):
                        "0",
                huntCalleeEntityList.size() > 0 && Objects.nonNull(huntCalleeEntityList.get(0).getTotalHuntSubs())?
                        huntCalleeEntityList.get(0).getTotalHuntSubs().toString():
                        "0",
                huntCalleeEntityList.size() > 0 && Objects.nonNull(huntCalleeEntityList.get(0).getTotalCalleeCount())?
                        huntCalleeEntityList.get(0).getTotalCalleeCount().toString():
                        "0",
                "",
                ""));
        // Grand totals are sent only when no top limit is given.
        result.setGrandTotals(request.getTop() == null? grandTotals: null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);
        // With length zero the response carries totals and record counts only: no rows, headers,
        // actions, title or visibility.
        if(request.getLength().intValue() == 0)
            return result;
        // actionValues and huntModalActionValues each receive exactly one entry per row, in row
        // order, so the front end can match an action to a row by position.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<Map<String, String>> huntModalActionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail huntModalRouteDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        for(HuntCalleeEntity huntCalleeEntity: huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            // Column order here must match the header order, since visibility and the action
            // column indexes refer to these positions.
            entity.add(huntCalleeEntity.getHuntGroup());
            entity.add(huntCalleeEntity.getInternalLegCount().toString());
            entity.add(huntCalleeEntity.getAnsweredCount().toString());
            // Row ratios use the same formatting as the grand totals, with null giving "0".
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getAnsweredRatio())?
                            Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                            "0");
            entity.add(huntCalleeEntity.getUnansweredCount().toString());
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getUnansweredRatio())?
                            Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                            "0");
            entity.add(huntCalleeEntity.getShortDurationCount().toString());
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getShortDurationRatio())?
                            Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getShortDurationRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                            "0");
            entity.add(huntCalleeEntity.getFaultCount().toString());
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getFaultRatio())?
                            Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getFaultRatio().toString()) * 100), request.getDigitsAfterFloatPoint()).concat("%"):
                            "0");
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getInternalDuration())?
                            DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()):
                            "0");
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getAverageDuration())?
                            DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()):
                            "0");
            // Member count (column 12) and callee count are filled only for date types 1, 3, 5, 7,
            // 8 and 13, and are empty strings otherwise. This is the same set that enables the
            // subscriber modal below.
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getHuntGroupMemberCount()) && (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13)?
                            huntCalleeEntity.getHuntGroupMemberCount().toString():
                            "");
            entity.add(
                    Objects.nonNull(huntCalleeEntity.getCalleeCount()) && (request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13)?
                            huntCalleeEntity.getCalleeCount().toString():
                            "");
            // The final column comes from the hunt group utility, with the flag passed as false
            // for this report.
            entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false));
            data.add(entity);

            // The redirect payload nests the group name as text and the hunt id as value under the
            // "hunt" key.
            Map<String, String> value = new HashMap<>();
            value.put("text", huntCalleeEntity.getHuntGroup());
            value.put("value", huntCalleeEntity.getHuntId().toString());
            Map<String, Object> values = new HashMap<>();
            values.put("hunt", value);
            actionValues.add(values);
            // The modal payload carries only the hunt id.
            Map<String, String> huntModalValue = new HashMap<>();
            huntModalValue.put("huntId", huntCalleeEntity.getHuntId().toString());
            huntModalActionValues.add(huntModalValue);
        }
        // Boolean.parseBoolean yields true only for the text "true", ignoring case, so any other
        // stored value hides the column.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // Headers shown as "-" are always hidden, and column 12 is hidden for date types
            // outside 1, 3, 5, 7, 8 and 13; every other column takes its stored flag.
            if(headers.get(i).equals("-") || (i == 12 && request.getDateType() != 1 && request.getDateType() != 3 && request.getDateType() != 5 && request.getDateType() != 7 && request.getDateType() != 8 && request.getDateType() != 13))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // Clicking column 0, the hunt group name, redirects to the per-person report with that
        // row's hunt payload.
        routeDetail.setTarget("hunt-callee-group-person");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);

        // The subscriber modal on column 12 is registered only for the date types that fill that
        // column, and it is added ahead of the redirect action.
        if(request.getDateType() == 1 || request.getDateType() == 3 || request.getDateType() == 5 || request.getDateType() == 7 || request.getDateType() == 8 || request.getDateType() == 13) {
            huntModalRouteDetail.setTarget("hunt-subscribers");
            huntModalRouteDetail.setColumn(12);
            huntModalRouteDetail.setAction("show-modal");
            huntModalRouteDetail.setValues(huntModalActionValues);
            actions.add(huntModalRouteDetail);
        }
        actions.add(routeDetail);
        result.setReportTitle(resourceBundle.getString("Hunt_callee_all_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        // One fixed left column keeps the hunt group name in view while scrolling horizontally.
        result.setDraw(0);
        result.setReportId("hunt-callee-group-all");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // The start date is suffixed with " | " so that it reads as a range when shown next to the
        // end date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(loginedUser.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(loginedUser.getLocale())));
        return result;
    }

    /**
     * The only constructor, through which Spring supplies the repository, options service and both
     * utilities.
     */
    public HuntCalleeAllGroupService(final IHuntCalleeAllGroupRepository huntCalleeAllGroupRepository,
                                     final IReportOptionsService reportOptionsService,
                                     final HeaderUtility headerUtility,
                                     final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntCalleeAllGroupRepository = huntCalleeAllGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }
}
