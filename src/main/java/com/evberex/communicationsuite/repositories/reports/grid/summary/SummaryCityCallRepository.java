/*
 * Builds SQL Server report queries that total call legs, calls, duration and cost per city, and
 * maps the rows into SummaryCityCallEntity objects. There are two report shapes: a paged city list
 * with grand totals, and a per-city breakdown by a chosen detail whose cities are ranked with
 * DENSE_RANK and paged by that rank. Each public method asks its private delegator for the SQL
 * text, runs it through JdbcTemplate, and converts every row with the same custom-column and
 * formatting helpers. The delegators join the shared StringBuilder fragment fields with
 * request-driven pieces: where clauses, custom column formulas, the @limit value and ORDER BY text
 * from the sort helpers. The :hidecallcount placeholder is replaced only after the whole text is
 * assembled.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCityCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCityCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * {@code @Description:} This JDBC based repository class do query models which
 * are not related directly with entities.
 * <p>
 * {@code @IsRepository:} This is repository class.
 */
@Repository
public class SummaryCityCallRepository implements ISummaryCityCallRepository, LoggerSupport {


    /**
     * Define:
     * <p>
     * jdbcTemplate to map data.
     * <p>
     * call list report utility class.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies dayDiff, the number of days between the start and end dates that the month and
     * quarter breakdowns pass to DateReportUtility.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Removes date conditions from where clauses and produces the date-add expressions that the
     * Dim_Date based month and quarter queries need.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Read only when the request's date type is 8, to fetch the ArchiveDate property that replaces
     * the report start date.
     */
    private IPropertiesRepository propertiesRepository;


