package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.IBillDepartmentReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Reusable SQL text fragments used to build the department bill detail report queries.
 */
@Repository
public class BillDepartmentReportRepository implements IBillDepartmentReportRepository, LoggerSupport
{


    /**
     * COUNT(*) OVER () and the empty OVER () sums put the row count and grand totals on every row,
     * so any single row carries them. The list has no trailing comma and is followed by
     * fromSelectList. The bean is a Spring singleton, so appending to any of these builders
     * changes the text for every later use.
     */
    private final StringBuilder outerCountSelect = new StringBuilder(" SELECT " +
            "*, " +
            "COUNT(*) OVER () RCOUNT, " +
            "SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, " +
            "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, " +

            "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, " +

            "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY ");

    /**
     * Item variant of outerCountSelect. The inner list must include outerSelectItem so that
     * ITEMBILLCOST and ITEMDISCOUNTEDCOST exist.
     */
    private final StringBuilder outerCountSelectItem = new StringBuilder(" SELECT " +
            "*, " +
            "COUNT(*) OVER () RCOUNT, " +
            "SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, " +
            "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, " +

            "SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST, " +

            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, " +

            "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, " +

            "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY ");

    /**
     * Opens the derived table whose select list follows, for example outerSelect. It is closed by
     * closeSelect.
     */
    private final StringBuilder fromSelectList = new StringBuilder(" FROM (" +
            "SELECT ");

    /**
     * These are the column names produced by the inner query. The list has no trailing comma, so
     * it can end the SELECT or take outerSelectItem. The alias for DISCOUNTEDCOST relies on the
     * leading spaces in the second string.
     */
    private final StringBuilder outerSelect = new StringBuilder(" BILLDATE, " +
            "DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "DEPARTMENTID, " +
            "INTERCOMPANY, " +

            "DOMESTICCALL, " +
            "DOMESTICSMS, " +
            "DOMESTICINTERNET, " +

            "ABROADCALL, " +
            "ABROADSMS, " +

            "ROAMINGCALL, " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "TYPE1NULLCHECK, " +
            "LINECOUNT, " +

            "GRANDTOTALLINECOUNT, " +
            "BILLCOUNT, " +

            "BILLCOST, " +
            "DISCOUNTEDCOST" +
            "            AS DISCOUNTEDCOST, " +
            "CALCULATEDDIFF ");

    /**
     * Same as outerSelect without BILLDATE. Pair it with groupByBill, not groupBy.
     */
    private final StringBuilder outerSelectBill = new StringBuilder("DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "DEPARTMENTID, " +
            "INTERCOMPANY, " +
            "DOMESTICCALL, " +
            "DOMESTICSMS, " +
            "DOMESTICINTERNET, " +
            "ABROADCALL, " +
            "ABROADSMS, " +

            "ROAMINGCALL, " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "TYPE1NULLCHECK, " +
            "LINECOUNT, " +

            "GRANDTOTALLINECOUNT, " +
            "BILLCOUNT, " +

            "BILLCOST, " +
            "DISCOUNTEDCOST" +
            "            AS DISCOUNTEDCOST, " +
            "CALCULATEDDIFF ");

    /**
     * Starts with a comma because outerSelect and outerSelectBill end without one. Appending it
     * after either of them yields a valid list.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(",ITEMBILLCOST, " +
            "ITEMDISCOUNTEDCOST" +
            "            AS ITEMDISCOUNTEDCOST ");

    /**
     * Every non-aggregated expression in the matching SELECT has to appear here with identical
     * text, including the ISNULL sums. ISNULL counts a missing part as zero, so 5, NULL and 2 give
     * 7 instead of NULL.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE, " +
            "L.ID, " +
            "L.COMPANYID, " +
            "COMPANYNAME, " +

            "L.DEPARTMENTID, " +
            "DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +

            "INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +

            "DOMESTICINTERNET, " +

            "INTERNATIONALVOICE, " +
            "INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +

            "LINECOUNT,  " +
            "GRANDTOTALLINECOUNT, " +
            "BILLCOUNT");

    /**
     * Same as groupBy but without BILLDATE, for the variant built on outerSelectBill.
     * DEPARTMENTNAME is qualified with D here.
     */
    private final StringBuilder groupByBill = new StringBuilder(" GROUP BY L.ID," +
            " L.COMPANYID, " +
            "COMPANYNAME, " +
            "L.DEPARTMENTID, " +
            "D.DEPARTMENTNAME," +
            "DEPARTMENTCODE, " +
            "INTERNALVOICE, " +
            "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
            "DOMESTICINTERNET, " +
            "INTERNATIONALVOICE, " +
            "INTERNATIONALSMS, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), " +
            "ROAMINGSMS, " +
            "ROAMINGINTERNET, " +
            "DAYSABROAD, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, " +
            "BILLCOUNT ");

