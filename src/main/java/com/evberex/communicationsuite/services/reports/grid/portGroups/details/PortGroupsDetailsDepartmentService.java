/*
 * Builds a department-level trunk-group details report and supplies the Excel cell formats for its
 * columns. getTrunkList first checks the user's read permission. It then prepares localized
 * headers and column visibility and fetches grand totals, so a zero length can stop with totals
 * and counts only. Next it reads the trunk rows and turns them into one summary row per trunk
 * group plus a nested list of per-personnel detail rows. Last, it attaches redirect actions whose
 * values line up with the summary rows. getExcelColumnFormat keys formats by the same positions 1
 * to 20 that each summary row fills.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDepartmentService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Lombok generates a constructor over all five fields, which Spring uses to inject the
 * collaborators.
 */
@AllArgsConstructor
@Service
public class PortGroupsDetailsDepartmentService implements IPortGroupsDetailsDepartmentService {

    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsDetailsDepartmentRepository portGroupsDetailsDepartmentRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        // Only readF values of administrator, company or site scope pass; any other scope ends the
        // request with AuthorizedException before any report query runs.
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.details.department");
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                && !permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue())
                && !permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException();
        }

        ReportResponse response = new ReportResponse();
        // Every label below comes from this bundle in the user's locale, and getString throws
        // MissingResourceException for a key the bundle lacks.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs on the request before the headers are built and before request.getLength() is
        // checked further down.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_DETAILS_REPORT_HEADERS, bundle, request.getDurationType());

        // The result replaces the header list, so every later index and size check works on this
        // adjusted list.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-details-department");

        // Each summary row holds cost, average cost and the chart link at positions 19, 20 and 21.
        // Direction 0 blanks all three headers and direction 2 blanks the two cost headers. A "-"
        // header is forced hidden in the visibility loop below.
        if (request.getDirection().equals(0)) {
            headers.set(19, "-");
            headers.set(20, "-");
            headers.set(21, "-");
        }
        if (request.getDirection().equals(2)) {
            headers.set(19, "-");
            headers.set(20, "-");
        }

        JSONObject columnVisibility;
        try {
            // A stored setting whose entry count differs from the header count is treated like a
            // failed lookup. The thrown Exception sends both cases to the same default path.
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-details-department");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            // Default path: every column starts from the default visibility, and then any header
            // showing a percentage, unanswered, short-duration, busy or fault count is switched
            // off by its string index key.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());

            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }
        // Builds one flag per header in order. A "-" header is always false, whatever is stored,
        // and any other header takes the stored value under its index as a string, such as "5".
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++)
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));


        // Grand totals
        CountsOfReports counts = portGroupsDetailsDepartmentRepository.getTotal(request);
        // The count reported to the grid is derived from the repository row count together with
        // the request's top value, and the same number is used for both filtered and total
        // records.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The grand-total row follows the summary-row layout, starting with the label in column 0.
        // Ratios are multiplied by 100 before formatting, so 0.25 becomes "25" plus a "%" sign at
        // the chosen precision. Durations and costs use the request's duration type and number of
        // decimal places.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                String.valueOf(counts.getCallCount()),
                String.valueOf(counts.getLegCount()),
                String.valueOf(counts.getAnsweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(counts.getUnansweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(counts.getMissedCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(counts.getShortDurationCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(counts.getBusyCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(counts.getFaultCounts()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost().doubleValue()), request.getDigitsAfterFloatPoint())
        ));


        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);
        // With a length of zero the response carries only the grand totals and record counts;
        // headers, data, actions and visibility are not set.
        if (request.getLength() == 0)
            return response;

        // Rows for the same trunk are expected next to each other, because the grouping below
        // closes a group whenever the trunk name changes from the previous row.
        List<PortGroupsReportEntity> trunkList = portGroupsDetailsDepartmentRepository.getTrunkList(request);

        // actionValues stays index-aligned with data because both are appended in the same branch.
        // detailList gathers one trunk's personnel rows, rowDetail collects those lists, others
        // holds the pending "Other" row, p is the previous trunk name and count is the number of
        // rows processed.
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        String p = "";
        int count = 0;


        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary row is added only when the row has a port group id and the visited check
            // on the trunk name returns FALSE. Each summary row pulls the overall figures for the
            // trunk from the repository row.
            if (Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {
                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(trunk.getOverallAnsweredCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(trunk.getOverallAvgAnsweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallUnansweredCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallUserMissedCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(trunk.getOverallAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallShortDurationCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallBusyCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallFaultCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                // A null overall duration or cost is written as the plain text "0", skipping the
                // duration or number formatting the other cells get.
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(DateTimeUtility.setDurationOfReports(trunk.getOverallAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost()), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Formatter.formatFloatingPoint(Double.toString(trunk.getOverallAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
                // The last cell is an HTML chart icon link at position 21, matching the fixed
                // right column and the chart action's order column 21.
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);

                // Each summary row gets a map of "port_group" to a one-element list holding its
                // port group id, which the redirect actions pass on.
                Map<String, ArrayList<Integer>> action = new HashMap<>();
                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }


            // count is incremented for every row, not just summary rows, so it equals
            // trunkList.size() exactly on the final row.
            count++;
            // The first detail cell is the personnel label: "-" for a null or empty value, and the
            // personnel text otherwise. The marker value "DIGER" becomes a localized "Other (n)"
            // label. In that label n is the distinct count minus (row - 1), or minus 4 when row is
            // null; for example, a distinct count of 12 with row 5 gives "Other (8)".
            if (Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            } else if (trunk.getPersonnel().equals("DIGER")) {
                detail.add(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else if (StringUtils.hasLength(trunk.getPersonnel())) {
                detail.add(trunk.getPersonnel());
            } else
                detail.add("-");
            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(trunk.getAnsweredCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(trunk.getAvgAnsweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getUnansweredCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getUserMissedCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(trunk.getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getShortDurationCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getBusyCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getFaultCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(DateTimeUtility.setDurationOfReports(trunk.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(Objects.nonNull(trunk.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost()), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Formatter.formatFloatingPoint(Double.toString(trunk.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
            // The empty last cell keeps detail rows the same 22 columns wide as summary rows,
            // leaving the chart position blank.
            detail.add("");

            // When the trunk name changes from the previous non-empty one, the previous group is
            // closed: its pending "Other" row is appended last, and the finished list is pushed to
            // rowDetail.
            if (!p.equals("") && !trunk.getTrunkName().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The label is rebuilt with the same formula as above, so only an "Other" row matches
            // it and is set aside in others to be placed at the end of its group.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }

            p = trunk.getTrunkName();
            // On the final row the open group is flushed the same way, because no later name
            // change would close it. An empty trunkList never reaches this, leaving rowDetail
            // empty.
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

        // The primary action redirects a clicked row to the person-level report, using the order
        // column the user has set for position 0.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-details-person");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-department", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        // A chart redirect is added only for direction 1 (outgoing dashboard) or 2 (incoming
        // dashboard). Direction 0 gets none, matching its blanked chart header. Both actions share
        // the same actionValues list.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-department", 21));

            if (request.getDirection() == 1)
                actionChart.setTarget("dashboard-outgoing-department");
            else
                actionChart.setTarget("dashboard-incoming-department");

            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        response.setData(data);
        response.setActions(actions);
        response.setHeaders(headers);
        // One fixed column on each side keeps the trunk name on the left and the chart link on the
        // right in view while scrolling.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_details_department"));
        response.setReportId("report-trunk-group-details-department");
        response.setVisibility(visibility);
        // The " | " suffix separates the localized start date from the end date when the two are
        // shown together.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // Detail rows are attached when row is null or non-zero; a row value of 0 leaves them out
        // of the response.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            response.setRowDetail(new ArrayList<>(rowDetail));
        return response;
    }


    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys 1 to 20 match positions in the summary rows. Position 0, the trunk name, and
        // position 21, the chart link, get no entry.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        // Position 5 holds the average answered duration. Duration type 2 exports as a float, type
        // 3 as seconds shown as hh:mm:ss, and any other value or null as an integer.
        if (Objects.nonNull(request.getDurationType()))
            if (request.getDurationType().equals(2))
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        else
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        // Position 10, the average unanswered duration, follows the same duration-type rule as
        // position 5.
        if (Objects.nonNull(request.getDurationType()))
            if (request.getDurationType().equals(2))
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        else
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
        // Positions 17 and 18, total and average duration, each apply the same duration-type rule
        // separately.
        if (Objects.nonNull(request.getDurationType()))
            if (request.getDurationType().equals(2))
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        else
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType()))
            if (request.getDurationType().equals(2))
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        else
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        // Positions 19 and 20 hold cost and average cost, which are always exported as floats
        // whatever the duration type.
        excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }
}
