/*
 * Builds a hunt-group report of internal callers grouped by site, turning repository counts into
 * localized string rows for a grid response. Headers and column visibility come first, then a
 * grand-total row from the repository totals, and only when the requested length is non-zero are
 * the detail rows fetched. Each hunt id gets one summary row in data and a list of per-personnel
 * detail rows in rowDetail, with any "Other" row moved to the end of its group. The report key
 * "hunt-internal-caller-group-site" ties together header defaults, stored visibility and the
 * response id.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerSiteGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerSiteGroupService;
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

@Service
public class HuntInternalCallerSiteGroupService implements IHuntInternalCallerSiteGroupService {

    /**
     * Set only by the constructor and never reassigned afterwards.
     */
    private IHuntInternalCallerSiteGroupRepository huntInternalCallerSiteGroupRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private HuntGroupReportUtil huntGroupReportUtil;

    @Override
    public ReportResponse getCallList(CallListReportRequest request, User user) {

        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();

        // Runs before getLength is read at the early-return check below, so whatever it sets on
        // the request decides whether detail rows are fetched at all.
        ReportHelper.setLengthWithTopParameter(request);

        // The bundle built from the user's locale supplies the header names and the
        // "Overall_total", "Other", "Unanswered" and title labels used below.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(
                Constants.Headers.HUNT_GROUP_INTERNAL_CALLER_GROUP_ORG, bundle, request.getDurationType()
        );
        // The key string passed here must match the one used for the visibility lookup and
        // setReportId; otherwise defaults and stored options would refer to different reports.
        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-internal-caller-group-site");

        JSONObject columnVisibility;

        // Stored visibility is kept only if it has exactly one key per header. A missing entry,
        // any exception or a size mismatch (for example 8 stored keys against 9 headers) falls
        // back to defaults. In those defaults, every column whose header contains "%" starts
        // hidden.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-internal-caller-group-site");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());

            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        final CountsOfHuntGroupReport counts = this.huntInternalCallerSiteGroupRepository.getTotal(request);

        // The total is derived from the row count in the totals together with the top limit, and
        // is used both as the filtered and the total record count.
        final Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

        // The grand-total row follows the header order: label, internal legs, answered, answered
        // ratio, unanswered, unanswered ratio, internal duration, average duration. A ratio is
        // scaled by 100 before formatting, so 0.25 becomes "25.0" and then gets "%" appended. A
        // null ratio or average shows a bare "0" with no percent sign.
        final ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                counts.getInternalLegCount().toString(),
                counts.getAnsweredCount().toString(),
                Objects.nonNull(counts.getAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(counts.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()
                        ).concat("%") : "0",
                counts.getUnansweredCount().toString(),
                Objects.nonNull(counts.getUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(counts.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()
                        ).concat("%") : "0",
                DateTimeUtility.setDurationOfReports(
                        Long.valueOf(counts.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
                ),
                Objects.nonNull(counts.getAverageDuration()) ?
                        DateTimeUtility.setDurationOfReports(
                                Long.valueOf((long) counts.getAverageDuration().doubleValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()
                        ) : "0"
        ));

        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // With zero length the response carries only totals and counts. Headers, data, visibility
        // and dates are left unset.
        if (request.getLength() == 0) {
            return result;
        }

        final List<HuntCalleeEntity> huntCalleeEntityList = this.huntInternalCallerSiteGroupRepository.getCallList(request);

        final Map<String, Map<String, Object>> userInformation = new HashMap<>();
        final List<String> userExtensions = new ArrayList<>();

        final ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        final ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        final ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        // The empty string means no hunt group has been seen yet, so the first row never closes a
        // group.
        String previousHuntGroup = "";
        // It counts processed rows so the last iteration can be detected and the final group
        // flushed.
        int count = 0;

        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {

            final ArrayList<String> entity = new ArrayList<>();
            final ArrayList<String> detail = new ArrayList<>();

            // A summary row is added only when visited returns FALSE for this hunt id and the
            // personnel list. That list is created empty at the start of the method and is not
            // touched anywhere else here. The row is built from the hunt's Overall* fields.
            if (Boolean.FALSE.equals(this.huntGroupReportUtil.visited(String.valueOf(huntCalleeEntity.getHuntId()), personnel))) {
                // The true flag is used for the group's own name, while false is used for
                // personnel names in detail rows.
                entity.add(this.huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallAnsweredCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()
                        ).concat("%") : "0"
                );
                entity.add(huntCalleeEntity.getOverallUnansweredCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio()) ?
                        Formatter.formatFloatingPointPercentage(
                                Float.toString(Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()
                        ).concat("%") : "0"
                );
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ?
                        DateTimeUtility.setDurationOfReports(
                                Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
                        ) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAverageDuration()) ?
                        DateTimeUtility.setDurationOfReports(
                                Long.valueOf((long) huntCalleeEntity.getOverallAverageDuration().doubleValue()),
                                request.getDurationType(),
                                request.getDigitsAfterFloatPoint()
                        ) : "0"
                );

                data.add(entity);
            }

            count++;

            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                detail.add("-");
            } else {
                // The "DIGER" marker row is labelled "Other (n)". Here n is distinctCount minus
                // (row − 1), or minus 4 when row is null. For example, distinctCount 12 with row 5
                // gives 12 − 4 = "Other (8)".
                if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                    detail.add(bundle.getString("Other") + " ("
                            + (huntCalleeEntity.getDistinctCount() -
                            (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4))
                            + ")"
                    );
                } else {
                    String personnelName;
                    if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                        personnelName = "-";
                    } else {
                        // A personnel value containing "0Unanswered" is shown as the localized
                        // Unanswered label rather than as a name.
                        personnelName = huntCalleeEntity.getPersonnel().contains("0Unanswered") ? bundle.getString("Unanswered") :
                                this.huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false);
                    }
                    detail.add(personnelName);
                }
            }
            // Detail rows use the same column order and formatting rules as the summary row, but
            // read from the non-Overall fields.
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(huntCalleeEntity.getAnsweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(
                            Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()
                    ).concat("%") : "0"
            );
            detail.add(huntCalleeEntity.getUnansweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio()) ?
                    Formatter.formatFloatingPointPercentage(
                            Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100), request.getDigitsAfterFloatPoint()
                    ).concat("%") : "0"
            );
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ?
                    DateTimeUtility.setDurationOfReports(
                            Long.valueOf(huntCalleeEntity.getInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()
                    ) : "0"
            );
            detail.add(Objects.nonNull(huntCalleeEntity.getAverageDuration()) ?
                    DateTimeUtility.setDurationOfReports(
                            Long.valueOf((long) huntCalleeEntity.getAverageDuration().doubleValue()),
                            request.getDurationType(),
                            request.getDigitsAfterFloatPoint()
                    ) : "0"
            );

            // When the hunt id changes, the previous group's list is closed. The held "Other" row
            // is appended last, then the list is pushed to rowDetail. This gives one rowDetail
            // entry per run of consecutive equal hunt ids, so rows of one hunt id need to arrive
            // together.
            if (!previousHuntGroup.equals("") && !String.valueOf(huntCalleeEntity.getHuntId()).equals(previousHuntGroup)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The "Other" row is recognized by rebuilding the same label with the same arithmetic
            // as above, so both expressions must stay identical. The row is held aside rather than
            // added, so it lands at the end of its group wherever it appeared. A second match in
            // the same group replaces the first.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }

            previousHuntGroup = String.valueOf(huntCalleeEntity.getHuntId());

            // On the last row no hunt-id change follows, so the open group and any held "Other"
            // row are flushed here. With an empty list this block never runs and rowDetail stays
            // empty.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        final ArrayList<Boolean> visibility = new ArrayList<>();

        // Visibility gets one flag per header. Columns named "-" are always hidden, and the rest
        // read the flag stored under their index as a string key.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setReportTitle(bundle.getString("Hunt_internal_caller_site_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-internal-caller-group-site");
        // Only the first column, holding the hunt-group name, stays fixed when scrolling.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);

        // Row details are attached when row is null or non-zero, so an explicit row of 0 turns
        // them off.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }

        // The " | " suffix lets the start and end dates be shown side by side as a range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Dependencies are injected through this constructor, which lets the fields be set once by
     * Spring.
     */
    public HuntInternalCallerSiteGroupService(final IHuntInternalCallerSiteGroupRepository huntInternalCallerSiteGroupRepository,
                                              final IReportOptionsService reportOptionsService,
                                              final HeaderUtility headerUtility,
                                              final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntInternalCallerSiteGroupRepository = huntInternalCallerSiteGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }

}
