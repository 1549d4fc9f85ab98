/*
 * Builds and runs the T-SQL for the site-level bill list report and its per-site detail breakdown,
 * then maps each result row into a BillListReport. getBillList sends the text from
 * listQueryBuilder to the NamedParameterJdbcTemplate with no parameters. getBillDetail sends the
 * text from detailQueryBuilder with two named parameters; both row mappers share getFormattedValue
 * and the ResultSetProcessor lambda type. Each builder joins the fixed SQL fragments held in final
 * StringBuilder fields with request-driven pieces (custom column formulas, bill item type filter
 * aliases, BillReportsFilter where clauses), then adds an ORDER BY through sort, sortDenseRank or
 * sortDetails and ends with paging. The shown code only reads the fragment fields, so each call
 * builds its statement in a fresh StringBuilder and calls do not affect one another.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.site;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.site.IBillSiteListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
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

/**
 * Holds the SQL text fragments (select lists, joins, windowed sums, row
 * numbering and limits) that the bill site list report builds its queries from.
 *
 * Holds the SQL fragments used to build the bill site list report query.
 *
 * Repository for the site based bill list report.
 *
 * Appends ORDER BY clauses for the site-level bill list report. Every clause ends with SITEID and
 * COMPANYID, so sites that tie on the chosen column still come back in a fixed order.
 */
@Repository
@SuppressWarnings("Duplicates")
public class BillSiteListReportRepository implements IBillSiteListReportRepository, LoggerSupport {

    /**
     * Closes the derived table that the RCOUNT select reads from and aliases it C. The unit
     * min/max clause appended right after it lands in the WHERE of that same select. WHERE runs
     * before COUNT(*) OVER (), so RCOUNT counts only the per-site rows that pass the filter.
     */
    private final StringBuilder closeCountQuery = new StringBuilder("" +
            " ) C ");
    /**
     * Window select for the dated list. The sums partitioned by SITEID, COMPANYID and BILLDATE
     * give every line row of a site and date that group's bill, discounted and item totals, so the
     * DISTINCT around it can fold them into one row. The nested select reads line-level COST and
     * DISCOUNTEDCOST from Lines and sums item costs from BillItems. A site with a null name, or
     * with the fixed placeholder literal as its name, is shown as the company name with a fixed
     * suffix. The same CASE is repeated wherever rows are matched by site name.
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
     * Starts the join from bill items to their lines and opens the T1 subquery. T1 gives each line
     * BILLCOUNT, the number of Lines rows that share its site, company and bill date. The caller
     * appends the lines where clause inside T1, and closeInnerQuery then closes it, so BILLCOUNT
     * counts only filtered lines.
     */
    private final StringBuilder queryFromTable = new StringBuilder("" +
            " FROM BillItems BI\n WITH (NOLOCK)" +
            "         LEFT JOIN\n" +
            "     Lines L WITH (NOLOCK) ON BI.LINEID = L.ID\n" +
            "         LEFT JOIN\n" +
            "     (SELECT L.ID,\n" +
            "             COUNT(*) OVER (PARTITION BY SITEID, L.COMPANYID, BILLDATE) AS BILLCOUNT\n" +
            "      FROM Lines L              WITH (NOLOCK) \n");
    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("" +
            "LEFT JOIN " +
            "(SELECT DISTINCT " +
            "L.SITEID, " +
            "L.COMPANYID, COUNT(*) OVER (PARTITION BY L.SITEID, L.COMPANYID)" +
            " AS itemBillCount " +
            "FROM Lines L                WITH (NOLOCK) \n");

