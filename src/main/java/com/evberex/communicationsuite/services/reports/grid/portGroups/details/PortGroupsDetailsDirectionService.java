/*
 * Builds the trunk group details report broken down by call direction, plus the Excel cell formats
 * used when that report is exported. getTrunkList first checks the caller's read permission. It
 * then prepares localized headers and column visibility and formats grand totals from a totals
 * query. Only when a page length is requested does it fetch rows, turning them into summary rows,
 * per-trunk groups of detail rows and redirect actions. The summary rows, grand totals and the
 * column indices in getExcelColumnFormat share one layout, so adding or moving a column means
 * changing all of them together.
 */
package com.evberex.communicationsuite.services.reports.grid.portGroups.details;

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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDirectionRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDirectionService;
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
public class PortGroupsDetailsDirectionService implements IPortGroupsDetailsDirectionService {
    /**
     * Collaborators are injected once through the constructor and are not reassigned afterwards.
     */
    private HeaderUtility headerUtility;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IPortGroupsDetailsDirectionRepository portGroupsDetailsDirectionRepository;
    private PortGroupsReportUtility portGroupsReportUtility;

    /**
     * Returns a ReportResponse. The permission check, headers, visibility and grand totals happen
     * on every call, while the data rows, actions, headers and dates are only set when the request
     * length is not zero.
     */
    @Override
    public ReportResponse getTrunkList(CallListReportRequest request, User user) {
        // The read flag for this page key must be administrator, company or site level; any other
        // value stops the call with AuthorizedException before any report query runs.
        PermissionEntity permissionEntity = permissionsRepository.findReadAndWritePermissionByUserIdAndPageId(
                user.getUserId(), "report.grid.trunk-group.details.direction");
        if (!permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                && !permissionEntity.getReadF().equals(PermissionTypeEnums.COMPANY.getValue())
                && !permissionEntity.getReadF().equals(PermissionTypeEnums.SITE.getValue())) {
            throw new AuthorizedException();
        }
        ReportResponse response = new ReportResponse();
        // The bundle uses the user's locale and supplies header texts, the total label, the detail
        // labels and the report title; a missing key makes getString throw
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Runs before any repository call, since both queries and the length check below read the
        // request after this helper has adjusted it.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.TRUNK_GROUP_DETAILS_REPORT_HEADERS,
                bundle,
                request.getDurationType());
        // Company defaults are applied to the header list before the direction blanking below, so
        // the blanking always wins.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-trunk-group-details-direction");
        // For direction 0, positions 19, 20 and 21 (cost, average cost and the chart link in the
        // row layout) become "-", which later forces them invisible.
        if (request.getDirection().equals(0)) {
            headers.set(19, "-");
            headers.set(20, "-");
            headers.set(21, "-");
        }
        // For direction 2 only cost and average cost are blanked; the chart column stays, matching
        // the chart action added for directions 1 and 2.
        if (request.getDirection().equals(2)) {
            headers.set(19, "-");
            headers.set(20, "-");
        }

