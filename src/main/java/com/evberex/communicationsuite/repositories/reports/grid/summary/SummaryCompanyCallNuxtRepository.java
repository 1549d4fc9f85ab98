/*
 * Builds and runs SQL Server report queries that total call legs, call counts, duration and cost
 * per company from the outgoing, incoming and, on request, internal call tables, then maps each
 * result row into report entities. Each public method passes the request to a private delegator,
 * which assembles one SQL string from the constant fragment fields, the request's filter clauses
 * and its custom column definitions, and then runs it through JdbcTemplate with a row mapper.
 * getCallList pages company totals with TOP and OFFSET/FETCH, getCallDetail splits each company
 * into detail buckets and pages by company rank, and getTotal returns one row of overall sums and
 * the company count. The fragment fields are shared by every call but only read, and each
 * delegator swaps the :hidecallcount token textually and passes the finished text through
 * ReportUtility.turnQueryIntoArchive before it runs.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository bean. The four collaborators are set once in the constructor and all other
 * state is constant SQL text, so one instance serves every request without per-call fields.
 */
@Repository
public class SummaryCompanyCallNuxtRepository implements ISummaryCompanyCallNuxtRepository, LoggerSupport
{


    /**
     * Codes matched against request.getDirection() in all three delegators. 0 unions the outgoing
     * and incoming arms, 1 keeps outgoing plus the internal starter arm, and 2 keeps incoming plus
     * the internal end arm. Any other code goes to the default branch of each switch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private JdbcTemplate jdbcTemplate;
    /**
     * Used only for turnQueryIntoArchive, which is applied last to every assembled query before it
     * is logged and run.
     */
    private ReportUtility utility;
    /**
     * Supplies dayDiff, the day count that the detail query hands to the month and quarter date
     * fragments.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Supplies the date-free filter clause and the three date fragments used by the month and
     * quarter arms of the detail query.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Shared keyword fragments. They are only passed to append on fresh builders and never
     * modified, so every request starts from the same text. The leading and trailing spaces they
     * carry keep the concatenated SQL tokens apart.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer select of the list query. It re-sums the per-arm rows of derived table com per
     * company, so one company's outgoing, incoming and internal rows collapse into one. Example: 4
     * outgoing and 2 incoming legs for company 7 give LEGCOUNT 6. CALLCOUNT becomes 0 once
     * :hidecallcount is replaced by 1.
     */
    private final StringBuilder queryBegin = new StringBuilder(" com.COMPANYNAME AS COMPANYNAME,com.COMPANYCODE, SUM(com.LEGCOUNT) AS LEGCOUNT, SUM(com.DURATION) AS DURATION, SUM(com.COST) AS COST, com.COMPANYID AS COMPANYID, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(com.CALLCOUNT) END AS CALLCOUNT ");

    /**
     * One union arm of the list query. Per company, COUNT(*) counts legs and the sum of COMPANY1ST
     * cast to int gives CALLCOUNT: legs with COMPANY1ST 1, 0 and 0 give LEGCOUNT 3 and CALLCOUNT
     * 1. The LEFT JOIN keeps legs whose COMPANYID has no company row, grouped under a null name
     * and id. The arm's filter clause and innerGroupBy are appended right after it.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, co.COMPANYID AS COMPANYID, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.COMPANY1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID");

    /**
     * Same shape as the incoming arm, read from Outgoingcalls with alias oc.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, co.COMPANYID AS COMPANYID, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.COMPANY1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID");

    /**
     * Internal arm keyed by STARTERCOMPANYID. CALLCOUNT is fixed at 0 and does not depend on
     * :hidecallcount. When both internal arms are used, one internal leg counts once for the
     * company that started it and once for the company that ended it.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS DURATION, SUM(ints.COST) AS COST, co.COMPANYID AS COMPANYID, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID");

    /**
     * Counterpart of the starter arm, keyed by ENDCOMPANYID with alias inte.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS DURATION, SUM(inte.COST) AS COST, co.COMPANYID AS COMPANYID, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID");

    /**
     * Closes every list-query arm. All arms group by the same three company columns, so their
     * column lists line up for UNION ALL and for the regrouping in queryEnd.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY co.COMPANYNAME, co.COMPANYID,co.COMPANYCODE ");

    /**
     * Closes the union as derived table com and regroups it per company. queryEnd2 then closes the
     * outer select as c, and queryEnd3 opens the final ORDER BY on c's columns, to which
     * setOrderAndSort appends a bare column name.
     */
    private final StringBuilder queryEnd = new StringBuilder(") com GROUP BY com.COMPANYNAME, com.COMPANYID,com.COMPANYCODE  ");
    private final StringBuilder queryEnd2 = new StringBuilder(" ) c");
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY c.");

