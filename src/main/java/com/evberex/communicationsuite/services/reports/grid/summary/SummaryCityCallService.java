/*
 * Builds the city call-distribution report grid, either with one summary row per city or with
 * breakdown rows grouped under each city. getAllCityCalls is the entry point. It first adjusts
 * column visibility on the report metadata and may trigger a daily call-table update. It then
 * queries the repository, computes grand totals, and either returns totals only or turns every row
 * into display strings grouped by city dense rank. For number-range and date-range breakdowns, the
 * two prepare methods first insert zero-valued placeholder rows, so each city lists every
 * breakdown entry in order. getOtherRowString and generateMonthlyDetail produce the localized
 * labels for the "Other" bucket and for month rows.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCityCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCityCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCityCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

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

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * A Spring-managed service whose only fields are the injected collaborators. All per-request state
 * lives in local variables, so concurrent calls share nothing but those collaborators.
 */
@Service
public class SummaryCityCallService implements ISummaryCityCallService {

    /**
     * Assigned once by the constructor and never reassigned. The repository supplies the rows, and
     * the utilities adjust the metadata, name the row-detail column and fill in missing call
     * directions.
     */
    private ISummaryCityCallRepository summaryCityCallRepository;
    private ReportUtility reportUtility;
    private CityCallReportsUtility cityCallReportsUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private CallListUtil callListUtil;

    /**
     * Takes the summary path when request.getDetail() is null and the breakdown path otherwise.
     * The two paths run different repository queries, read different grand-total fields and differ
     * in whether details are returned. The request and the report metadata attributes are changed
     * before any query runs, and those changes also shape the headers of the response.
     */
    @Override
    public GridResponse<ReportModel> getAllCityCalls(CallListReportNuxtRequest request, User user, String pageId)
            throws UnprocessableEntityException {
        // data receives one row per city on the breakdown path. entities is the set handed to
        // ReportUtility.isVisited, which decides which rows enter data.
        List<SummaryCityCallEntity> data = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        // detailList holds the display rows of the city being walked, and rowDetail collects one
        // such list per city. others holds back that city's "Other" row so it can be appended
        // last.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        var others = new ArrayList<String>();
        // Every label, month name, day name and "Other" text below is looked up in the messages
        // bundle for the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The where-clause object is built here only to read its hide-call-count flag. That flag
        // affects the callCount column and is also passed to the daily update.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        var reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        cityCallReportsUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, request);
        // Applied to the request before any repository call, so the query receives the length
        // derived from the top parameter.
        ReportHelper.setLengthWithTopParameter(request);
        // The daily call-table update runs for every login type except vcr, which is compared
        // ignoring case.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        }
        // Duration-based breakdowns hide the call-count column. Internal calls and the
        // hide-call-count filter do the same.
        List<String> subDetailsDuration = List.of(
                "duration",
                "ringDuration",
                "totalDuration"
        );
        // Sets visibility 3 on the attribute whose value is callCount. If no attribute has that
        // value, orElseGet returns a fresh Attribute that is not part of the metadata, so the
        // change then has no effect on the headers.
        if (request.isShowInternalCalls() || isCallCountHide || (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
            var callCount = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals("callCount"))
                    .findFirst().orElseGet(Attribute::new);
            callCount.setVisible(3);
        }
        // Cost stays as it is only for direction 1 without internal calls. In every other case its
        // attribute gets visibility 3, which also blanks the cost grand total on the summary path.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            var cost = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals("cost"))
                    .findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }

