/*
 * Builds the site-level port group details grid report and the Excel cell formats for its columns.
 * getTrunkList checks the user's read permission, prepares localized headers and column
 * visibility, then reads grand totals and the row list from the site repository. It turns these
 * into summary rows (one per port group), nested detail rows grouped by trunk name, and drill-down
 * actions. The visibility list, the action values and the detail groups are all kept aligned by
 * position with the headers and the summary rows. getExcelColumnFormat maps the same column
 * positions to export cell types.
 */
package com.evberex.communicationsuite.services.reports.grid.portGroups.details;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsSiteRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsSiteService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PortGroupsReportUtility;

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
 * Spring service whose collaborators are all supplied through the constructor and assigned once.
 */
@Service
public class PortGroupsDetailsSiteService implements IPortGroupsDetailsSiteService {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsDetailsSiteRepository portGroupsDetailsSiteRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Returns the whole grid payload: headers, visibility, grand totals, summary rows, per-trunk
     * detail groups and redirect actions. If the request length is 0, only the totals and record
     * counts are filled.
     */
    @Override
    public ReportResponse getTrunkList(
            CallListReportRequest request, User user) {
        //CHECK USER PERMISSION
        PermissionEntity permissionEntity =
                permissionsRepository.findReadAndWritePermissionByUserIdAndPageId
                        (user.getUserId(), "report.grid.trunk-group.details.site");

        // Read access needs readF to equal the administrator, company or site permission value.
        // Any other value stops the report before any repository query runs.
        if (!(permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                || permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue())
                || permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue()))
        ) {
            throw new AuthorizedException();
        }
        ReportResponse response = new ReportResponse();
        // The bundle supplies the localized header names, the "Overall_total" label, the "Other"
        // label and the report title, so every label follows the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //SET LENGTH WITH TOP PARAMETER
        ReportHelper.setLengthWithTopParameter(request);
        //PREPARE HEADER NAMES
        ArrayList<String> headers = headerUtility
                .prepareHeaderNames(Constants.Headers.TRUNK_GROUP_DETAILS_REPORT_HEADERS, bundle, request.getDurationType());
        // Closing the header list with company defaults comes after the base names are prepared,
        // so the index overrides below apply to the final list.
        headers=headerUtility.closeHeaderWithCompanyDefault(headers,user.getUserId(), "report-trunk-group-details-site");
        // With direction 0, header positions 19, 20 and 21 become "-". These match the cost,
        // average cost and chart-link cells built for each summary row, so all three columns are
        // hidden later.
        if (request.getDirection().equals(0)) {
            headers.set(19, "-");
            headers.set(20, "-");
            headers.set(21, "-");
        }
        // With direction 2, only the cost and average cost positions (19 and 20) are blanked. The
        // chart-link column stays visible because a chart action is added for this direction.
        if (request.getDirection().equals(2)) {
            headers.set(19, "-");
            headers.set(20, "-");
        }
        //GET COLUMN VISIBILITY
        JSONObject columnVisibility;
        // Saved visibility is used only when it has exactly one entry per header. A size mismatch
        // throws on purpose so that it shares the fallback path with any failure from the options
        // service.
        try {
            columnVisibility =
                    reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-details-site");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The fallback begins with the default visibility for the header count. It then hides
            // every percentage column, plus any column whose header contains the localized
            // user-unanswered, short-duration, busy or fault labels.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")) {
                    columnVisibility.put(i + "", false);
                } else if (headers.get(i).contains(bundle.getString("User_unanswered_call_count"))) {
                    columnVisibility.put(i + "", false);
                } else if (headers.get(i).contains(bundle.getString("Short_duration_count"))) {
                    columnVisibility.put(i + "", false);
                } else if (headers.get(i).contains(bundle.getString("Busy_count"))) {
                    columnVisibility.put(i + "", false);
                } else if (headers.get(i).contains(bundle.getString("Fault_counts"))) {
                    columnVisibility.put(i + "", false);
                }
            }
        }

        // Builds a Boolean list with one entry per header. Any header set to "-" is forced hidden
        // whatever the stored setting says, so the direction overrides above always win.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // REPOSITORY FROM TRUNK SITE REPORT ********************************************************************************************

        //TOTAL REPORT COUNT
        CountsOfReports counts = portGroupsDetailsSiteRepository.getTotal(request);
        // The reported total is derived from the raw row count and the request's top parameter. It
        // is used both as the filtered and as the total record count.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());

        //SET GRAND TOTALS
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList
                (
                        bundle.getString("Overall_total"),
                        String.valueOf(counts.getCallCount()),
                        String.valueOf(counts.getLegCount()),
                        String.valueOf(counts.getAnsweredCallCount()),
                        Formatter.formatFloatingPointPercentage
                                (Float.toString(counts.getAnsweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                        DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        String.valueOf(counts.getUnansweredCallCount()),
                        Formatter.formatFloatingPointPercentage
                                (Float.toString(counts.getUnansweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                        String.valueOf(counts.getMissedCount()),
                        Formatter.formatFloatingPointPercentage
                                (Float.toString(counts.getMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                        DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()),
                        String.valueOf(counts.getShortDurationCount()),
                        Formatter.formatFloatingPointPercentage
                                (Float.toString(counts.getShortDurationRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                        String.valueOf(counts.getBusyCount()),
                        Formatter.formatFloatingPointPercentage
                                (Float.toString((counts.getBusyRatio().floatValue() * 100)), request.getDigitsAfterFloatPoint()).concat("%"),
                        String.valueOf(counts.getFaultCounts()),
                        Formatter.formatFloatingPointPercentage
                                (Float.toString(counts.getFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                        DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(Double.toString((counts.getCost().doubleValue())), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(Double.toString((counts.getAvgCost().doubleValue())), request.getDigitsAfterFloatPoint())
                ));

        // Grand totals hold 21 cells in the same order as the summary row columns 0 to 20, without
        // the chart-link cell. Each ratio is multiplied by 100 before formatting, so a ratio of
        // 0.375 becomes "37.5" with the requested decimals and then gets "%" appended.
        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);

        // A zero length means no rows were asked for. The response then returns with totals and
        // counts only, and no headers, data, visibility or actions are set.
        if (request.getLength() == 0) {
            return response;
        }

        // LIST FROM TRUNCK SITE REPOSITORY ********************************************************************************
        List<PortGroupsReportEntity> trunkList = portGroupsDetailsSiteRepository.getTrunkList(request);
        //SET TRUNKS LIST DATA
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        // data holds the summary rows and actionValues holds one port group id map per summary row
        // at the same index. rowDetail holds one list of detail rows for each run of consecutive
        // rows with the same trunk name.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // personnel is passed to visited together with the trunk name, and is not appended to in
        // this method.
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        // p holds the trunk name of the previous row, and the empty string marks that no row has
        // been seen yet. count is the number of rows processed, used to detect the last row.
        String p = "";
        int count = 0;
        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // A summary row is emitted only when the row has a port group id and visited returns
            // false for its trunk name. Other rows for the same trunk contribute only a detail
            // row.
            if (Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {
                entity.add(trunk.getTrunkName()); // Trunk Group Name
                entity.add(trunk.getOverallCallCount().toString()); // Call Count
                entity.add(trunk.getOverallLegCount().toString()); // Leg Count
                entity.add(trunk.getOverallAnsweredCount().toString()); //Answered Counts
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallAnsweredRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")); //Answered Ratio
                entity.add(DateTimeUtility.setDurationOfReports(trunk.getOverallAvgAnsweredDuration().longValue(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint())); //Avg Answered Duration
                entity.add(trunk.getOverallUnansweredCount().toString()); //Unanswered Counts
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUnansweredRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")); //Unanswered Ratio

                entity.add(trunk.getOverallUserMissedCount().toString()); //User Missed Counts
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUserMissedRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")); //User Missed Ratio

                entity.add(DateTimeUtility.setDurationOfReports(trunk.getOverallAvgUnansweredDuration().longValue(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint())); //Avg Unanswered Duration
                entity.add(trunk.getOverallShortDurationCount().toString()); // Short Duration Counts
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallShortDurationRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")); // Short Duration Ratio
                entity.add(trunk.getOverallBusyCount().toString()); // Busy Counts
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallBusyRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%")); // Busy Ratio
                entity.add(trunk.getOverallFaultCount().toString()); //Fault Counts
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallFaultRatio() * 100),
                        request.getDigitsAfterFloatPoint()).concat("%"));  //Fault Ratio
                // A null overall duration or cost is shown as "0" rather than formatted. The other
                // overall fields are dereferenced directly and so must be present.
                entity.add((Objects.nonNull(trunk.getOverallDuration())) ?
                        DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()),
                                request.getDurationType(),
                                request.getDigitsAfterFloatPoint()) : "0"); // Duration
                entity.add(DateTimeUtility.setDurationOfReports(trunk.getOverallAvgDuration().longValue(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint())); // Avg Duration
                entity.add((Objects.nonNull(trunk.getOverallCost())) ?
                        Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost().floatValue()),
                                request.getDigitsAfterFloatPoint()) : "0"); // Cost
                entity.add(Formatter.formatFloatingPoint(Double.toString(trunk.getOverallAvgCost().floatValue()),
                        request.getDigitsAfterFloatPoint())); //AVG Cost
                // The last cell is a pie-chart link at column index 21, the column that the chart
                // action below points to.
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);

                // The action map ties this summary row to its port group id under the key
                // "port_group". Because it is added only alongside a summary row, action values
                // stay index-aligned with data.
                Map<String, ArrayList<Integer>> action = new HashMap<>();
                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }
            count++;
            // The first detail cell is the personnel label: "-" for a null or empty value, the raw
            // value otherwise, and a localized "Other (N)" for the sentinel "DIGER".
            if (Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            } else if (trunk.getPersonnel().equals("DIGER")) {
                // N is the distinct count minus (row - 1), or minus 4 when the request has no row
                // value. For example, a distinct count of 12 with row 6 gives 12 - 5 = 7, so the
                // label is "Other (7)".
                detail.add(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else if (StringUtils.hasLength(trunk.getPersonnel())) {
                detail.add(trunk.getPersonnel());
            } else {
                detail.add("-");
            }
            detail.add(trunk.getCallCount().toString()); // Call Count
            detail.add(trunk.getLegCount().toString()); // Leg Count
            detail.add(trunk.getAnsweredCount().toString()); //Answered Counts
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getAnsweredRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")); //Answered Ratio
            detail.add(DateTimeUtility.setDurationOfReports(trunk.getAvgAnsweredDuration().longValue(), request.getDurationType(),
                    request.getDigitsAfterFloatPoint())); //Avg Answered Duration
            detail.add(trunk.getUnansweredCount().toString()); //Unanswered Counts
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")); //Unanswered Ratio
            detail.add(trunk.getUserMissedCount().toString()); //User Missed Counts
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")); //User Missed Ratio
            detail.add(DateTimeUtility.setDurationOfReports(trunk.getAvgUnansweredDuration().longValue(), request.getDurationType(),
                    request.getDigitsAfterFloatPoint())); //Avg Unanswered Duration
            detail.add(trunk.getShortDurationCount().toString()); // Short Duration Counts
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")); // Short Duration Ratio
            detail.add(trunk.getBusyCount().toString()); // Busy Counts
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%")); // Busy Ratio
            detail.add(trunk.getFaultCount().toString()); //Fault Counts
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio() * 100),
                    request.getDigitsAfterFloatPoint()).concat("%"));  //Fault Ratio
            detail.add((Objects.nonNull(trunk.getDuration())) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0"); // Duration
            detail.add(DateTimeUtility.setDurationOfReports(trunk.getAvgDuration().longValue(), request.getDurationType(),
                    request.getDigitsAfterFloatPoint())); // Avg Duration
            detail.add((Objects.nonNull(trunk.getCost())) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost().floatValue()),
                    request.getDigitsAfterFloatPoint()) : "0"); // Cost
            detail.add(Formatter.formatFloatingPoint(Double.toString(trunk.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint())); //AVG Cost
            // An empty trailing cell keeps each detail row the same width as a summary row, whose
            // last cell is the chart link.
            detail.add("");
            // When the trunk name differs from the previous row's, the finished group is closed.
            // Any held "Other" row is appended last, and the group is pushed to rowDetail. The
            // repository rows must therefore arrive grouped by trunk name, or a trunk splits into
            // several groups.
            if (!p.equals("")) {
                if (!trunk.getTrunkName().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }
            // The "Other" row is recognised by rebuilding the same label as above. It is held
            // aside rather than added in place, so it always ends up at the bottom of its group.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            p = trunk.getTrunkName();
            // The last row has no following name change to trigger a flush, so its group (and any
            // held "Other" row) is closed here. An empty row list leaves rowDetail empty.
            if (trunkList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        // The primary action redirects to the department-level report. Its column comes from the
        // user's column order for position 0, the trunk name cell, and it carries the per-row port
        // group ids.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-details-department");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-site", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // A chart action is added only for direction 1 or 2, anchored at column position 21.
        // Direction 1 targets the outgoing site dashboard and direction 2 the incoming one. It
        // reuses the same action values as the redirect.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-site", 21));
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-site");
            } else {
                actionChart.setTarget("dashboard-incoming-site");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        response.setData(data);
        response.setActions(actions);
        response.setHeaders(headers);
        // One column is fixed on each side: the trunk name on the left and the chart link on the
        // right.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_details_site"));
        response.setReportId("report-trunk-group-details-site");
        response.setVisibility(visibility);
        // The start date ends with " | " so that the client can show the start and end dates side
        // by side as a range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), (new Locale(user.getLocale()))) + " | ");
        response.setEndDate((ReportHelper.getLocalizedDateTime(request.getDateEnd(), (new Locale(user.getLocale())))));
        // Detail groups are attached unless row is explicitly 0, so a null row also includes them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }

        return response;
    }

    /**
     * Maps zero-based export column positions 1 to 20 to cell formats, matching the summary row
     * layout. The name column 0 and the chart-link column 21 get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {

        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue()); //CallCount
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue()); //LegCount
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue()); //Answered Count
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue()); //Answered Ratio

        // Duration columns 5, 10, 17 and 18 each use the same rule: duration type 2 exports as
        // FLOAT, 3 as DURATION_SEC_TO_HH_MM_SS, and any other value or null as INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue()); //Total Answered Duration
        }

        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue()); //Unanswered Count
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue()); //Unanswered Ratio
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue()); // User Missed Count
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue()); // User Missed Ratio
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue()); //Total Unanswered Duration
        }

        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue()); //Short Duration Count
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue()); //Short Duration Ratio
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue()); //Busy Count
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue()); //Busy Ratio
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue()); //Fault Count
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue()); //Fault Ratio

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue()); //Duration
        }

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue()); //AVG Duration
        }

        // Cost and average cost always export as FLOAT, whatever the duration type.
        excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue()); //Total Cost
        excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue()); //AVG Cost
        return excelFormat;
    }


    /**
     * Constructor injection. Every dependency the report methods use is set here, and no setters
     * exist.
     */
    public PortGroupsDetailsSiteService(final HeaderUtility headerUtility,
                                        final IReportOptionsService reportOptionsService,
                                        final IPermissionsRepository permissionsRepository,
                                        final IPortGroupsDetailsSiteRepository portGroupsDetailsSiteRepository,
                                        final PortGroupsReportUtility portGroupsReportUtility) {

        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDetailsSiteRepository = portGroupsDetailsSiteRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
