/*
 * Builds the hunt-group callee report grouped by site: one summary row per hunt group with
 * external, internal and total call counts and durations, plus a per-personnel breakdown nested
 * under each group. getCallList reads the column headers and the user's saved column visibility,
 * then takes the overall totals from the repository. Unless the requested length is zero, it also
 * fetches the row list and folds consecutive rows of the same hunt group into one detail block.
 * Each row has a name column followed by three blocks of six values, 19 columns in all.
 * getExcelColumnFormat assigns export cell formats to those same indexes, so the two methods must
 * change together.
 */
package com.evberex.communicationsuite.services.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.group.IHuntCalleeSiteGroupRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeSiteGroupService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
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
 * All working state lives in local variables of getCallList; the four fields are set only in the
 * constructor.
 */
@Service
public class HuntCalleeSiteGroupService implements IHuntCalleeSiteGroupService {

    /**
     * Supplies both the overall totals (getTotal) and the per-personnel rows (getCallList) for the
     * same request.
     */
    private IHuntCalleeSiteGroupRepository huntCalleeSiteGroupRepository;
    /**
     * Provides the user's saved column visibility for report id "hunt-callee-group-site", and a
     * default map when the saved one cannot be used.
     */
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    /**
     * Used only for its visited check, which decides whether a hunt group's summary row is
     * emitted.
     */
    private HuntGroupReportUtil huntGroupReportUtil;

    public HuntCalleeSiteGroupService(final IHuntCalleeSiteGroupRepository huntCalleeSiteGroupRepository,
            final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility,
            final HuntGroupReportUtil huntGroupReportUtil) {
        this.huntCalleeSiteGroupRepository = huntCalleeSiteGroupRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.huntGroupReportUtil = huntGroupReportUtil;
    }

    @Override
    public ReportResponse getCallList(CallListReportRequest request, User me) {

        ReportResponse result = new ReportResponse();
        ArrayList<String> personnel = new ArrayList<>();

        // Called before getTotal and getCallList, so both repository queries receive the request
        // as this helper leaves it; the zero-length check below also reads the request afterwards.
        ReportHelper.setLengthWithTopParameter(request);

        // Header labels, the grand-total caption and the Other and Unanswered labels all come from
        // this bundle. The string comparisons below therefore only match within the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(me.getLocale()));

        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.HUNT_GROUP_CALLEE_GROUP_ORG, bundle, request.getDurationType()
        );
        // The same report id is used for header defaults, saved visibility and the response id, so
        // the three must stay identical.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, me.getUserId(), "hunt-callee-group-site");

