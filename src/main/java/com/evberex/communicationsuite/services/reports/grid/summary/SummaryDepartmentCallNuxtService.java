/*
 * Builds the department call summary grid: it normalizes the request, shapes the column metadata,
 * reads totals or detail rows, formats per-department detail rows and optionally adds bar and pie
 * charts. getDepartmentCalls drives the flow. It defaults and trims request fields, then lets
 * setAppLevelAdjustments rewrite the column attributes and possibly clear the detail, then reads
 * either overall totals or detail rows from the repositories. Detail rows are padded by the two
 * range-based fill methods, labelled through getOtherRowString and generateMonthlyDetail, and
 * grouped by dense rank into nested row lists. buildGrandTotalAndRCount returns early when only
 * counts are wanted, and buildCharts picks a bar service through barFactory or barFactoryBreakdown
 * by sort key. The request object is changed along the way, so later steps see what earlier ones
 * set.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryDepartmentCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static com.evberex.communicationsuite.utilities.DateTimeUtility.setDurationOfReports;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPoint;
import static com.evberex.communicationsuite.utilities.ReportUtility.isVisited;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.delegateSizeOfReports;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.setLengthWithTopParameter;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.avtivateValueFilterListOrg;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.percentFormat;
import static java.lang.Boolean.FALSE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.util.StringUtils.hasLength;

/**
 * Spring service whose collaborators are injected through the Lombok all-arguments constructor, so
 * the order of the fields below is the constructor's parameter order.
 */
@Service
@AllArgsConstructor
public class SummaryDepartmentCallNuxtService implements ISummaryDepartmentCallNuxtService, LoggerSupport {

    /**
     * Refreshes the daily call tables before the report is read; it is called only for login types
     * other than "vcr".
     */
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Supplies the overall totals and the undetailed row list, and supplies the detail rows when
     * the request is not in date-pivot mode.
     */
    private ISummaryDepartmentCallNuxtRepository summaryDepartmentCallNuxtRepository;

    /**
     * Supplies the page metadata entity and the header text for the row-detail column.
     */
    private ReportUtility reportUtility;

    /**
     * Column setup, header groups, meta name and call direction filling, shared with the other
     * call list reports.
     */
    private CallListUtil callListUtil;

    /**
     * Bar chart data by sort key for every request whose detail is not title, noteHeader or
     * userType.
     */
    private IDepartmentBarReportNuxtService departmentBarReportNuxtService;

    /**
     * Bar chart data by sort key for the title, noteHeader and userType details.
     */
    private IDepartmentBarBreakdownReportService departmentBarBreakdownReportService;

    /**
     * Resolves date columns on the request and serves the detail rows when the custom date column
     * is one of the all-value filter columns.
     */
    private ISummaryDepartmentDateReportNuxtRepository summaryDepartmentDateReportNuxtRepository;

    /**
     * Returns the grid for one page request. Without a detail, data holds the listed rows and
     * details is null. With a detail, data holds one row per department and details holds, for
     * each department, its list of formatted detail rows. The request is changed in place by the
     * steps below.
     */
    @Override
    public GridResponse<ReportModel> getDepartmentCalls(
            CallListReportNuxtRequest request,
            User user,
            boolean onlyMetaData,
            boolean isExport,
            String pageId
    ) throws UnprocessableEntityException {

        // Rows returned as grid data in detail mode: the first row of each dense rank, or every
        // row that has an organization in date-pivot mode.
        List<SummaryDepartmentCallNuxtEntity> data = new ArrayList<>();

        // Dense ranks already seen; isVisited checks it so that only the first row of each
        // department reaches data.
        Set<String> entities = new HashSet<>();

        // Formatted rows of the department currently being assembled; it is moved into rowDetail
        // when the dense rank changes.
        List<List<String>> detailList = new ArrayList<>();

        // One entry per department, each being the detailList built for it, in the order the rows
        // arrive.
        List<List<List<String>>> rowDetail = new ArrayList<>();

        // Holds the current department's Other row so that it can be appended after that
        // department's regular rows.
        List<String> others = new ArrayList<>();

        // Localized labels come from the messages bundle for the user's locale; getString throws
        // MissingResourceException for a missing key wherever it is not caught below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Direction defaults to 0.
        if (isNull(request.getDirection())) {
            request.setDirection(0);
        }

        // Date type 8 drops any requested detail before the metadata and the queries are built, so
        // that request takes the undetailed path.
        if (request.getDateType().intValue() == 8 && nonNull(request.getDetail())) {
            request.setDetail(null);
        }

        // Taken from the where clause built from the request. It hides the callCount column in
        // setAppLevelAdjustments and is also passed to the table update.
        Boolean isCallCountHide = CallListFilterSelectorNuxt
                .createWhereClause(request).getHideCallCount();

        // Runs on the request before the metadata and the queries, so both see the request after
        // its top parameter is applied.
        setLengthWithTopParameter(request);

        ReportMetaDataEntity reportMetaDataEntity =
                this.reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Login type "vcr" skips the daily table update; every other login type refreshes the call
        // tables for callCount first.
        if (!ContextManager.get().getLoginType().equalsIgnoreCase("vcr")) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(
                    isCallCountHide,
                    request,
                    reportMetaDataEntity,
                    false,
                    bundle,
                    "callCount"
            );
        }

        // Runs before setAppLevelAdjustments and the queries, which read the request's custom date
        // column settings.
        summaryDepartmentDateReportNuxtRepository.resolveDColumns(request);

