/*
 * Builds the table-style summary company contact report as a ReportResponse. The repository's list
 * becomes six string columns per row, and its count becomes the record totals. Headers come from a
 * constant name list closed with company defaults, and stored column visibility is used only when
 * it fits those headers. A list of phone numbers parallel to the rows feeds a modal action on
 * column 0. Two date columns are marked with a daily format, and the repository's temporary tables
 * are deleted after the rows are mapped.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.CompanyContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportService;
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
public class CompanySummaryContactReportService implements ICompanySummaryContactReportService {

    private ICompanySummaryContactReportRepository companySummaryContactReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private ContactReportUtil contactReportUtil;

    @Override
    public ReportResponse getCompanyContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // The length is set from top before the query, so the repository receives the adjusted
        // request.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, Object> result = companySummaryContactReportRepository.getCallList(reportInput);
        List<CompanyContactReportEntity> callList = (List<CompanyContactReportEntity>) result.get("list");
        // The count is parsed from "count" through toString. A missing value throws
        // NullPointerException, and non-numeric text throws NumberFormatException.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()),reportInput.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COMPANY_CONTACT_HEADER_NAMES, bundle,reportInput.getDurationType());
        // The headers are completed with the company default for this report id. Any header equal
        // to "-" is hidden below.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),"report-contact-summary-company-list");

        // This holds one entry per row in row order: the map {"phone_number": caller}, or null.
        // The column-0 action matches entries to rows by index.
        ArrayList<Object> phoneNumbers = new ArrayList<>();

        for (CompanyContactReportEntity call : callList) {
            ArrayList<String> entity = new ArrayList<>();
            Map<Object, Object> phoneNumber = new HashMap<>();
            entity.add(call.getCaller());
            // The caller must be non-null. An empty caller gets no entry.
            if(call.getCaller().startsWith("+")){
                phoneNumber.put("phone_number",call.getCaller());
            }
            // Each row's columns follow the header order: caller, callee, last call time, status,
            // callback time and callback person. The format indexes 2 and 4 below depend on this
            // order.
            entity.add(call.getCallee());
            entity.add(call.getLastDatetime());
            entity.add(contactReportUtil.getStatusString(bundle, call.getCallStatus()));
            // A null callback time is shown as "-".
            entity.add(call.getCallbackTime() == null ? "-" : call.getCallbackTime());
            entity.add(call.getCallbackPerson());
            // A null is added when the caller has no "+" prefix, so the list stays aligned with
            // the rows.
            if(phoneNumber.containsKey("phone_number")) {
                phoneNumbers.add(phoneNumber);
            } else {
                phoneNumbers.add(null);
            }
            data.add(entity);
        }


        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility = null;
        // Saved visibility must have exactly one key per header. A mismatch, or any exception such
        // as a null lookup result, falls back to defaults sized to the headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-summary-company-list");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Each column's visibility is read by its index as a string key ("0", "1", and so on).
        // Only the text "true", in any case, parses as true, and a "-" header is always hidden.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // The directory modal opens from column 0, with the per-row phone numbers as its values.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);

        // Column 2 (last call time) and column 4 (callback time) use the "daily" format.
        ColumnFormat  lastCallTime=new ColumnFormat();
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("daily");

        ColumnFormat callBackTime=new ColumnFormat();
        callBackTime.setColumn(4);
        callBackTime.setFormat("daily");

        ArrayList<ColumnFormat> columns=new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        // This is called after the repository result has been read and turned into rows.
        companySummaryContactReportRepository.deleteTempTables();
        // Both date strings are cut to their first ten characters, so each must be at least ten
        // long. The start carries a " / " suffix so the two read as a range.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0,10)+" / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0,10));
        // The total and the filtered count are the same value, and draw is fixed at 0.
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        // This id must match the one used for the header defaults and the visibility lookup.
        reportResponse.setReportId("report-contact-summary-company-list");
        reportResponse.setReportTitle(bundle.getString("Summary_company_contact_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setData(data);
        reportResponse.setActions(actions);
        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }

    public CompanySummaryContactReportService(final ICompanySummaryContactReportRepository companySummaryContactReportRepository, final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility, final ContactReportUtil contactReportUtil) {
        this.companySummaryContactReportRepository = companySummaryContactReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.contactReportUtil = contactReportUtil;
    }
}
