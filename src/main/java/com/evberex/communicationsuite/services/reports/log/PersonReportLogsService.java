/*
 * Builds the older table-style person access log report as a ReportResponse of string rows.
 * getReportLogs first resolves headers and column visibility for the "reporting-person-logs" id.
 * It then reads a count row for totals and the record count, and stops there when the requested
 * length is 0. Otherwise it reads one row per person, formats names with rearrangeName, and
 * records redirect actions to "reporting-all-logs" for the person and user name columns. All state
 * is local to the call, apart from three collaborators set in the constructor.
 */
package com.evberex.communicationsuite.services.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IPersonReportLogsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IPersonReportLogsService;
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
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class PersonReportLogsService implements IPersonReportLogsService {

    private IPersonReportLogsRepository personReportLogsRepository;
    private IReportOptionsService reportOptionsService;
    private HeaderUtility headerUtility;

    @SuppressWarnings("unchecked")
    @Override
    public ReportResponse getReportLogs(ReportLogsReportRequest request) {
        User user = ContextManager.get().getUser();
        // The user's locale picks the messages bundle for header names, the total label and the
        // report title.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ReportResponse response = new ReportResponse();
        List<ArrayList<String>> data = new ArrayList<>();

        ArrayList<Map<String, Map<String, String>>> actionValues = new ArrayList<>();
        ArrayList<Map<String, Object>> actionValuesUsername = new ArrayList<>();
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        ReportHelper.setLengthWithTopParameter(request);

        ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.REPORT_LOGS_PERSON_HEADERS, bundle);
        // Headers start from the fixed person-log header keys and are then adjusted with the
        // company default for this user and report id.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "reporting-person-logs");
        ArrayList<Boolean> visibility = new ArrayList<>();
        JSONObject columnVisibility;

        // Stored visibility is used only when it has one entry per header. A length mismatch is
        // turned into an exception so the same catch falls back to default visibility, which also
        // covers lookup failures.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "reporting-person-logs");
            if (columnVisibility.length() == headers.size()) {
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Placeholder headers "-" are always hidden; other columns read the stored flag keyed by
        // the column index as a string, such as "0" or "1".
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        ReportLogs count = personReportLogsRepository.getCount(request);
        // The record count from the count row is passed through delegateSizeOfReports together
        // with the request's top value.
        Long counts = ReportHelper.delegateSizeOfReports(Long.valueOf(count.getRCount().toString()), request.getTop());
        // Grand other sum is the total minus the seven known sums when positive. Example: sums of
        // 90 with total 100 give other 10; with total 80, other is 0 and the total is raised to
        // 90.
        Long subTotalSum = count.getLoginSum() + count.getReportSum() + count.getExportSum() + count.getSettingsSum() + count.getUpdateSum() + count.getInsertSum() + count.getDeleteSum();
        long otherSum = 0;
        if ((count.getTotalInrowSum() - subTotalSum) > 0) {
            otherSum = count.getTotalInrowSum() - subTotalSum;
        } else
            count.setTotalInrowSum(count.getTotalInrowSum() + (subTotalSum - count.getTotalInrowSum()));

        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "", count.getLoginSum().toString(), count.getReportSum().toString(), count.getExportSum().toString(),
                count.getSettingsSum().toString(), count.getUpdateSum().toString(), count.getInsertSum().toString(), count.getDeleteSum().toString(), Long.toString(otherSum), count.getTotalInrowSum().toString()));

        response.setRecordsTotal(counts);
        response.setRecordsFiltered(counts);
        response.setGrandTotals(grandTotals);

        // A length of 0 returns only the record counts and grand totals, skipping the row query,
        // data, headers, actions and visibility.
        if (request.getLength() == 0)
            return response;

        List<ReportLogs> reportLogs;
        reportLogs = personReportLogsRepository.getLogList(request, bundle);

        // Each row has eleven cells in header order: display name, user name, the seven counts,
        // other and total.
        for (ReportLogs logs : reportLogs) {
            long otherCount = 0;
            ArrayList<String> entity = new ArrayList<>();

            entity.add(this.rearrangeName(request, logs));
            entity.add(logs.getUserName());
            entity.add(logs.getLoginCount().toString());
            entity.add(logs.getReportCount().toString());
            entity.add(logs.getExportCount().toString());
            entity.add(logs.getSettingsCount().toString());
            entity.add(logs.getUpdateCount().toString());
            entity.add(logs.getInsertCount().toString());
            entity.add(logs.getDeleteCount().toString());

            // Per-row other count uses the same rule as the grand totals, so a row total is never
            // shown below the sum of its counts.
            Long subTotal = logs.getLoginCount() + logs.getReportCount() + logs.getExportCount() + logs.getSettingsCount() + logs.getUpdateCount() + logs.getInsertCount() + logs.getDeleteCount();
            if ((logs.getTotalInrowCount() - subTotal) > 0) {
                otherCount = logs.getTotalInrowCount() - subTotal;
            } else
                logs.setTotalInrowCount(logs.getTotalInrowCount() + (subTotal - logs.getTotalInrowCount()));
            entity.add(Long.toString(otherCount));
            entity.add(logs.getTotalInrowCount().toString());

            // Each row adds one entry to both action lists at the same position as its data row.
            // The person column maps to the entity name and user id, and the user name column maps
            // to a one-element list under "user_name".
            Map<String, Map<String, String>> action = new HashMap<>();
            Map<String, String> person = new HashMap<>();

            person.put("text", logs.getEntityName());
            person.put("value", logs.getUserId().toString());
            action.put("user", person);
            actionValues.add(action);

            Map<String, Object> valueUsername = new HashMap<>();
            ArrayList<Object> valueUsernameArray = new ArrayList<>();
            valueUsernameArray.add(logs.getUserName());
            valueUsername.put("user_name", valueUsernameArray);
            actionValuesUsername.add(valueUsername);

            data.add(entity);
        }

        // Two redirect actions to the all-logs report are built, one per clickable column; the
        // column of each is looked up with getOrderColumn for positions 0 and 1.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("reporting-all-logs");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "reporting-person-logs", 0));
        routeDetail.setValues(actionValues);
        actions.add(routeDetail);

        ActionRouteDetail routeDetailUsername = new ActionRouteDetail();
        routeDetailUsername.setAction("redirect");
        routeDetailUsername.setTarget("reporting-all-logs");
        routeDetailUsername.setColumn(reportOptionsService.getOrderColumn(user, "reporting-person-logs", 1));
        routeDetailUsername.setValues(actionValuesUsername);
        actions.add(routeDetailUsername);


        response.setReportTitle(bundle.getString("Page_Access_Log_Report_Person"));
        response.setData(data);
        response.setHeaders(headers);
        response.setActions(actions);
        response.setReportId("reporting-person-logs");
        response.setFixedColumnsLeft(1);
        response.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date ends with " | " so that start and end read as a range when shown
        // together.
        response.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        response.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        response.setVisibility(visibility);

        return response;
    }

    /**
     * Appends the record number and/or title in parentheses to the entity name according to the
     * request flags; null flags count as false and empty values are skipped. With both flags on,
     * entity "A", record "7" and title "T" give "A (7 - T)"; with only one value present the
     * result is "A (7)" or "A (T)".
     */
    private String rearrangeName(ReportLogsReportRequest request, ReportLogs entity) {
        if (Objects.nonNull(request.getShowTitle())
                && request.getShowTitle()
                && Objects.nonNull(request.getShowRecordNo())
                && request.getShowRecordNo()) {
            if (!StringUtils.isEmpty(entity.getTitle())
                    && !StringUtils.isEmpty(entity.getRecordNo()))
                return entity
                        .getEntityName()
                        .concat(" (")
                        .concat(entity.getRecordNo())
                        .concat(" - ")
                        .concat(entity.getTitle())
                        .concat(")");
            else if (!StringUtils.isEmpty(entity.getTitle())
                    && StringUtils.isEmpty(entity.getRecordNo()))
                return entity
                        .getEntityName()
                        .concat(" (")
                        .concat(entity.getTitle())
                        .concat(")");
            else if (StringUtils.isEmpty(entity.getTitle())
                    && !StringUtils.isEmpty(entity.getRecordNo()))
                return entity
                        .getEntityName()
                        .concat(" (")
                        .concat(entity.getRecordNo())
                        .concat(")");
            // Both flags are on but neither record number nor title is present.
            return entity.getEntityName();
        } else if (Objects.nonNull(request.getShowRecordNo())
                && request.getShowRecordNo()
                && !StringUtils.isEmpty(entity.getRecordNo()))
            return entity
                    .getEntityName()
                    .concat(" (")
                    .concat(entity.getRecordNo())
                    .concat(")");
        else if (Objects.nonNull(request.getShowTitle())
                && request.getShowTitle()
                && !StringUtils.isEmpty(entity.getTitle()))
            return entity
                    .getEntityName()
                    .concat(" (")
                    .concat(entity.getTitle())
                    .concat(")");
        // No flag applies or the selected value is empty, so the bare entity name is used.
        return entity.getEntityName();
    }

    public PersonReportLogsService(final IPersonReportLogsRepository personReportLogsRepository, final IReportOptionsService reportOptionsService, final HeaderUtility headerUtility) {
        this.personReportLogsRepository = personReportLogsRepository;
        this.reportOptionsService = reportOptionsService;
        this.headerUtility = headerUtility;
    }
}
