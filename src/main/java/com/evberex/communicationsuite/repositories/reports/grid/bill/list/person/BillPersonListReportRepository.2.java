package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * The fields below hold reusable SQL text fragments for building the bill person list report query.
 */
@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

    /**
     * MAX over a LEAD column cannot sit at the same query level as the LEAD itself, because T-SQL
     * does not allow one window function inside another. These fragments need a subquery that
     * already exposes the LEAD and DELTA columns.
     */
    private final StringBuilder setMaxLeadDeltaBillCost =
            new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTABILLCOST ");
    private final StringBuilder setMaxDeltaItemBillCost =
            new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost =
            new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMaxDeltaDiscountedCost =
            new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaDiscountedCost =
            new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaItemDiscountedCost =
            new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost =
            new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaCalculatedDiff =
            new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxLeadDeltaCalculatedDiff =
            new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXLEADDELTACALCULATEDDIFF ");

    /**
     * Each fragment starts with ", " and is padded with spaces, so it can only be appended after
     * an existing select item without fusing tokens.
     */
    private final StringBuilder setMinDeltaBillCount =
            new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY GSMNO) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount =
            new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY GSMNO) MINLEADDELTABILLCOUNT ");
    private final StringBuilder setMinDeltaBillCost =
            new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY GSMNO) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost =
            new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY GSMNO) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaItemBillCost =
            new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost =
            new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaDiscountedCost =
            new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost =
            new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost =
            new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDELTADITEMISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost =
            new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaCalculatedDiff =
            new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff =
            new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINLEADDELTACALCULATEDDIFF ");

    /**
     * LEAD over a DELTA column needs the LAG-based DELTA columns from an inner level. Within each
     * GSMNO, the row with the last TYPE gets NULL.
     */
    private final StringBuilder setLeadDeltaBillCount =
            new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost =
            new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost =
            new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff =
            new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    private final StringBuilder setLeadDeltaItemBillCost =
            new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost =
            new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");

    /**
     * Opens a derived table. T-SQL requires the closing parenthesis to be followed by an alias.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    /**
     * Window aggregates repeat the same value on every row of their partition without removing
     * rows. DISTINCT is what folds such repeated rows into one.
     */
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");

    /**
     * Renames DOMESTICCOSTLIMIT to CALCULATEDDIFF, which the CALCULATEDDIFF min, max and average
     * fragments read. The empty OVER () sums TYPE1NULLCHECK over the whole result, so one non-zero
     * row makes it non-zero on every row. ISNULL keeps null rows from being ignored in that sum.
     */
    private final StringBuilder selectAndRowNumber =
            new StringBuilder(
                    " FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, GSMNO," +
                            " LINETYPE, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, ORGANIZATION, BILLCOST, ITEMBILLCOST, BILLCOUNT," +
                            " TOTALBILLCOUNT, TYPE, DISCOUNTEDCOST, ITEMDISCOUNTEDCOST," +
                            " DOMESTICCOSTLIMIT AS CALCULATEDDIFF ");
    private final StringBuilder setMinBillCount =
            new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY GSMNO) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount =
            new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY GSMNO) MAXBILLCOUNT ");
    /**
     * When BILLCOUNT is an integer column, T-SQL AVG returns an integer: 1 and 2 average to 1, not
     * 1.5.
     */
    private final StringBuilder setAvgBillCount =
            new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY GSMNO) AVGBILLCOUNT ");
    /**
     * Within each GSMNO ordered by TYPE, the first row has no predecessor, so its delta is NULL.
     * BILLCOUNT 4 then 6 gives NULL then 2.
     */
    private final StringBuilder setDeltaBillCount =
            new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTABILLCOUNT ");

    private final StringBuilder setMinBillCost =
            new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY GSMNO) MINBILLCOST ");
    private final StringBuilder setMaxBillCost =
            new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY GSMNO) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost =
            new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY GSMNO) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost =
            new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTABILLCOST ");
    private final StringBuilder setMinDiscountedCost =
            new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost =
            new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost =
            new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost =
            new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    private final StringBuilder setMinItemBillCost =
            new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY GSMNO) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost =
            new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY GSMNO) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost =
            new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY GSMNO) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost =
            new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTAITEMBILLCOST ");
    private final StringBuilder setMinItemDiscountedCost =
            new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost =
            new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost =
            new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost =
            new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinCalculatedDiff =
            new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff =
            new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff =
            new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) AVGCALCULATEDDIFF ");
    /**
     * Null whenever DISCOUNTEDCOST is null; otherwise the step in (BILLCOST - DISCOUNTEDCOST) from
     * the previous TYPE, e.g. 100-80=20 then 150-120=30 gives 10. It is computed from those two
     * columns, not from CALCULATEDDIFF.
     */
    private final StringBuilder setDeltaCalculatedDiff =
            new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER " +
                    "(PARTITION BY GSMNO ORDER BY TYPE)) DELTACALCULATEDDIFF ");

    /**
     * Ends inside an open "(SELECT *, ... TOTALBILLCOUNT, " with a trailing comma, so a type
     * expression must follow, and then asTypeAndInnerSelectStart. Sums are per GSMNO, bill date
     * and TYPE.
     */
    private final StringBuilder selectSumDetailsShowDate =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " SUM(COST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE)           BILLCOST," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, TYPE FROM " +
                    "(SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, ");

    /**
     * Like selectSumDetailsShowDate, but COST and DISCOUNTEDCOST stay per row, while only the item
     * costs are summed per GSMNO, bill date and TYPE.
     */
    private final StringBuilder selectSumDetailsShowDateWithItem =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " COST AS          BILLCOST," +
                    " DISCOUNTEDCOST AS  DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, TYPE FROM " +
                    "(SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, ");


    /**
     * Like the show-date form but without BILLDATE in any partition, so each total covers all bill
     * dates of a GSMNO, organization and TYPE.
     */
    private final StringBuilder selectSumDetailsHideDate =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " SUM(COST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           BILLCOST," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, TYPE FROM" +
                    " (SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, ");

    /**
     * Hide-date form with per-row COST and DISCOUNTEDCOST and summed item costs. It ends with the
     * same open subquery and trailing comma.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " COST AS          BILLCOST," +
                    " DISCOUNTEDCOST AS DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, TYPE FROM" +
                    " (SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, ");

    private final StringBuilder type1RowDetail =
            new StringBuilder(" TYPE1 ");
    private final StringBuilder type2RowDetail =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE2 = 'Di\u011fer' THEN TYPE2 " +
                    "WHEN TYPE2 = '-' THEN TYPE1 " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Filtered forms drop the filtered level or levels from the label. Only the '?' check on TYPE1
     * is always kept.
     */
    private final StringBuilder type2RowDetailWithFilter1 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type2RowDetailWithFilter2 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Levels equal to '-' are skipped. TYPE1='A', TYPE2='-', TYPE3='C' gives 'A + C'.
     */
    private final StringBuilder type3RowDetail =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE2 = 'Di\u011fer' AND TYPE3 = 'Di\u011fer' THEN TYPE3 " +
                    "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
                    "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
                    "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter1 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN (TYPE2 = 'Di\u011fer' AND TYPE3 = 'Di\u011fer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  " +
                    "ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter2 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE3 = 'Di\u011fer' THEN TYPE3 " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter3 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE2 = 'Di\u011fer' THEN TYPE2 " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * With two levels filtered, only the remaining level is shown.
     */
    private final StringBuilder type3RowDetailWithFilter12 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    private final StringBuilder level3RowDetail =
            new StringBuilder(" LEVEL3 ");
    private final StringBuilder lineTypeRowDetail =
            new StringBuilder(" LINETYPE ");

    /**
     * Closes the type expression under the alias TYPE and opens the innermost subquery, which the
     * caller must fill and close.
     */
    private final StringBuilder asTypeAndInnerSelectStart =
            new StringBuilder(" AS TYPE FROM (SELECT  ");


}
