/*
 * Builds the per-country call list report and the Excel formats for its columns. The grid method
 * first resolves the user's locale, headers and stored column visibility, and may refresh call
 * tables. It then fetches an overall total and the per-country rows from the repository, formats
 * each row, and sums a total for the rows returned. Finally it attaches drill-down actions and
 * per-column visibility. Row cells go in the order name, call count, leg count, unanswered count,
 * duration, cost, chart link, and the visibility keys, action columns and Excel format indexes all
 * use those same positions.
 */
package com.evberex.communicationsuite.services.reports.grid.country;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCostsTotal;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryAllService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.NumberUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class CountryAllService implements ICountryAllService {

    /**
     * Key under which visibility, header defaults and column order are stored per user; it is also
     * returned as the report id.
     */
    private static final String REPORT_NAME = "country-call-list-all";

    private ICountryAllRepository countryAllRepository;

    private IReportOptionsService reportOptionsService;

    private NumberUtility numberUtility;

    private HeaderUtility headerUtility;

    private IUpdateCallTablesService updateCallTablesService;

    @Override
    public ReportResponse getCountryListData(CallListReportRequest request) {
        ReportResponse result = new ReportResponse();
        // These sums cover only the rows fetched for this page, unlike the repository total used
        // for the grand-total row.
        long totalDuration = 0, totalCount = 0, totalLegCount = 0, totalUnansweredCount = 0;
        double totalCost = 0;
        User userInfo = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.COUNTRY_ALL_HEADER_NAMES, resourceBundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, userInfo.getUserId(), REPORT_NAME);
        JSONObject columnVisibility;
        // Stored visibility is dropped when its entry count differs from the header count. For
        // example, 7 headers but 6 stored flags throws into the catch, which swaps in defaults
        // sized to the headers. Any failure of the lookup itself lands there too.
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }

        // The call-table update is skipped only when the login type equals "vcr", compared
        // case-insensitively.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            this.updateCallTablesService.runCallTableUpdateDaily(true, request, columnVisibility, headers, false, resourceBundle);
        }
        // The total's row count, combined with the request's top value, becomes both recordsTotal
        // and recordsFiltered below.
        CountryCostsTotal total = countryAllRepository.getTopIntCountryCostsTotal(request);
        Long count = ReportHelper.delegateSizeOfReports(total.getRowCount(), request.getTop());
        // This helper may change the request's length from its top value. It must run before the
        // zero-length check and before the rows are fetched, since both read that length.
        ReportHelper.setLengthWithTopParameter(request);
        ArrayList<String> grandTotalRow = new ArrayList<>();
        grandTotalRow.add(resourceBundle.getString("Overall_Total"));
        grandTotalRow.add(String.valueOf(total.getCallCount()));
        grandTotalRow.add(String.valueOf(total.getCallLegCount()));
        grandTotalRow.add(String.valueOf(total.getUnansweredCallsCount()));
        grandTotalRow.add(DateTimeUtility.setDurationOfReports(Long.valueOf(total.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
        grandTotalRow.add(Formatter.formatFloatingPoint((numberUtility.roundNumberAsString(total.getCost())), request.getDigitsAfterFloatPoint()));
        // Blank cell keeps the total row aligned with the chart-link column.
        grandTotalRow.add("");
        // Grand totals, like the page totals at the end, are sent only when no top limit is set.
        result.setGrandTotals(request.getTop() == null ? grandTotalRow : null);
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // A zero length returns just the record counts and the grand total, with no rows, headers,
        // actions or visibility.
        if (request.getLength() == 0) {
            return result;
        }

        ArrayList<CountryCustomCost> values = countryAllRepository.getTopIntCountryCosts(request);
        // Read here, but applied later by hiding column 1.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<Map<String, Object>>();
        ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
        for (CountryCustomCost countryCost : values) {
            ArrayList<String> data = new ArrayList<String>();
            data.add(countryCost.getName());
            data.add(String.valueOf(countryCost.getCallCount()));
            data.add(String.valueOf(countryCost.getCallLegCount()));
            data.add(String.valueOf(countryCost.getUnansweredCallsCount()));
            data.add(DateTimeUtility.setDurationOfReports(Long.valueOf(countryCost.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
            data.add(Formatter.formatFloatingPoint((numberUtility.roundNumberAsString(countryCost.getCost())), request.getDigitsAfterFloatPoint()));
            // Column 6 link; clicking it is served by the redirect-chart action bound to column 6
            // below.
            data.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            totalCost += countryCost.getCost();
            totalDuration += countryCost.getDuration();
            totalCount += countryCost.getCallCount();
            totalLegCount += countryCost.getCallLegCount();
            totalUnansweredCount += countryCost.getUnansweredCallsCount();
            list.add(data);
            // Each row gets a matching map whose "country" key holds a one-element list with the
            // country id. Because actionValues is filled in step with list, entry i describes row
            // i.
            ArrayList<Object> country = new ArrayList<>();
            Map<String, Object> countryAction = new HashMap<>();
            country.add(Integer.valueOf(countryCost.getId()));
            countryAction.put("country", country);
            actionValues.add(countryAction);
        }

        ArrayList<String> totalRow = new ArrayList<>();
        totalRow.add(resourceBundle.getString("Total"));
        totalRow.add(String.valueOf(totalCount));
        totalRow.add(String.valueOf(totalLegCount));
        totalRow.add(String.valueOf(totalUnansweredCount));
        totalRow.add(DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        totalRow.add(Formatter.formatFloatingPoint((numberUtility.roundNumberAsString(totalCost)), request.getDigitsAfterFloatPoint()));
        totalRow.add("");

        // First action redirects from column 0 to the call details report, sharing the per-row
        // country values.
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        ActionRouteDetail actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("redirect");
        actionRouteDetail.setTarget("call-details-report-all");
        actionRouteDetail.setColumn(0);
        actions.add(actionRouteDetail);

        actionRouteDetail = new ActionRouteDetail();
        actionRouteDetail.setValues(actionValues);
        actionRouteDetail.setAction("redirect-chart");
        // Direction 1 targets the outgoing dashboard and any other direction the incoming one.
        // Because of the check below, direction 0 gets no chart action at all, so only non-zero
        // directions such as 2 reach the incoming target.
        if (request.getDirection() == 1) {
            actionRouteDetail.setTarget("dashboard-outgoing-country");
        } else {
            actionRouteDetail.setTarget("dashboard-incoming-country");
        }
        actionRouteDetail.setColumn(6);
        if (request.getDirection() != 0) {
            actions.add(actionRouteDetail);
        }

        result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listintcountry_List"));
        result.setData(list);
        result.setHeaders(this.reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        ArrayList<Boolean> visibility = new ArrayList<Boolean>();

        // Cost (column 5) stays visible only for direction 1 without internal calls. For example,
        // direction 2 hides it. The chart column 6 is hidden under the same conditions that leave
        // it without an action.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("5", false);
        }
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("6", false);
        }
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }

        // Headers equal to "-" are always hidden whatever is stored. Every other column reads its
        // flag from columnVisibility under its index as a string key.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        result.setVisibility(visibility);

        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // Keeps the country name column pinned while scrolling.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        // The " | " suffix separates the start date from the end date when they are shown
        // together.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(userInfo.getLocale())));
        result.setTotals(request.getTop() == null ? totalRow : null);
        return result;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();

        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        // Duration type 2 exports as a float, 3 as seconds converted to hh:mm:ss, and any other
        // value or null as an integer.
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());

        return excelFormat;
    }

    /**
     * All collaborators are injected here and stored in the fields used by the report methods.
     */
    public CountryAllService(final ICountryAllRepository countryAllRepository, final IReportOptionsService reportOptionsService, final NumberUtility numberUtility, final HeaderUtility headerUtility, final IUpdateCallTablesService updateCallTablesService) {
        this.countryAllRepository = countryAllRepository;
        this.reportOptionsService = reportOptionsService;
        this.numberUtility = numberUtility;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }
}
