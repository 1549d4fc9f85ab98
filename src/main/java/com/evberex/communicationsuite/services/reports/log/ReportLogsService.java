/*
 * Builds the paged all-logs report in the current user's locale. It first counts rows and totals,
 * then, when a page is requested, turns each log record into a row of display strings. Alongside
 * each row it builds entries for the user, URL, log type, HTTP status, parameters and response
 * action columns. Saved column visibility is used, with defaults when it is missing or mismatched.
 * Other methods return one log's parameters or response by id, resolve a URL's id info, and pass
 * inserts to the repository. The user and locale come from ContextManager, so each call needs a
 * context that holds a user.
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.StarlingReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ColumnFormat;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IReportLogsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class ReportLogsService implements IReportLogsService, LoggerSupport {

    /**
     * Set once by the constructor; the repository supplies counts, log rows, stored parameters and
     * responses, and handles inserts.
     */
    private IReportLogsRepository reportLogsRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    /**
     * Every row position here is fixed: 0 full name, 1 user name, 2 URL, 3 API type, 4 log date, 5
     * rights, 6 HTTP status, 7 duration, 8 response size, 9 URL parameters, 10 IP, 11 parameter
     * icon, 12 response icon. The totals, actions and format columns below all rely on these
     * indices.
     */
    @Override
    public ReportResponse getReportLogs(ReportLogsReportRequest reportLogsRequest) throws BadRequestException, UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        // The bundle must hold every key read below; ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        var data = new ArrayList<ArrayList<String>>();
        // These six lists get exactly one entry per log row, so index i of each matches row i of
        // data.
        var parameterValues = new ArrayList<Map<String, ArrayList<String>>>();
        var responseValues = new ArrayList<Map<String, ArrayList<String>>>();
        var fullNameValues = new ArrayList<Map<String, Object>>();
        var urlValues = new ArrayList<Map<String, Object>>();
        var typeValues = new ArrayList<Map<String, Object>>();
        var httpValues = new ArrayList<Map<String, Object>>();
        final ReportResponse result = new ReportResponse();

        // Runs before the length check and the repository calls, which all read this same request
        // object.
        ReportHelper.setLengthWithTopParameter(reportLogsRequest);

        DateRangeParams params = new DateRangeParams(
                reportLogsRequest.getDateType(), reportLogsRequest.getDateStart(), reportLogsRequest.getDateEnd(),
                reportLogsRequest.getDeltaParameter(), reportLogsRequest.getTimeUnit(),
                reportLogsRequest.getStartType(), reportLogsRequest.getEndType(),
                reportLogsRequest.getStartDelta(), reportLogsRequest.getEndDelta(),
                reportLogsRequest.getStartUnit(), reportLogsRequest.getEndUnit(),
                reportLogsRequest.getAlignStart(), reportLogsRequest.getExcludeLastPeriod(), false, false);

        // These dates feed only the start and end date shown on the result; the repository calls
        // work from the request itself.
        String startDate = ReportHelper.getStartAndEndDatesByDateTypes(params).getStartDate();
        String endDate = ReportHelper.getStartAndEndDatesByDateTypes(params).getEndDate();

        CountsOfReports count = reportLogsRepository.getCount(reportLogsRequest);
        Long counts = ReportHelper.delegateSizeOfReports(Long.valueOf(count.getRCount().toString()), reportLogsRequest.getTop());
        // Thirteen cells, one per row position: the label sits at 0, total duration at 7 and total
        // response size at 8. The duration total is the raw value, not passed through the duration
        // formatter used for rows.
        var grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", "", "", "", "", "", count.getTotalDuration().toString(), count.getResponseSize().toString(), "", "", "", ""));

        result.setRecordsTotal(counts);
        result.setRecordsFiltered(counts);
        result.setGrandTotals(grandTotals);

        // A zero-length request gets only the counts and grand totals, with no headers, data,
        // visibility or actions.
        if (reportLogsRequest.getLength() == 0) {
            return result;
        }

        List<ReportLogs> reportLogs = reportLogsRepository.getLogList(reportLogsRequest, bundle);
        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.REPORT_LOGS_ALL_HEADERS, bundle);
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "reporting-all-logs");

        for (ReportLogs logs : reportLogs) {

            var entity = new ArrayList<String>();
            entity.add(logs.getFullName());
            entity.add(logs.getUserName());

            entity.add(logs.getUrl());
            entity.add(logs.getApiType());
            entity.add(logs.getLogDate());
            String[] rights = logs.getRights().split("/");
            // Rights arrive as two numeric codes around a slash, e.g. "1/5" becomes the localized
            // User and Company_Manager names joined by " / ". An empty string gives an empty cell.
            // Any other non-empty value needs two integer parts, or the parse or index step
            // throws.
            entity.add(logs.getRights().equals("") ? "" : getPageProfileName(Integer.parseInt(rights[0].trim()), bundle) + " / "
                    + getPageProfileName(Integer.parseInt(rights[1].trim()), bundle));
            entity.add(logs.getHttpStatus());
            // Formatted with the request's duration type and decimal digits, so this cell's text
            // depends on request options.
            entity.add(DateTimeUtility.setDurationOfReports(logs.getDuration(), reportLogsRequest.getDurationType(), reportLogsRequest.getDigitsAfterFloatPoint()));
            entity.add(logs.getResponseSize().toString());
            entity.add(logs.getUrlParameters());
            entity.add(logs.getIpAddress());

            Map<String, ArrayList<String>> value = new HashMap<>();
            // The text "empty" marks a log without parameters. It gets a null action entry and a
            // blank cell. Null is still added so the list stays aligned with the rows.
            if (logs.getParameter().equals("empty")) {
                value = null;
                entity.add("");
            } else {
                // The id list is what the parameters modal receives; the cell itself is only an
                // icon link.
                value.put("id", new ArrayList<>(Collections.singletonList(logs.getId().toString())));
                entity.add("<a href=\"#\"><i class='fas fa-list-ul'></i></a>");
            }
            parameterValues.add(value);

            value = new HashMap<>();
            // Same "empty" rule as parameters, but the response is compared through toString.
            if (logs.getResponse().toString().equals("empty")) {
                value = null;
                entity.add("");
            } else {
                value.put("id", new ArrayList<>(Collections.singletonList(logs.getId().toString())));
                entity.add("<a href=\"#\"><i class='fas fa-reply'></i></a>");
            }

            responseValues.add(value);

            // Shape is {"user": {"text": full name, "value": user id}}, used by the redirect
            // action on the full-name column.
            Map<String, Object> userInfo = new HashMap<>();
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("text", logs.getFullName());
            userMap.put("value", logs.getUserId().toString());
            userInfo.put("user", userMap);

            Map<String, Object> valueUrl = new HashMap<>();
            ArrayList<Object> valueUrlArray = new ArrayList<>();
            valueUrlArray.add(logs.getUrl());
            valueUrl.put("url", valueUrlArray);

            Map<String, Object> valueType = new HashMap<>();
            ArrayList<Object> logTypeArray = new ArrayList<>();
            // The API type cell holds a localized label; the action carries the numeric code
            // recovered from it by getReportLogType.
            logTypeArray.add(getReportLogType(logs.getApiType(), bundle));
            valueType.put("log_type", logTypeArray);

            Map<String, Object> valueStatus = new HashMap<>();
            ArrayList<String> status = new ArrayList<>();
            status.add(logs.getHttpStatus());
            valueStatus.put("http_status", status);

            fullNameValues.add(userInfo);
            urlValues.add(valueUrl);
            typeValues.add(valueType);
            httpValues.add(valueStatus);

            data.add(entity);
        }

        var visibility = new ArrayList<Boolean>();
        JSONObject columnVisibility;
        // A saved visibility whose key count differs from the header count is treated like a
        // failure. The catch covers that and any lookup error, replacing it with default
        // visibility for the current header count.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "reporting-all-logs");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        for (int i = 0; i < headers.size(); i++) {
            // A "-" header is always hidden. Other columns read the saved value under the string
            // key of their index ("0", "1", ...). Boolean.parseBoolean gives false for anything
            // but "true".
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
            }
        }

        var actions = new ArrayList<ActionRouteDetail>();
        ActionRouteDetail firstNameRouteDetail = new ActionRouteDetail();
        firstNameRouteDetail.setValues(fullNameValues);
        // The number passed is the column's base row position (0 full name, 2 URL, 3 type, 6 HTTP
        // status, 11 parameters, 12 response). getOrderColumn receives it together with the user
        // and the report id.
        firstNameRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-all-logs", 0));
        firstNameRouteDetail.setAction("redirect");
        firstNameRouteDetail.setTarget("reporting-all-logs");
        actions.add(firstNameRouteDetail);

        ActionRouteDetail urlRouteDetail = new ActionRouteDetail();
        urlRouteDetail.setValues(urlValues);
        urlRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-all-logs", 2));
        urlRouteDetail.setAction("redirect");
        urlRouteDetail.setTarget("reporting-all-logs");
        actions.add(urlRouteDetail);

        ActionRouteDetail typeRouteDetail = new ActionRouteDetail();
        typeRouteDetail.setValues(typeValues);
        typeRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-all-logs", 3));
        typeRouteDetail.setAction("redirect");
        typeRouteDetail.setTarget("reporting-all-logs");
        actions.add(typeRouteDetail);

        ActionRouteDetail httpStatusRouteDetail = new ActionRouteDetail();
        httpStatusRouteDetail.setValues(httpValues);
        httpStatusRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-all-logs", 6));
        httpStatusRouteDetail.setAction("redirect");
        httpStatusRouteDetail.setTarget("reporting-all-logs");
        actions.add(httpStatusRouteDetail);

        ActionRouteDetail parameterRouteDetail = new ActionRouteDetail();
        parameterRouteDetail.setValues(parameterValues);
        parameterRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-all-logs", 11));
        // Unlike the redirect actions above, the parameter and response columns open modals; their
        // payloads are the id lists built per row, or null where nothing is stored.
        parameterRouteDetail.setAction("show-modal");
        parameterRouteDetail.setTarget("parameters-modal");
        actions.add(parameterRouteDetail);

        ActionRouteDetail responseRouteDetail = new ActionRouteDetail();
        responseRouteDetail.setValues(responseValues);
        responseRouteDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-all-logs", 12));
        responseRouteDetail.setAction("show-modal");
        responseRouteDetail.setTarget("responses-modal");
        actions.add(responseRouteDetail);

        var columns = new ArrayList<ColumnFormat>();
        ColumnFormat daily = new ColumnFormat();
        // Column 4 is the log date in the base row order.
        daily.setColumn(4);
        daily.setFormat("daily");
        columns.add(daily);

        result.setReportTitle(bundle.getString("Page_Access_Log_Report_All"));
        result.setEndDate(ReportHelper.formatYYYYMMDDToDDMMYYYY(endDate));
        result.setHeaders(headers);
        result.setData(data);
        result.setVisibility(visibility);
        // In the base column order, the two right-fixed columns are the parameter and response
        // icon columns, and the left one is the full name.
        result.setFixedColumnsRight(2);
        result.setFixedColumnsLeft(1);
        result.setReportId("reporting-all-logs");
        result.setActions(actions);
        // The trailing " / " is there so the start and end dates read as one range when shown
        // together.
        result.setStartDate(ReportHelper.formatYYYYMMDDToDDMMYYYY(startDate) + " / ");
        result.setFormatColumns(columns);


        return result;
    }

    @Override
    public Map<String, Object> getParameters(String reportId) {

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        Map<String, Object> parameters = new HashMap<>();

        try {
            String param;
            param = reportLogsRepository.getPageParameters(Integer.parseInt(reportId));
            param = ReportHelper.filterParameters(param);
            JSONObject jsonParam = new JSONObject(param);
            ReportHelper.parameterCleanup(bundle, jsonParam);
            param = jsonParam.toString();

            if (Objects.isNull(param) || param.equals("{}")) {
                parameters.put("parameters", null);
            } else {
                parameters.put("parameters", param);
            }

            return parameters;
        } catch (Exception e) {
            parameters.put("parameters", null);
            return parameters;
        }
    }

    @Override
    public JSONObject getResponse(String reportId) {
        JSONObject result = new JSONObject();
        String responseStr = reportLogsRepository.getResponse(Integer.parseInt(reportId));

        try {
            JSONObject response = new JSONObject(responseStr);
            result.put("response", response);
        } catch (JSONException e) {
            result.put("response", responseStr);
        }
        return result;
    }

    /**
     * Maps rights codes 1 to 6 to localized role names; any other code, including 0 or negatives,
     * shows as Unauthorized.
     */
    private String getPageProfileName(int rights, ResourceBundle resourceBundle){
        switch (rights) {
            case 1:
                return resourceBundle.getString("User");
            case 2:
                return resourceBundle.getString("Department_Chef");
            case 3:
                return resourceBundle.getString("Site_Manager");
            case 4:
                return resourceBundle.getString("Department_Manager");
            case 5:
                return resourceBundle.getString("Company_Manager");
            case 6:
                return resourceBundle.getString("System_Manager");
            default:
                return resourceBundle.getString("Unauthorized");
        }
    }

    @Override
    public boolean insertPageLog(ReportLogs reportLogs){
        return reportLogsRepository.insertPageLog(reportLogs);
    }

    @Override
    public boolean insertStarlingLogs(List<StarlingReportLogs> starlingReportLogs){
        return reportLogsRepository.insertStarlingLogs(starlingReportLogs);
    }

    @Override
    public String getUrlIdInfo(Map<String, String> pathParams, String url){
        String id;
        if (url.contains("settings.profiles")){
            id = pathParams.get("profileId");
        }else if (url.contains("settings.personnel")){
            id = pathParams.get("userId");
        }else {
            id = pathParams.get("id");
        }
        String urlInfo = reportLogsRepository.getUrlIdInfo(id, url);
        // A non-blank result gets a " / " prefix so callers can append it to other text; null or
        // blank results are returned unchanged.
        if (!Objects.isNull(urlInfo) && !urlInfo.isBlank()){
            return " / " + urlInfo;
        }else{
            return urlInfo;
        }
    }

    /**
     * Reverses the localized API type label into codes 1 to 9, or -1 when no label matches. It
     * compares against the same bundle that getLogList received, so the labels only match when
     * both use one locale.
     */
    private Integer getReportLogType(String logTypeString, ResourceBundle bundle){
        if (logTypeString.equals(bundle.getString("Report"))){
            return 1;
        }else if (logTypeString.equals(bundle.getString("Export"))){
            return 2;
        }else if (logTypeString.equals(bundle.getString("Settings"))){
            return 3;
        }else if (logTypeString.equals(bundle.getString("insert"))){
            return 4;
        }else if (logTypeString.equals(bundle.getString("delete"))){
            return 5;
        }else if (logTypeString.equals(bundle.getString("update"))){
            return 6;
        }else if (logTypeString.equals(bundle.getString("Login"))){
            return 7;
        }else if (logTypeString.equals(bundle.getString("Mobile"))){
            return 8;
        }else if (logTypeString.equals(bundle.getString("Other"))){
            return 9;
        }else{
            return -1;
        }
    }


    /**
     * The only constructor, so Spring injects the three collaborators through it.
     */
    public ReportLogsService(final IReportLogsRepository reportLogsRepository,
                             final IReportOptionsService reportOptionsService,
                             final HeaderUtility headerUtility) {
        this.reportLogsRepository = reportLogsRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
    }

}
