/*
 * Builds the external-caller hunt group report grid. It resolves localized headers and per-user
 * column visibility, asks the repository first for totals and then for a page of rows, and turns
 * each row into display strings plus action payloads. getCallList is the only entry point, and a
 * request length of zero returns after the totals step. Date types 1, 3, 5, 7, 8 and 13 decide
 * whether the member-count column at index 8 is filled, shown and given a modal action. The four
 * injected collaborators are the only shared state, and they are set once in the constructor.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerAllGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerAllGroupService;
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

@Service
public class HuntExternalCallerAllGroupService implements IHuntExternalCallerAllGroupService {

    /**
     * Repository that supplies both the totals query and the row query; getCallList always calls
     * getTotal before getCallList.
     */
    private IHuntExternalCallerAllGroupRepository huntExternalCallerAllGroupRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    /**
     * Get call list for hunt external caller all group reports
     *
     * @param reportRequest report filter and paging parameters
     * @param currentUser user requesting the report
     * @return report response with headers, data, totals and actions
     */
    @SuppressWarnings("all")
    @Override
    public ReportResponse getCallList(CallListReportRequest reportRequest, User currentUser) {
        // Result of all conducted operations:
        ReportResponse result = new ReportResponse();

        // Runs before any read of the request's length or top, so the zero-length check and the
        // top checks further down see whatever values this helper leaves on the request.
        ReportHelper.setLengthWithTopParameter(reportRequest);

        // Get current locale
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        // Determine columns list that is to be visualized
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_EXTERNAL_CALLER_GROUP_ALL, bundle, reportRequest.getDurationType());
        // The headers list is replaced here, and its size is what the saved visibility must match
        // and what the visibility loop walks.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, currentUser.getUserId(), "hunt-external-caller-group-all");

        // set column visibility for response
        JSONObject columnVisibility;
        try {
            // A saved visibility counts only if it has exactly one entry per header. A size
            // mismatch is turned into an exception so that it takes the same default path as a
            // failed lookup.
            columnVisibility = reportOptionsService.getColumnVisibility(currentUser.getUserId(), "hunt-external-caller-group-all");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // In the fallback, every column starts from the default, and any header whose text
            // contains a percent sign is then switched off.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // Count total number of rows that will lay in result set (pagination)
        CountsOfHuntGroupReport counts = huntExternalCallerAllGroupRepository.getTotal(reportRequest);
        // The single count from getTotal sets both the filtered and the total record counts below.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), reportRequest.getTop());

        // Grand totals
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                counts.getInternalLegCount().toString(),
                counts.getAnsweredCount().toString(),
                (Objects.nonNull(counts.getAnsweredRatio())) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100), reportRequest.getDigitsAfterFloatPoint()).concat("%") :
                        "0",
                counts.getUnansweredCount().toString(),
                (Objects.nonNull(counts.getUnansweredRatio())) ?
                        Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100), reportRequest.getDigitsAfterFloatPoint()).concat("%") :
                        "0",
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getInternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()),
                (Objects.nonNull(counts.getAverageDuration())) ?
                        DateTimeUtility.setDurationOfReports((long) counts.getAverageDuration().doubleValue(), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) :
                        "0",
                "",
                ""
        ));

        // The grand totals built above follow the ten row cells in order: a label, counts, ratios,
        // durations, and two empty strings under the member-count and name columns. A null ratio
        // shows as a plain "0" with no percent sign. They are attached only when top is null.
        result.setGrandTotals(reportRequest.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // Checks if report should only give out summary
        if (reportRequest.getLength() == 0)
            return result;

        // Fetch call list
        List<HuntCalleeEntity> huntCalleeEntityList = huntExternalCallerAllGroupRepository.getCallList(reportRequest);

        // These two lists gain one map per row in the same order as data, so entry i of each
        // action's values belongs to row i.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<Map<String, String>> huntModalActionValues = new ArrayList<>();

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail huntModalRouteDetail = new ActionRouteDetail();

        // When present, the modal action is added before the redirect action.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ArrayList<ArrayList<String>> data = new ArrayList<>();

        // Each entity becomes ten string cells in header order. The member-count cell is added
        // even when empty, so every row keeps the same width as the headers.
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            entity.add(huntCalleeEntity.getHuntGroup());
            entity.add(huntCalleeEntity.getInternalLegCount().toString());
            entity.add(huntCalleeEntity.getAnsweredCount().toString());
            // A ratio is scaled to a percentage before formatting. For example, 0.25 becomes 25.0,
            // is formatted with the requested digits after the point, and then gets "%" appended.
            entity.add((Objects.nonNull(huntCalleeEntity.getAnsweredRatio())) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100), reportRequest.getDigitsAfterFloatPoint()).concat("%") : "0");
            entity.add(huntCalleeEntity.getUnansweredCount().toString());
            entity.add((Objects.nonNull(huntCalleeEntity.getUnansweredRatio())) ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100), reportRequest.getDigitsAfterFloatPoint()).concat("%") : "0");
            entity.add((Objects.nonNull(huntCalleeEntity.getInternalDuration())) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            // The average is cast to long before formatting, so its fraction is dropped, e.g. 12.9
            // becomes 12.
            entity.add((Objects.nonNull(huntCalleeEntity.getAverageDuration())) ? DateTimeUtility.setDurationOfReports((long) huntCalleeEntity.getAverageDuration().doubleValue(), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()) : "0");
            // The member count is filled only for date types 1, 3, 5, 7, 8 or 13. For other types,
            // or a null count, the cell is an empty string.
            entity.add((Objects.nonNull(huntCalleeEntity.getHuntGroupMemberCount())
                    && (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 3 || reportRequest.getDateType() == 5
                    || reportRequest.getDateType() == 7 || reportRequest.getDateType() == 8 || reportRequest.getDateType() == 13))
                    ? huntCalleeEntity.getHuntGroupMemberCount().toString()
                    : "");
            // The last cell comes from the hunt group utility, called with false as its third
            // argument.
            entity.add(huntGroupReportUtil.rearrangeName(reportRequest, huntCalleeEntity, false));
            data.add(entity);

            Map<String, String> value = new HashMap<>();
            // The redirect payload pairs the displayed group name with the hunt id as its value.
            value.put("text", huntCalleeEntity.getHuntGroup());
            value.put("value", huntCalleeEntity.getHuntId().toString());

            Map<String, Object> values = new HashMap<>();
            values.put("hunt", value);
            actionValues.add(values);

            Map<String, String> huntModalValue = new HashMap<>();
            // The modal payload carries only the hunt id.
            huntModalValue.put("huntId", huntCalleeEntity.getHuntId().toString());
            huntModalActionValues.add(huntModalValue);
        }

        // Column visibility; number of subscribers only shown for certain date types
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // Index 8 is the member-count column; it is hidden whenever the date type is outside
            // the six that fill it. Any header equal to "-" is always hidden.
            if (headers.get(i).equals("-") || (i == 8 && !(reportRequest.getDateType() == 1 || reportRequest.getDateType() == 3 || reportRequest.getDateType() == 5
                    || reportRequest.getDateType() == 7 || reportRequest.getDateType() == 8 || reportRequest.getDateType() == 13))) {
                visibility.add(false);
            } else {
                // JSONObject.get throws when a key is missing, so the visibility object must hold
                // the keys "0" up to headers.size() - 1.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Clicking column 0, the group name, redirects to "hunt-callee-group-person" with that
        // row's name and id.
        routeDetail.setTarget("hunt-callee-group-person");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);

        // The same date-type test as the cell and the visibility decides whether column 8 gets a
        // "show-modal" action on "hunt-subscribers", so the modal exists only when its column is
        // filled and shown.
        if (reportRequest.getDateType() == 1 || reportRequest.getDateType() == 3 || reportRequest.getDateType() == 5
                || reportRequest.getDateType() == 7 || reportRequest.getDateType() == 8 || reportRequest.getDateType() == 13) {
            huntModalRouteDetail.setTarget("hunt-subscribers");
            huntModalRouteDetail.setColumn(8);
            huntModalRouteDetail.setAction("show-modal");
            huntModalRouteDetail.setValues(huntModalActionValues);
            actions.add(huntModalRouteDetail);
        }

        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Hunt_external_caller_all_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        // Draw is always 0 here rather than taken from the request.
        result.setDraw(0);
        result.setReportId("hunt-external-caller-group-all");
        // One column on the left, the group name, is fixed; none on the right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportRequest.getDigitsAfterFloatPoint());

        result.setVisibility(visibility);
        // The start date gets a " | " suffix and the end date none. Both are localized with the
        // user's locale.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportRequest.getDateStart(), new Locale(currentUser.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportRequest.getDateEnd(), new Locale(currentUser.getLocale())));
        return result;
    }

    /**
     * Constructor injection for service
     *
     * @param huntExternalCallerAllGroupRepository repository for report data
     * @param reportOptionsService service for column visibility options
     * @param headerUtility utility for report headers
     * @param huntGroupReportUtil utility for hunt group report values
     */
    public HuntExternalCallerAllGroupService(final IHuntExternalCallerAllGroupRepository huntExternalCallerAllGroupRepository,
                                             final IReportOptionsService reportOptionsService,
                                             final HeaderUtility headerUtility,
                                             final HuntGroupReportUtil huntGroupReportUtil) {
        // Stores the collaborators that getCallList uses; the service keeps no other state.
        this.huntExternalCallerAllGroupRepository = huntExternalCallerAllGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }
}
