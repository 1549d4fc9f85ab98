/*
 * Builds the company-level trunk group grid. It uses the same permission check, header blanking,
 * visibility fallback and grand totals as the all-groups report, but each repository row pairs a
 * trunk group with one personnel breakdown. A row adds a main row and a port group action value
 * only when its port group ID is non-null and portGroupsReportUtility.visited returns false for
 * its name and the personnel list. Every row, however, adds a detail line. Detail lines are
 * gathered into one list per run of consecutive equal trunk names. Any "Other" line is held back
 * and appended last in its group, and the redirect goes to the site-level report.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsCompanyService;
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
public class PortGroupsCompanyService implements IPortGroupsCompanyService {

    private HeaderUtility headerUtility;

    private IReportOptionsService reportOptionsService;

    private IPermissionsRepository permissionsRepository;

    private IPortGroupsCompanyRepository portGroupsCompanyRepository;

    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Once the permission check passes, grand totals and record counts are always set. The rows,
     * the per-group breakdown in rowDetail, the actions and the headers are filled only for a
     * non-zero length.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        PermissionEntity permissionEntity = permissionsRepository
                .findReadAndWritePermissionByUserIdAndPageId(user.getUserId(), "report.grid.trunk-group.list.company");

        // Access needs readF equal to the administrator, company or site value; anything else
        // throws AuthorizedException before any query.
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) && !permissionEntity
                .getReadF().equals(PermissionTypeEnums.COMPANY.getValue()) && !permissionEntity.getReadF()
                .equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException();
        }

        ReportResponse response = new ReportResponse();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This call runs before getLength is read below, so the early return and the subtotal
        // check see the length it leaves on the request.
        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.TRUNK_GROUP_ALL_REPORT_HEADERS, bundle,
                request.getDurationType());

        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-list-company");
        // Index 4 is cost and index 5 is the chart link. Direction 0 blanks both and direction 2
        // blanks cost, and the visibility loop then hides every "-" column.
        if (request.getDirection().equals(0)) {
            headers.set(5, "-");
            headers.set(4, "-");
        }
        if (request.getDirection().equals(2)) {
            headers.set(4, "-");
        }
        JSONObject columnVisibility;
        // Falls back to default visibility for headers.size() columns when loading throws or the
        // key count differs from the header count.
        try {
            columnVisibility = reportOptionsService
                    .getColumnVisibility(user.getUserId(), "report-trunk-group-list-company");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Visibility is built before the length check, but it is only placed on the response when
        // rows are returned.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            // A "-" header is always hidden; other columns parse key i as a boolean, so any text
            // but "true" (case ignored) means hidden.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }
        CountsOfReports counts = portGroupsCompanyRepository.getTotal(request);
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
        // A zero length returns only grand totals and record counts, without querying rows.
        if (request.getLength() == 0) {
            return response;
        }
        List<PortGroupsReportEntity> trunkList = portGroupsCompanyRepository.getTrunkList(request);

        ArrayList<Map<String, ArrayList<Integer>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // detailList holds the detail lines of the current trunk name, and rowDetail collects one
        // such list per name. others keeps the pending "Other" line. p is the previous row's trunk
        // name and is empty before the first row. count tracks processed rows so the last row can
        // flush its group.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        String p = "";
        int count = 0;

        // The page sums add the overall fields only when a main row is emitted, not for every
        // detail row.
        Long sumDuration = 0L;
        float sumCost = 0;
        Integer sumLegCount = 0;
        Integer sumCallCount = 0;
        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // Rows without a port group ID, or whose name the visited check reports as seen, add
            // no main row, no sums and no action value; they still add a detail line below.
            if (Objects.nonNull(trunk.getPortGroupId()) && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {
                sumCallCount += trunk.getOverallCallCount();
                sumLegCount += trunk.getOverallLegCount();
                sumDuration += trunk.getOverallDuration();
                sumCost += trunk.getOverallCost();
                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                // A null overall duration or cost is shown as "0" in the main row.
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(
                        Long.valueOf(trunk.getOverallDuration().toString()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()) : "0");
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter
                        .formatFloatingPoint(Float.toString(trunk.getOverallCost()), request.getDigitsAfterFloatPoint()) : "0");
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);
                Map<String, ArrayList<Integer>> action = new HashMap<>();
                ArrayList<Integer> trunkGroup = new ArrayList<>();
                trunkGroup.add(trunk.getPortGroupId());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }
            // count grows for every row, whether or not a main row was emitted, so it equals
            // trunkList.size() exactly on the last row.
            ++count;
            // A null or empty personnel name shows "-", and any other name is shown as is. "DIGER"
            // becomes the localized Other label with distinctCount minus (row - 1), or minus 4
            // when row is null. For example, distinctCount 12 with row 5 gives "Other (8)", and
            // with row null gives "Other (8)" as well.
            if (Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            } else if (trunk.getPersonnel().equals("DIGER")) {

                detail.add(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects
                        .nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
            } else if (StringUtils.hasLength(trunk.getPersonnel())) {
                detail.add(trunk.getPersonnel());
            } else {
                detail.add("-");
            }
            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(
                    Long.valueOf(trunk.getDuration().toString()), request.getDurationType(),
                    request.getDigitsAfterFloatPoint()) : "0");
            detail.add(Objects.nonNull(trunk.getCost()) ? Formatter
                    .formatFloatingPoint(Float.toString(trunk.getCost()), request.getDigitsAfterFloatPoint()) : "0");
            // The empty last cell fills the chart link column, so detail lines have the same width
            // as main rows.
            detail.add("");
            // When the trunk name differs from a non-empty previous name, the previous group is
            // closed. Its held Other line is appended last, then its list is pushed to rowDetail
            // and a fresh list is started. For names A, A, B, the B row pushes A's lines as one
            // group before its own line is added.
            if (!p.equals("") && !trunk.getTrunkName().equals(p)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The Other label is rebuilt from this row and compared with the first cell. On a
            // match the line is held in others instead of appended, so it lands after the named
            // personnel lines of its group.
            if (detail.get(0)
                    .equals(bundle.getString("Other") + " (" + (trunk.getDistinctCount() - (Objects
                            .nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            p = trunk.getTrunkName();
            // On the last row the current group is flushed, since no later name change would close
            // it. An empty trunkList never reaches this, so rowDetail stays empty.
            if (trunkList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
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
        // The redirect goes to the site-level trunk group report and is bound to the column that
        // getOrderColumn resolves for index 0.
        routeDetail.setTarget("report-trunk-group-list-site");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-company", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        // A chart action is added only for direction 1 (outgoing dashboard) or 2 (incoming
        // dashboard); direction 0 gets only the redirect.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-list-company", 5));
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
                              Formatter.formatFloatingPoint(Float.toString(sumCost), request.getDigitsAfterFloatPoint())));

        // The page subtotal is sent only when more rows exist than one page holds. For example, 30
        // rows with length 10 sends it, while 8 rows with length 10 does not.
        if (counts.getRCount() > request.getLength()) {
            response.setTotals(totals);
        }
        response.setData(data);
        response.setActions(actions);
        response.setHeaders(headers);
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_list_company"));
        response.setReportId("report-trunk-group-list-company");
        response.setVisibility(visibility);
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // The breakdown is sent when row is null or non-zero; row 0 omits it even though it was
        // built. A new list copied from rowDetail is set.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow())) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }
        return response;
    }

    /**
     * Column 0 (name) and column 5 (link) get no entry. Columns 1 and 2 are INTEGER and column 4
     * is FLOAT. Column 3 is FLOAT for duration type 2, HH:MM:SS from seconds for type 3, and
     * INTEGER for any other type or null.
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
     * Spring supplies the five collaborators through this sole constructor, and each is assigned
     * once here.
     */
    public PortGroupsCompanyService(final HeaderUtility headerUtility, final IReportOptionsService reportOptionsService,
                                    final IPermissionsRepository permissionsRepository,
                                    final IPortGroupsCompanyRepository portGroupsCompanyRepository,
                                    final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsCompanyRepository = portGroupsCompanyRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
