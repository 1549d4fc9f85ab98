package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Repository for the department bill list report. Its query is assembled from
 * SQL text fragments kept as string builders.
 */
@Repository
public class BillDepartmentListReportRepository implements LoggerSupport, IBillDepartmentListReportRepository {

    /**
     * Row-level variant: COST and DISCOUNTEDCOST come ungrouped from the line, so a select using
     * it needs innerGroupByLinesDate to group by L.COST and L.DISCOUNTEDCOST.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME, DEPARTMENTCODE,  GRANDTOTALLINECOUNT, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");

    /**
     * Item-level variant: COST and DISCOUNTEDCOST are sums of bill items, so no extra grouping of
     * cost columns is needed.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE,   GRANDTOTALLINECOUNT, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");

    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * These fragments start and end inside string literals. A label goes between each pair, in the
     * order type 1 label, innerSelectLineType2, type 2 label and so on, ending with
     * closeInnerSelectLineType.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");

    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");

    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");

    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");

    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * This and innerSelectNullType1Check both output TYPE1NULLCHECK, as does innerSelectLineType1.
     * Two of them in one derived select would repeat the column name.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 ");

    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 ");

    /**
     * The query cannot run unless the :discount and :bulkDiscount named parameters are bound.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");

    /**
     * A USERID of 0 or NULL shows '-' instead of a missing or unmatched user's title. This needs
     * joinTitle for the U alias.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");

    /**
     * This needs joinUserType, which supplies both U and UT.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * This opens the linesValue join and is closed by remainingInnerSelectGroupBy. Any line filter
     * is appended between the two.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME FROM Lines Li WITH (NOLOCK)  LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID  LEFT JOIN Department D on D.DEPARTMENTID = Li.DEPARTMENTID ");

    /**
     * The join key repeats the department-name CASE from the select. If that expression differs
     * anywhere, rows stop matching and the line costs come back NULL.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY DEPARTMENTNAME,COMPANYNAME) linesValue ON linesValue.DEPARTMENTNAME = CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");

    /**
     * This is closed by closeTotalLineCountJoin. COUNT OVER () gives the same count on every row.
     * For example, department A with GSM numbers 1 and 2 plus department B with number 3 gives
     * GRANDTOTALLINECOUNT 3 for both A and B.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) LC ON LC.DEPARTMENTNAME = CASE  WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");

    /**
     * This is the show-date replacement for the count join. It joins one NULL row to every row, so
     * GRANDTOTALLINECOUNT still exists for innerGroupBy.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * Both user joins alias Users as U, so only one of them may be used in a query.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");

    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");

    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");

    /**
     * Each optional select fragment needs its matching group-by fragment appended after this one.
     * Any non-aggregated column left out of the GROUP BY makes the statement fail.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.DEPARTMENTID, L.COMPANYID, D.DEPARTMENTNAME,DEPARTMENTCODE, COMPANYNAME,GSMNO, GRANDTOTALLINECOUNT ");

    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");

    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");

    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");

    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");

    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");

    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");

    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");

    /**
     * This closes five nested derived tables. The parentheses must balance the selects opened
     * before it.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    /**
     * The operators are padded with spaces so they can be appended directly between values.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");

    private final StringBuilder and = new StringBuilder(" AND ");

    private final StringBuilder or = new StringBuilder(" OR ");

    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY DEPARTMENTID, COMPANYID, DEPARTMENTNAME,DEPARTMENTCODE, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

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

    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");

    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END,DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO,BILLDATE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * This is the same as the show-date version, but without BILLDATE.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID,  COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");

    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");

    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");
}
