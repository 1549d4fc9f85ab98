/*
 * Builds the trunk-level port group list report. getTrunkList checks the caller's read permission,
 * then localizes the headers and hides some of them by call direction, and works out which columns
 * are visible. It fetches grand totals and then the per-trunk rows from the repository, and folds
 * those rows into one summary row per trunk plus nested detail rows, with any "Other" row placed
 * last in its group. Page totals, drill-down and chart redirect actions, and display metadata are
 * then set on the returned ReportResponse. getExcelColumnFormat maps export column indexes to cell
 * formats for the same summary layout. All collaborators are assigned only in the constructor.
 */
package com.evberex.communicationsuite.services.reports.grid.portGroups.list;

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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsPortRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsPortService;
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

@Service
public class PortGroupsPortService implements IPortGroupsPortService {

    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsPortRepository portGroupsPortRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Works in one pass: permission check, headers and visibility, grand totals, then summary and
     * detail rows from a single repository list. That list must keep each trunk's rows together,
     * because grouping only compares each row's trunk name with the previous row's.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User userInfo) {
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(userInfo.getUserId(),
                "report.grid.trunk-group.list.trunk");
        // Only the ADMINISTRATOR, COMPANY or SITE read levels may view the report; any other read
        // value ends the request with AuthorizedException before any report query runs.
        if (!(permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) ||
                permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) ||
                permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue()))) {
            throw new AuthorizedException();
        }
        ReportResponse res = new ReportResponse();
        // The bundle for the user's locale supplies the header names, the total labels, the
        // "Other" label and the report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));

        // Report Header List
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_ALL_REPORT_HEADERS, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), "report-trunk-group-list-trunk");

        // A "-" header marks a column as unused for the chosen direction: direction 0 masks
        // indexes 4 and 5, and direction 2 masks index 4. The visibility loop below then forces
        // these columns hidden.
        if (request.getDirection().equals(0)) {
            headers.set(5, "-");
            headers.set(4, "-");
        }
        if (request.getDirection().equals(2)) {
            headers.set(4, "-");
        }

        JSONObject userColumnVisibility;
        // Saved visibility is used only when it has exactly one entry per header. A size mismatch
        // is thrown on purpose so that it, like any lookup failure, falls back to the default
        // visibility for headers.size() columns.
        try {
            userColumnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), "report-trunk-group-list-trunk");
            if (userColumnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception ignore) {
            userColumnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Visibility keys are column indexes as strings ("0", "1", ...); masked "-" columns are
        // hidden whatever the saved setting says.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(userColumnVisibility.get("" + i).toString()));
            }
        }

        // Grand totals cover the whole filtered result, not just this page; the record counts sent
        // to the grid are rCount passed through delegateSizeOfReports with the request's top
        // value.
        CountsOfReports counts = portGroupsPortRepository.getTotal(request);
        Long filterCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        ArrayList<String> total = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                String.valueOf(
                        counts.getCallCount()),
                String.valueOf(
                        counts.getLegCount()),
                DateTimeUtility.setDurationOfReports(
                        counts.getDuration(),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(
                        Double.toString(counts.getCost().doubleValue()),
                        request.getDigitsAfterFloatPoint())));
        res.setGrandTotals(total);
        res.setRecordsFiltered(filterCount);
        res.setRecordsTotal(filterCount);
        // A zero length returns a response with only the grand totals and record counts; headers,
        // data, visibility and actions are set only further down.
        if (request.getLength() == 0) {
            return res;
        }
        List<PortGroupsReportEntity> trunkList = portGroupsPortRepository.getTrunkList(request);
        // actionValueList gets one entry per summary row, in the same order as data, holding that
        // row's port group id under the "port_group" key.
        ArrayList<Map<String, ArrayList<Integer>>> actionValueList = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> tempData = new ArrayList<>();
        // rowDetails holds one list of detail rows per trunk-name group. tempData collects the
        // current group's rows, and otherList holds the group's pending "Other" row.
        ArrayList<ArrayList<ArrayList<String>>> rowDetails = new ArrayList<>();

        ArrayList<String> listNames = new ArrayList<>();
        ArrayList<String> otherList = new ArrayList<>();
        // preListName starts empty so the first row never triggers a flush of a previous group.
        String preListName = "";
        // i counts every entity, including those without a port group id, so i == trunkList.size()
        // marks the last row for the final flush.
        int i = 0;
        Long totalDuration = 0L;
        float totalCost = 0.0f;
        Integer totalLegCount = 0;
        Integer totalCallCount = 0;

        // Rows arrive grouped by trunk name; one summary row per trunk, detail rows collected per trunk
        for (PortGroupsReportEntity trunkEntity : trunkList) {

            ArrayList<String> dataList = new ArrayList<>();
            ArrayList<String> detailValues = new ArrayList<>();

            if (Objects.nonNull(trunkEntity.getPortGroupId())) {
                // A summary row is added only when the row has a port group id and visited returns
                // FALSE for its trunk name against listNames. Only these rows feed the page
                // totals.
                if (Boolean.FALSE.equals(portGroupsReportUtility.visited(trunkEntity.getTrunkName(), listNames))) {

                    totalCallCount += trunkEntity.getOverallCallCount();
                    totalLegCount += trunkEntity.getOverallLegCount();
                    totalDuration += trunkEntity.getOverallDuration();
                    totalCost += trunkEntity.getOverallCost();

                    dataList.add(trunkEntity.getTrunkName());
                    dataList.add(trunkEntity.getOverallCallCount().toString());
                    dataList.add(trunkEntity.getOverallLegCount().toString());
                    // A null overall duration or cost is shown as "0"; other values are formatted
                    // using the request's duration type and decimal digits.
                    dataList.add(Objects.nonNull(trunkEntity.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunkEntity.getOverallDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    dataList.add(Objects.nonNull(trunkEntity.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunkEntity.getOverallCost()), request.getDigitsAfterFloatPoint()) : "0");

                    // The sixth cell holds a pie-chart icon link; it is the fixed column on the
                    // right.
                    dataList.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

                    data.add(dataList);

                    Map<String, ArrayList<Integer>> values = new HashMap<>();
                    ArrayList<Integer> list = new ArrayList<>();
                    list.add(trunkEntity.getPortGroupId());
                    values.put("port_group", list);
                    actionValueList.add(values);


                }
            }

            i++;

            // DIGER marks the aggregated remainder row. Its label becomes the localized "Other"
            // plus a count: distinctCount minus (row - 1), or minus 4 when row is null. For
            // example, distinctCount 12 and row 6 give "Other (7)".
            if (Objects.isNull(trunkEntity.getPersonnel()))
                detailValues.add("-");
            else if (trunkEntity.getPersonnel().equals("DIGER"))
                detailValues.add(bundle.getString("Other") + " (" + (trunkEntity.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            else if (StringUtils.hasLength(trunkEntity.getPersonnel()))
                detailValues.add(trunkEntity.getPersonnel());
            else
                detailValues.add("-");

            detailValues.add(trunkEntity.getCallCount().toString());
            detailValues.add(trunkEntity.getLegCount().toString());
            detailValues.add(Objects.nonNull(trunkEntity.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunkEntity.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detailValues.add(Objects.nonNull(trunkEntity.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunkEntity.getCost()), request.getDigitsAfterFloatPoint()) : "0");
            // The empty sixth cell keeps detail rows the same width as summary rows, which hold
            // the chart link there.
            detailValues.add("");

            // When the trunk name changes, the previous group's pending Other row is appended
            // after its other detail rows, and the group is closed into rowDetails.
            if (!preListName.equals("") && !trunkEntity.getTrunkName().equals(preListName)) {
                if (!CollectionUtils.isEmpty(otherList)) {
                    tempData.add(otherList);
                    otherList = new ArrayList<>();
                }
                rowDetails.add(tempData);
                tempData = new ArrayList<>();
            }
            // The label is rebuilt with the same formula so an Other row is recognized and held
            // back until its group closes, which puts it last.
            if (detailValues.get(0).equals(bundle.getString("Other") + " (" + (trunkEntity.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                otherList = new ArrayList<>(detailValues);
            } else {

                tempData.add(detailValues);
            }
            preListName = trunkEntity.getTrunkName();
            // After the last entity the open group is flushed the same way. With an empty
            // trunkList, rowDetails stays empty.
            if (trunkList.size() == i) {
                if (!CollectionUtils.isEmpty(otherList)) {
                    tempData.add(otherList);
                    otherList = new ArrayList<>();
                }
                rowDetails.add(tempData);
            }
        }

        // The redirect action opens the report-trunk-group-list-all target with each summary row's
        // port group id; its column comes from getOrderColumn for index 0.
        ArrayList<ActionRouteDetail> actionRouteDetails = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ActionRouteDetail actionRouteDetailChart = new ActionRouteDetail();
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("report-trunk-group-list-all");
        actionRouteDetail.setColumn(reportOptionsService.getOrderColumn(userInfo, "report-trunk-group-list-trunk", 0));
        actionRouteDetail.setValues(actionValueList);
        actionRouteDetails.add(actionRouteDetail);

        // The chart redirect is added only for direction 1 (outgoing dashboard) or 2 (incoming
        // dashboard). Direction 0, whose chart header is masked, gets only the drill-down action.
        // Both actions share the same actionValueList.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionRouteDetailChart.setAction("redirect-chart");
            actionRouteDetailChart.setColumn(reportOptionsService.getOrderColumn(userInfo, "report-trunk-group-list-trunk", 5));
            if (request.getDirection() == 1) {
                actionRouteDetailChart.setTarget("dashboard-outgoing-company");
            } else if (request.getDirection() == 2) {
                actionRouteDetailChart.setTarget("dashboard-incoming-company");
            }
            actionRouteDetailChart.setValues(actionValueList);
            actionRouteDetails.add(actionRouteDetailChart);
        }

        // Page totals sum only the summary rows built above and are attached only when rCount
        // exceeds the page length. For example, rCount 120 with length 50 shows both page and
        // grand totals, while rCount 30 with length 50 shows only grand totals.
        ArrayList<String> totals = new ArrayList<>(Arrays.asList(bundle.getString("Total"),
                String.valueOf(totalCallCount),
                String.valueOf(totalLegCount),
                DateTimeUtility.setDurationOfReports(
                        Long.valueOf(totalDuration.toString()),
                        request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Float.toString(totalCost), request.getDigitsAfterFloatPoint())));
        if (counts.getRCount() > request.getLength()) {
            res.setTotals(totals);
        }
        res.setActions(actionRouteDetails);
        res.setData(data);
        res.setHeaders(headers);
        // One column stays fixed on each side: the trunk name on the left and the chart link on
        // the right.
        res.setFixedColumnsLeft(1);
        res.setFixedColumnsRight(1);
        res.setReportTitle(bundle.getString("Trunk_group_list_trunk"));
        res.setReportId("report-trunk-group-list-trunk");
        res.setVisibility(visibility);
        // The " | " suffix lets the start and end dates read as one range.
        res.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
        res.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));

        //setting row details for top row != 0
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            res.setRowDetail(new ArrayList<>(rowDetails));
        }
        return res;
    }

    /**
     * Maps export column indexes to cell formats. Columns 1 and 2 are integers. Column 3 depends
     * on durationType: 2 gives float, 3 gives seconds as hh:mm:ss, and any other value or null
     * gives integer. Column 4 is float, and columns 0 and 5 are left out of the map.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> columns = new HashMap<>();
        columns.put(1, ExportCellFormatEnums.INTEGER.getValue());
        columns.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                columns.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                columns.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                columns.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            columns.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        columns.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return columns;
    }


    /**
     * Spring injects all collaborators through this sole constructor; the trunkRepository argument
     * is stored as portGroupsPortRepository.
     */
    public PortGroupsPortService(final HeaderUtility headerUtility,
                                 final IReportOptionsService reportOptionsService,
                                 final IPermissionsRepository permissionsRepository,
                                 final IPortGroupsPortRepository trunkRepository,
                                 final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsPortRepository = trunkRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
