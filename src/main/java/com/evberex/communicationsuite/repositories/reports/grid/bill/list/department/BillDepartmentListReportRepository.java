package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/*
 * SQL text fragments used to build the department bill list report query,
 * with the limit and grand-total handling that goes with them.
 */
@Repository
public class BillDepartmentListReportRepository
        implements IBillDepartmentListReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * These builders are fields of a singleton bean, so appending to one changes it for every
     * later query. Copy them into a new builder and never modify them.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");
    private final StringBuilder fromData = new StringBuilder(" FROM DATA ");
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    /**
     * Each of these starts with a comma, so it must follow another select column. The value is the
     * per-department maximum repeated on every row.
     */
    private final StringBuilder setMaxDeltaBillCount =
            new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount =
            new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost =
            new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost =
            new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTABILLCOST ");
    private final StringBuilder setMaxDeltaItemBillCost =
            new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost =
            new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMaxDeltaItemDiscountedCost =
            new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");

    /**
     * The inner select groups by L.ID, so each line's L.COST appears once however many bill items
     * it has. The window then sums those lines per department, company and date.
     */
    private final StringBuilder query = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID, " +
            "TYPE1NULLCHECK, " +
            "SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)               BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)     DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)     ITEMDISCOUNTEDCOST, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM " +
            "(SELECT BILLDATE, L.DEPARTMENTID, L.COMPANYID, " +
            "CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, " +
            " SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, L.COST AS " +
            " COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * BILLCOUNT counts lines per department, company and date, and is joined back by line ID. The
     * caller adds the filter, and closeInnerQuery closes this subquery as T1.
     */
    private final StringBuilder queryFromTable = new StringBuilder(" FROM BillItems BI WITH (NOLOCK)" +
            "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID, L.COMPANYID,BILLDATE) AS BILLCOUNT " +
            "FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder(
            "LEFT JOIN (SELECT DISTINCT L.DEPARTMENTID, L.COMPANYID, " +
            "COUNT(*) OVER (PARTITION BY L.DEPARTMENTID, L.COMPANYID) AS itemBillCount " +
            "FROM Lines L WITH (NOLOCK) ");

    /**
     * This is the form without dates: the same columns, but partitions and the department name
     * come without BILLDATE.
     */
    private final StringBuilder queryBill = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, COMPANYID, " +
            "TYPE1NULLCHECK, " +
            "SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     ITEMDISCOUNTEDCOST, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM " +
            "(SELECT L.DEPARTMENTID, L.COMPANYID, " +
            "CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, " +
            " SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, L.COST AS " +
            " COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    private final StringBuilder queryFromTableBill =
            new StringBuilder(" FROM BillItems BI WITH (NOLOCK)" +
                    "LEFT JOIN Lines L ON BI.LINEID = L.ID " +
                    "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID, L.COMPANYID) " +
                    "AS BILLCOUNT " +
                    "FROM Lines L WITH (NOLOCK) ");
    private final StringBuilder leftJoinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * T2 sets TYPE1NULLCHECK to 1 for item types without TYPE1 and to NULL otherwise.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID " +
            "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID " +
            "LEFT JOIN (SELECT ID, CASE WHEN TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK " +
            "FROM BillItemTypes) T2 ON BI.ITEMTYPEID= T2.ID " +
            "LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");

    /**
     * Lines are counted per resolved department name, not per ID, so every line falling back to
     * the same company name shares one count. GRANDTOTALLINECOUNT counts across all departments.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(
            " LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME, COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTNAME) LINECOUNT, " +
                    "COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
                    "ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) " +
                    " LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID " +
                    "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");
    /**
     * The ON clause repeats the name CASE from the subquery; both must stay identical or the
     * counts stop matching.
     */
    private final StringBuilder closeLineCountJoin =
            new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) " +
            "LC ON LC.DEPARTMENTNAME = " +
            "CASE  WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
            "ELSE D.DEPARTMENTNAME END ");


    /**
     * In date mode, line counts are NULL. The ON 1=1 join keeps the LINECOUNT columns present so
     * the same select lists still work.
     */
    private final StringBuilder joinLineCountShowDate =
            new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    /**
     * Plain equality never matches NULL, so the first branch pairs lines without a department to
     * the company's null-department row in T3.
     */
    private final StringBuilder closeSelectItemCounts =
            new StringBuilder(" ) T3 ON (L.DEPARTMENTID IS NULL AND T3.DEPARTMENTID IS NULL AND L.COMPANYID = T3.COMPANYID) OR " +
                    "(L.DEPARTMENTID = T3.DEPARTMENTID AND L.COMPANYID = T3.COMPANYID) ");

    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves the date to the first of its month: day 17 gets 1 - 17 = -16 days added, landing on
     * day 1.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate =
            new StringBuilder(" BILLDATE, ");
    private final StringBuilder outerSelect =
            new StringBuilder(" SELECT BILLDATE, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID, " +
                    "TYPE1NULLCHECK, LINECOUNT, " +
                    "GRANDTOTALLINECOUNT, BILLCOUNT, ITEMBILLCOST, " +
                    "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, " +
                    "BILLCOST, DISCOUNTEDCOST            AS DISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF ");

    private final StringBuilder outerSelectBill =
            new StringBuilder(" SELECT DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, COMPANYID, " +
                    "TYPE1NULLCHECK, LINECOUNT, " +
                    "GRANDTOTALLINECOUNT, BILLCOUNT, BILLCOST, ITEMBILLCOST, " +
                    "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, " +
                    "DISCOUNTEDCOST            AS DISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF ");
    /**
     * RCOUNT is the total row count before any outer filtering, repeated on every row. It is
     * closed by the ")" that starts grandTotal.
     */
    private final StringBuilder outerCountSelect = new StringBuilder(" WITH DATA AS( SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.DEPARTMENTID, L.COMPANYID, DEPARTMENTNAME,DEPARTMENTCODE, " +
            " COMPANYNAME, TYPE1NULLCHECK," +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ,L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder groupByBill = new StringBuilder(" GROUP BY L.ID, LINETYPE, L.DEPARTMENTID, L.COMPANYID, D.DEPARTMENTNAME,DEPARTMENTCODE, " +
            " COMPANYNAME, TYPE1NULLCHECK," +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ,L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");
    /**
     * The cast gives the month key as text, matching fullBillDate, so either can be used where a
     * string is expected.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    /**
     * Grand totals span the whole result, so every row carries the same values.
     */
    private final StringBuilder grandTotal = new StringBuilder(" )SELECT * FROM ( SELECT *,  " +
            "SUM(BILLCOUNT) OVER ()  GRANDTOTALBILLCOUNT,  " +
            "SUM(BILLCOST) OVER ()  GRANDTOTALBILLCOST,  " +
            "SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) OVER ()  GRANDTOTALITEMBILLCOST,  " +
            "SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) OVER ()   GRANDTOTALCALCULATEDDIFF ");
    private final StringBuilder selectedColumns =
            new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, " +
                    "TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT," +
                    " BILLCOUNT, BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST, CALCULATEDDIFF, RCOUNT ");

    /**
     * Use with date modes. groupByFinalWithoutBillDate is the same list without BILLDATE.
     */
    private final StringBuilder groupByFinal = new StringBuilder(" GROUP BY DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, " +
            "COMPANYID, BILLDATE, TYPE1NULLCHECK, " +
            "LINECOUNT, GRANDTOTALLINECOUNT,BILLCOUNT,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF," +
            " RCOUNT,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    private final StringBuilder groupByFinalWithoutBillDate = new StringBuilder(" GROUP BY DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK, " +
            "LINECOUNT, GRANDTOTALLINECOUNT," +
            "BILLCOUNT,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF," +
            " RCOUNT,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");
    /**
     * The caller appends the number. It drives RROWNO, the 'DIGER' row and the grand-total
     * divisor, and a limit of 0 makes that divisor zero.
     */
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) " +
            "AS GRANDTOTALBILLCOUNT, CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) AS BIGINT) AS        GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()      GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()      GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit
            = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder outerSelectDetail
            =  new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS                       TYPE, " +
            "TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS                       BILLCOUNT, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS                       LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT," +
            " GRANDTOTALLINECOUNT, SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, " +
            "TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * The caller places the ORDER BY between openDenseRank and this. MAX(DENSERANK) in
     * outerOuterSelectDetail then gives the number of distinct rank values as RCOUNT.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) " +
            "OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID, COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * This matches selectSum, but BILLDATE is in every partition, so totals, RROWNO and
     * DISTINCTCOUNT are per date.
     */
    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) " +
            "OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * BILLCOST and DISCOUNTEDCOST are already department-wide window sums that repeat on every
     * row, so they are taken as they are. Summing them again would multiply them by the row count.
     */
    private final StringBuilder selectSumWithItem = new StringBuilder(" FROM (SELECT *, DISCOUNTEDCOST " +
            "AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AS TOTALCALCULATEDDIFF, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * MAX serves the same purpose per bill date: every row of the partition holds the same value,
     * so MAX returns it once instead of a multiple.
     */
    private final StringBuilder selectSumWithBillDateWithItem = new StringBuilder(" FROM (SELECT *, MAX(DISCOUNTEDCOST) " +
            "OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)     AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            " MAX(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)           AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Numbering restarts per department and company and runs by ascending BILLCOST, then TYPE. The
     * leading DEPARTMENTID and COMPANYID in the ORDER BY are constant within a partition.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY DEPARTMENTID, COMPANYID ,BILLCOST, TYPE) " +
            "ROWNO  FROM (SELECT * ");

    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE ORDER BY DEPARTMENTID,COMPANYID ,BILLCOST, TYPE) " +
            "ROWNO  FROM (SELECT * ");

}
