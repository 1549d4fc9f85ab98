/*
 * Builds the table-style detailed site contact report as a ReportResponse of string rows. The
 * repository result supplies the rows and the count. Headers come from a constant name list
 * adjusted by company defaults, and per-user column visibility falls back to defaults when it does
 * not fit the headers. Alongside the rows, a parallel list of phone numbers drives a modal action
 * on the first column. Two columns are marked as datetimes. The repository's temporary tables are
 * deleted once the result has been consumed.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportService;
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

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class SiteDetailedContactReportService implements ISiteDetailedContactReportService {

    private ISiteDetailedContactReportRepository siteDetailedContactReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private ContactReportUtil contactReportUtil;

    @Override
    public ReportResponse getSiteContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // The request is adjusted before the query, so the repository sees the length derived from
        // top.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, Object> result = siteDetailedContactReportRepository.getCallList(reportInput);
        List<DepartmentContactReportEntity> callList = (List<DepartmentContactReportEntity>) result.get("list");
        // The count is parsed from "count" by way of toString. A missing value throws
        // NullPointerException, and a non-numeric one throws NumberFormatException.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(result.get("count").toString()),reportInput.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.SITE_DETAIL_CONTACT_HEADER_NAMES, bundle,reportInput.getDurationType());
        // The headers are finished with the company default for this report id. Any header left as
        // "-" is forced hidden further down.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),"report-contact-details-site-list");

        // This list holds one entry per data row, so index i matches row i. The entry is a map
        // {"phone_number": caller} or null, and the column-0 action reads it by that position.
        ArrayList<Object> phoneNumbers = new ArrayList<>();

        for (DepartmentContactReportEntity call : callList) {
            ArrayList<String> entity = new ArrayList<>();
            Map<Object, Object> phoneNumber = new HashMap<>();
            entity.add(call.getCaller());
            // The caller must be non-null. An empty caller gets no entry.
            if(call.getCaller().startsWith("+"))
                phoneNumber.put("phone_number",call.getCaller());
            // Each row's columns follow the header order: caller, callee, last call time, status,
            // total, unsuccessful, callback time, callback duration and callback person. The
            // format indexes 2 and 6 below depend on this order.
            entity.add(call.getCallee());
            entity.add(call.getLastDatetime());
            entity.add(contactReportUtil.getStatusString(bundle, call.getCallStatus()));
            // toString is called on total and unsuccessful, so both must be non-null.
            entity.add(call.getTotal().toString());
            entity.add(call.getUnsuccess().toString());
            // A null callback time is shown as "-".
            entity.add(call.getCallbackTime() == null ? "-" : call.getCallbackTime());
            // The duration is trimmed first. A "-" counts as 0, and any other value must parse as
            // a long, so " 120 " becomes 120 while text throws NumberFormatException. A null
            // duration throws NullPointerException. The number is then formatted by the request's
            // duration type and digits.
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf("-".equals(call.getCallbackDuration().trim()) ? 0 : Long.valueOf(call.getCallbackDuration().trim())),
                    reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()));
            entity.add(call.getCallbackPerson());
            // A null is added for rows without a "+" caller, so the list stays aligned with the
            // rows.
            if(phoneNumber.containsKey("phone_number"))
                phoneNumbers.add(phoneNumber);
            else
                phoneNumbers.add(null);
            data.add(entity);
        }

        // The action opens the directory modal from column 0, using the per-row phone numbers as
        // its values.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);

        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility = null;
        // The stored visibility is used only when its key count equals the header count. Any
        // exception, including a null result from the lookup, falls back to default visibility
        // sized to the headers.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-details-site-list");
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Visibility keys are the column indexes written as strings: "0", "1" and so on.
        // Boolean.parseBoolean yields true only for the text "true" in any case, and a "-" header
        // is hidden whatever is stored for it.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        // Column 2 (last call time) and column 6 (callback time) are marked as datetime.
        ColumnFormat  lastCallTime=new ColumnFormat();
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("datetime");

        ColumnFormat callBackTime=new ColumnFormat();
        callBackTime.setColumn(6);
        callBackTime.setFormat("datetime");

        ArrayList<ColumnFormat> columns=new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        // This is called only after the repository result has been read and mapped into rows.
        siteDetailedContactReportRepository.deleteTempTables();
        // substring(0,10) keeps the first ten characters, so both date strings must be at least
        // that long. The start carries a " / " suffix so the two read as a range.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0,10)+" / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0,10));
        // The total and the filtered count are the same value, and draw is fixed at 0.
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        // This id must match the one used for the header defaults and the visibility lookup above.
        reportResponse.setReportId("report-contact-details-site-list");
        reportResponse.setReportTitle(bundle.getString("Detailed_site_contact_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setData(data);
        reportResponse.setActions(actions);
        reportResponse.setFormatColumns(columns);
        return reportResponse;
    }

    public SiteDetailedContactReportService(final ISiteDetailedContactReportRepository siteDetailedContactReportRepository, final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility, final ContactReportUtil contactReportUtil) {
        this.siteDetailedContactReportRepository = siteDetailedContactReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.contactReportUtil = contactReportUtil;
    }
}
