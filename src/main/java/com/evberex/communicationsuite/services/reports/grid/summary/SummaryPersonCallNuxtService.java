/*
 * Builds the per-person call summary report: one grid row per person, optional breakdown rows
 * under each person, grand totals, column metadata and bar or pie charts. getPersonCalls drives
 * the flow. It normalises the request, lets setAppLevelAdjustments reshape the columns and
 * possibly clear the breakdown, then reads totals and rows from the two summary repositories. With
 * a breakdown, the range-filling helpers insert zero rows for missing slots, and the main loop
 * groups rows by dense rank into nested detail lists. The request and metadata entity are changed
 * in place, so later steps see earlier adjustments, and buildCharts asks a bar service for the
 * series matching the sort column.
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
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryPersonCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryPersonDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryPersonCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CallListUtil.CustomColumnBuilder;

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

import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPoint;
import static com.evberex.communicationsuite.utilities.ReportUtility.isVisited;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.delegateSizeOfReports;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.formattedDateRange;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.CALL_LIST_PERSON_COLUMN_WIDTHS;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.SUB_DETAILS_BY_DATE_RANGES;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.getCallDirectionDetailTitle;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.getCallListOrgExportStyleMap;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.getCallTypeDetailTitle;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.percentFormat;
import static java.lang.Boolean.FALSE;
import static java.lang.Math.min;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.groupingBy;
import static org.springframework.util.CollectionUtils.isEmpty;
import static org.springframework.util.StringUtils.hasLength;

/**
 * Spring service built through the Lombok all-args constructor; its fields hold only
 * collaborators, and all per-request data lives in locals, the request object and the metadata
 * entity.
 */
@Service
@AllArgsConstructor
public class SummaryPersonCallNuxtService implements ISummaryPersonCallNuxtService, LoggerSupport {
    /**
     * Supplies the meta name, header groups, column widths, formats, alignment and filter
     * triggers, and fills missing call-direction rows in callDir breakdowns.
     */
    private CallListUtil callListUtil;
    /**
     * Refreshes the call tables before any read; getPersonCalls skips it for the vcr login type.
     */
    private IUpdateCallTablesService updateCallTablesService;
    /**
     * Source of the overall totals, the plain per-person list and the breakdown detail rows.
     */
    private ISummaryPersonCallNuxtRepository summaryPersonCallNuxtRepository;
    private ReportUtility reportUtility;
    /**
     * Bar series for every chart except the noteHeader breakdown; picked through barFactory.
     */
    private IPersonBarReportNuxtService personBarReportNuxtService;
    /**
     * Bar series for the noteHeader breakdown; picked through barFactoryBreakdown.
     */
    private IPersonBarBreakdownReportService personBarBreakdownReportService;
    /**
     * Used twice: resolveDColumns runs on the request before anything else reads it, and
     * getCallList supplies rows when the custom date column is one of the person value-filter
     * columns.
     */
    private ISummaryPersonDateReportNuxtRepository personDateReportNuxtRepository;


    @Override
    public GridResponse<ReportModel> getPersonCalls(CallListReportNuxtRequest request, User user, boolean onlyMetaData, boolean isExport, String pageId) throws UnprocessableEntityException {
        Long rcount;
        List<SummaryPersonCallNuxtEntity> calls;
        List<SummaryPersonCallNuxtEntity> data = new ArrayList<>();
        // Dense ranks handed to isVisited; a row enters data only when isVisited answers false for
        // its rank.
        Set<String> entities = new HashSet<>();
        // Breakdown rows of the person being assembled; moved into rowDetail when the dense rank
        // changes or the last row is reached.
        List<List<String>> detailList = new ArrayList<>();
        // One entry per person, each a list of breakdown rows, each row a list of cell strings
        // laid out like the grand total row.
        List<List<List<String>>> rowDetail = new ArrayList<>();
        // Holds a person's "Other (n)" row so it can be appended after that person's other
        // breakdown rows.
        List<String> others = new ArrayList<>();
        // Labels and grand total captions come from the messages bundle in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Later cost-column rules in setAppLevelAdjustments and setVisibilitySettings compare the
        // direction with 1, so a value must be present.
        if (Objects.isNull(request.getDirection()))
            request.setDirection(0);

        // Date type 8 never keeps a breakdown, so the request follows the plain person-list branch
        // below.
        if (request.getDateType() == 8) {
            if (Objects.nonNull(request.getDetail()))
                request.setDetail(null);
        }

        // The where clause is built here only to read hideCallCount, which is passed to the call
        // table refresh.
        var cond = CallListFilterSelectorNuxt.createWhereClause(request);
        var isCallCountHide = cond.getHideCallCount();

        // Runs before the metadata lookup and every query, so anything it sets on the request is
        // visible to them.
        personDateReportNuxtRepository.resolveDColumns(request);
        ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        //cross-check & setup
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request, isCallCountHide);
        // setAppLevelAdjustments has already run at this point; it can set detail to null, which
        // sends the flow to the plain branch, and it appends the pivot and optional columns that
        // the totals and detail rows below must line up with.
        List<String> grandTotals;
        // The refresh runs for every login type except vcr, compared case-insensitively.
        if (FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide, request, reportMetaDataEntity, false, bundle, "callCount");
        // Without a breakdown, totals come from a separate count query and the rows are the plain
        // per-person list.
        if (Objects.isNull(request.getDetail())) {
            CountsOfReports counts = this.summaryPersonCallNuxtRepository.getTotal(request);
            // The reported row total is derived from the raw count and the top limit by
            // delegateSizeOfReports.
            rcount = delegateSizeOfReports(counts.getRCount(), request.getTop());
            // Grand total cells follow a fixed layout: caption, two blank cells, leg count,
            // duration formatted by durationType and digit count, then cost formatted to the same
            // digit count.
            var gt = new ArrayList<>(Arrays.asList(

                    bundle.getString("Overall_total"),
                    "", "", counts.getLegCount().toString(),
                    DateTimeUtility.setDurationOfReports(counts.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    formatFloatingPoint(Double.toString(counts.getCost().doubleValue()), request.getDigitsAfterFloatPoint())

            ));

            // ---------- SET GRAND TOTALS FOR OPTIONAL COLUMNS ----------
            if (request.isHasCustomColumnDefinitions()) {
                final var customColumnDefinitions = request.getCustomColumnDefinitions();
                // Limit to at most 5 optional columns
                final int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                // Dynamically build grand totals for OPTIONAL columns based on custom column order
                for (int i = 1; i <= numOptionalColumns; i++) {
                    // Indexes start at 1 to match the optional1 to optional5 column values
                    // appended in setAppLevelAdjustments; with seven definitions only five totals
                    // are added.
                    var optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(counts, i);
                    gt.add(optionalDetail);
                }
            }

            // Counts-only requests return here through buildGrandTotalAndRCount, before the row
            // query and chart building; the null check covers an unset Boolean.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rcount, gt);
            }

            calls = this.summaryPersonCallNuxtRepository.getCallList(request);
            grandTotals = gt;

        } else {
            // Rows come from the date-pivot repository when the custom date column is a person
            // value-filter column, otherwise from the breakdown detail query.
            calls = StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) ?
                    this.personDateReportNuxtRepository.getCallList(request) : this.summaryPersonCallNuxtRepository.getCallDetail(request);

