/*
 * Builds the T-SQL text for the per-site bill list and bill detail reports out of fixed
 * StringBuilder fragments, runs it through NamedParameterJdbcTemplate and maps every row to a
 * BillDetailReport. getBillList sends the request through queryBuilder, which nests window sums
 * per site, company and optionally bill date, then adds the unit filter, an ORDER BY from sort and
 * OFFSET/FETCH paging. getBillDetail sends it through detailQueryBuilder, which splits each site
 * into detail rows keyed by TYPE, keeps at most @limit rows per site by merging the rest into one
 * 'DIGER' row, ranks site groups with DENSE_RANK and pages by that rank. Detail value filters add
 * MIN, MAX, AVG and delta window columns through setDetailColumns and appendRangeDetailColumns,
 * and matching WHERE conditions through buildBetweenClause. The fragment fields are only read
 * after construction; each request's text is built in local builders, and both mappers share
 * resolveOptionalColumnValues for formatting.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.IBillSiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

// SQL fragment builders, kept as string builders, used to compose the bill site
// report queries with and without dates and items.
/**
 * Repository for the bill site report. The report queries are built from the
 * reusable SQL text fragments held in the fields below.
 *
 * SQL fragment builders used to assemble the bill-by-site report queries: window
 * aggregate expressions (average, minimum, maximum and delta per column) and the
 * select-list strings for the sum-details views with and without date and item columns.
 *
 * Holds the reusable SQL text fragments used to assemble the bill site detail report queries.
 *
 * Maps each row of the site bill detail query to one BillDetailReport. A row carries its own
 * values, the columns prefixed TOTAL and GRANDTOTAL, and the DISTINCTCOUNT, DENSERANK and RCOUNT
 * columns, so every row holds both its detail and the totals shown beside it.
 *
 * Builds SQL text for the bill site report's detail-value filters. It writes range conditions into
 * a query builder and records the columns those conditions use. Column names are padded with a
 * space on each side so the indexOf duplicate checks match whole names only. For example, "
 * DELTABILLCOUNT " is not found inside " LEADDELTABILLCOUNT ", because a 'D' comes before it
 * there, not a space.
 *
 * Builds the ORDER BY part of bill site report queries. Each sort key maps to a fixed column name,
 * and unknown keys fall back to ordering by site name.
 *
 * Repository for the per-site bill report. This part holds the ORDER BY builder and the cell
 * formatting used when reading rows.
 */
@Repository
public class BillSiteReportRepository implements IBillSiteReportRepository, LoggerSupport {

    //region FIELDS

    //// Service
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Closes derived table C, the per-site level wrapped by the outer count select. The unit
     * min/max WHERE from BillReportsUtility is appended right after it, so that filter belongs to
     * the outermost SELECT and is applied before its COUNT(*) OVER () and grand-total windows,
     * which therefore only count rows that pass it.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");

