/*
 * Builds the company breakdown of the per-number call report. Repository rows are grouped by
 * number, filtered by value ranges, sorted, paged and turned into string rows, along with
 * per-company detail lines, grand totals, column visibility, click actions and optional charts.
 * getCompanyNumberCalls drives the flow: it calls applyValueFilters before sorting, orderDetails
 * for each paged row's detail lines and buildCharts near the end. Group-level sums are read from
 * the first row of each group wherever they are used. getExcelColumnFormat separately maps the
 * numeric columns to export cell formats.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberCompanyCallRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberCompanyCallService;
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

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose collaborators are all passed in through the Lombok-generated constructor,
 * one argument per field below.
 */
@Service
@AllArgsConstructor
public class NumberCompanyCallService implements INumberCompanyCallService {
    /**
     * Builds the localized header list and closes it with the company default columns for the
     * report id used throughout this class.
     */
    private HeaderUtility headerUtility;

    /**
     * Masks number-like keys in the first cell, based on the report and phonebook read
     * permissions.
     */
    private PhoneNumberFormat phoneNumberFormat;

    /**
     * Supplies the stored column visibility and column order for the report id, plus a default
     * visibility when the stored one cannot be used.
     */
    private IReportOptionsService reportOptionsService;

    private IPermissionsRepository permissionsRepository;

    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Returns the flat per-company rows that getCompanyNumberCalls groups by number.
     */
    private INumberCompanyCallRepository numberCompanyCallRepository;

    private ReportUtility reportUtility;

    /**
     * Supplies the bar chart data that buildCharts picks according to the sort column.
     */
    private ICompanyBarReportService companyBarReportService;

    /**
     * Produces one page of the report. The number of groups left after filtering gives the
     * filtered and total record counts, and the grand totals cover every filtered group, not just
     * the page. A request length of zero returns only those counts and totals, with no rows,
     * headers or actions.
     */
    @Override
    public ReportResponse getCompanyNumberCalls(CallListReportRequest reportInput, User user) {
        // One string row per paged number group, seven cells each: number, call count, call leg,
        // duration, cost, chart icon and address-book icon or null.
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Per paged row, the list of that number's company detail lines, in the same order as
        // data.
        ArrayList<Object> details = new ArrayList<>();
        // Per paged row, the address-book modal payload or null, kept aligned with data by index.
        ArrayList<Map<String, ArrayList<String>>> actionPhoneNumberType = new ArrayList<>();

        ReportResponse result = new ReportResponse();

        // Localized labels such as the grand total caption and the "Other" bucket name come from
        // this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(Constants.Headers.NUMBER_COMPANY_REPORT_HEADERS,
                bundle, reportInput.getDurationType());

