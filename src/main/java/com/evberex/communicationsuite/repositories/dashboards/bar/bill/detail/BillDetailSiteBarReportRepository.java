/*
 * Builds and runs one SQL Server batch that returns per-site bar chart rows of bill totals,
 * keeping the five top-ranked sites and folding every other site into one "Other" bucket per
 * period. getSiteBar works out the date-range flags, asks queryBuilder to join the fixed
 * StringBuilder fragments with pieces taken from the request, runs the text through
 * NamedParameterJdbcTemplate and maps each row into a BarChartReportEntity. The batch first fills
 * the temp table #billReportGraph with the top site IDs ranked by sort, and the main SELECT then
 * reads that table, so both statements must stay in that order in the same batch. There are two
 * query shapes: a bill-item shape (getHasTypeFilter true) that starts from BillItems, and a line
 * shape that starts from Lines. Every item/line fragment choice must follow the same flag, or the
 * select, join and group-by lists stop matching.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.bill.detail;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps one instance of this repository, so the StringBuilder fields below are shared by
 * every call; the shown code only appends them into a fresh builder and never writes into them.
 * Lombok's generated constructor takes only the two final fields left uninitialized,
 * dateTimeUtility and jdbcTemplate.
 */
@Repository
@RequiredArgsConstructor
public class BillDetailSiteBarReportRepository implements LoggerSupport {

    /**
     * getSiteBar uses it for getMonthDiff and minDfiff, whose results decide whether the query and
     * the row mapper work per month or per year.
     */
    private final DateTimeUtility dateTimeUtility;

    /**
     * Runs the finished batch with an empty MapSqlParameterSource, so no named parameters are
     * bound and every appended fragment must be complete SQL text.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Item-shape head of the batch. It drops #billReportGraph if an earlier run on the same
     * connection left it, then starts a "select * into" that keeps only SITEID from a DISTINCT TOP
     * 5 query. The SUM list ends at BILLCOUNT with no trailing comma, so the filter sums and
     * custom SUMs appended next must each begin with ", ". A line without SITEID gets the key
     * COMPANYID + CHECKSUM(SITENAME); for COMPANYID 7 that is 7 plus the checksum of the
     * substituted name. This keeps unassigned lines of different companies apart, and it matches
     * the same expression in the main part.
     */
    private final StringBuilder startTop5Selector = new StringBuilder(
            "IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL " +
                    "    BEGIN " +
                    " DROP TABLE #billReportGraph " +
                    "    END " +
                    " select * into #billReportGraph from (SELECT SITEID " +
                    "      FROM (SELECT DISTINCT TOP 5 " +
                    "    SITENAME, " +
                    "    CASE WHEN SITEID IS NULL THEN COMPANYID + CHECKSUM(SITENAME) ELSE SITEID END AS SITEID, " +
                    "    SUM(BILLCOST)           BILLCOST, " +
                    "    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
                    "    SUM(ITEMBILLCOST)           ITEMBILLCOST, " +
                    "    SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "    SUM(CALCULATEDDIFF) CALCULATEDDIFF," +
                    " SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
                    " SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
                    " SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
                    " SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
                    " SUM(ABROADCALL)                                                ABROADCALL, " +
                    " SUM(ABROADSMS)                                                  ABROADSMS, " +
                    " SUM(ROAMINGCALL)                                                       ROAMINGCALL, " +
                    " SUM(ROAMINGSMS)                                                        ROAMINGSMS, " +
                    " SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET, " +
                    " SUM(DAYSABROAD)                                                   DAYSABROAD, " +
                    "    BILLCOUNT ");

    /**
     * Line-shape head, the same as startTopFiveSelector in effect except that it has no
     * ITEMBILLCOST or ITEMDISCOUNTEDCOST sums, because the line-shape inner select does not
     * produce those columns.
     */
    private final StringBuilder startTop5SelectorLines = new StringBuilder(
            "IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL " +
                    "    BEGIN " +
                    " DROP TABLE #billReportGraph " +
                    "    END " +
                    " select * into #billReportGraph from (SELECT SITEID " +
                    "      FROM (SELECT DISTINCT TOP 5 " +
                    "    SITENAME, " +
                    "    CASE WHEN SITEID IS NULL THEN COMPANYID + CHECKSUM(SITENAME) ELSE SITEID END AS SITEID, " +
                    "    SUM(BILLCOST)           BILLCOST, " +
                    "    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
                    "    SUM(CALCULATEDDIFF) CALCULATEDDIFF," +
                    " SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
                    " SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
                    " SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
                    " SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
                    " SUM(ABROADCALL)                                                ABROADCALL, " +
                    " SUM(ABROADSMS)                                                  ABROADSMS, " +
                    " SUM(ROAMINGCALL)                                                       ROAMINGCALL, " +
                    " SUM(ROAMINGSMS)                                                        ROAMINGSMS, " +
                    " SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET, " +
                    " SUM(DAYSABROAD)                                                   DAYSABROAD, " +
                    "    BILLCOUNT ");


    /**
     * Opens a layer that selects every inner column plus the custom formulas. Computing the
     * formulas here lets them refer to inner aliases such as DOMESTICCALL, and lets the next layer
     * out SUM them by placeholder name. queryBuilder uses it in both the top-5 part and the main
     * part.
     */
    private final StringBuilder startOptionalColumnSelector = new StringBuilder(
            " FROM (SELECT * "
    );

