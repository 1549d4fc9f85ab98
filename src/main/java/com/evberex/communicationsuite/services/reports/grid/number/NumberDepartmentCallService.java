/*
 * Builds a paged call report in which each row is one number (the group key) with totals for
 * calls, call legs, duration and cost, and an expandable per-department breakdown beneath it.
 * getDepartmentNumberCalls loads the flat department rows from the repository and groups them by
 * group id. It then filters, sorts and totals the groups, cuts out the requested page, and fills a
 * ReportResponse with data, grand totals, visibility flags, row details, click actions and
 * optional charts. buildCharts, orderDetails and applyValueFilters are its helpers, and
 * getExcelColumnFormat separately tells the exporter how to type each numeric column.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberDepartmentCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberDepartmentCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class NumberDepartmentCallService implements INumberDepartmentCallService {
    private HeaderUtility headerUtility;
    private PhoneNumberFormat phoneNumberFormat;
    private IReportOptionsService reportOptionsService;
    private IPermissionsRepository permissionsRepository;
    private IUpdateCallTablesService updateCallTablesService;
    private INumberDepartmentCallRepository numberDepartmentCallRepository;
    private IDepartmentBarReportService departmentBarReportService;
    private ReportUtility reportUtility;

    /**
     * Steps run in a fixed order: resolve headers and visibility, group the entities, filter,
     * sort, total every surviving group, then format only the rows from start up to endIndex.
     * Totals, counts and visibility are settled before the early return for a zero length, so a
     * length of 0 still yields record counts and grand totals but no data, headers or actions.
     */
    @Override
    public ReportResponse getDepartmentNumberCalls(CallListReportRequest reportInput, User user) {
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        ArrayList<Object> details = new ArrayList<>();
        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumberType = new ArrayList<>();
        ReportResponse result = new ReportResponse();
        // The hide-call-count flag comes from the same where-clause builder the filters use; when
        // it is true, column 1 is forced hidden further down.
        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<String> headers = headerUtility.prepareHeaderNames(
                Constants.Headers.NUMBER_DEPARTMENT_REPORT_HEADERS,
                bundle,
                reportInput.getDurationType()
        );
        // The report id "number-call-service-Department" keys every per-user option in this
        // method: header defaults, column visibility, column order and action columns.
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "number-call-service-Department");
        // Both permission levels are passed to maskNumber for every number-like key, and the
        // phonebook level also gates the address-book icon (5 or above).
        Integer readPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "report.grid.number.department");
        Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(), "phonebook");
        JSONObject columnVisibility;
        // Any failure while reading the stored visibility, or a stored map whose size differs from
        // the header count, falls back to the default map sized to the headers. This keeps later
        // lookups by index "" + i from missing keys.
        try {
            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "number-call-service-Department");
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
        }
        // The daily call-table refresh is skipped only when the current login type equals "vcr",
        // ignoring case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, columnVisibility, headers, false, bundle);
        }
        // This runs before the repository query and before start and length are read for paging,
        // so both see whatever length it derives from the top parameter.
        ReportHelper.setLengthWithTopParameter(reportInput);
        List<NumberDepartmentCallEntity> calls = numberDepartmentCallRepository.getDepartmentCallList(reportInput);
        Long totalDuration = 0L;
        Long totalCallCount = 0L;
        Long totalCallLeg = 0L;
        Double totalCost = 0.00;
        ArrayList<Map<String, ArrayList<String>>> actionValues = new ArrayList<>();

        // groupingBy returns a hash map with no useful order, which is why the groups are copied
        // to a list and sorted explicitly below.
        Map<Object, List<NumberDepartmentCallEntity>> entityListGrouped = calls.stream()
                .collect(Collectors.groupingBy(w -> w.getGroupId()));
        Set<Map.Entry<Object, List<NumberDepartmentCallEntity>>> entries = entityListGrouped.entrySet();
        // Only the first entity of each group is read for the group sums, both here and in the
        // totals, filters and rows. Column 0 compares keys as strings with a Turkish collator.
        // Columns 2, 3 and 4 compare call legs, duration and cost. Every other index, including 1,
        // falls through to the call count.
        Comparator<Map.Entry<Object, List<NumberDepartmentCallEntity>>> valueComparator
                = (e1, e2) -> {
            if (reportInput.getOrderColumnIndex() == 0) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }
            Double v1;
            Double v2;
            if (reportInput.getOrderColumnIndex() == 3) {
                v1 = (double) e1.getValue().get(0).getSumDuration();
                v2 = (double) e2.getValue().get(0).getSumDuration();
            } else if (reportInput.getOrderColumnIndex() == 2) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalCallLeg().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalCallLeg().toString());
            } else if (reportInput.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumTotalCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumTotalCost().toString());
            } else {
                v1 = Double.valueOf(e1.getValue().get(0).getSumCallCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumCallCount().toString());
            }
            return v1.compareTo(v2);
        };
        List<Map.Entry<Object, List<NumberDepartmentCallEntity>>> listOfEntries = new ArrayList<Map.Entry<Object, List<NumberDepartmentCallEntity>>>(entries);
        // Filtering happens before sorting and before totals, so grand totals and record counts
        // cover only the groups that passed the value filters.
        listOfEntries = applyValueFilters(reportInput, listOfEntries);
        // Only the exact lowercase "desc" reverses the order; null or any other keyword sorts
        // ascending.
        if (Objects.nonNull(reportInput.getOrderSortKeyword()) && reportInput.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        LinkedHashMap<Object, List<NumberDepartmentCallEntity>> sortedByValue = new LinkedHashMap<Object, List<NumberDepartmentCallEntity>>(listOfEntries.size());
        for (Map.Entry<Object, List<NumberDepartmentCallEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        // The LinkedHashMap keeps the sorted order, so the array built from its entries can be
        // indexed by position for paging.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;
        // endIndex is clamped to the group count. For example, with 25 groups and length 10, start
        // 10 gives 20 and start 20 gives 25.
        if (reportInput.getStart() + reportInput.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = reportInput.getLength() + reportInput.getStart();
        }
        // Grand totals add up every filtered group, not just the current page. Call count and call
        // leg are truncated with intValue before summing.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalCallCount += ((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getSumCallCount().intValue();
            totalDuration += ((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getSumDuration();
            totalCallLeg += ((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getTotalCallLeg().intValue();
            totalCost += ((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getSumTotalCost();
        }

        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();
        // Internal-call mode hides columns 1, 4 and 5. Direction 2 hides column 4 and direction 0
        // hides column 5; these hidden flags are written into columnVisibility before the flags
        // list is built.
        if (reportInput.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }
        if (reportInput.getDirection() == 2 || reportInput.isShowInternalCalls()) {
            columnVisibility.put("4", false);
        }
        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            columnVisibility.put("5", false);
        }
        if (isCallCountHide)
            columnVisibility.put("1", false);
        // Direction 0 blanks headers 4 and 5 and direction 2 blanks header 4. The loop below
        // treats a "-" header as hidden whatever the stored visibility says.
        if (reportInput.getDirection().equals(0)) {
            headers.set(4, "-");
            headers.set(5, "-");
        }
        if (reportInput.getDirection().equals(2)) {
            headers.set(4, "-");
        }
        // One pass builds both lists. Visibility follows each header index. Grand totals fill
        // indexes 0 to 4 with the localized label, call count, call legs, formatted duration and
        // formatted cost, and put empty strings in every later column.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(totalCallCount.toString());
            } else if (i == 2) {
                grandTotals.add(totalCallLeg.toString());
            } else if (i == 3) {
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(totalDuration.toString()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                grandTotals.add(Formatter.formatFloatingPoint(totalCost.toString(), reportInput.getDigitsAfterFloatPoint()));
            } else {
                grandTotals.add("");
            }
        }
        // The same count is used for both filtered and total records, after delegateSizeOfReports
        // applies the top limit.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), reportInput.getTop());
        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is set.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);
        if (reportInput.getLength() == 0) {
            return result;
        }
        // A key made only of digits, '*', '#', '+', parentheses, spaces and '-' counts as a phone
        // number for the redirect action. For example "+90 (212) 555" matches and "Sales" does
        // not.
        String numberFormatRegex = "[0-9*#+() -]*";
        Pattern pattern = Pattern.compile(numberFormatRegex);
        for (int i = reportInput.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            ArrayList<String> entity = new ArrayList<>();
            // The key is masked only when it parses as a number after every character other than
            // letters, digits and underscore is removed. For example "+90 212" becomes "90212" and
            // is masked, while "Sales-1" becomes "Sales1" and is shown as is.
            entity.add(NumberUtils.isParsable(call.getKey().toString().replaceAll("[^a-zA-Z0-9_]", "")) ? phoneNumberFormat.maskNumber(call.getKey().toString(), readPermission, phoneBookPermission) : call.getKey().toString());
            // Row columns line up with the headers: 0 key, 1 call count, 2 call legs, 3 duration,
            // 4 cost, 5 chart icon, 6 address-book icon or null.
            entity.add(((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getSumCallCount().toString());
            entity.add(((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getTotalCallLeg().toString());
            entity.add(DateTimeUtility.setDurationOfReports(Long.valueOf(((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getSumDuration().toString()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getSumTotalCost().toString(), reportInput.getDigitsAfterFloatPoint()));
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");
            Map<String, ArrayList<String>> phoneNumberActionType = new HashMap<>();
            // The address-book action needs the group flagged undefined and a phonebook permission
            // of 5 or more. Otherwise both the cell and this row's action entry are null, so
            // actionPhoneNumberType stays index-aligned with the data rows.
            if (Boolean.TRUE.equals(((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getIsUndefined()) && phoneBookPermission >= 5) {
                entity.add("<a href=\"#\"><i class=\"far fa-address-book\"></i></a>");
                phoneNumberActionType.put("phone_number", new ArrayList<>(Collections.singletonList(NumberUtils.isParsable(call.getKey().toString().replaceAll("[^a-zA-Z0-9_]", "")) ? phoneNumberFormat.maskNumber(call.getKey().toString(), readPermission, phoneBookPermission) : call.getKey().toString())));
            } else {
                entity.add(null);
                phoneNumberActionType = null;
            }
            actionPhoneNumberType.add(phoneNumberActionType);
            data.add(entity);
            ArrayList<Object> entityDetail = new ArrayList<>();
            // With no row setting, 5 is assumed. othersCount is the group's distinct department
            // count minus that value plus one; for example, 8 departments with row 5 gives "Other
            // (4)".
            Integer rowCount = reportInput.getRow() == null ? 5 : reportInput.getRow();
            Integer othersCount = ((List<NumberDepartmentCallEntity>) call.getValue()).get(0).getDistinctDepartmentCount() - rowCount + 1;
            List<NumberDepartmentCallEntity> callEntity = orderDetails(call, reportInput.getOrderColumnIndex(), reportInput.getOrderSortKeyword());
            Map<String, ArrayList<String>> actions = new HashMap<>();
            ArrayList<String> phoneNumber = new ArrayList<>();
            ArrayList<String> description = new ArrayList<>();
            Matcher matcher = pattern.matcher(call.getKey().toString());
            // The check uses the displayed, possibly masked key. A masked key containing '*' gets
            // a null action; any other key gets a phone_number or phone_description entry holding
            // the unmasked key. Either way, one entry is added per row so actionValues stays
            // aligned with data.
            if (entity.get(0).contains("*")) {
                actionValues.add(null);
            } else {
                if (Boolean.TRUE.equals(matcher.matches())) {
                    phoneNumber.add(call.getKey().toString());
                    actions.put("phone_number", phoneNumber);
                } else {
                    description.add(call.getKey().toString());
                    actions.put("phone_description", description);
                }
                actionValues.add(actions);
            }
            // Each detail row follows the main row's first five columns, with empty strings in the
            // two icon columns. A department named "DIGER" is shown as the localized "Other" label
            // with othersCount in parentheses.
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<Object> detail = new ArrayList<>();
                detail.add(callEntity.get(j).getDepartmentName().equals("DIGER") ? bundle.getString("Other") + " (" + othersCount + ")" : callEntity.get(j).getDepartmentName());
                detail.add(callEntity.get(j).getCallCount().toString());
                detail.add(callEntity.get(j).getCallLeg().toString());
                detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(callEntity.get(j).getTotalCost().toString(), reportInput.getDigitsAfterFloatPoint()));
                detail.add("");
                detail.add("");
                entityDetail.add(detail);
            }
            details.add(entityDetail);
        }

        // The three actions target columns 0, 5 and 6, each resolved through getOrderColumn for
        // this user and report id. The redirect and the chart action share the same actionValues
        // list.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "number-call-service-Department", 0));
        routeDetail.setValues(actionValues);

        actionChart.setAction("redirect-chart");
        actionChart.setColumn(reportOptionsService.getOrderColumn(user, "number-call-service-Department", 5));
        // Direction 1 opens the outgoing-number dashboard; every other direction opens the
        // incoming one.
        if (reportInput.getDirection() == 1) {
            actionChart.setTarget("dashboard-outgoing-number");

        } else {
            actionChart.setTarget("dashboard-incoming-number");
        }
        actionChart.setValues(actionValues);
        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();
        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("report-directory-modal");
        routeDetailAddGuide.setColumn(reportOptionsService.getOrderColumn(user, "number-call-service-Department", 6));
        routeDetailAddGuide.setValues(actionPhoneNumberType);


        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);
        actions.add(actionChart);
        actions.add(routeDetailAddGuide);
        Map<String, Object> charts = buildCharts(reportInput, user, headers);
        // The chart slot gets an empty list when the page has no rows or when buildCharts returned
        // nothing because graphs are off for the user.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Number_report_by_department"));
        result.setData(data);
        result.setHeaders(reportOptionsService.getColumnOrderedJSONHeader(headers, user, "number-call-service-Department"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("number-call-service-Department");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The " | " suffix on the start date joins it to the end date when the two are shown side
        // by side.
        result.setStartDate(ReportHelper.getLocalizedDateTime(reportInput.getDateStart(), new Locale(user.getLocale()))
                + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(), new Locale(user.getLocale())));
        result.setVisibility(visibility);
        // Row details are attached unless row is explicitly 0; a null row counts as showing
        // details.
        if ((Objects.nonNull(reportInput.getRow()) && reportInput.getRow() != 0) || Objects.isNull(reportInput.getRow())) {
            result.setRowDetail(details);
        }
        return result;
    }

    /**
     * Charts are built only when the user's showGraph value is exactly 1; otherwise an empty map
     * is returned. The order column chooses which department bar data to fetch and which header
     * becomes the chart title. Paired indexes such as 6 and 7 share one data source and take their
     * title from the lower index. Indexes 0, 2 and any unlisted index fall to the default, which
     * uses the count data titled with header 2.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers) {
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            BarReportResponse barReportResponse;
            String title;
            switch (request.getOrderColumnIndex()) {
                case 1 -> {
                    barReportResponse = departmentBarReportService.getDepartmentCallCountData(request, user);
                    title = headers.get(1);
                }
                case 3 -> {
                    barReportResponse = departmentBarReportService.getDepartmentDurationData(request, user);
                    title = headers.get(3);
                }
                case 4 -> {
                    barReportResponse = departmentBarReportService.getDepartmentCostData(request, user);
                    title = headers.get(4);
                }
                case 6, 7 -> {
                    barReportResponse = departmentBarReportService.getDepartmentUnansweredCountData(request, user);
                    title = headers.get(6);
                }
                case 8, 9 -> {
                    barReportResponse = departmentBarReportService.getDepartmentMissedCountData(request, user);
                    title = headers.get(8);
                }
                case 11, 12 -> {
                    barReportResponse = departmentBarReportService.getDepartmentShortAnsweredCountData(request, user);
                    title = headers.get(11);
                }
                case 13, 14 -> {
                    barReportResponse = departmentBarReportService.getDepartmentBusyCountData(request, user);
                    title = headers.get(13);
                }
                case 15, 16 -> {
                    barReportResponse = departmentBarReportService.getDepartmentFaultCountData(request, user);
                    title = headers.get(15);
                }
                case 17, 18 -> {
                    barReportResponse = departmentBarReportService.getDepartmentDurationData(request, user);
                    title = headers.get(17);
                }
                case 19, 20 -> {
                    barReportResponse = departmentBarReportService.getDepartmentCostData(request, user);
                    title = headers.get(19);
                }
                default -> {
                    barReportResponse = departmentBarReportService.getDepartmentCountData(request, user);
                    title = headers.get(2);
                }
            }
            // The pie chart reuses the bar series: each entry is the series name, or "-" when it
            // is empty, paired with its data values combined by cleanAndCombineSeriesValues.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }
            ArrayList<CostReportResponse> pieChart = new ArrayList<>();
            pieChart.add(CostReportResponse.builder().chartData(chartList).build());
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;
    }

    /**
     * The group's department rows are sorted by the column matching the outer sort: 0 by name in
     * natural String order rather than the collator, then call count, call legs, duration and
     * cost. A null sort keyword is treated as ascending, and "desc" is matched ignoring case,
     * unlike the outer sort.
     */
    private List<NumberDepartmentCallEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        List<NumberDepartmentCallEntity> result = new ArrayList<>();
        if (Objects.isNull(orderKey)) orderKey = "";
        switch (orderColumn) {
            case 0:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getDepartmentName).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getDepartmentName)).collect(Collectors.toList());
                }
                break;
            case 1:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getCallCount).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getCallCount)).collect(Collectors.toList());
                }
                break;
            case 2:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getCallLeg).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getCallLeg)).collect(Collectors.toList());
                }
                break;
            case 3:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getDuration).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getDuration)).collect(Collectors.toList());
                }
                break;
            case 4:
                if (orderKey.equalsIgnoreCase("desc")) {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getTotalCost).reversed()).collect(Collectors.toList());
                } else {
                    result = ((List<NumberDepartmentCallEntity>) entry.getValue()).stream().sorted(Comparator.comparing(NumberDepartmentCallEntity::getTotalCost)).collect(Collectors.toList());
                }
                break;
            default:
                break;
        }
        // Move the aggregated "DIGER" (others) department to the end of the list
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getDepartmentName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }

    /**
     * Each value filter removes groups whose sum lies outside its min and max; both bounds are
     * kept, so min "2" and max "10" keep 2 and 10 and drop 1 and 11. Several filters combine,
     * since each one prunes the list the previous one left. Id 4 checks call count, 1 call legs, 2
     * duration and 3 cost, and other ids are ignored. Bounds are parsed from strings on every
     * comparison.
     */
    private List<Map.Entry<Object, List<NumberDepartmentCallEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<NumberDepartmentCallEntity>>> listOfEntries) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 4) {
                    // Removal goes through the iterator so the list can shrink during the loop
                    // without a concurrent modification error.
                    for (Iterator<Map.Entry<Object, List<NumberDepartmentCallEntity>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                        Map.Entry<Object, List<NumberDepartmentCallEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumCallCount() > Double.parseDouble(request.getValueFilters().get(i).getMax())) {
                            it.remove();
                        } else if (tmp.getValue().get(0).getSumCallCount() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 1) {
                    for (Iterator<Map.Entry<Object, List<NumberDepartmentCallEntity>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                        Map.Entry<Object, List<NumberDepartmentCallEntity>> tmp = it.next();
                        // Call legs are compared against float-parsed bounds, while the other
                        // three filters parse doubles.
                        if (tmp.getValue().get(0).getTotalCallLeg() > Float.parseFloat(request.getValueFilters().get(i).getMax())) {
                            it.remove();
                        } else if (tmp.getValue().get(0).getTotalCallLeg() < Float.parseFloat(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    for (Iterator<Map.Entry<Object, List<NumberDepartmentCallEntity>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                        Map.Entry<Object, List<NumberDepartmentCallEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumDuration() > Double.parseDouble(request.getValueFilters().get(i).getMax())) {
                            it.remove();
                        } else if (tmp.getValue().get(0).getSumDuration() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    for (Iterator<Map.Entry<Object, List<NumberDepartmentCallEntity>>> it = listOfEntries.iterator(); it.hasNext(); ) {
                        Map.Entry<Object, List<NumberDepartmentCallEntity>> tmp = it.next();
                        if (tmp.getValue().get(0).getSumTotalCost() > Double.parseDouble(request.getValueFilters().get(i).getMax())) {
                            it.remove();
                        } else if (tmp.getValue().get(0).getSumTotalCost() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return listOfEntries;
    }

    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        if (Objects.nonNull(request.getDurationType())) {
            if (request.getDurationType().equals(2)) {
                excelFormat.put(3, ExportCellFormatEnums.FLOAT.getValue());
            } else if (request.getDurationType().equals(3)) {
                excelFormat.put(3, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
            } else {
                excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            }
        } else {
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
        }
        excelFormat.put(4, ExportCellFormatEnums.FLOAT.getValue());
        return excelFormat;
    }

    /**
     * Every collaborator arrives through this constructor, which Spring uses for injection since
     * it is the only one.
     */
    public NumberDepartmentCallService(final HeaderUtility headerUtility, final PhoneNumberFormat phoneNumberFormat, final IReportOptionsService reportOptionsService, final IPermissionsRepository permissionsRepository, final IUpdateCallTablesService updateCallTablesService, final INumberDepartmentCallRepository numberDepartmentCallRepository, final IDepartmentBarReportService departmentBarReportService, final ReportUtility reportUtility) {
        this.headerUtility = headerUtility;
        this.phoneNumberFormat = phoneNumberFormat;
        this.reportOptionsService = reportOptionsService;
        this.permissionsRepository = permissionsRepository;
        this.updateCallTablesService = updateCallTablesService;
        this.numberDepartmentCallRepository = numberDepartmentCallRepository;
        this.departmentBarReportService = departmentBarReportService;
        this.reportUtility = reportUtility;
    }
}