        headers = this.headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(),
                "number-call-service-Company");

        // Permission levels for this report page and for the phonebook; both feed the masking
        // call, and the phonebook level must be 5 or more before the address-book action is
        // offered.
        Integer readF = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
                "report.grid.number.company");
        Integer phoneBookPermission = this.permissionsRepository.findReadPermissionByUserIdAndPageId(user.getUserId(),
                "phonebook");
        JSONObject columnVisibility;
        try {
            columnVisibility = this.reportOptionsService.getColumnVisibility(user.getUserId(),
                    "number-call-service-Company");
            // Throwing here sends a stored visibility whose column count differs from the headers
            // into the catch, so visibility lookups by column index stay in range.
            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Also reached when getColumnVisibility itself fails, so the report still renders with
            // the default visibility for the current header count.
            columnVisibility = this.reportOptionsService.getDefaultVisibility(headers.size());
        }

        // Read again further down to hide the call-count column.
        Boolean isCallCountHide = FilterSelector.createWhereClause(reportInput).getHideCallCount();

        // The daily call-table update is skipped only when the login type is "vcr", compared
        // ignoring case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, reportInput, columnVisibility, headers,
                    false, bundle);
        }

        // Runs before the query and before the paging bounds further down, both of which read the
        // request's length.
        ReportHelper.setLengthWithTopParameter(reportInput);
        // Rows come back one per number and company; grouping below turns them into one report row
        // per number.
        List<NumberCompanyCallEntity> calls = this.numberCompanyCallRepository.getCompanyCallList(reportInput);

        ArrayList<Map<String, ArrayList<String>>> actionValues = new ArrayList<>();
        Long totalDuration = 0L, totalCallCount = 0L, totalCallLeg = 0L;
        Double totalCost = 0D;

        // groupingBy yields a map with no useful order, so the entries are copied, filtered and
        // sorted explicitly before paging.
        Map<Object, List<NumberCompanyCallEntity>> entityListGrouped = calls.stream()
                .collect(Collectors.groupingBy(w -> w.getGroupId()));

        Set<Map.Entry<Object, List<NumberCompanyCallEntity>>> entries = entityListGrouped.entrySet();
        // Orders groups by the request's sort column, reading sums from each group's first row.
        // Column 0 compares the group keys as text with a Turkish collator, 2 uses call legs, 3
        // duration, 4 cost, and any other index falls back to call count.
        Comparator<Map.Entry<Object, List<NumberCompanyCallEntity>>> valueComparator = (e1, e2) -> {

            Double v1;
            Double v2;
            if (reportInput.getOrderColumnIndex() == 0) {

                // A new Turkish collator is created for every comparison; it orders dotted and
                // dotless letters the Turkish way.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }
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

            // Values are boxed as Double so call counts, legs, durations and costs of different
            // numeric types compare on one scale.
            return v1.compareTo(v2);
        };


        List<Map.Entry<Object, List<NumberCompanyCallEntity>>> listOfEntries = new ArrayList<>(entries);
        // Filtering runs before sorting and paging, so removed groups count toward neither the
        // page, the totals nor the record counts.
        listOfEntries = applyValueFilters(reportInput, listOfEntries);
        // Only the exact lower-case keyword "desc" reverses the order; null or anything else sorts
        // ascending.
        if (Objects.nonNull(reportInput.getOrderSortKeyword()) && reportInput.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        // A LinkedHashMap keeps the sorted order while being rebuilt from the sorted entry list.
        LinkedHashMap<Object, List<NumberCompanyCallEntity>> sortedByValue =
                new LinkedHashMap<>(listOfEntries.size());

        for (Map.Entry<Object, List<NumberCompanyCallEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }


        // A positional view of the sorted groups, so the paging loop can index by start and end.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        Integer endIndex;
        // endIndex is capped at the group count. For example, start 20, length 10 and 25 groups
        // gives 25; with 40 groups it gives 30.
        if (reportInput.getStart() + reportInput.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();
        } else {
            endIndex = reportInput.getLength() + reportInput.getStart();
        }

        // Grand totals add up every filtered group, not only the page. Two groups with call counts
        // 3 and 4 give a total of 7 even if only one of them is on the page.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);

            // Call count and call legs are truncated with intValue before being added to the Long
            // totals.
            totalCallCount += ((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getSumCallCount().intValue();
            totalDuration += ((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getSumDuration();
            totalCallLeg += ((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getTotalCallLeg().intValue();
            totalCost += ((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getSumTotalCost();
        }
        ArrayList<Boolean> visibility = new ArrayList<>();
        ArrayList<String> grandTotals = new ArrayList<>();

        // Internal-call reports hide column 1 and also columns 4 and 5 below.
        if (reportInput.isShowInternalCalls()) {
            columnVisibility.put("1", false);
        }
        // Column 4 stays visible only for direction 1 without internal calls. Column 5 is hidden
        // for direction 0 or internal calls. These entries overwrite the stored visibility for
        // this response.
        if (reportInput.getDirection() != 1 || reportInput.isShowInternalCalls()) {
            columnVisibility.put("4", false);
        }
        if (reportInput.isShowInternalCalls() || reportInput.getDirection() == 0) {
            columnVisibility.put("5", false);
        }
        // A filter that hides call counts hides column 1 whatever the stored setting says.
        if (isCallCountHide) {
            columnVisibility.put("1", false);
        }


        // Direction 0 turns headers 4 and 5 into "-", and direction 2 turns header 4 into "-". A
        // "-" header is always reported as invisible in the loop below.
        if (reportInput.getDirection().equals(0)) {
            headers.set(4, "-");
            headers.set(5, "-");
        }
        if (reportInput.getDirection().equals(2)) {
            headers.set(4, "-");
        }

        // Builds the visibility and grand total lists in step with the headers, so both have
        // exactly one entry per header.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals("-")) {
                visibility.add(false);
            } else {
                // Visibility keys are the column index as a string, which matches the keys written
                // above.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
            if (i == 0) {
                grandTotals.add(bundle.getString("Overall_total"));
            } else if (i == 1) {
                grandTotals.add(totalCallCount.toString());
            } else if (i == 2) {
                grandTotals.add(totalCallLeg.toString());
            } else if (i == 3) {
                // Total duration is formatted with the same duration type and decimal digits as
                // the row cells.
                grandTotals.add(DateTimeUtility.setDurationOfReports(Long.valueOf(totalDuration.toString()),
                        reportInput.getDurationType(),
                        reportInput.getDigitsAfterFloatPoint()));
            } else if (i == 4) {
                grandTotals.add(Formatter.formatFloatingPoint(totalCost.toString(), reportInput.getDigitsAfterFloatPoint()));
            } else {
                // Columns past the cost column get an empty total cell.
                grandTotals.add("");
            }

        }

        // Converts the group count to Long through its string form before passing it on together
        // with the request's top value.
        Long count = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), reportInput.getTop());

        result.setRecordsFiltered(count);
        result.setRecordsTotal(count);
        // Grand totals are sent only when no top limit is requested.
        result.setGrandTotals(reportInput.getTop() == null ? grandTotals : null);

        // Length 0 asks for counts and totals only, so the method returns before any rows,
        // actions, charts or headers are set.
        if (reportInput.getLength() == 0) {
            return result;
        }

        // Accepts keys made only of digits, '*', '#', '+', parentheses, spaces and hyphens. Such
        // keys are routed as phone numbers; any other key is routed as a description.
        String numberFormatRegex = "[0-9*#+() -]*";
        Pattern pattern = Pattern.compile(numberFormatRegex);

        // Walks only the requested page, from start up to the capped endIndex.
        for (int i = reportInput.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);

            ArrayList<String> entity = new ArrayList<>();

            // -- ORTAK ALANLAR
            entity.add(NumberUtils
                    .isParsable(call.getKey().toString()
                            .replaceAll("[^a-zA-Z0-9_]", ""))
                    ? phoneNumberFormat.maskNumber(call.getKey().toString(), readF, phoneBookPermission)
                    : call.getKey().toString());
            // The sums in cells 1 to 4 come from the group's first row, in the same column order
            // as the headers and grand totals.
            entity.add(((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getSumCallCount().toString());
            entity.add(((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getTotalCallLeg().toString());
            entity.add(
                    DateTimeUtility.setDurationOfReports(Long.valueOf(((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getSumDuration().toString()),
                            reportInput.getDurationType(),
                            reportInput.getDigitsAfterFloatPoint()));
            entity.add(Formatter.formatFloatingPoint(((NumberCompanyCallEntity) ((List) call.getValue()).get(0))
                    .getSumTotalCost().toString(), reportInput.getDigitsAfterFloatPoint())
            );
            // Chart icon cell; the chart action is bound to column 5, the position of this cell.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            Map<String, ArrayList<String>> phoneNumberActionType = new HashMap<>();
            // The address-book icon and modal payload appear only when the group's first row is
            // flagged undefined and the phonebook permission is at least 5. Otherwise the cell and
            // the payload are null, so actionPhoneNumberType stays index-aligned with data.
            if (Boolean.TRUE.equals(((NumberCompanyCallEntity) ((List) call.getValue()).get(0)).getIsUndefined())
                    && phoneBookPermission >= 5) {

                entity.add("<a href=\"#\"><i class=\"far fa-address-book\"></i></a>");
                // The modal receives the same masked or raw number text that is shown in the first
                // cell.
                phoneNumberActionType.put("phone_number",
                        new ArrayList<>(Collections.singletonList(NumberUtils
                                .isParsable(call.getKey().toString()
                                        .replaceAll("[^a-zA-Z0-9_]", ""))
                                ? phoneNumberFormat.maskNumber(call.getKey().toString(), readF, phoneBookPermission)
                                : call.getKey().toString()))
                );
            } else {
                entity.add(null);
                phoneNumberActionType = null;
            }
            actionPhoneNumberType.add(phoneNumberActionType);

            data.add(entity);

            // -- DETAY BACKEND
            ArrayList<Object> entityDetail = new ArrayList<>();
            // Without a row setting, 5 rows are assumed. The "Other" count is the distinct
            // companies minus rows plus one: 12 distinct companies with 5 rows gives 8.
            Integer rowCount = reportInput.getRow() == null ? 5 : reportInput.getRow();
            Integer othersCount =
                    ((NumberCompanyCallEntity) ((List) call.getValue())
                            .get(0)).getDistinctCompanyCount() - rowCount + 1;
            // Detail lines follow the same column and direction as the main sort; see orderDetails
            // for the columns it supports.
            List<NumberCompanyCallEntity> callEntity =
                    orderDetails(call, reportInput.getOrderColumnIndex(), reportInput.getOrderSortKeyword());
            Map<String, ArrayList<String>> actions = new HashMap<>();
            ArrayList<String> phoneNumber = new ArrayList<>();
            ArrayList<String> description = new ArrayList<>();
            Matcher matcher = pattern.matcher(call.getKey().toString());
            // A first cell containing '*' has been masked, so the redirect and chart actions for
            // this row get null instead of the number.
            if (entity.get(0).contains("*")) {
                actionValues.add(null);
            } else {
                // The raw key, not the masked text, is tested and sent: keys matching the number
                // pattern go under "phone_number", others under "phone_description".
                if (Boolean.TRUE.equals(matcher.matches())) {
                    phoneNumber.add(call.getKey().toString());
                    actions.put("phone_number", phoneNumber);
                } else {
                    description.add(call.getKey().toString());
                    actions.put("phone_description", description);
                }
                actionValues.add(actions);
            }
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<Object> detail = new ArrayList<>();
                // The "DIGER" row is shown as the localized "Other" label followed by how many
                // companies it stands for.
                detail.add(callEntity.get(j).getCompanyName().equals("DIGER") ? bundle.getString("Other") + " (" + othersCount + ")" :
                        callEntity.get(j).getCompanyName());
                detail.add(callEntity.get(j).getCallCount().toString());
                detail.add(callEntity.get(j).getCallLeg().toString());
                detail.add(DateTimeUtility.setDurationOfReports(Long.valueOf(callEntity.get(j).getDuration().toString()),
                        reportInput.getDurationType(),
                        reportInput.getDigitsAfterFloatPoint()));
                detail.add(Formatter.formatFloatingPoint(callEntity.get(j).getTotalCost().toString(),
                        reportInput.getDigitsAfterFloatPoint()));
                // Two empty cells pad each detail line to the same seven columns as the main rows.
                detail.add("");
                detail.add("");
                entityDetail.add(detail);
            }
            details.add(entityDetail);

        }

        // Three row actions are built: a redirect to the call details on the number column, a
        // chart redirect on the chart icon column, and the address-book modal on its icon column.
        // Each column index is mapped through the user's stored column order.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        ActionRouteDetail actionChart = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("call-details-report-all");
        routeDetail.setColumn(
                this.reportOptionsService.getOrderColumn(user, "number-call-service-Company", 0));
        // The redirect and chart actions share the same actionValues list, so both get null for
        // masked rows.
        routeDetail.setValues(actionValues);

        actionChart.setAction("redirect-chart");
        actionChart.setColumn(
                this.reportOptionsService.getOrderColumn(user, "number-call-service-Company", 5));
        // Direction 1 targets the outgoing number dashboard; every other direction targets the
        // incoming one.
        if (reportInput.getDirection() == 1)
            actionChart.setTarget("dashboard-outgoing-number");
        else
            actionChart.setTarget("dashboard-incoming-number");

        actionChart.setValues(actionValues);

        ActionRouteDetail routeDetailAddGuide = new ActionRouteDetail();
        routeDetailAddGuide.setAction("show-modal");
        routeDetailAddGuide.setTarget("report-directory-modal");
        routeDetailAddGuide.setColumn(
                this.reportOptionsService.getOrderColumn(user, "number-call-service-Company", 6));
        routeDetailAddGuide.setValues(actionPhoneNumberType);

        ArrayList<ActionRouteDetail> actions = new ArrayList<>();
        actions.add(routeDetail);
        actions.add(actionChart);
        actions.add(routeDetailAddGuide);

        // Charts are requested even when the page is empty, but they are discarded below in that
        // case.
        Map<String, Object> charts = buildCharts(reportInput, user, headers);

        // An empty list replaces the chart map when there are no rows or when buildCharts returned
        // nothing, which happens when the user has graphs turned off.
        result.setChart(CollectionUtils.isEmpty(data) || charts.isEmpty() ? new ArrayList<>() : charts);

        result.setReportTitle(bundle.getString("Number_report_by_company"));
        result.setData(data);
        result.setHeaders(
                this.reportOptionsService.getColumnOrderedJSONHeader(headers, user,
                        "number-call-service-Company"));
        result.setActions(actions);
        result.setDraw(0);
        result.setReportId("number-call-service-Company");
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(0);
        result.setNumberOfDigitsAfterFloatPoint(reportInput.getDigitsAfterFloatPoint());
        // The start date carries a trailing " | " so that start and end can be shown side by side.
        result.setStartDate(
                ReportHelper.getLocalizedDateTime(reportInput.getDateStart(),
                        new Locale(user.getLocale())) + " | ");
        result.setEndDate(
                ReportHelper.getLocalizedDateTime(reportInput.getDateEnd(),
                        new Locale(user.getLocale())));
        result.setVisibility(visibility);
        // Row details are attached unless the row setting is exactly 0; a null setting still
        // attaches them.
        if (Objects.nonNull(reportInput.getRow()) && reportInput.getRow() != 0 || Objects.isNull(reportInput.getRow())) {
            result.setRowDetail(details);
        }
        return result;
    }

    /**
     * Returns an empty map unless the user's showGraph value is 1. Otherwise the sort column picks
     * which company bar data to fetch and which header becomes the chart title, and the same
     * series are flattened into one pie chart entry.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers) {
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            String title;
            BarReportResponse barReportResponse;

            // Column pairs such as 6 and 7 share one data source and take their title from the
            // first column of the pair. Column 0, 2, 5 and any index not listed fall to the
            // default count data titled by header 2.
            switch (request.getOrderColumnIndex()) {
                case 1: {
                    barReportResponse = this.companyBarReportService.getCompanyCallCountData(request, user);
                    title = headers.get(1);
                }
                break;
                case 3: {
                    barReportResponse = this.companyBarReportService.getCompanyDurationData(request, user);
                    title = headers.get(3);
                }
                break;
                case 4: {
                    barReportResponse = this.companyBarReportService.getCompanyCostData(request, user);
                    title = headers.get(4);
                }
                break;
                case 6:
                case 7: {
                    barReportResponse = this.companyBarReportService.getCompanyUnansweredCountData(request, user);
                    title = headers.get(6);
                }
                break;
                case 8:
                case 9: {
                    barReportResponse = this.companyBarReportService.getCompanyMissedCountData(request, user);
                    title = headers.get(8);
                }
                break;
                case 11:
                case 12: {
                    barReportResponse = this.companyBarReportService.getCompanyShortAnsweredCountData(request, user);
                    title = headers.get(11);
                }
                break;
                case 13:
                case 14: {
                    barReportResponse = this.companyBarReportService.getCompanyBusyCountData(request, user);
                    title = headers.get(13);
                }
                break;
                case 15:
                case 16: {
                    barReportResponse = this.companyBarReportService.getCompanyFaultCountData(request, user);
                    title = headers.get(15);
                }
                break;
                case 17:
                case 18: {
                    barReportResponse = this.companyBarReportService.getCompanyDurationData(request, user);
                    title = headers.get(17);
                }
                break;
                case 19:
                case 20: {
                    barReportResponse = this.companyBarReportService.getCompanyCostData(request, user);
                    title = headers.get(19);
                }
                break;
                default: {
                    barReportResponse = this.companyBarReportService.getCompanyCountData(request, user);
                    title = headers.get(2);
                }
                break;
            }

            // Each series becomes a two-item pie entry: its name, or "-" when the name is null or
            // empty, followed by its values combined by cleanAndCombineSeriesValues.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(this.reportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }

            // The pie chart is wrapped in a one-element list of CostReportResponse, built with the
            // Lombok builder, holding all series entries.
            ArrayList<CostReportResponse> pieChart = new ArrayList<>();
            pieChart.add(CostReportResponse
                    .builder()
                    .chartData(chartList)
                    .build());

            // The keys "pieChart", "barChart" and "report_title" are what the response carries as
            // its chart payload.
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title", title);
        }
        return charts;
    }

    /**
     * Returns the group's company rows sorted by column 0 to 4 (company name, call count, call
     * leg, duration or total cost), reversed when the keyword equals "desc" ignoring case. For any
     * other column the list stays empty, so that row gets no detail lines.
     */
    private List<NumberCompanyCallEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        List<NumberCompanyCallEntity> result = new ArrayList<>();
        switch (orderColumn) {
            case 0:
                if ("desc".equalsIgnoreCase(orderKey))
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getCompanyName).reversed())
                            .collect(Collectors.toList());
                else
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getCompanyName))
                            .collect(Collectors.toList());
                break;
            case 1:
                if ("desc".equalsIgnoreCase(orderKey))
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getCallCount).reversed())
                            .collect(Collectors.toList());
                else
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getCallCount))
                            .collect(Collectors.toList());

                break;
            case 2:
                if ("desc".equalsIgnoreCase(orderKey))
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getCallLeg).reversed())
                            .collect(Collectors.toList());
                else
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getCallLeg))
                            .collect(Collectors.toList());
                break;
            case 3:
                if ("desc".equalsIgnoreCase(orderKey))
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getDuration).reversed())
                            .collect(Collectors.toList());
                else
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getDuration))
                            .collect(Collectors.toList());
                break;
            case 4:
                if ("desc".equalsIgnoreCase(orderKey))
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getTotalCost).reversed())
                            .collect(Collectors.toList());
                else
                    result = ((List<NumberCompanyCallEntity>) entry.getValue())
                            .stream()
                            .sorted(Comparator.comparing(NumberCompanyCallEntity::getTotalCost))
                            .collect(Collectors.toList());
                break;
        }

        // move the "DIGER" (others) row to the end
        for (int i = 0; i < result.size(); i++) {
            // Moves a row named "DIGER" to the end whatever the sort order. The row is appended
            // before it is removed at i, so the list size stays the same during the loop.
            if (result.get(i).getCompanyName().equals("DIGER")) {
                result.add(result.get(i));
                result.remove(i);
            }
        }
        return result;
    }

    /**
     * Keeps only groups whose value lies inside every requested range, bounds included, and
     * returns the list that was passed in after removing the rest. Filter ids map to fields as 4
     * call count, 1 call legs, 2 duration and 3 cost; other ids are ignored. A null filter list
     * returns the entries unchanged.
     */
    private List<Map.Entry<Object, List<NumberCompanyCallEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<NumberCompanyCallEntity>>> listOfEntries) {
        // Each filter removes entries through its own iterator, so several filters combine as AND
        // on the shrinking list.
        if (Objects.isNull(request.getValueFilters())) return listOfEntries;
        int valueFiltersSize = request.getValueFilters().size();
        for (int i = 0; i < valueFiltersSize; i++) {
            if (request.getValueFilters().get(i).getId() == 4) {
                Iterator<Map.Entry<Object, List<NumberCompanyCallEntity>>> it = listOfEntries.iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, List<NumberCompanyCallEntity>> tmp = it.next();
                    // Call count is truncated to int and compared against the parsed bounds.
                    // Example: min "5" and max "10" keep a count of 7 and remove 11. A non-numeric
                    // bound makes parseDouble throw NumberFormatException, which reaches the
                    // caller.
                    if (tmp.getValue().get(0).getSumCallCount().intValue() > Double.parseDouble(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumCallCount().intValue() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                        it.remove();
                    }
                }
            } else if (request.getValueFilters().get(i).getId() == 1) {
                Iterator<Map.Entry<Object, List<NumberCompanyCallEntity>>> it = listOfEntries.iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, List<NumberCompanyCallEntity>> tmp = it.next();
                    // Call legs are compared against bounds parsed as float, unlike the other
                    // filters, which parse double.
                    if (tmp.getValue().get(0).getTotalCallLeg().intValue() > Float.parseFloat(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getTotalCallLeg().intValue() < Float.parseFloat(request.getValueFilters().get(i).getMin())) {
                        it.remove();
                    }
                }
            } else if (request.getValueFilters().get(i).getId() == 2) { //Value filter -> süre
                Iterator<Map.Entry<Object, List<NumberCompanyCallEntity>>> it = listOfEntries.iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, List<NumberCompanyCallEntity>> tmp = it.next();
                    // Duration is compared as a long against the bounds, in whatever unit the
                    // entity stores it.
                    if (tmp.getValue().get(0).getSumDuration().longValue() > Double.parseDouble(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumDuration().longValue() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                        it.remove();
                    }
                }
            } else if (request.getValueFilters().get(i).getId() == 3) {
                Iterator<Map.Entry<Object, List<NumberCompanyCallEntity>>> it = listOfEntries.iterator();
                while (it.hasNext()) {
                    Map.Entry<Object, List<NumberCompanyCallEntity>> tmp = it.next();
                    // Cost is compared unrounded against the double bounds, before any decimal
                    // formatting.
                    if (tmp.getValue().get(0).getSumTotalCost() > Double.parseDouble(request.getValueFilters().get(i).getMax())
                            || tmp.getValue().get(0).getSumTotalCost() < Double.parseDouble(request.getValueFilters().get(i).getMin())) {
                        it.remove();
                    }
                }
            }
        }
        return listOfEntries;
    }

    /**
     * Maps export column indexes to cell formats: 1 and 2 are integers, 4 is a float, and 3
     * depends on the duration type. Column 0, the number text, gets no entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
        // Duration type 2 exports as float and 3 as seconds shown as hh:mm:ss. Any other value, or
        // null, exports as integer.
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
}