    /**
     * Item-shape innermost select for the top-5 part. L.COST and L.DISCOUNTEDCOST are taken
     * unaggregated because the BillItems join repeats them on every item row, while BI.COST and
     * BI.DISCOUNTEDCOST are summed into ITEMBILLCOST and ITEMDISCOUNTEDCOST. A NULL site name, or
     * the literal placeholder name checked in the CASE, is replaced by the company name with a
     * suffix. CALCULATEDDIFF is NULL when the discounted cost is NULL; COST 100 and DISCOUNTEDCOST
     * 80 give 20. Call and SMS parts count NULL as 0 before adding, so 5 in-network and NULL
     * cross-network give 5.
     */
    private final StringBuilder startTop5InnerSelector = new StringBuilder(
            "     FROM (SELECT " +
                    " L.SITEID, " +
                    " L.COMPANYID, " +
                    " CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, " +
                    " L.COST           BILLCOST, " +
                    " L.DISCOUNTEDCOST DISCOUNTEDCOST, " +
                    " SUM(BI.COST)           ITEMBILLCOST, " +
                    " SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    " IIF(L.DISCOUNTEDCOST IS NULL, NULL, L.COST - L.DISCOUNTEDCOST) AS CALCULATEDDIFF, " +
                    "INTERNALVOICE                                                            AS  INTERCOMPANY, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)                                                   AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)                                                     AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                                           DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                                         ABROADCALL, " +
                    "INTERNATIONALSMS                                                           ABROADSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL, " +
                    "ROAMINGSMS                                                                 ROAMINGSMS, " +
                    "ROAMINGINTERNET                                                            ROAMINGINTERNET, " +
                    "DAYSABROAD                                                            DAYSABROAD," +
                    " BILLCOUNT  ");

    /**
     * Line-shape innermost select for the top-5 part. COST and DISCOUNTEDCOST are summed over the
     * group, and CALCULATEDDIFF is taken from those sums. It is NULL only when every
     * DISCOUNTEDCOST in the group is NULL, because SUM skips NULLs.
     */
    private final StringBuilder startTop5InnerSelectorLines = new StringBuilder(
            "     FROM (SELECT " +
                    " L.SITEID, " +
                    " L.COMPANYID, " +
                    " CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, " +
                    " SUM(COST)           BILLCOST, " +
                    " SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
                    " IIF(SUM(DISCOUNTEDCOST) IS NULL, NULL, SUM(COST) - SUM(DISCOUNTEDCOST)) AS CALCULATEDDIFF, " +
                    "INTERNALVOICE                                                            AS  INTERCOMPANY, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)                                                   AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)                                                     AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                                           DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                                         ABROADCALL, " +
                    "INTERNATIONALSMS                                                           ABROADSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL, " +
                    "ROAMINGSMS                                                                 ROAMINGSMS, " +
                    "ROAMINGINTERNET                                                            ROAMINGINTERNET, " +
                    "DAYSABROAD                                                            DAYSABROAD," +
                    " BILLCOUNT  ");


    /**
     * Closes the BILLCOUNT subquery that fromTablesBegin opened and joins it back on the line ID,
     * then adds BillItemTypes, Sites and Company. The filter's WHERE clause comes right after, so
     * it may refer to the BI, BIT, S, C and L aliases.
     */
    private final StringBuilder joinRemainingTables = new StringBuilder(
            " ) T1 " +
                    "  ON L.ID = T1.ID " +
                    "   LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID " +
                    "   LEFT JOIN Sites S on S.SITEID = L.SITEID " +
                    "   LEFT JOIN Company C on C.COMPANYID = L.COMPANYID "
    );
    /**
     * Line-shape join tail. It leaves out BillItemTypes because the line-shape FROM has no BI
     * alias to join on.
     */
    private final StringBuilder joinRemainingTablesLines = new StringBuilder(
            " ) T1 " +
                    "  ON L.ID = T1.ID " +
                    "   LEFT JOIN Sites S on S.SITEID = L.SITEID " +
                    "   LEFT JOIN Company C on C.COMPANYID = L.COMPANYID "
    );

    /**
     * Group-by used for the line shape (getHasTypeFilter false). It has no L.ID, so lines of one
     * site with the same usage values and bill count collapse into one row whose COST is their
     * sum. Each ISNULL sum is written exactly as in the select list because SQL Server needs
     * grouped expressions to match. It also closes layers A and B.
     */
    private final StringBuilder groupByTop5A = new StringBuilder(
            "  GROUP BY L.SITEID, SITENAME, BILLCOUNT, L.COMPANYID, COMPANYNAME, INTERNALVOICE, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
                    "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD"+
                    ") A " +
                    ") B "
    );

    /**
     * Used for the item shape even though the name says Lines. It groups by L.ID, L.COST and
     * L.DISCOUNTEDCOST, which startTop5InnerSelector selects without aggregation, so each line
     * yields one row with its items summed. It then closes layers A and B.
     */
    private final StringBuilder groupByTop5ALines = new StringBuilder(
            "  GROUP BY L.ID, L.SITEID, SITENAME, BILLCOUNT, L.COMPANYID, COMPANYNAME, INTERNALVOICE,L.COST,L.DISCOUNTEDCOST, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
                    "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD"+
                    ") A " +
                    ") B "
    );

    /**
     * Top-5 level grouping. BILLCOUNT is grouped rather than summed, so at this level a site whose
     * bill dates have different BILLCOUNT values yields one row per value.
     */
    private final StringBuilder groupByTop5B = new StringBuilder(
            "  GROUP BY " +
                    "SITEID, SITENAME, COMPANYID, BILLCOUNT "
    );

    /**
     * Shared by the top-5 ranking and the final ordering. sort and sortTotal always append a
     * column after it, falling back to bill cost, so the clause is never left empty.
     */
    private final StringBuilder orderBy = new StringBuilder(
            " ORDER BY "
    );

    /**
     * Default ranking that sort uses when no case, custom placeholder or filter alias matches.
     * This includes "billCost", which has no case of its own.
     */
    private final StringBuilder billCostColumnOrder = new StringBuilder(
            " BILLCOST DESC "
    );

    /**
     * Each of these ranking fragments names a column of the top-5 SELECT list and has a space on
     * both sides, so it joins cleanly with " ORDER BY " before it and " ) B) C " after it.
     */
    private final StringBuilder billCountColumnOrder = new StringBuilder(
            " BILLCOUNT DESC "
    );

    /**
     * Valid only in the item shape, because ITEMBILLCOST exists only there. queryBuilder rewrites
     * an itemCost sort to "organization" when there is no type filter, so this fragment is never
     * used with the line shape.
     */
    private final StringBuilder itemBillCostColumnOrder = new StringBuilder(
            " ITEMBILLCOST DESC "
    );

    private final StringBuilder interCompanyColumnOrder = new StringBuilder(
            " INTERCOMPANY DESC "
    );

    private final StringBuilder domesticCallColumnOrder = new StringBuilder(
            " DOMESTICCALL DESC "
    );

    private final StringBuilder domesticSmsColumnOrder = new StringBuilder(
            " DOMESTICSMS DESC "
    );

