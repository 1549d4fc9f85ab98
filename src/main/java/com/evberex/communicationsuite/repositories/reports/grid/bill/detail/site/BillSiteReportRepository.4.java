package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * SQL fragment builders used to assemble the bill-by-site report queries: window
 * aggregate expressions (average, minimum, maximum and delta per column) and the
 * select-list strings for the sum-details views with and without date and item columns.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository,LoggerSupport{
	
	
	/**
	 * Every fragment starts with a comma, so it can only be appended after an existing select
	 * column, never first. The partitions have no ORDER BY, so MIN, MAX and AVG cover the whole
	 * site and company partition, and every row in it carries the same value.
	 */
	private final StringBuilder setAvgBillCount = new StringBuilder(
		", AVG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) AVGBILLCOUNT ");
	/**
	 * LAG has no earlier row for the lowest TYPE in each partition, so the delta is NULL there.
	 * For example, BILLCOUNT values of 10 then 14 give NULL and then 4.
	 */
	private final StringBuilder setDeltaBillCount = new StringBuilder(
		", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTABILLCOUNT ");
	private final StringBuilder setMinBillCost = new StringBuilder(
		", MIN(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINBILLCOST ");
	private final StringBuilder setMaxBillCost = new StringBuilder(
		", MAX(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXBILLCOST ");
	private final StringBuilder setAvgBillCost = new StringBuilder(
		", AVG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) AVGBILLCOST ");
	private final StringBuilder setDeltaBillCost = new StringBuilder(
		", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTABILLCOST ");
	/**
	 * The item columns exist only in the select lists that include ITEMBILLCOST and
	 * ITEMDISCOUNTEDCOST. Appending these fragments to selectSumDetailsShowDate refers to columns
	 * that list does not produce.
	 */
	private final StringBuilder setMinItemBillCost = new StringBuilder(
		", MIN(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) MINITEMBILLCOST ");
	private final StringBuilder setMaxItemBillCost = new StringBuilder(
		", MAX(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) MAXITEMBILLCOST ");
	private final StringBuilder setAvgItemBillCost = new StringBuilder(
		", AVG(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) AVGITEMBILLCOST ");
	private final StringBuilder setDeltaItemBillCost = new StringBuilder(
		", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");
	private final StringBuilder setMinItemDiscountedCost = new StringBuilder(
		", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) MINITEMDISCOUNTEDCOST ");
	private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(
		", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) MAXITEMDISCOUNTEDCOST ");
	private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(
		", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) AVGITEMDISCOUNTEDCOST ");
	private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(
		", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");
	private final StringBuilder setMinDiscountedCost = new StringBuilder(
		", MIN(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINDISCOUNTEDCOST ");
	private final StringBuilder setMaxDiscountedCost = new StringBuilder(
		", MAX(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXDISCOUNTEDCOST ");
	private final StringBuilder setAvgDiscountedCost = new StringBuilder(
		", AVG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) AVGDISCOUNTEDCOST ");
	private final StringBuilder setDeltaDiscountedCost = new StringBuilder(
		", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTADISCOUNTEDCOST ");
	private final StringBuilder setMinCalculatedDiff = new StringBuilder(
		", MIN(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MINCALCULATEDDIFF ");
	private final StringBuilder setMaxCalculatedDiff = new StringBuilder(
		", MAX(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MAXCALCULATEDDIFF ");
	private final StringBuilder setAvgCalculatedDiff = new StringBuilder(
		", AVG(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) AVGCALCULATEDDIFF ");
	/**
	 * The whole expression is NULL when the current row's DISCOUNTEDCOST is NULL. It is also NULL
	 * when the previous row's difference is NULL, including on the first TYPE of a partition. For
	 * example, a prior row of 90/75 and a current row of 100/80 give 20 - 15 = 5.
	 */
	private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(
		", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE)) DELTACALCULATEDDIFF ");
	private final StringBuilder setMinInterCompany = new StringBuilder(
		", MIN(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MININTERCOMPANY ");
	private final StringBuilder setMaxInterCompany = new StringBuilder(
		", MAX(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MAXINTERCOMPANY ");
	private final StringBuilder setAvgInterCompany = new StringBuilder(
		", AVG(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) AVGINTERCOMPANY ");
	private final StringBuilder setDeltaInterCompany = new StringBuilder(
		", INTERCOMPANY - LAG(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTAINTERCOMPANY ");
	private final StringBuilder setMinDomesticCall = new StringBuilder(
		", MIN(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINDOMESTICCALL ");
	private final StringBuilder setMaxDomesticCall = new StringBuilder(
		", MAX(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXDOMESTICCALL ");
	private final StringBuilder setAvgDomesticCall = new StringBuilder(
		", AVG(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) AVGDOMESTICCALL ");
	private final StringBuilder setDeltaDomesticCall = new StringBuilder(
		", DOMESTICCALL - LAG(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTADOMESTICCALL ");
	private final StringBuilder setMinDomesticSms = new StringBuilder(
		", MIN(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINDOMESTICSMS ");
	private final StringBuilder setMaxDomesticSms = new StringBuilder(
		", MAX(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXDOMESTICSMS ");
	private final StringBuilder setAvgDomesticSms = new StringBuilder(
		", AVG(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) AVGDOMESTICSMS ");
	private final StringBuilder setDeltaDomesticSms = new StringBuilder(
		", DOMESTICSMS - LAG(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTADOMESTICSMS ");
	private final StringBuilder setMinDomesticInternet = new StringBuilder(
		", MIN(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MINDOMESTICINTERNET ");
	private final StringBuilder setMaxDomesticInternet = new StringBuilder(
		", MAX(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MAXDOMESTICINTERNET ");
	private final StringBuilder setAvgDomesticInternet = new StringBuilder(
		", AVG(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) AVGDOMESTICINTERNET ");
	private final StringBuilder setDeltaDomesticInternet = new StringBuilder(
		", DOMESTICINTERNET - LAG(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTADOMESTICINTERNET ");
	private final StringBuilder setMinAbroadCall = new StringBuilder(
		", MIN(ABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINABROADCALL ");
	private final StringBuilder setMaxAbroadCall = new StringBuilder(
		", MAX(ABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXABROADCALL ");
	private final StringBuilder setAvgAbroadCall = new StringBuilder(
		", AVG(ABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) AVGABROADCALL ");
	private final StringBuilder setDeltaAbroadCall = new StringBuilder(
		", ABROADCALL - LAG(ABROADCALL) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTAABROADCALL ");
	private final StringBuilder setMinAbroadSms = new StringBuilder(
		", MIN(ABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINABROADSMS ");
	private final StringBuilder setMaxAbroadSms = new StringBuilder(
		", MAX(ABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXABROADSMS ");
	private final StringBuilder setAvgAbroadSms = new StringBuilder(
		", AVG(ABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) AVGABROADSMS ");
	private final StringBuilder setDeltaAbroadSms = new StringBuilder(
		", ABROADSMS - LAG(ABROADSMS) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTAABROADSMS ");
	private final StringBuilder setMinRoamingCall = new StringBuilder(
		", MIN(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINROAMINGCALL ");
	private final StringBuilder setMaxRoamingCall = new StringBuilder(
		", MAX(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXROAMINGCALL ");
	private final StringBuilder setAvgRoamingCall = new StringBuilder(
		", AVG(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) AVGROAMINGCALL ");
	private final StringBuilder setDeltaRoamingCall = new StringBuilder(
		", ROAMINGCALL - LAG(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTAROAMINGCALL ");
	private final StringBuilder setMinRoamingSms = new StringBuilder(
		", MIN(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINROAMINGSMS ");
	private final StringBuilder setMaxRoamingSms = new StringBuilder(
		", MAX(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXROAMINGSMS ");
	private final StringBuilder setAvgRoamingSms = new StringBuilder(
		", AVG(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) AVGROAMINGSMS ");
	private final StringBuilder setDeltaRoamingSms = new StringBuilder(
		", ROAMINGSMS - LAG(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTAROAMINGSMS ");
	private final StringBuilder setMinRoamingInternet = new StringBuilder(
		", MIN(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MINROAMINGINTERNET ");
	private final StringBuilder setMaxRoamingInternet = new StringBuilder(
		", MAX(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MAXROAMINGINTERNET ");
	private final StringBuilder setAvgRoamingInternet = new StringBuilder(
		", AVG(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) AVGROAMINGINTERNET ");
	private final StringBuilder setDeltaRoamingInternet = new StringBuilder(
		", ROAMINGINTERNET - LAG(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTAROAMINGINTERNET ");
	
	/**
	 * These are window sums, not GROUP BY totals. Rows are not collapsed, so every line row in a
	 * site, company, date and TYPE group repeats the same totals. BILLDATE is part of each
	 * partition, so each bill date gets its own figures.
	 */
	private final StringBuilder selectSumDetailsShowDate = new StringBuilder(
		" COMPANYNAME, SITENAME,SITECODE, "
			+ " SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO "
			+ ",SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)           BILLCOST, "
			+ "SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE) DISCOUNTEDCOST, "
			+ "SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)      INTERCOMPANY, "
			+ "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)       DOMESTICCALL, "
			+ "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)        DOMESTICSMS, "
			+ "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)   DOMESTICINTERNET, "
			+ "SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE) ABROADCALL, "
			+ "SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)   ABROADSMS, "
			+ "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)        ROAMINGCALL, "
			+ "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)         ROAMINGSMS, "
			+ "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)    ROAMINGINTERNET, "
			+ "SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)         DAYSABROAD, "
			+ "COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE) BILLCOUNT, "
			+ "MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID,BILLDATE ) "
			+ "TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) TOTALLINECOUNT, "
			+ "GRANDTOTALLINECOUNT, "
			+ "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE  "
			+ "ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID "
			+ "ORDER BY GSMNO)  TOTALLINECOUNT, ");
	
	/**
	 * This has the same shape as selectSumDetailsShowDate, with ITEMBILLCOST and
	 * ITEMDISCOUNTEDCOST added per site, company, date and TYPE. It ends in the same open
	 * subquery.
	 */
	private final StringBuilder selectSumDetailsShowDateWithItem = new StringBuilder(
		" COMPANYNAME, SITENAME,SITECODE, "
			+ " SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO "
		+ ",SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)           "
			+ "BILLCOST,"
			+ "SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) "
			+ "DISCOUNTEDCOST,"
			+ "SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)      "
			+ "INTERCOMPANY, "
			+ "SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE, TYPE)           "
			+ "ITEMBILLCOST, "
			+ "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE, TYPE) "
			+ "ITEMDISCOUNTEDCOST, "
			+ "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)       "
			+ "DOMESTICCALL, "
			+ "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)        "
			+ "DOMESTICSMS, "
		+ "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)   "
			+ "DOMESTICINTERNET, "
		+ "SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE) "
			+ "ABROADCALL, "
		+ "SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)   "
			+ "ABROADSMS, "
		+ "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)        "
			+ "ROAMINGCALL, "
		+ "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)         "
			+ "ROAMINGSMS, "
		+ "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE)    "
			+ "ROAMINGINTERNET, "
		+ "SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)         "
			+ "DAYSABROAD, "
		+ "COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , BILLDATE, TYPE) "
			+ "BILLCOUNT, "
		+ "MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID,BILLDATE ) "
			+ "TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) "
			+ "TOTALLINECOUNT, "
			+ "GRANDTOTALLINECOUNT, "
		+ "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE  "
			+ "ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID "
			+ "ORDER BY GSMNO)  TOTALLINECOUNT, ");
	
	/**
	 * BILLDATE is absent from every partition, so all sums and counts span every date of a site,
	 * company and TYPE.
	 */
	private final StringBuilder selectSumDetailsHideDate = new StringBuilder(
		" COMPANYNAME, SITENAME, SITECODE, "
			+ "SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO "
			+ ",SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID , TYPE)           BILLCOST, "
			+ "SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID , TYPE) DISCOUNTEDCOST, "
			+ "SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE)      INTERCOMPANY, "
			+ "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)       DOMESTICCALL, "
			+ "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID, TYPE)           ITEMBILLCOST, "
			+ "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, TYPE) ITEMDISCOUNTEDCOST, "
			+ "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        DOMESTICSMS, "
			+ "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   DOMESTICINTERNET, "
			+ "SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE) ABROADCALL, "
			+ "SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   ABROADSMS, "
			+ "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        ROAMINGCALL, "
			+ "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)         ROAMINGSMS, "
			+ "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)    ROAMINGINTERNET, "
			+ "SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, TYPE)         DAYSABROAD, "
			+ "COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , TYPE) BILLCOUNT, "
			+ "MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) TOTALBILLCOUNT,  "
			+ "MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) TOTALLINECOUNT, "
			+ "GRANDTOTALLINECOUNT, "
			+ "TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID  "
			+ "ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID "
			+ "ORDER BY GSMNO)  TOTALLINECOUNT, ");
	
}