        // May clear the detail (an unsupported detail, or months over a range inside one month),
        // so every detail check after this line sees the adjusted value.
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);

        // Details under which the callCount cell of each detail row is left blank.
        List<String> subDetails = List.of(
                "title",
                "noteHeader",
                "userType",
                "duration",
                "ringDuration",
                "totalDuration"
        );

        // Exact string match only; a null or empty detail never hides the cell.
        boolean isHideCallCount = hasLength(request.getDetail()) && subDetails.stream()
                .anyMatch(subDetail -> request.getDetail().equals(subDetail));

        // Both branches below assign calls, rCount and grandTotals before the response is built.
        List<SummaryDepartmentCallNuxtEntity> calls;
        Long rCount;
        List<String> grandTotals;

        if (isNull(request.getDetail())) {
            // Without a detail, the totals come from one aggregate query instead of being read
            // from the rows.
            CountsOfReports counts = this.summaryDepartmentCallNuxtRepository.getTotal(request);

            // Total row count used for paging, derived from the query count together with the
            // request's top value.
            rCount = delegateSizeOfReports(counts.getRCount(), request.getTop());

            // Fixed cell order: label, call count, leg count, formatted duration, then cost with
            // the request's decimal digits; the optional column totals follow.
            grandTotals = new ArrayList<>(Arrays.asList(

                    bundle.getString("Overall_total"),

                    counts.getCallCount().toString(),

                    counts.getLegCount().toString(),

                    setDurationOfReports(
                            counts.getDuration(),
                            request.getDurationType(),
                            request.getDigitsAfterFloatPoint()
                    ),

                    formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint())
            ));

            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

                // At most five optional columns are supported; extra definitions are ignored here
                // and in every other optional-column loop of this class.
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                // Optional columns are numbered from 1, matching the optional1 to optional5
                // attribute values added in setAppLevelAdjustments.
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);

                    grandTotals.add(optionalDetail);
                }
            }

            // A null flag counts as false. When the flag is true, the caller gets the totals and
            // the count without any rows being read or any charts being built.
            if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(
                        request,
                        user,
                        bundle,
                        reportMetaDataEntity,
                        rCount,
                        grandTotals
                );
            }

            // Undetailed rows go into the grid data unformatted.
            calls = this.summaryDepartmentCallNuxtRepository.getCallList(request);
        }
        else {

            // Date-pivot mode: when the custom date column is one of the all-value filter columns,
            // rows come from the date report repository; otherwise the plain detail query runs.
            calls = hasLength(request.getCustomDateColumn())
                    && ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                    ? this.summaryDepartmentDateReportNuxtRepository.getCallList(request)
                    : this.summaryDepartmentCallNuxtRepository.getCallDetail(request);

            // Every detail row carries the grand totals, so the first row supplies them; a null
            // total becomes an empty cell.
            if (!calls.isEmpty()) {

                grandTotals = new ArrayList<>(
                        Arrays.asList(
                                bundle.getString("Overall_total"),
                                calls.get(0).getCallCountGrandTotal() == null ? "" :
                                        calls.get(0).getCallCountGrandTotal().toString(),
                                calls.get(0).getLegCountGrandTotal() == null ? "" : calls.get(0).getLegCountGrandTotal().toString(),
                                calls.get(0).getDurationGrandTotal() == null ? "" : calls.get(0).getDurationGrandTotal(),
                                calls.get(0).getCostGrandTotal() == null ? "" : calls.get(0).getCostGrandTotal()
                        )
                );

                // In pivot mode the first row also carries one total per date pivot column. They
                // are appended after cost, in the same order as the pivot attributes inserted
                // after cost.
                if (hasLength(request.getCustomDateColumn())
                        && ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                        && nonNull(request.getDetail())
                ) {
                    for (Object entity : calls.get(0).getGrandTotalDatePivot()) {
                        grandTotals.add(nonNull(entity) ? entity.toString() : "");
                    }
                }

                // Optional totals come from the first row, in the same positions as in the
                // undetailed branch.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);

                        grandTotals.add(optionalDetail);
                    }
                }

                // The totals row ends with two empty cells.
                grandTotals.add("");

                grandTotals.add("");

                // In detail mode the row count also comes from the first row.
                rCount = calls.get(0).getRCount();
            }
            else {
                // No rows: zeros for the four measures, one empty trailing cell, and a count of 0.
                grandTotals = new ArrayList<>(
                        Arrays.asList(
                                bundle.getString("Overall_total"),
                                "0",
                                "0",
                                "0",
                                "0.0",
                                ""
                        )
                );

                rCount = 0L;
            }

            // Same early exit as the undetailed branch, taken after the totals are known but
            // before the rows are reshaped.
            if (nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(
                        request,
                        user,
                        bundle,
                        reportMetaDataEntity,
                        rCount,
                        grandTotals
                );
            }

            // Number-range and date-range details get one row per range per department, with zero
            // rows inserted for missing ranges. The non-empty check matters because the
            // number-range fill reads the first row without checking.
            if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                    .anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()
            ) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            }
            else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream()
                    .anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            }

            // p holds the previous row's dense rank; an empty p marks the first row, so no group
            // is flushed before it.
            String p = "";

            // Counts the processed non-pivot rows so that the last one can flush the final group.
            int count = 0;

            for (SummaryDepartmentCallNuxtEntity call : calls) {

                List<String> detail = new ArrayList<>();

                // Number of distinct years across all rows; the quarter label includes the year
                // only when this exceeds 1.
                long yearDistinct =
                        calls.stream().map(SummaryDepartmentCallNuxtEntity::getYear).distinct().count();

                // A row enters data when it has an organization and either pivot mode is on (every
                // such row) or its dense rank is seen for the first time (one row per department).
                if (nonNull(call.getOrganization()) && (
                        hasLength(request.getCustomDateColumn())
                                && ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                                || nonNull(call.getDenseRank())
                                && FALSE.equals(isVisited(call.getDenseRank().toString(), entities))
                )) {
                    data.add(call);
                }

                // Pivot rows are returned as data only. No detail lists are built for them, so
                // rowDetail stays empty in pivot mode.
                if (hasLength(request.getCustomDateColumn())
                        && ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                ) {
                    continue;
                }

                ++count;

                // Label selection: a detail of "DIGER" takes the Other label; days and the
                // fallback branch translate or pass the value; months and quarters build period
                // labels; call type and direction use the CallListUtil titles.
                if (call.getDetail().equals("DIGER")) {
                    detail.add(getOtherRowString(request, call, bundle));
                }
                else if (request.getDetail().equals("days")) {
                    // Day details are used as bundle keys, so an unknown day throws
                    // MissingResourceException.
                    detail.add(bundle.getString(call.getDetail()));
                }
                else if (request.getDetail().equals("months")) {
                    detail.add(generateMonthlyDetail(request, call, bundle));
                }
                else if (request.getDetail().equals("quarters")) {
                    if (yearDistinct > 1) {
                        // For example, detail 2 over rows spanning two years gives "2", then the
                        // quarters_bundle text, then " , " and the row's year.
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                    }
                    else {
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                    }
                }
                else if (request.getDetail().equals("callType")) {

                    detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                }
                else if (request.getDetail().equals("callDir")) {

                    detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                }
                else {
                    // Only without_call_note and Other are translated; any other value is shown as
                    // stored.
                    detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ?
                            bundle.getString("without_call_note") :
                            call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") : call.getDetail());
                }

                // Percentages need showPercentages. noPercentages matters only together with it,
                // and then selects the value-plus-percentage form.
                boolean showPercent = request.getEnablePercentView() != null
                        && request.getEnablePercentView().contains("showPercentages");

                boolean noPercent = request.getEnablePercentView() != null
                        && request.getEnablePercentView().contains("noPercentages");

                // normal numbers
                if (!showPercent) {
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getDurationDetail());
                    detail.add(call.getCostDetail());
                }
                // number (percentage)
                else if (noPercent) {
                    // Each percentage compares a row's detail value with the department-wide
                    // value. For example, 25 detail calls out of 200 department calls passes 25
                    // and 200. Cost never gets a percentage.
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString() + " (" +
                            percentFormat(
                                    call.getCallCountDetail().longValue(),
                                    call.getCallCount().longValue(),
                                    request.getDigitsAfterFloatPoint()
                            ) + ")"
                    );

                    detail.add(call.getLegCountDetail().toString() + " (" +
                            percentFormat(
                                    call.getLegCountDetail().longValue(),
                                    call.getLegCount().longValue(),
                                    request.getDigitsAfterFloatPoint()
                            )
                            + ")"
                    );

                    // Duration percentages use the numeric durationL fields, because the duration
                    // cells are formatted strings.
                    detail.add(call.getDurationDetail() + " (" +
                            percentFormat(
                                    call.getDurationLDetail().longValue(),
                                    call.getDurationL().longValue(),
                                    request.getDigitsAfterFloatPoint()
                            )
                            + ")"
                    );

                    detail.add(call.getCostDetail());
                }
                // percentage only
                else {
                    detail.add(isHideCallCount ? "" :
                            percentFormat(
                                    call.getCallCountDetail().longValue(),
                                    call.getCallCount().longValue(),
                                    request.getDigitsAfterFloatPoint()
                            )
                    );

                    detail.add(
                            percentFormat(
                                    call.getLegCountDetail().longValue(),
                                    call.getLegCount().longValue(),
                                    request.getDigitsAfterFloatPoint()
                            )
                    );

                    detail.add(
                            percentFormat(
                                    call.getDurationLDetail().longValue(),
                                    call.getDurationL().longValue(),
                                    request.getDigitsAfterFloatPoint()
                            )
                    );

                    detail.add(call.getCostDetail());
                }

                // Optional cells follow cost, in the same order as the optional header attributes.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(call, i);

                        detail.add(optionalDetail);
                    }
                }

                // A change of dense rank closes the previous department: its held Other row is
                // appended last, missing call directions are filled for callDir, and its rows move
                // into rowDetail.
                if (!p.equals("") && !(call.getDenseRank().toString()).equals(p)) {

                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);

                        others = new ArrayList<>();
                    }

                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(
                                request,
                                bundle,
                                detailList,
                                false,
                                false
                        );
                    }

                    rowDetail.add(detailList);

                    detailList = new ArrayList<>();
                }

                // For example, distinctCount 12 with no row setting gives "Other (8)"; with row 6
                // it gives 12 - 5 = 7. A label in that form is held back in others instead of
                // being added in place; the bare Other label of the duration details stays in
                // place.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount()
                        - (nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                }
                else detailList.add(detail);

                // Remembers this department's rank for the change check on the next row.
                p = call.getDenseRank().toString();

                // After the last non-pivot row the open department is flushed the same way, since
                // no later rank change will do it.
                if (calls.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);

                        others = new ArrayList<>();
                    }

                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(
                                request,
                                bundle,
                                detailList,
                                false,
                                false
                        );
                    }

                    rowDetail.add(detailList);
                }
            }
        }

        // Undetailed mode returns the rows as data and no details; detail mode returns one row per
        // department as data and the grouped formatted rows as details. fixLeft is kept only when
        // it is below the attribute count, which now includes the pivot and optional columns. The
        // digits default to 0, total is rCount, and the grand totals are left out whenever top is
        // set.
        GridResponse<ReportModel> gridResponse = GridResponse.<ReportModel>builder()
                .data(isNull(request.getDetail()) ? new ArrayList<>(calls) : new ArrayList<>(data))
                .details(isNull(request.getDetail()) ? null : rowDetail)
                .meta(
                        Meta.builder()
                                .type(SummaryDepartmentCallNuxtEntity.class)
                                .name(callListUtil.getCallMetaName(
                                        request,
                                        bundle,
                                        "department",
                                        true
                                ))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                        !isNull(reportMetaDataEntity.getFixLeft())
                                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                                reportMetaDataEntity.getFixLeft() : null
                                )
                                .styleMap(CallListUtil.getCallListOrgExportStyleMap(request, reportMetaDataEntity))
                                .digitsAfterFloatPoint(
                                        nonNull(request.getDigitsAfterFloatPoint()) ?
                                                request.getDigitsAfterFloatPoint() : 0
                                )
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .rowDetail(Attribute.builder()
                                        .text(reportUtility.getRowDetailName(request, bundle))
                                        .value("rowDetail")
                                        .build()
                                )
                                .total(rCount)
                                .build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .headerGroups(callListUtil.createHeaderGroups())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .build();

        // Charts are built even when hideChartIcon then discards them. In detail mode they receive
        // the reshaped calls list, not data.
        Map<String, Object> charts = buildCharts(request, calls, user, reportMetaDataEntity);

        gridResponse.setChart(request.isHideChartIcon() ? null : charts);

        return gridResponse;
    }

    /**
     * Builds the chart map. It stays empty unless the user's showGraph is 1 and rows exist;
     * otherwise it holds barChart and chart_title, plus pieChart when the conditions below allow
     * it.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest filter, List<SummaryDepartmentCallNuxtEntity> callsList, User user, ReportMetaDataEntity reportMetaDataEntity) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Only these details use the breakdown bar service; the duration details are not in this
        // list.
        List<String> subDetails = List.of(
                "title",
                "noteHeader",
                "userType"
        );

        Map<String, Object> charts = new HashMap<>();

        Integer showGraph = user.getShowGraph();

        boolean hasNegativeValue = false;

        // Number of distinct department ids among the rows; pie data needs more than one
        // department or any detail.
        long orgCount = callsList.stream().map(SummaryDepartmentCallNuxtEntity::getDepartmentId).distinct().count();

        // Whitespace and every "-" are removed from the sort key, so " -cost" becomes "cost".
        String sortKey = filter.getSort().strip().replace("-", "");

        String finalSortKey = sortKey;

        // When the attribute named by the sort key has visible 3, the sort falls back to
        // "default", which both factories serve with count data. A missing attribute counts as 0
        // and keeps the key.
        boolean useDefault = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(finalSortKey))
                .findFirst().map(Attribute::getVisible).orElse(0) == 3;

        sortKey = useDefault ? "default" : sortKey;

        if (nonNull(showGraph) &&
                showGraph.equals(1) &&
                !CollectionUtils.isEmpty(callsList)) {

            BarReportResponse barReportResponse;

            // Title, note header and user type details use the breakdown service; any other
            // detail, or no detail, uses the plain department service.
            if (hasLength(filter.getDetail()) && subDetails.stream().anyMatch(
                    subDetail -> filter.getDetail().equals(subDetail))) {
                barReportResponse = barFactoryBreakdown(filter, user, sortKey);
            }
            else {
                barReportResponse = barFactory(filter, user, sortKey);
            }

            // then we process the chart data
            List<Object> sortedChartList = new ArrayList<>();

            ArrayList<Object> otherCategory = null;

            // A single department without a detail gets only the bar chart.
            if (orgCount > 1 || nonNull(filter.getDetail())) {

                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();

                    // Unnamed series are shown as "-".
                    chartEntityValues.add(hasLength(entity.getName()) ? entity.getName() : "-");

                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

                    // The Other series is held back and appended after all named series, so it is
                    // always last in the pie data.
                    if (bundle.getString("Other").equals(entity.getName())) {
                        otherCategory = chartEntityValues;
                    }
                    else {
                        sortedChartList.add(chartEntityValues);
                    }

                    // Scans the name and the combined value of this series; one negative Double in
                    // any series suppresses the pie chart for the whole response.
                    for (Object value : chartEntityValues) {
                        if (value instanceof Double && (double) value < 0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }

                if (otherCategory != null) {
                    sortedChartList.add(otherCategory);
                }

                // The pie chart wraps the ordered series list in a single CostReportResponse.
                if (!hasNegativeValue) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();

                    pieChart.add(CostReportResponse.builder().chartData(sortedChartList).build());

                    charts.put("pieChart", pieChart);
                }
            }

            charts.put("barChart", barReportResponse);

            // charts already holds barChart at this point, so the title is always set in this
            // branch.
            if (!CollectionUtils.isEmpty(charts)) {
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        }

        return charts;
    }

    /**
     * Maps the sort key to a department bar service call; legCount and any other key, including
     * "default", return the same count data.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest filter, User user, String sort) {
        switch (sort) {
            case "callCount":
                return departmentBarReportNuxtService.getDepartmentCallCountData(filter, user);

            case "legCount":
                return departmentBarReportNuxtService.getDepartmentCountData(filter, user);

            case "duration":
                return departmentBarReportNuxtService.getDepartmentDurationData(filter, user);

            case "cost":
                return departmentBarReportNuxtService.getDepartmentCostData(filter, user);
            default:
                return departmentBarReportNuxtService.getDepartmentCountData(filter, user);
        }
    }

    /**
     * Same mapping as barFactory, served by the breakdown service.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest filter, User user, String sort) {
        switch (sort) {
            case "callCount":
                return departmentBarBreakdownReportService.getDepartmentCallCountData(filter, user);

            case "legCount":
                return departmentBarBreakdownReportService.getDepartmentCountData(filter, user);

            case "duration":
                return departmentBarBreakdownReportService.getDepartmentDurationData(filter, user);

            case "cost":
                return departmentBarBreakdownReportService.getDepartmentCostData(filter, user);
            default:
                return departmentBarBreakdownReportService.getDepartmentCountData(filter, user);
        }
    }

    /**
     * Totals-only response: the same meta as the full grid, but no data, details, header groups or
     * chart.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(
            CallListReportNuxtRequest callListReportNuxtRequest,
            User user,
            ResourceBundle bundle,
            ReportMetaDataEntity reportMetaDataEntity,
            Long rCount,
            List<String> grandTotals
    ) {
        return GridResponse.<ReportModel>builder()
                .grandTotals(grandTotals)
                .meta(
                        Meta.builder()
                                .type(SummaryDepartmentCallNuxtEntity.class)
                                .name(callListUtil.getCallMetaName(
                                        callListReportNuxtRequest,
                                        bundle,
                                        "department",
                                        true
                                ))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                        !isNull(reportMetaDataEntity.getFixLeft())
                                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                                reportMetaDataEntity.getFixLeft() : null
                                )
                                .styleMap(CallListUtil.getCallListOrgExportStyleMap(callListReportNuxtRequest, reportMetaDataEntity))
                                .digitsAfterFloatPoint(
                                        nonNull(callListReportNuxtRequest.getDigitsAfterFloatPoint()) ?
                                                callListReportNuxtRequest.getDigitsAfterFloatPoint() : 0
                                )
                                .dateRange(ReportHelper.formattedDateRange(callListReportNuxtRequest, user))
                                .rowDetail(Attribute.builder()
                                        .text(reportUtility.getRowDetailName(callListReportNuxtRequest, bundle))
                                        .value("rowDetail")
                                        .build()
                                )
                                .total(rCount)
                                .build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Normalizes the detail and reshapes the metadata attributes in place: it localizes text, adds
     * date pivot columns and optional custom columns, and sets the visibility, filter and pivot
     * flags of callCount and cost. It runs before any query, so the column list and the detail it
     * leaves are what the grid uses.
     */
    private void setAppLevelAdjustments(
            ResourceBundle bundle,
            ReportMetaDataEntity reportMetaDataEntity,
            CallListReportNuxtRequest callListReportNuxtRequest,
            boolean isCallCountHide
    ) throws UnprocessableEntityException {
        // Dates are read as "yyyy-MM-dd HH:mm:ss". An explicit start or end wins; otherwise the
        // first date range is used, and it must then exist.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate =
                isNull(callListReportNuxtRequest.getDateStart()) ?
                        callListReportNuxtRequest.getDateRanges().get(0).getStartDate() :
                        callListReportNuxtRequest.getDateStart();

        String endDate =
                isNull(callListReportNuxtRequest.getDateEnd()) ?
                        callListReportNuxtRequest.getDateRanges().get(0).getEndDate() :
                        callListReportNuxtRequest.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);

        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Month difference from month numbers only. March to May gives 2, November to February of
        // the next year gives 2 + 12 - 11 = 3, and a range inside one month gives 0.
        int monthDiff =
                started.getYear() == ended.getYear()
                        ? ended.getMonthValue() - started.getMonthValue()
                        : ended.getMonthValue() + 12 - started.getMonthValue();

        // Details this report supports; any other non-empty detail is cleared.
        List<String> subDetails = List.of(
                "title",
                "noteHeader",
                "duration",
                "ringDuration",
                "totalDuration",
                "userType",
                "days",
                "months",
                "quarters",
                "hours",
                "callType",
                "callDir"
        );

        List<String> subDetailsDuration = List.of(
                "duration",
                "ringDuration",
                "totalDuration"
        );

        // Months is also cleared when the range stays inside one month (monthDiff 0 or less), so
        // generateMonthlyDetail only sees ranges that span several months.
        if ((hasLength(callListReportNuxtRequest.getDetail()) &&
                subDetails.stream().noneMatch(subDetail -> callListReportNuxtRequest.getDetail().equals(subDetail))) ||
                hasLength(callListReportNuxtRequest.getDetail()) &&
                        callListReportNuxtRequest.getDetail().equals("months") && monthDiff <= 0) {

            callListReportNuxtRequest.setDetail(null);
        }

        // These setup calls run while the attribute text and tooltip still hold bundle keys;
        // localization happens after them.
        callListUtil.setHeaderGroup(reportMetaDataEntity);

        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_LIST_ORG_COLUMN_WIDTHS);

        callListUtil.setColumnFilterTriggers(reportMetaDataEntity);

        callListUtil.setReportColumnFormat(reportMetaDataEntity, callListReportNuxtRequest);

        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);

        avtivateValueFilterListOrg(callListReportNuxtRequest, reportMetaDataEntity);

        // Text and tooltip hold bundle keys until this point. One try covers both, so a missing
        // tooltip key also leaves the text untranslated, and only a warning is logged.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));

                attribute.setText(bundle.getString(attribute.getText()));
            }
            catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        callListUtil.formatDuration(callListReportNuxtRequest, bundle, reportMetaDataEntity, false);

        // If no organization attribute exists, the filter action goes to a detached new Attribute
        // and changes nothing in the metadata.
        Attribute orgAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals("organization"))
                .findAny()
                .orElseGet(Attribute::new);

        orgAttr.setAction(ActionAttr.builder()
                .type("filter")
                .scopeRedirect(true)
                .build()
        );

        // Every all-value filter column becomes pivotable.
        reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attribute -> ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setPivotable(1));

        // Pivot mode with a detail: the source columns get visible 3, and one new column is added
        // per date value.
        if (hasLength(callListReportNuxtRequest.getCustomDateColumn())
                && nonNull(callListReportNuxtRequest.getDetail())
                && ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(callListReportNuxtRequest.getCustomDateColumn())
        ) {
            for (String attr : ORG_CALL_ALL_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes()
                        .stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }

            // The row label column of the chosen date column also gets visible 3; when it is
            // missing, only a detached Attribute is changed.
            Attribute rowLabel = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals(callListReportNuxtRequest.getCustomDateColumn()))
                    .findFirst()
                    .orElseGet(Attribute::new);

            rowLabel.setVisible(3);

            List<Attribute> attributes = new ArrayList<>();

            List<Integer> days = callListReportNuxtRequest.getDays();

            // With the days detail and selected days, only the columns whose one-based position is
            // a selected day get visible 4. For example, days [1, 3] keep columns 0 and 2, and the
            // rest get 3.
            boolean isDetailDays = "days".equals(callListReportNuxtRequest.getDetail()) && days != null && !days.isEmpty();

            // At most 30 pivot columns. The display list is indexed together with the raw list, so
            // it must be at least as long as the part that is used.
            for (int j = 0; j < Math.min(callListReportNuxtRequest.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();

                if (isDetailDays) {
                    if (days.contains(j + 1)) {
                        attribute.setVisible(4);
                    }
                    else {
                        attribute.setVisible(3);
                    }
                }
                else {
                    attribute.setVisible(4);
                }

                String tooltipKey = callListReportNuxtRequest.getCustomDisplayDateColumnList().get(j);

                // Hours columns keep their display text unless it is "Other"; otherwise the first
                // space-separated word of the display text is looked up as a bundle key.
                attribute.setTooltip("hours".equals(callListReportNuxtRequest.getDetail()) &&
                        !tooltipKey.equals("Other") ? tooltipKey : bundle.getString(tooltipKey.split(" ")[0]));

                attribute.setText(attribute.getTooltip());

                attribute.setSortable(true);

                attribute.setValue(callListReportNuxtRequest.getCustomRawDateColumnList().get(j));

                attribute.setWidth(120);

                attribute.setExcludeVisibility(true);

                attribute.setPivot(true);

                attribute.setValueFilter(1);

                attribute.setFilter("value-filters");

                attribute.setValueWrapper("datePivot");

                attributes.add(attribute);
            }

            // Pivot columns go right after the cost attribute, or at the end when there is none.
            // This is the metadata's own list, so the insertion reaches the response headers.
            List<Attribute> originalAttributes = reportMetaDataEntity.getAttributes();

            int insertIndex = -1;

            for (int i = 0; i < originalAttributes.size(); i++) {
                if ("cost".equals(originalAttributes.get(i).getValue())) {
                    insertIndex = i + 1;

                    break;
                }
            }

            if (insertIndex != -1) {

                originalAttributes.addAll(insertIndex, attributes);
            }
            else {

                originalAttributes.addAll(attributes);
            }
        }

        reportMetaDataEntity.getAttributes().forEach(attribute -> {

            // callCount loses its visibility, value filter and pivoting when internal calls are
            // shown, when the where clause hides call counts, or when the detail is a duration
            // range; for login type "vcr" its text becomes "-".
            if (attribute.getValue().equals("callCount") && (
                    callListReportNuxtRequest.isShowInternalCalls() ||
                            isCallCountHide || hasLength(callListReportNuxtRequest.getDetail()) && subDetailsDuration.stream()
                            .anyMatch(subDetail -> callListReportNuxtRequest.getDetail().equals(subDetail)))) {
                attribute.setVisible(3);

                attribute.setValueFilter(0);

                attribute.setPivotable(0);

                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }

            // Cost is hidden the same way unless the direction is 1 and internal calls are not
            // shown.
            if ((callListReportNuxtRequest.getDirection().intValue() != 1
                    || callListReportNuxtRequest.isShowInternalCalls()) && attribute.getValue().equals("cost")) {
                attribute.setVisible(3);

                attribute.setValueFilter(0);

                attribute.setPivotable(0);

                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }

            // Setting any of these filters also gives callCount visible 3, without changing its
            // filter flags or its text.
            if ((nonNull(callListReportNuxtRequest.getLoggedIn())
                    || nonNull(callListReportNuxtRequest.getUserType())
                    || nonNull(callListReportNuxtRequest.getDefaultBossIds())
                    || nonNull(callListReportNuxtRequest.getDefaultBossIds())
                    || nonNull(callListReportNuxtRequest.getExtensions())
                    || nonNull(callListReportNuxtRequest.getCallDuration())
                    || nonNull(callListReportNuxtRequest.getResponseTime())
                    || nonNull(callListReportNuxtRequest.getDurationUse())) && attribute.getValue().equals("callCount")) {
                attribute.setVisible(3);
            }
        });

        // The builder works on the request and runs after the standard attributes are configured,
        // before the optional attributes are added.
        CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(
                callListReportNuxtRequest,
                this.getClass()
        );

        customColumnBuilder.transmuteCustomColumnFilters();

        if (callListReportNuxtRequest.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();

            List<CustomColumnDefinition> customColumnDefinitions = callListReportNuxtRequest.getCustomColumnDefinitions();

            int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

            // Optional columns are appended after all the others, including the pivot columns,
            // with values optional1 to optional5.
            for (int j = 0; j < numOptionalColumns; j++) {
                Attribute attribute = new Attribute();

                // A column built on callCount copies callCount's current visibility, so it is
                // hidden whenever callCount is; all other optional columns get 4.
                attribute.setVisible(
                        customColumnDefinitions.get(j).getBaseColumns().contains("callCount")
                                ? reportMetaDataEntity.getAttributes().stream()
                                .filter(attr -> attr.getValue().strip().equals("callCount"))
                                .findAny()
                                .orElseGet(Attribute::new)
                                .getVisible()
                                : 4
                );

                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());

                attribute.setText(customColumnDefinitions.get(j).getColumnName());

                attribute.setSortable(true);

                attribute.setValue("optional" + (j + 1));

                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());

                attribute.setValueFilter(1);

                attribute.setExcludeVisibility(true);

                attributes.add(attribute);
            }

            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

    /**
     * Label for the remainder row. Duration range details use the bare Other text. Other details
     * show how many values the row folds in: distinctCount minus (row - 1), or minus 4 when row is
     * unset, so distinctCount 9 with no row gives "Other (5)".
     */
    private String getOtherRowString(
            CallListReportNuxtRequest callListReportNuxtRequest,
            SummaryDepartmentCallNuxtEntity call,
            ResourceBundle bundle
    ) {
        List<String> subDetailsByNumberRanges = List.of(
                "duration",
                "ringDuration",
                "totalDuration"
        );

        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(callListReportNuxtRequest.getDetail()))) {
            return bundle.getString("Other");
        }

        return bundle.getString("Other") + " (" + (call.getDistinctCount()
                - (nonNull(callListReportNuxtRequest.getRow()) ?
                callListReportNuxtRequest.getRow() - 1 : 4)) + ")";
    }

    /**
     * Pads each department's rows so that every range in the request's breakdown list appears
     * once, relabelled with its title; missing ranges become zero rows. Matching is by position
     * against each breakdown's index, so each department's rows must arrive in ascending index
     * order. The list must not be empty, because the first id is read unconditionally.
     */
    private List<SummaryDepartmentCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(
            CallListReportNuxtRequest request,
            List<SummaryDepartmentCallNuxtEntity> calls
    ) {
        List<Breakdown> breakdownList = request.getBreakdownList();

        List<SummaryDepartmentCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // group calls by organization id
        Map<Long, List<SummaryDepartmentCallNuxtEntity>> groupedCallsByDepartment =
                calls.stream().collect(Collectors.groupingBy(SummaryDepartmentCallNuxtEntity::getOrganizationId));

        // Department ids in first-seen order, so the departments keep the repository's sort.
        List<Long> idOrder =
                new ArrayList<>(List.of(calls.stream().findFirst().get().getOrganizationId()));

        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        // same above report's sorting model
        Map<Long, List<SummaryDepartmentCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();

        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByDepartment.get(id)));

        // fill empty details with parsed number range values
        sortRetainedGroupedCallsBySite.forEach((key, departmentCalls) -> {

            // The zero rows take this dense rank so that they group with the department's other
            // rows later.
            SummaryDepartmentCallNuxtEntity anyCall = departmentCalls.stream().findAny().get();

            // check is current donut meet at least one call by looking at "Other" detail
            boolean isOtherRowPresent = departmentCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));

            // fill empty details for current donut
            for (int i = 0; i < breakdownList.size(); i++) {
                // Zero row: counts 0, duration and cost formatted as zero with the request's
                // settings, and distinctCount equal to the range count, plus one when an Other row
                // exists.
                SummaryDepartmentCallNuxtEntity emptyCall = SummaryDepartmentCallNuxtEntity
                        .builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail(0L)
                        .callCountDetail(0L)
                        .durationDetail(setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();

                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }

                try {
                    // For example, with ranges indexed 0, 1, 2 and rows "0", "2", "3": position 0
                    // matches and is relabelled, position 1 gets a zero row, and the shifted "2"
                    // then matches at position 2. "3" equals the range count, so it is the Other
                    // row and distinctCount becomes 4.
                    if (!breakdownList.get(i).getIndex().toString().equals(departmentCalls.get(i).getDetail())) {
                        departmentCalls.add(i, emptyCall);
                    }
                    else {
                        departmentCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        departmentCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                }
                catch (IndexOutOfBoundsException ignore) {

                    // Past the end of the department's rows, so the missing range is appended.
                    departmentCalls.add(i, emptyCall);
                }
            }

            // collect related department calls with filled empty details
            filledWithEmptyDetailCalls.addAll(departmentCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Same padding for date details, but rows are matched by title after sorting, so the row order
     * from the repository does not matter. For days, the ranges are built here from English
     * weekday names.
     */
    private List<SummaryDepartmentCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(
            CallListReportNuxtRequest request,
            List<SummaryDepartmentCallNuxtEntity> calls
    ) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate =
                isNull(request.getDateStart()) ?
                        request.getDateRanges().get(0).getStartDate() :
                        request.getDateStart();

        String endDate =
                isNull(request.getDateEnd()) ?
                        request.getDateRanges().get(0).getEndDate() :
                        request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);

        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Inclusive day count: a start and end on the same day give 1.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;

        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

        List<Breakdown> breakdownList;

        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();

            List<String> relevantDays = new ArrayList<>();

            // Less than a week: only the weekdays the range touches, in calendar order from the
            // start. For example, three days starting on a Friday give Friday, Saturday, Sunday.
            if (dayDiff < 7) {

                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            }
            else {
                relevantDays = Arrays.asList(daysOfWeek);
            }

            for (String day : relevantDays) {

                // The breakdown's index is the day's one-based position in Monday-to-Sunday order,
                // e.g. Friday is 5. Rows match only when their detail is the English full weekday
                // name.
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);

                breakdownList.add(breakdown);
            }

            // Selected days (1 is Monday) filter both the rows and the ranges, unless a custom
            // date column is set; e.g. days [6, 7] keep only Saturday and Sunday. A number outside
            // 1 to 7 throws ArrayIndexOutOfBoundsException.
            if (nonNull(request.getDays()) && isNull(request.getCustomDateColumn())) {
                Set<String> specifiedDays = request.getDays()
                        .stream()
                        .map(day -> daysOfWeek[day - 1])
                        .collect(Collectors.toSet());

                calls = calls.stream()
                        .filter(call -> specifiedDays.contains(call.getDetail()))
                        .collect(Collectors.toList());

                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }
        }
        else {
            // Other date details use the ranges supplied on the request.
            breakdownList = request.getBreakdownList();
        }

        List<SummaryDepartmentCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // group calls by organization id
        Map<Long, List<SummaryDepartmentCallNuxtEntity>> groupedCallsByDepartment =
                calls.stream().collect(Collectors.groupingBy(SummaryDepartmentCallNuxtEntity::getOrganizationId));

        // First-seen department order; if day filtering removed every row, the result is an empty
        // list.
        List<Long> idOrder = new ArrayList<>();

        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        // same above report's sorting model
        Map<Long, List<SummaryDepartmentCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();

        List<Breakdown> finalBreakdownList = breakdownList;

        // Sorts each department's rows by the position of their title in the breakdown list.
        // Titles not in the list sort after all ranges and keep their relative order, since the
        // sort is stable.
        idOrder.forEach(id -> {
            List<SummaryDepartmentCallNuxtEntity> sortedDepartmentCalls =
                    groupedCallsByDepartment.get(id).stream()
                            .sorted(Comparator.comparing(call -> {
                                for (int i = 0; i < finalBreakdownList.size(); i++) {
                                    if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                        return i;
                                    }
                                }

                                return finalBreakdownList.size();
                            }))
                            .collect(Collectors.toList());

            sortRetainedGroupedCallsBySite.put(id, sortedDepartmentCalls);
        });

        // fill empty details with the breakdown values
        sortRetainedGroupedCallsBySite.forEach((key, departmentCalls) -> {

            // Groups are built only from existing rows, so this guard returns early only for an
            // empty group.
            SummaryDepartmentCallNuxtEntity anyCall = departmentCalls.stream().findAny().orElse(null);

            if (anyCall == null) {
                return;
            }

            // check is current donut meet at least one call by looking at "Other" detail
            boolean isOtherRowPresent = departmentCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

            // fill empty details for current donut
            for (int i = 0; i < finalBreakdownList.size(); i++) {

                Breakdown breakdown = finalBreakdownList.get(i);

                boolean matchFound = false;

                for (SummaryDepartmentCallNuxtEntity call : departmentCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        // A matching row keeps its values and only gets the shared distinctCount.
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));

                        matchFound = true;

                        break;
                    }
                }

                if (!matchFound) {

                    SummaryDepartmentCallNuxtEntity emptyCall = SummaryDepartmentCallNuxtEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail(setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();

                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                        }
                    }

                    // Rows are sorted by range position and each missing range is inserted at its
                    // own index, so the list ends in range order. For example, ranges A, B, C with
                    // rows A, C become A, zero B, C.
                    departmentCalls.add(i, emptyCall);
                }
            }

            // collect related department calls with filled empty details
            filledWithEmptyDetailCalls.addAll(departmentCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Label for a month row whose detail is the month number as text, 1 to 12. Partial first and
     * last months show their span of days, and ranges across years append " , " and the row's
     * year.
     */
    private String generateMonthlyDetail(
            CallListReportNuxtRequest request,
            SummaryDepartmentCallNuxtEntity call,
            ResourceBundle bundle
    ) {
        String detail = null;

        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate =
                isNull(request.getDateStart()) ?
                        request.getDateRanges().get(0).getStartDate() :
                        request.getDateStart();

        String endDate =
                isNull(request.getDateEnd()) ?
                        request.getDateRanges().get(0).getEndDate() :
                        request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);

        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        int monthDiff =
                started.getYear() == ended.getYear()
                        ? ended.getMonthValue() - started.getMonthValue()
                        : ended.getMonthValue() + 12 - started.getMonthValue();

        int yearDiff = ended.getYear() - started.getYear();

        // Zero-based index into the month key list; a non-numeric detail throws
        // NumberFormatException.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;

        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));

        // Length of the row's own month in the row's year, so February follows leap years.
        YearMonth callMonthYear = YearMonth.of(call.getYear().intValue(), callMonthIndex + 1);

        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        // Same year: a start on day 15 of a 31-day month labels that month "15-31 " plus its name,
        // an end on day 20 labels the last month "1-20 " plus its name, and full months show only
        // the name.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            }
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            }
            else {
                detail = monthName;
            }
        }
        else if (yearDiff > 0) {
            // Across years the start and end checks also compare years, so the same month in
            // another year is shown whole, with its year.
            if (started.getMonthValue() - 1 == callMonthIndex
                    && started.getYear() == call.getYear().intValue()
                    && started.getDayOfMonth() != 1
            ) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            }
            else if (ended.getMonthValue() - 1 == callMonthIndex
                    && ended.getYear() == call.getYear().intValue()
                    && ended.getDayOfMonth() != lastDayOfMonth
            ) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            }
            else {
                detail = monthName + " , " + call.getYear();
            }
        }

        // Stays null only when both dates fall in one month of one year, a case in which
        // setAppLevelAdjustments has already cleared the months detail.
        return detail;
    }
}
