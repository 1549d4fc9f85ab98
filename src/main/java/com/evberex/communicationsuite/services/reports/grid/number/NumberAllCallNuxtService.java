/*
 * Builds the grid response for a per-number call report. Without a detail breakdown it returns a
 * flat list with overall totals; with one it also returns nested per-group detail rows.
 * getAllNumberCalls first changes column visibility in the report metadata based on request flags,
 * then queries the repositories and assembles the grand total row. It returns early with only
 * totals and counts when the request asks for that. In detail mode the private helpers pad each
 * group with zero-valued rows for missing breakdown ranges, weekdays or months, so the main loop
 * can cut rows into groups wherever the dense rank changes. The request object is modified along
 * the way, so every later step sees those changes.
 */
package com.evberex.communicationsuite.services.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberAllCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.ISummaryNumberDateReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberAllCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service built through Lombok's all-args constructor, which is its only constructor, so
 * all six collaborators arrive through constructor injection.
 */
@Service
@AllArgsConstructor
public class NumberAllCallNuxtService implements INumberAllCallNuxtService, LoggerSupport {

    private NumberCallReportUtility numberCallReportUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private INumberAllCallNuxtRepository numberAllCallRepository;
    private ReportUtility reportUtility;
    /**
     * Used twice: to resolve the request's D columns before any query, and to fetch detail rows
     * when the request's custom date column is one of NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.
     */
    private ISummaryNumberDateReportRepository numberDateReportRepository;
    /**
     * Instance helper needed only for fillEmptyCallDirections when the detail is "callDir"; every
     * other CallListUtil use here is static.
     */
    private CallListUtil callListUtil;

    /**
     * Returns the report grid. With a null detail it returns the call list plus overall totals.
     * With a detail it returns one top-level row per group in data and that group's breakdown rows
     * in details. Whenever onlyCountsAndTotals is true, it returns through
     * buildGrandTotalAndRCount before any rows are built.
     */
    @Override
    public GridResponse<ReportModel> getAllNumberCalls(CallListReportNuxtRequest request, User user, String pageId) throws UnprocessableEntityException {
        // In detail mode this receives the first row of each dense rank, or every numbered row in
        // custom-date mode, and becomes the response's data list.
        List<NumberAllCallEntity> data = new ArrayList<>();
        // Dense ranks already added to data; ReportUtility.isVisited checks against it so each
        // group contributes one top-level row.
        Set<String> entities = new HashSet<>();
        // detailList holds the rows of the group being built and rowDetail the finished groups.
        // others holds back a group's "Other (n)" row so it is appended last, after the ordinary
        // rows.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        Long count;
        List<NumberAllCallEntity> calls;
        List<String> grandTotals;

        // Every label below (totals, weekdays, months, Other) is read from this bundle in the
        // user's locale. ResourceBundle.getString throws MissingResourceException for an absent
        // key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();

        // Fetched before any visibility rules run, because the steps below change attributes on
        // this same object and the response returns it as headers.
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        numberDateReportRepository.resolveDColumns(request);
        numberCallReportUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);

