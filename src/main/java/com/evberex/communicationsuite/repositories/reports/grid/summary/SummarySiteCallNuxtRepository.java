/*
 * Builds SQL Server report text that totals call legs, calls, duration and cost per site from the
 * Outgoingcalls, Incomingcalls and Internalcalls tables, runs it through JdbcTemplate and maps the
 * rows to report entities. getCallList pages a per-site list, getTotal returns one row of grand
 * totals, and getCallDetail breaks each site down by a chosen detail and pages by site through
 * DENSE_RANK. Each query appends the fixed fragment fields, the where clauses from
 * CallListFilterSelectorNuxt and any custom column formulas. The :hidecallcount token is then
 * replaced as text, and turnQueryIntoArchive is applied last. The fragment fields are shared by
 * every call and are only read.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Lombok's generated constructor takes only the four final fields that have no initializer, which
 * are the JDBC template and the three utilities. The StringBuilder fragment fields are initialized
 * inline, so they are not injected.
 */
@SuppressWarnings("java:S2253")
@Repository
@RequiredArgsConstructor
public class SummarySiteCallNuxtRepository implements ISummarySiteCallNuxtRepository, LoggerSupport {

    /**
     * Direction codes matched against request.getDirection() in all three query builders. Any
     * other value reaches the default branch, which throws away the text built so far.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Runs the finished SQL strings as they are. No bind parameters are passed, so every value,
     * including the hide-call-count flag, has to be inlined into the text before execution.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Its turnQueryIntoArchive is the last transformation applied to every query this class
     * returns, after all token replacement.
     */
    private final ReportUtility utility;
    private final DateTimeUtility dateTimeUtility;
    /**
     * Used only by the detail query. It removes date conditions from where clauses and produces
     * the date-range segments for the month and quarter breakdowns.
     */
    private final DateReportUtility dateReportUtility;

