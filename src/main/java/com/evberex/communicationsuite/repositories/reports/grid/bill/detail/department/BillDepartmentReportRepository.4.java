package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragment builders used for department-level bill detail reports:
 * window-function select clauses for min, max, average, lead and delta values,
 * plus the shared select and from pieces.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport {

    /**
     * Every field is a mutable StringBuilder shared by all callers of this singleton Spring bean.
     * Fragments must only be read or copied into another builder, because appending to one would
     * leak text into every later query. The MIN fragments in this group read the LEADDELTA
     * aliases. SQL Server allows neither a window function inside another nor an alias in the
     * SELECT that defines it. So these belong one derived-table level above the LEAD fragments,
     * which in turn sit one level above the DELTA fragments. With no ORDER BY, each MIN covers the
     * whole department and company partition and ignores NULLs.
     */
    private final StringBuilder setMinLeadDeltaDomesticCall = new StringBuilder(", MIN(LEADDELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADOMESTICCALL ");
    private final StringBuilder setMinDeltaDomesticSms = new StringBuilder(", MIN(DELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTADOMESTICSMS ");
    private final StringBuilder setMinLeadDeltaDomesticSms = new StringBuilder(", MIN(LEADDELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADOMESTICSMS ");
    private final StringBuilder setMinDeltaDomesticInternet = new StringBuilder(", MIN(DELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTADOMESTICINTERNET ");
    private final StringBuilder setMinLeadDeltaDomesticInternet = new StringBuilder(", MIN(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTADOMESTICINTERNET ");
    private final StringBuilder setMinDeltaAbroadCall = new StringBuilder(", MIN(DELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAABROADCALL ");
    private final StringBuilder setMinLeadDeltaAbroadCall = new StringBuilder(", MIN(LEADDELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAABROADCALL ");
    private final StringBuilder setMinDeltaAbroadSms = new StringBuilder(", MIN(DELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAABROADSMS ");
    private final StringBuilder setMinLeadDeltaAbroadSms = new StringBuilder(", MIN(LEADDELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAABROADSMS ");
    private final StringBuilder setMinDeltaRoamingCall = new StringBuilder(", MIN(DELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAROAMINGCALL ");
    private final StringBuilder setMinLeadDeltaRoamingCall = new StringBuilder(", MIN(LEADDELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAROAMINGCALL ");
    private final StringBuilder setMinDeltaRoamingSms = new StringBuilder(", MIN(DELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAROAMINGSMS ");
    private final StringBuilder setMinLeadDeltaRoamingSms = new StringBuilder(", MIN(LEADDELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAROAMINGSMS ");
    private final StringBuilder setMinDeltaRoamingInternet = new StringBuilder(", MIN(DELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDELTAROAMINGINTERNET ");
    private final StringBuilder setMinLeadDeltaRoamingInternet = new StringBuilder(", MIN(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINLEADDELTAROAMINGINTERNET ");
    /**
     * LEAD takes the next row's delta by TYPE within the same department and company, so the last
     * TYPE in a partition gets NULL. Example: DELTABILLCOST of NULL, 30, -5 for types 1, 2, 3
     * gives LEADDELTABILLCOST of 30, -5, NULL.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    private final StringBuilder setLeadDeltaInterCompany = new StringBuilder(", LEAD(DELTAINTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAINTERCOMPANY ");
    private final StringBuilder setLeadDeltaDomesticCall = new StringBuilder(", LEAD(DELTADOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICCALL ");
    private final StringBuilder setLeadDeltaDomesticSms = new StringBuilder(", LEAD(DELTADOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICSMS ");
    private final StringBuilder setLeadDeltaDomesticInternet = new StringBuilder(", LEAD(DELTADOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICINTERNET ");
    private final StringBuilder setLeadDeltaAbroadCall = new StringBuilder(", LEAD(DELTAABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAABROADCALL ");
    private final StringBuilder setLeadDeltaAbroadSms = new StringBuilder(", LEAD(DELTAABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAABROADSMS ");
    private final StringBuilder setLeadDeltaRoamingCall = new StringBuilder(", LEAD(DELTAROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGCALL ");
    private final StringBuilder setLeadDeltaRoamingSms = new StringBuilder(", LEAD(DELTAROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGSMS ");
    private final StringBuilder setLeadDeltaRoamingInternet = new StringBuilder(", LEAD(DELTAROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGINTERNET ");
    /**
     * This opens a derived table without closing it, so the closing parenthesis and the alias SQL
     * Server requires must be appended after the inner query. fromSelect expects a column list
     * next, while fromSelectAll already selects every column.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    /**
     * The window columns repeat the same value on every row of a partition, so rows can come out
     * identical, and DISTINCT collapses them.
     */
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");
    /**
     * This fragment has no leading comma, so it must come right after SELECT or DISTINCT, and the
     * comma-led fragments follow it. SUM(...) OVER () spans every row of this query level, so each
     * row carries the same TYPE1NULLCHECK total, with NULLs counted as 0. COUNT(GSMNO) counts
     * non-NULL GSMNO values per department, company and type. CALCULATEDDIFF is NULL when
     * DISCOUNTEDCOST is NULL, otherwise BILLCOST minus DISCOUNTEDCOST, so 120 and 100 give 20.
     * ISNULL and IIF tie this text to SQL Server.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" COMPANYNAME, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID " +
                                                                        ", SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK" +
                                                                        ", BILLCOST, BILLCOUNT" +
                                                                        ", INTERCOMPANY" +
                                                                        ", DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET" +
                                                                        ", ABROADCALL, ABROADSMS" +
                                                                        ", ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET" +
                                                                        ", DAYSABROAD, TOTALBILLCOUNT, TOTALLINECOUNT, " +
                                                                        " COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID, TYPE) " +
                                                                        "  LINECOUNT, GRANDTOTALLINECOUNT, TYPE," +
                                                                        " DISCOUNTEDCOST," +
                                                                        " IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS " +
                                                                        "                      CALCULATEDDIFF ");
    /**
     * This fragment starts with a comma, so it is appended after selectAndRowNumber and only fits
     * sources that provide ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder selectAndRowNumberItem = new StringBuilder(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    /**
     * MIN, MAX and AVG without ORDER BY cover the whole department and company partition and skip
     * NULLs. A partition of only NULLs yields NULL, and AVG divides by the non-NULL rows only.
     * Example: BILLCOUNT of 10, NULL, 20 gives AVGBILLCOUNT 15.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGBILLCOUNT ");
    /**
     * Each delta is the current value minus the value for the previous TYPE in the same department
     * and company. The first TYPE in a partition, or a NULL on either side, gives NULL. Example:
     * BILLCOUNT of 10 for type 1 and 14 for type 2 gives NULL then 4. If several rows share a TYPE
     * in one partition, this ORDER BY does not fix which of them LAG reads.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTABILLCOUNT ");
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTABILLCOST ");
    /**
     * The item fragments follow the same rules but read the columns added by
     * selectAndRowNumberItem, so they only fit queries that include it.
     */
    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");
    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADISCOUNTEDCOST ");
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGCALCULATEDDIFF ");
    /**
     * The outer IIF keeps the delta NULL when the current DISCOUNTEDCOST is NULL, and a NULL on
     * the previous row also gives NULL through the subtraction. Example: BILLCOST/DISCOUNTEDCOST
     * of 120/100 then 150/110 give differences of 20 and 40, so DELTACALCULATEDDIFF is NULL then
     * 20.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE)) DELTACALCULATEDDIFF ");
    private final StringBuilder setMinInterCompany = new StringBuilder(", MIN(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MININTERCOMPANY ");
    private final StringBuilder setMaxInterCompany = new StringBuilder(", MAX(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXINTERCOMPANY ");
    private final StringBuilder setAvgInterCompany = new StringBuilder(", AVG(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGINTERCOMPANY ");
    private final StringBuilder setDeltaInterCompany = new StringBuilder(", INTERCOMPANY - LAG(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAINTERCOMPANY ");
    private final StringBuilder setMinDomesticCall = new StringBuilder(", MIN(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDOMESTICCALL ");
    private final StringBuilder setMaxDomesticCall = new StringBuilder(", MAX(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDOMESTICCALL ");
    private final StringBuilder setAvgDomesticCall = new StringBuilder(", AVG(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDOMESTICCALL ");
    private final StringBuilder setDeltaDomesticCall = new StringBuilder(", DOMESTICCALL - LAG(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADOMESTICCALL ");
    private final StringBuilder setMinDomesticSms = new StringBuilder(", MIN(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDOMESTICSMS ");
    private final StringBuilder setMaxDomesticSms = new StringBuilder(", MAX(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDOMESTICSMS ");
    private final StringBuilder setAvgDomesticSms = new StringBuilder(", AVG(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDOMESTICSMS ");
    private final StringBuilder setDeltaDomesticSms = new StringBuilder(", DOMESTICSMS - LAG(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADOMESTICSMS ");
    private final StringBuilder setMinDomesticInternet = new StringBuilder(", MIN(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINDOMESTICINTERNET ");
    private final StringBuilder setMaxDomesticInternet = new StringBuilder(", MAX(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXDOMESTICINTERNET ");
    private final StringBuilder setAvgDomesticInternet = new StringBuilder(", AVG(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGDOMESTICINTERNET ");
    private final StringBuilder setDeltaDomesticInternet = new StringBuilder(", DOMESTICINTERNET - LAG(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTADOMESTICINTERNET ");
    private final StringBuilder setMinAbroadCall = new StringBuilder(", MIN(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINABROADCALL ");
    private final StringBuilder setMaxAbroadCall = new StringBuilder(", MAX(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXABROADCALL ");
    private final StringBuilder setAvgAbroadCall = new StringBuilder(", AVG(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGABROADCALL ");
    private final StringBuilder setDeltaAbroadCall = new StringBuilder(", ABROADCALL - LAG(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAABROADCALL ");
    private final StringBuilder setMinAbroadSms = new StringBuilder(", MIN(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINABROADSMS ");
    private final StringBuilder setMaxAbroadSms = new StringBuilder(", MAX(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXABROADSMS ");
    private final StringBuilder setAvgAbroadSms = new StringBuilder(", AVG(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGABROADSMS ");
    private final StringBuilder setDeltaAbroadSms = new StringBuilder(", ABROADSMS - LAG(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAABROADSMS ");
    private final StringBuilder setMinRoamingCall = new StringBuilder(", MIN(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINROAMINGCALL ");
    private final StringBuilder setMaxRoamingCall = new StringBuilder(", MAX(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXROAMINGCALL ");
    private final StringBuilder setAvgRoamingCall = new StringBuilder(", AVG(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) AVGROAMINGCALL ");
    private final StringBuilder setDeltaRoamingCall = new StringBuilder(", ROAMINGCALL - LAG(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID  ORDER BY TYPE) DELTAROAMINGCALL ");
    private final StringBuilder setMinRoamingSms = new StringBuilder(", MIN(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MINROAMINGSMS ");
    private final StringBuilder setMaxRoamingSms = new StringBuilder(", MAX(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID ) MAXROAMINGSMS ");
}
