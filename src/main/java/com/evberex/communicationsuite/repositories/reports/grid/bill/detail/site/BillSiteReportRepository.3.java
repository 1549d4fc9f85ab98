package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    //SELECT
    private final StringBuilder selectInnerSumWithoutDateDetailItem = new StringBuilder();

    {
        // Opens a derived table over a row-numbered level, so ROWNO must already exist below it,
        // as selectLimitRowNumber provides. SQL Server requires every derived table to be closed
        // and given an alias, so the parenthesis opened here needs a matching close and alias
        // further on.
        selectInnerSumWithoutDateDetailItem.append(" FROM (SELECT *, ");
        // Discounted and bill cost are copied from the row itself, while the item costs and
        // differences below are summed over every row of the same company and site.
        selectInnerSumWithoutDateDetailItem.append("DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, ");
        // PARTITION BY COMPANYID,SITEID and SITEID,COMPANYID form the same groups. Column order
        // inside PARTITION BY does not change the result.
        selectInnerSumWithoutDateDetailItem.append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailItem.append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALCALCULATEDDIFF, ");
        selectInnerSumWithoutDateDetailItem.append("BILLCOST AS TOTALBILLCOST, ");
        selectInnerSumWithoutDateDetailItem.append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMBILLCOST, ");
        // Caps the row number at @limit, which must be declared as a T-SQL variable in the same
        // batch. With @limit = 5, ROWNO 1 to 4 are kept and 5, 6 and 7 all become 5, so every row
        // from the limit on shares one bucket.
        selectInnerSumWithoutDateDetailItem.append("CASE WHEN ROWNO > @limit - 1 THEN @limit ");
        selectInnerSumWithoutDateDetailItem.append("ELSE ROWNO END AS RROWNO, ");
        // ROW_NUMBER starts at 1 in each partition with no gaps. When the numbering level uses the
        // same site and company grouping, the largest ROWNO equals the number of rows for that
        // site and company; rows numbered 1, 2, 3 give DISTINCTCOUNT 3.
        selectInnerSumWithoutDateDetailItem.append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,SITEID)");
        selectInnerSumWithoutDateDetailItem.append("                AS DISTINCTCOUNT ");
    }

    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDateItem = new StringBuilder();

    {

        // Same totals as the fragment above, but also split per bill date. Costs are taken with
        // MAX over the group rather than from the row, so every row of one company, site and bill
        // date shows one value. For example, 50, 50 and NULL give 50, since MAX ignores NULL. Pair
        // this with selectLimitRowNumberWithBillDate so ROWNO restarts per bill date like these
        // sums.
        selectInnerSumWithoutDateDetailWithBillDateItem.append(" FROM (SELECT *, MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("     AS TOTALDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALCALCULATEDDIFF, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append(" MAX(BILLCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("           AS TOTALBILLCOST, SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALITEMBILLCOST, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("                AS DISTINCTCOUNT ");
    }

    private final StringBuilder selectLimitRowNumber = new StringBuilder();

    {

        // Opens two nested derived tables, so two closing parentheses with aliases are needed.
        // SITEID and COMPANYID are fixed within each partition, so rows are in effect numbered by
        // BILLCOST, then TYPE. Rows equal in both can be numbered in any order the database picks.
        selectLimitRowNumber.append(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID  ORDER BY SITEID, COMPANYID  ,BILLCOST, TYPE) ROWNO ");
        selectLimitRowNumber.append(" FROM (SELECT * ");
    }

    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder();

    {

        // Same numbering, restarted for each BILLDATE: a site with three bill dates gets three
        // runs that each start at 1.
        selectLimitRowNumberWithBillDate.append(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID,COMPANYID, BILLDATE ORDER BY SITEID,COMPANYID ,BILLCOST, TYPE) ROWNO ");
        selectLimitRowNumberWithBillDate.append(" FROM (SELECT * ");
    }

    private final StringBuilder setMaxDeltaBillCount = new StringBuilder();

    {

        // These MAX and MIN fragments have no ORDER BY, so each gives one value repeated on every
        // row of the site and company. They start with a comma and must follow a column list such
        // as fromSelectAll or selectAndRowNumber.
        setMaxDeltaBillCount.append(", MAX(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTABILLCOUNT ");
    }

    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder();

    {

        // The LEAD column read here must come from a lower query level, because SQL Server does
        // not allow a window function inside another window function's argument in one SELECT.
        // LEAD gives NULL on the last row of each partition, and MAX and MIN skip NULLs, so that
        // row does not change the result. If every value is NULL, the result is NULL.
        setMaxLeadDeltaBillCount.append(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTABILLCOUNT ");
    }

    private final StringBuilder setMaxDeltaBillCost = new StringBuilder();

    {

        setMaxDeltaBillCost.append(", MAX(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTABILLCOST ");
    }

    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder();

    {

        setMaxLeadDeltaBillCost.append(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTABILLCOST ");
    }

    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder();

    {

        setMaxDeltaItemBillCost.append(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) MAXDELTAITEMBILLCOST ");
    }

    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder();

    {

        setMaxLeadDeltaItemBillCost.append(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) MAXLEADDELTAITEMBILLCOST ");
    }

    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder();

    {

        setMaxDeltaItemDiscountedCost.append(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) MAXDELTAITEMDISCOUNTEDCOST ");
    }

    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder();

    {

        setMaxLeadDeltaItemDiscountedCost.append(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) ");
        setMaxLeadDeltaItemDiscountedCost.append("MAXLEADDELTAITEMDISCOUNTEDCOST ");
    }

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder();

    {

        setMaxDeltaDiscountedCost.append(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTADISCOUNTEDCOST ");
    }

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder();

    {

        setMaxLeadDeltaDiscountedCost.append(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTADISCOUNTEDCOST ");
    }

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder();

    {

        setMaxDeltaCalculatedDiff.append(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTACALCULATEDDIFF ");
    }

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder();

    {

        setMaxLeadDeltaCalculatedDiff.append(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTACALCULATEDDIFF ");
    }

    private final StringBuilder setMaxDeltaInterCompany = new StringBuilder();

    {

        setMaxDeltaInterCompany.append(", MAX(DELTAINTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTAINTERCOMPANY ");
    }

    private final StringBuilder setMaxLeadDeltaInterCompany = new StringBuilder();

    {

        setMaxLeadDeltaInterCompany.append(", MAX(LEADDELTAINTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTAINTERCOMPANY ");
    }

    private final StringBuilder setMaxDeltaDomesticCall = new StringBuilder();

    {

        setMaxDeltaDomesticCall.append(", MAX(DELTADOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTADOMESTICCALL ");
    }

    private final StringBuilder setMaxLeadDeltaDomesticCall = new StringBuilder();

    {

        setMaxLeadDeltaDomesticCall.append(", MAX(LEADDELTADOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTADOMESTICCALL ");
    }

    private final StringBuilder setMaxDeltaDomesticSms = new StringBuilder();

    {

        setMaxDeltaDomesticSms.append(", MAX(DELTADOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTADOMESTICSMS ");
    }

    private final StringBuilder setMaxLeadDeltaDomesticSms = new StringBuilder();

    {

        setMaxLeadDeltaDomesticSms.append(", MAX(LEADDELTADOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTADOMESTICSMS ");
    }

    private final StringBuilder setMaxDeltaDomesticInternet = new StringBuilder();

    {

        setMaxDeltaDomesticInternet.append(", MAX(DELTADOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTADOMESTICINTERNET ");
    }

    private final StringBuilder setMaxLeadDeltaDomesticInternet = new StringBuilder();

    {

        setMaxLeadDeltaDomesticInternet.append(", MAX(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTADOMESTICINTERNET ");
    }

    private final StringBuilder setMaxDeltaAbroadCall = new StringBuilder();

    {

        setMaxDeltaAbroadCall.append(", MAX(DELTAABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTAABROADCALL ");
    }

    private final StringBuilder setMaxLeadDeltaAbroadCall = new StringBuilder();

    {

        setMaxLeadDeltaAbroadCall.append(", MAX(LEADDELTAABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTAABROADCALL ");
    }

    private final StringBuilder setMaxDeltaAbroadSms = new StringBuilder();

    {

        setMaxDeltaAbroadSms.append(", MAX(DELTAABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTAABROADSMS ");
    }

    private final StringBuilder setMaxLeadDeltaAbroadSms = new StringBuilder();

    {

        setMaxLeadDeltaAbroadSms.append(", MAX(LEADDELTAABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTAABROADSMS ");
    }

    private final StringBuilder setMaxDeltaRoamingCall = new StringBuilder();

    {

        setMaxDeltaRoamingCall.append(", MAX(DELTAROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTAROAMINGCALL ");
    }

    private final StringBuilder setMaxLeadDeltaRoamingCall = new StringBuilder();

    {

        setMaxLeadDeltaRoamingCall.append(", MAX(LEADDELTAROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTAROAMINGCALL ");
    }

    private final StringBuilder setMaxDeltaRoamingSms = new StringBuilder();

    {

        setMaxDeltaRoamingSms.append(", MAX(DELTAROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTAROAMINGSMS ");
    }

    private final StringBuilder setMaxLeadDeltaRoamingSms = new StringBuilder();

    {

        setMaxLeadDeltaRoamingSms.append(", MAX(LEADDELTAROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTAROAMINGSMS ");
    }

    private final StringBuilder setMaxDeltaRoamingInternet = new StringBuilder();

    {

        setMaxDeltaRoamingInternet.append(", MAX(DELTAROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTAROAMINGINTERNET ");
    }

    private final StringBuilder setMaxLeadDeltaRoamingInternet = new StringBuilder();

    {

        setMaxLeadDeltaRoamingInternet.append(", MAX(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTAROAMINGINTERNET ");
    }

    private final StringBuilder setMinDeltaBillCount = new StringBuilder();

    {

        setMinDeltaBillCount.append(", MIN(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTABILLCOUNT ");
    }

    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder();

    {

        setMinLeadDeltaBillCount.append(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTABILLCOUNT ");
    }

    private final StringBuilder setMinDeltaBillCost = new StringBuilder();

    {

        setMinDeltaBillCost.append(", MIN(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTABILLCOST ");
    }

    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder();

    {

        setMinLeadDeltaBillCost.append(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTABILLCOST ");
    }

    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder();

    {

        setMinDeltaDiscountedCost.append(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTADISCOUNTEDCOST ");
    }

    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder();

    {

        setMinLeadDeltaDiscountedCost.append(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTADISCOUNTEDCOST ");
    }

    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder();

    {
        setMinDeltaItemBillCost.append(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) MINDELTAITEMBILLCOST ");
    }

    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder();

    {
        setMinLeadDeltaItemBillCost.append(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) MINLEADDELTAITEMBILLCOST ");
    }

    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder();

    {
        setMinDeltaItemDiscountedCost.append(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) MINDELTADITEMISCOUNTEDCOST ");
    }

    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder();

    {
        setMinLeadDeltaItemDiscountedCost.append(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    }

    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder();

    {

        setMinDeltaCalculatedDiff.append(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTACALCULATEDDIFF ");
    }

    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder();

    {

        setMinLeadDeltaCalculatedDiff.append(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTACALCULATEDDIFF ");
    }

    private final StringBuilder setMinDeltaInterCompany = new StringBuilder();

    {

        setMinDeltaInterCompany.append(", MIN(DELTAINTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTAINTERCOMPANY ");
    }

    private final StringBuilder setMinLeadDeltaInterCompany = new StringBuilder();

    {

        setMinLeadDeltaInterCompany.append(", MIN(LEADDELTAINTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTAINTERCOMPANY ");
    }

    private final StringBuilder setMinDeltaDomesticCall = new StringBuilder();

    {

        setMinDeltaDomesticCall.append(", MIN(DELTADOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTADOMESTICCALL ");
    }

    private final StringBuilder setMinLeadDeltaDomesticCall = new StringBuilder();

    {

        setMinLeadDeltaDomesticCall.append(", MIN(LEADDELTADOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTADOMESTICCALL ");
    }

    private final StringBuilder setMinDeltaDomesticSms = new StringBuilder();

    {

        setMinDeltaDomesticSms.append(", MIN(DELTADOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTADOMESTICSMS ");
    }

    private final StringBuilder setMinLeadDeltaDomesticSms = new StringBuilder();

    {

        setMinLeadDeltaDomesticSms.append(", MIN(LEADDELTADOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTADOMESTICSMS ");
    }

    private final StringBuilder setMinDeltaDomesticInternet = new StringBuilder();

    {

        setMinDeltaDomesticInternet.append(", MIN(DELTADOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTADOMESTICINTERNET ");
    }

    private final StringBuilder setMinLeadDeltaDomesticInternet = new StringBuilder();

    {

        setMinLeadDeltaDomesticInternet.append(", MIN(LEADDELTADOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTADOMESTICINTERNET ");
    }

    private final StringBuilder setMinDeltaAbroadCall = new StringBuilder();

    {

        setMinDeltaAbroadCall.append(", MIN(DELTAABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTAABROADCALL ");
    }

    private final StringBuilder setMinLeadDeltaAbroadCall = new StringBuilder();

    {

        setMinLeadDeltaAbroadCall.append(", MIN(LEADDELTAABROADCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTAABROADCALL ");
    }

    private final StringBuilder setMinDeltaAbroadSms = new StringBuilder();

    {

        setMinDeltaAbroadSms.append(", MIN(DELTAABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTAABROADSMS ");
    }

    private final StringBuilder setMinLeadDeltaAbroadSms = new StringBuilder();

    {

        setMinLeadDeltaAbroadSms.append(", MIN(LEADDELTAABROADSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTAABROADSMS ");
    }

    private final StringBuilder setMinDeltaRoamingCall = new StringBuilder();

    {

        setMinDeltaRoamingCall.append(", MIN(DELTAROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTAROAMINGCALL ");
    }

    private final StringBuilder setMinLeadDeltaRoamingCall = new StringBuilder();

    {

        setMinLeadDeltaRoamingCall.append(", MIN(LEADDELTAROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTAROAMINGCALL ");
    }

    private final StringBuilder setMinDeltaRoamingSms = new StringBuilder();

    {

        setMinDeltaRoamingSms.append(", MIN(DELTAROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTAROAMINGSMS ");
    }

    private final StringBuilder setMinLeadDeltaRoamingSms = new StringBuilder();

    {

        setMinLeadDeltaRoamingSms.append(", MIN(LEADDELTAROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTAROAMINGSMS ");
    }

    private final StringBuilder setMinDeltaRoamingInternet = new StringBuilder();

    {

        setMinDeltaRoamingInternet.append(", MIN(DELTAROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTAROAMINGINTERNET ");
    }

    private final StringBuilder setMinLeadDeltaRoamingInternet = new StringBuilder();

    {

        setMinLeadDeltaRoamingInternet.append(", MIN(LEADDELTAROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTAROAMINGINTERNET ");
    }

    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder();

    {
        // Takes the value from the next row in TYPE order within the site and company, and NULL on
        // the last row. Rows sharing a TYPE have no fixed order among themselves, so which of them
        // counts as next is not fixed.
        setLeadDeltaItemBillCost.append(", LEAD(DELTAITEMBILLCOST) OVER");
        setLeadDeltaItemBillCost.append(" (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    }

    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder();

    {
        setLeadDeltaItemDiscountedCost.append(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER");
        setLeadDeltaItemDiscountedCost.append(" (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    }


    private final StringBuilder setLeadDeltaBillCount = new StringBuilder();

    {

        setLeadDeltaBillCount.append(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOUNT ");
    }

    private final StringBuilder setLeadDeltaBillCost = new StringBuilder();

    {

        setLeadDeltaBillCost.append(", LEAD(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOST ");
    }

    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder();

    {

        setLeadDeltaDiscountedCost.append(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    }

    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder();

    {

        setLeadDeltaCalculatedDiff.append(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    }


    private final StringBuilder setLeadDeltaInterCompany = new StringBuilder();

    {

        setLeadDeltaInterCompany.append(", LEAD(DELTAINTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTAINTERCOMPANY ");
    }


    private final StringBuilder setLeadDeltaDomesticCall = new StringBuilder();

    {

        setLeadDeltaDomesticCall.append(", LEAD(DELTADOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICCALL ");
    }

    private final StringBuilder setLeadDeltaDomesticSms = new StringBuilder();

    {

        setLeadDeltaDomesticSms.append(", LEAD(DELTADOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICSMS ");
    }

    private final StringBuilder setLeadDeltaDomesticInternet = new StringBuilder();

    {

        setLeadDeltaDomesticInternet.append(", LEAD(DELTADOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTADOMESTICINTERNET ");
    }

    private final StringBuilder setLeadDeltaAbroadCall = new StringBuilder();

    {

        setLeadDeltaAbroadCall.append(", LEAD(DELTAABROADCALL) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTAABROADCALL ");
    }

    private final StringBuilder setLeadDeltaAbroadSms = new StringBuilder();

    {

        setLeadDeltaAbroadSms.append(", LEAD(DELTAABROADSMS) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTAABROADSMS ");
    }

    private final StringBuilder setLeadDeltaRoamingCall = new StringBuilder();

    {

        setLeadDeltaRoamingCall.append(", LEAD(DELTAROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGCALL ");
    }

    private final StringBuilder setLeadDeltaRoamingSms = new StringBuilder();

    {

        setLeadDeltaRoamingSms.append(", LEAD(DELTAROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGSMS ");
    }

    private final StringBuilder setLeadDeltaRoamingInternet = new StringBuilder();

    {

        setLeadDeltaRoamingInternet.append(", LEAD(DELTAROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTAROAMINGINTERNET ");
    }


    private final StringBuilder fromSelect = new StringBuilder();

    {

        // Ends right after SELECT, so a column list, or distinct and then a column list, must
        // follow.
        fromSelect.append(" FROM (SELECT ");
    }


    private final StringBuilder fromSelectAll = new StringBuilder();

    {

        // Selects every column of the level below, so the comma-led window fragments can be
        // appended directly after it.
        fromSelectAll.append(" FROM (SELECT * ");
    }

    private final StringBuilder distinct = new StringBuilder();

    {
        // DISTINCT must come right after SELECT, so it goes between fromSelect and the column
        // list. It is applied after window functions are computed, so only rows equal in every
        // selected value, window results included, collapse into one.
        distinct.append(" DISTINCT ");
    }

    private final StringBuilder selectAndRowNumber = new StringBuilder();

    {
        // Ends without a trailing comma, so the next fragment must start with a comma, as
        // selectAndRowNumberItem and the MIN, MAX and LEAD fragments do. GSMNO is not selected
        // here, so rows that differ only by GSMNO come out identical at this level.
        selectAndRowNumber.append(" COMPANYNAME, SITENAME,SITECODE,  SITEID, COMPANYID , ");
        // OVER () spans the whole result, so every row carries the same grand total, with NULLs
        // counted as 0; for example, 1, NULL and 1 give 2. The total keeps the name TYPE1NULLCHECK
        // and replaces the column of that name from the level below.
        selectAndRowNumber.append("SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, ");
        selectAndRowNumber.append("BILLCOST, BILLCOUNT, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, ");
        selectAndRowNumber.append("DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ");
        selectAndRowNumber.append("ROAMINGINTERNET, DAYSABROAD, TOTALBILLCOUNT, ");
        // Counts only non-NULL GSMNO values per site, company and TYPE, and counts repeated
        // numbers each time.
        selectAndRowNumber.append(" COUNT(GSMNO) OVER (PARTITION BY SITEID,COMPANYID, TYPE)");
        selectAndRowNumber.append("   LINECOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE, ");
        // Gives NULL when there is no discounted cost, rather than the full bill cost. BILLCOST
        // 100 and DISCOUNTEDCOST 80 give 20.
        selectAndRowNumber.append("DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS");
        selectAndRowNumber.append("                       CALCULATEDDIFF ");
    }

    // item cost columns
    private final StringBuilder selectAndRowNumberItem = new StringBuilder();

    {
        // The level below must provide ITEMBILLCOST and ITEMDISCOUNTEDCOST, since the item sums in
        // selectInnerSumWithoutDateDetailItem read them.
        selectAndRowNumberItem.append(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    }

    private final StringBuilder setMinBillCount = new StringBuilder();

    {

        // MIN and MAX of BILLCOUNT repeat on all rows of the site and company, and NULL counts are
        // ignored.
        setMinBillCount.append(", MIN(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MINBILLCOUNT ");
    }

    private final StringBuilder setMaxBillCount = new StringBuilder();

    {

        setMaxBillCount.append(", MAX(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MAXBILLCOUNT ");
    }
}