    private final StringBuilder domesticInternetColumnOrder = new StringBuilder(
            " DOMESTICINTERNET DESC "
    );

    private final StringBuilder abroadCallColumnOrder = new StringBuilder(
            " ABROADCALL DESC "
    );

    private final StringBuilder abroadSmsColumnOrder = new StringBuilder(
            " ABROADSMS DESC "
    );

    private final StringBuilder roamingCallColumnOrder = new StringBuilder(
            " ROAMINGCALL DESC "
    );

    private final StringBuilder roamingSmsColumnOrder = new StringBuilder(
            " ROAMINGSMS DESC "
    );

    private final StringBuilder roamingInternetColumnOrder = new StringBuilder(
            " ROAMINGINTERNET DESC "
    );

    /**
     * Closes the TOP 5 subquery as B and the outer SELECT SITEID as C. At this point the
     * select-into statement is complete and the main SELECT begins.
     */
    private final StringBuilder closeTop5Queries = new StringBuilder(
            " ) B) C "
    );

    /**
     * Outermost select of the main part for the line shape. It keeps each per-period row of layer
     * D and adds window sums over all rows with the same SITEID, so every year or month row of a
     * site carries the site's total for the whole range. A site with BILLCOST 40 in January and 60
     * in February gets GRANDTOTALBILLCOST 100 on both rows. The sortTotal fragments order by these
     * columns.
     */
    private final StringBuilder selectQueryBegin = new StringBuilder(
            " SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY SITEID)        GRANDTOTALBILLCOUNT, SUM(BILLCOST)   OVER (PARTITION BY SITEID)       GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID) GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID) GRANDTOTALCALCULATEDDIFF, " +
                    "SUM(INTERCOMPANY) OVER (PARTITION BY SITEID)      GRANDTOTALINTERCOMPANY, " +
                    "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID)       GRANDTOTALDOMESTICCALL, " +
                    "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID)        GRANDTOTALDOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID)   GRANDTOTALDOMESTICINTERNET, " +
                    "SUM(ABROADCALL) OVER (PARTITION BY SITEID) GRANDTOTALABROADCALL, " +
                    "SUM(ABROADSMS) OVER (PARTITION BY SITEID)   GRANDTOTALABROADSMS, " +
                    "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID)        GRANDTOTALROAMINGCALL, " +
                    "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID)         GRANDTOTALROAMINGSMS, " +
                    "SUM(DAYSABROAD) OVER (PARTITION BY SITEID)         GRANDTOTALDAYSABROAD, " +
                    "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID)    GRANDTOTALROAMINGINTERNET "
    );

    /**
     * Layer D of the main part. It sums the per site, company and bill-date rows by SITEID,
     * SITENAME and YEAR, plus MONTH when monthly. The ", MONTH" fragment is appended right after
     * YEAR here and after commonGroupBy2, so the select and group-by lists stay equal. BILLCOUNT
     * is summed here: bill dates with 4 and 6 lines in the same year give 10.
     */
    private final StringBuilder selectMidQueryBegin = new StringBuilder(
            " FROM(SELECT  " +
                    "SITEID, " +
                    "SITENAME, " +
                    "SUM(BILLCOUNT)         BILLCOUNT, " +
                    "SUM(BILLCOST)          BILLCOST, " +
                    "SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) AS CALCULATEDDIFF," +
                    "SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
                    "SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
                    "SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
                    "SUM(ABROADCALL)                                                ABROADCALL, " +
                    "SUM(ABROADSMS)                                                  ABROADSMS, " +
                    "SUM(ROAMINGCALL)                                                       ROAMINGCALL, " +
                    "SUM(ROAMINGSMS)                                                        ROAMINGSMS, " +
                    "SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET, " +
                    "SUM(DAYSABROAD)                                                   DAYSABROAD, "+

                    " YEAR ");


    /**
     * Item-shape version of selectQueryBegin, which also adds grand totals for ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST.
     */
    private final StringBuilder selectQueryBeginItem = new StringBuilder(
            " SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY SITEID)        GRANDTOTALBILLCOUNT, SUM(BILLCOST)   OVER (PARTITION BY SITEID)       GRANDTOTALBILLCOST, SUM(ITEMBILLCOST)   OVER (PARTITION BY SITEID)       GRANDTOTALITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID) GRANDTOTALITEMDISCOUNTEDCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID) GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID) GRANDTOTALCALCULATEDDIFF, " +
                    "SUM(INTERCOMPANY) OVER (PARTITION BY SITEID)      GRANDTOTALINTERCOMPANY, " +
                    "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID)       GRANDTOTALDOMESTICCALL, " +
                    "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID)        GRANDTOTALDOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID)   GRANDTOTALDOMESTICINTERNET, " +
                    "SUM(ABROADCALL) OVER (PARTITION BY SITEID) GRANDTOTALABROADCALL, "+
                    "SUM(ABROADSMS) OVER (PARTITION BY SITEID)   GRANDTOTALABROADSMS, " +
                    "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID)        GRANDTOTALROAMINGCALL, " +
                    "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID)         GRANDTOTALROAMINGSMS, " +
                    "SUM(DAYSABROAD) OVER (PARTITION BY SITEID)         GRANDTOTALDAYSABROAD, " +
                    "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID)    GRANDTOTALROAMINGINTERNET "
    );

    /**
     * Item-shape version of selectMidQueryBegin, which also sums ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST per site and period.
     */
    private final StringBuilder selectMidQueryBeginItem = new StringBuilder(
            " FROM(SELECT  " +
                    "SITEID, " +
                    "SITENAME, " +
                    "SUM(BILLCOUNT)         BILLCOUNT, " +
                    "SUM(BILLCOST)          BILLCOST, " +
                    "SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, " +
                    "SUM(ITEMBILLCOST)          ITEMBILLCOST, " +
                    "SUM(ITEMDISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) AS CALCULATEDDIFF," +
                    "SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
                    "SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
                    "SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
                    "SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
                    "SUM(ABROADCALL)                                                ABROADCALL, " +
                    "SUM(ABROADSMS)                                                  ABROADSMS, " +
                    "SUM(ROAMINGCALL)                                                       ROAMINGCALL, " +
                    "SUM(ROAMINGSMS)                                                        ROAMINGSMS, " +
                    "SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET, " +
                    "SUM(DAYSABROAD)                                                   DAYSABROAD, "+

                    " YEAR "
    );

