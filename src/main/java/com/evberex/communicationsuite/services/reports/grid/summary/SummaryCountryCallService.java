/*
 * Builds the distribution-by-country call report grid. It loads country-level call summaries,
 * decides which metadata columns stay visible, and assembles grand totals plus either flat country
 * rows or, when a detail breakdown is requested, nested detail rows for each country. For
 * range-based breakdowns (number ranges or date ranges), each country's rows are first padded with
 * zero-valued placeholders so every bucket appears in breakdown order. Detail rows are then turned
 * into localized label and value strings and grouped by dense rank, with the Other row moved to
 * the end of its group. All labels come from the messages resource bundle for the user's locale.
 */
package com.evberex.communicationsuite.services.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCountryCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCountryCallRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCountryCallService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CountryCallReportsUtility;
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
 * Spring service behind ISummaryCountryCallService; it holds no per-request state, so each call to
 * getAllCountryCalls works only on its own local collections and the request and metadata objects
 * it is given.
 */
@Service
public class SummaryCountryCallService implements ISummaryCountryCallService {

    /**
     * Collaborators assigned once by the constructor: the repository supplies the rows and their
     * precomputed grand totals and counts, and the utilities adjust metadata or fill in labels.
     */
    private ISummaryCountryCallRepository summaryCountryCallRepository;
    private ReportUtility reportUtility;
    private CountryCallReportsUtility countryCallReportsUtility;
    private IUpdateCallTablesService updateCallTablesService;
    private CallListUtil callListUtil;


    /**
     * Instantiates a new Summary country call service.
     *
     * @param summaryCountryCallRepository     the ISummaryCountryCallRepository
     * @param reportUtility                    the ReportUtility
     * @param countryCallReportsUtility        the CountryCallReportsUtility
     * @param updateCallTablesService          the IUpdateCallTablesService
     * @param callListUtil                     the CallListUtil
     */
    public SummaryCountryCallService(
            final ISummaryCountryCallRepository summaryCountryCallRepository,
            final ReportUtility reportUtility,
            final CountryCallReportsUtility countryCallReportsUtility,
            final IUpdateCallTablesService updateCallTablesService,
            final CallListUtil callListUtil
    ) {
        this.summaryCountryCallRepository = summaryCountryCallRepository;
        this.reportUtility = reportUtility;
        this.countryCallReportsUtility = countryCallReportsUtility;
        this.updateCallTablesService = updateCallTablesService;
        this.callListUtil = callListUtil;
    }

