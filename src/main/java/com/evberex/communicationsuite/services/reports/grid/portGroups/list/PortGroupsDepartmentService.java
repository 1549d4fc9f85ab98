/*
 * Builds the department trunk-group list report as a ReportResponse: after a read-permission check
 * it assembles headers, column visibility, grand totals, one data row per port group, nested
 * per-personnel detail rows and redirect actions. getTrunkList asks the repository first for
 * aggregate counts and then, unless the requested length is zero, for the rows themselves. Its
 * loop relies on rows that share a trunk name arriving next to each other, because it groups
 * detail rows by watching for the name to change. getExcelColumnFormat gives the export cell
 * formats for the numeric columns of the same layout.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsDepartmentService;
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
public class PortGroupsDepartmentService implements IPortGroupsDepartmentService {
    /**
     * Collaborators are set once by the constructor and only read afterwards.
     */
    private  HeaderUtility headerUtility;
    private  IReportOptionsService reportOptionsService;
    private  IPermissionsRepository permissionsRepository;
    private  IPortGroupsDepartmentRepository portGroupsDepartmentRepository;
    private  PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Each data row has the layout name, call count, leg count, duration, cost and chart link, and
     * the headers, visibility flags and totals rows follow the same column order.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(),"report.grid.trunk-group.list.department");
        // Read access is granted only at the administrator, company or site level. Any other read
        // flag aborts the report before anything is queried.
        if(!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) && !permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) && !permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue()))
            throw new AuthorizedException();
        ReportResponse response = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This runs before request.getLength() is read, so the early return and the page-totals
        // check below see the length it leaves.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_ALL_REPORT_HEADERS, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-list-department");
        // Direction 0 hides the cost column (4) and the chart-link column (5). Direction 2 hides
        // only cost. A "-" header later forces that column invisible.
        if(request.getDirection().equals(0)) {
            headers.set(5, "-");
            headers.set(4, "-");
        }
        if(request.getDirection().equals(2))
            headers.set(4, "-");

        JSONObject columnVisibility;
        // Any failure, including a stored map whose size differs from the header count, falls back
        // to the default visibility for that many columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-list-department");
            if(columnVisibility.length()!=headers.size())
                throw new Exception();
        }catch (Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        // Stored flags are keyed by the column index as a string ("0", "1", ...). Masked columns
        // are false whatever was stored.
        for(int i=0; i<headers.size(); i++){
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
        }

        CountsOfReports counts = portGroupsDepartmentRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The grand totals come from the count query over the whole result, unlike the page totals
        // summed in the loop.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), String.valueOf(counts.getCallCount()), String.valueOf(counts.getLegCount()), DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(),request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint())));
        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);
        // With a length of zero the response carries only the counts and grand totals, with no
        // headers, data or actions.
        if(request.getLength()==0 )
            return response;
        List<PortGroupsReportEntity> trunkList = portGroupsDepartmentRepository.getTrunkList(request);
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        // State carried across iterations: previousTrunkName marks where a trunk's detail group
        // ends, and the sums build the page totals row.
        String previousTrunkName="";
        int count =0;
        Long sumDuration =0L;
        float sumCost =0;
        Integer sumLegCount =0;
        Integer sumCallCount =0;
        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // A data row and its action value are added only for a row with a port group id that
            // visited reports as not yet seen. The other rows contribute only detail lines.
            if(Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(),personnel))){
                sumCallCount+=trunk.getOverallCallCount();
                sumLegCount +=trunk.getOverallLegCount();
                sumDuration +=trunk.getOverallDuration();
                sumCost+=trunk.getOverallCost();
                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()),request.getDurationType(),request.getDigitsAfterFloatPoint()):"0");
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost()), request.getDigitsAfterFloatPoint()):"0");
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);
                Map<String, ArrayList<Integer>> action = new HashMap<>();
                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group",trunkGroup);
                // actionValues stays index-aligned with data, one port_group id list per data row.
                actionValues.add(action);
            }
            // count lets the loop recognise the last row and flush the final detail group.
            count++;
            if(Objects.isNull(trunk.getPersonnel()))
            {
                detail.add("-");
            }
            // "DIGER" marks the aggregated row of the remaining personnel
            else if(trunk.getPersonnel().equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            else {
                if (StringUtils.hasLength(trunk.getPersonnel())) {
                    detail.add(trunk.getPersonnel());
                } else {
                    detail.add("-");
                }
            }
            // The detail line repeats the data-row layout, with an empty string in place of the
            // chart link.
            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()),request.getDurationType(),request.getDigitsAfterFloatPoint()):"0");
            detail.add(Objects.nonNull(trunk.getCost()) ?Formatter.formatFloatingPoint(Float.toString(trunk.getCost()), request.getDigitsAfterFloatPoint()):"0");
            detail.add("");
            // When the trunk name changes, the pending "Other" line is appended last and the
            // finished group is closed. The first row is skipped because previousTrunkName is
            // still empty.
            if(!previousTrunkName.equals("") && !trunk.getTrunkName().equals(previousTrunkName)){
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The "Other" line is held back so that it ends up last in its group. Its number is
            // distinctCount minus (row − 1), or minus 4 when row is null. For example,
            // distinctCount 12 with row 5 gives 12 − 4 = "Other (8)", and with row null it also
            // gives 8.
            if(detail.get(0).equals(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")") )
                others =  new ArrayList<>(detail);
            else
                detailList.add(detail);
            previousTrunkName = trunk.getTrunkName();
            // Closes the last group, which would otherwise never be flushed because no further
            // name change follows.
            if(trunkList.size()==count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-list-person");
        // The redirect column is where the user's ordering puts column 0. The chart action below
        // uses column 5.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user,"report-trunk-group-list-department", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // Only outgoing (1) or incoming (2) traffic gets a chart action, which matches the chart
        // column being hidden for direction 0.
        if(request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user,"report-trunk-group-list-department", 5));
            if(request.getDirection() == 1)
                actionChart.setTarget("dashboard-outgoing-department");
            else
                actionChart.setTarget("dashboard-incoming-department");
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }
        ArrayList<String> totals = new ArrayList<>(Arrays.asList(bundle.getString("Total"),
                String.valueOf(sumCallCount),
                String.valueOf(sumLegCount),
                DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()),request.getDurationType(),request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Float.toString(sumCost), request.getDigitsAfterFloatPoint())));
        // Page totals appear only when there are more records than the page shows. Otherwise they
        // would equal the grand totals.
        if(counts.getRCount()>request.getLength())
            response.setTotals(totals);
        response.setActions(actions);
        response.setData(data);
        response.setHeaders(headers);
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_list_department"));
        response.setReportId("report-trunk-group-list-department");
        response.setVisibility(visibility);
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))+" | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // Detail rows are sent when row is null or non-zero. A row value of 0 suppresses them.
        if(Objects.nonNull(request.getRow()) && request.getRow()!=0 || Objects.isNull(request.getRow()))
            response.setRowDetail(new ArrayList<>(rowDetail));

        return response;
    }

    /**
     * Columns 1 and 2 (counts) are integers and column 4 (cost) is a float. Column 0 (name) and
     * column 5 (link) get no format.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());

        // The duration format follows the display mode: type 2 is a float, type 3 is seconds shown
        // as hh:mm:ss, and any other or null type is an integer.
        if(Objects.nonNull(request.getDurationType())) {
            if(request.getDurationType().equals(2))
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            else if(request.getDurationType().equals(3))
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        else
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());

        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }
    public PortGroupsDepartmentService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService, final IPermissionsRepository permissionsRepository, final IPortGroupsDepartmentRepository portGroupsDepartmentRepository,final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDepartmentRepository = portGroupsDepartmentRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
