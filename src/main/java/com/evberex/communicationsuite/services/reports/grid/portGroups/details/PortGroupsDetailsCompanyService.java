/*
 * Builds the company-level trunk group details grid report. It first checks the user's read
 * permission, then localises and trims the column headers, works out which columns are visible and
 * formats the overall totals. It then turns the repository's flat rows into one summary row per
 * trunk, each with nested per-personnel detail rows, and adds redirect actions that carry each
 * summary row's port group id. Request fields shape the result: direction hides the cost and chart
 * columns, a length of zero returns only totals, and row sets the "Other" bucket count and whether
 * detail rows are sent. A second method maps the same column indices to export cell formats.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsCompanyService;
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
 * Holds no per-request state: the fields are set only in the constructor, and getTrunkList builds
 * everything from local variables.
 */
@Service
public class PortGroupsDetailsCompanyService implements IPortGroupsDetailsCompanyService {

    private HeaderUtility                              headerUtility;
    private IReportOptionsService                      reportOptionsService;
    private IPermissionsRepository                     permissionsRepository;
    private IPortGroupsDetailsCompanyRepository        portGroupsDetailsCompanyRepository;
    private PortGroupsReportUtility                    portGroupsReportUtility;


	/**
	 * Produces the whole grid response in one pass. The order is permission check, headers,
	 * visibility, grand totals, an early return when length is zero, then data rows, detail rows,
	 * actions and metadata.
	 */
	@Override
	public ReportResponse getTrunkList(CallListReportRequest request, User currentUser) {

        // region Read permission check
        PermissionEntity permissionEntity = this.permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(currentUser.getUserId(), "report.grid.trunk-group.details.company");
        // Only the read flag is checked. ADMINISTRATOR, COMPANY and SITE are accepted, and any
        // other value throws before any report data is read.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) &&
                !permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) &&
                !permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException();
        }
        // endregion

        ReportResponse response = new ReportResponse();


        // resourceBundle provides localised text in the user's locale.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(currentUser.getLocale()));

        //REPORT START - Set Report Length with top parametter
        ReportHelper.setLengthWithTopParameter(request);
        //REPORT END - Set Report Length with top parametter

        //REPORT START - Get and fill visible headers and reportID

        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_DETAILS_REPORT_HEADERS, resourceBundle, request.getDurationType());
        // Headers are indexed by column from here on. 0 is the trunk name, 1–18 are counts, ratios
        // and durations, 19–20 are cost and average cost, and 21 is the chart link.
        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, currentUser.getUserId(), "report-trunk-group-details-company");
        // Direction 0 has no cost and no chart target, so columns 19, 20 and 21 become "-". Those
        // columns are then forced hidden below, and no chart action is added.
        if(request.getDirection().equals(0)){
            headers.set(19,"-");
            headers.set(20,"-");
            headers.set(21,"-");
        }

        // Direction 2 hides only the cost columns and keeps column 21, because the incoming chart
        // action below still needs the link column.
        if(request.getDirection().equals(2)){
            headers.set(19,"-");
            headers.set(20,"-");
        }

        //REPORT END - Get and fill visible headers and reportID

        //REPORT START - Get and fill visibility
        JSONObject obj;
        // A saved visibility object is used only when it has exactly one entry per header. A
        // mismatch, for example a saved object from an older header list, is thrown on purpose so
        // that the catch block falls back to defaults.
        try {
            obj = this.reportOptionsService.getColumnVisibility(currentUser.getUserId(), "report-trunk-group-details-company");
            if (obj.length() != headers.size())
                throw new Exception();
        } catch (Exception ex){
            // The default visibility gets one entry per header, keyed by the column index as a
            // string.
            obj = this.reportOptionsService.getDefaultVisibility(headers.size());

            // REPORT - edit default visibility
            for(int i=0;i<headers.size();i++){
                // Headers are matched by substring against localised labels, so the check depends
                // on the user's resource bundle. Any percentage column and the unanswered, short
                // duration, busy and fault count columns start hidden.
                if(headers.get(i).contains("%") ||
                        headers.get(i).contains(resourceBundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(resourceBundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(resourceBundle.getString("Busy_count") ) ||
                        headers.get(i).contains(resourceBundle.getString("Fault_counts"))){
                    // The key is the column index as a string, e.g. "7". This matches how
                    // visibility is read back below.
                    obj.put(String.valueOf(i),false);
                }
            }
        }

        // Builds one Boolean per header. A "-" column is always false, whatever the saved setting
        // says, so columns trimmed by direction cannot be shown.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for(int i=0;i<headers.size();i++){
            if(headers.get(i).equals("-")){
                visibility.add(false);
            }else {
                // For any header other than "-", the value is read by the same stringified index.
                // A missing key there would throw from JSONObject.get.
                visibility.add(Boolean.parseBoolean(obj.get("" + i).toString()));
            }
        }

        // endregion

        //REPORT START - GEt and fill grand total
        CountsOfReports ct = this.portGroupsDetailsCompanyRepository.getTotal(request);

        // The records total and filtered count both come from the total row count and the top
        // parameter, not from the number of rows returned later.
        Long delegateSize = ReportHelper.delegateSizeOfReports(ct.getRCount(), request.getTop());
        // Holds 21 cells that line up with header columns 0–20, starting with the localised label.
        // Ratios arrive as fractions and are scaled by 100 before formatting, so 0.25 is passed as
        // "25.0" and becomes "25.0%"-style text with the requested number of decimal places.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(resourceBundle.getString("Overall_total"),String.valueOf(ct.getCallCount()),String.valueOf(ct.getLegCount())
                ,String.valueOf(ct.getAnsweredCallCount())
                ,Formatter.formatFloatingPointPercentage(Float.toString(ct.getAnsweredCallRatio() * 100),request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(ct.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(ct.getUnansweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(ct.getUnansweredCallRatio() * 100),request.getDigitsAfterFloatPoint()) + "%",
                String.valueOf(ct.getMissedCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(ct.getMissedCallRatio() * 100),request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(ct.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(ct.getShortDurationCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(ct.getShortDurationRatio() * 100),request.getDigitsAfterFloatPoint()) + "%",
                String.valueOf(ct.getBusyCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(ct.getBusyRatio() * 100),request.getDigitsAfterFloatPoint()) + "%",
                String.valueOf(ct.getFaultCounts()),
                Formatter.formatFloatingPointPercentage(Float.toString(ct.getFaultRatio() * 100),request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports((ct.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(ct.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(ct.getCost()),request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(ct.getAvgCost()),request.getDigitsAfterFloatPoint())));

        // The totals and counts are set before the early return, so a totals-only response still
        // carries them.
        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(delegateSize);
        response.setRecordsTotal(delegateSize);
        // With a length of zero the caller gets only totals and counts. Headers, visibility, data
        // and actions are all left unset.
        if(request.getLength() == 0){
            return response;
        }
        //REPORT END - GEt and fill grnad total


        //REPORT START - Get data and insert to data model

        List<PortGroupsReportEntity> list = this.portGroupsDetailsCompanyRepository.getTrunkList(request);
        // Gets one map per summary row, in the same order as data. Each map holds "port_group"
        // mapped to a single-element id list and is shared by both actions.
        ArrayList<Map<String,ArrayList<Integer>>> values = new ArrayList<>();

        // Holds the summary rows: one per trunk name that has a port group id.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Collects the detail rows of the trunk currently being read. It is flushed into rowDetail
        // when the trunk name changes or the list ends.
        ArrayList<ArrayList<String>> rowDetailList = new ArrayList<>();
        // Holds one list of detail rows per consecutive run of equal trunk names. It lines up with
        // data when the rows arrive grouped by trunk and each trunk's first row has a port group
        // id.
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // This list is used only through portGroupsReportUtility.visited to decide whether a trunk
        // already has its summary row.
        ArrayList<String> visitedTrunkList = new ArrayList<>();
        // Holds the current trunk's "Other" detail row aside, so that it can be appended after
        // that trunk's named personnel rows.
        ArrayList<String> detailOthers = new ArrayList<>();
        // The empty string marks "no previous trunk yet", so the first entity never triggers a
        // flush.
        String trunkNameDetail = "";
        // Counts every entity, not just summary rows, so that the last entity can be recognised
        // for the final flush.
        int listCount = 0;

        for(PortGroupsReportEntity value : list) {
            ArrayList<String> tmpData = new ArrayList<>();
            ArrayList<String> tmpDetail = new ArrayList<>();


            // Each entity repeats its trunk's overall figures. A summary row is added only when
            // the port group id is present and visited reports the trunk name as not yet seen.
            if (Objects.nonNull(value.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(value.getTrunkName(), visitedTrunkList))) {
                tmpData.add(value.getTrunkName());
                tmpData.add(value.getOverallCallCount().toString());
                tmpData.add(value.getOverallLegCount().toString());
                tmpData.add(value.getOverallAnsweredCount().toString());
                tmpData.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getOverallAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
                tmpData.add(DateTimeUtility.setDurationOfReports(value.getOverallAvgAnsweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                tmpData.add(value.getOverallUnansweredCount().toString());
                tmpData.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getOverallUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
                tmpData.add(value.getOverallUserMissedCount().toString());
                tmpData.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getOverallUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
                tmpData.add(DateTimeUtility.setDurationOfReports(value.getOverallAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                tmpData.add(value.getOverallShortDurationCount().toString());
                tmpData.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getOverallShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
                tmpData.add(value.getOverallBusyCount().toString());
                tmpData.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getOverallBusyRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
                tmpData.add(value.getOverallFaultCount().toString());
                tmpData.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getOverallFaultRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
                // A null overall duration shows as "0" rather than being formatted. The value is
                // converted through its string form to a Long before formatting.
                tmpData.add(Objects.nonNull(value.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(value.getOverallDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                tmpData.add(DateTimeUtility.setDurationOfReports(value.getOverallAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // A null overall cost likewise shows as "0". The average cost is always formatted,
                // so it must be non-null.
                tmpData.add(Objects.nonNull(value.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(value.getOverallCost()), request.getDigitsAfterFloatPoint()) : "0");
                tmpData.add(Formatter.formatFloatingPoint(Double.toString(value.getOverallAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
                // The last cell is the chart link icon in column 21, the column the chart action
                // targets.
                tmpData.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(tmpData);
                Map<String,ArrayList<Integer>> map = new HashMap<>();
                ArrayList<Integer> id = new ArrayList<>();
                // The id list holds exactly this row's port group id. Its index in values equals
                // the index of the row in data.
                id.add(value.getPortGroupId());
                map.put("port_group",id);
                values.add(map);
            }

            // Incremented for every entity before the last-row check below, so for n entities the
            // check is true only on the n-th one.
            listCount++;

            // A null or empty personnel shows as "-". The marker "DIGER" is turned into a
            // localised "Other (n)" label instead of being shown as a name.
            if (Objects.isNull(value.getPersonnel()))
                tmpDetail.add("-");
            else if (value.getPersonnel().equals("DIGER")) {
                // n is the distinct count minus (row − 1), or minus 4 when row is null. For
                // example, a distinct count of 12 with row 5 gives "Other (8)", and with row null
                // gives "Other (8)" as well.
                tmpDetail.add(resourceBundle.getString("Other") + " (" + (value.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
            } else if (StringUtils.hasLength(value.getPersonnel())) {
                tmpDetail.add(value.getPersonnel());
            } else
                tmpDetail.add("-");

            // The detail cells follow the same order as summary columns 1–20, so each detail row
            // lines up under its trunk's summary row.
            tmpDetail.add(value.getCallCount().toString());
            tmpDetail.add(value.getLegCount().toString());
            tmpDetail.add(value.getAnsweredCount().toString());
            tmpDetail.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
            tmpDetail.add(DateTimeUtility.setDurationOfReports(value.getAvgAnsweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            tmpDetail.add(value.getUnansweredCount().toString());
            tmpDetail.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
            tmpDetail.add(value.getUserMissedCount().toString());
            tmpDetail.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
            tmpDetail.add(DateTimeUtility.setDurationOfReports(value.getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            tmpDetail.add(value.getShortDurationCount().toString());
            tmpDetail.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
            tmpDetail.add(value.getBusyCount().toString());
            tmpDetail.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
            tmpDetail.add(value.getFaultCount().toString());
            tmpDetail.add(Formatter.formatFloatingPointPercentage(Double.toString(value.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()) + "%");
            tmpDetail.add(Objects.nonNull(value.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(value.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            tmpDetail.add(DateTimeUtility.setDurationOfReports(value.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            tmpDetail.add(Objects.nonNull(value.getCost()) ? Formatter.formatFloatingPoint(Float.toString(value.getCost()), request.getDigitsAfterFloatPoint()) : "0");
            tmpDetail.add(Formatter.formatFloatingPoint(Double.toString(value.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
            // The empty cell sits in the chart link column, giving detail rows the same width as
            // summary rows.
            tmpDetail.add("");

            // A new trunk starts: close the detail rows of the previous one, "Other" row last
            if (!trunkNameDetail.equals("") && !value.getTrunkName().equals(trunkNameDetail)) {
                // detailOthers is non-empty only if the finished trunk had an "Other" row, which
                // is then placed last in its group.
                if (!CollectionUtils.isEmpty(detailOthers)) {
                    rowDetailList.add(detailOthers);
                    detailOthers = new ArrayList<>();
                }
                // A group is closed only when the trunk name changes. Rows of one trunk split
                // across the list would therefore produce two groups.
                rowDetail.add(rowDetailList);
                rowDetailList = new ArrayList<>();
            }

            // The label is rebuilt with the same formula as above to recognise the "Other" row. A
            // matching row replaces any earlier one held for this trunk instead of being added to
            // the list.
            if (tmpDetail.get(0).equals(resourceBundle.getString("Other") + " (" + (value.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                detailOthers = new ArrayList<>(tmpDetail);
            } else {
                rowDetailList.add(tmpDetail);
            }

            // Remembered so that the next entity can detect a change of trunk.
            trunkNameDetail = value.getTrunkName();
            // The final trunk has no following name change, so its group is flushed here. An empty
            // list never enters the loop and leaves rowDetail empty.
            if (list.size() == listCount) {
                if (!CollectionUtils.isEmpty(detailOthers)) {
                    rowDetailList.add(detailOthers);
                    detailOthers = new ArrayList<>();
                }
                rowDetail.add(rowDetailList);
            }



        }

        //REPORT END - Get data and insert to data model

        //REPORT START - get and fill action data

        ArrayList<ActionRouteDetail> action = new ArrayList<>();

        // actionDetail drives drill-down on the trunk name column. actionChartDetail drives the
        // chart link column and is used only for some directions.
        ActionRouteDetail actionDetail = new ActionRouteDetail();
        ActionRouteDetail actionChartDetail = new ActionRouteDetail();

        actionDetail.setAction("redirect");

        // Drill-down opens the site-level version of this report, filtered by the port group id of
        // the clicked row.
        actionDetail.setTarget("report-trunk-group-details-site");
        // The column index comes from the user's column order for this report, with column 0
        // (trunk name) as the logical column.
        actionDetail.setColumn(this.reportOptionsService.getOrderColumn(currentUser, "report-trunk-group-details-company", 0));
        actionDetail.setValues(values);
        action.add(actionDetail);

        // Only outgoing (1) and incoming (2) have a chart action. Direction 0 has already hidden
        // column 21, so it gets none.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChartDetail.setAction("redirect-chart");
            // Resolves where logical column 21, the chart link, sits in the user's column order.
            actionChartDetail.setColumn(this.reportOptionsService.getOrderColumn(currentUser, "report-trunk-group-details-company", 21));
            // The comparison uses ==, which works here because the boxed Integer 1 is compared
            // against an int literal and unboxed.
            if (request.getDirection() == 1) {
                actionChartDetail.setTarget("dashboard-outgoing-company");

            } else {
                actionChartDetail.setTarget("dashboard-incoming-company");

            }
            // The chart action reuses the same values list, so the chart for row i gets the same
            // port group id as its drill-down.
            actionChartDetail.setValues(values);
            action.add(actionChartDetail);
        }


        //REPORT END - get data end fill action data

        //REPORT START fill response and return

        response.setData(data);
        response.setActions(action);
        response.setHeaders(headers);
        // The trunk name on the left and the chart link on the right stay fixed while the grid
        // scrolls.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(resourceBundle.getString("Trunk_group_details_company"));
        response.setReportId("report-trunk-group-details-company");
        response.setVisibility(visibility);
        // " | " is appended to the start date so that the two dates can be shown joined as one
        // range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(),new Locale(currentUser.getLocale()))+" | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(),new Locale(currentUser.getLocale())));
        // This reduces to "row is null or non-zero". Detail rows are left out only when row is
        // exactly 0.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }

        return response;
        //REPORT END - fill response and return

	}

    /**
     * Maps column indices 1–20 of the grid to export cell formats. Column 0 (trunk name) and 21
     * (chart link) have no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(1, ExportCellFormatEnums.INTEGER.getValue());
        map.put(2, ExportCellFormatEnums.INTEGER.getValue());
        map.put(3, ExportCellFormatEnums.INTEGER.getValue());
        map.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());

        // The duration columns 5, 10, 17 and 18 all follow the same rule. Duration type 2 exports
        // as FLOAT, 3 exports as seconds shown as HH:MM:SS, and any other value or null exports as
        // INTEGER.
        if (Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2)){
                map.put(5, ExportCellFormatEnums.FLOAT.getValue());
            }else if (request.getDurationType().equals(3)){
                map.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else{
                map.put(5, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            map.put(5, ExportCellFormatEnums.INTEGER.getValue());
        }

        map.put(6, ExportCellFormatEnums.INTEGER.getValue());
        map.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        map.put(8, ExportCellFormatEnums.INTEGER.getValue());
        map.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        if (Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2)){
                map.put(10, ExportCellFormatEnums.FLOAT.getValue());
            }else if (request.getDurationType().equals(3)){
                map.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else{
                map.put(10, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            map.put(10, ExportCellFormatEnums.INTEGER.getValue());
        }
        map.put(11, ExportCellFormatEnums.INTEGER.getValue());
        map.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        map.put(13, ExportCellFormatEnums.INTEGER.getValue());
        map.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        map.put(15, ExportCellFormatEnums.INTEGER.getValue());
        map.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2)){
                map.put(17, ExportCellFormatEnums.FLOAT.getValue());
            }else if (request.getDurationType().equals(3)){
                map.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else{
                map.put(17, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            map.put(17, ExportCellFormatEnums.INTEGER.getValue());
        }

        if (Objects.nonNull(request.getDurationType())){
            if(request.getDurationType().equals(2)){
                map.put(18, ExportCellFormatEnums.FLOAT.getValue());
            }else if (request.getDurationType().equals(3)){
                map.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            }else{
                map.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            map.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }
        // Cost and average cost are always exported as FLOAT, whatever the duration type.
        map.put(19, ExportCellFormatEnums.FLOAT.getValue());
        map.put(20, ExportCellFormatEnums.FLOAT.getValue());


        return map;
    }

    /**
     * All collaborators are supplied by constructor injection. They are assigned once and not
     * replaced afterwards.
     */
    public PortGroupsDetailsCompanyService(
            final HeaderUtility headerUtility,
            final IReportOptionsService reportOptionsService,
            final IPermissionsRepository permissionsRepository,
            final IPortGroupsDetailsCompanyRepository portGroupsDetailsCompanyRepository,
            final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDetailsCompanyRepository = portGroupsDetailsCompanyRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }

}
