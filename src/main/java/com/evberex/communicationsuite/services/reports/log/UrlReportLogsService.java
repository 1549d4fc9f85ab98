/*
 * Builds the URL access-log report as a ReportResponse of string rows, with localized headers,
 * per-column visibility, grand totals and a redirect action for each row. getReportLogs reads the
 * current user from ContextManager, prepares headers and visibility, and runs a count query for
 * totals and record counts. Unless the requested length is 0, it then loads the rows and fills
 * data, actions and the display fields. The report id "reporting-url-logs" ties headers,
 * visibility and the order column to the same stored options.
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IUrlReportLogsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IUrlReportLogsService;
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
public class UrlReportLogsService implements IUrlReportLogsService {

    private IUrlReportLogsRepository urlReportLogsRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    /**
     * Returns only totals and record counts when length is 0; otherwise data rows and actionValues
     * are built in the same order, one entry per repository row.
     */
    @Override
    public ReportResponse getReportLogs(ReportLogsReportRequest params) {

        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        final ReportResponse response = new ReportResponse();
        final List<ArrayList<String>> data = new ArrayList<>();
        final ArrayList<Map<String, Object>> actionValues = new ArrayList<>();

        final ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ReportHelper.setLengthWithTopParameter(params);

        // Headers are localized from REPORT_LOGS_URL_HEADERS, then adjusted with the company
        // default for this report.
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.REPORT_LOGS_URL_HEADERS,
                bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "reporting-url-logs");
        ArrayList<Boolean> visibility = new ArrayList<>();

        JSONObject columnVisibility;
        // Stored visibility is used only when it has one entry per header; a size mismatch or any
        // exception from the lookup falls back to the default visibility for headers.size()
        // columns.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "reporting-url-logs");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            // A header of "-" is always hidden; other columns read the visibility object by string
            // index, e.g. key "2" for the third header.
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        final ReportLogs count = urlReportLogsRepository.getCount(params);
        // recordsTotal and recordsFiltered both get the count after
        // ReportHelper.delegateSizeOfReports combines it with the request's top.
        final Long counts = ReportHelper.delegateSizeOfReports(Long.valueOf(count.getRCount().toString()), params.getTop());

        // Totals order is label, user, operation, min, max and average, matching the row columns
        // built below.
        final ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), count.getUserSum().toString(), count.getOperationSum().toString(), count.getMinDurationSum().toString(), count.getMaxDurationSum().toString(), count.getAvgDurationSum().toString()));

        response.setRecordsTotal(counts);
        response.setRecordsFiltered(counts);
        response.setGrandTotals(grandTotals);

        // Length 0 returns before the row query, so data, headers, actions, title and visibility
        // are left unset.
        if (params.getLength() == 0) {
            return response;
        }

        final List<ReportLogs> reportLogs = urlReportLogsRepository.getLogList(params, bundle);

        for(ReportLogs logs : reportLogs) {

            final ArrayList<String> entity = new ArrayList<>();
            entity.add(logs.getUrl());
            entity.add(logs.getUserCount().toString());
            entity.add(logs.getOperationCount().toString());
            entity.add(logs.getMinDuration().toString());
            entity.add(logs.getMaxDuration().toString());
            entity.add(logs.getAvgDuration().toString());

            // Each row's action carries its url as a one-element list under "url"; its index in
            // actionValues matches the row's index in data.
            final Map<String, Object> action = new HashMap<>();

            final ArrayList<Object> valueUrlArray = new ArrayList<>();
            valueUrlArray.add(logs.getUrl());

            action.put("url", valueUrlArray);
            actionValues.add(action);

            data.add(entity);
        }
        // One redirect action to "reporting-person-logs" covers all rows; its column comes from
        // getOrderColumn for this report id with argument 0.
        final ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("reporting-person-logs");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-url-logs", 0));
        routeDetail.setValues(actionValues);

        actions.add(routeDetail);

        response.setReportTitle(bundle.getString("Page_Access_Log_Report_Url"));
        response.setData(data);
        response.setHeaders(headers);
        response.setActions(actions);
        response.setReportId("reporting-url-logs");

        // Keeps the first column, the url, fixed on the left.
        response.setFixedColumnsLeft(1);
        response.setNumberOfDigitsAfterFloatPoint(params.getDigitsAfterFloatPoint());
        // The start date ends with " | " so it reads as a range when shown before the end date.
        response.setStartDate(ReportHelper.getLocalizedDateTime(params.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(params.getDateEnd(), new Locale(user.getLocale())));
        response.setVisibility(visibility);

        return response;
    }

    /**
     * Dependencies are supplied through this constructor and held in the fields above.
     */
    public UrlReportLogsService(final IUrlReportLogsRepository urlReportLogsRepository,
                                final IReportOptionsService reportOptionsService,
                                final HeaderUtility headerUtility) {
        this.urlReportLogsRepository = urlReportLogsRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
    }
}
