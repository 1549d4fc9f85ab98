package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

// SQL fragment builders, kept as string builders, used to compose the bill site
// report queries with and without dates and items.
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {
 

    /**
     * This is a column list without the SELECT keyword; the caller puts SELECT before it and one
     * of the FROM fragments below after it. A Spring repository bean is a singleton by default, so
     * appending to this StringBuilder in place would change it for every later query; copy it
     * before adding to it. The SUM columns make the query an aggregate, so every plain column here
     * must appear in the GROUP BY. The AVG ... OVER () columns run after grouping and average
     * across all result rows, so a site that yields several rows counts its TOTAL values once per
     * row. RROWNO and DISTINCTCOUNT must come from the inner fragment.
     */
    private final StringBuilder outerSelectDetailWithoutDate = new StringBuilder(" SITENAME,SITECODE,  SITEID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS " +
            "                      TYPE, " +
            "TYPE1NULLCHECK, " +
            "TOTALBILLCOUNT, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE " +
            " BILLCOUNT  END AS BILLCOUNT, " +
            "  CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, " +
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
            "TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, " +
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

    /**
     * This is the list above plus the ITEM columns. It reads TOTALITEMBILLCOST and
     * TOTALITEMDISCOUNTEDCOST. Among these fragments, only selectSumItem, selectSumItemDate,
     * selectInnerSumWithoutDateDetail and selectInnerSumWithoutDateDetailWithBillDate compute
     * those columns.
     */
    private final StringBuilder outerSelectDetailWithoutDateItem = new StringBuilder(" SITENAME,SITECODE,  SITEID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS " +
            "                      TYPE, " +
            "TYPE1NULLCHECK, " +
            "TOTALBILLCOUNT, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE " +
            " BILLCOUNT  END AS BILLCOUNT, " +
            "  CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(INTERCOMPANY) INTERCOMPANY, " +
            "SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "SUM(DOMESTICCALL) DOMESTICCALL, " +
            "SUM(DOMESTICSMS) DOMESTICSMS, " +
            "SUM(DOMESTICINTERNET) DOMESTICINTERNET, " +
            "SUM(ABROADCALL) ABROADCALL, " +
            "SUM(ABROADSMS) ABROADSMS, " +
            "SUM(ROAMINGCALL) ROAMINGCALL, " +
            "SUM(ROAMINGSMS) ROAMINGSMS, " +
            "SUM(ROAMINGINTERNET) ROAMINGINTERNET, " +
            "SUM(DAYSABROAD) DAYSABROAD, " +
            "TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, " +
            "TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, " +
            "TOTALITEMDISCOUNTEDCOST, " +
            "TOTALITEMBILLCOST, " +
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
            "AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, " +
            "AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, " +
            "AVG(TOTALDOMESTICSMS) OVER () AVGTOTALDOMESTICSMS, " +
            "AVG(TOTALDOMESTICINTERNET) OVER () AVGTOTALDOMESTICINTERNET, " +
            "AVG(TOTALABROADCALL) OVER () AVGTOTALABROADCALL, " +
            "AVG(TOTALABROADSMS) OVER () AVGTOTALABROADSMS, " +
            "AVG(TOTALROAMINGCALL) OVER () AVGTOTALROAMINGCALL, " +
            "AVG(TOTALROAMINGSMS) OVER () AVGTOTALROAMINGSMS, " +
            "AVG(TOTALROAMINGINTERNET) OVER () AVGTOTALROAMINGINTERNET, " +
            "AVG(TOTALDAYSABROAD) OVER () AVGTOTALDAYSABROAD, " +
            "DISTINCTCOUNT ");

    // SQL STRINGS
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    /**
     * The OVER clause opened by openDenseRank needs its ORDER BY placed before this closes it. The
     * trailing comma means another column must follow.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, SITEID) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, SITEID) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, SITEID) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, SITEID) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, SITEID) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, SITEID) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, SITEID) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID)                "
            + "AS DISTINCTCOUNT ");

    /**
     * This is selectSum with BILLDATE added to every partition, so totals and DISTINCTCOUNT are
     * per site per bill date. A site with bill cost 100 on one date and 50 on another gets
     * TOTALBILLCOST 100 and 50 on its rows rather than 150 on all of them. The inner rows must
     * carry BILLDATE.
     */
    private final StringBuilder selectSumDate = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE)                "
            + "AS DISTINCTCOUNT ");

    /**
     * This adds the two item cost totals to selectSum; all partitions are by company and site
     * only.
     */
    private final StringBuilder selectSumItem = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, SITEID) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, SITEID) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, SITEID) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, SITEID) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, SITEID) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, SITEID) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, SITEID) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID)                "
            + "AS DISTINCTCOUNT ");

    /**
     * This is the bill-date counterpart of selectSumItem; the inner rows must carry BILLDATE.
     */
    private final StringBuilder selectSumItemDate = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMBILLCOST,"
            + " SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "     TOTALINTERCOMPANY,"
            + " SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "      TOTALDOMESTICCALL,"
            + " SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "       TOTALDOMESTICSMS,"
            + " SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "  TOTALDOMESTICINTERNET,"
            + " SUM(ABROADCALL) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) TOTALABROADCALL,"
            + " SUM(ABROADSMS) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "  TOTALABROADSMS,"
            + " SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "       TOTALROAMINGCALL,"
            + " SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "        TOTALROAMINGSMS,"
            + " SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + "   TOTALROAMINGINTERNET,"
            + " SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + " TOTALDAYSABROAD,"
            + " CASE WHEN ROWNO > @limit - 1 "
            + "THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE)                "
            + "AS DISTINCTCOUNT ");

    /**
     * The usage totals here are MAX, not SUM, per company and site: rows with DOMESTICCALL 10 and
     * 10 give 10, not 20. This fragment produces no cost totals, RROWNO or DISTINCTCOUNT. The
     * outer select's references to those must be met by the rows it reads.
     */
    private final StringBuilder selectSumWithoutDateDetail = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID, SITEID) "
            + "     TOTALINTERCOMPANY,"
            + " MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID, SITEID) "
            + "      TOTALDOMESTICCALL,"
            + " MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "       TOTALDOMESTICSMS,"
            + " MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, SITEID) "
            + "  TOTALDOMESTICINTERNET,"
            + " MAX(ABROADCALL) OVER (PARTITION BY COMPANYID, SITEID) TOTALABROADCALL,"
            + " MAX(ABROADSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "  TOTALABROADSMS,"
            + " MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID, SITEID) "
            + "       TOTALROAMINGCALL,"
            + " MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID, SITEID) "
            + "        TOTALROAMINGSMS,"
            + " MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, SITEID) "
            + "   TOTALROAMINGINTERNET,"
            + " MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID, SITEID) "
            + " TOTALDAYSABROAD ");

    /**
     * This is the per-bill-date form of selectSumWithoutDateDetail: the largest value is taken
     * within each company, site and bill date.
     */
    private final StringBuilder selectSumWithoutDateDetailWithBillDate = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " MAX(INTERCOMPANY) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "     TOTALINTERCOMPANY,"
            + " MAX(DOMESTICCALL) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "      TOTALDOMESTICCALL,"
            + " MAX(DOMESTICSMS) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "       TOTALDOMESTICSMS,"
            + " MAX(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "  TOTALDOMESTICINTERNET,"
            + " MAX(ABROADCALL) OVER (PARTITION BY COMPANYID, SITEID ," +
            "BILLDATE) TOTALABROADCALL,"
            + " MAX(ABROADSMS) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "  TOTALABROADSMS,"
            + " MAX(ROAMINGCALL) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "       TOTALROAMINGCALL,"
            + " MAX(ROAMINGSMS) OVER (PARTITION BY COMPANYID, SITEID ,BILLDATE) "
            + "        TOTALROAMINGSMS,"
            + " MAX(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID, " +
            "SITEID ,BILLDATE) "
            + "   TOTALROAMINGINTERNET,"
            + " MAX(DAYSABROAD) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) "
            + " TOTALDAYSABROAD ");

    private final StringBuilder selectInnerSumWithoutDateDetail = new StringBuilder(" FROM (SELECT *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALBILLCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMBILLCOST,"
            + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID)                AS DISTINCTCOUNT ");

    /**
     * This is selectInnerSumWithoutDateDetail without the item cost totals, matching the columns
     * outerSelectDetailWithoutDate reads.
     */
    private final StringBuilder innerSumWithoutDateDetail = new StringBuilder(" FROM (SELECT *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALBILLCOST,"
            + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID)                AS DISTINCTCOUNT ");

    /**
     * This is the per-bill-date form of selectInnerSumWithoutDateDetail; every total here, item
     * totals included, is partitioned by BILLDATE.
     */
    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDate = new StringBuilder(" FROM " +
            "(SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID,BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID," +
            "BILLDATE) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID," +
            "BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID,BILLDATE) AS TOTALBILLCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID," +
            "BILLDATE) AS TOTALITEMBILLCOST,"
            + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * This is the per-bill-date form of innerSumWithoutDateDetail; the inner rows must carry
     * BILLDATE.
     */
    private final StringBuilder innerSumWithoutDateDetailWithBillDate = new StringBuilder(" FROM " +
            "(SELECT *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID," +
            "BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,SITEID," +
            "BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALBILLCOST,"
            + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)                AS DISTINCTCOUNT ");
}
