/*
 * Builds and runs one SQL Server batch that ranks phone numbers by a chosen bill metric and
 * returns per-user bar chart rows. queryBuilder joins the fixed SQL fragments held in the fields
 * into two statements. The first stores the five top-ranked GSMNO values in the session temp table
 * #billReportGraph. The second sums every line per user and year, and per month when the report is
 * monthly, folding every number outside that table into one 'Other' group with USERID -1. Custom
 * columns and bill item type filter columns are spliced into matching spots of both statements,
 * and sort and sortTotal append each statement's ORDER BY key. getPersonBar runs the batch and
 * maps each row with the help of resolveOptionalColumnValues and getFormattedValue.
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

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import static com.evberex.communicationsuite.utilities.DateTimeUtility.setDurationOfBillReports;
import static com.evberex.communicationsuite.utilities.DateTimeUtility.setDurationOfReports;
import static com.evberex.communicationsuite.utilities.ReportUtility.readableInternetSize;
import static com.evberex.communicationsuite.utilities.ReportUtility.readableInternetSizeForMbDefault;
import static com.evberex.communicationsuite.utilities.reports.BillReportsUtility.unitMinMaxValueFilterWhereClause;
import static com.evberex.communicationsuite.utilities.reports.BillReportsUtility.unitMinMaxValueFilterWhereClauseBar;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * Spring repository whose Lombok all-args constructor takes only the two non-final fields, because
 * final fields that already have initializers are left out. Every StringBuilder below is only read
 * through append and never modified in this class, so one instance can serve every request.
 */
@Repository
@AllArgsConstructor
public class BillDetailPersonBarReportRepository implements LoggerSupport {

    /**
     * Supplies getMonthDiff and minDfiff, whose results decide whether the report is broken down
     * by month.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Runs the assembled batch. No named parameters are ever bound.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Head of the top-5 statement used when the bill item type filter is on. It drops any earlier
     * #billReportGraph in the session, since SELECT INTO fails if the table already exists, for
     * example on a reused connection. It then opens the nested selects whose DISTINCT TOP 5 list
     * sums each metric, item costs included. Only GSMNO survives into the temp table; the sums
     * exist so ORDER BY can rank by them. The text ends right after BILLCOUNT, so queryBuilder can
     * append extra ", SUM(...) alias" columns.
     */
    private final StringBuilder startTop5Selector = new StringBuilder("""
                IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL \s
                    BEGIN\s
                DROP TABLE #billReportGraph\s
                    END\s

                select * into #billReportGraph from (SELECT GSMNO \s
                      FROM (SELECT DISTINCT TOP 5
                    FIRSTNAME,
                    USERID,
                    GSMNO,
                    SUM(BILLCOST)           BILLCOST,
                    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,
                    SUM(ITEMBILLCOST)           ITEMBILLCOST,
                    SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST,
                    SUM(CALCULATEDDIFF) CALCULATEDDIFF,
                    SUM(VOICELIMIT) VOICELIMIT,
                    SUM(DATALIMIT) DATALIMIT,""" +
            " SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
            " SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
            " SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
            " SUM(DAYSABROAD)                                                       DAYSABROAD, " +
            " SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
            " SUM(ABROADCALL)                                                ABROADCALL, " +
            " SUM(ABROADSMS)                                                  ABROADSMS, " +
            " SUM(ROAMINGCALL)                                                       ROAMINGCALL, " +
            " SUM(ROAMINGSMS)                                                        ROAMINGSMS, " +
            " SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET,    " +
            """
                            BILLCOUNT    \s""");

    /**
     * Line-only counterpart of startTop5Selector, used when the type filter is off. It has no
     * ITEMBILLCOST or ITEMDISCOUNTEDCOST. Without the key redirect in queryBuilder, an item sort
     * here would name a column this select lacks.
     */
    private final StringBuilder startTop5SelectorLines = new StringBuilder("""
                IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL \s
                    BEGIN\s
                DROP TABLE #billReportGraph\s
                    END\s

                select * into #billReportGraph from (SELECT GSMNO \s
                      FROM (SELECT DISTINCT TOP 5
                    FIRSTNAME,
                    USERID,
                    GSMNO,
                    SUM(BILLCOST)           BILLCOST,
                    SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,
                    SUM(CALCULATEDDIFF) CALCULATEDDIFF,
                    SUM(VOICELIMIT) VOICELIMIT,
                    SUM(DATALIMIT) DATALIMIT,""" +
            " SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
            " SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
            " SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
            " SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
            " SUM(ABROADCALL)                                                ABROADCALL, " +
            " SUM(ABROADSMS)                                                  ABROADSMS, " +
            " SUM(ROAMINGCALL)                                                       ROAMINGCALL, " +
        " SUM(DAYSABROAD)                                                       DAYSABROAD, " +
        " SUM(ROAMINGSMS)                                                        ROAMINGSMS, " +
        " SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET,    " +
        """
                            BILLCOUNT    \s""");

    /**
     * Opens the derived table between the TOP 5 or per-period level and the raw line select.
     * Custom column formulas are appended right after the star, so they are computed from the
     * columns of the select below.
     */
    private final StringBuilder startOptionalColumnSelector = new StringBuilder(" FROM (SELECT * ");