    /**
     * Appended after every YEAR of the main part only when queryBuilder's monthly flag is true;
     * getSiteBar reads MONTH under exactly the same condition.
     */
    private final  StringBuilder month = new StringBuilder (
            ", MONTH "
    );

    /**
     * Always added to the innermost main-part select, so MONTH exists there even when the outer
     * layers drop it for yearly output.
     */
    private final  StringBuilder monthDatePart = new StringBuilder (
            ", DATEPART(mm, BILLDATE) AS MONTH "
    );

    /**
     * Layer C of the main part. Sites whose SITEID is in #billReportGraph keep their ID and name;
     * all others become SITEID -1 and SITENAME 'Other', so layer D sums them into one bucket per
     * period. CALCULATEDDIFF is worked out again from layer B's summed costs: BILLCOST 50 and
     * DISCOUNTEDCOST 45 give 5, and a NULL DISCOUNTEDCOST gives NULL.
     */
    private final  StringBuilder selectQueryWithOther = new StringBuilder (
            " FROM (SELECT " +
                    " CASE WHEN SITEID IN (select SITEID FROM #billReportGraph) THEN SITEID ELSE -1 END        AS SITEID, " +
                    "CASE " +
                    "    WHEN SITEID IN (select SITEID FROM #billReportGraph) THEN SITENAME " +
                    "    ELSE 'Other' " +
                    "END                                                                              AS SITENAME, " +
                    "BILLCOUNT, " +
                    "BILLCOST, " +
                    "DISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)                                      AS CALCULATEDDIFF, " +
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
                    "YEAR "
    );

    /**
     * Item-shape version of selectQueryWithOther, which also carries ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST through to layer D.
     */
    private final  StringBuilder selectQueryWithOtherItem = new StringBuilder (
            " FROM (SELECT " +
                    " CASE WHEN SITEID IN (select SITEID FROM #billReportGraph) THEN SITEID ELSE -1 END        AS SITEID, " +
                    "CASE " +
                    "    WHEN SITEID IN (select SITEID FROM #billReportGraph) THEN SITENAME " +
                    "    ELSE 'Other' " +
                    "END                                                                              AS SITENAME, " +
                    "BILLCOUNT, " +
                    "BILLCOST, " +
                    "DISCOUNTEDCOST, " +
                    "ITEMBILLCOST, " +
                    "ITEMDISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)                                      AS CALCULATEDDIFF, " +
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
                    "YEAR "
    );


    /**
     * Layer B of the main part. Window sums partitioned by SITEID, COMPANYID and BILLDATE give
     * every line row the totals of its partition, and DISTINCT collapses those equal rows to one
     * per partition. This works because BILLCOUNT is a count over the same partition, so the
     * columns that are not summed agree inside it. SITEID uses the same COMPANYID +
     * CHECKSUM(SITENAME) rule as the top-5 part, so synthetic IDs match those stored in
     * #billReportGraph. INTERNATIONALVOICE and INTERNATIONALSMS are renamed ABROADCALL and
     * ABROADSMS here.
     */
    private final  StringBuilder selectQueryOrgPartitioned = new StringBuilder (
            " FROM (SELECT DISTINCT  " +
                    "SITENAME,  " +
                    "CASE WHEN SITEID IS NULL THEN COMPANYID + CHECKSUM(SITENAME) ELSE SITEID END AS SITEID,  " +
                    "SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)           BILLCOST,  " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) DISCOUNTEDCOST,  " +

