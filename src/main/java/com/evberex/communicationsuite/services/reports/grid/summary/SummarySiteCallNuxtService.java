/*
 * Builds the per-site call summary grid for a report request: localized column metadata, a grand
 * totals row, per-site rows with optional breakdown sub-rows, and bar and pie charts. getSiteCalls
 * drives the flow. It normalizes the request and has setAppLevelAdjustments rewrite the metadata,
 * which may also drop the breakdown. It then queries one of two repositories and either returns
 * totals only through buildGrandTotalAndRCount or turns the rows into grid cells. With a
 * breakdown, the two prepareCalls helpers pad each site's rows with zero rows for missing
 * breakdown entries, and the row loop groups rows by dense rank into one detail list per site. The
 * request object is changed along the way, so later steps see the direction, detail and
 * custom-filter changes made by earlier ones.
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
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummarySiteCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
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
import org.springframework.util.StringUtils;

/**
 * Spring service built through the Lombok all-arguments constructor, so every field below is
 * injected and none is reassigned afterwards; LoggerSupport supplies the getLogger used when a
 * header resource key is missing.
 */
@Service
@AllArgsConstructor
public class SummarySiteCallNuxtService implements ISummarySiteCallNuxtService, LoggerSupport {
    /**
     * Call list report util methods
     */
    private CallListUtil callListUtil;
    /**
     * Table update service
     */
    private IUpdateCallTablesService updateCallTablesService;
    /**
     * Summary site call repository
     */
    private ISummarySiteCallNuxtRepository summarySiteCallRepository;
    /**
     * Generic report methods
     */
    private ReportUtility reportUtility;
    /**
     * Site Bar report
     */
    private ISiteBarReportNuxtService siteBarReportNuxtService;
    /**
     * Site breakdown Bar report
     */
    private ISiteBarBreakdownReportService siteBarBreakdownReportService;
    /**
     * Summary site date report repository
     */
    private ISummarySiteDateReportNuxtRepository summarySiteDateReportNuxtRepository;

    /**
     * Without a breakdown, data holds the site rows from getCallList and details is null. With a
     * breakdown, data holds one parent row per site and details holds, per site, a list of string
     * rows whose cells follow the header order. When onlyCountsAndTotals is set, the method
     * returns early with totals and metadata only.
     */
    @Override
    public GridResponse<ReportModel> getSiteCalls(CallListReportNuxtRequest request, User user, boolean onlyMetaData, boolean isExport, String pageId) throws UnprocessableEntityException {
        List<SummarySiteCallNuxtEntity> data = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        List<List<String>> detailList = new ArrayList<>();
        // One inner list per site group, each holding that site's detail rows as lists of string
        // cells.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>(); // others row must be put after filling grid
        // Every label, month, day and Other text below is looked up in this bundle for the user's
        // locale; a missing key raises MissingResourceException, except in the header translation
        // step, which catches it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // setAppLevelAdjustments reads getDirection().intValue(), and the cost column stays
        // visible only when direction is 1, so a missing direction defaults to 0.
        if (Objects.isNull(request.getDirection())) {
            request.setDirection(0);
        }

        // Date type 8 never carries a breakdown, so any detail is dropped before the where clause
        // and the metadata are built from the request.
        if(request.getDateType().intValue() == 8 && Objects.nonNull(request.getDetail())) {
            request.setDetail(null);
        }

        // The where clause is built here only to read its hide-call-count flag, which feeds the
        // callCount column visibility in setAppLevelAdjustments and the table update below.
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();

        // Runs ahead of the metadata lookup and of every repository query, all of which receive
        // this same request object.
        summarySiteDateReportNuxtRepository.resolveDColumns(request);
        ReportHelper.setLengthWithTopParameter(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // May set the request detail to null, so every detail check below has to come after this
        // call; it also changes column visibility and adds pivot and custom columns to the
        // metadata.
        this.setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);

        // The call table update is skipped for the vcr login type; for every other login it runs
        // before any repository query in this method.
        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        }
        Long rCount;
        // Breakdowns whose call count cell is shown blank in every detail row; compared with the
        // list in buildCharts, it adds the three duration breakdowns.
        List<String> subDetails = List.of("title", "noteHeader", "userType","duration","ringDuration","totalDuration");

        boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        List<String> grandTotals;
        List<SummarySiteCallNuxtEntity> calls;
        // No breakdown: totals come from a dedicated total query, and the rows are plain site
        // rows.
        if (Objects.isNull(request.getDetail())) {
            CountsOfReports counts = summarySiteCallRepository.getTotal(request);
            rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
            // The totals row holds the localized label, call count, leg count, duration formatted
            // by durationType and digits, and cost formatted to the requested digits; custom
            // column totals follow.
            grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                    counts.getCallCount().toString(),
                    counts.getLegCount().toString(),
                    DateTimeUtility.setDurationOfReports(counts.getDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()),request.getDigitsAfterFloatPoint())));
            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                // At most five custom columns are used, matching the optional1 to optional5
                // headers added in setAppLevelAdjustments; the index i passed to the builder is
                // 1-based.
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    grandTotals.add(optionalDetail);
                }
            }
            // Counts-only requests stop here, before the row query runs.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }
            calls = summarySiteCallRepository.getCallList(request);
        } else {
            // Date pivot mode: when the custom date column is one of the all-value filter columns,
            // rows come from the date report repository; otherwise they come from the site detail
            // query.
            calls = (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) ? summarySiteDateReportNuxtRepository.getCallList(request) : summarySiteCallRepository.getCallDetail(request);


            if (!calls.isEmpty()) {
                // With a breakdown, the totals are read from the first returned row, and a null
                // total becomes an empty cell.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"),
                        calls.get(0).getCallCountGrandTotal() == null ? "" : calls.get(0).getCallCountGrandTotal().toString(),
                        calls.get(0).getLegCountGrandTotal() == null ? "" : calls.get(0).getLegCountGrandTotal().toString(),
                        calls.get(0).getDurationGrandTotal() == null ? "" : calls.get(0).getDurationGrandTotal(),
                        calls.get(0).getCostGrandTotal() == null ? "" : calls.get(0).getCostGrandTotal()));

                // In pivot mode, the first row's per-date totals follow as one cell each, in the
                // order getGrandTotalDatePivot returns them.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())) {
                    for (Object entity : calls.get(0).getGrandTotalDatePivot()) {
                        grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                    }
                }

                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }

                // Two trailing empty cells close the detail-mode totals row; the empty-result row
                // below ends with one.
                grandTotals.add("");
                grandTotals.add("");

                rCount = calls.get(0).getRCount();
            } else {
                // With no rows, the totals row is a fixed set of six cells with zero values, and
                // the row count is 0.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                rCount = 0L;
            }

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }
            // Padding runs only when rows exist, because both helpers read an existing row of each
            // site; number-range and date-range breakdowns use separate helpers.
            if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            }
            // p holds the previous row's dense rank (empty before the first row) and count holds
            // the rows handled so far; together they detect where a site's group ends.
            String p = "";
            int count = 0;

            for (SummarySiteCallNuxtEntity call : calls) {
                List<String> detail = new ArrayList<>();

                // Number of distinct years across all rows, recomputed on each pass; quarter
                // labels add the year only when the rows span more than one year.
                long yearDistinct = calls.stream().map(SummarySiteCallNuxtEntity::getYear).distinct().count();

                // A row becomes a parent entry in data when it has an organization and either
                // pivot mode is on, in which case every such row is kept, or isVisited returns
                // false for its dense rank against entities.
                if (Objects.nonNull(call.getOrganization()) && ((StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) || (Objects.nonNull(call.getDenseRank()) && Boolean.FALSE.equals(ReportUtility.isVisited(call.getDenseRank().toString(), entities))))) {
                    data.add(call);
                }
                // Pivot mode builds no detail rows: the loop ends here for every row, count is
                // never raised and rowDetail stays empty.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                    continue;

                }
                count++;
                // DIGER marks the remainder row; getOtherRowString labels it, for example Other
                // (8) when distinctCount is 12 and no row limit is set.
                if (call.getDetail().equals("DIGER")) {
                    detail.add(getOtherRowString(request, call, bundle));
                } else if (request.getDetail().equals("days")) {
                    // For a days breakdown, the row detail is itself a message key, such as the
                    // English weekday names that the date breakdown helper writes into empty rows.
                    detail.add(bundle.getString(call.getDetail()));
                } else if (request.getDetail().equals("months")) {
                    detail.add(this.generateMonthlyDetail(request, call, bundle));
                } else if (request.getDetail().equals("quarters")) {
                    if (yearDistinct > 1) {
                        // Example: detail 2 over rows from two distinct years shows 2, the
                        // localized quarter suffix, a comma and the row's year; within one year
                        // the year is left off.
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                    } else {
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                    }

                }else if (request.getDetail().equals("callType")) {
                      detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                } else if (request.getDetail().equals("callDir")) {
                     detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                } else {
                    // Other breakdowns show the raw detail, except the keys without_call_note and
                    // Other, which are localized; this plain Other never matches the Other (n)
                    // check further down.
                    detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note") : (call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") : call.getDetail()));
                }

                // showPercentages switches the call, leg and duration cells to percentages of the
                // site-level totals; with noPercentages also present, the raw value is kept and
                // the percentage follows in parentheses. Cost never gets a percentage.
                boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");

                if (!showPercent) {
                    // A hidden call count still yields an empty cell, so the remaining cells stay
                    // aligned with their headers.
                    detail.add(isHideCallCount ? "" : call.getCallCountDetail().toString());
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getDurationDetail());
                    detail.add(call.getCostDetail());
                } else {
                    if (noPercent) {
                        detail.add(isHideCallCount ? "" : (call.getCallCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getCallCountDetail().longValue(), call.getCallCount(), request.getDigitsAfterFloatPoint()) + ")"));
                        detail.add( call.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getLegCountDetail().longValue(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")");
                        // Duration percentages use the numeric DurationL values, because the
                        // formatted duration text cannot be divided.
                        detail.add( call.getDurationDetail() + " (" + CallListUtil.percentFormat(call.getDurationLDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()) + ")");
                        detail.add( call.getCostDetail());
                    } else {
                        detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(call.getCallCountDetail().longValue(), call.getCallCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(CallListUtil.percentFormat(call.getLegCountDetail().longValue(), call.getLegCount(), request.getDigitsAfterFloatPoint()));
                        detail.add(CallListUtil.percentFormat(call.getDurationLDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()));
                        detail.add(call.getCostDetail());
                    }
                }

                // Custom column cells come after cost, at most five, in the same order as the
                // optional headers.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(call, i);
                        detail.add(optionalDetail);
                    }
                }

                // A change of dense rank closes the previous site's group: its held Other row goes
                // last, callDir groups get their missing directions filled in, and the group is
                // added to rowDetail.
                if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if(request.getDetail().equals("callDir")){
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false,false);
                    }

                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }

               // Rebuilds the getOtherRowString label. A row whose first cell matches it is held
               // in others instead of being added, so it ends its group wherever it arrived.
               // Example: distinctCount 9 and row 4 give Other (6). Duration breakdowns label
               // their remainder plain Other, so that row stays in place.
               if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")")) {
                    others = new ArrayList<>(detail);
                } else {
                   detailList.add(detail);
               }

                // Remembered so the next row can tell whether it starts a new site group.
                p = call.getDenseRank().toString();
                // The last row also closes its group, because no later change of rank would flush
                // it; count equals calls.size() only on the final pass.
                if (calls.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if(request.getDetail().equals("callDir")){
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false,false);
                    }
                    rowDetail.add(detailList);
                }
            }
        }

        // fixLeft is passed only when it is below the header count, digits default to 0, and the
        // grand totals are dropped whenever top is set.
        GridResponse<ReportModel> gridResponse = GridResponse.builder().data(Objects.isNull(request.getDetail()) ? new ArrayList<>(calls) : new ArrayList<>(data)).details(Objects.isNull(request.getDetail()) ? null : rowDetail).meta(Meta.builder().type(SummarySiteCallNuxtEntity.class).name(callListUtil.getCallMetaName(request, bundle, "site", true)).reportMetaDataEntity(reportMetaDataEntity).fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ? reportMetaDataEntity.getFixLeft() : null).styleMap(CallListUtil.getCallListOrgExportStyleMap(request, reportMetaDataEntity)).digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0).dateRange(ReportHelper.formattedDateRange(request, user)).rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build()).total(rCount).build()).headers(reportMetaDataEntity.getAttributes()).grandTotals(request.getTop() == null ? grandTotals : null).build();
        // Charts are always built from the final row list, padded zero rows included, and are
        // dropped afterwards when the chart icon is hidden.
        Map<String, Object> charts = this.buildCharts(request, calls, user ,reportMetaDataEntity);

        gridResponse.setChart(request.isHideChartIcon() ? null : charts);

        return gridResponse;

    }

    /**
     * Builds Bar and Pie
     *
     * @param request request
     * @param callsList calls
     * @param user The current user
     * @param reportMetaDataEntity metadata
     * @return Map
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<SummarySiteCallNuxtEntity> callsList, User user, ReportMetaDataEntity reportMetaDataEntity ) {
        // Breakdowns that take their bars from the site breakdown service; any other breakdown, or
        // none, uses the site bar service.
        List<String> subDetails = List.of("title", "noteHeader", "userType");

        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;
        // Number of distinct sites in the rows; with a single site and no breakdown, the pie chart
        // is left out.
        long orgCount = callsList.stream().map(SummarySiteCallNuxtEntity::getSiteId).distinct().count();

        // The sort key loses surrounding whitespace and every hyphen, so -cost and cost both
        // select cost. If the matching header has visibility 3, as setAppLevelAdjustments gives
        // cost when direction is not 1, the key becomes default and the bar falls back to
        // getSiteCountData. A key with no matching header reads 0 and is kept.
        String sortKey = request.getSort().strip().replace("-","");
        String finalSortKey = sortKey;
        boolean useDefault =  reportMetaDataEntity
                .getAttributes().stream()
                .filter(attr -> attr.getValue().equals(finalSortKey))
                .findFirst()
                .map(Attribute::getVisible)
                .orElse(0) == 3;
          sortKey = useDefault ? "default" : sortKey;
        // Charts are produced only for users whose showGraph is 1 and only when rows exist;
        // otherwise the returned map is empty.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(callsList)) {
            BarReportResponse barReportResponse;
            if(StringUtils.hasLength(request.getDetail()) &&  subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                barReportResponse = barFactoryBreakdown(request, user, sortKey);
            } else {
                barReportResponse =  barFactory(request, user, sortKey);
            }
            if (orgCount > 1 || Objects.nonNull(request.getDetail())) {
                // Each series becomes a pie entry made of its name (or - when the name is empty)
                // and its combined series values.
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    chartList.add(chartEntityValues);
                    for (Object value : chartEntityValues) {
                        // Once any entry holds a negative Double, hasNegativeValue stays set, so a
                        // single negative value drops the whole pie chart while the bar chart is
                        // still returned.
                        if (value instanceof Double && (Double) value < 0.0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }

                if (!hasNegativeValue) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    charts.put("pieChart", pieChart);
                }
            }
            charts.put("barChart", barReportResponse);
            if (!CollectionUtils.isEmpty(charts)) {
                // charts already holds barChart at this point, so the bar response's title is
                // always added.
                charts.put("chart_title", barReportResponse.getReportTitle());
            }
        }
        return charts;
    }

    /**
     * Return the site bar report for the given sort key
     * @param request request
     * @param user The current user
     * @param sort sort key
     * @return BarReportResponse
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {
        // legCount and any unmatched key, default included, both map to getSiteCountData.
        return switch (sort) {
            case "callCount" -> siteBarReportNuxtService.getSiteCallCountData(request, user);
            case "legCount" -> siteBarReportNuxtService.getSiteCountData(request, user);
            case "duration" -> siteBarReportNuxtService.getSiteDurationData(request, user);
            case "cost" -> siteBarReportNuxtService.getSiteCostData(request, user);
            default -> siteBarReportNuxtService.getSiteCountData(request, user);
        };
    }

    /**
     * Return the site breakdown bar report for the given sort key
     * @param request request
     * @param user The current user
     * @param sort sort key
     * @return BarReportResponse
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {
        // Mirrors barFactory key for key, but calls the site breakdown bar service.
        return switch (sort) {
            case "callCount" -> siteBarBreakdownReportService.getSiteCallCountData(request, user);
            case "legCount" -> siteBarBreakdownReportService.getSiteCountData(request, user);
            case "duration" -> siteBarBreakdownReportService.getSiteDurationData(request, user);
            case "cost" -> siteBarBreakdownReportService.getSiteCostData(request, user);
            default -> siteBarBreakdownReportService.getSiteCountData(request, user);
        };
    }

    /**
     * Report meta data related readjustment
     *
     * @param bundle language bundle
     * @param reportMetaDataEntity report meta data
     * @param request request
     * @param isCallCountHide whether the call count column is hidden
     * @throws UnprocessableEntityException generic exception
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) throws UnprocessableEntityException {
        // Request dates are read with this pattern; a start or end date in any other form makes
        // LocalDate.parse throw DateTimeParseException.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // An explicit start or end date wins; otherwise the first entry of dateRanges supplies it.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Month span that ignores days: within one year the months are subtracted, and across
        // years 12 is added first, whatever the year gap. Example: month 11 to month 2 of a later
        // year gives 3, and month 4 to month 4 of the same year gives 0.
        int monthDiff = (started.getYear() == ended.getYear()) ? (ended.getMonthValue() - started.getMonthValue()) : (ended.getMonthValue() + 12 - started.getMonthValue());

        // Breakdowns this report accepts; any other detail value is cleared just below.
        List<String> subDetails = List.of("title", "noteHeader","duration","ringDuration","totalDuration","userType","days","months","quarters","hours","callType","callDir");
        List<String> subDetailsDuration =List.of("duration","ringDuration","totalDuration");
        // A months breakdown is also dropped when the range starts and ends in the same month of
        // one year, the case in which generateMonthlyDetail returns null.
        if ((StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) ||
                (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)){
            request.setDetail(null);
        }
            callListUtil.setHeaderGroup(reportMetaDataEntity);
            callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_LIST_ORG_COLUMN_WIDTHS);
            callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
            callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
            callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
            CallListUtil.avtivateValueFilterListOrg(request, reportMetaDataEntity);

            // Header text and tooltip hold message keys and are replaced by their translations. A
            // missing key is logged and leaves the value untranslated; when the tooltip translates
            // but the text does not, only the tooltip changes.
            reportMetaDataEntity.getAttributes().forEach((attribute) -> {
                try {
                    attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                    attribute.setText(bundle.getString(attribute.getText()));
                } catch (MissingResourceException ignore) {
                    getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
                }
            });

            callListUtil.formatDuration(request, bundle, reportMetaDataEntity, false);
            // The organization header gets a filter action with scope redirect; if no such header
            // exists, the action lands on a new, detached Attribute and changes nothing.
            Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().strip().equals("organization")).findAny().orElseGet(Attribute::new);
            orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());
            // Every all-value filter column is marked pivotable, whichever mode follows.
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach((attribute) -> attribute.setPivotable(1));

            // Pivot mode with a breakdown gives the all-value columns and the row label column
            // visibility 3, then builds up to 30 date columns from the raw and display column
            // lists, read at the same index.
            if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()) && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                for (String attr : CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS) {
                    reportMetaDataEntity.getAttributes().stream().filter((attribute -> attribute.getValue().equals(attr))).findFirst().ifPresent((a->a.setVisible(3)));
                }

                Attribute rowLabel = reportMetaDataEntity.getAttributes().stream().filter((attr -> attr.getValue().equals(request.getCustomDateColumn()))).findFirst().orElseGet(Attribute::new);
                rowLabel.setVisible(3);

                List<Attribute> attributes = new ArrayList<>();
                List<Integer> days = request.getDays();
                boolean isDetailDays = "days".equals(request.getDetail()) && days != null && !days.isEmpty();

                for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
                    Attribute attribute = new Attribute();

                    // For a days breakdown with chosen days, column j gets visibility 4 only when
                    // day j+1 is in request.getDays(); for example, days 1 and 3 give 4 to columns
                    // 0 and 2 and 3 to the rest.
                    if (isDetailDays) {
                        if (days.contains(j + 1)) {
                            attribute.setVisible(4);
                        } else {
                            attribute.setVisible(3);
                        }
                    } else {
                        attribute.setVisible(4);
                    }

                    String tooltipKey = request.getCustomDisplayDateColumnList().get(j);
                    // Hours columns keep their display text unless it is Other; every other
                    // display text is translated by its first space-separated word, and a missing
                    // key throws MissingResourceException out of this method.
                    attribute.setTooltip("hours".equals(request.getDetail()) && !tooltipKey.equals("Other") ? tooltipKey : bundle.getString(tooltipKey.split(" ")[0]));
                    attribute.setText(attribute.getTooltip());
                    attribute.setSortable(true);
                    attribute.setValue(request.getCustomRawDateColumnList().get(j));
                    attribute.setWidth(120);
                    attribute.setExcludeVisibility(true);
                    attribute.setPivot(true);
                    attribute.setValueFilter(1);
                    attribute.setFilter("value-filters");
                    attribute.setValueWrapper("datePivot");

                    attributes.add(attribute);
                }
                // The date columns are inserted right after the cost header, in their own order,
                // or appended at the end when there is no cost header.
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
                } else {
                    originalAttributes.addAll(attributes);
                }
            }

            // Runs after the pivot columns are added, so those columns are checked as well.
            reportMetaDataEntity.getAttributes().forEach((attribute) -> {
                if (attribute.getValue().equals("callCount")) {
                    // Call count gets visibility 3, no pivot and no value filter for internal
                    // calls, a hidden-count filter or a duration breakdown; for vcr logins its
                    // text also becomes -.
                    if (request.isShowInternalCalls() || isCallCountHide || (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
                        attribute.setVisible(3);
                        attribute.setPivotable(0);
                        attribute.setValueFilter(0);
                        attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());                    }
                }

                // Cost gets the same treatment unless direction is 1 and internal calls are off;
                // direction cannot be null here, because getSiteCalls defaults it before calling.
                if ((request.getDirection().intValue() != 1 || request.isShowInternalCalls()) && attribute.getValue().equals("cost")) {
                    attribute.setVisible(3);
                    attribute.setPivotable(0);
                    attribute.setValueFilter(0);
                    attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());                }

                // Any of these request filters also gives call count visibility 3, without
                // touching its pivot or value filter settings.
                if ((Objects.nonNull(request.getLoggedIn())||Objects.nonNull(request.getUserType())||Objects.nonNull(request.getDefaultBossIds())||Objects.nonNull(request.getDefaultBossIds())||Objects.nonNull(request.getExtensions())||Objects.nonNull(request.getCallDuration())||Objects.nonNull(request.getResponseTime())||Objects.nonNull(request.getDurationUse())) && attribute.getValue().equals("callCount")) {
                    attribute.setVisible(3);
                }

            });

            // transmuteCustomColumnFilters runs for every request, even one without custom column
            // definitions.
            CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(request, this.getClass());
            customColumnBuilder.transmuteCustomColumnFilters();
            if (request.isHasCustomColumnDefinitions()) {
                List<Attribute> attributes = new ArrayList<>();
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

                // Up to five custom headers, valued optional1 to optional5 to match the optional
                // cells built in getSiteCalls. A column based on callCount copies the call count
                // header's visibility as set above, or that of a new Attribute when the header is
                // missing; the others get 4. They are appended after all other headers, pivot
                // columns included.
                for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                    Attribute attribute = new Attribute();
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
     * Builds RCount and grandtotal for expected result
     *
     * @param request              request
     * @param user                 The current user
     * @param bundle               language bundle
     * @param reportMetaDataEntity report meta data
     * @param rCount               row count
     * @param grandTotals          grand totals
     * @return GridResponse
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        // Carries the same meta as the full grid plus header groups, but no data rows, details or
        // charts; the grand totals are kept even when top is set.
        return GridResponse.builder().
                grandTotals(grandTotals).meta(Meta.builder().
                        type(SummarySiteCallNuxtEntity.class).
                        name(callListUtil.getCallMetaName(request, bundle, "site", true)).
                        reportMetaDataEntity(reportMetaDataEntity).
                        fixLeft((Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ? reportMetaDataEntity.getFixLeft() : null).
                        styleMap(CallListUtil.getCallListOrgExportStyleMap(request, reportMetaDataEntity)).digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0).
                        dateRange(ReportHelper.formattedDateRange(request, user)).
                        rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build()).
                        total(rCount).
                        build()).
                headers(reportMetaDataEntity.getAttributes()).
                headerGroups(callListUtil.createHeaderGroups()).
                build();
    }

    /**
     * Prepare the others row depending on request
     * @param request request
     * @param call the call row
     * @param bundle locale
     * @return String
     */
    private String getOtherRowString(CallListReportNuxtRequest request, SummarySiteCallNuxtEntity call, ResourceBundle bundle) {
        // Duration range breakdowns label the remainder plain Other; all others add the number of
        // values it covers: distinctCount minus (row - 1), or minus 4 when no row is set. Example:
        // distinctCount 12 and row 6 give Other (7).
        List<String> subDetailsByNumberRanges = List.of("duration","ringDuration","totalDuration");
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");

        }
        return  bundle.getString("Other") + " (" + (call.getDistinctCount().intValue() - (Objects.nonNull(request.getRow()) ? request.getRow().intValue() - 1 : 4)) + ")";
    }

    /**
     * Fill calls list with breakdown calls if it is not present in call list
     * @param request request
     * @param calls database calls
     * @return List
     */
    private List<SummarySiteCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request, List<SummarySiteCallNuxtEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<SummarySiteCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // Rows are grouped by organization id, and each group list is changed in place below when
        // zero rows are inserted.
        Map<Long, List<SummarySiteCallNuxtEntity>> groupedCallsBySite = calls.stream().collect((Collectors.groupingBy(SummarySiteCallNuxtEntity::getOrganizationId)));

        // Site order follows first appearance in calls; reading the first row needs a non-empty
        // list, which getSiteCalls checks before calling.
        List<Long> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getOrganizationId()));
        calls.forEach((call) -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        Map<Long, List<SummarySiteCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        // The LinkedHashMap keeps that first-appearance order, which the grouping map does not
        // promise.
        idOrder.forEach((id) -> sortRetainedGroupedCallsBySite.put(id, groupedCallsBySite.get(id)));

        sortRetainedGroupedCallsBySite.forEach((key, siteCalls) -> {
            // A real row of the site lends its dense rank to the zero rows, so they fall into the
            // same group in the getSiteCalls loop.
            SummarySiteCallNuxtEntity anyCall = siteCalls.stream().findAny().get();
            // A row whose detail equals the breakdown count, as a string, is treated as the Other
            // bucket and raises distinctCount by one.
            boolean isOtherRowPresent = siteCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            // Rows must already be in breakdown index order, since position i is compared with
            // breakdown i. Example with indexes 0, 1, 2 and rows 0, 2, 3: row 0 matches and is
            // retitled; row 2 does not match 1, so a zero row is inserted at 1; the shifted row 2
            // then matches; row 3 stays last as Other, and distinctCount is 4.
            for (int i = 0; i < breakdownList.size(); i++) {
                SummarySiteCallNuxtEntity emptyCall = SummarySiteCallNuxtEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail(0L)
                        .callCountDetail(0L)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0d), request.getDigitsAfterFloatPoint()))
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
                    // A site with fewer rows than breakdowns runs past the end of its list; the
                    // exception adds the zero row at i, which is then the list's end.
                    if (!breakdownList.get(i).getIndex().toString().equals(siteCalls.get(i).getDetail())) {
                        siteCalls.add(i, emptyCall);
                    } else {
                        // A matched row swaps its index detail for the breakdown title, which is
                        // the text shown in the grid.
                        siteCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        siteCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    siteCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(siteCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Sort each site's calls by date breakdown and fill in empty rows for missing breakdown entries
     * @param request request
     * @param calls database calls
     * @return List
     */
    private List<SummarySiteCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<SummarySiteCallNuxtEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Inclusive day count: a range that starts and ends on the same day gives 1.
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

        List<Breakdown> breakdownList;
        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();
            // Ranges under seven days list only the weekdays they cover, in calendar order; longer
            // ranges use all seven days, Monday first.
            if (dayDiff < 7) {
                for (LocalDate current = started; !current.isAfter(ended); current = current.plusDays(1)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }
            for (String day : relevantDays) {
                // The breakdown index is the weekday's 1-based position counted from Monday, so
                // Friday is 5.
                Breakdown breakdown= new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day)+1);
                breakdownList.add(breakdown);
            }
            // Chosen days, numbered 1 for Monday to 7 for Sunday, narrow both the rows and the
            // breakdowns, but only outside pivot mode.
            if (Objects.nonNull(request.getDays()) && Objects.isNull(request.getCustomDateColumn())) {
                Set<String> specifiedDays = request.getDays().stream().map(day -> daysOfWeek[day-1]).collect(Collectors.toSet());
                calls = calls.stream().filter(call -> specifiedDays.contains(call.getDetail())).collect(Collectors.toList());
                breakdownList = breakdownList.stream().filter(breakdown -> specifiedDays.contains(breakdown.getTitle())).collect(Collectors.toList());
            }
        } else {
            breakdownList = request.getBreakdownList();
        }

        List<SummarySiteCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        Map<Long, List<SummarySiteCallNuxtEntity>> groupedCallsBySite = calls.stream()
                .collect(Collectors.groupingBy(SummarySiteCallNuxtEntity::getOrganizationId));

        // Sites keep their order of first appearance; if filtering left no rows, there are no
        // sites and an empty list is returned.
        List<Long> idOrder = new ArrayList<>();
        calls.forEach((call) -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        Map<Long, List<SummarySiteCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach((id) -> {
            // Each site's rows are sorted by the position of their detail among the breakdown
            // titles; rows that match no title sort after all of them and keep their relative
            // order, because sorting an ordered stream is stable.
            List<SummarySiteCallNuxtEntity> sortedSiteCalls = groupedCallsBySite.get(id).stream()
                    .sorted(Comparator.comparing((call) -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail()))
                                return i;
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedSiteCalls);
        });


        sortRetainedGroupedCallsBySite.forEach((key, siteCalls) -> {
            SummarySiteCallNuxtEntity anyCall = siteCalls.stream().findAny().orElse(null);
            if (anyCall == null) return;

            boolean isOtherRowPresent = siteCalls.stream().anyMatch((call) -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;
                // Rows are matched by title rather than position, so the sort above is what keeps
                // inserted rows in place. Example with Monday to Sunday and rows Tuesday and
                // Thursday: Monday is inserted at 0, Tuesday matches at 1, Wednesday is inserted
                // at 2, and Thursday follows.
                for (SummarySiteCallNuxtEntity call : siteCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    SummarySiteCallNuxtEntity emptyCall = SummarySiteCallNuxtEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(0d), request.getDigitsAfterFloatPoint()))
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
                    siteCalls.add(i, emptyCall);
                }
            }
            filledWithEmptyDetailCalls.addAll(siteCalls);
        });

        return filledWithEmptyDetailCalls;
    }


         /**
         * Prepare the monthly detail label depending on request
         *
         * @param request request
         * @param call    The SummarySiteCallNuxtEntity object
         * @param bundle  language bundle
         * @return String
         */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, SummarySiteCallNuxtEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Same month span as in setAppLevelAdjustments; yearDiff picks between the one-year and
        // multi-year labels.
        int monthDiff = (started.getYear() == ended.getYear()) ? (ended.getMonthValue() - started.getMonthValue()) : (ended.getMonthValue() + 12 - started.getMonthValue());
        int yearDiff = ended.getYear() - started.getYear();

        // The row detail is the 1-based month number; it indexes Constants.Months.MONTHS for the
        // message key and, together with the row year, gives the month's length.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of(call.getYear().intValue(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        // Within one year, the first month reads start day to month end when the range does not
        // start on day 1, and the last month reads 1 to end day when it stops before the month's
        // last day. Example: a start on day 15 of a 31-day month gives 15-31 and the month name.
        if (yearDiff == 0 && monthDiff > 0) {
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }
        } else if (yearDiff > 0) {
            // Across years, the same rules also require the row year to match the start or end
            // year, and every label ends with a comma and the year.
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear().intValue() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear().intValue() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else {
                detail = monthName + " , " + call.getYear();

            }
        }

        // Returns null for a range inside one month of one year; setAppLevelAdjustments drops the
        // months breakdown in that case, so this method is not reached.
        return detail;
    }
}