        JSONObject columnVisibility;
        // A saved visibility whose key count differs from the header count is treated like a
        // failed lookup. A change in headers then falls back to defaults instead of misaligning
        // the flags.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(me.getUserId(), "hunt-callee-group-site");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            // Fallback: start from the default map, then hide every header that contains one of
            // the twelve external or internal labels, leaving the name and total columns visible.
            // Matching uses contains on localized text, so any header with one of those labels as
            // a substring is hidden.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());

            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains(bundle.getString("External_call_count")) ||
                        headers.get(i).contains(bundle.getString("External_answered_call_count")) ||
                        headers.get(i).contains(bundle.getString("External_short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("External_fault_counts")) ||
                        headers.get(i).contains(bundle.getString("External_call_duration")) ||
                        headers.get(i).contains(bundle.getString("External_avg_duration")) ||

                        headers.get(i).contains(bundle.getString("Internal_call_count")) ||
                        headers.get(i).contains(bundle.getString("Internal_answered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Internal_short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Internal_fault_counts")) ||
                        headers.get(i).contains(bundle.getString("Internal_call_duration")) ||
                        headers.get(i).contains(bundle.getString("Internal_avg_duration"))) {

                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // One aggregate row for the whole filter: its row count feeds paging and its sums feed the
        // grand-total line.
        CountsOfHuntGroupReport obj = huntCalleeSiteGroupRepository.getTotal(request);
        // The reported size comes from the raw count together with the top limit, not from the
        // number of rows fetched below.
        Long totalCount = ReportHelper.delegateSizeOfReports(obj.getRCount(), request.getTop());

        // Grand totals follow the 19-column order of a data row: the caption, then six external,
        // six internal and six total values. A null average becomes "0"; durations are formatted
        // by the request's duration type and digit count.
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Overall_total"),

                        obj.getExternalLegCount().toString(),
                        obj.getExternalAnsweredCount().toString(),
                        obj.getExternalShortDurationCount().toString(),
                        obj.getExternalFaultCount().toString(),
                        DateTimeUtility.setDurationOfReports((Long.valueOf(obj.getExternalDuration().toString())), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Objects.nonNull(obj.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(obj.getExternalAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",


                        obj.getInternalLegCount().toString(),
                        obj.getInternalAnsweredCount().toString(),
                        obj.getInternalShortDurationCount().toString(),
                        obj.getInternalFaultCount().toString(),
                        DateTimeUtility.setDurationOfReports((Long.valueOf(obj.getInternalDuration().toString())), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Objects.nonNull(obj.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(obj.getInternalAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0",


                        obj.getTotalLegCount().toString(),
                        obj.getTotalAnsweredCount().toString(),
                        obj.getTotalShortDurationCount().toString(),
                        obj.getTotalFaultCount().toString(),
                        DateTimeUtility.setDurationOfReports((Long.valueOf(obj.getTotalDuration().toString())), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Objects.nonNull(obj.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(obj.getTotalAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0"

                )
        );

        // The grand-total line is sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(totalCount);
        result.setRecordsTotal(totalCount);

        // A zero length returns only counts and totals, with no headers, visibility or data
        // attached, and skips the second repository query.
        if (request.getLength() == 0) {
            return result;
        }

        List<HuntCalleeEntity> huntCalleeEntityList = huntCalleeSiteGroupRepository.getCallList(request);

        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        // A single redirect action covers the whole table; its values list gets one entry per
        // summary row, in the same order as data.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        Map<String, Object> values;
        Map<String, String> value;

        // data holds the summary rows. detailList collects the personnel rows of the current
        // group, and rowDetail gets one detailList per group, in the order the groups appear.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();

        // others holds the current group's pending Other row so it can be placed after the named
        // rows. p is the previous row's hunt group, and count is the number of rows processed so
        // far, used to spot the last row.
        ArrayList<String> others = new ArrayList<>();
        String p = "";
        int count = 0;
        // Rows must arrive grouped by hunt group. A detail block closes only when the group name
        // changes between consecutive rows, so a group that reappears later starts a second block.
        for (HuntCalleeEntity huntCalleeEntity : huntCalleeEntityList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary row is written only for a positive hunt id, and only when visited reports
            // the group as not yet seen in personnel. The other rows of a group add personnel
            // detail only.
            if ((Objects.nonNull(huntCalleeEntity.getHuntId()) && huntCalleeEntity.getHuntId() > 0) &&
                    Boolean.FALSE.equals(huntGroupReportUtil.visited(huntCalleeEntity.getHuntGroup(), personnel))) {

                entity.add(huntCalleeEntity.getHuntGroup());
                entity.add(huntCalleeEntity.getOverallExternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallExternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallExternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(huntCalleeEntity.getOverallExternalAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

                entity.add(huntCalleeEntity.getOverallInternalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallInternalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallInternalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(huntCalleeEntity.getOverallInternalAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

                entity.add(huntCalleeEntity.getOverallTotalLegCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalAnsweredCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalShortDurationCount().toString());
                entity.add(huntCalleeEntity.getOverallTotalFaultCount().toString());
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getOverallTotalDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(huntCalleeEntity.getOverallTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(huntCalleeEntity.getOverallTotalAverageDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                data.add(entity);

                value = new HashMap<>();
                values = new HashMap<>();

                // text is the displayed group name, and value is the hunt id carried by the
                // redirect.
                value.put("text", huntCalleeEntity.getHuntGroup());
                value.put("value", huntCalleeEntity.getHuntId().toString());

                values.put("hunt", value);
                actionValues.add(values);
            }

            count++;

            // "DIGER" marks the aggregated row of the remaining personnel
            String personnelName;
            // For unanswered rows the answered count is reported as "0" in all three blocks,
            // whatever the entity holds.
            boolean unanswered = Objects.nonNull(huntCalleeEntity.getPersonnel())
                    && huntCalleeEntity.getPersonnel().contains("0Unanswered");
            if (Objects.isNull(huntCalleeEntity.getPersonnel()))
                detail.add("-");
            else {
                if (huntCalleeEntity.getPersonnel().equals("DIGER")) {
                    // The number in brackets is how many personnel the aggregate row stands for:
                    // distinctCount minus (row - 1), or minus 4 when row is not set. Example:
                    // distinctCount 12 and row 6 give 12 - 5 = 7, so the label reads Other (7).
                    detail.add(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - ((request.getRow() != null) ? (request.getRow() - 1) : 4)) + ")");
                } else {
                    if (StringUtils.isEmpty(huntCalleeEntity.getPersonnel())) {
                        personnelName = "-";
                    } else if (huntCalleeEntity.getPersonnel().contains("0Unanswered")) {
                        personnelName = bundle.getString("Unanswered");
                    } else {
                        // Keeps the text before the last hyphen, e.g. "Desk-204" becomes "Desk".
                        personnelName = huntCalleeEntity.getPersonnel().substring(0, huntCalleeEntity.getPersonnel().lastIndexOf("-"));
                    }
                    detail.add(personnelName);
                }
            }

            detail.add(huntCalleeEntity.getExternalLegCount().toString());
            detail.add((!unanswered) ? huntCalleeEntity.getExternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getExternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getExternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalDuration()) ? DateTimeUtility.setDurationOfReports((Long.valueOf(huntCalleeEntity.getExternalDuration().toString())), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getExternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getExternalAverageDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(huntCalleeEntity.getInternalLegCount().toString());
            detail.add((!unanswered) ? huntCalleeEntity.getInternalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getInternalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getInternalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalDuration()) ? DateTimeUtility.setDurationOfReports((Long.valueOf(huntCalleeEntity.getInternalDuration().toString())), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getInternalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getInternalAverageDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");

            detail.add(huntCalleeEntity.getTotalLegCount().toString());
            detail.add((!unanswered) ? huntCalleeEntity.getTotalAnsweredCount().toString() : "0");
            detail.add(huntCalleeEntity.getTotalShortDurationCount().toString());
            detail.add(huntCalleeEntity.getTotalFaultCount().toString());
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalDuration()) ? DateTimeUtility.setDurationOfReports((Long.valueOf(huntCalleeEntity.getTotalDuration().toString())), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(huntCalleeEntity.getTotalAverageDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(huntCalleeEntity.getTotalAverageDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");


            // Skipped on the first row, where p is still empty. On a group change, the pending
            // Other row is appended last, and then the finished block is added to rowDetail.
            if (!p.equals("")) {
                if (!huntCalleeEntity.getHuntGroup().equals(p)) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }

                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }

            // Recomputes the same Other label to recognize the aggregate row. That row is held
            // back rather than added in place, so it always ends its group's block; a later Other
            // row in the same group replaces an earlier one.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (huntCalleeEntity.getDistinctCount() - ((request.getRow() != null) ? (request.getRow() - 1) : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            p = huntCalleeEntity.getHuntGroup();


            // The last row closes the final block, since no group change follows it. With an empty
            // list this never runs and rowDetail stays empty.
            if (huntCalleeEntityList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }


        }

        // Headers shown as "-" are always hidden. Every other header takes the saved or default
        // flag stored under its column index as a string key.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {

            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }
        // Clicking column 0 redirects with that row's hunt value from actionValues.
        routeDetail.setTarget("call-listing-all-call-group-details");
        routeDetail.setColumn(0);
        routeDetail.setAction("redirect");
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        result.setReportTitle(bundle.getString("Hunt_callee_site_group"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("hunt-callee-group-site");
        // Keeps the hunt group name column pinned on the left.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Detail blocks are attached unless row is explicitly 0; a null row also shows them.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            result.setRowDetail(new ArrayList<>(rowDetail));
        }
        // The " | " suffix lets the client show start and end dates as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(me.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(me.getLocale())));

        return result;
    }

    /**
     * Maps each 0-based export column index to a cell format, matching the row layout built by
     * getCallList. Column 0, the group name, gets no entry. The count columns 1-4, 7-10 and 13-16
     * are always integers.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {

        Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());

        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());

        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());

        // Only the duration and average columns (5, 6, 11, 12, 17, 18) depend on the duration
        // type. Type 2 exports floats, type 3 exports seconds as hh:mm:ss, and any other type
        // exports integers.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(6, ExportCellFormatEnums.FLOAT.getValue());

                excelFormat.put(11, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(12, ExportCellFormatEnums.FLOAT.getValue());

                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(6, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());

                excelFormat.put(11, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(12, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());

                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());

                excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());

                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            // A missing duration type is handled the same way as an unrecognized one.
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());

            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());

            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }
        return excelFormat;
    }
}
