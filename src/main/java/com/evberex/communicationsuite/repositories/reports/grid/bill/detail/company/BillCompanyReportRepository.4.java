package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds reusable SQL fragment builders for the company bill detail grid: window-function
 * select clauses, row numbering, and per-company max, min and lead helpers over the delta columns.
 */
@Repository
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

    // region Private Fields --------------------------------------------------------------------------------------
    private final StringBuilder selectSumWithoutDateDetail =new StringBuilder(" FROM (SELECT *, MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID)      TOTALINTERCOMPANY, ")
            .append("MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID)       TOTALDOMESTICCALL, ")
            .append("MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID)        TOTALDOMESTICSMS, ")
            .append("MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID)   TOTALDOMESTICINTERNET, ")
            .append("MAX(ABROADCALL) OVER (PARTITION BY COMPANYID) TOTALABROADCALL, ")
            .append("MAX(ABROADSMS) OVER (PARTITION BY COMPANYID)   TOTALABROADSMS, ")
            .append("MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID)        TOTALROAMINGCALL, ")
            .append("MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID)         TOTALROAMINGSMS, ")
            .append("MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID)    TOTALROAMINGINTERNET, ")
            .append("MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID)  TOTALDAYSABROAD ");

    /**
     * Same ten MAX columns as selectSumWithoutDateDetail, taken per company and bill date, so each
     * date of a company gets its own totals.
     */
    private final StringBuilder selectSumWithoutDateDetailWithBillDate =new StringBuilder(" FROM (SELECT *, MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID,BILLDATE)      TOTALINTERCOMPANY, ")
            .append("MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALDOMESTICCALL, ")
            .append("MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID,BILLDATE)        TOTALDOMESTICSMS, ")
            .append("MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID,BILLDATE)   TOTALDOMESTICINTERNET, ")
            .append("MAX(ABROADCALL) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALABROADCALL, ")
            .append("MAX(ABROADSMS) OVER (PARTITION BY COMPANYID,BILLDATE)   TOTALABROADSMS, ")
            .append("MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID,BILLDATE)        TOTALROAMINGCALL, ")
            .append("MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID,BILLDATE)         TOTALROAMINGSMS, ")
            .append("MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID,BILLDATE)    TOTALROAMINGINTERNET, ")
            .append("MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID,BILLDATE)  TOTALDAYSABROAD ");

    private final StringBuilder selectInnerSumWithoutDateDetail=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Same as selectInnerSumWithoutDateDetail, but without the ITEMDISCOUNTEDCOST and ITEMBILLCOST
     * totals. Callers that read TOTALITEMDISCOUNTEDCOST or TOTALITEMBILLCOST need the other block.
     */
    private final StringBuilder innerSumWithoutDateDetail=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Per company and bill date counterpart of selectInnerSumWithoutDateDetail. Each (COMPANYID,
     * BILLDATE) pair gets its own totals, its own RROWNO cap and its own DISTINCTCOUNT.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDate=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Per company and bill date counterpart of innerSumWithoutDateDetail, also without the item
     * totals.
     */
    private final StringBuilder innerSumWithoutDateDetailWithBillDate=new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, ")
            .append("SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * DISCOUNTEDCOST and BILLCOST are copied per row instead of summed, while the item columns are
     * summed per company. If a company's rows repeat one bill-level value, summing it would
     * multiply it by the row count.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailItem=new StringBuilder(" FROM (SELECT *, DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) AS TOTALCALCULATEDDIFF, ")
            .append("BILLCOST AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Here the bill-level columns use MAX per company and date instead of the plain column copy
     * used in selectInnerSumWithoutDateDetailItem. Every row of the pair therefore carries the
     * same value even when the rows differ. Item columns are still summed.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDateItem=new StringBuilder(" FROM (SELECT *, MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) ")
            .append("    AS TOTALDISCOUNTEDCOST, ")
            .append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, ")
            .append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, ")
            .append(" MAX(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)           AS TOTALBILLCOST, ")
            .append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, ")
            .append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * This opens two derived tables ("FROM (SELECT ... FROM (SELECT *"), and every other block
     * here opens one. The caller supplies the inner source, the closing parentheses and the table
     * aliases, so the opened and closed levels must match.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID ,BILLCOST, TYPE) ")
            .append("ROWNO  FROM (SELECT * ");

    /**
     * Numbers rows per company and bill date. The WithBillDate sum blocks read ROWNO over the same
     * partition, so pair them with this block and not with selectLimitRowNumber.
     */
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY COMPANYID ,BILLCOST, TYPE) ")
            .append("ROWNO  FROM (SELECT * ");

    /**
     * Every set... block starts with ", " and adds one column to a select list that already has
     * one. The repository is a singleton bean, so appending to one of these builders changes it
     * for every later query.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTABILLCOUNT ");

    /**
     * LEADDELTA columns are not produced at this level. A window result cannot be read by another
     * window function in the same SELECT, so the LEAD blocks below must sit in an inner query
     * level.
     */
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTABILLCOUNT ");

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTABILLCOST ");

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTABILLCOST ");

    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAITEMBILLCOST ");

    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxDeltaInterCompany = new StringBuilder(", MAX(DELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAINTERCOMPANY ");

    private final StringBuilder setMaxLeadDeltaInterCompany = new StringBuilder(", MAX(LEADDELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAINTERCOMPANY ");

    private final StringBuilder setMaxDeltaDomesticCall = new StringBuilder(", MAX(DELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADOMESTICCALL ");

    private final StringBuilder setMaxLeadDeltaDomesticCall = new StringBuilder(", MAX(LEADDELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADOMESTICCALL ");

    private final StringBuilder setMaxDeltaDomesticSms = new StringBuilder(", MAX(DELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADOMESTICSMS ");

    private final StringBuilder setMaxLeadDeltaDomesticSms = new StringBuilder(", MAX(LEADDELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADOMESTICSMS ");

    private final StringBuilder setMaxDeltaDomesticInternet = new StringBuilder(", MAX(DELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTADOMESTICINTERNET ");

    private final StringBuilder setMaxLeadDeltaDomesticInternet = new StringBuilder(", MAX(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTADOMESTICINTERNET ");

    private final StringBuilder setMaxDeltaAbroadCall = new StringBuilder(", MAX(DELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAABROADCALL ");

    private final StringBuilder setMaxLeadDeltaAbroadCall = new StringBuilder(", MAX(LEADDELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAABROADCALL ");

    private final StringBuilder setMaxDeltaAbroadSms = new StringBuilder(", MAX(DELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAABROADSMS ");

    private final StringBuilder setMaxLeadDeltaAbroadSms = new StringBuilder(", MAX(LEADDELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAABROADSMS ");

    private final StringBuilder setMaxDeltaRoamingCall = new StringBuilder(", MAX(DELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAROAMINGCALL ");

    private final StringBuilder setMaxLeadDeltaRoamingCall = new StringBuilder(", MAX(LEADDELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAROAMINGCALL ");

    private final StringBuilder setMaxDeltaRoamingSms = new StringBuilder(", MAX(DELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAROAMINGSMS ");

    private final StringBuilder setMaxLeadDeltaRoamingSms = new StringBuilder(", MAX(LEADDELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAROAMINGSMS ");

    private final StringBuilder setMaxDeltaRoamingInternet = new StringBuilder(", MAX(DELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXDELTAROAMINGINTERNET ");

    private final StringBuilder setMaxLeadDeltaRoamingInternet = new StringBuilder(", MAX(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MAXLEADDELTAROAMINGINTERNET ");

    /**
     * The MAX and MIN blocks partition only by COMPANYID. When combined with the WithBillDate
     * blocks, they still span all bill dates of the company.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTABILLCOUNT ");

    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTABILLCOUNT ");

    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTABILLCOST ");

    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTABILLCOST ");

    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAITEMBILLCOST ");

    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADITEMISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTACALCULATEDDIFF ");

    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTACALCULATEDDIFF ");

    private final StringBuilder setMinDeltaInterCompany = new StringBuilder(", MIN(DELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAINTERCOMPANY ");

    private final StringBuilder setMinLeadDeltaInterCompany = new StringBuilder(", MIN(LEADDELTAINTERCOMPANY) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAINTERCOMPANY ");

    private final StringBuilder setMinDeltaDomesticCall = new StringBuilder(", MIN(DELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADOMESTICCALL ");

    private final StringBuilder setMinLeadDeltaDomesticCall = new StringBuilder(", MIN(LEADDELTADOMESTICCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADOMESTICCALL ");

    private final StringBuilder setMinDeltaDomesticSms = new StringBuilder(", MIN(DELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADOMESTICSMS ");

    private final StringBuilder setMinLeadDeltaDomesticSms = new StringBuilder(", MIN(LEADDELTADOMESTICSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADOMESTICSMS ");

    private final StringBuilder setMinDeltaDomesticInternet = new StringBuilder(", MIN(DELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTADOMESTICINTERNET ");

    private final StringBuilder setMinLeadDeltaDomesticInternet = new StringBuilder(", MIN(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTADOMESTICINTERNET ");

    private final StringBuilder setMinDeltaAbroadCall = new StringBuilder(", MIN(DELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAABROADCALL ");

    private final StringBuilder setMinLeadDeltaAbroadCall = new StringBuilder(", MIN(LEADDELTAABROADCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAABROADCALL ");

    private final StringBuilder setMinDeltaAbroadSms = new StringBuilder(", MIN(DELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAABROADSMS ");

    private final StringBuilder setMinLeadDeltaAbroadSms = new StringBuilder(", MIN(LEADDELTAABROADSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAABROADSMS ");

    private final StringBuilder setMinDeltaRoamingCall = new StringBuilder(", MIN(DELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAROAMINGCALL ");

    private final StringBuilder setMinLeadDeltaRoamingCall = new StringBuilder(", MIN(LEADDELTAROAMINGCALL) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAROAMINGCALL ");

    private final StringBuilder setMinDeltaRoamingSms = new StringBuilder(", MIN(DELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAROAMINGSMS ");

    private final StringBuilder setMinLeadDeltaRoamingSms = new StringBuilder(", MIN(LEADDELTAROAMINGSMS) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAROAMINGSMS ");

    private final StringBuilder setMinDeltaRoamingInternet = new StringBuilder(", MIN(DELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINDELTAROAMINGINTERNET ");

    private final StringBuilder setMinLeadDeltaRoamingInternet = new StringBuilder(", MIN(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ")
            .append("MINLEADDELTAROAMINGINTERNET ");

    /**
     * LEAD takes the next row's value in TYPE order inside the company. The last row of each
     * company gets NULL, which MAX and MIN over LEADDELTAITEMBILLCOST skip. Ties on TYPE make the
     * next row arbitrary.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY ")
            .append("COMPANYID ORDER BY TYPE) ")
            .append("LEADDELTAITEMBILLCOST ");

    /**
     * Same shape as setLeadDeltaItemBillCost. The last row per company yields NULL.
     */
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY ")
            .append("COMPANYID ORDER BY TYPE) ")
            .append("LEADDELTAITEMDISCOUNTEDCOST ");
}
