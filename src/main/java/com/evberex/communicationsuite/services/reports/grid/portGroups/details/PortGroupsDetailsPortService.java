/*
 * Builds the trunk-level port-group details grid. After checking the user's read permission, it
 * assembles localized headers and column visibility, then a grand-totals row from a repository
 * total query. It adds one summary row per trunk and nested detail rows from a second repository
 * query, plus redirect actions that carry each summary row's port group id. Totals are fetched
 * before rows, and a request length of zero returns only the totals and counts. Detail rows are
 * grouped by runs of consecutive rows that share a trunk name. A companion method maps the same
 * column layout to export cell formats.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPortRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPortService;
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
 * Spring service whose five collaborators are all supplied through the Lombok-generated
 * constructor covering every field.
 */
@Service
@AllArgsConstructor
public class PortGroupsDetailsPortService implements IPortGroupsDetailsPortService {

    /**
     * Produces the localized header names and applies the company default to them for this report
     * id.
     */
    private HeaderUtility headerUtility;
    /**
     * Supplies stored per-user column visibility and order columns, and a default visibility
     * object when the stored one is unusable.
     */
    private IReportOptionsService reportOptionsService;

    /**
     * Looked up once per request to gate read access to the trunk details page.
     */
    private IPermissionsRepository permissionsRepository;

    /**
     * Provides both the totals query and the row query, each driven by the same request.
     */
    private IPortGroupsDetailsPortRepository portGroupsDetailsPortRepository;

    /**
     * Its visited check decides whether a trunk's summary row is still to be emitted, using the
     * personnel list passed in.
     */
    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Returns a single ReportResponse carrying totals, summary rows, per-trunk detail groups,
     * headers, visibility and actions, or only totals and counts when the requested length is
     * zero.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        // Only administrator, company or site read levels pass; any other read flag ends the
        // request with AuthorizedException before any report query runs.
        PermissionEntity permission = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.details.trunk");

