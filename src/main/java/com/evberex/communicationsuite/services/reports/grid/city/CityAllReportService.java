/*
 * Builds the per-city call list grid. Headers are localized for the current user, and column
 * visibility comes from saved options or a default sized to the headers. A totals query supplies
 * the row count and the overall sums, and a page query supplies one row per city; those rows are
 * summed into a page total. Each row also gets redirect actions carrying its city and country
 * codes. Unless the login type is "vcr", a daily call table update runs before the queries.
 * getExcelColumnFormat assigns export cell formats to the same column indexes the rows use.
 */
package com.evberex.communicationsuite.services.reports.grid.city;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCostsTotal;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityAllReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityAllReportService;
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
public class CityAllReportService implements ICityAllReportService {
    /**
     * Shared key for saved column visibility, header defaults, order columns and the report id in
     * the response, so renaming it detaches the report from stored user options.
     */
    private static final String REPORT_NAME = "city-call-list-all";
    private ICityAllReportRepository cityAllReportRepository;
    private IReportOptionsService reportOptionsService;
    private NumberUtility numberUtility;
    private HeaderUtility headerUtility;
    private IUpdateCallTablesService updateCallTablesService;

    @Override
    public ReportResponse getCityListData(CallListReportRequest request) {
        ReportResponse result = new ReportResponse();
        long totalDuration = 0;
        long totalCount = 0;
        long totalLegCount = 0;
        long totalUnansweredCount = 0;
        double totalCost = 0;
        ReportHelper.setLengthWithTopParameter(request);
        User userInfo = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userInfo.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CITY_ALL_HEADER_NAMES, resourceBundle,request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers,userInfo.getUserId(),REPORT_NAME);
        JSONObject columnVisibility;
        // Any failure while reading saved visibility, including the deliberate throw when the
        // stored key count differs from the header count, falls back to the default for
        // headers.size(). The visibility object therefore has one entry per header before the
        // lookups below.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(userInfo.getUserId(), REPORT_NAME);
            if (columnVisibility.length() != headers.size())
                throw new Exception();
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // The update runs for every login type except "vcr", compared case-insensitively; it
        // receives the visibility and headers prepared above.
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDaily(true,request,columnVisibility,headers,false,resourceBundle);
        // The totals query supplies both the row count used for paging and the overall sums for
        // the grand total row, independent of the current page.
        CityCostsTotal total = cityAllReportRepository.getTopCityCostsTotal(request);

        // The same count is reported as both filtered and total records, after
        // delegateSizeOfReports combines the repository row count with the top parameter.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(total.getRowCount().toString()), request.getTop());
        ReportHelper.setLengthWithTopParameter(request);

