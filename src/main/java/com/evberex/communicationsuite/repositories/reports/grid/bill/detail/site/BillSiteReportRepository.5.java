package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the reusable SQL text fragments used to assemble the bill site detail report queries.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    /**
     * Every fragment is shared by all calls on this singleton repository bean, so append it into a
     * new builder and never change it. This variant keeps BILLCOST and DISCOUNTEDCOST as row
     * values and sums only the item costs per site, company and TYPE. It ends inside the inner
     * select with a trailing comma, so a TYPE expression and then asTypeAndInnerSelectStart must
     * follow.
     */
    private final StringBuilder selectSumDetailsHideDateItem = new StringBuilder(" COMPANYNAME, SITENAME,SITECODE,  SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO ,BILLCOST           BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE)      INTERCOMPANY, SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE) ITEMDISCOUNTEDCOST, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, TYPE)         DAYSABROAD, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * Same as the fragment above, except BILLCOST and DISCOUNTEDCOST are summed per site, company
     * and TYPE, and there are no item cost columns. TOTALBILLCOUNT is the highest DENSE_RANK by
     * LINEID, which is the number of distinct lines. For example, LINEIDs 5, 5 and 9 rank 1, 1, 2,
     * giving 2. BILLCOUNT counts rows instead.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME, SITENAME,SITECODE,  SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO ,SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE) DISCOUNTEDCOST, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, TYPE)         DAYSABROAD, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,    DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * Branch order matters. An unknown TYPE1 hides the whole label as '?'. A '-' TYPE2 (code 0) is
     * dropped. For example, 'Yurtiçi' with 'Paket' gives 'Yurtiçi + Paket'.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * The label here carries only TYPE2, plus the '?' guard on TYPE1.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Each '-' part is left out of the joined label. For example, TYPE2 '-' with TYPE3 'Ses' gives
     * TYPE1 + ' + Ses'.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * When both remaining parts are '-', this yields TYPE3, which is '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");

    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");

    /**
     * Moves BILLDATE to the first day of its month. For day 17, it adds 1 - 17 = -16 days.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT ");

    /**
     * ISNULL turns a missing component into 0, so one NULL does not make the whole sum NULL. The
     * SITENAME fallback must stay identical to the one in the cost and line count joins, because
     * those joins match on this derived text.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID , L.ID LINEID, COMPANYNAME, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE                                      INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 INTERNATIONALVOICE, INTERNATIONALSMS                                   INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD ");

    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME FROM Lines Li WITH (NOLOCK)  LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID  LEFT JOIN Sites S on S.SITEID = Li.SITEID ");

    /**
     * Costs are summed per derived site name and company name and then joined back by name alone,
     * so this CASE must match the select expression exactly.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY SITENAME,COMPANYNAME) linesValue ON linesValue.SITENAME = CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");

    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");

    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * These fragments open and close SQL string literals. A line type label must be appended
     * between each pair, in order 1 to 5. A LINETYPE outside 1–5 gives NULL, because there is no
     * ELSE.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * TYPE1NULLCHECK is 1 only when the row has no BIT.TYPE1, and NULL otherwise. Any code not
     * listed, including a NULL code, becomes '?', which the TYPE label CASEs test for.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 ");

    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 ");

    /**
     * Uses the named parameters :discount and :bulkDiscount, which must be bound whenever this
     * fragment is part of the query.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");

    /**
     * A USERID of 0 is treated like NULL and shown as '-'. This needs joinTitle for alias U.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");

    /**
     * Needs joinUserType for aliases U and UT.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * Keeps the TYPE1NULLCHECK column present when no type split is selected, so the outer selects
     * still resolve it.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID  = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Left open so that filters can be appended before closeTotalLineCountJoin. COUNT OVER () runs
     * after the grouping by site and GSMNO, so GRANDTOTALLINECOUNT is the number of distinct site
     * and GSMNO pairs, and it is the same on every row.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT SITENAME, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY SITENAME, GSMNO) LC ON LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    /**
     * Supplies a NULL GRANDTOTALLINECOUNT. ON 1=1 keeps every row, so the column list matches the
     * hide date variant.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    /**
     * Both user joins declare alias U, so use only one of them in a query.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * The ISNULL sums are repeated verbatim because every non-aggregated select expression must
     * appear in the GROUP BY. Each optional select fragment needs its matching group by fragment
     * appended here.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, L.SITEID, S.SITENAME,SITECODE, COMPANYNAME, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0),  ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS,  ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");

    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");

    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");

    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");

    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");

    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");

    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");

    /**
     * Closes the five nested selects opened while the query is assembled. The number of closing
     * parentheses must match the number of opened levels.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    /**
     * Operator and column fragments carry their own surrounding spaces, so they can be
     * concatenated with no extra separators.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");

    private final StringBuilder and = new StringBuilder(" AND ");

    private final StringBuilder or = new StringBuilder(" OR ");

    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, SITEID, SITENAME,SITECODE,  COMPANYNAME, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF,  INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");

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

}
