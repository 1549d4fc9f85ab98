/*
 * Builds the person-level detail grid for trunk groups and the cell formats used to export it.
 * getTrunkList first checks the caller's read permission, then loads localized headers, column
 * visibility, overall totals and per-row data from the repository, and packs them with drill-down
 * actions into a ReportResponse. Each repository row adds a personnel detail row, and rows that
 * pass a check in PortGroupsReportUtility also add a trunk summary row. Detail rows are grouped by
 * trunk name into rowDetail, and a group ends when the name changes, so rows of one trunk must
 * arrive next to each other. getExcelColumnFormat maps export columns in the same order as the
 * grid cells.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPersonRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPersonService;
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
 * Registered as a Spring service; its five collaborators arrive only through the constructor at
 * the end of the class.
 */
@Service
public class PortGroupsDetailsPersonService implements IPortGroupsDetailsPersonService {

    /**
     * Collaborators set once by the constructor; the methods read them but never reassign them.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsDetailsPersonRepository portGroupsDetailsPersonRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Grid and summary rows share one 21-column layout: trunk or personnel name, counts and
     * ratios, durations, cost at 18, average cost at 19 and the chart link at 20. The header,
     * visibility, export format and action code below all index into that layout.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        // Looks up the caller's permission for this report's page key; only its read flag is
        // checked.
        PermissionEntity permissionEntity = permissionsRepository
                .findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.details.person");

        // Read access needs the administrator, company or site level; any other value stops the
        // request with AuthorizedException before any report data is loaded.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                &&
            !permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue())
                &&
            !permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue())
        ) {
            throw new AuthorizedException();
        }
        ReportResponse response = new ReportResponse();
        // The user's locale picks the message bundle used for headers, the default visibility
        // keys, the totals label, the "Other" label and the report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Runs before request.getLength() is read further down, so any change it makes to the
        // request is seen by the early return.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_DETAILS_PERSON_REPORT_HEADERS, bundle, request.getDurationType());
        // The header list's size sets how many visibility flags are needed, and the direction
        // rules below overwrite cells in it by position.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,user.getUserId(), "report-trunk-group-details-person");

        // Columns that do not apply to the selected direction are hidden with "-"
        if(request.getDirection().equals(Integer.valueOf(0))) {
            // For direction 0, the cost (18), average cost (19) and chart link (20) columns are
            // blanked; no chart action is added for this direction further down either.
            headers.set(18, "-");
            headers.set(19, "-");
            headers.set(20, "-");
        }

        // For direction 2, only the two cost columns are blanked; the chart column stays because
        // this direction gets a chart action.
        if(request.getDirection().equals(Integer.valueOf(2))) {
            headers.set(18, "-");
            headers.set(19, "-");
        }


        JSONObject columnVisibility;
        // Saved visibility is used only if it has exactly one entry per header; a size mismatch
        // throws on purpose so that the default branch below runs, and any failure of the lookup
        // lands there too.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-details-person");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Default visibility hides every ratio column (any header containing "%") and the
            // unanswered, short-duration, busy and fault count columns. A substring match is used,
            // so a header that merely contains one of those localized texts is hidden as well.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i <headers.size();i++){
                if (headers.get(i).contains("%") ||headers.get(i).contains(bundle.getString("User_unanswered_call_count"))
                        || headers.get(i).contains(bundle.getString("Short_duration_count"))
                        || headers.get(i).contains(bundle.getString("Busy_count"))
                        || headers.get(i).contains(bundle.getString("Fault_counts"))){
                    columnVisibility.put(String.valueOf(i),false);
                }
            }
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Builds one flag per header, keyed by the index as a string. A "-" header is always
        // hidden, whatever the saved setting says, and other entries are read through toString so
        // both boolean and text values parse.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")){
                visibility.add(false);
            }
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }
        // Overall counts use the same request filters; delegateSizeOfReports combines the row
        // count with the request's top value, and the result is used for both the filtered and the
        // total record counts.
        CountsOfReports counts =portGroupsDetailsPersonRepository.getTotal(request);
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Twenty cells matching grid columns 0 to 19, with no cell for the chart column. Ratios
        // are fractions scaled to percent before formatting, so an answered ratio of 0.25 is
        // formatted from "25.0" and then gets a "%" suffix.
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(
                        bundle.getString("Overall_total"),
                        String.valueOf(counts.getLegCount()),
                        String.valueOf(counts.getAnsweredCallCount()),
                        Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio().floatValue() * 100.0F),request.getDigitsAfterFloatPoint()).concat("%"),
                        DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAnswer10CallSum().longValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                        String.valueOf(counts.getUnansweredCallCount()),
                        Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%"),
                        String.valueOf(counts.getMissedCount()),
                        Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%"),
                        DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAverageUnansweredTimeSum().longValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                        String.valueOf(counts.getShortDurationCount()),
                        Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%"),
                        String.valueOf( counts.getBusyCount()),
                        Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%"),
                        String.valueOf( counts.getFaultCounts()),
                        Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio().floatValue() * 100.0F), request.getDigitsAfterFloatPoint()).concat("%"),
                        DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                        DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAvgDuration().longValue()), request.getDurationType(),request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint()),
                        Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost().doubleValue()), request.getDigitsAfterFloatPoint())
                )
        );

        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);

        // A zero length asks only for totals and counts: the response returns without data,
        // headers, visibility, actions or row details.
        if (request.getLength() == 0) {
            return response;
        }

        // Each row carries both the trunk's overall figures and one personnel's figures, so one
        // trunk appears on several rows.
        List<PortGroupsReportEntity> trunkList = portGroupsDetailsPersonRepository.getTrunkList(request);
        // Holds one action map per summary row, added in the same step as the row, so index i here
        // belongs to data row i.
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        // detailList collects the current trunk's detail rows; rowDetail receives one such list
        // per trunk group.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        // In this method, personnel is only handed to the visited check.
        ArrayList<String> personnel= new ArrayList<>();

        // others holds the current trunk's "Other" row until its group is flushed;
        // previousTrunkName being empty marks the first row.
        ArrayList<String> others= new ArrayList<>();
        String previousTrunkName = "";
        int count = 0;

        for(PortGroupsReportEntity trunk : trunkList){
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();

            // A summary row is built only when the row has a port group id and visited returns
            // FALSE for this trunk name; a null result also skips it, because Boolean.FALSE.equals
            // is false for null.
            if (Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {

                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(trunk.getOverallAnsweredCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallAnsweredRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgAnsweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallUnansweredCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUnansweredRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallUserMissedCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallUserMissedRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallShortDurationCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallShortDurationRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallBusyCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallBusyRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
                entity.add(trunk.getOverallFaultCount().toString());
                entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getOverallFaultRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
                // A missing overall duration or cost is shown as "0" instead of being formatted.
                entity.add(Objects.nonNull(trunk.getOverallDuration())?DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()):"0");
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                entity.add(Objects.nonNull(trunk.getOverallCost())?Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost().floatValue()), request.getDigitsAfterFloatPoint()):"0");
                entity.add(Formatter.formatFloatingPoint(Double.toString(trunk.getOverallAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
                // Cell 20 is the link the chart action is bound to.
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

                data.add(entity);
                // The drill-down payload for this summary row is the port group id under the key
                // "port_group".
                Map<String, ArrayList<Integer>> action = new HashMap<>();
                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group", trunkGroup);

                actionValues.add(action);
            }


            // Counts every row, not only summary rows, so it reaches trunkList.size() exactly on
            // the last row.
            count++;

            // The name cell is "-" for null or empty personnel. The marker "DIGER" becomes the
            // localized "Other" label plus the remainder count: with a distinct count of 12 and
            // row 6, it reads "Other (7)", since 12 - (6 - 1) = 7; with no row value, 4 is
            // subtracted, giving 8.
            if (Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            } else if (trunk.getPersonnel().equals("DIGER")) {

                detail.add(
                        bundle.getString("Other") +
                            " (" +
                            (trunk.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) +
                            ")"

                );
            } else if (StringUtils.hasLength(trunk.getPersonnel())) {
                detail.add(trunk.getPersonnel());
            } else {
                detail.add("-");
            }

            // Detail cells follow the same column order and formatting as the summary cells above.
            detail.add(trunk.getLegCount().toString());
            detail.add(trunk.getAnsweredCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getAnsweredRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgAnsweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getUnansweredCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getUserMissedCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgUnansweredDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getShortDurationCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getBusyCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add(trunk.getFaultCount().toString());
            detail.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint()).concat("%"));
            detail.add( Objects.nonNull(trunk.getDuration())?DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()):"0");
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgDuration().longValue()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            detail.add(Objects.nonNull(trunk.getCost())?Formatter.formatFloatingPoint(Float.toString(trunk.getCost().floatValue()), request.getDigitsAfterFloatPoint()):"0");
            detail.add(Formatter.formatFloatingPoint(Double.toString(trunk.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
            // The empty last cell fills the chart column, so detail rows stay 21 cells wide like
            // summary rows.
            detail.add("");



            // A change of trunk name closes the previous group: its held "Other" row is appended
            // last, and the group goes into rowDetail. The first row never closes anything,
            // because previousTrunkName is still empty.
            if(!previousTrunkName.equals("") && !trunk.getTrunkName().equals(previousTrunkName)) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // The "other" row is kept aside and appended as the last detail row of its trunk
            if(detail.get(0).equals(
                bundle.getString("Other") +
                    " (" +
                    (trunk.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow() -1 : 4)) +
                    ")"
            )) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            previousTrunkName = trunk.getTrunkName();

            // The last row closes the final group the same way; with an empty trunk list the loop
            // never runs and rowDetail stays empty.
            if(trunkList.size() == count) {
                if(!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        // Up to two actions are returned: a drill-down redirect that is always present and a chart
        // redirect that depends on direction.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();

        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-details-direction");
        // The redirect is bound to the position that reportOptionsService resolves for column 0,
        // the trunk name.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-person", 0));
        routeDetail.setValues(actionValues);

        actions.add(routeDetail);
        // Only directions 1 and 2 get a chart action, bound to the position resolved for column
        // 20: 1 opens the outgoing dashboard and any other accepted value, which can only be 2,
        // the incoming one.
        if (request.getDirection().equals(Integer.valueOf(1)) || request.getDirection().equals(Integer.valueOf(2))){
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user,"report-trunk-group-details-person",20));
            if (request.getDirection().intValue() == 1)
                actionChart.setTarget("dashboard-outgoing-person");
            else
                actionChart.setTarget("dashboard-incoming-person");
            // The chart action reuses the same port-group values list as the redirect, so both
            // carry the same per-row ids.
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }


        response.setData(data);
        response.setActions(actions);
        response.setHeaders(headers);
        // The trunk name column on the left and the chart link column on the right stay fixed.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_details_person"));
        response.setReportId("report-trunk-group-details-person");
        response.setVisibility(visibility);
        // The start date ends with " | " so it reads as a range when shown before the end date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))+ " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        // Row details are sent when row is null or non-zero; a row value of 0 leaves them out.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }

        return response;
    }

    /**
     * Keys are grid column indices 1 to 19; column 0 (name) and column 20 (chart link) get no
     * format. Percentage columns are 3, 6, 8, 11, 13 and 15, and count columns are integers.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Duration columns 4, 9, 16 and 17 share one rule: duration type 2 gives FLOAT, 3 gives
        // DURATION_SEC_TO_HH_MM_SS, and any other value or null gives INTEGER.
        if (Objects.nonNull(request.getDurationType())){
            if (request.getDurationType().equals(Integer.valueOf(2)))
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(Integer.valueOf(3)))
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        }
        else {
            excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(6, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(8, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())){
            if (request.getDurationType().equals(Integer.valueOf(2)))
                excelFormat.put(9, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(Integer.valueOf(3)))
                excelFormat.put(9, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
            }
        else {
            excelFormat.put(9, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(11, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(12, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(13, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(14, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(15, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(Integer.valueOf(2)))
                excelFormat.put(16, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(Integer.valueOf(3)))
                excelFormat.put(16, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
        }
        else {
            excelFormat.put(16, ExportCellFormatEnums.INTEGER.getValue());
        }

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(Integer.valueOf(2)))
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(Integer.valueOf(3)))
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        }
        else {
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        }

        // The cost and average cost columns are always FLOAT, whatever the duration type.
        excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }

    /**
     * Spring supplies all five collaborators through this single constructor.
     */
    public PortGroupsDetailsPersonService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService, final IPermissionsRepository permissionsRepository, final IPortGroupsDetailsPersonRepository portGroupsDetailsPersonRepository, final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDetailsPersonRepository = portGroupsDetailsPersonRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