        // The grand total row mirrors the seven data columns (name, calls, legs, unanswered,
        // duration, cost, chart link), with an empty last cell in place of the chart icon.
        ArrayList<String> grandTotalRow = new ArrayList<>();
        grandTotalRow.add(resourceBundle.getString("Overall_Total"));
        grandTotalRow.add(String.valueOf(total.getCallCount()));
        grandTotalRow.add(String.valueOf(total.getCallLegCount()));
        grandTotalRow.add(String.valueOf(total.getUnansweredCallsCount()));
        grandTotalRow.add(DateTimeUtility.setDurationOfReports(Long.valueOf(total.getDuration()), request.getDurationType(),request.getDigitsAfterFloatPoint()));
        grandTotalRow.add(Formatter.formatFloatingPoint(numberUtility.roundNumberAsString(total.getCost().doubleValue()), request.getDigitsAfterFloatPoint()));
        grandTotalRow.add("");
        // Grand totals, like the page totals set at the end, are only sent when no top limit is
        // requested; otherwise they are null.
        result.setGrandTotals(request.getTop() == null ? grandTotalRow : null);
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);

        // With a zero page length the response carries only counts and grand totals; headers,
        // data, visibility and actions stay unset.
        if (request.getLength() == 0){
            return result;
        }

        ArrayList<CityCost> values = cityAllReportRepository.getTopCityCosts(request);
        // The hide-call-count flag from the filter's where clause later forces column 1 hidden,
        // whatever the saved visibility says.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        for (CityCost cityCost : values) {
            ArrayList<String> data = new ArrayList<>();
            data.add(cityCost.getName());
            data.add(String.valueOf(cityCost.getCallCount()));
            data.add(String.valueOf(cityCost.getCallLegCount()));
            data.add(String.valueOf(cityCost.getUnansweredCallCount()));
            data.add(DateTimeUtility.setDurationOfReports(Long.valueOf(cityCost.getDuration()), request.getDurationType(),request.getDigitsAfterFloatPoint()));
            data.add(Formatter.formatFloatingPoint(numberUtility.roundNumberAsString(cityCost.getCost()), request.getDigitsAfterFloatPoint()));
            data.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            // These sums cover only the rows of this page, unlike the grand total from the
            // repository; for example, page costs 1.5 and 2.25 give 3.75 in the Total row.
            totalCost += cityCost.getCost();
            totalDuration += cityCost.getDuration();
            totalCount += cityCost.getCallCount();
            totalLegCount += cityCost.getCallLegCount();
            totalUnansweredCount += cityCost.getUnansweredCallCount();
            list.add(data);
            // Each action entry holds single-element lists for city and country, parsed to
            // Integer, so actionValues stays index-aligned with the data rows and a non-numeric
            // code throws NumberFormatException.
            ArrayList<Object> city = new ArrayList<>();
            ArrayList<Object> country = new ArrayList<>();
            Map<String, Object> cityAction = new HashMap<>();
            city.add(Integer.valueOf(cityCost.getCityCode()));
            country.add(Integer.valueOf(cityCost.getCountryCode()));
            cityAction.put("city", city);
            cityAction.put("country", country);
            actionValues.add(cityAction);
        }
        ArrayList<String> totalRow = new ArrayList<>();
        totalRow.add(resourceBundle.getString("Total"));
        totalRow.add(String.valueOf(totalCount));
        totalRow.add(String.valueOf(totalLegCount));
        totalRow.add(String.valueOf(totalUnansweredCount));
        totalRow.add(DateTimeUtility.setDurationOfReports(Long.valueOf(totalDuration), request.getDurationType(),request.getDigitsAfterFloatPoint()));
        totalRow.add(Formatter.formatFloatingPoint(numberUtility.roundNumberAsString(totalCost), request.getDigitsAfterFloatPoint()));
        totalRow.add("");
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        // The redirect to call details is bound to base column 0 (city name) and the chart
        // redirect to base column 6 (the chart icon), each mapped through the user's saved column
        // order.
        routeDetail.setColumn(reportOptionsService.getOrderColumn(userInfo, REPORT_NAME, 0));
        routeDetail.setValues(actionValues);
        actionChart.setAction("redirect-chart");
        actionChart.setColumn(reportOptionsService.getOrderColumn(userInfo, REPORT_NAME, 6));
        // Direction 1 targets the outgoing dashboard and any other value the incoming one, but the
        // chart action is only added when direction is not 0.
        if (request.getDirection() == 1) {
            actionChart.setTarget("dashboard-outgoing-city");
        } else {
            actionChart.setTarget("dashboard-incoming-city");
        }
        actionChart.setValues(actionValues);
        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);
        if (request.getDirection() != 0) {
            actions.add(actionChart);
        }
        result.setReportTitle(resourceBundle.getString("Outgoing_Incoming_listldcity_List"));
        result.setData(list);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, userInfo, REPORT_NAME));
        ArrayList<Boolean> visibility = new ArrayList<>();
        // Cost column is only shown for outgoing calls without internal calls
        if (request.getDirection() != 1 || request.isShowInternalCalls())
            columnVisibility.put("5", false);
        // The chart column 6 is hidden for internal calls or direction 0, matching the case where
        // no chart action is added.
        if (request.isShowInternalCalls() || request.getDirection() == 0)
            columnVisibility.put("6", false);
        if (isCallCountHide)
            columnVisibility.put("1", false);
        // A header equal to "-" is always hidden; every other column takes the boolean stored
        // under its index as a string key, after the overrides above have been applied to this
        // response's copy of the visibility.
        for (int i = 0; i < headers.size(); i++) {
            if ((headers.get(i)).equals("-"))
                visibility.add(false);
            else
                visibility.add(Boolean.parseBoolean(columnVisibility.get(i + "").toString()));
        }
        result.setVisibility(visibility);
        result.setReportId(REPORT_NAME);
        result.setDraw(0);
        result.setActions(actions);
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " so it reads as a range together with the end
        // date.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(userInfo.getLocale()))+" | ");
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
        if(Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2))
                excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
            else if (request.getDurationType().equals(3))
                excelFormat.put(4, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            else excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        } else excelFormat.put(4, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * All collaborators arrive through this constructor, so Spring can build the service without
     * field injection.
     */
    public CityAllReportService(final ICityAllReportRepository cityAllReportRepository, final IReportOptionsService reportOptionsService, final NumberUtility numberUtility, final HeaderUtility headerUtility,final IUpdateCallTablesService updateCallTablesService) {
        this.cityAllReportRepository = cityAllReportRepository;
        this.reportOptionsService = reportOptionsService;
        this.numberUtility = numberUtility;
        this.headerUtility = headerUtility;
        this.updateCallTablesService = updateCallTablesService;
    }
}
