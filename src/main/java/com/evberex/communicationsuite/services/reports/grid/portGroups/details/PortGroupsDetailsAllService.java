/*
 * Builds the trunk-group details report for one user and request, and gives the spreadsheet cell
 * format of each of its columns. getTrunkList first checks the user's read permission and then
 * builds localized headers, hiding some of them by call direction. It then takes stored column
 * visibility or computes a default, and gets totals and rows from the repository. Each value is
 * formatted using the request's duration type and digit count, and redirect actions are attached,
 * keyed by port group id. getExcelColumnFormat assigns formats by column index, following the same
 * column order in which getTrunkList fills each row. The constructor sets the four fields once,
 * and neither method writes to them afterwards.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsAllService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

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

/**
 * A Spring-managed service whose collaborators are supplied once through the constructor. Neither
 * method keeps request data on the instance, so one instance can serve every call.
 */
@Service
public class PortGroupsDetailsAllService implements IPortGroupsDetailsAllService {
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    /**
     * Supplies both the aggregate counts (getTotal) and the per-trunk rows (getTrunkList) for the
     * same request, so totals and rows come from the same filter.
     */
    private IPortGroupsDetailsAllRepository portGroupsDetailsAllRepository;

    /**
     * getting trunk list
     *
     * @param request
     * @param user
     * @return ReportResponse
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        // The permission is looked up for this user under the page key of this report. Only its
        // read flag is checked below.
        PermissionEntity _permissions = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.details.all");
        // Read access passes only for the administrator, company or site level. Any other read
        // value ends the call with AuthorizedException before any report data is fetched.
        if (!_permissions.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                && !_permissions.getReadF().equals(PermissionTypeEnums.COMPANY.getValue())
                && !_permissions.getReadF().equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException();
        }

        ReportResponse response = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();
        // This bundle, in the user's locale, supplies the header names, the grand-total label, the
        // labels used to hide columns by default, and the report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //setting report headers
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_DETAILS_REPORT_HEADERS, bundle, request.getDurationType());
        // The result replaces the prepared list. Every later index-based step expects at least 22
        // headers, because headers.set at index 21 would otherwise throw
        // IndexOutOfBoundsException.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-details-all");

        //setting columns header according to selected direction
        if (request.getDirection().equals(0))
        {
            // With direction 0, header columns 19 and 20 (cost and average cost) and 21 (the chart
            // link) become "-". The visibility loop always hides columns marked "-", whatever is
            // stored.
            headers.set(19, "-");
            headers.set(20, "-");
            headers.set(21, "-");
        }
        if (request.getDirection().equals(2))//incoming
        {
            // Incoming calls hide only the two cost columns. The chart column stays, because a
            // redirect-chart action is added for direction 2.
            headers.set(19, "-");
            headers.set(20, "-");
        }

        //getting column visibility
        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-details-all");
            // A stored visibility object whose key count differs from the header count is treated
            // as stale. Throwing here sends it to the same default path as any failure to load it.
            if (columnVisibility.length() != headers.size()) //number of columns were changed.
            {
                throw new Exception();
            }
        } catch (Exception e) {
            // A default visibility is built for every header. Then any header containing "%" or
            // one of the four localized count labels is set to false. For example, if header 4
            // reads "Answered %", key "4" becomes false.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            //change % columns visibility to false
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") || headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) || headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // Counts are fetched before the zero-length check, so totals and record counts are
        // returned even when no rows are requested.
        CountsOfReports counts = portGroupsDetailsAllRepository.getTotal(request);
        // The reported size comes from the raw row count and the request's top value together.
        // This same number is used for both records filtered and records total.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // Grand totals follow row columns 0 to 20 in the same order, with no chart column. Ratios
        // are scaled by 100 before formatting, so 0.4567 becomes "45.67" plus "%" when two digits
        // are requested.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                String.valueOf(counts.getCallCount()),
                String.valueOf(counts.getLegCount()),
                String.valueOf(counts.getAnsweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(counts.getUnansweredCallCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(counts.getMissedCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                String.valueOf(counts.getShortDurationCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(counts.getBusyCount()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                String.valueOf(counts.getFaultCounts()),
                Formatter.formatFloatingPointPercentage(Float.toString(counts.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(counts.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost()), request.getDigitsAfterFloatPoint())
        ));
        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);


        // A length of 0 returns only grand totals and counts. Headers, data, visibility and
        // actions are then left unset on the response.
        if (request.getLength() == 0) {
            return response;
        }

        //setting visibility
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Visibility keys are column indexes written as strings ("0", "1", ...). The
                // earlier size check ensures the count matches, not that each index is present.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        // Each repository row becomes one list of 22 strings. Index i of the list must stay
        // aligned with header i, with the visibility entry i, and with export format key i.
        List<PortGroupsReportEntity> trunkList = portGroupsDetailsAllRepository.getTrunkList(request);
        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            entity.add(trunk.getTrunkName());
            entity.add(trunk.getCallCount().toString());
            entity.add(trunk.getLegCount().toString());
            entity.add(trunk.getAnsweredCount().toString());
            // The answered ratio is a fraction, so it is multiplied by 100 before formatting, and
            // "%" is appended after rounding to the requested number of digits.
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(trunk.getAvgAnsweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(trunk.getUnansweredCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUnansweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(trunk.getUserMissedCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getUserMissedRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(DateTimeUtility.setDurationOfReports(trunk.getAvgUnansweredDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(trunk.getShortDurationCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(trunk.getBusyCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(trunk.getFaultCount().toString());
            entity.add(Formatter.formatFloatingPointPercentage(Double.toString(trunk.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // A null duration is shown as the plain string "0", with no duration formatting.
            // Otherwise the value's string form is parsed as a Long, so it must be a whole number.
            entity.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(DateTimeUtility.setDurationOfReports(trunk.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // A null cost is shown as "0". A present cost is narrowed to float before being
            // formatted to the requested number of digits.
            entity.add(Objects.nonNull(trunk.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost().floatValue()), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Formatter.formatFloatingPoint(Double.toString(trunk.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint()));
            // Column 21 is a static icon link. What it does is defined by the redirect-chart
            // action below, which targets column 21.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);

            //setting action values
            Map<String, ArrayList<Integer>> action = new HashMap<>();
            ArrayList<Integer> trunkGroup = new ArrayList<>();
            // Each action map holds one key, "port_group", mapped to a list with this trunk's
            // group id. actionValues therefore has one entry per data row, in the same order.
            trunkGroup.add(trunk.getPortGroupId());
            action.put("port_group", trunkGroup);
            actionValues.add(action);
        }

        //setting action details
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        //setting action redirect
        routeDetail.setAction("redirect");
        // Row clicks redirect to the call-listing details target. The column comes from the report
        // options service for this user and report key, with 0 passed in.
        routeDetail.setTarget("call-listing-all-call-list-details");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-all", 0));
        // The values are passed by row index, so the front end's row i maps to actionValues entry
        // i.
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        //setting action redirect-chart
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            // Index 21 is the chart-link column filled at the end of each row.
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-all", 21));
            // Direction 1 chooses the outgoing dashboard. Since only 1 or 2 reach this point, the
            // else branch handles incoming.
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-company");
            } else {
                actionChart.setTarget("dashboard-incoming-company");
            }
            // The same actionValues list object is shared with the call-listing redirect, so both
            // actions resolve a row to the same port group id.
            actionChart.setValues(actionValues); //same values with call-listing
            actions.add(actionChart);
        }

        //setting response
        response.setActions(actions);
        response.setData(data);
        response.setHeaders(headers);
        // One column is fixed on each side, the trunk name on the left and the chart link on the
        // right.
        response.setFixedColumnsLeft(1); //first column of table will be fix, in every scroll directions.
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_details_all"));
        response.setReportId("report-trunk-group-details-all");
        response.setVisibility(visibility);
        // The start date carries a trailing " | " separator so it can be shown directly before the
        // end date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return response;
    }

    /**
     * getting format of trunk group details columns
     *
     * @param request
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are row column indexes 1 to 20. Column 0 (trunk name) and column 21 (chart link)
        // get no entry. The four duration columns, 5, 10, 17 and 18, depend on the duration type,
        // and the rest are fixed.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
        // The null check must come first, because calling equals on a null duration type would
        // throw. A null type falls to the seconds case and gets INTEGER.
        if (Objects.nonNull(request.getDurationType())) {
            // Type 2 exports the duration as a decimal, and type 3 as seconds shown in HH:MM:SS.
            // Any other value, such as 1, exports it as an integer count of seconds.
            if (request.getDurationType().equals(2)) //decimal
            {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) //human time form
            {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else //second
        {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        }
        // Unanswered count. Columns 7, 9, 12, 14 and 16 below are the percentage columns of the
        // matching counts.
        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) //decimal
            {
                // Column 10, the average unanswered duration, follows the same duration-type rule
                // as column 5.
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) //human time form
            {
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else //second
        {
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());

        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) //decimal
            {
                // Column 17, the total duration, follows the same rule. For example, duration type
                // 3 gives DURATION_SEC_TO_HH_MM_SS here.
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) //human time form
            {
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else //second
        {
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        }
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) //decimal
            {
                // Column 18, the average duration, also follows this rule, so all four duration
                // columns always share one format.
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) //human time form
            {
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else //second
        {
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }
        // Cost and average cost are always exported as FLOAT. Their entries are kept even for
        // directions whose headers hide these columns.
        excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }

    //**********************************************************//
    //**************\***Constructor*****************************//
    //**********************************************************//
    public PortGroupsDetailsAllService(final HeaderUtility headerUtility,
                                       final IReportOptionsService reportOptionsService,
                                       final IPermissionsRepository permissionsRepository,
                                       final IPortGroupsDetailsAllRepository portGroupsDetailsAllRepository) {
        // Each collaborator is assigned once here. No setter exists, so the service's dependencies
        // cannot change after construction.
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDetailsAllRepository = portGroupsDetailsAllRepository;
    }
}
