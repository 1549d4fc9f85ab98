/*
 * Builds the per-person trunk (port group) list report. After a read-permission check, it prepares
 * localized headers and column visibility, then reads overall counts and the page's rows from the
 * repository. The rows arrive as trunk/person pairs and become one summary row per trunk plus a
 * nested group of per-person detail rows for each trunk. The loop relies on rows of the same trunk
 * being adjacent, so that each change of trunk name closes one detail group. Summary rows also
 * feed redirect actions to the direction report and, for directions 1 and 2, to a person
 * dashboard, while a second method maps export columns to cell formats.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsPersonRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsPersonService;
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
 * Trunk Group Person Report Service
 */
@Service
public class PortGroupsPersonService implements IPortGroupsPersonService {
    //region Fields
    private HeaderUtility headerUtility;
    /**
     * Supplies the saved column visibility, a default when that is missing or mismatched, and the
     * column indexes that carry the redirect actions.
     */
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    /**
     * Source of both the counts for the whole filtered set and the row list for the current page.
     */
    private IPortGroupsPersonRepository portGroupsPersonRepository;
    /**
     * Its visited check decides whether a trunk name already produced a summary row; it is handed
     * the personnel list, which this class uses for nothing else.
     */
    private PortGroupsReportUtility portGroupsReportUtility;
    //endregion

    //region Member Methods

    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        //region Check Before Use Service
        final var permissionEntity = this.permissionsRepository
                .findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.list.person");