                    "SUM(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)      INTERCOMPANY,  " +
                    "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)       DOMESTICCALL,  " +
                    "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        DOMESTICSMS,  " +
                    "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   DOMESTICINTERNET,  " +
                    "SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ABROADCALL,  " +
                    "SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   ABROADSMS,  " +
                    "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        ROAMINGCALL,  " +
                    "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)         ROAMINGSMS,  " +
                    "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    ROAMINGINTERNET,  " +
                    "SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    DAYSABROAD,  " +
                    "BILLCOUNT,  " +
                    "YEAR "
    );

    /**
     * Item-shape version of layer B. It also sums ITEMCOST and ITEMDISCOUNTEDCOST over the same
     * partition into ITEMBILLCOST and ITEMDISCOUNTEDCOST.
     */
    private final  StringBuilder selectQueryOrgPartitionedItem = new StringBuilder (
            " FROM (SELECT DISTINCT  " +
                    "SITENAME,  " +
                    "CASE WHEN SITEID IS NULL THEN COMPANYID + CHECKSUM(SITENAME) ELSE SITEID END AS SITEID,  " +
                    "SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)           BILLCOST,  " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) DISCOUNTEDCOST,  " +
                    "SUM(ITEMCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE)           ITEMBILLCOST,  " +
                    "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE) ITEMDISCOUNTEDCOST,  " +
                    "SUM(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)      INTERCOMPANY,  " +
                    "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)       DOMESTICCALL,  " +
                    "SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        DOMESTICSMS,  " +
                    "SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   DOMESTICINTERNET,  " +
                    "SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ABROADCALL,  " +
                    "SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   ABROADSMS,  " +
                    "SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        ROAMINGCALL,  " +
                    "SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)         ROAMINGSMS,  " +
                    "SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    ROAMINGINTERNET,  " +
                    "SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    DAYSABROAD,  " +
                    "BILLCOUNT,  " +
                    "YEAR "
    );

    /**
     * Layer A for the item shape: one row per line and bill date. L.COST and L.DISCOUNTEDCOST are
     * unaggregated because the BillItems join repeats them per item, and the item costs are
     * summed. YEAR comes from BILLDATE; the filter's inner columns and monthDatePart are appended
     * after this fragment.
     */
    private final  StringBuilder innerSelect = new StringBuilder (
            " FROM (SELECT BILLDATE, L.SITEID, L.COMPANYID,  CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, " +
                    "L.COST                 COST, " +
                    "L.DISCOUNTEDCOST       DISCOUNTEDCOST, " +
                    "SUM(BI.COST)                 ITEMCOST, " +
                    "SUM(BI.DISCOUNTEDCOST)       ITEMDISCOUNTEDCOST, " +
                    "INTERNALVOICE                                                           AS   INTERCOMPANY, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)                                                   AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)                                                     AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                                           DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                                         INTERNATIONALVOICE, " +
                    "INTERNATIONALSMS                                                           INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL, " +
                    "ROAMINGSMS                                                                 ROAMINGSMS, " +
                    "ROAMINGINTERNET                                                            ROAMINGINTERNET, " +
                    "DAYSABROAD                                                            DAYSABROAD, " +
                    "BILLCOUNT, " +
                    "DATEPART(yy, BILLDATE) AS YEAR "
    );

    /**
     * Layer A for the line shape. Costs are summed per group, and because commonGroupBy1 groups by
     * L.ID and BILLDATE, each group is a single line on one bill.
     */
    private final  StringBuilder innerSelectLines = new StringBuilder (
            " FROM (SELECT BILLDATE, L.SITEID, L.COMPANYID,  CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, " +
                    "SUM(COST)                 COST, " +
                    "SUM(DISCOUNTEDCOST)       DISCOUNTEDCOST, " +

                    "INTERNALVOICE                                                           AS   INTERCOMPANY, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)                                                   AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)                                                     AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                                           DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                                         INTERNATIONALVOICE, " +
                    "INTERNATIONALSMS                                                           INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                 AS ROAMINGCALL, " +
                    "ROAMINGSMS                                                                 ROAMINGSMS, " +
                    "ROAMINGINTERNET                                                            ROAMINGINTERNET, " +
                    "DAYSABROAD                                                            DAYSABROAD, " +
                    "BILLCOUNT, " +
                    "DATEPART(yy, BILLDATE) AS YEAR "
    );



    /**
     * Item-shape FROM. Rows start at BillItems, so lines with no bill item never appear. It then
     * opens the BILLCOUNT subquery, which counts lines per SITEID, L.COMPANYID and BILLDATE; the
     * lines WHERE clause appended inside decides which lines are counted. Three filtered lines of
     * one site, company and bill date each get BILLCOUNT 3. Lines is read WITH (NOLOCK), that is,
     * with read-uncommitted semantics for that table.
     */
    private final StringBuilder fromTablesBegin = new StringBuilder(
            " FROM BillItems BI " +
                    "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
                    "LEFT JOIN (SELECT " +
                    "L.ID, " +
                    "COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID,BILLDATE) AS BILLCOUNT " +
                    "FROM Lines L WITH (NOLOCK) "
    );

    /**
     * Line-shape FROM. It starts from Lines and opens the same BILLCOUNT subquery, so every
     * filtered line is counted whether or not it has bill items.
     */
    private final StringBuilder fromTablesBeginLines = new StringBuilder(
            " FROM Lines L WITH (NOLOCK) "+
                    "LEFT JOIN (SELECT " +
                    "ID, " +
                    "COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID,BILLDATE) AS BILLCOUNT " +
                    "FROM Lines L WITH (NOLOCK) "
    );


    /**
     * Layer A grouping for the line shape, by line and bill date plus every selected expression.
     * It then closes layers A, B, C and CD in that order, leaving layer D's GROUP BY to follow.
     */
    private final StringBuilder commonGroupBy1 = new StringBuilder(
            " GROUP BY " +
                    "L.ID, BILLDATE, LINETYPE, " +
                    "L.SITEID, SITENAME, BILLCOUNT, L.COMPANYID, COMPANYNAME, INTERNALVOICE, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
                    "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD" +
                    ") A" +
                    ") B" +
                    ") C " +
                    ") CD "
    );


    /**
     * Item-shape layer A grouping. It adds L.COST and L.DISCOUNTEDCOST because innerSelect selects
     * them unaggregated, then closes the same four layers.
     */
    private final StringBuilder commonGroupBy1Item = new StringBuilder(
            " GROUP BY " +
                    "L.ID, BILLDATE, LINETYPE, " +
                    "L.SITEID, SITENAME, BILLCOUNT, L.COMPANYID, COMPANYNAME, INTERNALVOICE, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
                    "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, L.COST,L.DISCOUNTEDCOST, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD" +
                    ") A" +
                    ") B" +
                    ") C " +
                    ") CD "
    );


    /**
     * Layer D grouping; ", MONTH" follows when monthly. It must list the same non-summed columns
     * as selectMidQueryBegin.
     */
    private final StringBuilder commonGroupBy2 = new StringBuilder(
            "GROUP BY " +
                    "SITEID, SITENAME, YEAR "
    );

    /**
     * Closes layer D, so the outermost select's window sums run over its per-period rows.
     */
    private final StringBuilder closeQuery = new StringBuilder(
            " ) D "
    );

    /**
     * These total orderings name the window-sum columns of the outermost select. sortTotal picks
     * the counterpart of the metric sort used, so bars come out ordered by the same metric that
     * chose the top sites.
     */
    private final StringBuilder totalBillCostColumnOrder = new StringBuilder(
            " GRANDTOTALBILLCOST DESC "
    );

    /**
     * Exists only in the item shape, matching GRANDTOTALITEMBILLCOST in selectQueryBeginItem.
     */
    private final StringBuilder totalItemBillCostColumnOrder = new StringBuilder(
            " GRANDTOTALITEMBILLCOST DESC "
    );

    private final StringBuilder totalBillCountColumnOrder = new StringBuilder(
            " GRANDTOTALBILLCOUNT DESC "
    );

    private final StringBuilder totalInterCompanyColumnOrder = new StringBuilder(
            " GRANDTOTALINTERCOMPANY DESC "
    );

    private final StringBuilder totalDomesticCallColumnOrder = new StringBuilder(
            " GRANDTOTALDOMESTICCALL DESC "
    );

    private final StringBuilder totalDomesticSmsColumnOrder = new StringBuilder(
            " GRANDTOTALDOMESTICSMS DESC "
    );

    private final StringBuilder totalDomesticInternetColumnOrder = new StringBuilder(
            " GRANDTOTALDOMESTICINTERNET DESC "
    );

    private final StringBuilder totalAbroadCallColumnOrder = new StringBuilder(
            " GRANDTOTALABROADCALL DESC "
    );

    private final StringBuilder totalAbroadSmsColumnOrder = new StringBuilder(
            " GRANDTOTALABROADSMS DESC "
    );

    private final StringBuilder totalRoamingCallColumnOrder = new StringBuilder(
            " GRANDTOTALROAMINGCALL DESC "
    );

    private final StringBuilder totalRoamingSmsColumnOrder = new StringBuilder(
            " GRANDTOTALROAMINGSMS DESC "
    );

    private final StringBuilder totalRoamingInternetColumnOrder = new StringBuilder(
            " GRANDTOTALROAMINGINTERNET DESC "
    );

    /**
     * Returns one entry per site, including the 'Other' bucket, per year or per month, in the
     * order set by sortTotal.
     */
    public List<BarChartReportEntity> getSiteBar(BillListReportRequest request) {

        // Stays 0 for date types that are not relative; the monthly decision then rests only on
        // dateType and monthDiff.
        Long minDiff = 0L;
        final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        final int monthDiff = this.dateTimeUtility.getMonthDiff(request);
        // For relative date types, minDiff is minDfiff of start and end plus one. queryBuilder and
        // the MONTH read compare it with 527041 and work per month at or below that value.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = this.dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // Precision defaults to 0 when the request gives none. It is used for durations and filter
        // values, while the cost columns pass getDigitsAfterFloatPoint() to the formatter
        // directly.
        final Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;

        // Built once per call. queryBuilder and the MONTH read below evaluate the same monthly
        // condition; if they differed, MONTH would be read from a query that did not select it.
        final StringBuilder query = queryBuilder(request, minDiff, isRelativeType, monthDiff);

        // This copy is needed because minDiff is reassigned above, and the row-mapper lambda may
        // capture only effectively final locals.
        Long finalMinDiff = minDiff;

        // The row mapper runs once per result row. A SQLException from a missing column reaches
        // the caller translated into Spring's DataAccessException.
        return this.jdbcTemplate.query(query.toString(), new MapSqlParameterSource(), (resultSet, rowNum) -> {
            // Capped at 5 because the entity exposes only optional1 to optional5. Definitions
            // beyond five still appear in the SQL but are never read.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            BarChartReportEntity tmp = new BarChartReportEntity();
            // Fills only tmp's optionalValueCollector; tmp is dropped once those values are copied
            // into the entity built below.
            resolveOptionalColumnValues(request, tmp, resultSet);

            // LinkedHashMap keeps the filter aliases in the order getAliases returns them.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    // Aliases containing "itemBillCount" are read as integers and all others as
                    // doubles formatted to digit places; NULL becomes 0 or 0.0. The grand_total_
                    // key matches the window column that queryBuilder named the same way.
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", digit);
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", digit);
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }
            // Null or zero usage values become null so the chart omits them, and a NULL bill count
            // becomes "-1". Item columns are read only in the item shape, since the line shape
            // does not select them. Calls go through setDurationOfBillReports with durationType,
            // internet through readableInternetSize with dataUnit, and MONTH is read only in
            // monthly mode.
            return BarChartReportEntity.builder()
                    .siteId(resultSet.getInt("SITEID"))
                    .siteName(resultSet.getString("SITENAME"))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .billCost(resultSet.getObject("BILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
                    .itemCost(!request.getHasTypeFilter() ? null : resultSet.getObject("ITEMBILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())))
                    .itemDiscountedCost(!request.getHasTypeFilter() ? null : resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : resultSet.getObject("ITEMDISCOUNTEDCOST").equals(0.00) ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : resultSet.getObject("DISCOUNTEDCOST").equals(0.00) ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .domesticCall(resultSet.getObject("DOMESTICCALL") == null ? null : resultSet.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .domesticSms(resultSet.getObject("DOMESTICSMS") == null ? null : resultSet.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("DOMESTICSMS")))
                    .domesticInternet(resultSet.getObject("DOMESTICINTERNET") == null ? null : resultSet.getDouble("DOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .roamingCall(resultSet.getObject("ROAMINGCALL") == null ? null : resultSet.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .roamingSms(resultSet.getObject("ROAMINGSMS") == null ? null : resultSet.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                    .roamingInternet(resultSet.getObject("ROAMINGINTERNET") == null ? null : resultSet.getDouble("ROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .abroadCall(resultSet.getObject("ABROADCALL") == null ? null : resultSet.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit))
                    .abroadSms(resultSet.getObject("ABROADSMS") == null ? null : resultSet.getInt("ABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("ABROADSMS")))
                    .interCompany(resultSet.getObject("INTERCOMPANY") == null ? null : resultSet.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .year(resultSet.getInt("YEAR"))
                    .month(request.getDateType() > 7 && (!isRelativeType || finalMinDiff > 527041L) && monthDiff != 12 ? null : resultSet.getShort("MONTH"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValues)
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * Joins the batch in SQL clause order: the statement that fills #billReportGraph, then the
     * main select. Moving or adding a fragment must keep select lists, group-by lists and
     * parentheses in step across both parts.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, Long minDiff, boolean isRelativeType, int monthDiff) {

        // A new filter for each call. Its two WHERE clauses are appended in both parts, so the
        // top-5 ranking and the bars see the same rows.
        final BillReportsFilter filter = new BillReportsFilter();

        final StringBuilder query = new StringBuilder();

        // The sort key has whitespace and every "-" removed, so "-billCount" and "billCount" both
        // give BILLCOUNT DESC; every ordering built here is descending.
        String tempSort = request.getSort().strip().replace("-", "");
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        // ITEMBILLCOST exists only in the item shape. "organization" matches no case, so sort
        // falls back to bill cost unless a filter alias has that exact name.
        if(isItemOrder && !request.getHasTypeFilter()){
            tempSort = "organization";
        }
        // Monthly when dateType is 7 or less, when a relative range has minDiff of at most 527041,
        // or when monthDiff is 12. For example, a non-relative dateType 9 with monthDiff 6 gives
        // yearly rows, and monthDiff 12 gives monthly rows.
        final boolean monthly = request.getDateType() <= 7 || isRelativeType && minDiff <= 527041L || monthDiff == 12;

        // Each custom definition adds four fragments, each starting with ", ". For placeholder
        // optional1 and formula F they are ", F optional1", ", optional1", ", SUM(optional1)
        // optional1" and ", SUM(optional1) OVER (PARTITION BY SITEID) GRANDTOTALoptional1".
        // Formulas go into the SELECT * layers, SUMs into the grouped layers and grand totals into
        // the outermost select.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customTop5TotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customTop5TotalColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames
                        .append(", ")
                        .append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append(") OVER (PARTITION BY SITEID) ")
                        .append("GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Each bill item type filter entry adds five fragments, built from the same index of
        // getInnerSelect, getAliases and getAggregations. The size of getInnerSelect drives the
        // loop, so the other two lists need at least as many entries.
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSum = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                // Produces ", AGG OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) alias" for layer
                // B of the main part, matching that layer's own window partition.
                billItemTypeFilterSumPartitionByOrgDate.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx));
                // The aggregation text is placed directly before the alias with no space added
                // here. This fragment is used in the top-5 select and in layer D.
                billItemTypeFilterSum.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(billItemTypeFilter.getAliases().get(idx));
                // The grand total column is named with the grand_total_ prefix; getSiteBar reads
                // it under that name and sortTotal orders by it.
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY SITEID) ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }
        // Start of the top-5 statement. Every ternary on getHasTypeFilter picks the item or line
        // fragment, and all of them must agree.
        query.append(request.getHasTypeFilter() ? startTop5Selector: startTop5SelectorLines);
        query.append(billItemTypeFilterSum);
        query.append(request.isHasCustomColumnDefinitions() ? customTop5TotalColumnNames : "");
        query.append(startOptionalColumnSelector);
        query.append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "");
        query.append(request.getHasTypeFilter() ? startTop5InnerSelector: startTop5InnerSelectorLines);
        query.append(billItemTypeFilterInnerColumns);
        query.append(request.getHasTypeFilter() ? fromTablesBegin: fromTablesBeginLines);
        // Lands inside the BILLCOUNT subquery, right after its FROM Lines, so it limits which
        // lines are counted.
        query.append(filter.getLinesWhereClause(request));
        query.append(request.getHasTypeFilter() ? joinRemainingTables: joinRemainingTablesLines);
        // Applies to the joined rows before layer A groups them.
        query.append(filter.getWhereClause(request));


        // The fragment named Lines is the item-shape one; see the field comments for why each
        // shape needs its own grouping.
        query.append(request.getHasTypeFilter() ? groupByTop5ALines: groupByTop5A);
        // Sits between the closed layer B and the top-5 GROUP BY, so whatever it returns acts on
        // per-line rows before ranking. The same call appears before layer D's grouping in the
        // main part.
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false));
        query.append(groupByTop5B);
        query.append(orderBy);
        // Appends the ranking column that decides which rows the TOP 5 keeps.
        sort(request, query, tempSort);
        // The select-into is complete here; everything after is the main SELECT that reads
        // #billReportGraph.
        query.append(closeTop5Queries);
        query.append(request.getHasTypeFilter() ? selectQueryBeginItem : selectQueryBegin);
        query.append(billItemTypeFilterGrandTotal);
        query.append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "");
        query.append(request.getHasTypeFilter() ? selectMidQueryBeginItem : selectMidQueryBegin);
        // MONTH has to be added here and at the three later monthly appends together, so layers D,
        // C and B and D's GROUP BY all carry it or all drop it.
        query.append(monthly ? month : "");
        query.append(billItemTypeFilterSum);
        query.append(request.isHasCustomColumnDefinitions() ? customTop5TotalColumnNames : "");
        // Second use of the formula layer. It sits between layer D and layer C, so custom formulas
        // are computed on per-period rows after the 'Other' mapping.
        query.append(startOptionalColumnSelector);
        query.append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndNames : "");
        query.append(request.getHasTypeFilter() ? selectQueryWithOtherItem : selectQueryWithOther);
        query.append(monthly ? month : "");
        query.append(billItemTypeFilterColumns);
        query.append(request.getHasTypeFilter() ? selectQueryOrgPartitionedItem : selectQueryOrgPartitioned);
        query.append(monthly ? month : "");
        query.append(billItemTypeFilterSumPartitionByOrgDate);
        query.append(request.getHasTypeFilter() ? innerSelect : innerSelectLines);
        query.append(billItemTypeFilterInnerColumns);
        // MONTH is always computed in layer A, whatever the monthly flag.
        query.append(monthDatePart);
        // Same FROM, filters and joins as the top-5 part, so both parts read the same lines.
        query.append(request.getHasTypeFilter() ? fromTablesBegin : fromTablesBeginLines);
        query.append(filter.getLinesWhereClause(request));
        query.append(request.getHasTypeFilter() ? joinRemainingTables : joinRemainingTablesLines);
        query.append(filter.getWhereClause(request));

        // Groups layer A and closes layers A, B, C and CD.
        query.append(request.getHasTypeFilter() ? commonGroupBy1Item: commonGroupBy1);
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false));

        query.append(commonGroupBy2);
        query.append(monthly ? month : "");
        query.append(closeQuery);

        // The final ordering uses the grand-total counterpart of the ranking metric.
        query.append(orderBy);
        sortTotal(request, query, tempSort);
        // Logs the full SQL text at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * For each row, reads the first five or fewer custom columns by placeholder name and formats
     * each by its base data type; NULL or zero becomes null.
     */
    private void resolveOptionalColumnValues(BillListReportRequest request, BarChartReportEntity report, ResultSet resultSet) throws SQLException {
        if (!request.isHasCustomColumnDefinitions()) return;
        final Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        Object[] optionalValues = new Object[numOptionalColumns];

        for (int j = 0; j < numOptionalColumns; j++) {
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
            // A null type is replaced by "" on the request's own definition, because a switch on a
            // null String throws NullPointerException. "" falls to the default branch, and the
            // change stays for later rows.
            if (Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }
            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                case "double":
                    // Doubles are formatted with the request's own precision rather than the
                    // defaulted digit.
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null : resultSet.getDouble(columnPlaceholderName) == 0 ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    break;
                case "duration":
                    // Durations use setDurationOfReports with digit, not the
                    // setDurationOfBillReports used for the fixed call columns.
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null : resultSet.getDouble(columnPlaceholderName) == 0 ? null : DateTimeUtility.setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)), request.getDurationType(), digit);
                    break;
                case "byte":
                    // Byte counts become a readable size in the request's dataUnit.
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null : resultSet.getDouble(columnPlaceholderName) == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    break;
                default:
                    // Any other type, including "", is read with getInt and returned as a String.
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null : resultSet.getInt(columnPlaceholderName) == 0 ? null : String.valueOf(resultSet.getInt(columnPlaceholderName));
                    break;
            }
        }

        // The array length equals the capped count, so getSiteBar's index checks against the same
        // cap stay inside it.
        report.setOptionalValueCollector(optionalValues);
    }

    /**
     * Appends the ORDER BY column that picks the top sites. Each case names a column of the top-5
     * SELECT list, and every fallback ends in BILLCOST DESC, so ORDER BY is never left without a
     * column.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch (tempSort) {
            case "billCount":
                result.append(billCountColumnOrder);
                break;
            case "domesticCall":
                result.append(domesticCallColumnOrder);
                break;
            case "domesticSms":
                result.append(domesticSmsColumnOrder);
                break;
            case "domesticInternet":
                result.append(domesticInternetColumnOrder);
                break;
            case "interCompany":
                result.append(interCompanyColumnOrder);
                break;
            case "roamingCall":
                result.append(roamingCallColumnOrder);
                break;
            case "roamingSms":
                result.append(roamingSmsColumnOrder);
                break;
            case "roamingInternet":
                result.append(roamingInternetColumnOrder);
                break;
            case "abroadCall":
                result.append(abroadCallColumnOrder);
                break;
            case "abroadSms":
                result.append(abroadSmsColumnOrder);
                break;
            case "itemCost":
                result.append(itemBillCostColumnOrder);
                break;
            // Order of fallbacks: a custom placeholder, but only if some definition uses it
            // (otherwise the column would not exist), then a filter alias, then bill cost.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // For example, sort "optional2" with definitions using optional1 and optional2
                    // gives "optional2 DESC", while "optional3" there falls through to the alias
                    // check.
                    if ("optional1".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result
                                .append("optional1")
                                .append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append("optional2")
                                .append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append("optional3")
                                .append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append("optional4")
                                .append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append("optional5")
                                .append(" DESC ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        // The alias is appended without a trailing space; the next fragment, " )
                        // B) C ", starts with one.
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result
                                        .append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result
                                .append(!isSet ? billCostColumnOrder : "");
                    } else {
                        result.append(billCostColumnOrder);
                    }
                } else {
                    // Without custom columns, the same alias-then-bill-cost fallback applies, so
                    // optionalN keys end up as BILLCOST DESC.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result
                                        .append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(!isSet ? billCostColumnOrder : "");
                    } else {
                        result.append(billCostColumnOrder);
                    }
                }
                break;
        }
    }

    /**
     * Counterpart of sort for the final ORDER BY. It names the GRANDTOTAL column of the same
     * metric, so the 'Other' bucket is ranked by its own total like any site.
     */
    private void sortTotal(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch (tempSort) {
            case "billCount":
                result.append(totalBillCountColumnOrder);
                break;
            case "domesticCall":
                result.append(totalDomesticCallColumnOrder);
                break;
            case "domesticSms":
                result.append(totalDomesticSmsColumnOrder);
                break;
            case "domesticInternet":
                result.append(totalDomesticInternetColumnOrder);
                break;
            case "interCompany":
                result.append(totalInterCompanyColumnOrder);
                break;
            case "roamingCall":
                result.append(totalRoamingCallColumnOrder);
                break;
            case "roamingSms":
                result.append(totalRoamingSmsColumnOrder);
                break;
            case "roamingInternet":
                result.append(totalRoamingInternetColumnOrder);
                break;
            case "abroadCall":
                result.append(totalAbroadCallColumnOrder);
                break;
            case "abroadSms":
                result.append(totalAbroadSmsColumnOrder);
                break;
            case "itemCost":
                result.append(totalItemBillCostColumnOrder);
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // GRANDTOTALoptional1 matches the name customGrandTotalColumnNames gave the
                    // window sum.
                    if ("optional1".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result
                                .append("GRANDTOTAL")
                                .append("optional1")
                                .append(" DESC ");
                    } else if ("optional2".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append("GRANDTOTAL")
                                .append("optional2")
                                .append(" DESC ");
                    } else if ("optional3".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append("GRANDTOTAL")
                                .append("optional3")
                                .append(" DESC ");
                    } else if ("optional4".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append("GRANDTOTAL")
                                .append("optional4")
                                .append(" DESC ");
                    } else if ("optional5".equals(tempSort) && request
                            .getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append("GRANDTOTAL")
                                .append("optional5")
                                .append(" DESC ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        // "grand_total_" plus the alias matches the column built in
                        // billItemTypeFilterGrandTotal; an alias that does not match falls back to
                        // GRANDTOTALBILLCOST.
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result
                                        .append("grand_total_")
                                        .append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result
                                .append(!isSet ? totalBillCostColumnOrder : "");
                    } else
                        result.append(totalBillCostColumnOrder);
                } else {
                    // Without custom columns, only filter aliases or the bill-cost grand total are
                    // possible.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result
                                        .append("grand_total_")
                                        .append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(!isSet ? totalBillCostColumnOrder : "");
                    } else {
                        result.append(totalBillCostColumnOrder);
                    }
                }
                break;
        }
    }
    /**
     * Reads a filter column for the dynamic maps. NULL with "d" gives 0.0, NULL with any other
     * type gives 0, a "d" value is formatted to decimalPlaces and parsed back into a Double, and
     * any other value is read with getInt.
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, int decimalPlaces) throws SQLException {
        Object value = resultSet.getObject(columnName);
        // NULL becomes zero rather than null, so the dynamic maps always hold a number, unlike the
        // fixed columns.
        if (value == null) {
            if (dataType.equals("d")) {
                return 0.0;
            } else {
                return 0;
            }
        }
        // Only "d" goes through Formatter.formatFloatingPoint; getSiteBar passes "" for
        // itemBillCount aliases, so those skip it.
        if (dataType.equals("d")) {
            return Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces));
        }
        return resultSet.getInt(columnName);
    }
}
