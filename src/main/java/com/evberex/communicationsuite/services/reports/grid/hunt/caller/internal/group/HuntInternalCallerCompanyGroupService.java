/*
 * Builds the company-grouped internal caller hunt report, in which the repository returns several
 * rows per hunt group, one per personnel entry. Headers, column visibility, record counts and an
 * overall totals row are prepared first, and a zero length stops there. Walking the rows, the
 * first one that huntGroupReportUtil.visited reports as new for its hunt id adds a summary row
 * from the Overall* fields. Every row also adds a detail line, collected into one list per hunt
 * group in rowDetail, and an "Other" line is held back and appended last in its group. Rows of one
 * hunt id must arrive one after another, because a group's list is closed as soon as the id
 * changes.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerCompanyGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerCompanyGroupService;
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
 * Spring service whose four collaborators come in through the constructor and are only read
 * afterwards.
 */
@Service
public class HuntInternalCallerCompanyGroupService implements IHuntInternalCallerCompanyGroupService {

    private IHuntInternalCallerCompanyGroupRepository huntInternalCallerCompanyGroupRepository;

    private IReportOptionsService reportOptionsService;

    private HeaderUtility headerUtility;

    private HuntGroupReportUtil huntGroupReportUtil;

    public HuntInternalCallerCompanyGroupService(final IHuntInternalCallerCompanyGroupRepository huntInternalCallerCompanyGroupRepository,
            final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility, final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntInternalCallerCompanyGroupRepository = huntInternalCallerCompanyGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }

    @Override
    public ReportResponse getCallList(final CallListReportRequest request, final User user) {
        ReportResponse result = new ReportResponse();
        // Passed to visited with each hunt id to decide whether that group's summary row has
        // already been added.
        ArrayList<String> personnel = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(request);
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.HUNT_GROUP_INTERNAL_CALLER_GROUP_ORG, bundle, request.getDurationType());
        // The report id string used here is also the key for the saved visibility and the
        // response's report id, so all three must change together.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "hunt-internal-caller-group-company");

        JSONObject columnVisibility;
        // A missing or unreadable saved setting, or one whose entry count differs from the header
        // count, falls through to the catch and is rebuilt from defaults.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "hunt-internal-caller-group-company");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        }
        catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                // In the rebuilt default, every column whose header contains "%" starts hidden.
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        final CountsOfHuntGroupReport counts = huntInternalCallerCompanyGroupRepository.getTotal(request);

        // The reported total is derived from the raw row count and the top limit, and is used for
        // both the filtered and the total record counts.
        final Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Ratios are scaled by 100 before formatting, so 0.4 becomes "40.0" and then gets "%"; a
        // null ratio or null average shows "0". This totals row has eight entries and no padding
        // cells.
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
                        : "0"));

        // Totals are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // After paging adjustment, a zero length returns counts and totals only, without querying
        // rows or building row details.
        if (request.getLength() == 0) {
            return result;
        }

        final List<HuntCalleeEntity> huntCalleeEntityList = huntInternalCallerCompanyGroupRepository.getCallList(request);

        final HashMap<String, Object> values = new HashMap<>();
        final ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        final ArrayList<ArrayList<String>> data = new ArrayList<>();

        // Loop state: detailList collects the current group's lines, others holds that group's
        // pending Other line, previousHuntGroup is empty until the first row is seen, and count is
        // the number of rows processed so far.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        final ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        String previousHuntGroup = "";
        int count = 0;

        for (final HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {

            final ArrayList<String> entity = new ArrayList<>();
            final ArrayList<String> detail = new ArrayList<>();

            // The summary uses the Overall* fields, which describe the whole group rather than the
            // single personnel entry on this row.
            if (Boolean.FALSE.equals(huntGroupReportUtil.visited(String.valueOf(huntCalleeEntity.getHuntId()), personnel))) {
                entity.add(huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, true));
                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallAnsweredCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAnsweredRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getOverallAnsweredRatio().toString()) * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")
                        : "0");
                entity.add(huntCalleeEntity.getOverallUnansweredCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallUnansweredRatio())
                        ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getOverallUnansweredRatio().toString()) * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")
                        : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration())
                        ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint())
                        : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallAverageDuration())
                        ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getOverallAverageDuration().doubleValue()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint())
                        : "0");
                data.add(entity);
            }

            // Incremented before the last-row check below, so count equals the list size exactly
            // on the final row.
            count++;

            // The first detail cell depends on the personnel value: null shows "-", the literal
            // DIGER shows the localized Other label with a count, an empty string shows "-", a
            // value containing "0Unanswered" shows the localized Unanswered label, and any other
            // value shows the rearranged person name.
            if (Objects.isNull(huntCalleeEntity.getPersonnel())) {
                detail.add("-");
            }
            else if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                // The count subtracts row minus 1, or 4 when row is null, from the distinct count;
                // for example, distinct count 12 with row 6 gives "Other (7)", and with row null
                // it gives "Other (8)".
                detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            }
            else {
                String personnelName;
                if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                    personnelName = "-";
                }
                else if (huntCalleeEntity.getPersonnel().contains("0Unanswered")) {
                    personnelName = bundle.getString("Unanswered");
                }
                else {
                    personnelName = huntGroupReportUtil.rearrangeName(request, huntCalleeEntity, false);
                }
                detail.add(personnelName);
            }
            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add(huntCalleeEntity.getAnsweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getAnsweredRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getAnsweredRatio().toString()) * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")
                    : "0");
            detail.add(huntCalleeEntity.getUnansweredCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getUnansweredRatio())
                    ? Formatter.formatFloatingPointPercentage(Float.toString(Float.parseFloat(huntCalleeEntity.getUnansweredRatio().toString()) * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")
                    : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration())
                    ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalDuration().toString()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint())
                    : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getAverageDuration())
                    ? DateTimeUtility.setDurationOfReports(Long.valueOf((long) huntCalleeEntity.getAverageDuration().doubleValue()),
                    request.getDurationType(), request.getDigitsAfterFloatPoint())
                    : "0");

            // When the hunt id differs from the previous row, the previous group is closed: its
            // pending Other line is appended to its list first, then the list goes into rowDetail
            // and a fresh list is started.
            if (!previousHuntGroup.equals("") && !String.valueOf(huntCalleeEntity.getHuntId()).equals(previousHuntGroup)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // Rebuilds the same Other label to recognise this line; a match is held in others
            // instead of the list, so that it ends up last in its group, and only the latest such
            // line per group is kept.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            }
            else {
                detailList.add(detail);
            }

            // Hunt ids are compared as strings, so the empty-string start value marks that no
            // group has been seen yet.
            previousHuntGroup = String.valueOf(huntCalleeEntity.getHuntId());

            // The final group has no following id change to close it, so it is flushed here along
            // with its pending Other line; with no rows at all, rowDetail stays empty.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }

        // Columns whose header is "-" are always hidden; the others take the flag stored under the
        // string index of the column.
        final ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            }
            else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setReportTitle(bundle.getString("Hunt_internal_caller_company_group"));
        result.setData(data);
        result.setHeaders(headers);
        // No route is added in this report, so the actions list is sent empty.
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-internal-caller-group-company");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Row details are attached when row is null or non-zero, and a row of 0 leaves them unset.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The start date gets a " | " suffix so it reads as a range when shown beside the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }
}