        // Only administrator, company or site read scope may run the report; the empty statement
        // lets those cases fall through, and any other read value ends the call with
        // AuthorizedException before any report data is read.
        if (permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) ||
                permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) ||
                permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue()))
            ;
        else {
            throw new AuthorizedException();
        }
        //endregion

        var response = new ReportResponse();
        // Labels, the report title and the Other, Total and Overall_total texts all come from this
        // bundle, so they follow the user's locale.
        var bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Called before the repository queries and the length checks below, which all read the
        // request after this call.
        ReportHelper.setLengthWithTopParameter(request);

        // Prepare headerName && column order
        var headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_PERSON_REPORT_HEADER,
                bundle, request.getDurationType());

        // The company defaults may return a different header list, hence the reassignment before
        // the direction-based masking.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),
                "report-trunk-group-list-person");
        // A header set to "-" marks a column hidden for this direction: direction 0 hides the
        // fourth and fifth columns (cost and chart link in the data rows), direction 2 only the
        // fourth; the visibility loop reads the same markers.
        if(request.getDirection().equals(0)) {
            headers.set(4, "-");
            headers.set(3, "-");
        }else if( request.getDirection().equals(2) ) {
            headers.set(3, "-");
        }

        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService
                    .getColumnVisibility(user.getUserId(), "report-trunk-group-list-person");

            // Saved settings must have exactly one entry per header; a mismatch is turned into an
            // exception so the same catch block that handles lookup failures falls back to default
            // visibility.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        var visibility = new ArrayList<Boolean>();
        for (var i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Visibility keys are column indexes as strings, "0" to the last index; masked
                // columns are forced to false whatever the saved value says.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        //region Take Actual Count, Total Call Duration, Total Call Cost, Total Leg
        var counts = portGroupsPersonRepository.getTotal(request);
        // Counts cover the whole filtered set, not just this page; the reported record total is
        // derived from the raw count together with the request's top value.
        var totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        var grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                String.valueOf(counts.getLegCount()),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Double.toString((counts.getCost())), request.getDigitsAfterFloatPoint())));
        //endregion

        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);

        // A zero length asks only for counts and grand totals, so the row query and all row
        // building are skipped.
        if (request.getLength() == 0) {
            return response;
        }

        //region Prepare Data
        var trunkList = portGroupsPersonRepository.getTrunkList(request);

        // One entry per summary row, in the same order as data, mapping port_group to that row's
        // id; both redirect actions share this list.
        var actionValues = new ArrayList<Map<String, ArrayList<Integer>>>();

        var data = new ArrayList<ArrayList<String>>();
        var detailList = new ArrayList<ArrayList<String>>();
        var rowDetail = new ArrayList<ArrayList<ArrayList<String>>>();
        var personnel = new ArrayList<String>();
        var others = new ArrayList<String>();

        // Holds the trunk name of the previous row; the empty string means no row has been seen
        // yet.
        var p = "";
        var count = 0;

        Long sumDuration = 0L;
        var sumCost = 0f;
        var sumLegCount =  0;
        for (var trunk : trunkList) {
            var entity = new ArrayList<String>();
            var detail = new ArrayList<String>();


            // Only the first row seen for a trunk with a port group id produces a summary row and
            // adds its overall figures to the page sums; later rows of the same trunk add only
            // detail rows.
            if (Objects.nonNull(trunk.getPortGroupId()) &&
                    Boolean.FALSE.equals(this.portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))
            ) {
                sumLegCount += trunk.getOverallLegCount();
                sumDuration += trunk.getOverallDuration();
                sumCost += trunk.getOverallCost();

                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallLegCount().toString());
                // Null durations and costs show as "0"; durations are rendered per the request's
                // duration type and decimal digits.
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ?
                        DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()),
                                request.getDurationType(), request.getDigitsAfterFloatPoint())
                        : "0");
                entity.add(Objects.nonNull(trunk.getOverallCost()) ?
                        Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost()), request.getDigitsAfterFloatPoint()) :
                        "0");
                //action chart parameter
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);

                //redirectID
                var action = new HashMap<String, ArrayList<Integer>>();
                var trunkGroup = new ArrayList<Integer>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }
            //region Prepare detail row, remaining personnel are grouped as "Other"
            count++;
            // DIGER marks the row that aggregates persons beyond the listed ones; its label counts
            // them as distinctCount minus (row - 1), or minus 4 when row is absent, e.g.
            // distinctCount 12 with row 5 gives "Other (8)".
            if (Objects.isNull(trunk.getPersonnel()))
                detail.add("-");
            else if (trunk.getPersonnel().equals("DIGER"))
                detail.add(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects.nonNull(request.getRow())?(request.getRow()-1):4)) + ")");
            else if (StringUtils.hasLength(trunk.getPersonnel()))
                detail.add(trunk.getPersonnel());
            else
                detail.add("-");
            detail.add(trunk.getLegCount().toString());
            detail.add(Objects.nonNull(trunk.getDuration()) ?
                    DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()),
                            request.getDurationType(), request.getDigitsAfterFloatPoint()) :
                    "0");
            detail.add(Objects.nonNull(trunk.getCost()) ?
                    Formatter.formatFloatingPoint(Float.toString(trunk.getCost()), request.getDigitsAfterFloatPoint()) :
                    "0");
            // An empty fifth cell keeps detail rows as wide as summary rows, which carry the chart
            // link there.
            detail.add("");
            //endregion

            if (!p.equals("") && (!trunk.getTrunkName().equals(p))) {
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }

            // Rebuilds the same Other label to recognise the aggregate row; it is held aside
            // rather than added, so it always ends its group wherever the query placed it.
            if(detail.get(0).equals(bundle.getString("Other") + " (" + (trunk.getDistinctCount() -
                    (Objects.nonNull(request.getRow())?(request.getRow()-1):4)) + ")"))
                others = new ArrayList<>(detail);
            else
                detailList.add(detail);

            p = trunk.getTrunkName();
            // The last row has no following name change, so its group is closed here.
            if (trunkList.size() == count) {
                if(!CollectionUtils.isEmpty(others)){
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }
        }
        //endregion

        //region generate Actions
        var actions = new ArrayList<ActionRouteDetail>();
        var routeDetail = new ActionRouteDetail();
        var actionChart = new ActionRouteDetail();
        // for redirect direction report
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-list-direction");
        // The direction redirect is bound to column index 0, the trunk name, as resolved through
        // the user's column order.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-person", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // for redirect chart report
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-person", 4));
            if (request.getDirection() == 1)
                actionChart.setTarget("dashboard-outgoing-person");
            else
                actionChart.setTarget("dashboard-incoming-person");

            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }
        //endregion

        var totals = new ArrayList<>(Arrays.asList(bundle.getString("Total"),
                String.valueOf(sumLegCount),
                DateTimeUtility.setDurationOfReports(Long.valueOf(sumDuration.toString()),
                        request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(Float.toString(sumCost), request.getDigitsAfterFloatPoint())));

        // Page totals are sent only when the full count exceeds the page length, that is, when
        // this page shows a subset of the data.
        if (counts.getRCount() > request.getLength())
            response.setTotals(totals);

        response.setActions(actions);
        response.setData(data);
        response.setHeaders(headers);
        // Keeps the trunk name column on the left and the chart link column on the right fixed.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_list_person"));
        response.setReportId("report-trunk-group-list-person");
        response.setVisibility(visibility);
        // The start date carries a " | " separator for display next to the end date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        // Reduces to: row absent or nonzero; a row value of 0 leaves the detail rows out of the
        // response.
        if (Objects.nonNull(request.getRow()) && request.getRow() != 0 || Objects.isNull(request.getRow())) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }

        return response;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are export column indexes; column 0 (trunk name) and column 4 get no entry.
        var excelFormat = new HashMap<Integer, Integer>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());

        // The duration column format follows the duration type: 2 gives float, 3 gives seconds
        // shown as hh:mm:ss, any other value or null gives integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else
                excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        } else
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());

        // The cost column always exports as float.
        excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }
    //endregion

    //region Constructor
    public PortGroupsPersonService(final HeaderUtility headerUtility,
                                   final IReportOptionsService reportOptionsService,
                                   final IPermissionsRepository permissionsRepository,
                                   final IPortGroupsPersonRepository portGroupsPersonRepository,
                                   final PortGroupsReportUtility portGroupsReportUtility) {
        // Spring supplies every collaborator through this constructor.
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsPersonRepository = portGroupsPersonRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
    //endregion
}
