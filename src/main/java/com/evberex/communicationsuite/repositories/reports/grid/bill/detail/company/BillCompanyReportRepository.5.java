package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Spring repository holding SQL Server text fragments for the company bill report; it uses IIF and
 * ISNULL. Spring creates one shared instance by default, so these mutable builders are shared by
 * every call. Text appended to one of them stays in it for all later queries.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

    /* SQL text fragments (select, lead, lag, min, max, avg and sum clauses) used to build the company bill report queries */

    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");
    /**
     * The LEAD fragments read DELTA* aliases. A window function cannot see an alias from its own
     * SELECT list, so they only work in a query that selects from the one defining the delta
     * columns. The row with the highest TYPE in each company gets NULL.
     */
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    private final StringBuilder setLeadDeltaInterCompany = new StringBuilder(", LEAD(DELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAINTERCOMPANY ");
    private final StringBuilder setLeadDeltaDomesticCall = new StringBuilder(", LEAD(DELTADOMESTICCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADOMESTICCALL ");
    private final StringBuilder setLeadDeltaDomesticSms = new StringBuilder(", LEAD(DELTADOMESTICSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADOMESTICSMS ");
    private final StringBuilder setLeadDeltaDomesticInternet = new StringBuilder(", LEAD(DELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTADOMESTICINTERNET ");
    private final StringBuilder setLeadDeltaAbroadCall = new StringBuilder(", LEAD(DELTAABROADCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAABROADCALL ");
    private final StringBuilder setLeadDeltaAbroadSms = new StringBuilder(", LEAD(DELTAABROADSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAABROADSMS ");
    private final StringBuilder setLeadDeltaRoamingCall = new StringBuilder(", LEAD(DELTAROAMINGCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAROAMINGCALL ");
    private final StringBuilder setLeadDeltaRoamingSms = new StringBuilder(", LEAD(DELTAROAMINGSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAROAMINGSMS ");
    private final StringBuilder setLeadDeltaRoamingInternet = new StringBuilder(", LEAD(DELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) LEADDELTAROAMINGINTERNET ");

    /**
     * Opens a derived table, so the caller must close the parenthesis and give it an alias, which
     * SQL Server requires.
     */
    private final StringBuilder fromSelect=new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll=new StringBuilder(" FROM (SELECT * ");
    /**
     * Must come right after SELECT and before the column list. It compares rows after their window
     * columns are computed.
     */
    private final StringBuilder distinct=new StringBuilder(" DISTINCT ");
    /**
     * GSMNO and BILLDATE are left out of this list. With DISTINCT in front, per-line rows carrying
     * identical partition totals collapse into one row. TYPE1NULLCHECK becomes one total over the
     * whole result, repeated on every row. LINECOUNT counts non-null GSMNO per company and TYPE.
     * CALCULATEDDIFF stays NULL whenever DISCOUNTEDCOST is NULL.
     */
    private final StringBuilder selectAndRowNumber =new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, BILLCOST, BILLCOUNT, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, TOTALBILLCOUNT,  COUNT(GSMNO) OVER (PARTITION BY COMPANYID, TYPE)   LINECOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS                       CALCULATEDDIFF ");
    /**
     * Starts with a comma, so it must follow a column list. It needs an inner query that exposes
     * the item columns, such as selectSumDetailsShowDateWithItem.
     */
    private final StringBuilder selectAndRowNumberItem =new StringBuilder(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

  ///////////////* Bill count *///////////////////
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY COMPANYID) MINBILLCOUNT ");
    /**
     * Min, max and average are partitioned by COMPANYID only, so they span every TYPE of the
     * company. Every fragment starts with a comma and can never be the first item after SELECT.
     */
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY COMPANYID) MAXBILLCOUNT ");
    /**
     * BILLCOUNT comes from COUNT, which is an integer, and SQL Server AVG of integers truncates.
     * For example, counts 3 and 4 average to 3, not 3.5.
     */
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY COMPANYID) AVGBILLCOUNT ");

    /**
     * Each delta is the current value minus the value at the next lower TYPE in the same company.
     * The lowest TYPE has no predecessor, so its delta is NULL. For example, BILLCOUNT 10 then 14
     * gives NULL, then 4. Rows sharing a TYPE have no defined order among themselves, so the
     * result is only meaningful with one row per company and TYPE.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");

    ///////////* Bill Cost *///////////////////
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY COMPANYID) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY COMPANYID) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY COMPANYID) AVGBILLCOST ");

    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTABILLCOST ");

    ///////////* Item Bill Cost *///////////////////
    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AVGITEMBILLCOST ");

    /**
     * The ITEM* columns exist only when the inner query was built from
     * selectSumDetailsShowDateWithItem.
     */
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");

    ///////////* Item Discounted Cost *///////////////////
    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AVGITEMDISCOUNTEDCOST ");

    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    ///////////* Discounted Cost *///////////////////
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AVGDISCOUNTEDCOST ");

    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    ///////////* Calculated Diff *///////////////////
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AVGCALCULATEDDIFF ");

    /**
     * The difference is written out instead of using the CALCULATEDDIFF alias, so it does not
     * depend on that alias being visible at this level. It yields NULL when the current
     * DISCOUNTEDCOST is NULL, and also when the previous row's is. For example, 100-80=20 against
     * a previous 50-45=5 gives 15.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");

    ///////////* Inter Company *///////////////////
    private final StringBuilder setMinInterCompany = new StringBuilder(", MIN(INTERCOMPANY) OVER (PARTITION BY COMPANYID) MININTERCOMPANY ");
    private final StringBuilder setMaxInterCompany = new StringBuilder(", MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID) MAXINTERCOMPANY ");
    private final StringBuilder setAvgInterCompany = new StringBuilder(", AVG(INTERCOMPANY) OVER (PARTITION BY COMPANYID) AVGINTERCOMPANY ");

    private final StringBuilder setDeltaInterCompany = new StringBuilder(", INTERCOMPANY - LAG(INTERCOMPANY) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAINTERCOMPANY ");

    ///////////* Domestic Call *///////////////////
    private final StringBuilder setMinDomesticCall = new StringBuilder(", MIN(DOMESTICCALL) OVER (PARTITION BY COMPANYID) MINDOMESTICCALL ");
    private final StringBuilder setMaxDomesticCall = new StringBuilder(", MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID) MAXDOMESTICCALL ");
    private final StringBuilder setAvgDomesticCall = new StringBuilder(", AVG(DOMESTICCALL) OVER (PARTITION BY COMPANYID) AVGDOMESTICCALL ");

    private final StringBuilder setDeltaDomesticCall = new StringBuilder(", DOMESTICCALL - LAG(DOMESTICCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADOMESTICCALL ");

    ///////////* Domestic Sms *///////////////////
    private final StringBuilder setMinDomesticSms = new StringBuilder(", MIN(DOMESTICSMS) OVER (PARTITION BY COMPANYID) MINDOMESTICSMS ");
    private final StringBuilder setMaxDomesticSms = new StringBuilder(", MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID) MAXDOMESTICSMS ");
    private final StringBuilder setAvgDomesticSms = new StringBuilder(", AVG(DOMESTICSMS) OVER (PARTITION BY COMPANYID) AVGDOMESTICSMS ");

    private final StringBuilder setDeltaDomesticSms = new StringBuilder(", DOMESTICSMS - LAG(DOMESTICSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADOMESTICSMS ");

    ///////////* Domestic Internet *///////////////////
    private final StringBuilder setMinDomesticInternet = new StringBuilder(", MIN(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) MINDOMESTICINTERNET ");
    private final StringBuilder setMaxDomesticInternet = new StringBuilder(", MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) MAXDOMESTICINTERNET ");
    private final StringBuilder setAvgDomesticInternet = new StringBuilder(", AVG(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) AVGDOMESTICINTERNET ");

    private final StringBuilder setDeltaDomesticInternet = new StringBuilder(", DOMESTICINTERNET - LAG(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTADOMESTICINTERNET ");

    ///////////* Abroad Call *///////////////////
    private final StringBuilder setMinAbroadCall = new StringBuilder(", MIN(ABROADCALL) OVER (PARTITION BY COMPANYID) MINABROADCALL ");
    private final StringBuilder setMaxAbroadCall = new StringBuilder(", MAX(ABROADCALL) OVER (PARTITION BY COMPANYID) MAXABROADCALL ");
    private final StringBuilder setAvgAbroadCall = new StringBuilder(", AVG(ABROADCALL) OVER (PARTITION BY COMPANYID) AVGABROADCALL ");

    private final StringBuilder setDeltaAbroadCall = new StringBuilder(", ABROADCALL - LAG(ABROADCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAABROADCALL ");

    ///////////* Abroad Sms *///////////////////
    private final StringBuilder setMinAbroadSms = new StringBuilder(", MIN(ABROADSMS) OVER (PARTITION BY COMPANYID) MINABROADSMS ");
    private final StringBuilder setMaxAbroadSms = new StringBuilder(", MAX(ABROADSMS) OVER (PARTITION BY COMPANYID) MAXABROADSMS ");
    private final StringBuilder setAvgAbroadSms = new StringBuilder(", AVG(ABROADSMS) OVER (PARTITION BY COMPANYID) AVGABROADSMS ");

    private final StringBuilder setDeltaAbroadSms = new StringBuilder(", ABROADSMS - LAG(ABROADSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAABROADSMS ");

    ///////////* Roaming Call *///////////////////
    private final StringBuilder setMinRoamingCall = new StringBuilder(", MIN(ROAMINGCALL) OVER (PARTITION BY COMPANYID) MINROAMINGCALL ");
    private final StringBuilder setMaxRoamingCall = new StringBuilder(", MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID) MAXROAMINGCALL ");
    private final StringBuilder setAvgRoamingCall = new StringBuilder(", AVG(ROAMINGCALL) OVER (PARTITION BY COMPANYID) AVGROAMINGCALL ");

    private final StringBuilder setDeltaRoamingCall = new StringBuilder(", ROAMINGCALL - LAG(ROAMINGCALL) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAROAMINGCALL ");

    ///////////* Roaming Sms *///////////////////
    private final StringBuilder setMinRoamingSms = new StringBuilder(", MIN(ROAMINGSMS) OVER (PARTITION BY COMPANYID) MINROAMINGSMS ");
    private final StringBuilder setMaxRoamingSms = new StringBuilder(", MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID) MAXROAMINGSMS ");
    private final StringBuilder setAvgRoamingSms = new StringBuilder(", AVG(ROAMINGSMS) OVER (PARTITION BY COMPANYID) AVGROAMINGSMS ");

    private final StringBuilder setDeltaRoamingSms = new StringBuilder(", ROAMINGSMS - LAG(ROAMINGSMS) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAROAMINGSMS ");

    ///////////* Roaming Internet *///////////////////
    private final StringBuilder setMinRoamingInternet = new StringBuilder(", MIN(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) MINROAMINGINTERNET ");
    private final StringBuilder setMaxRoamingInternet = new StringBuilder(", MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) MAXROAMINGINTERNET ");
    private final StringBuilder setAvgRoamingInternet = new StringBuilder(", AVG(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) AVGROAMINGINTERNET ");

    private final StringBuilder setDeltaRoamingInternet = new StringBuilder(", ROAMINGINTERNET - LAG(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID ORDER BY TYPE) DELTAROAMINGINTERNET ");

    /**
     * Window SUMs keep one row per input line, each carrying the total for its company, bill date
     * and TYPE. INTERNALVOICE is renamed INTERCOMPANY, and INTERNATIONALVOICE and INTERNATIONALSMS
     * become ABROADCALL and ABROADSMS. BILLCOUNT counts non-null LINEID values in the same
     * partition. TOTALBILLCOUNT takes the highest dense rank of LINEID per company and date, which
     * is the number of distinct LINEIDs. For example, 7, 7, 9 rank 1, 1, 2, giving 2.
     * TOTALLINECOUNT does the same for distinct GSMNO per company. The text ends inside "SELECT
     * *," with a trailing comma, so the caller must add further columns, a FROM, the closing
     * parenthesis and an alias.
     */
    private final StringBuilder selectSumDetailsShowDate =new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ,"+
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "          BILLCOST, "+
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "DISCOUNTEDCOST, "+
            "SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "     INTERCOMPANY, "+
            "SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "      DOMESTICCALL, "+
            "SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       DOMESTICSMS, "+
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  DOMESTICINTERNET, "+
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "ABROADCALL, "+
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  ABROADSMS, "+
            "SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       ROAMINGCALL, "+
            "SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        ROAMINGSMS, "+
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "   ROAMINGINTERNET, "+
            "SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        DAYSABROAD, "+
            "COUNT(LINEID) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) BILLCOUNT, "+
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALBILLCOUNT,  "+
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, "+
            "TYPE "+
            "FROM (SELECT *, "+
            "DENSE_RANK() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,  "+
            "DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, " );

    /**
     * Same as selectSumDetailsShowDate, plus ITEMBILLCOST and ITEMDISCOUNTEDCOST summed per
     * company, bill date and TYPE. Both strings must keep the same shared columns so the outer
     * fragments work on either. The text also ends with a trailing comma inside the inner SELECT.
     */
    private final StringBuilder selectSumDetailsShowDateWithItem =new StringBuilder(" COMPANYNAME,COMPANYCODE, COMPANYID, TYPE1NULLCHECK, GSMNO ,"+
            "SUM(BILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "          BILLCOST,"+
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "DISCOUNTEDCOST,"+
            "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "          ITEMBILLCOST, "+
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "ITEMDISCOUNTEDCOST, "+
            "SUM(INTERNALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "     INTERCOMPANY, "+
            "SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "      DOMESTICCALL, "+
            "SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       DOMESTICSMS, "+
            "SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  DOMESTICINTERNET, "+
            "SUM(INTERNATIONALVOICE) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "ABROADCALL, "+
            "SUM(INTERNATIONALSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "  ABROADSMS, "+
            "SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "       ROAMINGCALL, "+
            "SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        ROAMINGSMS, "+
            "SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "   ROAMINGINTERNET, "+
            "SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) "+
            "        DAYSABROAD, "+
            "COUNT(LINEID) OVER (PARTITION BY COMPANYID, BILLDATE, TYPE) BILLCOUNT, "+
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALBILLCOUNT,  "+
            "MAX(TOTALLINECOUNT) OVER (PARTITION BY  COMPANYID) TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, "+
            "TYPE "+
            "FROM (SELECT *, "+
            "DENSE_RANK() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,  "+
            "DENSE_RANK() OVER (PARTITION BY  COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, " );

}