    /**
     * Undated counterpart of query. The window sums partition only by SITEID and COMPANYID, and
     * the nested select has no BILLDATE, so every row of a site carries that site's totals for the
     * whole requested range. Its CASE names S.SITENAME explicitly, which is why groupByBill groups
     * by S.SITENAME.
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
    /**
     * Undated counterpart of queryFromTable. Here BILLCOUNT counts a site's and company's Lines
     * rows across all dates. For example, three lines billed on each of two dates give 6 instead
     * of 3 per date.
     */
    private final StringBuilder queryFromTableBill = new StringBuilder("" +
            " FROM BillItems BI\n WITH (NOLOCK)" +
            "         LEFT JOIN\n" +
            "     Lines L WITH (NOLOCK) ON BI.LINEID = L.ID\n" +
            "         LEFT JOIN\n" +
            "     (SELECT L.ID,\n" +
            "             COUNT(*) OVER (PARTITION BY SITEID, L.COMPANYID) AS BILLCOUNT\n" +
            "      FROM Lines L              WITH (NOLOCK) \n");
    /**
     * Joins bill items and their types into the line count subquery. It is appended only when the
     * request has a type filter; in that case the subquery is filtered with the full where clause
     * instead of the lines-only one, and these aliases are then in scope.
     */
    private final StringBuilder leftJoinBillItems = new StringBuilder("" +
            " LEFT JOIN\n" +
            "     BillItems BI ON BI.LINEID = L.ID\n" +
            "         LEFT JOIN\n" +
            "     BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * Closes T1 and joins item types, the T2 flag subquery, Sites and Company. T2 sets
     * TYPE1NULLCHECK to 1 when an item type has no TYPE1 and leaves it NULL otherwise. Sites and
     * Company supply SITENAME, SITECODE and COMPANYNAME to the selects above.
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
     * Opens the LC subquery for the undated list. The inner select lists distinct GSMNO values
     * with their resolved site name; LINECOUNT then counts them per site name and
     * GRANDTOTALLINECOUNT counts them over all sites. The caller appends a where clause and
     * closeLineCountJoin after it, so the counts follow the same filters as the report.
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
     * Closes LC. Grouping by SITENAME and GSMNO leaves one row per number per site, so a number
     * seen on several bills counts once: two numbers billed three times each give a LINECOUNT of
     * 2. LC is keyed by the resolved name and not by SITEID, so the join repeats the site name
     * CASE.
     */
    private final StringBuilder closeLineCountJoin = new StringBuilder("" +
            " ) LTEMP GROUP BY SITENAME, GSMNO) LC ON " +
            "LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");

    /**
     * Dated lists join this one-row constant subquery instead. LINECOUNT and GRANDTOTALLINECOUNT
     * then exist as columns but are always NULL, and the list mapper turns them into empty
     * strings.
     */
    private final StringBuilder joinLineCountShowDate = new StringBuilder(" LEFT JOIN\n" +
            "     (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC " +
            "ON 1=1\n");
    private final StringBuilder closeSelectItemCounts = new StringBuilder(" " +
            ") T3 ON (L.SITEID IS NULL AND T3.SITEID IS NULL AND L.COMPANYID = " +
            "T3.COMPANYID) OR (L.SITEID = " +
            "T3.SITEID AND L.COMPANYID = T3.COMPANYID)" +
            "\n");
    /**
     * Opens a derived table with SELECT DISTINCT. The window sums repeat the same totals on every
     * line row of a group, and DISTINCT folds those duplicates into one row per site, or per site
     * and bill date.
     */
    private final StringBuilder selectDistinct = new StringBuilder("" +
            " FROM (\n" +
            "             SELECT DISTINCT ");
    /**
     * Moves a bill date to the first day of its month. For day 17, DATEADD adds 1 - 17 = -16 days
     * and lands on day 1. Used whenever the request's fullDate is anything other than 1, null
     * included.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Passes the bill date through as stored. The builders choose it when fullDate equals 1. The
     * first DISTINCT select of the detail query also uses it when months are requested, because
     * the month was already applied in the select nested below it.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    /**
     * Column list that the DATA expression reads for dated lists. CALCULATEDDIFF is BILLCOST minus
     * DISCOUNTEDCOST and stays NULL when there is no discounted cost; for example, 120 and 100
     * give 20. The filter alias columns are appended directly after this list.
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
    /**
     * Same as outerSelect without BILLDATE, used for the undated list.
     */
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
     * Opens the DATA common table expression. COUNT(*) OVER () writes the total row count into
     * RCOUNT on every row, so a single statement returns both the page and the count the mapper
     * passes on as rCount.
     */
    private final StringBuilder outerCountSelect = new StringBuilder("" +
            " WITH DATA AS(SELECT *, COUNT(*) OVER () RCOUNT FROM (\n");
    /**
     * Groups the innermost dated select by line and bill date, so SUM(BI.COST) and
     * SUM(BI.DISCOUNTEDCOST) give each line's item totals. The line-level L.COST and
     * L.DISCOUNTEDCOST are grouping columns, so each passes through once per line and is not
     * multiplied by the number of items.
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
     * Undated counterpart of groupBy, without a BILLDATE column. It groups by S.SITENAME because
     * queryBill's CASE reads the Sites column by that qualified name.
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
    /**
     * Closes the line-level select as A and the DISTINCT window select as B.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");
    /**
     * When detail rows are broken down by date, this is the TYPE text: the bill date moved to the
     * first of its month. The cast to NVARCHAR lets the date share the TYPE column with the text
     * labels of the other breakdowns.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    /**
     * Full-date variant of monthBillDate, used when fullDate is 1.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    /**
     * Ends DATA and opens the final select. The SUM ... OVER () totals run over every DATA row
     * before OFFSET and FETCH apply, so each page carries the grand totals of the whole filtered
     * result and not only those of its own rows.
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
    /**
     * Columns the final DISTINCT select reads from DATA. RCOUNT is carried through so every
     * returned row holds the total row count.
     */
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
    /**
     * Groups the final dated select by every column it reads from DATA, which collapses identical
     * rows. The builder appends the filter alias columns after it because they are selected as
     * well.
     */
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
    /**
     * Undated counterpart of groupByFinal, with BILLDATE left out.
     */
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
    /**
     * Closes the final DISTINCT select as A and the grand total select as B. The ORDER BY and the
     * OFFSET/FETCH clause appended next apply to the outermost SELECT *.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * " +
            "FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT)" +
            " AS GRANDTOTALBILLCOUNT," +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),2)" +
            " AS DECIMAL(19, 2)) AS        GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()      GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()      GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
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

    /**
     * DENSE_RANK uses the order that sortDenseRank writes. Rows that tie on every key share a
     * rank, and the keys are site-level totals followed by SITEID and COMPANYID, so all rows of
     * one site (and date, when shown) get one rank. Consecutive sites get consecutive ranks, which
     * the final DENSERANK BETWEEN paging depends on.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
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

    /**
     * Same as selectSum with BILLDATE added to every partition, so the totals, the RROWNO merging
     * and DISTINCTCOUNT all apply per site and bill date.
     */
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
     * Used for undated, type-filtered detail that is not a breakdown. TOTALBILLCOST and
     * TOTALDISCOUNTEDCOST take the row's own BILLCOST and DISCOUNTEDCOST without summing them. The
     * item costs and CALCULATEDDIFF are still summed over the site.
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
     * Dated counterpart of selectSumWithItem. The bill and discounted totals are the MAX over the
     * site's rows for that date instead of a sum, and the item totals and CALCULATEDDIFF are
     * summed.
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
     * Numbers each site's detail rows by BILLCOST and then TYPE, with the lowest cost first.
     * Ordering by SITEID and COMPANYID inside a partition on those same columns does not change
     * the order. TYPE breaks cost ties, so repeated runs number rows the same way. "FROM (SELECT *
     * " opens the select that the custom DETAIL formulas and the filter columns are appended to.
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
     * Site-wide maximum of DELTABILLCOUNT, written for MAX_DELTA filters in the select that wraps
     * the level holding the LEAD columns, so the filter can test MAXDELTABILLCOUNT. The other MAX
     * and MIN delta fields follow the same pattern for their own columns and always partition by
     * SITEID and COMPANYID only.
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

    /**
     * MIN counterpart for MIN_DELTA filters. The remaining setMin fields, which follow the region
     * marker, repeat this pattern for the other cost columns.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTABILLCOUNT ");
    /**
     * Set only by the constructor. It runs both report statements and binds named parameters from
     * a MapSqlParameterSource.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    // SQL fragments used to build the list query
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Di\u011fer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");
    /**
     * Title label for the title breakdown. A line whose USERID is 0 or NULL is labelled '-'
     * instead of taking the joined user's TITLE.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");
    /**
     * User type label for the userType breakdown. A line whose USERID is 0 or NULL is labelled '-'
     * instead of taking the joined TYPENAME.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");
    /**
     * Breakdowns that do not read item type levels still need a TYPE1NULLCHECK column for the
     * outer selects; this fragment supplies it as NULL.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");
    /**
     * FROM clause of the innermost detail select: bill items joined to their lines, item types,
     * sites and companies. The builders append the filter joins, the line total joins and the
     * where clauses after it, so those can refer to these aliases.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Opens linesValue, which sums Lines COST and DISCOUNTEDCOST for each resolved site name. It
     * is used for undated, type-filtered detail, so that COST on each row is the site's line total
     * and not an item sum. The builder appends a BILLDATE range before remainingInnerSelectGroupBy
     * closes it.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,CASE WHEN SITENAME IS NULL OR SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME FROM Lines Li WITH (NOLOCK)  LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID  LEFT JOIN Sites S on S.SITEID = Li.SITEID ");
    /**
     * Closes linesValue, grouped by site and company name, and joins it on the same resolved-name
     * CASE that builds SITENAME, so a site without a name still matches its company-based label.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY SITENAME,COMPANYNAME) linesValue ON linesValue.SITENAME = CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");
    /**
     * Detail counterpart of joinLineCountHideDate that yields only GRANDTOTALLINECOUNT, the count
     * of distinct numbers over all sites. The per-type LINECOUNT is computed further out by
     * COUNT(GSMNO) in selectAndRowNumber.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT SITENAME, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN SITENAME IS NULL OR SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE SITENAME END AS SITENAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Closes the grand total line subquery and joins it on the resolved site name, in the same way
     * as closeLineCountJoin.
     */
    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY SITENAME, GSMNO) LC ON LC.SITENAME = CASE  WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tan\u0131ms\u0131z' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END ");
    /**
     * With dates shown, the grand total line count is a constant NULL, and the detail mapper then
     * shows it as an empty string.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT  NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    /**
     * Joins users so that U.TITLE is in scope for the title breakdown. It comes after the line
     * count join and before the where clause.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");
    /**
     * Joins users and their user types for the userType breakdown, appended at the same point as
     * joinTitle.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");
    /**
     * Groups the innermost detail select by line and bill date, so SUM(BI.COST) and
     * SUM(BI.DISCOUNTEDCOST) give item totals per line. Each breakdown then appends its label
     * columns, which splits a line's items further by label.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.SITEID, L.COMPANYID, S.SITENAME,SITECODE, COMPANYNAME,GSMNO, GRANDTOTALLINECOUNT ");
    /**
     * Grouping columns needed when COST and DISCOUNTEDCOST come from linesValue.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    /**
     * Grouping columns needed when COST and DISCOUNTEDCOST come directly from L.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    /**
     * Grouping columns for the label source of each breakdown. Every one must match the column its
     * CASE or label reads in the innermost select, or T-SQL rejects the non-grouped column.
     */
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * Includes L.USERID because the title CASE tests it as well as U.TITLE.
     */
    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");
    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");
    /**
     * Closes five nested derived tables at once, from the innermost label select outwards. When
     * there are no range delta filters, a detail value WHERE appended next filters the row-number
     * select, before ROW_NUMBER runs. The per-site row limit then counts only the rows that
     * survive the filters.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");


  /**
   * Operator fragments padded with spaces, so the appended conditions never run into the tokens
   * next to them.
   */
  private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Base GROUP BY for the select that carries MIN or MAX delta windows. buildBetweenClause adds
     * every filtered column to a copy of it, so each column that a condition refers to is also
     * grouped.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY SITEID, COMPANYID, SITENAME, SITECODE,TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

