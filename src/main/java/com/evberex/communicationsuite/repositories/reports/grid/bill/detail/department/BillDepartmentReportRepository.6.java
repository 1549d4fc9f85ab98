package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    /**
     * The department-name CASE here is repeated in 28, 33, 109 and 113, and the joins match on its
     * output. All copies must stay identical: a NULL or 'Tanımsız' name becomes COMPANYNAME plus
     * ', ???', and any difference stops rows from matching. ISNULL makes a missing part count as
     * zero, so 10, NULL and 5 give a DOMESTICCALL of 15 rather than NULL.
     */
    private final StringBuilder innerSelectCommon =
            new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID , L.ID LINEID, COMPANYNAME, " +
                    "CASE WHEN " +
                        "D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' " +
                            "THEN " +
                                "CONCAT(COMPANYNAME, ', ???') " +
                            "ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME," +
                    "DEPARTMENTCODE, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE " +
                    "                                     INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET " +
                    "                                   DOMESTICINTERNET, INTERNATIONALVOICE " +
                    "                                INTERNATIONALVOICE, INTERNATIONALSMS " +
                    "                                  INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0) " +
                    "              AS ROAMINGCALL, ROAMINGSMS " +
                    "                                        ROAMINGSMS, ROAMINGINTERNET " +
                    "                                   ROAMINGINTERNET, DAYSABROAD ");

                    /**
                     * This opens a subquery that sums COST and DISCOUNTEDCOST per derived
                     * department name. It is closed by remainingInnerSelectGroupBy, so anything
                     * appended between the two, such as a WHERE clause, applies inside the
                     * subquery.
                     */
                    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
                            "CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN" +
                                    " CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME FROM Lines Li WITH (NOLOCK) " +
                            " LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID " +
                            " LEFT JOIN Department D on D.DEPARTMENTID = Li.DEPARTMENTID ");
                    /**
                     * This closes the subquery opened in 28 and joins it on the same derived
                     * department-name expression.
                     */
                    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY DEPARTMENTNAME,COMPANYNAME) linesValue ON linesValue.DEPARTMENTNAME = CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' " +
                            "THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");
    /**
     * Use this when the costs come from the linesValue subquery.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * Use this when the costs are read from L directly. Use only one of 35 and 36.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");

    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * The line-type CASE is split so a label can be appended between each pair of quotes, in the
     * order 39, label, 40, label, and so on up to 44. A label that contains a single quote would
     * end the SQL literal early.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");


    /**
     * TYPE1NULLCHECK is 1 only when BIT.TYPE1 is NULL, and any code not listed maps to '?'.
     * Exactly one of 39, 47 or 104 should supply TYPE1NULLCHECK, because the outer GROUP BY refers
     * to it.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, " +
            "CASE WHEN " +
            "BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
            "WHEN " +
            "BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN " +
            "BIT.TYPE1 = 3 THEN 'Roaming' " +
            "WHEN " +
            "BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN " +
            "BIT.TYPE1 = 12 THEN 'Özel' " +
            "WHEN " +
            "BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' " +
            "END " +
            "                          AS TYPE1 ");

    private final StringBuilder innerSelectType2 = new StringBuilder(", " +
            "CASE WHEN " +
            "BIT.TYPE2 = 0 THEN '-' " +
            "WHEN " +
            "BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN " +
            "BIT.TYPE2 = 2 THEN 'Paket' " +
            "WHEN " +
            "BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN " +
            "BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
            "WHEN " +
            "BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' " +
            "END " +
            "                          AS TYPE2 ");

    /**
     * Whenever this fragment is used, the named parameters :discount and :bulkDiscount must be
     * bound.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", " +
            "CASE WHEN " +
            "BIT.TYPE3 = 0 THEN '-' " +
            "WHEN " +
            "BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN " +
            "BIT.TYPE3 = 2 THEN 'Ses' " +
            "WHEN " +
            "BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN " +
            "BIT.TYPE3 = 4 THEN 'Internet' " +
            "WHEN " +
            "BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN " +
            "BIT.TYPE3 = 7 THEN :discount " +
            "WHEN " +
            "BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' " +
            "END " +
            "                          AS TYPE3 "
    );

    /**
     * A USERID of 0 or NULL shows '-'. This needs joinTitle so that alias U exists.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    /**
     * This needs joinUserType for the aliases U and UT.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * Use this when neither the line-type nor the TYPE1 fragment is selected, so that
     * TYPE1NULLCHECK still exists.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * The Lines table is aliased L here, and every L. reference in the other fragments depends on
     * that alias.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM  Lines L WITH (NOLOCK) " +
            "LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID  = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * This opens a derived table that stays open until closeTotalLineCountJoin, so a filter
     * appended in between limits the count. COUNT(...) OVER () has no partition, so every row gets
     * the same total of distinct department and GSMNO pairs. For example, 2 numbers in one
     * department and 3 in another give 5 on every row.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME,COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT " +
            "FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' " +
            "THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) " +
            "LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) LC ON LC.DEPARTMENTNAME = " +
            "CASE  WHEN " +
            "D.DEPARTMENTNAME IS NULL OR " +
            "D.DEPARTMENTNAME = 'Tanımsız' " +
            "THEN " +
            "CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");

    /**
     * A one-row derived table joined ON 1=1 keeps the GRANDTOTALLINECOUNT column resolvable
     * without changing the row count. The column is NULL when dates are shown.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");

    /**
     * This declares alias U just as joinTitle does, so only one of the two can go into a query.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * SQL Server needs every non-aggregated select expression in GROUP BY, so these expressions
     * must match innerSelectCommon exactly. Each optional select fragment needs its partner here:
     * 38 with 131, the line type with 132, 47 with 133, 63 with 134, 79 with 135, 101 with 136 and
     * 102 with 137.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, L.DEPARTMENTID, D.DEPARTMENTNAME,DEPARTMENTCODE, " +
            "COMPANYNAME, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * This closes five nested derived tables: A, AB, B, C and D. The number of opening parentheses
     * appended earlier must match.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    /**
     * The operator fragments are padded with spaces so they never fuse with the tokens next to
     * them.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Every non-aggregated outer column has to appear here, or SQL Server rejects the range query.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, " +
            "COMPANYNAME, TYPE, TYPE1NULLCHECK, " +
            "BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF, " +
            " INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, " +
            "DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");

    /**
     * The column-name tokens are padded with spaces on both sides so they can be concatenated
     * directly into select and filter clauses.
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
    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");
    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private final StringBuilder columnAvgDomesticSms = new StringBuilder(" AVGDOMESTICSMS ");
    private final StringBuilder columnDeltaDomesticSms = new StringBuilder(" DELTADOMESTICSMS ");
    private final StringBuilder columnLeadDeltaDomesticSms = new StringBuilder(" LEADDELTADOMESTICSMS ");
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
    private final StringBuilder columnMinDomesticInternet = new StringBuilder(" MINDOMESTICINTERNET ");
    private final StringBuilder columnMaxDomesticInternet = new StringBuilder(" MAXDOMESTICINTERNET ");
    private final StringBuilder columnAvgDomesticInternet = new StringBuilder(" AVGDOMESTICINTERNET ");
    private final StringBuilder columnDeltaDomesticInternet = new StringBuilder(" DELTADOMESTICINTERNET ");
    private final StringBuilder columnLeadDeltaDomesticInternet = new StringBuilder(" LEADDELTADOMESTICINTERNET ");
    private final StringBuilder columnMinAbroadCall = new StringBuilder(" MINABROADCALL ");
    private final StringBuilder columnMaxAbroadCall = new StringBuilder(" MAXABROADCALL ");
    private final StringBuilder columnAvgAbroadCall = new StringBuilder(" AVGABROADCALL ");
    private final StringBuilder columnDeltaAbroadCall = new StringBuilder(" DELTAABROADCALL ");
    private final StringBuilder columnLeadDeltaAbroadCall = new StringBuilder(" LEADDELTAABROADCALL ");
    private final StringBuilder columnMinAbroadSms = new StringBuilder(" MINABROADSMS ");
    private final StringBuilder columnMaxAbroadSms = new StringBuilder(" MAXABROADSMS ");
    private final StringBuilder columnAvgAbroadSms = new StringBuilder(" AVGABROADSMS ");
    private final StringBuilder columnDeltaAbroadSms = new StringBuilder(" DELTAABROADSMS ");
    private final StringBuilder columnLeadDeltaAbroadSms = new StringBuilder(" LEADDELTAABROADSMS ");
    private final StringBuilder columnMinRoamingCall = new StringBuilder(" MINROAMINGCALL ");
    private final StringBuilder columnMaxRoamingCall = new StringBuilder(" MAXROAMINGCALL ");
    private final StringBuilder columnAvgRoamingCall = new StringBuilder(" AVGROAMINGCALL ");
    private final StringBuilder columnDeltaRoamingCall = new StringBuilder(" DELTAROAMINGCALL ");
    private final StringBuilder columnLeadDeltaRoamingCall = new StringBuilder(" LEADDELTAROAMINGCALL ");
    private final StringBuilder columnMinRoamingSms = new StringBuilder(" MINROAMINGSMS ");
    private final StringBuilder columnMaxRoamingSms = new StringBuilder(" MAXROAMINGSMS ");
    private final StringBuilder columnAvgRoamingSms = new StringBuilder(" AVGROAMINGSMS ");
    private final StringBuilder columnDeltaRoamingSms = new StringBuilder(" DELTAROAMINGSMS ");
    private final StringBuilder columnLeadDeltaRoamingSms = new StringBuilder(" LEADDELTAROAMINGSMS ");
    private final StringBuilder columnMinRoamingInternet = new StringBuilder(" MINROAMINGINTERNET ");
    private final StringBuilder columnMaxRoamingInternet = new StringBuilder(" MAXROAMINGINTERNET ");
    private final StringBuilder columnAvgRoamingInternet = new StringBuilder(" AVGROAMINGINTERNET ");
    private final StringBuilder columnDeltaRoamingInternet = new StringBuilder(" DELTAROAMINGINTERNET ");
    private final StringBuilder columnLeadDeltaRoamingInternet = new StringBuilder(" LEADDELTAROAMINGINTERNET ");
    /**
     * This closes the derived table E.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * This closes the derived tables F and G, and it must follow closeDetailFilters.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, COMPANYNAME," +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,BILLDATE,DEPARTMENTCODE, DEPARTMENTNAME,DEPARTMENTID, COMPANYID, TYPE1NULLCHECK, CASE " +
            "WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            " RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY," +
            " TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, DISTINCTCOUNT ");

}