    /**
     * Innermost top-5 select in type filter mode. Line cost is read straight from the line row,
     * while bill item costs are summed. CALCULATEDDIFF is cost minus discounted cost, and stays
     * NULL when there is no discounted cost. Lines with USERID 0 or NULL get a fixed label instead
     * of a name, so they still group together. The call and SMS totals wrap each part in ISNULL so
     * one missing part does not make the sum NULL; for example, 5, NULL and 2 give 7.
     */
    private final StringBuilder startTop5InnerSelector = new StringBuilder("""
                 FROM (SELECT  L.USERID,
                               GSMNO,
                               CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME,
                               L.COST           BILLCOST,
                               L.DISCOUNTEDCOST DISCOUNTEDCOST,
                               SUM(BI.COST)           ITEMBILLCOST,
                               SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST,
                               IIF(L.DISCOUNTEDCOST IS NULL, NULL, L.COST - L.DISCOUNTEDCOST) AS CALCULATEDDIFF,""" +
            " INTERNALVOICE                                                           AS  INTERCOMPANY, " +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)                                                  " +
            " AS DOMESTICCALL, " +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)                                                    " +
            " AS DOMESTICSMS," +
            " DOMESTICINTERNET                                                           DOMESTICINTERNET," +
            " INTERNATIONALVOICE                                                         ABROADCALL," +
            " INTERNATIONALSMS                                                           ABROADSMS," +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                " +
            " AS ROAMINGCALL," +
            " ROAMINGSMS                                                                 ROAMINGSMS," +
            " DAYSABROAD," +
            "DATALIMIT," +
            "VOICELIMIT," +
            " ROAMINGINTERNET                                                            ROAMINGINTERNET," +
            """
                            DATEPART(yy, BILLDATE) AS YEAR, DATEPART(mm, BILLDATE) AS MONTH, BILLCOUNT 
                        
                    \s""");

    /**
     * Line-only innermost top-5 select. COST and DISCOUNTEDCOST are summed across the grouped
     * Lines rows, CALCULATEDDIFF is derived from those sums, and no item cost columns are
     * produced.
     */
    private final StringBuilder startTop5InnerSelectorLines = new StringBuilder("""
                 FROM (SELECT  L.USERID,
                               GSMNO,
                               CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME,
                               SUM(COST)           BILLCOST,
                               SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,
                               IIF(SUM(DISCOUNTEDCOST) IS NULL, NULL, SUM(COST) - SUM(DISCOUNTEDCOST)) AS CALCULATEDDIFF,""" +
            " INTERNALVOICE                                                           AS   INTERCOMPANY, " +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)                                                  " +
            " AS DOMESTICCALL, " +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)                                                    " +
            " AS DOMESTICSMS," +
            " DOMESTICINTERNET                                                           DOMESTICINTERNET," +
            " INTERNATIONALVOICE                                                         ABROADCALL," +
            " INTERNATIONALSMS                                                           ABROADSMS," +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                " +
            " AS ROAMINGCALL," +
            " DAYSABROAD," +
            " ROAMINGSMS                                                                 ROAMINGSMS," +
            " ROAMINGINTERNET    ROAMINGINTERNET," +
            "DATALIMIT," +
            "VOICELIMIT,  " +
            """
                            DATEPART(yy, BILLDATE) AS YEAR, DATEPART(mm, BILLDATE) AS MONTH, BILLCOUNT 
                        
                    \s""");

    /**
     * Closes the BILLCOUNT subquery, which is joined on the line ID, and adds the user table. It
     * also adds BillItemTypes, which exists only in this item-based form because the BI alias
     * exists only when rows start from BillItems.
     */
    private final StringBuilder joinRemainingTables = new StringBuilder(
            " ) T1   ON L.ID = T1.ID\n" +
                    " LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID " +
                    " LEFT JOIN Users U on U.USERID = L.USERID ");

    /**
     * Line-only join tail, without BillItemTypes because this mode defines no BI alias.
     */
    private final StringBuilder joinRemainingTablesLines = new StringBuilder(
            " ) T1   ON L.ID = T1.ID\n" +
                    " LEFT JOIN Users U on U.USERID = L.USERID ");

    /**
     * GROUP BY appended for the line-only top-5 inner select when the type filter is off. It
     * repeats the ISNULL expressions exactly as they are selected, because SQL Server needs every
     * non-aggregated select expression in GROUP BY. It also closes derived tables A and B.
     */
    private final StringBuilder groupByTop5A = new StringBuilder(
            "  GROUP BY L.USERID, FIRSTNAME, BILLCOUNT, GSMNO, INTERNALVOICE,DAYSABROAD,BILLDATE,L.DATALIMIT,L.VOICELIMIT," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)," +
                    " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)," +
                    " DOMESTICINTERNET," +
                    " INTERNATIONALVOICE," +
                    " INTERNATIONALSMS," +
                    " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)," +
                    " ROAMINGSMS," +
                    " ROAMINGINTERNET) A ) B ");

    /**
     * GROUP BY appended when the type filter is on. It adds L.COST and L.DISCOUNTEDCOST because
     * the item inner select reads them unaggregated, while bill item costs are summed over the
     * group.
     */
    private final StringBuilder groupByTop5ALines = new StringBuilder(
            "  GROUP BY  L.USERID, FIRSTNAME, BILLCOUNT, GSMNO, INTERNALVOICE, L.COST,L.DISCOUNTEDCOST,DAYSABROAD,BILLDATE,DATALIMIT,VOICELIMIT," +
                    " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)," +
                    " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)," +
                    " DOMESTICINTERNET," +
                    " INTERNATIONALVOICE," +
                    " INTERNATIONALSMS," +
                    " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)," +
                    " ROAMINGSMS," +
                    " ROAMINGINTERNET) A ) B ");

    /**
     * Outer grouping of the TOP 5 select. It collapses the per-bill-date rows into one row per
     * USERID, FIRSTNAME, GSMNO and BILLCOUNT combination before DISTINCT TOP 5 picks the largest.
     */
    private final StringBuilder groupByTop5B = new StringBuilder("  GROUP BY USERID, FIRSTNAME, GSMNO, BILLCOUNT ");

    /**
     * Shared by both statements. sort or sortTotal must append a key right after it, or the batch
     * would end in a bare ORDER BY.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Top-5 sort keys, one per sortable metric. All are descending, so the five largest values
     * become the named bars. BILLCOST is also the fallback key in sort.
     */
    private final StringBuilder billCostColumnOrder = new StringBuilder(" BILLCOST DESC ");
    private final StringBuilder billCountColumnOrder = new StringBuilder(" BILLCOUNT DESC ");
    private final StringBuilder itemBillCostColumnOrder = new StringBuilder(" ITEMBILLCOST DESC ");
    private final StringBuilder interCompanyColumnOrder = new StringBuilder(" INTERCOMPANY DESC ");
    private final StringBuilder domesticCallColumnOrder = new StringBuilder(" DOMESTICCALL DESC ");
    private final StringBuilder domesticSmsColumnOrder = new StringBuilder(" DOMESTICSMS DESC ");
    private final StringBuilder domesticInternetColumnOrder = new StringBuilder(" DOMESTICINTERNET DESC ");
    private final StringBuilder abroadCallColumnOrder = new StringBuilder(" ABROADCALL DESC ");
    private final StringBuilder abroadSmsColumnOrder = new StringBuilder(" ABROADSMS DESC ");
    private final StringBuilder roamingCallColumnOrder = new StringBuilder(" ROAMINGCALL DESC ");
    private final StringBuilder roamingSmsColumnOrder = new StringBuilder(" ROAMINGSMS DESC ");
    private final StringBuilder roamingInternetColumnOrder = new StringBuilder(" ROAMINGINTERNET DESC ");
    private final StringBuilder itemDiscountedCostColumnOrder = new StringBuilder(" ITEMDISCOUNTEDCOST DESC ");
    private final StringBuilder discountedCostColumnOrder = new StringBuilder(" DISCOUNTEDCOST DESC ");
    private final StringBuilder calculatedDiffColumnOrder = new StringBuilder(" CALCULATEDDIFF DESC ");
    private final StringBuilder dataLimitColumnOrder = new StringBuilder(" DATALIMIT DESC ");
    private final StringBuilder voiceLimitColumnOrder = new StringBuilder(" VOICELIMIT DESC ");
    private final StringBuilder daysAbroadColumnOrder = new StringBuilder(" DAYSABROAD DESC ");

    /**
     * Closes the GSMNO-only select (B) and the derived table (C) read by SELECT INTO, ending the
     * first statement. The final statement is appended directly after it in the same batch.
     */
    private final StringBuilder closeTop5Queries = new StringBuilder(" ) B) C ");

    /**
     * Outer select of the final statement in line-only mode. It keeps every per-period row and
     * adds window sums per USERID across all of that user's periods. For example, a user with two
     * yearly rows of BILLCOST 30 and 50 gets GRANDTOTALBILLCOST 80 on both rows, so ordering by it
     * ranks users by their whole range. The 'Other' group (USERID -1) gets its own totals the same
     * way.
     */
    private final StringBuilder selectQueryBegin = new StringBuilder(
            " SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY USERID)        GRANDTOTALBILLCOUNT, " +
            " SUM(BILLCOST)   OVER (PARTITION BY USERID)       GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY USERID) GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER (PARTITION BY USERID) GRANDTOTALCALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY USERID) GRANDTOTALDATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY USERID) GRANDTOTALVOICELIMIT, " +
            " SUM(INTERCOMPANY) OVER (PARTITION BY USERID)      GRANDTOTALINTERCOMPANY, " +
            " SUM(DOMESTICCALL) OVER (PARTITION BY USERID)       GRANDTOTALDOMESTICCALL, " +
            " SUM(DOMESTICSMS) OVER (PARTITION BY USERID)        GRANDTOTALDOMESTICSMS, " +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY USERID)   GRANDTOTALDOMESTICINTERNET, " +
            " SUM(ABROADCALL) OVER (PARTITION BY USERID) GRANDTOTALABROADCALL, " +
            " SUM(ABROADSMS) OVER (PARTITION BY USERID)   GRANDTOTALABROADSMS, " +
            " SUM(ROAMINGCALL) OVER (PARTITION BY USERID)        GRANDTOTALROAMINGCALL, " +
            " SUM(DAYSABROAD) OVER (PARTITION BY USERID)        GRANDTOTALDAYSABROAD, " +
            " SUM(ROAMINGSMS) OVER (PARTITION BY USERID)         GRANDTOTALROAMINGSMS, " +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY USERID)    GRANDTOTALROAMINGINTERNET ");

    /**
     * Per-period aggregation level of the final statement. It sums every metric per USERID,
     * FIRSTNAME and YEAR, plus MONTH when queryBuilder adds it. All numbers outside the top five
     * arrive here with USERID -1 and the name 'Other', so they merge into one row per period.
     */
    private final StringBuilder selectMidQueryBegin = new StringBuilder(
            " FROM(SELECT  USERID, FIRSTNAME, " +
            "SUM(BILLCOUNT)         BILLCOUNT," +
            " SUM(BILLCOST)          BILLCOST," +
            " SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) AS CALCULATEDDIFF," +
            " SUM(DATALIMIT) AS DATALIMIT," +
            " SUM(VOICELIMIT) AS VOICELIMIT," +
            " SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
            " SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
            " SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
            " SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
            " SUM(ABROADCALL)                                                ABROADCALL, " +
            " SUM(ABROADSMS)                                                  ABROADSMS, " +
            " SUM(ROAMINGCALL)                                                       ROAMINGCALL,  " +
            " SUM(DAYSABROAD)  DAYSABROAD, " +
            "SUM(ROAMINGSMS)                                                        ROAMINGSMS," +
            " SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET,  " +
            "YEAR ");

    /**
     * Item-mode version of selectQueryBegin. It also carries window totals for ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST, which sortTotal can order by.
     */
    private final StringBuilder selectQueryBeginItem = new StringBuilder(
            " SELECT *, SUM(BILLCOUNT) OVER (PARTITION BY USERID)        GRANDTOTALBILLCOUNT, " +
            " SUM(BILLCOST)   OVER (PARTITION BY USERID)       GRANDTOTALBILLCOST, " +
            " SUM(ITEMBILLCOST)   OVER (PARTITION BY USERID)       GRANDTOTALITEMBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY USERID) GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY USERID) GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER (PARTITION BY USERID) GRANDTOTALCALCULATEDDIFF, " +
            "SUM(DATALIMIT) OVER (PARTITION BY USERID) GRANDTOTALDATALIMIT, " +
            "SUM(VOICELIMIT) OVER (PARTITION BY USERID) GRANDTOTALVOICELIMIT, " +
            " SUM(INTERCOMPANY) OVER (PARTITION BY USERID)      GRANDTOTALINTERCOMPANY, " +
            " SUM(DOMESTICCALL) OVER (PARTITION BY USERID)       GRANDTOTALDOMESTICCALL, " +
            " SUM(DOMESTICSMS) OVER (PARTITION BY USERID)        GRANDTOTALDOMESTICSMS, " +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY USERID)   GRANDTOTALDOMESTICINTERNET, " +
            " SUM(ABROADCALL) OVER (PARTITION BY USERID) GRANDTOTALABROADCALL, " +
            " SUM(ABROADSMS) OVER (PARTITION BY USERID)   GRANDTOTALABROADSMS, " +
            " SUM(ROAMINGCALL) OVER (PARTITION BY USERID)        GRANDTOTALROAMINGCALL, " +
            " SUM(DAYSABROAD) OVER (PARTITION BY USERID)        GRANDTOTALDAYSABROAD, " +
            " SUM(ROAMINGSMS) OVER (PARTITION BY USERID)         GRANDTOTALROAMINGSMS, " +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY USERID)    GRANDTOTALROAMINGINTERNET ");


    /**
     * Item-mode version of selectMidQueryBegin that also sums the two item cost columns per user
     * and period.
     */
    private final StringBuilder selectMidQueryBeginItem = new StringBuilder(
            " FROM(SELECT  USERID, FIRSTNAME, " +
            "SUM(BILLCOUNT)         BILLCOUNT," +
            " SUM(BILLCOST)          BILLCOST," +
            " SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
            " SUM(ITEMBILLCOST)          ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) AS CALCULATEDDIFF," +
            " SUM(DATALIMIT) AS DATALIMIT," +
            " SUM(VOICELIMIT) AS VOICELIMIT," +
            " SUM(INTERCOMPANY)                                                     INTERCOMPANY, " +
            " SUM(DOMESTICCALL)                                                      DOMESTICCALL, " +
            " SUM(DOMESTICSMS)                                                       DOMESTICSMS, " +
            " SUM(DOMESTICINTERNET)                                                  DOMESTICINTERNET, " +
            " SUM(ABROADCALL)                                                ABROADCALL, " +
            " SUM(ABROADSMS)                                                  ABROADSMS, " +
            " SUM(ROAMINGCALL)                                                       ROAMINGCALL,  " +
            " SUM(DAYSABROAD)  DAYSABROAD,SUM(ROAMINGSMS)                                                        ROAMINGSMS," +
            " SUM(ROAMINGINTERNET)                                                   ROAMINGINTERNET,  " +
            "YEAR ");

    /**
     * Appended to the select lists and to commonGroupBy2 only in monthly mode, so MONTH reaches
     * the result set only then. The row mapper reads MONTH under the same condition.
     */
    private final StringBuilder month = new StringBuilder(", MONTH ");
    /**
     * Always appended to the innermost select, so MONTH exists at the bottom level even when the
     * upper levels leave it out.
     */
    private final StringBuilder monthDatePart = new StringBuilder(", DATEPART(mm, BILLDATE) AS MONTH ");

    /**
     * Relabelling level. Numbers found in #billReportGraph keep their USERID and name; every other
     * number becomes USERID -1 named 'Other'. CALCULATEDDIFF is recomputed here because the
     * partition level below does not carry it: 100 and 80 give 20, and a NULL discounted cost
     * gives NULL. The temp table must already have been filled by the first statement of the same
     * batch.
     */
    private final StringBuilder selectQueryWithOther = new StringBuilder(
            " FROM (SELECT " +
            " CASE WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN USERID ELSE -1 END " +
            "       AS USERID," +
            " CASE " +
            "    WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN FIRSTNAME " +
            "    ELSE 'Other' END                                                                              AS FIRSTNAME," +
            " BILLCOUNT," +
            " BILLCOST," +
            " DISCOUNTEDCOST," +
            " IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)" +
            "                                      AS CALCULATEDDIFF," +
            " INTERCOMPANY," +
            " DOMESTICCALL," +
            " DOMESTICSMS," +
            " DOMESTICINTERNET," +
            " ABROADCALL," +
            " ABROADSMS," +
            " ROAMINGCALL, " +
            " DAYSABROAD,ROAMINGSMS," +
            " ROAMINGINTERNET,DATALIMIT,VOICELIMIT," +
            " YEAR ");

    /**
     * Item-mode relabelling level, which passes ITEMBILLCOST and ITEMDISCOUNTEDCOST through
     * unchanged.
     */
    private final StringBuilder selectQueryWithOtherItem = new StringBuilder(
            " FROM (SELECT " +
            " CASE WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN USERID ELSE -1 END " +
            "       AS USERID," +
            " CASE " +
            "    WHEN GSMNO IN (select GSMNO FROM #billReportGraph) THEN FIRSTNAME " +
            "    ELSE 'Other' END                                                                              AS FIRSTNAME," +
            " BILLCOUNT," +
            " BILLCOST," +
            " DISCOUNTEDCOST," +
            " ITEMBILLCOST," +
            " ITEMDISCOUNTEDCOST," +
            " IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)" +
            "                                      AS CALCULATEDDIFF," +
            " INTERCOMPANY," +
            " DOMESTICCALL," +
            " DOMESTICSMS," +
            " DOMESTICINTERNET," +
            " ABROADCALL," +
            " ABROADSMS," +
            " ROAMINGCALL," +
            " DAYSABROAD," +
            "ROAMINGSMS," +
            " ROAMINGINTERNET," +
            "DATALIMIT," +
            "VOICELIMIT," +
            " YEAR ");

    /**
     * Collapses the grouped line rows into one row per number and bill date. Each SUM OVER
     * PARTITION BY GSMNO, BILLDATE writes the same total onto every row of its partition, and
     * DISTINCT then drops the copies. For example, two rows for one number and bill date with
     * BILLCOST 10 and 15 both get 25 and, when their other selected columns match, leave a single
     * row. INTERNATIONALVOICE and INTERNATIONALSMS are renamed ABROADCALL and ABROADSMS here.
     */
    private final StringBuilder selectQueryOrgPartitioned = new StringBuilder(
            " FROM (SELECT DISTINCT" +
            " FIRSTNAME, GSMNO," +
            " USERID," +
            " SUM(BILLCOST) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "           BILLCOST," +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) DISCOUNTEDCOST," +
            " SUM(DATALIMIT) OVER (PARTITION BY GSMNO, BILLDATE) DATALIMIT," +
            " SUM(VOICELIMIT) OVER (PARTITION BY GSMNO, BILLDATE) VOICELIMIT," +
            " SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "     INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "      DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "       DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO, BILLDATE)" +
            " ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "        ROAMINGCALL," +
            " SUM(DAYSABROAD) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "        DAYSABROAD," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "    ROAMINGINTERNET," +
            " BILLCOUNT, " +
            " YEAR ");

    /**
     * Item-mode partition level. The ITEMCOST produced by innerSelect is summed and renamed
     * ITEMBILLCOST here, so the two names must stay in step.
     */
    private final StringBuilder selectQueryOrgPartitionedItem = new StringBuilder(
            " FROM (SELECT DISTINCT" +
            " FIRSTNAME, GSMNO," +
            " USERID," +
            " SUM(BILLCOST) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "           BILLCOST," +
            " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) DISCOUNTEDCOST," +
            "SUM(DATALIMIT) OVER (PARTITION BY GSMNO, BILLDATE) DATALIMIT," +
            "SUM(VOICELIMIT) OVER (PARTITION BY GSMNO, BILLDATE) VOICELIMIT," +
            " SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "          ITEMBILLCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) ITEMDISCOUNTEDCOST," +
            " SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "     INTERCOMPANY," +
            " SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "      DOMESTICCALL," +
            " SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "       DOMESTICSMS," +
            " SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "   DOMESTICINTERNET," +
            " SUM(INTERNATIONALVOICE) OVER (PARTITION BY GSMNO, BILLDATE)" +
            " ABROADCALL," +
            " SUM(INTERNATIONALSMS) OVER (PARTITION BY GSMNO, BILLDATE) " +
            "   ABROADSMS," +
            " SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "        ROAMINGCALL," +
            " SUM(DAYSABROAD) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "        DAYSABROAD," +
            " SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "         ROAMINGSMS," +
            " SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO, BILLDATE)" +
            "    ROAMINGINTERNET," +
            " BILLCOUNT, " +
            " YEAR ");

    /**
     * Innermost select of the final statement in item mode, giving one row per grouped line. Line
     * cost is taken directly and the line's bill item costs are summed into ITEMCOST. BILLDATE is
     * kept for the partitions above. YEAR is derived here, and MONTH is added by monthDatePart
     * after the type filter columns.
     */
    private final StringBuilder innerSelect = new StringBuilder(
            " FROM (SELECT BILLDATE, L.USERID, " +
            " CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME," +
            " GSMNO," +
            " L.COST                 BILLCOST," +
            " L.DISCOUNTEDCOST       DISCOUNTEDCOST," +
            " L.DATALIMIT," +
            " L.VOICELIMIT," +
            " SUM(BI.COST)                 ITEMCOST," +
            " SUM(BI.DISCOUNTEDCOST)       ITEMDISCOUNTEDCOST," +
            " INTERNALVOICE                                                           AS   INTERCOMPANY," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)" +
            "                                                  AS " +
            "DOMESTICCALL," +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)" +
            "                                                    " +
            " AS DOMESTICSMS," +
            " DOMESTICINTERNET                                                           DOMESTICINTERNET," +
            " INTERNATIONALVOICE                                                         INTERNATIONALVOICE," +
            " INTERNATIONALSMS                                                           INTERNATIONALSMS," +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                  AS ROAMINGCALL," +
            " DAYSABROAD,ROAMINGSMS                                                                 ROAMINGSMS," +
            " ROAMINGINTERNET                                                            ROAMINGINTERNET," +
            " BILLCOUNT," +
            " DATEPART(yy, BILLDATE) AS YEAR ");

    /**
     * Line-only innermost select of the final statement. It sums COST and DISCOUNTEDCOST across
     * the grouped Lines rows instead of reading a single line's values.
     */
    private final StringBuilder innerSelectLines = new StringBuilder(
            " FROM (SELECT BILLDATE, L.USERID, " +
            " CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME," +
            " GSMNO," +
            " SUM(COST)                 BILLCOST," +
            " SUM(DISCOUNTEDCOST)       DISCOUNTEDCOST," +
            " L.DATALIMIT," +
            " L.VOICELIMIT," +
            " INTERNALVOICE                                                           AS   INTERCOMPANY," +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)" +
            "                                                  AS " +
            "DOMESTICCALL," +
            " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)" +
            "                                                    " +
            " AS DOMESTICSMS," +
            " DOMESTICINTERNET                                                           DOMESTICINTERNET," +
            " INTERNATIONALVOICE                                                         INTERNATIONALVOICE," +
            " INTERNATIONALSMS                                                           INTERNATIONALSMS," +
            " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)                  AS ROAMINGCALL," +
            " DAYSABROAD,ROAMINGSMS                                                                 ROAMINGSMS," +
            " ROAMINGINTERNET                                                            ROAMINGINTERNET," +
            " BILLCOUNT," +
            " DATEPART(yy, BILLDATE) AS YEAR ");

    /**
     * Item-mode source. Rows start at BillItems and join their line, so a line without bill items
     * yields no row. The opened subquery counts line rows per GSMNO as BILLCOUNT. The filter's
     * lines clause is appended inside that subquery, so the count covers only the lines the clause
     * keeps.
     */
    private final StringBuilder fromTablesBegin = new StringBuilder(
            " FROM BillItems BI" +
                    " LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID" +
                    " LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.GSMNO) " +
                                                     "AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");

    /**
     * Line-only source. Rows come straight from Lines, with the same per-GSMNO BILLCOUNT subquery
     * left open for the lines clause.
     */
    private final StringBuilder fromTablesBeginLines = new StringBuilder(
            " FROM Lines L WITH (NOLOCK)" +
                    " LEFT JOIN (SELECT ID, COUNT(*) OVER (PARTITION BY GSMNO) " +
                    "                              AS BILLCOUNT FROM Lines L WITH (NOLOCK) ");

    /**
     * GROUP BY for the final statement's line-only innermost select. Grouping by L.ID keeps one
     * row per line record, and the ISNULL sums repeat the selected expressions. It closes derived
     * table A.
     */
    private final StringBuilder commonGroupBy1 = new StringBuilder(
            " GROUP BY L.ID, BILLDATE, LINETYPE, L.USERID, FIRSTNAME, BILLCOUNT, GSMNO, INTERNALVOICE,DAYSABROAD,L.DATALIMIT,L.VOICELIMIT,  " +
            " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)," +
                    " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)," +
                    " DOMESTICINTERNET," +
                    " INTERNATIONALVOICE," +
                    " INTERNATIONALSMS," +
                    " ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)," +
                    " ROAMINGSMS," +
                    " ROAMINGINTERNET) A ");

    /**
     * Closes the partition level (B), the relabelling level (C) and the custom formula level (CD)
     * in one step. The unit filter clause that follows therefore applies to the per-period
     * aggregation select.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(") B) C ) CD ");

    /**
     * Item-mode counterpart of commonGroupBy1. It adds L.COST, L.DISCOUNTEDCOST and the limits
     * because innerSelect reads them unaggregated.
     */
    private final StringBuilder commonGroupBy1Item = new StringBuilder(
            " GROUP BY L.ID, BILLDATE, LINETYPE, L.USERID, FIRSTNAME, BILLCOUNT, GSMNO," +
                    " INTERNALVOICE,DAYSABROAD," +
                    " ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0)," +
                    " ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)," +
                    " DOMESTICINTERNET," +
                    " INTERNATIONALVOICE," +
                    " INTERNATIONALSMS," +
                    " L.COST,L.DISCOUNTEDCOST,L.DATALIMIT,L.VOICELIMIT," +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)," +
                    " ROAMINGSMS," +
                    " ROAMINGINTERNET) A");

    /**
     * Groups the per-period level by user, name and year. In monthly mode queryBuilder appends ",
     * MONTH" so the grouping matches the select list.
     */
    private final StringBuilder commonGroupBy2 = new StringBuilder("GROUP BY USERID, FIRSTNAME, YEAR ");
    /**
     * Closes the per-period derived table D, which the outer grand-total select reads.
     */
    private final StringBuilder closeQuery = new StringBuilder(" ) D ");

    /**
     * Sort keys for the final statement, on the per-user window totals, so users are ranked by
     * their total over the whole range rather than by any single period.
     */
    private final StringBuilder totalBillCostColumnOrder = new StringBuilder(" GRANDTOTALBILLCOST DESC ");
    private final StringBuilder totalBillCountColumnOrder = new StringBuilder(" GRANDTOTALBILLCOUNT DESC ");
    private final StringBuilder totalInterCompanyColumnOrder = new StringBuilder(" GRANDTOTALINTERCOMPANY DESC ");
    private final StringBuilder totalItemBillCostColumnOrder = new StringBuilder(" GRANDTOTALITEMBILLCOST DESC ");
    private final StringBuilder totalDomesticCallColumnOrder = new StringBuilder(" GRANDTOTALDOMESTICCALL DESC ");
    private final StringBuilder totalDomesticSmsColumnOrder = new StringBuilder(" GRANDTOTALDOMESTICSMS DESC ");
    private final StringBuilder totalDomesticInternetColumnOrder = new StringBuilder(" GRANDTOTALDOMESTICINTERNET DESC ");
    private final StringBuilder totalAbroadCallColumnOrder = new StringBuilder(" GRANDTOTALABROADCALL DESC ");
    private final StringBuilder totalAbroadSmsColumnOrder = new StringBuilder(" GRANDTOTALABROADSMS DESC ");
    private final StringBuilder totalRoamingCallColumnOrder = new StringBuilder(" GRANDTOTALROAMINGCALL DESC ");
    private final StringBuilder totalRoamingSmsColumnOrder = new StringBuilder(" GRANDTOTALROAMINGSMS DESC ");
    private final StringBuilder totalCalculatedDiffColumnOrder = new StringBuilder(" GRANDTOTALCALCULATEDDIFF DESC ");
    private final StringBuilder totalDiscountedCostColumnOrder = new StringBuilder(" GRANDTOTALDISCOUNTEDCOST DESC ");
    private final StringBuilder totalDataLimitColumnOrder = new StringBuilder(" GRANDTOTALDATALIMIT DESC ");
    private final StringBuilder totalVoiceLimitColumnOrder = new StringBuilder(" GRANDTOTALVOICELIMIT DESC ");
    private final StringBuilder totalDiscountedItemBillCostColumnOrder = new StringBuilder(" GRANDTOTALITEMDISCOUNTEDCOST DESC ");
    private final StringBuilder totalDaysAbroadColumnOrder = new StringBuilder(" GRANDTOTALDAYSABROAD DESC ");
    private final StringBuilder totalRoamingInternetColumnOrder = new StringBuilder(" GRANDTOTALROAMINGINTERNET DESC ");

    /**
     * Builds the SQL batch from the request's date breakdown inputs, runs it, and maps each row.
     * Money, durations, data sizes and counts are formatted using the request's digits, duration
     * type and data unit.
     */
    public List<BarChartReportEntity> getPersonBar(BillListReportRequest request) {
        // True for the relative date types listed in Constants. Together with minDiff and
        // monthDiff it decides whether MONTH is selected and read.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // When a custom date column and custom formulas are both set, custom columns are left out
        // of the SQL and out of the mapped row. This flag and its copies in queryBuilder and
        // resolveOptionalColumnValues must agree.
        boolean customColumnWithCustomDate = nonNull(request.getCustomDateColumn())
                && nonNull(request.getCustomFormulas());
        Long minDiff = 0L;
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // minDiff stays 0 for non-relative types. For relative types it is minDfiff of the range
        // plus one, and queryBuilder and the mapper compare it with 527041.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()))
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        // Falls back to 0 decimals when the request gives none. It is used for durations and
        // dynamic values, while the other formatting calls pass the request's own setting.
        Integer digit = nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        StringBuilder query = queryBuilder(request, minDiff, isRelativeType, monthDiff);
        // Effectively final copy of minDiff, which was reassigned above, so that the row-mapping
        // lambda can capture it.
        Long finalMinDiff = minDiff;
        // The parameter source is empty, so the built text must contain no named placeholders. The
        // lambda runs once per result row.
        return jdbcTemplate.query(query.toString(), new MapSqlParameterSource(),
                (RowMapper<BarChartReportEntity>) (rs, i) -> {
                    // Caps custom columns at five, matching the five optional slots and the array
                    // size in resolveOptionalColumnValues. That method checks the same condition,
                    // so the array exists whenever this count is above zero.
                    int numOptionalColumns = (!customColumnWithCustomDate && request.isHasCustomColumnDefinitions())
                            ? Math.min(request.getCustomColumnDefinitions().size(), 5)
                            : 0;
                    BarChartReportEntity tmp = new BarChartReportEntity();
                    // Fills tmp's optional value array. tmp only carries those values into the
                    // builder below.
                    resolveOptionalColumnValues(request, tmp, rs);
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                    // Dynamic columns are read only when a type filter definition exists. Each
                    // alias yields its own value plus a total stored under "grand_total_" and the
                    // alias, matching the columns queryBuilder adds.
                    if(billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Aliases containing "itemBillCount" are read as integers; all others
                            // are read as doubles rounded to digit places. A NULL becomes 0 or 0.0
                            // rather than null.
                            Object columnValue = getFormattedValue(rs, alias, (alias.contains("itemBillCount") ? "" : "d"), digit);
                            Object grandTotalValue = getFormattedValue(rs, grandTotalPlaceholder, (alias.contains("itemBillCount") ? "" : "d"), digit);

                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    // BILLCOUNT NULL becomes "-1". Cost columns keep NULL, and discounted and item
                    // discounted costs also map a Double zero to null. Durations go through
                    // setDurationOfBillReports and data sizes through readableInternetSize, with
                    // zero or NULL usage mapped to null. DAYSABROAD uses getInt, which returns 0
                    // for SQL NULL. Item costs are read only with the type filter, the only mode
                    // that selects them. MONTH is read under the exact negation of queryBuilder's
                    // monthly flag; reading it when it is absent would throw.
                    return BarChartReportEntity.builder()
                            .userId(rs.getInt("USERID"))
                            .userName(rs.getString("FIRSTNAME"))
                            .billCount((rs.getObject("BILLCOUNT") == null) ? "-1" : String.valueOf(rs.getInt("BILLCOUNT")))
                            .billCost((rs.getObject("BILLCOST") == null) ? null :
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
                            .itemCost(request.getHasTypeFilter() ? ((rs.getObject("ITEMBILLCOST") == null) ? null :
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))) : null)

                            .itemDiscountedCost(request.getHasTypeFilter() ? (((rs.getObject("ITEMDISCOUNTEDCOST") != null) && (!rs.getObject("ITEMDISCOUNTEDCOST").equals(0D))) ?
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null) : null)

                            .daysAbroad((String.valueOf(rs.getInt("DAYSABROAD"))))

                            .calculatedDiff((rs.getObject("CALCULATEDDIFF") == null) ? null :
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                            .calculatedCost(((rs.getObject("DISCOUNTEDCOST") != null) && (!rs.getObject("DISCOUNTEDCOST").equals(0D))) ?
                                    Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)

                            .dataLimit((rs.getObject("DATALIMIT") == null) ? null :
                                    readableInternetSizeForMbDefault(rs.getDouble("DATALIMIT"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))

                            .voiceLimit(rs.getObject("VOICELIMIT") == null ? null :
                                    setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble("VOICELIMIT") + "", digit)),
                                            request.getDurationType(), digit))

                            .domesticCall(((rs.getObject("DOMESTICCALL") != null) && (rs.getDouble("DOMESTICCALL") != 0D)) ?
                                    setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble("DOMESTICCALL") + "", digit)), request.getDurationType(), digit) : null)

                            .domesticSms(((rs.getObject("DOMESTICSMS") != null) && (rs.getInt("DOMESTICSMS") != 0)) ?
                                    String.valueOf(rs.getInt("DOMESTICSMS")) : null)

                            .domesticInternet(((rs.getObject("DOMESTICINTERNET") != null) && (rs.getDouble("DOMESTICINTERNET") != 0D)) ?
                                    readableInternetSize(rs.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)

                            .roamingCall(((rs.getObject("ROAMINGCALL") != null) && (rs.getDouble("ROAMINGCALL") != 0D)) ?
                                    setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble("ROAMINGCALL") + "", digit)), request.getDurationType(), digit) : null)

                            .roamingSms(((rs.getObject("ROAMINGSMS") != null) && (rs.getInt("ROAMINGSMS") != 0)) ?
                                    String.valueOf(rs.getInt("ROAMINGSMS")) : null)

                            .roamingInternet(((rs.getObject("ROAMINGINTERNET") != null) && (rs.getDouble("ROAMINGINTERNET") != 0D)) ?
                                    readableInternetSize(rs.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)

                            .abroadCall(((rs.getObject("ABROADCALL") != null) && (rs.getDouble("ABROADCALL") != 0D)) ?
                                    setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble("ABROADCALL") + "", digit)), request.getDurationType(), digit) : null)

                            .abroadSms(((rs.getObject("ABROADSMS") != null) && (rs.getInt("ABROADSMS") != 0)) ?
                                    String.valueOf(rs.getInt("ABROADSMS")) : null)

                            .interCompany(((rs.getObject("INTERCOMPANY") != null) && (rs.getDouble("INTERCOMPANY") != 0D)) ?
                                    setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble("INTERCOMPANY") + "", digit)), request.getDurationType(), digit) : null)

                            .year(rs.getInt("YEAR"))
                            .month(request.getDateType() > 7 && (!isRelativeType || finalMinDiff > 527041) && monthDiff != 12 ?
                                    null : rs.getShort("MONTH"))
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
     * Assembles the whole batch as text: the top-5 statement that fills #billReportGraph, then the
     * final statement that reads it. Both statements draw on fragments chosen by the same type
     * filter flag, with the same filter clauses and extra columns spliced in. A column change in
     * one statement usually needs the matching change in the other.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, Long minDiff, boolean isRelativeType, int monthDiff) {
        // A fresh filter is created per call. Its lines clause and its general where clause are
        // each appended twice, once per statement.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder query = new StringBuilder();

        // Selects the Bar variant of the unit min/max clause helper for both statements.
        boolean isCustomDateColumn = nonNull(request.getCustomDateColumn());

        boolean customColumnWithCustomDate = nonNull(request.getCustomDateColumn())
                && nonNull(request.getCustomFormulas());

        /* Sort key for the top 5 and final queries */
        String tempSort;
        // A custom date column name replaces the request's sort key. Otherwise the key is stripped
        // and its minus signs removed, so "-billCount" and "billCount" both become "billCount" and
        // every ordering is descending.
        if (nonNull(request.getCustomDateColumn()))
            tempSort = request.getCustomDateColumn();
        else
            tempSort = request.getSort().strip().replace("-", "");

        // Monthly when the date type is at most 7, when a relative range has minDiff at most
        // 527041, or when monthDiff is 12. For example, date type 9, not relative, with monthDiff
        // 6 gives false, so MONTH is neither selected nor grouped above the innermost level. The
        // same case with monthDiff 12 gives true.
        boolean monthly =
                request.getDateType() <= 7 ||
                        (isRelativeType && minDiff <= 527041) ||
                        monthDiff == 12;

        // Checks the raw sort key, not tempSort, so an item sort is detected even when a custom
        // date column replaced the key.
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost") ||
                request.getSort().strip().replace("-", "").equals("itemDiscountedCost");

        // Without a type filter the item cost columns do not exist. The key becomes
        // "organization", which matches no case in sort or sortTotal and falls to their default
        // handling, normally BILLCOST. This also overrides a custom date column key. For example,
        // "-itemCost" with no type filter ends up as ORDER BY BILLCOST DESC and GRANDTOTALBILLCOST
        // DESC.
        if (isItemOrder && !request.getHasTypeFilter())
            tempSort = "organization";

        // Renderings of the custom columns for the different query levels. They are the formula
        // with its placeholder name for the raw level, bare names, per-level SUMs, and per-user
        // window SUMs named GRANDTOTAL plus the placeholder.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customTop5TotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Text is built for every definition, with no cap at five. It is appended to the query
        // only when the custom date column and formula combination is absent.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customTop5TotalColumnNames.append(", SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                // The window total is named GRANDTOTAL followed directly by the placeholder, for
                // example GRANDTOTALoptional1, which is the name sortTotal orders by.
                customGrandTotalColumnNames.append(", SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append(") OVER (PARTITION BY USERID) ")
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // One rendering of the type filter columns per query level. Each stays empty when no
        // filter is given, so appending it then adds nothing.
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSum = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

        if (billItemTypeFilter != null) {
            // Iterates by the innerSelect list and reads aliases and aggregations at the same
            // index. The three lists must therefore be parallel and at least as long as
            // innerSelect.
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ")
                        .append(billItemTypeFilter.getAliases().get(idx));

                billItemTypeFilterInnerColumns.append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));

                // Partition-level form: the aggregation as a window over GSMNO and BILLDATE,
                // matching the other columns of selectQueryOrgPartitioned.
                billItemTypeFilterSumPartitionByOrgDate.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY GSMNO, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx));

                // Plain aggregation followed by its alias, used in the TOP 5 select and in the
                // per-period level.
                billItemTypeFilterSum.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(billItemTypeFilter.getAliases().get(idx));

                // Per-user window total named grand_total_ plus the alias. The row mapper and
                // sortTotal read it under that name.
                billItemTypeFilterGrandTotal.append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY USERID) ")
                        .append("grand_total_")
                        .append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        // Top-5 statement, appended in SQL nesting order: head with extra sums, custom formula
        // level, innermost select with type filter columns, and the source with the lines clause
        // inside the BILLCOUNT subquery. Then come the joins, the where clause, the inner GROUP
        // BY, the unit filter clause, the outer GROUP BY and ORDER BY. Reordering any piece breaks
        // the parenthesis nesting that closeTop5Queries ends.
        query
                .append((request.getHasTypeFilter()) ? startTop5Selector : startTop5SelectorLines)
                .append(billItemTypeFilterSum)
                .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions())
                        ? customTop5TotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append((!customColumnWithCustomDate && request.isHasCustomColumnDefinitions())
                        ? customColumnFormulasAndNames : "")
                .append((request.getHasTypeFilter()) ? startTop5InnerSelector : startTop5InnerSelectorLines)
                .append(billItemTypeFilterInnerColumns)
                .append((request.getHasTypeFilter()) ? fromTablesBegin : fromTablesBeginLines)
                .append(filter.getLinesWhereClause(request))
                .append((request.getHasTypeFilter()) ? joinRemainingTables : joinRemainingTablesLines)
                .append(filter.getWhereClause(request))
                .append((request.getHasTypeFilter()) ? groupByTop5ALines : groupByTop5A)
                .append(isCustomDateColumn
                        ? unitMinMaxValueFilterWhereClauseBar(request, true, false)
                        : unitMinMaxValueFilterWhereClause(request, true, false))
                .append(groupByTop5B)
                .append(orderBy);
        // The top-5 ordering decides which numbers get their own bars and which fall into 'Other'.
        sort(request, query, tempSort); // Top5 sorting
        // No separator is added, so the final SELECT follows the first statement directly in the
        // same batch.
        query.append(closeTop5Queries);

