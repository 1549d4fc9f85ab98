/*
 * Builds the paged site-level port group report, which lists one summary row per trunk with nested
 * per-personnel detail rows, and maps its columns to spreadsheet cell formats for export.
 * getTrunkList checks the caller's read permission, then builds localized headers and column
 * visibility, and reads the grand totals from the repository. Unless the requested length is zero,
 * it walks the trunk rows to fill the data, detail groups, drill-down actions and page totals.
 * Detail grouping depends on rows for the same trunk arriving next to each other.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsSiteRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsSiteService;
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
public class PortGroupsSiteService implements IPortGroupsSiteService {

    /**
     * Collaborators supplied once through the constructor and only read afterwards; the service
     * keeps no per-request state in fields.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsSiteRepository portGroupsSiteRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Gives a response whose data rows hold name, call count, leg count, formatted duration,
     * formatted cost and a chart link. rowDetail carries one list of detail rows for each run of
     * rows sharing a trunk name.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        // The permission row is looked up by page key, and only its read flag is consulted below.
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.list.site");
        // The read flag must equal one of the administrator, company or site values; any other
        // value, including a different level, ends the request with AuthorizedException before any
        // report query runs.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) &&
                !permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) && !permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue()))
            throw new AuthorizedException();

        ReportResponse response = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        ReportHelper.setLengthWithTopParameter(request);

        // The column labels come from the resource bundle. After any company-default adjustment,
        // the code below relies on indices 4 and 5 holding the cost and chart columns.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_ALL_REPORT_HEADERS, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-list-site");

        // For direction 0 both the cost and the chart column headers become "-". For direction 2
        // only the cost header does, so the chart column stays for that direction and for
        // direction 1.
        if(request.getDirection().equals(0)) {
            headers.set(5, "-");
            headers.set(4, "-");
        }
        if(request.getDirection().equals(2))
            headers.set(4, "-");

        JSONObject columnVisibility;
        // Saved visibility is only used when it has exactly one entry per header. A mismatch is
        // thrown on purpose so the same catch falls back to the default visibility for
        // headers.size() columns, as any failure while loading does.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-list-site");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        ArrayList<Boolean> visibility = new ArrayList<Boolean>();

        // Visibility keys are the column indices as strings ("0", "1", ...). A column whose header
        // was replaced by "-" is hidden whatever the saved setting says.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }
        // Counts cover the whole filtered result, not just this page. They feed the record counts
        // and the grand totals row, whose five cells line up with the first five headers.
        final CountsOfReports counts = portGroupsSiteRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"), String.valueOf(counts.getCallCount()),
                String.valueOf(counts.getLegCount()),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint())
        ));
        response.setGrandTotals(grandTotals);

        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);

        // A zero length returns only the grand totals and record counts, with no headers, data,
        // actions or row details.
        if(request.getLength() == 0){
            return response;
        }

        List<PortGroupsReportEntity> trunkList = portGroupsSiteRepository.getTrunkList(request);

        // Holds one map per data row, keyed "port_group", with that row's id. The redirect and
        // chart actions share it as their values.
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        ArrayList<ArrayList<String>> detailList = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<ArrayList<ArrayList<String>>>();
        ArrayList<String> personnel = new ArrayList<String>();

        ArrayList<String> others = new ArrayList<>();

        // Tracks the trunk name of the previous row so a change of name closes the current detail
        // group. The empty string marks that no row has been seen yet.
        String previousTrunkName = "";
        int count = 0;

        // These sums cover only the summary rows emitted on this page and become the page "Total"
        // row.
        Long sumDuration = 0L;
        float sumCost = 0;
        Integer sumLegCount = 0;
        Integer sumCallCount = 0;


        for (PortGroupsReportEntity trunk : trunkList) {

            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary row is added only when the port group id is present and visited(...)
            // returns false for this trunk name. The personnel list is passed in but never filled
            // here, so any record of already-seen names is kept by that utility.
            if (Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {

                sumCallCount += trunk.getOverallCallCount();
                sumLegCount += trunk.getOverallLegCount();
                sumDuration += trunk.getOverallDuration();
                sumCost += trunk.getOverallCost();

                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost()), request.getDigitsAfterFloatPoint()) : "0");
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

                data.add(entity);


                Map<String, ArrayList<Integer>> action = new HashMap<>();

                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());

                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }

            // Counts every repository row, summary or not, so the last iteration can be recognised
            // and its open group flushed.
            count++;


            // The personnel value "DIGER" marks the row that aggregates the remaining personnel. A
            // null or empty value shows "-".
            if (Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            } else
               {if (trunk.getPersonnel().equals("DIGER"))
                {
                // The bracketed number is distinctCount minus (row − 1), or minus 4 when row is
                // null. For example, distinctCount 12 with row 5 gives 12 − 4 = 8, so the label
                // reads "Other (8)".
                detail.add(bundle.getString("Other")+" ("+(trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4))+")");}
            else if (StringUtils.hasLength(trunk.getPersonnel())) {
                detail.add(trunk.getPersonnel());
            } else {
                detail.add("-");
            }}

            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(trunk.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost()), request.getDigitsAfterFloatPoint()) : "0");
            detail.add("");

            // When the trunk name changes, the held "Other" row is appended after that trunk's
            // other details and the finished group is stored. Example rows A/x, A/DIGER, A/y, B/z
            // produce groups [x, y, Other] and [z].
            if(!previousTrunkName.equals("")) {
                if(!trunk.getTrunkName().equals(previousTrunkName))
                {
                    if(!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<String>();
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
            }
            // the "Other" row is held back and appended as the last detail row of its trunk
            if(detail.get(0).equals(bundle.getString("Other")+" ("+(trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4))+")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);
            previousTrunkName = trunk.getTrunkName();

            // The final row must flush the pending "Other" row and the open group itself, because
            // no later name change will do it. An empty trunk list leaves rowDetail empty.
            if(trunkList.size() == count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<String>();
                }
                rowDetail.add(detailList);}

        }

        // The redirect action opens the department-level report for the clicked row. Its column
        // comes from the user's column order for position 0, the trunk name.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-list-department");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-site", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // The chart action exists only for directions 1 and 2, matching the directions that keep
        // the chart header. Direction 1 targets the outgoing dashboard and direction 2 the
        // incoming one.
        if(request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-site", 5));
            if(request.getDirection()==1)
                actionChart.setTarget("dashboard-outgoing-site");
            else
                actionChart.setTarget("dashboard-incoming-site");

            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        ArrayList<String> totals = new ArrayList<>(Arrays.asList(
                bundle.getString("Total"), String.valueOf(sumCallCount), String.valueOf(sumLegCount),
                DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Float.toString(sumCost), request.getDigitsAfterFloatPoint())
        ));
        // Page totals are shown only when the filtered count exceeds the page length. For example,
        // 50 records with length 20 show both a page total and the grand total; 15 records with
        // length 20 show only the grand total.
        if(counts.getRCount() > request.getLength())
            response.setTotals(totals);
        response.setActions(actions);

        response.setData(data);
        response.setHeaders(headers);
        // One fixed column on each side keeps the trunk name and the chart link in view while the
        // middle columns scroll.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_list_site"));
        response.setReportId("report-trunk-group-list-site");
        response.setVisibility(visibility);
        // The " | " suffix lets the start and end dates display as one range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // A row value of 0 suppresses detail rows entirely. A null row still sends them, and the
        // "Other" label arithmetic then uses its default of 4.
        if((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
        response.setRowDetail(new ArrayList<>(rowDetail));

        return response;
    }
    /**
     * Maps export column indices to cell format codes. Column 0 (name) and column 5 (chart link)
     * have no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request)
    {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        // The duration column's format follows durationType: 2 gives a float and 3 gives a
        // seconds-to-HH:MM:SS format. Any other value, or null, gives an integer.
        if(Objects.nonNull(request.getDurationType())) {
            if(request.getDurationType().equals(2))
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            else if(request.getDurationType().equals(3))
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }else
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        // Column 4 holds the cost, exported as a float.
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }


    public PortGroupsSiteService(final HeaderUtility headerUtility,
                                 final IReportOptionsService reportOptionsService,
                                 final IPermissionsRepository permissionsRepository,
                                 final IPortGroupsSiteRepository portGroupsSiteRepository,
                                 final PortGroupsReportUtility portGroupsReportUtility){
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsSiteRepository = portGroupsSiteRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }

    }
