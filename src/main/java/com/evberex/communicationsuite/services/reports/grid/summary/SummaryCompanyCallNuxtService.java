/*
 * Builds the company call summary grid: per-company totals when no detail breakdown is requested,
 * or per-company sub-rows grouped by dense rank when one is. getCompanyCalls normalizes the
 * request, loads column metadata and refreshes call tables for logins other than "vcr". It then
 * lets setAppLevelAdjustments rewrite both the request and the columns before the totals and rows
 * are queried, so that step must stay ahead of the queries. Rows come from one of two
 * repositories, range breakdowns are padded with zero rows by the two prepare helpers, and a loop
 * turns rows into localized, optionally percentage-based sub-rows. buildCharts then picks a bar
 * chart service by sort column and may add a pie chart, and the one request object is mutated
 * across all these steps.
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
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryCompanyCallNuxtService;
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

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SummaryCompanyCallNuxtService implements ISummaryCompanyCallNuxtService, LoggerSupport {

    /**
     * Collaborators assigned once by the constructor and only read afterwards: the two
     * repositories supply totals and rows, the two bar services supply chart data, and
     * callListUtil shapes columns and labels.
     */
    private IUpdateCallTablesService updateCallTablesService;
    private ISummaryCompanyCallNuxtRepository summaryCompanyCallNuxtRepository;
    private ReportUtility reportUtility;
    private ICompanyBarReportNuxtService companyBarReportService;
    private ICompanyBarBreakdownReportService companyBarBreakdownReportService;
    private CallListUtil callListUtil;
    private ISummaryCompanyDateReportNuxtRepository companyDateReportNuxtRepository;

    /**
     * Returns the per-company totals grid when detail is null, or the per-company breakdown grid
     * when it is set. It returns only totals and row count when onlyCountsAndTotals is true. The
     * request is mutated in place, since direction, detail, length and custom column filters
     * change before any row query, so callers should not expect its original values afterwards.
     */
    @Override
    public GridResponse<ReportModel> getCompanyCalls(
            CallListReportNuxtRequest request,
            User user,
            boolean isExport,
            String pageId
    ) throws UnprocessableEntityException {
        // Working state for the detail path. data keeps the company-level rows, and entities is
        // the set of dense ranks already seen. detailList gathers the current company's sub-rows
        // and rowDetail holds one such list per company. others holds that company's "Other"
        // sub-row until the group is closed, so it ends up last.
        List<SummaryCompanyCallNuxtEntity> data = new ArrayList<>();
        final Set<String> entities = new HashSet<>();
        List<List<String>> detailList = new ArrayList<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        // Labels come from the "messages" bundle for the user's locale. getString throws
        // MissingResourceException for an absent key, and only the attribute translation loop in
        // setAppLevelAdjustments catches it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Direction defaults to 0.
        if (Objects.isNull(request.getDirection())) request.setDirection(0);

        // A dateType of 8 forces the plain totals path by dropping any requested detail before
        // anything else reads it.
        if (request.getDateType() == 8 && Objects.nonNull(request.getDetail())) {
            request.setDetail(null);
        }

        /*--  hide call count  --*/
        Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        /*--  prepare request   --*/
        ReportHelper.setLengthWithTopParameter(request);
        /*--  prepare report design  --*/
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);

        // Runs on the request before the call-table update and the adjustments, so both see the
        // request as this call leaves it.
        companyDateReportNuxtRepository.resolveDColumns(request);

        /*--  update call tables  --*/

        if (Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");

        // adjustments
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);
        /*--  prepare response  --*/
        Long rCount;
        // Both are assigned on every path that reaches the response builder; rCount becomes
        // meta.total and grandTotals the totals row.
        List<String> grandTotals;
        List<SummaryCompanyCallNuxtEntity> calls;
        // isHideCallCount blanks the call count cell of each detail sub-row for these six details.
        // For example, detail "ringDuration" leaves that cell as an empty string while leg count,
        // duration and cost are still filled.
        List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration");
        boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // Null detail selects the totals path. Detail may have been cleared earlier by dateType 8,
        // or in setAppLevelAdjustments when it is not a supported breakdown or is "months" over a
        // range that stays within one month of one year.
        if (Objects.isNull(request.getDetail())) {

            CountsOfReports counts = summaryCompanyCallNuxtRepository.getTotal(request);
            // The reported row count is derived from the repository count and the request's top
            // limit by ReportHelper.delegateSizeOfReports.
            rCount = ReportHelper.delegateSizeOfReports(counts.getRCount(), request.getTop());
            // Totals row order is label, call count, leg count, then duration formatted by
            // duration type and digits. Cost comes last and goes through double to string before
            // Formatter applies the same digit count.
            grandTotals = new ArrayList<>(Arrays.asList(
                            bundle.getString("Overall_total"),
                            counts.getCallCount().toString(),
                            counts.getLegCount().toString(),
                            DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                            Formatter.formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint())
                    )
            );

            if (request.isHasCustomColumnDefinitions()) {
                List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                // At most five custom columns are honoured, and the 1-based index matches the
                // "optional1" to "optional5" attribute values added in setAppLevelAdjustments. For
                // example, seven definitions still yield only five extra totals.
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    grandTotals.add(optionalDetail);
                }
            }

            // A null onlyCountsAndTotals counts as false. When it is true, the response is
            // returned before the row query, with totals and count but no rows or charts.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }

            // Rows are fetched only after totals, and these same rows feed buildCharts at the end.
            calls = summaryCompanyCallNuxtRepository.getCallList(request);

        } else {
            // When the custom date column is one of the all-value filter columns, rows come from
            // the date-pivot repository; otherwise they come from the ordinary detail query.
            calls = StringUtils.hasLength(request.getCustomDateColumn())
                    && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                    ? companyDateReportNuxtRepository.getCallList(request)
                    : summaryCompanyCallNuxtRepository.getCallDetail(request);

            if (!calls.isEmpty()) {
                // Without a separate totals query, the grand totals are read from the first row's
                // grand-total fields. Each null field becomes an empty string rather than failing
                // on toString.
                grandTotals = new ArrayList<>(Arrays.asList(
                                bundle.getString("Overall_total"),
                                calls.get(0).getCallCountGrandTotal() == null
                                        ? ""
                                        : calls.get(0).getCallCountGrandTotal().toString(),
                                calls.get(0).getLegCountGrandTotal() == null
                                        ? ""
                                        : calls.get(0).getLegCountGrandTotal().toString(),
                                calls.get(0).getDurationGrandTotal() == null
                                        ? ""
                                        : calls.get(0).getDurationGrandTotal(),
                                calls.get(0).getCostGrandTotal() == null
                                        ? ""
                                        : calls.get(0).getCostGrandTotal()
                        )
                );

                // In date-pivot mode the first row's pivot totals are appended after the five
                // fixed entries, one per pivot column, with nulls as empty strings.
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                        && Objects.nonNull(request.getDetail())) {
                    for (Object entity : calls.get(0).getGrandTotalDatePivot()) {
                        grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                    }
                }

                // Custom column totals follow any pivot totals and are read from the first row
                // with the same five-column cap.
                if (request.isHasCustomColumnDefinitions()) {
                    List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }

                grandTotals.add("");
                grandTotals.add("");

                // The row count in this path comes from the first row rather than a separate count
                // query.
                rCount = calls.get(0).getRCount();
            } else {
                // With no rows the totals row is a fixed placeholder of zeros and rCount is 0. No
                // pivot or custom column totals are added in this case.
                grandTotals = new ArrayList<>(Arrays.asList(bundle.getString("Overall_total"), "0", "0", "0", "0.0", ""));
                rCount = 0L;
            }

            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            }

            // Numeric range breakdowns are realigned to request.getBreakdownList() and padded with
            // zero rows. The non-empty check matters because that helper reads the first row with
            // findFirst().get(). Date breakdowns go through the date variant instead.
            if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                    && !calls.isEmpty()
            ) {
                calls = prepareCallsAfterRangeBasedBreakdownFilter(request, calls); // apply filter of detail by range and fill missed empty detail range
            } else if (CallListUtil.SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                    && !calls.isEmpty()) {
                calls = prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls); // apply filter of detail by range and fill missed empty detail range
            }

            // p holds the previous row's dense rank as text, and when it changes the previous
            // company's sub-rows are flushed into rowDetail. count tracks processed rows so the
            // last row can flush the final group.
            String p = "";
            int count = 0;
            for (SummaryCompanyCallNuxtEntity call : calls) {
                List<String> detail = new ArrayList<>();

                // Distinct years across all rows; the quarters label appends " , " and the year
                // only when this exceeds 1.
                long yearDistinct = calls.stream()
                        .map(SummaryCompanyCallNuxtEntity::getYear)
                        .distinct()
                        .count();

                // A row enters data when it has an organization and one of two conditions holds.
                // Either date-pivot mode is active, in which case every such row is kept, or
                // ReportUtility.isVisited reports its dense rank as not yet seen in the shared
                // entities set.
                if (
                        Objects
                                .nonNull(call.getOrganization())
                                &&
                                (StringUtils.hasLength(request.getCustomDateColumn())
                                        && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
                                        ||
                                        (Objects
                                                .nonNull(call.getDenseRank())
                                                && Boolean.FALSE.equals(ReportUtility
                                                .isVisited(call.getDenseRank().toString(), entities))))
                ) {
                    data.add(call);
                }

                // Sub-row building runs only outside date-pivot mode; in pivot mode rowDetail
                // stays empty.
                if (!StringUtils.hasLength(request.getCustomDateColumn())
                        || !CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                    count++;
                    // The label is chosen in this order. A "DIGER" detail gets the Other label
                    // from getOtherRowString, days use the detail as a bundle key, months use
                    // generateMonthlyDetail and quarters add the localized suffix. Call type and
                    // direction use CallListUtil titles. Anything else is shown as is, except
                    // "without_call_note" and "Other", which are localized.
                    if (call.getDetail().equals("DIGER"))
                        detail.add(getOtherRowString(request, call, bundle));
                    else if (request.getDetail().equals("days")) {
                        detail.add(bundle.getString(call.getDetail()));
                    }
                    else if (request.getDetail().equals("months")) {
                        detail.add(generateMonthlyDetail(request, call, bundle));
                    }
                    else if (request.getDetail().equals("quarters")) {

                        if (yearDistinct > 1) {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , " + call.getYear());
                        } else {
                            detail.add(call.getDetail() + bundle.getString("quarters_bundle"));
                        }

                    }
                    else if (request.getDetail().equals("callType")) detail.add(CallListUtil.getCallTypeDetailTitle(call.getDetail()));
                    else if (request.getDetail().equals("callDir")) detail.add(CallListUtil.getCallDirectionDetailTitle(call.getDetail(), request));
                    else
                        detail.add(
                                call.getDetail().equalsIgnoreCase("without_call_note")
                                        ? bundle.getString("without_call_note")
                                        : (call.getDetail().equalsIgnoreCase("Other")
                                        ? bundle.getString("Other")
                                        : call.getDetail())
                        );

                    // Percent modes come from enablePercentView. Neither flag, or noPercentages
                    // alone, gives raw values. showPercentages alone replaces counts and duration
                    // with percentFormat of the sub-row value over the company total. Both flags
                    // give the raw value followed by that percentage in parentheses. Cost is never
                    // shown as a percentage.
                    boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                    boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");
                    if (!showPercent) {
                        detail.add(isHideCallCount ? "" :  call.getCallCountDetail().toString());
                        detail.add(call.getLegCountDetail().toString());
                        detail.add(call.getDurationDetail());
                        detail.add(call.getCostDetail());
                    } else if (noPercent) {
                        // The ternary covers the whole concatenation, so a hidden call count
                        // yields an empty cell with no percentage. The duration percentage uses
                        // the long fields getDurationLDetail over getDurationL, not the formatted
                        // text.
                        detail.add(isHideCallCount ? "" :  call.getCallCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getCallCountDetail().longValue(), call.getCallCount().longValue(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                        detail.add(call.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(call.getLegCountDetail().longValue(), call.getLegCount().longValue(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                        detail.add(call.getDurationDetail() + " (" + CallListUtil.percentFormat(call.getDurationLDetail().longValue(), call.getDurationL().longValue(), request.getDigitsAfterFloatPoint().intValue()) + ")");
                        detail.add(call.getCostDetail());
                    } else {
                        detail.add(isHideCallCount ? "" :  CallListUtil.percentFormat(call.getCallCountDetail().longValue(), call.getCallCount().longValue(), request.getDigitsAfterFloatPoint().intValue()));
                        detail.add(CallListUtil.percentFormat(call.getLegCountDetail().longValue(), call.getLegCount().longValue(), request.getDigitsAfterFloatPoint().intValue()));
                        detail.add(CallListUtil.percentFormat(call.getDurationLDetail().longValue(), call.getDurationL().longValue(), request.getDigitsAfterFloatPoint().intValue()));
                        detail.add(call.getCostDetail());
                    }

                    // Each sub-row gets up to five custom column cells, matching the header
                    // columns added in setAppLevelAdjustments.
                    if (request.isHasCustomColumnDefinitions()) {
                        List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                        int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        for (int i = 1; i <= numOptionalColumns; i++) {
                            String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(call, i);
                            detail.add(optionalDetail);
                        }
                    }

                    // A company group closes when the dense rank changes. The held-back Other row
                    // is appended last, callDir breakdowns get missing directions filled, and the
                    // group then moves to rowDetail. The first row never triggers this because p
                    // is still empty.
                    if (!p.equals("")) {
                        if (!call.getDenseRank().toString().equals(p)) {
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

                    // A sub-row is held back as the Other row only if its label equals "Other
                    // (n)", where n is distinctCount minus (row - 1) and the offset is 4 when row
                    // is null. For example, distinctCount 12 and no row give "Other (8)". This
                    // matches what getOtherRowString builds for "DIGER" rows, while the bare
                    // "Other" used for duration details or a localized "Other" detail does not
                    // match and stays in place.
                    if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")")) {
                        others = new ArrayList<>(detail);
                    } else {
                        detailList.add(detail);
                    }

                    // Updated after the flush check so the comparison always uses the previous
                    // row's rank.
                    p = call.getDenseRank().toString();
                    // The final group is flushed here in the same way, because no later rank
                    // change can close it.
                    if (calls.size() == count) {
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
        }

        /*--  build response  --*/
        GridResponse<ReportModel> gridResponse = GridResponse
                .builder()
                .data(Objects.isNull(request.getDetail()) ? new ArrayList<>(calls) : new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(
                        Meta
                                .builder()
                                .type(SummaryCompanyCallNuxtEntity.class)
                                .name(callListUtil.getCallMetaName(request, bundle, "company", true))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                        (Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                        ) ? reportMetaDataEntity.getFixLeft() : null)
                                .styleMap(CallListUtil.getCallListOrgExportStyleMap(request, reportMetaDataEntity))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .total(rCount)
                                .build())
                .headers(reportMetaDataEntity.getAttributes())
                .headerGroups(callListUtil.createHeaderGroups())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .build();
        // Charts use the same rows as the grid: the totals-path rows, or the detail rows after
        // zero-row padding. They are built even when hideChartIcon then discards them.
        Map<String, Object> charts = buildCharts(request, calls, user, reportMetaDataEntity);
        gridResponse.setChart(request.isHideChartIcon() ? null : charts);
        return gridResponse;
    }

    /**
     * Builds the chart map only when the user's showGraph is 1 and there are rows; otherwise the
     * map is empty. The map holds "barChart" and "chart_title". It also holds "pieChart" when
     * there is more than one company or a detail is requested, and no series element is a negative
     * Double.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<SummaryCompanyCallNuxtEntity> callsList, User user, ReportMetaDataEntity reportMetaDataEntity) {
        List<String> subDetails = List.of("title", "noteHeader", "userType");
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;
        long orgCount = callsList
                .stream()
                .map(SummaryCompanyCallNuxtEntity::getCompanyId)
                .distinct()
                .count();
        // The sort key is the request sort with whitespace trimmed and every "-" removed, so
        // "-duration" becomes "duration"; getSort() must not be null. If the matching column has
        // visible 3, "default" is used, which both factories map to leg count data. An unknown
        // column yields 0 and keeps the key.
        String sortKey = request.getSort().strip().replace("-", "");
        String finalSortKey = sortKey;
        boolean useDefault = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().equals(finalSortKey))
                .findFirst()
                .map(Attribute::getVisible)
                .orElse(0) == 3;
        sortKey = useDefault ? "default" : sortKey;
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(callsList)) {
            BarReportResponse barReportResponse;

            // Only title, noteHeader and userType details use the breakdown bar service; other
            // details, such as duration, use the general one.
            if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                barReportResponse = barFactoryBreakdown(request, user, sortKey); // breakdown chart
            } else {
                barReportResponse = barFactory(request, user, sortKey); // general chart
            }

            // Each series becomes a pair of name and combined values, with an empty name shown as
            // "-". A single negative value anywhere suppresses the whole pie chart, but every pair
            // is still collected.
            if (orgCount > 1 || Objects.nonNull(request.getDetail())) {
                for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    chartList.add(chartEntityValues);
                    // Only a Double element below zero sets the flag; the name string never does.
                    // break ends only the scan of this pair, so later series are still added to
                    // chartList.
                    for (Object value : chartEntityValues) {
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

            // The title comes from the bar response that was just stored.
            if (!CollectionUtils.isEmpty(charts)) charts.put("chart_title", barReportResponse.getReportTitle());
        }

        return charts;
    }
    /**
     * Maps the sort key to a general company bar query: callCount, duration and cost each pick
     * their own method. "legCount", "default" and any other key all return leg count data.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "callCount" -> companyBarReportService.getCompanyCallCountData(request, user);
            case "legCount" -> companyBarReportService.getCompanyCountData(request, user);
            case "duration" -> companyBarReportService.getCompanyDurationData(request, user);
            case "cost" -> companyBarReportService.getCompanyCostData(request, user);
            default -> companyBarReportService.getCompanyCountData(request, user);
        };
    }

    /**
     * Same mapping as barFactory but against the breakdown bar service, which is used for title,
     * noteHeader and userType details.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "callCount" -> companyBarBreakdownReportService.getCompanyCallCountData(request, user);
            case "legCount" -> companyBarBreakdownReportService.getCompanyCountData(request, user);
            case "duration" -> companyBarBreakdownReportService.getCompanyDurationData(request, user);
            case "cost" -> companyBarBreakdownReportService.getCompanyCostData(request, user);
            default -> companyBarBreakdownReportService.getCompanyCountData(request, user);
        };
    }

    /**
     * Builds the reduced response for onlyCountsAndTotals. It carries the same meta as the full
     * grid, including fixLeft only when it is below the number of columns, plus headers and grand
     * totals. It has no rows, sub-rows, header groups or charts. Unlike the full response, grand
     * totals are included even when top is set.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(
            CallListReportNuxtRequest request,
            User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity,
            Long rCount, List<String> grandTotals
    ) {
        return GridResponse
                .builder()
                .grandTotals(grandTotals)
                .meta(
                        Meta
                                .builder()
                                .type(SummaryCompanyCallNuxtEntity.class)
                                .name(callListUtil.getCallMetaName(request, bundle, "company", true))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                        (Objects.nonNull(reportMetaDataEntity.getFixLeft())
                                                && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()
                                        ) ? reportMetaDataEntity.getFixLeft() : null)
                                .styleMap(CallListUtil.getCallListOrgExportStyleMap(request, reportMetaDataEntity))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .total(rCount)
                                .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Mutates both the request and the column metadata before the totals and rows are queried. It
     * may clear the detail, sets up column groups, widths, filters, formats and alignment, and
     * translates labels. It then inserts date-pivot columns after cost, applies visibility rules
     * for call count and cost, and appends up to five custom columns at the end, so custom columns
     * always follow pivot columns.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) throws UnprocessableEntityException {
        // Dates must match "yyyy-MM-dd HH:mm:ss", and LocalDate.parse keeps only the date part and
        // throws DateTimeParseException otherwise. Start and end fall back to the first entry of
        // dateRanges when dateStart or dateEnd is null.
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();

        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // monthDiff ignores how many years apart the dates are. The same year gives end month
        // minus start month, and any other year gives end month plus 12 minus start month. For
        // example, November to February gives 2 + 12 - 11 = 3, and two dates in the same month of
        // one year give 0.
        int monthDiff =  (started.getYear() == ended.getYear()) ?
                (ended.getMonthValue() - started.getMonthValue())
                : (ended.getMonthValue() + 12) - started.getMonthValue();

        List<String> subDetails = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "userType", "days", "months", "quarters", "hours", "callType", "callDir");
        List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");

        // Detail is cleared when it is not one of the supported breakdowns, or when it is "months"
        // and monthDiff is 0 or less. In that case a single-month range falls back to the totals
        // grid.
        if ((StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                || (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)
        ) {
            request.setDetail(null);
        }

        callListUtil.setHeaderGroup(reportMetaDataEntity);
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CallListUtil.CALL_LIST_ORG_COLUMN_WIDTHS);
        callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN);
        CallListUtil.avtivateValueFilterListOrg(request, reportMetaDataEntity);

        // Translates each column's tooltip and then its text from their keys. If the tooltip key
        // is missing, the text stays untranslated too. If only the text key is missing, the
        // tooltip is already translated and the warning shows it instead of its key.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        callListUtil.formatDuration(request, bundle, reportMetaDataEntity, false);

        // make the organization column redirect to its scope
        Attribute orgAttr = reportMetaDataEntity.getAttributes()
                .stream()
                .filter(attr -> attr.getValue().strip().equals("organization"))
                .findAny()
                .orElseGet(Attribute::new);
        // Marks the organization column with a filter action that redirects to its scope. With no
        // such column the action lands on a throwaway Attribute, so nothing changes.
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());

        // Columns from ORG_CALL_ALL_VALUE_FILTER_COLUMNS are marked pivotable, and the date-pivot
        // mode below uses the same list.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setPivotable(1));

        // In date-pivot mode, all pivot-capable columns and the chosen custom date column are set
        // to visible 3. One generated column per raw date column, at most 30, is inserted directly
        // after cost, or appended when there is no cost column.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())
                && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())
        ) {
            for (String attr : CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }

            Attribute rowLabel = reportMetaDataEntity.getAttributes()
                    .stream()
                    .filter(attr -> attr.getValue().equals(request.getCustomDateColumn()))
                    .findFirst()
                    .orElseGet(Attribute::new);
            rowLabel.setVisible(3);

            List<Attribute> attributes = new ArrayList<>();
            List<Integer> days = request.getDays();
            // For a days breakdown with specific days selected, only generated columns whose
            // 1-based position is in days get visible 4, and the rest get 3. For example, days [2,
            // 5] shows the second and fifth. Without selected days every column gets 4.
            boolean isDetailDays = "days".equals(request.getDetail()) && days != null && !days.isEmpty();

            for (int j = 0; j < Math.min(request.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();
                if (isDetailDays) {
                    if (days.contains(j + 1)) {
                        attribute.setVisible(4);
                    } else {
                        attribute.setVisible(3);
                    }
                } else {
                    attribute.setVisible(4);
                }
                // The display list must be at least as long as the raw list over these indexes.
                // For hours the display text is used as is, except "Other". For other details the
                // first space-separated word is a bundle key, and a missing key throws here,
                // outside the catch above.
                String tooltipKey = request.getCustomDisplayDateColumnList().get(j);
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

            List<Attribute> originalAttributes = reportMetaDataEntity.getAttributes();
            int insertIndex = -1;

            // Finds the first column with value "cost"; insertion goes right after it so pivot
            // columns follow the fixed measures.
            for (int i = 0; i < originalAttributes.size(); i++) {
                if ("cost".equals(originalAttributes.get(i).getValue())) {
                    insertIndex = i + 1;
                    break;
                }
            }

            if (insertIndex != -1) {
                // addAll changes the metadata's own attribute list, so that list must be
                // modifiable.
                originalAttributes.addAll(insertIndex, attributes);
            } else {
                originalAttributes.addAll(attributes);
            }

        }

        // Visibility rules applied after all pivot columns exist. Call count is hidden, with pivot
        // and value filter off, when internal calls are shown, when call counts are hidden by the
        // filter, or when the detail is a duration type. For a "vcr" login its text becomes "-".
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if ((attribute.getValue().equals("callCount")) && (request.isShowInternalCalls() || isCallCountHide || StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
                attribute.setVisible(3);
                attribute.setPivotable(0);
                attribute.setValueFilter(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // Cost is shown only for direction 1 without internal calls; any other direction hides
            // it the same way. getDirection() is never null here because getCompanyCalls defaults
            // it to 0 before calling this method.
            if ((request.getDirection() != 1 || request.isShowInternalCalls()) && attribute.getValue().equals("cost")) {
                attribute.setVisible(3);
                attribute.setPivotable(0);
                attribute.setValueFilter(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
            // Any of these request filters being set also hides call count, but only its
            // visibility changes; the pivot and value filter flags are left as they were.
            if ((
                    Objects.nonNull(request.getLoggedIn())
                    || Objects.nonNull(request.getUserType())
                    || Objects.nonNull(request.getDefaultBossIds())
                    || Objects.nonNull(request.getDefaultBossIds())
                    || Objects.nonNull(request.getExtensions())
                    || Objects.nonNull(request.getCallDuration())
                    || Objects.nonNull(request.getResponseTime())
                    || Objects.nonNull(request.getDurationUse())
            ) && attribute.getValue().equals("callCount")) {
                attribute.setVisible(3);
            }
        });

        // The custom column builder transforms custom column filters on every call, whether or not
        // column definitions exist.
        CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(request, this.getClass());
        customColumnBuilder.transmuteCustomColumnFilters();
        // Up to five custom columns are appended at the very end with values "optional1" to
        // "optional5", which the row and total builders fill by the same index.
        if (request.isHasCustomColumnDefinitions()) {

            List<Attribute> attributes = new ArrayList<>();
            List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();

            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                // A custom column built from callCount copies call count's final visibility, so it
                // is hidden whenever call count is; any other custom column gets 4.
                attribute.setVisible(
                        customColumnDefinitions.get(j).getBaseColumns().contains("callCount")
                                ? reportMetaDataEntity.getAttributes()
                                .stream()
                                .filter(attr -> attr.getValue().strip().equals("callCount"))
                                .findAny()
                                .orElseGet(Attribute::new)
                                .getVisible()
                                : 4);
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
     * Builds the Other label with the count of grouped entries: distinctCount minus (row - 1),
     * with row treated as 5 when null. For example, distinctCount 10 and row 6 give "Other (5)".
     * For duration, ringDuration and totalDuration only the bare localized "Other" is returned.
     */
    private String getOtherRowString(CallListReportNuxtRequest request, SummaryCompanyCallNuxtEntity call, ResourceBundle bundle) {

        List<String> subDetailsByNumberRanges = List.of("duration", "ringDuration", "totalDuration");
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        }
        return bundle.getString("Other") + " (" + (call.getDistinctCount() - (Objects.nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")";
    }

    /**
     * Realigns each company's rows to request.getBreakdownList() by position. At index i, a row
     * whose detail equals the breakdown's index text is relabelled with its title; otherwise a
     * zero row is inserted there. For example, with indexes 0, 1, 2 and rows "0", "2", a zero row
     * goes in at position 1. Rows must already be ordered by index within each company, and the
     * list must not be empty.
     */
    private List<SummaryCompanyCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request, List<SummaryCompanyCallNuxtEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<SummaryCompanyCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // e.g. {"3": [{},{},{}], "2": [{},{},{}]} where the key is the organization id and value is its list of calls
        Map<Long, List<SummaryCompanyCallNuxtEntity>> groupedCallsByCompany = calls.stream()
                .collect(Collectors.groupingBy(SummaryCompanyCallNuxtEntity::getOrganizationId));

        // keep the organizations in the order they come in the response
        List<Long> idOrder = new ArrayList<>(List.of(calls.stream().findFirst().get().getOrganizationId()));
        // idOrder keeps company ids in first-seen order so the output keeps the repository's
        // company order, which groupingBy alone does not promise.
        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        // resort grouped call entity by above sorted ids
        Map<Long, List<SummaryCompanyCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        idOrder.forEach(id -> {
            sortRetainedGroupedCallsBySite.put(id, groupedCallsByCompany.get(id));
        });

        sortRetainedGroupedCallsBySite.forEach((key, companyCalls) -> {
            // Any row's dense rank is copied into the zero rows so they group with this company
            // when sub-rows are split by rank.
            SummaryCompanyCallNuxtEntity anyCall = companyCalls.stream().findAny().get();

            // A row whose detail equals the breakdown count, such as "3" with three breakdowns, is
            // the overflow row. Its presence adds 1 to distinctCount on every row of the company.
            boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));

            for (int i = 0; i < breakdownList.size(); i++) {
                SummaryCompanyCallNuxtEntity emptyCall = SummaryCompanyCallNuxtEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail(0L)
                        .callCountDetail(0L)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0D), request.getDigitsAfterFloatPoint()))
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

                // When the company has fewer than i + 1 rows, get(i) throws and the zero row is
                // appended at i. That is the list's end, since positions before i are already
                // filled.
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(companyCalls.get(i).getDetail())) {
                        companyCalls.add(i, emptyCall);
                    } else {
                        companyCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        companyCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    companyCalls.add(i, emptyCall);
                }
            }

            filledWithEmptyDetailCalls.addAll(companyCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Date version of the realignment. For "days" it builds its own breakdowns from the range;
     * otherwise it uses request.getBreakdownList(). Rows are matched by title rather than
     * position, each company's rows are first sorted by breakdown order, and missing titles get
     * zero rows at their position.
     */
    private List<SummaryCompanyCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<SummaryCompanyCallNuxtEntity> calls) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();

        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Inclusive day count, so start and end on the same day give 1.
        long dayDiff = (ChronoUnit.DAYS.between(started, ended)) + 1; // +1 so that the end day is counted as well

        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

        List<Breakdown> breakdownList;

        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            // Ranges shorter than seven days list only the weekdays they cover, in range order; a
            // three-day range starting Friday gives Friday, Saturday, Sunday. Longer ranges list
            // all seven from Monday. Names are English because they are compared with row details.
            if (dayDiff < 7) {
                for (LocalDate date = started; !date.isAfter(ended); date = date.plusDays(1)) {
                    relevantDays.add(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }

            for (String day : relevantDays) {
                // The breakdown index is the day's position, Monday = 1 to Sunday = 7, regardless
                // of its place in the list.
                Breakdown breakdown = new Breakdown("1", "0", day, Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }

            // Selected days, 1 = Monday to 7 = Sunday, narrow both rows and breakdowns, so no zero
            // rows are made for unselected days. A number outside 1 to 7 throws on the array
            // index. This narrowing is skipped when a custom date column is set.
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

        } else {
            breakdownList = request.getBreakdownList();
        }

        List<SummaryCompanyCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        Map<Long, List<SummaryCompanyCallNuxtEntity>> groupedCallsByCompany = calls.stream()
                .collect(Collectors.groupingBy(SummaryCompanyCallNuxtEntity::getOrganizationId));

        List<Long> idOrder = new ArrayList<>();
        calls.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        Map<Long, List<SummaryCompanyCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();
        List<Breakdown> finalBreakdownList = breakdownList;
        idOrder.forEach(id -> {
            List<SummaryCompanyCallNuxtEntity> sortedCompanyCalls = groupedCallsByCompany.get(id)
                    .stream()
                    .sorted(Comparator.comparing(call -> {
                        for (int i = 0; i < finalBreakdownList.size(); i++) {
                            if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                                return i;
                            }
                        }
                        return finalBreakdownList.size();
                    }))
                    .collect(Collectors.toList());

            sortRetainedGroupedCallsBySite.put(id, sortedCompanyCalls);
        });

        sortRetainedGroupedCallsBySite.forEach((key, companyCalls) -> {
            SummaryCompanyCallNuxtEntity anyCall = companyCalls.stream().findAny().orElse(null);
            if (anyCall == null) {
                return;
            }

            boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

            // Walks the breakdowns in order; since rows are already sorted by breakdown position,
            // inserting a zero row at i keeps the list in breakdown order. For example, breakdowns
            // Monday to Sunday with rows Tuesday and Thursday get zero rows at 0, 2, 4, 5 and 6.
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;
                for (SummaryCompanyCallNuxtEntity call : companyCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        // Matched rows get the shared distinctCount, which counts the overflow row
                        // when present.
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    SummaryCompanyCallNuxtEntity emptyCall = SummaryCompanyCallNuxtEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail(0L)
                            .callCountDetail(0L)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0D), request.getDigitsAfterFloatPoint()))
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

                    companyCalls.add(i, emptyCall);
                }
            }

            filledWithEmptyDetailCalls.addAll(companyCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Builds the month label from a row whose detail is the month number and whose year is set.
     * Within one year, a partly covered first month shows its day span, such as "15-31" plus the
     * month name for a range starting on the 15th of a 31-day month. A partly covered last month
     * shows "1-" plus the end day. Across years the same spans also require the row's year to
     * match, and " , " plus the year is appended. Returns null when the range stays in one month
     * of one year.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, SummaryCompanyCallNuxtEntity call, ResourceBundle bundle) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();

        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        int monthDiff =  (started.getYear() == ended.getYear()) ?
                (ended.getMonthValue() - started.getMonthValue()) // same year
                : (ended.getMonthValue() + 12) - started.getMonthValue(); // year difference
        int yearDiff = ended.getYear() - started.getYear();
        // The month number must parse as an integer from 1 to 12; it indexes
        // Constants.Months.MONTHS and builds the YearMonth.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1;
        String monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of((int) (long) call.getYear(), callMonthIndex + 1);
        // Month length comes from the row's year, so February ends on 28 or 29 as that year
        // requires.
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        // The start month check wins over the end month check; since monthDiff > 0 here, the two
        // are different months.
        if (yearDiff == 0 && monthDiff > 0) {  // same year, multiple month
            if (started.getMonthValue() - 1 == callMonthIndex
                    && started.getDayOfMonth() != 1
            ) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            } else if (ended.getMonthValue() - 1 == callMonthIndex
                    && ended.getDayOfMonth() != lastDayOfMonth
            ) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            } else {
                detail = monthName;
            }
        } else if (yearDiff > 0) { // yearly data
            if (started.getMonthValue() - 1 == callMonthIndex
                    && started.getYear() == (int) (long) call.getYear()
                    && started.getDayOfMonth() != 1
            ) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
            } else if (ended.getMonthValue() - 1 == callMonthIndex
                    && ended.getYear() == (int) (long) call.getYear()
                    && ended.getDayOfMonth() != lastDayOfMonth
            ) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else {
                detail = monthName + " , " + call.getYear();
            }
        }

        return detail;
    }

    /**
     * Spring injects all collaborators through this single constructor.
     */
    public SummaryCompanyCallNuxtService(
            final IUpdateCallTablesService updateCallTablesService,
            final ISummaryCompanyCallNuxtRepository summaryCompanyCallNuxtRepository,
            final ReportUtility reportUtility,
            final ICompanyBarReportNuxtService companyBarReportService,
            final ICompanyBarBreakdownReportService companyBarBreakdownReportService,
            final CallListUtil callListUtil,
            final ISummaryCompanyDateReportNuxtRepository companyDateReportNuxtRepository
    ) {
        this.updateCallTablesService = updateCallTablesService;
        this.summaryCompanyCallNuxtRepository = summaryCompanyCallNuxtRepository;
        this.reportUtility = reportUtility;
        this.companyBarReportService = companyBarReportService;
        this.companyBarBreakdownReportService = companyBarBreakdownReportService;
        this.callListUtil = callListUtil;
        this.companyDateReportNuxtRepository = companyDateReportNuxtRepository;
    }
}
