/*
 * Builds the site contact summary grid report for one user. Each repository row becomes caller,
 * callee, last time, status, callback time and callback person. A list aligned with the rows holds
 * directory entries for callers starting with '+'. Visibility falls back to defaults as in the
 * person report. The repository's temp tables are deleted after all rows are built and before the
 * response is filled.
 */
package com.evberex.communicationsuite.services.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.SiteContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportService;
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

/**
 * Spring service whose repository, options service and utilities are set once by the constructor.
 */
@Service
public class SiteSummaryContactReportService implements ISiteSummaryContactReportService {
    private ISiteSummaryContactReportRepository siteSummaryContactReportRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;
    private ContactReportUtil contactReportUtil;

    @Override
    public ReportResponse getSiteContacts(CallListReportRequest reportInput, User user) {
        ReportResponse reportResponse = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();

        // Runs before getCallList on the same request object, so what it sets on reportInput
        // applies to the query.
        ReportHelper.setLengthWithTopParameter(reportInput);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", (new Locale(user.getLocale())));

        // The map holds rows under "list" and the count under "count"; the count is parsed from
        // its string form and combined with top.
        Map<String, Object> r = this.siteSummaryContactReportRepository.getCallList(reportInput);
        List<SiteContactReportEntity> callList = (List<SiteContactReportEntity>) r.get("list");
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(r.get("count").toString()),
                        reportInput.getTop());

        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.SITE_CONTACT_HEADER_NAMES,
                bundle,
                reportInput.getDurationType());
        // Headers are localized and then closed with the company default for this report id; their
        // size is checked against the saved visibility.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "report-contact-summary-site-list");
        ArrayList<Object> phoneNumbers = new ArrayList<>();
        // Each pass adds exactly one element to data and one to phoneNumbers, keeping them
        // index-aligned for the directory action.
        for(SiteContactReportEntity call: callList) {
            ArrayList<String> entity = new ArrayList<>();
            Map<Object, Object> phoneNumber = new HashMap<>();
            entity.add(call.getCaller());
            // Only callers starting with '+' get a directory entry. The caller is used unformatted
            // and never masked. An empty caller gets no entry.
            if(call.getCaller().startsWith("+")){
                phoneNumber.put("phone_number", call.getCaller());
            }
            entity.add(call.getCallee());
            entity.add(call.getLastDatetime());
            entity.add(contactReportUtil.getStatusString(bundle, call.getCallStatus()));
            // A null callback time is shown as "-".
            entity.add(call.getCallbackTime() == null ? "-" : call.getCallbackTime());
            // The callback person is a sixth column here rather than a tooltip.
            entity.add(call.getCallbackPerson());
            // Rows without a directory entry add null to keep the alignment.
            if (phoneNumber.containsKey("phone_number"))
                phoneNumbers.add(phoneNumber);
            else
                phoneNumbers.add(null);
            data.add(entity);
        }

        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        // Saved visibility is used only if its key count equals the header count; a mismatch or
        // any fetch failure falls back to defaults of that size.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "report-contact-summary-site-list");
            if(columnVisibility.length()!= headers.size()){
                throw new Exception();
            }
        }catch (Exception e){
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }
        // Headers equal to "-" are always hidden; other columns parse the value under key "0",
        // "1", …, so only "true" (ignoring case) shows them.
        for(int i =0; i< headers.size(); i++){
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
        }

        // A single action on column 0 opens the directory modal with phoneNumbers.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("show-modal");
        routeDetail.setTarget("report-directory-modal");
        routeDetail.setColumn(0);
        routeDetail.setValues(phoneNumbers);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);

        // Columns 2 and 4 hold the last time and callback time, both formatted "daily".
        ColumnFormat lastCallTime = new ColumnFormat();
        lastCallTime.setColumn(2);
        lastCallTime.setFormat("daily");

        ColumnFormat callBackTime = new ColumnFormat();
        callBackTime.setColumn(4);
        callBackTime.setFormat("daily");

        ArrayList<ColumnFormat> columns = new ArrayList<>();
        columns.add(lastCallTime);
        columns.add(callBackTime);

        // Runs only after callList has been fully read into rows; if any earlier step throws, this
        // call is skipped.
        this.siteSummaryContactReportRepository.deleteTempTables();

        // Both dates need at least 10 characters or substring throws; " / " joins start and end
        // into a range.
        reportResponse.setStartDate(reportInput.getDateStart().substring(0, 10) + " / ");
        reportResponse.setEndDate(reportInput.getDateEnd().substring(0, 10));
        reportResponse.setRecordsTotal(count);
        reportResponse.setRecordsFiltered(count);
        reportResponse.setDraw(0);
        reportResponse.setReportId("report-contact-summary-site-list");
        reportResponse.setReportTitle(bundle.getString("Summary_site_contact_report"));
        reportResponse.setHeaders(headers);
        reportResponse.setVisibility(visibility);
        reportResponse.setData(data);
        reportResponse.setActions(actions);
        reportResponse.setFormatColumns(columns);

        return reportResponse;
    }

    public SiteSummaryContactReportService(final ISiteSummaryContactReportRepository siteSummaryContactReportRepository,
                                           final IReportOptionsService reportOptionsService,
                                           final HeaderUtility headerUtility,
                                           final ContactReportUtil contactReportUtil){
        this.siteSummaryContactReportRepository = siteSummaryContactReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
        this.contactReportUtil = contactReportUtil;
    }
}