    /**
     * Closes two derived tables, A and B. One of them is opened by fromSelectList, so the query
     * must open exactly one more for the parentheses to balance.
     */
    private final StringBuilder closeSelect = new StringBuilder("  ) A ) B ");

    /**
     * Starts with a comma so it can be appended to groupBy or groupByBill. Grouping on the line
     * costs keeps lines with different costs in separate rows.
     */
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", " +
            "L.COST, " +
            "L.DISCOUNTEDCOST ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,  " +
            "SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST,  " +
            "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,  " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY, " +
            "SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS, " +
            "SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");

    /**
     * Same as outerOuterSelectDetail plus the item cost totals. The inner list must expose
     * ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder outerOuterSelectDetailItem = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,  " +
            "SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST,  " +
            "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,  " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY,  " +

            "SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST,  " +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, " +

            "SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL, " +
            "SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL, " +
            "SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS, " +
            "SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL, " +
            "SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");

    private final StringBuilder outerOuterSelectDetailWithoutDateDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY, " +
            "SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL, " +
            "ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS, " +
            "SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL, " +
            "ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS, " +
            "SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL, " +
            "ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS, " +
            "SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");

    /**
     * Bill cost and discounted cost are averaged down the same way as the bill count and then
     * rounded to a whole BIGINT, so 10.40 becomes 10. Item costs are summed as they are.
     */
    private final StringBuilder outerOuterSelectDetailWithoutDateDetailItem = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOST, " +
            "CAST(ROUND(SUM(CAST(TOTALDISCOUNTEDCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALDISCOUNTEDCOST, " +

            "SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, " +

            "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, " +

            "SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY, " +
            "SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL, " +
            "ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS, " +
            "SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET, " +

            "SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL, " +
            "ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS, " +
            "SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL, " +
            "ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS, " +
            "SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET, " +
            "SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");

    private final StringBuilder outerSelectDetail = new StringBuilder(" DEPARTMENTNAME, " +
            "DEPARTMENTCODE," +
            "DEPARTMENTID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS" +
            "                       TYPE, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS" +
            "                       BILLCOUNT,  " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(INTERCOMPANY) INTERCOMPANY, " +
            "SUM(DOMESTICCALL) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) DOMESTICINTERNET, " +
            "SUM(ABROADCALL) ABROADCALL, " +
            "SUM(ABROADSMS) ABROADSMS, " +
            "SUM(ROAMINGCALL) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) DAYSABROAD, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, " +
            "TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, " +
            "TOTALDOMESTICSMS, " +
            "TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, " +
            "TOTALABROADSMS, " +
            "TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, " +
            "TOTALDAYSABROAD, " +
            "TOTALBILLCOST, " +

            "AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, " +
            "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, " +
            "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, " +
            "AVG(TOTALCALCULATEDDIFF) OVER () AVGTOTALCALCULATEDDIFF, " +
            "AVG(TOTALINTERCOMPANY) OVER () AVGTOTALINTERCOMPANY, " +
            "AVG(TOTALDOMESTICCALL) OVER () AVGTOTALDOMESTICCALL, " +
            "AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS, " +
            "AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, " +
            "AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, " +
            "AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS, " +
            "AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, " +
            "AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS, " +
            "AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, " +
            "AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, " +
            "DISTINCTCOUNT ");

}
