package com.evberex.communicationsuite.repositories.reports.grid.bill.list.company;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.company.IBillCompanyListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragments for the company bill list report as fields. Most start with a comma or a
 * keyword so they can be appended straight after a select list. Spring keeps one instance by
 * default, so callers should copy these builders rather than append to them, or text would pile up
 * across requests.
 */
@Repository
public class BillCompanyListReportRepository implements IBillCompanyListReportRepository, LoggerSupport{









    // ####################### //
    // LEAD_DELTA_CALCULATION  //
    // ####################### //
    private final StringBuilder setMaxDeltaCalculatedDiff              = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXDELTACALCULATEDDIFF ");
    /**
     * These windowed MAX/MIN values read DELTA* and LEAD* columns, and SQL Server cannot nest
     * window functions. So they belong in an outer query over a select that already produced those
     * columns. With no ORDER BY, every row of a company gets the same value.
     */
    private final StringBuilder setMaxLeadDeltaCalculatedDiff          = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXLEADDELTACALCULATEDDIFF ");
    // MIN
    private final StringBuilder setMinDeltaBillCount                   = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount               = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) MINLEADDELTABILLCOUNT ");
    private final StringBuilder setMinDeltaBillCost                    = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY COMPANYID) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost                = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaItemBillCost                = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost            = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost          = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDELTADITEMISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost      = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaDiscountedCost              = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost          = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINLEADDELTADISCOUNTEDCOST ");

    /**
     * CALCULATEDDIFF deltas are NULL wherever DISCOUNTEDCOST is NULL. MIN and MAX skip those rows
     * and return NULL only when a company has no non-null delta.
     */
    private final StringBuilder setMinDeltaCalculatedDiff              = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff          = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINLEADDELTACALCULATEDDIFF ");
    // LEAD
    private final StringBuilder setLeadDeltaItemBillCost               = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost         = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaBillCount                  = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost                   = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost             = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    /**
     * This must run in a query layer above the one that computes DELTACALCULATEDDIFF, because it
     * reads that alias.
     */
    private final StringBuilder setLeadDeltaCalculatedDiff             = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    /**
     * Opens a derived table. The caller must add the matching closing parenthesis and a table
     * alias.
     */
    private final StringBuilder fromSelect             = new StringBuilder(" FROM (SELECT ");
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
     * AVG over an integer count truncates in SQL Server. For example, counts 3 and 4 average to 3,
     * not 3.5.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY COMPANYID) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY COMPANYID) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY COMPANYID) AVGBILLCOUNT ");
    /**
     * LAG gives NULL on the first TYPE row of each company, so that row's delta is NULL. For
     * example, counts 5 then 8 in TYPE order give NULL, then 3.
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
     * The difference is taken per row before LAG. For example, cost 100 with discount 80 gives 20,
     * and a previous row of 50 with 45 gives 5, so the delta is 15. It stays NULL whenever the
     * current DISCOUNTEDCOST is NULL.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");
// ###################### //
    // LEVEL3                 //
    // ###################### //
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT,  SUM(COST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT DISTINCT *, DENSE_RANK() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Sums over COMPANYID and TYPE only, so all bill dates fold into one row per type. MAX over
     * DENSE_RANK ordered by LINEID counts distinct lines. For example, LINEIDs 7, 7, 9 rank 1, 1,
     * 2, so the count is 2. The fragment ends inside an open inner SELECT with a trailing comma,
     * so the row-detail expression must follow.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT, SUM(COST) OVER (PARTITION BY COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT DISTINCT *, DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Takes COST and DISCOUNTEDCOST per row without summing, and its inner SELECT has no DISTINCT.
     * Only the item columns are summed per type.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK,GSMNO, COST           BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,  DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
// ###################### //


    // ###################### //
    // LEVEL1, LEVEL2         //
    // ###################### //

    // Stating Row Detail SELECTS
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    /**
     * Branch order matters. '?' wins first, then a double 'Diğer' collapses to one, and '-' means
     * an empty TYPE2. For example, 'Roaming' with '-' gives 'Roaming', while 'Roaming' with 'X'
     * gives 'Roaming + X'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " WHEN TYPE2 = '-' THEN TYPE1" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2)" +
            " END ");

    /**
     * Shows only TYPE2, but still lets '?' from TYPE1 override it.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2" +
            " END ");

    /**
     * Shows only TYPE1, with '?' passed through unchanged.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1" +
            " END ");

    /**
     * Any mix of '-' drops the empty parts. For example, '-' in TYPE2 with 'X' in TYPE3 gives
     * 'TYPE1 + X'. All three must be 'Diğer' to collapse to one.
     */
    private final StringBuilder type3RowDetail = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
            "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
            "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");

    /**
     * When both TYPE2 and TYPE3 are '-', the result is TYPE3 itself, that is '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  " +
            "ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");

    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");

    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
            "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 " +
            "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE3" +
            " END ");

    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2" +
            " END ");

    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder( " CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1" +
            " END ");

    private final StringBuilder level3RowDetail = new StringBuilder( " LEVEL3 ");

    private final StringBuilder lineTypeRowDetail = new StringBuilder( " LINETYPE ");

    private final StringBuilder titleRowDetail = new StringBuilder( " TITLE ");

    private final StringBuilder userTypeRowDetail = new StringBuilder( " TYPENAME ");

    /**
     * Aliases the row-detail expression as TYPE and opens a DISTINCT derived table that the caller
     * must close.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT  ");

    // ################ //
    // INNER_QUERY      //
    // ################ //
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID,GSMNO, COMPANYNAME,COMPANYCODE, GRANDTOTALLINECOUNT, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * Line-level cost comes from L here, but from linesValue in the fragment above. The SUMs
     * require a GROUP BY over every non-aggregated column.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID,GSMNO, COMPANYNAME,COMPANYCODE, GRANDTOTALLINECOUNT, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * COST and ITEMCOST are both SUM(BI.COST), so bill and item totals match in this variant.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID,GSMNO, COMPANYNAME,COMPANYCODE, GRANDTOTALLINECOUNT, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * These pieces are split around quoted labels. The caller inserts each label between them, so
     * a label must not contain a single quote. Labels also appear in the order LINETYPE 1 to 5,
     * and any other value gives NULL. TYPE1NULLCHECK is NULL here, so the outer SUM for it yields
     * 0.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * A NULL BIT.TYPE1 sets TYPE1NULLCHECK to 1, and the outer SUM(...) OVER () counts such rows
     * across the whole result. Both NULL and unlisted codes map to '?', which the row-detail CASEs
     * check first.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, " +
            "CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
            "WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN BIT.TYPE1 = 3 THEN 'Roaming' " +
            "WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN BIT.TYPE1 = 12 THEN 'Özel' " +
            "WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END " +
            "                          AS TYPE1 ");

}
