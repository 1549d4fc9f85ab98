/*
 * Builds the table-style site access-log report with localized headers, per-column visibility,
 * record counts and grand totals from a single count query. It then adds one string row per site,
 * each with a redirect action to the department log report. Rows and their action values are
 * appended in the same loop, so index i of the data matches index i of the action values. A
 * request with length 0 returns only the counts and grand totals.
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ISiteReportLogsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.ISiteReportLogsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class SiteReportLogsService implements ISiteReportLogsService {
    private ISiteReportLogsRepository siteReportLogsRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    /**
     * Works out the totals and visibility before reading any rows, so even the length-0 early
     * return carries record counts and grand totals.
     */
    @Override
    public ReportResponse getReportLogs(ReportLogsReportRequest request) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportResponse response = new ReportResponse();
        List<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<String> headers = this.headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.REPORT_LOGS_SITE_HEADERS, bundle);
        // Applies the company default for the reporting-site-logs page to the localized header
        // names.
        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "reporting-site-logs");

        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        // A stored visibility map whose size does not match the headers is pushed into the catch
        // block on purpose, so it falls back to the defaults just as a failed lookup does.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(), "reporting-site-logs");
            if (columnVisibility.length() != headers.size()) throw new Exception();
        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); ++i) {
            // Header "-" is always hidden. Other columns read their flag under the string key of
            // their index, "0", "1" and so on.
            if (headers.get(i).equals("-")) visibility.add(false);
            else visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
        }

        ReportLogs count = this.siteReportLogsRepository.getCount(request);
        // The raw record count passes through delegateSizeOfReports together with the request's
        // top value; the result becomes both the total and the filtered count.
        Long counts = ReportHelper.delegateSizeOfReports(Long.valueOf(count.getRCount().toString()), request.getTop());

        Long subTotalSum = count.getLoginSum()+count.getReportSum()+count.getExportSum()+count.getSettingsSum()+count.getUpdateSum()+count.getInsertSum()+count.getDeleteSum();
        long otherSum = 0;

        // Same rule as for each row: Other covers any part of the total beyond the seven
        // categories. Totals 20 against a sum of 15 give Other 5, while totals 12 against 15 raise
        // the total to 15 and leave Other at 0.
        if((count.getTotalInrowSum() - subTotalSum) > 0){
            otherSum = count.getTotalInrowSum() - subTotalSum;

        }else{
            count.setTotalInrowSum(count.getTotalInrowSum()+(subTotalSum - count.getTotalInrowSum()));
        }

        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                count.getUserSum().toString(),
                count.getLoginSum().toString(),
                count.getReportSum().toString(),
                count.getExportSum().toString(),
                count.getSettingsSum().toString(),
                count.getUpdateSum().toString(),
                count.getInsertSum().toString(),
                count.getDeleteSum().toString(),
                Long.toString(otherSum),
                count.getTotalInrowSum().toString()));

        response.setRecordsTotal(counts);
        response.setRecordsFiltered(counts);
        response.setGrandTotals(grandTotals);

        // With length 0, the response has no title, headers, rows or actions, only counts and
        // grand totals.
        if(request.getLength() == 0) return response;

        List<ReportLogs> reportLogs = this.siteReportLogsRepository.getLogList(request, bundle);

        for (ReportLogs logs : reportLogs) {
            long otherCount = 0;
            ArrayList<String> entity = new ArrayList<>();
            entity.add(logs.getEntityName());

            entity.add(logs.getUserCount().toString());
            entity.add(logs.getLoginCount().toString());
            entity.add(logs.getReportCount().toString());
            entity.add(logs.getExportCount().toString());
            entity.add(logs.getSettingsCount().toString());
            entity.add(logs.getUpdateCount().toString());
            entity.add(logs.getInsertCount().toString());
            entity.add(logs.getDeleteCount().toString());

            // Each row gets the same adjustment as the grand totals: Other is the total minus the
            // category sum when positive, otherwise the total is raised to that sum.
            Long subTotal = (logs.getLoginCount()+logs.getReportCount()+logs.getExportCount()+logs.getSettingsCount()+logs.getUpdateCount()+logs.getInsertCount()+logs.getDeleteCount());

            if(logs.getTotalInrowCount() - subTotal > 0){
                otherCount = logs.getTotalInrowCount() - subTotal;
            }else{
                logs.setTotalInrowCount(logs.getTotalInrowCount()+(subTotal - logs.getTotalInrowCount()));
            }

            entity.add(Long.toString(otherCount));
            entity.add(logs.getTotalInrowCount().toString());
            // The site column's action value keeps the displayed name as text and the site id as
            // the redirect value.
            Map<String, Map<String, String>> action = new HashMap<>();
            Map<String, String> site = new HashMap<>();
            site.put("text", logs.getEntityName());
            site.put("value", logs.getSiteId().toString());
            action.put("site", site);
            actionValues.add(action);
            data.add(entity);
        }

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("reporting-department-logs");
        // The redirect column comes from the page's order-column option, using 0 as the last
        // argument.
        routeDetail.setColumn(this.reportOptionsService.getOrderColumn(user, "reporting-site-logs", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        response.setReportTitle(bundle.getString("Page_Access_Log_Report_Site"));
        response.setData(data);
        response.setHeaders(headers);
        response.setActions(actions);
        response.setReportId("reporting-site-logs");
        // One column stays frozen on the left, the site name column added first in every row.
        response.setFixedColumnsLeft(1);
        response.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The " | " suffix lets the client display the start and end dates joined as a range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        response.setVisibility(visibility);
        return response;
    }




    public SiteReportLogsService(final ISiteReportLogsRepository siteReportLogsRepository, final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility) {
        this.siteReportLogsRepository = siteReportLogsRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
    }
}
