/*
 * Builds the table-style company access-log response for the "reporting-company-logs" report. It
 * prepares localized headers narrowed by company defaults and per-column visibility, then computes
 * grand totals from a count query. When length is 0 it returns only these totals and record
 * counts. Otherwise it builds one row per log entry with a derived "other" count. Alongside the
 * rows it collects action values that feed a single redirect action to "reporting-site-logs".
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ICompanyReportLogsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.ICompanyReportLogsService;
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

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CompanyReportLogsService implements ICompanyReportLogsService {

    private ICompanyReportLogsRepository companyReportLogsRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;


    @Override
    public ReportResponse getReportLogs(ReportLogsReportRequest request) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportResponse response = new ReportResponse();
        List<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, Map<String,String>>> actionValues = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(
                Constants.Headers.REPORT_LOGS_COMPANY_HEADERS,
                bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),"reporting-company-logs");

        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        // Saved visibility is used only when it has one entry per header; a mismatch throws so
        // that it and any lookup failure fall back to the default visibility.
        try{
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "reporting-company-logs");
            if(columnVisibility.length() != headers.size())
                throw new Exception();
        } catch(Exception e){
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Headers equal to "-" are always hidden; the others read visibility by string index keys
        // "0", "1" and so on.
        for(int i = 0; i< headers.size(); i++){
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(""+i).toString()));
        }

        ReportLogs count = companyReportLogsRepository.getCount(request);

        // The raw record count is passed through delegateSizeOfReports with the request's top
        // value and serves as both the total and the filtered count.
        Long counts = ReportHelper.delegateSizeOfReports(Long.valueOf(count.getRCount().toString()), request.getTop());

        // Same rule as per row: other is totalInrowSum minus the seven category sums when
        // positive. For example, 100 against 90 gives other 10. Otherwise the total is raised to
        // the subtotal and other is 0.
        Long subTotalSum = count.getLoginSum()+count.getReportSum()+count.getExportSum()
                +count.getSettingsSum()+count.getUpdateSum()+count.getInsertSum()
                +count.getDeleteSum();
        long otherSum = 0;

        if(count.getTotalInrowSum()-subTotalSum>0)
            otherSum = count.getTotalInrowSum()-subTotalSum;
        else
            count.setTotalInrowSum(count.getTotalInrowSum() + (subTotalSum-count.getTotalInrowSum()));

        // Eleven cells matching the header order, with the derived other sum placed before the
        // total.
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
                count.getTotalInrowSum().toString()
        ));

        response.setRecordsTotal(counts);
        response.setRecordsFiltered(counts);
        response.setGrandTotals(grandTotals);

        // A length of 0 returns totals and counts only, skipping the row query.
        if (request.getLength() == 0) return response;

        List<ReportLogs> reportLogs = companyReportLogsRepository.getLogList(request,bundle);

        // Each row gets eleven cells in grand-total order. It also gets an action entry at the
        // same index, mapping "company" to the entity name as text and the company id as value,
        // for the redirect.
        for( ReportLogs logs : reportLogs) {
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
            Long subTotal = logs.getLoginCount()+logs.getReportCount()+logs.getExportCount()
                    +logs.getSettingsCount()+logs.getUpdateCount()+logs.getInsertCount()
                    +logs.getDeleteCount();
            // Per-row other count: 20 in-row against a subtotal of 15 gives 5. A smaller in-row
            // count is raised to the subtotal with other 0.
            if(logs.getTotalInrowCount()-subTotal>0)
                otherCount = logs.getTotalInrowCount()-subTotal;
            else
                logs.setTotalInrowCount(logs.getTotalInrowCount() + (subTotal-logs.getTotalInrowCount()));
            entity.add(Long.toString(otherCount));
            entity.add(logs.getTotalInrowCount().toString());
            Map<String, Map<String, String>> action = new HashMap<>();
            Map<String, String> company = new HashMap<>();
            company.put("text", logs.getEntityName());
            company.put("value", logs.getCompanyId().toString());
            action.put("company", company);
            actionValues.add(action);

            data.add(entity);
        }

        // The single redirect action targets the site logs report; its column is resolved from the
        // user's order options with default 0.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("reporting-site-logs");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-company-logs", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        response.setReportTitle(bundle.getString("Page_Access_Log_Report_Company"));
        response.setData(data);
        response.setHeaders(headers);
        response.setActions(actions);
        response.setReportId("reporting-company-logs");
        // Keeps the first (name) column fixed on the left.
        response.setFixedColumnsLeft(1);
        response.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date ends with " | " so that it reads as a range joined to the end date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        response.setVisibility(visibility);

        return response;
    }
}
