/*
 * Builds the table-style ReportResponse for the department contact summary report.
 * getDepartmentContacts loads the call list from the repository. Each entity becomes a six-column
 * string row plus a matching phone-number entry. The method then resolves localized header names
 * and a per-column visibility flag. It also attaches a modal action on column 0 and daily date
 * formats for columns 2 and 4. Temporary tables are deleted after the rows have been read and
 * before the response is assembled.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class DepartmentSummaryContactReportService implements IDepartmentSummaryContactReportService {
    /**
     * Collaborators are injected once through the constructor.
     */
    private IDepartmentSummaryContactReportRepository departmentContactReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private ContactReportUtil contactReportUtil;

    @Override
    public ReportResponse getDepartmentContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Runs before the repository query, so the query reads the request after this helper has
        // handled its top and length values.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = departmentContactReportRepository.getCallList(reportInput);
        List<DepartmentContactReportEntity> callList= (List<DepartmentContactReportEntity>) result.get("list");

        // The count is computed once and used for both recordsTotal and recordsFiltered.
        Long count= ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()),reportInput.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DEPARTMENT_CONTACT_HEADER_NAMES,
                bundle, reportInput.getDurationType());

        // The report id passed here must match the id used for the visibility lookup and on the
        // response, since all three refer to the same saved report settings.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),
                "report-contact-summary-department-list");

        // One entry is added per row, in row order, so entry i belongs to data row i. Callers that
        // are not phone numbers get a null placeholder to keep that alignment.
        ArrayList<Object> phoneNumbers = new ArrayList<>();

        JSONObject columnVisibility;
        ArrayList<Boolean> visibility = new ArrayList<>();

        // Row cells are in this order: caller (0), callee (1), last call time (2), status (3),
        // callback time (4), callback person (5). The action column and format columns below refer
        // to these indexes.
        for(DepartmentContactReportEntity call:callList){
            ArrayList<String> entity=new ArrayList<>();
            Map<Object, Object> phoneNumber = new HashMap<>();

            entity.add(call.getCaller());

            // Only callers starting with "+" count as phone numbers for the directory modal. A
            // null caller would throw NullPointerException here.
            if (call.getCaller().startsWith("+")) {
                phoneNumber.put("phone_number", call.getCaller());
            }

            entity.add(call.getCallee());
            entity.add(call.getLastDatetime());
            entity.add(contactReportUtil.getStatusString(bundle, call.getCallStatus()));

            // A missing callback time is shown as "-" rather than left empty.
            entity.add(call.getCallbackTime() == null ? "-" : call.getCallbackTime());

            entity.add(call.getCallbackPerson());

            if(phoneNumber.containsKey("phone_number")) {
                phoneNumbers.add(phoneNumber);
            }else{
                phoneNumbers.add(null);
            }

            data.add(entity);
        }

        // Saved visibility is used only when it has exactly one entry per header. A size mismatch,
        // or any exception from the lookup, falls back to default visibility sized to the header
        // count.
        try{
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-summary-department-list");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Visibility entries are read by string index ("0", "1", ...). A header named "-" is
        // always hidden. For example, headers [A, -, B] give [saved "0", false, saved "2"].
        for(int i = 0; i< headers.size(); i++){
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i+"").toString()));
        }

        // Clicking column 0 opens the directory modal. Values supplies the per-row phone-number
        // entry, or null where the caller has none.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);

        // Columns 2 and 4 hold the last call time and the callback time, and both are formatted as
        // "daily".
        ColumnFormat lastCallTime = new ColumnFormat();
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("daily");

        ColumnFormat callBackTime = new ColumnFormat();
        callBackTime.setColumn(4);
        callBackTime.setFormat("daily");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        // Temporary tables are dropped here, after the call list and count have been read from the
        // result map.
        departmentContactReportRepository.deleteTempTables();

        // Only the first 10 characters of each date are kept, and the start carries " / " so that
        // start and end join into a range. A date shorter than 10 characters throws
        // StringIndexOutOfBoundsException.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0, 10) + " / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0, 10));
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        // Draw is always 0 and is not taken from the request.
        reportResponse.setDraw(0);
        reportResponse.setReportId("report-contact-summary-department-list");
        reportResponse.setReportTitle(bundle.getString("Summary_department_contact_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setData(data);
        reportResponse.setActions(actions);
        reportResponse.setFormatColumns(columns);

        return reportResponse;
    }

    /**
     * Spring injects the four collaborators through this constructor, since it is the class's only
     * one.
     */
    public DepartmentSummaryContactReportService(final IDepartmentSummaryContactReportRepository departmentContactReportRepository,
                                                 final IReportOptionsService reportOptionsService,
                                                 final HeaderUtility headerUtility,
                                                 final ContactReportUtil contactReportUtil) {
        this.departmentContactReportRepository = departmentContactReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.contactReportUtil = contactReportUtil;
    }
}
