/*
 * Builds the call transfer details grid for the user in the current request context. It checks two
 * read permissions and calls the call-table update for the request's direction and date range
 * before reading the transfer rows. Each row becomes a list of cells, plus a map holding its
 * pbx_call_id that backs a redirect action. The first row seen for a pbx_call_id shows the caller
 * or callee and the call totals, and later rows for that id leave those cells blank.
 * getExcelColumnFormat gives the export cell formats for the same column indexes.
 */
package com.evberex.communicationsuite.services.reports.grid.transfer;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.IUpdateCallTablesRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferDetailsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.transfer.ICallTransferDetailsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class CallTransferDetailsService implements ICallTransferDetailsService {

    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private ICallTransferDetailsRepository callTransferRepository;
    private IUpdateCallTablesRepository updateCallTablesRepository;

    @Override
    public ReportResponse getCallTransfer(CallTransferReportRequest request) {
        // Holds every pbx_call_id seen so far in this request. visited() both reads and appends to
        // it, so it lives for exactly one report build.
        ArrayList<String> entities = new ArrayList<>();
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A length of 0 means no limit. It must be set before setLengthWithTopParameter, which
        // then adjusts the length using the request's top value.
        if(request.getLength() == 0){
            request.setLength(Integer.MAX_VALUE);
        }
        ReportHelper.setLengthWithTopParameter(request);
        // Both permission values go to maskNumber for every phone cell in the loop below.
        Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.call.transfer.details");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        // Runs before the repository read, with the same direction and date range the query uses.
        updateCallTablesRepository.updateCallTablesForCallTransfer(request.getDirection(), request.getDateEnd(), request.getDateStart());

        List<CallTransferEntity> callTransferEntities = callTransferRepository.getCallTransfer(request);

        // This writes index 1 of a per-request copy of the shared static header list, so the
        // label applies to this request only.
        ArrayList<String> headerNames = new ArrayList<>(Constants.Headers.TRANSFER_PERSON_DETAILS_HEADER_NAMES);
        // Direction 1 labels column 1 "Callee", and every other direction value, null included
        // when unboxed, would take the else branch or fail on unboxing.
        if(request.getDirection() == 1){
            headerNames.set(1,"Callee");
        }else{
            headerNames.set(1,"Caller");
        }
        ArrayList<String> headers = headerUtility.prepareHeaderNames(headerNames, bundle, request.getDurationType());
        // The prepared headers are passed through the company default step. Their count then
        // drives the visibility check below.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-call-transfer-details");

        ArrayList<Map<String, String>> actionValues = new ArrayList<>();
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ReportResponse response = new ReportResponse();
        // The lambda cannot reassign a local variable, so a mutable holder carries the row count
        // out of forEach.
        AtomicInteger rowCount = new AtomicInteger();

        callTransferEntities.forEach(callTransferEntity -> {
            ArrayList<String> entity = new ArrayList<>();
            Map<String, String> values = new HashMap<>();

            // Must run once per row and before the cells are built, because it also records the
            // id. For ids A, A, B it returns false, true, false, so the second A row gets blanks
            // in cells 1 to 4.
            boolean visited = visited(callTransferEntity.getPbxCallId(),entities);
            entity.add(callTransferEntity.getLegOrder().toString());
            // The number is stripped to letters, digits and underscores only to test whether it
            // parses. For example, "+1 (555) 123" becomes "1555123", which parses, so the
            // unstripped text is masked. Text that does not parse is shown as is.
            entity.add(visited ? "" : NumberUtils.isParsable(callTransferEntity.getTelNo().toString().replaceAll("[^a-zA-Z0-9_]", "")) ? phoneNumberFormat.maskNumber(callTransferEntity.getTelNo().toString(), readF, phoneBookPermission) : callTransferEntity.getTelNo().toString());
            entity.add(visited ? "" : DateTimeUtility.setDurationOfReports(callTransferEntity.getTotalDuration(),request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(visited ? "" : DateTimeUtility.setDurationOfReports(callTransferEntity.getTotalLegDuration(),request.getDurationType(), request.getDigitsAfterFloatPoint()));
            entity.add(visited ? "" :callTransferEntity.getLegCount().toString());
            entity.add(callTransferEntity.getUserDiagram());
            entity.add(callTransferEntity.getExtension());
            entity.add(callTransferEntity.getSiteName());
            entity.add(callTransferEntity.getDepartmentName());
            entity.add(callTransferEntity.getStartDate());
            // Cell layout by index is 0 leg order, 1 number, 2 total duration, 3 total leg
            // duration, 4 leg count, 5 user diagram, 6 extension, 7 site, 8 department, 9 start
            // date and 10 leg duration. The export and datetime formats rely on these positions.
            entity.add(DateTimeUtility.setDurationOfReports(callTransferEntity.getDuration(),request.getDurationType(), request.getDigitsAfterFloatPoint()));
            // Overwritten on every row, so the last entity's row count wins. An empty result
            // leaves it at 0.
            rowCount.set(callTransferEntity.getRowCount());
            data.add(entity);
            // One map per row, kept in the same order as data, so the action value at index i
            // belongs to row i.
            values.put("pbx_call_id", callTransferEntity.getPbxCallId());
            actionValues.add(values);
        });

        routeDetail.setValues(actionValues);
        routeDetail.setAction("redirect-transfer");
        routeDetail.setTarget("call-list-report-person");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "report-call-transfer-details", 1));
        actions.add(routeDetail);

        JSONObject columnVisibility;
        // If the stored visibility cannot be read, or its entry count differs from the header
        // count, the default visibility for that many columns is used instead.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-call-transfer-details");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        // A header of "-" is always hidden. Every other column reads the JSON key matching its
        // index, such as "0" or "1".
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        ColumnFormat regularDatetime = new ColumnFormat();
        // Index 9 is the start date cell added in the loop.
        regularDatetime.setColumn(9);
        regularDatetime.setFormat("datetime");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(regularDatetime);

        // The totals come from the repository's row count, adjusted by the request's top value.
        // The same number is used for both filtered and total records.
        Long count = ReportHelper.delegateSizeOfReports(rowCount.longValue(), request.getTop());

        response.setReportTitle(bundle.getString("Call_Transfer_Report_Details"));
        response.setHeaders(headers);
        response.setData(data);
        response.setActions(actions);
        response.setRecordsFiltered(count);
        response.setRecordsTotal(count);
        response.setFixedColumnsLeft(2);
        response.setDraw(0);
        response.setVisibility(visibility);
        // The start date ends with " | " so that it reads as a range when shown before the end
        // date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        response.setReportId("report-call-transfer-details");
        response.setFormatColumns(columns);

        return response;
    }

    /**
     * Column 9 is always a date-time. Duration columns 2, 3 and 10 become floats for duration type
     * 2 and hh:mm:ss from seconds for type 3. Any other type, or no type, makes them integers.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(9, ExportCellFormatEnums.DATE_TIME.getValue());
        if (Objects.nonNull(request.getDurationType())){
            if (request.getDurationType().equals(2)) {
            /*Fractional Minutes*/
                excelFormat.put(2, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
                excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(2, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else {
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
        }
        return excelFormat;
    }

    /**
     * Does a linear search of entities and appends the id when it is absent. Returns true only if
     * the id was already present, so the first call for any id returns false. The empty-list
     * branch gives the same result as the loop would.
     */
    public Boolean visited(String entity, ArrayList<String> entities) {
        boolean found = false;
        if (entities.isEmpty()) {
            entities.add(entity);
            return false;
        } else {
            for (String string : entities) {
                if (entity.equals(string)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                entities.add(entity);
            }
        }
        return found;
    }

    /**
     * All six collaborators are supplied through the constructor.
     */
    public CallTransferDetailsService(final HeaderUtility headerUtility, final PhoneNumberFormat phoneNumberFormat, final IReportOptionsService reportOptionsService, final IPermissionsRepository permissionsRepository, final ICallTransferDetailsRepository callTransferRepository, final IUpdateCallTablesRepository updateCallTablesRepository) {
        this.headerUtility = headerUtility;
        this.phoneNumberFormat = phoneNumberFormat;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.callTransferRepository = callTransferRepository;
        this.updateCallTablesRepository = updateCallTablesRepository;
    }
}
