/*
 * Builds and runs SQL Server queries for a bar chart that splits bill costs, or line counts, by
 * one detail: bill item type levels, bill item, line type, user title or user type. Each query
 * string holds two statements. The first drops and refills the temp table #billReportGraph with
 * the five leading TYPE labels under the requested sort. The second relabels every other TYPE as
 * 'Other' and aggregates per TYPE and year, plus month when queryBuilder's monthly test holds,
 * with per-type grand totals. The private fields are SQL fragments spliced in a fixed order by the
 * two queryBuilder overloads, sort adds the ORDER BY key, and getBreakdownBar and getLineCount map
 * the final rows to BarChartReportEntity.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.bill.list;

import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring repository bean. The fragment builders are only passed to append on local
 * builders and are never changed, so concurrent calls read the same fragments.
 */
@Repository
public class  BillCompanyBreakdownBarReportRepository implements LoggerSupport {
    /**
     * Opens the first statement. It drops any leftover #billReportGraph, then SELECT INTO stores
     * the TYPE column of the five rows of a per-TYPE SUM whose GROUP BY and ORDER BY queryBuilder
     * appends later. The two parentheses it leaves open are closed by closeTop5Queries.
     */
    private final StringBuilder startTop5Selector = new StringBuilder(
            "IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL     " +
                    "BEGIN  DROP TABLE #billReportGraph     " +
                    "END  select * into #billReportGraph " +
                    "from (SELECT TYPE       " +
                    "FROM (SELECT DISTINCT TOP 5     TYPE,     SUM(BILLCOST)           BILLCOST,     SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,     SUM(CALCULATEDDIFF) CALCULATEDDIFF,     SUM(BILLCOUNT) BILLCOUNT "
    );
    /**
     * Totals each measure per company and month over all of that company's TYPE rows.
     * DISTINCTCOUNT takes MAX(ROWNO), which equals the number of TYPE rows in the partition
     * because ROWNO comes from ROW_NUMBER: three types in one company-month get ROWNO 1, 2, 3 and
     * DISTINCTCOUNT 3.
     */
    private final StringBuilder midTop5Selector = new StringBuilder(
            "     FROM (SELECT *, " +
                    "SUM(BILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE)      TOTALBILLCOUNT,  " +
                    "SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALBILLCOST,  " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALDISCOUNTEDCOST,  " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALCALCULATEDDIFF, " +
                    "MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE) AS       DISTINCTCOUNT "
    );

    /**
     * Variant of startTop5Selector used when the request has a type filter. It also sums
     * ITEMBILLCOST and ITEMDISCOUNTEDCOST, which only the Item fragments below produce, so Item
     * and plain fragments must be chosen together.
     */
    private final StringBuilder startTop5SelectorItem = new StringBuilder(
            "IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL     " +
                    "BEGIN  DROP TABLE #billReportGraph     " +
                    "END  select * into #billReportGraph " +
                    "from (SELECT TYPE       " +
                    "FROM (SELECT DISTINCT TOP 5     TYPE,     SUM(BILLCOST)           BILLCOST,     SUM(DISCOUNTEDCOST) DISCOUNTEDCOST,     " +
                    "SUM(ITEMBILLCOST)           ITEMBILLCOST,     SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST,     SUM(CALCULATEDDIFF) CALCULATEDDIFF,     SUM(BILLCOUNT) BILLCOUNT "
    );
    /**
     * Type-filter counterpart of midTop5Selector that adds company-and-month totals of the two
     * item cost columns.
     */
    private final StringBuilder midTop5SelectorItem = new StringBuilder(
            "     FROM (SELECT *, " +
                    "SUM(BILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE)      TOTALBILLCOUNT,  " +
                    "SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALBILLCOST,  " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALDISCOUNTEDCOST, " +
                    "SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALITEMBILLCOST,  " +
                    "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALITEMDISCOUNTEDCOST,  " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALCALCULATEDDIFF, " +
                    "MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE) AS       DISTINCTCOUNT "
    );


    /**
     * Opens the level where custom column formulas are evaluated. queryBuilder appends them right
     * after it, so a formula sees every column of the level below.
     */
    private final StringBuilder startOptionalColumnSelector = new StringBuilder(
            " FROM (SELECT * "
    );