    /**
     * Count-query arms. They group by the raw company id columns without joining the company
     * table, because the total needs only ids and sums. Each arm is followed by its filter clause
     * and a GROUP BY on the same id column.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.COMPANYID AS COMPANYID, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS DURATION, SUM(ic.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.COMPANY1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK)");
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.COMPANYID AS COMPANYID, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS DURATION, SUM(oc.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.COMPANY1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK)");
    private final StringBuilder countInternalStarter = new StringBuilder("SELECT ints.STARTERCOMPANYID AS COMPANYID, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS DURATION, SUM(ints.COST) AS COST, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK)");
    private final StringBuilder countInternalEnd = new StringBuilder("SELECT inte.ENDCOMPANYID AS COMPANYID, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS DURATION, SUM(inte.COST) AS COST, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * Outermost count select. RCOUNT is the number of per-company rows in tmp, that is, the number
     * of distinct company ids across the arms. Example: outgoing companies 1 and 2 plus incoming
     * companies 2 and 3 give rows 1, 2 and 3, so RCOUNT is 3. A null id forms one more row and is
     * counted as well.
     */
    private final StringBuilder countBegin = new StringBuilder("SELECT COUNT(*) AS RCOUNT, SUM(tmp.LEGCOUNT) AS LEGCOUNT, SUM(tmp.DURATION) AS DURATION, SUM(tmp.COST) AS COST, SUM(tmp.CALLCOUNT)AS CALLCOUNT ");
    /**
     * Middle count layer, alias tmp2 inside and tmp outside. It merges the arms per company id, so
     * company 2's outgoing and incoming sums from the example above become one row before
     * countBegin adds the rows up.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.COMPANYID, SUM(tmp2.LEGCOUNT) AS LEGCOUNT, SUM(tmp2.DURATION) AS DURATION, SUM(tmp2.COST) AS COST, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT ");
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.COMPANYID) tmp");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Outermost detail select. Its OVER () windows run over every row before the final WHERE
     * DENSERANK filter, so the GRANDTOTAL columns cover all companies, not just the current page.
     * RCOUNT, the highest dense rank, equals the number of ranked companies.
     */
    private final StringBuilder startCountQuery = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) OVER ()       RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()  GRANDTOTALLEGCOUNT, SUM(CALLCOUNTDETAIL) OVER () GRANDTOTALCALLCOUNT, SUM(DURATIONDETAIL) OVER ()  GRANDTOTALDURATION, SUM(COSTDETAIL) OVER ()      GRANDTOTALCOST ");
    private final StringBuilder startQuery = new StringBuilder(" FROM (SELECT COMPANYID, COMPANYNAME,COMPANYCODE , CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Same layer without merging. It is used for days, hours, months and quarters, so every bucket
     * keeps its own row, and it is paired with closeQueryWithoutDiger or closeQueryYear.
     */
    private final StringBuilder startQueryWithoutDiger = new StringBuilder(" FROM (SELECT COMPANYID, COMPANYNAME,COMPANYCODE , DETAIL, SUM(LEGCOUNTDETAIL)                                    LEGCOUNTDETAIL, SUM(CALLCOUNTDETAIL)                                   CALLCOUNTDETAIL, SUM(DURATIONDETAIL)                                    DURATIONDETAIL, SUM(COSTDETAIL)                                        COSTDETAIL, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * Opened here and closed by midQuery or year, after sortDenseRank has appended the ORDER BY.
     * All rows of a company share the company-level sort values and so share one rank, which is
     * what the final page filter selects on.
     */
    private final StringBuilder denseRank = new StringBuilder(", DENSE_RANK() OVER (");
    private final StringBuilder year = new StringBuilder(" ) DENSERANK, YEAR FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO ");
    /**
     * Collapses the per-leg rows. Window sums partitioned by company, DETAIL and YEAR give the
     * bucket totals, while sums partitioned by company alone give the company totals repeated on
     * every bucket row. DISTINCT then leaves one row per company, bucket and year.
     */
    private final StringBuilder midSumYear = new StringBuilder(" FROM (SELECT DISTINCT COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL, YEAR, SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID, DETAIL,YEAR) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY COMPANYID)          DURATION, SUM(COST) OVER (PARTITION BY COMPANYID)              COST FROM (  ");
    /**
     * Closes the DENSE_RANK window and opens the row-numbering layers for non-year breakdowns. The
     * RROWNO and DISTINCTCOUNT rules are the same as in year.
     */
    private final StringBuilder midQuery = new StringBuilder(" ) DENSERANK FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO ");
    /**
     * Example: company 7 with 3 legs in bucket X and 2 in bucket Y yields the rows (X,
     * LEGCOUNTDETAIL 3, LEGCOUNT 5) and (Y, 2, 5).
     */
    private final StringBuilder midSum = new StringBuilder(" FROM (SELECT DISTINCT COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL, SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)  LEGCOUNTDETAIL, SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID, DETAIL) CALLCOUNTDETAIL, SUM(DURATION) OVER (PARTITION BY COMPANYID, DETAIL)  DURATIONDETAIL, SUM(COST) OVER (PARTITION BY COMPANYID, DETAIL)      COSTDETAIL, SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID)          LEGCOUNT, SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID)         CALLCOUNT, SUM(DURATION) OVER (PARTITION BY COMPANYID)          DURATION, SUM(COST) OVER (PARTITION BY COMPANYID)              COST FROM (  ");
    /**
     * Per-leg detail arm. Each leg becomes one row with LEGCOUNT 1 and its own CALLCOUNT, DURATION
     * and COST, so the window sums above do all the totalling. :detail is replaced before the
     * append with the bucket expression from CallListUtil.getRowDetailColumnName.
     */
    private final StringBuilder incomingBaseDetail = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE  ic.COMPANY1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID");
    /**
     * Prefixed to every month and quarter arm, so each arm exposes YEAR from the Dim_Date rows it
     * is built on.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");
    private final StringBuilder outgoingBaseDetail = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.COMPANY1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID");
    /**
     * Internal detail arms give each leg a CALLCOUNT of 0 and are keyed by STARTERCOMPANYID here
     * and by ENDCOMPANYID in the next fragment.
     */
    private final StringBuilder starterInternalBaseDetail = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, 1            AS LEGCOUNT, 0          AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID");
    private final StringBuilder endInternalBaseDetail = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, 1            AS LEGCOUNT, 0           AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID");

    /**
     * Month and quarter arm. Dim_Date is joined to every company, the subquery opened at the end
     * narrows this to companies with at least one matching leg, and legs are then left joined by
     * date window. A period without legs still yields a row with COUNT(ic.ID) 0, and ISNULL turns
     * its empty sums into 0. The subquery's WHERE is completed by the first date fragment and the
     * rewritten filter clause.
     */
    private final StringBuilder incomingBaseDetailMonth = new StringBuilder(" cp.COMPANYNAME AS COMPANYNAME,cp.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, COUNT(ic.ID)             AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.COMPANY1ST AS int)) END AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, cp.COMPANYID AS COMPANYID  FROM Dim_Date d JOIN company cp ON 1=1 JOIN (SELECT DISTINCT COMPANYID FROM Incomingcalls ic1 WHERE ");
    private final StringBuilder outgoingBaseDetailMonth = new StringBuilder(" cp.COMPANYNAME AS COMPANYNAME,cp.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, COUNT(oc.ID)              AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.COMPANY1ST AS int)) END AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, cp.COMPANYID AS COMPANYID  FROM Dim_Date d JOIN company cp ON 1=1 JOIN (SELECT DISTINCT COMPANYID FROM Outgoingcalls oc1 WHERE ");
    /**
     * The internal variants select STARTERCOMPANYID or ENDCOMPANYID in the subquery, and the join
     * appended after it matches on that same column.
     */
    private final StringBuilder starterInternalBaseDetailMonth = new StringBuilder(" cp.COMPANYNAME AS COMPANYNAME,cp.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, COUNT(ints.ID)            AS LEGCOUNT, 0          AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, cp.COMPANYID AS COMPANYID  FROM Dim_Date d JOIN company cp ON 1=1 JOIN (SELECT DISTINCT STARTERCOMPANYID FROM Internalcalls ints1 WHERE ");
    private final StringBuilder endInternalBaseDetailMonth = new StringBuilder(" cp.COMPANYNAME AS COMPANYNAME,cp.COMPANYCODE AS COMPANYCODE,  :detail AS DETAIL, COUNT(inte.ID)             AS LEGCOUNT, 0           AS CALLCOUNT, ISNULL(SUM(DURATION),0)     AS DURATION, ISNULL(SUM(COST),0)         AS COST, cp.COMPANYID AS COMPANYID  FROM Dim_Date d JOIN company cp ON 1=1 JOIN (SELECT DISTINCT ENDCOMPANYID FROM Internalcalls inte1 WHERE ");

    /**
     * Each closing fragment ends one derived table opened by the start fragments: the arm union,
     * the distinct-sum layer, the two row-numbering layers, then, through closeAll, the grouping
     * and grand-total layers. closeCustomColumns is appended only when the custom-column layer was
     * opened, which keeps the parentheses balanced.
     */
    private final StringBuilder closeBase = new StringBuilder(" ) A ");
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) AB ");
    private final StringBuilder closeBaseMid = new StringBuilder(" ) B) C) D ");
    /**
     * Repeats the CASE expression of startQuery so the grouped DETAIL and the selected DETAIL
     * agree. The company totals are part of the key because they are constant within each company.
     */
    private final StringBuilder closeQuery = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder closeQueryWithoutDiger = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL , LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    /**
     * YEAR is part of the key so that the same month or quarter number in two different years
     * stays in separate rows.
     */
    private final StringBuilder closeQueryYear = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL ,YEAR, LEGCOUNT, CALLCOUNT, DURATION, COST, DISTINCTCOUNT ");
    private final StringBuilder closeAll = new StringBuilder(" ) E) F ");
    /**
     * Left joins legs onto the date rows. The lower bound is the Dim_Date day, and the upper bound
     * is the second date fragment appended right after this text.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * Month arms group on year and month number from datepart(MM) together with the company
     * columns; the Q variants below use datepart(QQ) for quarters.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE,  ic.DURATION,ic.COST,ic.COMPANY1ST ");
    private final StringBuilder outgoingGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE, oc.DURATION,oc.COST,oc.COMPANY1ST ");
    private final StringBuilder internalStarterGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE,  ints.DURATION,ints.COST ");
    private final StringBuilder internalEndGroupBy = new StringBuilder("GROUP BY Year, datepart(MM, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE,  inte.DURATION,inte.COST ");

    private final StringBuilder incomingGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE,  ic.DURATION,ic.COST,ic.COMPANY1ST ");
    private final StringBuilder outgoingGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE, oc.DURATION,oc.COST,oc.COMPANY1ST ");
    private final StringBuilder internalStarterGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE,  ints.DURATION,ints.COST ");
    private final StringBuilder internalEndGroupByQ = new StringBuilder("GROUP BY Year, datepart(QQ, D.[Date]), cp.COMPANYID,cp.COMPANYNAME ,cp.COMPANYCODE,  inte.DURATION,inte.COST ");


    /**
     * Runs the paged list query and maps each row to one company entity. COMPANYNAME and COMPANYID
     * stay null when the column is null, which happens for legs whose company id has no company
     * row. Numeric columns read with getLong, getDouble or getInt give 0 for SQL NULL, as JDBC
     * specifies.
     */
    @Override
    public List<SummaryCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest request) {
        StringBuilder query = this.reportDirectionQueryDelegator(request);
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
            // When showUnitCode is true and COMPANYCODE is not empty, the code is appended in
            // parentheses: name NAME with code C7 becomes NAME (C7). A null name stays null.
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                name=name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")"):null;
            }

            // At most five custom columns are mapped. Seven definitions give 5, and no definitions
            // or a false flag give 0. Optional slots beyond that count are set to null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Fills tmp's value collectors from this row's custom columns. The list mapper passes
            // false for both flags and reads only getOptionalValueCollector; the detail and total
            // mappers pass true in one flag each and read other collectors.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false,false);

            // callCount is forced to 0 whenever internal calls are shown, whatever the CALLCOUNT
            // column holds. Duration and cost become display strings using the request's duration
            // type and number of decimal digits.
            return SummaryCompanyCallNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                            .build())
                    .organizationId(value)
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports(Long.valueOf(resultSet.getLong("DURATION")), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .cost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                    .companyId(resultSet.getInt("COMPANYID"))
                    .optional1(numOptionalColumns >= 1 ?  tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ?  tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ?  tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ?  tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ?  tmp.getOptionalValueCollector()[4] : null)
                    .pieChartStr("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                    .build();
        });
    }

    /**
     * Runs the detail query. Each row is one bucket of one company and carries the bucket values,
     * the company totals repeated on every bucket row, grand totals over all companies, and the
     * paging columns RCOUNT, DISTINCTCOUNT and DENSERANK. request.getDetail() must be non-null,
     * because equals is called on it.
     */
    @Override
    public List<SummaryCompanyCallNuxtEntity> getCallDetail(CallListReportNuxtRequest request) {
        StringBuilder query = this.reportDetailQueryDelegator(request);
        // YEAR is read only for months and quarters, the only breakdowns whose query selects that
        // column; for all other details year stays null.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                name=name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")"):null;
            }
            // Same cap of five custom columns as in getCallList.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            // The first flag is true here, and this mapper reads the plain, the detail and the
            // grand-total collectors of tmp.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true,false);

            return SummaryCompanyCallNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                            .build())
                    .organizationId(value)
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .year(isMonthBreakdown || isQuarterBreakdown ? resultSet.getInt("YEAR") : null)
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports(Long.valueOf(resultSet.getLong("DURATION")), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .durationL(resultSet.getLong("DURATION"))
                    .cost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ?  tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ?  tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ?  tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ?  tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ?  tmp.getOptionalValueCollector()[4] : null)
                    .companyId(resultSet.getInt("COMPANYID"))
                    .detail(resultSet.getString("DETAIL"))
                    .legCountDetail(resultSet.getLong("LEGCOUNTDETAIL"))
                    .callCountDetail(request.isShowInternalCalls() ? 0 :resultSet.getLong("CALLCOUNTDETAIL"))
                    .durationDetail(DateTimeUtility.setDurationOfReports(Long.valueOf(resultSet.getLong("DURATIONDETAIL")), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .costDetail(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COSTDETAIL")), request.getDigitsAfterFloatPoint()))
                    .durationLDetail(resultSet.getLong("DURATIONDETAIL"))
                    .optional1Detail(numOptionalColumns >= 1 ?  tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ?  tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ?  tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ?  tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ?  tmp.getOptionalDetailValueCollector()[4] : null)

                    // grand total
                    .legCountGrandTotal(resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .callCountGrandTotal(request.isShowInternalCalls() ? 0 : resultSet.getLong("GRANDTOTALCALLCOUNT"))
                    .durationGrandTotal(DateTimeUtility.setDurationOfReports(Long.valueOf(resultSet.getLong("GRANDTOTALDURATION")), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .costGrandTotal(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")), request.getDigitsAfterFloatPoint()))

                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .pieChartStr("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                    .rCount(resultSet.getLong("RCOUNT"))
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .build();

        });
    }

    /**
     * Runs the total query with queryForObject, which needs exactly one row. The outermost select
     * in countBegin aggregates without a GROUP BY, so it yields one row even when no company
     * matches; its null sums are then read as 0.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {
        StringBuilder query = this.reportCountDirectionQueryDelegator(request);
        return this.jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> {

            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            // Here the second flag is true, and only the grand-total collector is read afterwards.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false,true);

            return CountsOfReports.builder()
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                    .duration(resultSet.getLong("DURATION"))
                    .cost(resultSet.getDouble("COST"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ?  tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ?  tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ?  tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ?  tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ?  tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();

        });
    }

    /**
     * Assembles the list query. The WITH data comes first, then an outer SELECT * over derived
     * table c, which re-sums the union of per-direction arms per company. Value filters, a final
     * ORDER BY on c and an OFFSET/FETCH window follow. :hidecallcount becomes 0 or 1 and :detail
     * an empty string literal before the archive step.
     */
    private StringBuilder reportDirectionQueryDelegator(final CallListReportNuxtRequest request)
    {
        // tempSort is the sort key without its leading minus, for example -cost gives cost. The
        // minus itself is read again from request.getSort() when DESC is chosen. A null sort stays
        // null here, and setOrderAndSort treats it as empty.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Without top, TOP covers every row up to the end of the requested page: perPage 20 and
        // page 3 give TOP 60, and the final OFFSET/FETCH then cuts out the page. With top set, TOP
        // is the top value itself.
        int topNumber = Objects.nonNull(request.getTop()) ? request.getTop() : request.getPerPage() * request.getPage();
        StringBuilder topQuery = new StringBuilder("TOP ").append(topNumber);
        // Internal arms are added only when the request asks for internal calls and
        // ReportHelper.includeInternalForEntry agrees.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // This object supplies the WITH prefix, one filter clause per arm and the hide flag. Each
        // clause is appended directly after its arm's join, before the GROUP BY.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder valueFilters = CallListUtil.callListOrgValueFilterWhereClause(request, false);
        int isHide = 0;
        // The flag is turned into 1 or 0 and later spliced into every CASE WHEN 1 =
        // :hidecallcount, so 1 zeroes every CALLCOUNT column.
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        StringBuilder query = new StringBuilder();
        String.valueOf((request.getPage() - 1) * request.getPerPage());
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds its formula, under its placeholder name, to the outer company
        // select, where it is computed over the com rows. setOrderAndSort orders by that
        // placeholder name.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        query.append(clauses.getWithData());
        query.append(this.select)
                .append(this.all)
                .append(this.from)
                .append(this.select);
        // TOP here, and the inner ORDER BY at the end of each case, are added only when there are
        // no value filters. SQL Server accepts ORDER BY inside a derived table only together with
        // TOP, so the two must stay paired. With value filters, every company reaches the filter
        // before the OFFSET/FETCH window is applied.
        if (request.getValueFilters() == null) {
            query.append(topQuery);
        }
        query.append(this.queryBegin)
                .append(customColumnFormulasAndNames)
                .append(this.from);
        switch(request.getDirection()) {
            // Outgoing and incoming arms, plus the internal starter and end arms when they are
            // included. All of them feed com and are summed per company by queryBegin.
            case ALL : {
                query.append(this.select);
                query.append(this.outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(this.innerGroupBy);

                // UNION ALL keeps duplicate rows, so two arms that report the same company both
                // reach the regrouping and are added together rather than merged.
                query.append(this.union)
                        .append(this.select);
                query.append(this.incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(this.innerGroupBy);

                if (includeInternal) {
                    query.append(this.union)
                            .append(this.select);
                        query.append(this.starterInternalBaseQuery)
                                .append(clauses.getInternalStarter())
                                .append(this.innerGroupBy);

                    query.append(this.union)
                            .append(this.select);
                        query.append(this.endInternalBaseQuery)
                                .append(clauses.getInternalEnd())
                                .append(this.innerGroupBy);
                    }

                query.append(this.queryEnd);
                if (request.getValueFilters() == null) {
                    query.append(this.orderBy)
                            .append(this.setOrderAndSort(request, tempSort, false));
                }
                query.append(this.queryEnd2);
                break;
            }
            // Outgoing legs only; internal legs are counted for their starting company only.
            case OUTGOING : {
                    query.append(this.select);
                    query.append(this.outgoingBaseQuery)
                            .append(clauses.getOutgoing())
                            .append(this.innerGroupBy);
                    if (includeInternal) {
                        query.append(this.union)
                                .append(this.select);
                        query.append(this.starterInternalBaseQuery)
                                .append(clauses.getInternalStarter())
                                .append(this.innerGroupBy);
                    }
                    query.append(this.queryEnd);
                    if (request.getValueFilters() == null) {
                        query.append(this.orderBy)
                                .append(this.setOrderAndSort(request, tempSort, false));
                    }
                    query.append(this.queryEnd2);
                break;
            }
            // Incoming legs only; internal legs are counted for their ending company only.
            case INCOMING :{
                query.append(this.select);
                query.append(this.incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(this.innerGroupBy);
                if (includeInternal) {
                    query.append(this.union)
                            .append(this.select);
                    query.append(this.endInternalBaseQuery)
                            .append(clauses.getInternalEnd())
                            .append(this.innerGroupBy);
                }
                query.append(this.queryEnd);
                if (request.getValueFilters() == null) {
                    query.append(this.orderBy)
                            .append(this.setOrderAndSort(request, tempSort, false));
                }
                query.append(this.queryEnd2);
                break;
            }
            default : {
                query = new StringBuilder();
            }
        }
        long count = ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // valueFilters is placed after the c alias and before the final ORDER BY, so it applies to
        // the per-company totals. The final window comes from ReportHelper.resolveOffset and
        // resolveFetch.
        query.append(valueFilters)
                .append(this.queryEnd3)
                .append(setOrderAndSort(request, tempSort, false))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // Textual substitution over the whole text, including the fragments from the clauses and
        // the custom formulas. The list query has no bucket, so :detail becomes an empty string
        // literal.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":detail", "''"));
        // The archive step runs on the fully substituted text, and its result is what is logged
        // and run.
        query = this.utility.turnQueryIntoArchive(query, request);
        this.getLogger().debug("QUERY :: " + query.toString());
        return query;
    }

    private StringBuilder reportDetailQueryDelegator(final CallListReportNuxtRequest request)
    {
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder valueFilters = CallListUtil.callListOrgValueFilterWhereClause(request, false);

        // Only the text before the first space of each bound is used for the day difference.
        // Without dateStart or dateEnd, the first entry of dateRanges supplies the bound, so that
        // list must not be empty in that case.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");

        // This day count and the split bounds go to every getArrangedDateAddString call in the
        // month and quarter arms.
        Integer dateDifference = this.dateTimeUtility.dayDiff(start[0], end[0]);
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");

        // The month and quarter arms reuse each filter inside a subquery whose table has the alias
        // ic1, oc1, ints1 or inte1, so the alias prefix is rewritten. The word boundary leaves
        // longer names intact: ic.X becomes ic1.X, but tic.X is not changed.
        String incomingWhereClause = this.dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = this.dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = this.dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = this.dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        int isHide = 0;
        // Unlike the list and count builders, this check treats a null flag as not hidden.
        if (Boolean.TRUE.equals(clauses.getHideCallCount())){
            isHide = 1;
        }
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Five lists are built for each definition: formula and name with a DETAIL suffix for the
        // bucket value, formula and name for the company value, the bare name, a SUM that regroups
        // the bucket value, and the grand total. For placeholder optional2 these give
        // optional2DETAIL, optional2, SUM(optional2DETAIL) optional2DETAIL and
        // GRANDTOTALoptional2.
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
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames
                        .append(", ");
                // Total type 1 sums the bucket values of all result rows, as the built-in grand
                // totals do, and ISNULL turns a null sum into 0. Any other type, or none, uses the
                // definition's own grand-total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames
                            .append("ISNULL (SUM(")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append("DETAIL")
                            .append(") OVER () ")
                            .append(", 0) ");
                } else {
                    customGrandTotalColumnNames
                            .append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        StringBuilder query = new StringBuilder();
        // @limit is 20 for the callType and callDir details and request.getRow() or 5 for all
        // others. The WITH data follows the DECLARE and its semicolon, and then come the
        // grand-total layer and the grouping start. startQuery merges overflow buckets, while
        // days, months, quarters and hours take the variant that keeps every bucket.
        query.append(this.declareLimit)
                .append(!request.getDetail().equals("callType") && !request.getDetail().equals("callDir") ? (Objects.nonNull(request.getRow()) ? request.getRow() : 5) : 20)
                .append("; ")
                .append(clauses.getWithData())
                .append(this.startCountQuery)
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append(!request.getDetail().equals("days") && !isMonthBreakdown && !isQuarterBreakdown && !isHoursBreakdown ? this.startQuery : this.startQueryWithoutDiger);

        // The custom bucket sums and company values join the grouped select before DENSE_RANK
        // opens. The company values must also be in the GROUP BY tail, which is why
        // customColumnNames is appended after the close fragment.
        query.append(request.isHasCustomColumnDefinitions() ? customDetailColumnNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(this.denseRank);
// dense rank
        this.sortDenseRank(request, query, tempSort);

        // The year variants pass YEAR out and also partition the bucket sums by year. When
        // present, the custom layer sits between the row numbering and the sums and computes each
        // formula over the summed rows.
        query.append(!isMonthBreakdown && !isQuarterBreakdown ? this.midQuery : this.year);
        query.append(request.isHasCustomColumnDefinitions() ? this.from : "")
                .append(request.isHasCustomColumnDefinitions() ? this.select : "")
                .append(request.isHasCustomColumnDefinitions() ? this.all : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "")
                .append(!isMonthBreakdown && !isQuarterBreakdown ? this.midSum : this.midSumYear);

        // Same direction rules as the list query. Each arm is either the per-leg form with a
        // bucket expression and join from CallListUtil, or the Dim_Date form for months and
        // quarters.
        switch(request.getDirection()) {
            case ALL : {
                query.append(this.select);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    // The bucket expression and any extra join for this detail and the OUTGOING
                    // arm come from CallListUtil, and the arm's filter clause follows them.
                    query.append(this.outgoingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }else
                    {
                   // The pieces go in this order: YEAR, the Dim_Date select, the subquery WHERE
                   // completed by date fragment 1 and the date-free filter with its leading WHERE
                   // turned into AND, the join on company id, the leg join bounded by date
                   // fragment 2, the full filter as AND conditions, date fragment 3, and the month
                   // or quarter GROUP BY. replace swaps every WHERE in the filter text, not only
                   // the first.
                   query.append(this.yearQuery)
                            .append(this.outgoingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON cp.COMPANYID = occ.COMPANYID")
                            .append(this.outgoingJoinQuery)
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                            .append(" AND cp.COMPANYID = oc.COMPANYID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND " ))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                            .append(isQuarterBreakdown ? this.outgoingGroupByQ : this.outgoingGroupBy);

                }
                // UNION ALL between arms keeps each leg row, so the window sums above see every
                // leg once per arm.
                query.append(this.union);
                query.append(this.select);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(this.incomingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }else
                {
                    // Same piece order as the outgoing month arm, on Incomingcalls with subquery
                    // alias icd.
                    query.append(this.yearQuery)
                            .append(this.incomingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON cp.COMPANYID = icd.COMPANYID")
                            .append(this.incomingJoinQuery)
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                            .append(" AND cp.COMPANYID = ic.COMPANYID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND " ))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                            .append(isQuarterBreakdown ? this.incomingGroupByQ : this.incomingGroupBy);
                }
                // The internal arms follow only when includeInternal holds: starter and end in
                // ALL, starter only in OUTGOING, end only in INCOMING.
                if (includeInternal) {
                    query.append(this.union);
                    query.append(this.select);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(this.starterInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }else
                    {
                        // The internal month arms match on STARTERCOMPANYID or ENDCOMPANYID
                        // instead of COMPANYID, both in the subquery and in the leg join.
                        query.append(this.yearQuery)
                                .append(this.starterInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsc ON cp.COMPANYID = intsc.STARTERCOMPANYID")
                                .append(this.internalStarterJoinQuery)
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                                .append(" AND cp.COMPANYID = ints.STARTERCOMPANYID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND " ))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                                .append(isQuarterBreakdown ? this.internalStarterGroupByQ : this.internalStarterGroupBy );

                    }
                    query.append(this.union);
                    query.append(this.select);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(this.endInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }else
                    {
                        query.append(this.yearQuery)
                                .append(this.endInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intec ON cp.COMPANYID = intec.ENDCOMPANYID")
                                .append(this.internalEndJoinQuery)
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                                .append(" AND cp.COMPANYID = inte.ENDCOMPANYID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND " ))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                                .append(isQuarterBreakdown ? this.internalEndGroupByQ : this.internalEndGroupBy );
                    }
                }
                break;
            }

            // Outgoing arm plus, optionally, the internal starter arm, with the same two forms as
            // in ALL.
            case OUTGOING : {
                query.append(this.select);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(this.outgoingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }else
                {
                    query.append(this.yearQuery)
                            .append(this.outgoingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON cp.COMPANYID = occ.COMPANYID")
                            .append(this.outgoingJoinQuery)
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                            .append(" AND cp.COMPANYID = oc.COMPANYID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND " ))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                            .append(isQuarterBreakdown ? this.outgoingGroupByQ : this.outgoingGroupBy);

                }
                if (includeInternal){
                    query.append(this.union);
                    query.append(this.select);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(this.starterInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }else
                    {
                        query.append(this.yearQuery)
                                .append(this.starterInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsc ON cp.COMPANYID = intsc.STARTERCOMPANYID")
                                .append(this.internalStarterJoinQuery)
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                                .append(" AND cp.COMPANYID = ints.STARTERCOMPANYID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND " ))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                                .append(isQuarterBreakdown ? this.internalStarterGroupByQ : this.internalStarterGroupBy );

                    }

                }
                break;
            }
            // Incoming arm plus, optionally, the internal end arm, with the same two forms as in
            // ALL.
            case INCOMING :{
                query.append(this.select);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                query.append(this.incomingBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                        .append(clauses.getIncoming());
                }else
                {
                    query.append(this.yearQuery)
                            .append(this.incomingBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON cp.COMPANYID = icd.COMPANYID")
                            .append(this.incomingJoinQuery)
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                            .append(" AND cp.COMPANYID = ic.COMPANYID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND " ))
                            .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                            .append(isQuarterBreakdown ? this.incomingGroupByQ : this.incomingGroupBy);

                }
                if (includeInternal) {
                    query.append(this.union);
                    query.append(this.select);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(this.endInternalBaseDetail.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }else
                    {
                        query.append(this.yearQuery)
                                .append(this.endInternalBaseDetailMonth.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 1, start,  end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intec ON cp.COMPANYID = intec.ENDCOMPANYID")
                                .append(this.internalEndJoinQuery)
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference, 2, start,  end))
                                .append(" AND cp.COMPANYID = inte.ENDCOMPANYID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND " ))
                                .append(this.dateReportUtility.getArrangedDateAddString(dateDifference,3, start,  end))
                                .append(isQuarterBreakdown ? this.internalEndGroupByQ : this.internalEndGroupBy );

                    }

                }
                break;
            }
            default : {
                query = new StringBuilder();
            }
        }
        // Closes the arm union and the sum and numbering layers, adding the custom layer's closer
        // only when that layer was opened. It then applies the value filters and the grouping that
        // matches the start fragment chosen earlier: closeQuery for merged buckets, closeQueryYear
        // for months and quarters, and closeQueryWithoutDiger for days and hours.
        query.append(this.closeBase)
                .append(request.isHasCustomColumnDefinitions() ? closeCustomColumns : "")
                .append(this.closeBaseMid)
                .append(valueFilters)
                .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? this.closeQuery : this.closeQueryYear) : this.closeQueryWithoutDiger)
                .append(request.isHasCustomColumnDefinitions() ? customColumnNames : "")
                .append(this.closeAll);

        // count is the page size in companies from ReportHelper. When top is set and the page
        // would end past it, top becomes the upper rank.
        long count = ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop();

        // Paging is by company rank, not by row. With 10 per page, page 3 keeps ranks 21 to 30
        // with all their bucket rows; with top 25 it keeps ranks 21 to 25.
        query.append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage() - 1) * count + 1)
                .append(" AND ")
                .append((existTop ? request.getTop() : count * request.getPage()));
            this.sortDetails(request, query, tempSort);
        // Month-range details get YEAR as the last ordering key, after whatever sortDetails
        // appended.
        if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
            query.append(", YEAR ");
        }
        // Only :hidecallcount is substituted here, because the :detail tokens were already
        // replaced inside each arm.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        query = this.utility.turnQueryIntoArchive(query, request);
        if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug("QUERY:: " + query);
        }

        return query;
    }

    /**
     * Assembles the total query. Per-direction arms grouped by company id form tmp2, which is
     * merged per company into tmp and then counted and summed into one row. Custom definitions add
     * their formulas to the per-company layer and their grand-total formulas to the outer one.
     */
    private StringBuilder reportCountDirectionQueryDelegator(final CallListReportNuxtRequest request)
    {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        // Passes true here, where the list and detail builders pass false.
        StringBuilder valueFilters = CallListUtil.callListOrgValueFilterWhereClause(request, true);
        StringBuilder countQuery = new StringBuilder();
        int isHide = 0;
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        countQuery
                .append(clauses.getWithData())
                .append(this.countBegin)
                .append(customGrandTotalColumnNames)
                .append(this.from)
                .append(this.countThen)
                .append(customColumnFormulasAndNames)
                .append(this.from);
        switch(request.getDirection()) {
            case ALL : {
                // Each arm gets its filter clause and then a GROUP BY on the arm's own id column,
                // the same column it selects as COMPANYID.
                countQuery.append(this.countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(this.groupBy)
                        .append("oc.COMPANYID")
                        .append(this.union)
                        .append(this.countIncoming)
                        .append(clauses.getIncoming())
                        .append(this.groupBy)
                        .append("ic.COMPANYID");
                if (includeInternal) {
                    countQuery.append(this.union)
                            .append(this.countInternalStarter)
                            .append(clauses.getInternalStarter())
                            .append(this.groupBy)
                            .append("ints.STARTERCOMPANYID")
                            .append(this.union)
                            .append(this.countInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append(this.groupBy)
                            .append("inte.ENDCOMPANYID");
                }
                // countEnd closes the union as tmp2 and countEnd2 groups it per company as tmp.
                // The value filters follow the tmp alias.
                countQuery.append(this.countEnd)
                        .append(this.countEnd2)
                        .append(valueFilters);
                break;
            }

            case OUTGOING : {
                countQuery.append(this.countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(this.groupBy)
                        .append("oc.COMPANYID");
                if (includeInternal) {
                    countQuery.append(this.union)
                            .append(this.countInternalStarter)
                            .append(clauses.getInternalStarter())
                            .append(this.groupBy)
                            .append("ints.STARTERCOMPANYID");
                }
                countQuery
                        .append(this.countEnd)
                        .append(this.countEnd2)
                        .append(valueFilters);
                break;
            }
            case INCOMING :{
                countQuery.append(this.countIncoming)
                        .append(clauses.getIncoming())
                        .append(this.groupBy)
                        .append("ic.COMPANYID");

                if (includeInternal) {
                    countQuery.append(this.union)
                            .append(this.countInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append(this.groupBy)
                            .append("inte.ENDCOMPANYID");
                }
                countQuery
                        .append(this.countEnd)
                        .append(this.countEnd2)
                        .append(valueFilters);
                break;
            }
            default : {
                countQuery = new StringBuilder();
            }
        }
        // Same hide substitution as in the other builders; no :detail token is replaced in this
        // query.
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide));
        countQuery = this.utility.turnQueryIntoArchive(countQuery, request);
        this.getLogger().debug("COUNT QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Maps the sort key to a list-query column name with ASC, or DESC when the raw sort starts
     * with a minus: -cost gives COST DESC. Unknown keys and a null sort give COMPANYNAME
     * ascending. request.getSort() is read only in the matched branches, so a null sort reaches
     * the default without being dereferenced.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, final String tempSort, final boolean isInner) {
        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(tempSort, "")) {
            case "organization":
                orderKey.append("COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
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
                // An optional key is used only when some definition has that exact placeholder
                // name. optional3 with no definition named optional3 falls back to COMPANYNAME
                // ASC.
                if (request.isHasCustomColumnDefinitions()){
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderOptionals(request, isInner, orderKey, "optional1");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderOptionals(request, isInner, orderKey, "optional2");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderOptionals(request, isInner, orderKey, "optional3");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderOptionals(request, isInner, orderKey, "optional4");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderOptionals(request, isInner, orderKey, "optional5");
                    } else {
                        orderKey.append("COMPANYNAME ASC");
                    }
                    break;
                }
                orderKey.append("COMPANYNAME ").append("asc");
                break;
        }
        return orderKey;
    }

    /**
     * With isInner true, orders by the first base column of the first matching definition that has
     * base columns, mapped through the value-filter column map or used as it is, and falls back to
     * COMPANYNAME when none qualifies. Otherwise it orders by the placeholder name. Every call in
     * this class passes false.
     */
    private void orderOptionals(CallListReportNuxtRequest request, boolean isInner, StringBuilder orderKey, String optionalType) {
        if (isInner) {
            String order = request.getCustomColumnDefinitions().stream()
                    .filter(customColumnDefinition -> customColumnDefinition.getColumnPlaceholderName().equals(optionalType)
                            && !CollectionUtils.isEmpty(customColumnDefinition.getBaseColumns()))
                    .map(CustomColumnDefinition::getBaseColumns).findFirst().orElse(Collections.singletonList("COMPANYNAME")).get(0);
            orderKey.append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.getOrDefault(order, order))
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
        } else {
            orderKey.append(optionalType).append(request.getSort().startsWith("-") ? " DESC" : " ASC");
        }
    }

    /**
     * tempSort must be non-null, because a switch on a null String throws NullPointerException.
     * The default orders by COMPANYNAME with the database's default ascending direction.
     */
    private void sortDenseRank(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "organization":
                query.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                break;
            case "callCount":
                query.append(" ORDER BY CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                break;
            case "legCount":
                query.append(" ORDER BY LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                break;
            case "duration":
                query.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                break;
            case "cost":
                query.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                    }else  if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                    }else  if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                    }else  if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                    }else  if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", COMPANYID ");
                    }else {
                        query.append(" ORDER BY COMPANYNAME ").append(", COMPANYID ");
                    }
                    break;
                }
                query.append(" ORDER BY COMPANYNAME ").append(", COMPANYID ");
                break;
        }
    }

    /**
     * Orders the rows of the page. The company-level value comes first; then, depending on the
     * detail kind, the bucket value, YEAR and DETAIL for quarters, or DETAIL for call-type and
     * number-range details; and finally COMPANYID. Month and call-direction details get no bucket
     * key in most cases, and months gain YEAR after this call.
     */
    private void sortDetails(CallListReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "organization":
                query.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // The bucket value follows in the same direction only for details outside every
                // listed group. For -organization on such a detail the result is ORDER BY
                // COMPANYNAME DESC, DETAIL DESC, COMPANYID.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", YEAR,DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", COMPANYID ");
                break;

            case "callCount":
                query.append(" ORDER BY CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                // The quarter group is not in this exclusion list, so quarter details also take
                // CALLCOUNTDETAIL as their second key.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", CALLCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", COMPANYID ");
                break;

            case "legCount":
                query.append(" ORDER BY LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", LEGCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }

                query.append(", COMPANYID ");
                break;

            case "duration":
                query.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", DURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }

                query.append(", COMPANYID ");
                break;

            case "cost":
                query.append(" ORDER BY COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                        && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                        .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                query.append(", COMPANYID ");
                break;



            default:
                if (request.isHasCustomColumnDefinitions()){
                    // For a matched optional key, the company value orders first. Details outside
                    // the listed groups then order their bucket rows by COSTDETAIL in the sort
                    // direction, and COMPANYID closes the order.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }else
                    if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }else
                    if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }else
                    if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }else
                    if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }else {
                        query.append(" ORDER BY COMPANYNAME ");
                    }
                    if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))
                            && CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
                            .noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                    }else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                            || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                            .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                        query.append(" ,DETAIL ");
                    }
                    query.append(", COMPANYID ");
                    break;
                }
                // Without custom definitions, an unknown key orders by COMPANYNAME plus the bucket
                // keys for quarters, call types and number ranges, and appends no COMPANYID.
                query.append(" ORDER BY COMPANYNAME ");
                if (CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(", YEAR,DETAIL ");
                }else if (CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))
                        || CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
                        .anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    query.append(" ,DETAIL ");
                }
                break;
        }
    }

    /**
     * Spring supplies the four collaborators through this constructor, the only one in the class,
     * when it creates the repository bean.
     */
    public SummaryCompanyCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility, final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }

}
