/*
 * Builds one page of the transferred-call report for the current user, and the per-column cell
 * formats used when that report is exported. getCallTransferForPerson reads the user from the
 * request context, refreshes the call tables and queries the transfer rows. It turns each row into
 * display strings, pairs each row with its call id for a redirect action, and works out headers,
 * column visibility and an optional warning. When the report is shown on screen to a user with
 * graphs enabled, it adds two pie charts built by the private helpers. The service holds no state
 * beyond its injected collaborators.
 */
package com.evberex.communicationsuite.services.reports.grid.transfer;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferCallPieChartEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferOrganizationPieChartEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.IUpdateCallTablesRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.transfer.ICallTransferService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The CallTransferService Class builds the transferred call report
 */
@Service
@AllArgsConstructor
public class CallTransferService implements ICallTransferService {
    /**
     * The six collaborators are set through the Lombok-generated all-args constructor, which
     * Spring uses for injection, so concurrent requests share only these.
     */
    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private ICallTransferRepository callTransferRepository;
    private IUpdateCallTablesRepository updateCallTablesRepository;

    /**
     * getCallTransferForPerson method is for get Call Transfer report for Person
     *
     * @param request  object holding necessary parameters to get query result
     * @param isExport boolean value that tells the result for if export or not
     * @return response object
     */
    @Override
    public ReportResponse getCallTransferForPerson(CallTransferReportRequest request, boolean isExport) {
        // The user's locale picks the message bundle and is also used to format the start and end
        // dates at the end.
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A zero length means no page limit, so it is widened to Integer.MAX_VALUE before the top
        // parameter is applied below.
        if (request.getLength() == 0)
            request.setLength(Integer.MAX_VALUE);

        ReportHelper.setLengthWithTopParameter(request);

        // Both permission values are fetched once per request and passed to maskNumber for every
        // row.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
                "report.call.transfer.list");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");

        // This uses the request's direction and date range and runs before the report query, so
        // the query sees the updated tables; it must stay ahead of that call.
        updateCallTablesRepository.updateCallTablesForCallTransfer(request.getDirection(),request.getDateEnd(),request.getDateStart());

        List<CallTransferEntity> callTransferEntities = callTransferRepository.getCallTransferForPerson(request);

        // Changes a per-request copy of the shared header list before headers are prepared.
        // Index 1 is the phone number column, labelled Callee for direction 1 and Caller for any
        // other direction.
        ArrayList<String> headerNames = new ArrayList<>(Constants.Headers.TRANSFER_PERSON_HEADER_NAMES);
        if (request.getDirection() == 1)
            headerNames.set(1, "Callee");
        else
            headerNames.set(1, "Caller");