            if (!calls.isEmpty()) {
                // Every grand total of the breakdown path is read from the first row; null fields
                // become empty cells instead of failing.
                var gt = new ArrayList<>(Arrays.asList(
                        bundle.getString("Overall_total"),
                        "", "", calls.get(0).getLegCountGrandTotal() ==
                        null ? "" : calls.get(0).getLegCountGrandTotal().toString(),
                        calls.get(0).getDurationGrandTotal() == null ? "":calls.get(0).getDurationGrandTotal(),
                        calls.get(0).getCostGrandTotal() == null ? "": calls.get(0).getCostGrandTotal()
                ));
                // On the date-pivot path one extra total cell is appended per entry of the first
                // row's pivot totals, in list order, with nulls shown as empty cells.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail())) {
                    for (var entity : calls.get(0).getGrandTotalDatePivot()) {
                        gt.add(Objects.nonNull(entity) ? entity.toString() : "");
                    }
                }

                // ---------- SET GRAND TOTALS FOR OPTIONAL COLUMNS ----------
                if (request.isHasCustomColumnDefinitions()) {
                    final var customColumnDefinitions = request.getCustomColumnDefinitions();
                    // Limit to at most 5 optional columns
                    final int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);

                    // Dynamically build grand totals for OPTIONAL columns based on custom column order
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        var optionalDetail = CustomColumnBuilder.getOptionalGrandTotal(calls.get(0), i);
                        gt.add(optionalDetail);
                    }
                }
                // Two trailing empty cells are appended after the totals and optional totals.
                gt.add("");
                gt.add("");
                grandTotals = gt;
                // The reported row total also comes from the first row.
                rcount = calls.get(0).getRCount();
            } else {
                // With no rows the totals fall back to a fixed six-cell zero row and the total is
                // 0, whatever optional columns exist.
                grandTotals = new ArrayList<>(Arrays.asList(
                        bundle.getString("Overall_total"),
                        "0",
                        "0",
                        "0",
                        "0.0",
                        ""
                ));
                rcount = 0L;
            }

            // Same counts-only exit as the plain branch, taken once the totals are known.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals()) {
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rcount, grandTotals);
            }

            // Missing breakdown slots are filled only when rows exist; number-range breakdowns
            // match slots by position and index, date-range breakdowns by title.
            if (SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                    && !isEmpty(calls)) {
                calls = this.prepareCallsAfterRangeBasedBreakdownFilter(request, calls);
            } else if (SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail))
                    && !isEmpty(calls)) {
                calls = this.prepareCallsAfterRangeBasedDateBreakdownFilter(request, calls);
            }

            // Previous row's dense rank as a string; it is empty before the first row, so the
            // first row never triggers a flush.
            String p = "";
            // Counts rows handled so far so the last one can flush the final person; rows skipped
            // by the date-pivot continue below are not counted.
            int count = 0;
            for (SummaryPersonCallNuxtEntity call : calls) {
                List<String> detail = new ArrayList();
                // Distinct years across all rows, recomputed on each iteration; above one, quarter
                // labels get the year appended.
                var yearDistinct = calls.stream().map(SummaryPersonCallNuxtEntity::getYear).distinct().count();
                if (Objects.nonNull(call.getNameSurname())) {
                    // Precedence groups this as (custom date column in the person value-filter
                    // list) or (dense rank present and not visited): on the date-pivot path every
                    // named row enters data, otherwise only the first row of each dense rank.
                    if (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) || Objects.nonNull(call.getDenseRank()) && FALSE.equals(isVisited(call.getDenseRank().toString(), entities))) {
                        data.add(call);
                    }
                }
                // On the date-pivot path no breakdown rows are built, so rowDetail stays empty and
                // data alone carries the rows.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && CallListUtil.ORG_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) continue;
                count++;
                // The first cell is the row label; a DIGER detail takes the label from
                // getOtherRowString before the breakdown kind is checked, the other kinds each
                // have their own label source.
                if (call.getDetail().equals("DIGER")) {
                    detail.add(getOtherRowString(request, call, bundle));
                } else if (request.getDetail().equals("days"))
                    detail.add(bundle.getString(call.getDetail()));
                else if (request.getDetail().equals("months"))
                    detail.add(generateMonthlyDetail(request, call, bundle));
                else if (request.getDetail().equals("quarters")){
                    // Example: detail "4" in a range spanning two years becomes 4, the
                    // quarters_bundle text, " , " and the row's year; in a single-year range the
                    // year is dropped.
                    if(yearDistinct > 1){
                        detail.add(call.getDetail() + bundle.getString("quarters_bundle") + " , "+call.getYear());
                    }
                    else {detail.add(call.getDetail() + bundle.getString("quarters_bundle"));}
                } else if (request.getDetail().equals("callType")) detail.add(getCallTypeDetailTitle(call.getDetail()));
                else if (request.getDetail().equals("callDir"))
                    detail.add(getCallDirectionDetailTitle(call.getDetail(), request));
                else {
                    // Remaining breakdowns show the raw detail, except the without_call_note and
                    // Other markers, which are matched case-insensitively and localized.
                    detail.add(call.getDetail().equalsIgnoreCase("without_call_note") ? bundle.getString("without_call_note") :
                            (call.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other") :
                                    call.getDetail()));
                }
                // The two blank cells mirror the grand total row, so values sit under the leg
                // count, duration and cost headers.
                detail.add("");
                detail.add("");
                // With showPercentages alone, leg count and duration become percentages; with both
                // flags each value is followed by its percentage in parentheses; without
                // showPercentages raw values are shown whatever else is set. Cost never gets a
                // percentage.
                var showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                var noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");


                if (!showPercent) {
                    detail.add(call.getLegCountDetail().toString());
                    detail.add(call.getDurationDetail());
                    detail.add(call.getCostDetail());
                } else if (noPercent) {

                    // Each percentage measures the row's value against the person's total through
                    // percentFormat; duration uses the numeric DurationL fields because the
                    // display strings are already formatted.
                    detail.add(call.getLegCountDetail().toString() +
                            (" (" + percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()) + ")"));


                    detail.add(call.getDurationDetail() +
                            (" (" + percentFormat(call.getDurationLDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()) + ")"));

                    detail.add(call.getCostDetail());
                } else {
                    detail.add(percentFormat(call.getLegCountDetail(), call.getLegCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(percentFormat(call.getDurationLDetail(), call.getDurationL(), request.getDigitsAfterFloatPoint()));
                    detail.add(call.getCostDetail());
                }

                // Optional cells use the same indexes 1 to 5 as the optional headers and their
                // grand totals.
                if (request.isHasCustomColumnDefinitions()) {
                    final var customColumnDefinitions = request.getCustomColumnDefinitions();
                    // Limit to at most 5 optional columns
                    final int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    // Dynamically build details for OPTIONAL columns based on custom column order
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        var optionalDetail = CustomColumnBuilder.getOptionalDetail(call, i);
                        detail.add(optionalDetail);
                    }
                }

                // A change of dense rank closes the previous person: its held Other row goes last,
                // callDir breakdowns get missing directions filled in, and the list joins
                // rowDetail. Only labels of the exact form built by getOtherRowString for
                // non-number-range breakdowns are held back; a later match replaces an earlier
                // one.
                if (!p.equals("") && !call.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir")) {
                        this.callListUtil.fillEmptyCallDirections(request, bundle, detailList, true, false);
                    }
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                //Prevents multiple "Other Row" creation
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (call.getDistinctCount()
                        - (nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")"))
                    others = new ArrayList<>(detail);

                else
                    detailList.add(detail);
                // Updated after the flush check and the Other hold, so the comparison above always
                // sees the previous row's rank.
                p = call.getDenseRank().toString();

                //last person row handle
                if (calls.size() == count) {
                    // On the final row (every row on this path increments count) the same flush
                    // closes the last person, so no breakdown list is left behind.
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir")) {
                        this.callListUtil.fillEmptyCallDirections(request, bundle, detailList, true, false);
                    }
                    rowDetail.add(detailList);
                }

            }
        }
        // Plain requests send the full list as data; breakdown requests send one row per person
        // plus rowDetail in person order. fixLeft is forwarded only when it points inside the
        // headers, e.g. 3 with 10 attributes, digits default to 0, and grand totals are left out
        // whenever a top limit is set.
        GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .data(isNull(request.getDetail()) ? new ArrayList<>(calls) : new ArrayList<>(data))
                .details(isNull(request.getDetail()) ? null : rowDetail)
                .meta(Meta.builder()
                        .type(SummaryPersonCallNuxtEntity.class)
                        .name(this.callListUtil.getCallMetaName(request, bundle, "person", true))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(getCallListOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(formattedDateRange(request, user))
                        .total(rcount)
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                        .build())
                .chart(new HashMap<>())
                .headers(reportMetaDataEntity.getAttributes())
                .headerGroups(this.callListUtil.createHeaderGroups())
                .grandTotals(isNull(request.getTop()) ? grandTotals : null)
                .build();

        // Charts receive the rows after range filling; a hidden chart icon replaces the built map
        // with null.
        Map<String, Object> charts = buildCharts(request, calls, user, reportMetaDataEntity);
        gridResponse.setChart(request.isHideChartIcon() ? null : charts);
        return gridResponse;
    }


    /**
     * Chart values come from the bar services, not from callsList; the list only decides whether
     * charts are made at all and whether more than one person is present.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<SummaryPersonCallNuxtEntity> callsList,
                                            User user, ReportMetaDataEntity reportMetaDataEntity) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> subDetails = List.of("noteHeader");
        Map<String, Object> charts = new HashMap<>();
        Integer showGraph = user.getShowGraph();
        boolean positive = false;
        BarReportResponse barReportResponse;
        // Distinct persons among the rows; with only one person and no breakdown the pie chart is
        // left out.
        long orgCount = callsList.stream().map(SummaryPersonCallNuxtEntity::getUserId).distinct().count();
        // Every "-" is removed before matching, e.g. "-cost" becomes "cost".
        String sortKey = request.getSort().strip().replace("-", "");
        // Copy needed because sortKey is reassigned below and the lambda requires an effectively
        // final variable.
        String finalSortKey = sortKey;

        // When the sort column's attribute has visibility 3 the key becomes "default", which the
        // bar factories treat as counts; an unknown column yields 0 and keeps the key.
        final boolean[] useDefault = {reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(finalSortKey)).findFirst().map(Attribute::getVisible).orElse(0) == 3};
        sortKey = useDefault[0] ? "default" : sortKey;

        // Charts are built only when the user's showGraph is 1 and there are rows; otherwise the
        // map stays empty.
        if (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(callsList)) {
            // Only the noteHeader breakdown uses the breakdown bar service.
            if (hasLength(request.getDetail()) && (subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))) {
                barReportResponse = barFactoryBreakdown(request, user, sortKey);
            } else {
                barReportResponse = barFactory(request, user, sortKey);
            }

            // Chart entries per category, with "Other" kept for the end
            List<Object> sortedChartList = new ArrayList<>();
            ArrayList<Object> otherCategory = null;
            // The pie chart is offered only for more than one person or when a breakdown is set.
            if (orgCount > 1 || Objects.nonNull(request.getDetail())) {
                for (BarChartSeriesEntity entity : (barReportResponse.getSeries())) {
                    // Name and combined values of each series
                    ArrayList<Object> chartEntityValues = new ArrayList<>();
                    chartEntityValues.add(hasLength(entity.getName()) ? entity.getName() : "-");
                    // Each pie entry is a pair of series name (or "-" when empty) and the series
                    // data combined by cleanAndCombineSeriesValues.
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));

                    // Special handling for "Other" category - add it to the end later
                    if (bundle.getString("Other").equals(entity.getName())) {
                        // The match uses the localized Other label, and the entry is kept aside so
                        // it can be appended after all other series.
                        otherCategory = chartEntityValues;
                    } else {
                        sortedChartList.add(chartEntityValues);
                    }

                    // Check for negative values
                    for (Object value : chartEntityValues) {
                        // Only Double values are checked, so the name string is skipped; positive
                        // turns true on the first negative value, and a true flag keeps the pie
                        // chart out.
                        if (value instanceof Double && ((Double) value) < 0) {
                            positive = true;
                            break;
                        }
                    }
                }
                // Add "Other" category at the end if it exists
                if (otherCategory != null) {
                    sortedChartList.add(otherCategory);
                }

                if (!positive) {
                    ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder()
                            .chartData(sortedChartList)
                            .build());

                    charts.put("pieChart", pieChart);
                }
            }
            // The bar chart is added whenever the showGraph check passes, and its report title is
            // exposed under chart_title.
            charts.put("barChart", barReportResponse);
            if (!CollectionUtils.isEmpty(charts))
                charts.put("chart_title", barReportResponse.getReportTitle());
        }
        return charts;
    }

    /**
     * Maps the sort key to a bar series: duration and cost pick their own series, any other key,
     * including "default", falls back to call counts.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "duration":
                yield this.personBarReportNuxtService.getPersonDurationData(request, user);
            case "cost":
                yield this.personBarReportNuxtService.getPersonCostData(request, user);
            default:
                yield this.personBarReportNuxtService.getPersonCountData(request, user);
        };
    }

    /**
     * Same key mapping as barFactory, served by the breakdown bar service.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "duration":
                yield this.personBarBreakdownReportService.getPersonDurationData(request, user);
            case "cost":
                yield this.personBarBreakdownReportService.getPersonCostData(request, user);
            default:
                yield this.personBarBreakdownReportService.getPersonCountData(request, user);
        };
    }

    /**
     * Lighter response for counts-only requests: grand totals, meta and headers, without data,
     * details, header groups or charts; unlike the full response, grand totals are kept even when
     * a top limit is set.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(CallListReportNuxtRequest request, User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.builder()
                .grandTotals(grandTotals)
                .meta(Meta.builder()
                        .type(SummaryPersonCallNuxtEntity.class)
                        .name(this.callListUtil.getCallMetaName(request, bundle, "person", true))
                        .reportMetaDataEntity(reportMetaDataEntity)
                        .fixLeft(nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size() ? reportMetaDataEntity.getFixLeft() : null)
                        .styleMap(getCallListOrgExportStyleMap(request, reportMetaDataEntity))
                        .digitsAfterFloatPoint(nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                        .dateRange(formattedDateRange(request, user))
                        .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                        .total(rCount)
                        .build())
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }

    /**
     * Reshapes the request and the metadata entity in place; the order matters because the cost
     * rule, header grouping, widths, formats and visibility run over columns added earlier in this
     * method.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) throws UnprocessableEntityException {
        // The pattern includes the time, so both date strings must carry it; dateStart and dateEnd
        // win over the first entry of dateRanges.
        var formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate = isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Month span ignoring days and counting at most one year boundary: 2024-03 to 2024-05
        // gives 2, 2023-11 to 2024-02 gives 2 + 12 - 11 = 3, and a range inside one month gives 0.
        var monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) - started.getMonthValue();
        List<String> subDetails = List.of("noteHeader", "duration", "ringDuration", "totalDuration", "days", "months", "quarters", "hours", "callType", "callDir");
        // Unknown breakdowns are dropped, and so is months when the range stays inside one
        // calendar month, e.g. 5 to 28 March, where monthDiff is 0.
        if ((hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) || (hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)) {
            request.setDetail(null);
        }

        // When subscribers equals 2, name columns at visibility 2 become 1; the filter is a
        // substring test, so any value contained in "nameSurname" matches.
        if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 2) {
            reportMetaDataEntity.getAttributes().stream().filter(attribute -> "nameSurname".contains(attribute.getValue()) && attribute.getVisible().equals(2)).forEach(attribute -> {
                attribute.setVisible(1);
            });
        }


        CallListUtil.avtivateValueFilterListOrg(request, reportMetaDataEntity);

        // Text and tooltip hold bundle keys and are replaced by their translations; on a missing
        // key a warning is logged and the attribute keeps what it has, which can leave a
        // translated tooltip beside an untranslated text.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            } catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });
        // Value-filter columns can be pivoted
        reportMetaDataEntity.getAttributes().stream().filter(attribute -> CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(attribute.getValue())).forEach(attribute -> attribute.setPivotable(1));

        // Date-pivot path: value-filter columns and the row label column are hidden with
        // visibility 3 and replaced by up to 30 generated pivot columns; if the row label column
        // is absent, a detached Attribute takes the change and the list is untouched.
        if (StringUtils.hasLength(request.getCustomDateColumn()) && Objects.nonNull(request.getDetail()) && CallListUtil.ORG_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
            for (var attr : CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS) {
                reportMetaDataEntity.getAttributes().stream().filter(attribute -> attribute.getValue().equals(attr)).findFirst().ifPresent(a -> a.setVisible(3));
            }
            var rowLabel = reportMetaDataEntity.getAttributes().stream().filter(attr -> attr.getValue().equals(request.getCustomDateColumn())).findFirst().orElseGet(Attribute::new);
            rowLabel.setVisible(3);
            var attributes = new ArrayList<Attribute>();
            var days = request.getDays();
            // For a days breakdown with a days list, only pivot columns whose 1-based position is
            // listed stay visible (4) and the rest get 3, e.g. days [1, 3] keeps the first and
            // third columns.
            var isDetailDays = "days".equals(request.getDetail()) && (days != null && !days.isEmpty());

            // The display list is read at the same index, so it must be at least as long as the
            // raw list up to the 30-column limit.
            for (int j = 0; j < min(request.getCustomRawDateColumnList().size(), 30); j++) {
                Attribute attribute = new Attribute();
                if (isDetailDays) {
                    if (days.contains(j + 1))
                        attribute.setVisible(4);
                    else
                        attribute.setVisible(3);
                } else
                    attribute.setVisible(4);

                // Localize the column label from its display key
                var tooltipKey = request.getCustomDisplayDateColumnList().get(j);
                // Outside hour labels, and always for Other, the first space-separated word of the
                // display key is used as the bundle key.
                attribute.setTooltip(("hours".equals(request.getDetail()) && !tooltipKey.equals("Other")) ? tooltipKey : bundle.getString(tooltipKey.split(" ")[0])); // Hour labels are kept as they are
                attribute.setText(attribute.getTooltip()); // Use the localized label as the display text
                attribute.setSortable(true);
                attribute.setValue(request.getCustomRawDateColumnList().get(j)); // Keep value as is for backend processing
                attribute.setWidth(120);
                attribute.setExcludeVisibility(true);
                attribute.setPivot(true);
                attribute.setValueFilter(1);
                attribute.setFilter("value-filters");
                attribute.setValueWrapper("datePivot");
                attributes.add(attribute);
            }
            // Pivot columns are inserted right after the cost column so they sit between cost and
            // any later columns; without a cost column they are appended.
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
                originalAttributes.addAll(attributes); // If 'cost' is not found, just add them at the end
            }
        }

        // Unless direction is 1 with internal calls hidden, cost is hidden and loses value
        // filtering and pivoting, and vcr logins see "-" as its text; setVisibilitySettings later
        // lowers its visibility to 0 after the column helpers have run.
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if ((request.getDirection() != 1 || request.isShowInternalCalls()) && attribute.getValue().equals("cost")) {
                attribute.setVisible(3);
                attribute.setValueFilter(0);
                attribute.setPivotable(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
        });

        // Runs on every request, whether or not custom column definitions exist.
        var customColumnBuilder = new CustomColumnBuilder(request, getClass());
        customColumnBuilder.transmuteCustomColumnFilters();

        // At most five optional columns, valued optional1 to optional5 to match the indexes used
        // for their totals and cells; they are appended after any pivot columns.
        if (request.isHasCustomColumnDefinitions()) {
            var attributes = new ArrayList<Attribute>();
            final var customColumnDefinitions = request.getCustomColumnDefinitions();
            for (int j = 0; j < min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(4);
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                // Width comes from each definition instead of the column width table applied
                // below.
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
        // Column helpers run after every column has been added, so generated pivot and optional
        // columns also get header groups, widths, filter triggers, formats and alignment.
        this.callListUtil.setHeaderGroup(reportMetaDataEntity);
        this.callListUtil.setReportColumnWidth(reportMetaDataEntity, CALL_LIST_PERSON_COLUMN_WIDTHS);
        this.callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
        this.callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        this.callListUtil.setReportColumnAlign(reportMetaDataEntity, CALL_LIST_REPORTS_COLUMN_ALIGN);
        this.callListUtil.formatDuration(request, bundle, reportMetaDataEntity, false);
        // The name action and the final cost visibility are applied last, after all other column
        // setup.
        setNameAction(reportMetaDataEntity);
        setVisibilitySettings(reportMetaDataEntity, request);
    }

    /**
     * Turns the nameSurname column into a filter action with scopeRedirect; values are stripped
     * before comparing, and without such a column the action lands on a detached Attribute and
     * changes nothing.
     */
    private void setNameAction(ReportMetaDataEntity reportMetaDataEntity) {
        var orgAttr = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().strip().equals("nameSurname"))
                .findAny()
                .orElseGet(Attribute::new);

        orgAttr.setAction(ActionAttr.builder()
                .type("filter")
                .scopeRedirect(true)
                .build());
    }

    /**
     * Second pass of the cost rule from setAppLevelAdjustments, now setting visibility 0 instead
     * of 3.
     */
    private void setVisibilitySettings(ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request) {
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            if ((request.getDirection() != 1 || request.isShowInternalCalls()) && attribute.getValue().equals("cost")) {
                attribute.setVisible(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }
        });
    }

    /**
     * Label for DIGER rows: plain Other for number-range breakdowns, otherwise Other with
     * distinctCount minus (row - 1), or minus 4 without a row setting; e.g. distinctCount 10 and
     * row 4 give 10 - 3 = "Other (7)", and distinctCount 12 with no row gives "Other (8)".
     */
    private String getOtherRowString(CallListReportNuxtRequest request, SummaryPersonCallNuxtEntity call, ResourceBundle bundle) {
        if (SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail()))) {
            return bundle.getString("Other");
        } else {
            return bundle.getString("Other") + " (" + (call.getDistinctCount() - (nonNull(request.getRow()) ? (request.getRow() - 1) : 4)) + ")";
        }
    }

    /**
     * Fills number-range breakdowns so every person shows each slot of breakdownList in order,
     * with zero rows for missing slots; matched rows get the slot title as detail and a
     * distinctCount of the slot count, plus one when the person has an Other row.
     */
    private List<SummaryPersonCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter(CallListReportNuxtRequest request, List<SummaryPersonCallNuxtEntity> calls) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        // Array to hold filled calls with empty call entry instances
        List<SummaryPersonCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // Group the calls by available "userId" values full detail example; (Map<userId,List calls for each number>)
        Map<Integer, List<SummaryPersonCallNuxtEntity>> groupedCallsByPerson = calls.stream()
                .collect(groupingBy(SummaryPersonCallNuxtEntity::getUserId));

        // 'userId' list in the order the calls were returned
        List<Integer> idOrder = new ArrayList<>(List.of(calls.stream().findFirst()
                .get().getUserId()));

        // Persons keep the order of their first appearance in the rows; the caller passes only
        // non-empty lists, so the seed element above exists.
        calls.forEach(call -> {
            if (!idOrder.contains(call.getUserId())) {
                idOrder.add(call.getUserId());
            }
        });

        // Create a new order-retained map
        Map<Integer, List<SummaryPersonCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();

        // Put values on the new map sorted by according to index list
        idOrder.forEach(id -> sortRetainedGroupedCallsBySite.put(id, groupedCallsByPerson.get(id)));

        // Iterate through the organized map
        sortRetainedGroupedCallsBySite.forEach((key, personCalls) -> {
            // Find any call from the group to fill any necessary field later
            var anyCall = personCalls.stream().findAny().get();
            // Check if personCalls include "Other" row
            boolean isOtherRowPresent = personCalls.stream().anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));

            // Ensure that each call has a corresponding filled call with all breakdown items
            for (int i = 0; i < breakdownList.size(); i++) {
                // Create an empty call entity with default values
                var emptyCall = SummaryPersonCallNuxtEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .legCountDetail((long) 0)
                        .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .costDetail(Formatter.formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                        // Set to breakdown size + 1 if "Other" row present, or breakdown size
                        .distinctCount((breakdownList.size() + (isOtherRowPresent ? 1 : 0)))
                        .denseRank(anyCall.getDenseRank())
                        .build();

                if (request.isHasCustomColumnDefinitions()) {
                    final var customColumnDefinitions = request.getCustomColumnDefinitions();
                    // Limit to at most 5 optional columns
                    final int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    // Fill empty values for OPTIONAL columns based on custom column order
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                    }
                }

                // Check if there is a matching breakdown item and call; if not, insert an empty call
                try {
                    // Matching is by position: slot i must equal the detail of the person's row at
                    // i. Example with slot indexes 0, 1, 2 and rows "0", "2": i=0 matches, i=1
                    // meets "2" and inserts an empty row, i=2 then matches "2", giving three rows.
                    if (!breakdownList.get(i).getIndex().toString()
                            .equals(personCalls.get(i).getDetail())) {
                        personCalls.add(i, emptyCall);
                    } else {
                        personCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        // The Other row is the one whose detail equals the slot count, e.g. "3"
                        // for three slots; it stays after the filled slots.
                        personCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    // Running past the person's rows means the slot is missing, so the empty row
                    // is appended at position i.
                    personCalls.add(i, emptyCall);
                }
            }
            // Add the organized calls to the result list
            filledWithEmptyDetailCalls.addAll(personCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Fills date-range breakdowns by title instead of position: rows of each person are sorted by
     * slot order and missing slots get zero rows, so every person lists the same slots in the same
     * order.
     */
    private List<SummaryPersonCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<SummaryPersonCallNuxtEntity> calls) {
        var formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        String startDate = isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Inclusive day count, e.g. 1 to 3 March gives 3.
        var dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;
        // For days the slots are weekday names, built here instead of taken from the request.
        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            // Ranges under seven days list only the weekdays they contain, in range order, e.g.
            // Wednesday to Friday gives three slots; longer ranges use Monday to Sunday.
            if (dayDiff < 7) {
                LocalDate current = started;
                while (!current.isAfter(ended)) {
                    // English names are used so they match the daysOfWeek array and the rows'
                    // detail values.
                    String dayFullName = current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
                    relevantDays.add(dayFullName); // Add the day to the range
                    current = current.plusDays(1); // Move to the next day
                }
            } else relevantDays = Arrays.asList(daysOfWeek);
            for (String day : relevantDays) {
                // The fourth argument is the weekday's 1-based position in daysOfWeek, e.g. 3 for
                // Wednesday.
                Breakdown breakdown = new Breakdown("1", "0", day, List.of(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }
            // A days filter without a custom date column narrows both rows and slots; day 1 maps
            // to Monday and 7 to Sunday.
            if (Objects.nonNull(request.getDays()) && Objects.isNull(request.getCustomDateColumn())) {
                var specifiedDays = request.getDays().stream().map(day -> daysOfWeek[day - 1]).collect(Collectors.toSet());
                calls = calls.stream().filter(call -> specifiedDays.contains(call.getDetail())).collect(Collectors.toList());
                breakdownList = breakdownList.stream().filter(breakdown -> specifiedDays.contains(breakdown.getTitle())).collect(Collectors.toList());
            }

        } else breakdownList = request.getBreakdownList();

        // Array to hold filled calls with empty call entry instances
        List<SummaryPersonCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // Group the calls by available "userId" values full detail example; (Map<userId, sorted List calls>)
        Map<Integer, List<SummaryPersonCallNuxtEntity>> groupedCallsByPerson = calls.stream().collect(Collectors.groupingBy(SummaryPersonCallNuxtEntity::getUserId));

        // 'userId' list in the order the calls were returned
        List<Integer> idOrder = new ArrayList<>();

        calls.forEach(call -> {
            if (!idOrder.contains(call.getUserId())) idOrder.add(call.getUserId());
        });

        // Create a new order-retained map
        Map<Integer, List<SummaryPersonCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();

        // Sort the values based on the order of breakdownList
        List<Breakdown> finalBreakdownList = breakdownList;
        // Each person's rows are sorted by the position of their detail among slot titles; details
        // without a slot sort last.
        idOrder.forEach(id -> {
            List<SummaryPersonCallNuxtEntity> sortedPersonCalls = groupedCallsByPerson.get(id).stream().sorted(Comparator.comparing(call -> {
                for (int i = 0; i < finalBreakdownList.size(); i++) {
                    if (finalBreakdownList.get(i).getTitle().equals(call.getDetail())) {
                        return i;
                    }
                }
                return finalBreakdownList.size(); // Handle cases where detail is not in breakdownList (optional)
            })).collect(Collectors.toList());
            sortRetainedGroupedCallsBySite.put(id, sortedPersonCalls);
        });
        // Iterate through the organized map
        sortRetainedGroupedCallsBySite.forEach((key, personCalls) -> {
            // Find any call from the group to fill any necessary field later
            var anyCall = personCalls.stream().findAny().orElse(null);
            // Guard for an empty group; persons come from the same rows as the groups.
            if (anyCall == null) return;
            // Check if personCalls include "Other" row
            boolean isOtherRowPresent = personCalls.stream().anyMatch(call1 -> Objects.equals(call1.getDetail(), String.valueOf(finalBreakdownList.size())));
            // Ensure that each call has a corresponding filled call with all breakdown items
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                // Example with slots Monday to Sunday and rows Tuesday and Friday: Monday is
                // inserted at 0, Tuesday found at 1, Wednesday and Thursday inserted at 2 and 3,
                // Friday found at 4, and so on, giving seven rows in slot order.
                var breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;

                // Check if there is a matching call for this breakdown item
                for (var call : personCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0)); // Set the distinctCount to breakdownList size + 1 if "Other" row present
                        matchFound = true;
                        break;
                    }
                }

                // If no match was found, insert an empty call at the correct index
                if (!matchFound) {
                    // Create an empty call entity with default values
                    var emptyCall = SummaryPersonCallNuxtEntity.builder()
                            .detail(breakdown.getTitle())
                            .legCountDetail((long) 0)
                            .durationDetail(DateTimeUtility.setDurationOfReports(0L, request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costDetail(formatFloatingPoint(String.valueOf(0.0), request.getDigitsAfterFloatPoint()))
                            // Set to breakdown size + 1 if "Other" row present, or breakdown size
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();
                    // Empty rows also get empty optional cells so their column count matches the
                    // filled rows.
                    if (request.isHasCustomColumnDefinitions()) {
                        final var customColumnDefinitions = request.getCustomColumnDefinitions();
                        // Limit to at most 5 optional columns
                        final int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                        // Fill empty values for OPTIONAL columns based on custom column order
                        for (int j = 1; j <= numOptionalColumns; j++) {
                            CustomColumnBuilder.setEmptyOptionalDetail(request, emptyCall, j);
                        }
                    }
                    // Insert the empty call at the correct index
                    personCalls.add(i, emptyCall);
                }
            }
            // Add the organized calls to the result list
            filledWithEmptyDetailCalls.addAll(personCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Called only for the months breakdown; the row's detail must be a month number from 1 to 12,
     * and its year decides the month length, so February in a leap year ends on 29.
     */
    private String generateMonthlyDetail(CallListReportNuxtRequest request, SummaryPersonCallNuxtEntity call, ResourceBundle bundle) {
        // Builds the month label of a call; partial months at the range edges get their day span,
        // and the year is appended when the range spans more than one year
        var detail = (String) null;

        // Same date source and parsing as setAppLevelAdjustments, which keeps months only when
        // monthDiff is above zero.
        var formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();

        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);

        // Calculate month difference
        var monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) - started.getMonthValue();
        // With yearDiff 0 and monthDiff 0 neither branch below runs and null is returned.
        var yearDiff = ended.getYear() - started.getYear();
        // Month numbers are 1-based, so detail "3" gives index 2 into the month key list.
        int callMonthIndex = Integer.parseInt(call.getDetail()) - 1; // Convert the detail to month index
        var monthName = bundle.getString(Constants.Months.MONTHS.get(callMonthIndex));

        // Determine the number of days in the month based on callMonthIndex and year
        YearMonth callMonthYear = YearMonth.of(call.getYear(), callMonthIndex + 1);
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        // Check if the month falls within the same year
        if (yearDiff == 0 && monthDiff > 0) {
            // Handle start of range
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1) {
                // Start month entered mid-month, e.g. a range from 15 January gives 15 to 31
                // followed by the localized month name.
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
                // Handle end of range
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth) {
                // End month left before its last day, e.g. a range ending 10 March gives 1 to 10
                // followed by the month name.
                detail = "1-" + ended.getDayOfMonth() + " " + monthName;
            } else
                detail = monthName;
        } else if (yearDiff > 0) {
            // Across years the start and end checks also compare the row's year, because the same
            // month can appear in two years, and every label ends with " , " and the year.
            if (started.getMonthValue() - 1 == callMonthIndex && started.getYear() == call.getYear() && started.getDayOfMonth() != 1) {
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + call.getYear();
                // Handle end of range
            } else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == call.getYear() && ended.getDayOfMonth() != lastDayOfMonth) {
                detail = "1-" + ended.getDayOfMonth() + " " + monthName + " , " + call.getYear();
            } else detail = monthName + " , " + call.getYear();
        }

        // Full months inside the range get only the month name, with the year appended when the
        // range spans years.
        return detail;
    }


}