  /**
   * Names used only in filter conditions and GROUP BY lists. They match the aliases produced by
   * the setMin, setMax, setAvg and delta fragments. Their padding spaces are stripped wherever a
   * MIN or MAX prefix is joined to them.
   */
  private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    private final StringBuilder columnMinItemBillCost = new StringBuilder(" MINITEMBILLCOST ");
    private final StringBuilder columnMaxItemBillCost = new StringBuilder(" MAXITEMBILLCOST ");
    private final StringBuilder columnAvgItemBillCost = new StringBuilder(" AVGITEMBILLCOST ");
    private final StringBuilder columnDeltaItemBillCost = new StringBuilder(" DELTAITEMBILLCOST ");
    private final StringBuilder columnLeadDeltaItemBillCost = new StringBuilder(" LEADDELTAITEMBILLCOST ");
    private final StringBuilder columnMinItemDiscountedCost = new StringBuilder(" MINITEMDISCOUNTEDCOST ");
    private final StringBuilder columnMaxItemDiscountedCost = new StringBuilder(" MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder columnAvgItemDiscountedCost = new StringBuilder(" AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaItemDiscountedCost = new StringBuilder(" DELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaItemDiscountedCost = new StringBuilder(" LEADDELTAITEMDISCOUNTEDCOST ");
    /**
     * Closes the select grouped by rangeDeltaGroupBy as E, so that the MIN and MAX delta
     * conditions can go in the WHERE of the select around it.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the two remaining derived tables below the DENSE_RANK select, after any detail value
     * filters, so the outer GROUP BY that follows applies to the ranked select.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO,BILLDATE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST,TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Undated counterpart of outerGroupByShowDate; BILLDATE and its CASE are left out.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  SITENAME,SITECODE, SITEID,  COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END,CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");
    /**
     * Closes the grouped select as H. The unit min/max where clause appended next filters the
     * grouped rows, before the grand totals are taken.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    /**
     * Closes the two outer selects. The paging WHERE on DENSERANK follows, outside the grand total
     * windows, so those windows still see every page.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    //#region Query Statements
    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MINLEADDELTACALCULATEDDIFF ");
    /**
     * LEAD of a delta gives the delta of the next TYPE row in the same site. Together with the
     * row's own delta, it lets a filter keep the rows on both sides of a change. The LEAD fields
     * sit one select above the one that computes the delta, because T-SQL cannot nest window
     * functions or read an alias in the select that defines it.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");
    /**
     * Columns of the DISTINCT select that computes the detail window columns. TYPE1NULLCHECK
     * becomes the count of null-TYPE1 flags over the whole result, and LINECOUNT counts GSMNO rows
     * per site and TYPE. CALCULATEDDIFF is BILLCOST minus DISCOUNTEDCOST and is NULL when there is
     * no discounted cost. The filter columns and the statistic windows are appended after this
     * list.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, BILLCOST, ITEMBILLCOST, BILLCOUNT, TOTALBILLCOUNT, GRANDTOTALLINECOUNT, COUNT(GSMNO) OVER (PARTITION BY SITEID,COMPANYID, TYPE) LINECOUNT,TOTALLINECOUNT,  TYPE, DISCOUNTEDCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS                       CALCULATEDDIFF ");
    /**
     * Statistic windows per site for the detail value filters. setDetailColumns adds only the one
     * a filter names, and only once, so the filter conditions can refer to it by alias.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) AVGBILLCOUNT ");
    /**
     * DELTA is the change from the previous TYPE row of the same site, ordered by TYPE. The first
     * row's delta is NULL because LAG has no earlier row. For bill counts of 4 and then 7, the
     * second row gets 3.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGBILLCOST ");
    /**
     * Same LAG rule for bill cost. For costs of 10 and then 25, the second row's DELTABILLCOST is
     * 15.
     */
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTABILLCOST ");
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) AVGCALCULATEDDIFF ");
    /**
     * Delta of BILLCOST - DISCOUNTEDCOST between consecutive TYPE rows. It is NULL whenever the
     * current row has no discounted cost.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");
    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");
    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    /**
     * Per-type window totals for dated detail. BILLCOST and the item costs are sums per site, date
     * and TYPE, and BILLCOUNT counts LINEID rows in the same partition. TOTALBILLCOUNT and
     * TOTALLINECOUNT take the largest DENSE_RANK of LINEID and GSMNO, which equals the number of
     * distinct lines and numbers. Lines ranked 1, 2 and 3 give 3, however often each repeats. The
     * fragment ends by opening the ranking select, so a TYPE expression must follow.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT,  SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, BILLDATE, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID,BILLDATE) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
    /**
     * Undated counterpart of selectSumDetailsShowDate; the partitions drop BILLDATE, so totals and
     * distinct counts cover the whole requested range.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,GSMNO,GRANDTOTALLINECOUNT,  SUM(COST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,   DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
    /**
     * Used for undated, type-filtered detail that is not a breakdown. BILLCOST and DISCOUNTEDCOST
     * are taken from the row's COST and DISCOUNTEDCOST as they stand, which here are the
     * linesValue site totals, instead of being summed per TYPE.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" SITENAME,SITECODE, SITEID, COMPANYID, TYPE1NULLCHECK,GSMNO, COST          BILLCOST, DISCOUNTEDCOST DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE)           ITEMBILLCOST, SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, COUNT(LINEID) OVER (PARTITION BY SITEID, COMPANYID, TYPE) BILLCOUNT, MAX(TOTALBILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) TOTALBILLCOUNT,  MAX(TOTALLINECOUNT) OVER (PARTITION BY SITEID,COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY SITEID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT,  DENSE_RANK() OVER (PARTITION BY SITEID,COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");
    /**
     * Label expressions for the breakdowns. They read TYPE1, TYPE2, TYPE3, LEVEL3, LINETYPE, TITLE
     * or TYPENAME from the innermost select, so each needs the matching innerSelect fragment in
     * the same case.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * Joins the first and second level labels with ' + '. A '?' first level stays '?', a '-'
     * second level leaves only the first, and when both levels equal the same fixed label only one
     * is shown.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 WHEN TYPE2 = '-' THEN TYPE1 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Shows only TYPE2. It is chosen when the request pins TYPE1 to one value, which would be the
     * same on every row.
     */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Shows only TYPE1. It is chosen when the request pins TYPE2 to one value.
     */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Joins up to three levels and skips any level that is '-'. The label is first + third when
     * the second is '-', first + second when the third is '-', only the first when both are '-',
     * and all three otherwise.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE3 WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * TYPE1 is pinned, so this shows the second and third levels joined, or only TYPE3 when both
     * are '-' or both equal the fixed label.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    /**
     * TYPE2 is pinned, so this shows the first and third levels joined, or one label when both
     * equal the fixed label.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    /**
     * TYPE3 is pinned, so this shows the first and second levels joined, or one label when both
     * equal the fixed label.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2 ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Two levels are pinned, so only the remaining one is shown: 12 leaves TYPE3, 13 leaves TYPE2
     * and 23 leaves TYPE1. A '?' first level still wins.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    /**
     * Names the preceding expression TYPE and opens the innermost DISTINCT select that it reads
     * from.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT  ");
    /**
     * Innermost columns when a type filter is set and dates are hidden. COST and DISCOUNTEDCOST
     * come from the linesValue site totals, and the item costs are summed from BillItems.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME, SITECODE, GRANDTOTALLINECOUNT, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * Like innerSelectCommon, but COST and DISCOUNTEDCOST are the line's own values, so no
     * linesValue join is needed for them.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME,SITECODE,  GRANDTOTALLINECOUNT, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    /**
     * Used when there is no type filter. COST and DISCOUNTEDCOST are the summed bill item costs,
     * so they equal the item columns.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(" BILLDATE, L.SITEID, L.COMPANYID, L.ID LINEID, GSMNO, CASE WHEN S.SITENAME IS NULL OR S.SITENAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE S.SITENAME END AS SITENAME, SITECODE, GRANDTOTALLINECOUNT, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Pieces of a CASE that maps LINETYPE 1 to 5 to localized names. The builder puts a bundle
     * string between each pair of pieces. Any other value gives NULL, because the CASE has no
     * ELSE.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");
    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");
    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");
    /**
     * Maps numeric TYPE1 codes to display labels, with '?' for any code not listed. TYPE1NULLCHECK
     * marks items whose type has no TYPE1.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 ");
    /**
     * Maps TYPE2 codes in the same way. Code 0 becomes '-', which the label expressions treat as
     * an absent level.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 ");

    /**
     * Spring injects the template through this constructor.
     */
    public BillSiteListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Runs the list statement with an empty parameter source, because the list fragments use no
     * named parameters, and maps each row. A null BILLCOUNT becomes "-1", a null LINECOUNT an
     * empty string, and money columns are formatted with the request's digit count. Grand total
     * and RCOUNT columns are read on every row because the statement repeats them there.
     */
    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        return jdbcTemplate.query(
                listQueryBuilder(request, showBillDate).toString(),
                new MapSqlParameterSource(),
                (resultSet, rowNum) -> {
                    // A null site name stays null, and the code suffix below is then skipped as
                    // well.
                    String billItemDefinition1 = resultSet.getObject("SITENAME") == null ? null
                            : resultSet.getString("SITENAME");
                    // A row without a site gets id 0, and that id is used for organizationId and
                    // the organization data.
                    Long billItemDefinition1Id = resultSet.getObject("SITEID") == null ? Long.valueOf(0)
                            : resultSet.getLong("SITEID");
                    // Appends the site code in parentheses when the request asks for it; for
                    // example, "Site" and "S1" give "Site (S1)". A null or empty code leaves the
                    // name unchanged, and a null showUnitCode counts as false.
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() &&
                            !StringUtils.isEmpty(resultSet.getString("SITECODE"))) {
                        billItemDefinition1 = billItemDefinition1 != null ? billItemDefinition1.concat(" (")
                                .concat(resultSet.getString("SITECODE")).concat(")") : null;
                    }

                    // Empty arrays mean no custom columns. The optional slots below are read only
                    // when numOptionalColumns reaches their index.
                    Object[] optionalValues = new Object[0];
                    Object[] grandTotalOptionalValues = new Object[0];
                    int numOptionalColumns = 0;

                    if (request.isHasCustomColumnDefinitions()) {
                        // Only the first five custom columns are mapped, because the report has
                        // five optional slots; with seven definitions, columns six and seven are
                        // not read.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request
                                    .getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            // A '%' in the column's display name marks a rate, which
                            // CustomColumnBuilder formats instead of formatting it as a plain
                            // number.
                            boolean isRate = request.getCustomColumnDefinitions().get(j)
                                    .getColumnName().contains("%");

                            String cValue;
                            String grandTotalValue;

                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(
                                        resultSet.getObject(columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(
                                        resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                            } else {
                                // A plain column is formatted through its double value with the
                                // request's digit count. A SQL NULL stays null instead of becoming
                                // 0.
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null
                                        : Formatter.formatFloatingPoint(
                                                String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet
                                        .getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null
                                                : Formatter.formatFloatingPoint(
                                                        String.valueOf(resultSet
                                                                .getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                                        request.getDigitsAfterFloatPoint());
                            }

                            // A zero cell is blanked: getDouble gives 0 for 0.00, so a formatted
                            // zero is replaced by null and the cell shows nothing. A null cell was
                            // already null.
                            optionalValues[j] = Objects.nonNull(cValue)
                                    && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                            // The same zero-to-null rule applies to the GRANDTOTAL column of each
                            // custom column.
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue)
                                    && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null
                                            : grandTotalValue;
                        }
                    }

                    // Handle dynamic items
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    // Insertion-ordered maps, so the dynamic columns keep the order of the
                    // filter's aliases.
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        // Each filter alias has a column for the row and a grand_total_ column.
                        // Aliases containing itemBillCount are read as integers and all others as
                        // decimals.
                        for (String alias : billItemTypeFilter.getAliases()) {
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            Object columnValue = getFormattedValue(resultSet, alias,
                                    alias.contains("itemBillCount") ? ""
                                            : "d",
                                    request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder,
                                    alias.contains("itemBillCount") ? ""
                                            : "d",
                                    request.getDigitsAfterFloatPoint());
                            // The row value is stored under the alias and the grand total under
                            // its grand_total_ name, so callers can tell the two apart.
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    // With dates shown, a missing BILLDATE becomes "-". The string is passed into
                    // the organization data built below.
                    String billDate = showBillDate
                            ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")
                            : "";
                    // Copied to an effectively final local so that the lambdas below can capture
                    // it.
                    String finalName = billItemDefinition1;
                    return BillListReport.builder()
                            .organization(((ResultSetProcessor) () -> {
                                // An export gets the plain name. On screen, the name becomes
                                // actionable data, and the bill date is included only when dates
                                // are shown.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return finalName;
                                }

                                if (showBillDate) {
                                    return MultipleActionableData.builder()
                                            .text(finalName)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange(
                                                    "organization",
                                                    "site",
                                                    finalName,
                                                    billItemDefinition1Id,
                                                    billDate))
                                            .build();
                                } else {
                                    return ActionableData.builder()
                                            .text(finalName)
                                            .values(ReportUtility.buildActionableDataValue(
                                                    "organization",
                                                    "site",
                                                    finalName,
                                                    billItemDefinition1Id))
                                            .build();
                                }
                            }).process())
                            .organizationId(billItemDefinition1Id)
                            .lineCount(resultSet.getObject("LINECOUNT") == null ? ""
                                    : String.valueOf(resultSet.getInt("LINECOUNT")))
                            .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1"
                                    : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble("ITEMBILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .cost(resultSet.getObject("BILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null
                                    || resultSet.getObject("CALCULATEDDIFF").equals(Double.valueOf(0)) ? null
                                            : Formatter.formatFloatingPoint(
                                                    String.valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                                                    request.getDigitsAfterFloatPoint()))
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .billDate(((ResultSetProcessor) () -> {
                                // Repeats the rule used for billDate. The ResultSetProcessor
                                // wrapper lets the SQLException that getString can throw pass
                                // through the builder chain.
                                if (showBillDate) {
                                    return resultSet.getObject("BILLDATE") == null ? "-"
                                            : resultSet.getString("BILLDATE");
                                } else {
                                    return "";
                                }
                            }).process().toString())
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .dynamicValues(dynamicValues)
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? ""
                                    : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalItemBillCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(
                                    String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                    request.getDigitsAfterFloatPoint()))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                });
    }

    /**
     * Single-method interface whose method may throw SQLException. Inline lambdas inside the
     * builder chains can therefore read the ResultSet, and the RowMapper passes any error on to
     * the JdbcTemplate.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * Runs the detail statement and maps rows. Each row holds one detail line of a site (a type,
     * date or label) plus that site's totals. The *Detail fields come from the row's own columns,
     * the plain fields from the TOTAL columns, and the grand totals from window columns repeated
     * on every row. DENSERANK, DISTINCTCOUNT and RCOUNT are passed through unchanged.
     */
    @Override
    public List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        // When the breakdown itself is by date, each row's TYPE already is the date. The separate
        // date column and the date-partitioned totals are then switched off.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());

        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // True for the title, line type, user type and date breakdowns; for those, cost columns
        // stay visible even with a type filter. A null or empty detail gives false, because
        // hasLength is checked before equals.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Bound to :discount and :bulkDiscount in innerSelectType3. These are the only named
        // parameters. The line type names are written into the SQL text by the builder.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

        return jdbcTemplate.query(detailQueryBuilder(request, showDate, bundle).toString()
                , mapParams, (resultSet, i) -> {

                    String name = resultSet.getObject("SITENAME") == null ? null : resultSet.getString("SITENAME");
                    // Unlike the list mapper, a missing SITEID stays null here.
                    Long value = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");

                    // Same site code suffix rule as in getBillList; a null name stays null.
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("SITECODE")))
                        name = name != null ? (name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")")) : null;

                    Object[] optionalValues = new Object[0];
                    Object[] optionalDetailValues = new Object[0];
                    Object[] grandTotalOptionalValues = new Object[0];

                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // As in the list mapper, at most five custom columns are mapped, each with
                        // a row, detail and grand total value.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        optionalDetailValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (int i1 = 0; i1 < numOptionalColumns; i1++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(i1).getColumnPlaceholderName();
                            boolean isRate = request.getCustomColumnDefinitions().get(i1).getColumnName().contains("%");
                            String cValue;
                            String dValue;
                            String grandTotalValue;
                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                // The DETAIL column holds the custom formula for this one row and
                                // the plain column holds the site total. For bill item level
                                // details the DETAIL formula is written as 0, which then maps to
                                // null.
                                dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null :
                                        Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                dValue = resultSet.getObject(columnPlaceholderName + "DETAIL") == null ? null :
                                        Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null :
                                        Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            }

                            // Zero values in all three arrays are blanked to null, as in the list
                            // mapper.
                            optionalValues[i1] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0.0 ? null : cValue;
                            optionalDetailValues[i1] = Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0.0 ? null : dValue;
                            grandTotalOptionalValues[i1] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0
                                    ? null : grandTotalValue;
                        }
                    }

                    Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Each alias has three columns: the alias for the detail row,
                            // total_alias for the site and grand_total_alias for the whole result.
                            String totalPlaceholder = "total_" + alias;

                            // Missing counts on the merged row come back blank, because
                            // getFormattedValue checks TYPE for 'DIGER'.
                            Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());

                            dynamicDetailValues.put(alias, detailValue);
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    // The detail date uses showDate, so a date breakdown leaves this string empty.
                    String billDate = showDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "";

                    String finalName = name;
                    return BillListReport.builder()
                            .organization(((ResultSetProcessor) () -> {
                                // Same organization rules as getBillList, but keyed on showDate,
                                // so a date breakdown gets plain actionable data.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return finalName;
                                } else if (showDate) {
                                    return MultipleActionableData.builder()
                                                                 .text(finalName)
                                                                 .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "site", finalName ,value, billDate))
                                                                 .build();
                                }
                                return ActionableData.builder()
                                                     .text(finalName)
                                                     .values(ReportUtility.buildActionableDataValue("organization", "site", finalName ,value))
                                                     .build();
                            }).process())
                            .organizationId(value)
                            .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                            .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemCostDetail(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCostDetail(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0] : null)
                            .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1] : null)
                            .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2] : null)
                            .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3] : null)
                            .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4] : null)
                            .dynamicValuesDetail(dynamicDetailValues)
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                            .billDate(((ResultSetProcessor) () -> showDate ? resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE") : "").process().toString())
                            .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                            .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemCost(resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("TOTALCALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("TOTALDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .dynamicValues(dynamicValues)
                            .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                            .denseRank(resultSet.getInt("DENSERANK"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")) : "")
                            .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                });
    }

    /**
     * Builds the list statement. It has a DATA expression with one row per site (or per site and
     * bill date) plus RCOUNT, the unit min/max filter inside DATA, a grand total select over DATA,
     * an ORDER BY and OFFSET/FETCH paging. The dated and undated paths differ in their partition
     * keys, line count join and GROUP BY.
     */
    private StringBuilder listQueryBuilder(BillListReportRequest request
            , boolean showBillDate) {
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder result = new StringBuilder();

        /* sort logic */
        String tempSort = request.getSort();
        // A leading '-' means descending, and removing it leaves the column key: "-cost" becomes
        // "cost". A null sort stays null and falls to the default ordering in sort.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each custom column adds its formula under its placeholder alias in the final select,
        // plus a GRANDTOTAL-prefixed aggregate over all rows. The formulas therefore run on DATA's
        // per-site columns.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                                            .append(customColumnDefinition.getColumnFormula())
                                            .append(" ")
                                            .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ")
                                 .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.append(", ")
                                           .append(customColumnDefinition.getGrandTotalColumnFormula())
                                           .append(" GRANDTOTAL")
                                           .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();

        // One entry per filter. The alias, the inner select expression and the aggregation are
        // read at the same index, so those lists must have the same length and order. Each
        // aggregation is written three times: per site and date, per site, and over all rows.
        if (billItemTypeFilter != null) {
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx))
                                                       .append(" OVER (PARTITION BY SITEID, COMPANYID, BILLDATE) ")
                                                       .append(billItemTypeFilter.getAliases().get(idx))
                                                       .append(", ");
                billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx))
                                                   .append(" OVER (PARTITION BY SITEID, COMPANYID) ")
                                                   .append(billItemTypeFilter.getAliases().get(idx))
                                                   .append(", ");
                billItemTypeFilterGrandTotal.append(", ")
                                            .append(billItemTypeFilter.getAggregations().get(idx))
                                            .append(" OVER () ")
                                            .append("grand_total_")
                                            .append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        // From here on the order of appends forms nested parentheses. Each one opened in one
        // fragment is closed by a later fragment, so adding or dropping a fragment without its
        // partner breaks the statement.
        result.append(outerCountSelect);

        if (showBillDate) {
            result.append(outerSelect)
                  .append(billItemTypeFilterColumns)
                  .append(selectDistinct);
            // A fullDate of 1 keeps daily bill dates. Any other value, null included, groups by
            // month.
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);

            // The filter window columns come first because each ends with ", " and query begins
            // with the next column name.
            result.append(billItemTypeFilterSumPartitionByOrgDate)
                  .append(query)
                  .append(billItemTypeFilterInnerColumns)
                  .append(queryFromTable)
                  .append(filter.getLinesWhereClause(request))
                  .append(closeInnerQuery)
                  .append(joinLineCountShowDate)
                  .append(filter.getWhereClause(request))
                  .append(groupBy);
        } else {
            // The undated path partitions only by site, and its LC join counts distinct numbers
            // per site for LINECOUNT.
            result.append(outerSelectBill)
                  .append(billItemTypeFilterColumns)
                  .append(selectDistinct)
                  .append(billItemTypeFilterSumPartitionByOrg)
                  .append(queryBill)
                  .append(billItemTypeFilterInnerColumns)
                  .append(queryFromTableBill)
                  .append(filter.getLinesWhereClause(request))
                  .append(closeInnerQuery)
                  .append(joinLineCountHideDate)
                  .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                  .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                  .append(closeLineCountJoin)
                  .append(filter.getWhereClause(request))
                  .append(groupByBill);
        }

        // Closes the inner selects and DATA's source. The unit min/max clause is placed inside
        // DATA, before COUNT(*) OVER (), so RCOUNT counts only the rows that pass. The grand total
        // pieces are chained onto the clause builder that the utility returns and appended
        // together with it.
        result.append(closeSelect)
              .append(closeCountQuery)
              .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)
                                        .append(grandTotal)
                                        .append(billItemTypeFilterGrandTotal)
                                        .append(customGrandTotalColumnNames)
                                        .append(selectDistinct));

        // The final select re-applies the date shaping to DATA's BILLDATE. Moving a date that is
        // already on the first of the month to day 1 leaves it unchanged.
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1))
                result.append(fullDate);
            else
                result.append(monthDate);

            // The custom formulas are evaluated here on DATA's columns. The filter aliases are
            // appended to the GROUP BY as well, because they are selected.
            result.append(selectedColumns)
                  .append(billItemTypeFilterColumns)
                  .append(customColumnFormulasAndNames)
                  .append(fromData)
                  .append(groupByFinal)
                  .append(billItemTypeFilterColumns)
                  .append(closeGrandTotal);
        } else {
            result.append(selectedColumns)
                  .append(billItemTypeFilterColumns)
                  .append(customColumnFormulasAndNames)
                  .append(fromData)
                  .append(groupByFinalWithoutBillDate)
                  .append(billItemTypeFilterColumns)
                  .append(closeGrandTotal);
        }

        // The ORDER BY has to come before OFFSET/FETCH, which T-SQL accepts only after an ORDER
        // BY.
        sort(request, result, tempSort, showBillDate);

        /* Figuring out the limit and page size */
        long perPage = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage() > request.getTop());


        // The offset and row count come from ReportHelper, so the page window and any top limit
        // are worked out there.
        result.append(" OFFSET ")
              .append(ReportHelper.resolveOffset(request))
              .append(" ROWS FETCH NEXT ")
              .append(ReportHelper.resolveFetch(request))
              .append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + result);
        return result;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();

        StringBuilder queryBuilder = new StringBuilder();

        String tempSort = request.getSort();

        // A leading '-' marks descending order; tempSort keeps only the column key.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // isItem is true when the request has no type filter. Throughout the builder it selects
        // item-based costs instead of line-based ones.
        boolean isItem = !request.getHasTypeFilter();

        @SuppressWarnings("SpellCheckingInspection")
        List<String> subDetails = List.of("title", "linetype", "userType", "date");

        // Same breakdown test as in getBillDetail. It decides which totals fragment is used and
        // whether hidden-date detail sums cost per type.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        // columnFormula
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        // Billitem_i00
        StringBuilder customColumnNames = new StringBuilder();
        // SUM(Billitem_i00DETAIL) Billitem_i00DETAIL
        StringBuilder customDetailColumnNames = new StringBuilder();
        // <total formula over SITEID, COMPANYID[, BILLDATE]> Billitem_i00
        StringBuilder customTotalColumnNames = new StringBuilder();
        // <grand total formula> GRANDTOTALBillitem_i00
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // if the detail column is one of the following bill item levels,
        // then change the custom columns detail values to 0 to return only the custom columns values
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem").contains(request.getDetail());

        // For each custom column this writes the DETAIL formula per row, its SUM after grouping,
        // the plain placeholder, the site total and a GRANDTOTAL column. For bill item level
        // details the DETAIL formula is replaced by 0.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL ");

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());

                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL ");

                // The :detail token in the total formula becomes the partition list: SITEID,
                // COMPANYID, plus BILLDATE when dates are shown, so the total follows the same
                // grouping as the row limits.
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula().replace(":detail", ("SITEID, COMPANYID".concat(showBillDate ? ", BILLDATE" : ""))))
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // dynamic aliases for query based of billItemTypeFilter billitemcount and itembillcost and also its inner selects
        // ,bitemcount_i000 ,isbcost_i000
        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        // <aggregation> OVER (PARTITION BY SITEID,COMPANYID[, BILLDATE], TYPE) alias,
        StringBuilder billItemTypeFilterSumPartition = new StringBuilder();
        // CAST(ROUND(SUM(CAST(totalAlias AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) grand_total_alias,
        // <aggregation> OVER () grand_total_alias,
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        // <aggregation> OVER (PARTITION BY SITEID,COMPANYID[, BILLDATE]) total_alias
        StringBuilder billItemTypeFilterTotal = new StringBuilder();
        // total aliases of the bill item type filter
        StringBuilder billItemFilterTotalColumns = new StringBuilder();
        // total aliases of the bill item type filter that hold the item bill count
        StringBuilder billItemFilterBillItemCountTotalColumns = new StringBuilder();
        // join clauses of the bill item type filter, with or without bill date
        StringBuilder billItemFilterJoinColumns = new StringBuilder();
        // <aggregation> alias, or CASE WHEN RROWNO = @limit THEN NULL ELSE <aggregation> END alias for item bill counts
        StringBuilder billItemTypeFilterDetail = new StringBuilder();

        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();


        // add columns of filter based on filter inner select and aliases
        if (billItemTypeFilter != null) {
            // Index i reads the same position of aliases, totalAliases, aggregations, innerSelect
            // and both join lists, so all of them must line up.
            for (int i = 0; i < billItemTypeFilter.getInnerSelect().size(); i++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(i));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(i));
                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(i))
                        .append(" OVER (PARTITION BY SITEID,COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(", TYPE) ")
                        .append(billItemTypeFilter.getAliases().get(i)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(i));
                // Each filter brings its own join text, picked by whether dates are shown, because
                // the join keys differ with BILLDATE.
                billItemFilterJoinColumns.append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(i) : billItemTypeFilter.getJoinWoBillDate().get(i));
                // Aggregations that name itemBillCount are nulled on the merged row, and their
                // grand total uses the same divided, @limit-capped sum as GRANDTOTALBILLCOUNT.
                // Other aggregations get a total_ column per site and a plain sum over all rows.
                if (!billItemTypeFilter.getAggregations().get(i).contains("itemBillCount")) {
                    // set the billItemType aliases to be displayed in detail level
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(i)).append(billItemTypeFilter.getAliases().get(i));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(i)).append(" OVER (PARTITION BY SITEID,COMPANYID").append(showBillDate ? ", BILLDATE" : "").append(") ")
                            .append("total_").append(billItemTypeFilter.getAliases().get(i));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(i)).append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(i));
                } else {
                    // set the billItemType aliases to be displayed in detail level
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ").append(billItemTypeFilter.getAggregations().get(i)).append(" END ").append(billItemTypeFilter.getAliases().get(i));
                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(").append(billItemTypeFilter.getTotalAliases().get(i)).append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ").append("grand_total_").append(billItemTypeFilter.getAliases().get(i));
                }
            }
            // add the itemBillCount total aliases to the count, column, partition and inner select lists
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        // @limit defaults to 5 rows per site when the request gives no row count.
        queryBuilder.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ")
                // add outer outer select
                .append(outerOuterSelectDetail)
                .append(customGrandTotalColumnNames).append(billItemTypeFilterGrandTotal).append(fromSelectAll)
                .append(" FROM ").append("( SELECT ").append(openDenseRank);
        // ordering of the dense rank
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);

        // The totals fragment depends on the type filter, dates and breakdown. Without a type
        // filter, totals are summed per site, or per site and date. With one, a breakdown still
        // sums them, while other details take the row's line-based cost as the total (the MAX per
        // date when dated).
        queryBuilder.append(closeDenseRank)
                .append(showBillDate ? selectBillDateLimit : "")
                .append(outerSelectDetail).append(customDetailColumnNames).append(customColumnNames).append(billItemTypeFilterDetail).append(billItemFilterTotalColumns)
                .append(!isItem ?
                        showBillDate ?
                                isBreakdown ?
                                        selectSumWithBillDate :
                                        selectSumWithBillDateWithItem :
                                isBreakdown ?
                                        selectSum :
                                        selectSumWithItem :
                        showBillDate ?
                                selectSumWithBillDate :
                                selectSum)
                .append(customTotalColumnNames).append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);


        // MIN_DELTA and MAX_DELTA filters need an extra select level. getDetailValueFilters must
        // not be null, because it is streamed even when the request reports no detail filters.
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                        || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())).collect(Collectors.toCollection(ArrayList::new));

        // For each range filter this appends the site MIN or MAX of the delta and lead delta
        // columns, then opens the level below, whose LEAD columns they read.
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                                setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString()
                        );
                        break;
                    case "cost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                                setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString()
                        );
                        break;
                    case "calculatedCost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                                setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString()
                        );
                        break;
                    case "itemCost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                                setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString()
                        );
                        break;
                    case "itemDiscountedCost":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                                setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString()
                        );
                        break;
                    case "calculatedDiff":
                        appendRangeDetailColumns(queryBuilder,
                                detailValueFilters.getFunction(),
                                setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                                setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString()
                        );
                        break;
                }
            }
            // Opens the select level that holds the LEAD columns, so the MIN and MAX windows above
            // can read them by alias.
            queryBuilder.append(fromSelectAll);
        }

        // LEAD columns are written into the select directly above the one that computes DELTA. The
        // indexOf check appends each one only once, even for duplicate or mixed delta filters on
        // one column.
        if (request.isHasDetailValueFilters()) {

            // distinct() relies on DetailValueFilters equality to drop repeated filters.
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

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
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ? setLeadDeltaBillCost : "");
                            break;
                        case "calculatedCost":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ?
                                    setLeadDeltaDiscountedCost : "");
                            break;
                        case "calculatedDiff":
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ?
                                    setLeadDeltaCalculatedDiff : "");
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

        // Opens the DISTINCT select that computes the detail statistics. With dates, BILLDATE has
        // already been shaped further in, so it passes through as stored.
        queryBuilder.append(fromSelect)
                .append(distinct)
                .append(showBillDate ? fullDate : "")
                .append(selectAndRowNumber).append(billItemTypeFilterColumns);

        // Adds each filtered statistic (MIN, MAX, AVG or DELTA) as a window column beside the
        // per-type values. Range delta functions also add the plain DELTA here, which the LEAD and
        // MIN or MAX columns above read.
        if (request.isHasDetailValueFilters()) {

            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));

            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {

                switch (detailValueFilters.getColumn()) {
                    case "billCount":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinBillCount.toString(), setMaxBillCount.toString(),
                                setAvgBillCount.toString(), setDeltaBillCount.toString()
                        );
                        break;
                    case "cost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinBillCost.toString(), setMaxBillCost.toString(),
                                setAvgBillCost.toString(), setDeltaBillCost.toString()
                        );
                        break;
                    case "calculatedCost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(),
                                setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString()
                        );
                        break;
                    case "calculatedDiff":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(),
                                setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString()
                        );
                        break;
                    case "itemCost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinItemBillCost.toString(), setMaxItemBillCost.toString(),
                                setAvgItemBillCost.toString(), setDeltaItemBillCost.toString()
                        );
                        break;
                    case "itemDiscountedCost":
                        setDetailColumns(queryBuilder, detailValueFilters,
                                setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(),
                                setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString()
                        );
                        break;
                }
            }
        }

        // Opens the select with the per-type window totals. The month or day shaping of BILLDATE
        // happens here, so every partition above uses the shaped date.
        queryBuilder.append(fromSelect).append(distinct);

        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(selectSumDetailsShowDate);
        } else {
            // Hidden-date detail sums cost per TYPE unless it is type-filtered and not a
            // breakdown; in that case the linesValue site cost is taken as it is.
            queryBuilder.append(billItemTypeFilterSumPartition)
                    .append(isItem || isBreakdown ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);

        }

        // the total line count join is closed here only when the bill date is hidden
        switch (request.getDetail()) {
            // Each case writes the TYPE expression, then the innermost select with that
            // breakdown's label columns, joins, line count join and grouping. The linesValue join
            // and its quoted BILLDATE range are added only for type-filtered, undated detail,
            // which matches the use of innerSelectCommon.
            case "Billitemtype_L1":
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1);
                break;
            case "Billitemtype_L2":
                // When both TYPE1 and TYPE2 are given, the full label is used. Otherwise a level
                // pinned to a single value is left out, because it would be the same on every row.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) queryBuilder.append(type2RowDetail);
                else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter1);
                else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                    queryBuilder.append(type2RowDetailWithFilter2);
                else queryBuilder.append(type2RowDetail);

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
                break;
            case "Billitemtype_L3":
                // Same rule for three levels. When all three are given, the full label is used.
                // Otherwise every level pinned to one value is dropped, with TYPE1 checked first,
                // then TYPE2, then TYPE3.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3()))
                    queryBuilder.append(type3RowDetail);
                else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder.append(type3RowDetailWithFilter13);
                    else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1)
                        queryBuilder.append(type3RowDetailWithFilter12);
                    else queryBuilder.append(type3RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                        queryBuilder.append(type3RowDetailWithFilter23);
                    else queryBuilder.append(type3RowDetailWithFilter2);
                } else if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1)
                    queryBuilder.append(type3RowDetailWithFilter3);
                else queryBuilder.append(type3RowDetail);

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(innerGroupByType3);
                break;
            // Labels rows by the bill item's LEVEL3 value and groups items by it.
            case "Billitem":
                queryBuilder.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByLevel3);
                break;
            // The line type names come from the bundle and are written into the SQL text between
            // the CASE pieces. This case always uses innerSelectCommonDate when filtered, so it
            // groups by L.COST.
            case "linetype":
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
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
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByLineType);
                break;
            // The title breakdown joins Users after the line count join so that U.TITLE is in
            // scope. TYPE1NULLCHECK is NULL because item types are not read.
            case "title":
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByTitle);
                break;
            // The userType breakdown joins Users and UserTypes after the line count join.
            // TYPE1NULLCHECK is NULL as in the title breakdown.
            case "userType":
                queryBuilder.append(userTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectUserType)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append((!isItem && !showBillDate) ? remainingInnerSelectLines : "")
                        .append((!isItem && !showBillDate) ? " WHERE ( BILLDATE BETWEEN ' " + escapeSqlLiteral(request.getDateStart()) + " ' AND ' " + escapeSqlLiteral(request.getDateEnd()) + " ') " : "")
                        .append((!isItem && !showBillDate) ? remainingInnerSelectGroupBy : "")
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByUserType);
                break;
            // Any other detail value, including "date", labels rows with the bill date cast to
            // text, so each row of a site stands for one month or one day.
            default:
                // A fullDate of 1 labels rows by day; any other value, null included, labels them
                // by month.
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }

                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns)
                        .append(showBillDate ? joinTotalLineCountShowDate : joinTotalLineCountHideDate)
                        .append(!showBillDate && request.getHasTypeFilter() ? leftJoinBillItems : "")
                        .append(!showBillDate ? (request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)) : "")
                        .append(!showBillDate ? closeTotalLineCountJoin : "")
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "");
                break;
        }

        // Adds the itemBillCount total aliases to the innermost GROUP BY, because
        // billItemTypeFilterInnerColumns selects them there, then closes the five nested levels.
        queryBuilder.append(billItemFilterBillItemCountTotalColumns).append(closeSelects);

        // Detail value filters become WHERE conditions. Non-range filters test the rows directly.
        // Range delta filters test the select that holds their site MIN or MAX, which first has to
        // be closed with its GROUP BY.
        if (request.isHasDetailValueFilters()) {

            // A copy, so the field keeps its base text. The handlers append each filtered column
            // to this copy.
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());

            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())
                            && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())).collect(Collectors.toCollection(ArrayList::new));

            if (!nonRangeDeltaValueFilters.isEmpty()) {

                // Starts the WHERE for the non-range conditions, placed on the select just outside
                // the closed levels.
                queryBuilder.append(" WHERE ");

                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {

                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);

                    // Conditions are joined with AND, so a row must pass every filter.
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
                        case "itemCost":
                            handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemDiscountedCost":
                            handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
            }

            if (!rangeDeltaValueFilters.isEmpty()) {

                // This GROUP BY is written before the range loop adds its columns. Its current
                // text is saved so that it can be replaced once those columns are known.
                queryBuilder.append(rangeDeltaGroupByBuilder).append(closeDetailFilters).append(" WHERE ");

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
                        case "itemCost":
                            handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "itemDiscountedCost":
                            handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }

                // Replaces the earlier GROUP BY text with the version that lists every filtered
                // column. String.replace acts on every place the saved text appears.
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder.toString()));
            }
        }

        // Closes the filter levels, groups so the rows past @limit merge, applies the unit min/max
        // clause to the grouped rows and closes the outer selects.
        queryBuilder.append(closeAllDetailFilters)
                .append(showBillDate ? outerGroupByShowDate : outerGroupByHideDate)
                .append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);

        // page window, limited by top when it is set
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // True when this page would reach past top, in which case top becomes the last rank. With
        // a page size of 20, page 2 and a top of 30, ranks 21 to 30 are returned; without top,
        // ranks 21 to 40.
        boolean existTop = Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop();

        // Paging is by DENSERANK, so a page holds whole sites with all their detail rows instead
        // of a fixed number of rows.
        queryBuilder.append(" WHERE DENSERANK BETWEEN ").append(((request.getPage() - 1) * count) + 1).append(" AND ")
                .append(existTop ? request.getTop() : (count) * request.getPage());

        sortDetails(request, queryBuilder, tempSort, showBillDate);

        getLogger().debug("QUERY:: " + queryBuilder);

        return queryBuilder;
    }

    /**
     * Makes a value fit inside a single-quoted SQL literal by doubling each quote: a'b becomes
     * a''b. A null value becomes the text "null".
     */
    private static String escapeSqlLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

  private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min,
      String max, String avg, String delta, String leadDelta) {
    if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
      String deltaAndLeadDelta = delta + leadDelta;
      queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
    }
  }

  /**
   * Adds the site MIN or MAX of a delta and of its lead delta for MIN_DELTA or MAX_DELTA, each
   * only if its text is not yet in the statement. Any other function adds nothing.
   */
  private void appendRangeDetailColumns(StringBuilder queryBuilder, String function, String minDelta,
      String minLeadDelta, String maxDelta, String maxLeadDelta) {
    if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
          .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
    } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
          .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
    }
  }

  /**
   * Adds the window column that the filter's function needs, and skips one whose text is already
   * present, so repeated filters on a column do not duplicate an alias. MIN_DELTA and MAX_DELTA
   * need the plain delta here too.
   */
  private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters, String min,
      String max, String avg, String delta) {
    if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
    } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
      queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
    }
  }

  /**
   * Each handle method binds one report column to its filter column names and passes them to
   * buildBetweenClause, which writes the condition for the filter's function.
   */
  private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinBillCount.toString(),
        columnMaxBillCount.toString(),
        columnAvgBillCount.toString(),
        columnDeltaBillCount.toString(),
        columnLeadDeltaBillCount.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinBillCost.toString(),
        columnMaxBillCost.toString(),
        columnAvgBillCost.toString(),
        columnDeltaBillCost.toString(),
        columnLeadDeltaBillCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinDiscountedCost.toString(),
        columnMaxDiscountedCost.toString(),
        columnAvgDiscountedCost.toString(),
        columnDeltaDiscountedCost.toString(),
        columnLeadDeltaDiscountedCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinCalculatedDiff.toString(),
        columnMaxCalculatedDiff.toString(),
        columnAvgCalculatedDiff.toString(),
        columnDeltaCalculatedDiff.toString(),
        columnLeadDeltaCalculatedDiff.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinItemBillCost.toString(),
        columnMaxItemBillCost.toString(),
        columnAvgItemBillCost.toString(),
        columnDeltaItemBillCost.toString(),
        columnLeadDeltaItemBillCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
      StringBuilder rangeDeltaGroupByBuilder) {
    buildBetweenClause(
        detailValueFilters,
        queryBuilder,
        columnMinItemDiscountedCost.toString(),
        columnMaxItemDiscountedCost.toString(),
        columnAvgItemDiscountedCost.toString(),
        columnDeltaItemDiscountedCost.toString(),
        columnLeadDeltaItemDiscountedCost.toString(),
        rangeDeltaGroupByBuilder);
  }

  /**
   * Looks the filter function up by its value; UNKNOWN is used when none matches, and then nothing
   * is written. Otherwise it writes the condition and records the column in the range GROUP BY
   * list. A delta column and its lead are recorded once as a pair, even when several filters use
   * them.
   */
  private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder, String columnMin,
      String columnMax, String columnAvg, String columnDelta, String columnLeadDelta,
      StringBuilder rangeDeltaGroupByBuilder) {
    DetailFilterFunctions function =
        Arrays.stream(DetailFilterFunctions.values())
            .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
            .findFirst()
            .orElse(DetailFilterFunctions.UNKNOWN);
    String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;

    switch (function) {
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
      case DELTA:
        appendDeltaClause(
            queryBuilder,
            columnDelta,
            columnLeadDelta,
            detailValueFilters.getMin(),
            detailValueFilters.getMax());
        rangeDeltaGroupByBuilder.append(
            rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        break;
      case MIN_DELTA:
      case MAX_DELTA:
        appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
        rangeDeltaGroupByBuilder.append(
            rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        break;
      default:
        break;
    }
  }

  /**
   * Turns a filter bound into a SQL number. Spaces are stripped and BigDecimal normalises the
   * text: " 1.50 " gives 1.50 and "1E+3" gives 1000. Text that is not a number throws
   * NumberFormatException. Null becomes NULL, and BETWEEN against NULL matches no row.
   */
  private String numericLiteral(String value) {
    return value == null ? "NULL" : new BigDecimal(value.strip()).toPlainString();
  }

  /**
   * Writes (column BETWEEN min AND max), which includes both ends: a range of 10 to 20 keeps 10
   * and 20.
   */
  private void appendBetweenClause(StringBuilder queryBuilder, String column, String min, String max) {
    queryBuilder
        .append(" (")
        .append(column)
        .append(between)
        .append(numericLiteral(min))
        .append(and)
        .append(numericLiteral(max))
        .append(") ");
  }

  /**
   * Keeps a row when its own delta or the next row's delta is in range, so both rows around a
   * qualifying change survive. With costs 10 and 25 and a range of 10 to 20, the delta 15 sits on
   * the second row and the lead delta 15 on the first.
   */
  private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
      String min, String max) {
    min = numericLiteral(min);
    max = numericLiteral(max);
    queryBuilder
        .append(" (")
        .append(" (")
        .append(columnDelta)
        .append(between)
        .append(min)
        .append(and)
        .append(max)
        .append(") ")
        .append(or)
        .append(" (")
        .append(columnLeadDelta)
        .append(between)
        .append(min)
        .append(and)
        .append(max)
        .append(") ")
        .append(") ");
  }

  /**
   * Compares the site-wide MIN or MAX of the delta and of the lead delta. strip removes the
   * padding so that "MIN" joins the name into aliases such as MINDELTABILLCOST from the setMin
   * fields; either comparison is enough.
   */
  private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf,
      String deltaColumn, String leadDeltaColumn) {
    String min = numericLiteral(dvf.getMin());
    String max = numericLiteral(dvf.getMax());
    queryBuilder.append(" (");
    if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
      queryBuilder.append(" MIN")
          .append(deltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max)
          .append(or)
          .append(" MIN")
          .append(leadDeltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max);
    } else {
      queryBuilder.append(" MAX")
          .append(deltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max)
          .append(or)
          .append(" MAX")
          .append(leadDeltaColumn.strip())
          .append(between)
          .append(min)
          .append(and)
          .append(max);
    }
    queryBuilder.append(") ");
  }

  // Appends the ORDER BY clause for the requested sort key; a leading "-" in the request's sort means descending.
  private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
    // tempSort picks the column and is matched exactly; a null one takes the default. The direction
    // comes from a leading "-" on request.getSort(). SITENAME, then
    // BILLDATE when showDate is set, break ties; they carry no direction and so sort ascending.
    switch (tempSort == null ? "" : tempSort) {
      case "organization":
        result
            .append(" ORDER BY SITENAME ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "lineCount":
        result
            .append(" ORDER BY LINECOUNT ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "billCount":
        result
            .append(" ORDER BY BILLCOUNT ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      // Without dates there is no BILLDATE column, so a billDate sort falls back to SITENAME in
      // the requested direction.
      case "billDate":
        if(showDate) {
          result
              .append(" ORDER BY BILLDATE ")
              .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
              .append(",SITENAME ");
        } else {
          result
              .append(" ORDER BY SITENAME ")
              .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        }
        break;
      case "cost":
        result
            .append(" ORDER BY BILLCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "calculatedCost":
        result
            .append(" ORDER BY DISCOUNTEDCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "calculatedDiff":
        result
            .append(" ORDER BY CALCULATEDDIFF ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "itemCost":
        result
            .append(" ORDER BY ITEMBILLCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      case "itemDiscountedCost":
        result
            .append(" ORDER BY ITEMDISCOUNTEDCOST ")
            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
            .append(",SITENAME ")
            .append(showDate ? ",BILLDATE " : "");
        break;
      default:
        // An optional placeholder sorts only if a custom column with that placeholder exists.
        // Otherwise a matching filter alias is tried, and then SITENAME.
        if (request.isHasCustomColumnDefinitions()) {
          if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
            result
                .append(" ORDER BY ")
                .append("optional1")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
            result
                .append(" ORDER BY ")
                .append("optional2")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
            result
                .append(" ORDER BY ")
                .append("optional3")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
            result
                .append(" ORDER BY ")
                .append("optional4")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
              .map(CustomColumnDefinition::getColumnPlaceholderName)
              .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
            result
                .append(" ORDER BY ")
                .append("optional5")
                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                .append(",SITENAME ")
                .append(showDate ? ",BILLDATE " : "");
          } else if (request.getBillItemTypeFilter() != null) {
            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            for (String alias : billItemTypeFilter.getAliases()) {
              if (alias.equals(tempSort)) {
                result
                    .append(" ORDER BY ")
                    .append(alias)
                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                    .append(",SITENAME ")
                    .append(showDate ? ",BILLDATE " : "");
                break;
              }
            }
            // Relies on the statement built so far holding no other "ORDER BY", so finding none
            // means no alias was written and the default applies.
            result
                .append(result.indexOf("ORDER BY") < 0 ?
                    " ORDER BY SITENAME ASC".concat(showDate ? ",BILLDATE " : "") :
                    "");
          } else {
            result
                .append(" ORDER BY SITENAME ASC")
                .append(showDate ? ",BILLDATE " : "");
          }
        } else if (request.getBillItemTypeFilter() != null) {
          BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
          for (String alias : billItemTypeFilter.getAliases()) {
            if (alias.equals(tempSort)) {
              result
                  .append(" ORDER BY ")
                  .append(alias)
                  .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                  .append(",SITENAME ")
                  .append(showDate ? ",BILLDATE " : "");
              break;
            }
          }
          result
              .append(result.indexOf("ORDER BY") < 0 ?
                  " ORDER BY SITENAME ASC".concat(showDate ? ",BILLDATE " : "") :
                  "");
        } else {
          result
              .append(" ORDER BY SITENAME ASC")
              .append(showDate ? ",BILLDATE " : "");
        }
        break;
    }
  }


    /**
     * Writes the ORDER BY inside DENSE_RANK, which decides which sites come first and which page
     * they land on. The keys are site-level TOTAL columns, not row values, so all rows of a site
     * get one rank. SITEID and COMPANYID separate sites whose totals are equal.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // Unlike sort, this method accepts a null sort and treats it as ascending.
        StringBuilder sorting = new StringBuilder(Objects.nonNull(request.getSort()) && request.getSort()
                .startsWith("-") ? " DESC" : " ASC ");
        switch (tempSort == null ? "" : tempSort) {
            case "organization":
                result
                        .append(" ORDER BY SITENAME ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                // With dates shown, ranks follow the bill date, and each site and date gets its
                // own rank.
                if (showDate) {
                    result
                            .append(" ORDER BY BILLDATE ")
                            .append(sorting)
                            .append(", SITEID, COMPANYID ");
                } else {
                    result
                            .append(" ORDER BY SITENAME ")
                            .append(sorting)
                            .append(", SITEID, COMPANYID ");
                }
                break;
            case "lineCount":
                result
                        .append(" ORDER BY TOTALLINECOUNT ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billCount":
                result
                        .append(" ORDER BY TOTALBILLCOUNT ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result
                        .append(" ORDER BY TOTALBILLCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                result
                        .append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemCost":
                result
                        .append(" ORDER BY TOTALITEMBILLCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result
                        .append(" ORDER BY TOTALITEMDISCOUNTEDCOST ")
                        .append(sorting)
                        .append(", SITEID, COMPANYID ")
                        .append(showDate ? ",BILLDATE " : "");
                break;

            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional1")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional2")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional3")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional4")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append(" ORDER BY ")
                                .append("optional5")
                                .append(sorting)
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            // The alias is written into SQL only if it consists of letters, digits
                            // and underscores. Sites are ranked by the alias's site total,
                            // total_alias.
                            if (alias.equals(tempSort) && isColumnAlias(alias)) {
                                result
                                        .append(" ORDER BY ")
                                        .append("total_")
                                        .append(alias)
                                        .append(sorting)
                                        .append(",SITEID,COMPANYID ")
                                        .append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // Relies on the statement built so far holding no other "ORDER BY", so
                        // finding none means no alias was written.
                        result
                                .append(result.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID"
                                        .concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result
                                .append(" ORDER BY SITENAME ASC")
                                .append(", SITEID, COMPANYID ")
                                .append(showDate ? ",BILLDATE " : "");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort) && isColumnAlias(alias)) {
                            result
                                    .append(" ORDER BY ")
                                    .append("total_")
                                    .append(alias)
                                    .append(sorting)
                                    .append(",SITEID,COMPANYID ")
                                    .append(showDate ? ",BILLDATE " : "");
                            break;
                        }
                    }
                    result
                            .append(result.indexOf("ORDER BY") < 0 ? " ORDER BY SITENAME, SITEID, COMPANYID"
                                    .concat(showDate ? ",BILLDATE " : "") : "");
                } else {
                    result
                            .append(" ORDER BY SITENAME ASC")
                            .append(", SITEID, COMPANYID ")
                            .append(showDate ? ",BILLDATE " : "");
                }
                break;

        }
    }

    /**
     * Writes the final ORDER BY. DENSERANK comes first, which keeps each site's rows together in
     * rank order. The chosen column then orders the rows inside a site, and SITEID and COMPANYID
     * come last.
     */
    private void sortDetails(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort == null ? "" : tempSort) {
            case "organization":
            case "billDate":
                // Organization and bill date sorts order the rows within a site by TYPE and, when
                // dates are shown, by BILLDATE, in the same direction.
                result
                        .append(" ORDER BY DENSERANK,SITENAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                result.append(", SITEID, COMPANYID ");
                break;
            case "lineCount":
                result
                        .append(" ORDER BY DENSERANK,TOTALLINECOUNT ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "billCount":
                result
                        .append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            // TOTALBILLCOST is constant within a site, so BILLCOST is what orders that site's
            // rows.
            case "cost":
                result
                        .append(" ORDER BY DENSERANK,TOTALBILLCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;
            case "calculatedDiff":
                result
                        .append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ")
                        .append(request
                                .getSort()
                                .startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, COMPANYID ");
                break;

            case "itemCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SITEID, COMPANYID  ");
                break;
            case "itemDiscountedCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SITEID, COMPANYID  ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional1")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional2")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional3")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional4")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result
                                .append(" ORDER BY DENSERANK, ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ")
                                .append("optional5")
                                .append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", SITEID, COMPANYID ");
                    } else if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        // sortStart marks where this call begins writing. The statement already
                        // holds ORDER BY inside its DENSE_RANK, ROW_NUMBER and LAG windows, so
                        // only the text after sortStart shows whether an alias matched.
                        int sortStart = result.length();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort) && isColumnAlias(alias)) {
                                result
                                        .append(" ORDER BY DENSERANK, ")
                                        .append("total_")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(", ")
                                        .append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",SITEID,COMPANYID ");
                                break;
                            }
                        }
                        // Applied only when no alias matched, that is when this call wrote no
                        // "ORDER BY".
                        result
                                .append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE"
                                        .concat(showDate ? ",BILLDATE " : "") : "");
                    } else {
                        result
                                .append(" ORDER BY DENSERANK,SITENAME ")
                                .append(", TYPE ");
                        if (showDate) {
                            result
                                    .append(", BILLDATE ");
                        }
                        result
                                .append(", SITEID, COMPANYID ");
                    }
                } else if (request.getBillItemTypeFilter() != null) {
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    // Same start mark as in the custom column branch, for the same reason.
                    int sortStart = result.length();
                    for (String alias : billItemTypeFilter.getAliases()) {
                        if (alias.equals(tempSort) && isColumnAlias(alias)) {
                            result
                                    .append(" ORDER BY DENSERANK, ")
                                    .append("total_")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(", ")
                                    .append(alias)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",SITEID,COMPANYID ");
                            break;
                        }
                    }
                    result
                            .append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, SITENAME, TYPE"
                                    .concat(showDate ? ",BILLDATE " : "") : "");
                } else {
                    result
                            .append(" ORDER BY DENSERANK,SITENAME ")
                            .append(", TYPE ");
                    if (showDate) {
                        result
                                .append(", BILLDATE ");
                    }
                    result
                            .append(", SITEID, COMPANYID ");
                }
                break;

        }
    }

    /**
     * Accepts non-empty text made only of letters, digits and '_': cost_1 passes, while "a b" and
     * "x;y" fail. Character.isLetterOrDigit also accepts letters outside ASCII.
     */
    private static boolean isColumnAlias(String alias) {
        return alias != null && !alias.isEmpty()
                && alias.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_');
    }

    /**
     * A dataType of "d" formats the column as a decimal and reads a null as 0.0. Any other
     * dataType returns the int. A null int gives "" on rows whose TYPE is 'DIGER' and "0" on all
     * others.
     */
    private Object getFormattedValue(ResultSet resultSet, String columnName, String dataType, Integer decimalPlaces) throws SQLException {
        Object value = resultSet.getObject(columnName);
        if (value == null) {
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint("0.0", decimalPlaces);
            } else {
                Object type = null;
                // Rows without a TYPE column, as in the list statement, make the JDBC lookup
                // throw. The empty catch treats that as no TYPE, so the result is "0".
                try {
                    type = resultSet.getObject("TYPE");
                } catch (Exception e){

                }
                // The merged rows past the limit have NULL counts, and these are shown blank
                // instead of 0.
                if (Objects.nonNull(type) && type.toString().equals("DIGER")) {
                return "";
                } else {
                return "0";
                }
            }
        } else {
            if (dataType.equals("d")) {
                return Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnName)), decimalPlaces);
            } else {
                // getInt autoboxes to an Integer, so count columns stay integers in the dynamic
                // value maps.
                return resultSet.getInt(columnName);
            }
        }
    }

    //#endregion
}