    /**
     * Middle and inner select text for the bill list grouped by bill date, used by queryBuilder
     * when there is no type filter. The window sums give every line row of one site, company and
     * bill date the same totals, so the SELECT DISTINCT in front of it keeps one row per group:
     * three lines costing 10, 20 and 30 each carry BILLCOST 60 and collapse to one row.
     * CALCULATEDDIFF is NULL when the discounted sum is NULL, else cost minus discount, e.g. 120 -
     * 100 = 20. The text ends inside the innermost SELECT, whose cost columns and FROM clause are
     * appended next.
     */
    private final StringBuilder query = new StringBuilder(" SITENAME,SITECODE, SITEID, TYPE1NULLCHECK, SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)               BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)     DISCOUNTEDCOST, IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)) AS CALCULATEDDIFF, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    DAYSABROAD, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT BILLDATE, L.SITEID, L.COMPANYID, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME,SITECODE,  INTERNALVOICE                                      INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 INTERNATIONALVOICE, INTERNATIONALSMS                                   INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD, CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");
    /**
     * Same as query but with ITEMBILLCOST and ITEMDISCOUNTEDCOST window sums. Those columns only
     * exist when the innermost select uses itemsBillCost and the BillItems join, which
     * queryBuilder adds together with this fragment whenever the request has a type filter.
     */
    private final StringBuilder queryItem = new StringBuilder(" SITENAME,SITECODE,  SITEID, TYPE1NULLCHECK, SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)               BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)     DISCOUNTEDCOST, IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)) AS CALCULATEDDIFF, SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE)               ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, BILLDATE)     ITEMDISCOUNTEDCOST, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE)    DAYSABROAD, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT BILLDATE, L.SITEID, L.COMPANYID, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME,SITECODE,  INTERNALVOICE                                      INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 INTERNATIONALVOICE, INTERNATIONALSMS                                   INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD, CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");
    /**
     * Variant of query for the list without bill dates: the windows partition only by SITEID and
     * COMPANYID and the innermost select has no BILLDATE, so all dates of a site fold into one
     * row. Domestic calls add three sources with ISNULL defaults, e.g. in-network 10,
     * cross-network NULL and fixed 5 give 15 instead of NULL. The site name is qualified with S
     * because the LC line-count table joined on this path also has a SITENAME column.
     */
    private final StringBuilder queryBill = new StringBuilder(" SITENAME,SITECODE,  SITEID, TYPE1NULLCHECK, SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID)               BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID)     DISCOUNTEDCOST, IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID)) AS CALCULATEDDIFF, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID)    DAYSABROAD, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT L.SITEID, L.COMPANYID, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE,  INTERNALVOICE                                      INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 INTERNATIONALVOICE, INTERNATIONALSMS                                   INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD, CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");
    /**
     * Item variant of queryBill, adding per-site ITEMBILLCOST and ITEMDISCOUNTEDCOST sums;
     * queryBuilder pairs it with itemsBillCost and joinBillItems when a type filter is present.
     */
    private final StringBuilder queryBillItem = new StringBuilder(" SITENAME,SITECODE,  SITEID, TYPE1NULLCHECK, SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID)               BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID)     DISCOUNTEDCOST, IIF(SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) IS NULL, NULL, SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID) - SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID)) AS CALCULATEDDIFF, SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID)               ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID)     ITEMDISCOUNTEDCOST, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID)    DAYSABROAD, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM (SELECT L.SITEID, L.COMPANYID, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE,  INTERNALVOICE                                      INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 INTERNATIONALVOICE, INTERNATIONALSMS                                   INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD, CASE WHEN (SELECT COUNT(*) FROM BillItemTypes WHERE TYPE1 IS NULL) > 0 THEN 1 END           AS TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Opens the FROM of the innermost list select and the T1 subquery that counts Lines rows per
     * site, company and bill date; a site with four line rows on one date gets BILLCOUNT 4 on each
     * of them. T1 is left open so the lines WHERE clause from BillReportsFilter lands inside it
     * and only filtered lines are counted; closeInnerQuery closes it.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID,BILLDATE) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");
    /**
     * Same as fromTables, but the count spans all dates of a site and company, for the list
     * without bill dates.
     */
    private final StringBuilder fromTablesWithoutDate = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY SITEID,L.COMPANYID) AS BILLCOUNT FROM Lines L WITH (NOLOCK)  ");
    /**
     * Joins each line to its bill items and their item types. A line with three items becomes
     * three joined rows; the GROUP BY on L.ID folds them back into one row per line while
     * SUM(BI.COST) adds up the item costs.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * Per-line item sums plus the line's own cost columns. L.COST and L.DISCOUNTEDCOST are not
     * aggregated, so the GROUP BY must also list them; linesBillCostGroupBy or
     * innerGroupByLinesDate supplies that.
     */
    private final StringBuilder itemsBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST,  SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    /**
     * Detail cost columns for bill item breakdowns without a type filter: BILLCOST and
     * DISCOUNTEDCOST become the sums of the item costs inside each line and item-type group, so a
     * type's cost covers only that type's items rather than the whole line cost.
     */
    private final StringBuilder itemsBillCostitem = new StringBuilder(", SUM(BI.COST)  BILLCOST,  SUM(BI.DISCOUNTEDCOST)  DISCOUNTEDCOST  ");
    /**
     * Line-level cost columns for breakdowns by title, line type, user type or date without a type
     * filter; innerGroupByLinesDate adds L.COST and L.DISCOUNTEDCOST to the GROUP BY to match.
     */
    private final StringBuilder itemsBillCostLines = new StringBuilder(", L.COST  BILLCOST,  L.DISCOUNTEDCOST  DISCOUNTEDCOST  ");
    /**
     * Type-filter variant for detail rows without bill dates: item sums per line, while BILLCOST
     * and DISCOUNTEDCOST come from linesValue, the per-site-name totals joined by
     * remainingInnerSelectLines, so every row of a site carries the same site-wide cost.
     * innerGroupByLines adds those two columns to the GROUP BY.
     */
    private final StringBuilder itemsValueBillCost = new StringBuilder(", SUM(BI.COST) ITEMBILLCOST,  SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ,  linesValue.COST BILLCOST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST  ");
    /**
     * Plain line cost columns for the list query without a type filter; linesBillCostGroupBy adds
     * L.COST and L.DISCOUNTEDCOST to the GROUP BY.
     */
    private final StringBuilder linesBillCost = new StringBuilder(", L.COST BILLCOST, L.DISCOUNTEDCOST DISCOUNTEDCOST ");
    /**
     * Closes T1 and joins it back on L.ID so each line row gets its BILLCOUNT, then joins Sites
     * and Company for names and codes. All joins are LEFT joins, so lines with no site stay in the
     * result with a NULL site name, which the CASE in the select lists replaces with the
     * company-name label.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID LEFT JOIN Sites S on S.SITEID = L.SITEID LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");
    /**
     * Opens a derived table that counts Lines rows per site and company as itemBillCount, one
     * DISTINCT row per pair. It is left open for a WHERE clause and is closed by
     * closeSelectItemCounts.
     */
    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("LEFT JOIN (SELECT DISTINCT L.SITEID, L.COMPANYID, COUNT(*) OVER (PARTITION BY L.SITEID, L.COMPANYID) AS itemBillCount FROM Lines L WITH (NOLOCK) ");
    /**
     * Closes the count table as T3 and joins it on site and company. NULL = NULL is not true in
     * SQL, so lines without a site need the explicit IS NULL pair to reach the T3 row of their
     * company whose SITEID is also NULL.
     */
    private final StringBuilder closeSelectItemCounts = new StringBuilder(" ) T3 ON (L.SITEID IS NULL AND T3.SITEID IS NULL AND L.COMPANYID = T3.COMPANYID) OR (L.SITEID = T3.SITEID AND L.COMPANYID = T3.COMPANYID) ");

    /**
     * Opens the LC join that counts phone numbers per site for the list without dates. The inner
     * LTEMP rows are distinct number, resolved site name and user triples from the filtered lines;
     * the subquery is left open so a join and WHERE clause can be appended before
     * closeLineCountJoin closes it.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT SITENAME, COUNT(GSMNO) OVER (PARTITION BY SITENAME) LINECOUNT, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Groups LTEMP by site name and number, so one number held by several users counts once: a
     * site whose rows are (X, user 1), (Y, user 1) and (Y, user 2) yields groups X and Y and
     * LINECOUNT 2. GRANDTOTALLINECOUNT counts every site-number group across all sites. The join
     * repeats the site-name CASE, so lines without a site match the LC row labelled with their
     * company name.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY SITENAME, GSMNO) LC ON LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    /**
     * With bill dates shown, line counts are not computed: a single-row table of NULLs joined ON
     * 1=1 keeps LINECOUNT and GRANDTOTALLINECOUNT in scope, so the shared select lists and GROUP
     * BY still resolve, and the mappers print an empty string for them.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * Opens the SELECT DISTINCT level that removes the duplicate rows left by the window sums, one
     * row per site, company and date remaining.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves a bill date to the first day of its month: for day 17, 1 - 17 = -16 days are added,
     * giving day 1. Window partitions in the same SELECT still refer to the source BILLDATE, since
     * a SELECT-list alias is not visible to that SELECT's own OVER clauses.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps the bill date as stored; chosen when request.getFullDate() equals 1. In the detail
     * query it is also used to pass BILLDATE up unchanged from a lower level that already chose
     * the date form.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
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
     * Type-filter version of outerOuterSelectDetail, adding grand totals of ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST summed straight over the rows, since those row values split the site
     * totals rather than repeat them.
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
     * rounded to two decimals, so 10.40 stays 10.40. Item costs are summed as they are.
     */
    private final StringBuilder outerOuterSelectDetailWithoutDateDetailItem = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) AS GRANDTOTALBILLCOST, " +
            "CAST(ROUND(SUM(CAST(TOTALDISCOUNTEDCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 2) AS DECIMAL(19, 2)) AS GRANDTOTALDISCOUNTEDCOST, " +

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

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    /**
     * Outermost select of the list query with a type filter. RCOUNT is the number of rows before
     * OFFSET/FETCH trims the page, because window functions run before the paging clause, and each
     * GRANDTOTAL sums a column over all filtered rows; only this variant has the item cost grand
     * totals.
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
     * Opens level C, whose column list (outerSelect or outerSelectBill plus item, type-filter and
     * custom columns) reads from the DISTINCT rows; closeCountQuery later closes it.
     */
    private final StringBuilder fromSelectList = new StringBuilder(" FROM (SELECT ");
    /**
     * Column list of the per-site list level with bill dates. Custom column formulas are appended
     * right after it, so they are evaluated against the one-row-per-site-and-date results of the
     * DISTINCT level below.
     */
    private final StringBuilder outerSelect = new StringBuilder(" BILLDATE, " +
            "SITENAME," +
            "SITECODE, " +
            "SITEID, " +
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
     * Same columns as outerSelect without BILLDATE, for the list without bill dates.
     */
    private final StringBuilder outerSelectBill = new StringBuilder("SITENAME," +
            "SITECODE, " +
            "SITEID, " +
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
     * Item cost columns added to either list column list when the request has a type filter; they
     * come from queryItem or queryBillItem.
     */
    private final StringBuilder outerSelectItem = new StringBuilder(",ITEMBILLCOST, ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST ");
    /**
     * GROUP BY of the innermost list select with bill dates. It includes L.ID, so the rows
     * multiplied by the BillItems join fold back to one row per line, and it repeats every plain
     * column and expression of the select list, as T-SQL requires for non-aggregated columns next
     * to SUM(BI.COST). The ISNULL sums appear as full expressions because a GROUP BY cannot use
     * their select-list aliases.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE, " +
            "L.ID, " +
            "L.COMPANYID, " +
            "COMPANYNAME, " +

            "L.SITEID, " +
            "SITENAME," +
            "SITECODE, " +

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
     * SITENAME is qualified with D here.
     */
    private final StringBuilder groupByBill = new StringBuilder(" GROUP BY L.ID," +
            " L.COMPANYID, " +
            "COMPANYNAME, " +
            "L.SITEID, " +
            "S.SITENAME," +
            "SITECODE, " +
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
     * Closes the innermost list select as A and the DISTINCT level as B.
     */
    private final StringBuilder closeSelect = new StringBuilder("  ) A ) B ");
    /**
     * Appended after either list GROUP BY so the unaggregated L.COST and L.DISCOUNTEDCOST from
     * linesBillCost or itemsBillCost are grouped.
     */
    private final StringBuilder linesBillCostGroupBy = new StringBuilder(", L.COST, L.DISCOUNTEDCOST ");
    /**
     * Outermost list select without a type filter; like outerCountSelectItem it computes RCOUNT
     * and the grand totals over all filtered rows before OFFSET/FETCH keeps one page.
     */
    private final StringBuilder outerCountSelect = new StringBuilder(" SELECT *, COUNT(*) OVER () RCOUNT, SUM(BILLCOUNT) OVER ()         GRANDTOTALBILLCOUNT, SUM(BILLCOST) OVER ()          GRANDTOTALBILLCOST, SUM(DISCOUNTEDCOST) OVER ()    GRANDTOTALDISCOUNTEDCOST, SUM(CALCULATEDDIFF) OVER ()    GRANDTOTALCALCULATEDDIFF, SUM(DOMESTICCALL) OVER ()          GRANDTOTALDOMESTICCALL, SUM(DOMESTICSMS) OVER ()    GRANDTOTALDOMESTICSMS, SUM(DOMESTICINTERNET) OVER ()    GRANDTOTALDOMESTICINTERNET, SUM(ROAMINGCALL) OVER ()          GRANDTOTALROAMINGCALL, SUM(ROAMINGSMS) OVER ()    GRANDTOTALROAMINGSMS, SUM(ROAMINGINTERNET) OVER ()    GRANDTOTALROAMINGINTERNET, SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD, SUM(ABROADCALL) OVER ()          GRANDTOTALABROADCALL, SUM(ABROADSMS) OVER ()    GRANDTOTALABROADSMS, SUM(INTERCOMPANY) OVER ()    GRANDTOTALINTERCOMPANY ");

 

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
     * Type-filter version of outerSelectDetailWithoutDate, adding per-row item cost sums, their
     * per-site totals and the averages of those totals.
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
     * Closes the DENSE_RANK window that sortDenseRank fills with an ORDER BY; the rank then heads
     * the grouped select list. Rows with equal ordering keys share a rank, and the keys are
     * per-site values ending in SITEID and COMPANYID (plus BILLDATE when requested), so all rows
     * of one site group get the same DENSERANK and paging by it keeps them on one page.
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
     * Same as selectSum with BILLDATE added to every partition, so totals, row caps and
     * DISTINCTCOUNT are kept per site and bill date.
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
     * Type-filter version of selectSum, also summing the item costs per site into
     * TOTALITEMBILLCOST and TOTALITEMDISCOUNTEDCOST.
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
     * Type-filter version of selectSumDate, with item cost totals per site and bill date.
     */
    private final StringBuilder selectSumItemDate = new StringBuilder(" FROM (SELECT"
            + " *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID, BILLDATE) AS TOTALBILLCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID, BILLDATE) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID, BILLDATE) AS TOTALITEMBILLCOST,"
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

    private final StringBuilder outerSelectDetail = new StringBuilder(" SITENAME, " +
            "SITECODE," +
            "SITEID, " +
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

    /**
     * Item variant of outerSelectDetail: adds the per-detail item costs, their site totals and the
     * averages of those totals. The inner list must come from selectSumItem or selectSumItemDate.
     */
    private final StringBuilder outerSelectDetailItem = new StringBuilder(" SITENAME, " +
            "SITECODE," +
            "SITEID, " +
            "COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS" +
            "                       TYPE, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS" +
            "                       BILLCOUNT,  " +
            " CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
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
            "TOTALITEMBILLCOST, " +
            "TOTALITEMDISCOUNTEDCOST, " +

            "AVG(TOTALBILLCOUNT) OVER () AVGTOTALBILLCOUNT, " +
            "AVG(TOTALBILLCOST) OVER () AVGTOTALBILLCOST, " +
            "AVG(TOTALDISCOUNTEDCOST) OVER () AVGTOTALDISCOUNTEDCOST, " +
            "AVG(TOTALITEMBILLCOST) OVER () AVGTOTALITEMBILLCOST, " +
            "AVG(TOTALITEMDISCOUNTEDCOST) OVER () AVGTOTALITEMDISCOUNTEDCOST, " +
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
     * Sum level for bill item type breakdowns without bill dates. Usage columns are line values
     * that appear once for every item type a line has items of, so a site's TOTAL usage here is
     * the largest per-type value (MAX) rather than the sum, which would count such a line once per
     * type. Cost totals, RROWNO and DISTINCTCOUNT come from the level below,
     * innerSumWithoutDateDetail or selectInnerSumWithoutDateDetailItem.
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
     * Same as selectSumWithoutDateDetail with BILLDATE in every partition, so the largest per-type
     * usage is taken per site and bill date.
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

    /**
     * Cost and item cost totals per site together with the RROWNO cap and DISTINCTCOUNT, for a
     * level under selectSumWithoutDateDetail.
     */
    private final StringBuilder selectInnerSumWithoutDateDetail = new StringBuilder(" FROM (SELECT *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALBILLCOST,"
            + " SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMBILLCOST,"
            + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID)                AS DISTINCTCOUNT ");

    /**
     * Level under selectSumWithoutDateDetail for item type breakdowns without a type filter: it
     * sums costs per site and applies the RROWNO cap, since the MAX level above computes only
     * usage totals.
     */
    private final StringBuilder innerSumWithoutDateDetail = new StringBuilder(" FROM (SELECT *,"
            + " SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALDISCOUNTEDCOST,"
            + " SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALCALCULATEDDIFF,"
            + " SUM(BILLCOST) OVER (PARTITION BY COMPANYID, SITEID) AS TOTALBILLCOST,"
            + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,"
            + " MAX(ROWNO) OVER (PARTITION BY COMPANYID, SITEID)                AS DISTINCTCOUNT ");

    /**
     * Date version of selectInnerSumWithoutDateDetail, partitioned by site, company and bill date.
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
     * Date version of innerSumWithoutDateDetail: cost totals, row cap and DISTINCTCOUNT per site,
     * company and bill date.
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


    //SELECT
    private final StringBuilder selectInnerSumWithoutDateDetailItem = new StringBuilder();

    {
        selectInnerSumWithoutDateDetailItem.append(" FROM (SELECT *, ");
        // With a type filter and no bill dates, each row's DISCOUNTEDCOST is copied as
        // TOTALDISCOUNTEDCOST instead of being summed per site, while the item and difference
        // totals below are still summed per site.
        selectInnerSumWithoutDateDetailItem.append("DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailItem.append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailItem.append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALCALCULATEDDIFF, ");
        // BILLCOST is likewise copied as the total rather than summed across the detail rows of
        // the site.
        selectInnerSumWithoutDateDetailItem.append("BILLCOST AS TOTALBILLCOST, ");
        selectInnerSumWithoutDateDetailItem.append("SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) AS TOTALITEMBILLCOST, ");
        // Same row cap as the other sum levels: ROWNO values of @limit and above all become
        // @limit.
        selectInnerSumWithoutDateDetailItem.append("CASE WHEN ROWNO > @limit - 1 THEN @limit ");
        selectInnerSumWithoutDateDetailItem.append("ELSE ROWNO END AS RROWNO, ");
        selectInnerSumWithoutDateDetailItem.append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,SITEID)");
        selectInnerSumWithoutDateDetailItem.append("                AS DISTINCTCOUNT ");
    }

    private final StringBuilder selectInnerSumWithoutDateDetailWithBillDateItem = new StringBuilder();

    {

        // With a type filter and bill dates, the discounted cost total is the largest
        // DISCOUNTEDCOST per site and date (MAX), not a sum.
        selectInnerSumWithoutDateDetailWithBillDateItem.append(" FROM (SELECT *, MAX(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("     AS TOTALDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALCALCULATEDDIFF, ");
        // The bill cost total is also the largest BILLCOST per site and date, while the item
        // totals next to it are summed.
        selectInnerSumWithoutDateDetailWithBillDateItem.append(" MAX(BILLCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("           AS TOTALBILLCOST, SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE) AS TOTALITEMBILLCOST, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, ");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("MAX(ROWNO) OVER (PARTITION BY COMPANYID,SITEID,BILLDATE)");
        selectInnerSumWithoutDateDetailWithBillDateItem.append("                AS DISTINCTCOUNT ");
    }

    private final StringBuilder selectLimitRowNumber = new StringBuilder();

    {

        // Numbers the detail rows of each site by ascending BILLCOST, then TYPE; SQL Server sorts
        // NULL first in ascending order. Rows from number @limit on are the ones merged: with
        // @limit 3 and costs 5, 9, 2 and 7 the order is 2, 5, 7, 9, so 2 and 5 stay separate and 7
        // and 9 become one merged row.
        selectLimitRowNumber.append(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID, COMPANYID  ORDER BY SITEID, COMPANYID  ,BILLCOST, TYPE) ROWNO ");
        // Opens the level that carries the detail custom column formulas and, when delta filters
        // exist, the LEAD or range columns. The detail WHERE is attached to the ROW_NUMBER select
        // above, so rows are filtered before they are numbered and the @limit cap counts only
        // surviving rows.
        selectLimitRowNumber.append(" FROM (SELECT * ");
    }

    /**
     * Date version of selectLimitRowNumber: the numbering restarts for each site, company and bill
     * date.
     */
    private final StringBuilder selectLimitRowNumberWithBillDate = new StringBuilder();

    {

        selectLimitRowNumberWithBillDate.append(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID,COMPANYID, BILLDATE ORDER BY SITEID,COMPANYID ,BILLCOST, TYPE) ROWNO ");
        selectLimitRowNumberWithBillDate.append(" FROM (SELECT * ");
    }

    /**
     * Largest DELTABILLCOUNT per site and company. appendRangeDetailColumns adds it for a
     * max-delta filter on billCount, at the level above the LEAD columns, so it can read
     * DELTABILLCOUNT passed up through SELECT *.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder();

    {

        setMaxDeltaBillCount.append(", MAX(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTABILLCOUNT ");
    }

    /**
     * Largest LEADDELTABILLCOUNT per site; with MAXDELTABILLCOUNT it lets appendMinMaxDeltaClause
     * test both the change into a row and the change out of it.
     */
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder();

    {

        setMaxLeadDeltaBillCount.append(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTABILLCOUNT ");
    }

    /**
     * Largest bill cost change between neighbouring detail rows of a site, for a max-delta filter
     * on cost.
     */
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder();

    {

        setMaxDeltaBillCost.append(", MAX(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTABILLCOST ");
    }

    /**
     * Largest next-row bill cost change per site, paired with MAXDELTABILLCOST in the max-delta
     * clause.
     */
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder();

    {

        setMaxLeadDeltaBillCost.append(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTABILLCOST ");
    }

    /**
     * Largest item cost change per site. The item fragments list the partition as
     * COMPANYID,SITEID; it is the same set of columns, so the partitions are the same as in the
     * other fragments.
     */
    private final StringBuilder setMaxDeltaItemBillCost = new StringBuilder();

    {

        setMaxDeltaItemBillCost.append(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) MAXDELTAITEMBILLCOST ");
    }

    /**
     * Largest next-row item cost change per site, paired with MAXDELTAITEMBILLCOST.
     */
    private final StringBuilder setMaxLeadDeltaItemBillCost = new StringBuilder();

    {

        setMaxLeadDeltaItemBillCost.append(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY COMPANYID,SITEID) MAXLEADDELTAITEMBILLCOST ");
    }

    /**
     * Largest item discounted cost change per site, for a max-delta filter on itemDiscountedCost.
     */
    private final StringBuilder setMaxDeltaItemDiscountedCost = new StringBuilder();

    {

        setMaxDeltaItemDiscountedCost.append(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) MAXDELTAITEMDISCOUNTEDCOST ");
    }

    /**
     * Largest next-row item discounted cost change; the alias is split over two appends but forms
     * one fragment whose alias matches columnLeadDeltaItemDiscountedCost prefixed with MAX.
     */
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder();

    {

        setMaxLeadDeltaItemDiscountedCost.append(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) ");
        setMaxLeadDeltaItemDiscountedCost.append("MAXLEADDELTAITEMDISCOUNTEDCOST ");
    }

    /**
     * Largest discounted cost change per site, for a max-delta filter on calculatedCost.
     */
    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder();

    {

        setMaxDeltaDiscountedCost.append(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTADISCOUNTEDCOST ");
    }

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder();

    {

        setMaxLeadDeltaDiscountedCost.append(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTADISCOUNTEDCOST ");
    }

    /**
     * Largest change of the cost-minus-discount difference per site, for a max-delta filter on
     * calculatedDiff.
     */
    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder();

    {

        setMaxDeltaCalculatedDiff.append(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MAXDELTACALCULATEDDIFF ");
    }

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder();

    {

        setMaxLeadDeltaCalculatedDiff.append(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MAXLEADDELTACALCULATEDDIFF ");
    }

    /**
     * Largest inter-company usage change per site; the remaining MAX fragments follow the same
     * pattern for each usage column.
     */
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

    /**
     * Smallest DELTABILLCOUNT per site and company, added by appendRangeDetailColumns for a
     * min-delta filter; appendMinMaxDeltaClause builds the name MINDELTABILLCOUNT from
     * columnDeltaBillCount to filter on it.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder();

    {

        setMinDeltaBillCount.append(", MIN(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTABILLCOUNT ");
    }

    /**
     * Smallest next-row bill count change per site, the second alias tested by a min-delta filter
     * on billCount.
     */
    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder();

    {

        setMinLeadDeltaBillCount.append(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTABILLCOUNT ");
    }

    /**
     * Smallest bill cost change per site; a negative value means the cost dropped from one TYPE
     * row to the next.
     */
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

    /**
     * Smallest item cost change per site, for a min-delta filter on itemCost.
     */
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
        setMinDeltaItemDiscountedCost.append(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) MINDELTAITEMDISCOUNTEDCOST ");
    }

    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder();

    {
        setMinLeadDeltaItemDiscountedCost.append(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID,SITEID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    }

    /**
     * Smallest change of the cost-minus-discount difference per site, for a min-delta filter on
     * calculatedDiff.
     */
    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder();

    {

        setMinDeltaCalculatedDiff.append(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MINDELTACALCULATEDDIFF ");
    }

    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder();

    {

        setMinLeadDeltaCalculatedDiff.append(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MINLEADDELTACALCULATEDDIFF ");
    }

    /**
     * Smallest inter-company usage change per site; the MIN fragments below repeat this for each
     * usage column.
     */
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

    /**
     * The next row's DELTAITEMBILLCOST in TYPE order within a site; the last row of a site has no
     * next row and gets NULL.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder();

    {
        setLeadDeltaItemBillCost.append(", LEAD(DELTAITEMBILLCOST) OVER");
        setLeadDeltaItemBillCost.append(" (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    }

    /**
     * The next row's DELTAITEMDISCOUNTEDCOST in TYPE order within a site.
     */
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder();

    {
        setLeadDeltaItemDiscountedCost.append(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER");
        setLeadDeltaItemDiscountedCost.append(" (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    }


    /**
     * The next row's DELTABILLCOUNT in TYPE order. A window cannot read another window's alias in
     * the same SELECT, so this sits one level above the LAG-based DELTA column. With counts 5, 9
     * and 10, DELTA is NULL, 4, 1 and LEADDELTA is 4, 1, NULL, so a delta filter from 3 to 5 keeps
     * both rows next to the change of 4.
     */
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder();

    {

        setLeadDeltaBillCount.append(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOUNT ");
    }

    /**
     * Next-row bill cost change, the second half of a delta filter on cost.
     */
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder();

    {

        setLeadDeltaBillCost.append(", LEAD(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTABILLCOST ");
    }

    /**
     * Next-row discounted cost change, the second half of a delta filter on calculatedCost.
     */
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder();

    {

        setLeadDeltaDiscountedCost.append(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    }

    /**
     * Next-row change of the cost-minus-discount difference, for delta filters on calculatedDiff.
     */
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder();

    {

        setLeadDeltaCalculatedDiff.append(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    }


    /**
     * Next-row inter-company usage change; the LEAD fragments below follow the same pattern for
     * the other usage columns.
     */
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


    /**
     * Opens a nested SELECT whose column list is written next, used by detailQueryBuilder for the
     * two DISTINCT levels.
     */
    private final StringBuilder fromSelect = new StringBuilder();

    {

        fromSelect.append(" FROM (SELECT ");
    }


    /**
     * Opens a nested SELECT * so later fragments can add window columns over every column of the
     * level below.
     */
    private final StringBuilder fromSelectAll = new StringBuilder();

    {

        fromSelectAll.append(" FROM (SELECT * ");
    }

    /**
     * Keeps one row per distinct combination, removing the copies left when window columns give
     * many rows the same values.
     */
    private final StringBuilder distinct = new StringBuilder();

    {
        distinct.append(" DISTINCT ");
    }

    private final StringBuilder selectAndRowNumber = new StringBuilder();

    {
        // Column list of the level holding the detail filter windows; it reads the per-type sums
        // and counts from the sum-details level below.
        selectAndRowNumber.append(" COMPANYNAME, SITENAME,SITECODE,  SITEID, COMPANYID , ");
        // Sums the NULL-check flags over the whole result: any row whose item type lacked TYPE1
        // makes it greater than 0 on every row, and detail kinds that set the flag to NULL give 0.
        selectAndRowNumber.append("SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, ");
        selectAndRowNumber.append("BILLCOST, BILLCOUNT, INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, ");
        selectAndRowNumber.append("DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ");
        selectAndRowNumber.append("ROAMINGINTERNET, DAYSABROAD, TOTALBILLCOUNT, ");
        // Counts the non-null GSMNO values among the rows of each site, company and TYPE, which
        // gives the number of lines shown for that detail row.
        selectAndRowNumber.append(" COUNT(GSMNO) OVER (PARTITION BY SITEID,COMPANYID, TYPE)");
        selectAndRowNumber.append("   LINECOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE, ");
        // Cost minus discounted cost, left NULL when there is no discounted cost; e.g. 80 - 65
        // gives 15.
        selectAndRowNumber.append("DISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS");
        selectAndRowNumber.append("                       CALCULATEDDIFF ");
    }

    // item cost columns
    private final StringBuilder selectAndRowNumberItem = new StringBuilder();

    {
        // Item cost columns added to this level when the request has a type filter.
        selectAndRowNumberItem.append(" , ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    }

    /**
     * Lowest BILLCOUNT among the detail rows of a site, added by setDetailColumns for a MIN
     * filter; its alias matches columnMinBillCount, which buildBetweenClause filters on.
     */
    private final StringBuilder setMinBillCount = new StringBuilder();

    {

        setMinBillCount.append(", MIN(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MINBILLCOUNT ");
    }

    /**
     * Highest BILLCOUNT among the detail rows of a site, for a MAX filter on billCount.
     */
    private final StringBuilder setMaxBillCount = new StringBuilder();

    {

        setMaxBillCount.append(", MAX(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) MAXBILLCOUNT ");
    }

	
	
	/**
	 * Average BILLCOUNT over the rows of a site at this level, for an AVERAGE filter; e.g. rows
	 * with 2, 4 and 9 give 5.
	 */
	private final StringBuilder setAvgBillCount = new StringBuilder(
		", AVG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) AVGBILLCOUNT ");
	/**
	 * Change of BILLCOUNT from the previous row in TYPE order within a site; the first row has no
	 * previous value, so LAG returns NULL and the delta is NULL. Used for DELTA, MIN_DELTA and
	 * MAX_DELTA filters.
	 */
	private final StringBuilder setDeltaBillCount = new StringBuilder(
		", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTABILLCOUNT ");
	/**
	 * Lowest BILLCOST among the detail rows of a site, for a MIN filter on cost.
	 */
	private final StringBuilder setMinBillCost = new StringBuilder(
		", MIN(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINBILLCOST ");
	private final StringBuilder setMaxBillCost = new StringBuilder(
		", MAX(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXBILLCOST ");
	/**
	 * Average BILLCOST over the rows of a site, for an AVERAGE filter on cost.
	 */
	private final StringBuilder setAvgBillCost = new StringBuilder(
		", AVG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ) AVGBILLCOST ");
	/**
	 * Change of BILLCOST from the previous TYPE row: costs 40 then 55 give 15 on the second row.
	 */
	private final StringBuilder setDeltaBillCost = new StringBuilder(
		", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTABILLCOST ");
	/**
	 * Lowest item cost per site, only meaningful with a type filter, when ITEMBILLCOST exists at
	 * this level.
	 */
	private final StringBuilder setMinItemBillCost = new StringBuilder(
		", MIN(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) MINITEMBILLCOST ");
	private final StringBuilder setMaxItemBillCost = new StringBuilder(
		", MAX(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) MAXITEMBILLCOST ");
	private final StringBuilder setAvgItemBillCost = new StringBuilder(
		", AVG(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID) AVGITEMBILLCOST ");
	/**
	 * Change of ITEMBILLCOST from the previous TYPE row within a site.
	 */
	private final StringBuilder setDeltaItemBillCost = new StringBuilder(
		", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");
	private final StringBuilder setMinItemDiscountedCost = new StringBuilder(
		", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) MINITEMDISCOUNTEDCOST ");
	private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(
		", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) MAXITEMDISCOUNTEDCOST ");
	private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(
		", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID) AVGITEMDISCOUNTEDCOST ");
	/**
	 * Change of ITEMDISCOUNTEDCOST from the previous TYPE row within a site.
	 */
	private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(
		", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");
	private final StringBuilder setMinDiscountedCost = new StringBuilder(
		", MIN(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MINDISCOUNTEDCOST ");
	private final StringBuilder setMaxDiscountedCost = new StringBuilder(
		", MAX(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) MAXDISCOUNTEDCOST ");
	private final StringBuilder setAvgDiscountedCost = new StringBuilder(
		", AVG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ) AVGDISCOUNTEDCOST ");
	/**
	 * Change of DISCOUNTEDCOST from the previous TYPE row, for delta filters on calculatedCost.
	 */
	private final StringBuilder setDeltaDiscountedCost = new StringBuilder(
		", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE) DELTADISCOUNTEDCOST ");
	private final StringBuilder setMinCalculatedDiff = new StringBuilder(
		", MIN(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MINCALCULATEDDIFF ");
	private final StringBuilder setMaxCalculatedDiff = new StringBuilder(
		", MAX(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) MAXCALCULATEDDIFF ");
	private final StringBuilder setAvgCalculatedDiff = new StringBuilder(
		", AVG(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ) AVGCALCULATEDDIFF ");
	/**
	 * Change of the cost-minus-discount difference from the previous TYPE row, computed from
	 * BILLCOST and DISCOUNTEDCOST directly: differences 20 then 35 give 15. A row without a
	 * discounted cost gets NULL.
	 */
	private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(
		", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID  ORDER BY TYPE)) DELTACALCULATEDDIFF ");
	private final StringBuilder setMinInterCompany = new StringBuilder(
		", MIN(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MININTERCOMPANY ");
	private final StringBuilder setMaxInterCompany = new StringBuilder(
		", MAX(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) MAXINTERCOMPANY ");
	private final StringBuilder setAvgInterCompany = new StringBuilder(
		", AVG(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID ) AVGINTERCOMPANY ");
	/**
	 * Change of inter-company usage from the previous TYPE row; the usage fragments below follow
	 * the same MIN, MAX, AVG and LAG pattern.
	 */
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
	 * Sum-details level with bill dates and no type filter. Sums are split per site, company, date
	 * and TYPE; BILLCOUNT counts LINEID rows per type. The open inner select ranks lines by LINEID
	 * and numbers by GSMNO with DENSE_RANK, so the MAX of each rank is a distinct count: line IDs
	 * 7, 9, 9 and 12 rank 1, 2, 2, 3, giving TOTALBILLCOUNT 3. The TYPE expression and inner
	 * select are appended after it.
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
	 * Type-filter version of selectSumDetailsShowDate, adding ITEMBILLCOST and ITEMDISCOUNTEDCOST
	 * sums per site, company, date and TYPE.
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
	 * Sum-details level without bill dates that includes item cost sums per site, company and
	 * TYPE; detailQueryBuilder chooses it when the request has a type filter. TOTALBILLCOUNT
	 * counts distinct lines across all dates of the site.
	 */
	private final StringBuilder selectSumDetailsHideDate = new StringBuilder(
		" COMPANYNAME, SITENAME, SITECODE, "
			+ "SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO "
			+ ",SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID , TYPE)           BILLCOST, "
			+ "SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID , TYPE) DISCOUNTEDCOST, "
			+ "SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE)      INTERCOMPANY, "
			+ "SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)       DOMESTICCALL, "
			+ "SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           ITEMBILLCOST, "
			+ "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, "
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


    /**
     * Version of the no-date sum-details level that passes BILLCOST and DISCOUNTEDCOST through per
     * row instead of summing them, while item costs and usage are summed per TYPE.
     */
    private final StringBuilder selectSumDetailsHideDateItem = new StringBuilder(" COMPANYNAME, SITENAME,SITECODE,  SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO ,BILLCOST           BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE)      INTERCOMPANY, SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE) ITEMDISCOUNTEDCOST, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, TYPE)         DAYSABROAD, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * Sum-details level without bill dates and without item cost columns; detailQueryBuilder
     * chooses it when there is no type filter.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" COMPANYNAME, SITENAME,SITECODE,  SITEID, COMPANYID , TYPE1NULLCHECK, GSMNO ,SUM(BILLCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID,COMPANYID, TYPE) DISCOUNTEDCOST, SUM(INTERNALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE)      INTERCOMPANY, SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)       DOMESTICCALL, SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        DOMESTICSMS, SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   DOMESTICINTERNET, SUM(INTERNATIONALVOICE) OVER (PARTITION BY SITEID, COMPANYID , TYPE) ABROADCALL, SUM(INTERNATIONALSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)   ABROADSMS, SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID , TYPE)        ROAMINGCALL, SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID , TYPE)         ROAMINGSMS, SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID , TYPE)    ROAMINGINTERNET, SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID, TYPE)         DAYSABROAD, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID , TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY  SITEID,COMPANYID) TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID  ORDER BY LINEID) TOTALBILLCOUNT,    DENSE_RANK() OVER (PARTITION BY  SITEID,COMPANYID ORDER BY GSMNO)  TOTALLINECOUNT, ");

    /**
     * TYPE label for level-1 item type rows: the TYPE1 label from innerSelectType1.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * TYPE label for level-2 rows: '?' when TYPE1 is unknown; TYPE2 alone when both levels hold
     * the 'Diğer' label; TYPE1 alone when TYPE2 is '-'; otherwise "TYPE1 + TYPE2", e.g. labels X
     * and Y give "X + Y".
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Level-2 label when exactly one type1 value is requested: shows only TYPE2.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Level-2 label when exactly one type2 value is requested: shows only TYPE1.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * TYPE label for level-3 rows, joining the non-'-' parts with " + ": X, '-' and Z give "X +
     * Z"; X, Y and '-' give "X + Y"; all three 'Diğer' give TYPE3 alone.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * Level-3 label when only type1 is fixed to one value: shows "TYPE2 + TYPE3", or TYPE3 alone
     * when both are 'Diğer' or both are '-'.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    /**
     * Level-3 label when only type2 is fixed to one value: shows "TYPE1 + TYPE3".
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    /**
     * Level-3 label when only type3 is fixed to one value: shows "TYPE1 + TYPE2".
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Level-3 label when type1 and type2 are each fixed to one value: shows only TYPE3.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    /**
     * Level-3 label when type1 and type3 are each fixed to one value: shows only TYPE2.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Level-3 label when type2 and type3 are each fixed to one value: shows only TYPE1.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");

    /**
     * TYPE for the per-item breakdown: the LEVEL3 column of the bill item.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    /**
     * TYPE for the line type breakdown: the localized LINETYPE label built from the bundle.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");

    /**
     * TYPE for the title breakdown: the user title, or '-' for lines without a user.
     */
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    /**
     * TYPE for the user type breakdown: the user type name, or '-' for lines without a user.
     */
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");

    /**
     * TYPE for the date breakdown: the first day of the bill's month as text, so all bills of a
     * month share one TYPE.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    /**
     * TYPE for the date breakdown when full dates are requested: the bill date itself as text.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * Names the chosen expression TYPE and opens the innermost SELECT DISTINCT that every
     * breakdown fills with innerSelectCommon, cost columns and its key columns.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT ");

    /**
     * Innermost detail select: per line ID its date, site, company, number and usage, with the
     * same site-name fallback as the list query. Each breakdown then appends its cost columns and
     * key columns such as TYPE1 or TITLE. GRANDTOTALLINECOUNT comes from the LC join chosen later,
     * and the usage expressions match innerGroupBy term for term.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID , L.ID LINEID, COMPANYNAME, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE                                      INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 INTERNATIONALVOICE, INTERNATIONALSMS                                   INTERNATIONALSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD ");

    /**
     * Opens the linesValue join: per-site-name sums of line cost and discounted cost, with the
     * same site-name fallback. detailQueryBuilder adds a bill date range WHERE before
     * remainingInnerSelectGroupBy closes it.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME FROM Lines Li WITH (NOLOCK)  LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID  LEFT JOIN Sites S on S.SITEID = Li.SITEID ");

    /**
     * Groups linesValue by the raw site and company names, which is enough because the CASE label
     * depends on nothing else, and joins it on the resolved site name, so every row of a site gets
     * the same totals.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY SITENAME,COMPANYNAME) linesValue ON linesValue.SITENAME = CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    /**
     * Adds the linesValue cost columns to the innermost GROUP BY when itemsValueBillCost selected
     * them unaggregated.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");

    /**
     * Adds the line cost columns to the innermost GROUP BY for the paths that select L.COST and
     * L.DISCOUNTEDCOST unaggregated.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");

    /**
     * Adds the item's LEVEL3 value for the per-item breakdown.
     */
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * Start of the LINETYPE CASE: line types 1 to 5 receive the bundle labels spliced in between
     * these fragments, and any other value gets NULL because the CASE has no ELSE. It also sets
     * TYPE1NULLCHECK to NULL, as line types have no item type.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    /**
     * Closes the last label literal and the CASE, naming it LINETYPE for lineTypeRowDetail to
     * read.
     */
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * Maps the numeric BIT.TYPE1 codes to fixed labels; any other code, including a line without
     * items (NULL), falls to '?'. The NULL-check flag is 1 exactly when BIT.TYPE1 is NULL.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 ");

    /**
     * Maps BIT.TYPE2 codes to labels, '-' for code 0 and '?' for anything unknown; type2RowDetail
     * and the level-3 labels test for '-' to drop the level.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 ");

    /**
     * Maps BIT.TYPE3 codes to labels in the same way; two codes take their labels from the
     * :discount and :bulkDiscount parameters that getBillDetail binds from the resource bundle.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");

    /**
     * Lines whose USERID is 0 or NULL get '-' as title; others take U.TITLE, which needs
     * joinTitle.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");

    /**
     * Lines whose USERID is 0 or NULL get '-' as user type; others take UT.TYPENAME, which needs
     * joinUserType.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * Detail kinds without item types set the flag to NULL, so the summed TYPE1NULLCHECK stays 0.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * FROM of the innermost detail select: lines with their sites and companies, left-joined so
     * lines without a site are kept.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID  = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Opens the LC join for details without bill dates, computing only GRANDTOTALLINECOUNT: after
     * LTEMP is grouped by site name and number, COUNT OVER () counts all site-number pairs. Sites
     * S1 with numbers a and b and S2 with c give 3.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT SITENAME, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Closes LTEMP, groups it by site name and number so each number counts once per site, and
     * joins on the resolved site name.
     */
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY SITENAME, GSMNO) LC ON LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    /**
     * Detail rows with bill dates get a NULL GRANDTOTALLINECOUNT through a one-row table joined ON
     * 1=1, which the mapper prints as an empty string.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * Users join that supplies U.TITLE for the title breakdown.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    /**
     * Users and UserTypes joins that supply UT.TYPENAME for the user type breakdown.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * Groups the innermost detail rows per line (L.ID) and date plus every plain column selected.
     * Each breakdown appends its key columns, so a line with items of two types gives two rows,
     * one per type, and SUM(BI.COST) is split between them.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, L.COMPANYID, L.SITEID, S.SITENAME,SITECODE, COMPANYNAME, GSMNO, GRANDTOTALLINECOUNT, INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0),  ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS,  ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");

    /**
     * Groups by the item's LEVEL3 for the per-item breakdown.
     */
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * Groups by LINETYPE so the LINETYPE CASE can read it.
     */
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");

    /**
     * Groups by BIT.TYPE1 so the TYPE1 label and NULL-check CASE can read it.
     */
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");

    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");

    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");

    /**
     * L.USERID is grouped too because the title CASE reads it outside an aggregate.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    /**
     * Same as innerGroupByTitle for the user type name.
     */
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");

    /**
     * Closes the five innermost derived tables of the detail query, from the innermost select up
     * to the level opened by selectLimitRowNumber or, with range filters, the level under it.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    /**
     * Keyword padded with spaces on both sides so it can be appended between a column name and a
     * literal without further spacing.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");

    private final StringBuilder and = new StringBuilder(" AND ");

    private final StringBuilder or = new StringBuilder(" OR ");

    /**
     * Base GROUP BY for the level that computes MIN or MAX of delta columns with SELECT *: it
     * lists the columns coming up from below, and buildBetweenClause appends the filter columns to
     * a per-request copy so the windows over them are valid.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY COMPANYID, SITEID, SITENAME,SITECODE,  COMPANYNAME, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF,  INTERCOMPANY, DOMESTICCALL, DOMESTICSMS, DOMESTICINTERNET, ABROADCALL, ABROADSMS, ROAMINGCALL, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");


    /* #################* BILL COUNT FIELDS *#################### */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    /**
     * Names of the bill count filter columns that buildBetweenClause puts into WHERE and GROUP BY;
     * each matches an alias from a set fragment, e.g. MAXBILLCOUNT from setMaxBillCount.
     */
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    /**
     * Padded delta column name; appendMinMaxDeltaClause strips it and prefixes MIN or MAX, giving
     * MINDELTABILLCOUNT or MAXDELTABILLCOUNT to match the range fragments.
     */
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    /**
     * Padded next-row delta name, tested next to DELTABILLCOUNT by the delta clauses.
     */
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    /* #####################* COST FIELDS *################### */
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    /**
     * Bill cost filter columns, produced by setMinBillCost, setMaxBillCost, setAvgBillCost and the
     * cost delta fragments.
     */
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    /* #####################* CALCULATED COST FIELDS *################### */
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    /**
     * Discounted cost filter columns, used when the filter column is calculatedCost.
     */
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    /* #####################* CALCULATED DIFF FIELDS *################### */
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    /**
     * Filters on calculatedDiff use these columns, derived from cost minus discounted cost.
     */
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    /* #####################* INTER COMPANY USAGE FIELDS *################### */
    private final StringBuilder columnMinInterCompany = new StringBuilder(" MININTERCOMPANY ");
    /**
     * Inter-company usage filter columns.
     */
    private final StringBuilder columnMaxInterCompany = new StringBuilder(" MAXINTERCOMPANY ");
    private final StringBuilder columnAvgInterCompany = new StringBuilder(" AVGINTERCOMPANY ");
    private final StringBuilder columnDeltaInterCompany = new StringBuilder(" DELTAINTERCOMPANY ");
    private final StringBuilder columnLeadDeltaInterCompany = new StringBuilder(" LEADDELTAINTERCOMPANY ");
    /* #####################* DOMESTIC CALL FIELDS *################### */
    private final StringBuilder columnMinDomesticCall = new StringBuilder(" MINDOMESTICCALL ");
    /**
     * Domestic call filter columns.
     */
    private final StringBuilder columnMaxDomesticCall = new StringBuilder(" MAXDOMESTICCALL ");

    private final StringBuilder columnAvgDomesticCall = new StringBuilder(" AVGDOMESTICCALL ");
    private final StringBuilder columnDeltaDomesticCall = new StringBuilder(" DELTADOMESTICCALL ");
    private final StringBuilder columnLeadDeltaDomesticCall = new StringBuilder(" LEADDELTADOMESTICCALL ");
    /**
     * Item cost filter columns; they only exist when the type filter adds ITEMBILLCOST to the
     * detail query.
     */
    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    /**
     * Item discounted cost filter columns, available under the same condition as the item cost
     * ones.
     */
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");

    /* #################* SMS FIELDS *#################### */
    private final StringBuilder columnMinDomesticSms = new StringBuilder(" MINDOMESTICSMS ");
    /**
     * Domestic SMS filter columns.
     */
    private final StringBuilder columnMaxDomesticSms = new StringBuilder(" MAXDOMESTICSMS ");
    private final StringBuilder columnAvgDomesticSms = new StringBuilder(" AVGDOMESTICSMS ");
    private final StringBuilder columnDeltaDomesticSms = new StringBuilder(" DELTADOMESTICSMS ");
    private final StringBuilder columnLeadDeltaDomesticSms = new StringBuilder(" LEADDELTADOMESTICSMS ");
    /* #####################* INTERNET FIELDS *################### */
    private final StringBuilder columnMinDomesticInternet = new StringBuilder(" MINDOMESTICINTERNET ");
    /**
     * Domestic internet filter columns, followed by those for abroad calls and abroad SMS.
     */
    private final StringBuilder columnMaxDomesticInternet = new StringBuilder(" MAXDOMESTICINTERNET ");
    private final StringBuilder columnAvgDomesticInternet = new StringBuilder(" AVGDOMESTICINTERNET ");
    private final StringBuilder columnDeltaDomesticInternet = new StringBuilder(" DELTADOMESTICINTERNET ");
    private final StringBuilder columnLeadDeltaDomesticInternet = new StringBuilder(" LEADDELTADOMESTICINTERNET ");
    private final StringBuilder columnMinAbroadCall = new StringBuilder(" MINABROADCALL ");
    private final StringBuilder columnMaxAbroadCall = new StringBuilder(" MAXABROADCALL ");
    private final StringBuilder columnAvgAbroadCall = new StringBuilder(" AVGABROADCALL ");
    private final StringBuilder columnDeltaAbroadCall = new StringBuilder(" DELTAABROADCALL ");
    private final StringBuilder columnLeadDeltaAbroadCall = new StringBuilder(" LEADDELTAABROADCALL ");
    private final StringBuilder columnMinAbroadSms = new StringBuilder(" MINABROADSMS ");
    private final StringBuilder columnMaxAbroadSms = new StringBuilder(" MAXABROADSMS ");
    private final StringBuilder columnAvgAbroadSms = new StringBuilder(" AVGABROADSMS ");
    private final StringBuilder columnDeltaAbroadSms = new StringBuilder(" DELTAABROADSMS ");
    private final StringBuilder columnLeadDeltaAbroadSms = new StringBuilder(" LEADDELTAABROADSMS ");

    /* #####################* ROAMING CALL FIELDS *################### */
    private final StringBuilder columnMinRoamingCall = new StringBuilder(" MINROAMINGCALL ");
    /**
     * Roaming call filter columns, followed by those for roaming SMS and roaming internet.
     */
    private final StringBuilder columnMaxRoamingCall = new StringBuilder(" MAXROAMINGCALL ");
    private final StringBuilder columnAvgRoamingCall = new StringBuilder(" AVGROAMINGCALL ");
    private final StringBuilder columnDeltaRoamingCall = new StringBuilder(" DELTAROAMINGCALL ");
    private final StringBuilder columnLeadDeltaRoamingCall = new StringBuilder(" LEADDELTAROAMINGCALL ");
    private final StringBuilder columnMinRoamingSms = new StringBuilder(" MINROAMINGSMS ");
    private final StringBuilder columnMaxRoamingSms = new StringBuilder(" MAXROAMINGSMS ");
    private final StringBuilder columnAvgRoamingSms = new StringBuilder(" AVGROAMINGSMS ");
    private final StringBuilder columnDeltaRoamingSms = new StringBuilder(" DELTAROAMINGSMS ");
    private final StringBuilder columnLeadDeltaRoamingSms = new StringBuilder(" LEADDELTAROAMINGSMS ");
    private final StringBuilder columnMinRoamingInternet = new StringBuilder(" MINROAMINGINTERNET ");
    private final StringBuilder columnMaxRoamingInternet = new StringBuilder(" MAXROAMINGINTERNET ");
    private final StringBuilder columnAvgRoamingInternet = new StringBuilder(" AVGROAMINGINTERNET ");
    private final StringBuilder columnDeltaRoamingInternet = new StringBuilder(" DELTAROAMINGINTERNET ");
    private final StringBuilder columnLeadDeltaRoamingInternet = new StringBuilder(" LEADDELTAROAMINGINTERNET ");

    /**
     * Closes the level that holds the range delta windows and its GROUP BY; the range WHERE that
     * follows belongs to the ROW_NUMBER level.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the ROW_NUMBER level and the sum level above it.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    //Row group by containing the date data field
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, COMPANYNAME,BILLDATE," +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END ,SITECODE, " +
            " SITENAME,SITEID, COMPANYID, TYPE1NULLCHECK, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            " RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, TOTALDOMESTICCALL, " +
            "TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, TOTALABROADCALL, " +
            "TOTALABROADSMS, TOTALROAMINGCALL, TOTALROAMINGSMS, " +
            "TOTALROAMINGINTERNET, TOTALDAYSABROAD, TOTALBILLCOST, " +
            "DISTINCTCOUNT ");

    //Row group by hiding the date data field
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  COMPANYNAME, " +
            "COMPANYID, SITENAME,SITECODE, SITEID, " +
            "TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END," +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END , " +
            "TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALINTERCOMPANY, " +
            "TOTALDOMESTICCALL, TOTALDOMESTICSMS, TOTALDOMESTICINTERNET, " +
            "TOTALABROADCALL, TOTALABROADSMS, TOTALROAMINGCALL, " +
            "TOTALROAMINGSMS, TOTALROAMINGINTERNET, TOTALDAYSABROAD, " +
            "TOTALBILLCOST, DISTINCTCOUNT ");

    //Extra group by columns for type filtering
    private final StringBuilder outerGroupByItem = new StringBuilder(",TOTALITEMDISCOUNTEDCOST,TOTALITEMBILLCOST ");

    /**
     * Closes the grouped, ranked select as H; the unit min/max filter follows it.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");


    /**
     * Closes the level holding the grand totals (I) and the outermost derived table (J); the
     * DENSERANK page filter follows.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    public BillSiteReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        // Kept for the whole life of the bean and shared by both report queries.
        this.jdbcTemplate = jdbcTemplate;
    }

    //endregion  --


    @FunctionalInterface
    interface ResultSetProcessor{
        /**
         * Lets the builder chains run inline blocks that read the ResultSet and throw
         * SQLException, which a plain Supplier cannot declare; the exception propagates out of the
         * row mapper.
         */
        Object process() throws SQLException;
    }

    /**
     * Runs the detail query and maps each row to a BillDetailReport holding the detail values of
     * one TYPE row plus the site totals and grand totals repeated beside it. Bill dates are shown
     * only for user site groups and never for the date breakdown, where the date already is the
     * TYPE. The bundle supplies the discount labels bound as SQL parameters and the line type
     * labels spliced into the query.
     */
    @Override
    public List<BillDetailReport> getBillDetail(BillListReportRequest billListReportRequest,
                                                ResourceBundle bundle, boolean isUserSiteGroup) {


        // the bill date is not shown separately when the breakdown is already by date
        boolean showBillDate = isUserSiteGroup && (
                !"date".equals(billListReportRequest.getDetail())
        );

        // For these breakdowns the per-row cost, discounted cost and difference are shown even
        // with a type filter; for item type breakdowns they are replaced by item costs.
        List<String> subBillDetails = List.of("title", "linetype", "userType", "date");
        boolean subBillDetail = StringUtils.hasLength(billListReportRequest.getDetail())
                && (subBillDetails.stream().anyMatch(s -> billListReportRequest.getDetail().equals(s)));

        // Duration values are rounded with this digit count, 0 when the request gives none.
        Integer digit = Objects.nonNull(billListReportRequest.getDigitsAfterFloatPoint()) ?
                billListReportRequest.getDigitsAfterFloatPoint() : 0;

        // Named parameters for the :discount and :bulkDiscount placeholders in innerSelectType3;
        // the same map is passed whatever the breakdown.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("discount", bundle.getString("Discount"));
        params.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        return jdbcTemplate.query(detailQueryBuilder(billListReportRequest, isUserSiteGroup, bundle).toString(),
                params, (resultSet, row) -> {
                    // getObject is checked first because getLong and getString alone cannot tell
                    // an SQL NULL apart from a value.
                    String siteName = resultSet.getObject("SITENAME") == null ? null : resultSet.getString("SITENAME");
                    Long siteId = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");

                    // BILLDATE is NULL on the merged row (selectBillDateLimit), shown as "-";
                    // without bill dates the string stays empty.
                    String billDate = showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";

                    // initiating report values
                    int customValueSize = !billListReportRequest.isHasCustomColumnDefinitions() ? 0 : Math.min(billListReportRequest.getCustomColumnDefinitions().size(), 5);
                    // Scratch report used only to hold the three value arrays that
                    // resolveOptionalColumnValues fills for this row.
                    BillDetailReport tmp = new BillDetailReport();
                    // DINAMIC FILTER COLUMNS
                    resolveOptionalColumnValues(billListReportRequest, tmp, resultSet);

                    // Grand totals of the type filter aliases, keyed as "grand_total_" plus the
                    // alias.
                    Map<String, Object> billIntemDetailReport = new LinkedHashMap<>();

                    // Per-row values of the type filter aliases, keyed by alias.
                    Map<String, Object> billItemDetailReport = new LinkedHashMap<>();
                    // Per-site totals of the aliases, read from "total_" columns but keyed by the
                    // bare alias.
                    Map<String, Object> itemReport = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = billListReportRequest.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        // For an alias A this reads columns A, total_A and grand_total_A. Aliases
                        // containing "itemBillCount" are read as integers; all others are
                        // formatted as decimals with the request's digits.
                        for (String itemTypeFilter : billItemTypeFilter.getAliases()) {
                            String grandTotalColumnName = "grand_total_" + itemTypeFilter;
                            String totalColumnName = "total_" + itemTypeFilter;
                            Object billItemDetailColumnValue = getFormattedValue(resultSet, itemTypeFilter,
                                    itemTypeFilter.contains("itemBillCount") ? "" : "d", billListReportRequest.getDigitsAfterFloatPoint());
                            Object billItemColumnValue = getFormattedValue(resultSet, totalColumnName,
                                    itemTypeFilter.contains("itemBillCount")
                                            ? "" : "d", billListReportRequest.getDigitsAfterFloatPoint());
                            Object billItemColumnGrandTotalValue = getFormattedValue(resultSet, grandTotalColumnName,
                                    itemTypeFilter.contains("itemBillCount")
                                            ? "" : "d", billListReportRequest.getDigitsAfterFloatPoint());
                            billItemDetailReport.put(itemTypeFilter, billItemDetailColumnValue);
                            itemReport.put(itemTypeFilter, billItemColumnValue);
                            billIntemDetailReport.put(grandTotalColumnName, billItemColumnGrandTotalValue);
                        }
                    }

                    // Detail fields come from the row's own columns, plain fields from the TOTAL
                    // columns and grandTotal fields from the GRANDTOTAL columns of the same row.
                    return BillDetailReport.builder()
                            .organization(
                                    ((ResultSetProcessor) () -> {
                                        // Exports get the plain site name instead of an actionable
                                        // link object.
                                        if (Objects.nonNull(billListReportRequest.getExportDefinition()))
                                            return siteName;
                                        // With bill dates, the link carries the row's bill date as
                                        // a custom range so it opens that date only.
                                        if (showBillDate)
                                            return MultipleActionableData.builder()
                                                    .text(siteName)
                                                    .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "site",
                                                            siteName, siteId, billDate))
                                                    .build();
                                        // Without bill dates the link targets the site over the
                                        // request's own range.
                                        return ActionableData.builder()
                                                .text(siteName)
                                                .values(ReportUtility.buildActionableDataValue("organization", "site", siteName, siteId))
                                                .build();
                                    }).process()
                            )
                            .organizationId(siteId)
                            .organizationCode(resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE"))
                            .lineCountDetail(resultSet.getObject("LINECOUNT") == null ? "" : showBillDate ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                            .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(billListReportRequest.getHasTypeFilter().booleanValue() && !subBillDetail ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .itemCostDetail(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .itemDiscountedCostDetail(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .calculatedDiffDetail(billListReportRequest.getHasTypeFilter().booleanValue() && !subBillDetail ? null : resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(billListReportRequest.getHasTypeFilter().booleanValue() && !subBillDetail ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .interCompanyDetail(resultSet.getObject("INTERCOMPANY") == null || resultSet.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticCallDetail(resultSet.getObject("DOMESTICCALL") == null || resultSet.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticSmsDetail(resultSet.getObject("DOMESTICSMS") == null || resultSet.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("DOMESTICSMS")))
                            .domesticInternetDetail(resultSet.getObject("DOMESTICINTERNET") == null || resultSet.getDouble("DOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .itemCost(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .itemDiscountedCost(billListReportRequest.getHasTypeFilter().booleanValue() ? resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .roamingCallDetail(resultSet.getObject("ROAMINGCALL") == null || resultSet.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .roamingSmsDetail(resultSet.getObject("ROAMINGSMS") == null || resultSet.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("ROAMINGSMS")))
                            .roamingInternetDetail(resultSet.getObject("ROAMINGINTERNET") == null || resultSet.getDouble("ROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .daysAbroadDetail(String.valueOf(resultSet.getInt("DAYSABROAD")))
                            .abroadCallDetail(resultSet.getObject("ABROADCALL") == null || resultSet.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .abroadSmsDetail(resultSet.getObject("ABROADSMS") == null || resultSet.getInt("ABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("ABROADSMS")))
                            .optional1Detail(customValueSize >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                            .optional2Detail(customValueSize >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                            .optional3Detail(customValueSize >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                            .optional4Detail(customValueSize >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                            .optional5Detail(customValueSize >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                            .dynamicValuesDetail(billItemDetailReport)

                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                            .billDate(
                                    ((ResultSetProcessor) () -> {
                                        // Same date rule as above: "-" for the merged row, empty
                                        // when dates are not shown.
                                        if (showBillDate)
                                            return resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE");
                                        return "";
                                    }).process().toString()
                            )
                            .lineCount(resultSet.getObject("TOTALLINECOUNT") == null ? "" : showBillDate ? "" : String.valueOf(resultSet.getInt("TOTALLINECOUNT")))
                            .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .interCompany(resultSet.getObject("TOTALINTERCOMPANY") == null || resultSet.getDouble("TOTALINTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALINTERCOMPANY")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticCall(resultSet.getObject("TOTALDOMESTICCALL") == null || resultSet.getDouble("TOTALDOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALDOMESTICCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .domesticSms(resultSet.getObject("TOTALDOMESTICSMS") == null || resultSet.getInt("TOTALDOMESTICSMS") == 0 ? null : String.valueOf(resultSet.getInt("TOTALDOMESTICSMS")))
                            .domesticInternet(resultSet.getObject("TOTALDOMESTICINTERNET") == null || resultSet.getDouble("TOTALDOMESTICINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALDOMESTICINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .roamingCall(resultSet.getObject("TOTALROAMINGCALL") == null || resultSet.getDouble("TOTALROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALROAMINGCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .roamingSms(resultSet.getObject("TOTALROAMINGSMS") == null || resultSet.getInt("TOTALROAMINGSMS") == 0 ? null : String.valueOf(resultSet.getInt("TOTALROAMINGSMS")))
                            .roamingInternet(resultSet.getObject("TOTALROAMINGINTERNET") == null || resultSet.getDouble("TOTALROAMINGINTERNET") == 0 ? null : ReportUtility.readableInternetSize(resultSet.getDouble("TOTALROAMINGINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .daysAbroad(String.valueOf(resultSet.getInt("TOTALDAYSABROAD")))
                            .abroadCall(resultSet.getObject("TOTALABROADCALL") == null || resultSet.getDouble("TOTALABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("TOTALABROADCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .abroadSms(resultSet.getObject("TOTALABROADSMS") == null || resultSet.getInt("TOTALABROADSMS") == 0 ? null : String.valueOf(resultSet.getInt("TOTALABROADSMS")))
                            .optional1(customValueSize >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(customValueSize >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(customValueSize >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(customValueSize >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(customValueSize >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                            .dynamicValues(itemReport)

                            .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                            .denseRank(resultSet.getInt("DENSERANK"))
                            .rCount(resultSet.getLong("RCOUNT"))

                            .grandTotalOptional1(customValueSize >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(customValueSize >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(customValueSize >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(customValueSize >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(customValueSize >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : showBillDate ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalItemBillCost(billListReportRequest.getHasTypeFilter().booleanValue() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .grandTotalItemDiscountedCost(billListReportRequest.getHasTypeFilter().booleanValue() ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), billListReportRequest.getDigitsAfterFloatPoint()) : null)
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalInternationalSms(String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                            .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalRoamingSms(String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                            .grandTotalRoamingInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalDaysAbroad(String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                            .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalDomesticSms(String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                            .grandTotalDomesticInternet(ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), billListReportRequest.getDataUnit(), billListReportRequest.getDigitsAfterFloatPoint()))
                            .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), billListReportRequest.getDurationType(), digit))
                            .grandTotalDynamicValues(billIntemDetailReport)
                            .build();
                }
        );
    }

    /**
     * Runs the paged site list query and maps each row; isBillDate selects the date-split query
     * and adds the bill date to the link and the billDate field.
     */
    @Override
    public List<BillDetailReport> getBillList(BillListReportRequest request, boolean isBillDate)
    {
        // queryBuilder returns the complete text including ORDER BY and OFFSET/FETCH.
        String query = queryBuilder(request, isBillDate).toString();
        // The list query has no named parameters, so an empty parameter source is passed.
        return this.jdbcTemplate.query(query, new MapSqlParameterSource(), (rs, order) ->
        {

            // Rows without a site yield a null name here; the SQL already turns a NULL site name
            // into the company-name label.
            String organizationName = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
            // Unlike getBillDetail, a missing site id becomes 0 rather than null.
            Long organizationId = rs.getObject("SITEID") == null ? 0L : rs.getLong("SITEID");
            // Digit count for durations, 0 when the request gives none.
            Integer digits = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
            //Bill date can be added
            String billDate = isBillDate ?
                    rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE") : "";
            //Make sure we don't mark out of scope columns
            int optionalCount = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

            // Scratch report that receives the custom column arrays for this row.
            BillDetailReport billDetailReport = new BillDetailReport();

            //Update the optional fields on the report
            resolveOptionalColumnValues(request, billDetailReport, rs);
            
            //Collect dynamic values keyed by the type filter's aliases
            Map<String, Object> dynamicValuesMap = new LinkedHashMap<>();
            // Grand totals of the type filter aliases; unlike the detail mapper, no per-site
            // totals are read here.
            Map<String, Object> grandTotalDynamicValuesMap = new LinkedHashMap<>();
            // For an alias A the row holds column A and grand_total_A, both built in queryBuilder.
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String dynamicType: billItemTypeFilter.getAliases()) {
                    String grandTotal = "grand_total_" + dynamicType;
                    //Count aliases are not formatted as decimals
                    String dynamicKind = dynamicType.contains("itemBillCount") ? ""  : "d";
                    Object dynamicValue = getFormattedValue(rs, dynamicType, dynamicKind, request.getDigitsAfterFloatPoint());
                    Object grandTotalDynamicValue = getFormattedValue(rs, grandTotal, dynamicKind, request.getDigitsAfterFloatPoint());
                    dynamicValuesMap.put(dynamicType, dynamicValue);
                    grandTotalDynamicValuesMap.put(grandTotal, grandTotalDynamicValue);
                }
            }

            // Zero or NULL usage values are mapped to null so the report leaves those cells empty,
            // while cost columns keep zero.
            return BillDetailReport.builder()
                    //Plain name for exports, actionable data otherwise
                    .organization
                            (((ResultSetProcessor) () ->
                    {
                        // Exports get the plain site name.
                        if(Objects.nonNull(request.getExportDefinition()))
                            return organizationName;
                        // With bill dates the link carries the row's bill date as custom range;
                        // otherwise it links the site over the request's range.
                        return
                                isBillDate ?
                                        //Bill date is passed as the custom range
                                        MultipleActionableData.builder()
                                                .text(organizationName)
                                                .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                                        "organization", "site", organizationName, organizationId, billDate
                                                ))
                                                .build() :
 
                                        ActionableData.builder()
                                                .text(organizationName)
                                                .values(ReportUtility.buildActionableDataValue("organization", "site", organizationName, organizationId))
                                                .build();
                    }).process())
                    .lineCount(rs.getObject("LINECOUNT") == null ? "" : String.valueOf(rs.getInt("LINECOUNT")))
                    .organizationCode(rs.getObject("SITECODE") == null ? "" : rs.getString("SITECODE"))
                    .billCount(rs.getObject("BILLCOUNT") == null ? null : String.valueOf(rs.getInt("BILLCOUNT")))
                    .cost(rs.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .billDate(((ResultSetProcessor) () ->
                    {
                        // NULL BILLDATE prints as "-"; without bill dates the field is an empty
                        // string.
                        if(isBillDate)
                            return rs.getObject("BILLDATE") == null ? "-" : rs.getString("BILLDATE");
                            return "";
                    }).process().toString())
                    .organizationId(organizationId)
                    //Custom column values, null when out of scope
                    .optional1(optionalCount >= 1 ? billDetailReport.getOptionalValueCollector()[0] : null)
                    .optional2(optionalCount >= 2 ? billDetailReport.getOptionalValueCollector()[1] : null)
                    .optional3(optionalCount >= 3 ? billDetailReport.getOptionalValueCollector()[2] : null)
                    .optional4(optionalCount >= 4 ? billDetailReport.getOptionalValueCollector()[3] : null)
                    .optional5(optionalCount >= 5 ? billDetailReport.getOptionalValueCollector()[4] : null)
                    .dynamicValues(dynamicValuesMap)
                    .interCompany(rs.getObject("INTERCOMPANY") == null || rs.getDouble("INTERCOMPANY") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("INTERCOMPANY")), digits)), request.getDurationType(), digits))
                    .domesticCall(rs.getObject("DOMESTICCALL") == null || rs.getDouble("DOMESTICCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("DOMESTICCALL")), digits)), request.getDurationType(), digits))
                    .domesticSms(rs.getObject("DOMESTICSMS") == null || rs.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(rs.getInt("DOMESTICSMS")))
                    .domesticInternet(rs.getObject("DOMESTICINTERNET") == null || rs.getDouble("DOMESTICINTERNET") == 0 ? null :
                            ReportUtility.readableInternetSize(rs.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .roamingCall(rs.getObject("ROAMINGCALL") == null || rs.getDouble("ROAMINGCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ROAMINGCALL")), digits)), request.getDurationType(), digits))
                    .roamingSms(rs.getObject("ROAMINGSMS") == null || rs.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(rs.getInt("ROAMINGSMS")))
                    .roamingInternet(rs.getObject("ROAMINGINTERNET") == null || rs.getDouble("ROAMINGINTERNET") == 0 ? null :
                            ReportUtility.readableInternetSize(rs.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    //Item costs are only set when a type filter is applied
                    .itemCost(request.getHasTypeFilter() ?
                            (rs.getObject("ITEMBILLCOST") == null ? null :
                                    Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .itemDiscountedCost(request.getHasTypeFilter() ?
                            (rs.getObject("ITEMDISCOUNTEDCOST") == null ? null :
                                    Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                    .daysAbroad(String.valueOf(rs.getInt("DAYSABROAD")))
                    .abroadCall(rs.getObject("ABROADCALL") == null || rs.getDouble("ABROADCALL") == 0 ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ABROADCALL")), digits)), request.getDurationType(), digits))
                    .abroadSms(rs.getObject("ABROADSMS") == null || rs.getInt("ABROADSMS") == 0 ? null : String.valueOf(rs.getInt("ABROADSMS")))
                    .calculatedDiff(rs.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(rs.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .type1NullCheck(rs.getInt("TYPE1NULLCHECK"))
                    .rCount(rs.getLong("RCOUNT"))
                    .grandTotalOptional1(optionalCount >= 1 ? billDetailReport.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(optionalCount >= 2 ? billDetailReport.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(optionalCount >= 3 ? billDetailReport.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(optionalCount >= 4 ? billDetailReport.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(optionalCount >= 5 ? billDetailReport.getGrandTotalOptionalValueCollector()[4] : null)
                    //Grand total fields
                    .grandTotalLineCount(rs.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(rs.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(rs.getString("GRANDTOTALBILLCOUNT"))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(String.valueOf(rs.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALABROADCALL")), digits)), request.getDurationType(), digits))
                    .grandTotalRoamingCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALROAMINGCALL")), digits)), request.getDurationType(), digits))
                    .grandTotalRoamingSms(String.valueOf(rs.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(ReportUtility.readableInternetSize(rs.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    //Grand total item fields, null without a type filter
                    .grandTotalItemBillCost(request.getHasTypeFilter() ?
                            Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() ?
                            Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalDaysAbroad(String.valueOf(rs.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALDOMESTICCALL")), digits)), request.getDurationType(), digits))
                    .grandTotalDomesticSms(String.valueOf(rs.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(ReportUtility.readableInternetSize(rs.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALINTERCOMPANY")), digits)), request.getDurationType(), digits))
                    //Grand totals of the type filter's dynamic aliases
                    .grandTotalDynamicValues(grandTotalDynamicValuesMap)
                    .build();


        });

    }

    /**
     * Fills the report's three optional-value arrays from the custom columns: the value for the
     * row (placeholder column), its grand total ("GRANDTOTAL" + placeholder) and, when a detail is
     * requested, the detail value (placeholder + "DETAIL"). For placeholder optional2 it reads
     * optional2, GRANDTOTALoptional2 and optional2DETAIL. Each value is formatted by the column's
     * base data type.
     */
    private void resolveOptionalColumnValues(BillListReportRequest request, BillDetailReport report, ResultSet resultSet) throws SQLException {
        // Without custom columns nothing is read and the arrays stay unset; callers read them only
        // when their own count is positive.
        if (!request.isHasCustomColumnDefinitions()) {
            return;
        }

        // Digits used for rates and durations, 0 when the request gives none.
        Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
        // Same five-column cap as the mappers, so array index j matches slot optional(j+1).
        int numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
        // The DETAIL columns exist only in the detail query, which always has a detail; the list
        // query has none, so they are not read there.
        boolean hasDetail = Objects.nonNull(request.getDetail());
        Object[] optionalValues = new Object[numOptionalColumns];
        Object[] optionalDetailValues = new Object[numOptionalColumns];
        Object[] grandTotalOptionalValues = new Object[numOptionalColumns];

        for (int j = 0; j < numOptionalColumns; j++) {
            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
            // A null data type is replaced with "" on the request's own definition, because a
            // switch on a null String throws NullPointerException; "" then takes the default
            // integer branch.
            if(Objects.isNull(request.getCustomColumnDefinitions().get(j).getBaseColumnDataType())) {
                request.getCustomColumnDefinitions().get(j).setBaseColumnDataType("");
            }
            switch (request.getCustomColumnDefinitions().get(j).getBaseColumnDataType()) {
                case "double":
                    // Columns whose name contains % are formatted as rates.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if(isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName),digit);
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),digit);
                        if (hasDetail)
                            optionalDetailValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"),digit);
                        break;
                    }else {
                        // The plain double value keeps 0, but the grand total and detail value
                        // below turn 0 into null.
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                                ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                                || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                                : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        if (hasDetail)
                            optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                    || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null :
                                    Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                        break;
                    }
                // Duration columns are rounded to the digit count and converted by DateTimeUtility
                // using the request's duration type; 0 and NULL become null.
                case "duration":
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                            || resultSet.getDouble(columnPlaceholderName) == 0 ? null : DateTimeUtility.setDurationOfBillReports
                            (Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName)), digit)),
                                    request.getDurationType(), digit);
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                            || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                            : DateTimeUtility.setDurationOfBillReports
                            (Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), digit)),
                                    request.getDurationType(), digit);
                    if (hasDetail)
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null :
                                DateTimeUtility.setDurationOfBillReports
                                        (Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(columnPlaceholderName + "DETAIL")), digit)),
                                                request.getDurationType(), digit);
                    break;
                // Byte columns are rendered by ReportUtility in the request's data unit; 0 and
                // NULL become null.
                case "byte":
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                            || resultSet.getDouble(columnPlaceholderName) == 0
                            ? null : ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName),
                            request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                            || resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null :
                            ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName),
                                    request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    if (hasDetail)
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                || resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null :
                                ReportUtility.readableInternetSize(resultSet.getDouble(columnPlaceholderName + "DETAIL"),
                                        request.getDataUnit(), request.getDigitsAfterFloatPoint());
                    break;
                // Any other type, including "", is read as an integer; 0 and NULL become null.
                default:
                    optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                            || resultSet.getInt(columnPlaceholderName) == 0
                            ? null : String.valueOf(resultSet.getInt(columnPlaceholderName));
                    grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                            || resultSet.getInt("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                            : String.valueOf(resultSet.getInt("GRANDTOTAL" + columnPlaceholderName));
                    if (hasDetail)
                        optionalDetailValues[j] = resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                || resultSet.getInt(columnPlaceholderName + "DETAIL") == 0 ? null :
                                String.valueOf(resultSet.getInt(columnPlaceholderName + "DETAIL"));
                    break;
            }
        }

        // The arrays replace whatever the report held; the mappers copy them into the optional
        // fields.
        report.setOptionalValueCollector(optionalValues);
        report.setOptionalDetailValueCollector(optionalDetailValues);
        report.setGrandTotalOptionalValueCollector(grandTotalOptionalValues);
    }

    /**
     * Builds the paged site list query: optional type filter and custom columns feed the outer,
     * middle and inner levels, the date flag picks the date-split or site-only fragments, and the
     * text ends with the unit filter, ORDER BY and OFFSET/FETCH.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, boolean isBillDate) {
        // BillReportsFilter supplies the WHERE clauses for the lines and for the full joined rows.
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder result = new StringBuilder();
        // tempSort is the sort key without its leading "-"; the direction is read again from the
        // raw sort string later.
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // The sign is ignored here, so "-itemCost" also counts as an item order.
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Without a type filter the list select has no ITEMBILLCOST or ITEMDISCOUNTEDCOST column,
        // so an item sort falls back to the organization order.
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }

        // Custom column text: for formula F, grand total formula G and placeholder optional1 this
        // yields ", F optional1" and ", G GRANDTOTALoptional1", which resolveOptionalColumnValues
        // reads back by name.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        /**
         *FOR manage addition filter by bill item type
         */
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        // Each type filter entry is spread over parallel lists read at the same index; the loop
        // runs over getInnerSelect, so the alias and aggregation lists must be at least that long.
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                // For aggregation SUM(X) and alias A this adds "SUM(X) OVER (PARTITION BY SITEID,
                // COMPANYID, BILLDATE) A, " to the DISTINCT level; the trailing comma separates it
                // from the SITENAME that query starts with.
                billItemTypeFilterSumPartitionByOrgDate
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY SITEID, COMPANYID) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                // Grand total of each alias over all rows, named grand_total_ plus the alias as
                // the mapper expects.
                billItemTypeFilterGrandTotal
                        .append(", ")
                        .append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER () ")
                        .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        // The outermost select comes first, followed by its extra grand totals and the opening of
        // level C; the remaining levels nest inside it.
        result.append((request.getHasTypeFilter() ? outerCountSelectItem : outerCountSelect))
                .append(billItemTypeFilterGrandTotal)
                .append(customGrandTotalColumnNames)
                .append(fromSelectList);

        // Date branch: level C lists outerSelect, the DISTINCT level puts the month-start or full
        // date first, and the sums are partitioned by date.
        if (isBillDate) {
            result.append(outerSelect)
                    .append(request.getHasTypeFilter() ? outerSelectItem : "")
                    .append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(selectDistinct);
            // Full dates only when fullDate is exactly 1; null or any other value gives month
            // starts.
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);
            // The lines WHERE goes inside T1 so bill counts cover only filtered lines, while the
            // full WHERE applies to the joined rows before groupBy folds them to one row per line.
            result.append(billItemTypeFilterSumPartitionByOrgDate)
                    .append(request.getHasTypeFilter() ? queryItem : query).append(
                            (request.getHasTypeFilter() ? itemsBillCost : linesBillCost))
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTables)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append(request.getHasTypeFilter() ? joinBillItems : "")
                    .append(joinLineCountShowDate)
                    .append(filter.getWhereClause(request))
                    .append(groupBy)
                    .append(linesBillCostGroupBy);

        } else {
            // Site-only branch: the same layers without BILLDATE, plus the LC line-count join.
            // With a type filter the LC subquery also joins BillItems and uses the full WHERE
            // clause; without one it uses only the lines WHERE clause.
            result.append(outerSelectBill)
                    .append(request.getHasTypeFilter() ? outerSelectItem : "")
                    .append(billItemTypeFilterColumns)
                    .append(customColumnFormulasAndNames)
                    .append(selectDistinct)
                    .append(billItemTypeFilterSumPartitionByOrg)
                    .append(request.getHasTypeFilter() ? queryBillItem : queryBill)
                    .append(
                            (request.getHasTypeFilter() ? itemsBillCost : linesBillCost))
                    .append(billItemTypeFilterInnerColumns)
                    .append(fromTablesWithoutDate)
                    .append(filter.getLinesWhereClause(request))
                    .append(closeInnerQuery)
                    .append(request.getHasTypeFilter() ? joinBillItems : "")
                    .append(joinLineCountHideDate)
                    .append(request.getHasTypeFilter() ? joinBillItems : "")
                    .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                    .append(closeLineCountJoin)
                    .append(filter.getWhereClause(request))
                    .append(groupByBill)
                    .append(linesBillCostGroupBy);
        }

        // Closes the innermost level A and the DISTINCT level B.
        result.append(closeSelect);
        // Closes level C and appends the unit min/max WHERE, which filters the per-site rows
        // before the outer totals are computed.
        result.append(closeCountQuery).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, false));

        // sort must come before OFFSET/FETCH, which T-SQL only accepts after an ORDER BY.
        sort(request, result, tempSort, isBillDate);
        ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop()).longValue();
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // ReportHelper computes the offset and page size from the request's page, per-page and top
        // values.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Logs the full query text at debug level.
        getLogger().debug("QUERY:: " + result);
        return result;
    }


    /**
     * Builds the paged detail query of the site bill report, from the sort, custom columns and
     * bill item type filters through the detail value filters to the final ordering.
     */
    private StringBuilder detailQueryBuilder(final BillListReportRequest request,
                                             final boolean showBillDate, final ResourceBundle bundle) {
        // Same WHERE clause source as the list query.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        // Same sort normalization as queryBuilder: a leading "-" is removed, and item sorts fall
        // back to organization without a type filter.
        String tempSort = request.getSort();
        boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }
        // Flags that choose the fragments: "Billitemtype_L2" gives isNotDateDetail true and
        // isBreakdown false; "title" gives both true; "date" gives isNotDateDetail false and
        // isBreakdown true.
        boolean typeFilter = request.getHasTypeFilter();
        boolean isNotDateDetail = Objects.nonNull(request.getDetail()) && !"date".equals(request.getDetail());
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        boolean isBreakdown = StringUtils.hasLength(request.getDetail())
                && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // For item type breakdowns the custom detail formulas are replaced by 0, so those per-row
        // values read as 0 and show as empty.
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem")
                .contains(request.getDetail());
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                // Detail value text per custom column: ", F optional1DETAIL", or ", 0 AS
                // optional1DETAIL" when details are hidden.
                customColumnFormulasAndDetailNames.append(", ")
                        .append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                // The grouped level sums the detail values, so the merged 'DIGER' row adds up the
                // values of the rows it absorbs.
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                // ":detail" in the total formula becomes the partition list: a formula "SUM(X)
                // OVER (PARTITION BY :detail)" becomes "SUM(X) OVER (PARTITION BY SITEID,
                // COMPANYID, BILLDATE)" when dates are shown, without BILLDATE otherwise.
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail", "SITEID, COMPANYID".concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                // Grand total formula per custom column, named GRANDTOTAL plus the placeholder.
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        StringBuilder billItemTypeFilterDetail = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(idx));
                // Per-type sum of each alias at the sum-details level, partitioned like the other
                // detail sums, by site, company, optional date and TYPE.
                billItemTypeFilterSumPartition
                        .append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY SITEID,COMPANYID")
                        .append(showBillDate ? ", BILLDATE" : "")
                        .append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(idx))
                        .append(", ");
                billItemTypeFilterInnerColumns.append(", ")
                        .append(billItemTypeFilter.getInnerSelect().get(idx));
                // Join text for the alias source, in the date or no-date form.
                billItemFilterJoinColumns.append(showBillDate ?
                        billItemTypeFilter.getJoinWithBillDate().get(idx) :
                        billItemTypeFilter.getJoinWoBillDate().get(idx));
                // Non-count aliases get a per-site total_ column and a grand_total_ sum over all
                // rows.
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail.append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal.append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY SITEID,COMPANYID")
                            .append(showBillDate ? ", BILLDATE" : "")
                            .append(") ")
                            .append("total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    // Count aliases are blanked on the merged row, and their grand total divides
                    // the repeated per-site total by the number of rows shown, like
                    // GRANDTOTALBILLCOUNT: a total of 10 on 5 shown rows adds 2 each.
                    billItemTypeFilterDetail.append(", ")
                            .append(" CASE WHEN RROWNO = @limit " +
                                    "THEN NULL ELSE ")
                            .append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" END ")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(")
                            .append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) " +
                                    "/ (CASE WHEN DISTINCTCOUNT > @limit " +
                                    "THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                }
            }
            // Count total aliases are added to the innermost select, the sum level, the column
            // lists and the innermost GROUP BY, so each passes unchanged through every level to
            // the outer grand total.
            billItemTypeFilter.getTotalAliases()
                    .stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases()
                    .stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases()
                    .stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases()
                    .stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                    .forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        // Batch start: the row cap, then the outermost select chosen by the date-detail and
        // type-filter flags.
        queryBuilder.append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append("; ")
                .append(isNotDateDetail ?
                        typeFilter ? outerOuterSelectDetailWithoutDateDetailItem : outerOuterSelectDetailWithoutDateDetail
                        : typeFilter ? outerOuterSelectDetailItem : outerOuterSelectDetail)
                .append(customGrandTotalColumnNames).append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ")
                .append(openDenseRank);

        // BILLDATE joins the rank order only when dates are shown and the detail is not the date,
        // so each site and date pair gets its own rank.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        queryBuilder.append(closeDenseRank);
        // With bill dates, the merged row's BILLDATE is blanked ahead of the grouped columns.
        if (showBillDate) {
            queryBuilder.append(selectBillDateLimit);
        }
        // Item type breakdowns use the WithoutDate select lists; date, title, line type and user
        // type use outerSelectDetail; the Item variants add item costs under a type filter.
        queryBuilder.append(isNotDateDetail && !isBreakdown ?
                        typeFilter ? outerSelectDetailWithoutDateItem : outerSelectDetailWithoutDate
                        : typeFilter ? outerSelectDetailItem : outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);
        // The sum level above the row-number level: MAX usage totals for item type breakdowns, SUM
        // totals otherwise, each in date and no-date forms.
        queryBuilder.append(isNotDateDetail && !isBreakdown ? showBillDate ?
                        selectSumWithoutDateDetailWithBillDate
                        : selectSumWithoutDateDetail
                        : typeFilter ? showBillDate ?
                        selectSumItemDate
                        : selectSumItem
                        : showBillDate ?
                        selectSumDate
                        : selectSum
        );
        // With a type filter, item type breakdowns add a cost-total level below; breakdowns by
        // title, line type, user type or date add nothing, since selectSumItem already sums costs.
        if (typeFilter) {
            queryBuilder.append(showBillDate ?
                    isBreakdown ? ""
                            : selectInnerSumWithoutDateDetailWithBillDateItem
                    : isBreakdown ? ""
                            : selectInnerSumWithoutDateDetailItem
            );
        } else {
            // Without a type filter only item type breakdowns need the extra cost-total level,
            // because the MAX level above computes usage totals only.
            queryBuilder.append(
                    showBillDate ?
                            isNotDateDetail && !isBreakdown ?
                                    innerSumWithoutDateDetailWithBillDate
                                    : ""
                            : isNotDateDetail && !isBreakdown ?
                            innerSumWithoutDateDetail
                            : ""
            );
        }
        // Custom and alias totals join the innermost open sum level, followed by the ROW_NUMBER
        // level and the custom detail formulas.
        queryBuilder.append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ?
                        selectLimitRowNumberWithBillDate :
                        selectLimitRowNumber
                )
                .append(customColumnFormulasAndDetailNames);
        // Min-delta and max-delta filters need an extra level that aggregates the LEAD columns, so
        // they are collected first.
        List<DetailValueFilters> rangeDeltaValueFilters =
                request.getDetailValueFilters()
                        .stream()
                        .filter(dvf1 -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf1.getFunction())
                                || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf1.getFunction()))
                        .collect(Collectors.toCollection(ArrayList::new));
        // One MIN or MAX pair of delta windows per range filter; appendRangeDetailColumns skips
        // fragments already present, so two filters on one column add them once.
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                                setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                        break;
                    case "cost":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                                setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                        break;
                    case "calculatedCost":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                                setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                        break;
                    case "calculatedDiff":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                                setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                        break;
                    case "interCompany":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaInterCompany.toString(), setMinLeadDeltaInterCompany.toString(),
                                setMaxDeltaInterCompany.toString(), setMaxLeadDeltaInterCompany.toString());
                        break;
                    case "domesticCall":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaDomesticCall.toString(), setMinLeadDeltaDomesticCall.toString(),
                                setMaxDeltaDomesticCall.toString(), setMaxLeadDeltaDomesticCall.toString());
                        break;
                    case "domesticSms":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaDomesticSms.toString(), setMinLeadDeltaDomesticSms.toString(),
                                setMaxDeltaDomesticSms.toString(), setMaxLeadDeltaDomesticSms.toString());
                        break;
                    case "domesticInternet":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaDomesticInternet.toString(), setMinLeadDeltaDomesticInternet.toString(),
                                setMaxDeltaDomesticInternet.toString(), setMaxLeadDeltaDomesticInternet.toString());
                        break;
                    case "roamingCall":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaRoamingCall.toString(), setMinLeadDeltaRoamingCall.toString(),
                                setMaxDeltaRoamingCall.toString(), setMaxLeadDeltaRoamingCall.toString());
                        break;
                    case "roamingSms":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaRoamingSms.toString(), setMinLeadDeltaRoamingSms.toString(),
                                setMaxDeltaRoamingSms.toString(), setMaxLeadDeltaRoamingSms.toString());
                        break;
                    case "roamingInternet":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaRoamingInternet.toString(), setMinLeadDeltaRoamingInternet.toString(),
                                setMaxDeltaRoamingInternet.toString(), setMaxLeadDeltaRoamingInternet.toString());
                        break;
                    case "abroadCall":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaAbroadCall.toString(), setMinLeadDeltaAbroadCall.toString(),
                                setMaxDeltaAbroadCall.toString(), setMaxLeadDeltaAbroadCall.toString());
                        break;
                    case "abroadSms":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaAbroadSms.toString(), setMinLeadDeltaAbroadSms.toString(),
                                setMaxDeltaAbroadSms.toString(), setMaxLeadDeltaAbroadSms.toString());
                        break;
                    case "itemCost":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                                setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                        break;
                    case "itemDiscountedCost":
                        appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                                setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                        break;
                    default:
                }
            }
            // Opens the level under the range windows, which will hold the LEAD columns they
            // aggregate.
            queryBuilder.append(fromSelectAll);
        }
        // Any delta-type filter needs the LEAD column of its metric at this level; indexOf on the
        // whole builder prevents adding it twice.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters()
                    .stream().distinct().collect(Collectors.toCollection(ArrayList::new));
            // distinct() drops filters that are equal by DetailValueFilters.equals.
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ?
                                    setLeadDeltaBillCount : "");
                            break;
                        case "cost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ?
                                    setLeadDeltaBillCost : "");
                            break;
                        case "calculatedCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ?
                                    setLeadDeltaDiscountedCost : "");
                            break;
                        case "calculatedDiff":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ?
                                    setLeadDeltaCalculatedDiff : "");
                            break;
                        case "interCompany":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaInterCompany.toString()) == -1 ?
                                    setLeadDeltaInterCompany : "");
                            break;
                        case "domesticCall":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticCall.toString()) == -1 ?
                                    setLeadDeltaDomesticCall : "");
                            break;
                        case "domesticSms":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticSms.toString()) == -1 ?
                                    setLeadDeltaDomesticSms : "");
                            break;
                        case "domesticInternet":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDomesticInternet.toString()) == -1 ?
                                    setLeadDeltaDomesticInternet : "");
                            break;
                        case "roamingCall":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingCall.toString()) == -1 ?
                                    setLeadDeltaRoamingCall : "");
                            break;
                        case "roamingSms":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingSms.toString()) == -1 ?
                                    setLeadDeltaRoamingSms : "");
                            break;
                        case "roamingInternet":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaRoamingInternet.toString()) == -1 ?
                                    setLeadDeltaRoamingInternet : "");
                            break;
                        case "abroadCall":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaAbroadCall.toString()) == -1 ?
                                    setLeadDeltaAbroadCall : "");
                            break;
                        case "abroadSms":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaAbroadSms.toString()) == -1 ?
                                    setLeadDeltaAbroadSms : "");
                            break;
                        case "itemCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ?
                                    setLeadDeltaItemBillCost : "");
                            break;
                        case "itemDiscountedCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ?
                                    setLeadDeltaItemDiscountedCost : "");
                            break;
                    }
                }
            }
        }
        // Opens the DISTINCT level with the per-type columns and the MIN, MAX, AVG and LAG windows
        // that the filters read.
        queryBuilder.append(fromSelect)
                .append(distinct);
        // BILLDATE is passed up as it arrives from the level below, which already chose the month
        // or full form.
        if (showBillDate) {
            queryBuilder.append(fullDate);
        }
        // Base per-type columns, alias columns and, with a type filter, item costs.
        queryBuilder.append(selectAndRowNumber)
                .append(billItemTypeFilterColumns)
                .append(typeFilter ? selectAndRowNumberItem : "");
        // One window column per filter, chosen by the filter's column and function;
        // setDetailColumns skips fragments already in the builder.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters()
                    .stream().distinct().collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(),
                                setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                        break;
                    case "cost":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(),
                                setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                        break;
                    case "calculatedCost":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(),
                                setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                        break;
                    case "calculatedDiff":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(),
                                setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                        break;
                    case "interCompany":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinInterCompany.toString(),
                                setMaxInterCompany.toString(), setAvgInterCompany.toString(), setDeltaInterCompany.toString());
                        break;
                    case "domesticCall":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticCall.toString(),
                                setMaxDomesticCall.toString(), setAvgDomesticCall.toString(), setDeltaDomesticCall.toString());
                        break;
                    case "domesticSms":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticSms.toString(),
                                setMaxDomesticSms.toString(), setAvgDomesticSms.toString(), setDeltaDomesticSms.toString());
                        break;
                    case "domesticInternet":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinDomesticInternet.toString(),
                                setMaxDomesticInternet.toString(), setAvgDomesticInternet.toString(), setDeltaDomesticInternet.toString());
                        break;
                    case "roamingCall":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingCall.toString(),
                                setMaxRoamingCall.toString(), setAvgRoamingCall.toString(), setDeltaRoamingCall.toString());
                        break;
                    case "roamingSms":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingSms.toString(),
                                setMaxRoamingSms.toString(), setAvgRoamingSms.toString(), setDeltaRoamingSms.toString());
                        break;
                    case "roamingInternet":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinRoamingInternet.toString(),
                                setMaxRoamingInternet.toString(), setAvgRoamingInternet.toString(), setDeltaRoamingInternet.toString());
                        break;
                    case "abroadCall":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadCall.toString(),
                                setMaxAbroadCall.toString(), setAvgAbroadCall.toString(), setDeltaAbroadCall.toString());
                        break;
                    case "abroadSms":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinAbroadSms.toString(),
                                setMaxAbroadSms.toString(), setAvgAbroadSms.toString(), setDeltaAbroadSms.toString());
                        break;
                    case "itemCost":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinItemBillCost.toString(),
                                setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                        break;
                    case "itemDiscountedCost":
                        setDetailColumns(queryBuilder, detailValueFilters, setMinItemDiscountedCost.toString(),
                                setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());
                        break;
                }
            }
        }
        // Opens the sum-details level, which sums the innermost rows per site, company, optional
        // date and TYPE.
        queryBuilder.append(fromSelect)
                .append(distinct);
        if (showBillDate) {
            // Same date form as the list query: full date only when fullDate is 1.
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsShowDateWithItem : selectSumDetailsShowDate);
        } else {
            // No-date choice by type filter: the fragment with item sums when filtering by type,
            // the one without item columns otherwise.
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(typeFilter ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);
        }

        // Adds the TYPE expression and the innermost select for the requested breakdown. A null
        // detail is not handled: a switch on a null String throws NullPointerException.
        switch (request.getDetail()) {
            case "Billitemtype_L1":
                // Level-1 item types: TYPE is the TYPE1 label, and costs come from linesValue,
                // line costs or item sums depending on the type filter and dates.
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                // With a type filter and no dates, linesValue is joined with the per-site cost
                // totals limited to the request's start and end dates.
                if (request.getHasTypeFilter() && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                // Item type breakdowns always join the bill items, since their TYPE comes from the
                // item types.
                queryBuilder.append(joinBillItems);
                // Dates shown: grand line count is NULL; otherwise the LC join counts site and
                // number pairs under the same filters.
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                // Final WHERE and GROUP BY: per line, with the cost columns matching the cost
                // choice above, plus BIT.TYPE1 for the label.
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByType1);
                break;
            case "Billitemtype_L2":
                // Level-2 label: full "TYPE1 + TYPE2" when both filter lists are given,
                // single-level labels when one list has exactly one value, full label otherwise.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter2);
                } else {
                    queryBuilder.append(type2RowDetail);
                }
                // Same inner select as level 1 plus the TYPE2 label, grouped by both type codes.
                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
                break;
            case "Billitemtype_L3":
                // Level-3 label: all three lists given gives the full label; otherwise the lists
                // fixed to one value decide which levels are dropped, e.g. type1 and type3 each
                // with one value shows only TYPE2.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())
                        && Objects.nonNull(request.getType3())) {
                    queryBuilder.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter13);
                    } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter12);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter1);
                    }
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter23);
                    } else {
                        queryBuilder.append(type3RowDetailWithFilter2);
                    }
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                    queryBuilder.append(type3RowDetailWithFilter3);
                } else {
                    queryBuilder.append(type3RowDetail);
                }
                // Same inner select with all three type labels, grouped by all three type codes.
                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(innerGroupByType3);
                break;
            case "Billitem":
                // Per-item breakdown: TYPE is the item's LEVEL3, grouped with BIT.TYPE1 so the
                // NULL-check flag still works.
                queryBuilder.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostitem)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(joinBillItems);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByType1)
                        .append(innerGroupByLevel3);
                break;
            case "linetype":
                // Line type labels are read from the bundle and spliced between the CASE
                // fragments, one per line type value 1 to 5.
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectLineType1)
                        .append(bundle.getString("Voice"))
                        .append(innerSelectLineType2)
                        .append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3)
                        .append(bundle.getString("M2M"))
                        .append(innerSelectLineType4)
                        .append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5)
                        .append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                // Line type rows join bill items only with a type filter, when item sums and
                // filter columns need them.
                if (request.getHasTypeFilter()) {
                    queryBuilder.append(joinBillItems);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                // Grouped per line plus LINETYPE.
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByLineType);
                break;
            case "title":
                // Title breakdown: costs and joins follow the same type-filter and date rules,
                // with the title CASE.
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (request.getHasTypeFilter()) {
                    queryBuilder.append(joinBillItems);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                // joinTitle supplies U.TITLE before the WHERE, and the title and user id are
                // grouped.
                queryBuilder.append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByTitle);
                break;
            case "userType":
                // User type breakdown, built like the title one with the user type CASE.
                queryBuilder.append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (request.getHasTypeFilter()) {
                    queryBuilder.append(joinBillItems);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                // joinUserType supplies UT.TYPENAME, grouped with the user id.
                queryBuilder.append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate)
                        .append(innerGroupByUserType);
                break;
            default:
                // Any other detail, including "date", uses the bill date as TYPE: the month start,
                // or the full date when fullDate is 1.
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }
                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? itemsValueBillCost :
                                typeFilter ? itemsBillCost : itemsBillCostLines)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (request.getHasTypeFilter() && !isBreakdown && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(request.getDateStart())
                            .append(" ' AND ' ").append(request.getDateEnd()).append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (request.getHasTypeFilter()) {
                    queryBuilder.append(joinBillItems);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder.append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? joinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request)
                                    : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(request.getHasTypeFilter() && !isBreakdown && !showBillDate ? innerGroupByLines :
                                innerGroupByLinesDate);
                break;
        }
        // Count total aliases close the innermost GROUP BY, then closeSelects closes the five
        // innermost levels.
        queryBuilder.append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);
        if (request.isHasDetailValueFilters()) {
            // Works on a copy, because this repository bean is shared and changing the field would
            // carry one request's columns into the next.
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            // Filters other than min and max delta go into the WHERE right after the closed
            // levels, joined with AND.
            List<DetailValueFilters> nonRangeDeltaValueFilters =
                    request.getDetailValueFilters()
                            .stream()
                            .filter(dvf1 -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf1.getFunction())
                                    && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf1.getFunction()))
                            .collect(Collectors.toCollection(ArrayList::new));
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount":
                            handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost":
                            handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost":
                            handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff":
                            handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "interCompany":
                            handleInterCompanyDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "domesticCall":
                            handleDomesticCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "domesticSms":
                            handleDomesticSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "domesticInternet":
                            handleDomesticInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "roamingCall":
                            handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "roamingSms":
                            handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "roamingInternet":
                            handleRoamingInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "abroadCall":
                            handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "abroadSms":
                            handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemCost":
                            handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemDiscountedCost":
                            handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
            }
            // With range filters, the GROUP BY of the range level is written, the level is closed,
            // and the range conditions are applied to its output.
            if (!rangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");
                // Keeps the GROUP BY text as written, because the loop below extends the builder
                // with the delta columns of the range filters.
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount":
                            handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost":
                            handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost":
                            handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff":
                            handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "interCompany":
                            handleInterCompanyDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "domesticCall":
                            handleDomesticCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "domesticSms":
                            handleDomesticSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "domesticInternet":
                            handleDomesticInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "roamingCall":
                            handleRoamingCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "roamingSms":
                            handleRoamingSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "roamingInternet":
                            handleRoamingInternetDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "abroadCall":
                            handleAbroadCallDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "abroadSms":
                            handleAbroadSmsDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemCost":
                            handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemDiscountedCost":
                            handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
                // Rewrites the GROUP BY already in the query with the extended column list, since
                // it precedes the range conditions but depends on them.
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder));
            }
        }
        // Closes the ROW_NUMBER and sum levels, plus the extra cost-total level for item type
        // breakdowns.
        queryBuilder.append(closeAllDetailFilters)
                .append(isNotDateDetail && !isBreakdown ? " ) K " : "");
        // The outer GROUP BY repeats the CASE expressions of the select list, so the rows at
        // RROWNO @limit fold into one 'DIGER' row.
        if (showBillDate) {
            queryBuilder.append(outerGroupByShowDate);
        } else {
            queryBuilder.append(outerGroupByHideDate);
        }
        // Item totals are selected without aggregation under a type filter, so they must be
        // grouped.
        queryBuilder.append(typeFilter ? outerGroupByItem : "");

        // Custom and alias totals are also selected without aggregation and must be grouped, then
        // the ranked level is closed.
        queryBuilder.append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy);
        // Unit filter on the grouped rows, applied before the grand-total windows of the level
        // above.
        queryBuilder.append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, false, true))
                .append(closeAll);
        // Page size in site groups, not rows, computed by ReportHelper from per-page and top.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // When the page would go past the top limit, the last DENSERANK allowed is top itself.
        boolean existTop = Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage() > request.getTop());
        // Pages by DENSERANK, so whole site groups are kept: page 3 with size 20 shows ranks 41 to
        // 60, or 41 to 50 with top 50.
        queryBuilder.append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage() - 1) * count + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : count * request.getPage());
        // Final ORDER BY: rank first, then the requested column inside each site group.
        sortDetails(request, queryBuilder, tempSort, showBillDate && isNotDateDetail);
        // Logs the full detail query at debug level.
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    /**
     * Adds the window column for one filter function, skipping text already in the builder; any
     * delta function adds the delta and lead-delta fragments together as one string, checked as
     * one.
     */
    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
                                            String min, String max, String avg, String delta, String leadDelta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Adds the per-site MIN or MAX windows over the delta and lead-delta columns for a min-delta
     * or max-delta filter; each fragment is skipped if present, and other functions add nothing.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta,
                                          String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue()))
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue()))
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
    }

    /**
     * Like appendLimitedDetailColumns, but for all three delta functions adds only the LAG delta
     * column, since the LEAD and range columns are added at the levels above.
     */
    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
                                  String min, String max, String avg, String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue()))
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
    }

    /**
     * Routes a bill count filter to buildBetweenClause with its five column names; the handlers
     * below do the same for the other metrics.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinBillCount.toString(), columnMaxBillCount.toString(), columnAvgBillCount.toString(),
                columnDeltaBillCount.toString(), columnLeadDeltaBillCount.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Bill cost filter, on the MINBILLCOST to LEADDELTABILLCOST columns.
     */
    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinBillCost.toString(), columnMaxBillCost.toString(), columnAvgBillCost.toString(),
                columnDeltaBillCost.toString(), columnLeadDeltaBillCost.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Discounted cost filter, on the DISCOUNTEDCOST columns.
     */
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDiscountedCost.toString(), columnMaxDiscountedCost.toString(), columnAvgDiscountedCost.toString(),
                columnDeltaDiscountedCost.toString(), columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinCalculatedDiff.toString(), columnMaxCalculatedDiff.toString(), columnAvgCalculatedDiff.toString(),
                columnDeltaCalculatedDiff.toString(), columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleInterCompanyDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinInterCompany.toString(), columnMaxInterCompany.toString(), columnAvgInterCompany.toString(),
                columnDeltaInterCompany.toString(), columnLeadDeltaInterCompany.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDomesticCall.toString(), columnMaxDomesticCall.toString(), columnAvgDomesticCall.toString(),
                columnDeltaDomesticCall.toString(), columnLeadDeltaDomesticCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleDomesticSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDomesticSms.toString(), columnMaxDomesticSms.toString(), columnAvgDomesticSms.toString(),
                columnDeltaDomesticSms.toString(), columnLeadDeltaDomesticSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleDomesticInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                    StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinDomesticInternet.toString(), columnMaxDomesticInternet.toString(),
                columnAvgDomesticInternet.toString(), columnDeltaDomesticInternet.toString(),
                columnLeadDeltaDomesticInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                               StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinRoamingCall.toString(), columnMaxRoamingCall.toString(),
                columnAvgRoamingCall.toString(), columnDeltaRoamingCall.toString(), columnLeadDeltaRoamingCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleRoamingSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinRoamingSms.toString(), columnMaxRoamingSms.toString(), columnAvgRoamingSms.toString(),
                columnDeltaRoamingSms.toString(), columnLeadDeltaRoamingSms.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleRoamingInternetDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                   StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinRoamingInternet.toString(), columnMaxRoamingInternet.toString(),
                columnAvgRoamingInternet.toString(), columnDeltaRoamingInternet.toString(),
                columnLeadDeltaRoamingInternet.toString(), rangeDeltaGroupByBuilder);
    }

    private void handleAbroadCallDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                              StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinAbroadCall.toString(), columnMaxAbroadCall.toString(),
                columnAvgAbroadCall.toString(), columnDeltaAbroadCall.toString(), columnLeadDeltaAbroadCall.toString(),
                rangeDeltaGroupByBuilder);
    }

    private void handleAbroadSmsDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinAbroadSms.toString(), columnMaxAbroadSms.toString(),
                columnAvgAbroadSms.toString(), columnDeltaAbroadSms.toString(), columnLeadDeltaAbroadSms.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Item cost filter, on the ITEMBILLCOST columns.
     */
    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinItemBillCost.toString(), columnMaxItemBillCost.toString(), columnAvgItemBillCost.toString(),
                columnDeltaItemBillCost.toString(), columnLeadDeltaItemBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Item discounted cost filter, on the ITEMDISCOUNTEDCOST columns.
     */
    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                      StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder,
                columnMinItemDiscountedCost.toString(), columnMaxItemDiscountedCost.toString(),
                columnAvgItemDiscountedCost.toString(), columnDeltaItemDiscountedCost.toString(),
                columnLeadDeltaItemDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Writes the WHERE condition for one filter and records the columns it uses in the range GROUP
     * BY. The function string is matched against DetailFilterFunctions values; no match gives
     * UNKNOWN, which writes nothing.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder, String columnMin, String columnMax,
                                    String columnAvg, String columnDelta, String columnLeadDelta,
                                    StringBuilder rangeDeltaGroupByBuilder) {
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction())).findFirst()
                .orElse(DetailFilterFunctions.UNKNOWN);
        // Delta columns are added to the GROUP BY as a pair, checked as one string so two filters
        // on the same metric add them once.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (function) {
            // A MIN filter compares the per-site minimum, e.g. MINBILLCOUNT between 2 and 10.
            case MIN:
                appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
                break;
            case MAX:
                appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
                break;
            case AVERAGE:
                appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
                break;
            // A delta filter matches when either the change into the row or the change out of it
            // falls in the range.
            case DELTA:
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta,
                        detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            // Min and max delta filters compare the per-site extreme of both delta columns.
            case MIN_DELTA:
            case MAX_DELTA:
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            default:
                break;
        }
    }

    /**
     * Writes " (column BETWEEN min AND max) " with both bounds passed through numericLiteral.
     */
    private void appendBetweenClause(StringBuilder queryBuilder, String column,
                                     String min, String max) {
        queryBuilder.append(" (").append(column).append(between).
                append(numericLiteral(min)).append(and).append(numericLiteral(max)).append(") ");
    }

    /**
     * Writes " ( (DELTA BETWEEN a AND b) OR (LEADDELTA BETWEEN a AND b) ) ", both parts using the
     * same bounds.
     */
    private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
                                   String min, String max) {
        min = numericLiteral(min);
        max = numericLiteral(max);
        queryBuilder.append(" (").append(" (").append(columnDelta).append(between).
                append(min).append(and).append(max).append(") ").append(or).
                append(" (").append(columnLeadDelta).append(between).
                append(min).append(and).append(max).append(") ").append(") ");
    }

    /**
     * Builds the names of the per-site extreme columns by stripping the padded delta name and
     * prefixing MIN or MAX, so " DELTABILLCOUNT " becomes MINDELTABILLCOUNT, the alias from
     * setMinDeltaBillCount.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf,
                                         String deltaColumn, String leadDeltaColumn) {
        String min = numericLiteral(dvf.getMin());
        String max = numericLiteral(dvf.getMax());
        queryBuilder.append(" (");
        // MIN_DELTA uses the MIN columns; every other function reaching here, in practice
        // MAX_DELTA, uses the MAX columns.
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()))
            queryBuilder.append(" MIN").
                    append(deltaColumn.strip()).append(between).append(min).append(and).append(max).
                    append(or).
                    append(" MIN").
                    append(leadDeltaColumn.strip()).append(between).append(min).append(and).append(max);
        else
            queryBuilder.append(" MAX").
                    append(deltaColumn.strip()).append(between).append(min).append(and).append(max).
                    append(or).
                    append(" MAX").
                    append(leadDeltaColumn.strip()).append(between).append(min).append(and).append(max);
        queryBuilder.append(") ");
    }

    /**
     * Bounds are parsed as BigDecimal, so text that is not a number throws NumberFormatException
     * before reaching the SQL, and toPlainString writes "1E+3" as "1000". A null bound stays null,
     * which StringBuilder writes as the text null.
     */
    private String numericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }


    /**
     * ORDER BY of the list query: each sort key maps to a fixed column, a leading "-" makes it
     * DESC, SITENAME breaks ties, and the flag adds BILLDATE for the date-split list. "-cost" with
     * dates gives "ORDER BY BILLCOST DESC,SITENAME ,BILLDATE ".
     */
    private void sort(BillListReportRequest request, StringBuilder sqlQuery, String tempSort, boolean denseRank) {
        switch (tempSort) {
            case "organization":
                sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                sqlQuery.append(" ORDER BY SITECODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "lineCount":
                sqlQuery.append(" ORDER BY LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billCount":
                sqlQuery.append(" ORDER BY BILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billDate":
                // Sorting by bill date only uses BILLDATE when dates are present; otherwise it
                // sorts by site name in the requested direction.
                if (denseRank) {
                    sqlQuery.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "domesticCall":
                sqlQuery.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                sqlQuery.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                sqlQuery.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "cost":
                sqlQuery.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "interCompany":
                sqlQuery.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                sqlQuery.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                sqlQuery.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                sqlQuery.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;

            case "daysAbroad":
                sqlQuery.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                sqlQuery.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                sqlQuery.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                sqlQuery.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                sqlQuery.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemCost":
                sqlQuery.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                sqlQuery.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            default:
                // Custom sort keys optional1 to optional5 are honoured only if a defined column
                // has that placeholder name.
                if (request.isHasCustomColumnDefinitions()) {
                    // Check if there is a sort request for a custom column
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional1"))) {
                        sqlQuery.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional2"))) {
                        sqlQuery.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional3"))) {
                        sqlQuery.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional4"))) {
                        sqlQuery.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith(
                                "-") ? " DESC" : " ASC").append(",SITENAME ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional5"))) {
                        sqlQuery.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith(
                                "-") ? " DESC" : " ASC").append(",SITENAME ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                            // A sort key equal to a type filter alias orders by that alias column.
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    sqlQuery.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                            denseRank ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // Site name fallback when no alias matched; the check searches the
                            // whole builder, and the list fragments written before it contain no
                            // ORDER BY text.
                            sqlQuery.append(sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME ASC".concat(
                                    denseRank ? ",BILLDATE " : "") : "");
                        } else
                            sqlQuery.append(" ORDER BY SITENAME ASC").append(denseRank ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            sqlQuery.append(" ORDER BY ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(",SITENAME ").append(
                                    denseRank ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    sqlQuery.append(sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME ASC".concat(
                            denseRank ? ",BILLDATE " : "") : "");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ASC").append(denseRank ? ",BILLDATE " : "");
                break;
        }


    }

    /**
     * ORDER BY inside the DENSE_RANK window. It orders by the per-site TOTAL columns, which are
     * equal on all rows of a site, and ends with SITEID and COMPANYID, so two sites with equal
     * totals still get separate ranks while rows of one site share a rank.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder sqlQuery, String tempSort, boolean denseRank) {
        switch (tempSort) {
            case "organization":
                sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billDate":
                // With dates, sorting by bill date ranks by BILLDATE first; otherwise by site
                // name.
                if (denseRank) {
                    sqlQuery.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                            denseRank ? ",BILLDATE " : "");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                            denseRank ? ",BILLDATE " : "");
                break;
            case "organizationCode":
                sqlQuery.append(" ORDER BY SITECODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "lineCount":
                sqlQuery.append(" ORDER BY TOTALLINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "billCount":
                sqlQuery.append(" ORDER BY TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "cost":
                sqlQuery.append(" ORDER BY TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                sqlQuery.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                sqlQuery.append(" ORDER BY TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "interCompany":
                sqlQuery.append(" ORDER BY TOTALINTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticCall":
                sqlQuery.append(" ORDER BY TOTALDOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticSms":
                sqlQuery.append(" ORDER BY TOTALDOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "domesticInternet":
                sqlQuery.append(" ORDER BY TOTALDOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingCall":
                sqlQuery.append(" ORDER BY TOTALROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingSms":
                sqlQuery.append(" ORDER BY TOTALROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "roamingInternet":
                sqlQuery.append(" ORDER BY TOTALROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "daysAbroad":
                sqlQuery.append(" ORDER BY TOTALDAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadCall":
                sqlQuery.append(" ORDER BY TOTALABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "abroadSms":
                sqlQuery.append(" ORDER BY TOTALABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemCost":
                sqlQuery.append(" ORDER BY TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID, COMPANYID  ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                sqlQuery.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITEID, COMPANYID  ").append(
                        denseRank ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional1"))) {
                        sqlQuery.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                ", SITEID, COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional2"))) {
                        sqlQuery.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                ", SITEID, COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional3"))) {
                        sqlQuery.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                ", SITEID, COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional4"))) {
                        sqlQuery.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith(
                                "-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(
                            CustomColumnDefinition::getColumnPlaceholderName).anyMatch(
                            placeHolder -> placeHolder.equals("optional5"))) {
                        sqlQuery.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith(
                                "-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ").append(
                                denseRank ? ",BILLDATE " : "");
                        break;
                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    // Alias sorts rank by the alias's per-site total column,
                                    // total_ plus the alias.
                                    sqlQuery.append(" ORDER BY ").append("total_").append(alias).append(
                                            request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                            ",SITEID,COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // Site name fallback; the builder holds only the select and window
                            // heads at this point, which contain no ORDER BY text.
                            sqlQuery.append(
                                    sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID" + (
                                            denseRank ? ",BILLDATE " : "") : "");
                        } else
                            sqlQuery.append(" ORDER BY SITENAME ASC").append(", SITEID, COMPANYID ").append(
                                    denseRank ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort)) {
                            sqlQuery.append(" ORDER BY ").append("total_").append(alias).append(
                                    request.getSort().startsWith("-") ? " DESC " : " ASC ").append(
                                    ",SITEID,COMPANYID ").append(denseRank ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    sqlQuery.append(
                            sqlQuery.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID" + (denseRank ? ",BILLDATE " : "") : "");
                } else
                    sqlQuery.append(" ORDER BY SITENAME ASC").append(", SITEID, COMPANYID ").append(
                            denseRank ? ",BILLDATE " : "");
                break;
        }


    }

    /**
     * Final ORDER BY of the detail query: DENSERANK first keeps each site group together in rank
     * order, then the rows inside a group follow the requested column, with SITEID and COMPANYID
     * as tie-breakers.
     */
    private void sortDetails(BillListReportRequest billListReportRequest, StringBuilder result, String sort, final boolean showDate) {
        switch (sort) {
            case "organization":
            case "billDate":
                // Organization and bill date sorts order a site's rows by TYPE and, with dates, by
                // BILLDATE in the same direction.
                result.append(" ORDER BY DENSERANK, SITENAME ")
                        .append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result.append(", BILLDATE ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                result.append(", SITEID, COMPANYID ");
                break;
            case "lineCount":
                result.append(" ORDER BY DENSERANK,TOTALLINECOUNT ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "organizationCode":
                result.append(" ORDER BY DENSERANK,SITECODE ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "billCount":
                result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "cost":
                // Value sorts repeat the key for the per-site total and the row value, so groups
                // keep their rank while rows inside follow the row value.
                result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "calculatedCost":
                result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "calculatedDiff":
                result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "interCompany":
                result.append(" ORDER BY DENSERANK,TOTALINTERCOMPANY ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", INTERCOMPANY ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "domesticCall":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DOMESTICCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "domesticSms":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DOMESTICSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "domesticInternet":
                result.append(" ORDER BY DENSERANK,TOTALDOMESTICINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DOMESTICINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "roamingCall":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ROAMINGCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "roamingSms":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ROAMINGSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "roamingInternet":
                result.append(" ORDER BY DENSERANK,TOTALROAMINGINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ROAMINGINTERNET ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "daysAbroad":
                result.append(" ORDER BY DENSERANK,TOTALDAYSABROAD ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DAYSABROAD ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "abroadCall":
                result.append(" ORDER BY DENSERANK,TOTALABROADCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ABROADCALL ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "abroadSms":
                result.append(" ORDER BY DENSERANK,TOTALABROADSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ABROADSMS ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID ");
                break;
            case "itemCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMBILLCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID  ");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMDISCOUNTEDCOST ").append(billListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID, COMPANYID  ");
                break;
            default:
                if (billListReportRequest.isHasCustomColumnDefinitions()) {
                    // Custom column sorts order by the per-site value and then the row's DETAIL
                    // value of that column.
                    if ("optional1".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional1").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional2".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional2").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional3".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional3").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional4".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional4").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if ("optional5".equals(sort) && billListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
                                .append("optional5").append("DETAIL")
                                .append(billListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", SITEID, COMPANYID ");
                        break;
                    } else if (billListReportRequest.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter billItemTypeFilter = billListReportRequest.getBillItemTypeFilter();
                        // Records where this method's text starts so the check below looks only at
                        // what the loop wrote.
                        final int sortStart = result.length();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(sort)) {
                                result.append(" ORDER BY DENSERANK, ")
                                        .append("total_").append(alias)
                                        .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ").append(alias)
                                        .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",SITEID,COMPANYID ");
                                break;
                            }
                        }
                        // The fallback is added only if the loop above wrote no "ORDER BY" text.
                        // The fallback has no ASC/DESC and no SITEID, COMPANYID tail.
                        result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                        break;
                    } else {
                        result.append(" ORDER BY DENSERANK,SITENAME ").append(", TYPE ");
                        if (showDate) {
                            result.append(", BILLDATE ");
                        }
                        result.append(", SITEID, COMPANYID ");
                        break;
                    }
                } else if (billListReportRequest.getBillItemTypeFilter() != null) {
                    final BillItemTypeFilter billItemTypeFilter = billListReportRequest.getBillItemTypeFilter();
                    final int sortStart = result.length();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(sort)) {
                            result.append(" ORDER BY DENSERANK, ")
                                    .append("total_").append(alias)
                                    .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(", ").append(alias)
                                    .append(billListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",SITEID,COMPANYID ");
                            break;
                        }
                    }
                    // Same rule as the other fallback: only what the loop appended is searched.
                    result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE".concat(showDate ? ",BILLDATE " : "") : "");
                    break;
                } else {
                    result.append(" ORDER BY DENSERANK,SITENAME ").append(", TYPE ");
                    if (showDate) {
                        result.append(", BILLDATE ");
                    }
                    result.append(", SITEID, COMPANYID ");
                    break;
                }
        }
    }

    /**
     * Reads a type filter alias column for the mappers. A NULL decimal becomes a formatted 0; a
     * NULL count becomes "" on the merged 'DIGER' row and "0" elsewhere. Non-null values are
     * formatted decimals (String) or integers (Integer).
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String columnType, Integer limit) throws SQLException {

        final Object obj = resultSet.getObject(columnName);

        if (obj == null) {
            if (columnType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", limit);
            } else {
                Object type = null;
                // The list query has no TYPE column, and getObject on an unknown column throws, so
                // a failed read leaves type null and "0" is returned.
                try {
                    type = resultSet.getObject("TYPE");
                } catch (Exception ex) {
                    // the result set may have no TYPE column
                }
                if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                    return "";
                }
                return "0";
            }
        } else {
            if (columnType.equals("d")) {
                return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), limit);
            } else {
                return resultSet.getInt(columnName);
            }
        }
    }

}
