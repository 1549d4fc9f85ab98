/*
 * Builds the all-trunk-groups grid report. It checks the user's read permission, then localizes
 * the headers, blanks columns by call direction and resolves per-user column visibility. Overall
 * counts are fetched before the page rows. Each repository row becomes one display row plus an
 * action value holding its port group ID, and running sums over those rows form the page subtotal.
 * Actions let the client redirect to call details and, for directions 1 and 2, to a dashboard
 * chart. getExcelColumnFormat gives export cell formats keyed by the same column indices as the
 * row layout.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsAllService;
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

@Service
public class PortGroupsAllService implements IPortGroupsAllService {

    private HeaderUtility headerUtility;

    private IReportOptionsService reportOptionsService;

    private IPermissionsRepository permissionsRepository;

    private IPortGroupsAllRepository portGroupsAllRepository;


    /**
     * Once the permission check passes, the response always carries grand totals and record
     * counts. Rows, headers, actions and visibility are filled only when the requested length is
     * non-zero.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {

        PermissionEntity permissionEntity = permissionsRepository
                .findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.list.all");

        // Read access is granted only when readF equals the administrator, company or site value.
        // Any other value stops the call with AuthorizedException before any report query runs.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) && !permissionEntity
                .getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) && !permissionEntity.getReadF()
                .equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException();
        }

        ReportResponse response = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Boolean> visibility = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_ALL_REPORT_HEADERS, bundle,
                request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-list-all");
        // This call runs before getLength is read below, so the early return and the subtotal
        // check both see the length it leaves on the request.
        ReportHelper.setLengthWithTopParameter(request);

        // Header positions match the row layout built below: index 4 is cost and index 5 is the
        // chart link. Direction 0 blanks both, and direction 2 blanks cost only. A "-" header
        // later forces that column hidden.
        if (request.getDirection().equals(0)) {
            headers.set(5, "-");
            headers.set(4, "-");
        }
        if (request.getDirection().equals(2)) {
            headers.set(4, "-");
        }
        JSONObject columnVisibility;
        // The saved visibility JSON is keyed by column index as a string. If loading it throws, or
        // it has a different number of keys than there are headers (for example 5 keys against 6
        // headers), default visibility for headers.size() columns is used instead.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-trunk-group-list-all");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        CountsOfReports counts = portGroupsAllRepository.getTotal(request);
        // The row count is passed through delegateSizeOfReports together with the top limit, and
        // the result is reported as both the filtered and the total record count.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        ArrayList<String> grandTotals = new ArrayList<>(
                Arrays.asList(bundle.getString("Overall_total"), String.valueOf(counts.getCallCount()),
                              String.valueOf(counts.getLegCount()), DateTimeUtility.setDurationOfReports(counts.getDuration(),
                                request.getDurationType(), request.getDigitsAfterFloatPoint()),
                              Formatter.formatFloatingPoint(Double.toString(counts.getCost()),
                                                            request.getDigitsAfterFloatPoint())));
        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);

        // With length 0 only grand totals and record counts are returned. No row query runs, and
        // headers, data and visibility stay unset.
        if (request.getLength() == 0) {
            return response;
        }
        // Columns headed "-" are always hidden. Every other column reads key i as a boolean, and
        // any value other than "true" (case ignored) parses as false.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        // These sums cover only the rows fetched for this page, unlike the grand totals taken from
        // getTotal.
        Long sumDuration = 0L;
        float sumCost = 0;
        Long sumCallCount = 0L;
        Integer sumLegCount = 0;

        // Holds one map per data row, in the same order as the rows. Each map sends "port_group"
        // to a one-element list with that row's port group ID, and both actions below share this
        // list.
        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        List<PortGroupsReportEntity> trunkList = portGroupsAllRepository.getTrunkList(request);
        for (PortGroupsReportEntity trunk : trunkList) {
            sumCallCount += trunk.getCallCount();
            sumLegCount += trunk.getLegCount();
            sumDuration += trunk.getDuration();
            sumCost += trunk.getCost();
            ArrayList<String> entity = new ArrayList<>();
            entity.add(trunk.getTrunkName());
            entity.add(trunk.getCallCount().toString());
            entity.add(trunk.getLegCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(trunk.getDuration().longValue(), request.getDurationType(),
                                                            request.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(Double.toString(trunk.getCost()), request.getDigitsAfterFloatPoint()));
            // This chart link fills column 5, the column the chart action is bound to.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            data.add(entity);
            Map<String, ArrayList<Integer>> action = new HashMap<>();
            ArrayList<Integer> trunkGroup = new ArrayList<>();
            trunkGroup.add(trunk.getPortGroupId());
            action.put("port_group", trunkGroup);
            actionValues.add(action);
        }
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-listing-all-call-list-details");
        // The redirect to call details is bound to the column that getOrderColumn resolves for
        // index 0, the name column, for this report id.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-all", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        // A chart action is added only for direction 1 (outgoing dashboard) or 2 (incoming
        // dashboard). Direction 0, whose chart header was blanked, gets only the redirect.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-all", 5));
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-company");
            } else {
                actionChart.setTarget("dashboard-incoming-company");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        ArrayList<String> totals = new ArrayList<>(

                Arrays.asList(bundle.getString("Total"), String.valueOf(sumCallCount), String.valueOf(sumLegCount),
                              DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()),
                                                                   request.getDurationType(),
                                                                   request.getDigitsAfterFloatPoint()),
                              Formatter.formatFloatingPoint(Double.toString(sumCost), request.getDigitsAfterFloatPoint())));
        // The page subtotal is sent only when more rows exist than fit one page. For example, 50
        // rows with length 20 sends totals, while 10 rows with length 20 sends only the grand
        // totals.
        if (counts.getRCount() > request.getLength()) {
            response.setTotals(totals);
        }
        response.setActions(actions);
        response.setData(data);
        response.setHeaders(headers);
        // Keeps the name column fixed on the left and the chart link column fixed on the right.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_list_all"));
        response.setReportId("report-trunk-group-list-all");
        response.setVisibility(visibility);
        // The start date carries a trailing " | " separator that sits before the end date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return response;
    }

    /**
     * Maps export column index to a cell format; column 0 (name) and column 5 (link) get no entry.
     * Column 3 follows the duration type: 2 gives FLOAT, 3 gives seconds rendered as HH:MM:SS, and
     * any other value or null gives INTEGER.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(final CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Spring supplies the four collaborators through this sole constructor, and each is assigned
     * once here.
     */
    public PortGroupsAllService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService,
                                final IPermissionsRepository permissionsRepository,
                                final IPortGroupsAllRepository portGroupsAllRepository) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsAllRepository = portGroupsAllRepository;
    }
}