    /**
     * Produces the country report for one request, following the flow described above. When
     * getDetail is null the repository's country list is returned as data. Otherwise the detail
     * rows are returned in details, and data holds only the country-level entities picked out
     * during the detail loop. Grand totals and the total row count are read from the first
     * returned row, which carries them for the whole result set.
     */
    @Override
    public GridResponse<ReportModel> getAllCountryCalls(final CallListReportNuxtRequest reportRequest, final User userEntity, final String pageId) throws UnprocessableEntityException {
        // data collects, in the detail path, one entity per dense rank for the top-level grid;
        // entities is the set used to tell whether a dense rank was already seen.
        List<SummaryCountryCallEntity> data = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        // detailList is the group of detail rows for the current dense rank, rowDetail holds one
        // such group per rank in order, and others holds the current group's Other row until the
        // group is closed.
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(userEntity.getLocale()));
        // The hide-call-count flag is read from the where-clause object built from the request, so
        // it matches the filter the query uses.
        final Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(reportRequest).getHideCallCount();
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(reportRequest, pageId, userEntity);
        countryCallReportsUtility.setAppLevelAdjustments(bundle, reportMetaDataEntity, reportRequest);
        ReportHelper.setLengthWithTopParameter(reportRequest);
        // The daily call table update runs before querying unless the context login type is "vcr",
        // compared case-insensitively.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, reportRequest, reportMetaDataEntity, false, bundle, "callCount");
        }
        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        // The callCount column is given visibility 3, which is the value the cost check below
        // treats as hidden. This happens for internal calls, when the hide flag is set, or for
        // duration sub-details. If the metadata has no callCount attribute, orElseGet yields a
        // detached Attribute, so the change has no effect.
        if (reportRequest.isShowInternalCalls() || isCallCountHide || (StringUtils.hasLength(reportRequest.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> reportRequest.getDetail().equals(subDetail)))) {
            Attribute callCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("callCount")).findFirst().orElseGet(Attribute::new);
            callCount.setVisible(3);
        }
        // Cost stays visible only when direction is 1 and internal calls are not shown; any other
        // direction hides it.
        if (reportRequest.getDirection() != 1 || reportRequest.isShowInternalCalls()) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("cost")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }
        // The chart attribute is hidden for internal calls or when direction is 0.
        if (reportRequest.isShowInternalCalls() || reportRequest.getDirection() == 0) {
            Attribute cost = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals("chart")).findFirst().orElseGet(Attribute::new);
            cost.setVisible(3);
        }
        List<SummaryCountryCallEntity> calls;
        List<String> grandTotals;
        Long count;
        // For these sub-details, isHideCallCount blanks the call count cell of every detail row
        // while the column itself may stay visible.
        List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration", "personnel");
        boolean isHideCallCount = StringUtils.hasLength(reportRequest.getDetail()) && subDetails.stream().anyMatch(subDetail -> reportRequest.getDetail().equals(subDetail));
        // No detail breakdown: the list query returns one row per country, and row 0 also carries
        // the grand totals and the total count.
        if (Objects.isNull(reportRequest.getDetail())) {
            calls = summaryCountryCallRepository.getCallCountryList(reportRequest);
            if (!calls.isEmpty()) {
                // Grand totals row: label, call count, leg count, duration formatted by duration
                // type and digits, then cost. Cost is left empty when the cost column has
                // visibility 3.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        calls.get(0).getGrandTotalCallCount().toString(),
                        calls.get(0).getGrandTotalLegCount().toString(),
                        DateTimeUtility.setDurationOfReports(calls.get(0).getGrandTotalDuration(), reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()),
                        reportMetaDataEntity.getAttributes().stream()
                                .filter(attr -> attr.getValue().equals("cost"))
                                .findFirst()
                                .orElseGet(Attribute::new).getVisible().equals(3) ? "" : Formatter.formatFloatingPoint(calls.get(0).getGrandTotalCost(), reportRequest.getDigitsAfterFloatPoint())
                ));
                count = calls.get(0).getRCount();
                // Custom column totals are appended after the fixed columns, capped at five. For
                // example, seven definitions give positions 1 to 5.
                if (reportRequest.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = reportRequest.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
            } else {
                // An empty result still returns a grand totals row of zeros with a trailing empty
                // cell, so the grid keeps its totals line, and the count is 0.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0", "0", ""));
                count = 0L;
            }
            // A request that asks only for counts and totals returns here, before any rows are
            // built.
            if (Objects.nonNull(reportRequest.getOnlyCountsAndTotals()) && reportRequest.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(reportRequest, userEntity, bundle, reportMetaDataEntity, count, grandTotals);
            }
        } else {
            // Detail breakdown: each returned row is one detail bucket for one country. The
            // duration and cost totals arrive already formatted, so they are used as they are.
            calls = summaryCountryCallRepository.getCallCountryDetail(reportRequest);

            if (!calls.isEmpty()) {
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        calls.get(0).getCallCountGrandTotal().toString(),
                        calls.get(0).getLegCountGrandTotal().toString(),
                        calls.get(0).getDurationGrandTotal(),
                        calls.get(0).getCostGrandTotal()
                ));
                if (reportRequest.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = reportRequest.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
                // The trailing empty string closes the totals row after any custom column totals;
                // the empty-result row below has the same length when there are no custom columns.
                grandTotals.add("");
                count = calls.get(0).getRCount();
            } else {
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                count = 0L;
            }
            if (Objects.nonNull(reportRequest.getOnlyCountsAndTotals()) && reportRequest.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(reportRequest, userEntity, bundle, reportMetaDataEntity, count, grandTotals);
            }
            // Range-based breakdowns are padded so every bucket shows up even with zero calls.
            // Both helpers need a non-empty list, which this guard ensures.
            if (CountryCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> reportRequest.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(reportRequest, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> reportRequest.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(reportRequest, calls);
            }
            // p holds the previous row's dense rank, and a change of rank closes the current
            // group; counts tracks how many rows were seen so the last group can be closed.
            String p = "";
            int counts = 0;
            for (SummaryCountryCallEntity call : calls) {
                List<String> detail = new ArrayList<>();
                // Counts the distinct years across all rows; quarter labels include the year only
                // when more than one year is present. It is recomputed on each pass.
                long yearDistinct = calls.stream().map(SummaryCountryCallEntity::getYear).distinct().count();
                // A row is added to data only if it has a country and its dense rank is not yet in
                // entities, so data gets one entity per ranked country.
                if (Objects.nonNull(call.getCountry()) && Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))) {
                    data.add(call);
                }
                counts++;
                // A row whose detail is "DIGER" becomes the Other label from getOtherRowString,
                // whatever the breakdown type.
                if (call.getDetail().equals("DIGER")) {
                    detail.add(getOtherRowString(reportRequest, call, bundle));
                } else if (reportRequest.getDetail().equals("days")) {
                    // For days, the detail is the English weekday name produced by the date fill,
                    // and it is used as the bundle key.
                    detail.add(bundle.getString(call.getDetail()));
                } else if (reportRequest.getDetail().equals("months")) {
                    detail.add(generateMonthlyDetail(reportRequest, call, bundle));
                } else if (reportRequest.getDetail().equals("quarters")) {
                    // For example, Q1 in a range spanning two years is labelled with its year,
                    // while in a single-year range it is not.
                    if (yearDistinct > 1) {
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                    } else {
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                    }
                } else if (reportRequest.getDetail().equals("callType")) {
                    detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                } else if (reportRequest.getDetail().equals("callDir")) {
                    detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), reportRequest));
                } else {
                    // Detail values that equal without_call_note or Other (case-insensitive) are
                    // localized; all other details are shown as stored.
                    detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note")
                            : call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") : call.getDetail());
                }
                // Cell format depends on the enablePercentView flags. Without showPercentages the
                // cells are raw values. With both flags, each cell shows the value followed by its
                // percentage of the row's total in parentheses. With only showPercentages, each
                // cell shows the percentage alone. Cost never gets a percentage.
                boolean showPercent = reportRequest.getEnablePercentView() != null && reportRequest.getEnablePercentView().contains("showPercentages");
                boolean noPercent = reportRequest.getEnablePercentView() != null && reportRequest.getEnablePercentView().contains("noPercentages");
                if (!showPercent) {
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getDurationDetail());
                    detail.add(call.getCostDetail());
                } else if (noPercent) {
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount().intValue(), reportRequest.getDigitsAfterFloatPoint()) + ")");
                    detail.add(call.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount().intValue(), reportRequest.getDigitsAfterFloatPoint()) + ")");
                    detail.add(call.getDurationDetail() + " (" + CallListUtil.percentFormat(call.getDurationLDetail(), call.getDurationL(), reportRequest.getDigitsAfterFloatPoint()) + ")");
                    detail.add(call.getCostDetail());
                } else {
                    detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(call.getCallCountDetail(), call.getCallCount().intValue(), reportRequest.getDigitsAfterFloatPoint()));
                    detail.add(CallListUtil.percentFormat(call.getLegCountDetail(), call.getLegCount().intValue(), reportRequest.getDigitsAfterFloatPoint()));
                    detail.add(CallListUtil.percentFormat(call.getDurationLDetail(), call.getDurationL(), reportRequest.getDigitsAfterFloatPoint()));
                    detail.add(call.getCostDetail());
                }
                // Custom column cells follow the four fixed cells, capped at five like the totals,
                // so each row lines up with the totals row.
                if (reportRequest.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = reportRequest.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CustomColumnBuilder.getOptionalDetail(call, i);
                        detail.add(optionalDetail);
                    }
                }
                // A change of dense rank means the previous country's rows are complete. Its held
                // Other row is appended last, missing call directions are filled for callDir, and
                // the group is pushed to rowDetail. On the first row p is empty, so nothing is
                // flushed.
                if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (reportRequest.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(reportRequest, bundle, detailList, false, false);
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }

                // The Other row is recognized by its label, which must match the one
                // getOtherRowString builds. The count is distinctCount minus (row - 1), or minus 4
                // when row is null. For example, distinctCount 12 with row 6 gives "Other (7)".
                // That row is held back so it ends its group. For duration sub-details the label
                // has no count, so the row stays in place.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(reportRequest.getRow()) ? reportRequest.getRow() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                } else {
                    detailList.add(detail);
                }
                p = call.getDenseRank().toString();
                // After the last row, the final group is closed the same way as on a rank change.
                // Without this, the last country's rows would never reach rowDetail.
                if (calls.size() == counts) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (reportRequest.getDetail().equals("callDir")) {
                        callListUtil.fillEmptyCallDirections(reportRequest, bundle, detailList, false, false);
                    }
                    rowDetail.add(detailList);
                }
            }
        }
        // Top-level data is the repository list without a detail and the per-rank entities with
        // one. Grand totals are omitted whenever a top limit is set. fixLeft is passed only when
        // it is less than the number of attributes. The style map is picked by duration type 2 or
        // 3, otherwise the default.
        return GridResponse.<ReportModel>builder()
                .data(Objects.isNull(reportRequest.getDetail()) ? new ArrayList<>(calls) : new ArrayList<>(data))
                .details(Objects.isNull(reportRequest.getDetail()) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(SummaryCountryCallEntity.class)
                        .name(bundle.getString("Distribution_by_country"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(reportRequest, userEntity))
                        .styleMap(Objects.isNull(reportRequest.getDurationType()) ? CountryCallReportsUtility.COUNTRY_CALL_ALL_LIST_EXPORT_STYLE_MAP :
                                reportRequest.getDurationType().equals(2) ? CountryCallReportsUtility.COUNTRY_CALL2_ALL_LIST_EXPORT_STYLE_MAP :
                                        reportRequest.getDurationType().equals(3) ? CountryCallReportsUtility.COUNTRY_CALL3_ALL_LIST_EXPORT_STYLE_MAP : CountryCallReportsUtility.COUNTRY_CALL_ALL_LIST_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(reportRequest.getDigitsAfterFloatPoint()) ? reportRequest.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(reportRequest, bundle)).value("rowDetail").build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .grandTotals(reportRequest.getTop() == null ? grandTotals : null)
                .warnings(null)
                .build();
    }

    /**
     * Builds the counts-and-totals response with the same meta block as the full report, but
     * without data or details rows. Grand totals are included even when a top limit is set.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest reportRequest, User userEntity, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long count, List<String> grandTotals) {
        return GridResponse.<ReportModel>builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(SummaryCountryCallEntity.class)
                        .name(bundle.getString("Distribution_by_country"))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .dateRange(ReportHelper.formattedDateRange(reportRequest, userEntity))
                        .styleMap(Objects.isNull(reportRequest.getDurationType()) ? CountryCallReportsUtility.COUNTRY_CALL_ALL_LIST_EXPORT_STYLE_MAP :
                                reportRequest.getDurationType().equals(2) ? CountryCallReportsUtility.COUNTRY_CALL2_ALL_LIST_EXPORT_STYLE_MAP :
                                        reportRequest.getDurationType().equals(3) ? CountryCallReportsUtility.COUNTRY_CALL3_ALL_LIST_EXPORT_STYLE_MAP : CountryCallReportsUtility.COUNTRY_CALL_ALL_LIST_EXPORT_STYLE_MAP)
                        .digitsAfterFloatPoint(Objects.nonNull(reportRequest.getDigitsAfterFloatPoint()) ? reportRequest.getDigitsAfterFloatPoint() : 0)
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(reportRequest, bundle)).value("rowDetail").build())
                        .total(count)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Pads each country's rows so every breakdown bucket from the request is present in order.
     * Rows are grouped by country code, keeping the order in which countries first appear. The
     * groups are then walked by position: where the row at position i does not carry breakdown i's
     * index as its detail, a zero placeholder is inserted. For example, with bucket indexes 1, 2,
     * 3 and rows "1" and "3", a placeholder lands at position 1. Matching rows are relabelled with
     * the bucket title.
     */
    private List<SummaryCountryCallEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest reportRequest, List<SummaryCountryCallEntity> calls) {
        List<Breakdown> breakdownList = reportRequest.getBreakdownList();
        List<SummaryCountryCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<Integer, List<SummaryCountryCallEntity>> groupedCallsByCity = calls.stream()
                .collect(Collectors.groupingBy(SummaryCountryCallEntity::getCountryCode));
        // The list must be non-empty here; the first row's country code seeds the order, and the
        // loop below adds each later new code.
        List<Integer> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getCountryCode()));
        calls.forEach(call -> {
            if (!idOrder.contains(call.getCountryCode())) {
                idOrder.add(call.getCountryCode());
            }
        });
        Map<Integer, List<SummaryCountryCallEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByCity.get(id)));
        sortRetainedGroupedCallsBySite.forEach((key, cityCalls) -> {
            SummaryCountryCallEntity anyCall = cityCalls.stream().findAny().get();
            // An Other row is one whose detail equals the bucket count as a string; when it
            // exists, each row's distinctCount is raised by one to include it.
            boolean isOtherRowPresent = cityCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            for (int i = 0; i < breakdownList.size(); i++) {
                // Placeholder rows have zero counts, a zero duration and cost formatted like real
                // values, and the group's dense rank so they stay inside the country's group.
                SummaryCountryCallEntity emptyCall = SummaryCountryCallEntity.builder()
                        .detail(breakdownList.get(i)
                                .getTitle())
                        .legCountDetail(0L)
                        .callCountDetail(0L)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), reportRequest.getDigitsAfterFloatPoint()))
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();
                if (reportRequest.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = reportRequest.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(reportRequest, emptyCall, j);
                    }
                }
                // When the group is shorter than the breakdown list, get(i) throws, and the
                // placeholder is appended at position i, which is then the end of the list.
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
            // The padded group, which keeps any Other row after the buckets, is appended in
            // country order.
            filledWithEmptyDetailCalls.addAll(cityCalls);
        });
        return filledWithEmptyDetailCalls;
    }

    /**
     * Date-range version of the padding above. For days the buckets are built from the request's
     * date range; for other date details the request's breakdown list is used. Each country's rows
     * are sorted into bucket order, and a placeholder is inserted for each missing bucket.
     */
    private List<SummaryCountryCallEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest reportRequest, List<SummaryCountryCallEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Dates come from dateStart and dateEnd, or else from the first date range, and must match
        // yyyy-MM-dd HH:mm:ss or parsing fails.
        String startDate = Objects.isNull(reportRequest.getDateStart()) ? reportRequest.getDateRanges().get(0).getStartDate() : reportRequest.getDateStart();
        String endDate = Objects.isNull(reportRequest.getDateEnd()) ? reportRequest.getDateRanges().get(0).getEndDate() : reportRequest.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Inclusive day count, so a range starting and ending on the same day gives 1.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        if (reportRequest.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            // Ranges shorter than a week use only the weekdays that occur, in calendar order. For
            // example, Friday to Sunday gives Friday, Saturday, Sunday with indexes 5, 6, 7.
            // Longer ranges use all seven days, Monday first.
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
            // Requested days are numbers 1 to 7 with 1 as Monday. Rows and buckets for other
            // weekdays are dropped, so unrequested days get no placeholders.
            if (Objects.nonNull(reportRequest.getDays())) {
                Set<String> specifiedDays = reportRequest.getDays().stream()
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
            breakdownList = reportRequest.getBreakdownList();
        }
        List<SummaryCountryCallEntity> filledWithEmptyDetailCalls = new ArrayList<>();
        Map<Integer, List<SummaryCountryCallEntity>> groupedCallsByCountry = calls.stream()
                .collect(Collectors.groupingBy(SummaryCountryCallEntity::getCountryCode));
        // Country order is the order of first appearance in calls, kept by the LinkedHashMap
        // below.
        List<Integer> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getCountryCode())) {
                idOrder.add(call.getCountryCode());
            }
        });
        Map<Integer, List<SummaryCountryCallEntity>> sortRetainedGroupedCallsByCountry = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            // Each country's rows are sorted by the position of their detail among the bucket
            // titles. Unmatched details, such as an Other row, sort after all buckets, so
            // inserting a placeholder at index i keeps the order.
            List<SummaryCountryCallEntity> sortedCountryCalls = groupedCallsByCountry.get(id).stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsByCountry.put(id, sortedCountryCalls);
        });

        sortRetainedGroupedCallsByCountry.forEach((key, countryCalls) -> {
            SummaryCountryCallEntity anyCall = countryCalls.stream().findAny().orElse(null);
            if (anyCall == null) {
                return;
            }
            // As in the number-range fill, an Other row is detected by a detail equal to the
            // bucket count, and it adds one to distinctCount.
            boolean isOtherRowPresent = countryCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;
                // Matching is by title rather than position. A matched row only gets its
                // distinctCount updated; its detail stays as the title.
                for (SummaryCountryCallEntity call : countryCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    SummaryCountryCallEntity emptyCall = SummaryCountryCallEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, reportRequest.getDurationType(), reportRequest.getDigitsAfterFloatPoint()))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), reportRequest.getDigitsAfterFloatPoint()))
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();
                    if (reportRequest.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = reportRequest.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CustomColumnBuilder.setEmptyOptionalDetail(reportRequest, emptyCall, j);
                        }
                    }
                    // Because earlier buckets are already present or filled by this point,
                    // position i is exactly where bucket i belongs. For example, Monday to Sunday
                    // with only Tuesday and Thursday ends with seven rows.
                    countryCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(countryCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Builds the label for an Other row. Duration sub-details get the plain localized Other. All
     * others append how many details Other covers, which is distinctCount minus (row - 1), or
     * minus 4 when row is null.
     */
    private String getOtherRowString(CallListReportNuxtRequest reportRequest, SummaryCountryCallEntity call, ResourceBundle bundle) {
        List<String> subDetailsByNumberRanges = List.of("duration", "ringDuration", "totalDuration");
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(reportRequest.getDetail()))) {
            return bundle.getString("Other");
        }

        return bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(reportRequest.getRow()) ? reportRequest.getRow() - 1 : 4)) + ")";
    }

    /**
     * Labels a month row: the detail is the month number 1 to 12 and the name is localized through
     * the bundle. A partial first or last month shows its day span. For example, a same-year range
     * from the 15th of March to the 20th of May gives "15-31 March", "April" and "1-20 May".
     * Ranges crossing a year boundary append ", year". A range inside one month matches neither
     * branch and returns null.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest reportRequest, SummaryCountryCallEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(reportRequest.getDateStart()) ? reportRequest.getDateRanges().get(0).getStartDate() : reportRequest.getDateStart();
        String endDate = Objects.isNull(reportRequest.getDateEnd()) ? reportRequest.getDateRanges().get(0).getEndDate() : reportRequest.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // For ranges in different years, the month gap is counted as if the end month were in the
        // following year; it is only tested in the same-year branch.
        int monthDiff = started.getYear() == ended.getYear() ? ended.getMonthValue() - started.getMonthValue() : ended.getMonthValue() + 12 - started.getMonthValue();
        int yearDiff = ended.getYear() - started.getYear();
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        // The month length comes from the row's own year, so February gets 29 days in a leap year
        // when deciding whether the end month is partial.
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }
        } else if (yearDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else {
                detail = monthName + " , " + call.getYear();
            }
        }
        return detail;
    }

}
