/*
 * Builds and runs the SQL Server queries behind the company-level bill list report and maps their
 * rows to BillListReport objects. getBillList runs the summary query from listQueryBuilder, giving
 * one row per company, or per company and bill date, paged with OFFSET and FETCH. getBillDetail
 * runs the breakdown query from detailQueryBuilder, which splits each company by the requested
 * detail, keeps at most @limit rows per company group and pages by DENSE_RANK over those groups.
 * Both builders join the fragment fields and request-driven pieces in a fresh buffer per call,
 * then close with an ORDER BY from sort, sortDenseRank or sortDetails.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

/**
 * Builds SQL Server report queries from fixed fragments. The bean is a shared singleton, so
 * fragments must be copied before appending; appending to a field changes it for every later
 * query.
 *
 * Holds the SQL fragments for the company bill list report as fields. Most start with a comma or a
 * keyword so they can be appended straight after a select list. Spring keeps one instance by
 * default, so callers should copy these builders rather than append to them, or text would pile up
 * across requests.
 *
 * Repository for the company-level bill list report. It keeps SQL fragments as fields and maps
 * each result row to a BillListReport with values formatted as strings.
 *
 * Repository for the company-level bill list report.
 */
@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport {

    /**
     * Set once by the constructor. Both report methods send their finished SQL text through it,
     * together with a named-parameter source.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Closes as C the derived table opened by outerCountSelect's FROM ( in listQueryBuilder. The
     * unit min/max WHERE clause written right after it filters C before grandTotal closes the WITH
     * DATA CTE.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");

    /**
     * Select list for the date-split summary. The inner derived table it opens yields one row per
     * line, grouped by L.ID, with that line's L.COST and its summed BillItems costs. The outer
     * windows then add those up per company and bill date, so lines costing 30 and 20 give
     * BILLCOST 50 on both rows, and the DISTINCT above folds such rows into one when their other
     * columns match. It starts with COMPANYNAME, so whatever is placed before it must end with a
     * comma.
     */
    private final StringBuilder query = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, SUM(COST) OVER (PARTITION BY COMPANYID, BILLDATE) BILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) DISCOUNTEDCOST, "
            + "SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, BILLDATE) ITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) ITEMDISCOUNTEDCOST, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT "
            + "FROM (SELECT BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, "
            + "L.COST AS COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, "
            + "TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * FROM part of the date-split summary. The T1 subquery counts Lines rows per company and bill
     * date as BILLCOUNT. It is left open so the caller can append the lines-only WHERE clause
     * before closeInnerQuery closes it as T1.
     */
    private final StringBuilder queryFromTable = new StringBuilder(" FROM BillItems BI WITH (NOLOCK)"
            + "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID "
            + "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID, L.BILLDATE) AS BILLCOUNT "
            + "FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("LEFT JOIN (SELECT DISTINCT L.COMPANYID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS itemBillCount "
            + "FROM Lines L WITH (NOLOCK) ");

    /**
     * Same shape as query, but BILLDATE is left out of the inner select and out of every
     * partition, so the sums run over each company's whole filtered range. Used when dates are
     * hidden.
     */
    private final StringBuilder queryBill = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, SUM(COST) OVER (PARTITION BY COMPANYID) BILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) DISCOUNTEDCOST, "
            + "SUM(ITEMCOST) OVER (PARTITION BY COMPANYID) ITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ITEMDISCOUNTEDCOST, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT "
            + "FROM (SELECT L.COMPANYID, COMPANYNAME, COMPANYCODE,SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, "
            + "L.COST AS  COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, "
            + "TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Counterpart of queryFromTable whose BILLCOUNT counts Lines rows per company over all dates.
     * Its subquery is likewise left open for the lines-only WHERE clause.
     */
    private final StringBuilder queryFromTableBill = new StringBuilder(" FROM BillItems BI WITH (NOLOCK)"
            + "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID "
            + "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS BILLCOUNT "
            + "FROM Lines L WITH (NOLOCK) ");

    /**
     * Used inside the hide-date line-count join only when the request has a type filter. It brings
     * BI and BIT into scope there, and the code pairs it with the full WHERE clause; without a
     * type filter the lines-only clause is used and these joins are left out.
     */
    private final StringBuilder leftJoinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID "
    		+ "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    
    /**
     * Closes the BILLCOUNT subquery as T1 and joins it per line. It then adds T2, whose
     * TYPE1NULLCHECK is 1 for item types with a NULL TYPE1 and NULL otherwise, and the Company
     * table for COMPANYNAME and COMPANYCODE. The inner JOIN to Company drops items whose line's
     * company has no Company row.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID "
            + "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID "
            + "LEFT JOIN (SELECT ID, CASE WHEN TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK FROM BillItemTypes) T2 ON BI.ITEMTYPEID= T2.ID " 
            + "JOIN Company C on C.COMPANYID = L.COMPANYID ");

    //table joins
    private final StringBuilder joinLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT COMPANYID, COUNT(GSMNO) OVER (PARTITION BY COMPANYID) LINECOUNT, "
            + "COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID "
            + "      FROM Lines L WITH (NOLOCK) ");

    /**
     * Closes the line-count subquery. The inner DISTINCT and the GROUP BY COMPANYID, GSMNO leave
     * one row per number per company. LINECOUNT therefore counts distinct GSMNO per company and
     * GRANDTOTALLINECOUNT counts them across all companies: numbers a and b in one company and c
     * in another give 2, 1 and 3.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");

    /**
     * When dates are shown no line counts are computed. This join supplies NULL LINECOUNT and
     * GRANDTOTALLINECOUNT so the shared select lists and GROUP BY still resolve, and getBillList
     * maps both to empty strings.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    private final StringBuilder closeSelectItemCounts = new StringBuilder(" ) T3 ON L.COMPANYID = T3.COMPANYID ");

    /**
     * Opens the DISTINCT derived table that collapses per-line rows carrying equal windowed
     * totals. It is reused in the grand total part to open the select over DATA.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");

    //overs
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");

    //overs
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    //outer select
    private final StringBuilder outerSelect = new StringBuilder(" SELECT BILLDATE, "
            + "COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT, BILLCOST, "
            + "DISCOUNTEDCOST AS DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST AS ITEMDISCOUNTEDCOST, "
            + "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF,"
            + " AVG(BILLCOUNT) OVER () AVGBILLCOUNT, AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, "
            + "AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, "
            + "AVG(IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)) OVER () AVGCALCULATEDDIFF ");

    //outer select
    private final StringBuilder outerSelectBill = new StringBuilder(" SELECT "
    		+ "COMPANYNAME, COMPANYCODE,COMPANYID, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT, BILLCOST, "
            + "DISCOUNTEDCOST AS DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST AS ITEMDISCOUNTEDCOST, "
            + "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF,"
            + " AVG(BILLCOUNT) OVER () AVGBILLCOUNT, AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, "
            + "AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, "
            + "AVG(IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)) OVER () AVGCALCULATEDDIFF ");

    //count outer select
    private final StringBuilder outerCountSelect = new StringBuilder(" WITH DATA AS(SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");

    //groupby with bill date
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.COMPANYID, COMPANYNAME,COMPANYCODE, TYPE1NULLCHECK,"
            + "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST,L.DISCOUNTEDCOST ");

    //groupby without bill date
    private final StringBuilder groupByBill = new StringBuilder( " GROUP BY L.ID, LINETYPE, L.COMPANYID, COMPANYNAME,COMPANYCODE, TYPE1NULLCHECK,"
            + "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST,L.DISCOUNTEDCOST ");

    /**
     * Closes the per-line derived table as A and the DISTINCT table as B in the summary query.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");

    //bill date as text, moved to the first day of its month
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");

    //bill date as text
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    //grand total
    private final StringBuilder grandTotal = new StringBuilder(" )"
            + "SELECT * FROM ( "
            + "SELECT *,  "
            + "SUM(BILLCOUNT) OVER ()  GRANDTOTALBILLCOUNT,  "
            + "SUM(BILLCOST) OVER ()  GRANDTOTALBILLCOST,  "
            + "SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST, "
            + "SUM(ITEMBILLCOST) OVER ()  GRANDTOTALITEMBILLCOST,  "
            + "SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER ()   GRANDTOTALCALCULATEDDIFF ");

    //select selected rows
    private final StringBuilder selectedColumns = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT"
            + ", BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST, CALCULATEDDIFF, RCOUNT ");

    //from data
    private final StringBuilder fromData = new StringBuilder(" FROM DATA ");

    //grouped by
    private final StringBuilder groupByFinal = new StringBuilder(" GROUP BY COMPANYNAME,COMPANYCODE, COMPANYID, BILLDATE, TYPE1NULLCHECK, "
            + "LINECOUNT, GRANDTOTALLINECOUNT,BILLCOUNT,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF, RCOUNT,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    //grouped by
    private final StringBuilder groupByFinalWithoutBillDate = new StringBuilder(" GROUP BY COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, "
            + "LINECOUNT, GRANDTOTALLINECOUNT,BILLCOUNT,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF, RCOUNT,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    //close grand total
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");

    //declare limit
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, "
            + "MAX(DENSERANK) over () RCOUNT,  "
            + "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) "
            + " / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS "
            + "GRANDTOTALBILLCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / "
            + "(CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),2) AS DECIMAL(19, 2)) AS "
            + "       GRANDTOTALBILLCOST,  "
            + "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,  "
            + "SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST,  "
            + "SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST,  "
            + "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");

    private final StringBuilder outerSelectDetail = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, "
            + "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS "
            + "                      TYPE, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS "
            + "                      BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS "
            + "                      LINECOUNT, GRANDTOTALLINECOUNT, SUM(BILLCOST) BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(ITEMBILLCOST) "
            + "ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) CALCULATEDDIFF, "
            + "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, "
            + "TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, "
            + "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, "
            + "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, "
            + "AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, "
            + "AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, "
            + "AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF, DISTINCTCOUNT ");

    /**
     * sortDenseRank writes its ORDER BY between this and closeDenseRank. That ordering ends at
     * COMPANYID, plus BILLDATE when dates are shown, so all rows of one company group share one
     * rank. The final WHERE pages on that rank, which keeps whole company groups together on a
     * page.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");

    /**
     * Ends with a comma because the select list continues with selectBillDateLimit or
     * outerSelectDetail.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    //without bill date
    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, "
            + "SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, "
            + "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, "
            + "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID) "
            + "               AS DISTINCTCOUNT ");

    //with bill date
    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, "
            + "SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALBILLCOST, "
            + "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, "
            + "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE) "
            + "               AS DISTINCTCOUNT ");

    /**
     * Variant used with a type filter, dates hidden and no breakdown. BILLCOST and DISCOUNTEDCOST
     * are taken as they are rather than summed per company. selectSumDetailsHideDateWithItem
     * passes COST through unsummed, and for the bill item levels that COST is linesValue's
     * company-wide sum, repeated on each row.
     */
    private final StringBuilder selectSumWithItem = new StringBuilder(" FROM (SELECT *, "
            + "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, "
            + "BILLCOST AS TOTALBILLCOST, "
            + "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, "
            + "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID) "
            + "               AS DISTINCTCOUNT ");

    //with bill date with itembill
    private final StringBuilder selectSumWithBillDateWithItem = new StringBuilder(" FROM (SELECT *, "
            + "MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE)     AS TOTALDISCOUNTEDCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, "
            + " MAX(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)           AS TOTALBILLCOST, "
            + "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, "
            + "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE) "
            + "               AS DISTINCTCOUNT ");

    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID "
            + "ORDER BY COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * Same numbering, but partitioned per company and bill date; used when dates are shown.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE "
        + "ORDER BY COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * This and the following MAX and MIN fragments give, per company, the extreme DELTA or
     * LEADDELTA of one measure. appendRangeDetailColumns adds the pair a MIN_DELTA or MAX_DELTA
     * filter needs, and appendMinMaxDeltaClause tests their aliases.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MAXDELTABILLCOUNT ");

    /**
     * The lead variants take the extreme of the next row's delta, so a range filter also matches a
     * company whose jump into a following type is in range.
     */
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MAXLEADDELTABILLCOUNT ");

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY COMPANYID) MAXDELTABILLCOST ");

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTABILLCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXDELTAITEMBILLCOST ");

    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");










    // ####################### //
    // LEAD_DELTA_CALCULATION  //
    // ####################### //
    private final StringBuilder setMaxDeltaCalculatedDiff              = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxLeadDeltaCalculatedDiff          = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXLEADDELTACALCULATEDDIFF ");
    // MIN
    private final StringBuilder setMinDeltaBillCount                   = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount               = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MINLEADDELTABILLCOUNT ");
    private final StringBuilder setMinDeltaBillCost                    = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY COMPANYID) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost                = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaItemBillCost                = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost            = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost          = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost      = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaDiscountedCost              = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost          = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaCalculatedDiff              = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff          = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINLEADDELTACALCULATEDDIFF ");
    // LEAD
    private final StringBuilder setLeadDeltaItemBillCost               = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    /**
     * LEAD fragments give each row the delta of the next TYPE within its company. They are
     * appended one level above the LAG deltas, because SQL Server cannot nest one window function
     * inside another in the same select.
     */
    private final StringBuilder setLeadDeltaItemDiscountedCost         = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaBillCount                  = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost                   = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost             = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff             = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    private final StringBuilder fromSelect             = new StringBuilder(" FROM (SELECT ");
    /**
     * Opens a pass-through level. detailQueryBuilder also uses it to open the extra level that
     * sits between the MIN/MAX delta windows and the LEAD columns they read.
     */
    private final StringBuilder fromSelectAll             = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct             = new StringBuilder(" DISTINCT ");

