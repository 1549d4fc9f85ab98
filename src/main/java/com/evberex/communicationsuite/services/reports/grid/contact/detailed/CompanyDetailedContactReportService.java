/*
 * Produces the table-style detailed company contact report. It fetches rows and a count, builds
 * localized headers closed with company defaults, and turns each row into a list of strings in a
 * fixed column order. Alongside the rows it fills a parallel list of phone-number payloads that
 * drives a modal action on column 0. Column visibility comes from the user's saved options, with a
 * fallback to defaults. Columns 2 and 6 are marked as datetime, and temp tables are deleted once
 * the rows are built. The column indexes used for formats and actions depend on the order of the
 * entity.add calls.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportService;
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
public class CompanyDetailedContactReportService implements ICompanyDetailedContactReportService {
    private ICompanyDetailedContactReportRepository companyDetailedContactReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private ContactReportUtil contactReportUtil;

    @Override
    public ReportResponse getCompanyContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // The length is set from top before the repository call, which reads the same request.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> result = this.companyDetailedContactReportRepository.getCallList(reportInput);
        List<DepartmentContactReportEntity> callList = (List<DepartmentContactReportEntity>) result.get("list");
        // The raw count is parsed from its string form and combined with top; the same value later
        // fills both the total and the filtered record counts.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()),
                reportInput.getTop());
        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(
                Constants.Headers.COMPANY_DETAIL_CONTACT_HEADER_NAMES,
                bundle, reportInput.getDurationType());
        // The header list is replaced with the version closed with the company default for this
        // report id, and its size later fixes the expected visibility length.
        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-contact-details-company-list");
        // Holds one entry per row, either a map or null, so index i always lines up with row i of
        // data.
        ArrayList<Object> phoneNumbers = new ArrayList<>();
        for (DepartmentContactReportEntity call : callList) {
            ArrayList<String> entity = new ArrayList<>();
            Map<Object, Object> phoneNumber = new HashMap<>();
            entity.add(call.getCaller());
            // Only callers starting with '+' get a phone_number
            // entry for the directory action.
            if (call.getCaller().startsWith("+")) {
                phoneNumber.put("phone_number", call.getCaller());
            }
            entity.add(call.getCallee());
            entity.add(call.getLastDatetime());
            entity.add(this.contactReportUtil.getStatusString(bundle, call.getCallStatus()));
            // Counts are stored as strings; a null total or unsuccessful count throws.
            entity.add(call.getTotal().toString());
            entity.add(call.getUnsuccess().toString());
            // A missing callback time is shown as "-".
            entity.add(call.getCallbackTime() == null ?
                    "-" : call.getCallbackTime());
            entity.add(DateTimeUtility.setDurationOfReports(
                    "-".equals(call.getCallbackDuration().trim()) ? 0L : Long.valueOf(call.getCallbackDuration().trim()),
                    reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getCallbackPerson());
            if (phoneNumber.containsKey("phone_number")) {
                phoneNumbers.add(phoneNumber);
            } else {
                phoneNumbers.add(null);
            }
            data.add(entity);
        }
        // Clicking column 0 opens the directory modal, and the values list is read by row index.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);

        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;
        // The saved visibility is used only when its key count equals the header count. A
        // mismatch, such as 9 saved keys for 10 headers, is thrown so that it reaches the same
        // default fallback as a failed lookup.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-details-company-list");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }
        for (int i = 0; i < headers.size(); i++) {
            // A "-" header is always hidden whatever is saved; other columns are read by their
            // index as a string key, "0", "1" and so on.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Indexes 2 and 6 match the positions of last datetime and callback time in each row built
        // above.
        ColumnFormat lastCallTime = new ColumnFormat();
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("datetime");

        ColumnFormat callBackTime = new ColumnFormat();
        callBackTime.setColumn(6);
        callBackTime.setFormat("datetime");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);
        // This runs only after all rows have been read into memory.
        this.companyDetailedContactReportRepository.deleteTempTables();
        // Only the first ten characters of each bound are kept, and the start gets a " / " suffix
        // so the two fields read as a range; a shorter string throws.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0, 10) + " / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0, 10));
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        reportResponse.setReportId("report-contact-details-company-list");
        reportResponse.setReportTitle(bundle.getString("Detailed_company_contact_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setData(data);
        reportResponse.setActions(actions);
        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }

}
