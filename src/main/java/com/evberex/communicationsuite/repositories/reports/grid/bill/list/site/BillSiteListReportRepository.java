package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL text fragments (select lists, joins, windowed sums, row
 * numbering and limits) that the bill site list report builds its queries from.
 */
@Repository
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

    private final StringBuilder closeCountQuery = new StringBuilder("" +
            " ) C ");
    /**
     * The window sums are partitioned by BILLDATE, so each date keeps its own totals. A null or
     * 'Tanımsız' site name is shown as the company name followed by ', ???'.
     */
    private final StringBuilder query = new StringBuilder("" +
            " SITENAME,\n" +
            "       SITECODE,\n" +
            "       SITEID,\n" +
            "       COMPANYID,\n" +
            "       TYPE1NULLCHECK,\n" +
            "\n" +
            "       SUM(COST)           OVER " +
            "(PARTITION BY SITEID, COMPANYID, BILLDATE)               BILLCOST,\n" +
            "       SUM(DISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID, BILLDATE)     DISCOUNTEDCOST,\n" +
            "       SUM(ITEMCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID, BILLDATE)               ITEMBILLCOST,\n" +
            "       SUM(ITEMDISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID, BILLDATE)     ITEMDISCOUNTEDCOST,\n" +
            "       LINECOUNT,\n" +
            "       GRANDTOTALLINECOUNT,\n" +
            "       BILLCOUNT\n" +
            "FROM (SELECT BILLDATE,\n" +
            "             L.SITEID,\n" +
            "             L.COMPANYID,\n" +
            "             CASE WHEN SITENAME IS NULL OR " +
            "SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
            "ELSE SITENAME END AS SITENAME,\n" +
            "             SITECODE," +
            "             SUM(BI.COST) ITEMCOST," +
            "             SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST," +
            "             L.COST AS " +
            " COST," +
            "             L.DISCOUNTEDCOST AS DISCOUNTEDCOST,\n" +
            "             TYPE1NULLCHECK,\n" +
            "             LINECOUNT,\n" +
            "             GRANDTOTALLINECOUNT,\n" +
            "             BILLCOUNT\n");
    /**
     * NOLOCK reads without taking shared locks, so counts can include uncommitted rows. The
     * trailing BILLCOUNT subquery is left open and is closed by closeInnerQuery as T1.
     */
    private final StringBuilder queryFromTable = new StringBuilder("" +
            " FROM BillItems BI\n WITH (NOLOCK)" +
            "         LEFT JOIN\n" +
            "     Lines L WITH (NOLOCK) ON BI.LINEID = L.ID\n" +
            "         LEFT JOIN\n" +
            "     (SELECT L.ID,\n" +
            "             COUNT(*) OVER (PARTITION BY SITEID, L.COMPANYID, BILLDATE) AS BILLCOUNT\n" +
            "      FROM Lines L              WITH (NOLOCK) \n");
    /**
     * DISTINCT reduces the repeated window count to one row per site and company. The subquery is
     * closed by closeSelectItemCounts as T3.
     */
    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("" +
            "LEFT JOIN " +
            "(SELECT DISTINCT " +
            "L.SITEID, " +
            "L.COMPANYID, COUNT(*) OVER (PARTITION BY L.SITEID, L.COMPANYID)" +
            " AS itemBillCount " +
            "FROM Lines L                WITH (NOLOCK) \n");

    /**
     * This is the same as query, except that totals span all dates for each site and company.
     */
    private final StringBuilder queryBill = new StringBuilder("" +
            " SITENAME,\n" +
            "       SITECODE,\n" +
            "       SITEID,\n" +
            "       COMPANYID,\n" +
            "       TYPE1NULLCHECK,\n" +
            "\n" +
            "       SUM(COST)           OVER " +
            "(PARTITION BY SITEID, COMPANYID)               BILLCOST,\n" +
            "       SUM(DISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID)     DISCOUNTEDCOST,\n" +
            "       SUM(ITEMCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID)               ITEMBILLCOST,\n" +
            "       SUM(ITEMDISCOUNTEDCOST) OVER " +
            "(PARTITION BY SITEID, COMPANYID)     ITEMDISCOUNTEDCOST,\n" +
            "       LINECOUNT,\n" +
            "       GRANDTOTALLINECOUNT,\n" +
            "       BILLCOUNT\n" +
            "FROM (SELECT L.SITEID,\n" +
            "             L.COMPANYID,\n" +
            "             CASE WHEN S.SITENAME IS NULL OR " +
            "S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
            "ELSE S.SITENAME END AS SITENAME,\n" +
            "             SITECODE," +
            "             SUM(BI.COST) ITEMCOST," +
            "             SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST," +
            "             L.COST AS " +
            " COST," +
            "             L.DISCOUNTEDCOST AS DISCOUNTEDCOST,\n" +
            "             TYPE1NULLCHECK,\n" +
            "             LINECOUNT,\n" +
            "             GRANDTOTALLINECOUNT,\n" +
            "             BILLCOUNT\n");
    private final StringBuilder queryFromTableBill = new StringBuilder("" +
            " FROM BillItems BI\n WITH (NOLOCK)" +
            "         LEFT JOIN\n" +
            "     Lines L WITH (NOLOCK) ON BI.LINEID = L.ID\n" +
            "         LEFT JOIN\n" +
            "     (SELECT L.ID,\n" +
            "             COUNT(*) OVER (PARTITION BY SITEID, L.COMPANYID) AS BILLCOUNT\n" +
            "      FROM Lines L              WITH (NOLOCK) \n");
    private final StringBuilder leftJoinBillItems = new StringBuilder("" +
            " LEFT JOIN\n" +
            "     BillItems BI ON BI.LINEID = L.ID\n" +
            "         LEFT JOIN\n" +
            "     BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * TYPE1NULLCHECK is 1 when the item type has no TYPE1, and NULL otherwise, because the CASE
     * has no ELSE.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder("" +
            " ) T1 " +
            "ON L.ID = T1.ID\n" +
            "         LEFT JOIN\n" +
            "     BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID " +
            "LEFT JOIN " +
            "(SELECT ID, CASE WHEN TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK" +
            " FROM BillItemTypes) T2 " +
            "ON BI.ITEMTYPEID= T2.ID LEFT JOIN " +
            "Sites S on S.SITEID = L.SITEID LEFT JOIN " +
            "Company C on C.COMPANYID = L.COMPANYID ");
    /**
     * Grouping by SITENAME and GSMNO leaves one row per number. LINECOUNT therefore counts
     * distinct numbers per site even when a number appears with several USERID values.
     * GRANDTOTALLINECOUNT counts them across all sites.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(" LEFT JOIN\n" +
            "     (SELECT DISTINCT SITENAME, COUNT(GSMNO) OVER " +
            "(PARTITION BY SITENAME) LINECOUNT, COUNT(GSMNO) OVER " +
            "() GRANDTOTALLINECOUNT " +
            "FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL" +
            " OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???')" +
            " ELSE SITENAME END AS SITENAME, USERID FROM Lines " +
            "L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID " +
            "\n");
    /**
     * This CASE must match the SITENAME expression in joinLineCountHideDate, query and queryBill
     * word for word. If they differ, LC finds no match and LINECOUNT is null. The fragment also
     * closes the subquery opened by joinLineCountHideDate.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder("" +
            " ) LTEMP GROUP BY SITENAME, GSMNO) LC ON " +
            "LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    /**
     * This takes the place of the line-count join when dates are shown. It yields one row of
     * NULLs, and ON 1=1 keeps every row, so LINECOUNT and GRANDTOTALLINECOUNT still resolve.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN\n" +
            "     (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC " +
            "ON 1=1\n");
    /**
     * In SQL, NULL = NULL is not true. The first branch lets lines with no site still match their
     * company's count row.
     */
    private final StringBuilder closeSelectItemCounts = new StringBuilder(" " +
            ") T3 ON (L.SITEID IS NULL AND T3.SITEID IS NULL AND L.COMPANYID = " +
            "T3.COMPANYID) OR (L.SITEID = " +
            "T3.SITEID AND L.COMPANYID = T3.COMPANYID)" +
            "\n");
    private final StringBuilder selectDistinct = new StringBuilder("" +
            " FROM (\n" +
            "             SELECT DISTINCT ");
    /**
     * This moves a date to the first day of its month: day 17 plus (1 - 17) days gives day 1.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    /**
     * A null discount gives a null difference. SUM in the grand totals skips such rows.
     */
    private final StringBuilder outerSelect = new StringBuilder("" +
            " SELECT\n" +
            "             BILLDATE,\n" +
            "             SITENAME,\n" +
            "             SITECODE,\n" +
            "             SITEID,\n" +
            "             COMPANYID,\n" +
            "             TYPE1NULLCHECK,\n" +
            "             LINECOUNT,\n" +
            "             GRANDTOTALLINECOUNT,\n" +
            "             BILLCOUNT,\n" +
            "             ITEMBILLCOST,\n" +
            "             ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST,\n" +
            "             BILLCOST,\n" +
            "             DISCOUNTEDCOST            AS DISCOUNTEDCOST,\n" +
            "             IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF\n");
    private final StringBuilder outerSelectBill = new StringBuilder("" +
            " SELECT\n" +
            "             SITENAME,\n" +
            "             SITECODE,SITEID,\n" +
            "             COMPANYID,\n" +
            "             TYPE1NULLCHECK,\n" +
            "             LINECOUNT,\n" +
            "             GRANDTOTALLINECOUNT,\n" +
            "             BILLCOUNT,\n" +
            "             ITEMBILLCOST,\n" +
            "             ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST,\n" +
            "             BILLCOST,\n" +
            "             DISCOUNTEDCOST            AS DISCOUNTEDCOST,\n" +
            "             IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF\n");
    /**
     * RCOUNT holds the total row count before any paging. The DATA CTE opened here is closed by
     * the leading ")" of grandTotal.
     */
    private final StringBuilder outerCountSelect = new StringBuilder("" +
            " WITH DATA AS(SELECT *, COUNT(*) OVER () RCOUNT FROM (\n");
    /**
     * L.ID keeps one row per line. L.COST is grouped rather than summed, so the line's cost
     * appears once while BI.COST is summed over its items.
     */
    private final StringBuilder groupBy = new StringBuilder("" +
            " GROUP BY L.ID, BILLDATE,\n" +
            "                      LINETYPE,\n" +
            "                      L.SITEID,\n" +
            "                      L.COMPANYID,\n" +
            "                      SITENAME,\n" +
            "                      SITECODE, " +
            "                      COMPANYNAME, TYPE1NULLCHECK," +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST" +
            ",L.DISCOUNTEDCOST ");
    /**
     * This matches groupBy without BILLDATE. S.SITENAME is qualified to match the select in
     * queryBill.
     */
    private final StringBuilder groupByBill = new StringBuilder("" +
            " GROUP BY L.ID, LINETYPE,\n" +
            "                      L.SITEID,\n" +
            "                      L.COMPANYID,\n" +
            "                      S.SITENAME,\n" +
            "                      SITECODE, " +
            "                      COMPANYNAME, TYPE1NULLCHECK," +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT,L.COST" +
            ",L.DISCOUNTEDCOST ");
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");
    /**
     * This is the same first-of-month shift, but returned as text.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    /**
     * The grand totals are repeated on every row through empty OVER () windows.
     */
    private final StringBuilder grandTotal = new StringBuilder("" +
            " )SELECT * FROM (\n" +
            "         SELECT *,\n" +
            "                SUM(BILLCOUNT) OVER ()  GRANDTOTALBILLCOUNT,\n" +
            "                SUM(BILLCOST) OVER ()  GRANDTOTALBILLCOST," +
            "                 SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST," +
            " SUM(ITEMBILLCOST) OVER ()  GRANDTOTALITEMBILLCOST," +
            "                 SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST," +
            "                 SUM(CALCULATEDDIFF) OVER ()   GRANDTOTALCALCULATEDDIFF\n");
    private final StringBuilder selectedColumns = new StringBuilder("" +
            " SITENAME,\n" +
            "       SITECODE,\n" +
            "       SITEID,\n" +
            "       TYPE1NULLCHECK,\n" +
            "       LINECOUNT,\n" +
            "       GRANDTOTALLINECOUNT,\n" +
            "       BILLCOUNT,\n" +
            "       BILLCOST,\n" +
            "       DISCOUNTEDCOST,\n" +
            "       ITEMBILLCOST,\n" +
            "       ITEMDISCOUNTEDCOST,\n" +
            "       CALCULATEDDIFF,\n" +
            "       RCOUNT\n");
    private final StringBuilder fromData = new StringBuilder("" +
            " FROM DATA ");
    private final StringBuilder groupByFinal = new StringBuilder(" GROUP BY SITENAME,\n" +
            "       SITECODE,\n" +
            "       SITEID, " +
            "       COMPANYID," +
            "       BILLDATE," +
            " TYPE1NULLCHECK,       LINECOUNT,\n" +
            "       GRANDTOTALLINECOUNT,\n" +
            "       BILLCOUNT,\n" +
            "       BILLCOST,\n" +
            "       DISCOUNTEDCOST,\n" +
            "       CALCULATEDDIFF,\n" +
            "       RCOUNT ,\n" +
            "       ITEMBILLCOST,\n" +
            "       ITEMDISCOUNTEDCOST ");
    private final StringBuilder groupByFinalWithoutBillDate = new StringBuilder(" GROUP BY SITENAME,\n" +
            "       SITECODE,\n" +
            "       SITEID, " +
            "       COMPANYID," +
            " TYPE1NULLCHECK,       LINECOUNT,\n" +
            "       GRANDTOTALLINECOUNT,\n" +
            "       BILLCOUNT,\n" +
            "       BILLCOST,\n" +
            "       DISCOUNTEDCOST,\n" +
            "       CALCULATEDDIFF,\n" +
            "       RCOUNT,\n" +
            "       ITEMBILLCOST,\n" +
            "       ITEMDISCOUNTEDCOST ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * " +
            "FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT)" +
            " AS GRANDTOTALBILLCOUNT," +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),0)" +
            " AS BIGINT) AS        GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()      GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()      GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    /**
     * For the merged trailing row, the per-row values TYPE, BILLCOUNT and LINECOUNT become fixed
     * values. This lets the rows share one output row while the SUMs add up their costs.
     */
    private final StringBuilder outerSelectDetail = new StringBuilder(" SITENAME, " +
            "       SITECODE,SITEID, COMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS " +
            "                      TYPE, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS " +
            "                      BILLCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS " +
            "                      LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, " +
            "GRANDTOTALLINECOUNT, SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, TOTALITEMDISCOUNTEDCOST, " +
            "TOTALITEMBILLCOST, DISTINCTCOUNT ");

    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    /**
     * The DENSERANK alias is the one read by MAX(DENSERANK) in outerOuterSelectDetail.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectSum = new StringBuilder(" " +
            "FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) AS TOTALDISCOUNTEDCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) AS TOTALITEMDISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) AS TOTALCALCULATEDDIFF," +
            " SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) AS TOTALBILLCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID, COMPANYID)" +
            "                AS DISTINCTCOUNT ");

    private final StringBuilder selectSumWithBillDate = new StringBuilder(" " +
            "FROM (SELECT *, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF," +
            " SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALBILLCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE)" +
            "                AS DISTINCTCOUNT ");

    /**
     * BILLCOST and DISCOUNTEDCOST are already partition-wide window sums repeated on every row, so
     * they are taken as they are. Summing them again would multiply them: 3 rows each carrying 100
     * would give 300.
     */
    private final StringBuilder selectSumWithItem = new StringBuilder(" " +
            "FROM (SELECT *, DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) AS TOTALITEMDISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID,COMPANYID) AS TOTALCALCULATEDDIFF," +
            " BILLCOST AS TOTALBILLCOST," +
            " SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID,COMPANYID)" +
            "                AS DISTINCTCOUNT ");

    /**
     * MAX returns the repeated per-bill value once, for the same reason as the plain-copy variant
     * without dates.
     */
    private final StringBuilder selectSumWithBillDateWithItem = new StringBuilder(" " +
            "FROM (SELECT *, MAX(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) " +
            "    AS TOTALDISCOUNTEDCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE)" +
            " AS TOTALITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            " MAX(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) " +
            "          AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE) AS TOTALITEMBILLCOST," +
            " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID,COMPANYID,BILLDATE)" +
            "                AS DISTINCTCOUNT ");

    /**
     * Within a partition, SITEID and COMPANYID are constant. Rows are therefore numbered by
     * BILLCOST, with ties broken by TYPE.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID ORDER BY SITEID, COMPANYID," +
            "BILLCOST," +
            " TYPE) ROWNO  FROM (SELECT * ");

    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE ORDER BY SITEID," +
            "COMPANYID," +
            "BILLCOST," +
            " TYPE) ROWNO  FROM (SELECT * ");

    /**
     * These span all dates for a site and company, so every row of the partition carries the same
     * extreme.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTABILLCOST ");
    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MAXDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MAXLEADDELTACALCULATEDDIFF ");

    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTABILLCOUNT ");
    private NamedParameterJdbcTemplate jdbcTemplate;
}
