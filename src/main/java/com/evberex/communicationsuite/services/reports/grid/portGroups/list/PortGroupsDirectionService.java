/*
 * Builds a paged trunk-group report broken down by call direction, and supplies the Excel cell
 * formats for its export. The report method first checks the caller's read permission and
 * localizes the headers and column visibility. It then reads overall counts from the repository
 * and returns early for a zero page length; otherwise it fetches the page rows. Each row may add
 * one summary line to the table and always adds one detail line, grouped per trunk name. Redirect
 * and chart actions then point to follow-up reports.
 */
package com.evberex.communicationsuite.services.reports.grid.portGroups.list;

import com.evberex.communicationsuite.enums.CallDirection;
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsDirectionRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsDirectionService;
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
public class PortGroupsDirectionService implements IPortGroupsDirectionService {

    /**
     * All five collaborators are set once by the constructor and never reassigned, so each request
     * shares the same instances.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsDirectionRepository portGroupsDirectionRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    @Override
    public ReportResponse getTrunkList(CallListReportRequest callListReportRequest, User user) {
        // Only the three listed read levels may view the report; any other value throws
        // AuthorizedException before anything else runs.
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.list.direction");
        if(!(permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                || permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue())
                || permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue()))) {
            throw new AuthorizedException();
        }

        ReportResponse reportResponse = new ReportResponse();
        // getString throws MissingResourceException when a key is absent, so every label key used
        // below must exist in the messages bundle for the user's locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before the page length is read below, so the zero-length early return and the
        // totals check both see the adjusted request.
        ReportHelper.setLengthWithTopParameter(callListReportRequest);


        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_ALL_REPORT_HEADERS, resourceBundle, callListReportRequest.getDurationType());
        // Company defaults are applied under the same report id that is later used for visibility
        // preferences, order columns and the response id.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,user.getUserId(),"report-trunk-group-list-direction");
        // Direction 0 blanks headers 4 and 5 and direction 2 blanks header 4; any header set to
        // "-" is forced hidden in the visibility loop whatever the stored preference says.
        if(callListReportRequest.getDirection().equals(0)) {
            headers.set(5, "-");
            headers.set(4,"-");
        }
        if(callListReportRequest.getDirection().equals(2)) {
            headers.set(4,"-");
        }
        JSONObject preferences;
        try {
            preferences = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-list-direction");
            // A stored preference object whose key count differs from the header count is treated
            // like a failed lookup, so it falls through to defaults sized to the current headers.
            if (preferences.length() != headers.size()) throw new Exception();
        } catch (Exception e) {
            preferences = reportOptionsService.getDefaultVisibility(headers.size());
        }
        ArrayList<Boolean> visibility = new ArrayList<>();

        for (int i = 0; i < headers.size(); i++) {
            if(headers.get(i).equals("-")) {
                visibility.add(false);
            }else{
                // Preferences are keyed by the column index as a string ("0", "1", …);
                // Boolean.parseBoolean yields true only for "true" in any case, and false for any
                // other text.
                visibility.add(Boolean.parseBoolean(preferences.get(""+i).toString()));
            }
        }

        CountsOfReports counts = portGroupsDirectionRepository.getTotal(callListReportRequest);
        // The same derived count is reported both as filtered and as total records.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), callListReportRequest.getTop());
        // Grand totals cover all matching records, unlike the page totals built later from the
        // rows actually returned.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                resourceBundle.getString("Overall_total"),
                String.valueOf(counts.getCallCount()),
                String.valueOf(counts.getLegCount()),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()),
                        callListReportRequest.getDigitsAfterFloatPoint())
        ));

        reportResponse.setGrandTotals(grandTotals);
        reportResponse.setRecordsFiltered(totalCount);
        reportResponse.setRecordsTotal(totalCount);

        // A zero length returns only counts and grand totals, with no headers, visibility, data or
        // actions set.
        if (callListReportRequest.getLength() == 0) {
            return reportResponse;
        }

        // Grouping below assumes rows for one trunk name arrive consecutively; a name reappearing
        // after a different one would start a second detail group.
        List<PortGroupsReportEntity> trunkList = portGroupsDirectionRepository.getTrunkList(callListReportRequest);

        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();

        // p holds the previous row's trunk name, with the empty string meaning no row has been
        // seen yet; count detects the last row so the final group can be flushed.
        String p = "";
        int count = 0;
        Long sumDuration = 0L;
        float sumCost = 0;
        Integer sumLegCount = 0;
        Integer sumCallCount = 0;

        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary line is added only when the row has a port group id and the utility's
            // visited check against the personnel list returns false; only such rows feed the page
            // sums.
            if(Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(),personnel))){
                sumCallCount += trunk.getOverallCallCount();
                sumLegCount += trunk.getOverallLegCount();
                sumDuration += trunk.getOverallDuration().intValue();
                sumCost += trunk.getOverallCost();
                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(
                        Long.valueOf(trunk.getOverallDuration().toString()), callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost().floatValue()),
                        callListReportRequest.getDigitsAfterFloatPoint()) : "0");
                // The last cell is the chart icon, matching the right-hand fixed column and the
                // empty last cell of each detail line.
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);

                // One action entry is added per summary line, so actionValues stays index-aligned
                // with data; the port group id is the value a redirect carries.
                Map<String, Map<String, String>> action = new HashMap<>();
                Map<String, String> trunkGroup = new HashMap<>();

                trunkGroup.put("text", trunk.getTrunkName());
                trunkGroup.put("value", trunk.getPortGroupId().toString());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }

            count++;
            // The detail label is "-" for null personnel. In direction-detail mode (showDetails 2)
            // personnel is split on spaces into a direction code and a message key. Otherwise the
            // label is the personnel text itself, or "-" if it is empty.
            if(Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            }else if(callListReportRequest.getShowDetails().equals(2)){
                String[] callDirection = trunk.getPersonnel().split(" ");
                switch (callDirection[0].trim()){
                    case "0":
                        detail.add(resourceBundle.getString(callDirection[1]) + " "+resourceBundle.getString(CallDirection.UNKNOWN.getValue()));
                        break;
                    case "1":
                        detail.add(resourceBundle.getString(callDirection[1]) + " "+resourceBundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
                        break;
                    case "2":
                        detail.add(resourceBundle.getString(callDirection[1]) + " "+resourceBundle.getString(CallDirection.LONG_DISTANCE.getValue()));
                        break;
                    case "3":
                        detail.add(resourceBundle.getString(callDirection[1]) + " "+resourceBundle.getString(CallDirection.MOBILE.getValue()));
                        break;
                    case "4":
                        detail.add(resourceBundle.getString(callDirection[1]) + " "+resourceBundle.getString(CallDirection.INTERNATIONAL.getValue()));
                        break;
                    case "5":
                        detail.add(resourceBundle.getString(callDirection[1]) + " "+resourceBundle.getString(CallDirection.SERVICE.getValue()));
                        break;
                    default:
                        // Any code outside 0–5 becomes a localized Other line whose count is
                        // distinctCount minus (row − 1), or minus 4 when row is null; e.g.
                        // distinctCount 12 with row 6 gives "Other (7)".
                        detail.add(resourceBundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(callListReportRequest.getRow()) ? callListReportRequest.getRow()-1 : 4)) + ")");
                }
            }else if (StringUtils.hasLength(trunk.getPersonnel())){
                detail.add(trunk.getPersonnel());
            }else {
                detail.add("-");
            }

            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(
                    Long.valueOf(trunk.getDuration().toString()), callListReportRequest.getDurationType(),
                    callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(trunk.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost().floatValue()),
                    callListReportRequest.getDigitsAfterFloatPoint()) : "0");
            // Empty cell keeps detail lines the same width as summary lines, where the chart icon
            // sits.
            detail.add("");



            // A change of trunk name closes the previous group. Any held Other line is appended
            // first so it ends that group, and the group is pushed to rowDetail.
            if(!p.equals("") && !trunk.getTrunkName().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The Other line is recognized by rebuilding the exact same label text; it is held
            // aside rather than appended, so it lands last in its group, and a second one in the
            // same group would replace the first.
            if(detail.get(0).equals(resourceBundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(callListReportRequest.getRow()) ?
                    callListReportRequest.getRow()-1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            }else{
                detailList.add(detail);
            }

            p = trunk.getTrunkName();

            // On the final row the open group is flushed the same way; an empty row list leaves
            // rowDetail empty.
            if(trunkList.size() == count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        ArrayList<ActionRouteDetail> actions = new ArrayList<ActionRouteDetail>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();

        // The redirect opens the per-trunk report, clicked from the column the user's ordering
        // places at original index 0, carrying the port group values.
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-list-trunk");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-direction",0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

       // A chart action exists only for directions 1 and 2, clicked from original column 5 (the
       // icon), opening the outgoing dashboard for 1 and the incoming one for 2.
       if(callListReportRequest.getDirection().equals(1) || callListReportRequest.getDirection().equals(2)){
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-direction",5));

            if (callListReportRequest.getDirection() ==1){
                actionChart.setTarget("dashboard-outgoing-company");
            }else{
                actionChart.setTarget("dashboard-incoming-company");
            }

            actionChart.setValues(actionValues);
            actions.add(actionChart);
       }

        // Page totals use only the sums gathered from summary lines on this page.
        ArrayList<String> totals = new ArrayList<>(Arrays.asList(
                resourceBundle.getString("Total"),
                String.valueOf(sumCallCount),
                String.valueOf(sumLegCount),
                DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()), callListReportRequest.getDurationType(),
                        callListReportRequest.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Float.toString(sumCost),
                        callListReportRequest.getDigitsAfterFloatPoint())
        ));

        // Page totals are sent only when the page cannot hold every record; e.g. rCount 120 with
        // length 50 sets them, while rCount 40 does not.
        if(counts.getRCount() > callListReportRequest.getLength()){
            reportResponse.setTotals(totals);
        }

        reportResponse.setActions(actions);
        reportResponse.setData(data);
        reportResponse.setHeaders(headers);
        // One fixed column on each side: the trunk name on the left and the chart icon on the
        // right.
        reportResponse.setFixedColumnsLeft(1);
        reportResponse.setFixedColumnsRight(1);
        reportResponse.setReportTitle(resourceBundle.getString("Trunk_group_list_direction"));
        reportResponse.setReportId("report-trunk-group-list-direction");
        reportResponse.setVisibility(visibility);
        // The separator is appended to the start date so the two dates display as one range.
        reportResponse.setStartDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateStart(),
                new Locale(user.getLocale())) + " | ");
        reportResponse.setEndDate(ReportHelper.getLocalizedDateTime(callListReportRequest.getDateEnd(),
                new Locale(user.getLocale())));

        // The condition reduces to row being null or non-zero, so a row value of 0 alone
        // suppresses the detail groups.
        if((Objects.nonNull(callListReportRequest.getRow()) && callListReportRequest.getRow() != 0) || Objects.isNull(callListReportRequest.getRow())){
            reportResponse.setRowDetail(new ArrayList<>(rowDetail));
        }

        return reportResponse;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());

        // Duration type 2 exports as float, 3 as seconds rendered hh:mm:ss, and any other value or
        // null as integer.
        if(Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Sole constructor, so Spring injects all five dependencies through it.
     */
    public PortGroupsDirectionService(final HeaderUtility headerUtility,
                                      final IReportOptionsService reportOptionsService,
                                      final IPermissionsRepository permissionsRepository,
                                      final IPortGroupsDirectionRepository portGroupsDirectionRepository,
                                      final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDirectionRepository = portGroupsDirectionRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