    /**
     * Numbers each TYPE row within its company and month, ordered by company, cost and type.
     * CALCULATEDDIFF stays NULL when DISCOUNTEDCOST is NULL instead of equalling the full cost:
     * cost 100 with discounted 80 gives 20, and with no discounted value gives NULL. The AVG
     * columns use an empty OVER, so they average over every row of this level.
     */
    private final StringBuilder startSelectQuery = new StringBuilder(
            " FROM (SELECT TYPE, COMPANYID,  " +
                    "ROW_NUMBER() OVER (PARTITION BY  COMPANYID,BILLDATE ORDER BY  COMPANYID ,BILLCOST, TYPE) ROWNO, " +
                    "BILLCOUNT,BILLDATE,BILLCOST,DISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)  AS   CALCULATEDDIFF, " +
                    "AVG(BILLCOUNT) OVER ()    AVGBILLCOUNT, " +
                    "AVG(BILLCOST) OVER ()    AVGBILLCOST, " +
                    "AVG(DISCOUNTEDCOST) OVER ()  AVGDISCOUNTEDCOST, " +
                    "AVG(IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)) OVER () AVGCALCULATEDDIFF "
    );
    /**
     * Moves each bill date to the first of its month: the 17th steps back 16 days to the 1st. The
     * window sums partition by the source BILLDATE, because the alias is not visible inside the
     * same SELECT. DISTINCT then drops the identical rows the windows repeat. BILLCOUNT counts
     * LINEID rows from the innermost select.
     */
    private final StringBuilder selectPartition = new StringBuilder(
            " FROM (SELECT DISTINCT " +
                    "DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS  BILLDATE, " +
                    "TYPE,  " +
                    "COMPANYID,  " +
                    "SUM(COST) OVER (PARTITION BY TYPE, BILLDATE, COMPANYID)    BILLCOST,  " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE, BILLDATE, COMPANYID)          DISCOUNTEDCOST,  " +
                    " COUNT(LINEID) OVER (PARTITION BY TYPE,BILLDATE, COMPANYID) BILLCOUNT "
    );
    /**
     * Type-filter counterpart of startSelectQuery. It also passes the item cost columns up and
     * averages them over all rows.
     */
    private final StringBuilder startSelectQueryItem = new StringBuilder(
            " FROM (SELECT TYPE, COMPANYID,  " +
                    "ROW_NUMBER() OVER (PARTITION BY  COMPANYID,BILLDATE ORDER BY  COMPANYID ,BILLCOST, TYPE) ROWNO, " +
                    "BILLCOUNT,BILLDATE,BILLCOST,DISCOUNTEDCOST,ITEMBILLCOST,ITEMDISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)  AS   CALCULATEDDIFF, " +
                    "AVG(BILLCOUNT) OVER ()    AVGBILLCOUNT, " +
                    "AVG(BILLCOST) OVER ()    AVGBILLCOST, " +
                    "AVG(DISCOUNTEDCOST) OVER ()  AVGDISCOUNTEDCOST, " +
                    "AVG(ITEMBILLCOST) OVER ()    AVGITEMBILLCOST, " +
                    "AVG(ITEMDISCOUNTEDCOST) OVER ()  AVGITEMDISCOUNTEDCOST, " +
                    "AVG(IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)) OVER () AVGCALCULATEDDIFF "
    );
    /**
     * Type-filter counterpart of selectPartition. ITEMBILLCOST and ITEMDISCOUNTEDCOST sum per-item
     * costs. BILLCOST and DISCOUNTEDCOST sum the line-level values that commonInnerItem takes from
     * Lines.
     */
    private final StringBuilder selectPartitionItem = new StringBuilder(
            " FROM (SELECT DISTINCT " +
                    "DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS  BILLDATE, " +
                    "TYPE,  " +
                    "COMPANYID,  " +
                    "SUM(COST) OVER (PARTITION BY TYPE, BILLDATE, COMPANYID)    BILLCOST,  " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE, BILLDATE, COMPANYID)          DISCOUNTEDCOST, " +
                    " SUM(ITEMCOST) OVER (PARTITION BY TYPE, BILLDATE,COMPANYID)    ITEMBILLCOST,  " +
                    "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY TYPE, BILLDATE,COMPANYID)          ITEMDISCOUNTEDCOST,  " +
                    " COUNT(LINEID) OVER (PARTITION BY TYPE,BILLDATE, COMPANYID) BILLCOUNT "
    );

    /**
     * Opens the level that computes the TYPE label. One of the RowDetail expressions follows it,
     * and asTypeAndInnerSelectStart names the result TYPE.
     */
    private final StringBuilder selectType = new StringBuilder(
            "     FROM (SELECT *, "
    );
    private final StringBuilder type1RowDetail = new StringBuilder(
            " TYPE1 "
    );
    /**
     * Joins the level-1 and level-2 labels. 'Roaming' with 'Paket' gives 'Roaming + Paket', a
     * level-2 value of '-' leaves 'Roaming', and a level-1 value of '?' gives '?' whatever the
     * level-2 value is.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END "
    );
    /**
     * Used when exactly one level-1 value is filtered, so the constant level-1 label is dropped
     * and only TYPE2 is shown.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END "
    );
    /**
     * Used when exactly one level-2 value is filtered, so only TYPE1 is shown.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END "
    );
    /**
     * Joins up to three level labels and skips any '-' part. TYPE1 'Roaming', TYPE2 '-' and TYPE3
     * 'SMS' give 'Roaming + SMS'; with both later parts '-', TYPE1 stands alone.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' " +
                    "THEN TYPE3 WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
                    "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
                    "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END "
    );
    /**
     * For a single level-1 filter, shows TYPE2 + TYPE3, or TYPE3 alone when both are 'Diğer' or
     * both are '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND " +
                    "TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') " +
                    "THEN TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END "
    );
    /**
     * For a single level-2 filter, shows TYPE1 + TYPE3, or just TYPE3 when both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND " +
                    "TYPE3 = 'Diğer' THEN TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END "
    );
    /**
     * For a single level-3 filter, shows TYPE1 + TYPE2, or just TYPE2 when both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND " +
                    "TYPE2 = 'Diğer' THEN TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END "
    );
    /**
     * Level 1 and level 2 are each filtered to one value, so only TYPE3 varies.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END "
    );
    /**
     * Level 1 and level 3 are each filtered to one value, so only TYPE2 varies.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END "
    );
    /**
     * Level 2 and level 3 are each filtered to one value, so only TYPE1 varies.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(
            " CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END "
    );
    /**
     * The label expressions for the Billitem, linetype, title and userType details each name a
     * column that the matching inner select fragment produces.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(
            " LEVEL3 "
    );
    private final StringBuilder lineTypeRowDetail = new StringBuilder(
            " LINETYPE "
    );
    private final StringBuilder titleRowDetail = new StringBuilder(
            " TITLE "
    );
    private final StringBuilder userTypeRowDetail = new StringBuilder(
            " TYPENAME "
    );

    /**
     * Names the label TYPE and opens the innermost select. The next fragment must start with a
     * column, which is why commonInner and innerSelect begin without a comma while the type and
     * join fragments begin with one.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(
            " AS TYPE FROM (SELECT  "
    );


    /**
     * Innermost columns for the plain case. COST and DISCOUNTEDCOST are sums over a line's bill
     * items, so the GROUP BY must cover L.ID, L.COMPANYID and BILLDATE, as groupByTop5A does.
     */
    private final StringBuilder commonInner = new StringBuilder(
            " L.ID AS LINEID, " +
                    "BILLDATE,L.COMPANYID,  " +
                    "SUM(BI.COST)           COST,  " +
                    "SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST,  " +
                    "IIF(SUM(BI.DISCOUNTEDCOST) IS NULL, NULL, SUM(BI.COST) - SUM(BI.DISCOUNTEDCOST)) AS CALCULATEDDIFF "
    );

    /**
     * Innermost columns with a type filter. The bill item sums become ITEMCOST and
     * ITEMDISCOUNTEDCOST, while COST and DISCOUNTEDCOST come unaggregated from Lines. That is why
     * innerGroupByLines must join the GROUP BY whenever this fragment is used.
     */
    private final StringBuilder commonInnerItem = new StringBuilder(
            " L.ID AS LINEID, " +
                    "BILLDATE,L.COMPANYID,  " +
                    "SUM(BI.COST)           ITEMCOST,  " +
                    "SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST,  " +
                    "L.DISCOUNTEDCOST DISCOUNTEDCOST,  " +
                    "L.COST          COST,  " +
                    "IIF(SUM(BI.DISCOUNTEDCOST) IS NULL, NULL, SUM(BI.COST) - SUM(BI.DISCOUNTEDCOST)) AS CALCULATEDDIFF "
    );


    /**
     * Adds the LEVEL3 column for the Billitem detail; innerGroupByLevel3 must follow in the GROUP
     * BY.
     */
    private final StringBuilder innerSelectLevel3 = new StringBuilder(
            ", BI.LEVEL3 "
    );
    /**
     * This fragment and the four after it are interleaved with five localized bundle labels, each
     * placed between the closing quote of one fragment and the opening quote of the next. Together
     * they build CASE WHEN LINETYPE 1 to 5 THEN label END AS LINETYPE, and any other line type
     * gives NULL. TYPE1NULLCHECK is always NULL in this variant.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(
            ", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '"
    );
    private final StringBuilder innerSelectLineType2 = new StringBuilder(
            "' WHEN LINETYPE=2 THEN '"
    );
    private final StringBuilder innerSelectLineType3 = new StringBuilder(
            "' WHEN LINETYPE=3 THEN '"
    );
    private final StringBuilder innerSelectLineType4 = new StringBuilder(
            "' WHEN LINETYPE=4 THEN '"
    );
    private final StringBuilder innerSelectLineType5 = new StringBuilder(
            "' WHEN LINETYPE=5 THEN '"
    );
    private final StringBuilder closeInnerSelectLineType = new StringBuilder(
            "' END AS LINETYPE "
    );
    /**
     * Maps BIT.TYPE1 codes to fixed labels and falls back to '?', which every row detail CASE
     * tests first. TYPE1NULLCHECK is 1 only when BIT.TYPE1 is NULL, for example when the left join
     * finds no BillItemTypes row.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(
            ", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
                    "WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
                    "WHEN BIT.TYPE1 = 3 THEN 'Roaming' " +
                    "WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
                    "WHEN BIT.TYPE1 = 12 THEN 'Özel' " +
                    "WHEN BIT.TYPE1 = 4 THEN 'Diğer' " +
                    "ELSE '?' " +
                    "END                           AS TYPE1 "
    );
    /**
     * For level-2 codes, 0 becomes '-', which the row detail expressions treat as no level-2 part,
     * and unlisted codes become '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(
            ", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
                    "WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' " +
                    "WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
                    "WHEN BIT.TYPE2 = 6 THEN 'Diğer' " +
                    "ELSE '?' " +
                    "END                           AS TYPE2 "
    );
    /**
     * Codes 7 and 8 take the named parameters :discount and :bulkDiscount. Every query built with
     * this fragment must therefore run with those values bound, as getBreakdownBar does.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(
            ", CASE WHEN BIT.TYPE3 = 0 THEN '-' " +
                    "WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' " +
                    "WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' " +
                    "WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
                    "WHEN BIT.TYPE3 = 7 THEN :discount " +
                    "WHEN BIT.TYPE3 = 8 THEN :bulkDiscount " +
                    "ELSE '?' " +
                    "END                           AS TYPE3 "
    );
    /**
     * A line with USERID 0 or NULL gets '-' in place of a title. The CASE reads L.USERID, so
     * innerGroupByTitle groups by it as well as by U.TITLE.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(
            ", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE "
    );
    /**
     * Applies the same '-' rule to the user type name and needs joinUserType for the UT alias.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(
            ", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME "
    );
    /**
     * Base tables for every detail. Each bill item is left-joined to its line and its item type,
     * while the inner join to Company drops items whose line has no matching company row. Extra
     * joins and then the getWhereClause output follow directly.
     */
    private final StringBuilder fromTablesBegin = new StringBuilder(
            " FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
                    "JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID " +
                    "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID  "
    );
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(
            ", BI.LEVEL3 "
    );
    private final StringBuilder innerGroupByLineType = new StringBuilder(
            ", LINETYPE "
    );
    private final StringBuilder innerGroupByType1 = new StringBuilder(
            ", BIT.TYPE1 "
    );
    private final StringBuilder innerGroupByType2 = new StringBuilder(
            ", BIT.TYPE2 "
    );
    private final StringBuilder innerGroupByType3 = new StringBuilder(
            ", BIT.TYPE3 "
    );
    /**
     * Also lists L.USERID, which the CASE in innerSelectTitle reads; innerGroupByUserType does the
     * same for innerSelectUserType.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(
            ", U.TITLE, L.USERID "
    );
    /**
     * Required alongside commonInnerItem or innerSelectItem, whose L.COST and L.DISCOUNTEDCOST are
     * not aggregated.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(
            ", L.COST,L.DISCOUNTEDCOST "
    );
    private final StringBuilder innerGroupByUserType = new StringBuilder(
            ", UT.TYPENAME, L.USERID "
    );
    /**
     * Supplies the U alias for innerSelectTitle. It is appended after fromTablesBegin and before
     * the where clause.
     */
    private final StringBuilder joinTitle = new StringBuilder(
            " LEFT JOIN Users U on U.USERID = L.USERID "
    );
    /**
     * Joins users and their types for innerSelectUserType.
     */
    private final StringBuilder joinUserType = new StringBuilder(
            " LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE "
    );
    /**
     * Groups the innermost rows of the top-5 statement per line, company and bill date; the
     * detail's own GROUP BY columns follow.
     */
    private final StringBuilder groupByTop5A = new StringBuilder(
            "  GROUP BY L.ID,L.COMPANYID,BILLDATE "
    );
    /**
     * Closes six nested selects, from the innermost A out to the level opened by midTop5Selector.
     * The SUM level and its wrapper stay open for the filter, GROUP BY TYPE and ORDER BY that
     * follow. Adding or removing a FROM ( level in the top-5 fragments needs a matching change
     * here.
     */
    private final StringBuilder groupByTop5Close = new StringBuilder(
            " ) A ) AB ) D ) E ) F ) G "
    );
    /**
     * Collapses the top-5 statement to one row per TYPE label, summing across companies and
     * months.
     */
    private final StringBuilder groupByTop5B = new StringBuilder(
            "  GROUP BY TYPE "
    );
    /**
     * Both statements end with ORDER BY and rely on sort to append the key.
     */
    private final StringBuilder orderBy = new StringBuilder(
            " ORDER BY "
    );
    private final StringBuilder billCostColumnOrder = new StringBuilder(
            " BILLCOST DESC "
    );
    private final StringBuilder billCountColumnOrder = new StringBuilder(
            " BILLCOUNT DESC "
    );
    private final StringBuilder billItemCostColumnOrder = new StringBuilder(
            " ITEMBILLCOST DESC "
    );
    /**
     * Closes the TOP 5 select and its wrapper after the ORDER BY, so SELECT INTO stores only the
     * TYPE column of up to five rows.
     */
    private final StringBuilder closeTop5Queries = new StringBuilder(
            " ) B) C "
    );
    /**
     * Starts the second statement. Each GRANDTOTAL column sums a measure over all year and month
     * rows of one TYPE: 'Other' with 10 in one month and 20 in another gets 30 on both rows. sort
     * orders by these columns.
     */
    private final StringBuilder selectQueryBegin = new StringBuilder(
            " SELECT *, " +
                    "SUM(BILLCOUNT) OVER (PARTITION BY TYPE)        GRANDTOTALBILLCOUNT, " +
                    "SUM(BILLCOST)   OVER (PARTITION BY TYPE)       GRANDTOTALBILLCOST, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE) GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY TYPE) GRANDTOTALCALCULATEDDIFF "
    );
    /**
     * Aggregates per TYPE and YEAR, plus MONTH when monthly; the matching GROUP BY is
     * commonGroupBy2.
     */
    private final StringBuilder midQueryBegin = new StringBuilder(
            " FROM(SELECT  TYPE, SUM(BILLCOUNT)         BILLCOUNT, SUM(BILLCOST)          BILLCOST, SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, SUM(CALCULATEDDIFF) AS CALCULATEDDIFF, YEAR "
    );
    /**
     * Type-filter counterpart that adds grand totals of the item cost columns, so
     * GRANDTOTALITEMBILLCOST exists when sort picks ITEMBILLCOST.
     */
    private final StringBuilder selectQueryBeginItem = new StringBuilder(
            " SELECT *, " +
                    "SUM(BILLCOUNT) OVER (PARTITION BY TYPE)        GRANDTOTALBILLCOUNT, " +
                    "SUM(BILLCOST)   OVER (PARTITION BY TYPE)       GRANDTOTALBILLCOST, " +
                    "SUM(DISCOUNTEDCOST) OVER (PARTITION BY TYPE) GRANDTOTALDISCOUNTEDCOST, " +
                    "SUM(CALCULATEDDIFF) OVER (PARTITION BY TYPE) GRANDTOTALCALCULATEDDIFF, " +
                    "SUM(ITEMBILLCOST)   OVER (PARTITION BY TYPE)       GRANDTOTALITEMBILLCOST, " +
                    "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY TYPE) GRANDTOTALITEMDISCOUNTEDCOST "
    );
    /**
     * Type-filter counterpart of midQueryBegin that also sums the item cost columns per TYPE and
     * YEAR.
     */
    private final StringBuilder midQueryBeginItem = new StringBuilder(
            " FROM(SELECT  TYPE, SUM(BILLCOUNT)         BILLCOUNT, SUM(BILLCOST)          BILLCOST, SUM(DISCOUNTEDCOST) AS DISCOUNTEDCOST, SUM(ITEMBILLCOST)          ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) AS CALCULATEDDIFF, YEAR "
    );

    /**
     * Repeats the company-and-month totals of midTop5Selector for the second statement.
     */
    private final StringBuilder totalSelect = new StringBuilder(
            " FROM (SELECT * , " +
                    "SUM(BILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE)     TOTALBILLCOUNT, " +
                    "       SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALBILLCOST, " +
                    "       SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALDISCOUNTEDCOST, " +
                    "       SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALCALCULATEDDIFF, " +
                    "   MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)          AS DISTINCTCOUNT "
    );
    /**
     * Type-filter counterpart of totalSelect that adds item cost totals.
     */
    private final StringBuilder totalSelectItem = new StringBuilder(
            " FROM (SELECT * , " +
                    "SUM(BILLCOUNT) OVER (PARTITION BY COMPANYID,BILLDATE)     TOTALBILLCOUNT, " +
                    "       SUM(BILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALBILLCOST, " +
                    "       SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALDISCOUNTEDCOST, " +
                    "       SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,BILLDATE)       TOTALITEMBILLCOST, " +
                    "       SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALITEMDISCOUNTEDCOST, " +
                    "       SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,BILLDATE) TOTALCALCULATEDDIFF, " +
                    "   MAX(ROWNO) OVER (PARTITION BY COMPANYID,BILLDATE)          AS DISTINCTCOUNT "
    );
    /**
     * Appended at three levels of the second statement to carry MONTH up to its GROUP BY.
     * monthDatePart creates MONTH in the innermost select on every call, so only the upper levels
     * depend on the monthly flag.
     */
    private final StringBuilder month = new StringBuilder(
            ", MONTH "
    );
    private final StringBuilder monthDatePart = new StringBuilder(
            ", DATEPART(mm, BILLDATE) AS MONTH "
    );
    /**
     * Replaces any TYPE not stored in #billReportGraph with 'Other', so the first statement of the
     * same string must fill the table first. The labels are compared as text, so both statements
     * must build TYPE with the same row detail expression. YEAR is carried up from here.
     */
    private final StringBuilder selectQueryWithOther = new StringBuilder(
            " FROM (SELECT  CASE WHEN TYPE IN (select TYPE FROM #billReportGraph) THEN TYPE ELSE 'Other' END " +
                    "       AS TYPE, COMPANYID, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY COMPANYID ,BILLCOST, " +
                    "TYPE) ROWNO, BILLCOUNT, BILLDATE, BILLCOST, DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)" +
                    "                                      AS CALCULATEDDIFF, AVG(BILLCOUNT) OVER () AVGBILLCOUNT, AVG(BILLCOST) OVER () AVGBILLCOST, AVG(DISCOUNTEDCOST) OVER ()" +
                    " AVGDISCOUNTEDCOST, AVG(IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)) OVER () AVGCALCULATEDDIFF, YEAR "
    );
    /**
     * Type-filter counterpart of selectQueryWithOther that also carries and averages the item cost
     * columns.
     */
    private final StringBuilder selectQueryWithOtherItem = new StringBuilder(
            " FROM (SELECT  CASE WHEN TYPE IN (select TYPE FROM #billReportGraph) THEN TYPE ELSE 'Other' END " +
                    "       AS TYPE, COMPANYID, ROW_NUMBER() OVER (PARTITION BY COMPANYID,BILLDATE ORDER BY COMPANYID ,BILLCOST, " +
                    "TYPE) ROWNO, BILLCOUNT, BILLDATE, BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)" +
                    "                                      AS CALCULATEDDIFF, AVG(BILLCOUNT) OVER () AVGBILLCOUNT, AVG(BILLCOST) OVER () AVGBILLCOST, AVG(DISCOUNTEDCOST) OVER ()" +
                    " AVGDISCOUNTEDCOST, AVG(ITEMBILLCOST) OVER () AVGITEMBILLCOST, AVG(ITEMDISCOUNTEDCOST) OVER () AVGITEMDISCOUNTEDCOST, AVG(IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST)) OVER () AVGCALCULATEDDIFF, YEAR "
    );
    /**
     * Buckets rows by month start as selectPartition does, and also carries YEAR.
     */
    private final StringBuilder selectQueryOrgPartitioned = new StringBuilder(
            " FROM (SELECT DISTINCT DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS                BILLDATE,  TYPE, " +
                    "COMPANYID, SUM(COST) OVER (PARTITION BY TYPE, BILLDATE,COMPANYID)           BILLCOST,  SUM(DISCOUNTEDCOST) OVER (PARTITION BY " +
                    "TYPE, BILLDATE,COMPANYID) DISCOUNTEDCOST,  COUNT(LINEID) OVER (PARTITION BY TYPE,BILLDATE,COMPANYID)                BILLCOUNT,  YEAR "
    );
    /**
     * Type-filter counterpart that sums item and line-level costs separately.
     */
    private final StringBuilder selectQueryOrgPartitionedItem = new StringBuilder(
            " FROM (SELECT DISTINCT DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS                BILLDATE,  TYPE, " +
                    "COMPANYID, SUM(COST) OVER (PARTITION BY TYPE, BILLDATE,COMPANYID)           BILLCOST,  SUM(DISCOUNTEDCOST) OVER (PARTITION BY " +
                    "TYPE, BILLDATE,COMPANYID) DISCOUNTEDCOST, " +
                    " SUM(ITEMCOST) OVER (PARTITION BY TYPE, BILLDATE,COMPANYID)           ITEMBILLCOST,  SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY " +
                    "TYPE, BILLDATE,COMPANYID) ITEMDISCOUNTEDCOST,  " +
                    "COUNT(LINEID) OVER (PARTITION BY TYPE,BILLDATE,COMPANYID)                BILLCOUNT,  YEAR "
    );

    /**
     * Innermost columns of the second statement. YEAR is taken with DATEPART from the bill date
     * itself, before any month bucketing.
     */
    private final StringBuilder innerSelect = new StringBuilder(
            " BILLDATE, L.ID  AS LINEID, L.COMPANYID, SUM(BI.COST)                 COST, SUM(BI.DISCOUNTEDCOST)       DISCOUNTEDCOST, DATEPART(yy, BILLDATE) AS YEAR "
    );

    /**
     * Type-filter form of innerSelect. Its line-level COST and DISCOUNTEDCOST need
     * innerGroupByLines.
     */
    private final StringBuilder innerSelectItem = new StringBuilder(
            " BILLDATE, L.ID  AS LINEID, L.COMPANYID, SUM(BI.COST)                 ITEMCOST, SUM(BI.DISCOUNTEDCOST)       ITEMDISCOUNTEDCOST, L.COST                 COST, L.DISCOUNTEDCOST       DISCOUNTEDCOST, DATEPART(yy, BILLDATE) AS YEAR "
    );
    /**
     * Groups innermost rows per line, bill date and company. Unlike groupByTop5A, it also groups
     * by LINETYPE.
     */
    private final StringBuilder commonGroupBy1 = new StringBuilder(
            " GROUP BY L.ID, BILLDATE, LINETYPE,L.COMPANYID "
    );
    /**
     * Closes six levels, from A up to the level opened by totalSelect, and leaves the per-TYPE
     * aggregation open for the filter and GROUP BY. The second line-count statement nests to the
     * same depth, so it reuses this closer.
     */
    private final StringBuilder commonGroupBy1Close = new StringBuilder(
            ") A) B) C ) D ) E ) F "
    );
    /**
     * Gives one row per TYPE and YEAR; month follows when monthly, matching the MONTH carried up.
     */
    private final StringBuilder commonGroupBy2 = new StringBuilder(
            " GROUP BY TYPE, YEAR "
    );
    /**
     * Closes the aggregation select so the GRANDTOTAL windows run over its grouped rows.
     */
    private final StringBuilder closeQuery = new StringBuilder(
            " ) D "
    );
    private final StringBuilder totalBillCostColumnOrder = new StringBuilder(
            " GRANDTOTALBILLCOST DESC "
    );
    private final StringBuilder totalItemBillCostColumnOrder = new StringBuilder(
            " GRANDTOTALITEMBILLCOST DESC "
    );
    private final StringBuilder totalBillCountColumnOrder = new StringBuilder(
            " GRANDTOTALBILLCOUNT DESC "
    );
    /**
     * Top-5 statement for line counts. COUNT(GSMNO) runs per TYPE and company, and DISTINCT leaves
     * one row per pair. The five types with the largest summed LINECOUNT go into #billReportGraph.
     * No date partition is used, so counts cover the whole filtered range.
     */
    private final StringBuilder selectTop5LineCount = new StringBuilder(
            "IF OBJECT_ID(N'tempdb..#billReportGraph') IS NOT NULL     " +
                    "BEGIN         DROP TABLE #billReportGraph     " +
                    "END " +
                    "select * into #billReportGraph from " +
                    "(SELECT TYPE       FROM (SELECT DISTINCT TOP 5 " +
                    "TYPE,                                   " +
                    "SUM(LINECOUNT)      LINECOUNT             " +
                    "FROM (SELECT *,                          " +
                    "SUM(LINECOUNT) OVER (PARTITION BY COMPANYID)      TOTALLINECOUNT,                          " +
                    "MAX(ROWNO) OVER (PARTITION BY COMPANYID) AS       DISTINCTCOUNT                   " +
                    "FROM (SELECT *                         " +
                    "FROM (SELECT TYPE,                                      " +
                    "COMPANYID,                                      " +
                    "ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID, TYPE) ROWNO,                                      " +
                    "LINECOUNT                               " +
                    "FROM (SELECT DISTINCT                                                     " +
                    "TYPE,                                                     " +
                    "COMPANYID,                                                     " +
                    "COUNT(GSMNO) OVER (PARTITION BY TYPE, COMPANYID)        LINECOUNT "
    );

    /**
     * Grouping by GSMNO and company gives one row per number, company and detail value before the
     * count.
     */
    private final StringBuilder selectInnerLineCount = new StringBuilder(
            " GSMNO, L.COMPANYID "
    );
    private final StringBuilder groupByLineCount = new StringBuilder(
            " GROUP BY GSMNO, L.COMPANYID "
    );
    /**
     * Second line-count statement. It relabels types outside the top five as 'Other' and sums
     * LINECOUNT per TYPE. The outer select sees one row per TYPE, so GRANDTOTALLINECOUNT equals
     * that row's LINECOUNT.
     */
    private final StringBuilder selectLineCount = new StringBuilder(
            "SELECT *, " +
                    "       SUM(LINECOUNT) OVER (PARTITION BY TYPE)      GRANDTOTALLINECOUNT " +
                    "FROM (SELECT TYPE,             " +
                    " SUM(LINECOUNT)         LINECOUNT       " +
                    "FROM (SELECT *,                    " +
                    "SUM(LINECOUNT) OVER (PARTITION BY COMPANYID)      TOTALLINECOUNT,                    " +
                    "MAX(ROWNO) OVER (PARTITION BY COMPANYID) AS       DISTINCTCOUNT             " +
                    "FROM (SELECT *                   " +
                    "FROM (SELECT CASE WHEN TYPE IN (select TYPE FROM #billReportGraph) THEN TYPE ELSE 'Other' END AS    TYPE,                                " +
                    "COMPANYID,                                " +
                    "ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID, TYPE) ROWNO,                                " +
                    "LINECOUNT                         " +
                    "FROM (SELECT DISTINCT                                               " +
                    "TYPE,                                               " +
                    "COMPANYID,                                               " +
                    "COUNT(GSMNO) OVER (PARTITION BY TYPE,COMPANYID)        LINECOUNT"
    );

    /**
     * Builds the two-statement cost query, binds the localized discount labels used by
     * innerSelectType3, and maps each TYPE, YEAR and optional MONTH row to an entity. It reads the
     * current user from ContextManager for the locale, so a user must be set in the context.
     */
    public List<BarChartReportEntity> getBreakdownBar(BillListReportRequest request) {
        // The same relative-date test appears again below and in the month mapping, and all of
        // them must agree with queryBuilder's monthly flag.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        User user = ContextManager.get().getUser();
        // A monthDiff of 12 forces the monthly layout both in queryBuilder and in the month
        // mapping below.
        int monthDiff = dateTimeUtility.getMonthDiff(request);
        // The messages bundle for the user's locale supplies the labels bound as :discount and
        // :bulkDiscount.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));
        // minDiff stays 0 for non-relative date types, so for them only dateType and monthDiff
        // decide monthly output. For relative types it is minDfiff of the range plus one.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        StringBuilder query = queryBuilder(request, minDiff, isRelativeType, monthDiff);

        // Effectively final copy so the row mapper lambda can read it.
        Long finalMinDiff = minDiff;
        return jdbcTemplate.query(query.toString(), mapParams, (resultSet, i) -> {
            Double[] optionalValues = new Double[0];
            Double[] grandTotalOptionalValues = new Double[0];
            int numOptionalColumns = 0;
            // Only the first five custom definitions are read, to match the five optional builder
            // fields; further definitions still add SQL columns but are not mapped. Each value is
            // read by its placeholder name, and its grand total by GRANDTOTAL plus that name.
            if (request.isHasCustomColumnDefinitions()) {
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Double[numOptionalColumns];
                grandTotalOptionalValues = new Double[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // getObject detects SQL NULL before getDouble, which would return 0. The value
                    // is rounded to the requested digits through Formatter.formatFloatingPoint and
                    // parsed back into a Double.
                    Double cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    Double grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    // Zero becomes null, so a column summing to 0 is treated the same as one with
                    // no value.
                    optionalValues[j] = Objects.nonNull(cValue) && cValue.equals(0d) ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && grandTotalValue.equals(0d) ? null : grandTotalValue;
                }
            }
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            // Each alias reads its own column and grand_total_ plus the alias. Aliases containing
            // itemBillCount are read as ints and others as rounded doubles, and NULL becomes 0 or
            // 0.0. LinkedHashMap keeps the aliases in filter order.
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }
            // A NULL BILLCOUNT becomes the string -1, and a DISCOUNTEDCOST or ITEMDISCOUNTEDCOST
            // equal to 0d maps to null. Item costs are read only with a type filter, because only
            // then do those columns exist. The month test is the exact negation of monthly in
            // queryBuilder, so MONTH is read only when selected: dateType 8, non-relative,
            // monthDiff 3 gives null.
            return BarChartReportEntity.builder()
                    .type(resultSet.getString("TYPE"))
                    .billCount(String.valueOf(resultSet.getObject("BILLCOUNT") == null ? "-1" : resultSet.getInt("BILLCOUNT")))
                    .billCost(resultSet.getObject("BILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
                    .itemCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null || resultSet.getObject("ITEMDISCOUNTEDCOST").equals(0d) ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null || resultSet.getObject("DISCOUNTEDCOST").equals(0d) ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                    .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                    .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                    .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                    .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                    .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                    .dynamicValues(dynamicValues)
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .year(resultSet.getInt("YEAR"))
                    .month(request.getDateType() > 7 && (!isRelativeType || finalMinDiff > 527041L) && monthDiff != 12 ? null : resultSet.getShort("MONTH"))
                    .build();
        });
    }

    /**
     * Runs the line-count query and maps each TYPE row to its LINECOUNT, using 0 when that is
     * NULL. The line-count fragments reference no named parameters, so an empty map is passed.
     */
    public List<BarChartReportEntity> getLineCount(BillListReportRequest request) {
        String query = queryBuilder(request).toString();
        return jdbcTemplate.query(query, Collections.emptyMap(), (resultSet, i) ->
                BarChartReportEntity.builder()
                        .type(resultSet.getString("TYPE"))
                        .count(resultSet.getObject("LINECOUNT") == null ? 0
                                : resultSet.getInt("LINECOUNT"))
                        .build());
    }

    /**
     * Assembles both statements of the cost breakdown. The two halves use the same detail switch,
     * so that TYPE labels match for the 'Other' test in selectQueryWithOther.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, Long minDiff, boolean isRelativeType, int monthDiff) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A new BillReportsFilter is made per call. Its getWhereClause output goes after the FROM
        // and joins of both statements.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder query = new StringBuilder();
        // Strips whitespace and removes every '-', so '-itemCost' becomes 'itemCost'. sort uses
        // the result to pick the ORDER BY column.
        String tempSort = request.getSort().strip().replace("-", "");
        boolean isItemOrder = (request.getSort().strip().replace("-", "").equals("itemCost") || request.getSort().strip().replace("-", "").equals("itemDiscountedCost"));
        // Item cost sorts need ITEMBILLCOST, which exists only with a type filter. Without one the
        // key becomes 'organization', which reaches sort's default branch and orders by BILLCOST
        // unless a filter alias has that name.
        if (isItemOrder && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }
        // monthly decides whether MONTH is carried up and grouped on, and getBreakdownBar's month
        // mapping uses its exact negation. For example, dateType 5 is monthly whatever the range.
        boolean monthly = request.getDateType() <= 7 || (isRelativeType && minDiff <= 527041L) || monthDiff == 12;
        List<String> subDetails = List.of("title", "linetype", "userType");
        // True for any non-empty detail other than title, linetype and userType; sort then maps a
        // billCount key to BILLCOST.
        boolean isBillItem = StringUtils.hasLength(request.getDetail()) && (subDetails.stream().noneMatch(subDetail -> request.getDetail().equals(subDetail)));
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFinalNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition with placeholder P yields four fragments: the formula as P plus DETAIL
        // at the custom-formula level, its sum as P per TYPE, its company-and-month total as TOTAL
        // plus P, and its per-TYPE sum as GRANDTOTAL plus P. A formula may only reference columns
        // available at the startOptionalColumnSelector level.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFinalNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName());
                customTotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER (PARTITION BY COMPANYID, BILLDATE) ").append("TOTAL").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append(") OVER (PARTITION BY TYPE) ").append("GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSum = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        // innerSelect, aliases and aggregations are read by the same index, so aliases and
        // aggregations must be at least as long as innerSelect. Each aggregation is reused
        // windowed per TYPE, month and company, plain per TYPE, per company and month as total_
        // alias, and per TYPE as grand_total_ alias.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY TYPE, BILLDATE, COMPANYID) ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterSum.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY COMPANYID, BILLDATE) ").append("total_").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY TYPE) ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }
        // First statement, from the outer level inward: top-5 sums, company-month totals, custom
        // formulas, row numbering, month bucketing and the TYPE label level. Each Item or plain
        // pair is picked by the same getHasTypeFilter test, because an Item fragment reads item
        // columns that only the Item fragments beneath it produce.
        query.append(request.getHasTypeFilter() ? startTop5SelectorItem : startTop5Selector).append(billItemTypeFilterSum)
                .append(request.isHasCustomColumnDefinitions() ? customColumnFinalNames : "")
                .append(request.getHasTypeFilter() ? midTop5SelectorItem : midTop5Selector).append(billItemTypeFilterTotal)
                .append(request.isHasCustomColumnDefinitions() ? customTotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.getHasTypeFilter() ? startSelectQueryItem : startSelectQuery).append(billItemTypeFilterColumns)
                .append(request.getHasTypeFilter() ? selectPartitionItem : selectPartition).append(billItemTypeFilterSumPartitionByOrgDate)
                .append(selectType);
        // Picks the label expression and innermost columns for the detail. Every case ends with
        // the detail's GROUP BY columns and groupByTop5Close.
        switch (request.getDetail()) {
            case "Billitemtype_L1":
                query.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner)
                        .append(innerSelectType1).append(billItemTypeFilterInnerColumns).append(fromTablesBegin)
                        .append(filter.getWhereClause(request))
                        .append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1)
                        .append(groupByTop5Close);
                break;

            case "Billitemtype_L2":
                // With both filters set, the full joined label is kept; a single-valued filter on
                // one level drops that constant part. A filter with several values keeps the full
                // label.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    query.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    query.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    query.append(type2RowDetailWithFilter2);
                } else {
                    query.append(type2RowDetail);
                }
                query.append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner)
                        .append(innerSelectType1).append(innerSelectType2).append(billItemTypeFilterInnerColumns).
                        append(fromTablesBegin)
                        .append(filter.getWhereClause(request))
                        .append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2).append(groupByTop5Close);
                break;

            case "Billitemtype_L3":
                // Single-valued filters remove their level from the label; single values on levels
                // 1 and 3 leave only TYPE2 through type3RowDetailWithFilter13. When all three
                // filters are set, the full label is used whatever their sizes.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    query.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        query.append(type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                        query.append(type3RowDetailWithFilter12);
                    } else {
                        query.append(type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        query.append(type3RowDetailWithFilter23);
                    } else {
                        query.append(type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                    query.append(type3RowDetailWithFilter3);
                } else {
                    query.append(type3RowDetail);
                }
                query.append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner).append(innerSelectType1)
                        .append(innerSelectType2).append(innerSelectType3).append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(filter.getWhereClause(request)).append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1).append(innerGroupByType2).append(innerGroupByType3)
                        .append(groupByTop5Close);
                break;

            case "Billitem":
                query.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner)
                        .append(innerSelectType1).append(innerSelectLevel3)
                        .append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1).append(innerGroupByLevel3)
                        .append(groupByTop5Close);
                break;

            // Line type labels come from the message bundle of the user's locale and are placed
            // into the CASE built by the innerSelectLineType fragments.
            case "linetype":
                query.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner)
                        .append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).
                        append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByLineType).append(groupByTop5Close);
                break;

            // The title and userType cases need their user joins between fromTablesBegin and the
            // where clause.
            case "title":
                query.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner).append(innerSelectTitle)
                        .append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin)
                        .append(joinTitle).append(filter.getWhereClause(request)).append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByTitle)
                        .append(groupByTop5Close);
                break;
            case "userType":
                query.append(userTypeRowDetail).
                        append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? commonInnerItem : commonInner).append(innerSelectUserType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(joinUserType).append(filter.getWhereClause(request)).append(groupByTop5A)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByUserType).append(groupByTop5Close);
                break;

            default:
                break;
        }
        // This filter clause from BillReportsUtility comes after the six closed levels and before
        // GROUP BY TYPE, so it applies to rows that carry the company-and-month totals.
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true));
        query.append(groupByTop5B)
                .append(orderBy);


        // The top five are chosen by the same key as the final order, but without the GRANDTOTAL
        // prefix, so BILLCOST DESC is appended here.
        sort(request, query, tempSort, isBillItem, false);

        // Ends the first statement. The second follows in the same string, so both run in one call
        // and #billReportGraph is filled before the IN test reads it.
        query.append(closeTop5Queries);
        // Second statement, from the outer level inward: grand totals, per TYPE and YEAR sums,
        // company-month totals, custom formulas, 'Other' relabelling with row numbering, and month
        // bucketing. The month column is appended at each level only when monthly.
        query.append(request.getHasTypeFilter() ? selectQueryBeginItem : selectQueryBegin)
                .append(billItemTypeFilterGrandTotal)
                .append(request.isHasCustomColumnDefinitions() ? customGrandTotalColumnNames : "")
                .append(request.getHasTypeFilter() ? midQueryBeginItem : midQueryBegin)
                .append(billItemTypeFilterSum)
                .append(request.isHasCustomColumnDefinitions() ? customColumnFinalNames : "")
                .append(monthly ? month : "")
                .append(request.getHasTypeFilter() ? totalSelectItem : totalSelect).append(billItemTypeFilterTotal)
                .append(request.isHasCustomColumnDefinitions() ? customTotalColumnNames : "")
                .append(startOptionalColumnSelector)
                .append(request.isHasCustomColumnDefinitions() ? customColumnFormulasAndDetailNames : "")
                .append(request.getHasTypeFilter() ? selectQueryWithOtherItem : selectQueryWithOther).append(monthly ? month : "")
                .append(billItemTypeFilterColumns)
                .append(request.getHasTypeFilter() ? selectQueryOrgPartitionedItem : selectQueryOrgPartitioned)
                .append(monthly ? month : "")
                .append(billItemTypeFilterSumPartitionByOrgDate).append(selectType);
        // Mirrors the first switch with innerSelect fragments, which add YEAR and, through
        // monthDatePart, MONTH.
        switch (request.getDetail()) {
            case "Billitemtype_L1":

                query.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart)
                        .append(innerSelectType1).append(billItemTypeFilterInnerColumns).append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1)
                        .append(commonGroupBy1Close);
                break;

            case "Billitemtype_L2":
                // This choice must stay the same as in the first switch. Otherwise the labels
                // stored in #billReportGraph do not match, and every row becomes 'Other'.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    query.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    query.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    query.append(type2RowDetailWithFilter2);
                } else {
                    query.append(type2RowDetail);
                }
                query.append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart).append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(billItemTypeFilterInnerColumns).
                        append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(commonGroupBy1Close);
                break;

            case "Billitemtype_L3":
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    query.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        query.append(type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                        query.append(type3RowDetailWithFilter12);
                    } else {
                        query.append(type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        query.append(type3RowDetailWithFilter23);
                    } else {
                        query.append(type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                    query.append(type3RowDetailWithFilter3);
                } else {
                    query.append(type3RowDetail);
                }
                query.append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart).append(innerSelectType1)
                        .append(innerSelectType2).append(innerSelectType3).append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(filter.getWhereClause(request)).append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1).append(innerGroupByType2).append(innerGroupByType3)
                        .append(commonGroupBy1Close);
                break;

            case "Billitem":
                query.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart).append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByType1).append(innerGroupByLevel3)
                        .append(commonGroupBy1Close);
                break;

            case "linetype":
                query.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart).append(innerSelectLineType1)
                        .append(bundle.getString("Voice")).append(innerSelectLineType2).
                        append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType)
                        .append(billItemTypeFilterInnerColumns).
                        append(fromTablesBegin).append(filter.getWhereClause(request)).append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByLineType).append(commonGroupBy1Close);
                break;
            case "title":
                query.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart).append(innerSelectTitle)
                        .append(billItemTypeFilterInnerColumns).
                        append(fromTablesBegin).append(joinTitle)
                        .append(filter.getWhereClause(request)).append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByTitle)
                        .append(commonGroupBy1Close);
                break;

            case "userType":
                query.append(userTypeRowDetail).
                        append(asTypeAndInnerSelectStart).append(request.getHasTypeFilter() ? innerSelectItem : innerSelect).append(monthDatePart).append(innerSelectUserType)
                        .append(billItemTypeFilterInnerColumns)
                        .append(fromTablesBegin).append(joinUserType).append(filter.getWhereClause(request)).append(commonGroupBy1)
                        .append(request.getHasTypeFilter() ? innerGroupByLines : "")
                        .append(innerGroupByUserType).append(commonGroupBy1Close);
                break;
            default:
                break;
        }
        // Groups by TYPE and YEAR, plus MONTH when monthly, then closes the aggregation so the
        // GRANDTOTAL windows of selectQueryBegin run over the grouped rows.
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true)).append(commonGroupBy2)
                .append(monthly ? month : "")
                .append(closeQuery)
                .append(orderBy);

        // With isGrandTotal true, sort prefixes the key with GRANDTOTAL, as in GRANDTOTALBILLCOST
        // DESC, so types are ordered by their total across all periods.
        sort(request, query, tempSort, isBillItem, true);
        // Logs the full SQL at debug level, with the custom formulas and bundle labels already
        // inserted.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the two-statement line-count query with the same temp-table pattern. The top five
     * TYPE labels are chosen by LINECOUNT, then per-TYPE sums merge the rest into 'Other', ordered
     * by GRANDTOTALLINECOUNT.
     */
    private StringBuilder queryBuilder(BillListReportRequest request) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder query = new StringBuilder();
        // selectTop5LineCount leaves six selects open, and selectType plus
        // asTypeAndInnerSelectStart add two more. groupByTop5Close and then closeTop5Queries close
        // all eight.
        query.append(selectTop5LineCount).append(selectType);
        // Only linetype, title and userType have cases here.
        switch (request.getDetail()) {

            case "linetype":
                query.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(selectInnerLineCount)
                        .append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).
                        append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(groupByLineCount)
                        .append(innerGroupByLineType).append(groupByTop5Close);
                break;

            case "title":
                query.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart).append(selectInnerLineCount)
                        .append(innerSelectTitle)
                        .append(fromTablesBegin)
                        .append(joinTitle).append(filter.getWhereClause(request)).append(groupByLineCount)
                        .append(innerGroupByTitle)
                        .append(groupByTop5Close);
                break;
            case "userType":
                query.append(userTypeRowDetail).
                        append(asTypeAndInnerSelectStart).append(selectInnerLineCount).append(innerSelectUserType)
                        .append(fromTablesBegin).append(joinUserType).append(filter.getWhereClause(request)).append(groupByLineCount)
                        .append(innerGroupByUserType).append(groupByTop5Close);
                break;

            default:
                break;
        }
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true));
        // The top five types are always chosen by LINECOUNT DESC; the request's sort key is not
        // used.
        query.append(groupByTop5B)
                .append(orderBy)
                .append(" LINECOUNT DESC ").append(closeTop5Queries);
        // selectLineCount leaves five selects open and the two label levels add two more.
        // commonGroupBy1Close closes six, and closeQuery closes the last after GROUP BY TYPE.
        query.append(selectLineCount).append(selectType);
        switch (request.getDetail()) {
            case "linetype":
                query.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart).append(selectInnerLineCount)
                        .append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).
                        append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType)
                        .append(fromTablesBegin).append(filter.getWhereClause(request))
                        .append(groupByLineCount)
                        .append(innerGroupByLineType).append(commonGroupBy1Close);
                break;
            case "title":
                query.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart).append(selectInnerLineCount)
                        .append(innerSelectTitle)
                        .append(fromTablesBegin).append(joinTitle).append(filter.getWhereClause(request))
                        .append(groupByLineCount)
                        .append(innerGroupByTitle).append(commonGroupBy1Close);
                break;
            case "userType":
                query.append(userTypeRowDetail).
                        append(asTypeAndInnerSelectStart).append(selectInnerLineCount).append(innerSelectUserType)
                        .append(fromTablesBegin).append(joinUserType).append(filter.getWhereClause(request))
                        .append(groupByLineCount)
                        .append(innerGroupByUserType).append(commonGroupBy1Close);
                break;
            default:
                break;
        }
        query.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true)).append(groupByTop5B).append(closeQuery).append(orderBy)
                .append(" GRANDTOTALLINECOUNT DESC ");
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Appends the ORDER BY key for tempSort to result. With isGrandTotal it first writes
     * GRANDTOTAL, so the key names the per-TYPE grand total column, such as GRANDTOTALBILLCOUNT
     * DESC. Every branch appends a key, so ORDER BY is never left bare.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean isBillItem, boolean isGrandTotal) {
        result.append(isGrandTotal ? "GRANDTOTAL" : "");
        switch (tempSort) {
            case "cost":
            case "calculatedDiff":
            case "calculatedCost":
            case "itemCost":
            case "itemDiscountedCost":
                // With a type filter, every cost-like key orders by ITEMBILLCOST, which exists in
                // both statements only through the Item fragments.
                if (request.getHasTypeFilter()) {
                    result.append("ITEMBILLCOST ").append("DESC");
                } else {
                    result.append("BILLCOST ").append("DESC");
                }
                break;
            case "billCount":
                // For bill item details, a billCount key still orders by BILLCOST.
                if (!isBillItem) {
                    result.append("BILLCOUNT ").append("DESC");
                } else {
                    result.append("BILLCOST ").append("DESC");
                }
                break;
            default:
                // An optional key such as optional1 is used only if a custom definition has that
                // exact placeholder name. The column is that name in the first statement and
                // GRANDTOTAL plus that name in the second, matching queryBuilder's naming.
                if (request.isHasCustomColumnDefinitions() && "optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                    result.append("optional1").append(" DESC ");
                } else if (request.isHasCustomColumnDefinitions() && "optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                    result.append("optional2").append(" DESC ");
                } else if (request.isHasCustomColumnDefinitions() && "optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                    result.append("optional3").append(" DESC ");
                } else if (request.isHasCustomColumnDefinitions() && "optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                    result.append("optional4").append(" DESC ");
                } else if (request.isHasCustomColumnDefinitions() && "optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                        .map(CustomColumnDefinition::getColumnPlaceholderName)
                        .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                    result.append("optional5").append(" DESC ");
                } else if (!isBillItem && request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    boolean isSet = false;
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            // The grand-total alias column is named grand_total_ plus the alias,
                            // not GRANDTOTAL plus the alias. So when isGrandTotal is set, the
                            // GRANDTOTAL just written is swapped, and ORDER BY GRANDTOTAL becomes
                            // ORDER BY grand_total_ alias DESC.
                            int idx = result.lastIndexOf("GRANDTOTAL");
                            if (idx != -1) {
                                result.replace(idx, idx + "GRANDTOTAL".length(), "grand_total_");
                            }
                            result.append(alias).append(" DESC");
                            isSet = true;
                            break;
                        }
                    }
                    // Falls back to BILLCOST only when no alias matched.
                    result.append(!isSet ? "BILLCOST DESC" : "");
                } else {
                    result.append("BILLCOST DESC");
                }
        }
    }

    /**
     * Reads a column as a rounded double when dataType is 'd' and as an int otherwise. Unlike the
     * fixed columns in getBreakdownBar, SQL NULL becomes 0.0 or 0 here instead of null.
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, Integer decimalPlaces) throws SQLException {
        Object value = resultSet.getObject(columnName);
        if (value == null) {
            if (dataType.equals("d")) {
                return 0.0;
            }
            return 0;
        }
        // Rounds through Formatter.formatFloatingPoint to decimalPlaces and parses the string back
        // into a Double.
        if (dataType.equals("d")) {
            return Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces));
        }
        return resultSet.getInt(columnName);
    }

    /**
     * Set once by the only constructor, which Spring uses for injection.
     */
    private DateTimeUtility dateTimeUtility;
    private NamedParameterJdbcTemplate jdbcTemplate;

    public BillCompanyBreakdownBarReportRepository(final DateTimeUtility dateTimeUtility, final NamedParameterJdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.jdbcTemplate = jdbcTemplate;
    }

}
