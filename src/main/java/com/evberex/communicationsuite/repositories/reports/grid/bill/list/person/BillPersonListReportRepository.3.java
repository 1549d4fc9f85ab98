package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * SQL Server query fragments for the per-person bill list report. Spring keeps one instance of
 * this bean by default, so these builders are shared across requests. Append a fragment to a new
 * builder rather than appending to the field itself, or the change carries into every later query.
 */
@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

    /* ---- SELECT STRINGS ---- */
    private final StringBuilder innerSelectCommon = new StringBuilder(
            " BILLDATE, L.ID AS LINEID, L.USERID, L.DOMESTICCOSTLIMIT, CASE WHEN L.USERID = 0 OR L.USERID IS NULL " +
                    "THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, " +
                    "EMPLOYEERECORDNUMBER, L.GSMNO, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, " +
                    "SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) " +
                    "OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                    "THEN CONCAT(S.SITENAME, ', ', " +
                    "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END AS ORGANIZATION "
    );

    /**
     * Same as innerSelectCommon, except COST and DISCOUNTEDCOST are read from the line row instead
     * of the linesValue totals per GSMNO. Pair it with innerGroupByLinesDate. In all three
     * variants, a missing or zero USERID shows 'Tanımsız'. When a department name contains a
     * comma, the text from two characters after the first comma is used. For example, 'A, B' has
     * the comma at position 2, so the text starts at position 4 and yields 'B'.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(
            " BILLDATE, L.ID AS LINEID, L.USERID, " +
                    "L.DOMESTICCOSTLIMIT, " +
                    "CASE WHEN L.USERID = 0 OR L.USERID IS NULL " +
                    "THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "L.GSMNO, " +
                    "L.COST COST," +
                    " L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL))" +
                    " OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                    "THEN CONCAT(S.SITENAME, ', ', " +
                    "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END AS ORGANIZATION "


    );
    /**
     * Here COST and DISCOUNTEDCOST are sums over bill items, so they always equal ITEMCOST and
     * ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(
            " BILLDATE, L.ID AS LINEID, L.USERID, " +
                    "L.DOMESTICCOSTLIMIT, " +
                    "CASE WHEN L.USERID = 0 OR L.USERID IS NULL " +
                    "THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "GSMNO, " +
                    "SUM(BI.COST) COST," +
                    " SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL))" +
                    " OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                    "THEN CONCAT(S.SITENAME, ', ', " +
                    "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END AS ORGANIZATION "


    );
    /**
     * Pair with innerGroupByLevel3. SQL Server requires every non-aggregated select column to
     * appear in the GROUP BY.
     */
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * These line type fragments stop inside a string literal. A label has to be placed after each
     * one, and closeInnerSelectLineType must follow the last label to close the literal and name
     * the column.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * TYPE1NULLCHECK is 1 only when TYPE1 is NULL. With no ELSE branch, it is NULL otherwise. Pair
     * with innerGroupByType1.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE " +
            "WHEN BIT.TYPE1 IS NULL THEN 1 " +
            "END TYPE1NULLCHECK, " +
            "CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
            "WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN BIT.TYPE1 = 3 THEN 'Roaming' " +
            "WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN BIT.TYPE1 = 12 THEN 'Özel' " +
            "WHEN BIT.TYPE1 = 4 THEN 'Diğer' " +
            "ELSE '?' END                           AS TYPE1 ");


    /**
     * Pair with innerGroupByType2.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE " +
            "WHEN BIT.TYPE2 = 0 THEN '-' " +
            "WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN BIT.TYPE2 = 2 THEN 'Paket' " +
            "WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
            "WHEN BIT.TYPE2 = 6 THEN 'Diğer' " +
            "ELSE '?' END                           AS TYPE2 ");

    /**
     * :discount and :bulkDiscount are named parameters. They must be bound whenever this fragment
     * is part of the query. Pair with innerGroupByType3.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE " +
            "WHEN BIT.TYPE3 = 0 THEN '-' " +
            "WHEN BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN BIT.TYPE3 = 2 THEN 'Ses' " +
            "WHEN BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN BIT.TYPE3 = 4 THEN 'Internet' " +
            "WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount " +
            "WHEN BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' END                           AS TYPE3 ");

    /* ---- REMAINING INNER SELECT STRINGS ---- */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) " +
            "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID " +
            "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID " +
            "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * This leaves the derived table open. Anything appended before remainingInnerSelectGroupBy
     * lands inside the subquery that totals Lines per GSMNO.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, " +
            "SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
            "GSMNO FROM Lines Li WITH (NOLOCK) ");


    /**
     * Closes the subquery and joins it as linesValue on GSMNO. innerSelectCommon and
     * innerGroupByLines depend on that alias.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY GSMNO ) linesValue " +
            "ON linesValue.GSMNO =L.GSMNO");

    /* ---- INNER GROUP BY STRINGS ---- */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, L.USERID, TITLE, FIRSTNAME, " +
            "EMPLOYEERECORDNUMBER, L.GSMNO, BILLDATE, LINETYPE, L.COMPANYID, COMPANYNAME, L.SITEID, SITENAME,  " +
            "L.DEPARTMENTID, DEPARTMENTNAME, L.DOMESTICCOSTLIMIT ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Use only with innerSelectCommon, which selects linesValue.COST and
     * linesValue.DISCOUNTEDCOST.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * Use only with innerSelectCommonDate, which selects L.COST and L.DISCOUNTEDCOST.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");

    /* ---- CLOSE SELECTS ---- */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    /* ---- OPERATOR STRINGS ---- */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    /**
     * Operators and column names carry leading and trailing spaces so they can be appended back to
     * back.
     */
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");

    /* ---- DELTA QUERY STRINGS ---- */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, " +
            "USERID, LINETYPE, GSMNO, " +
            "ORGANIZATION, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, BILLCOST, DISCOUNTEDCOST, " +
            "CALCULATEDDIFF ");

    /**
     * Bare column names with no table alias. They resolve against whichever derived table encloses
     * them.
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
     * Closes derived table E.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");

    /**
     * Closes derived tables F and G.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder( " GROUP BY CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLDATE END, FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, " +
            "GSMNO, TYPE1NULLCHECK, ORGANIZATION, " +
            "CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, " +
            "RROWNO,BILLDATE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, " +
            "TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, DISTINCTCOUNT ");

    /**
     * Same grouping as outerGroupByShowDate without BILLDATE, so rows from different bill dates
     * merge.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder( " GROUP BY " +
            " FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, " +
            "GSMNO, TYPE1NULLCHECK, ORGANIZATION, " +
            "CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, " +
            "RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST,  " +
            "TOTALITEMBILLCOST,TOTALITEMDISCOUNTEDCOST, DISTINCTCOUNT ");

    /**
     * Closes derived table H.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");

    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");
}
