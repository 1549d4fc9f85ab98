/*
 * Builds the department-level detailed contact report for the table-style front end. It fetches
 * one page of call rows and a total count from the repository, then turns each row into a list of
 * display strings in a fixed column order. It also builds per-column visibility, a modal action
 * for each row and datetime format hints. The action values list is filled in step with the data
 * rows, so entry i always belongs to row i. Headers, visibility and the ColumnFormat indexes must
 * all follow the same column order that the row-building loop uses.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class DepartmentDetailedContactReportService implements IDepartmentDetailedContactReportService {


    private IDepartmentDetailedContactReportRepository departmentDetailedContactReportRepository;

    private IReportOptionsService reportOptionsService;

    private HeaderUtility headerUtility;

    private ContactReportUtil contactReportUtil;

    @Override
    public ReportResponse getDepartmentContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Runs before the repository query so that any change it makes to the request is seen by
        // getCallList.
        ReportHelper.setLengthWithTopParameter(reportInput);
        // The locale-specific message bundle supplies the headers, the status labels and the
        // report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The repository returns a map whose "list" key holds the page of rows and whose "count"
        // key holds the total row count.
        Map<String,Object> result = departmentDetailedContactReportRepository.getCallList(reportInput);
        List<DepartmentContactReportEntity> callList  =(List<DepartmentContactReportEntity>) result.get("list");
        // The count is parsed from its string form, so any numeric type the repository stores
        // there works; it is then reconciled with the request's top value.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()), reportInput.getTop());
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.DEPARTMENT_DETAIL_CONTACT_HEADER_NAMES, bundle, reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),"report-contact-details-department-list");
        // Holds one entry per data row, either a phone_number map or null, so that the action
        // values stay index-aligned with the data.
        ArrayList<Object> phoneNumbers = new ArrayList<>();
        for (DepartmentContactReportEntity call : callList) {
            ArrayList<String> entity = new ArrayList<>();
            Map<Object, Object> phoneNumber = new HashMap<>();

            entity.add(call.getCaller());

            // Only callers beginning with "+" are treated as dialable numbers for the directory
            // modal.
            if (call.getCaller().startsWith("+")) {
                phoneNumber.put("phone_number", call.getCaller());
            }
            entity.add(call.getCallee());
            entity.add(call.getLastDatetime());
            entity.add(contactReportUtil.getStatusString(bundle,call.getCallStatus()));
            entity.add(call.getTotal().toString());
            entity.add(call.getUnsuccess().toString());
            entity.add(call.getCallbackTime()==null?"-":call.getCallbackTime());
            // A callback duration of "-" counts as 0; any other value is trimmed and parsed as a
            // long, so " 125 " becomes 125. Non-numeric text throws NumberFormatException.
            entity.add(DateTimeUtility.setDurationOfReports(
                    Long.valueOf("-".equals(call.getCallbackDuration().trim())? 0L:Long.valueOf(call.getCallbackDuration().trim())),
                    reportInput.getDurationType(),
                    reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getCallbackPerson());

            if (phoneNumber.containsKey("phone_number")) {
                phoneNumbers.add(phoneNumber);
            } else {
                // A null placeholder keeps row i's action slot at index i even when the row has no
                // dialable number.
                phoneNumbers.add(null);
            }

            data.add(entity);
        }

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        // Column 0 is the caller column, so the directory modal opens from the caller cell.
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);

        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // Stored visibility is used only when it has exactly one entry per header. A size
        // mismatch, or any exception from the lookup, falls back to defaults sized to the headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-details-department-list");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            // Columns whose header is "-" are always hidden, whatever the stored setting says.
            if (headers.get(i).equals("-")) {
                visibility.add(Boolean.valueOf(false));
            } else {
                // Visibility entries are keyed by the column index as a string ("0", "1", …).
                visibility.add(Boolean.valueOf(Boolean.parseBoolean(columnVisibility.get(i + "").toString())));
            }
        }

        ColumnFormat lastCallTime = new ColumnFormat();
        // Index 2 is the last call time and index 6 is the callback time in the row layout built
        // above.
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("datetime");

        ColumnFormat callBackTime = new ColumnFormat();
        callBackTime.setColumn(6);
        callBackTime.setFormat("datetime");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        // Runs only after the rows have been read and copied into the response data.
        departmentDetailedContactReportRepository.deleteTempTables();

        // Only the first ten characters of each boundary are kept. The start value is suffixed
        // with " / " so the two read as a range.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0, 10) + " / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0, 10));
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        reportResponse.setReportId("report-contact-details-department-list");
        reportResponse.setReportTitle(bundle.getString("Detailed_department_contact_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setData(data);
        reportResponse.setActions(actions);
        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }
}