        // Header labels depend on the duration type as well as the localised names.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(headerNames,
                resourceBundle, request.getDurationType());

        // The company-default step may leave "-" entries, and those columns are always hidden by
        // the visibility loop below.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),
                "report-call-transfer-list");

        ArrayList<Map<String, String>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse response = new ReportResponse();
        // An AtomicInteger is used because the lambda cannot assign a local variable; each
        // entity's row count overwrites it, so the value from the last row feeds the total count.
        AtomicInteger rowCount = new AtomicInteger();

        callTransferEntities.forEach(callTransferEntity -> {
            ArrayList<String> entity = new ArrayList<>();
            Map<String, String> values = new HashMap<>();
            // The numeric direction is turned into a message key through the CALLDIRECTION map and
            // then localised.
            entity.add(resourceBundle.getString(Constants.DirectionNames.CALLDIRECTION.get(callTransferEntity.getDirection())));

            // Every character other than letters, digits and underscore is stripped before the
            // parse check, so "+1 (23) 45" becomes "12345", passes, and is masked by permission; a
            // value such as "Reception" fails and is shown unchanged.
            entity.add(NumberUtils.isParsable(callTransferEntity.getTelNo().toString().replaceAll("[^a-zA-Z0-9_]", "")) ?
                    this.phoneNumberFormat.maskNumber(
                            callTransferEntity.getTelNo().toString(),
                            readF,
                            phoneBookPermission) : callTransferEntity.getTelNo().toString());
            // Row columns are direction, number, leg count, start, end, duration and user diagram;
            // the datetime formats and getExcelColumnFormat rely on this order.
            entity.add(callTransferEntity.getLegCount().toString());
            entity.add(callTransferEntity.getStartDate());
            entity.add(callTransferEntity.getEndDate());
            // Duration text follows the request's duration type and number of decimal digits.
            entity.add(DateTimeUtility.setDurationOfReports(
                    callTransferEntity.getDuration(),
                    request.getDurationType(),
                    request.getDigitsAfterFloatPoint()));
            entity.add(callTransferEntity.getUserDiagram());
            rowCount.set(callTransferEntity.getRowCount());
            data.add(entity);

            // One value map is added per row, in the same order as data, so the redirect action
            // can find the pbx_call_id for a row by its index.
            values.put("pbx_call_id", callTransferEntity.getPbxCallId());
            actionValues.add(values);
        });

        routeDetail.setValues(actionValues);
        // A single action covers all rows; its column comes from the user's report options for
        // this report id.
        routeDetail.setAction("redirect-transfer");
        routeDetail.setTarget("call-list-report-person");
        routeDetail.setColumn(this.reportOptionsService.getOrderColumn(user,
                "report-call-transfer-list", 1));
        actions.add(routeDetail);
        // check warning
        if (this.checkParameters(request)) {
            // The warning is only text in the response; the data is still returned.
            response.setWarning(resourceBundle.getString("transfer_call_warning"));
        }
        JSONObject columnVisibility;
        // Stored visibility is used only when its entry count equals the header count. A mismatch,
        // such as 6 stored flags for 7 headers, is thrown into the catch, as is any lookup
        // failure, and default visibility sized to the headers is used instead.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(),
                    "report-call-transfer-list");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }

        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }

        ArrayList<Boolean> visibility = new ArrayList<>();

        // Stored flags are read by the string key of the index ("0", "1", …), and "-" headers are
        // hidden whatever the stored value.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }
        // Columns 3 and 4 are the start and end dates of each row.
        ColumnFormat regularDatetime = new ColumnFormat();
        regularDatetime.setColumn(3);
        regularDatetime.setFormat("datetime");

        ColumnFormat regularDatetime2 = new ColumnFormat();
        regularDatetime2.setColumn(4);
        regularDatetime2.setFormat("datetime");

        ArrayList<ColumnFormat> columns = new ArrayList<>();

        columns.add(regularDatetime);
        columns.add(regularDatetime2);

        // The one count is used for both recordsFiltered and recordsTotal.
        Long count = ReportHelper.delegateSizeOfReports(rowCount.longValue(), request.getTop());
        Map<String, Object> charts = new HashMap<>();
        // The two chart queries run only for on-screen requests from users whose showGraph is
        // exactly 1; a null value skips them.
        if (!isExport) {
            if (Objects.nonNull(user.getShowGraph()) && user.getShowGraph() == 1) {

                List<TransferCallPieChartEntity> transferCallPieChartEntities = callTransferRepository.getCallTransferPieChart(request);
                List<TransferOrganizationPieChartEntity> transferOrganizationPieChartEntities = callTransferRepository.getTransferOrganizationPieChart(request);

                ArrayList<Object> pieChartList = new ArrayList<>();
                pieChartList.add(getPieChartTransferCount(resourceBundle, transferCallPieChartEntities));
                pieChartList.add(getPieChartOrganization(resourceBundle, transferOrganizationPieChartEntities));

                charts.put("pieChart", pieChartList);
            }
        }

        // The chart is an empty list when there are no rows or no charts; otherwise "pieChart"
        // holds the transfer-count chart followed by the organization chart.
        response.setChart((CollectionUtils.isEmpty(data) || charts.isEmpty()) ? new ArrayList<>() : charts);
        response.setReportTitle(resourceBundle.getString("Incoming_Call_List_Pbx_Call_Id"));
        response.setHeaders(headers);
        response.setData(data);
        response.setActions(actions);
        response.setRecordsFiltered(count);
        response.setRecordsTotal(count);
        response.setFixedColumnsRight(1);
        response.setFixedColumnsLeft(1);
        response.setDraw(0);
        response.setVisibility(visibility);
        // The " | " suffix lets the start and end dates be shown side by side as a range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(),
                new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        response.setReportId("report-call-transfer-list");
        response.setFormatColumns(columns);
        return response;
    }

    /**
     * getPieChartTransferCount method builds the transfer count pie chart data;
     * beyond six entries, the sixth and later ones are summed up as "Other"
     *
     * @param resourceBundle For support multilanguage
     * @param e              List Entity
     * @return response object
     */
    private Map<String, Object> getPieChartTransferCount(ResourceBundle resourceBundle, List<TransferCallPieChartEntity> e) {

        // The label is stored in the chart as the StringBuilder itself, not as a String.
        StringBuilder name;
        ArrayList<Object> transferCountPie = new ArrayList<>();
        int otherTotal = 0;
        for (TransferCallPieChartEntity chartEntity : e) {
            name = new StringBuilder();

            // Grouping starts only when there are more than six entries, and then index 5 onward
            // is summed, leaving at most six slices. For example, eight entries give five named
            // slices plus "Other" holding the sum of entries 6 to 8. Exactly six entries are all
            // shown.
            if (e.size() > 6 && e.indexOf(chartEntity) >= 5) {
                otherTotal += chartEntity.getCountLegCount();
                continue;
            }
            // A leg count of 1 is labelled as a single call; any other count n becomes "n "
            // followed by the localised transfer label, e.g. "3 Transfers".
            name.append(chartEntity.getLegCount().equals(1) ? resourceBundle.getString("Single_Call") :
                    chartEntity.getLegCount().toString() + " " + resourceBundle.getString("Transfer_Counts"));
            transferCountPie.add(new ArrayList<>(Arrays.asList(name, chartEntity.getCountLegCount())));
        }
        // "Other" is added only when its sum is positive, so an all-zero tail adds no slice.
        if (otherTotal > 0)
            transferCountPie.add(new ArrayList<>(Arrays.asList(resourceBundle.getString("Other"), otherTotal)));
        // The result is a one-entry map from "data_chart" to the list of [label, count] pairs.
        return Stream.of(new AbstractMap.SimpleEntry<>("data_chart", transferCountPie))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * getPieChartOrganization method builds the organization call count pie chart data
     *
     * @param resourceBundle for support multilanguage
     * @param e              list of entities
     * @return response pieChart
     */
    private Map<String, Object> getPieChartOrganization(ResourceBundle resourceBundle, List<TransferOrganizationPieChartEntity> e) {

        ArrayList<Object> transferOrganizationPie = new ArrayList<>();
        // Only the first entity is read, and categories with zero calls are left out; an empty or
        // null list yields an empty data_chart.
        if (!CollectionUtils.isEmpty(e)) {
            if (e.get(0).getSingleCallCount() > 0)
                transferOrganizationPie.add(new ArrayList<>(Arrays.asList(resourceBundle.getString("Single_Call"), e.get(0).getSingleCallCount())));
            if (e.get(0).getInDepartmentCallCount() > 0)
                transferOrganizationPie.add(new ArrayList<>(Arrays.asList(resourceBundle.getString("In_site_call"), e.get(0).getInDepartmentCallCount())));
            if (e.get(0).getInterSiteCallCount() > 0)
                transferOrganizationPie.add(new ArrayList<>(Arrays.asList(resourceBundle.getString("Inter_site_call"), e.get(0).getInterSiteCallCount())));
        }
        return Stream.of(new AbstractMap.SimpleEntry<>("data_chart", transferOrganizationPie))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns true when internal calls are shown together with any of the
     * direction, port group, port, country or city filters, so a warning is sent
     */
    protected boolean checkParameters(CallTransferReportRequest callTransferRequest) {
        // Each filter only has to be non-null to count, so an empty list still triggers the
        // warning when internal calls are shown.
        return callTransferRequest.isShowInternalCalls() &&
                (Objects.nonNull(callTransferRequest.getCallDirection()) || Objects.nonNull(callTransferRequest.getPortGroups()) ||
                        Objects.nonNull(callTransferRequest.getPorts()) || Objects.nonNull(callTransferRequest.getCountries())
                        || Objects.nonNull(callTransferRequest.getCities()));
    }

    /**
     * This method is for the export formats of the leg count, date time and duration columns
     *
     * @param request callListReportRequest
     * @return list of column and his format
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        // Keys are row column indexes: 2 is the leg count, 3 and 4 are the start and end dates,
        // and 5 is the duration.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.DATE_TIME.getValue());
        excelFormat.put(4, ExportCellFormatEnums.DATE_TIME.getValue());

        if (Objects.nonNull(request.getDurationType())) {

            // Duration type 2 exports as a float and 3 exports seconds as hh:mm:ss. Any other
            // value, including null, falls back to integer.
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
        return excelFormat;
    }
}
