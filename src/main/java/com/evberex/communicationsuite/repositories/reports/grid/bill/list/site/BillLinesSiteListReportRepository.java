/*
 * Builds and runs SQL Server queries for a per-site bill report in two modes: a list with one row
 * per site (or per site and bill date), and a detail view that breaks each site down by line type,
 * user title, user type or bill date. Both builders join the fixed SQL fragments held in this
 * class's fields with BillReportsFilter WHERE clauses, the request's custom column formulas and a
 * sort clause. getBillList pages with OFFSET/FETCH. getBillDetail pages by a DENSERANK window over
 * site groups. The row mappers turn columns into BillListReport values, and the shown code only
 * reads the fragment fields, so no per-request state is kept.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Spring repository built through its constructor. Every call builds a fresh StringBuilder query,
 * so concurrent calls share only the fragment fields, which they read and never change. Fragments
 * are appended back to back with no separators, so each must keep its leading and trailing spaces
 * or adjacent SQL tokens run together.
 */
@Repository
public class BillLinesSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

    /**
     * Set once by the constructor. The list query runs with an empty parameter source, and the
     * detail query binds two named parameters.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Outermost list projection. Its window aggregates run over the whole filtered result before
     * OFFSET/FETCH trims it. Every page row therefore carries RCOUNT, the total number of matching
     * rows, and grand totals across all pages rather than the page alone. GRANDTOTALCALCULATEDDIFF
     * is total bill cost minus total discounted cost, e.g. 1200 - 900 = 300.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT *, COUNT(*) OVER () RCOUNT, SUM(BILLCOUNT) OVER ()" +
            "                                                                              " +
            " GRANDTOTALBILLCOUNT, SUM(BILLCOST) OVER ()                                    " +
            "                                                              GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER ()                                             " +
            "                                       GRANDTOTALDISCOUNTEDCOST, SUM(BILLCOST) OVER () - SUM(DISCOUNTEDCOST) OVER ()                               " +
            "                                         GRANDTOTALCALCULATEDDIFF ");

    /**
     * Opens an extra derived table only when custom columns exist, so their formulas become
     * aliases that the outer grand-total formulas and ORDER BY can name. closeSelectAll must be
     * appended under the same condition, or the parentheses no longer balance.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    /**
     * Generic opener reused by both builders. Each use is matched by a later closing alias, so
     * adding or removing one needs a matching change on the closing side.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");

    private final StringBuilder billDate = new StringBuilder(" BILLDATE, ");
    /**
     * Per-site list columns read from the DISTINCT layer below. CALCULATEDDIFF stays NULL when
     * there is no discounted cost instead of equalling the full bill cost, e.g. cost 500 with
     * discounted 420 gives 80, but with NULL discounted it gives NULL.
     */
    private final StringBuilder aggregateSelect = new StringBuilder(" SITENAME,SITECODE,  SITEID,  COMPANYID, TYPE1NULLCHECK, LINECOUNT, " +
            "GRANDTOTALLINECOUNT, BILLCOUNT, BILLCOST, DISCOUNTEDCOST            AS DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS" +
            " NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF ");

    /**
     * Core of the dated list. Costs are window sums per site, company and raw bill date, so every
     * line row of a site and date carries the same totals, and the DISTINCT layer above collapses
     * them to one row. BILLCOUNT comes from the T1 subquery opened at the end of this fragment.
     * TYPE1NULLCHECK is 1 on every row when any BillItemTypes row has a NULL TYPE1, otherwise
     * NULL. A missing site, or one named 'Tanımsız', is labelled from the company name.
     */
    private final StringBuilder query = new StringBuilder(" SITENAME,SITECODE,  SITEID, COMPANYID, TYPE1NULLCHECK, SUM(COST) OVER" +
            " (PARTITION BY SITEID,COMPANYID, BILLDATE)               BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION" +
            " BY SITEID,COMPANYID, BILLDATE)     DISCOUNTEDCOST, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM " +
            "(SELECT BILLDATE, L.COMPANYID,  L.SITEID, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' " +
            "THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE, L.COST COST, L.DISCOUNTEDCOST" +
            " DISCOUNTEDCOST,  CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 " +
            "THEN 1 END  AS TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM Lines L WITH " +
            "(NOLOCK) LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID, L.BILLDATE)" +
            " AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");

    /**
     * Undated counterpart of query. The sums and the T1 bill counts are partitioned only by site
     * and company, so all bill dates of a site fold into one row. T1 must receive the lines WHERE
     * clause right after this fragment.
     */
    private final StringBuilder queryBill = new StringBuilder(" SITENAME,SITECODE,  SITEID, COMPANYID, TYPE1NULLCHECK, SUM(COST) OVER" +
            " (PARTITION BY SITEID,COMPANYID)               BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION" +
            " BY SITEID,COMPANYID)     DISCOUNTEDCOST, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM " +
            "(SELECT L.COMPANYID,  L.SITEID, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' " +
            "THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE, L.COST COST, L.DISCOUNTEDCOST" +
            " DISCOUNTEDCOST,  CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 " +
            "THEN 1 END  AS TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM Lines L " +
            "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID) AS BILLCOUNT FROM Lines" +
            " L WITH (NOLOCK) ");

    /**
     * Closes T1, the count of filtered line rows per partition, and joins it back to each line by
     * ID, then joins site and company for the name label. The lines WHERE clause has to sit
     * between the fragment that opens T1 and this one.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID LEFT JOIN Sites S on " +
            "S.SITEID = L.SITEID LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");
    /**
     * Line counts for the undated list. The innermost select lists distinct phone numbers under
     * the same site label expression as the outer query. The GROUP BY then leaves one row per
     * label and number, so COUNT OVER the label gives the distinct numbers per site, and COUNT
     * OVER () gives all label-number pairs. For example, numbers a, a, b in one site give
     * LINECOUNT 2.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT" +
            " SITENAME, COUNT(GSMNO) OVER (PARTITION BY SITENAME) LINECOUNT, COUNT(GSMNO) OVER ()" +
            " GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL OR SITENAME" +
            " = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, USERID" +
            "       FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID" +
            " LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Joins the counts on the computed site label, not on an ID. This CASE must stay identical to
     * the label expression inside the subquery, or sites stop matching their counts and get NULL
     * line counts.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY SITENAME, GSMNO) " +
            "LC ON LC.SITENAME = CASE " +
            " WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE " +
            "S.SITENAME END ");

    /**
     * The dated list has no line counts. A one-row table of NULLs joined on 1=1 keeps LINECOUNT
     * and GRANDTOTALLINECOUNT as columns without multiplying rows, and the mapper shows the NULL
     * as an empty string.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS" +
            " GRANDTOTALLINECOUNT) LC ON 1=1 ");

    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");

    /**
     * Moves a bill date to the first day of its month by adding 1 - DAY days, e.g. day 17 shifts
     * by -16 to day 1, so the DISTINCT layer yields one row per site and month.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");

    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    /**
     * Grouping by L.ID keeps one row per line in the inner query, so the window sums above count
     * each line once. The trailing closes end the inner, DISTINCT and per-site layers opened
     * earlier, in that order.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.SITEID," +
            " L.COMPANYID, S.SITENAME,s.SITECODE, COMPANYNAME,  LINECOUNT, GRANDTOTALLINECOUNT," +
            " BILLCOUNT,L.COST,L.DISCOUNTEDCOST ) A ) B ) C");

    /**
     * Undated group-by. BILLDATE is left out, so lines of all dates share one site partition
     * above.
     */
    private final StringBuilder groupByBill = new StringBuilder(" GROUP BY L.ID, LINETYPE, L.SITEID, L.COMPANYID," +
            " S.SITENAME, s.SITECODE, COMPANYNAME,  LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST,L.DISCOUNTEDCOST " +
            " ) A ) B ) C ");

    /**
     * Pairs with fromSelectAll; appended only when custom columns exist.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) D ");
    /**
     * Detail only: the month start cast to text, so a date breakdown can put dates in the same
     * TYPE column as text labels. fullBillDate below keeps the exact date instead.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");

    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) " +
            " / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) " +
            "AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");

    private final StringBuilder outerSelectDetail = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, CASE" +
            " WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS                       TYPE, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS                       BILLCOUNT, CASE" +
            " WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS                       LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, " +
            "DISTINCTCOUNT ");

    /**
     * Opens the rank window; sortDenseRank writes its ORDER BY before closeDenseRank is appended.
     * The final WHERE pages on this rank.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) AS TOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID) AS TOTALCALCULATEDDIFF, SUM(BILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) AS TOTALBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID, COMPANYID) " +
            "               AS DISTINCTCOUNT ");
    /**
     * Same as selectSum but also partitioned by BILLDATE, so totals, capping and DISTINCTCOUNT
     * apply to each site and bill date separately.
     */
    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, SUM(BILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID,BILLDATE) AS TOTALBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER " +
            "(PARTITION BY SITEID, COMPANYID,BILLDATE) " +
            "               AS DISTINCTCOUNT ");

    /**
     * Numbers the type rows of each site by ascending BILLCOST, with TYPE as tie-break so equal
     * costs get a repeatable order. The lowest-cost types keep their own rows and the rest fall
     * into the merged row. The trailing SELECT * opens the layer that receives the custom DETAIL
     * formulas and the filter columns.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID" +
            " ORDER BY SITEID, COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * Dated counterpart: numbering restarts for each site and bill date.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER " +
            "(PARTITION BY SITEID, COMPANYID,BILLDATE" +
            " ORDER BY SITEID, COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * Range-delta columns: the largest change and the largest next-row change within a site. They
     * are computed one layer above the per-row deltas, and filtered one layer above this, because
     * a window result cannot be tested in the WHERE of the SELECT that computes it.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXDELTABILLCOUNT ");

    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXLEADDELTABILLCOUNT ");

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXDELTABILLCOST ");

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXLEADDELTABILLCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MAXLEADDELTACALCULATEDDIFF ");

    /**
     * Minimum counterparts. Each alias is 'MIN' plus the delta column name, which
     * appendMinMaxDeltaClause rebuilds by concatenation, so renaming one side breaks the
     * predicate.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINDELTABILLCOUNT ");

    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINLEADDELTABILLCOUNT ");

    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINDELTABILLCOST ");

    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINLEADDELTABILLCOST ");

    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINDELTACALCULATEDDIFF ");

    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID) MINLEADDELTACALCULATEDDIFF ");

    /**
     * Copies the next type row's delta onto the current row, ordered by TYPE like the LAG that
     * produced the delta. A delta filter can then keep both rows around a qualifying step.
     */
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER " +
            "(PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");

    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");

    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER " +
            "(PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");

    /**
     * Type-level detail columns. The layer below keeps one row per phone number and type (and date
     * when shown), so COUNT(GSMNO) per site and type counts that type's lines, and COUNT over all
     * rows gives the grand total. The DISTINCT placed before this fragment then leaves one row per
     * site and type. TYPE1NULLCHECK becomes a sum over all rows, with NULL read as 0.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, " +
            "SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, BILLCOST, BILLCOUNT, TOTALBILLCOUNT, " +
            " COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT, COUNT(GSMNO) OVER (PARTITION BY SITEID,COMPANYID, TYPE) " +
            "LINECOUNT,TOTALLINECOUNT,  TYPE, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS " +
            "                      CALCULATEDDIFF ");

    /**
     * Window columns that a MIN, MAX or AVERAGE detail filter compares against. Each is computed
     * per site, so such a filter keeps or drops a site's type rows together.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY SITEID,COMPANYID) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY SITEID,COMPANYID) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY SITEID,COMPANYID) AVGBILLCOUNT ");
    /**
     * Change from the previous type row in TYPE order. The first row of a site has no predecessor
     * and gets NULL, e.g. counts 5 then 9 give NULL and 4.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");

    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTABILLCOST ");

    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY SITEID,COMPANYID) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY SITEID,COMPANYID) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY SITEID,COMPANYID) AVGCALCULATEDDIFF ");
    /**
     * Computed from cost minus discounted cost directly, because CALCULATEDDIFF is defined in the
     * same SELECT and cannot be referenced there. The result is NULL when the row has no
     * discounted cost.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");

    /**
     * Sums costs and counts line IDs per site, date and type. COUNT(DISTINCT) cannot be used with
     * OVER, so distinct counts are taken as the maximum DENSE_RANK: line IDs 7, 7, 9 rank 1, 1, 2,
     * giving 2 bills. The same trick over GSMNO gives the site's distinct lines. The fragment ends
     * inside a SELECT list, where the detail switch appends the expression that becomes TYPE.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK," +
            "GSMNO, SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST)" +
            " OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID,BILLDATE) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, " +
            "DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, " +
            " DENSE_RANK() OVER (PARTITION BY SITEID,COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Undated counterpart. Bill counts are per site and type, and TOTALBILLCOUNT is per site
     * across all dates.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK," +
            "GSMNO, SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST)" +
            " OVER (PARTITION BY SITEID, COMPANYID, TYPE) DISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) TOTALBILLCOUNT,  " +
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, TYPE FROM " +
            "(SELECT *, " +
            "DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT, " +
            " DENSE_RANK() OVER (PARTITION BY SITEID,COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Source columns for TYPE in the line type, title and user type breakdowns. One is appended
     * just before asTypeAndInnerSelectStart aliases it.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT ");
    /**
     * Innermost detail row per line: identifiers, the site label rule shared with the list query,
     * phone number and costs. It must be followed by a fragment that supplies TYPE1NULLCHECK and,
     * for breakdowns, the type source column.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID, CASE WHEN S.SITENAME " +
            "IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
            "ELSE S.SITENAME END AS SITENAME,SITECODE,GSMNO,  L.COST               " +
            "                     COST, L.DISCOUNTEDCOST                          DISCOUNTEDCOST ");
    /**
     * These pieces wrap localized bundle labels in single-quoted SQL literals, mapping LINETYPE 1
     * to 5 to names. Any other code yields NULL, which the mapper shows as '-'. The labels are
     * written as-is, so they must not contain a single quote.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");
    /**
     * Lines without a user (USERID 0 or NULL) get '-' instead of a title. The user type expression
     * below follows the same rule.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");
    /**
     * Common FROM for every breakdown. The title and user type cases append their user joins after
     * it and before the filter WHERE.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN " +
            "Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID " +
            "LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");
    /**
     * Groups on every selected line column so the breakdown SELECT stays valid. The line type,
     * title and user type cases extend it with their extra columns.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.SITEID, L.COMPANYID, S.SITENAME," +
            "SITECODE, COMPANYNAME, GSMNO,L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * Closes the five layers from the innermost line select up to the layer that holds the custom
     * DETAIL formulas or lead deltas. Non-range detail filters then attach their WHERE to the
     * query just outside.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Starting GROUP BY for the range-delta layer. Filter clauses extend a per-request copy, never
     * this field.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY SITEID, COMPANYID, SITENAME,SITECODE, TYPE, TYPE1NULLCHECK, BILLCOUNT,LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

    /**
     * Bare column names used in filter predicates. appendMinMaxDeltaClause strips their padding
     * before prefixing MIN or MAX.
     */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");

    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");

    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");

    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");

    /**
     * Closes the extra layer opened when range-delta filters exist.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the row-number and total layers, after which the outer GROUP BY follows.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, SITENAME,SITECODE, SITEID, " +
            "COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,BILLDATE,  RROWNO, CASE WHEN RROWNO = @limit " +
            "THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Undated counterpart with no bill date terms; custom placeholder columns are appended after
     * it.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY " +
            "SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,  " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END,CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit " +
            "THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Closes the ranked layer; the unit min/max filter WHERE then applies to it from outside.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    /**
     * Closes the custom-column and outermost total layers, after which the DENSERANK paging WHERE
     * follows.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * Runs the list query with no bound parameters. The mapper runs once per row, rebuilding the
     * name, the optional-value arrays and the date for each row.
     */
    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        return jdbcTemplate.query(listQueryBuilder(request, showBillDate).toString(),
                new MapSqlParameterSource(),
                (resultSet, i) -> {

                    // A NULL SITENAME stays null. SITEID falls back to 0 here, while the detail
                    // mapper keeps it null.
                    String name = resultSet.getObject("SITENAME") == null ? null : resultSet.getString("SITENAME");
                    Long value = resultSet.getObject("SITEID") == null ? 0 : resultSet.getLong("SITEID");
                    // With unit codes requested and a non-empty SITECODE, the code is added in
                    // parentheses, e.g. 'Central' with 'C12' becomes 'Central (C12)'. A null name
                    // stays null.
                    if (Objects.nonNull(request.getShowUnitCode()) &&
                            request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("SITECODE"))) {
                        name = (name != null ? name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")") : null);
                    }

                    // These arrays stay empty when no custom columns are defined. The builder
                    // below reads an index only when numOptionalColumns is larger than it, so
                    // empty arrays are never indexed.
                    Object[] optionalValues = {};
                    Object[] grandTotalOptionalValues = {};
                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // Only the first five definitions map to optional1 to optional5, although
                        // the query computes every defined column.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];
                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            // A '%' in the column name marks a rate, which CustomColumnBuilder
                            // formats. Other values are read as double and formatted to the
                            // requested number of decimal places.
                            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue;
                            String grandTotalValue;
                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null
                                        : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                        request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null
                                        : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                        request.getDigitsAfterFloatPoint());
                            }
                            // A zero value is blanked so the cell shows empty instead of 0.
                            // getDouble reads SQL NULL as 0, but a NULL column already gave a null
                            // formatted value, so it stays null. Grand totals follow the same
                            // rule.
                            optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0d
                                    ? null
                                    : cValue;
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0d
                                    ? null
                                    : grandTotalValue;
                        }
                    }
                    // '-' for a row without a bill date, and empty when dates are not shown.
                    String billDateValue = showBillDate ? resultSet.getObject("BILLDATE") == null ? "-" :
                            resultSet.getString("BILLDATE") : "";

                    // Effectively final copy of name, so the lambda below can capture it.
                    String finalName = name;
                    // Export requests get the plain name. Otherwise organization is an actionable
                    // object for the 'site' target, and the dated form also carries the bill date.
                    // Missing line counts become '' and missing bill counts '-1'. CALCULATEDDIFF
                    // is blanked when NULL or equal to a Double 0.0. Grand totals use getInt and
                    // getDouble, which return 0 for NULL, so they always format as numbers. Each
                    // ResultSetProcessor lambda is invoked on the spot and reads the current row.
                    return BillListReport.builder()

                            .organization(((ResultSetProcessor) () ->
                                    Objects.nonNull(request.getExportDefinition()) ? finalName :
                                            showBillDate ? MultipleActionableData.builder()
                                                    .text(finalName)
                                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange
                                                            ("organization", "site", finalName, value, billDateValue)).build()
                                                    : ActionableData.builder()
                                                    .text(finalName)
                                                    .values(ReportUtility.buildActionableDataValue("organization", "site", finalName, value)).build())
                                    .process())
                            .organizationId(value)
                            .lineCount(resultSet.getObject("LINECOUNT") == null ?
                                    "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                            .billCount(resultSet.getObject("BILLCOUNT") == null ?
                                    "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))

                            .cost(resultSet.getObject("BILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") != null &&
                                    !resultSet.getObject("CALCULATEDDIFF").equals(0.0) ?
                                    Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()) : null)

                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))

                            .billDate(((ResultSetProcessor) () ->
                                    showBillDate ? resultSet.getObject("BILLDATE") == null
                                            ? "-" : resultSet.getString("BILLDATE") : "")
                                    .process().toString())

                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ?
                                    "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                    request.getDigitsAfterFloatPoint()))
                            .build();
                });
    }

    /**
     * Runs the detail query with two localized labels bound as named parameters. Each row is one
     * capped type row, carrying both its own *Detail values and the site-level totals repeated on
     * every row of its group.
     */
    @Override
    public List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle,
                                              boolean showBillDate) {
        // A date breakdown already puts the date into TYPE, so the separate date column is turned
        // off for it, e.g. showBillDate true with detail 'date' gives showDate false.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // True only for the four known breakdown names. Used below to blank discounted values
        // under a type filter unless a breakdown is active.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // Bound as :discount and :bulkDiscount for any fragment of the query, such as filter
        // clauses or custom formulas, that names them.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));
        // The query is built with showDate, not showBillDate, so the query shape and the mapping
        // agree on whether BILLDATE is meaningful.
        return jdbcTemplate.query(detailQueryBuilder(request, showDate, bundle).toString(), mapParams,
                (resultSet, i) -> {

                    String name = resultSet.getObject("SITENAME") == null ? null : resultSet.getString("SITENAME");
                    // Unlike the list mapper, a missing SITEID stays null, so organizationId can
                    // be null here.
                    Long value = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");
                    if (Objects.nonNull(request.getShowUnitCode()) &&
                            request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("SITECODE"))) {
                        name = (name != null ? name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")") : null);
                    }

                    Object[] optionalValues = {};
                    Object[] optionalDetailValues = {};
                    Object[] grandTotalOptionalValues = {};
                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // Same five-column cap as the list. Each custom column yields three
                        // values: the site total (placeholder), the per-type value (placeholder
                        // plus DETAIL) and the grand total (GRANDTOTAL plus placeholder).
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        optionalDetailValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];
                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue;
                            String dValue;
                            String grandTotalValue;
                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                // Per-type value of the custom column, read from the SUM alias the
                                // ranked layer gives it.
                                dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null
                                        : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                        request.getDigitsAfterFloatPoint());
                                dValue = resultSet.getObject(columnPlaceholderName + "DETAIL") == null ? null
                                        : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")),
                                        request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null
                                        : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                        request.getDigitsAfterFloatPoint());
                            }
                            // Zero values are blanked at all three levels, as in the list mapper.
                            optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0d
                                    ? null
                                    : cValue;
                            optionalDetailValues[j] = Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0d
                                    ? null
                                    : dValue;
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0d
                                    ? null
                                    : grandTotalValue;

                        }
                    }
                    // Dated actionable links only when showDate holds. A date breakdown gets plain
                    // site links.
                    String billDateValue = showDate ? resultSet.getObject("BILLDATE") == null ? "-" :
                            resultSet.getString("BILLDATE") : "";

                    String finalName = name;
                    // lineCountDetail, lineCount and grandTotalLineCount are blank whenever dates
                    // are shown. With a type filter outside a breakdown, the per-type discounted
                    // cost and difference are blanked. The TOTAL* columns fill the site-level
                    // fields. DISTINCTCOUNT and DENSERANK are passed on, so the caller can tell
                    // how many types a site had before capping and which rows belong to one group.
                    return BillListReport.builder()
                            .organization(((ResultSetProcessor) () ->
                                    Objects.nonNull(request.getExportDefinition()) ? finalName :
                                            showDate ? MultipleActionableData.builder()
                                                    .text(finalName)
                                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange
                                                            ("organization", "site", finalName, value, billDateValue)).build()
                                                    : ActionableData.builder()
                                                    .text(finalName)
                                                    .values(ReportUtility.buildActionableDataValue("organization", "site", finalName, value)).build())
                                    .process())
                            .organizationId(value)
                            .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ?
                                    String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                            .billCountDetail(resultSet.getObject("BILLCOUNT") == null ?
                                    "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(resultSet.getObject("BILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("CALCULATEDDIFF") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0] : null)
                            .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1] : null)
                            .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2] : null)
                            .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3] : null)
                            .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4] : null)
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                            .billDate(((ResultSetProcessor) () ->
                                    showDate ? resultSet.getObject("BILLDATE") == null
                                            ? "-" : resultSet.getString("BILLDATE") : "")
                                    .process().toString())
                            .lineCount((resultSet.getObject("TOTALLINECOUNT") != null && !showDate) ?
                                    String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                            .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ?
                                    "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .cost(resultSet.getObject("TOTALBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                            .denseRank(resultSet.getInt("DENSERANK"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ?
                                    String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                    request.getDigitsAfterFloatPoint()))
                            .build();
                });
    }

    /**
     * Assembles the list SQL from the outside in: window totals, the optional custom-column layer,
     * the per-site projection, the DISTINCT layer and the core line query with its filters. The
     * closing group-by, the unit min/max filter, ORDER BY and OFFSET/FETCH follow. Returns the
     * builder, which the caller turns into a string.
     */
    private StringBuilder listQueryBuilder(BillListReportRequest request, boolean showBillDate) {
        var filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        // A leading '-' marks descending order. tempSort holds the bare key, e.g. '-cost' gives
        // 'cost', while sort reads the sign from the original value.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Every definition is added to the SQL, not only the five the mapper reads. Formulas and
        // grand-total formulas are inserted verbatim from the definitions.
        if (request.isHasCustomColumnDefinitions())
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                // Each grand-total formula is aliased GRANDTOTAL plus the placeholder, e.g.
                // optional2 gives GRANDTOTALoptional2, the name the mapper reads.
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        // Grand-total formulas go into the outermost SELECT list beside the window totals. The
        // per-row formulas go into the optional layer below, so grand-total formulas see the
        // per-row aliases as columns.
        result.append(selectAll)
                .append(customGrandTotalColumnNames)
                .append(request.isHasCustomColumnDefinitions() ? fromSelectAll : "")
                .append(customColumnFormulasAndNames)
                .append(fromSelect);

        // Dated branch: the date expression is selected both in the per-site projection and, as
        // month start or exact date, in the DISTINCT layer.
        if (showBillDate) {
            result.append(billDate)
                    .append(aggregateSelect)
                    .append(selectDistinct);

            // FullDate 1 keeps exact bill dates. Any other value, including null, groups by month
            // start.
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);

            // The lines WHERE clause filters the T1 count subquery, and the general WHERE clause
            // filters the joined lines. Both come from BillReportsFilter and must keep this order.
            result.append(query)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append(joinLineCountShowDate)
                    .append(filter.getWhereClause(request))
                    .append(groupBy)
                    .append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "");
        } else {
            // Undated branch. The lines WHERE clause is used twice, for the T1 bill counts and for
            // the line-count subquery, so both counts see the same lines.
            result.append(aggregateSelect)
                    .append(selectDistinct)
                    .append(queryBill)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append(joinLineCountHideDate)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeLineCountJoin)
                    .append(filter.getWhereClause(request))
                    .append(groupByBill)
                    .append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "");
        }
        // Unit min/max value filter applied to the outermost layer, after the custom-column layer
        // is closed.
        result.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false));

        // SQL Server needs an ORDER BY for OFFSET/FETCH, and every branch of sort appends one, so
        // this call must stay before the paging clause.
        sort(request, result, tempSort, showBillDate);

        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage() > request.getTop());

        //building query
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // Logs the complete SQL text at debug level.
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        var filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);


        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Each custom column gets four pieces: a per-type formula aliased placeholder plus DETAIL,
        // its sum in the ranked layer, a site total under the bare placeholder, and a grand total.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames.append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL")
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");

                // ':detail' in the total formula becomes the partition list 'SITEID, COMPANYID',
                // plus ', BILLDATE' when dated, so the total matches the group the rows are ranked
                // by.
                customTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "SITEID, COMPANYID"
                                        .concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // @limit is the request's row value, or 5 when absent, e.g. row 3 shows two types per site
        // plus one merged row.
        queryBuilder.append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ")
                .append(outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ")
                .append(openDenseRank);

        // sortDenseRank writes the ORDER BY inside the DENSE_RANK window.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);

        queryBuilder.append(closeDenseRank);
        // Dated queries select the blanked bill date ahead of the other detail columns.
        if (showBillDate)
            queryBuilder
                    .append(selectBillDateLimit);
        queryBuilder
                .append(outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames);

        // The order of these layers matters. selectSum reads ROWNO, which the row-number layer
        // beneath it computes, and the custom DETAIL formulas are computed in the layer beneath
        // that.
        queryBuilder
                .append(showBillDate ? selectSumWithBillDate : selectSum)
                .append(customTotalColumnNames)
                .append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        // MIN_DELTA and MAX_DELTA filters need an extra layer. Their MIN or MAX window columns are
        // appended here, then a new SELECT * layer opens so the lead deltas they aggregate are
        // computed below them.
        List<DetailValueFilters> rangeDeltaValueFilters = (request.getDetailValueFilters().stream()
                .filter(dvf ->
                        DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                                || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())))
                .collect(Collectors.toCollection(ArrayList::new));
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    // Columns other than the four known ones match no case and add nothing.
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());

                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                            setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());

                    case "calculatedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                            setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());

                    case "calculatedDiff" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                            setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());

                }
            }
            // Opened only when range filters exist; closeDetailFilters closes it later.
            queryBuilder.append(fromSelectAll);
        }

        // Delta-type filters need the next row's delta. The indexOf check adds each LEAD column
        // once, even when several filters target the same column.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = (request.getDetailValueFilters().stream().distinct())
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (!detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                        && !detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                        && !detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
                    continue;
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> {
                        queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ? setLeadDeltaBillCount : "");
                    }
                    case "cost" -> {
                        queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ? setLeadDeltaBillCost : "");
                    }
                    case "calculatedCost" -> {
                        queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ? setLeadDeltaDiscountedCost : "");
                    }
                    case "calculatedDiff" -> {
                        queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ? setLeadDeltaCalculatedDiff : "");
                    }
                }
            }
        }

        // Layer that computes LINECOUNT, CALCULATEDDIFF and the filter windows. When dated, it
        // carries up the BILLDATE already reduced in the layer below.
        queryBuilder
                .append(fromSelect)
                .append(distinct);
        if (showBillDate)
            queryBuilder
                    .append(fullDate);

        queryBuilder
                .append(selectAndRowNumber);
        // Appends the MIN, MAX, AVG or LAG delta column that each filter compares against.
        // MIN_DELTA and MAX_DELTA also need the plain delta, which the lead and range layers above
        // build on.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = (request.getDetailValueFilters().stream().distinct())
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(),
                                setMaxBillCount.toString(), setAvgBillCount.toString(),
                                setDeltaBillCount.toString());
                        break;
                    case "cost":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(),
                                setMaxBillCost.toString(),
                                setAvgBillCost.toString(), setDeltaBillCost.toString());
                        break;
                    case "calculatedCost":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(),
                                setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(),
                                setDeltaDiscountedCost.toString());
                        break;
                    case "calculatedDiff":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(),
                                setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(),
                                setDeltaCalculatedDiff.toString());
                        break;
                }
            }
        }
        // Next layer down: per-type sums and counts, with the bill date reduced to month start
        // unless FullDate is 1.
        queryBuilder
                .append(fromSelect)
                .append(distinct);
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                queryBuilder
                        .append(fullDate);
            else
                queryBuilder
                        .append(monthDate);

            queryBuilder
                    .append(selectSumDetailsShowDate);
        } else
            queryBuilder
                    .append(selectSumDetailsHideDate);

        // The breakdown decides what TYPE holds: a localized line type name, the user title, the
        // user type name, or for any other detail value the bill date as text. Each case supplies
        // the type expression, the inner select, its joins, the filter WHERE and a GROUP BY
        // covering its extra columns.
        switch (request.getDetail()) {
            case "linetype" -> {
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectLineType1)
                        .append(bundle.getString("Voice"))
                        .append(innerSelectLineType2)
                        .append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3)
                        .append(bundle.getString("M2M"))
                        .append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5)
                        .append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect);
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(innerGroupByLineType);
            }
            case "title" -> {
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect);
                // The user join comes after the common site and company joins and before the
                // filter WHERE, so filter clauses can refer to all of them.
                queryBuilder.append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(innerGroupByTitle);
            }
            case "userType" -> {
                queryBuilder.append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect);
                // User type needs both the user and the user type tables; the group-by adds the
                // type name and USERID used by the CASE.
                queryBuilder.append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(innerGroupByUserType);
            }
            // Covers 'date' and any other detail value. With FullDate 1 the exact dates are used,
            // otherwise month starts, so each distinct date becomes one TYPE row.
            default -> {
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                    queryBuilder.append(fullBillDate);
                else
                    queryBuilder.append(monthBillDate);

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect);
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy);
            }
        }

        // The innermost layers must be closed before any filter WHERE is written, because these
        // filters test columns computed in those layers.
        queryBuilder.append(closeSelects);

        // Filters other than MIN_DELTA and MAX_DELTA go into one WHERE joined by AND, right after
        // the closed layers. Range-delta filters go into a second WHERE one layer further out,
        // after ') E'.
        if (request.isHasDetailValueFilters()) {
            // A per-request copy, so the clauses can add their columns without touching the shared
            // field.
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = (request.getDetailValueFilters().stream()
                    .filter(dvf ->
                            !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                                    && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    // AND goes before every clause except the first.
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount":
                            handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost":
                            handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost":
                            handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff":
                            handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
            }
            if (!rangeDeltaValueFilters.isEmpty()) {
                // Writes the GROUP BY, then ') E' closing the range layer, then the WHERE on its
                // MIN/MAX columns.
                queryBuilder.append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");
                // Text of the group-by as just appended, which the replace below uses to find it.
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount":
                            handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost":
                            handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost":
                            handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff":
                            handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
                // the range clauses may have extended the group-by, so the copy already in the query is refreshed
                queryBuilder = new StringBuilder(queryBuilder.toString()
                        .replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder));
            }
        }

        // Closes the row-number and total layers once all filter clauses are written.
        queryBuilder.append(closeAllDetailFilters);

        // The outer GROUP BY merges the capped rows. The custom placeholder columns are appended
        // to it because the ranked layer selects them without aggregation.
        if (showBillDate)
            queryBuilder.append(outerGroupByShowDate);
        else
            queryBuilder.append(outerGroupByHideDate);

        queryBuilder.append(customColumnNames)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);

        // count comes from ReportHelper.delegateSizeOfReports, given perPage and top.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // When perPage times page exceeds top, the page stops at top, e.g. perPage 10, page 2 and
        // top 15 give 20 > 15.
        boolean existTop = Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage() > request.getTop());

        // Pages by group rank, not by row, so all rows of a site stay on one page. With count 10,
        // page 2 selects ranks 11 to 20, or 11 to 15 when a top of 15 applies. This WHERE sits
        // outside the layer that computes RCOUNT and the grand totals, so those still cover every
        // group.
        queryBuilder.append(" WHERE DENSERANK BETWEEN ").append((request.getPage() - 1) * count + 1)
                .append(" AND ").append(existTop ? request.getTop() : count * request.getPage());

        // ORDER BY goes last, after the paging WHERE.
        sortDetails(request, queryBuilder, tempSort, showBillDate);

        // Logs the complete detail SQL at debug level.
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    /**
     * Variant of setDetailColumns that, for the delta functions, appends the delta and lead-delta
     * fragments as one string and checks for them as a unit. Each piece is appended only when its
     * exact text is not already in the query.
     */
    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
                                            String min, String max, String avg, String delta, String leadDelta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Appends the MIN or MAX window columns over both deltas for a range-delta filter, each at
     * most once. Functions other than MIN_DELTA and MAX_DELTA add nothing.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta,
                                          String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    /**
     * Appends the one window column a filter's function needs. The indexOf search over the whole
     * query so far stops a repeated filter from adding the same alias twice. Unknown functions add
     * nothing.
     */
    private void setDetailColumns(final StringBuilder queryBuilder,
                                  final DetailValueFilters detailValueFilters,
                                  final String min, final String max,
                                  final String avg, final String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
        }
    }

    /**
     * Each handle method only chooses the column-name set for one report column and delegates to
     * buildBetweenClause.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters,
                                             StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinBillCount.toString(),
                columnMaxBillCount.toString(),
                columnAvgBillCount.toString(),
                columnDeltaBillCount.toString(),
                columnLeadDeltaBillCount.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleCostDetailClause(DetailValueFilters detailValueFilters,
                                        StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinBillCost.toString(),
                columnMaxBillCost.toString(),
                columnAvgBillCost.toString(),
                columnDeltaBillCost.toString(),
                columnLeadDeltaBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters,
                                                  StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDiscountedCost.toString(),
                columnMaxDiscountedCost.toString(),
                columnAvgDiscountedCost.toString(),
                columnDeltaDiscountedCost.toString(),
                columnLeadDeltaDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters,
                                                  StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinCalculatedDiff.toString(),
                columnMaxCalculatedDiff.toString(),
                columnAvgCalculatedDiff.toString(),
                columnDeltaCalculatedDiff.toString(),
                columnLeadDeltaCalculatedDiff.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Writes one filter predicate and records, in the group-by copy, the column that predicate
     * uses. MIN, MAX and AVERAGE compare a single column. DELTA and the range deltas use the pair
     * of delta and lead-delta columns, which is added to the group-by at most once.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                    String columnMin, String columnMax, String columnAvg, String columnDelta,
                                    String columnLeadDelta, StringBuilder rangeDeltaGroupByBuilder) {
        // Maps the request's function string to the enum. Unmatched strings become UNKNOWN, which
        // matches no case below and writes nothing.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);
        // For bill count this is ', ' and DELTABILLCOUNT, then ', ' and LEADDELTABILLCOUNT, each
        // with the fragments' own padding. The dedupe check relies on this exact text.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (function) {
            case MIN -> {
                appendBetweenClause(queryBuilder, columnMin,
                        detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
            }
            case MAX -> {
                appendBetweenClause(queryBuilder, columnMax,
                        detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
            }
            case AVERAGE -> {
                appendBetweenClause(queryBuilder, columnAvg,
                        detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
            }
            case DELTA -> {
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta,
                        detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1
                        ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1
                        ? deltaAndLeadDelta : "");
            }
        }
    }

    /**
     * Writes '(COLUMN BETWEEN min AND max)'. BETWEEN is inclusive, so min 10 and max 20 keep
     * values 10 and 20.
     */
    private void appendBetweenClause(StringBuilder queryBuilder, String column,
                                     String min, String max) {
        queryBuilder.append(" (")
                .append(column)
                .append(between)
                .append(numericLiteral(min))
                .append(and)
                .append(numericLiteral(max))
                .append(") ");
    }

    /**
     * Turns a filter bound into SQL text. Null becomes NULL, which makes BETWEEN unknown, so no
     * row passes. Anything else must parse as a BigDecimal after trimming, or
     * NumberFormatException is thrown before the query runs, so only a plain decimal reaches the
     * SQL, e.g. ' 1E3 ' becomes 1000.
     */
    private String numericLiteral(String value) {
        return value == null ? "NULL" : new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Keeps a row when its own delta or the next row's delta is in range, so both rows around a
     * qualifying step survive. For example, counts 5 then 9 give a delta of 4 on the second row
     * and a lead delta of 4 on the first, and a range of 3 to 5 keeps both.
     */
    private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta,
                                   String columnLeadDelta, String rawMin, String rawMax) {
        String min = numericLiteral(rawMin);
        String max = numericLiteral(rawMax);
        queryBuilder.append(" (").append(" (")
                .append(columnDelta).append(between).append(min).append(and).append(max).append(") ")
                .append(or)
                .append(" (").append(columnLeadDelta).append(between)
                .append(min).append(and).append(max).append(") ")
                .append(") ");
    }

    /**
     * Compares the site-wide minimum or maximum of the delta and of the lead delta. strip removes
     * the fragments' padding, so 'MIN' plus 'DELTABILLCOUNT' forms the alias MINDELTABILLCOUNT
     * defined by the window fragments. Any function other than MIN_DELTA takes the MAX form.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf,
                                         String deltaColumn, String leadDeltaColumn) {
        String min = numericLiteral(dvf.getMin());
        String max = numericLiteral(dvf.getMax());
        queryBuilder.append(" (");
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            queryBuilder
                    .append(" MIN")
                    .append(deltaColumn.strip())
                    .append(between)
                    .append(min)
                    .append(and)
                    .append(max)
                    .append(or)
                    .append(" MIN")
                    .append(leadDeltaColumn.strip())
                    .append(between)
                    .append(min)
                    .append(and)
                    .append(max);

        } else {
            queryBuilder
                    .append(" MAX")
                    .append(deltaColumn.strip())
                    .append(between)
                    .append(min)
                    .append(and)
                    .append(max)
                    .append(or)
                    .append(" MAX")
                    .append(leadDeltaColumn.strip())
                    .append(between)
                    .append(min)
                    .append(and)
                    .append(max);
        }
        queryBuilder.append(") ");
    }

    /**
     * Appends the list ORDER BY. Named keys sort by their column, with site name and, when dates
     * are shown, bill date as tie-breakers. A key of optional1 to optional5 sorts by that alias
     * only if a custom definition has that placeholder. Anything else, including no sort, orders
     * by site name ascending.
     */
    private void sort(final BillListReportRequest request,
                      final StringBuilder result,
                      final String tempSort,
                      final boolean showDate) {
        // request.getSort() is dereferenced only on branches reached with a non-null key, so a
        // missing sort safely takes the default branch.
        switch (tempSort == null ? "" : tempSort) {
            case "organization" -> result.append(" ORDER BY SITENAME ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");
            case "lineCount" -> result.append(" ORDER BY LINECOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",SITENAME ").append(showDate ? ",BILLDATE " : "");
            case "billCount" -> result.append(" ORDER BY BILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",SITENAME ").append(showDate ? ",BILLDATE " : "");
            // Without shown dates, billDate falls back to site name in the requested direction.
            case "billDate" -> {
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-")
                            ? "DESC" : "ASC").append(",SITENAME ");
                else
                    result.append(" ORDER BY SITENAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "cost" -> result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-")
                            ? "DESC" : "ASC").append(",SITENAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedCost" -> result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-")
                            ? "DESC" : "ASC").append(",SITENAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedDiff" -> result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-")
                            ? "DESC" : "ASC").append(",SITENAME ")
                    .append(showDate ? ",BILLDATE " : "");
            // Each optional key is checked against the defined placeholders, so sorting by an
            // alias absent from the query never reaches the SQL.
            default -> result.append((request.isHasCustomColumnDefinitions() ?
                    ("optional1".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional1"))) ?
                            " ORDER BY " + "optional1" +
                                    (request.getSort().startsWith("-") ? " DESC" : " ASC") + ","
                                    + "SITENAME " + (showDate ? ",BILLDATE " : "")
                            : ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional2"))) ?
                            " ORDER BY " + "optional2" +
                                    (request.getSort().startsWith("-") ? " DESC" : " ASC") + ","
                                    + "SITENAME " + (showDate ? ",BILLDATE " : "")
                            : ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional3"))) ?
                            " ORDER BY " + "optional3" +
                                    (request.getSort().startsWith("-") ? " DESC" : " ASC") + ","
                                    + "SITENAME " + (showDate ? ",BILLDATE " : "")
                            : ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional4"))) ?
                            " ORDER BY " + "optional4" +
                                    (request.getSort().startsWith("-") ? " DESC" : " ASC") + ","
                                    + "SITENAME " + (showDate ? ",BILLDATE " : "")
                            : ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional5"))) ?
                            " ORDER BY " + "optional5" +
                                    (request.getSort().startsWith("-") ? " DESC" : " ASC") + ","
                                    + "SITENAME " + (showDate ? ",BILLDATE " : "")
                            : " ORDER BY SITENAME ASC" +
                            (showDate ? ",BILLDATE " : "") : " ORDER BY SITENAME ASC" +
                    (showDate ? ",BILLDATE " : "")));
        }
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK. Site-level TOTAL columns are used instead of per-type
     * values so every row of a site gets the same rank. SITEID and COMPANYID, plus BILLDATE when
     * dated, break ties so two sites with equal totals still get different ranks.
     */
    private void sortDenseRank(final BillListReportRequest request,
                               final StringBuilder result,
                               final String tempSort,
                               final boolean showDate) {
        // ' DESC' for a leading '-', otherwise ' ASC '; a null sort counts as ascending.
        StringBuilder sorting = new StringBuilder(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? " DESC" : " ASC ");
        switch (tempSort == null ? "" : tempSort) {
            case "organization" -> result.append(" ORDER BY SITENAME ")
                    .append(sorting)
                    .append(", SITEID, COMPANYID ")
                    .append(showDate ? ",BILLDATE " : "");
            case "billDate" -> {
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(sorting)
                            .append(", SITEID, COMPANYID ");
                else
                    result.append(" ORDER BY SITENAME ").append(sorting)
                            .append(", SITEID, COMPANYID ");
            }
            case "lineCount" -> result.append(" ORDER BY TOTALLINECOUNT ")
                    .append(sorting)
                    .append(", SITEID, COMPANYID ")
                    .append(showDate ? ",BILLDATE " : "");
            case "billCount" -> result.append(" ORDER BY TOTALBILLCOUNT ")
                    .append(sorting)
                    .append(", SITEID, COMPANYID ")
                    .append(showDate ? ",BILLDATE " : "");
            case "cost" -> result.append(" ORDER BY TOTALBILLCOST ")
                    .append(sorting)
                    .append(", SITEID, COMPANYID ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedCost" -> result.append(" ORDER BY TOTALDISCOUNTEDCOST ")
                    .append(sorting)
                    .append(", SITEID, COMPANYID ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedDiff" -> result.append(" ORDER BY TOTALCALCULATEDDIFF ")
                    .append(sorting)
                    .append(", SITEID, COMPANYID ")
                    .append(showDate ? ",BILLDATE " : "");
            // Custom keys work as in sort. The fallback orders by site name ascending whatever the
            // requested direction.
            default -> result.append((request.isHasCustomColumnDefinitions() ?
                    ("optional1".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional1"))) ?
                            " ORDER BY " + "optional1" +
                                    sorting+ ", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "")
                            : ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional2"))) ?
                            " ORDER BY " + "optional2" +
                                   sorting+", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "")
                            : ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional3"))) ?
                            " ORDER BY " + "optional3" +
                                    sorting+ ", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "")
                            : ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional4"))) ?
                            " ORDER BY " + "optional4" +
                                    sorting+ ", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "")
                            : ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder ->
                                    placeHolder.equals("optional5"))) ?
                            " ORDER BY " + "optional5" +
                                    sorting+ ", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "")
                            : " ORDER BY SITENAME ASC" +
                            ", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "") : " ORDER BY SITENAME ASC" +
                    ", SITEID, COMPANYID " + (showDate ? ",BILLDATE " : "")));
        }
    }

    /**
     * Final ORDER BY for detail rows. DENSERANK always comes first, so rows stay grouped by site
     * in page order, and the remaining keys order the types inside a site, e.g. for 'cost' the
     * type's own cost after the site total. Custom keys sort by the site value, then by the
     * per-type DETAIL value.
     */
    private void sortDetails(final BillListReportRequest request,
                             final StringBuilder result,
                             final String tempSort, final boolean showDate) {
        switch (tempSort == null ? "" : tempSort) {
            // For organization and billDate, site name, type and bill date all follow the
            // requested direction.
            case "organization", "billDate" -> {
                result.append(" ORDER BY DENSERANK," + "SITENAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate)
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                result.append(", SITEID, COMPANYID ");

            }
            case "lineCount" -> result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", SITEID, COMPANYID ");

            case "billCount" -> result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", SITEID, COMPANYID ");

            // Sorts by the site total and then by each type's own cost, both in the requested
            // direction.
            case "cost" -> result.append(" ORDER BY DENSERANK,TOTALBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", BILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", SITEID, COMPANYID ");

            case "calculatedCost" -> result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", DISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", SITEID, COMPANYID ");

            case "calculatedDiff" -> result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", CALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", SITEID, COMPANYID ");

            // The fallback sorts by rank, site name, type and, when dated, bill date, all
            // ascending.
            default -> result.append((request.isHasCustomColumnDefinitions()
                    ? ("optional1".equals(tempSort)
                    && request.getCustomColumnDefinitions().stream()
                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                    .anyMatch(placeHolder -> placeHolder.equals("optional1")))
                    ? " ORDER BY DENSERANK, " + "optional1" + (request.getSort().startsWith("-") ? " DESC " : " ASC ")
                    + ", " + "optional1" + "DETAIL" + (request.getSort().startsWith("-") ? " DESC " : " ASC ") + ", SITEID, COMPANYID "
                    : ("optional2".equals(tempSort)
                    && request.getCustomColumnDefinitions().stream()
                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                    .anyMatch(placeHolder -> placeHolder.equals("optional2")))
                    ? " ORDER BY DENSERANK, " + "optional2" + (request.getSort().startsWith("-") ? " DESC " : " ASC ")
                    + ", " + "optional2" + "DETAIL" + (request.getSort().startsWith("-") ? " DESC " : " ASC ") + ", SITEID, COMPANYID "
                    : ("optional3".equals(tempSort)
                    && request.getCustomColumnDefinitions().stream()
                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                    .anyMatch(placeHolder -> placeHolder.equals("optional3")))
                    ? " ORDER BY DENSERANK, " + "optional3" + (request.getSort().startsWith("-") ? " DESC " : " ASC ")
                    + ", " + "optional3" + "DETAIL" + (request.getSort().startsWith("-") ? " DESC " : " ASC ") + ", SITEID, COMPANYID "
                    : ("optional4".equals(tempSort)
                    && request.getCustomColumnDefinitions().stream()
                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                    .anyMatch(placeHolder -> placeHolder.equals("optional4")))
                    ? " ORDER BY DENSERANK, " + "optional4" + (request.getSort().startsWith("-") ? " DESC " : " ASC ")
                    + ", " + "optional4" + "DETAIL" + (request.getSort().startsWith("-") ? " DESC " : " ASC ") + ", SITEID, COMPANYID "
                    : ("optional5".equals(tempSort)
                    && request.getCustomColumnDefinitions().stream()
                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                    .anyMatch(placeHolder -> placeHolder.equals("optional5")))
                    ? " ORDER BY DENSERANK, " + "optional5" + (request.getSort().startsWith("-") ? " DESC " : " ASC ")
                    + ", " + "optional5" + "DETAIL" + (request.getSort().startsWith("-") ? " DESC " : " ASC ") + ", SITEID, COMPANYID "
                    : " ORDER BY DENSERANK,SITENAME " + ", TYPE " +
                    (showDate ? ", BILLDATE " : "") +
                    ", SITEID, COMPANYID " : " ORDER BY DENSERANK,SITENAME " + ", TYPE " +
                    (showDate ? ", BILLDATE " : "") +
                    ", SITEID, COMPANYID "));
        }
    }

    /**
     * Constructor injection of the JdbcTemplate used by both public queries.
     */
    public BillLinesSiteListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Zero-argument supplier that may throw SQLException. The mappers cast lambdas to it and call
     * process() at once, so the value comes from the current row.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
