/*
 * Builds the company call grid report: it reshapes the report's column metadata for the request,
 * optionally refreshes call tables, then queries either one totals row per company or per-company
 * breakdown rows and turns counts, ratios, durations and costs into display strings. Without a
 * detail, each company entity is formatted in place and returned as grid data beside grand totals
 * from a separate totals query. With a detail, rows arrive tagged by a dense rank, range
 * breakdowns are padded with zero rows, and each company's sub-rows are gathered into nested lists
 * in row order. The request object is mutated along the way (direction, detail, busy codes,
 * length) and later queries read those changes, so the metadata adjustments must run before any
 * query. Charts are built last from the same rows, with bar, pie and gauge data chosen by the sort
 * column and the user's graph setting.
 */
package com.evberex.communicationsuite.services.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionAttr;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICallOrganizationRatioBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICallOrganizationRatioBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarBreakdownReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants.Months;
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

import static com.evberex.communicationsuite.utilities.DateTimeUtility.setDurationOfReports;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPoint;
import static com.evberex.communicationsuite.utilities.Formatter.formatFloatingPointPercentage;
import static com.evberex.communicationsuite.utilities.ReportUtility.isVisited;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.delegateSizeOfReports;
import static com.evberex.communicationsuite.utilities.helpers.ReportHelper.setLengthWithTopParameter;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.CALL_DETAILS_ORG_COLUMN_WIDTHS;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.CALL_LIST_REPORTS_COLUMN_ALIGN;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.DEFAULT_CLOSED_COLUMNS_LIST;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS_CLOSED;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.SUB_DETAILS_BY_DATE_RANGES;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES;
import static com.evberex.communicationsuite.utilities.reports.CallListUtil.avtivateValueFilterDetailsOrg;

/**
 *      This file contains all the necessary service fetch the required data based on given filter(s).
 */
@Service
@AllArgsConstructor
public class DetailedCompanyCallNuxtService implements IDetailedCompanyCallNuxtService,LoggerSupport {

    /**
     * Repository behind the no-detail totals and company rows, the breakdown rows, and the two
     * personnel pie chart queries.
     */
    private IDetailedCompanyCallNuxtRepository detailedCompanyCallNuxtRepository;

    /**
     * Supplies the configured values under PKEY; they are joined with commas into the request's
     * busy code string before the queries run.
     */
    private IPropertiesService propertiesService;

    /**
     * Property key whose values become busyArrayStr on the request; when it yields no values the
     * string "-1" is used instead.
     */
    private static final String PKEY = "BusyCauseCodes";

    /**
     * Shared helper used for the report name, header groups, column widths, filter triggers,
     * formats, alignment and duration headers, and for filling missing call directions in callDir
     * breakdowns.
     */
    private CallListUtil callListUtil;

    /**
     * Refreshes call tables before the report queries; getCompanyCalls skips it for the vcr login
     * type.
     */
    private IUpdateCallTablesService updateCallTablesService;

    /**
     * Loads the report metadata for the page and user, applies the organization and favorite
     * visibility overrides, and names the row-detail column.
     */
    private ReportUtility reportUtility;

    /**
     * Bar chart source used by barFactory for company rows, and by barFactoryBreakdown for the
     * answered, missed, unanswered, short duration, busy and fault count sorts.
     */
    private ICompanyBarReportNuxtService companyBarReportService;

    /**
     * Bar chart source used by barFactoryBreakdown for call count, leg count, duration, unique
     * personnel, cost and the fallback sort when the detail is title, noteHeader or userType.
     */
    private ICompanyBarBreakdownReportService companyBarBreakdownReportService;

    /**
     * Supplies the ratio bar charts for both bar factories, always called with the scope
     * "company".
     */
    private ICallOrganizationRatioBarReportService callOrganizationRatioBarReportService;

    /**
     * Returns the ratio rows for the gauge chart; buildCharts reads only the first row.
     */
    private ICallOrganizationRatioBarReportRepository callOrganizationRatioBarReportRepository;

    /**
     * Date-part repository: it resolves date columns on the request before the metadata
     * adjustments, and returns the breakdown rows when the custom date column is one of
     * ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.
     */
    private IDetailedCompanyDateReportNuxtRepository companyDateReportNuxtRepository;