    /**
     * Values matched against request.getDirection() in both delegators; any other value resets the
     * query builder in the switch's default branch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Fragments from here down are shared by every call and are only read by the shown code,
     * either appended into a fresh builder or copied through toString, so editing one changes
     * every query that uses it.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Outermost select of the city list query; the OVER() windows have no partition, so RCOUNT and
     * the grand totals cover every row left after the value filter, not only the page that
     * OFFSET/FETCH returns.
     */
    private final StringBuilder grandTotal = new StringBuilder(" SELECT *, COUNT(*) OVER() AS RCOUNT,  SUM(CALLCOUNT) OVER() AS GRANDTOTALCALLCOUNT, SUM(LEGCOUNT) OVER() AS GRANDTOTALLEGCOUNT,  SUM(DURATION) OVER() AS GRANDTOTALDURATION, SUM(COST) OVER() AS GRANDTOTALCOST FROM ( ");
    /**
     * Folds the per-direction rows into one row per city name; the codes use MAX because grouping
     * is by name only. For example, 3 outgoing legs (2 calls) and 1 incoming leg (1 call) give
     * CALLCOUNT 3 and LEGCOUNT 4.
     */
    private final StringBuilder queryStart = new StringBuilder(" SELECT cit.CITYNAME AS CITYNAME,  SUM(cit.CALLCOUNT) AS CALLCOUNT, SUM(cit.DURATION) AS DURATION,  SUM(cit.COST) AS COST, SUM(cit.LEGCOUNT) AS LEGCOUNT,  MAX(cit.CITYCODE) AS CITYCODE, MAX(cit.COUNTRYCODE) AS COUNTRYCODE FROM ( ");
    /**
     * LEFT JOIN keeps legs with no matching city row, and ISNULL turns their name into an empty
     * string; CALLCOUNT counts only legs whose LEGORDER is 1, so a three-leg call adds 3 to
     * LEGCOUNT but 1 to CALLCOUNT.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" SELECT ISNULL(ci.CITYNAME, '') AS CITYNAME,  SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) AS CALLCOUNT,  SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, COUNT(*) AS LEGCOUNT,  ci.CITYCODE AS CITYCODE, ci.COUNTRYCODE AS COUNTRYCODE  FROM Outgoingcalls oc  LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE ");
    private final StringBuilder incomingBaseQuery = new StringBuilder(" SELECT ISNULL(ci.CITYNAME, '') AS CITYNAME,  SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) AS CALLCOUNT,  SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, COUNT(*) AS LEGCOUNT,  ci.CITYCODE AS CITYCODE, ci.COUNTRYCODE AS COUNTRYCODE  FROM Incomingcalls ic  LEFT JOIN city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE ");
    /**
     * Closes the union subquery as alias cit and groups it by city name, pairing with queryStart.
     */
    private final StringBuilder baseQueryEnd = new StringBuilder(" ) cit GROUP BY cit.CITYNAME ");
    /**
     * Closes the grand-total subquery as alias D so the value filter, ORDER BY and paging can
     * follow it.
     */
    private final StringBuilder baseQueryEnd2 = new StringBuilder(" ) D ");
    /**
     * Keeps only cities whose country is the site country of the viewer's default site; it is left
     * open, so callers append the user id and the two closing parentheses. Rows with no matching
     * city have a NULL country and are dropped by this IN test.
     */
    private final StringBuilder intercityAndInnerCityFilter = new StringBuilder(" AND ci.COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Outermost select of the detail query: RCOUNT is the highest dense rank, which is the number
     * of ranked cities, and the grand totals add up the detail columns of all rows before the
     * DENSERANK page filter is applied.
     */
    private final StringBuilder startCountQuery = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) OVER ()       RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()  GRANDTOTALLEGCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, SUM(DURATIONDETAIL) OVER ()  GRANDTOTALDURATION, SUM(COSTDETAIL) OVER ()      GRANDTOTALCOST ");
    private final StringBuilder startQuery = new StringBuilder(" FROM (SELECT CITYNAME,CITYCODE,COUNTRYCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Same projection without the merge; used for the days, hours, months and quarters breakdowns,
     * where every detail row is kept.
     */
    private final StringBuilder startQueryWithoutDiger = new StringBuilder(" FROM (SELECT CITYNAME,CITYCODE,COUNTRYCODE,  DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Opens the DENSE_RANK window; sortDenseRank supplies its ORDER BY and year or midQuery closes
     * it.
     */
    private final StringBuilder denseRank = new StringBuilder(", DENSE_RANK() OVER (");
    private final StringBuilder year = new StringBuilder(" ) DENSERANK,YEAR FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY CITYCODE)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY CITYCODE ORDER BY CITYCODE) AS ROWNO ");
    /**
     * DISTINCT with window sums: sums over city, detail and year become the *DETAIL columns, while
     * sums over the city alone repeat the city totals on each of its rows, so one row remains per
     * city, detail and year.
     */
    private final StringBuilder midSumYear = new StringBuilder(" FROM (SELECT DISTINCT CITYCODE,CITYNAME,COUNTRYCODE, DETAIL,YEAR, SUM(LEGCOUNT) OVER (PARTITION BY CITYCODE, DETAIL,YEAR)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY CITYCODE, DETAIL,YEAR) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY CITYCODE, DETAIL,YEAR)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY CITYCODE, DETAIL,YEAR)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY CITYCODE)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY CITYCODE)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY CITYCODE)          DURATION, SUM(COST) OVER (PARTITION BY CITYCODE)              COST FROM (  ");
    /**
     * Put before the month base fragments so each row carries the calendar year of its Dim_Date
     * period.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");
    /**
     * Closes the dense rank and numbers each city's rows through ROW_NUMBER partitioned by
     * CITYCODE, feeding RROWNO and DISTINCTCOUNT.
     */
    private final StringBuilder midQuery = new StringBuilder(" ) DENSERANK FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY CITYCODE)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY CITYCODE ORDER BY CITYCODE) AS ROWNO ");
    /**
     * Same as midSumYear without the year partition.
     */
    private final StringBuilder midSum = new StringBuilder(" FROM (SELECT DISTINCT CITYCODE,CITYNAME,COUNTRYCODE, DETAIL, SUM(LEGCOUNT) OVER (PARTITION BY CITYCODE, DETAIL)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY CITYCODE, DETAIL) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY CITYCODE, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY CITYCODE, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY CITYCODE)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY CITYCODE)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY CITYCODE)          DURATION, SUM(COST) OVER (PARTITION BY CITYCODE)              COST FROM (  ");
    /**
     * The :detail token is replaced with the column expression from
     * CityCallReportsUtility.getRowDetailColumnName before use; the fragment ends after the city
     * join, and the detail table join and where clause follow it.
     */
    private final StringBuilder incomingBaseDetail = new StringBuilder(" ISNULL(ci.CITYNAME, '')  AS CITYNAME,  :detail AS DETAIL, COUNT(*) AS     LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,SUM(DURATION)     AS DURATION, SUM(COST)         AS COST, ci.CITYCODE AS CITYCODE, ci.COUNTRYCODE AS COUNTRYCODE FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE ");
    private final StringBuilder outgoingBaseDetail = new StringBuilder(" ISNULL(ci.CITYNAME, '')  AS CITYNAME,  :detail AS DETAIL, COUNT(*) AS      LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, SUM(DURATION)     AS DURATION, SUM(COST)         AS COST, ci.CITYCODE AS CITYCODE, ci.COUNTRYCODE AS COUNTRYCODE FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE ");
    /**
     * Starts from Dim_Date crossed with every City row, then inner joins the distinct country,
     * area and direction sets that occur in matching calls, so only cities that have calls appear.
     * The calls themselves are LEFT JOINed per period later, which is why COUNT(ic.ID) and the
     * ISNULL sums give 0 for a period with no calls instead of dropping it. The fragment stops
     * after WHERE, and the caller completes that condition.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" ISNULL(ci.CITYNAME, '')  AS CITYNAME,  :detail AS DETAIL, COUNT(ic.ID)            AS LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,ISNULL(SUM(DURATION) ,0)     AS DURATION, ISNULL(SUM(COST) ,0)        AS COST, ci.CITYCODE AS CITYCODE, ci.COUNTRYCODE AS COUNTRYCODE FROM Dim_Date d JOIN City ci ON 1=1 JOIN (SELECT DISTINCT COUNTRYCODE,AREACODE,CALLDIRTYPE FROM Incomingcalls ic1 WHERE ");
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" ISNULL(ci.CITYNAME, '')  AS CITYNAME,  :detail AS DETAIL, COUNT(oc.ID)            AS LEGCOUNT, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) END AS CALLCOUNT, ISNULL(SUM(DURATION) ,0)     AS DURATION, ISNULL(SUM(COST) ,0)        AS COST, ci.CITYCODE AS CITYCODE, ci.COUNTRYCODE AS COUNTRYCODE FROM Dim_Date d JOIN City ci ON 1=1 JOIN (SELECT DISTINCT COUNTRYCODE,AREACODE,CALLDIRTYPE FROM Outgoingcalls oc1 WHERE ");
    /**
     * Callers append the detail's own grouping columns from getRowDetailGroupByClause after these
     * keys.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY CITYNAME,DURATION,COST,CITYCODE, ci.COUNTRYCODE");
    private final StringBuilder closeBase = new StringBuilder(" ) A ");
    /**
     * Closes the extra SELECT * level opened by from, select and all when custom columns exist; it
     * must be used only together with that opening, or the parentheses no longer balance.
     */
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) AB ");
    /**
     * Closes the midSum, ROW_NUMBER and RROWNO levels; the value filter and the GROUP BY of the
     * rank level come right after it.
     */
    private final StringBuilder closeBaseMid = new StringBuilder(" ) B) C) D ");
    /**
     * Repeats the CASE from startQuery exactly, so that all rows mapped to 'DIGER' fall into one
     * group; a change to one of the two must be made to the other.
     */
    private final StringBuilder closeQuery = new StringBuilder(" GROUP BY CITYNAME, CITYCODE,COUNTRYCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder closeQueryWithoutDiger = new StringBuilder(" GROUP BY CITYNAME, CITYCODE,COUNTRYCODE,  DETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Used for months and quarters; YEAR must be grouped because the year fragment selects it at
     * this level.
     */
    private final StringBuilder closeQueryYear = new StringBuilder(" GROUP BY CITYNAME, CITYCODE,COUNTRYCODE,  DETAIL,YEAR, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Closes the startQuery and startCountQuery levels so the DENSERANK page filter can be applied
     * to the outermost select.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) E) F ");
    /**
     * Left open after the lower-bound test; the caller appends the date-add expression that is the
     * exclusive upper bound of each Dim_Date period.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");


    /**
     * create Calls list by city
     * @param request request {@link CallListReportNuxtRequest} // request object.
     * @return List of {@link SummaryCityCallEntity} data.
     */
    @Override
    public List<SummaryCityCallEntity> getCallCityList(CallListReportNuxtRequest request) {

        // query delegator
        StringBuilder query = queryDelegator(request);
        // Runs the assembled list query and converts each row; every row carries the same grand
        // totals and RCOUNT because they come from the unpartitioned windows.
        return jdbcTemplate.query(
                query.toString(), (resultSet, rowNum) -> {
                    // Types and values are matched by position, city with CITYCODE and country
                    // with COUNTRYCODE, to build the clickable location filter.
                    List<String> filterTypes = List.of("city", "country");
                    List<Integer> filterValues = List.of(resultSet.getInt("CITYCODE"),
                            resultSet.getInt("COUNTRYCODE")
                    );

                    String cityName = resultSet.getObject("CITYNAME") == null ? null : resultSet.getString("CITYNAME");

                    // The entity has five optional slots, so at most five custom columns are
                    // mapped; seven definitions still give 5, and with none every optional field
                    // stays null.
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
                    ReportModel tmp = new ReportModel();
                    // Fills the per-row ReportModel's value and grand-total collector arrays from
                    // the result set; a new ReportModel per row keeps values from leaking between
                    // rows.
                    CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

                    // COST is formatted from its string form and DURATION is converted through the
                    // request's duration type; the city is plain text when the call directions
                    // include 3, and otherwise an ActionableData carrying the location filter
                    // values.
                    return SummaryCityCallEntity.builder()
                            .cost(Formatter.formatFloatingPoint(resultSet.getString("COST"), request.getDigitsAfterFloatPoint()))
                            .callCount(resultSet.getInt("CALLCOUNT"))
                            .legCount(resultSet.getInt("LEGCOUNT"))
                            .duration(DateTimeUtility.setDurationOfReports((long) resultSet.getInt("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                            .city(!Objects.isNull(request.getCallDirections()) && request.getCallDirections().contains(3) ? cityName : ActionableData.builder().text(cityName).values(
                                    ReportUtility.buildActionableDataValue("location", filterTypes, filterValues)).build()
                            )
                            .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT"))
                            .grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT"))
                            .grandTotalCost(resultSet.getString("GRANDTOTALCOST"))
                            .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .rCount(resultSet.getLong("RCOUNT"))
                            .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                            .build();
                }
        );
    }


    /**
     * create Call details by city
     * @param request request {@link CallListReportNuxtRequest} // request object.
     * @return List of {@link SummaryCityCallEntity} data.
     */
    @Override
    public List<SummaryCityCallEntity> getCallCityDetail(CallListReportNuxtRequest request) {

        // Only the months and quarters breakdowns select a YEAR column, so YEAR is read only when
        // one of these flags is set.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");

        // query delegator
        StringBuilder query = reportDetailQueryDelegator(request);
        // Runs the detail query; each row is one detail value of one city and repeats that city's
        // totals, rank and grand totals.
        return jdbcTemplate.query(
                query.toString(), (resultSet, rowNum) -> {
                    List<String> filterTypes = List.of("city", "country");
                    List<Integer> filterValues = List.of(resultSet.getInt("CITYCODE"),
                            resultSet.getInt("COUNTRYCODE")
                    );

                    String cityName = resultSet.getObject("CITYNAME") == null ? null : resultSet.getString("CITYNAME");

                    // Capped at five for the same reason as in the list mapper; the detail and
                    // grand-total collectors are indexed the same way.
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
                    ReportModel tmp = new ReportModel();
                    CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);

                    // When internal calls are shown every call-count field is forced to 0, while
                    // leg counts are kept; durationL and durationLDetail keep the raw seconds next
                    // to the formatted text, and denseRank with distinctCount lets the caller
                    // group a city's rows.
                    return SummaryCityCallEntity.builder()
                            .city(
                                    ActionableData.builder().text(cityName).values(ReportUtility.buildActionableDataValue("location", filterTypes, filterValues)).build()
                            )
                            .legCount(resultSet.getInt("LEGCOUNT"))
                            .callCount(request.isShowInternalCalls() ? 0 : resultSet.getInt("CALLCOUNT"))
                            .year(isMonthBreakdown || isQuarterBreakdown ? resultSet.getInt("YEAR") : null)
                            .cityCode(resultSet.getInt("CITYCODE"))
                            .duration(DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .durationL(resultSet.getLong("DURATION"))
                            .cost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                            .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                            .detail(resultSet.getString("DETAIL"))
                            .legCountDetail(resultSet.getLong("LEGCOUNTDETAIL"))
                            .callCountDetail(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNTDETAIL"))
                            .durationDetail(DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATIONDETAIL"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .durationLDetail(resultSet.getLong("DURATIONDETAIL"))
                            .costDetail(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COSTDETAIL")), request.getDigitsAfterFloatPoint()))
                            .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                            .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                            .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                            .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                            .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                            .legCountGrandTotal(resultSet.getLong("GRANDTOTALLEGCOUNT"))
                            .callCountGrandTotal(request.isShowInternalCalls() ? 0 : resultSet.getLong("GRANDTOTALCALLCOUNT"))
                            .durationGrandTotal(DateTimeUtility.setDurationOfReports(resultSet.getLong("GRANDTOTALDURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .costGrandTotal(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                            .rCount(resultSet.getLong("RCOUNT"))
                            .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                            .denseRank(resultSet.getInt("DENSERANK"))
                            .build();
                }
        );
    }


    /**
     * query delegator in calls by city lists
     * @param request request {@link CallListReportNuxtRequest} // request object.
     * @return StringBuilder file of sql query.
     */
    private StringBuilder queryDelegator(CallListReportNuxtRequest request) {

        StringBuilder query = new StringBuilder();
        // The where builders are expected to begin with the six characters of "WHERE ", which the
        // replace(0,6,...) calls below swap for a direction-limited prefix.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        // A leading '-' marks descending order; only the field name is kept here, and the helpers
        // read the direction from request.getSort() again.
        String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Number substituted for every :hidecallcount token after assembly.
        int isHide = clauses.getHideCallCount() ? 1 : 0;

        // A direction list containing 3 widens CALLDIRTYPE to 1, 2 and 3; in that case the mapper
        // also renders the city as plain text.
        if(Objects.nonNull(request.getCallDirections()) && request.getCallDirections().contains(3)) {
            clauses.setOutgoing(clauses.getOutgoing().replace(0,6, "WHERE (oc.CALLDIRTYPE IN (1,2,3)) AND "));
            clauses.setIncoming(clauses.getIncoming().replace(0,6, "WHERE (ic.CALLDIRTYPE IN (1,2,3)) AND "));
        } else {
            clauses.setOutgoing(clauses.getOutgoing().replace(0,6, "WHERE (oc.CALLDIRTYPE IN (1,2)) AND "));
            clauses.setIncoming(clauses.getIncoming().replace(0,6, "WHERE (ic.CALLDIRTYPE IN (1,2)) AND "));
        }

        /*
        CUSTOM COLUMNS
         */
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        // Three parallel lists per custom column: the formula with its alias for the per-direction
        // selects, SUM of that alias to fold the directions per city, and the grand-total formula
        // aliased GRANDTOTAL plus the placeholder. For placeholder optional1 these give ", F
        // optional1", ", SUM(optional1) optional1" and ", G GRANDTOTALoptional1".
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());


            }
        }

        // Nesting is grandTotal around queryStart around the per-direction selects, closed by
        // baseQueryEnd and then baseQueryEnd2.
        query.append(grandTotal).append(customGrandTotalColumnNames);
        switch (request.getDirection()) {
            // Both directions are unioned and regrouped per city; this branch adds no site-country
            // filter.
            case ALL ->
            {
                query.append(queryStart).append(customColumnNames);
                query.append(outgoingBaseQuery).append(customColumnFormulasAndNames);
                query.append(clauses.getOutgoing());
                query.append(" GROUP BY ci.CITYNAME, ci.CITYCODE, ci.COUNTRYCODE ");
                query.append(" UNION ALL ");
                query.append(incomingBaseQuery).append(customColumnFormulasAndNames);
                query.append(clauses.getIncoming());
                query.append(" GROUP BY ci.CITYNAME, ci.CITYCODE, ci.COUNTRYCODE ");
                query.append(baseQueryEnd);
            }
            // With no country filter in the request, the outgoing rows are limited to the viewer's
            // default site country.
            case OUTGOING ->
            {
                query.append(queryStart).append(customColumnNames).append(outgoingBaseQuery).append(customColumnFormulasAndNames);
                query.append(clauses.getOutgoing());
                if(request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(" GROUP BY ci.CITYNAME, ci.CITYCODE, ci.COUNTRYCODE ");
                query.append(baseQueryEnd);
            }
            // Mirrors the outgoing branch on Incomingcalls with the incoming where clause.
            case INCOMING ->
            {
                query.append(queryStart).append(customColumnNames).append(incomingBaseQuery).append(customColumnFormulasAndNames);
                query.append(clauses.getIncoming());
                if(request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(" GROUP BY ci.CITYNAME, ci.CITYCODE, ci.COUNTRYCODE ");
                query.append(baseQueryEnd);
            }
            default -> query = new StringBuilder();
        }

        long size = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        boolean existsTop = ( !request.getPage().equals(1)
                && Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop());

        // The value filter works on the aggregated city rows, and ORDER BY must precede
        // OFFSET/FETCH, which SQL Server requires; the offset and fetch sizes come from
        // ReportHelper.
        query.append(baseQueryEnd2)
                .append(CityCallReportsUtility.unitMinMaxValueFilterWhereClause(request))
                .append(" ORDER BY ")
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // Replacing at the end reaches every :hidecallcount token, including any that the filter
        // builders put into the clauses.
        String finalQuery = query.toString().replace(":hidecallcount", String.valueOf(isHide));

        return new StringBuilder(finalQuery);
    }


    /**
     * query delegator in calls by city details
     * @param request request {@link CallListReportNuxtRequest} // request object.
     * @return StringBuilder file of sql query.
     */
    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {

        // request.getSort() must be non-null here, because startsWith is called on it directly.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        // Splitting on a space gives the date in index 0 and the time in index 1; when no explicit
        // start or end is set, the first entry of getDateRanges() is used.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");

        // For date type 8 the start date is replaced by the ArchiveDate property and written back
        // into the request before createWhereClause runs, so the where clauses use the new start;
        // reversing the order would leave the old date in them.
        if(request.getDateType() == 8) {
            start[0] = propertiesRepository.findByKey("ArchiveDate").getValue();
            request.setDateStart(start[0] + " " + start[1]);
        }

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder valueFilters = CityCallReportsUtility.unitMinMaxValueFilterWhereClause(request);
        // Day span between the two dates, which the date-add helper receives for the month and
        // quarter joins.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // The date-free clauses go inside the DISTINCT subquery, where the tables are aliased ic1
        // and oc1; the \b boundary rewrites "ic.AREACODE" to "ic1.AREACODE" but leaves identifiers
        // that merely end in "ic." untouched.
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");

        // Boolean.TRUE.equals treats a null flag as false instead of failing on unboxing.
        int isHide = Boolean.TRUE.equals(clauses.getHideCallCount()) ? 1 : 0;

        StringBuilder query = new StringBuilder();
        /*
        CUSTOM COLUMNS
         */
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customGrandTotalColumnNames.append(", ");
                // Custom total type 1 makes the grand total a window sum of the detail column over
                // all rows, with ISNULL turning an empty result into 0; any other type uses the
                // definition's own grand-total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames
                            .append("ISNULL (SUM(")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append("DETAIL")
                            .append(") OVER () ")
                            .append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // @limit is 20 for the callType and callDir details and the request's row value otherwise,
        // defaulting to 5; for example the hours detail with no row value gives 5.
        query.append(declareLimit).append((!request.getDetail().equals("callType") && !request.getDetail().equals("callDir")  ? Objects.nonNull(request.getRow()) ? request.getRow() : 5 : 20)).append("; ");

        // getWithData() comes before the select; the custom grand totals join the outermost select
        // list, and the 'DIGER' merge is applied to every detail except days, months, quarters and
        // hours.
        query.append(clauses.getWithData()).append(startCountQuery).append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "").append(!request.getDetail().equals("days") && !isMonthBreakdown && !isQuarterBreakdown && !isHoursBreakdown ? startQuery : startQueryWithoutDiger);

        // Custom detail sums and names enter the rank level's select list before its DENSE_RANK
        // opens.
        query.append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(denseRank);

        // Ranks follow the requested sort and end with CITYCODE, so two cities with equal values
        // get different ranks while all detail rows of one city share a rank; paging by rank
        // therefore never splits a city.
        sortDenseRank(request, query, tempSort);


        // Month and quarter queries need the year variant so YEAR travels up to the GROUP BY of
        // closeQueryYear.
        query.append(!isMonthBreakdown && !isQuarterBreakdown ? midQuery : year);


        // Wraps the midSum level in SELECT * plus the custom formulas, so their aliases exist for
        // the sums above; closeCustomColumns closes this wrapper.
        query.append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")

                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "");


        query.append(!isMonthBreakdown && !isQuarterBreakdown ? midSum : midSumYear);


        switch (request.getDirection()) {
            case ALL ->
            {
                // Outgoing half of the union; the replace(0,6,...) changes the clauses builder
                // itself, so its prefix is swapped once before it is appended.
                query.append(select);

                if(!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(
                                    outgoingBaseDetail
                                            .toString()
                                            .replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "OUTGOING"))
                            )
                            .append(

                                    CityCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"));

                    clauses.setOutgoing(clauses.getOutgoing().replace(0,6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                    query.append(clauses.getOutgoing());
                } else {

                    // Month and quarter path: the first date-add output completes the open WHERE
                    // of the distinct subquery, the filters follow with WHERE turned into AND, the
                    // second output is the exclusive period end of the call join, and the call
                    // filters and the third output then extend that join condition.
                    query.append(yearQuery).append

                            (outgoingBaseDetailMonth.toString().replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "OUTGOING")))

                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON occ.COUNTRYCODE = ci.COUNTRYCODE AND occ.AREACODE = ci.CITYCODE ")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE ")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(" AND (occ.CALLDIRTYPE IN (1,2))   ");
                }

                // Same site-country restriction as in the list query, applied when the request
                // names no countries.
                if(request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                // Groups by city and the detail columns, so each row is one city and one detail
                // value.
                query.append(innerGroupBy).append(CityCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
                query.append(union);

                query.append(select);
                // Incoming half, built like the outgoing half but on the ic, ic1 and icd aliases.
                if(!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(
                            incomingBaseDetail.toString().replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "INCOMING"))
                    ).append(CityCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"));

                    clauses.setIncoming(clauses.getIncoming().replace(0,6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                    query.append(clauses.getIncoming());
                } else {
                    query.append(yearQuery).append(incomingBaseDetailMonth.toString().replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON icd.COUNTRYCODE = ci.COUNTRYCODE AND icd.AREACODE = ci.CITYCODE")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(" AND (icd.CALLDIRTYPE IN (1,2))   ");
                }
                if(request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(innerGroupBy).append(CityCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));

            }
            case OUTGOING ->
            {
                // Outgoing-only variant of the ALL branch without the union.
                query.append(select);

                if(!isMonthBreakdown && !isQuarterBreakdown) {

                    query.append(
                                    outgoingBaseDetail
                                            .toString()
                                            .replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "OUTGOING"))
                            )
                            .append(

                                    CityCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "OUTGOING"));

                    clauses.setOutgoing(clauses.getOutgoing().replace(0,6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                    query.append(clauses.getOutgoing());
                } else {

                    query.append(yearQuery).append(outgoingBaseDetailMonth.toString().replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "OUTGOING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON occ.COUNTRYCODE = ci.COUNTRYCODE AND occ.AREACODE = ci.CITYCODE ")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE ")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(" AND (occ.CALLDIRTYPE IN (1,2))   ");
                }
                if(request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(innerGroupBy).append(CityCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
            }
            case INCOMING ->
            {
                // Incoming-only variant of the ALL branch without the union.
                query.append(select);
                if(!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(
                            incomingBaseDetail.toString().replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "INCOMING"))
                    ).append(CityCallReportsUtility.getRowDetailTableJoin(request.getDetail(), "INCOMING"));

                    clauses.setIncoming(clauses.getIncoming().replace(0,6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                    query.append(clauses.getIncoming());
                } else {
                    query.append(yearQuery).append(incomingBaseDetailMonth.toString().replace(":detail", CityCallReportsUtility.getRowDetailColumnName(request, "INCOMING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON icd.COUNTRYCODE = ci.COUNTRYCODE AND icd.AREACODE = ci.CITYCODE")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(" AND (icd.CALLDIRTYPE IN (1,2))   ");
                }
                if(request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter).append(request.getViewerUserId()).append(")) ");
                }
                query.append(innerGroupBy).append(CityCallReportsUtility.getRowDetailGroupByClause(request.getDetail()));
            }
            default -> query = new StringBuilder();
        }

        // Closes the levels from the inside out; days and hours group without the merge, months
        // and quarters group by YEAR, every other detail uses the 'DIGER' grouping, and custom
        // column names are added as grouping keys before the last two levels close.
        query.append(closeBase).append(request.isHasCustomColumnDefinitions() ? closeCustomColumns : "").append(closeBaseMid).append(valueFilters).append(!request.getDetail().equals("days") && !isHoursBreakdown ? !isMonthBreakdown && !isQuarterBreakdown ? closeQuery : closeQueryYear : closeQueryWithoutDiger).append(request.isHasCustomColumnDefinitions() ? customColumnNames : "").append(closeAll);

        // Pages by dense rank: with a size of 10, page 3 covers ranks 21 to 30, and when top is
        // set and perPage times page exceeds it, top becomes the upper bound, so top 25 with
        // perPage 10 ends page 3 at rank 25.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        boolean existTop = ( Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop());
        query.
                append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage() - 1) * count + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : count * request.getPage());

        // Adds the outer ORDER BY; it has to follow the DENSERANK filter.
        sortDetails(request, query, tempSort);

        // Month breakdowns end the ORDER BY with YEAR, after what sortDetails appended.
        if(CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
            query
                    .append(", YEAR ");
        }

        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        // Logs the full SQL only when debug logging is on.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("QUERY:: " + query);
        }

        return query;
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK OVER(); the built-in fields and matching custom
     * placeholders use the sort direction with CITYCODE as a tiebreak, while anything else falls
     * back to CITYNAME with no direction and no tiebreak.
     */
    private void sortDenseRank(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "city" -> query
                    .append(" ORDER BY CITYNAME ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", CITYCODE ");
            case "callCount" -> query
                    .append(" ORDER BY CALLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", CITYCODE ");
            case "legCount" -> query
                    .append(" ORDER BY LEGCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", CITYCODE ");
            case "duration" -> query
                    .append(" ORDER BY DURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", CITYCODE ");
            case "cost" -> query
                    .append(" ORDER BY COST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", CITYCODE ");
            default -> {
                // A custom sort key counts only when a definition has that placeholder; otherwise
                // CITYNAME is used.
                if(request.isHasCustomColumnDefinitions()){
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query
                                .append(" ORDER BY ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", CITYCODE ");
                    }
                    else if ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional2")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", CITYCODE ");
                    }
                    else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional3")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", CITYCODE ");
                    }
                    else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional4")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", CITYCODE ");
                    }
                    else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional5")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                                .append(", CITYCODE ");
                    }
                    else {
                        query.append(" ORDER BY CITYNAME ");
                    }
                }
                else {
                    query.append(" ORDER BY CITYNAME ");
                }
            }
        }
    }

    /**
     * Builds the outer ORDER BY: the city-level column comes first, then a per-detail key such as
     * the matching *DETAIL column for details outside the number, month, quarter, call type and
     * call direction sets, YEAR and DETAIL for quarters, or DETAIL for call types, and finally
     * CITYCODE.
     */
    private void sortDetails(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "city" -> {
                query
                        .append(" ORDER BY CITYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // These sets decide whether a city's rows are ordered by their detail value in the
                // same direction as the main key.
                if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query
                            .append(", DETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                else if(CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query
                            .append(", YEAR,DETAIL ");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query
                            .append(" ,DETAIL ");
                }
                query.append(", CITYCODE ");
            }
            // Orders by CALLCOUNT and then, for plain details, by CALLCOUNTDETAIL in the same
            // direction.
            case "callCount" -> {
                query
                        .append(" ORDER BY CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query
                            .append(", CALLCOUNTDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query
                            .append(" ,DETAIL ");
                }
                query.append(", CITYCODE ");
            }
            // Orders by LEGCOUNT and then, for plain details, by LEGCOUNTDETAIL in the same
            // direction.
            case "legCount" -> {
                query
                        .append(" ORDER BY LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query
                            .append(", LEGCOUNTDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query
                            .append(" ,DETAIL ");
                }
                query.append(", CITYCODE ");
            }
            // Orders by DURATION and then, for plain details, by DURATIONDETAIL in the same
            // direction.
            case "duration" -> {
                query
                        .append(" ORDER BY DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query
                            .append(", DURATIONDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query
                            .append(" ,DETAIL ");
                }
                query.append(", CITYCODE ");
            }
            // Orders by COST and then, for plain details, by COSTDETAIL in the same direction.
            case "cost" -> {
                query
                        .append(" ORDER BY COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query
                            .append(", COSTDETAIL ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                    query
                            .append(" ,DETAIL ");
                }
                query.append(", CITYCODE ");
            }
            default -> {
                // A custom or unknown sort key is handled here; plain details then sort by
                // COSTDETAIL, and call type and number-range details by DETAIL.
                if(request.isHasCustomColumnDefinitions()){
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query
                                .append(" ORDER BY ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional2")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional3")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional4")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5")) ) {
                        query
                                .append(" ORDER BY ")
                                .append("optional5")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else {
                        query.append(" ORDER BY CITYNAME ");
                    }
                    if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query
                                .append(", COSTDETAIL ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if(CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                    .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                        query
                                .append(" ,DETAIL ");
                    }
                    query.append(query.toString().contains("CITYNAME") ? "" : ", CITYNAME ");
                }
                else {
                    // Without custom columns, rows are ordered by name, then YEAR and DETAIL for
                    // quarters or DETAIL for call types and number ranges; break leaves the switch
                    // once the quarter keys are written.
                    query.append(" ORDER BY CITYNAME ");
                    if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {

                        query.append(", YEAR,DETAIL ");
                        break;
                    }
                    else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))){
                        query
                                .append(" ,DETAIL ");
                    }
                }
            }
        }
    }


    /**
     * ORDER BY key for the list query; a null sort becomes an empty string and falls into the
     * default branch, which orders by CITYNAME with no direction.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(sort, "")) {
            case "city" -> orderKey.append(" CITYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "callCount" -> orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "legCount" -> orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "cost" -> orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "duration" -> orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            default -> {
                // A custom placeholder is used only when a definition declares it; otherwise the
                // key falls back to CITYNAME.
                if(request.isHasCustomColumnDefinitions()){
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey
                                .append(" ")
                                .append("optional1")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey
                                .append(" ")
                                .append("optional2")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey
                                .append(" ")
                                .append("optional3")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey
                                .append(" ")
                                .append("optional4")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey
                                .append(" ")
                                .append("optional5")
                                .append(" ")
                                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }
                    else {
                        orderKey.append(" CITYNAME ");
                    }
                }
                else {
                    orderKey.append(" CITYNAME ");
                }
            }
        }
            return orderKey;
    }


    /**
     * SummaryCityCallRepository constructor
     *
     * @param jdbcTemplate     — jdbcTemplate — the JdbcTemplate to use
     */
    public SummaryCityCallRepository(
            final JdbcTemplate jdbcTemplate,
            final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility,
            final IPropertiesRepository propertiesRepository
    ) {

        // All four collaborators arrive through the constructor, and the query methods depend on
        // each of them.
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.propertiesRepository = propertiesRepository;
    }
}
