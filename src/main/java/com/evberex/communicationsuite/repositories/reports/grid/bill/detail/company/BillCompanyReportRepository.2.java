package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.IBillCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/*
 * Reusable SQL text fragments, held as string builders, that are assembled into
 * the company bill detail report queries.
 */
@Repository()
public class BillCompanyReportRepository implements IBillCompanyReportRepository, LoggerSupport {

    /**
     * Spring creates one instance of this repository, so these builders are shared by every call.
     * Copy them into a new builder instead of appending to them in place. Each fragment starts
     * with a space so the fragments can be joined directly. Every OVER () aggregate runs over the
     * whole result set and is repeated on each row. RCOUNT is the total row count, which stays
     * available after paging.
     */
    private final StringBuilder outerCountSelectItem = new StringBuilder(
            " SELECT *, COUNT(*) OVER () RCOUNT, "
            + "SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, "
            + "SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, "
            + "SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, "
            + "SUM(ITEMBILLCOST) OVER ()          GRANDTOTALITEMBILLCOST, "
            + "SUM(ITEMDISCOUNTEDCOST) OVER ()    GRANDTOTALITEMDISCOUNTEDCOST, "
            + "SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, "
            + "SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, "
            + "SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, "
            + "SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, "
            + "SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, "
            + "SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, "
            + "SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, "
            + "SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, "
            + "SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, "
            + "SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, "
            + "SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY  ");

    /**
     * Opens the derived table that the outer SELECT reads from. Its parenthesis stays open until
     * closeSelect.
     */
    private final StringBuilder fromSelectList = new StringBuilder(
            " FROM "
            + "(SELECT ");