        // This runs before the direction checks below. With no direction given, they see 0.
        if (Objects.isNull(request.getDirection()))
            request.setDirection(0);
        // The daily call table update runs only when the login type is not "vcr", compared
        // case-insensitively.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "sumCallCount");
        }
        // Called after the table update and before every repository query, so the queries see
        // whatever it sets on the request.
        ReportHelper.setLengthWithTopParameter(request);

        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");

        // The call count column gets visible 3 and pivotable 0 in three cases: internal calls are
        // shown, the filter hides call counts, or the detail is a duration sub-detail. If the
        // metadata has no such attribute, orElseGet returns a new detached Attribute and the
        // setters change nothing in the response.
        if (request.isShowInternalCalls() || isCallCountHide ||
                (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
            Attribute callCount = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals("sumCallCount"))
                    .findFirst()
                    .orElseGet(Attribute::new);
            callCount.setVisible(3);
            callCount.setPivotable(0);
        }
        // Cost is hidden unless the direction is exactly 1 and internal calls are off. Because a
        // missing direction was set to 0 above, a request without a direction always hides cost.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            Attribute cost = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals("cost"))
                    .findFirst()
                    .orElseGet(Attribute::new);
            cost.setVisible(3);
            cost.setPivotable(0);
        }

        // Hides the chart column for internal calls or direction 0. Only visibility changes here;
        // pivotable is left as it was.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            Attribute cost = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals("chart"))
                    .findFirst()
                    .orElseGet(Attribute::new);
            cost.setVisible(3);
        }

        // No detail means a flat list. Totals come from a separate aggregate query, and the call
        // list comes from getCallList.
        if (Objects.isNull(request.getDetail())) {
            CountsOfReports counts = numberAllCallRepository.getTotal(request);
            // The reported total is derived from the aggregate row count together with the
            // request's top value.
            count = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
            calls = numberAllCallRepository.getCallList(request);
            // Grand total cells, in order: label, call count, leg count, formatted duration, cost.
            // The cost cell reads the visibility set earlier, so it is an empty string whenever
            // the cost rule above fired; for example, with direction 0 it is blank.
            grandTotals = new ArrayList<>(Arrays.asList(
                    bundle.getString("Overall_total"),
                    counts.getCallCount().toString(),
                    counts.getLegCount().toString(),
                    DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    reportMetaDataEntity.getAttributes()
                            .stream()
                            .filter(attr -> attr.getValue().equals("cost"))
                            .findFirst()
                            .orElseGet(Attribute::new)
                            .getVisible()
                            .equals(3) ? "" : Formatter.formatFloatingPoint(Double.toString(counts.getCost()), request.getDigitsAfterFloatPoint())
            ));

            // At most five custom columns get totals, requested with 1-based indexes. With seven
            // definitions only indexes 1 to 5 are added.
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                for (int i = 1; i <= numOptionalColumns; i++) {
                    var optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    grandTotals.add(optionalDetail);
                }
            }

            // A null onlyCountsAndTotals counts as false.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count, grandTotals);
        } else {
            // Custom-date mode reads pivoted date rows from the date repository. Otherwise the
            // per-number detail query is used.
            calls = (StringUtils.hasLength(request.getCustomDateColumn()) && NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) ?
                    numberDateReportRepository.getCallList(request) :
                    numberAllCallRepository.getCallNumberDetail(request);
            if (!calls.isEmpty()) {
                // Every detail row carries the grand totals, so they are read from the first row;
                // null fields become empty cells.
                grandTotals = new ArrayList<>(Arrays.asList(
                        bundle.getString("Overall_total"),
                        (calls.get(0).getCallCountGrandTotal() == null) ? "" : calls.get(0).getCallCountGrandTotal().toString(),
                        (calls.get(0).getLegCountGrandTotal() == null) ? "" : calls.get(0).getLegCountGrandTotal().toString(),
                        (calls.get(0).getDurationGrandTotal() == null) ? "" : calls.get(0).getDurationGrandTotal(),
                        (calls.get(0).getCostGrandTotal() == null) ? "" : calls.get(0).getCostGrandTotal()));

                // In custom-date mode, the first row's date pivot totals are appended one cell per
                // pivot column, with a null value shown as an empty cell.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())) {
                    for (Object entity : calls.get(0).getGrandTotalDatePivot()) {
                        grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                    }
                }

                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    for (int i = 1; i <= numOptionalColumns; i++) {
                        var optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
                // Two empty cells end the total row after any custom column totals. The total
                // count comes from the first row's rCount.
                grandTotals.add("");
                grandTotals.add("");
                count = calls.get(0).getRCount();
            } else {
                // With no rows the totals are zeros with a trailing empty cell, and the count is
                // 0.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                count = (long) 0;
            }
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count, grandTotals);

            // The padding helpers run only on a non-empty list, because the range variant reads
            // the first row with get(). The months branch runs only without a custom date column.
            if (NumberCallReportUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            } else if (request.getDetail().equals("months") && Objects.isNull(request.getCustomDateColumn())) {
                // Dates must match "yyyy-MM-dd HH:mm:ss"; parsing into LocalDate drops the time.
                // When dateStart or dateEnd is null, the first entry of dateRanges is used.
                DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDate startDate = LocalDate.parse(Objects.isNull(request.getDateStart()) ?
                        request.getDateRanges().get(0).getStartDate() : request.getDateStart(), formatterDate);
                LocalDate endDate = LocalDate.parse(Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd(), formatterDate);
                // Group ids are kept in order of first appearance, and fillMissingMonths renumbers
                // dense ranks 1, 2, … in this order.
                List<String> groupIds = calls.stream().map(NumberAllCallEntity::getGroupId).distinct().collect(Collectors.toList());
                calls = fillMissingMonths(request, calls, startDate, endDate, groupIds);
            }

            // p holds the previous row's dense rank, starting empty so the first row never closes
            // a group. counts tracks processed rows so the last row can be detected.
            String p = "";
            int counts = 0;
            List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration", "personnel");
            // For these sub-details the call count cell of every detail row is left empty.
            boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

            for (NumberAllCallEntity call : calls) {
                List<String> detail = new ArrayList<>();
                // The number of distinct years across the whole list, not just this group. When it
                // is above 1, quarter labels get the row's year appended.
                long yearDistinct = calls.stream().map(NumberAllCallEntity::getYear).distinct().count();

                // A row joins data if it has a number, and either custom-date mode is on (every
                // numbered row) or its dense rank is judged not yet visited against entities.
                if (Objects.nonNull(call.getNumber()) && ((StringUtils.hasLength(request.getCustomDateColumn()) && NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()))
                        || (Objects.nonNull(call.getDenseRank()) && Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))))) {
                    data.add(call);
                }

                // Custom-date mode builds no detail rows, so details stays an empty list in that
                // mode.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                } else {
                    counts++;
                    // "DIGER" is checked first, so such a row gets the Other label from
                    // getOtherRowString whatever the detail type. The detail value must not be
                    // null here.
                    if (call.getDetail().equals("DIGER"))
                        detail.add(getOtherRowString(request, call, bundle));
                    else if (request.getDetail().equals("days"))
                        detail.add(bundle.getString(call.getDetail()));
                    else if (request.getDetail().equals("months"))
                        detail.add(generateMonthlyDetail(request, call, bundle));
                    else if (request.getDetail().equals("quarters")) {
                        // Quarter label: the row's detail followed by the localized quarter text,
                        // plus " , " and the year only when the list spans several years.
                        if (yearDistinct > 1)
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                        else
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                    } else if (request.getDetail().equals("callType"))
                        detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                    else if (request.getDetail().equals("callDir"))
                        detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                    else
                        detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ?
                                bundle.getString("without_call_note") : call.getDetail().equalsIgnoreCase("Other") ?
                                bundle.getString("Other") : call.getDetail());

                    // Three display modes. Without showPercentages the raw values are shown. With
                    // both flags each value is followed by its share in parentheses. With
                    // showPercentages alone only the share is shown. Cost never gets a percentage.
                    boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                    boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");

                    if (!showPercent) {
                        detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                        detail.add(call.getLegCountDetail().toString());
                        detail.add(call.getDurationDetail());
                        detail.add(call.getCostDetail());
                    } else if (noPercent) {
                        // String concatenation binds tighter than ?:, so the whole "value
                        // (percent)" string is the else branch. For example, 5 calls out of a
                        // sumCallCount of 20 shows 5 with its share of 20 in parentheses.
                        detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString() +
                                " (" + CallListUtil.percentFormat(call.getCallCountDetail(), call.getSumCallCount(), request.getDigitsAfterFloatPoint()) + ")");

                        detail.add(call.getLegCountDetail().toString() +
                                " (" + CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")");

                        // The percentage is based on the numeric duration fields (DurationLDetail
                        // over DurationL), not on the formatted duration text.
                        detail.add(call.getDurationDetail() +
                                " (" + CallListUtil.percentFormat(call.getDurationLDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()) + ")");

                        detail.add(call.getCostDetail());
                    } else {
                        detail.add(isHideCallCount ? "" :
                                CallListUtil.percentFormat(call.getCallCountDetail(), call.getSumCallCount(), request.getDigitsAfterFloatPoint()));

                        detail.add(CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()));

                        detail.add(CallListUtil.percentFormat(call.getDurationLDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()));
                        detail.add(call.getCostDetail());
                    }

                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                        for (int i = 1; i <= numOptionalColumns; i++) {
                            var optionalDetail = CustomColumnBuilder.getOptionalDetail(call, i);
                            detail.add(optionalDetail);
                        }
                    }

                    // A change of dense rank closes the previous group. Its held-back Other row is
                    // appended last, missing call directions are filled for "callDir", and the
                    // group is pushed to rowDetail.
                    if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }

                        if (request.getDetail().equals("callDir"))
                            callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, false);

                        rowDetail.add(detailList);
                        detailList = new ArrayList<>();
                    }

                    // A row is held back as "others" when its first cell equals "Other
                    // (distinctCount − (row − 1))", with row defaulting to 5 (so 4 is subtracted).
                    // For example, distinctCount 9 with no row gives "Other (5)". A later match in
                    // the same group replaces the earlier one. The null check covers month labels
                    // that generateMonthlyDetail left null.
                    if (detail.get(0) != null && detail.get(0).equals(bundle.getString("Other") + " (" +
                            (call.getDistinctCount() - ((Objects.nonNull(request.getRow()) ?
                                    (request.getRow() - 1) : 4))) + ")"))
                        others = new ArrayList<>(detail);
                    else detailList.add(detail);

                    // Requires a non-null dense rank. Padding rows copy it from a real row of
                    // their group, or get it from fillMissingMonths.
                    p = call.getDenseRank().toString();

                    // Every row in this branch increments counts, so equality marks the last row,
                    // and the final group is closed the same way as at a rank change. An empty
                    // list never enters the loop and leaves rowDetail empty.
                    if (calls.size() == counts) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }

                        if (request.getDetail().equals("callDir"))
                            callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, false);

                        rowDetail.add(detailList);
                    }
                }
            }
        }
        // In flat mode data is every call and details is null. In detail mode data holds one row
        // per group. Grand totals are left out whenever top is set.
        return GridResponse.<ReportModel>builder()
                .data(Objects.isNull(request.getDetail()) ? new ArrayList<>(calls) : new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(Meta.<NumberAllCallEntity>builder()
                        .type(NumberAllCallEntity.class)
                        .name(numberCallReportUtility.getCallMetaName(request, bundle))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(Objects.isNull(request.getDurationType()) ?
                                NumberCallReportUtility.NUMBER_CALL_ALL_LIST_EXPORT_STYLE_MAP :
                                request.getDurationType().equals(2) ? NumberCallReportUtility.NUMBER_CALL2_ALL_LIST_EXPORT_STYLE_MAP :
                                        request.getDurationType().equals(3) ? NumberCallReportUtility.NUMBER_CALL3_ALL_LIST_EXPORT_STYLE_MAP :
                                                NumberCallReportUtility.NUMBER_CALL_ALL_LIST_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(reportUtility.getRowDetailName(request, bundle))
                                .value("rowDetail").build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Builds the totals-only response: no data or details, a fixed "Number_list_all" name, and
     * grand totals included even when top is set. The remaining meta fields follow the same rules
     * as the main response.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long count, List<String> grandTotals) {
        return GridResponse.<ReportModel>builder()
                .grandTotals(grandTotals)
                .meta(Meta.<NumberAllCallEntity>builder()
                        .type(NumberAllCallEntity.class)
                        .name(bundle.getString("Number_list_all"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) &&
                                reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(request, user))
                        .styleMap(Objects.isNull(request.getDurationType()) ?
                                NumberCallReportUtility.NUMBER_CALL_ALL_LIST_EXPORT_STYLE_MAP :
                                (request.getDurationType().equals(2) ? NumberCallReportUtility.NUMBER_CALL2_ALL_LIST_EXPORT_STYLE_MAP :
                                        request.getDurationType().equals(3) ? NumberCallReportUtility.NUMBER_CALL3_ALL_LIST_EXPORT_STYLE_MAP :
                                                NumberCallReportUtility.NUMBER_CALL_ALL_LIST_EXPORT_STYLE_MAP))
                        .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint())
                                ? request.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder()
                                .text(reportUtility.getRowDetailName(request, bundle))
                                .value("rowDetail").build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes()).build();
    }

    /**
     * Pads number-range breakdowns. Each group's rows are expected to carry the breakdown index as
     * their detail, in breakdown order. Matching rows are relabelled with the breakdown title, and
     * gaps get zero rows. Example: indexes 1, 2, 3 and a group with details "1" and "3". Position
     * 0 matches. Position 1 sees "3", not "2", so an empty row is inserted at 1. Position 2 then
     * matches "3".
     */
    private List<NumberAllCallEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request, List<NumberAllCallEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<NumberAllCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        // The grouped lists are changed in place by the add(i, …) calls below.
        Map<String, List<NumberAllCallEntity>> groupedCallsByNumber = calls.stream().collect(Collectors.groupingBy(NumberAllCallEntity::getGroupId));
        // Seeded with the first row's group, which requires a non-empty list; the caller checks
        // this. idOrder restores first-appearance order, which the grouping map does not keep.
        List<String> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getGroupId()));

        calls.forEach(call -> {
            if (!idOrder.contains(call.getGroupId()))
                idOrder.add(call.getGroupId());
        });

        Map<String, List<NumberAllCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByNumber.get(id)));

        sortRetainedGroupedCallsBySite.forEach((key, numberCalls) -> {
            NumberAllCallEntity anyCall = numberCalls.stream().findAny().get();
            // A row whose detail equals the breakdown size, the index after the last one, counts
            // as the Other row and raises distinctCount by one.
            boolean isOtherRowPresent = numberCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));

            for (int i = 0; i < breakdownList.size(); i++) {
                NumberAllCallEntity emptyCall = NumberAllCallEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail(0L)
                        .callCountDetail(0L)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();

                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }

                // Each step leaves at least i + 1 rows, so at step i the list size is at least i
                // and add(i, …) stays in range. A group shorter than the breakdown falls into the
                // catch and gets the empty row appended at i.
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(numberCalls.get(i).getDetail())) {
                        numberCalls.add(i, emptyCall);
                    } else {
                        numberCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        numberCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    numberCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(numberCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /**
     * Pads weekday or date-range breakdowns by matching titles, not indexes. For "days" the
     * breakdown is built here from English weekday names and optionally filtered by
     * request.getDays(); otherwise the request's breakdown list is used as given.
     */
    private List<NumberAllCallEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<NumberAllCallEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Inclusive day count: a single-day range gives 1.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

        List<Breakdown> breakdownList;

        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            // Ranges shorter than seven days list only the weekdays they cover, in range order.
            // For example, a Friday-to-Sunday range gives Friday, Saturday, Sunday with indexes 5,
            // 6, 7. Longer ranges list all seven, Monday to Sunday.
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }

            // Day numbers map 1 to Monday through 7 to Sunday; a value outside 1 to 7 throws. Both
            // calls and breakdowns are reduced to the chosen days, so only those days are padded.
            // This filtering is skipped in custom-date mode.
            if (Objects.nonNull(request.getDays()) && Objects.isNull(request.getCustomDateColumn())) {
                Set<String> specifiedDays = request.getDays().stream()
                        .map(day -> daysOfWeek[day - 1])
                        .collect(Collectors.toSet());
                calls = calls.stream()
                        .filter(call -> specifiedDays.contains(call.getDetail()))
                        .collect(Collectors.toList());
                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }
        } else breakdownList = request.getBreakdownList();

        List<NumberAllCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<String, List<NumberAllCallEntity>> groupedCallsByNumber = calls.stream().collect(Collectors.groupingBy(NumberAllCallEntity::getGroupId));
        // Starts empty, unlike the range variant, so an empty list simply produces an empty
        // result.
        List<String> idOrder = new ArrayList<>();

        calls.forEach(call -> {
            if (!idOrder.contains(call.getGroupId())) {
                idOrder.add(call.getGroupId());
            }
        });

        Map<String, List<NumberAllCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;

        idOrder.forEach(id -> {
            // Sorts each group by the position of its detail among the breakdown titles. Details
            // with no matching title, such as the Other row, get the size as key and go last, in
            // their previous relative order.
            List<NumberAllCallEntity> sortedNumberCalls = groupedCallsByNumber.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedNumberCalls);
        });


        sortRetainedGroupedCallsBySite.forEach((key, numberCalls) -> {
            // A group without rows is skipped rather than padded.
            NumberAllCallEntity anyCall = numberCalls.stream().findAny().orElse(null);
            if (anyCall == null) return;
            boolean isOtherRowPresent = numberCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

            // Since rows are sorted by breakdown position, inserting a zero row at i keeps that
            // order. Example: Monday to Sunday with rows for Tuesday and Thursday. A Monday row
            // goes in at 0, Tuesday matches at 1, a Wednesday row goes in at 2, and so on. Matched
            // rows keep their detail and only get distinctCount updated.
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;

                for (NumberAllCallEntity call : numberCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    NumberAllCallEntity emptyCall = NumberAllCallEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();

                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                        }
                    }

                    numberCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(numberCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Other label for a row. Duration sub-details get the plain label. Otherwise the label
     * includes distinctCount − (row − 1), with row defaulting to 5; for example, distinctCount 12
     * and no row gives "Other (8)". This must produce the same text the grouping loop compares
     * against.
     */
    private String getOtherRowString(CallListReportNuxtRequest request, NumberAllCallEntity call, ResourceBundle bundle) {
        List<String> subDetailsByNumberRanges = List.of("duration", "ringDuration", "totalDuration");
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail())))
            return bundle.getString("Other");
        else return bundle.getString("Other") + " (" + (call.getDistinctCount() -
                (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")";
    }

    /**
     * Labels a month row and marks partial months with day ranges. The row detail must parse as a
     * month number 1 to 12 and picks the localized name through Constants.Months.MONTHS. Example
     * in one year, from day 15 of month 3 to day 10 of month 5: month 3 gives "15-31" plus its
     * name, month 5 gives "1-10" plus its name, and month 4 gives just the name.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, NumberAllCallEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Within one year this is the plain month difference. Across years it is end month + 12 −
        // start month; extra years are not counted here, but yearDiff covers that case.
        int monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
        int yearDiff = ended.getYear() - started.getYear();
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        // The month length comes from the row's own year, so February gets 29 days in leap years.
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        // A range inside a single month (yearDiff 0 and monthDiff 0) matches neither branch and
        // returns null. The caller's null check on the first cell handles that case.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1)
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth)
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            else
                detail = monthName;
        } else if (yearDiff > 0) {
            // Across years, the partial-month labels also require the row's year to equal the
            // start or end year, and every label gets " , " plus the year.
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1)
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth)
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            else
                detail = monthName + " , " + call.getYear();
        }
        return detail;
    }

    /**
     * Gives every group one row per calendar month from the start month to the end month
     * inclusive, adding zero rows for missing months. Rows whose group id is not in groupIds are
     * dropped. Example: month 11 of one year to month 2 of the next gives 4 months, so a group
     * with months 11 and 1 gains zero rows for 12 and 2.
     */
    public List<NumberAllCallEntity> fillMissingMonths(CallListReportNuxtRequest request, List<NumberAllCallEntity> calls, LocalDate startDate, LocalDate endDate, List<String> groupIds) {
        List<YearMonth> allMonths = new ArrayList<>();
        YearMonth current = YearMonth.from(startDate);
        YearMonth end = YearMonth.from(endDate);
        while (!current.isAfter(end)) {
            allMonths.add(current);
            current = current.plusMonths(1);
        }
        // Every row of every group gets this month count as distinctCount, so the grouping loop
        // computes the Other label from it.
        int distinctCount = allMonths.size();

        Map<String, Integer> denseRankMap = new LinkedHashMap<>();
        // Dense ranks are reassigned 1, 2, 3 … in groupIds order, replacing the ranks the query
        // returned, so groups stay contiguous and ordered once sorted.
        int denseRankCounter = 1;
        for (String groupId : groupIds) {
            denseRankMap.put(groupId, denseRankCounter++);
        }

        List<NumberAllCallEntity> completedList = new ArrayList<>();

        for (String groupId : groupIds) {
            List<NumberAllCallEntity> callsForGroup = calls.stream()
                    .filter(c -> groupId.equals(c.getGroupId()))
                    .collect(Collectors.toList());

            int denseRank = denseRankMap.get(groupId);

            List<NumberAllCallEntity> allGroupCalls = new ArrayList<>(callsForGroup);

            for (YearMonth ym : allMonths) {
                // A month exists when a row's year matches and its detail parses to that month
                // number. A detail that is not numeric throws NumberFormatException.
                boolean exists = callsForGroup.stream().anyMatch(c ->
                        c.getYear() == ym.getYear() &&
                                Integer.parseInt(c.getDetail()) == ym.getMonthValue());

                if (!exists) {
                    // Zero rows carry the literal duration "0" and cost "0.00" rather than values
                    // formatted by duration type and digit count. They get the group id, year and
                    // month number needed by the sort and by generateMonthlyDetail.
                    NumberAllCallEntity zeroEntity = NumberAllCallEntity.builder()
                            .groupId(groupId)
                            .year(ym.getYear())
                            .detail(String.valueOf(ym.getMonthValue()))
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail("0")
                            .costDetail("0.00")
                            .distinctCount(distinctCount)
                            .denseRank(denseRank)
                            .build();
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            CustomColumnBuilder.setEmptyOptionalDetail(request, zeroEntity, i);
                        }
                    }
                    allGroupCalls.add(zeroEntity);
                }
            }
            allGroupCalls.forEach(call -> {
                call.setDistinctCount(distinctCount);
                call.setDenseRank(denseRank);
            });
            // Sorting by year and then month number puts each group's rows in calendar order
            // before they are appended group by group.
            allGroupCalls.sort(Comparator.comparing(NumberAllCallEntity::getYear)
                    .thenComparing(e -> Integer.parseInt(e.getDetail())));
            completedList.addAll(allGroupCalls);
        }
        return completedList;
    }

}