        // The chart column gets visibility 3 for internal calls or direction 0, using the same
        // lookup-or-detached-Attribute pattern as above.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            var chart = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals("chart"))
                    .findFirst().orElseGet(Attribute::new);
            chart.setVisible(3);
        }

        // Every branch below assigns all three of these before they are read.
        List<SummaryCityCallEntity> calls;
        List<String> grandTotals;
        Long count;

        // Summary path: one row per city, and no per-breakdown details in the response.
        if (Objects.isNull(request.getDetail())) {
            calls = summaryCityCallRepository.getCallCityList(request);

            // Grand totals come from the first row's grand-total fields, in this order: label,
            // call count, leg count, formatted duration, then cost. Cost is left blank when the
            // cost attribute carries visibility 3.
            if (!calls.isEmpty()) {
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        calls.get(0).getGrandTotalCallCount().toString(),
                        calls.get(0).getGrandTotalLegCount().toString(),
                        DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), request.getDurationType(),
                                request.getDigitsAfterFloatPoint()),
                        reportMetaDataEntity.getAttributes().stream()
                                .filter(attr -> attr.getValue().equals("cost"))
                                .findFirst().orElseGet(Attribute::new)
                                .getVisible().equals(3) ? "" :
                                Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(),
                                        request.getDigitsAfterFloatPoint())));
                // The first row's rCount becomes meta.total, the record count reported for the
                // grid.
                count = calls.get(0).getRCount();
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    // At most five custom columns are supported. A request with seven definitions
                    // still gets columns 1 to 5, and the same cap is used for every row, so the
                    // cells line up with the totals.
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
            } else {
                // With no rows, the totals are seven fixed placeholders: label, five zeros and a
                // blank. No custom-column entries are added.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", "0", ""));
                count = 0L;
            }

            // getOnlyCountsAndTotals is a Boolean, and the null check avoids unboxing null. When
            // it is true, only the totals and meta are returned, with no rows.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count, grandTotals);
            }

        } else {
            // Breakdown path: the rows are per city and per breakdown entry, and each row carries
            // its city's dense rank.
            calls = summaryCityCallRepository.getCallCityDetail(request);
            if (!calls.isEmpty()) {
                // Here the duration and cost totals arrive as strings and are used as they are,
                // with no formatting. A trailing blank is added after any custom-column totals.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        calls.get(0).getCallCountGrandTotal().toString(),
                        calls.get(0).getLegCountGrandTotal().toString(),
                        calls.get(0).getDurationGrandTotal(),
                        calls.get(0).getCostGrandTotal()));
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
                grandTotals.add("");
                count = calls.get(0).getRCount();
            } else {
                // With no rows, the totals are six placeholders, and cost is written as "0.0".
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                count = 0L;
            }

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, count, grandTotals);
            }

            // Placeholder filling runs only when rows exist. Number-range details are matched on
            // breakdown index, and date-range details on breakdown title.
            if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            }

            // An empty previousDenseRank means no city has been seen yet. processedCalls detects
            // the last row so the final city can be flushed.
            String previousDenseRank = "";
            int processedCalls = 0;

            List<String> subDetails = List.of(
                    "title",
                    "noteHeader",
                    "userType",
                    "duration",
                    "ringDuration",
                    "totalDuration",
                    "personnel"
            );

            // For these detail kinds, the call-count cell of every row is blanked, separately from
            // the column visibility set earlier.
            boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
            for (SummaryCityCallEntity call : calls) {
                List<String> detail = new ArrayList<>();
                // Counts the distinct years over all rows and is recomputed on each pass. Quarter
                // labels append ", year" only when more than one year is present.
                long yearDistinct = calls.stream().map(SummaryCityCallEntity::getYear).distinct().count();

                // Only rows with a non-null city for which isVisited returns false for their dense
                // rank are added to data.
                if (Objects.nonNull(call.getCity()) && Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))) {
                    data.add(call);
                }

                // Counted before the boundary checks, so the last-row test below sees the current
                // row included.
                processedCalls++;
                // A detail of DIGER marks the "Other" bucket. Its label comes from
                // getOtherRowString and may include the count of folded entries.
                if (call.getDetail().equals("DIGER")) {
                    detail.add(getOtherRowString(request, call, bundle));

                } else if (request.getDetail().equals("days")) {
                    detail.add(bundle.getString(call.getDetail()));
                } else if (request.getDetail().equals("months")) {
                    // Month rows carry the month number, and their labels depend on where the
                    // month falls in the requested date range.
                    detail.add(generateMonthlyDetail(request, call, bundle));

                } else if (request.getDetail().equals("quarters")) {
                    if (yearDistinct > 1) {
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                    } else {
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                    }
                } else if (request.getDetail().equals("callType")) {
                    // Call type and direction codes are turned into titles by CallListUtil. The
                    // direction title also depends on the request.
                    detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                } else if (request.getDetail().equals("callDir")) {
                    detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                } else {
                    // The keys without_call_note and Other are matched ignoring case and
                    // localized. Any other detail is shown as it stands.
                    detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note") :
                            call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") : call.getDetail());
                }

                // There are three display modes. With showPercentages absent, raw values are shown
                // even if noPercentages is set. With both flags set, each value is followed by its
                // percentage in parentheses. With showPercentages alone, only percentages are
                // shown. Cost is always raw.
                boolean showPercent = request.getEnablePercentView() != null
                        && request.getEnablePercentView().contains("showPercentages");
                boolean noPercent = request.getEnablePercentView() != null
                        && request.getEnablePercentView().contains("noPercentages");
                if (!showPercent) {
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getDurationDetail());
                    detail.add(call.getCostDetail());
                } else if (noPercent) {
                    // percentFormat receives the row's detail value, the matching total field
                    // (callCount, legCount or durationL) and the digit count. Because the ternary
                    // binds looser than +, a hidden call count blanks the whole cell, percentage
                    // included.
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString()
                            + " (" +
                            CallListUtil.percentFormat(call.getCallCountDetail().longValue(), call.getCallCount().intValue(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(call.getLegCountDetail().toString() + " ("
                            + CallListUtil.percentFormat(call.getLegCountDetail().longValue(), call.getLegCount().intValue(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(call.getDurationDetail() + " ("
                            + CallListUtil.percentFormat(call.getDurationLDetail().longValue(), call.getDurationL().longValue(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                    detail.add(call.getCostDetail());
                } else {
                    // Percentage-only mode: the same three percentFormat calls as above, without
                    // the raw value in front.
                    detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(call.getCallCountDetail().longValue(), call.getCallCount().intValue(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(CallListUtil.percentFormat(call.getLegCountDetail().longValue(), call.getLegCount().intValue(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(CallListUtil.percentFormat(call.getDurationLDetail().longValue(), call.getDurationL().longValue(), request.getDigitsAfterFloatPoint().intValue()));
                    detail.add(call.getCostDetail());
                }

                // Custom cells are appended after cost with the same five-column cap as the
                // totals, so the row width matches the header count.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CustomColumnBuilder.getOptionalDetail(call, i);
                        detail.add(optionalDetail);
                    }
                }

                // A change of dense rank starts a new city. The previous city's held-back "Other"
                // row is appended last, missing call directions are filled in for callDir, and the
                // finished list moves into rowDetail. A city whose rows are not contiguous would
                // therefore produce two groups.
                if (!previousDenseRank.equals("")) {
                    if (!call.getDenseRank().toString().equals(previousDenseRank)) {
                        if (!CollectionUtils.isEmpty(others)) {
                            detailList.add(others);
                            others = new ArrayList<>();
                        }

                        if (request.getDetail().equals("callDir")) {
                            callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, false);
                        }

                        rowDetail.add(detailList);
                        detailList = new ArrayList<>();
                    }
                }

                // The "Other" row is held back and appended as the last row of its city
                if (detail.get(0)
                        .equals(bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")")) {
                    // The comparison above uses the same formula as getOtherRowString. For
                    // example, with distinctCount 12 and no row setting the label is "Other (8)",
                    // and with row 6 it is "Other (7)". Duration details label the row plain
                    // "Other", so it does not match, is not held back and stays where it is.
                    others = new ArrayList<>(detail);
                } else {
                    detailList.add(detail);
                }
                // Updated only after the boundary check, so that check compares against the
                // previous row's city.
                previousDenseRank = call.getDenseRank().toString();

                // The last row has no following row to trigger a boundary, so the final city is
                // flushed here. Without this step the last city would be missing from rowDetail.
                if (calls.size() == processedCalls) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }

                    if (request.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, false);
                    }

                    rowDetail.add(detailList);
                }
            }
        }

        // data carries every row on the summary path but only one row per city on the breakdown
        // path, where details carries the display lists. styleMap is chosen by durationType: null
        // gives the default map, 2 gives CITY_CALL2, 3 gives CITY_CALL3, and anything else gives
        // the default. fixLeft is passed on only when it is below the attribute count, and grand
        // totals are dropped whenever top is set.
        return GridResponse.<ReportModel>builder()
                .data(
                        Objects.isNull(request.getDetail()) ?
                                new ArrayList<>(calls) :
                                new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ?
                        null : rowDetail
                )
                .meta(
                        Meta.builder()
                                .type(SummaryCityCallEntity.class)
                                .name(bundle.getString("Distribution_by_city"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                        reportMetaDataEntity.getFixLeft() : null)
                                .dateRange(ReportHelper.formattedDateRange(request, user)
                                )
                                .styleMap(
                                        Objects.isNull(request.getDurationType()) ? CityCallReportsUtility.CITY_CALL_ALL_LIST_EXPORT_STYLE_MAP : request.getDurationType().equals(2) ? CityCallReportsUtility.CITY_CALL2_ALL_LIST_EXPORT_STYLE_MAP :
                                                request.getDurationType().equals(3) ? CityCallReportsUtility.CITY_CALL3_ALL_LIST_EXPORT_STYLE_MAP :
                                                        CityCallReportsUtility.CITY_CALL_ALL_LIST_EXPORT_STYLE_MAP
                                )
                                .digitsAfterFloatPoint(
                                        Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                                request.getDigitsAfterFloatPoint() : 0
                                )
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .total(count).build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Builds the same meta as the full response but with no data or details. The grand totals are
     * included even when top is set, unlike the full response, so edits to the meta block need to
     * be made in both places.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long count, List<String> grandTotals) {
        return GridResponse.<ReportModel>builder()
                .grandTotals(grandTotals)
                .meta(
                        Meta.builder()
                                .type(SummaryCityCallEntity.class)
                                .name(bundle.getString("Distribution_by_city"))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ?
                                        reportMetaDataEntity.getFixLeft() : null)
                                .dateRange(ReportHelper.formattedDateRange(request, user)
                                )
                                .styleMap(
                                        Objects.isNull(request.getDurationType()) ? CityCallReportsUtility.CITY_CALL_ALL_LIST_EXPORT_STYLE_MAP : request.getDurationType().equals(2) ? CityCallReportsUtility.CITY_CALL2_ALL_LIST_EXPORT_STYLE_MAP :
                                                request.getDurationType().equals(3) ? CityCallReportsUtility.CITY_CALL3_ALL_LIST_EXPORT_STYLE_MAP :
                                                        CityCallReportsUtility.CITY_CALL_ALL_LIST_EXPORT_STYLE_MAP
                                )
                                .digitsAfterFloatPoint(
                                        Objects.nonNull(request.getDigitsAfterFloatPoint()) ?
                                                request.getDigitsAfterFloatPoint() : 0
                                )
                                .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .total(count).build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .build();

    }


    // Fills in empty rows for range breakdown entries that have no calls, per city
    private List<SummaryCityCallEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request, List<SummaryCityCallEntity> calls) {
        // Filling compares position i of each city's rows with breakdown entry i, so the rows must
        // arrive sorted by breakdown index.
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<SummaryCityCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        // groupingBy gives no defined key order, so idOrder below restores the order in which
        // cities first appear.
        Map<Integer, List<SummaryCityCallEntity>> groupedCallsByCity = calls.stream()
                .collect(Collectors.groupingBy(SummaryCityCallEntity::getCityCode));
        // Seeded with the first row's city. The caller only invokes this method when calls is
        // non-empty, so get() does not throw.
        List<Integer> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getCityCode()));
        calls.forEach(call -> {
            if (!idOrder.contains(call.getCityCode())) {
                idOrder.add(call.getCityCode());
            }
        });

        // A LinkedHashMap keeps the cities in first-appearance order, which matches the dense-rank
        // grouping done later.
        Map<Integer, List<SummaryCityCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByCity.get(id)));

        sortRetainedGroupedCallsBySite.forEach((key, cityCalls) -> {
            // Placeholders copy this row's dense rank, so the grouping loop in getAllCityCalls
            // files them under the same city.
            var anyCall = cityCalls.stream().findAny().get();
            // The "Other" bucket is recognised by a detail equal to the breakdown count, for
            // example "3" for three ranges. When present, it raises every distinctCount in the
            // city by one.
            boolean isOtherRowPresent = cityCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            for (int i = 0; i < breakdownList.size(); i++) {
                // A placeholder has zero counts, and its duration and cost are formatted like real
                // values, so it renders the same as a row with no calls.
                SummaryCityCallEntity emptyCall = SummaryCityCallEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail(0L)
                        .callCountDetail(0L)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(),
                                request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())

                        .build();

                // Placeholders also get empty custom-column values up to the same five-column cap,
                // keeping the rows as wide as real rows.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }

                // A row whose detail differs from index i gets a placeholder inserted before it,
                // and a matching row is relabelled with the breakdown title. Past the end of the
                // city's rows, get(i) throws and the placeholder is appended. For example, indexes
                // 0, 1, 2 with rows "0" and "2" give relabel, insert, relabel.
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(cityCalls.get(i).getDetail())) {
                        cityCalls.add(i, emptyCall);
                    } else {
                        cityCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        cityCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    cityCalls.add(i, emptyCall);
                }
            }

            // Cities are appended in first-appearance order, so each city's rows stay contiguous
            // in the returned list.
            filledWithEmptyDetailCalls.addAll(cityCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    // Sorts each city's calls by the date breakdown order and fills in empty rows for missing entries
    private List<SummaryCityCallEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<SummaryCityCallEntity> calls) {
        // dateStart and dateEnd fall back to the first entry of dateRanges when null. Both strings
        // must match this pattern, or LocalDate.parse throws.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        var startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        var endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // The count is inclusive, so a range that starts and ends on the same day gives 1.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        // Monday comes first, so a name's position plus one is its day number, from 1 for Monday
        // to 7 for Sunday.
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            // Ranges shorter than a week list only the days they cover, in calendar order from the
            // start: three days starting on a Wednesday give Wednesday, Thursday, Friday. Longer
            // ranges list all seven days, Monday first.
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }

            for (String day : relevantDays) {
                // The index is the Monday-based day number, so Wednesday is 3. The English title
                // matches the row's detail and is the key getAllCityCalls looks up in the bundle.
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }

            // Day numbers 1 to 7 map to Monday through Sunday. Rows and breakdown entries for
            // other days are dropped, so a city left with no rows disappears from the result.
            if (Objects.nonNull(request.getDays())) {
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
        } else {
            // Other date-based details use the breakdown list that comes with the request.
            breakdownList = request.getBreakdownList();
        }

        List<SummaryCityCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        // Groups rows by city. idOrder then restores each city's first-appearance order, because
        // groupingBy gives no defined order.
        Map<Integer, List<SummaryCityCallEntity>> groupedCallsByNumber = calls.stream()
                .collect(Collectors.groupingBy(SummaryCityCallEntity::getCityCode));
        List<Integer> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getCityCode())) {
                idOrder.add(call.getCityCode());
            }
        });

        Map<Integer, List<SummaryCityCallEntity>> sortRetainedGroupedCallsByNumber = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            // Each row is ranked by the position of the breakdown whose title equals its detail.
            // Unmatched rows, such as an "Other" bucket, get rank size and sort last, and the
            // stable sort keeps their original order.
            List<SummaryCityCallEntity> sortedNumberCalls = groupedCallsByNumber.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsByNumber.put(id, sortedNumberCalls);
        });

        sortRetainedGroupedCallsByNumber.forEach((key, numberCalls) -> {
            // Each grouped list holds at least one row. The null guard simply skips a city without
            // rows.
            SummaryCityCallEntity anyCall = numberCalls.stream().findAny().orElse(null);
            if (anyCall == null) return;
            // As in the number-range filler, a detail equal to the breakdown count marks an
            // "Other" row and adds one to distinctCount.
            boolean isOtherRowPresent = numberCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));
            // Because rows are already sorted by breakdown position, inserting at i keeps the
            // order. For example, with Wednesday, Thursday, Friday and rows for Wednesday and
            // Friday, Thursday is inserted at position 1.
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;
                for (SummaryCityCallEntity call : numberCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        // Titles already match here, so only distinctCount is set, and the detail
                        // keeps its English day or breakdown title.
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    SummaryCityCallEntity emptyCall = SummaryCityCallEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(),
                                    request.getDigitsAfterFloatPoint()))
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

            // Each city's list, placeholders included, is appended whole, so the dense-rank
            // grouping in getAllCityCalls sees contiguous cities.
            filledWithEmptyDetailCalls.addAll(numberCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Duration-based details get a plain "Other" label. All other details append the number of
     * entries folded into "Other": distinctCount minus (row - 1), or minus 4 when row is null. For
     * example, distinctCount 10 with row 4 gives "Other (7)".
     */
    private String getOtherRowString(CallListReportNuxtRequest request, SummaryCityCallEntity call, ResourceBundle bundle) {
        List<String> subDetailsByNumberRanges = List.of(
                "duration",
                "ringDuration",
                "totalDuration"
        );
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        } else {
            return bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")";
        }
    }

    /**
     * Labels a month row according to how the requested range covers that month. A partly covered
     * first or last month is shown as a day span before the localized month name, and a year is
     * appended when the range crosses years.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, SummaryCityCallEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        var startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        var endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // monthDiff is only read when both dates share a year, in the same-year branch below.
        int monthDiff = started.getYear() == ended.getYear() ? (ended.getMonthValue() - started.getMonthValue())
                : ((ended.getMonthValue() + 12) - started.getMonthValue());
        int yearDiff = ended.getYear() - started.getYear();
        // The row's detail is a month number from "1" to "12"; anything else makes parseInt throw.
        // Minus one, it indexes the month keys in Constants.Months.MONTHS.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        // The month length comes from the row's own year and month, so February in a leap year
        // ends on 29.
        int lastDayOfMonth = callMonthYear.lengthOfMonth();
        // Same year, more than one month: a start on day 15 of the first month gives "15-31" plus
        // that month's name when it has 31 days. An end on day 20 of the last month gives "1-20"
        // plus its name. Fully covered months show only the name.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }
        } else if (yearDiff > 0) {
            // Across years the same span rules apply, with " , " and the row's year appended.
            // Checking the year keeps partial spans on the boundary months of the right year only.
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else {
                detail = monthName + " , " + call.getYear();
            }
        }

        return detail;
    }

    /**
     * Constructor injection used by Spring. These are the only assignments to the service's
     * fields.
     */
    public SummaryCityCallService(final ISummaryCityCallRepository summaryCityCallRepository,
                                  final ReportUtility reportUtility,
                                  final CityCallReportsUtility cityCallReportsUtility,
                                  final IUpdateCallTablesService updateCallTablesService, final CallListUtil callListUtil) {
        this.summaryCityCallRepository = summaryCityCallRepository;
        this.reportUtility = reportUtility;
        this.cityCallReportsUtility = cityCallReportsUtility;
        this.updateCallTablesService = updateCallTablesService;
        this.callListUtil = callListUtil;
    }
}
