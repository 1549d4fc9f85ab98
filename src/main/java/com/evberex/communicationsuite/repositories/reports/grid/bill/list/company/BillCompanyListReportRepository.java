package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds SQL Server report queries from fixed fragments. The bean is a shared singleton, so
 * fragments must be copied before appending; appending to a field changes it for every later
 * query.
 */
@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Closes the derived table opened by outerCountSelect. grandTotal then closes the DATA common
     * table expression, whose RCOUNT is the full row count.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");

    /**
     * Starts mid select list, so a date fragment ending in a comma (monthDate or fullDate) must
     * come first. Inner rows are grouped on L.ID, so L.COST enters once per group while bill item
     * costs are summed. The window sums then total per company and bill date.
     */
    private final StringBuilder query = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, SUM(COST) OVER (PARTITION BY COMPANYID, BILLDATE) BILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) DISCOUNTEDCOST, "
            + "SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, BILLDATE) ITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE) ITEMDISCOUNTEDCOST, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT "
            + "FROM (SELECT BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, "
            + "L.COST AS COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, "
            + "TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Leaves the T1 derived table open so filters on Lines can be appended before closeInnerQuery
     * closes it. BILLCOUNT counts lines per company and bill date.
     */
    private final StringBuilder queryFromTable = new StringBuilder(" FROM BillItems BI WITH (NOLOCK)"
            + "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID "
            + "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID, L.BILLDATE) AS BILLCOUNT "
            + "FROM Lines L WITH (NOLOCK) ");

    /**
     * Left open for filters and closed by closeSelectItemCounts. DISTINCT collapses the repeated
     * window count to one row per company, so joining on COMPANYID does not multiply lines.
     */
    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("LEFT JOIN (SELECT DISTINCT L.COMPANYID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS itemBillCount "
            + "FROM Lines L WITH (NOLOCK) ");

    /**
     * Same shape as query, but the sums run per company over all bill dates, and the inner select
     * has no BILLDATE.
     */
    private final StringBuilder queryBill = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, SUM(COST) OVER (PARTITION BY COMPANYID) BILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) DISCOUNTEDCOST, "
            + "SUM(ITEMCOST) OVER (PARTITION BY COMPANYID) ITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ITEMDISCOUNTEDCOST, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT "
            + "FROM (SELECT L.COMPANYID, COMPANYNAME, COMPANYCODE,SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, "
            + "L.COST AS  COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, "
            + "TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Like queryFromTable, but BILLCOUNT counts lines per company across all bill dates.
     */
    private final StringBuilder queryFromTableBill = new StringBuilder(" FROM BillItems BI WITH (NOLOCK)"
            + "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID "
            + "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID) AS BILLCOUNT "
            + "FROM Lines L WITH (NOLOCK) ");

    /**
     * Left joins keep lines without bill items; their item columns come back NULL.
     */
    private final StringBuilder leftJoinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID "
    		+ "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    
    /**
     * Closes T1. TYPE1NULLCHECK is 1 when the item type has no TYPE1, and NULL otherwise, since
     * the CASE has no ELSE. The inner join on Company drops lines whose company has no match.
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
     * Closes LTEMP and groups by COMPANYID, GSMNO so each number counts once. Example: company A
     * has numbers x and y, company B has z, giving LINECOUNT 2 and 1 and GRANDTOTALLINECOUNT 3.
     * The outer DISTINCT leaves one row per company.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");

    /**
     * Single-row join with ON 1=1 keeps LINECOUNT and GRANDTOTALLINECOUNT resolvable in the select
     * and group-by lists without multiplying rows. Both are NULL when dates are shown.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    private final StringBuilder closeSelectItemCounts = new StringBuilder(" ) T3 ON L.COMPANYID = T3.COMPANYID ");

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
     * Closes two nested derived tables, so exactly two must be open when this is appended.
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
            + "(CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) AS BIGINT) AS "
            + "       GRANDTOTALBILLCOST,  "
            + "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,  "
            + "SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST,  "
            + "SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST,  "
            + "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF ");

    /**
     * BILLDATE is nulled on the overflow row for the same reason, so overflow rows from different
     * dates fold into one.
     */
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
     * The ORDER BY must be appended between this and closeDenseRank. The resulting DENSERANK feeds
     * RCOUNT in outerOuterSelectDetail.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");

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
     * BILLCOST and DISCOUNTEDCOST are taken as they stand, not summed. In the company-level query
     * they are already window sums per COMPANYID, repeated on every row, so summing them again
     * would multiply by the row count. The bill-date variant below uses MAX for the same reason.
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
     * Same as above, but numbering restarts for each company and bill date.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE "
        + "ORDER BY COMPANYID ,BILLCOST, TYPE) ROWNO  FROM (SELECT * ");

    /**
     * Each of these per-company maxima begins with a comma, so it can only be appended after an
     * existing select item.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MAXDELTABILLCOUNT ");

    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MAXLEADDELTABILLCOUNT ");

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY COMPANYID) MAXDELTABILLCOST ");

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTABILLCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXDELTAITEMBILLCOST ");

    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");
}