// ###################### //
// ROWS_AND_ROW_DETAIL    //
// ###################### //
// ###################### //
    // LEVEL1, LEVEL2         //
    // ###################### //

    private final StringBuilder selectAndRowNumber = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, BILLCOST, ITEMBILLCOST, BILLCOUNT, TOTALBILLCOUNT, GRANDTOTALLINECOUNT, COUNT(GSMNO) OVER (PARTITION BY COMPANYID, TYPE) LINECOUNT,TOTALLINECOUNT,  TYPE, ITEMDISCOUNTEDCOST, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS                       CALCULATEDDIFF ");


    /**
     * Per-company MIN, MAX, AVG and delta fragments for bill count. setDetailColumns appends only
     * the one a detail value filter asks for, and only once, to the DISTINCT level that holds the
     * per-type values.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY COMPANYID) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY COMPANYID) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY COMPANYID) AVGBILLCOUNT ");
    /**
     * The delta is the change from the previous TYPE in TYPE order within the company, so it is
     * NULL on a company's first row because LAG has no earlier row there.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");

    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY COMPANYID) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY COMPANYID) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY COMPANYID) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTABILLCOST ");

    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");


    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");


    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AVGCALCULATEDDIFF ");
    /**
     * The diff delta is computed inline from BILLCOST and DISCOUNTEDCOST rather than from a diff
     * column. It is NULL whenever DISCOUNTEDCOST is NULL, and on a company's first row.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");
// ###################### //
    // LEVEL3                 //
    // ###################### //
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT,  SUM(COST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT DISTINCT *, DENSE_RANK() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Per-type sums used when dates are hidden. The inner DENSE_RANK by LINEID rises by one per
     * new line, so its MAX over the company is the number of distinct lines: LINEIDs 12, 12, 40
     * and 57 rank 1, 1, 2, 3 and give TOTALBILLCOUNT 3. TOTALLINECOUNT does the same with GSMNO.
     * BILLCOUNT counts LINEID rows per company and TYPE. The inner select is left open for the
     * TYPE expression and the inner query.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT, SUM(COST) OVER (PARTITION BY COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT DISTINCT *, DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Used with a type filter, dates hidden and no breakdown. COST and DISCOUNTEDCOST pass through
     * unsummed as BILLCOST and DISCOUNTEDCOST. Unlike the other two variants, its inner select has
     * no DISTINCT.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK,GSMNO, COST           BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,  DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
// ###################### //


    // ###################### //
    // LEVEL1, LEVEL2         //
    // ###################### //

    // Stating Row Detail SELECTS
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    /**
     * Labels a row by TYPE1 and TYPE2: '?' when TYPE1 is unmapped, TYPE2 alone when both are
     * 'Diğer', and TYPE1 alone when TYPE2 is '-'. Otherwise it joins both, so 'Roaming' with
     * 'Paket' gives 'Roaming + Paket'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " WHEN TYPE2 = '-' THEN TYPE1" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2)" +
            " END ");

    /**
     * Shows TYPE2 alone, or '?'. detailQueryBuilder picks it when type1 holds one entry and type2
     * is null.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2" +
            " END ");

    /**
     * Shows TYPE1 alone, or '?'. Picked when type2 holds one entry and type1 is null.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1" +
            " END ");

    /**
     * Joins all three levels and drops TYPE2 or TYPE3 when it is '-', so 'Roaming', '-' and 'SMS'
     * give 'Roaming + SMS'. When all three are 'Diğer', a single 'Diğer' is shown.
     */
    private final StringBuilder type3RowDetail = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
            "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
            "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");

    /**
     * Shows TYPE2 + TYPE3, or TYPE3 alone when both are 'Diğer' or both are '-'. Picked when type1
     * holds one entry, neither type2 nor type3 does, and the three lists are not all set.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  " +
            "ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");

    /**
     * Shows TYPE1 + TYPE3. Picked when type2 holds one entry while type1 and type3 do not.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");

    /**
     * Shows TYPE1 + TYPE2. Picked when type3 is the only list holding one entry.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    /**
     * Shows TYPE3 alone. Picked when type1 and type2 each hold one entry and type3 is null.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE3" +
            " END ");

    /**
     * Shows TYPE2 alone. Picked when type1 and type3 each hold one entry and type2 is null.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2" +
            " END ");

    /**
     * Shows TYPE1 alone. Picked when type2 and type3 each hold one entry and type1 is null.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1" +
            " END ");

    /**
     * For the Billitem detail, the row label is the item's LEVEL3 value from BillItems.
     */
    private final StringBuilder level3RowDetail = new StringBuilder( " LEVEL3 ");

    /**
     * Row label for the linetype detail. The inner select turns LINETYPE codes 1 to 5 into labels
     * taken from the resource bundle.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder( " LINETYPE ");

    private final StringBuilder titleRowDetail = new StringBuilder( " TITLE ");

    private final StringBuilder userTypeRowDetail = new StringBuilder( " TYPENAME ");

    /**
     * Ends the TYPE expression chosen just before it and opens the innermost DISTINCT select,
     * which closeSelects later closes as A. An inner select fragment must follow directly.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT  ");

    // ################ //
    // INNER_QUERY      //
    // ################ //
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID,GSMNO, COMPANYNAME,COMPANYCODE, GRANDTOTALLINECOUNT, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * Takes the line's own L.COST and L.DISCOUNTEDCOST. With a type filter these stay at line
     * level, while ITEMCOST sums only the BillItems of the grouped row.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID,GSMNO, COMPANYNAME,COMPANYCODE, GRANDTOTALLINECOUNT, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * Used without a type filter. COST and ITEMCOST are both SUM(BI.COST), so both cost columns
     * reflect only the items in each grouped row.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID,GSMNO, COMPANYNAME,COMPANYCODE, GRANDTOTALLINECOUNT, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * The LINETYPE CASE is assembled around bundle text: detailQueryBuilder writes each bundle
     * value between these quote-ending pieces. Codes 1 to 5 get a label, and any other code gives
     * NULL.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * Maps BIT.TYPE1 codes to the fixed labels shown. An unlisted code, or a NULL from a missing
     * BillItemTypes row, gives '?', which the row-label CASEs pass through. TYPE1NULLCHECK is 1
     * when TYPE1 is NULL, and selectAndRowNumber sums it over all rows.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, " +
            "CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
            "WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN BIT.TYPE1 = 3 THEN 'Roaming' " +
            "WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN BIT.TYPE1 = 12 THEN 'Özel' " +
            "WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END " +
            "                          AS TYPE1 ");

    /**
     * Code 0 maps to '-', which the row-label CASEs treat as an absent second level and drop.
     * Unlisted codes give '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' " +
            "ELSE '?' END                           AS TYPE2 ");

    /**
     * Codes 7 and 8 take their labels from the :discount and :bulkDiscount parameters, which
     * getBillDetail binds from the bundle's Discount and Bulk_discount entries.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");

    /**
     * Lines with no user, meaning USERID 0 or NULL, get '-' as title. Others take the joined
     * user's title, which is NULL when no Users row matches the LEFT JOIN.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * Detail modes without item types set TYPE1NULLCHECK to NULL, so the SUM(ISNULL(...)) in
     * selectAndRowNumber yields 0.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * FROM part shared by every detail mode. The bill item filter's join fragments and then the
     * line-count join are appended after it.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID " +
            "JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * linesValue sums Lines cost and discounted cost per company. detailQueryBuilder follows it
     * with a WHERE on the request's date range and remainingInnerSelectGroupBy, and uses it only
     * with a type filter and dates hidden.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,COMPANYID FROM Lines Li  WITH (NOLOCK) ");

    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY COMPANYID ) linesValue ON linesValue.COMPANYID =L.COMPANYID");



    /**
     * Like joinLineCountHideDate, but yields only GRANDTOTALLINECOUNT, the count of distinct
     * numbers across all companies. Per-type line counts are computed later in selectAndRowNumber.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT COMPANYID,  COUNT(GSMNO) OVER () " +
            "GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID " +
            "      FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");

    /**
     * When dates are shown, GRANDTOTALLINECOUNT is NULL; getBillDetail shows it as an empty string
     * in that case either way.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");


    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    /**
     * Users is joined as U here as well as in joinTitle, so a query can carry only one of the two.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * Gives one inner row per line, bill date and whichever detail columns follow, so ITEMCOST
     * sums that line's items within one detail value. GRANDTOTALLINECOUNT is constant per company
     * and is grouped only so it can be selected.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE, GSMNO, GRANDTOTALLINECOUNT ");
    /**
     * Needed with a type filter, because the select then reads linesValue.COST outside an
     * aggregate.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * USERID is grouped along with TITLE because the title CASE reads it.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * Closes five open levels: the innermost select (A), the DENSE_RANK level (AB), the per-type
     * sums (B), the DISTINCT level with the filter columns (C) and the pass-through level (D). Any
     * detail filter WHERE written after it applies to the select that reads D.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Base GROUP BY for the level that holds the MIN and MAX delta windows. buildBetweenClause
     * appends each filtered column to a copy of it, and detailQueryBuilder swaps the extended copy
     * into the finished text.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, " +
            "TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

    /**
     * Column names used in the detail filter WHERE clauses. The padding spaces keep them apart
     * from neighbouring SQL; they are stripped where a MIN or MAX prefix is glued on.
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

    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");

    /**
     * Closes the extra level opened for MIN_DELTA and MAX_DELTA filters as E, so the WHERE written
     * after it can test the MIN and MAX columns that level computed.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the ROW_NUMBER level and the running-totals level. It is written whether or not any
     * filter is present.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    /**
     * Folds rows that share RROWNO into one. Grouping by the same CASE expressions as the select
     * list is what lets the merged row show NULL counts and the label 'DIGER' while its costs are
     * summed.
     */
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, " +
            "COMPANYNAME,COMPANYCODE, COMPANYID,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT,BILLDATE,  RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, DISTINCTCOUNT ");


    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST,TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST,  TOTALCALCULATEDDIFF, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Closes the DENSE_RANK level as H. The unit min/max WHERE clause then filters its rows before
     * RCOUNT and the grand totals are taken.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * Creates the repository with the {@link NamedParameterJdbcTemplate} used to execute queries.
     *
     * @param jdbcTemplate the JDBC template used by the repository
     */
    public BillCompanyListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Appends the ORDER BY clause for the company-level rows to the provided query buffer.
     * If the requested sort field is a custom column placeholder or a bill item alias, that
     * column is used for ordering; otherwise the rows are ordered by company name.
     *
     * @param request the report request carrying the sort field, custom columns and bill item filter
     * @param result the buffer being assembled; the ORDER BY clause is appended to it
     * @param tempSort the sort field name; may be a bill item alias or custom column placeholder
     * @param showDate whether a BILLDATE column should be included in sorting
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // The direction comes from the raw sort string, while tempSort is that string without its
        // leading '-': '-cost' orders TOTALBILLCOST DESC. A null sort gives ASC.
        final StringBuilder sorting = new StringBuilder(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? " DESC " : " ASC ");
        // A null key becomes an empty string, which only the default branch handles, so the
        // company-name ordering applies. Every branch ends with COMPANYID, plus BILLDATE when
        // dates are shown, which ties all rows of one company group to one rank.
        switch (tempSort == null ? "" : tempSort) {
            case "organization":
                result.append(" ORDER BY COMPANYNAME ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            // With dates hidden there is no date to order by, so billDate orders by company name
            // in the requested direction.
            case "billDate":
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ")
                            .append(sorting).append(", COMPANYID ");
                } else {
                    result.append(" ORDER BY COMPANYNAME ")
                            .append(sorting).append(", COMPANYID ");
                }
                break;
            case "lineCount":
                result.append(" ORDER BY TOTALLINECOUNT ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result.append(" ORDER BY TOTALBILLCOUNT ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result.append(" ORDER BY TOTALBILLCOST ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result.append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(sorting).append(", COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result.append(" ORDER BY TOTALITEMBILLCOST ")
                        .append(sorting).append(", COMPANYID  ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ")
                        .append(sorting).append(", COMPANYID  ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            // Custom columns are matched by placeholder name optional1 to optional5, and only when
            // the request defines that placeholder. Failing that, the bill item aliases are tried,
            // and then company name.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ")
                                .append("optional1")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ")
                                .append("optional2")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ")
                                .append("optional3")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ")
                                .append("optional4")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ")
                                .append("optional5")
                                .append(sorting)
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    }
                    // Reached when custom columns exist but none of them matches the sort key.
                    if(request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // Orders by total_ plus the alias, the per-group total that
                                // detailQueryBuilder selects through billItemTypeFilterTotal,
                                // rather than by the per-type alias, so the rank stays the same
                                // for every row of a company.
                                result.append(" ORDER BY ")
                                        .append("total_").append(alias)
                                        .append(sorting)
                                        .append(",COMPANYID ")
                                        .append(showDate ? ",BILLDATE " : "");
                                // This break leaves only the alias loop. The fallback line below
                                // then finds the ORDER BY just written and adds nothing.
                                break;
                            }
                        }
                        // Fallback when no alias matched. It applies when the buffer holds no
                        // ORDER BY yet and orders by company name with no direction, which SQL
                        // Server treats as ascending.
                        result.append(result.indexOf("ORDER BY") < 0 ? (" ORDER BY COMPANYNAME, COMPANYID" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    }
                    // Custom columns, no bill item filter and an unmatched key: the order is
                    // company name ascending, whatever the '-' prefix.
                    result
                            .append(" ORDER BY COMPANYNAME ASC")
                            .append(", COMPANYID ")
                            .append(showDate ? ",BILLDATE " : "");
                    break;
                } else {
                    // No custom columns: the same alias lookup and fallback as above.
                    if (request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ")
                                        .append("total_").append(alias)
                                        .append(sorting)
                                        .append(",COMPANYID ")
                                        .append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ? (" ORDER BY COMPANYNAME, COMPANYID" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    } else {
                        result
                                .append(" ORDER BY COMPANYNAME ASC")
                                .append(", COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                        break;
                    }
                }
        }
    }

    /**
     * Appends the ORDER BY clause for the detail rows to the provided query buffer. Rows are
     * ordered by DENSERANK first, then by the requested sort field; a custom column placeholder
     * or a bill item alias is also accepted as the sort field.
     *
     * @param request the report request carrying the sort field, custom columns and bill item filter
     * @param result the buffer being assembled; the ORDER BY clause is appended to it
     * @param tempSort the sort field name; may be a bill item alias or custom column placeholder
     * @param showDate whether a BILLDATE column should be included in sorting
     */
    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // Unlike sortDenseRank, the direction is read from request.getSort() inside each branch. A
        // null sort reaches only the default branch, where getSort() is read only after a match,
        // so it is never dereferenced. Every ordering starts with DENSERANK, which keeps each
        // company's rows together in sortDenseRank's order; the rest orders rows inside a group.
        switch (tempSort == null ? "" : tempSort) {
            case "organization":
            case "billDate":
                // organization and billDate share this branch. TYPE, and BILLDATE when dates are
                // shown, are added in the same direction as tie-breakers.
                result.append(" ORDER BY DENSERANK,COMPANYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                result.append(", COMPANYID ");
                break;
            case "lineCount":
                result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "billCount":
                // Orders first by the company total and then by the per-row value, so within a
                // group the types are ranked by their own bill count in the same direction.
                result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "cost":
                result.append(" ORDER BY DENSERANK, TOTALBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", COMPANYID ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // Sorts by the custom column's company total and then by its per-row
                        // DETAIL value, for example optional2 and then optional2DETAIL.
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional1")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional2")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional3")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional4")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional5")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", COMPANYID ");
                        break;
                    }
                    if(request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        // sortStart marks where this call begins writing. The fallback test below
                        // therefore ignores ORDER BY text already in the query, such as the
                        // DENSE_RANK, ROW_NUMBER and LAG orderings written earlier.
                        final int sortStart = result.length();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // Orders by total_ plus the alias, then by the per-row alias
                                // value.
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",COMPANYID ");
                                break;
                            }
                        }
                        // The alias loop's break exits only the loop. This fallback is added only
                        // when no alias wrote an ORDER BY during this call.
                        result.append(result.indexOf("ORDER BY", sortStart) < 0 ? (" ORDER BY DENSERANK, COMPANYNAME, TYPE" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    }
                    // Custom columns, no bill item filter and an unmatched key: the default order,
                    // always ascending.
                    result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                    if(showDate) {
                        result.append(", BILLDATE ");
                    }
                    result.append(", COMPANYID ");
                    break;
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        final int sortStart = result.length();
                        for (final String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",COMPANYID ");
                                break;
                            }
                        }
                        // Same rule as above: the fallback applies only when no alias matched.
                        result.append(result.indexOf("ORDER BY", sortStart) < 0 ? (" ORDER BY DENSERANK, COMPANYNAME, TYPE" + (showDate ? ",BILLDATE " : "")) : "");
                        break;
                    } else {
                        result.append(" ORDER BY DENSERANK,COMPANYNAME ").append(", TYPE ");
                        if(showDate) {
                            result.append(", BILLDATE ");
                        }
                        result.append(", COMPANYID ");
                        break;
                    }
                }
        }
    }

    /**
     * Reads a column value from the given row and converts it into the representation used by the
     * company-level bill list report. Floating-point values are formatted using the requested number
     * of decimals. Null values become a formatted zero for floating-point columns, an empty string
     * for rows of type "DIGER", and "0" otherwise.
     *
     * @param resultSet the JDBC result set being processed
     * @param columnName the name of the column to read
     * @param dataType the data type indicator; "d" marks a floating-point column
     * @param decimals the number of decimals to preserve for floating-point values
     * @return the formatted value read from the result set
     * @throws SQLException if the column cannot be read from the result set
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, Integer decimals) throws SQLException {
        // Reads getObject first so that a SQL NULL can be told apart from zero; getDouble and
        // getInt would both return 0 for it.
        Object value = resultSet.getObject(columnName);

        if (value == null) {
            // A NULL decimal column becomes a formatted zero with the requested number of
            // decimals.
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimals);
            }
            // TYPE exists only in the detail query. In the list query reading it throws, the
            // exception is swallowed and the method falls through to "0".
            Object type = null;
            try {
                type = resultSet.getObject("TYPE");
            } catch (Exception ignore) {
            }
            // 'DIGER' marks the merged overflow row of the detail query. A blank there, rather
            // than "0", is returned for its NULL counts.
            if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                return "";
            }
            return "0";
        } else {
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimals);
            } else {
                // Columns not marked "d", such as the itemBillCount aliases, come back as an
                // Integer rather than a string.
                return resultSet.getInt(columnName);
            }
        }
    }

    // Computes a row value inline where the calculation may throw SQLException.
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * Runs the detail query and maps each row to a BillListReport. A row holds its own values in
     * the *Detail fields, its company group's totals in the plain fields, and grand totals
     * repeated on every row. showDate is off when the detail itself is the date, since TYPE then
     * already carries the date.
     */
    @Override
    public List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        boolean showDate = showBillDate && !"date".equals(request.getDetail());

        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // Breakdowns by title, line type, user type or date keep their cost details even under a
        // type filter; the item type levels blank them, as costDetail below shows.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Bound on every call, though only the Billitemtype_L3 inner select refers to :discount
        // and :bulkDiscount. Both keys must exist in the bundle, because ResourceBundle.getString
        // throws MissingResourceException otherwise.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        return this.jdbcTemplate.query(detailQueryBuilder(request, showDate, bundle).toString(), mapParams, (resultSet, i) -> {

            String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            // COMPANYID is checked with getObject first because getLong would turn NULL into 0.
            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");

            // With showUnitCode set, a non-empty code is appended in parentheses, so company X
            // with code 42 shows as "X (42)".
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE")))
                name = name != null ? name.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;

            Object[] optionalValues = new Object[0];
            Object[] optionalDetailValues = new Object[0];
            Object[] grandTotalOptionalValues = new Object[0];
            int numOptionalColumns = 0;
            if (request.isHasCustomColumnDefinitions()) {
                // At most five custom columns are mapped, matching the optional1 to optional5
                // fields. A sixth or later definition is still selected by the query but is
                // ignored here.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Object[numOptionalColumns];
                optionalDetailValues = new Object[numOptionalColumns];
                grandTotalOptionalValues = new Object[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A column name that contains '%' marks a rate column, which
                    // CustomColumnBuilder.formatRateValue formats instead of the plain number
                    // formatter.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    String cValue, dValue, grandTotalValue;
                    if (isRate) {
                        cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                        grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        dValue = resultSet.getObject(columnPlaceholderName + "DETAIL") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                        grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                    }

                    // if column value is zero, set it to null;
                    optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                    optionalDetailValues[j] = Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null : dValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null : grandTotalValue;
                }
            }

            Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

            // Each alias gives three values: its per-row value, its company total under total_ and
            // its grand total under grand_total_. itemBillCount aliases are read as integers and
            // all other aliases as decimals.
            if(billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_"+alias;
                    String totalPlaceholder = "total_"+alias;

                    Object detailValue = getFormattedValue(resultSet, alias, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());
                    Object columnValue = getFormattedValue(resultSet, totalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), request.getDigitsAfterFloatPoint());

                    dynamicDetailValues.put(alias, detailValue);
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            // '-' marks a missing date when dates are shown; otherwise the date is left blank.
            String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
            String finalName = name;
            // Missing bill counts become "-1", and line counts are blank when dates are shown.
            // Under a type filter outside a breakdown, the cost, discounted cost and diff details
            // are null. Grand totals are read through getInt and getDouble, so a NULL appears as a
            // formatted 0.
            return BillListReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        // Exports get the plain name. The grid gets an actionable cell whose
                        // values ReportUtility builds from the company name and id, plus the bill
                        // date when dates are shown.
                        if (Objects.nonNull(request.getExportDefinition()))
                            return finalName;
                        if (showDate)
                            return MultipleActionableData.builder().text(finalName)
                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "company", finalName, value, billDate)).build();
                        else
                            return ActionableData.builder().text(finalName)
                                    .values(ReportUtility.buildActionableDataValue("organization", "company", finalName, value)).build();
                    }).process())
                    .organizationId(value)
                    .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                    .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .costDetail(request.getHasTypeFilter() && !isBreakdown ? null :
                            resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemCostDetail(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCostDetail(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null :
                            resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null :
                            resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0] : null)
                    .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1] : null)
                    .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2] : null)
                    .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3] : null)
                    .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4] : null)
                    .dynamicValuesDetail(dynamicDetailValues)
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                    .billDate(((ResultSetProcessor) () -> showDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "").process().toString())
                    .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                    .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                    .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemCost(resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCost(resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * Runs the summary query and maps each row, one per company or per company and bill date, to a
     * BillListReport. It holds formatted values, custom and bill item alias columns, RCOUNT for
     * the pager and grand totals repeated on every row.
     */
    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        // The summary query has no named parameters, so an empty parameter source is passed.
        return jdbcTemplate.query(listQueryBuilder(request, showBillDate).toString(), new MapSqlParameterSource(), (resultSet, rowNum) -> {
            String organization = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            Long organizationId = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");

            if(Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode()
                    && !StringUtils.isEmpty(resultSet.getString("COMPANYCODE")))
                organization = organization != null ? organization.concat(" (").concat(resultSet.getString("COMPANYCODE")).concat(")") : null;

            Object[] optionalValues = new Object[]{};
            Object[] grandTotalOptionalValues = new Object[]{};
            int numOptionalColumns = 0;

            if(request.isHasCustomColumnDefinitions()) {
                // The same five-column cap as in getBillDetail; any extra definitions are selected
                // but not mapped.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Object[numOptionalColumns];
                grandTotalOptionalValues = new Object[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");

                    String cValue = null;
                    String grandTotalValue = null;

                    if (isRate) {
                        cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                    }

                    // Zero custom values are shown as null, as in the detail mapping.
                    optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ?  null : grandTotalValue;
                }
            }

            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    // Alias values go through getFormattedValue. Since the list query has no TYPE
                    // column, a NULL decimal shows as a formatted zero and a NULL count as "0".
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }

            String billDate = showBillDate ? resultSet.getObject("BILLDATE") == null ? "-" :
                    resultSet.getString("BILLDATE") : "";

            String finalOrganization = organization;
            String finalBillDate = billDate;

            // calculatedCost is null when DISCOUNTEDCOST is NULL or equals a Double zero. A NULL
            // BILLCOUNT becomes "-1". LINECOUNT and GRANDTOTALLINECOUNT are blank when NULL, which
            // they always are with dates shown, because joinLineCountShowDate selects NULL for
            // both.
            return BillListReport.builder()
                    .organization(new ResultSetProcessor() {
                        @Override
                        public Object process() throws SQLException {
                            if(Objects.nonNull(request.getExportDefinition())) {
                                return finalOrganization;
                            } else {
                                return showBillDate
                                        ? MultipleActionableData.builder()
                                            .text(finalOrganization).values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "company", finalOrganization, organizationId, finalBillDate))
                                            .build()
                                        : ActionableData.builder()
                                            .text(finalOrganization).values(ReportUtility.buildActionableDataValue("organization", "company", finalOrganization, organizationId))
                                            .build();
                            }
                        }
                    }.process())
                    .organizationId(organizationId)
                    .lineCount(resultSet.getObject("LINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                    .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(Objects.nonNull(resultSet.getObject("DISCOUNTEDCOST")) &&
                            !resultSet.getObject("DISCOUNTEDCOST").equals(0D) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .billDate(new ResultSetProcessor() {
                        @Override
                        public Object process() throws SQLException {
                            if (showBillDate) {
                                return resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE");
                            }

                            return "";
                        }
                    }.process().toString())

                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .rCount(resultSet.getLong("RCOUNT"))

                    .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)

                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * Assembles the summary SQL. A WITH DATA CTE computes per-line costs, company or
     * company-and-date window totals and RCOUNT, and is filtered by the unit min/max clause. A
     * select over DATA then adds grand totals and custom column formulas, and the whole is ordered
     * by sort and paged with OFFSET and FETCH.
     */
    private StringBuilder listQueryBuilder(BillListReportRequest request, boolean showBillDate) {
        // A fresh BillReportsFilter per call supplies both the lines-only and the full WHERE
        // clauses.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        String tempSort = request.getSort();
        // tempSort drops the leading '-' so the sort switch sees the bare key, while the direction
        // is read again from the original string.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each custom column adds its formula, aliased by placeholder name, to the final select.
        // It also adds its grand total formula aliased GRANDTOTAL plus the placeholder, for
        // example GRANDTOTALoptional1, the names getBillList reads.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        // The loop runs to getInnerSelect().size(), so getAliases() and getAggregations() need at
        // least that many entries. For alias x with aggregation SUM(X1) and dates shown, the
        // windowed piece is 'SUM(X1) OVER (PARTITION BY COMPANYID, BILLDATE) x, '. Its trailing
        // comma lets it sit right before the select list that starts with COMPANYNAME.
        if (Objects.nonNull(billItemTypeFilter))
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID) ").append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }

        // The whole result is wrapped in WITH DATA so that COUNT(*) OVER () counts the filtered
        // rows as RCOUNT before paging.
        result.append(outerCountSelect);
        if (showBillDate) {
            result.append(outerSelect).append(billItemTypeFilterColumns).append(selectDistinct);
            // fullDate 1 keeps each exact bill date. Any other value, or null, rolls the date back
            // to day 1 of its month: for day 17, DATEADD adds 1 - 17 = -16 days.
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);
            // With dates shown, no line counts are computed and the full WHERE clause filters
            // after the joins. The lines-only clause restricts the BILLCOUNT subquery.
            result.append(billItemTypeFilterSumPartitionByOrgDate)
                    .append(query).append(billItemTypeFilterInnerColumns).append(queryFromTable)
                    .append(filter.getLinesWhereClause(request)).append(closeInnerQuery)
                    .append(joinLineCountShowDate)
                    .append(filter.getWhereClause(request)).append(groupBy);
        } else {
            // With dates hidden, the line-count join gets its own WHERE: the full clause with the
            // BI and BIT joins under a type filter, and the lines-only clause otherwise. The full
            // clause then filters the main rows.
            result.append(outerSelectBill).append(billItemTypeFilterColumns).append(selectDistinct)
                    .append(billItemTypeFilterSumPartitionByOrg)
                    .append(queryBill).append(billItemTypeFilterInnerColumns).append(queryFromTableBill)
                    .append(filter.getLinesWhereClause(request)).append(closeInnerQuery)
                    .append(joinLineCountHideDate).append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                    .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                    .append(closeLineCountJoin)
                    .append(filter.getWhereClause(request))
                    .append(groupByBill);
        }
        // unitMinMaxValueFilterWhereClause returns a builder; the grand total part is appended to
        // it before the whole is added to result. The DISTINCT select over DATA then repeats the
        // date choice and groups by the selected columns plus the bill item aliases.
        result.append(closeSelect)
                .append(closeCountQuery)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)
                        .append(grandTotal).append(billItemTypeFilterGrandTotal).append(customGrandTotalColumnNames)
                        .append(selectDistinct));
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);
            // groupByFinal includes BILLDATE. The alias columns are written both in the select and
            // after the GROUP BY list, so they are grouped too.
            result.append(selectedColumns).append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(fromData).append(groupByFinal).append(billItemTypeFilterColumns)
                    .append(closeGrandTotal);
        } else {
            result.append(selectedColumns).append(billItemTypeFilterColumns).append(customColumnFormulasAndNames)
                    .append(fromData).append(groupByFinalWithoutBillDate).append(billItemTypeFilterColumns)
                    .append(closeGrandTotal);
        }
        // sort appends the ORDER BY that OFFSET ... FETCH needs in SQL Server.
        sort(request, result, tempSort, showBillDate);

        boolean existsTop = false;

        long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop()).longValue();
        if (!request.getPage().equals(1) && Objects.nonNull(request.getTop()))
            if ((request.getPerPage() * request.getPage()) > request.getTop())
                existsTop = true;

        // ReportHelper computes the offset and fetch sizes from the request's page, page size and
        // top.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();

        // if sort has descending order (-), strip the prefix
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // isItem is true when the request has no type filter. It then picks item-summed cost
        // columns and the plain running-total variants.
        boolean isItem = !request.getHasTypeFilter();

        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) &&
                subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();

        StringBuilder customColumnNames = new StringBuilder();

        StringBuilder customDetailColumnNames = new StringBuilder();

        StringBuilder customTotalColumnNames = new StringBuilder();

        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // At the item type levels and Billitem, the DETAIL formulas become the constant 0, written
        // as '0 AS  optional1DETAIL'. Per-row custom values are dropped there, while company and
        // grand totals remain.
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem")
                .contains(request.getDetail());

        // Each custom column feeds five levels: its DETAIL formula at the ROW_NUMBER level, the
        // SUM of it and its placeholder name at the grouped level, its total formula at the
        // running-totals level and its grand total formula at the top.
        if (request.isHasCustomColumnDefinitions())
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                //Detail Level Custom Column Formulas.
                customColumnFormulasAndDetailNames.append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                // The total formula's ':detail' token becomes the partition key, 'COMPANYID' or
                // 'COMPANYID, BILLDATE'. A formula written with PARTITION BY :detail therefore
                // totals per company group.
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                //middle level detail
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                //Total + Grand Total levels
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula()
                        .replace(":detail", "COMPANYID" + (showBillDate ? ", BILLDATE" : ""))).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        StringBuilder billItemTypeFilterDetail = new StringBuilder();

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

        // For each alias, the alias itself is selected at several levels, and its aggregation is
        // windowed per company, date and TYPE for the row value. The join fragment is taken in its
        // date or no-date form. getTotalAliases() must be at least as long as the inner select
        // list.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(idx));

                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemFilterJoinColumns.append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) :
                        billItemTypeFilter.getJoinWoBillDate().get(idx));

                // Ordinary aliases get a per-row value, a total_ window per company group and a
                // grand_total_ window over all rows.
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(") ")
                            .append("total_").append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    // itemBillCount aliases are blanked on the merged overflow row, like
                    // BILLCOUNT. Their grand total reads the total alias and uses the same
                    // divide-by-kept-rows sum as GRANDTOTALBILLCOUNT, and they get no total_
                    // window here.
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" END ").append(billItemTypeFilter.getAliases().get(idx));

                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(").append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                }

            }
            // itemBillCount total aliases are threaded through the levels: the tail of the
            // innermost GROUP BY, the innermost select, the per-type and DISTINCT levels, and the
            // grouped level through billItemFilterTotalColumns. The value computed innermost thus
            // reaches the grand total.
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        // @limit defaults to 5 when the request gives no row count. It caps the rows per company
        // group and also divides the grand total counts.
        queryBuilder
                .append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append("; ")
                .append(outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll).append(" FROM ( SELECT ")
                .append(openDenseRank);
        // sortDenseRank writes the rank ordering here, in the middle of the query, before the
        // select list continues.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);
        queryBuilder.append(closeDenseRank);
        if (showBillDate)
            queryBuilder.append(selectBillDateLimit);
        queryBuilder.append(outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);
        // With a type filter, breakdowns sum BILLCOST and DISCOUNTEDCOST per group. The item type
        // levels instead take the company-wide figure, through MAX per company and date when dates
        // are shown and as it is when hidden. Without a type filter the plain SUM variants apply.
        if (!isItem)
            queryBuilder.append(showBillDate ? (isBreakdown ? selectSumWithBillDate : selectSumWithBillDateWithItem) :
                    (isBreakdown ? selectSum : selectSumWithItem));
        else
            queryBuilder.append(showBillDate ? selectSumWithBillDate : selectSum);

        // Running totals come first, then ROW_NUMBER, whose second FROM (SELECT * level receives
        // the DETAIL formulas and, further down, any filter columns.
        queryBuilder
                .append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);

        // MIN_DELTA and MAX_DELTA filters need per-company extremes taken one level above the LEAD
        // columns. Their MIN/MAX windows are written here, and fromSelectAll opens the extra level
        // that closeDetailFilters later closes as E.
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) ||
                        DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                .collect(Collectors.toCollection(ArrayList::new));

        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                // Unknown columns add nothing. appendRangeDetailColumns skips fragments already
                // present, so two filters on one column add each window once.
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                            setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                            setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "itemCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                            setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                            setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                    case "calculatedDiff" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                            setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                    default -> {
                    }
                }
            }
            queryBuilder.append(fromSelectAll);
        }

        // Every delta-type filter needs the LEAD of its delta, appended at most once per column at
        // this level. setDetailColumns adds the LAG delta itself one level down.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ?
                                setLeadDeltaBillCount : "");
                        case "cost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ?
                                setLeadDeltaBillCost : "");
                        case "calculatedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ?
                                setLeadDeltaDiscountedCost : "");
                        case "calculatedDiff" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ?
                                setLeadDeltaCalculatedDiff : "");
                        case "itemCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ?
                                setLeadDeltaItemBillCost : "");
                        case "itemDiscountedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ?
                                setLeadDeltaItemDiscountedCost : "");
                    }
                }
            }
        }

        // The DISTINCT level with per-type values and filter columns. The BILLDATE here is the
        // date already derived by the level below, taken as it is.
        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate)
            queryBuilder.append(fullDate);
        queryBuilder.append(selectAndRowNumber)
                .append(billItemTypeFilterColumns);
        // Adds min, max, average and LAG delta windows for each distinct filter, each only once.
        // MIN_DELTA and MAX_DELTA also add the delta, which the range columns two levels up read.
        if (request.isHasDetailValueFilters()) {
            // select the distinct detail value filters
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(),
                            setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                    case "cost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(),
                            setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(),
                            setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" -> setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(),
                            setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                    case "itemCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinItemBillCost.toString(),
                            setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinItemDiscountedCost.toString(),
                            setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());
                    default -> {
                    }
                }
            }
        }

        // Per-type sums. With dates shown, the date is derived again as a month or full date. With
        // dates hidden, a type filter outside a breakdown picks the variant that keeps line-level
        // cost.
        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(selectSumDetailsShowDate);
        } else
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(!isItem && !isBreakdown ? selectSumDetailsHideDateWithItem : selectSumDetailsHideDate);
        // request.getDetail() picks the row label and the inner select. It must not be null, since
        // a switch on a null String throws NullPointerException. Any value not listed, 'date'
        // among them, labels rows by bill date.
        switch (request.getDetail()) {
            case "Billitemtype_L1" -> {
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart);
                // Cost source: item sums without a type filter; with one, the line's own cost when
                // dates are shown, or linesValue's company sum when they are hidden.
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                // linesValue is joined only with a type filter and dates hidden. It sums Lines
                // cost per company over the request's start and end dates, which are written
                // directly into the SQL text.
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                // Dates shown skip the distinct line count. Dates hidden count distinct numbers
                // for GRANDTOTALLINECOUNT, pairing the WHERE clause with the type filter as the
                // summary query does.
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                // Groups per line and TYPE1 code, so each row sums one line's items of one
                // first-level type. The line cost columns are grouped only when they are selected
                // outside an aggregate.
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1);
            }
            case "Billitemtype_L2" -> {
                // Chooses the two-level label variant from which type lists are set and which hold
                // one entry; the fragments state each case.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter2);
                } else {
                    queryBuilder.append(type2RowDetail);
                }
                queryBuilder.append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1).append(innerGroupByType2);
            }
            case "Billitemtype_L3" -> {
                // The first matching test wins. All three lists set gives the full label;
                // otherwise single-entry lists pick the variant that leaves out those levels.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())
                        && Objects.nonNull(request.getType3())) {
                    queryBuilder.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter12);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter23);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                    queryBuilder.append(type3RowDetailWithFilter3);
                } else {
                    queryBuilder.append(type3RowDetail);
                }
                queryBuilder.append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1).append(innerGroupByType2)
                        .append(innerGroupByType3);
            }
            // Rows are labelled by BillItems.LEVEL3 and grouped with the TYPE1 code. TYPE1 is
            // still selected so that TYPE1NULLCHECK is filled.
            case "Billitem" -> {
                queryBuilder.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1).append(innerGroupByLevel3);
            }
            case "linetype" -> {
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart);
                // Line type, title and user type always take the line's own cost under a type
                // filter and group by L.COST, whatever the date setting. The LINETYPE labels come
                // from the bundle keys Voice, Data_Line, M2M, Pos_Line and FCT_Line.
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByLineType);
            }
            case "title" -> {
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                // Users is joined after the line-count join so that the title CASE can read
                // U.TITLE.
                queryBuilder.append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByTitle);
            }
            case "userType" -> {
                queryBuilder.append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate)
                    queryBuilder.append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByUserType);
            }
            default -> {
                // The row label is the bill date as text, the first of its month unless fullDate
                // is 1. This branch adds no TYPE1 columns and no linesValue join.
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }
                queryBuilder.append(asTypeAndInnerSelectStart);
                queryBuilder.append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy).append(!isItem ? innerGroupByLinesDate : "");
            }
        }
        // itemBillCount totals end the innermost GROUP BY list, and closeSelects then closes five
        // levels.
        queryBuilder.append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);
        // apply the detail value filters
        if (request.isHasDetailValueFilters()) {
            // Works on a copy so that the rangeDeltaGroupBy field keeps its text; each filter
            // clause appends its columns to this copy.
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            // Plain filters (min, max, average and delta) go into one WHERE, joined by AND, at the
            // level that reads the pass-through table.
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) &&
                            !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }
            }
            // Range filters: the GROUP BY copy is written now, level E is closed, and a second
            // WHERE tests the MIN and MAX delta columns. Those clauses add the delta and lead
            // delta column names to the copy after it was written, so the earlier text is replaced
            // afterwards.
            if (!rangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }
                // replace() swaps every occurrence of the GROUP BY text written earlier. A new
                // builder is made because the replacement works on the string form.
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder.toString()));
            }
        }
        queryBuilder.append(closeAllDetailFilters);
        //outer group by
        if (showBillDate)
            queryBuilder.append(outerGroupByShowDate);
        else
            queryBuilder.append(outerGroupByHideDate);
        // Grouping folds the overflow rows, closeGroupBy ends the rank level, and then the unit
        // min/max filter and closeAll follow.
        queryBuilder
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);

        // Paging by rank: with count 10 and page 3, DENSERANK 21 to 30 is selected. If top is 25
        // and perPage times page, 30, exceeds it, the upper bound becomes 25.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && ((request.getPerPage() * request.getPage()) > request.getTop());
        queryBuilder.append(" WHERE DENSERANK BETWEEN ")
                .append((count * (request.getPage() - 1)) + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : (count * request.getPage()));
        // sortDetails orders the page's rows, with DENSERANK first.
        sortDetails(request, queryBuilder, tempSort, showBillDate);

        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    private void appendLimitedDetailColumns(StringBuilder builder,
            DetailValueFilters detailValueFilters,
            String min,
            String max,
            String avg,
            String delta,
            String leadDelta)
    {
        if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
        {
            builder.append((builder.indexOf(min) == -1) ? min : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
        {
            builder.append((builder.indexOf(max) == -1) ? max : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
        {
            builder.append((builder.indexOf(avg) == -1) ? avg : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
        {
            String deltaAndLeadDelta = delta + leadDelta;
            builder.append((builder.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Adds the MIN or MAX windows of a measure's delta and lead delta for a MIN_DELTA or MAX_DELTA
     * filter, skipping any already in the builder. Other functions add nothing.
     */
    private void appendRangeDetailColumns(StringBuilder builder, String deltaFunction,
            String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta)
    {
        if(deltaFunction.equals(DetailFilterFunctions.MIN_DELTA.getValue()))
        {
            builder.append((builder.indexOf(minDelta) == -1) ? minDelta : "")
                    .append((builder.indexOf(minLeadDelta) == -1) ? minLeadDelta : "");
        }
        else if(deltaFunction.equals(DetailFilterFunctions.MAX_DELTA.getValue()))
        {
            builder.append((builder.indexOf(maxDelta) == -1) ? maxDelta : "")
                    .append((builder.indexOf(maxLeadDelta) == -1) ? maxLeadDelta : "");
        }
    }

    /**
     * Adds the window column a detail filter needs: MIN, MAX or AVERAGE, or the LAG delta for
     * DELTA, MIN_DELTA and MAX_DELTA. indexOf finds an earlier copy, so each column is added once,
     * and an unrecognised function adds nothing.
     */
    private void setDetailColumns(StringBuilder builder,
            DetailValueFilters detailValueFilters,
            String min,
            String max,
            String avg,
            String delta)
    {
        if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
        {
            builder.append((builder.indexOf(min) == -1) ? min : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
        {
            builder.append((builder.indexOf(max) == -1) ? max : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
        {
            builder.append((builder.indexOf(avg) == -1) ? avg : "");
        }
        else if(detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
        {
            builder.append((builder.indexOf(delta) == -1) ? delta : "");
        }
    }

    /**
     * The six handle methods differ only in the column names they pass. Each writes one condition
     * for its measure and records the columns it used in the GROUP BY copy.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinBillCount.toString(), this.columnMaxBillCount.toString(),
                this.columnAvgBillCount.toString(), this.columnDeltaBillCount.toString(),
                this.columnLeadDeltaBillCount.toString(), groupByBuilder);
    }

    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinBillCost.toString(), this.columnMaxBillCost.toString(),
                this.columnAvgBillCost.toString(), this.columnDeltaBillCost.toString(),
                this.columnLeadDeltaBillCost.toString(), groupByBuilder);
    }

    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinDiscountedCost.toString(), this.columnMaxDiscountedCost.toString(),
                this.columnAvgDiscountedCost.toString(), this.columnDeltaDiscountedCost.toString(),
                this.columnLeadDeltaDiscountedCost.toString(), groupByBuilder);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinCalculatedDiff.toString(), this.columnMaxCalculatedDiff.toString(),
                this.columnAvgCalculatedDiff.toString(), this.columnDeltaCalculatedDiff.toString(),
                this.columnLeadDeltaCalculatedDiff.toString(), groupByBuilder);
    }

    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinItemBillCost.toString(), this.columnMaxItemBillCost.toString(),
                this.columnAvgItemBillCost.toString(), this.columnDeltaItemBillCost.toString(),
                this.columnLeadDeltaItemBillCost.toString(), groupByBuilder);
    }

    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder baseBuilder, StringBuilder groupByBuilder)
    {
        this.buildBetweenClause(detailValueFilters, baseBuilder,
                this.columnMinItemDiscountedCost.toString(), this.columnMaxItemDiscountedCost.toString(),
                this.columnAvgItemDiscountedCost.toString(), this.columnDeltaItemDiscountedCost.toString(),
                this.columnLeadDeltaItemDiscountedCost.toString(), groupByBuilder);
    }

    /**
     * Looks the filter's function up by value, falling back to UNKNOWN when nothing matches. MIN,
     * MAX and AVERAGE test one column with BETWEEN; DELTA tests the delta or the lead delta;
     * MIN_DELTA and MAX_DELTA test the per-company extremes. UNKNOWN writes nothing to either
     * builder.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters,
            StringBuilder baseBuilder, String minColumnName, String maxColumnName,
            String avgColumnName, String deltaColumnName, String leadDeltaColumnName,
            StringBuilder groupByBuilder)
    {
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(func -> func.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);

        // The delta columns are added to the GROUP BY only once, which this combined text is used
        // to check.
        String deltaAndLeadDelta = ", " + deltaColumnName + ", " + leadDeltaColumnName;

        switch (function)
        {
            case MIN:
                appendBetweenClause(baseBuilder, minColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                groupByBuilder.append(", ").append(minColumnName);
                break;
            case MAX:
                appendBetweenClause(baseBuilder, maxColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                groupByBuilder.append(", ").append(maxColumnName);
                break;
            case AVERAGE:
                appendBetweenClause(baseBuilder, avgColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                groupByBuilder.append(", ").append(avgColumnName);
                break;
            case DELTA:
                appendDeltaClause(baseBuilder, deltaColumnName, leadDeltaColumnName, detailValueFilters.getMin(), detailValueFilters.getMax());
                groupByBuilder.append((groupByBuilder.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
                break;
            case MIN_DELTA:
            case MAX_DELTA:
                appendMinMaxDeltaClause(baseBuilder, detailValueFilters, deltaColumnName, leadDeltaColumnName);
                groupByBuilder.append((groupByBuilder.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
                break;
            default:
                // UNKNOWN function type - do nothing
                break;
        }
    }

    /**
     * Turns filter bounds into SQL number text through BigDecimal: ' 12.50 ' becomes 12.50 and
     * 1E+3 becomes 1000. Null becomes the word null, against which SQL's BETWEEN matches no row.
     * Text that is not a number throws NumberFormatException.
     */
    private String numericLiteral(String value)
    {
        if (value == null)
            return "null";
        return new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * Writes ' (COLUMN BETWEEN min AND max) '. BETWEEN includes both bounds, so the range 2 to 5
     * keeps 2 and 5.
     */
    private void appendBetweenClause(StringBuilder builder, String column, String min, String max)
    {
        min = numericLiteral(min);
        max = numericLiteral(max);
        builder.append(" (").append(column).append(this.between).append(min).append(this.and).append(max).append(") ");
    }

    /**
     * Keeps a row when either its own delta or the next row's delta is in range. With types A, B
     * and C and bill counts 4, 9 and 10, the deltas are NULL, 5 and 1 and the lead deltas are 5, 1
     * and NULL. A range of 5 to 5 keeps A through the lead and B through the delta, so both ends
     * of the jump stay.
     */
    private void appendDeltaClause(StringBuilder builder, String deltaColumn, String leadDeltaColumn, String min, String max)
    {
        min = numericLiteral(min);
        max = numericLiteral(max);
        builder.append(" (")
                .append(" (").append(deltaColumn).append(this.between).append(min).append(this.and).append(max).append(") ")
                .append(this.or)
                .append(" (").append(leadDeltaColumn).append(this.between).append(min).append(this.and).append(max).append(") ")
                .append(") ");
    }

    /**
     * Builds, for example, ' MINDELTABILLCOUNT BETWEEN 1 AND 5 OR MINLEADDELTABILLCOUNT BETWEEN 1
     * AND 5' inside parentheses. strip() removes the name's padding so the MIN or MAX prefix joins
     * it into the alias the range fragments define. Any function other than MIN_DELTA takes the
     * MAX branch.
     */
    private void appendMinMaxDeltaClause(StringBuilder builder, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn)
    {
        String min = numericLiteral(dvf.getMin());
        String max = numericLiteral(dvf.getMax());

        builder.append(" (");

        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()))
        {
            builder.append(" MIN").append(deltaColumn.strip()).append(this.between).append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MIN").append(leadDeltaColumn.strip()).append(this.between).append(min).append(this.and).append(max);
        }
        else
        {
            builder.append(" MAX").append(deltaColumn.strip()).append(this.between).append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MAX").append(leadDeltaColumn.strip()).append(this.between).append(min).append(this.and).append(max);
        }

        builder.append(") ");
    }

    /**
     * Writes the summary query's ORDER BY; hasOrdinafullDateFilter is the show-date flag. Every
     * branch except organization and billDate adds COMPANYNAME as a tie-breaker, plus BILLDATE
     * when dates are shown. Bill item aliases are ordered by the alias column itself, which the
     * summary rows hold as a company or company-and-date window sum.
     */
    private void sort(BillListReportRequest request, StringBuilder base, String sort, boolean hasOrdinafullDateFilter)
    {
        // Direction always comes from request.getSort() starting with "-", not from this key.
        switch (sort == null ? "" : sort)
        {
            case "organization":
                base.append(" ORDER BY COMPANYNAME ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "lineCount":
                base.append(" ORDER BY LINECOUNT ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "billCount":
                base.append(" ORDER BY BILLCOUNT ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            // With dates hidden, billDate falls back to company name in the requested direction.
            case "billDate":
                if (hasOrdinafullDateFilter)
                    base.append(" ORDER BY BILLDATE ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                            .append(",COMPANYNAME ");
                else
                    base.append(" ORDER BY COMPANYNAME ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"));
                break;
            case "cost":
                base.append(" ORDER BY BILLCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "calculatedCost":
                base.append(" ORDER BY DISCOUNTEDCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "calculatedDiff":
                base.append(" ORDER BY CALCULATEDDIFF ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "itemCost":
                base.append(" ORDER BY ITEMBILLCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            case "itemDiscountedCost":
                base.append(" ORDER BY ITEMDISCOUNTEDCOST ").append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
            default:
                if (request.isHasCustomColumnDefinitions())
                {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional1")))
                        base.append(" ORDER BY ").append("optional1").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional2")))
                        base.append(" ORDER BY ").append("optional2").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional3")))
                        base.append(" ORDER BY ").append("optional3").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional4")))
                        base.append(" ORDER BY ").append("optional4").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(type -> type.equals("optional5")))
                        base.append(" ORDER BY ").append("optional5").append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                    else if (request.getBillItemTypeFilter() != null)
                    {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases())
                        {
                            if (alias.equals(sort))
                            {
                                base.append(" ORDER BY ").append(alias).append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                        .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                                break;
                            }
                        }
                        // Fallback for an unmatched alias: company name ascending, added only when
                        // the buffer holds no ORDER BY yet.
                        base.append((base.indexOf("ORDER BY") < 0) ? " ORDER BY COMPANYNAME ASC".concat((hasOrdinafullDateFilter ? ",BILLDATE " : "")) : "");
                    }
                    else
                        base.append(" ORDER BY COMPANYNAME ASC").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                }
                else if (request.getBillItemTypeFilter() != null)
                {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases())
                    {
                        if (alias.equals(sort))
                        {
                            base.append(" ORDER BY ").append(alias).append((request.getSort().startsWith("-") ? " DESC" : " ASC"))
                                    .append(",COMPANYNAME ").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                            break;
                        }
                    }
                    base.append((base.indexOf("ORDER BY") < 0) ? " ORDER BY COMPANYNAME ASC".concat((hasOrdinafullDateFilter ? ",BILLDATE " : "")) : "");
                }
                else
                    base.append(" ORDER BY COMPANYNAME ASC").append((hasOrdinafullDateFilter ? ",BILLDATE " : ""));
                break;
        }
    }
}
