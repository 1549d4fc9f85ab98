/*
 * Produces the per-number call report: one grid row per number with leg count, call count,
 * duration, cost, a chart link and an optional address-book link, plus action lists the client
 * uses for drill-down. Headers and stored visibility are prepared first, a daily call-table update
 * runs unless the login type is "vcr", and totals come from a separate count query. A zero request
 * length or the onlyMetaData flag ends the work before rows are fetched. While rows are built,
 * numbers are masked according to the user's read and phonebook permission levels. The action
 * lists are kept index-aligned with the rows. getExcelColumnFormat picks export formats, with the
 * duration column depending on the duration type.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberAllCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberAllCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class NumberAllCallService implements INumberAllCallService {

    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IPropertiesService propertiesService;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private INumberAllCallRepository numberAllCallRepository;

    /**
     * With onlyMetaData true the response carries counts, totals, title and visibility but no
     * rows, headers or actions.
     */
    @Override
    public ReportResponse getAllNumberCalls(CallListReportRequest reportInput, User currentLoggedInUser, boolean onlyMetaData) {

        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumberType = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Read from the "TelnoLocalMaxLen" property; a non-numeric value makes Integer.parseInt
        // throw.
        Integer maxTelLen = getMaxTelLength();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(currentLoggedInUser.getLocale()));

        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.NUMBER_REPORT_HEADERS, bundle, reportInput.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, currentLoggedInUser.getUserId(), "number-call-list");

        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();

        // Both levels are passed to maskNumber; the phonebook level also gates the address-book
        // link (5 or more).
        Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(currentLoggedInUser.getUserId(), "report.grid.number.all");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(currentLoggedInUser.getUserId(), "phonebook");

        JSONObject columnVisibility;

        try {
            columnVisibility = reportOptionsService.getColumnVisibility(currentLoggedInUser.getUserId(), "number-call-list");

            // stored visibility that doesn't match the headers falls back to the default
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }

        // The comparison ignores case, so any spelling of "vcr" skips the update; the update sees
        // headers and visibility before the direction-based changes below.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, columnVisibility, headers, false, bundle);
        }

        // The totals query runs before setLengthWithTopParameter, so only the row query sees the
        // adjusted length.
        CountsOfReports counts = numberAllCallRepository.getTotal(reportInput);
        Long count = ReportHelper.delegateSizeOfReports(counts.getRCount(), reportInput.getTop());

        ReportHelper.setLengthWithTopParameter(reportInput);

        ArrayList<String> grandTotals = new ArrayList<>();

        // One total cell per header: 0 label, 1 legs, 2 calls, 3 duration formatted by duration
        // type, 4 cost; for seven headers, cells 5 and 6 stay blank.
        for (int i = 0; i < headers.size(); i++) {
            if (i == 0)
                grandTotals.add(bundle.getString("Overall_total"));
            else if (i == 1)
                grandTotals.add(counts.getLegCount().toString());
            else if (i == 2)
                grandTotals.add(counts.getCallCount().toString());
            else if (i == 3)
                grandTotals.add(DateTimeUtility.setDurationOfReports(counts.getDuration(), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            else if (i == 4)
                grandTotals.add(Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), reportInput.getDigitsAfterFloatPoint()));
            else
                grandTotals.add("");
        }

        // Totals are suppressed whenever a top limit is set.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Returning here leaves visibility and title unset.
        if (reportInput.getLength() == 0)
            return result;

        // Internal-call mode hides the leg count column.
        if (reportInput.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }

        // Column 4 (cost) stays visible only for direction 1 without internal calls; directions 0
        // and 2 hide it.
        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls()) {
            columnVisibility.put("4", false);
        }

        // Column 5 (chart) is hidden for direction 0 or internal-call mode.
        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            columnVisibility.put("5", false);
        }

        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Replacing the header with "-" forces the column hidden in the loop below and also sends
        // "-" as that header to the client. Example: direction 0 blanks headers 4 and 5, direction
        // 2 only header 4.
        if (reportInput.getDirection().equals(0)) {
            headers.set(4, "-");
            headers.set(5, "-");
        }
        if (reportInput.getDirection().equals(2)) {
            headers.set(4, "-");
        }

        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
        }

        result.setReportTitle(bundle.getString("Number_list_all"));
        result.setVisibility(visibility);
        // Export size uses the raw row count, not the top-adjusted count sent as records total.
        result.setExportTotalSize(counts.getRCount());

        if (onlyMetaData)
            return result;

        ReportHelper.getNumberPattern(new Locale(currentLoggedInUser.getLocale()));
        List<NumberAllCallEntity> calls = numberAllCallRepository.getCallList(reportInput);

        ArrayList<Map<String, ArrayList<String>>> actionValues = new ArrayList<>();

        // Matches only strings made wholly of digits, *, #, +, parentheses, spaces and hyphens,
        // including the empty string.
        String numberFormatRegex = "[0-9*#+() -]*";

        Pattern pattern = Pattern.compile(numberFormatRegex);

        for (NumberAllCallEntity call : calls) {
            ArrayList<String> entity = new ArrayList<>();
            // The group id is stripped to letters, digits and underscores; if what is left parses
            // as a number the original id is masked, otherwise shown as is. Example: "+1 (555)
            // 010" strips to "1555010", which parses, so it is masked, while "Reception" is shown
            // raw.
            entity.add(NumberUtils.isParsable(call.getGroupId().replaceAll("[^a-zA-Z0-9_]", "")) ?
                    phoneNumberFormat.maskNumber(call.getGroupId(), readPermission, phoneBookPermission) : call.getGroupId());

            entity.add(call.getLegCount().toString());
            entity.add(call.getCount().toString());
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(call.getDuration().intValue()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(call.getCost(), reportInput.getDigitsAfterFloatPoint()));
            // Column 5 holds a chart icon on every row; its click is handled by the redirect-chart
            // action.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            Map<String, ArrayList<String>> phoneNumberActionType = new HashMap<>();

            // The address-book link appears only for undefined numbers when the phonebook level is
            // at least 5; its action value is the same masked or raw id as column 0.
            if (Boolean.TRUE.equals(call.getIsUndefined()) && phoneBookPermission >= 5) {
                entity.add("<a href=\"#\"><i class=\"far fa-address-book\"></i></a>");
                phoneNumberActionType.put("phone_number", new ArrayList<>(Collections.singletonList(NumberUtils.isParsable(call.getGroupId().replaceAll("[^a-zA-Z0-9_]", ""))
                        ? phoneNumberFormat.maskNumber(call.getGroupId(), readPermission, phoneBookPermission) : call.getGroupId())));
            } else {
                entity.add(null);
                // A null cell and a null action entry keep actionPhoneNumberType aligned with data
                // by row index.
                phoneNumberActionType = null;
            }

            actionPhoneNumberType.add(phoneNumberActionType);
            data.add(entity);

            Map<String, ArrayList<String>> values = new HashMap<>();
            ArrayList<String> phoneNumber = new ArrayList<>();
            ArrayList<String> description = new ArrayList<>();

            String preparedNumber = phoneNumberFormat.prepareNumber(currentLoggedInUser.getUserId(), call, bundle, maxTelLen);

            Matcher foundMatch = pattern.matcher(preparedNumber);

            // masked numbers get no drill-down values
            if (entity.get(0).contains("*")) {
                // The null still takes this row's slot, so actionValues keeps one entry per row in
                // data.
                actionValues.add(null);
                continue;
            }

            // Example: "0212 555 01 01" goes out as phone_number; "Main Office" fails the pattern,
            // so the call's description is sent instead.
            if (Boolean.TRUE.equals(foundMatch.matches())) {
                phoneNumber.add(preparedNumber);
                values.put("phone_number", phoneNumber);
            } else {
                description.add(call.getDescription());
                values.put("phone_description", description);
            }

            actionValues.add(values);
        }

        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();
        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("report-directory-modal");
        // Column 6 is the address-book cell; like columns 0 and 5 below it goes through
        // getOrderColumn for this report.
        routeDetailAddGuide.setColumn(reportOptionsService.getOrderColumn(currentLoggedInUser, "number-call-list", 6));
        routeDetailAddGuide.setValues(actionPhoneNumberType);

        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        // Clicking column 0, wherever the user has moved it, opens the call details report with
        // that row's actionValues entry.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(currentLoggedInUser, "number-call-list", 0));
        routeDetail.setValues(actionValues);

        actionChart.setAction("redirect-chart");
        actionChart.setColumn(reportOptionsService.getOrderColumn(currentLoggedInUser, "number-call-list", 5));

        // Direction 1 opens the outgoing dashboard; every other direction opens the incoming one.
        if (reportInput.getDirection() == 1)
            actionChart.setTarget("dashboard-outgoing-number");
        else
            actionChart.setTarget("dashboard-incoming-number");

        // The chart and the redirect share the same per-row value list.
        actionChart.setValues(actionValues);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();

        // Actions are sent in this order: call details redirect, chart, address-book modal.
        actions.add(routeDetail);
        actions.add(actionChart);
        actions.add(routeDetailAddGuide);

        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, currentLoggedInUser, "number-call-list"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("number-call-list");
        // Keeps the number and leg count columns pinned on the left.
        result.setFixedColumnsLeft(2);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(currentLoggedInUser.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(currentLoggedInUser.getLocale())));

        return result;
    }

    private Integer getMaxTelLength() {
        return Integer.parseInt(propertiesService.getByKey("TelnoLocalMaxLen").getValue());
    }

    /**
     * Columns 1 and 2 export as integers and 4 as float; column 3 is float for duration type 2,
     * seconds shown as hh:mm:ss for type 3, and integer for any other or null type.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(1, ExportCellFormatEnums.INTEGER.getValue());
        map.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                map.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                map.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                map.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            map.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        map.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return map;
    }

}