        JSONObject columnVisibility;
        // Stored visibility is used only if it has exactly one entry per header. A size mismatch
        // is thrown on purpose so it takes the same fallback path as any failure to load the
        // stored options.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(),
                    "report-trunk-group-details-direction");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The fallback starts from default visibility and hides every percentage column and
            // the unanswered, short duration, busy and fault count columns, matched by localized
            // text. For example, a header containing "%" at index 4 is stored as false under key
            // "4".
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") ||
                        headers.get(i).contains(bundle.getString("User_unanswered_call_count")) ||
                        headers.get(i).contains(bundle.getString("Short_duration_count")) ||
                        headers.get(i).contains(bundle.getString("Busy_count")) ||
                        headers.get(i).contains(bundle.getString("Fault_counts"))) {
                    columnVisibility.put(String.valueOf(i), false);
                }
            }


        }
        // Builds one flag per header. A "-" header is always false whatever is stored, and every
        // other header reads the stored value keyed by its index as a string, so index 7 reads key
        // "7".
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        // Totals come from their own query and are computed even when no rows will be fetched, so
        // the grand totals line and record counts are always filled.
        CountsOfReports counts = portGroupsDetailsDirectionRepository.getTotal(request);

        // The same count is used for both filtered and total records, limited through the
        // request's top value.
        Long totalCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
        // The order must match the headers: label first, then 20 metrics ending with cost and
        // average cost. Each ratio is multiplied by 100 before formatting, so 0.125 becomes "12.5"
        // and then gets a trailing "%".
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                String.valueOf(counts.getCallCount()),
                String.valueOf(counts.getLegCount()),
                String.valueOf(counts.getAnsweredCallCount()),
                (Formatter.formatFloatingPointPercentage((Float.toString(counts.getAnsweredCallRatio().floatValue() * 100.0F)), request.getDigitsAfterFloatPoint())).concat("%"),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAnswer10CallSum().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                String.valueOf(counts.getUnansweredCallCount()),
                (Formatter.formatFloatingPointPercentage((Float.toString(counts.getUnansweredCallRatio().floatValue() * 100.0F)), request.getDigitsAfterFloatPoint())).concat("%"),
                String.valueOf(counts.getMissedCount()),
                (Formatter.formatFloatingPointPercentage((Float.toString(counts.getMissedCallRatio().floatValue() * 100.0F)), request.getDigitsAfterFloatPoint())).concat("%"),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAverageUnansweredTimeSum().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                String.valueOf(counts.getShortDurationCount()),
                (Formatter.formatFloatingPointPercentage((Float.toString(counts.getShortDurationRatio().floatValue() * 100.0F)), request.getDigitsAfterFloatPoint())).concat("%"),
                String.valueOf(counts.getBusyCount()),
                (Formatter.formatFloatingPointPercentage((Float.toString(counts.getBusyRatio().floatValue() * 100.0F)), request.getDigitsAfterFloatPoint())).concat("%"),
                String.valueOf(counts.getFaultCounts()),
                (Formatter.formatFloatingPointPercentage((Float.toString(counts.getFaultRatio().floatValue() * 100.0F)), request.getDigitsAfterFloatPoint())).concat("%"),
                DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                DateTimeUtility.setDurationOfReports(Long.valueOf(counts.getAvgDuration().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()),
                (Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint())),
                (Formatter.formatFloatingPoint(Double.toString(counts.getAvgCost().doubleValue()), request.getDigitsAfterFloatPoint()))
        ));
        response.setGrandTotals(grandTotals);
        response.setRecordsFiltered(totalCount);
        response.setRecordsTotal(totalCount);

        // A zero length returns only the grand totals and record counts; headers, visibility, data
        // and actions are not set on this path.
        if (request.getLength().intValue() == 0) {
            return response;
        }
        // Rows for one trunk must come back next to each other, because a change of trunk name
        // between consecutive rows closes the previous trunk's detail group.
        List<PortGroupsReportEntity> trunkList = portGroupsDetailsDirectionRepository.getTrunkList(request);
        // Holds one entry per summary row in the same order as data, so the redirect action for a
        // row can be found by its index.
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // detailList collects the detail rows of the trunk being read, rowDetail holds one such
        // list per trunk, and others keeps the current trunk's "Other" row aside so it can be
        // placed last.
        ArrayList<ArrayList<String>> detailList = new ArrayList<>();
        ArrayList<ArrayList<ArrayList<String>>> rowDetail = new ArrayList<>();
        ArrayList<String> personnel = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        String previousTrunkName = "";
        // Counts every row, including rows that add no summary line, so the final row can be
        // recognized by comparing with the list size.
        int count = 0;
        for (PortGroupsReportEntity trunk : trunkList) {
            ArrayList<String> entity = new ArrayList<>();
            ArrayList<String> detail = new ArrayList<>();
            // A summary row is added only when the row has a port group id and the visited check
            // returns FALSE; a null result from that check also skips it, since only Boolean.FALSE
            // matches.
            if (Objects.nonNull(trunk.getPortGroupId())
                    && Boolean.FALSE.equals(portGroupsReportUtility.visited(trunk.getTrunkName(), personnel))) {
                // The summary row has 22 cells: trunk name, 20 overall metrics in grand total
                // order, and a chart icon link in the last column.
                entity.add(trunk.getTrunkName());
                entity.add(trunk.getOverallCallCount().toString());
                entity.add(trunk.getOverallLegCount().toString());
                entity.add(trunk.getOverallAnsweredCount().toString());
                entity.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getOverallAnsweredRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgAnsweredDuration().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallUnansweredCount().toString());
                entity.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getOverallUnansweredRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
                entity.add(trunk.getOverallUserMissedCount().toString());
                entity.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getOverallUserMissedRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgUnansweredDuration().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                entity.add(trunk.getOverallShortDurationCount().toString());
                entity.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getOverallShortDurationRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
                entity.add(trunk.getOverallBusyCount().toString());
                entity.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getOverallBusyRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
                entity.add(trunk.getOverallFaultCount().toString());
                entity.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getOverallFaultRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
                // A null overall duration or cost shows as "0" instead of being formatted.
                entity.add(Objects.nonNull(trunk.getOverallDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallDuration().toString()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()) : "0");
                entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getOverallAvgDuration().longValue()), request.getDurationType(),
                        request.getDigitsAfterFloatPoint()));
                entity.add(Objects.nonNull(trunk.getOverallCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getOverallCost().floatValue()), request.getDigitsAfterFloatPoint()) : "0");
                entity.add((Formatter.formatFloatingPoint(Double.toString(trunk.getOverallAvgCost().floatValue()), request.getDigitsAfterFloatPoint())));
                entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
                data.add(entity);
                // The action entry carries the trunk name as display text and the port group id as
                // the value passed on by the redirect and chart actions.
                Map<String, Map<String, String>> action = new HashMap<>();
                Map<String, String> trunkGroup = new HashMap<>();
                trunkGroup.put("text", trunk.getTrunkName());
                trunkGroup.put("value", trunk.getPortGroupId().toString());
                action.put("port_group", trunkGroup);
                actionValues.add(action);
            }

            count += 1;
            // The first detail cell is the row label. A null personnel value gives "-". Detail
            // mode 2 decodes a direction code, any other non-empty value is shown as it is, and an
            // empty value gives "-".
            if (Objects.isNull(trunk.getPersonnel())) {
                detail.add("-");
            } else if (request.getShowDetails().equals(2)) {
                // In detail mode 2 the personnel text is split on spaces. The first token selects
                // the direction and the second token is a bundle key, so codes 0 to 5 need at
                // least two tokens. For example, "3 X" becomes the text for key X followed by the
                // localized mobile direction.
                String[] callDirection = trunk.getPersonnel().split(" ");
                switch (callDirection[0].trim()) {
                    case "0" -> detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue()));
                    case "1" -> detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
                    case "2" -> detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
                    case "3" -> detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue()));
                    case "4" -> detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()));
                    case "5" -> detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue()));
                    // Any other code marks the aggregated remainder row, labelled "Other (n)".
                    // Here n is the distinct count minus (row − 1), or minus 4 when row is null,
                    // so a distinct count of 12 with row 6 gives "Other (7)".
                    default -> detail.add(bundle.getString("Other") + " (" + (trunk.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")");
                }
            } else if (StringUtils.hasLength(trunk.getPersonnel())) {
                detail.add(trunk.getPersonnel());
            } else {
                detail.add("-");
            }
            // Detail cells follow the same 20-metric order as the summary row, using the per-row
            // values instead of the overall ones.
            detail.add(trunk.getCallCount().toString());
            detail.add(trunk.getLegCount().toString());
            detail.add(trunk.getAnsweredCount().toString());
            detail.add((Formatter.formatFloatingPointPercentage(Double.toString(trunk.getAnsweredRatio().doubleValue() * 100.0), request.getDigitsAfterFloatPoint())).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgAnsweredDuration().longValue()), request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getUnansweredCount().toString());
            detail.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getUnansweredRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
            detail.add(trunk.getUserMissedCount().toString());
            detail.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getUserMissedRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgUnansweredDuration().longValue()), request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            detail.add(trunk.getShortDurationCount().toString());
            detail.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getShortDurationRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
            detail.add(trunk.getBusyCount().toString());
            detail.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getBusyRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
            detail.add(trunk.getFaultCount().toString());
            detail.add((Formatter.formatFloatingPointPercentage((Double.toString(trunk.getFaultRatio().doubleValue() * 100.0)), request.getDigitsAfterFloatPoint())).concat("%"));
            detail.add(Objects.nonNull(trunk.getDuration()) ? DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getDuration().toString()), request.getDurationType(),
                    request.getDigitsAfterFloatPoint()) : "0");
            detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(trunk.getAvgDuration().longValue()), request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            detail.add(Objects.nonNull(trunk.getCost()) ? Formatter.formatFloatingPoint(Float.toString(trunk.getCost().floatValue()), request.getDigitsAfterFloatPoint()) : "0");
            detail.add((Formatter.formatFloatingPoint(Double.toString(trunk.getAvgCost().floatValue()), request.getDigitsAfterFloatPoint())));
            // An empty last cell keeps detail rows the same width as summary rows, whose last cell
            // is the chart link.
            detail.add("");
            // When the trunk name changes, the previous trunk's group is closed before the current
            // row is stored: its pending "Other" row is appended last and the group is pushed to
            // rowDetail. The current row then starts a fresh group.
            if (!previousTrunkName.equals("") && !trunk.getTrunkName().equals(previousTrunkName)) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
                detailList = new ArrayList<>();
            }
            // The "Other" label is built again with the same formula to recognize the remainder
            // row. It is held in others instead of being added at once, and a second match within
            // one trunk replaces the first.
            if (detail.get(0).equals(bundle.getString("Other") + " (" + (trunk.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")")) {
                others = new ArrayList<>(detail);
            } else {
                detailList.add(detail);
            }
            previousTrunkName = trunk.getTrunkName();

            // The last row closes the final group the same way, since no later name change would
            // do it. An empty row list never enters the loop and leaves rowDetail empty.
            if (trunkList.size() == count) {
                if (!CollectionUtils.isEmpty(others)) {
                    detailList.add(others);
                    others = new ArrayList<>();
                }
                rowDetail.add(detailList);
            }

        }
        // The redirect action opens the trunk details report for the clicked row. Its column comes
        // from the saved order for this report, falling back to 0.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("report-trunk-group-details-trunk");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-direction", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);
        // The chart action exists only for directions 1 and 2, targeting the outgoing or incoming
        // company dashboard; direction 0 gets none, matching its blanked chart column 21.
        if (request.getDirection().equals(1) || request.getDirection().equals(2)) {
            actionChart.setAction("redirect-chart");
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "report-trunk-group-details-direction", 21));
            if (request.getDirection().intValue() == 1) {
                actionChart.setTarget("dashboard-outgoing-company");
            } else {
                actionChart.setTarget("dashboard-incoming-company");
            }
            actionChart.setValues(actionValues);
            actions.add(actionChart);
        }

        response.setData(data);
        response.setActions(actions);
        response.setHeaders(headers);
        // One fixed column on each side keeps the trunk name and the chart link column in place.
        response.setFixedColumnsLeft(1);
        response.setFixedColumnsRight(1);
        response.setReportTitle(bundle.getString("Trunk_group_details_direction"));
        response.setReportId("report-trunk-group-details-direction");
        response.setVisibility(visibility);
        // The " | " suffix on the start date lets the client show start and end as a single range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        // The condition holds when row is null or not zero, so only row 0 leaves out the detail
        // groups; when attached, they are copied into a new list.
        if ((Objects.nonNull(request.getRow()) && request.getRow().intValue() != 0) || Objects.isNull(request.getRow())) {
            response.setRowDetail(new ArrayList<>(rowDetail));
        }
        return response;
    }

    /**
     * Maps column index to export cell format in the same order as the summary row. Index 0 (name)
     * and index 21 (chart link) get no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Duration columns depend on the duration type: 2 exports as float, 3 as seconds shown as
        // HH:MM:SS, and any other value or null as integer. The same rule is repeated for columns
        // 10, 17 and 18.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Column 10 is the average unanswered duration.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        }

        excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
        excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Fault count and fault ratio follow the same integer and percentage pattern as the
        // earlier count and ratio pairs.
        excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());

        // Columns 17 and 18 are total duration and average duration.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
        }
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
        }
        // Cost and average cost are always exported as float, whatever the duration type.
        excelFormat.put(19, ExportCellFormatEnums.FLOAT.getValue());
        excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * This is the only constructor, so the container injects all five collaborators through it.
     */
    public PortGroupsDetailsDirectionService(final HeaderUtility headerUtility,
            final IReportOptionsService reportOptionsService,
            final IPermissionsRepository permissionsRepository,
            final IPortGroupsDetailsDirectionRepository portGroupsDetailsDirectionRepository,
            final PortGroupsReportUtility portGroupsReportUtility) {
        this.headerUtility = headerUtility;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.portGroupsDetailsDirectionRepository = portGroupsDetailsDirectionRepository;
        this.portGroupsReportUtility = portGroupsReportUtility;
    }
}