    /**
     * Per-company columns plus averages taken over the whole result. There is no trailing comma,
     * so whatever is appended next must not start a new select item without adding one.
     */
    private final StringBuilder outerSelect = new StringBuilder(
            " BILLDATE, "
            +"COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
            + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");
    
    /**
     * Same as outerSelect, plus ITEMBILLCOST and ITEMDISCOUNTEDCOST and their averages. Use it
     * with the Item variants of the outer selects so those columns exist.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(
            " BILLDATE, "
            +"COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
            + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "ITEMBILLCOST, "
            + "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, "
            + "CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
           + "AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, "
            + "AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");

    /**
     * Same as outerSelect but without BILLDATE. Pair it with groupByBill, which does not group by
     * date.
     */
    private final StringBuilder outerSelectBill = new StringBuilder(
		 " COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
                + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "CALCULATEDDIFF AS CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");

       
    /**
     * Item variant of outerSelectBill. Like outerSelectBill it has no BILLDATE column.
     */
    private final StringBuilder outerSelectBillItem = new StringBuilder(
		 " COMPANYNAME,"
            + "COMPANYCODE, "
            + "COMPANYID, "
            + "INTERCOMPANY, "
                + "DOMESTICCALL, "
            + "DOMESTICSMS, "
            + "DOMESTICINTERNET, "
            + "ABROADCALL, "
            + "ABROADSMS, "
            + "ROAMINGCALL, "
            + "ROAMINGSMS, "
            + "ROAMINGINTERNET, "
            + "DAYSABROAD, "
            + "TYPE1NULLCHECK, "
            + "LINECOUNT, "
            + "GRANDTOTALLINECOUNT, "
            + "BILLCOUNT, "
            + "BILLCOST, "
            + "DISCOUNTEDCOST            AS DISCOUNTEDCOST, "
            + "ITEMBILLCOST, "
            + "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, "
            + "CALCULATEDDIFF AS CALCULATEDDIFF, "
            + "AVG(BILLCOUNT) OVER () AVGBILLCOUNT, "
            + "AVG(BILLCOST) OVER () AVGBILLCOST, "
            + "AVG(DISCOUNTEDCOST) OVER () AVGDISCOUNTEDCOST, "
            + "AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, "
            + "AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, "
            + "AVG(CALCULATEDDIFF) OVER () AVGCALCULATEDDIFF, "
            + "AVG(INTERCOMPANY) OVER () AVGINTERCOMPANY, "
            + "AVG(DOMESTICCALL) OVER () AVGDOMESTICCALL, "
            + "AVG(DOMESTICSMS) OVER () AVGDOMESTICSMS, "
            + "AVG(DOMESTICINTERNET) OVER () AVGDOMESTICINTERNET, "
            + "AVG(ABROADCALL) OVER () AVGABROADCALL, "
            + "AVG(ABROADSMS) OVER () AVGABROADSMS, "
            + "AVG(ROAMINGCALL) OVER () AVGROAMINGCALL, "
            + "AVG(ROAMINGSMS) OVER () AVGROAMINGSMS, "
            + "AVG(ROAMINGINTERNET) OVER () AVGROAMINGINTERNET, "
            + "AVG(DAYSABROAD) OVER () AVGDAYSABROAD ");

    /**
     * The ISNULL sums are grouped as whole expressions. The select list must use these exact
     * expressions, or SQL Server rejects the non-aggregated columns.
     */
    private final StringBuilder groupBy = new StringBuilder(
            " GROUP BY BILLDATE, L.ID, L.COMPANYID, COMPANYNAME,COMPANYCODE, INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), "
            + "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) "
            + "+ ISNULL(ROAMINGINCOMING, 0), "
            + "ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, LINECOUNT, "
            + "GRANDTOTALLINECOUNT, BILLCOUNT ");

    // Same grouping as groupBy, without BILLDATE
    private final StringBuilder groupByBill = new StringBuilder(
            " GROUP BY L.ID, L.COMPANYID, COMPANYNAME,COMPANYCODE, INTERNALVOICE, "
            + "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), "
            + "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), "
            + "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) "
            + "+ ISNULL(ROAMINGINCOMING, 0), "
            + "ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD, LINECOUNT, "
            + "GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Groups only by company identity, with no usage columns.
     */
    private final StringBuilder groupByNoData = new StringBuilder(
            " GROUP BY COMPANYID, COMPANYNAMECOMPANYCODE ");
    
    /**
     * Closes two derived tables, aliased A and B. Exactly two unclosed parentheses must come
     * before it in the assembled text, or the statement will not parse.
     */
    private final StringBuilder closeSelect = new StringBuilder(
            "  ) A ) B ");
    
    /**
     * Starts with a comma, so it can only be appended right after a GROUP BY list. It adds L.COST
     * and L.DISCOUNTEDCOST to the grouping, so each distinct cost pair becomes its own row.
     */
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(
            ", L.COST, L.DISCOUNTEDCOST ");
    
    private final StringBuilder declareLimit = new StringBuilder(
            " DECLARE @limit int = ");
    
    /**
     * Opens one parenthesis that a later fragment must close. RCOUNT here is the highest
     * DENSERANK, which counts distinct ranks rather than rows, so the inner query must supply
     * DENSERANK.
     */
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT, "
            + " SUM(BILLCOUNT) OVER ()    GRANDTOTALBILLCOUNT, "
            + " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, "
            + " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, "
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");
            
    /**
     * Same as outerOuterSelectDetail, plus grand totals for ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     * The inner query must supply both columns.
     */
    private final StringBuilder outerOuterSelectDetailItem = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT, "
            + " SUM(BILLCOUNT) OVER ()    GRANDTOTALBILLCOUNT, "
            + " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST, "
            + " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST, "
            + " SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST, "
            + " SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST, "
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");
            
    private final StringBuilder outerOuterSelectDetailWithoutDateDetail = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,"
            + " SUM(BILLCOST) OVER ()      GRANDTOTALBILLCOST,"
            + " SUM(DISCOUNTEDCOST) OVER ()   GRANDTOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL,"
            + " ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS,"
            + " SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL,"
            + " ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS,"
            + " SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL,"
            + " ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS,"
            + " SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");
        
     /**
      * Item variant of outerOuterSelectDetailWithoutDateDetail. Bill cost and discounted cost are
      * also divided by the capped DISTINCTCOUNT, using the same DECIMAL cast, round and BIGINT
      * pattern as the bill count. The item cost totals are plain sums. A DISTINCTCOUNT of 0 would
      * fail the division, so every row must carry a positive value.
      */
     private final StringBuilder outerOuterSelectDetailWithoutDateDetailItem = new StringBuilder(
            " SELECT * FROM ("
            + "SELECT *, MAX(DENSERANK) over () RCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT,"
            + " CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOST,"
            + " CAST(ROUND(SUM(CAST(TOTALDISCOUNTEDCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER ()      GRANDTOTALITEMBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER ()   GRANDTOTALITEMDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF,"
            + " SUM(TOTALINTERCOMPANY / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALINTERCOMPANY,"
            + " SUM(TOTALDOMESTICCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICCALL,"
            + " ROUND(SUM(TOTALDOMESTICSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALDOMESTICSMS,"
            + " SUM(TOTALDOMESTICINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDOMESTICINTERNET,"
            + " SUM(TOTALABROADCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALABROADCALL,"
            + " ROUND(SUM(TOTALABROADSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALABROADSMS,"
            + " SUM(TOTALROAMINGCALL / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGCALL,"
            + " ROUND(SUM(TOTALROAMINGSMS / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0) GRANDTOTALROAMINGSMS,"
            + " SUM(TOTALROAMINGINTERNET / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALROAMINGINTERNET,"
            + " SUM(TOTALDAYSABROAD / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALDAYSABROAD ");
        
    private final StringBuilder selectBillDateLimit = new StringBuilder(
            " CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
}