        if (!(permission.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) || permission.getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) || permission.getReadF().equals(PermissionTypeEnums.SITE.getValue())))
            throw new AuthorizedException();

        ReportResponse responseModel = new ReportResponse();
        // One bundle in the user's locale localizes headers, the totals label, the Other label and
        // the report title.
        ResourceBundle message = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Called before both repository queries, so they see the request as adjusted by its top
        // parameter.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_DETAILS_REPORT_HEADERS, message, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-details-trunk");

        // In the row layout built below, indexes 19 and 20 hold cost and average cost and 21 holds
        // the chart link. Direction 0 blanks all three and direction 2 blanks the cost pair; a "-"
        // header is always hidden in the visibility loop.
        if (request.getDirection().equals(0)) {
            headers.set(19, "-");
            headers.set(20, "-");
            headers.set(21, "-");
        }

        if (request.getDirection().equals(2)) {
            headers.set(19, "-");
            headers.set(20, "-");
        }

        JSONObject json;
        // Stored visibility is used only when its key count matches the header count; a mismatch
        // is turned into an exception so that it takes the same default path as a failed lookup.
        // For example, 22 headers against 21 stored keys falls back to defaults.
        try {
            json = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-details-trunk");
            if (json.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            json = reportOptionsService.getDefaultVisibility(headers.size());
            // The defaults hide every percentage column and the user-unanswered, short-duration,
            // busy and fault count columns; the match uses contains, so any header that includes
            // one of those labels is hidden too.
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%")
                        || headers.get(i).contains(message.getString("User_unanswered_call_count"))
                        || headers.get(i).contains(message.getString("Short_duration_count"))
                        || headers.get(i).contains(message.getString("Busy_count"))
                        || headers.get(i).contains(message.getString("Fault_counts"))
                ) {
                    json.put(String.valueOf(i), false);
                }
            }
        }

        // Visibility is positional: entry i comes from JSON key "i", except that blanked "-"
        // headers are forced to false whatever the JSON says.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(json.get("" + i).toString()));
        }


        /// TOTALS /////////////////////////////////////////////
        CountsOfReports of = portGroupsDetailsPortRepository.getTotal(request);
        // Filtered and total record counts are both set to this value, derived from the query's
        // row count and the request's top parameter.
        Long total = ReportHelper.delegateSizeOfReports(of.getRCount(),request.getTop());

        // Ratios arrive as fractions and are scaled by 100 before formatting, so 0.25 becomes 25
        // with the configured digits and then gets a "%" suffix; durations are formatted for the
        // requested duration type.
        ArrayList<String> totalList = new ArrayList<>(Arrays.asList(
                message.getString("Overall_total"),
                String.valueOf(of.getCallCount()),
                String.valueOf(of.getLegCount()),
                String.valueOf(of.getAnsweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(of.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(Long.valueOf(of.getAnswer10CallSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(of.getUnansweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(of.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(of.getMissedCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(of.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(Long.valueOf(of.getAverageUnansweredTimeSum().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(of.getShortDurationCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(of.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(of.getBusyCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(of.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(of.getFaultCounts()),
                Formatter.formatFloatingPointPercentage(Float.toString(of.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(of.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(Long.valueOf(of.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(of.getCost()), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(of.getAvgCost()), request.getDigitsAfterFloatPoint())
        ));

        responseModel.setGrandTotals(totalList);
        responseModel.setRecordsFiltered(total);
        responseModel.setRecordsTotal(total);

        // Headers, visibility and data are set only after this point, so a zero-length response
        // carries just the totals and counts.
        if (request.getLength() == 0)
            return responseModel;
        //// DATA ///////////////////////////////////////////////
        List<PortGroupsReportEntity> trunkList = portGroupsDetailsPortRepository.getTrunkList(request);

        // actionValues gets one entry per summary row in the same order as data; rowDetail gets
        // one list of detail rows per run of consecutive same-trunk rows.
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();

        // others holds the pending aggregated Other detail row of the current trunk, so that it
        // can be appended last in that trunk's group.
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();

        // p is the previous row's trunk name, where empty means no row yet; count detects the
        // final row so the last group can be flushed.
        String p = "";
        int count = 0;

        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // The summary row is built from the trunk's Overall fields, while the detail row below
            // uses the row's own fields; rows without a port group id contribute only a detail
            // row.
            if (Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {
                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(trunk.getOverallAnsweredCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgAnsweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallUnansweredCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallUserMissedCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallShortDurationCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallBusyCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallFaultCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                // Null total duration or cost renders as "0" rather than being formatted; the
                // other numeric fields are unboxed directly.
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost().floatValue()), request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Formatter.formatFloatingPoint(Double.toString(trunk.getOverallAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
                // Column 21 holds the chart icon that the redirect-chart action targets.
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);

                // Each action entry carries a single port group id under "port_group", which the
                // redirect actions receive.
                Map<String, ArrayList<Integer>> action = new HashMap<>();
                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }

            // DETAILS ///////////
            count++;
            // Labels the detail row: null or empty personnel gives "-", and "DIGER" gives the
            // localized Other label with a count of distinctCount minus (row - 1), or minus 4 when
            // row is null. For example, distinctCount 12 with row 5 gives "Other (8)".
            if (Objects.isNull(trunk.getPersonnel()))
                detail.add("-");
            else if (trunk.getPersonnel().equals("DIGER"))
                detail.add(message.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")");
            else if (StringUtils.hasLength(trunk.getPersonnel()))
                detail.add(trunk.getPersonnel());
            else detail.add("-");
            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(trunk.getAnsweredCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgAnsweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getUnansweredCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getUserMissedCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getShortDurationCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getBusyCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getFaultCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(Objects.nonNull(trunk.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost().floatValue()), request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Formatter.formatFloatingPoint(Double.toString(trunk.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
            // An empty last cell keeps detail rows as wide as summary rows while leaving out the
            // chart link.
            detail.add("");

            // When the trunk name changes, the pending Other row is appended to the finished
            // group, the group is closed, and a new one starts.
            if (!p.equals("") && !trunk.getTrunkName().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }


            // The label is rebuilt with the same formula to recognize the aggregated row, which is
            // deferred in others instead of being added in query order.
            if (detail.get(0).equals(message.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);

            p = trunk.getTrunkName();

            // On the final row, the pending Other row and the last group are flushed; an empty row
            // list never enters the loop, which leaves rowDetail empty.
            if (trunkList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }

        ArrayList<ActionRouteDetail> actionRouteDetails = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        ActionRouteDetail actionRouteDetailChart = new ActionRouteDetail();
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("report-trunk-group-details-all");
        // The redirect opens the all-details report; its column comes from the user's stored
        // order, with 0 (the trunk name) passed as the default index.
        actionRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-trunk", 0));
        actionRouteDetail.setValues(actionValues);
        actionRouteDetails.add(actionRouteDetail);

        // The chart action exists only for directions 1 and 2, matching the headers where column
        // 21 stays visible; direction 1 targets the outgoing dashboard and 2 the incoming one.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionRouteDetailChart.setAction("redirect-chart");
            actionRouteDetailChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-trunk", 21));
            if (request.getDirection() == 1)
                actionRouteDetailChart.setTarget("dashboard-outgoing-company");
            else
                actionRouteDetailChart.setTarget("dashboard-incoming-company");
            // Both actions share the same list of port group ids, so the chart action resolves the
            // same rows as the redirect.
            actionRouteDetailChart.setValues(actionValues);
            actionRouteDetails.add(actionRouteDetailChart);
        }

        responseModel.setData(data);
        responseModel.setActions(actionRouteDetails);
        responseModel.setHeaders(headers);
        // One fixed column on each side keeps the trunk name and the chart link in view.
        responseModel.setFixedColumnsLeft(1);
        responseModel.setFixedColumnsRight(1);
        responseModel.setReportTitle(message.getString("Trunk_group_details_trunk"));
        responseModel.setReportId("report-trunk-group-details-trunk");
        responseModel.setVisibility(visibility);
        // The start date gets a " | " suffix so that it reads joined to the end date when
        // displayed.
        responseModel.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        responseModel.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        // The condition reduces to row being null or nonzero, so only row 0 leaves the detail
        // groups out of the response.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            responseModel.setRowDetail(new ArrayList<>(rowDetail));
        }
        return responseModel;
    }

    /**
     * Reads only the request's duration type. Index 0 (the name) and 21 (the chart link) have no
     * format entry, so every exported numeric column is covered except those two.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> formats = new HashMap<>();
        formats.put(1, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(2, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(3, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Duration columns 5, 10, 17 and 18 share one rule: type 2 exports as FLOAT, type 3 as
        // seconds shown as HH:MM:SS, and any other type, or null, as INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                formats.put(5, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                formats.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                formats.put(5, ExportCellFormatEnums.INTEGER.getValue());
        } else
            formats.put(5, ExportCellFormatEnums.INTEGER.getValue());

        formats.put(6, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(8, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                formats.put(10, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                formats.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                formats.put(10, ExportCellFormatEnums.INTEGER.getValue());
        } else
            formats.put(10, ExportCellFormatEnums.INTEGER.getValue());

        formats.put(11, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(13, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        formats.put(15, ExportCellFormatEnums.INTEGER.getValue());
        formats.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                formats.put(17, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                formats.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                formats.put(17, ExportCellFormatEnums.INTEGER.getValue());
        } else
            formats.put(17, ExportCellFormatEnums.INTEGER.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                formats.put(18, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                formats.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                formats.put(18, ExportCellFormatEnums.INTEGER.getValue());
        } else
            formats.put(18, ExportCellFormatEnums.INTEGER.getValue());

        // Cost and average cost export as FLOAT regardless of the duration type.
        formats.put(19, ExportCellFormatEnums.FLOAT.getValue());
        formats.put(20, ExportCellFormatEnums.FLOAT.getValue());

        return formats;
    }
}
