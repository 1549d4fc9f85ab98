package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragments used to build the bill site list report query.
 */
@Repository
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {
    //#region Query Statements
    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTAITEMBILLCOST ");
    /**
     * MIN over a LEAD column needs its own outer level, one above the LEAD fragments. MIN skips
     * NULLs, so the NULL on the last TYPE does not change the result.
     */
    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTADITEMISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTACALCULATEDDIFF ");
    /**
     * LEAD reads DELTAITEMBILLCOST, an alias built by setDeltaItemBillCost. This fragment must
     * therefore sit in a SELECT wrapped around the one that computes the delta, because window
     * functions cannot see aliases from their own level. The last TYPE of each site and company
     * gets NULL.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");
    /**
     * SUM over an empty window counts rows whose TYPE1 was NULL across the whole result, so every
     * row carries the same total. COUNT(GSMNO) skips NULL numbers and counts repeats.
     * CALCULATEDDIFF stays NULL when there is no discounted cost, rather than equalling BILLCOST.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, BILLCOST, ITEMBILLCOST, BILLCOUNT, TOTALBILLCOUNT, GRANDTOTALLINECOUNT, COUNT(GSMNO) OVER (PARTITION BY SITEID,COMPANYID, TYPE) LINECOUNT,TOTALLINECOUNT,  TYPE, DISCOUNTEDCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS                       CALCULATEDDIFF ");
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) AVGBILLCOUNT ");
    /**
     * This is the difference from the previous TYPE, in TYPE order, within the same site and
     * company. Example: BILLCOUNT 4 then 6 gives NULL then 2, and the first row is always NULL.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTABILLCOST ");
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) AVGCALCULATEDDIFF ");
    /**
     * This is NULL when DISCOUNTEDCOST is NULL. It is also NULL on the first TYPE of a site and
     * company, because LAG has no earlier row there. Example: diffs of 20 then 35 give NULL then
     * 15.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");
    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");
    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    /**
     * Sums are partitioned by BILLDATE as well as TYPE, so each date gets its own totals. The
     * highest DENSE_RANK equals the number of distinct values. Example: LINEIDs 7, 7, 9 rank 1, 1,
     * 2, so MAX gives TOTALBILLCOUNT 2. The fragment ends with a comma inside an open subquery, so
     * a column expression must follow and the parenthesis is closed later.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT,  SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID,BILLDATE) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
    /**
     * This matches the date variant with BILLDATE dropped from every partition, so totals cover
     * all dates of a site and company.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT,  SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
    /**
     * BILLCOST and DISCOUNTEDCOST are taken per row, not summed. GRANDTOTALLINECOUNT comes after
     * TOTALLINECOUNT instead of near the start.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,GSMNO, COST          BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,  DENSE_RANK() OVER (PARTITION BY SITEID,COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * The '?' branch comes first, so any row with an unknown TYPE1 shows only '?'. A TYPE2 of '-'
     * drops the second part.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * The '?' test still checks TYPE1 even though only TYPE2 is shown, so rows with an unknown
     * TYPE1 stay grouped under '?'.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3 WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * When TYPE2 and TYPE3 are both '-', the result is '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    /**
     * This closes the type expression under the alias TYPE, which every PARTITION BY and ORDER BY
     * above depends on.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT  ");
    /**
     * A site name that is NULL or 'Tanımsız' falls back to the company name with ', ???' appended.
     * Because of the SUM columns, every other listed column must appear in a GROUP BY.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME, SITECODE, GRANDTOTALLINECOUNT, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * The columns are the same, but COST and DISCOUNTEDCOST come from L instead of linesValue.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE,  GRANDTOTALLINECOUNT, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * COST and DISCOUNTEDCOST are summed from BI, so they always equal ITEMCOST and
     * ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID, GSMNO, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME, SITECODE, GRANDTOTALLINECOUNT, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * These five fragments take label text between them. Each one ends inside an open quote and
     * the next one closes it, so the text placed between them must contain no unescaped single
     * quote. A LINETYPE outside 1 to 5 matches no branch and yields NULL. TYPE1NULLCHECK is always
     * NULL here, so its outer sum comes to 0.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");
    /**
     * TYPE1NULLCHECK is 1 only when BIT.TYPE1 is NULL, which lets the outer ISNULL sum count those
     * rows. NULL and any unlisted code both map to '?', which the row detail fragments test for.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 ");
    /**
     * Code 0 maps to '-', which the row details treat as having no TYPE2 part. NULL and unlisted
     * codes, such as 5, give '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 ");

    //#endregion
}