    /**
     * Reusable SQL fragments. They are appended into a fresh per-call builder and are never
     * appended to themselves, so concurrent requests on this shared instance see the same text.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Outermost select of the total query. rcount counts the rows of the per-site derived table
     * tmp, so it equals the number of distinct sites that survive the value filters, not the
     * number of legs.
     */
    private final StringBuilder countQueryBegin = new StringBuilder("SELECT COUNT(*) AS rcount, SUM(tmp.LEGCOUNT) AS LEGCOUNT, SUM(tmp.DURATION) AS DURATION, SUM(tmp.COST) AS COST, SUM(tmp.CALLCOUNT) AS CALLCOUNT ");
    /**
     * Middle level of the total query. It folds the per-table rows of tmp2 into one row per site.
     * For example, site 7 with an outgoing row (LEGCOUNT 3) and an incoming row (LEGCOUNT 2)
     * becomes a single row with LEGCOUNT 5.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.siteid, SUM(tmp2.LEGCOUNT) AS LEGCOUNT, SUM(tmp2.DURATION) AS DURATION, SUM(tmp2.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT ");
    /**
     * Per-table totals for outgoing legs. Each leg adds 1 to LEGCOUNT, and SITE1ST is cast to int
     * and summed to give CALLCOUNT unless call counts are hidden.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.STARTERSITEID AS siteid, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.SITE1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK)");
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.STARTERSITEID AS siteid, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK)");
    /**
     * Internal legs never contribute to CALLCOUNT, because the sum is over a constant 0. The
     * start-site and end-site variants let one internal call count for both of its sites.
     */
    private final StringBuilder countInternalStart = new StringBuilder("SELECT ints.STARTERSITEID AS siteid, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS DURATION, SUM(ints.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( 0 AS int)) END AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK)");
    private final StringBuilder countInternalEnd = new StringBuilder("SELECT inte.ENDSITEID AS siteid, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS DURATION, SUM(inte.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( 0 AS int)) END AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK)");
    private final StringBuilder countQueryEnd = new StringBuilder(") tmp2 ");
    private final StringBuilder countQueryEnd2 = new StringBuilder(" GROUP BY tmp2.siteid) tmp");
    /**
     * Groups each per-table branch of the list query by site. The UNION ALL of these branches can
     * therefore hold up to one row per site per table, and queryEnd then merges them.
     */
    private final StringBuilder groupBySitesClause = new StringBuilder(" GROUP BY si.SITENAME, si.SITEID, si.SITECODE  ");
    /**
     * Outer select of the list query over the union aliased sit. It re-sums the per-table rows so
     * that each site appears once. Custom column formulas are appended right after it.
     */
    private final StringBuilder queryStart = new StringBuilder(" sit.sitename AS sitename, SUM(sit.LEGCOUNT) AS LEGCOUNT, SUM(sit.DURATION) AS DURATION, SUM(sit.COST) AS COST, sit.siteid AS siteid, sit.sitecode AS sitecode, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(sit.CALLCOUNT) END AS CALLCOUNT ");
    /**
     * The LEFT JOIN keeps legs whose STARTERSITEID has no matching sites row. Such legs group
     * under a NULL site name and id, which the row mappers handle by checking getObject before
     * getLong.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, si.SITEID AS siteid, si.SITECODE AS sitecode, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.SITE1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID ");
    private final StringBuilder incomingBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST,si.SITEID AS siteid,si.SITECODE AS sitecode, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK)LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID ");
    private final StringBuilder internalStartBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS DURATION, SUM(ints.COST) AS COST, si.SITEID AS siteid, si.SITECODE AS sitecode, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN sites si ON ints.STARTERSITEID = si.SITEID ");
    private final StringBuilder internalEndBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS DURATION, SUM(inte.COST) AS COST, si.SITEID AS siteid, si.SITECODE AS sitecode, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN sites si ON inte.ENDSITEID = si.SITEID ");
    /**
     * Closes the union, re-groups it by site and leaves the derived table open. An optional inner
     * ORDER BY, and then queryEnd2, follow.
     */
    private final StringBuilder queryEnd = new StringBuilder(" ) sit GROUP BY sit.sitename, sit.siteid, sit.sitecode ");
    private final StringBuilder queryEnd2 = new StringBuilder(" ) sites ");
    /**
     * Outer ORDER BY on the derived table aliased sites. A column name from setOrderAndSort is
     * appended directly after the dot.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY sites.");
    /**
     * T-SQL variable that caps how many detail rows each site keeps. The detail query builds its
     * numeric initializer in reportDetailQueryDelegator.
     */
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Outermost select of the detail query. Window aggregates over the whole result give RCOUNT as
     * the highest dense rank, which is the number of distinct sites. They also give the grand
     * totals as sums of the per-detail columns.
     */
    private final StringBuilder startCountQuery = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) OVER ()       RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()  GRANDTOTALLEGCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, SUM(DURATIONDETAIL) OVER ()  GRANDTOTALDURATION, SUM(COSTDETAIL) OVER ()      GRANDTOTALCOST ");
    private final StringBuilder startQuery = new StringBuilder(" FROM (SELECT SITEID, SITENAME,SITECODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Same projection without the merge. The detail builder uses it for days, months, quarters and
     * hours, so every detail row of those kinds is kept.
     */
    private final StringBuilder startQueryWithoutDiger = new StringBuilder(" FROM (SELECT SITEID, SITENAME,SITECODE,  DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder denseRank = new StringBuilder(", DENSE_RANK() OVER (");
    private final StringBuilder year = new StringBuilder(" ) DENSERANK, YEAR FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY SITEID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO ");
    /**
     * Collapses individual rows into one per site, detail and year through SELECT DISTINCT with
     * window sums. It also carries the site-wide totals on every row, so later levels can rank and
     * sort sites by them.
     */
    private final StringBuilder midSumYear = new StringBuilder(" FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE,  DETAIL,YEAR, SUM(LEGCOUNT) OVER (PARTITION BY SITEID, DETAIL,YEAR)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY SITEID, DETAIL,YEAR) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY SITEID, DETAIL,YEAR)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY SITEID, DETAIL,YEAR)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY SITEID)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY SITEID)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY SITEID)          DURATION, SUM(COST) OVER (PARTITION BY SITEID)              COST FROM (  ");
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");
    private final StringBuilder midQuery = new StringBuilder(" ) DENSERANK FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY SITEID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO ");
    /**
     * Same as midSumYear without YEAR. Detail totals are partitioned by SITEID and DETAIL only.
     */
    private final StringBuilder midSum = new StringBuilder(" FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE,  DETAIL, SUM(LEGCOUNT) OVER (PARTITION BY SITEID, DETAIL)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY SITEID, DETAIL) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY SITEID, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY SITEID, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY SITEID)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY SITEID)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY SITEID)          DURATION, SUM(COST) OVER (PARTITION BY SITEID)              COST FROM (  ");
    /**
     * One row per incoming leg. LEGCOUNT is a constant 1 so that the later window sums count legs.
     * :detail is replaced with a column expression from CallListUtil.getRowDetailColumnName before
     * appending.
     */
    private final StringBuilder incomingBaseDetail = new StringBuilder(" sit.SITENAME AS SITENAME,sit.SITECODE AS SITECODE,  :detail AS DETAIL, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE  ic.SITE1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, sit.SITEID AS SITEID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN sites sit ON ic.STARTERSITEID = sit.SITEID");
    private final StringBuilder outgoingBaseDetail = new StringBuilder(" sit.SITENAME AS SITENAME,sit.SITECODE AS SITECODE,   :detail AS DETAIL, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.SITE1ST   END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, sit.SITEID AS SITEID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN sites sit ON oc.STARTERSITEID= sit.SITEID");
    private final StringBuilder starterInternalBaseDetail = new StringBuilder(" sit.SITENAME AS SITENAME,sit.SITECODE AS SITECODE,   :detail AS DETAIL, 1            AS LEGCOUNT, 0          AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, sit.SITEID AS SITEID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN sites sit ON ints.STARTERSITEID = sit.SITEID");
    private final StringBuilder endInternalBaseDetail = new StringBuilder(" sit.SITENAME AS SITENAME,sit.SITECODE AS SITECODE,   :detail AS DETAIL, 1            AS LEGCOUNT, 0           AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, sit.SITEID AS SITEID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN sites sit ON inte.ENDSITEID = sit.SITEID");
    /**
     * Month and quarter base. Every Dim_Date row is crossed with every site, then narrowed to
     * sites that have calls by joining a DISTINCT site subquery. That subquery ends at WHERE and
     * is completed by the caller. COUNT(ic.ID) and ISNULL turn periods without calls into zero
     * rows.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE,   :detail AS DETAIL, COUNT(ic.ID)            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int))  END AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, si.SITEID AS SITEID FROM Dim_Date d JOIN Sites si ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Incomingcalls ic1 WHERE ");
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE,  :detail AS DETAIL, COUNT(oc.ID)            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.SITE1ST AS int))  END AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, si.SITEID AS SITEID FROM Dim_Date d JOIN Sites si ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Outgoingcalls oc1 WHERE ");
    private final StringBuilder starterInternalBaseDetailMonth = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE,  :detail AS DETAIL, COUNT(ints.ID)             AS LEGCOUNT, 0          AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, si.SITEID AS SITEID FROM Dim_Date d JOIN Sites si ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Internalcalls ints1 WHERE ");
    private final StringBuilder endInternalBaseDetailMonth = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE,  :detail AS DETAIL, COUNT(inte.ID)             AS LEGCOUNT, 0           AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, si.SITEID AS SITEID FROM Dim_Date d JOIN Sites si ON 1=1 JOIN (SELECT DISTINCT ENDSITEID FROM Internalcalls inte1 WHERE ");
    /**
     * Closing aliases for the nested detail query. AB is emitted only when custom columns add
     * their extra SELECT * wrapper, so that the parentheses stay balanced.
     */
    private final StringBuilder closeBase = new StringBuilder(" ) A ");
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) AB ");
    private final StringBuilder closeBaseMid = new StringBuilder(" ) B) C) D ");
    /**
     * The GROUP BY repeats the same CASE expression as startQuery, because SQL Server requires
     * grouped expressions to match the select list. Without it, the 'DIGER' rows could not be
     * summed together.
     */
    private final StringBuilder closeQuery = new StringBuilder(" GROUP BY SITEID, SITENAME,SITECODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder closeQueryWithoutDiger = new StringBuilder(" GROUP BY SITEID, SITENAME, SITECODE, DETAIL , LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Month and quarter grouping keeps YEAR. Otherwise the same month in two different years would
     * merge into one row.
     */
    private final StringBuilder closeQueryYear = new StringBuilder(" GROUP BY SITEID, SITENAME, SITECODE, DETAIL ,YEAR, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder closeAll = new StringBuilder(" ) E) F ");
    /**
     * Date-range join for the month branch. The caller appends the upper bound, a site match and
     * the remaining filters, so each Dim_Date row collects only the legs that start inside its
     * period.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");
    /**
     * Month grouping uses datepart(MM). The Q variants below use datepart(QQ) and otherwise differ
     * only in that part, so a change to one list usually needs the same change in its counterpart.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]), si.SITEID,si.SITENAME ,si.SITECODE,  ic.DURATION,ic.COST,ic.SITE1ST ");
    private final StringBuilder outgoingGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]),  si.SITEID,si.SITENAME ,si.SITECODE, oc.DURATION,oc.COST,oc.SITE1ST ");
    private final StringBuilder internalStarterGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]),  si.SITEID,si.SITENAME  ,si.SITECODE,  ints.DURATION,ints.COST ");
    private final StringBuilder internalEndGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]),  si.SITEID,si.SITENAME  ,si.SITECODE,  inte.DURATION,inte.COST ");
    private final StringBuilder incomingGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]), si.SITEID,si.SITENAME ,si.SITECODE,  ic.DURATION,ic.COST,ic.SITE1ST ");
    private final StringBuilder outgoingGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]),  si.SITEID,si.SITENAME ,si.SITECODE, oc.DURATION,oc.COST,oc.SITE1ST ");
    private final StringBuilder internalStarterGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]),  si.SITEID,si.SITENAME  ,si.SITECODE,  ints.DURATION,ints.COST ");
    private final StringBuilder internalEndGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]),  si.SITEID,si.SITENAME  ,si.SITECODE,  inte.DURATION,inte.COST ");

    @Override
    @SuppressWarnings("java:S1192")
    public List<SummarySiteCallNuxtEntity> getCallList(CallListReportNuxtRequest request) {
        StringBuilder query = reportDirectionQueryDelegator(request);
        boolean companyNameTrim = request.getCompanyNameTrim();
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // Keeps only the text after the first comma when trimming is requested. For "North,
            // Depot 4" the result is "Depot 4". With no comma, indexOf returns -1, so substring(0)
            // keeps the whole name.
            String name = companyNameTrim && rs.getString("sitename") != null ? rs.getString("sitename").substring(rs.getString("sitename").indexOf(",") + 1).trim() : rs.getString("sitename");
            // getObject is checked first because getLong returns 0 for SQL NULL. A site missing
            // from the LEFT JOIN therefore yields a null id rather than 0.
            Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");
            // Appends the unit code in parentheses when requested and present, for example "Depot
            // 4 (D4)". A null name stays null.
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE")))
                name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
            // At most five optional slots exist on the entity, so the count is clamped. With 7
            // definitions, only optional1 to optional5 are filled. With no definitions, all five
            // stay null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Fills the collectors of tmp from this row. The boolean pair used here differs from
            // getTotal (false, true) and getCallDetail (true, false), so each caller reads its own
            // set of columns.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);
            // The call count is reported as 0 whenever internal calls are shown, whatever
            // CALLCOUNT holds. siteId is read with getInt, so unlike organizationId a NULL site
            // becomes 0.
            return SummarySiteCallNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "site", name, value))
                            .build())
                    .organizationId(value)
                    .legCount(rs.getLong("LEGCOUNT"))
                    .callCount(request.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .cost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .siteId(rs.getInt("siteid"))
                    .build();
        });
    }

    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {
        // The total query has no outer GROUP BY, so it always yields exactly one row, which
        // queryForObject requires. When nothing matches, rcount is 0 and the NULL sums read as 0
        // through getLong and getDouble.
        StringBuilder query = reportCountDirectionQueryDelegator(request);

        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, true);

            return CountsOfReports.builder()
                    .callCount(request.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
                    .duration(rs.getLong("DURATION"))
                    .cost(rs.getDouble("COST"))
                    .rCount(rs.getLong("rcount"))
                    .legCount(rs.getLong("LEGCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

    @SuppressWarnings("java:S1192")
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        // A leading "-" marks a descending sort. For example, "-cost" becomes the key "cost",
        // while setOrderAndSort still checks the raw sort string to choose DESC.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // The inner TOP covers all rows up to the end of the requested page. With perPage 20 on
        // page 3 it is TOP 60, and an explicit top replaces this product.
        int topNumber = Objects.nonNull(request.getTop()) ? request.getTop() : (request.getPerPage() * request.getPage());
        StringBuilder topQuery = new StringBuilder("TOP ").append(topNumber);
        // Internal legs are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also allows them.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder valueFilters = CallListUtil.callListOrgValueFilterWhereClause(request, false);
        int isHide = 0;
        if (clauses.getHideCallCount()) isHide = 1;

        StringBuilder query = new StringBuilder();

        String offset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        // Each custom definition adds ", formula placeholder" to the inner select. A definition
        // with formula F and placeholder optional1 contributes ", F optional1". The outer mapper
        // then reads optional1 from the row.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // The WITH data from the where clause builder is emitted first, ahead of the outer SELECT
        // * FROM ( SELECT [TOP n] ... FROM ( union ) sit ...) sites wrapper.
        query.append(clauses.getWithData());
        query.append(select).append(all).append(from).append(select);
        // TOP and the inner ORDER BY are added only when there are no value filters. Filtering
        // happens on the outer alias, and a TOP applied before it would cut rows that the filters
        // might keep.
        if (request.getValueFilters() == null)
            query.append(topQuery);
        query.append(queryStart)
                .append(customColumnFormulasAndNames)
                .append(from);

        // ALL unions the outgoing and incoming branches. If requested, it adds internal legs
        // twice, once grouped by start site and once by end site, so an internal call counts
        // toward both sites.
        switch (request.getDirection()) {
            case ALL:
                query.append(select);
                query
                        .append(outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(groupBySitesClause);
                query.append(union).append(select);
                query
                        .append(incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(groupBySitesClause);
                if (includeInternal) {
                    query.append(union).append(select);
                    query
                            .append(internalStartBaseQuery)
                            .append(clauses.getInternalStarter())
                            .append(groupBySitesClause);
                    query.append(union).append(select);
                    query
                            .append(internalEndBaseQuery)
                            .append(clauses.getInternalEnd())
                            .append(groupBySitesClause);
                }
                query
                        .append(queryEnd);
                if (request.getValueFilters() == null)
                    query.append(orderBy).append(setOrderAndSort(request, tempSort, false));
                query
                        .append(queryEnd2);
                break;
            // OUTGOING pairs outgoing legs with the start side of internal calls only.
            case OUTGOING:
                query.append(select);
                query
                        .append(outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(groupBySitesClause);
                if (includeInternal) {
                    query.append(union).append(select);
                    query
                            .append(internalStartBaseQuery)
                            .append(clauses.getInternalStarter())
                            .append(groupBySitesClause);
                }
                query
                        .append(queryEnd);
                if (request.getValueFilters() == null)
                    query.append(orderBy).append(setOrderAndSort(request, tempSort, false));
                query
                        .append(queryEnd2);
                break;
            // INCOMING pairs incoming legs with the end side of internal calls only.
            case INCOMING:
                query.append(select);
                query
                        .append(incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(groupBySitesClause);
                if (includeInternal) {
                    query.append(union).append(select);
                    query
                            .append(internalEndBaseQuery)
                            .append(clauses.getInternalEnd())
                            .append(groupBySitesClause);
                }
                query
                        .append(queryEnd);
                if (request.getValueFilters() == null)
                    query.append(orderBy).append(setOrderAndSort(request, tempSort, false));
                query
                        .append(queryEnd2);
                break;
            // Any other direction discards the text built so far, including the WITH data prefix.
            default:
                query = new StringBuilder();
        }

        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());

        // The outer level applies the value filters to the sites alias and then pages with
        // OFFSET/FETCH from ReportHelper. It sorts by the same key as the inner TOP so that the
        // page slice is taken from the same order.
        query.append(valueFilters)
                .append(queryEnd3)
                .append(setOrderAndSort(request, tempSort, false))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // The token is replaced as plain text across the whole query, including custom formulas,
        // giving CASE WHEN 1 = 0 or 1 = 1. This must happen before archiving and execution,
        // because no parameters are bound.
        query = new StringBuilder(query.toString()
                .replace(":hidecallcount", "" + isHide));

        // Archiving runs on the final text, after the token replacement, so it sees the complete
        // statement.
        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY :: " + query.toString());
        return query;
    }


    /**
     * Builds SELECT COUNT(*), SUMs [grand total formulas] FROM ( SELECT tmp2.siteid, SUMs [custom
     * formulas] FROM ( union ) tmp2 GROUP BY tmp2.siteid ) tmp, followed by the value filters in
     * their total form.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = 0;
        if (clauses.getHideCallCount()) isHide = 1;

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        countQuery
                .append(clauses.getWithData())
                .append(countQueryBegin)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(countThen)
                .append(customColumnFormulasAndNames)
                .append(from);

        switch (request.getDirection()) {
            case ALL:
                // Each table branch is grouped by its own site column. The union then holds at
                // most one row per site per table, and countThen merges those rows into one per
                // site before rcount counts them.
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.STARTERSITEID")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.STARTERSITEID");
                if (includeInternal)
                    countQuery.append(union)
                            .append(countInternalStart)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERSITEID")
                            .append(union)
                            .append(countInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDSITEID");
                // callListOrgValueFilterWhereClause is called with true here and with false in the
                // list and detail builders, so the filters fit the tmp alias of the total query.
                countQuery
                        .append(countQueryEnd)
                        .append(countQueryEnd2).append(CallListUtil.callListOrgValueFilterWhereClause(request, true));
                break;
            case OUTGOING:
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.STARTERSITEID");
                if (includeInternal)
                    countQuery.append(union)
                            .append(countInternalStart)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERSITEID");
                countQuery
                        .append(countQueryEnd)
                        .append(countQueryEnd2).append(CallListUtil.callListOrgValueFilterWhereClause(request, true));
                break;
            case INCOMING:
                countQuery.append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.STARTERSITEID");
                if (includeInternal)
                    countQuery.append(union)
                            .append(countInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDSITEID");
                countQuery
                        .append(countQueryEnd)
                        .append(countQueryEnd2).append(CallListUtil.callListOrgValueFilterWhereClause(request, true));
                break;
            default:
                countQuery = new StringBuilder();
        }
        // The same textual replacement as in the list query. Hidden call counts become 0 at both
        // the per-table and per-site levels.
        countQuery = new StringBuilder(countQuery.toString()
                .replace(":hidecallcount", "" + isHide));

        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());

        return countQuery;
    }

    /**
     * Maps the sort key to an ORDER BY column and direction. A null sort reaches the default
     * branch through requireNonNullElse, and there and for unknown keys the result is "sitename
     * asc". The raw sort string is used only after a key has matched, so it is non-null at that
     * point.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort, boolean isInner) {

        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(tempSort, "")) {
            case "organization":
                orderKey.append("sitename ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                orderKey.append("CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderKey.append("DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderKey.append("COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // An optional sort applies only if some definition actually has that placeholder.
                // For example, "-optional2" with placeholders optional1 and optional2 gives
                // "optional2 DESC", while "optional4" in the same request falls back to "sitename
                // ASC".
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        orderOptionals(request, isInner, orderKey, "optional1");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        orderOptionals(request, isInner, orderKey, "optional2");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

                        orderOptionals(request, isInner, orderKey, "optional3");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

                        orderOptionals(request, isInner, orderKey, "optional4");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

                        orderOptionals(request, isInner, orderKey, "optional5");
                    } else {
                        orderKey.append("sitename ASC");
                    }
                } else {
                    orderKey.append("sitename ").append("asc");
                }
                break;
        }

        return orderKey;
    }

    /**
     * Every call in this class passes isInner false, so the placeholder alias itself is used as
     * the sort column. In the inner form, the first base column of the matching definition is
     * mapped through the org value filter column map, and "sitename" is used when no definition
     * has base columns.
     */
    private void orderOptionals(CallListReportNuxtRequest request, boolean isInner, StringBuilder orderKey, String optionalType) {
        if (isInner) {
            String order = request.getCustomColumnDefinitions().stream().filter(customColumnDefinition ->
                            customColumnDefinition.getColumnPlaceholderName().equals(optionalType)
                                    && !CollectionUtils.isEmpty(customColumnDefinition.getBaseColumns()))
                    .map(CustomColumnDefinition::getBaseColumns)
                    .findFirst().orElse(java.util.Collections.singletonList("sitename")).get(0);
            orderKey.append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.getOrDefault(order, order))
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
        } else {
            orderKey.append(optionalType).append(request.getSort().startsWith("-") ? " DESC" : " ASC");
        }
    }


    @Override
    @SuppressWarnings("java:S1192")
    public List<SummarySiteCallNuxtEntity> getCallDetail(CallListReportNuxtRequest request) {
        StringBuilder query = reportDetailQueryDelegator(request);
        // YEAR is read only for months and quarters, because only those query shapes project a
        // YEAR column. Reading it in any other shape would fail with a missing-column error.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            String name = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
            Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE")))
                name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, true, false);
            // Site-level measures repeat on every detail row of a site, while the *Detail fields
            // hold the bucket values. RCOUNT is the number of ranked sites, DISTINCTCOUNT is the
            // site's detail count before merging, and DENSERANK is the site's position in the sort
            // order.
            return SummarySiteCallNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "site", name, value))
                            .build())
                    .organizationId(value)
                    .legCount(rs.getLong("LEGCOUNT"))
                    .year((isMonthBreakdown || isQuarterBreakdown) ? rs.getInt("YEAR") : null)
                    .callCount(request.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .durationL(rs.getLong("DURATION"))
                    .cost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

                    .siteId(rs.getInt("SITEID"))
                    .detail(rs.getString("DETAIL"))
                    .legCountDetail(rs.getLong("LEGCOUNTDETAIL"))
                    .callCountDetail(request.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNTDETAIL"))
                    .durationDetail(DateTimeUtility.setDurationOfReports(rs.getLong("DURATIONDETAIL"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .durationLDetail(rs.getLong("DURATIONDETAIL"))
                    .costDetail(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COSTDETAIL")), request.getDigitsAfterFloatPoint()))
                    .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)

                    .legCountGrandTotal(rs.getLong("GRANDTOTALLEGCOUNT"))
                    .callCountGrandTotal(request.isShowInternalCalls() ? 0L : rs.getLong("GRANDTOTALCALLCOUNT"))
                    .durationGrandTotal(DateTimeUtility.setDurationOfReports(rs.getLong("GRANDTOTALDURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .costGrandTotal(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    .rCount(rs.getLong("RCOUNT"))
                    .distinctCount(rs.getInt("DISTINCTCOUNT"))
                    .denseRank(rs.getInt("DENSERANK"))
                    .build();
        });
    }

    @SuppressWarnings("java:S1192")
    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        // Unlike the list query, this builder calls startsWith on the sort directly, so the
        // request must carry a non-null sort.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder valueFilters = CallListUtil.callListOrgValueFilterWhereClause(request, false);
        // The first space-separated token of the start or end value is taken as the date part. An
        // explicit dateStart or dateEnd takes priority over the first entry of dateRanges.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        // The day difference between the two date tokens decides what getArrangedDateAddString
        // emits for the month and quarter branches.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        // The date conditions are removed because the Dim_Date join supplies the range. The alias
        // is then renamed to match the distinct-site subquery. The \b anchor rewrites "ic.SITEID"
        // but not a longer identifier such as "pic.x".
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        // Boolean.TRUE.equals also treats a null flag as not hidden, where the list and total
        // builders unbox it directly.
        int isHide = Boolean.TRUE.equals(clauses.getHideCallCount()) ? 1 : 0;

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds five pieces: a detail formula aliased placeholder+DETAIL, a site
        // formula, its bare name, a SUM of the detail column for the merge level, and a grand
        // total. Placeholder optional2 therefore yields the columns optional2DETAIL, optional2 and
        // GRANDTOTALoptional2.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // Custom total type 1 sums the detail column over the whole result, with ISNULL
                // turning an empty result into 0. Every other type uses the definition's own grand
                // total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1))
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                else
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());

                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder query = new StringBuilder();

        // @limit is 20 for callType and callDir details, and otherwise the requested row count or
        // 5 by default. Days, months, quarters and hours use the projection without the merge, so
        // for them the limit only numbers rows and does not merge them.
        query.append(declareLimit).append(!request.getDetail().equals("callType") && !request.getDetail().equals("callDir") ? (Objects.nonNull(request.getRow()) ? request.getRow() : 5) : 20).append("; ")
                .append(clauses.getWithData())
                .append(startCountQuery).append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append((request.getDetail().equals("days") || isMonthBreakdown || isQuarterBreakdown || isHoursBreakdown) ? startQueryWithoutDiger : startQuery)
                .append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(denseRank);
        // The DENSE_RANK ordering is written inside the OVER clause that denseRank opened. It must
        // come before the year or midQuery fragment, which closes that clause.
        sortDenseRank(request, query, tempSort);
        // When custom columns exist, an extra FROM ( SELECT * wrapper evaluates their formulas
        // over the midSum level. That wrapper is closed by closeCustomColumns as AB.
        query.append((isMonthBreakdown || isQuarterBreakdown) ? year : midQuery)
                .append(request.isHasCustomColumnDefinitions() ? from : "")
                .append(request.isHasCustomColumnDefinitions() ? select : "")
                .append(request.isHasCustomColumnDefinitions() ? all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append((isMonthBreakdown || isQuarterBreakdown) ? midSumYear : midSum);

        switch (request.getDirection()) {
            case ALL:

                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    // The month branch is assembled in this order: date segment 1 completes the
                    // distinct-site subquery WHERE, the date-stripped filters follow with WHERE
                    // turned into AND, the subquery is joined on site, calls are LEFT JOINed from
                    // the period start to date segment 2 with a site match and the full filters,
                    // then segment 3 and the month or quarter GROUP BY are added.
                    query
                            .append(yearQuery)
                            .append(outgoingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON si.SITEID = occ.STARTERSITEID")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = oc.STARTERSITEID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(isQuarterBreakdown ? outgoingGroupByQ : outgoingGroupBy);
                } else {

                    // Non-period details produce one row per leg. CallListUtil supplies the detail
                    // column and any join it needs, and the unchanged where clause follows that
                    // join.
                    query
                            .append(outgoingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }
                query.append(union);
                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    query
                            .append(yearQuery)
                            .append(incomingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON si.SITEID = icd.STARTERSITEID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = ic.STARTERSITEID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(isQuarterBreakdown ? incomingGroupByQ : incomingGroupBy);
                } else {

                    query
                            .append(incomingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }
                // Both internal sides are added for ALL, each filling its own detail column with
                // the STARTERINTERNAL or ENDINTERNAL label source.
                if (includeInternal) {
                    query.append(union);
                    query.append(select);
                    if (isMonthBreakdown || isQuarterBreakdown) {
                        query
                                .append(yearQuery)
                                .append(starterInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = ints.STARTERSITEID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                .append(isQuarterBreakdown ? internalStarterGroupByQ : internalStarterGroupBy);
                    } else {

                        query
                                .append(starterInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }
                    query.append(union);
                    query.append(select);
                    if (isMonthBreakdown || isQuarterBreakdown) {
                        query
                                .append(yearQuery)
                                .append(endInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intec ON si.SITEID = intec.ENDSITEID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = inte.ENDSITEID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                .append(isQuarterBreakdown ? internalEndGroupByQ : internalEndGroupBy);
                    } else {

                        query
                                .append(endInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }
                }
                break;
            case OUTGOING:

                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    query
                            .append(yearQuery)
                            .append(outgoingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON si.SITEID = occ.STARTERSITEID")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = oc.STARTERSITEID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(isQuarterBreakdown ? outgoingGroupByQ : outgoingGroupBy);
                } else {
                    query
                            .append(outgoingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }
                if (includeInternal) {
                    query.append(union);
                    query.append(select);
                    if (isMonthBreakdown || isQuarterBreakdown) {
                        query
                                .append(yearQuery)
                                .append(starterInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = ints.STARTERSITEID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                .append(isQuarterBreakdown ? internalStarterGroupByQ : internalStarterGroupBy);
                    } else {

                        query
                                .append(starterInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }
                }
                break;
            case INCOMING:

                query.append(select);
                if (isMonthBreakdown || isQuarterBreakdown) {
                    query
                            .append(yearQuery)
                            .append(incomingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON si.SITEID = icd.STARTERSITEID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = ic.STARTERSITEID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(isQuarterBreakdown ? incomingGroupByQ : incomingGroupBy);
                } else {

                    query
                            .append(incomingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }
                if (includeInternal) {
                    query.append(union);
                    query.append(select);
                    if (isMonthBreakdown || isQuarterBreakdown) {
                        query
                                .append(yearQuery)
                                .append(endInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intec ON si.SITEID = intec.ENDSITEID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND si.SITEID = inte.ENDSITEID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                .append(isQuarterBreakdown ? internalEndGroupByQ : internalEndGroupBy);
                    } else {

                        query
                                .append(endInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }
                }
                break;
            default:
                query = new StringBuilder();
        }

        // Closes the nested levels from A outward. The value filters then apply before the GROUP
        // BY of the merge level, so filtered rows are excluded from the 'DIGER' sums.
        query
                .append(closeBase)
                .append(request.isHasCustomColumnDefinitions() ? closeCustomColumns : "")
                .append(closeBaseMid)
                .append(valueFilters)
                .append((request.getDetail().equals("days") || isHoursBreakdown) ? closeQueryWithoutDiger : (isMonthBreakdown || isQuarterBreakdown) ? closeQueryYear : closeQuery)
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(closeAll);

        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());

        // Pages by site rank, not by row, so every detail row of a site lands on the same page.
        // With count 10, page 3 and top 25, perPage times page (30) exceeds 25, so the range is 21
        // to 25. Without top, the range would be 21 to 30.
        query.append(" WHERE DENSERANK BETWEEN ").append(((request.getPage() - 1) * count) + 1).append(" AND ")
                .append(existTop ? request.getTop() : count * request.getPage());

        // The outer ORDER BY is appended after the WHERE on DENSERANK. It orders the rows of the
        // whole result, while the rank fixes which sites are included.
        sortDetails(request, query, tempSort);

        // Month ranges get YEAR as the last sort key, after whatever sortDetails produced, so that
        // months from different years come out in order.
        if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
            query.append(", YEAR ");

        // This replacement also covers the month templates, where the token sits inside CASE
        // expressions over SITE1ST.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        query = utility.turnQueryIntoArchive(query, request);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("QUERY:: " + query);
        }
        return query;
    }


    /**
     * SITEID always ends the rank order so that sites with equal totals still get distinct ranks.
     * For example, two sites both with COST 50 would otherwise share one dense rank and be paged
     * as a single site. The SITENAME fallback has no direction keyword, so it sorts ascending.
     */
    private void sortDenseRank(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "organization":
                query.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "callCount":
                query.append(" ORDER BY CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "cost":
                query.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        query.append(" ORDER BY ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        query.append(" ORDER BY ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

                        query.append(" ORDER BY ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

                        query.append(" ORDER BY ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

                        query.append(" ORDER BY ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                    } else {
                        query.append(" ORDER BY SITENAME ").append(", SITEID ");
                    }
                } else {
                    query.append(" ORDER BY SITENAME ").append(", SITEID ");
                }
                break;
        }
    }

    /**
     * The primary key sorts sites. The secondary key orders details within a site according to
     * which CallListUtil detail set the request's detail belongs to, and SITEID follows as a
     * tie-breaker in the branches that add it.
     */
    private void sortDetails(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "organization":
                query.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // Details outside all listed sets sort by DETAIL in the same direction as the
                // name. Quarter details sort by YEAR and then DETAIL. Call-type and number-range
                // details sort by DETAIL ascending. Month details get no extra key here and rely
                // on the YEAR appended afterwards.
                if (CityCallReportsUtility.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                else if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(", YEAR,DETAIL ");
                else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", SITEID ");
                break;
            case "callCount":
                query.append(" ORDER BY CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // For general details, the rows within a site are ordered by their own bucket
                // value in the same direction as the site total. For example, -callCount lists the
                // busiest site first and its busiest detail first.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(", CALLCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", SITEID ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(", LEGCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", SITEID ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(", DURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(" ,DETAIL ");
                query.append(", SITEID ");
                break;
            case "cost":
                query.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                        CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                    query.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", SITEID ");
                break;
            // A custom optional sort orders sites by the placeholder alias. For general details,
            // the rows within a site then fall back to COSTDETAIL in the sort's direction, and
            // SITEID ends the list.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        query.append(" ORDER BY ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        query.append(" ORDER BY ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

                        query.append(" ORDER BY ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

                        query.append(" ORDER BY ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

                        query.append(" ORDER BY ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    } else {
                        query.append(" ORDER BY SITENAME ");
                    }
                    if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)) &&
                            CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)))
                        query.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(" ,DETAIL ");
                    }
                    query.append(", SITEID ");
                } else {
                    // Without custom columns, an unknown key sorts by SITENAME ascending. Quarter
                    // details add YEAR and DETAIL, and call-type or number-range details add
                    // DETAIL. No SITEID tie-breaker is appended in this branch.
                    query.append(" ORDER BY SITENAME ");
                    if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(", YEAR,DETAIL ");
                    } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(" ,DETAIL ");
                    }
                }
                break;
        }
    }
}
