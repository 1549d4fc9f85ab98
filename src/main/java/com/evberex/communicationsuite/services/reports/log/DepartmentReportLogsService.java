/*
 * Builds the department access-log report in the tabular ReportResponse format: headers, column
 * visibility, grand totals, per-department rows, and a redirect action to the person-level report.
 * The repository is queried twice, first for counts and totals, then for the row list. The row
 * list is skipped when the requested length is 0, in which case only the totals and record counts
 * are returned. The same otherCount rule derives an "other" column for both the grand totals and
 * each row.
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IDepartmentReportLogsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IDepartmentReportLogsService;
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
public class DepartmentReportLogsService implements IDepartmentReportLogsService {

    private IDepartmentReportLogsRepository departmentReportLogsRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;


    @Override
    public ReportResponse getReportLogs(ReportLogsReportRequest request) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportResponse response = new ReportResponse();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ReportHelper.setLengthWithTopParameter(request);
        // We are preparing an header for required report using this method
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.REPORT_LOGS_DEPARTMENT_HEADERS, bundle);
        // Headers are refined using the company-default settings for the report id
        // "reporting-department-logs", which is also the id used below for visibility and
        // ordering.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "reporting-department-logs");


        // We are preparing visibility object to decide which columns will be shown in required report
        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "reporting-department-logs");
            // A saved visibility whose size differs from the header count is treated like a failed
            // lookup. Throwing here routes both cases into the default-visibility fallback.
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            // Headers equal to "-" are always hidden. Other columns read the saved flag under the
            // string key of their index, for example "0", "1" and so on.
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean((columnVisibility.get("" + i).toString())));
        }


        ReportLogs count = departmentReportLogsRepository.getCount(request);
        Long counts = ReportHelper.delegateSizeOfReports(Long.valueOf(count.getRCount().toString()), request.getTop());
        ArrayList<String> grandTotals;

        // The grand "other" value is the total minus the seven named sums, and is never negative.
        // When the named sums exceed the total, the total is raised to match them, so the last
        // grand-total cell is never below them.
        Long total =  count.getLoginSum() + count.getReportSum()
                + count.getExportSum() + count.getSettingsSum()
                + count.getUpdateSum() + count.getInsertSum() + count.getDeleteSum();
        long otherCount  = 0;

        if ((count.getTotalInrowSum() - total) > 0)
            otherCount = count.getTotalInrowSum() - total;

        else
            count.setTotalInrowSum(count.getTotalInrowSum() +  (total - count.getTotalInrowSum()));

        grandTotals =  new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), count.getUserSum().toString(), count.getLoginSum().toString(),
                count.getReportSum().toString(), count.getExportSum().toString(), count.getSettingsSum().toString(),
                count.getUpdateSum().toString(), count.getInsertSum().toString(), count.getDeleteSum().toString(),
                Long.toString(otherCount), count.getTotalInrowSum().toString()));

        response.setRecordsTotal(counts);
        response.setRecordsFiltered(counts);
        response.setGrandTotals(grandTotals);
        // With a requested length of 0, the response carries only record counts and grand totals.
        // Title, headers, data, actions and visibility are left unset.
        if (request.getLength() == 0)
            return response;


        List<ReportLogs> reportLogs = departmentReportLogsRepository.getLogList(request, bundle);

        for (ReportLogs logs : reportLogs) {
            long otherCount1  = 0;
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
            // Each row uses the same rule as the grand totals. For example, an in-row total of 9
            // with a subtotal of 7 gives other 2. A total of 5 with a subtotal of 7 gives other 0
            // and a total of 7.
            Long  subTotal = logs.getLoginCount() + logs.getReportCount() + logs.getExportCount()
                    + logs.getSettingsCount() + logs.getUpdateCount() + logs.getInsertCount() + logs.getDeleteCount();
            if ((logs.getTotalInrowCount() - subTotal) > 0)
                otherCount1 = logs.getTotalInrowCount() - subTotal;
            else
                logs.setTotalInrowCount(logs.getTotalInrowCount() +  (subTotal - logs.getTotalInrowCount()));

            entity.add(Long.toString(otherCount1));
            entity.add(logs.getTotalInrowCount().toString());

            /* Preparing redirect action values for each department row */
            Map<String,Map<String,String>> action=new HashMap<>();
            Map<String,String> department=new HashMap<>();
            department.put("text", logs.getEntityName());
            department.put("value",logs.getDepartmentId().toString());
            action.put("department",department);
            actionValues.add(action);
            data.add(entity);
        }
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("reporting-person-logs");
        // One redirect action covers all rows and targets the person-level logs report. Its column
        // comes from the report's order-column setting.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-department-logs", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        response.setReportTitle(bundle.getString("Page_Access_Log_Report_Department"));
        response.setData(data);
        response.setHeaders(headers);
        response.setActions(actions);
        response.setReportId("reporting-department-logs");
        // The first column, the department name, is kept fixed on the left.
        response.setFixedColumnsLeft(1);
        response.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date is given a " | " suffix, so the start and end dates display as one range.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");

        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        response.setVisibility(visibility);

        return response;
    }
}
