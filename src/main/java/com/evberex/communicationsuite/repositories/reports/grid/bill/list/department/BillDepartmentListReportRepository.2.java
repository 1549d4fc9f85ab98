package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragments for the department bill list report. This is a Spring singleton bean, so
 * every request shares these StringBuilder fields; append them into a new builder instead of
 * appending to a field, or later queries carry the extra text.
 */
@Repository
public class BillDepartmentListReportRepository implements IBillDepartmentListReportRepository, LoggerSupport {

    /* Start Common Parameters */
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");

    /**
     * MIN and MAX with no ORDER BY cover the whole partition, so every type row of a department
     * carries the same value. NULL deltas from the first or last type are ignored.
     */
    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTACALCULATEDDIFF ");

    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTABILLCOUNT ");

    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTABILLCOUNT ");

    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTABILLCOST ");

    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTABILLCOST ");

    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTAITEMBILLCOST ");

    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTADITEMISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTACALCULATEDDIFF ");

    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTACALCULATEDDIFF ");

    /**
     * LEAD reads DELTA... aliases, which SQL Server cannot use in the same SELECT that defines
     * them. This must sit one query level above the delta columns. The last type in a partition
     * gets NULL.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");

    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");

    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");

    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    /**
     * Opens a subquery without closing it; the caller adds the column list and the closing
     * parenthesis.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");

    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    /**
     * Goes directly after fromSelect so that DISTINCT follows SELECT.
     */
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");

    /**
     * SUM(...) OVER () has no partition, so TYPE1NULLCHECK becomes a total over the whole result,
     * not per department. LINECOUNT counts GSMNO rows per type, skips NULLs, and does not
     * deduplicate.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, " +
            "BILLCOST, BILLCOUNT, ITEMBILLCOST, TOTALBILLCOUNT, " +
            "COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID, TYPE) LINECOUNT,TOTALLINECOUNT, " +
            " GRANDTOTALLINECOUNT, TYPE, DISCOUNTEDCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS " +
            "                      CALCULATEDDIFF "
    );

    /* Don't CHANGE NAMES without CHANGING repository */
    /* Below common parameters used for common query style */
    /* SOME common parameters are compulsory for other queries */

    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINBILLCOUNT ");

    /**
     * BILLCOUNT comes from COUNT and is an integer, so AVG truncates: counts 3 and 4 average to 3.
     */
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXBILLCOUNT ");

    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGBILLCOUNT ");

    /**
     * LAG runs in TYPE order within each department and company, so the type label that sorts
     * first always gets NULL. For counts 5 then 8, the second type gets 3.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");

    // These are for sum only by type
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINBILLCOST ");

    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXBILLCOST ");

    /**
     * AVG skips NULL costs, so the divisor is the number of non-NULL rows, not the number of
     * types.
     */
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGBILLCOST ");

    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTABILLCOST ");

    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDISCOUNTEDCOST ");

    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDISCOUNTEDCOST ");

    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGDISCOUNTEDCOST ");

    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINCALCULATEDDIFF ");

    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXCALCULATEDDIFF ");

    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGCALCULATEDDIFF ");

    /**
     * Differences one type's BILLCOST - DISCOUNTEDCOST against the previous type's. For bill 100
     * and 80 with discount 90 and 60, the diffs are 10 and 20, so the second type gets 10. The
     * first type in a partition gets NULL from LAG, and so does any row whose discount is NULL.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");

    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINITEMBILLCOST ");

    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXITEMBILLCOST ");

    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGITEMBILLCOST ");

    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");

    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXITEMDISCOUNTEDCOST ");

    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGITEMDISCOUNTEDCOST ");

    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    /**
     * Ends inside an open inner SELECT with a trailing comma, so the caller must append more
     * columns and close both parentheses. DENSE_RANK over LINEID, read back with MAX, counts
     * distinct lines per bill date. LINEIDs 7, 7, 9 rank 1, 1, 2, giving TOTALBILLCOUNT 2.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK,GSMNO, " +
            " SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE) TOTALBILLCOUNT, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, " +
            " MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "TYPE " +
            "FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, " +
            " DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Same as the fragment above, but without BILLDATE in any partition, so sums and
     * TOTALBILLCOUNT span all bill dates of a department.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK,GSMNO, " +
            "SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) TOTALBILLCOUNT, " +
            " MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE " +
            "FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT, " +
            "  DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * BILLCOST and DISCOUNTEDCOST stay per-row values here, while the item costs and BILLCOUNT are
     * still summed or counted per type.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK,GSMNO, COST          BILLCOST, " +
            "DISCOUNTEDCOST DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) TOTALBILLCOUNT, " +
            " MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE " +
            "FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT, " +
            "DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, "
    );
    /* Common parameters ENDs here*/
    /* Below are re-use use parameter which are type related */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    /* Concat type1 and type2 if it's needed */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " WHEN TYPE2 = '-' THEN TYPE1" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    /* Filter on where stmt, with or without ? */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2 END ");

    /* This type2 filter is on type1 */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1 END ");

    /**
     * A '-' in TYPE2 or TYPE3 is left out of the label: TYPE1 'A', TYPE2 '-', TYPE3 'C' gives 'A +
     * C'. A '?' in TYPE1 overrides everything. All three 'Diğer' collapse to one.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" " +
            "CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
            "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-'" +
            "  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");

    /**
     * The digits in these names are the type columns left out of the label; here TYPE1 is dropped.
     * When both remaining columns are '-', the result is '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3 " +
            " ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");

    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");

    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    /**
     * Two of the three columns are left out, so no concatenation is needed.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE3 END ");

    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2 END ");

    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1 END ");

    /**
     * Each of these is a candidate TYPE expression, placed just before asTypeAndInnerSelectStart.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");

    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");

    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");

    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");

    /**
     * Must directly follow one of the type label expressions so that label is named TYPE;
     * innerSelectCommon completes the column list.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT  ");

    /**
     * Mixes SUM aggregates with plain columns, so the appended query must supply a GROUP BY over
     * the rest and define the aliases L, D, BI and linesValue. A NULL or 'Tanımsız' department
     * name is replaced by the company name plus a suffix.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID, " +
            "L.ID LINEID," +
            "GSMNO, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME," +
            "DEPARTMENTCODE,  " +
            " GRANDTOTALLINECOUNT, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");

}
