package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/*
 * Reusable SQL text fragments that are assembled into the bill detail report queries.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {
    /**
     * Starts mid select list with no SELECT keyword and ends with a trailing comma, so a type
     * expression and asTypeAndInnerSelectStart must follow it. The window sums repeat each company
     * and type total on every row. TOTALBILLCOUNT is the highest DENSE_RANK over LINEID, which
     * equals the count of distinct line ids: ids 7, 7 and 9 rank 1, 1 and 2, giving 2. These
     * builders are fields of a Spring singleton bean, so they should be copied into a new builder
     * rather than appended to.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           BILLCOST," +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) DISCOUNTEDCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST," +
            " SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, TYPE)      INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, TYPE)       DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, TYPE)        DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, TYPE)   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, TYPE) ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, TYPE)   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, TYPE)        ROAMINGCALL," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, TYPE)         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, TYPE)    ROAMINGINTERNET," +
            " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, TYPE)         DAYSABROAD," +
            " COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT," +
            " MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT," +
            "  MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE" +
            " FROM (SELECT *," +
            " DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT," +
            "   DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");
    /**
     * Same as selectSumDetailsHideDate, but BILLCOST and DISCOUNTEDCOST pass through per row
     * unsummed, while the item costs are still summed per company and type.
     */
    private final StringBuilder selectSumDetailsHideDateItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ," +
            "BILLCOST           BILLCOST," +
            " DISCOUNTEDCOST DISCOUNTEDCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST," +
            " SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, TYPE)      INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, TYPE)       DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, TYPE)        DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, TYPE)   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, TYPE) ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, TYPE)   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, TYPE)        ROAMINGCALL," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, TYPE)         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, TYPE)    ROAMINGINTERNET," +
            " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, TYPE)         DAYSABROAD," +
            " COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT," +
            " MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT," +
            "  MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE" +
            " FROM (SELECT *," +
            " DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT," +
            "   DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");
    /**
     * Same as selectSumDetailsHideDate, but without the ITEMBILLCOST and ITEMDISCOUNTEDCOST
     * columns.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ," +
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           BILLCOST," +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) DISCOUNTEDCOST," +
            " SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, TYPE)      INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, TYPE)       DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, TYPE)        DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, TYPE)   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, TYPE) ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, TYPE)   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, TYPE)        ROAMINGCALL," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, TYPE)         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, TYPE)    ROAMINGINTERNET," +
            " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, TYPE)         DAYSABROAD," +
            " COUNT(LINEID) OVER (PARTITION BY COMPANYID, TYPE) BILLCOUNT," +
            " MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID) TOTALBILLCOUNT," +
            "  MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE" +
            " FROM (SELECT *," +
            " DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY LINEID) TOTALBILLCOUNT," +
            "  DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * The branch order matters. '?' wins first, two 'Diğer' values collapse to one, and a '-'
     * second part is dropped. For example, 'Roaming' and 'Paket' give 'Roaming + Paket'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN" +
            " TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Any '-' part is left out of the label. For example, 'Yurtiçi', '-' and 'SMS' give 'Yurtiçi +
     * SMS', and two '-' parts leave TYPE1 alone.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3" +
            " WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-'" +
            " AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * TYPE1 never appears in this label beyond the '?' check. When TYPE2 and TYPE3 are both '-',
     * the result is TYPE3, which is '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' " +
            "AND TYPE3 =" +
            " '-') THEN TYPE3 " +
            " ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");
    /**
     * Moves BILLDATE back to day 1 of its month. Day 17 adds 1 - 17 = -16 days.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    /**
     * Names the chosen type expression TYPE and opens the DISTINCT inner select.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT  DISTINCT ");
    /**
     * Each ISNULL turns a missing part into 0, so the parts still add up: NULL + 5 + 2 gives 7,
     * not NULL. The unwrapped columns stay NULL, and the outer SUM ignores those.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.COMPANYID, L.ID LINEID, COMPANYNAME,COMPANYCODE, GSMNO," +
            " GRANDTOTALLINECOUNT," +
            " INTERNALVOICE                                      INTERNALVOICE," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, " +
            "0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL," +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, " +
            "0)       AS DOMESTICSMS," +
            " DOMESTICINTERNET                                   DOMESTICINTERNET," +
            " INTERNATIONALVOICE                                 INTERNATIONALVOICE," +
            " INTERNATIONALSMS                                   INTERNATIONALSMS," +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL," +
            " ROAMINGSMS                                         ROAMINGSMS," +
            " ROAMINGINTERNET                                    ROAMINGINTERNET," +
            " DAYSABROAD ");
    /**
     * Opens a per-company cost subquery, and remainingInnerSelectGroupBy closes it. Queries that
     * use it must also append innerGroupByLines to the inner GROUP BY.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
            "COMPANYID FROM Lines Li ");
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY COMPANYID ) linesValue ON linesValue.COMPANYID =L.COMPANYID");
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * Uses each line's own cost instead of the per-company totals from linesValue.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * The caller inserts the label for each LINETYPE between these pieces. The pieces open and
     * close the quotes, so the labels must go in order for codes 1 to 5. Any other code yields
     * NULL.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");
    /**
     * TYPE1NULLCHECK is 1 only when BIT.TYPE1 is NULL. NULL and unmapped codes both become '?',
     * which every row-detail CASE tests first.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK," +
            " CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi'" +
            " WHEN BIT.TYPE1 = 2 THEN 'TR -> YD'" +
            " WHEN BIT.TYPE1 = 3 THEN 'Roaming'" +
            " WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler'" +
            " WHEN BIT.TYPE1 = 12 THEN 'Özel'" +
            " WHEN BIT.TYPE1 = 4 THEN 'Diğer'" +
            " ELSE '?' END                           AS TYPE1 ");
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-'" +
            " WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket'" +
            " WHEN BIT.TYPE2 = 2 THEN 'Paket'" +
            " WHEN BIT.TYPE2 = 3 THEN 'Ek Paket'" +
            " WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım'" +
            " WHEN BIT.TYPE2 = 6 THEN 'Diğer'" +
            " ELSE '?' END                           AS TYPE2 ");
    /**
     * When this fragment is used, the statement has the named parameters :discount and
     * :bulkDiscount, and both must be bound.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-'" +
            " WHEN BIT.TYPE3 = 1 THEN 'Bundle'" +
            " WHEN BIT.TYPE3 = 2 THEN 'Ses'" +
            " WHEN BIT.TYPE3 = 3 THEN 'SMS'" +
            " WHEN BIT.TYPE3 = 4 THEN 'Internet'" +
            " WHEN BIT.TYPE3 = 6 THEN 'Diğer'" +
            " WHEN BIT.TYPE3 = 7 THEN :discount" +
            " WHEN BIT.TYPE3 = 8 THEN :bulkDiscount" +
            " ELSE '?' END                           AS TYPE3 ");
    /**
     * A USERID of 0 or NULL shows '-' instead of the NULL the left join to Users would give.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END" +
            " TITLE ");
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END" +
            " TYPENAME ");
    /**
     * Keeps the TYPE1NULLCHECK column present when no type column is selected, because the outer
     * select lists it.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * NOLOCK reads without shared locks, so rows not yet committed may be counted.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM Lines L WITH (NOLOCK) JOIN Company C WITH (NOLOCK)" +
            " on C.COMPANYID = L.COMPANYID ");
    /**
     * Opens a nested derived table that the caller must close with closeTotalLineCountJoin, with
     * any line filters appended in between. Grouping by COMPANYID, GSMNO leaves one row per
     * company and number, and COUNT(GSMNO) OVER () counts every row of that result, so each
     * company gets the same grand total. For example, two numbers in company A and one in B give 3
     * for both.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT COMPANYID, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT" +
            " FROM (SELECT DISTINCT GSMNO, L.COMPANYID, SITEID, DEPARTMENTID, USERID" +
            "       FROM Lines L WITH (NOLOCK) ");
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY COMPANYID, GSMNO) LC ON LC.COMPANYID = L.COMPANYID ");
    /**
     * Supplies a NULL GRANDTOTALLINECOUNT, so the select list has the same shape whether or not
     * dates are shown.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    /**
     * joinTitle and joinUserType both declare the alias U, so a query uses one of them, never
     * both.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");
    /**
     * Every expression here must match the one in innerSelectCommon exactly, because SQL Server
     * accepts a computed select column only if the same expression is grouped.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, COMPANYNAME,COMPANYCODE, GSMNO," +
            " GRANDTOTALLINECOUNT, INTERNALVOICE," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE," +
            " 0),  " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)," +
            " DOMESTICINTERNET," +
            " INTERNATIONALVOICE, INTERNATIONALSMS,  " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET," +
            " DAYSABROAD ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * L.USERID is grouped because the TITLE and TYPENAME CASE expressions read it.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");

    /**
     * Closes five derived tables at once, so the assembled query must have opened exactly that
     * many.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Window functions repeat identical totals on every row of a partition. Grouping by all output
     * columns collapses those copies to one row per company and type.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, TYPE, TYPE1NULLCHECK, " +
            "BILLCOUNT, " +
            "TOTALBILLCOUNT, " +
            "TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF," +
            "  INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET," +
            " ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");
    /**
     * The column names are padded with spaces, so they can be concatenated directly.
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

    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
}