    /**
     * fetch the required data based on given filter(s).
     *
     * @param request request entity object
     * @param user user object
     * @param isExport boolean object
     * @param pageId pageId object
     * @return GridResponse<ReportModel> object
     * @throws UnprocessableEntityException exception
     *
     */
    @Override
    public GridResponse<ReportModel> getCompanyCalls(final CallListReportNuxtRequest request , final User user, final boolean isExport, final String pageId) throws UnprocessableEntityException {
        // Formatted company entities returned as grid data. Without a detail every row lands here;
        // with a detail only rows passing the date-pivot or dense-rank checks below are added.
        final ArrayList<DetailedCompanyCallNuxtEntity> data = new ArrayList<>();
        // detailList gathers the current company's breakdown rows, rowDetail gathers one such list
        // per company, entities is the dense-rank set handed to isVisited, and others holds the
        // "Other" row until the company's list is closed so that it is placed last.
        List<List<String>> detailList = new ArrayList<>();
        Set<String> entities = new HashSet<>();
        List<List<List<String>>> rowDetail = new ArrayList<>();
        List<String> others = new ArrayList<>();
        List<String> grandTotals;
        // Every label below comes from this bundle in the user's locale; getString throws
        // MissingResourceException for a key it lacks, and only the header translation loop in
        // setAppLevelAdjustments catches that.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        /* Default direction when none is given; the queries switch on it.*/
        if (Objects.isNull(request.getDirection()))
            request.setDirection(0);
        // A dateType of 8 drops any requested detail, so the request takes the no-detail path and
        // returns one totals row per company with no nested details.
        if (request.getDateType() == 8 && Objects.nonNull(request.getDetail()))
            request.setDetail(null);
        // Read once from the where-clause builder and passed both to the metadata adjustments,
        // where it hides the callCount column, and to the call table update.
        final Boolean isCallCountHide = CallListFilterSelectorNuxt.createWhereClause(request).getHideCallCount();
        // This metadata object is mutated throughout: columns are hidden, inserted, translated and
        // resized, and the same attribute list is finally returned as the grid headers.
        final ReportMetaDataEntity reportMetaDataEntity = reportUtility.getReportMetaDataEntity(request, pageId, user);
        // Runs before setAppLevelAdjustments, which reads getCustomDateColumn and the raw and
        // display date column lists from the request to build the date pivot columns.
        companyDateReportNuxtRepository.resolveDColumns(request);
        /* Default, app-level adjustments*/
        setAppLevelAdjustments(bundle, reportMetaDataEntity, request,isCallCountHide);
        /*  preparation of update call table necessities*/
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        // String.join over no values gives an empty string; replacing it with "-1" keeps the busy
        // code string non-empty for the queries.
        if (StringUtils.isEmpty(busyArray))
            busyArray = "-1";
        /* Update call tables unless logged in via vcr.*/
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr")))
            updateCallTablesService.runCallTableUpdateDailyNuxt(isCallCountHide,request, reportMetaDataEntity, false, bundle, "callCount");
        // Stored on the request because the repositories take only the request; it must be set
        // before getTotal, getCallList and getDetailList run.
        request.setBusyArrayStr(busyArray);
        // Adjusts the request from its top parameter before any query; delegateSizeOfReports later
        // also uses getTop to bound rCount.
        setLengthWithTopParameter(request);
        /* Personnel adjustments.*/
        final Attribute personnelCount = reportMetaDataEntity.getAttributes().stream().filter(attr -> {
            return attr.getValue().equals("uniquePersonnelCount");
        }).findFirst().orElseGet(Attribute::new);
        final Attribute avgPersonnelDuration = reportMetaDataEntity.getAttributes().stream().filter(attr -> {
            return attr.getValue().equals("avgDurationPerPerson");
        }).findFirst().orElseGet(Attribute::new);
        // True only when both personnel columns have visibility 0; the no-detail totals and list
        // queries both receive it.
        final boolean hiddenPersonnel = (personnelCount.getVisible() == 0 && avgPersonnelDuration.getVisible() == 0);
        /* Fetch data from database. */
        Long rCount;
        // Holds the rows of whichever query ran and, after padding in the detail path, is passed
        // to buildCharts at the end.
        List<DetailedCompanyCallNuxtEntity> e;
        // No detail means one row per company with its own totals; the else branch handles
        // breakdown rows tagged by dense rank.
        if (Objects.isNull(request.getDetail())) {
            final CountsOfReports countsOfReports = detailedCompanyCallNuxtRepository.getTotal(request, hiddenPersonnel);
            // rCount is the row count from the totals query, passed with getTop through
            // delegateSizeOfReports to give the total placed in the meta.
            rCount = delegateSizeOfReports(countsOfReports.getRCount(), request.getTop());
            /* Fill grand totals*/
            grandTotals = new ArrayList<>();
            // The first cell is the translated Overall_total label, then one empty cell for each
            // user column, so the totals stay under the right headers once those columns are
            // inserted next to organizationCode.
            grandTotals.add(bundle.getString("Overall_total"));
            /* Dynamic user columns */
            if (request.getUserColumns() != null)
                for (int i = 0; i < request.getUserColumns().size(); i++) grandTotals.add("");
            // The cell order must follow the column order of the report. Ratios are fractions
            // multiplied by 100 before formatting, so an answered ratio of 0.25 becomes the float
            // string "25.0", is formatted to the requested digits and gets a "%" suffix. Duration
            // sums are cut to whole units by longValue and then rendered by setDurationOfReports
            // for the request's duration type.
            grandTotals.addAll(Arrays.asList(
                    "",
                    countsOfReports.getCallCount().toString(),
                    countsOfReports.getLegCount().toString(),
                    countsOfReports.getAnsweredCallCount().toString(),
                    formatFloatingPointPercentage(Float.toString(countsOfReports.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    setDurationOfReports(countsOfReports.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    countsOfReports.getMissedCount().toString(),
                    formatFloatingPointPercentage(Float.toString(countsOfReports.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    countsOfReports.getUnansweredCallCount().toString(),
                    formatFloatingPointPercentage(Float.toString(countsOfReports.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    setDurationOfReports(countsOfReports.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    countsOfReports.getShortDurationCount().toString(),
                    formatFloatingPointPercentage(Float.toString(countsOfReports.getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    countsOfReports.getBusyCount(),
                    formatFloatingPointPercentage(Float.toString(countsOfReports.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    countsOfReports.getFaultCounts(),
                    formatFloatingPointPercentage(Float.toString(countsOfReports.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"),
                    setDurationOfReports(countsOfReports.getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    setDurationOfReports(countsOfReports.getAvgDuration().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    countsOfReports.getUniquePersonnelCount().toString(),
                    setDurationOfReports(countsOfReports.getAvgDurationPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                    formatFloatingPoint(Double.toString(countsOfReports.getCost()), request.getDigitsAfterFloatPoint()),
                    formatFloatingPoint(Double.toString(countsOfReports.getAvgCost()), request.getDigitsAfterFloatPoint())
            ));
            // Up to five custom columns get totals, indexes 1 to 5, matching the optional1 to
            // optional5 attributes that setAppLevelAdjustments appends at the end of the metadata;
            // with seven definitions only five cells are added.
            if (request.isHasCustomColumnDefinitions()) {
                final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                for (int i = 1; i <= numOptionalColumns; i++) {
                    String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(countsOfReports, i);
                    grandTotals.add(optionalDetail);
                }
            }

            // A null onlyCountsAndTotals counts as false; when true the response carries only
            // grand totals, meta and headers, and the row query is never run.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            /* Fill rows*/
            e = detailedCompanyCallNuxtRepository.getCallList(request, hiddenPersonnel);
            // Each entity is formatted in place: numeric fields stay, while the string fields for
            // ratios, durations and costs are overwritten with display text, so the raw cost
            // strings are gone after this loop.
            for (final DetailedCompanyCallNuxtEntity detailedCompanyCallEntityNuxt : e) {
                // Cost is zeroed unless the direction is 1, which is part of the condition under
                // which setAppLevelAdjustments hides the cost and avgCost columns; the "0" still
                // passes through formatFloatingPoint below.
                if (!Objects.equals(request.getDirection(), 1)) {
                    detailedCompanyCallEntityNuxt.setCost("0");
                    detailedCompanyCallEntityNuxt.setAvgCost("0");
                }
                detailedCompanyCallEntityNuxt.setOrganization(detailedCompanyCallEntityNuxt.getOrganization());
                detailedCompanyCallEntityNuxt.setOrganizationId(detailedCompanyCallEntityNuxt.getOrganizationId());
                detailedCompanyCallEntityNuxt.setOrganizationCode(detailedCompanyCallEntityNuxt.getOrganizationCode());
                if (request.getUserColumns() != null)
                    detailedCompanyCallEntityNuxt.setDynamicValues(detailedCompanyCallEntityNuxt.getDynamicValues());
                detailedCompanyCallEntityNuxt.setCallCount(detailedCompanyCallEntityNuxt.getCallCount());
                detailedCompanyCallEntityNuxt.setLegCount(detailedCompanyCallEntityNuxt.getLegCount());
                detailedCompanyCallEntityNuxt.setAnsweredCallCount(detailedCompanyCallEntityNuxt.getAnsweredCallCount());
                // Same ratio rule as the totals: a ratio of 0.5 becomes "50.0" before formatting
                // and the "%" is appended.
                detailedCompanyCallEntityNuxt.setAnsweredCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                // The average response time comes from answer10CallSum, cut to a whole long and
                // rendered for the duration type.
                detailedCompanyCallEntityNuxt.setAvgResponseTime(setDurationOfReports(detailedCompanyCallEntityNuxt.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detailedCompanyCallEntityNuxt.setMissedCallCount(detailedCompanyCallEntityNuxt.getMissedCount());
                detailedCompanyCallEntityNuxt.setMissedCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                detailedCompanyCallEntityNuxt.setUnansweredCallCount(detailedCompanyCallEntityNuxt.getUnansweredCallCount());
                detailedCompanyCallEntityNuxt.setUnansweredCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                detailedCompanyCallEntityNuxt.setAvgUnansweredTime(setDurationOfReports(detailedCompanyCallEntityNuxt.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detailedCompanyCallEntityNuxt.setShortDurationCallCount(detailedCompanyCallEntityNuxt.getShortDurationCallCount());
                detailedCompanyCallEntityNuxt.setShortDurationCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getShortDurationCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                detailedCompanyCallEntityNuxt.setBusyCount(detailedCompanyCallEntityNuxt.getBusyCount());
                detailedCompanyCallEntityNuxt.setBusyRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                detailedCompanyCallEntityNuxt.setFaultCount(detailedCompanyCallEntityNuxt.getFaultCount());
                detailedCompanyCallEntityNuxt.setFaultRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                // The duration string is parsed as a double and truncated, so "125.7" becomes 125
                // before setDurationOfReports renders it; text that isn't numeric throws
                // NumberFormatException.
                detailedCompanyCallEntityNuxt.setDuration(setDurationOfReports((long) Double.parseDouble(detailedCompanyCallEntityNuxt.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                // This path renders the average duration from the numeric getAvgDurationDb, while
                // the detail path parses the avgDuration string instead.
                detailedCompanyCallEntityNuxt.setAvgDuration(setDurationOfReports(detailedCompanyCallEntityNuxt.getAvgDurationDb().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detailedCompanyCallEntityNuxt.setUniquePersonnelCount(detailedCompanyCallEntityNuxt.getUniquePersonnelCount());
                detailedCompanyCallEntityNuxt.setAvgDurationPerPerson(setDurationOfReports(detailedCompanyCallEntityNuxt.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                detailedCompanyCallEntityNuxt.setCost(formatFloatingPoint(detailedCompanyCallEntityNuxt.getCost(), request.getDigitsAfterFloatPoint()));
                detailedCompanyCallEntityNuxt.setAvgCost(formatFloatingPoint(detailedCompanyCallEntityNuxt.getAvgCost(), request.getDigitsAfterFloatPoint()));

                // No filtering here; every company row returned by the query becomes a grid row.
                data.add(detailedCompanyCallEntityNuxt);
            }
        } else {
            // A custom date column from ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS selects the date-part
            // repository, whose rows carry date pivot values; any other detail uses the detail
            // list query.
            e = StringUtils.hasLength(request.getCustomDateColumn()) && ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) ?
                    companyDateReportNuxtRepository.getCallList(request) : detailedCompanyCallNuxtRepository.getDetailList(request);
            // Grand totals are read only from the first row; an empty result falls to the short
            // zero totals in the else branch.
            if (!e.isEmpty()) {
                /* Grand totals */
                grandTotals = new ArrayList<>();
                grandTotals.add(bundle.getString("Overall_total"));
                /* Dynamic user columns */
                if (request.getUserColumns() != null)
                    for (int i = 0; i < request.getUserColumns().size(); i++) grandTotals.add("");
                /*
                 * Missing grand totals are shown empty; ratios fall back to "0" when the leg count is missing or zero.
                 * */
                grandTotals.addAll(Arrays.asList(
                        "",
                        e.get(0).getGrandTotalCallCount() == null ? "" : e.get(0).getGrandTotalCallCount().toString(),
                        e.get(0).getGrandTotalLegCount() == null ? "" : e.get(0).getGrandTotalLegCount().toString(),
                        e.get(0).getGrandTotalAnsweredCount() == null ? "" : e.get(0).getGrandTotalAnsweredCount().toString(),
                        (e.get(0).getGrandTotalAnsweredCount() != null && e.get(0).getGrandTotalLegCount() != null && e.get(0).getGrandTotalLegCount() != 0L) ?
                                formatFloatingPointPercentage(Float.toString(e.get(0).getGrandTotalAnsweredCount() / (float) e.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        e.get(0).getGrandTotalAvgAnsweredCall() == null ? "" : setDurationOfReports((long) (double) e.get(0).getGrandTotalAvgAnsweredCall(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        e.get(0).getGrandTotalMissedCount() == null ? "" : e.get(0).getGrandTotalMissedCount().toString(),
                        (e.get(0).getGrandTotalMissedCount() != null && e.get(0).getGrandTotalLegCount() != null && e.get(0).getGrandTotalLegCount() != 0L) ?
                                formatFloatingPointPercentage(Float.toString(e.get(0).getGrandTotalMissedCount() / (float) e.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        e.get(0).getGrandTotalUnansweredCount() == null ? "" : e.get(0).getGrandTotalUnansweredCount().toString(),
                        (e.get(0).getGrandTotalUnansweredCount() != null && e.get(0).getGrandTotalLegCount() != null && e.get(0).getGrandTotalLegCount() != 0L) ?
                                formatFloatingPointPercentage(Float.toString(e.get(0).getGrandTotalUnansweredCount() / (float) e.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        e.get(0).getGrandTotalAvgUnansweredTime() == null ? "" : setDurationOfReports((long) (double) e.get(0).getGrandTotalAvgUnansweredTime(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        e.get(0).getGrandTotalShortDuration() == null ? "" : e.get(0).getGrandTotalShortDuration().toString(),
                        (e.get(0).getGrandTotalShortDuration() != null && e.get(0).getGrandTotalLegCount() != null && e.get(0).getGrandTotalLegCount() != 0L) ?
                                formatFloatingPointPercentage(Float.toString(e.get(0).getGrandTotalShortDuration() / (float) e.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        e.get(0).getGrandTotalBusyCount() == null ? "" : e.get(0).getGrandTotalBusyCount().toString(),
                        (e.get(0).getGrandTotalBusyCount() != null && e.get(0).getGrandTotalLegCount() != null && e.get(0).getGrandTotalLegCount() != 0L) ?
                                formatFloatingPointPercentage(Float.toString(e.get(0).getGrandTotalBusyCount() / (float) e.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        e.get(0).getGrandTotalFaultCount() == null ? "" : e.get(0).getGrandTotalFaultCount().toString(),
                        (e.get(0).getGrandTotalFaultCount() != null && e.get(0).getGrandTotalLegCount() != null && e.get(0).getGrandTotalLegCount() != 0L) ?
                                formatFloatingPointPercentage(Float.toString(e.get(0).getGrandTotalFaultCount() / (float) e.get(0).getGrandTotalLegCount() * 100), request.getDigitsAfterFloatPoint()) + "%" : "0",
                        e.get(0).getGrandTotalDuration() == null ? "" : setDurationOfReports(e.get(0).getGrandTotalDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        e.get(0).getGrandTotalAvgDuration() == null ? "" : setDurationOfReports(e.get(0).getGrandTotalAvgDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        e.get(0).getGrandTotalPersonnelCount() == null ? "" : e.get(0).getGrandTotalPersonnelCount().toString(),
                        e.get(0).getGrandTotalAvgPersonnelDuration() == null ? "" : setDurationOfReports((long) (double) e.get(0).getGrandTotalAvgPersonnelDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                        e.get(0).getGrandTotalCost() == null ? "" : formatFloatingPoint(e.get(0).getGrandTotalCost(), request.getDigitsAfterFloatPoint()),
                        e.get(0).getGrandTotalAvgCost() == null ? "" : formatFloatingPoint(e.get(0).getGrandTotalAvgCost(), request.getDigitsAfterFloatPoint())
                ));
                /*
                 * Append the datePivot grand totals when a date part column is used in the details.
                 * */
                if (StringUtils.hasLength(request.getCustomDateColumn()) &&
                        ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()) &&
                        Objects.nonNull(request.getDetail())
                ) {
                    // The first row's date pivot totals follow the standard totals in their
                    // returned order, one cell each, with null shown as an empty cell.
                    for (Object entity : e.get(0).getGrandTotalDatePivot()) {
                        grandTotals.add(Objects.nonNull(entity) ? entity.toString() : "");
                    }
                }
                // Up to five custom column totals read from the first row, in the same order as
                // the optional columns.
                if (request.isHasCustomColumnDefinitions()) {
                    final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalGrandTotal(e.get(0), i);
                        grandTotals.add(optionalDetail);
                    }
                }
                grandTotals.add("");
                grandTotals.add("");

                // In the detail path the record count comes from the first row rather than from a
                // separate totals query.
                rCount = e.get(0).getRCount();
            } else {
                // With no rows, the totals shrink to the label and a few zero cells, and rCount is
                // 0.
                grandTotals = new ArrayList<>(Arrays.asList(
                        bundle.getString("Overall_total"),
                        "0",
                        "0",
                        "0",
                        "0.0",
                        ""));
                rCount = (long) 0;
            }
            // Same early return as the no-detail path, here taken after the totals are built from
            // the detail rows.
            if (Objects.nonNull(request.getOnlyCountsAndTotals()) && request.getOnlyCountsAndTotals())
                return buildGrandTotalAndRCount(request, user, bundle, reportMetaDataEntity, rCount, grandTotals);
            /** *************************************** [rangeBasedBreakdownFilter Filter Operations] *******************************************/
            if (SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !e.isEmpty()) {
                // Number-range details are padded so every company has one row per breakdown
                // range, with zero rows where the query returned none.
                e = prepareCallsAfterRangeBasedBreakdownFilter(request, e);
            } else if (SUB_DETAILS_BY_DATE_RANGES.stream().anyMatch(detail -> request.getDetail().equals(detail)) && !e.isEmpty()) {
                // Date-range details get the same padding, with weekday ranges built from the
                // request dates when the detail is days.
                e = prepareCallsAfterRangeBasedDateBreakdownFilter(request, e);
            }
            /** *************************************** [End of rangeBasedBreakdownFilter filter operations ] *******************************************/
            /* Fill rows*/
            String p = "";
            // Counts rows that reach the detail building, so count equal to e.size() marks the
            // last row and triggers the flush of the final company's list.
            int count = 0;
            // For these details the call count cell of each sub-row is left empty.
            final List<String> subDetails = List.of("title", "noteHeader", "userType", "duration", "ringDuration", "totalDuration");
            // isHideCallCount is true only when the detail is one of the six names above.
            boolean isHideCallCount = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
            for (DetailedCompanyCallNuxtEntity detailedCompanyCallEntityNuxt : e) {
                final List<String> detail = new ArrayList<>();
                // The distinct year count is recomputed for every row over the whole list; a value
                // above 1 adds the year to quarter labels.
                long yearDistinct = e.stream().map(DetailedCompanyCallNuxtEntity::getYear).distinct().count();
                // Rows without an organization skip the company-level data but still add their
                // sub-row to the details below.
                if (Objects.nonNull(detailedCompanyCallEntityNuxt.getOrganization())) {
                    // With a date pivot every row is added unformatted, and the continue further
                    // down stops it from building detail rows, so rowDetail stays empty in that
                    // case.
                    if (StringUtils.hasLength(request.getCustomDateColumn()) &&
                            ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                        data.add(detailedCompanyCallEntityNuxt);
                    } else if (Objects.nonNull(detailedCompanyCallEntityNuxt.getDenseRank()) &&
                            Boolean.FALSE.equals(isVisited(detailedCompanyCallEntityNuxt.getDenseRank().toString(), entities))) {
                        // Only when isVisited returns false for the row's dense rank against
                        // entities is the row formatted and added as a company row; otherwise it
                        // contributes only a sub-row below.
                        detailedCompanyCallEntityNuxt.setOrganization(detailedCompanyCallEntityNuxt.getOrganization());
                        detailedCompanyCallEntityNuxt.setOrganizationId(detailedCompanyCallEntityNuxt.getOrganizationId());
                        detailedCompanyCallEntityNuxt.setOrganizationCode(detailedCompanyCallEntityNuxt.getOrganizationCode());
                        if (request.getUserColumns() != null)
                            detailedCompanyCallEntityNuxt.setDynamicValues(detailedCompanyCallEntityNuxt.getDynamicValues());
                        detailedCompanyCallEntityNuxt.setCallCount(detailedCompanyCallEntityNuxt.getCallCount());
                        detailedCompanyCallEntityNuxt.setLegCount(detailedCompanyCallEntityNuxt.getLegCount());
                        detailedCompanyCallEntityNuxt.setAnsweredCallCount(detailedCompanyCallEntityNuxt.getAnsweredCallCount());
                        detailedCompanyCallEntityNuxt.setAnsweredCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                        detailedCompanyCallEntityNuxt.setAvgResponseTime(setDurationOfReports(detailedCompanyCallEntityNuxt.getAnswer10CallSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        detailedCompanyCallEntityNuxt.setMissedCallCount(detailedCompanyCallEntityNuxt.getMissedCount());
                        detailedCompanyCallEntityNuxt.setMissedCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                        detailedCompanyCallEntityNuxt.setUnansweredCallCount(detailedCompanyCallEntityNuxt.getUnansweredCallCount());
                        detailedCompanyCallEntityNuxt.setUnansweredCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getUnansweredCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                        detailedCompanyCallEntityNuxt.setAvgUnansweredTime(setDurationOfReports(detailedCompanyCallEntityNuxt.getAverageUnansweredTimeSum().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        detailedCompanyCallEntityNuxt.setShortDurationCallCount(detailedCompanyCallEntityNuxt.getShortDurationCallCount());
                        detailedCompanyCallEntityNuxt.setShortDurationCallRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getShortDurationCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                        detailedCompanyCallEntityNuxt.setBusyCount(detailedCompanyCallEntityNuxt.getBusyCount());
                        detailedCompanyCallEntityNuxt.setBusyRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                        detailedCompanyCallEntityNuxt.setFaultCount(detailedCompanyCallEntityNuxt.getFaultCount());
                        detailedCompanyCallEntityNuxt.setFaultRatioStr(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                        detailedCompanyCallEntityNuxt.setDuration(setDurationOfReports((long) Double.parseDouble(detailedCompanyCallEntityNuxt.getDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        // Unlike the no-detail path, the average duration here is parsed from the
                        // avgDuration string and truncated.
                        detailedCompanyCallEntityNuxt.setAvgDuration(setDurationOfReports((long) Double.parseDouble(detailedCompanyCallEntityNuxt.getAvgDuration()), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        detailedCompanyCallEntityNuxt.setUniquePersonnelCount(detailedCompanyCallEntityNuxt.getUniquePersonnelCount());
                        detailedCompanyCallEntityNuxt.setAvgDurationPerPerson(setDurationOfReports(detailedCompanyCallEntityNuxt.getAvgDurationPerPersonnel().longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                        detailedCompanyCallEntityNuxt.setCost(formatFloatingPoint(detailedCompanyCallEntityNuxt.getCost(), request.getDigitsAfterFloatPoint()));
                        detailedCompanyCallEntityNuxt.setAvgCost(formatFloatingPoint(detailedCompanyCallEntityNuxt.getAvgCost(), request.getDigitsAfterFloatPoint()));

                        data.add(detailedCompanyCallEntityNuxt);
                    }
                }

                if (StringUtils.hasLength(request.getCustomDateColumn()) &&
                        ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {
                    continue;
                }
                // Only rows that build details are counted. The first cell is the row label: a
                // DIGER detail uses getOtherRowString, days are translated by key, months go
                // through generateMonthlyDetail, quarters and call type or direction get their own
                // titles, and other details translate only without_call_note and Other.
                count = count + 1;
                // Fill details
                if (detailedCompanyCallEntityNuxt.getDetail().equals("DIGER"))
                    detail.add(getOtherRowString(request, detailedCompanyCallEntityNuxt, bundle));
                else if (request.getDetail().equals("days"))
                    detail.add(bundle.getString(detailedCompanyCallEntityNuxt.getDetail()));
                else if (request.getDetail().equals("months"))
                    detail.add(generateMonthlyDetail(request, detailedCompanyCallEntityNuxt, bundle));
                else if (request.getDetail().equals("quarters")) {
                    // Quarter labels are the detail value followed by the bundle's quarters_bundle
                    // text, with " , " and the row's year appended only when the rows span more
                    // than one year.
                    if (yearDistinct > 1)
                        detail.add(detailedCompanyCallEntityNuxt.getDetail() + bundle.getString("quarters_bundle") + " , " + detailedCompanyCallEntityNuxt.getYear());
                    else
                        detail.add(detailedCompanyCallEntityNuxt.getDetail() + bundle.getString("quarters_bundle"));
                } else if (request.getDetail().equals("callType"))
                    detail.add(CallListUtil.getCallTypeDetailTitle(detailedCompanyCallEntityNuxt.getDetail()));
                else if (request.getDetail().equals("callDir"))
                    detail.add(CallListUtil.getCallDirectionDetailTitle(detailedCompanyCallEntityNuxt.getDetail(), request));
                else
                    detail.add(detailedCompanyCallEntityNuxt.getDetail().equalsIgnoreCase("without_call_note") ?
                                    bundle.getString("without_call_note") :
                                    detailedCompanyCallEntityNuxt.getDetail().equalsIgnoreCase("Other") ? bundle.getString("Other")
                                            : detailedCompanyCallEntityNuxt.getDetail()
                    );

                /* Filler empty string for grid grand total in detail grid */
                detail.add("");

                /* Dynamic user columns */
                if (request.getUserColumns() != null)
                    for (int i = 0; i < request.getUserColumns().size(); i++) detail.add("");

                // The percent view list picks one of three layouts: without "showPercentages"
                // plain values; with both "showPercentages" and "noPercentages" each count
                // followed by its share in parentheses; with "showPercentages" alone only the
                // shares.
                boolean showPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("showPercentages");
                boolean noPercent = request.getEnablePercentView() != null && request.getEnablePercentView().contains("noPercentages");

                /* Fill call count*/
                if (!showPercent) {
                    // Plain layout. Null averages and durations show "0", while a null personnel
                    // count or personnel duration shows "-".
                    detail.add(isHideCallCount ? "" : detailedCompanyCallEntityNuxt.getCallCountDetail().toString());
                    detail.add(detailedCompanyCallEntityNuxt.getLegCountDetail().toString());
                    detail.add(detailedCompanyCallEntityNuxt.getAnsweredCountDetail().toString());
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getAnsweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    // The average answer time is a Double cast to double and then to long, so its
                    // fraction is dropped before rendering.
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAvgAnswerCallDetail())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(detailedCompanyCallEntityNuxt.getMissedCountDetail().toString());
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getMissedCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(detailedCompanyCallEntityNuxt.getUnansweredCallCountDetail().toString());
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getUnansweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageUnansweredTimeDetail())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(detailedCompanyCallEntityNuxt.getShortDurationCountDetail().toString());
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getShortDurationDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(detailedCompanyCallEntityNuxt.getBusyCountDetail().toString());
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getBusyRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(detailedCompanyCallEntityNuxt.getFaultCountDetail().toString());
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getFaultRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getDurationDetail())
                            ? setDurationOfReports(detailedCompanyCallEntityNuxt.getDurationDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageDuration())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    // The personnel cells show "-" rather than "0" when null, so a missing
                    // personnel figure reads differently from a zero one.
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getUserIdCount()) ? detailedCompanyCallEntityNuxt.getUserIdCount().toString() : "-");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAvgDurationPersonnelDetail())
                            ? setDurationOfReports(detailedCompanyCallEntityNuxt.getAvgDurationPersonnelDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint())
                            : "-");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getCostDetail())
                            ? formatFloatingPoint(detailedCompanyCallEntityNuxt.getCostDetail().toString(), request.getDigitsAfterFloatPoint())
                            : "0");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageCost())
                            ? formatFloatingPoint(detailedCompanyCallEntityNuxt.getAverageCost().toString(), request.getDigitsAfterFloatPoint())
                            : "0");
                } else if (noPercent) {
                    // Each count is followed by percentFormat of the sub-row value over the
                    // company's total of the same measure, in parentheses; ratio cells and
                    // averages stay as in the plain layout.
                    detail.add(isHideCallCount ? "" : detailedCompanyCallEntityNuxt.getCallCountDetail() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getCallCountDetail(), detailedCompanyCallEntityNuxt.getCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(detailedCompanyCallEntityNuxt.getLegCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getLegCountDetail(), detailedCompanyCallEntityNuxt.getLegCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(detailedCompanyCallEntityNuxt.getAnsweredCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getAnsweredCountDetail(), detailedCompanyCallEntityNuxt.getAnsweredCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getAnsweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAvgAnswerCallDetail())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(detailedCompanyCallEntityNuxt.getMissedCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getMissedCountDetail(), detailedCompanyCallEntityNuxt.getMissedCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getMissedCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(detailedCompanyCallEntityNuxt.getUnansweredCallCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getUnansweredCallCountDetail(), detailedCompanyCallEntityNuxt.getUnansweredCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getUnansweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageUnansweredTimeDetail())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(detailedCompanyCallEntityNuxt.getShortDurationCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getShortDurationCountDetail(), detailedCompanyCallEntityNuxt.getShortDurationCallCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getShortDurationDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(detailedCompanyCallEntityNuxt.getBusyCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getBusyCountDetail(), detailedCompanyCallEntityNuxt.getBusyCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getBusyRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(detailedCompanyCallEntityNuxt.getFaultCountDetail().toString() + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getFaultCountDetail(), detailedCompanyCallEntityNuxt.getFaultCount(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getFaultRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    // Duration shows the rendered duration, or "0" when null, followed by its
                    // share of the company's getDurationL total.
                    detail.add((Objects.nonNull(detailedCompanyCallEntityNuxt.getDurationDetail()) ? setDurationOfReports(detailedCompanyCallEntityNuxt.getDurationDetail(), request.getDurationType(),
                            request.getDigitsAfterFloatPoint()) : "0") + " (" + CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getDurationDetail(), detailedCompanyCallEntityNuxt.getDurationL(), request.getDigitsAfterFloatPoint()) + ")");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageDuration())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getUserIdCount()) ? detailedCompanyCallEntityNuxt.getUserIdCount().toString() : "-");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAvgDurationPersonnelDetail())
                            ? setDurationOfReports(detailedCompanyCallEntityNuxt.getAvgDurationPersonnelDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint())
                            : "-");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getCostDetail())
                            ? formatFloatingPoint(detailedCompanyCallEntityNuxt.getCostDetail().toString(), request.getDigitsAfterFloatPoint())
                            : "0");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageCost())
                            ? formatFloatingPoint(detailedCompanyCallEntityNuxt.getAverageCost().toString(), request.getDigitsAfterFloatPoint())
                            : "0");
                } else {
                    // Share-only layout: counts and the duration are replaced by percentFormat of
                    // the sub-row value over the company total, while ratios, averages, personnel
                    // and cost stay plain.
                    detail.add(isHideCallCount ? "" : CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getCallCountDetail(), detailedCompanyCallEntityNuxt.getCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getLegCountDetail(), detailedCompanyCallEntityNuxt.getLegCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getAnsweredCountDetail(), detailedCompanyCallEntityNuxt.getAnsweredCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getAnsweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAvgAnswerCallDetail())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAvgAnswerCallDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getMissedCountDetail(), detailedCompanyCallEntityNuxt.getMissedCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getMissedCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getUnansweredCallCountDetail(), detailedCompanyCallEntityNuxt.getUnansweredCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getUnansweredCallRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageUnansweredTimeDetail())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAverageUnansweredTimeDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getShortDurationCountDetail(), detailedCompanyCallEntityNuxt.getShortDurationCallCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getShortDurationDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getBusyCountDetail(), detailedCompanyCallEntityNuxt.getBusyCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getBusyRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getFaultCountDetail(), detailedCompanyCallEntityNuxt.getFaultCount(), request.getDigitsAfterFloatPoint()));
                    detail.add(formatFloatingPointPercentage(Float.toString(detailedCompanyCallEntityNuxt.getFaultRatioDetail() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(CallListUtil.percentFormat(detailedCompanyCallEntityNuxt.getDurationDetail(), detailedCompanyCallEntityNuxt.getDurationL(), request.getDigitsAfterFloatPoint()));
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageDuration())
                            ? setDurationOfReports((long) (double) detailedCompanyCallEntityNuxt.getAverageDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getUserIdCount()) ? detailedCompanyCallEntityNuxt.getUserIdCount().toString() : "-");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAvgDurationPersonnelDetail())
                            ? setDurationOfReports(detailedCompanyCallEntityNuxt.getAvgDurationPersonnelDetail(), request.getDurationType(), request.getDigitsAfterFloatPoint())
                            : "-");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getCostDetail())
                            ? formatFloatingPoint(detailedCompanyCallEntityNuxt.getCostDetail().toString(), request.getDigitsAfterFloatPoint())
                            : "0");
                    detail.add(Objects.nonNull(detailedCompanyCallEntityNuxt.getAverageCost())
                            ? formatFloatingPoint(detailedCompanyCallEntityNuxt.getAverageCost().toString(), request.getDigitsAfterFloatPoint())
                            : "0");
                }

                // Custom column values for this sub-row, up to five, in the same order as their
                // headers.
                if (request.isHasCustomColumnDefinitions()) {
                    final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int i = 1; i <= numOptionalColumns; i++) {
                        String optionalDetail = CallListUtil.CustomColumnBuilder.getOptionalDetail(detailedCompanyCallEntityNuxt, i);
                        detail.add(optionalDetail);
                    }
                }
                // A change of dense rank from the previous row closes the previous company's list:
                // the held "Other" row goes last, callDir lists are filled with the missing
                // directions, and the list joins rowDetail. p is empty only before the first row.
                if (!p.equals("") && !detailedCompanyCallEntityNuxt.getDenseRank().toString().equals(p)) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir"))
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, true);
                    rowDetail.add(detailList);
                    detailList = new ArrayList<>();
                }
                // A sub-row is held back as the "Other" row when its label equals "Other (n)",
                // with n being distinctCount minus (row minus 1), or minus 4 without a row value;
                // with distinctCount 12 and row 6 the label must be "Other (7)". For duration
                // details getOtherRowString returns plain "Other", which never matches here, so
                // such rows keep their place.
                if (detail.get(0).equals(bundle.getString("Other") + " (" + (detailedCompanyCallEntityNuxt.getDistinctCount()- (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4) ) + ")"))
                    others = new ArrayList<>(detail);
                else
                    detailList.add(detail);

                // Remembered so the next row can tell whether it starts a new company.
                p = detailedCompanyCallEntityNuxt.getDenseRank().toString();

                // After the last counted row the open list is closed the same way as on a rank
                // change, since no later row would trigger it.
                if (e.size() == count) {
                    if (!CollectionUtils.isEmpty(others)) {
                        detailList.add(others);
                        others = new ArrayList<>();
                    }
                    if (request.getDetail().equals("callDir"))
                        callListUtil.fillEmptyCallDirections(request, bundle, detailList, false, true);
                    rowDetail.add(detailList);
                }
            }
        }
        // details stays null without a detail; fixLeft is sent only when it is below the attribute
        // count; digits default to 0 when absent; grand totals are left out whenever top is set.
        final GridResponse<ReportModel> gridResponse = GridResponse.builder()
                .data(new ArrayList<>(data))
                .details(Objects.isNull(request.getDetail()) ? null : rowDetail)
                .meta(
                        Meta.builder().type(DetailedCompanyCallNuxtEntity.class)
                                .name(callListUtil.getCallMetaName(request, bundle,"company",false))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                        (Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ?
                                                reportMetaDataEntity.getFixLeft() :
                                                null
                                )
                                .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request, reportMetaDataEntity))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .total(rCount)
                                .build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .headerGroups(callListUtil.createHeaderGroups())
                .grandTotals(request.getTop() == null ? grandTotals : null)
                .build();
        // Charts are built from the final rows in every case, and the result is dropped when the
        // request hides the chart icon.
        final Map<String, Object> charts = buildCharts(request,e, user,reportMetaDataEntity);
        gridResponse.setChart(request.isHideChartIcon() ? null : charts);
        return gridResponse;
    }

    /**
     * Returns a map with barChart, chart_title and, depending on the sort, pieChart and gaugeChart
     * entries; the map stays empty when the user's showGraph isn't 1 or there are no rows. The
     * sort column decides the bar source, whether a pie or a gauge is shown, and which ratio the
     * gauge reads.
     */
    private Map<String, Object> buildCharts(CallListReportNuxtRequest request, List<DetailedCompanyCallNuxtEntity> callsList, User user, ReportMetaDataEntity reportMetaDataEntity) {
        // Details that switch the bar chart to the breakdown source and, for the personnel sort,
        // keep the series pie.
        final List<String> subDetails = List.of("title", "noteHeader", "userType");
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        boolean hasNegativeValue = false;
        // Ratio sorts get a gauge instead of a pie; all but the answered ratio are also marked
        // reversed on the gauge.
        List<String> gaugeSortTypes = List.of("answeredCallRatioStr", "unansweredCallRatioStr", "missedCallRatioStr", "shortDurationCallRatioStr", "faultRatioStr", "busyRatioStr");
        List<String> reversedGaugeSortTypes = List.of("unansweredCallRatioStr", "missedCallRatioStr", "faultRatioStr", "busyRatioStr", "shortDurationCallRatioStr");

        // Distinct companies among the rows; with a single company and no detail, the series rows
        // and pie are skipped.
        long orgCount = callsList.stream().map(DetailedCompanyCallNuxtEntity::getCompanyId).distinct().count();

        // The sort key is stripped and every hyphen removed, so "-callCount" and "callCount" give
        // the same key; getSort must not be null.
        final String sortKey = request.getSort().strip().replace("-","");
        // When the sort column has visibility 3 the charts use the "default" key, which both
        // factories map to leg count data; a sort key with no matching column yields 0 and is used
        // as is.
        final boolean useDefault = reportMetaDataEntity.getAttributes().stream()
                .filter(attr -> attr.getValue().equals(sortKey)).findFirst().map(Attribute::getVisible)
                .orElse(0) == 3;
        final String sort = useDefault ? "default" : sortKey;

        if (Objects.nonNull(showGraph) && showGraph.equals(1) && !CollectionUtils.isEmpty(callsList)) {
            BarReportResponse barReportResponse;
            // title, noteHeader and userType details take the breakdown bar source; other details
            // and no detail take the company bar source.
            if (StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                barReportResponse = barFactoryBreakdown(request, user, sort);
            else
                barReportResponse = barFactory(request, user, sort);
            // Series are copied into chart rows only for more than one company or any detail, and
            // only then can a pie appear.
            if (orgCount > 1 || Objects.nonNull(request.getDetail())) {
                for (final BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                    ArrayList<Object> chartEntityValues = new ArrayList<Object>();
                    // Each chart row is the series name, or "-" when empty, followed by the
                    // cleaned and combined series values.
                    chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                    chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                    chartList.add(chartEntityValues);

                    // Only elements that are Double are tested, and one negative value anywhere
                    // suppresses the pie for the whole chart.
                    for (final Object value : chartEntityValues) {
                        if (value instanceof Double && (Double)value < 0.0) {
                            hasNegativeValue = true;
                            break;
                        }
                    }
                }

                // A pie is built only without negative values and for sorts that are not ratios,
                // since those get a gauge.
                if (!hasNegativeValue && !gaugeSortTypes.contains(sort)) {
                    final ArrayList<CostReportResponse> pieChart = new ArrayList<>();
                    pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                    // The unique personnel sort replaces the series pie with top-five personnel
                    // data: from a company query without a detail, or from a breakdown query when
                    // the detail is not title, noteHeader or userType.
                    if (sort.equals("uniquePersonnelCount") && Objects.isNull(request.getDetail())) {
                        final List<DetailedCompanyCallNuxtEntity> e = detailedCompanyCallNuxtRepository.getPersonnelPieChart(request);
                        final List<Map<String, Object>> pieChartPersonnel = getPersonnelPieChart(e,user);
                        charts.put("pieChart", pieChartPersonnel);
                    } else if (sort.equals("uniquePersonnelCount") && StringUtils.hasLength(request.getDetail())
                            && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        final List<DetailedCompanyCallNuxtEntity> e = detailedCompanyCallNuxtRepository.getPersonnelPieChartBreakdown(request);
                        final List<Map<String, Object>> pieChartPersonnel = getPersonnelPieChart(e,user);
                        charts.put("pieChart", pieChartPersonnel);
                    } else {
                        // Otherwise the pie reuses the bar chart rows collected above.
                        charts.put("pieChart", pieChart);
                    }
                }
            }

            // The bar chart is present whenever the graph setting and the rows allow charts at
            // all.
            charts.put("barChart", barReportResponse);

            if (!CollectionUtils.isEmpty(charts)) {
                // The chart title is taken from the bar response.
                charts.put("chart_title", barReportResponse.getReportTitle());
            }

            /* Gauge Chart for Ratio Types */
            if (gaugeSortTypes.contains(sort)) {
                // The gauge uses only the first ratio row; its ratio is multiplied by 100,
                // formatted to the request's digits and parsed back, so the gauge value carries
                // the same rounding as the grid cells, e.g. 0.25 becomes 25.0 before formatting.
                final List<BarChartReportEntity> gaugeChartEntities = callOrganizationRatioBarReportRepository.getOrganizationRatioGauge(request, sort, "company");
                if (!CollectionUtils.isEmpty(gaugeChartEntities)) {
                    final ArrayList<CostReportResponse> gaugeChart = new ArrayList<>();
                    final BarChartReportEntity entity = gaugeChartEntities.get(0);
                    double ratioValue = 0f;
                    switch (sort) {
                        case "answeredCallRatioStr" -> {
                            ratioValue = Double.parseDouble(formatFloatingPointPercentage(Float.toString(entity.getAnsweredCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                        }
                        case "missedCallRatioStr" -> {
                            ratioValue = Double.parseDouble(formatFloatingPointPercentage(Float.toString(entity.getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                        }
                        case "unansweredCallRatioStr" -> {
                            // The unansweredCallRatioStr sort reads getUsermissedCallRatio,
                            // matching the bar factories' getUserMissedCallRatio for the same
                            // sort.
                            ratioValue = Double.parseDouble(formatFloatingPointPercentage(Float.toString(entity.getUsermissedCallRatio() * 100), request.getDigitsAfterFloatPoint()));
                        }
                        case "shortDurationCallRatioStr" -> {
                            ratioValue = Double.parseDouble(formatFloatingPointPercentage(Float.toString(entity.getShortAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()));
                        }
                        case "busyRatioStr" -> {
                            ratioValue = Double.parseDouble(formatFloatingPointPercentage(Float.toString(entity.getBusyRatio() * 100), request.getDigitsAfterFloatPoint()));
                        }
                        case "faultRatioStr" -> {
                            ratioValue = Double.parseDouble(formatFloatingPointPercentage(Float.toString(entity.getFaultRatio() * 100), request.getDigitsAfterFloatPoint()));
                        }
                        default ->  ratioValue = 0f;
                    }
                    // reversed is 1 for the reversed sorts and null otherwise, so only the
                    // answered ratio gauge has no reversed flag.
                    gaugeChart.add(CostReportResponse.builder()
                            .chartData(List.of(ratioValue))
                            .reversed(reversedGaugeSortTypes.contains(sort) ? 1 : null)
                            .build());
                    charts.put("gaugeChart", gaugeChart);
                }
            }
        }

        return charts;
    }

    /**
     * Builds pie data of unique personnel per company: the five companies with most personnel get
     * their own slice and the rest are summed into one translated "Other" slice. The list is
     * sorted in place, so the caller's list order changes. With showGraph other than 1 the data
     * list stays empty but the wrapper is still returned.
     */
    private List<Map<String, Object>> getPersonnelPieChart(List<DetailedCompanyCallNuxtEntity> e,User user) {
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        /* Fill pie chart */
        final ArrayList<Object> companyPieData = new ArrayList<>();
        final Integer showGraph = user.getShowGraph();

        // TO show chart icon need to check if user want to show chart graph
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            // Descending by unique personnel count; a null count would throw during the
            // comparison.
            e.sort(Comparator.comparing(DetailedCompanyCallNuxtEntity::getUniquePersonnelCount).reversed());
            int otherCount = 0;
            for (int i = 0; i < e.size(); i++) {
                DetailedCompanyCallNuxtEntity company = e.get(i);
                // Counts 9, 8, 7, 6, 5, 3 and 2 give five slices and an Other slice of 5.
                if (i < 5)
                    companyPieData.add(new ArrayList(Arrays.asList(company.getName(), company.getUniquePersonnelCount())));
                else
                    otherCount += company.getUniquePersonnelCount();
            }
            // The Other slice is added only when the companies past the fifth have a positive sum.
            if (otherCount > 0)
                companyPieData.add(new ArrayList(Arrays.asList(bundle.getString("Other"), otherCount)));
        }

        // The data is wrapped as one map under data_chart inside a one-element list.
        final List<Map<String, Object>> pieChartList = new ArrayList<>();
        final Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);
        pieChartList.add(pieChart);
        return pieChartList;
    }

    /**
     * Maps the sort key to a company bar chart call; ratio sorts go to the ratio service with
     * scope "company", and any unlisted key, including "default", returns leg count data.
     */
    private BarReportResponse barFactory(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "callCount" -> companyBarReportService.getCompanyCallCountData(request,user);
            case "legCount" -> companyBarReportService.getCompanyCountData(request,user);
            case "answeredCallCount" -> companyBarReportService.getCompanyAnsweredCountData(request,user);
            case "answeredCallRatioStr" -> callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "company");
            case "missedCallCount" -> companyBarReportService.getCompanyUnansweredCountData(request,user);
            case "missedCallRatioStr" -> callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "company");
            case "unansweredCallCount" -> companyBarReportService.getCompanyMissedCountData(request,user);
            case "unansweredCallRatioStr" -> callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "company");
            case "shortDurationCallCount" -> companyBarReportService.getCompanyShortAnsweredCountData(request,user);
            case "shortDurationCallRatioStr" -> callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "company");
            case "busyCount" -> companyBarReportService.getCompanyBusyCountData(request,user);
            case "busyRatioStr" -> callOrganizationRatioBarReportService.getBusyRatio(request, user, "company");
            case "faultCount" -> companyBarReportService.getCompanyFaultCountData(request,user);
            case "faultRatioStr" -> callOrganizationRatioBarReportService.getFaultRatio(request, user, "company");
            case "duration" -> companyBarReportService.getCompanyDurationData(request,user);
            case "uniquePersonnelCount" ->companyBarReportService.getCompanyPersonnalData(request,user);
            case "cost" -> companyBarReportService.getCompanyCostData(request,user);
            default -> companyBarReportService.getCompanyCountData(request,user);
        };
    }

    /**
     * Same keys as barFactory for breakdown details; call count, leg count, duration, personnel,
     * cost and the fallback use the breakdown service, while the other counts and all ratios use
     * the same services as barFactory.
     */
    private BarReportResponse barFactoryBreakdown(CallListReportNuxtRequest request, User user, String sort) {
        return switch (sort) {
            case "callCount" -> companyBarBreakdownReportService.getCompanyCallCountData(request,user);
            case "legCount" -> companyBarBreakdownReportService.getCompanyCountData(request,user);
            case "answeredCallCount" -> companyBarReportService.getCompanyAnsweredCountData(request,user);
            case "answeredCallRatioStr" -> callOrganizationRatioBarReportService.getAnsweredCallRatio(request, user, "company");
            case "missedCallCount" -> companyBarReportService.getCompanyUnansweredCountData(request,user);
            case "missedCallRatioStr" -> callOrganizationRatioBarReportService.getMissedCallRatio(request, user, "company");
            case "unansweredCallCount" -> companyBarReportService.getCompanyMissedCountData(request,user);
            case "unansweredCallRatioStr" -> callOrganizationRatioBarReportService.getUserMissedCallRatio(request, user, "company");
            case "shortDurationCallCount" -> companyBarReportService.getCompanyShortAnsweredCountData(request,user);
            case "shortDurationCallRatioStr" -> callOrganizationRatioBarReportService.getShortAnsweredRatio(request, user, "company");
            case "busyCount" -> companyBarReportService.getCompanyBusyCountData(request,user);
            case "busyRatioStr" -> callOrganizationRatioBarReportService.getBusyRatio(request, user, "company");
            case "faultCount" -> companyBarReportService.getCompanyFaultCountData(request,user);
            case "faultRatioStr" -> callOrganizationRatioBarReportService.getFaultRatio(request, user, "company");
            case "duration" -> companyBarBreakdownReportService.getCompanyDurationData(request,user);
            case "uniquePersonnelCount" ->companyBarBreakdownReportService.getCompanyPersonnalData(request,user);
            case "cost" -> companyBarBreakdownReportService.getCompanyCostData(request,user);
            default -> companyBarBreakdownReportService.getCompanyCountData(request,user);
        };
    }

    /**
     * Builds the counts-only response: grand totals, the same meta as the full grid including
     * rCount as total, and headers, with no data, details, header groups or charts.
     */
    private GridResponse<ReportModel> buildGrandTotalAndRCount(final CallListReportNuxtRequest request, final User user, ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, Long rCount, List<String> grandTotals) {
        return GridResponse.builder()
                .grandTotals(grandTotals)
                /* Include meta to the GridResponse */
                .meta(
                        Meta.builder().type(DetailedCompanyCallNuxtEntity.class)
                                .name(callListUtil.getCallMetaName(request, bundle,"company",false))
                                .reportMetaDataEntity(reportMetaDataEntity)
                                .fixLeft(
                                        (Objects.nonNull(reportMetaDataEntity.getFixLeft()) && reportMetaDataEntity.getFixLeft() < reportMetaDataEntity.getAttributes().size()) ?
                                                reportMetaDataEntity.getFixLeft() :
                                                null
                                )
                                .styleMap(CallListUtil.getCallDetailsOrgExportStyleMap(request,reportMetaDataEntity))
                                .digitsAfterFloatPoint(Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0)
                                .dateRange(ReportHelper.formattedDateRange(request, user))
                                .rowDetail(Attribute.builder().text(reportUtility.getRowDetailName(request, bundle)).value("rowDetail").build())
                                .total(rCount)
                                .build()
                )
                .headers(reportMetaDataEntity.getAttributes())
                .build();
    }
    /**
     * Prepares the metadata and request before any query: it hides, inserts and translates
     * columns, adds user, date pivot and custom columns, and clears details the report cannot
     * show. Inserts depend on existing positions (after organizationCode and after avgCost), and
     * translation runs after widths and formats but before custom columns are appended, so custom
     * column names stay untranslated.
     */
    private void setAppLevelAdjustments(ResourceBundle bundle, ReportMetaDataEntity reportMetaDataEntity, CallListReportNuxtRequest request, boolean isCallCountHide) throws UnprocessableEntityException {
        // The user comes from the request context here, not from the caller.
        final User user = ContextManager.get().getUser();
        /* Get & Extract the start & end date of the request */
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Start and end come from dateStart and dateEnd, or from the first date range when those
        // are null, and must match the yyyy-MM-dd HH:mm:ss pattern or parsing throws; only the
        // date part is kept.
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate,formatterDate);
        LocalDate ended = LocalDate.parse(endDate,formatterDate);
        // Default-closed columns get default value 0 unless their visibility is already 3.
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> DEFAULT_CLOSED_COLUMNS_LIST.contains(attribute.getValue()) && attribute.getVisible() != 3)
                .forEach(attribute -> attribute.setDefaultValue(0));

        /* Override organization visibility and favorite report visibility.*/
        reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
        // Both overrides run again after user columns are inserted, so those columns also get
        // them.
        reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);

        /* Show the organization code attribute when requested */
        final Attribute companyCode = reportMetaDataEntity.getAttributes().stream().filter(attr -> {
            return attr.getValue().trim().equals("organizationCode");
        }).findAny().orElseGet(Attribute::new);

        // When no organizationCode column exists, companyCode is a detached Attribute, so setting
        // it visible changes no header.
        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode())
            companyCode.setVisible(1);

        /* Add dynamic user columns */
        if (request.getUserColumns() != null && !request.getUserColumns().isEmpty()) {
            // Each user column becomes optional1, optional2 and so on, read from dynamicValues;
            // its header is used as both tooltip and text and is later looked up in the bundle
            // like other columns.
            List<Attribute> userAttributes = new ArrayList<>();
            int index = 1;
            for (final UserColumns userColumn : request.getUserColumns()) {
                userAttributes.add(
                        Attribute.builder()
                                .tooltip(userColumn.getHeader())
                                .text(userColumn.getHeader())
                                .sortable(true)
                                .value("optional" + index++)
                                .width(180)
                                .pivot(true)
                                .valueWrapper("dynamicValues")
                                .visible(1)
                                .build()
                );
            }
            // The user columns are inserted right after organizationCode; if it is missing,
            // indexOf gives -1, so they go to the front of the list at index 0.
            final int orgCodeIndex = reportMetaDataEntity.getAttributes().indexOf(companyCode);
            reportMetaDataEntity.getAttributes().addAll(orgCodeIndex + 1, userAttributes);
            reportUtility.organizationVisibilityOverride(request, user, reportMetaDataEntity);
            reportUtility.favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);
        }

        /* Make detail columns pivotable */
        reportMetaDataEntity.getAttributes().stream()
                .filter(attribute -> ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(attribute.getValue()))
                .forEach(attribute -> attribute.setPivotable(1));

        /*
         * Add date pivot columns for the date part details (days, months, quarters, hours).
         * */
        if (StringUtils.hasLength(request.getCustomDateColumn()) &&
                Objects.nonNull(request.getDetail()) &&
                ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn())) {

            // With a date pivot the closed columns are hidden with visibility 3, and so is the
            // column named by the custom date column.
            for (String attr : ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS_CLOSED) {
                reportMetaDataEntity.getAttributes().stream()
                        .filter(attribute -> attribute.getValue().equals(attr))
                        .findFirst()
                        .ifPresent(a -> a.setVisible(3));
            }

            // A missing row label column gives a detached Attribute, so hiding it has no effect.
            Attribute rowLabel = reportMetaDataEntity.getAttributes().stream()
                    .filter(attr -> attr.getValue().equals(request.getCustomDateColumn()))
                    .findFirst()
                    .orElseGet(Attribute::new);
            rowLabel.setVisible(3);

            List<Attribute> attributes = new ArrayList<>();
            List<Integer> days = request.getDays();
            // Day filtering of pivot columns applies only for the days detail with a non-empty
            // days list.
            boolean isDetailDays = "days".equals(request.getDetail()) && days != null && !days.isEmpty();


            // At most 30 pivot columns are made. For days with selection [1, 3], columns one and
            // three get visibility 4 and the rest get 3; any other detail makes all of them 4.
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

                String tooltipKey = request.getCustomDisplayDateColumnList().get(j);
                // Hours keep their display text unless it is "Other"; other values are translated
                // by the text before the first space. A missing key throws
                // MissingResourceException here, outside the later translation catch.
                attribute.setTooltip(("hours".equals(request.getDetail()) && !tooltipKey.equals("Other")) ? tooltipKey : bundle.getString(tooltipKey.split(" ")[0]));

                attribute.setText(attribute.getTooltip());
                attribute.setSortable(true);
                // Each pivot column takes its value from the raw column list at the same position
                // and reads from the datePivot wrapper, matching the order of the grand total
                // pivot cells.
                attribute.setValue(request.getCustomRawDateColumnList().get(j));
                attribute.setWidth(120);
                attribute.setExcludeVisibility(true);
                attribute.setPivot(true);
                attribute.setValueFilter(1);
                attribute.setFilter("value-filters");
                attribute.setValueWrapper("datePivot");

                attributes.add(attribute);
            }

            // The pivot columns go right after avgCost, or at the end when no avgCost column
            // exists.
            List<Attribute> originalAttributes  = reportMetaDataEntity.getAttributes();
            int insertIndex = -1;

            // Find the position of the "avgCost" attribute
            for (int i = 0; i < originalAttributes.size(); i++) {
                Attribute currentAttribute = originalAttributes.get(i);

                if ("avgCost".equals(currentAttribute.getValue())) {
                    insertIndex = i + 1;  // Set the position next to "avgCost"
                    break;
                }
            }

            // If "avgCost" is found, add the new attributes after it
            if (insertIndex != -1) {
                originalAttributes.addAll(insertIndex, attributes);
            } else {
                // If "avgCost" is not found, append the attributes at the end (fallback)
                originalAttributes.addAll(attributes);
            }
        }

        // Month distance ignores how many years apart the dates are: within a year it is end month
        // minus start month, otherwise end month plus 12 minus start month, so November to
        // February of the next year gives 2 + 12 - 11 = 3.
        final int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) -  started.getMonthValue();

        // A detail outside this list is cleared, as is the months detail when the month distance
        // is 0 or less; getCompanyCalls then runs the no-detail path.
        final List<String> subDetails = List.of("title", "noteHeader", "duration", "ringDuration", "totalDuration", "userType","days", "months","quarters","hours","callType","callDir");
        final List<String> subDetailsDuration = List.of("duration", "ringDuration", "totalDuration");
        if (
                (StringUtils.hasLength(request.getDetail()) && subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                        ||
                        (StringUtils.hasLength(request.getDetail()) && request.getDetail().equals("months") && monthDiff <= 0)
        )
            request.setDetail(null);

        // These run after the user and date pivot columns are inserted and before translation, so
        // they act on the final column list.
        avtivateValueFilterDetailsOrg(request, reportMetaDataEntity);
        callListUtil.setHeaderGroup(reportMetaDataEntity);
        callListUtil.setReportColumnWidth(reportMetaDataEntity, CALL_DETAILS_ORG_COLUMN_WIDTHS);
        callListUtil.setColumnFilterTriggers(reportMetaDataEntity);
        callListUtil.setReportColumnFormat(reportMetaDataEntity, request);
        callListUtil.setReportColumnAlign(reportMetaDataEntity, CALL_LIST_REPORTS_COLUMN_ALIGN);

        /* Translate if necessary */
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            // Tooltip and text are looked up as bundle keys; a missing key keeps the value and
            // logs a warning. When the tooltip is found but the text is not, the tooltip is
            // already translated when the warning is logged.
            try {
                attribute.setTooltip(bundle.getString(attribute.getTooltip()));
                attribute.setText(bundle.getString(attribute.getText()));
            }
            catch (MissingResourceException ignore) {
                getLogger().warn(String.format("Either %s or %s resource missing.", attribute.getText(), attribute.getTooltip()));
            }
        });

        /* Format duration columns */
        callListUtil.formatDuration(request, bundle, reportMetaDataEntity, true);

        /* Enable action popup menu to the organization field. */
        final Attribute orgAttr = reportMetaDataEntity.getAttributes().stream().filter(attr -> {
            return attr.getValue().strip().equals("organization");
        }).findAny().orElseGet(Attribute::new);
        // The organization column gets a filter action with scope redirect; when it is missing the
        // action lands on a detached Attribute.
        orgAttr.setAction(ActionAttr.builder().type("filter").scopeRedirect(true).build());

        // callCount is hidden, made unpivotable and loses its value filter for internal calls, the
        // hide flag, or a duration detail; for vcr logins its text becomes "-".
        reportMetaDataEntity.getAttributes().forEach(attribute -> {
            //Transmute callCount field
            if (attribute.getValue().equals("callCount") && (request.isShowInternalCalls() || isCallCountHide || (StringUtils.hasLength(request.getDetail()) && subDetailsDuration.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))))) {
                attribute.setVisible(3);
                attribute.setPivotable(0);
                attribute.setValueFilter(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }

            // Transmute cost and cost/avg fields
            if ((!Objects.equals(request.getDirection(), 1) || request.isShowInternalCalls()) && (attribute.getValue().equals("cost") || attribute.getValue().equals("avgCost"))) {
                // cost and avgCost are hidden the same way unless the direction is 1 and internal
                // calls are off, matching the cost zeroing in getCompanyCalls.
                attribute.setVisible(3);
                attribute.setPivotable(0);
                attribute.setValueFilter(0);
                attribute.setText(ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : attribute.getText());
            }

            // Any of these request filters being set hides callCount as well.
            if ((Objects.nonNull(request.getLoggedIn()) ||
                    Objects.nonNull(request.getUserType()) ||
                    Objects.nonNull(request.getDefaultBossIds()) ||
                    Objects.nonNull(request.getDefaultBossIds()) ||
                    Objects.nonNull(request.getExtensions()) ||
                    Objects.nonNull(request.getCallDuration()) ||
                    Objects.nonNull(request.getResponseTime()) ||
                    Objects.nonNull(request.getDurationUse())) &&
                    attribute.getValue().equals("callCount")) {
                attribute.setVisible(3);
            }
        });

        // Custom column filters are transmuted on every request, before and regardless of custom
        // column definitions.
        final CallListUtil.CustomColumnBuilder customColumnBuilder = new CallListUtil.CustomColumnBuilder(request, getClass());
        customColumnBuilder.transmuteCustomColumnFilters();
        if (request.isHasCustomColumnDefinitions()) {
            List<Attribute> attributes = new ArrayList<>();
            final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
            // Up to five custom columns are appended at the end as optional1 to optional5. A
            // column built on callCount copies callCount's visibility, read after the hiding
            // above, so it is hidden whenever callCount is; others get 4.
            for (int j = 0; j < Math.min(customColumnDefinitions.size(), 5); j++) {
                Attribute attribute = new Attribute();
                attribute.setVisible(
                        customColumnDefinitions.get(j).getBaseColumns().contains("callCount") ?
                                reportMetaDataEntity.getAttributes().stream()
                                        .filter(attr -> attr.getValue().strip().equals("callCount"))
                                        .findAny().orElseGet(Attribute::new).getVisible() :
                                4
                );
                attribute.setTooltip(customColumnDefinitions.get(j).getColumnTooltip());
                attribute.setText(customColumnDefinitions.get(j).getColumnName());
                attribute.setSortable(true);
                attribute.setValue("optional" + (j + 1));
                // Width comes from the definition, and these names are not translated since the
                // translation loop has already run.
                attribute.setWidth(customColumnDefinitions.get(j).getCustomColumnWidth());
                attribute.setValueFilter(1);
                attribute.setExcludeVisibility(true);
                attributes.add(attribute);
            }
            reportMetaDataEntity.getAttributes().addAll(attributes);
        }
    }

    /**
     * Builds the label for DIGER rows: duration, ringDuration and totalDuration details give the
     * plain translated "Other"; other details append how many values it groups. With distinctCount
     * 10 and row 5 that is 10 - 4, giving "Other (6)"; without a row value 4 is subtracted.
     */
    private String getOtherRowString(final CallListReportNuxtRequest request, final DetailedCompanyCallNuxtEntity d, ResourceBundle bundle) {
        final List<String> subDetailsByNumberRanges = List.of("duration", "ringDuration", "totalDuration");
        if (subDetailsByNumberRanges.stream().anyMatch(subDetail -> subDetail.equals(request.getDetail())))
            return bundle.getString("Other");

        return bundle.getString("Other") + " (" + (d.getDistinctCount() - ((Objects.nonNull(request.getRow())) ? request.getRow()-1 : 4)) + ")";
    }
    /**
     * Pads number-range breakdowns so every company has one row per breakdown, in breakdown order
     * and titled by it, with zero rows inserted where the company has no data. The first row is
     * read without a check, so the list must not be empty, which the caller ensures. Companies
     * keep the order in which they first appear.
     */
    private List<DetailedCompanyCallNuxtEntity> prepareCallsAfterRangeBasedBreakdownFilter (CallListReportNuxtRequest request, List<DetailedCompanyCallNuxtEntity> e) {
        List<Breakdown> breakdownList = request.getBreakdownList();
        List<DetailedCompanyCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        /* Group calls by their organizationIds */
        Map<Long, List<DetailedCompanyCallNuxtEntity>> groupedCallsByCompany = e.stream().collect(Collectors.groupingBy(DetailedCompanyCallNuxtEntity::getOrganizationId));

        // Get the order of the calls
        List<Long> idOrder = new ArrayList<>(List.of(e.stream().findFirst().get().getOrganizationId()));
        // Company ids in first-appearance order; the first id is seeded, and the loop skips it as
        // already present.
        e.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        /* Order grouped calls by their corresponding index in idOrder */
        Map<Long, List<DetailedCompanyCallNuxtEntity>> sortRetainedGroupedCallsByCompany = new LinkedHashMap<>();
        // A LinkedHashMap keeps that order when the groups are concatenated.
        idOrder.forEach(id ->
                sortRetainedGroupedCallsByCompany.put(id, groupedCallsByCompany.get(id))
        );


        sortRetainedGroupedCallsByCompany.forEach((key, companyCalls) -> {
            // Any row of the company supplies the dense rank, so zero rows are grouped with that
            // company when the details are built.
            final DetailedCompanyCallNuxtEntity anyCall = companyCalls.stream().findAny().get();
            // The Other row is recognised by a detail equal to the breakdown count, e.g. "4" with
            // four ranges, and raises the distinct count by one.
            final boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(breakdownList.size())));
            // Position i must hold the row whose detail equals breakdown i's index; otherwise a
            // zero row is inserted there and later rows shift. With indexes 0, 1, 2 and company
            // details "0" and "2": position 0 matches and is titled, position 1 gets a zero row,
            // and "2", now at position 2, matches.
            for (int i = 0; i < breakdownList.size(); i++) {
                DetailedCompanyCallNuxtEntity emptyCall = DetailedCompanyCallNuxtEntity.builder()
                        .detail(breakdownList.get(i).getTitle())
                        .callCountDetail(0L)
                        .legCountDetail(0L)
                        .answeredCountDetail(0)
                        .answeredCallRatioDetail(0f)
                        .avgAnswerCallDetail(0d)
                        .missedCountDetail(0)
                        .missedCallRatioDetail(0f)
                        .unansweredCallCountDetail(0)
                        .unansweredCallRatioDetail(0f)
                        .averageUnansweredTimeDetail(0d)
                        .shortDurationCountDetail(0)
                        .shortDurationDetail(0f)
                        .busyCountDetail(0)
                        .busyRatioDetail(0f)
                        .faultCountDetail(0)
                        .faultRatioDetail(0f)
                        .durationDetail(0L)
                        .averageDuration(0d)
                        .userIdCount(0)
                        .avgDurationPersonnelDetail(0L)
                        .costDetail(0d)
                        .averageCost(0d)
                        .distinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0))
                        .denseRank(anyCall.getDenseRank())
                        .build();
                // Zero rows also get empty custom column values so their cells can be built like
                // real rows.
                if (request.isHasCustomColumnDefinitions()) {
                    final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
                    int numOptionalColumns = Math.min(customColumnDefinitions.size(), 5);
                    for (int j = 1; j <= numOptionalColumns; j++) {
                        CallListUtil.CustomColumnBuilder.setEmptyOptionalDetail(request,emptyCall,j);
                    }
                }
                try {
                    if (!breakdownList.get(i).getIndex().toString().equals(companyCalls.get(i).getDetail()))
                        companyCalls.add(i, emptyCall);
                    else {
                        companyCalls.get(i).setDetail(breakdownList.get(i).getTitle());
                        companyCalls.get(i).setDistinctCount(breakdownList.size() + (isOtherRowPresent ? 1 : 0));
                    }
                }
                catch (IndexOutOfBoundsException ignore) {
                    // Running past the end of the company's rows appends a zero row for each
                    // remaining breakdown.
                    companyCalls.add(i, emptyCall);
                }
            }
            // The padded group is added in company order.
            filledWithEmptyDetailCalls.addAll(companyCalls);
        });

        return filledWithEmptyDetailCalls;
    }

    /**
     * Pads date-range breakdowns so each company has one row per breakdown title, ordered by
     * breakdown position, with zero rows for missing titles. For the days detail the breakdown is
     * built here from weekday names; other date details use the request's breakdown list.
     */
    private List<DetailedCompanyCallNuxtEntity> prepareCallsAfterRangeBasedDateBreakdownFilter(CallListReportNuxtRequest request, List<DetailedCompanyCallNuxtEntity> e) {
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate, formatterDate);
        LocalDate ended = LocalDate.parse(endDate, formatterDate);
        // Calculate the difference between the start and end dates in days
        long dayDiff = ChronoUnit.DAYS.between(started, ended) + 1;
        // Weekday names in Monday-first order; their position plus 1 is the breakdown index, and
        // request days 1 to 7 map into the same order.
        final String[] daysOfWeek = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        List<Breakdown> breakdownList;

        if (request.getDetail().equals("days")) {
            breakdownList = new ArrayList<>();
            List<String> relevantDays = new ArrayList<>();

            // Determine relevant days based on the date range
            if (dayDiff < 7) {
                // Ranges under seven days list only the weekdays they cover, in date order;
                // dayDiff counts both ends, so Friday to Sunday is 3 and gives Friday, Saturday,
                // Sunday. Longer ranges list all seven from Monday.
                LocalDate current = started;
                while (!current.isAfter(ended)) {
                    relevantDays.add(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                    current = current.plusDays(1);
                }
            } else {
                relevantDays = Arrays.asList(daysOfWeek);
            }

            // Populate breakdownList based on relevant days
            for (String day : relevantDays) {
                // The title is the English weekday name, which is what the row details are
                // compared against, and the index is its Monday-based position, e.g. Wednesday is
                // 3.
                Breakdown breakdown = new Breakdown("1", "0", (day),  Arrays.asList(daysOfWeek).indexOf(day) + 1);
                breakdownList.add(breakdown);
            }

            // Without a custom date column, a days selection filters both the rows and the
            // breakdown to those weekdays; a number outside 1 to 7 falls outside daysOfWeek and
            // throws.
            if (Objects.nonNull(request.getDays()) && Objects.isNull(request.getCustomDateColumn())) {
                Set<String> specifiedDays = request.getDays().stream()
                        .map(day -> daysOfWeek[day - 1])
                        .collect(Collectors.toSet());

                e = e.stream()
                        .filter(call -> specifiedDays.contains(call.getDetail()))
                        .collect(Collectors.toList());
                breakdownList = breakdownList.stream()
                        .filter(breakdown -> specifiedDays.contains(breakdown.getTitle()))
                        .collect(Collectors.toList());
            }
        } else {
            // Non-days date details use the breakdown list from the request unchanged.
            breakdownList = request.getBreakdownList();
        }

        List<DetailedCompanyCallNuxtEntity> filledWithEmptyDetailCalls = new ArrayList<>();

        // Group calls by companyIds
        Map<Long, List<DetailedCompanyCallNuxtEntity>> groupedCallsByCompany = e.stream().collect(Collectors.groupingBy(DetailedCompanyCallNuxtEntity::getOrganizationId));

        // Get the unique order of company IDs
        List<Long> idOrder = new ArrayList<>();
        // Company ids in the order they first appear after any weekday filtering.
        e.forEach(call -> {
            if (!idOrder.contains(call.getOrganizationId())) {
                idOrder.add(call.getOrganizationId());
            }
        });

        // Retain the order of companies
        Map<Long, List<DetailedCompanyCallNuxtEntity>> sortRetainedGroupedCallsBySite = new LinkedHashMap<>();

        // Effectively final copy for use in the lambdas below
        List<Breakdown> finalBreakdownList = breakdownList;

        // Each company's rows are sorted by the position of their detail in the breakdown;
        // unmatched details sort last. With breakdown Monday, Tuesday, Wednesday and rows
        // Wednesday, Monday, the result is Monday, Wednesday.
        idOrder.forEach(id -> {
            List<DetailedCompanyCallNuxtEntity> sortedCompanyCalls = groupedCallsByCompany.get(id).stream()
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
            // A grouped company has at least one row, but an empty group would be skipped.
            DetailedCompanyCallNuxtEntity anyCall = companyCalls.stream().findAny().orElse(null);
            if (anyCall == null) {
                return; // Skip if no call information found
            }

            // Same Other row rule as the number-range padding: a detail equal to the breakdown
            // count.
            final boolean isOtherRowPresent = companyCalls.stream()
                    .anyMatch(call -> Objects.equals(call.getDetail(), String.valueOf(finalBreakdownList.size())));

            // Matching rows only get the distinct count; a missing title gets a zero row inserted
            // at its breakdown position. Because the rows are sorted, Monday, Wednesday becomes
            // Monday, Tuesday, Wednesday after inserting at position 1.
            for (int i = 0; i < finalBreakdownList.size(); i++) {
                Breakdown breakdown = finalBreakdownList.get(i);
                boolean matchFound = false;

                for (DetailedCompanyCallNuxtEntity call : companyCalls) {
                    if (breakdown.getTitle().equals(call.getDetail())) {
                        call.setDistinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0));
                        matchFound = true;
                        break;
                    }
                }

                if (!matchFound) {
                    DetailedCompanyCallNuxtEntity emptyCall = DetailedCompanyCallNuxtEntity.builder()
                            .detail(finalBreakdownList.get(i).getTitle())
                            .callCountDetail(0L)
                            .legCountDetail(0L)
                            .answeredCountDetail(0)
                            .answeredCallRatioDetail(0f)
                            .avgAnswerCallDetail(0d)
                            .missedCountDetail(0)
                            .missedCallRatioDetail(0f)
                            .unansweredCallCountDetail(0)
                            .unansweredCallRatioDetail(0f)
                            .averageUnansweredTimeDetail(0d)
                            .shortDurationCountDetail(0)
                            .shortDurationDetail(0f)
                            .busyCountDetail(0)
                            .busyRatioDetail(0f)
                            .faultCountDetail(0)
                            .faultRatioDetail(0f)
                            .durationDetail(0L)
                            .averageDuration(0d)
                            .userIdCount(0)
                            .avgDurationPersonnelDetail(0L)
                            .costDetail(0d)
                            .averageCost(0d)
                            .distinctCount(finalBreakdownList.size() + (isOtherRowPresent ? 1 : 0))
                            .denseRank(anyCall.getDenseRank())
                            .build();

                    // Zero rows get empty custom column values as in the number-range padding.
                    if (request.isHasCustomColumnDefinitions()) {
                        final List<CustomColumnDefinition> customColumnDefinitions = request.getCustomColumnDefinitions();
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
     * Builds the label for a month row: the translated month name, with a day span when the report
     * starts or ends partway through that month, and with the row's year when the range crosses
     * years.
     */
    private String generateMonthlyDetail(
            final CallListReportNuxtRequest request,
            final DetailedCompanyCallNuxtEntity detailedCompanyCallEntityNuxt,
            ResourceBundle bundle
    ) {
        String detail = null;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String startDate = Objects.isNull(request.getDateStart()) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart();
        String endDate = Objects.isNull(request.getDateEnd()) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd();
        LocalDate started = LocalDate.parse(startDate,formatterDate);
        LocalDate ended = LocalDate.parse(endDate,formatterDate);

        // Computed as in setAppLevelAdjustments, which clears the months detail when it is 0 or
        // less, so through getCompanyCalls this method runs with a positive distance and returns a
        // label rather than null.
        final int monthDiff = (started.getYear() == ended.getYear()) ? ended.getMonthValue() - started.getMonthValue() : (ended.getMonthValue() + 12) -  started.getMonthValue();
        final int yearDiff = ended.getYear() - started.getYear();
        // The detail holds the month number counted from 1, so "3" gives index 2, used for both
        // the month name list and YearMonth.
        final int callMonthIndex = Integer.parseInt(detailedCompanyCallEntityNuxt.getDetail()) - 1;
        final String monthName = bundle.getString(Months.MONTHS.get(callMonthIndex));
        YearMonth callMonthYear = YearMonth.of(detailedCompanyCallEntityNuxt.getYear(), callMonthIndex + 1);
        // The last day comes from the row's own year and month, so February in a leap year ends on
        // 29.
        int lastDayOfMonth = callMonthYear.lengthOfMonth();

        if (yearDiff == 0 && monthDiff > 0) {
            // A start after day 1 makes the first month read from the start day to month end, e.g.
            // starting on day 15 of a 30-day month gives "15-30" and the name; an end before the
            // last day makes the last month read "1-" and the end day. Other months show just the
            // name.
            if (started.getMonthValue() - 1 == callMonthIndex && started.getDayOfMonth() != 1)
                detail = started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName;
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getDayOfMonth() != lastDayOfMonth)
                detail = "1" + "-" + ended.getDayOfMonth() + " " + monthName;
            else
                detail = monthName;
        }
        else if (yearDiff > 0){
            // Across years the same partial-month rules apply only when the row's year is the
            // start or end year, and every label ends with " , " and the row's year.
            if (started.getMonthValue() - 1== callMonthIndex && started.getYear() == detailedCompanyCallEntityNuxt.getYear() && started.getDayOfMonth() != 1)
                detail= started.getDayOfMonth() + "-" + lastDayOfMonth + " " + monthName + " , " + detailedCompanyCallEntityNuxt.getYear();
            else if (ended.getMonthValue() - 1 == callMonthIndex && ended.getYear() == detailedCompanyCallEntityNuxt.getYear() && ended.getDayOfMonth() != lastDayOfMonth)
                detail="1" + "-" + ended.getDayOfMonth() + " " + monthName + " , " + detailedCompanyCallEntityNuxt.getYear();
            else
                detail=monthName + " , " + detailedCompanyCallEntityNuxt.getYear();
        }
        return detail;
    }
}