// ---------------------------------------------------------------------------------------------- Final Query

        query.append((request.getHasTypeFilter()) ? selectQueryBeginItem : selectQueryBegin)
                .append(billItemTypeFilterGrandTotal)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()
                        ? customGrandTotalColumnNames : "")

                .append((request.getHasTypeFilter()) ? selectMidQueryBeginItem : selectMidQueryBegin)

                .append(monthly ? month : "")
                .append(billItemTypeFilterSum)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()
                        ? customTop5TotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(!customColumnWithCustomDate && request.isHasCustomColumnDefinitions()
                        ? customColumnFormulasAndNames : "")
                .append((request.getHasTypeFilter()) ? selectQueryWithOtherItem : selectQueryWithOther)
                .append(monthly ? month : "")
                .append(billItemTypeFilterColumns)
                .append((request.getHasTypeFilter()) ? selectQueryOrgPartitionedItem : selectQueryOrgPartitioned)
                .append(monthly ? month : "")
                .append(billItemTypeFilterSumPartitionByOrgDate)
                .append((request.getHasTypeFilter()) ? innerSelect : innerSelectLines)
                .append(billItemTypeFilterInnerColumns)
                .append(monthDatePart)

                .append((request.getHasTypeFilter()) ? fromTablesBegin : fromTablesBeginLines)
                .append(filter.getLinesWhereClause(request))
                .append((request.getHasTypeFilter()) ? joinRemainingTables : joinRemainingTablesLines)
                .append(filter.getWhereClause(request))

                .append((request.getHasTypeFilter()) ? commonGroupBy1Item : commonGroupBy1)
                .append(closeGroupBy)
                .append(isCustomDateColumn
                        ? unitMinMaxValueFilterWhereClauseBar(request, true, false)
                        : unitMinMaxValueFilterWhereClause(request, true, false))

                .append(commonGroupBy2)
                .append(monthly ? month : "")
                .append(closeQuery)
                .append(orderBy);
        // Orders the final rows by the per-user window total for the same key that chose the top
        // five.
        sortTotal(request, query, tempSort); // Final query sorting

        // Logs the full SQL text at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Reads up to five custom columns from the current row and stores them in the entity's
     * optional value array, formatted by each column's base data type. Returns early when custom
     * columns are off, leaving the array unset; getPersonBar never reads it then because its count
     * is 0.
     */
    private void resolveOptionalColumnValues(BillListReportRequest request, BarChartReportEntity report, ResultSet rs) throws SQLException {
        boolean customColumnWithCustomDate = nonNull(request.getCustomDateColumn())
                && nonNull(request.getCustomFormulas());
        if (customColumnWithCustomDate || !request.isHasCustomColumnDefinitions())
            return;

        Integer digit = nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;
        // The array length equals the cap the mapper uses, so optional slots 1 to n map to indices
        // 0 to n-1.
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        Object[] optionalValues = new Object[numOptionalColumns];
        for (int j = 0; j < numOptionalColumns; j++) {
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
            // A missing data type is written back to the request as an empty string, because
            // switching on a null String throws. The column then takes the default branch, and
            // later rows see the stored value.
            if (isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()))
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            optionalValues[j] = switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                // Durations use setDurationOfReports, unlike the built-in duration columns, which
                // use the bill variant. Zero or NULL gives null.
                case "duration" ->
                        ((rs.getObject(columnPlaceholderName) != null) && (rs.getDouble(columnPlaceholderName) != 0D))
                                ? setDurationOfReports(Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble(columnPlaceholderName) + "", digit)), request.getDurationType(), digit)
                                : null;
                // Byte counts become readable sizes in the request's data unit; zero or NULL gives
                // null.
                case "byte" ->
                        ((rs.getObject(columnPlaceholderName) != null) && (rs.getDouble(columnPlaceholderName) != 0D))
                                ? readableInternetSize(rs.getDouble(columnPlaceholderName), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                                : null;
                // Rounded through the formatter's text and parsed back to a Double, using the
                // request's own digit setting rather than the 0 default.
                case "double" ->
                        ((rs.getObject(columnPlaceholderName) != null) && (rs.getDouble(columnPlaceholderName) != 0D))
                                ? Double.valueOf(Formatter.formatFloatingPoint(rs.getDouble(columnPlaceholderName) + "", request.getDigitsAfterFloatPoint()))
                                : null;// from number to string and vice versa
                // Any other type, including the empty string, is read with getInt and returned as
                // text; zero or NULL gives null.
                default ->
                        ((rs.getObject(columnPlaceholderName) != null) && (rs.getInt(columnPlaceholderName) != 0))
                                ? String.valueOf(rs.getInt(columnPlaceholderName))
                                : null;
            };
        }
        report.setOptionalValueCollector(optionalValues);
    }

    /**
     * Appends the ORDER BY key for the top-5 statement from the normalized sort key; every key is
     * descending. Built-in keys map to their column. Otherwise a custom placeholder optional1 to
     * optional5 is used when a definition declares it, then a type filter alias equal to the key,
     * and BILLCOST DESC as the last resort.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch (tempSort) {
            case "billCount" -> result.append(billCountColumnOrder);
            case "daysAbroad" -> result.append(daysAbroadColumnOrder);
            case "dataLimit" -> result.append(dataLimitColumnOrder);
            case "voiceLimit" -> result.append(voiceLimitColumnOrder);
            case "domesticCall" -> result.append(domesticCallColumnOrder);
            case "domesticSms" -> result.append(domesticSmsColumnOrder);
            case "domesticInternet" -> result.append(domesticInternetColumnOrder);
            case "interCompany" -> result.append(interCompanyColumnOrder);
            case "roamingCall" -> result.append(roamingCallColumnOrder);
            case "roamingSms" -> result.append(roamingSmsColumnOrder);
            case "roamingInternet" -> result.append(roamingInternetColumnOrder);
            case "abroadCall" -> result.append(abroadCallColumnOrder);
            case "abroadSms" -> result.append(abroadSmsColumnOrder);
            // "calculatedCost" orders by DISCOUNTEDCOST, the column the mapper exposes as
            // calculatedCost.
            case "calculatedCost" -> result.append(discountedCostColumnOrder);
            case "itemCost" -> result.append(itemBillCostColumnOrder);
            case "itemDiscountedCost" -> result.append(itemDiscountedCostColumnOrder);
            case "calculatedDiff" -> result.append(calculatedDiffColumnOrder);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    // A placeholder key wins only if some definition declares that exact name. An
                    // undeclared "optional3" falls through to the alias search or to BILLCOST.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append("optional1").append(" DESC ");
                        // break leaves the switch here, skipping the fallbacks below.
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("optional2").append(" DESC ");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("optional3").append(" DESC ");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("optional4").append(" DESC ");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("optional5").append(" DESC ");
                        break;
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        // Exactly one key is appended: the matching alias, or BILLCOST when none
                        // matched.
                        result.append(isSet ? "" : billCostColumnOrder);
                    } else
                        result.append(billCostColumnOrder);
                } else {
                    // Same alias search when no custom columns are defined.
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(isSet ? "" : billCostColumnOrder);
                    } else
                        result.append(billCostColumnOrder);
                }
            }
        }
    }

    /**
     * Mirror of sort for the final statement. Each key maps to its per-user GRANDTOTAL window
     * column; custom placeholders get a GRANDTOTAL prefix and type filter aliases a grand_total_
     * prefix, matching the names queryBuilder generates. The fallback is GRANDTOTALBILLCOST DESC.
     */
    private void sortTotal(BillListReportRequest request, StringBuilder result, String tempSort) {
        switch (tempSort) {
            case "billCount" -> result.append(totalBillCountColumnOrder);
            case "daysAbroad" -> result.append(totalDaysAbroadColumnOrder);
            case "dataLimit" -> result.append(totalDataLimitColumnOrder);
            case "voiceLimit" -> result.append(totalVoiceLimitColumnOrder);
            case "domesticCall" -> result.append(totalDomesticCallColumnOrder);
            case "domesticSms" -> result.append(totalDomesticSmsColumnOrder);
            case "domesticInternet" -> result.append(totalDomesticInternetColumnOrder);
            case "interCompany" -> result.append(totalInterCompanyColumnOrder);
            case "roamingCall" -> result.append(totalRoamingCallColumnOrder);
            case "roamingSms" -> result.append(totalRoamingSmsColumnOrder);
            case "roamingInternet" -> result.append(totalRoamingInternetColumnOrder);
            case "abroadCall" -> result.append(totalAbroadCallColumnOrder);
            case "abroadSms" -> result.append(totalAbroadSmsColumnOrder);
            case "calculatedCost" -> result.append(totalDiscountedCostColumnOrder);
            case "itemCost" -> result.append(totalItemBillCostColumnOrder);
            case "calculatedDiff" -> result.append(totalCalculatedDiffColumnOrder);
            case "itemDiscountedCost" -> result.append(totalDiscountedItemBillCostColumnOrder);
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        // Produces, for example, GRANDTOTALoptional1 DESC, the exact name built in
                        // customGrandTotalColumnNames.
                        result.append("GRANDTOTAL").append("optional1").append(" DESC ");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append("GRANDTOTAL").append("optional2").append(" DESC ");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append("GRANDTOTAL").append("optional3").append(" DESC ");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append("GRANDTOTAL").append("optional4").append(" DESC ");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append("GRANDTOTAL").append("optional5").append(" DESC ");
                        break;
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                // grand_total_ plus the alias is the name given in
                                // billItemTypeFilterGrandTotal.
                                result.append("grand_total_")
                                        .append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        // Falls back to the bill cost grand total when no alias matched.
                        result.append(isSet ? "" : totalBillCostColumnOrder);
                    } else
                        result.append(totalBillCostColumnOrder);
                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        boolean isSet = false;
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append("grand_total_")
                                        .append(alias)
                                        .append(" DESC");
                                isSet = true;
                                break;
                            }
                        }
                        result.append(isSet ? "" : totalBillCostColumnOrder);
                    } else
                        result.append(totalBillCostColumnOrder);
                }
            }
        }
    }

    /**
     * Reads one dynamic column and never returns null: SQL NULL becomes a Double 0.0 for dataType
     * "d" and an Integer 0 otherwise. Non-null "d" values are rounded to decimalPlaces; others
     * come from getInt.
     */
    private Object getFormattedValue(ResultSet rs, String columnName, String dataType, int decimalPlaces) throws SQLException {
        Object value = rs.getObject(columnName);
        if (value == null) {
            // The cast to Object stops the conditional from promoting the int 0 to a double, so
            // non-"d" columns get an Integer 0.
            return dataType.equals("d") ? (Object) 0.00D : 0;
        }
        // The same cast keeps getInt's result an Integer; without it, both branches would be
        // widened to a Double.
        return dataType.equals("d") ? (Object) Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(columnName)), decimalPlaces)) : rs.getInt(columnName);
    }

}
