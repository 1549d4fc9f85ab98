/*
 * Builds and runs the SQL Server queries behind the department bill report: getBillList returns
 * one row per department, and per bill date when dates are shown, while getBillDetail returns each
 * department's rows split by item type level, bill item, title, line type, user type or date, with
 * types past a limit folded into one row. Each query method passes its request to a private
 * builder that concatenates the StringBuilder fragments kept in fields with the request's custom
 * column formulas, the bill item type filter text and the WHERE text from BillReportsFilter, then
 * appends sorting and paging. The row mappers read the same aliases the builders write, including
 * the TOTAL, GRANDTOTAL, total_ and grand_total_ families, and format numbers with Formatter using
 * the requested decimals. Grand totals and row counts come from window functions evaluated before
 * the paging step, so every returned row carries values for the whole filtered report.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.department;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.department.IBillDepartmentListReportRepository;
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
 * SQL text fragments used to build the department bill list report query,
 * with the limit and grand-total handling that goes with them.
 *
 * Holds the SQL fragments for the department bill list report. This is a Spring singleton bean, so
 * every request shares these StringBuilder fields; append them into a new builder instead of
 * appending to a field, or later queries carry the extra text.
 *
 * Repository for the department bill list report. Its query is assembled from
 * SQL text fragments kept as string builders.
 *
 * Each result row becomes one BillListReport, and every row also carries the report-wide
 * GRANDTOTAL columns, so any row can supply the totals.
 *
 * Builds the ORDER BY clauses for the bill department list report and formats its cells. The sort
 * builders only append to the StringBuilder they are given.
 */
@Repository
public class BillDepartmentListReportRepository
        implements IBillDepartmentListReportRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by both query methods; queries run with named
     * parameters, and in the shown code only getBillDetail binds any, namely :discount and
     * :bulkDiscount for the TYPE3 labels.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Closes the derived table opened by the final FROM ( of outerCountSelect, so the unit min/max
     * WHERE clause appended right after it filters the CTE rows before RCOUNT is counted over
     * them.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");
    /**
     * Reads the DATA CTE that outerCountSelect declares; the text is only valid after grandTotal
     * has closed the CTE body with its leading parenthesis.
     */
    private final StringBuilder fromData = new StringBuilder(" FROM DATA ");
    /**
     * Opens the window whose ORDER BY sortDenseRank writes and closeDenseRank closes as DENSERANK.
     * As long as the sort key has one value per department, all rows of a department (and of one
     * date, when dates are shown) share a rank, and the detail query pages by these ranks rather
     * than by rows.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    /**
     * The MAX fragments of the range-delta family: appendRangeDetailColumns adds the pair for the
     * filtered column one level above the level that defines the DELTA and LEADDELTA columns, and
     * appendMinMaxDeltaClause tests them another level out, because a column alias can only be
     * referenced from an outer select.
     */
    private final StringBuilder setMaxDeltaBillCount =
            new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount =
            new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost =
            new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost =
            new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTABILLCOST ");
    private final StringBuilder setMaxDeltaItemBillCost =
            new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost =
            new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMaxDeltaItemDiscountedCost =
            new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTAITEMDISCOUNTEDCOST ");

    /**
     * Select list of the dated list query. The inner select groups bill items per line and bill
     * date; the outer window sums add line costs (COST, DISCOUNTEDCOST) and item costs (ITEMCOST,
     * ITEMDISCOUNTEDCOST) per department, company and date. A department name that is null or
     * 'Tanımsız' is replaced by the company name plus a fixed suffix, so each company's unnamed
     * department gets its own label. The text starts without a comma, so it must follow the date
     * fragment and the filter partitions, which end with one.
     */
    private final StringBuilder query = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID, " +
            "TYPE1NULLCHECK, " +
            "SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)               BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)     DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE)     ITEMDISCOUNTEDCOST, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM " +
            "(SELECT BILLDATE, L.DEPARTMENTID, L.COMPANYID, " +
            "CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, " +
            " SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, L.COST AS " +
            " COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * FROM clause of the dated list query; it opens a subquery over Lines counting rows per
     * department, company and bill date as BILLCOUNT. The caller writes the lines WHERE clause
     * inside this subquery, so BILLCOUNT counts only rows that pass the filter, and
     * closeInnerQuery closes it as T1 joined on the line id.
     */
    private final StringBuilder queryFromTable = new StringBuilder(" FROM BillItems BI WITH (NOLOCK)" +
            "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID, L.COMPANYID,BILLDATE) AS BILLCOUNT " +
            "FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder(
            "LEFT JOIN (SELECT DISTINCT L.DEPARTMENTID, L.COMPANYID, " +
            "COUNT(*) OVER (PARTITION BY L.DEPARTMENTID, L.COMPANYID) AS itemBillCount " +
            "FROM Lines L WITH (NOLOCK) ");

    /**
     * Same select list as query without BILLDATE in the partitions or the inner select, used when
     * dates are hidden so each department sums over the whole filtered period.
     */
    private final StringBuilder queryBill = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, COMPANYID, " +
            "TYPE1NULLCHECK, " +
            "SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)               ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID)     ITEMDISCOUNTEDCOST, " +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT FROM " +
            "(SELECT L.DEPARTMENTID, L.COMPANYID, " +
            "CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, " +
            " SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, L.COST AS " +
            " COST, L.DISCOUNTEDCOST AS DISCOUNTEDCOST, TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ");

    /**
     * Undated counterpart of queryFromTable: BILLCOUNT counts the filtered Lines rows per
     * department and company across all bill dates.
     */
    private final StringBuilder queryFromTableBill =
            new StringBuilder(" FROM BillItems BI WITH (NOLOCK)" +
                    "LEFT JOIN Lines L ON BI.LINEID = L.ID " +
                    "LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY DEPARTMENTID, L.COMPANYID) " +
                    "AS BILLCOUNT " +
                    "FROM Lines L WITH (NOLOCK) ");
    /**
     * Joins BillItems and BillItemTypes under the aliases BI and BIT inside the line-count
     * subquery when the request has a type filter; the builders then write filter.getWhereClause
     * there instead of the lines-only clause.
     */
    private final StringBuilder leftJoinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * Closes the T1 bill-count subquery and adds the joins the outer select reads: BillItemTypes,
     * a T2 derived table that gives TYPE1NULLCHECK 1 for item types whose TYPE1 is null and NULL
     * otherwise, Department for name and code, and Company for the fallback name.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) T1 ON L.ID = T1.ID " +
            "LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID " +
            "LEFT JOIN (SELECT ID, CASE WHEN TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK " +
            "FROM BillItemTypes) T2 ON BI.ITEMTYPEID= T2.ID " +
            "LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");

    /**
     * Opens the line-count join for hidden dates: the innermost select lists distinct GSM numbers
     * with the computed department name, the caller adds a WHERE, and closeLineCountJoin groups by
     * name and GSMNO. Counting GSMNO over those grouped rows gives the distinct GSM count per
     * department as LINECOUNT and over all rows as GRANDTOTALLINECOUNT; names A with two GSMs and
     * B with three give 2, 3 and 5.
     */
    private final StringBuilder joinLineCountHideDate = new StringBuilder(
            " LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME, COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTNAME) LINECOUNT, " +
                    "COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
                    "ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) " +
                    " LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID " +
                    "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");
    /**
     * Closes the line-count subquery as LC and joins it on the computed department name rather
     * than on DEPARTMENTID, so this CASE must stay identical to the one in joinLineCountHideDate
     * or no row will match.
     */
    private final StringBuilder closeLineCountJoin =
            new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) " +
            "LC ON LC.DEPARTMENTNAME = " +
            "CASE  WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') " +
            "ELSE D.DEPARTMENTNAME END ");


    /**
     * Used when dates are shown: a one-row derived table joined on 1=1 supplies LINECOUNT and
     * GRANDTOTALLINECOUNT as NULL, keeping the same columns as the undated query; getBillList
     * turns both NULLs into empty strings.
     */
    private final StringBuilder joinLineCountShowDate =
            new StringBuilder(" LEFT JOIN (SELECT NULL AS LINECOUNT, NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");
    private final StringBuilder closeSelectItemCounts =
            new StringBuilder(" ) T3 ON (L.DEPARTMENTID IS NULL AND T3.DEPARTMENTID IS NULL AND L.COMPANYID = T3.COMPANYID) OR " +
                    "(L.DEPARTMENTID = T3.DEPARTMENTID AND L.COMPANYID = T3.COMPANYID) ");

    /**
     * Opens a DISTINCT derived table that drops the repeated rows the per-line window sums
     * produce, since every line row of a department carries the same sums.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Truncates BILLDATE to the first day of its month: DATEADD adds 1 - DAY(BILLDATE) days, so
     * day 17 moves back 16 days to day 1 and day 1 moves by 0, which makes a second application
     * harmless. Chosen whenever fullDate is not 1.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps BILLDATE as stored; chosen when request.getFullDate() equals 1, and used in the detail
     * query at the level that only passes on a date already handled below.
     */
    private final StringBuilder fullDate =
            new StringBuilder(" BILLDATE, ");
    /**
     * Top select of the DATA CTE when dates are shown. CALCULATEDDIFF is BILLCOST minus
     * DISCOUNTEDCOST, so 120 and 100 give 20, and it stays NULL when DISCOUNTEDCOST is NULL
     * instead of reading the missing value as zero; the filter aliases are appended right after.
     */
    private final StringBuilder outerSelect =
            new StringBuilder(" SELECT BILLDATE, DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID, " +
                    "TYPE1NULLCHECK, LINECOUNT, " +
                    "GRANDTOTALLINECOUNT, BILLCOUNT, ITEMBILLCOST, " +
                    "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, " +
                    "BILLCOST, DISCOUNTEDCOST            AS DISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF ");

    /**
     * Undated counterpart of outerSelect with the same CALCULATEDDIFF rule.
     */
    private final StringBuilder outerSelectBill =
            new StringBuilder(" SELECT DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, COMPANYID, " +
                    "TYPE1NULLCHECK, LINECOUNT, " +
                    "GRANDTOTALLINECOUNT, BILLCOUNT, BILLCOST, ITEMBILLCOST, " +
                    "ITEMDISCOUNTEDCOST            AS ITEMDISCOUNTEDCOST, " +
                    "DISCOUNTEDCOST            AS DISCOUNTEDCOST, " +
                    "IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS CALCULATEDDIFF ");
    /**
     * Opens the DATA CTE. RCOUNT counts the rows left after the unit min/max WHERE written after
     * closeCountQuery, because a window over () is evaluated after the WHERE of its select; the
     * final select carries it and getBillList passes it on as rCount.
     */
    private final StringBuilder outerCountSelect = new StringBuilder(" WITH DATA AS( SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");
    /**
     * Groups joined bill items per line and bill date plus the selected columns, so ITEMCOST sums
     * the items of one line while L.COST, being a grouping column, appears once per group; the
     * outer SUM(COST) window then adds each line's cost once instead of once per bill item.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.DEPARTMENTID, L.COMPANYID, DEPARTMENTNAME,DEPARTMENTCODE, " +
            " COMPANYNAME, TYPE1NULLCHECK," +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ,L.COST,L.DISCOUNTEDCOST ");
    /**
     * Undated counterpart of groupBy; it groups on D.DEPARTMENTNAME because queryBill's CASE reads
     * the name through the D alias.
     */
    private final StringBuilder groupByBill = new StringBuilder(" GROUP BY L.ID, LINETYPE, L.DEPARTMENTID, L.COMPANYID, D.DEPARTMENTNAME,DEPARTMENTCODE, " +
            " COMPANYNAME, TYPE1NULLCHECK," +
            "LINECOUNT, GRANDTOTALLINECOUNT, BILLCOUNT ,L.COST,L.DISCOUNTEDCOST ");
    /**
     * Closes the per-line inner select as A and the DISTINCT derived table as B, ending the body
     * inside the CTE.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");
    /**
     * TYPE expression of the date breakdown in the detail query: the first day of the bill month
     * cast to NVARCHAR, so the date fills the text TYPE column like any other label.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    /**
     * Closes the DATA CTE and starts the final select, whose sums over () add up every grouped row
     * before ORDER BY and OFFSET/FETCH are applied, so each page row carries totals for the whole
     * filtered report. The filter and custom grand-total columns are appended right after.
     */
    private final StringBuilder grandTotal = new StringBuilder(" )SELECT * FROM ( SELECT *,  " +
            "SUM(BILLCOUNT) OVER ()  GRANDTOTALBILLCOUNT,  " +
            "SUM(BILLCOST) OVER ()  GRANDTOTALBILLCOST,  " +
            "SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) OVER ()  GRANDTOTALITEMBILLCOST,  " +
            "SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST," +
            " SUM(CALCULATEDDIFF) OVER ()   GRANDTOTALCALCULATEDDIFF ");
    /**
     * Columns the grouped level reads from DATA, including RCOUNT. The filter aliases and custom
     * formulas are appended after it, and the builder also appends the filter aliases to the GROUP
     * BY, because every plain column selected here must be grouped.
     */
    private final StringBuilder selectedColumns =
            new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, " +
                    "TYPE1NULLCHECK, LINECOUNT, GRANDTOTALLINECOUNT," +
                    " BILLCOUNT, BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, ITEMDISCOUNTEDCOST, CALCULATEDDIFF, RCOUNT ");

    /**
     * GROUP BY of the grouped level when dates are shown; it lists every plain column of
     * selectedColumns plus COMPANYID and BILLDATE, as SQL Server requires for a grouped select.
     */
    private final StringBuilder groupByFinal = new StringBuilder(" GROUP BY DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, " +
            "COMPANYID, BILLDATE, TYPE1NULLCHECK, " +
            "LINECOUNT, GRANDTOTALLINECOUNT,BILLCOUNT,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF," +
            " RCOUNT,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    /**
     * Same GROUP BY without BILLDATE, used when dates are hidden.
     */
    private final StringBuilder groupByFinalWithoutBillDate = new StringBuilder(" GROUP BY DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK, " +
            "LINECOUNT, GRANDTOTALLINECOUNT," +
            "BILLCOUNT,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF," +
            " RCOUNT,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    /**
     * Closes the grouped select as A and the grand-total select as B; ORDER BY and OFFSET/FETCH
     * follow.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            " CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) " +
            "AS GRANDTOTALBILLCOUNT, CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (),2) AS DECIMAL(19, 2)) AS        GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()      GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()      GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit
            = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder outerSelectDetail
            =  new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE,  DEPARTMENTID, COMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS                       TYPE, " +
            "TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS                       BILLCOUNT, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END AS                       LINECOUNT, " +
            "TOTALBILLCOUNT, TOTALLINECOUNT," +
            " GRANDTOTALLINECOUNT, SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, " +
            "TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Ends the DENSE_RANK window and names it DENSERANK; sortDenseRank must have written the ORDER
     * BY between openDenseRank and this text.
     */
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) " +
            "OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID, COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Same as selectSum with BILLDATE in every partition, so totals, the RROWNO cap and
     * DISTINCTCOUNT apply per department and date.
     */
    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, SUM(DISCOUNTEDCOST) " +
            "OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Used with a type filter, hidden dates and no breakdown: for the item-type details each row's
     * BILLCOST and DISCOUNTEDCOST already hold the department's line totals from linesValue, so
     * the row value is taken as the total instead of being added once per type row.
     */
    private final StringBuilder selectSumWithItem = new StringBuilder(" FROM (SELECT *, DISCOUNTEDCOST " +
            "AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AS TOTALCALCULATEDDIFF, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID)                AS DISTINCTCOUNT ");

    /**
     * Dated variant for the same case: BILLCOST there is a sum of whole line costs per type, so
     * the department total for a date takes the largest of those values with MAX instead of adding
     * them.
     */
    private final StringBuilder selectSumWithBillDateWithItem = new StringBuilder(" FROM (SELECT *, MAX(DISCOUNTEDCOST) " +
            "OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)     AS TOTALDISCOUNTEDCOST," +
            " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            " MAX(BILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)           AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE) AS TOTALITEMBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE)                AS DISTINCTCOUNT ");

    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY DEPARTMENTID, COMPANYID ,BILLCOST, TYPE) " +
            "ROWNO  FROM (SELECT * ");

    /**
     * Same numbering restarted for each bill date as well as each department.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID,COMPANYID,BILLDATE ORDER BY DEPARTMENTID,COMPANYID ,BILLCOST, TYPE) " +
            "ROWNO  FROM (SELECT * ");


    /* Start Common Parameters */
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost = new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDELTACALCULATEDDIFF ");

    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXLEADDELTACALCULATEDDIFF ");

    /**
     * MIN counterparts of the range-delta fragments, added by appendRangeDetailColumns for
     * MIN_DELTA filters and read by appendMinMaxDeltaClause under the MIN prefix.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTABILLCOUNT ");

    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTABILLCOUNT ");

    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTABILLCOST ");

    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTABILLCOST ");

    private final StringBuilder setMinDeltaItemBillCost = new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTAITEMBILLCOST ");

    private final StringBuilder setMinLeadDeltaItemBillCost = new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTAITEMBILLCOST ");

    private final StringBuilder setMinDeltaItemDiscountedCost = new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaItemDiscountedCost = new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDELTACALCULATEDDIFF ");

    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINLEADDELTACALCULATEDDIFF ");

    /**
     * LEAD copies the next row's delta onto the current row, ordered by TYPE within the
     * department. The first row's own delta is NULL because LAG has no earlier row, so delta
     * filters test both columns: costs 10, 25 and 40 give deltas NULL, 15, 15 and lead deltas 15,
     * 15, NULL, so a range of 10 to 20 matches all three rows. These sit one level above the delta
     * columns because a column alias can only be referenced from an outer select.
     */
    private final StringBuilder setLeadDeltaItemBillCost = new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTAITEMBILLCOST ");

    private final StringBuilder setLeadDeltaItemDiscountedCost = new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOUNT ");

    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTABILLCOST ");

    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");

    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    /**
     * Opens a derived level with an explicit column list; the builder follows it with DISTINCT.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");

    /**
     * Opens a level that passes every column through; used under the range-delta columns and in
     * the outer shell of the detail query.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");

    /**
     * Select list of the per-type level. TYPE1NULLCHECK becomes the number of rows below whose
     * item type has a null TYPE1, with ISNULL turning the others into 0; LINECOUNT counts GSM rows
     * per department and type; CALCULATEDDIFF follows the NULL rule of the list query. The min,
     * max, average and delta columns for detail filters are appended after it.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, " +
            "BILLCOST, BILLCOUNT, ITEMBILLCOST, TOTALBILLCOUNT, " +
            "COUNT(GSMNO) OVER (PARTITION BY DEPARTMENTID,COMPANYID, TYPE) LINECOUNT,TOTALLINECOUNT, " +
            " GRANDTOTALLINECOUNT, TYPE, DISCOUNTEDCOST, ITEMDISCOUNTEDCOST, IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST) AS " +
            "                      CALCULATEDDIFF "
    );

    /* Don't CHANGE NAMES without CHANGING repository */
    /* Below common parameters used for common query style */
    /* SOME common parameters are compulsory for other queries */

    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINBILLCOUNT ");

    /**
     * Department-level min, max and average of the per-type BILLCOUNT, added by setDetailColumns
     * for MIN, MAX and AVERAGE filters on billCount; the filter tests MINBILLCOUNT, MAXBILLCOUNT
     * or AVGBILLCOUNT one level further out.
     */
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXBILLCOUNT ");

    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGBILLCOUNT ");

    /**
     * Difference from the previous type row in TYPE order within the department, NULL on the first
     * row; bill counts 4, 9 and 6 give NULL, 5 and -3.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTABILLCOUNT ");

    // These are for sum only by type
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINBILLCOST ");

    /**
     * The same min, max, average and delta statistics follow for BILLCOST, DISCOUNTEDCOST,
     * CALCULATEDDIFF, ITEMBILLCOST and ITEMDISCOUNTEDCOST, each chosen by the switch on the
     * filter's column.
     */
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXBILLCOST ");

    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGBILLCOST ");

    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTABILLCOST ");

    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINDISCOUNTEDCOST ");

    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXDISCOUNTEDCOST ");

    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGDISCOUNTEDCOST ");

    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINCALCULATEDDIFF ");

    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXCALCULATEDDIFF ");

    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGCALCULATEDDIFF ");

    /**
     * Delta of BILLCOST - DISCOUNTEDCOST; NULL when DISCOUNTEDCOST is NULL, matching the
     * CALCULATEDDIFF rule. Differences of 20 then 35 give a delta of 15.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", IIF(DISCOUNTEDCOST IS NULL, NULL, BILLCOST - DISCOUNTEDCOST - LAG(BILLCOST - DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE)) DELTACALCULATEDDIFF ");

    private final StringBuilder setMinItemBillCost = new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINITEMBILLCOST ");

    private final StringBuilder setMaxItemBillCost = new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXITEMBILLCOST ");

    private final StringBuilder setAvgItemBillCost = new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGITEMBILLCOST ");

    private final StringBuilder setDeltaItemBillCost = new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTAITEMBILLCOST ");

    private final StringBuilder setMinItemDiscountedCost = new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MINITEMDISCOUNTEDCOST ");

    private final StringBuilder setMaxItemDiscountedCost = new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) MAXITEMDISCOUNTEDCOST ");

    private final StringBuilder setAvgItemDiscountedCost = new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) AVGITEMDISCOUNTEDCOST ");

    private final StringBuilder setDeltaItemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    /**
     * Per-type sums with dates shown: costs and BILLCOUNT are partitioned by department, company,
     * date and TYPE. TOTALBILLCOUNT takes the MAX of a DENSE_RANK over LINEID, which equals the
     * number of distinct lines: ids 7, 7, 9 and 12 rank 1, 1, 2, 3 and give 3. TOTALLINECOUNT does
     * the same over GSMNO per department. The text ends inside the inner select so the TYPE
     * expression from the detail switch follows it.
     */
    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK,GSMNO, " +
            " SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE) TOTALBILLCOUNT, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE, TYPE) ITEMDISCOUNTEDCOST, " +
            " MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, " +
            "TYPE " +
            "FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, " +
            " DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Undated variant: the same sums and distinct counts with BILLDATE left out of every
     * partition.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK,GSMNO, " +
            "SUM(COST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)           BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) TOTALBILLCOUNT, " +
            " MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE " +
            "FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT, " +
            "  DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, ");

    /**
     * Undated variant for a type filter without a breakdown: BILLCOST and DISCOUNTEDCOST are taken
     * from the row as they are, because innerSelectCommon already fills them with the department's
     * line totals, while item costs are still summed per type.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem = new StringBuilder(" DEPARTMENTNAME,DEPARTMENTCODE, " +
            " DEPARTMENTID, COMPANYID, TYPE1NULLCHECK,GSMNO, COST          BILLCOST, " +
            "DISCOUNTEDCOST DISCOUNTEDCOST, " +
            "SUM(ITEMCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE)           ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) ITEMDISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY DEPARTMENTID, COMPANYID, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) TOTALBILLCOUNT, " +
            " MAX(TOTALLINECOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID)       TOTALLINECOUNT, GRANDTOTALLINECOUNT, TYPE " +
            "FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY LINEID) TOTALBILLCOUNT, " +
            "DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, COMPANYID ORDER BY GSMNO) TOTALLINECOUNT, "
    );
    /* Common parameters ENDs here*/
    /* Below are re-use use parameter which are type related */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");

    /* Concat type1 and type2 if it's needed */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " WHEN TYPE2 = '-' THEN TYPE1" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    /* Filter on where stmt, with or without ? */
    private final StringBuilder type2RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2 END ");

    /* This type2 filter is on type1 */
    private final StringBuilder type2RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1 END ");

    /**
     * Full label for the third type level: parts equal to '-' are dropped, so TYPE1 'Roaming',
     * TYPE2 '-' and TYPE3 'SMS' give 'Roaming + SMS'; a TYPE1 of '?' gives '?' alone, and three
     * 'Diğer' parts give a single 'Diğer'.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" " +
            "CASE WHEN TYPE1 = '?' THEN '?' WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3 " +
            "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
            "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) WHEN TYPE2 != '-' AND TYPE3 = '-'" +
            "  THEN CONCAT(TYPE1, ' + ' , TYPE2) ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");

    /**
     * Label when exactly one TYPE1 value is filtered: TYPE1 is the same on every row, so only
     * TYPE2 and TYPE3 are joined.
     */
    private final StringBuilder type3RowDetailWithFilter1 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN (TYPE2 = 'Diğer' AND TYPE3 = 'Diğer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3 " +
            " ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");

    /**
     * Label when exactly one TYPE2 value is filtered and TYPE1 is not: TYPE1 and TYPE3 are joined.
     */
    private final StringBuilder type3RowDetailWithFilter2 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE3 = 'Diğer' THEN TYPE3" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");

    /**
     * Label when only TYPE3 has exactly one filtered value: TYPE1 and TYPE2 are joined.
     */
    private final StringBuilder type3RowDetailWithFilter3 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " WHEN TYPE1 = 'Diğer' AND TYPE2 = 'Diğer' THEN TYPE2" +
            " ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");

    /**
     * Label when single values of TYPE1 and TYPE2 are filtered: only TYPE3 varies, so only TYPE3
     * is shown.
     */
    private final StringBuilder type3RowDetailWithFilter12 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE3 END ");

    /**
     * Label when single values of TYPE1 and TYPE3 are filtered: only TYPE2 is shown.
     */
    private final StringBuilder type3RowDetailWithFilter13 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE2 END ");

    /**
     * Label when single values of TYPE2 and TYPE3 are filtered: only TYPE1 is shown.
     */
    private final StringBuilder type3RowDetailWithFilter23 = new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?'" +
            " ELSE TYPE1 END ");

    /**
     * TYPE expression of the bill item breakdown; innerSelectLevel3 supplies BI.LEVEL3 in the
     * inner select and innerGroupByLevel3 groups on it.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");

    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");

    private final StringBuilder titleRowDetail = new StringBuilder(" TITLE ");

    private final StringBuilder userTypeRowDetail = new StringBuilder(" TYPENAME ");

    /**
     * Names the preceding expression TYPE and opens the innermost DISTINCT select, which
     * closeSelects later closes as A.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT DISTINCT  ");

    /**
     * Inner select used with a type filter and hidden dates: COST and DISCOUNTEDCOST come from
     * linesValue, the department's summed line costs over the request dates, while ITEMCOST and
     * ITEMDISCOUNTEDCOST sum the items kept by the filter. remainingInnerSelectLines must be
     * joined for linesValue to exist.
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID, " +
            "L.ID LINEID," +
            "GSMNO, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME," +
            "DEPARTMENTCODE,  " +
            " GRANDTOTALLINECOUNT, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");


    /**
     * Inner select with each line's own COST and DISCOUNTEDCOST, used with a type filter when
     * dates are shown and for the title, line type and user type breakdowns; innerGroupByLinesDate
     * then adds L.COST and L.DISCOUNTEDCOST to the GROUP BY.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME, DEPARTMENTCODE,  GRANDTOTALLINECOUNT, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");

    /**
     * Inner select used when no type filter is set: both the bill cost and item cost columns are
     * sums of BI.COST and BI.DISCOUNTEDCOST, so each row holds only its own items' costs.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(" BILLDATE, L.DEPARTMENTID, L.COMPANYID, L.ID LINEID,GSMNO, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE,   GRANDTOTALLINECOUNT, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST ");

    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * Start of the CASE that turns L.LINETYPE codes 1 to 5 into labels; the builder inserts a
     * bundle text between this and each following fragment, and a code outside 1 to 5 gives NULL,
     * which the mapper shows as '-'.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", NULL TYPE1NULLCHECK, CASE WHEN L.LINETYPE =1 THEN '");

    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");

    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");

    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");

    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * Maps BIT.TYPE1 codes to fixed labels and any other value, NULL included, to '?';
     * TYPE1NULLCHECK is 1 only when TYPE1 is NULL.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' WHEN BIT.TYPE1 = 12 THEN 'Özel' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END                           AS TYPE1 ");

    /**
     * Maps BIT.TYPE2 codes to labels, turning 0 into '-' so the label builders can drop it, and
     * anything unmapped into '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 0 THEN '-' WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END                           AS TYPE2 ");

    /**
     * Maps BIT.TYPE3 codes like TYPE2, except that codes 7 and 8 take the :discount and
     * :bulkDiscount parameters bound by getBillDetail; any query containing this text must bind
     * both.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 0 THEN '-' WHEN BIT.TYPE3 = 1 THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 6 THEN 'Diğer' WHEN BIT.TYPE3 = 7 THEN :discount WHEN BIT.TYPE3 = 8 THEN :bulkDiscount ELSE '?' END                           AS TYPE3 ");

    /**
     * A line whose USERID is 0 or NULL shows '-' as its title; joinTitle supplies the U alias.
     */
    private final StringBuilder innerSelectTitle = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE U.TITLE END TITLE ");

    /**
     * Same '-' rule for the user type name; joinUserType supplies the U and UT aliases.
     */
    private final StringBuilder innerSelectUserType = new StringBuilder(", CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN '-' ELSE UT.TYPENAME END TYPENAME ");

    /**
     * Used by breakdowns without an item type: TYPE1NULLCHECK is NULL there, so it adds nothing to
     * the count in selectAndRowNumber.
     */
    private final StringBuilder innerSelectNullType1Check = new StringBuilder(", NULL TYPE1NULLCHECK ");

    /**
     * FROM clause of the innermost select; the filter join text, the optional linesValue and
     * line-count joins and the WHERE from BillReportsFilter are appended after it.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Opens the linesValue subquery, which sums Lines costs per computed department name; the
     * builder adds a WHERE on BILLDATE between the request's start and end dates, and
     * remainingInnerSelectGroupBy closes it.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST,CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME FROM Lines Li WITH (NOLOCK)  LEFT JOIN Company C on C.COMPANYID = Li.COMPANYID  LEFT JOIN Department D on D.DEPARTMENTID = Li.DEPARTMENTID ");

    /**
     * Groups linesValue per department and company name and joins it on the computed department
     * name, the same CASE used for DEPARTMENTNAME in the inner select.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY DEPARTMENTNAME,COMPANYNAME) linesValue ON linesValue.DEPARTMENTNAME = CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");

    /**
     * Line-count join for hidden dates that keeps only GRANDTOTALLINECOUNT, the count of distinct
     * department and GSM pairs across the report; closeTotalLineCountJoin closes it with the same
     * name match as closeLineCountJoin.
     */
    private final StringBuilder joinTotalLineCountHideDate = new StringBuilder(" LEFT JOIN (SELECT DISTINCT DEPARTMENTNAME, COUNT(GSMNO) OVER () GRANDTOTALLINECOUNT FROM (SELECT DISTINCT GSMNO, CASE WHEN DEPARTMENTNAME IS NULL OR DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, USERID FROM Lines L WITH (NOLOCK) LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    private final StringBuilder closeTotalLineCountJoin = new StringBuilder(" ) LTEMP GROUP BY DEPARTMENTNAME, GSMNO) LC ON LC.DEPARTMENTNAME = CASE  WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = 'Tanımsız' THEN CONCAT(COMPANYNAME, ', ???') ELSE D.DEPARTMENTNAME END ");

    /**
     * Dated counterpart: GRANDTOTALLINECOUNT is NULL, and the mapper writes an empty string when
     * dates are shown anyway.
     */
    private final StringBuilder joinTotalLineCountShowDate = new StringBuilder(" LEFT JOIN (SELECT NULL AS GRANDTOTALLINECOUNT) LC ON 1=1 ");

    /**
     * Joins Users for the title breakdown; the builder writes it before the WHERE so the filter
     * text comes after every join.
     */
    private final StringBuilder joinTitle = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID ");

    /**
     * Joins Users and UserTypes for the user type breakdown, placed before the WHERE like
     * joinTitle.
     */
    private final StringBuilder joinUserType = new StringBuilder(" LEFT JOIN Users U on U.USERID = L.USERID LEFT JOIN UserTypes UT on UT.ID = U.USERTYPE ");

    /**
     * Adds the linesValue cost columns to the inner GROUP BY because innerSelectCommon selects
     * them without aggregation.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");

    /**
     * Adds L.COST and L.DISCOUNTEDCOST for the same reason when innerSelectCommonDate is used.
     */
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");

    /**
     * Base inner GROUP BY: one group per line, bill date and department, so SUM(BI.COST) totals
     * one line's items; the type columns of the chosen detail are appended after it, splitting a
     * line into one group per type value.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.DEPARTMENTID, L.COMPANYID, D.DEPARTMENTNAME,DEPARTMENTCODE, COMPANYNAME,GSMNO, GRANDTOTALLINECOUNT ");

    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");

    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");

    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");

    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");

    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");

    private final StringBuilder innerGroupByTitle = new StringBuilder(", U.TITLE, L.USERID ");

    private final StringBuilder innerGroupByUserType = new StringBuilder(", UT.TYPENAME, L.USERID ");

    /**
     * Closes the five innermost derived tables at once: the DISTINCT inner select (A), the
     * DENSE_RANK level (AB), the per-type sums (B), the per-type statistics (C), and as D either
     * the range-delta pass-through level or the level with the custom and lead columns.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");


    private final StringBuilder between = new StringBuilder(" BETWEEN ");

    private final StringBuilder and = new StringBuilder(" AND ");

    private final StringBuilder or = new StringBuilder(" OR ");

    /**
     * GROUP BY for the level that holds the MIN and MAX delta columns; buildBetweenClause appends
     * each filtered statistic column to a copy of this text so those columns can be selected next
     * to the grouping.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY DEPARTMENTID, COMPANYID, DEPARTMENTNAME,DEPARTMENTCODE, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

    /**
     * Bare column names used in the WHERE conditions of detail filters; appendMinMaxDeltaClause
     * strips their padding only where it joins a MIN or MAX prefix.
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
     * Closes the level grouped by the range-delta GROUP BY as E, so the range WHERE written next
     * filters the select above it.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");

    /**
     * Closes the ROW_NUMBER level as F and the totals level as G; the folding GROUP BY follows.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");

    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY  CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END,CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END,DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID, COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO,BILLDATE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Same GROUP BY without the BILLDATE expressions, for hidden dates.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  DEPARTMENTNAME,DEPARTMENTCODE, DEPARTMENTID,  COMPANYID, TYPE1NULLCHECK, CASE WHEN RROWNO = @limit THEN NULL ELSE LINECOUNT END, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, TOTALLINECOUNT, GRANDTOTALLINECOUNT, RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF,TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, TOTALBILLCOST, DISTINCTCOUNT ");

    /**
     * Closes the folding level as H; the unit min/max WHERE clause is applied to it next.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");

    /**
     * Closes the filtered pass-through level as I, read by the grand-total select, and that select
     * as J, on which the DENSERANK page filter runs.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    public BillDepartmentListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


    /**
     * Runs the list query with an empty parameter map and maps each row to a BillListReport. The
     * mapper reads the aliases listQueryBuilder writes, such as GRANDTOTAL plus each custom
     * placeholder and grand_total_ plus each filter alias, so renaming one side breaks the other.
     */
    @Override
    public List<BillListReport> getBillList(BillListReportRequest request, boolean showBillDate) {
        return jdbcTemplate.query(listQueryBuilder(request, showBillDate).toString(), new MapSqlParameterSource(), (resultSet, i) -> {
            String name;
            Long id;
            name = (resultSet.getObject("DEPARTMENTNAME") == null) ? null : resultSet.getString("DEPARTMENTNAME");
            // A NULL DEPARTMENTID becomes 0 here, whereas getBillDetail keeps it null.
            id = (resultSet.getObject("DEPARTMENTID") == null) ? 0L : resultSet.getLong("DEPARTMENTID");

            // With showUnitCode set and a non-empty DEPARTMENTCODE, the code is appended in
            // parentheses, so name Sales with code S01 gives Sales (S01); a null name stays null.
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))) {
                name = name != null ? name.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null;
            }

            /* optional column values */
            Object[] optionalValues = {}, grandTotalOptionalValues = {};
            int numOptionalColumns = 0;
            if (request.isHasCustomColumnDefinitions()) {
                // At most five custom columns are mapped because the report has five optional
                // slots; with seven definitions only the first five are read.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new Object[numOptionalColumns];
                grandTotalOptionalValues = new Object[numOptionalColumns];

                /*
                    Filling optional columns data
                 */
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A column whose display name contains '%' is formatted as a rate by
                    // CustomColumnBuilder; the others go through Formatter with the requested
                    // decimals.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    String cValue;
                    String grandTotalValue;
                    if (isRate) {
                        cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {
                        cValue = (resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                        grandTotalValue = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                    }
                    // A value that reads as exactly zero is set to null after formatting, so zero
                    // cells show empty; getDouble returns 0 for SQL NULL, but cValue is already
                    // null then.
                    optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0.0 ? null : cValue;
                    grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0.0 ? null : grandTotalValue;
                }
            }
            /*
                dynamicValues: bill item type columns and their grand totals.
             */
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
            final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
            if (billItemTypeFilter != null) {
                for (String alias : billItemTypeFilter.getAliases()) {
                    String grandTotalPlaceholder = "grand_total_" + alias;
                    // Aliases containing itemBillCount are counts and read as integers, all others
                    // as decimals; getFormattedValue turns a NULL decimal into a formatted zero
                    // and a NULL count into '0'.
                    Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                    Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());

                    dynamicValues.put(alias, columnValue);
                    grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                }
            }
            // Empty when dates are hidden and '-' for a NULL date; it is handed to the
            // organization link so the link carries the date.
            final String billDate = showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
            final String finalName = name;
            // Field rules: a NULL LINECOUNT gives an empty string, a NULL BILLCOUNT gives the text
            // -1, NULL costs give null, and CALCULATEDDIFF is null when NULL or equal to Double 0.
            // The organization cell is plain text for exports, a link with the bill date when
            // dates are shown, and a plain link otherwise. Grand totals are read with getDouble or
            // getInt, so a NULL total appears as zero.
            return BillListReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return finalName;
                        } else if (showBillDate) {
                            return MultipleActionableData.builder().text(finalName).values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "department", finalName, id, billDate)).build();
                        }
                        return ActionableData.builder().text(finalName).values(ReportUtility.buildActionableDataValue("organization", "department", finalName, id)).build();
                    }).process())
                    .organizationId(id)
                    .lineCount(resultSet.getObject("LINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("LINECOUNT")))
                    .billCount(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                    .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") != null && !resultSet.getObject("CALCULATEDDIFF").equals(0d) ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()) : null)
                    .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                    .billDate(((ResultSetProcessor) () -> {
                        // Reads BILLDATE again instead of reusing billDate; the resulting text is
                        // the same.
                        if (showBillDate) return resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE");
                        else return "";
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
                    .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                    .grandTotalLineCount(resultSet.getObject("GRANDTOTALLINECOUNT") == null ? "" : String.valueOf(resultSet.getInt("GRANDTOTALLINECOUNT")))
                    .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalDynamicValues(grandTotalDynamicValues)
                    .build();
        });
    }

    /**
     * Lets an inline block that calls ResultSet methods throw SQLException, which a Supplier
     * cannot; each use builds the lambda and calls process() at once inside the builder chain, so
     * the exception leaves the row mapper directly.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * Runs the detail query and maps each row to a BillListReport that carries the row's own
     * values in the Detail fields, its department totals from the TOTAL columns and the
     * report-wide grand totals. Besides the two bound labels, the bundle must hold the line type
     * keys detailQueryBuilder reads.
     */
    @Override
    public List<BillListReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
        // For the date detail the dates already are the TYPE labels, so the separate date column
        // and date partitions are dropped: showBillDate true with detail 'date' gives showDate
        // false.
        boolean showDate = showBillDate && !("date".equals(request.getDetail()));
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // Title, line type, user type and date details are not bill item types; with a type filter
        // only these keep the per-row cost fields below.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));

        // Binds the labels for TYPE3 codes 7 and 8 used by innerSelectType3; a missing key makes
        // ResourceBundle.getString throw MissingResourceException before the query runs.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount",bundle.getString("Bulk_discount"));
        return jdbcTemplate.query(
                detailQueryBuilder(request, showDate, bundle).toString(),
                mapParams,
                (resultSet, rowNum) -> {
                    // A NULL DEPARTMENTID stays null here, unlike getBillList.
                    String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
                    Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))) {
                        name = (name != null ? name.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null);
                    }

                    Object[] optionalValues = new Object[]{};

                    Object[] optionalDetailValues = new Object[]{};

                    Object[] grandTotalOptionalValues = new Object[]{};
                    int numOptionalColumns = 0;

                    // Custom columns come in three forms, the row value (placeholder plus DETAIL),
                    // the department total (placeholder) and the grand total (GRANDTOTAL plus
                    // placeholder), matching the three lists detailQueryBuilder writes; as in the
                    // list, only five are mapped and zeros become null.
                    if(request.isHasCustomColumnDefinitions()) {
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        optionalDetailValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];
                        for(int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue, dValue, grandTotalValue;

                            if(isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                dValue = resultSet.getObject(columnPlaceholderName + "DETAIL") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            }

                            optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                            optionalDetailValues[j] = Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0 ? null : dValue;
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null : grandTotalValue;
                        }
                    }

                    Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if(billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Filter aliases are read three ways as well: the alias for the row,
                            // total_ plus alias for the department and grand_total_ plus alias for
                            // the report.
                            String totalPlaceholder = "total_" + alias;
                            Object detailValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object columnValue = getFormattedValue(resultSet, totalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            dynamicDetailValues.put(alias, detailValue);
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    // Empty when showDate is off, '-' for a NULL date; also carried by the
                    // organization link.
                    String billDate = showDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";
                    String finalName = name;
                    // Field rules: lineCountDetail, lineCount and grandTotalLineCount are empty
                    // when showDate is set. The cost, difference and discounted detail fields are
                    // null with a type filter and no breakdown, because the row's BILLCOST,
                    // DISCOUNTEDCOST and CALCULATEDDIFF then come from whole line costs rather
                    // than from the filtered items. A NULL TYPE becomes '-', and DISTINCTCOUNT and
                    // DENSERANK are passed on unchanged.
                    return BillListReport
                            .builder()
                            .organization(
                                    ((ResultSetProcessor) () -> {
                                        if (Objects.nonNull(request.getExportDefinition())) {
                                            return finalName;
                                        }
                                        if (showDate) {
                                            return MultipleActionableData
                                                .builder()
                                                .text(finalName)
                                                .values(
                                                    ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "department", finalName, value, billDate)
                                                )
                                                .build();
                                        } else {
                                            return ActionableData
                                                .builder()
                                                .text(finalName)
                                                .values(ReportUtility.buildActionableDataValue("organization", "department", finalName, value))
                                                .build();
                                        }
                                    }
                                    ).process()
                            )
                            .organizationId(value)
                            .lineCountDetail(resultSet.getObject("LINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("LINECOUNT")) : "")
                            .billCountDetail(resultSet.getObject("BILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemCostDetail(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCostDetail(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .calculatedDiffDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(request.getHasTypeFilter() && !isBreakdown ? null : resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0]: null)
                            .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1]: null)
                            .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2]: null)
                            .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3]: null)
                            .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4]: null)
                            .dynamicValuesDetail(dynamicDetailValues)
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(resultSet.getObject("TYPE") == null ? "-" : resultSet.getString("TYPE"))
                            .billDate(
                                    ((ResultSetProcessor) () -> {
                                        if (showDate) {
                                            return (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE"));
                                        }
                                        return "";
                                    }
                                    ).process().toString()
                            )
                            .lineCount(resultSet.getObject("TOTALLINECOUNT") != null && !showDate ? String.valueOf(resultSet.getInt("TOTALLINECOUNT")) : "")
                            .billCount(resultSet.getObject("TOTALBILLCOUNT") == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .itemCost(resultSet.getObject("TOTALITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("TOTALITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .cost(resultSet.getObject("TOTALBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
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
                }
        );
    }


    /**
     * Assembles the list query in one new builder: the DATA CTE with per-department, and
     * optionally per-date, sums, the unit min/max filter, the grand-total select over the grouped
     * rows, then the ORDER BY from sort and OFFSET/FETCH paging from ReportHelper. The fragment
     * fields are only read and appended.
     */
    private StringBuilder listQueryBuilder(BillListReportRequest request, boolean showBillDate) {
        // A new BillReportsFilter produces the WHERE text from the request; it is called several
        // times because each subquery needs the filter applied on its own.
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder result = new StringBuilder();
        // tempSort drops a leading '-', which sort reads from request.getSort() as descending, so
        // '-cost' gives tempSort cost and DESC.
        String tempSort = request.getSort();
        if (
            Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if(request.isHasCustomColumnDefinitions()) {
            // Each definition adds its formula under its placeholder name and its grand-total
            // formula under GRANDTOTAL plus the placeholder, the name getBillList reads.
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder billItemTypeFilterColumns = new StringBuilder();
        StringBuilder billItemTypeFilterInnerColumns = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrgDate = new StringBuilder();
        StringBuilder billItemTypeFilterSumPartitionByOrg = new StringBuilder();
        StringBuilder billItemTypeFilterGrandTotal = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if(billItemTypeFilter != null) {
            // The loop runs over getInnerSelect() and reads getAliases() and getAggregations() at
            // the same index, so those lists must be at least as long.
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                // Each partition fragment ends with a comma because it sits between the date
                // fragment and query, whose first column has none.
                billItemTypeFilterSumPartitionByOrgDate.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID, BILLDATE) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterSumPartitionByOrg.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID) ")
                        .append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                // Grand totals start with a comma because they follow the sums in grandTotal; the
                // grand_total_ prefix is the name getBillList reads.
                billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER () ")
                        .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
            }
        }

        result.append(this.outerCountSelect);
        // below code is used when the bill date is shown
        if (showBillDate) {
            // With dates shown, the filter aliases pass through the CTE's top select and their
            // sums are partitioned by department, company and date.
            result.append(this.outerSelect).
                append(billItemTypeFilterColumns).
                append(this.selectDistinct);
            // fullDate 1 keeps exact dates; any other value, null included, truncates to the first
            // of the month.
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(this.fullDate);
            } else {
                result.append(this.monthDate);
            }

            // The lines WHERE goes inside the BILLCOUNT subquery and the full WHERE on the joined
            // items; line counts are NULL on this path through joinLineCountShowDate.
            result.
                append(billItemTypeFilterSumPartitionByOrgDate).
                append(query).
                append(billItemTypeFilterInnerColumns).
                append(queryFromTable).
                append(filter.getLinesWhereClause(request)).
                append(closeInnerQuery).
                append(joinLineCountShowDate).
                append(filter.getWhereClause(request)).
                append(groupBy);
        } else {
            // Without dates the line-count join is filtered too: with a type filter it joins
            // BillItems and BillItemTypes and uses the full WHERE, otherwise the lines-only WHERE,
            // so LINECOUNT counts the lines the report keeps.
            result.
                append(this.outerSelectBill)
                .append(billItemTypeFilterColumns).
                append(this.selectDistinct).
                append(billItemTypeFilterSumPartitionByOrg).
                append(queryBill).
                append(billItemTypeFilterInnerColumns).
                append(queryFromTableBill).
                append(filter.getLinesWhereClause(request)).
                append(closeInnerQuery).
                append(joinLineCountHideDate).
                append(request.getHasTypeFilter() ? leftJoinBillItems : "").
                append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request)).
                append(closeLineCountJoin).
                append(filter.getWhereClause(request)).
                append(groupByBill);
        }
        // The unit min/max clause filters the CTE rows before RCOUNT and the grand totals are
        // computed; then the grouped select over DATA begins.
        result.append(this.closeSelect).
            append(this.closeCountQuery).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)).
            append(this.grandTotal).
            append(billItemTypeFilterGrandTotal).
            append(customGrandTotalColumnNames).
            append(this.selectDistinct);
        // The month truncation runs again at this level; for a date already on day 1 it moves 0
        // days, so the value is unchanged.
        if(showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                result.append(this.fullDate);
            } else {
                result.append(this.monthDate);
            }
            result.append(selectedColumns).
                append(billItemTypeFilterColumns).
                append(customColumnFormulasAndNames).
                append(fromData).
                append(groupByFinal).append(billItemTypeFilterColumns).
                append(this.closeGrandTotal);
        } else {
            result.append(selectedColumns).
                append(billItemTypeFilterColumns).
                append(customColumnFormulasAndNames).
                append(fromData).
                append(groupByFinalWithoutBillDate).append(billItemTypeFilterColumns).
                append(this.closeGrandTotal);
        }

        // sort appends the ORDER BY that the OFFSET ... FETCH clause below relies on.
        sort(request, result, tempSort, showBillDate);

        ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) &&                                 // intercepted any pagination requests besides the first
                Objects.nonNull(request.getTop()) &&                                        // Check if TOP is filled
                request.getPerPage()*request.getPage() > request.getTop();                  // check if (per_page * page) is bigger than TOP

        // fetch -> returns a limited number of rows
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + result);
        return result;

    }

    /**
     * Prepares a value for a quoted SQL literal by doubling each single quote, so a'b becomes
     * a''b; String.valueOf turns a null value into the text null.
     */
    private static String sqlStringLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
    /**
     * Builds the detail query outside in: the shell with grand totals and DENSERANK, the folding
     * level grouped by RROWNO, totals and ROWNO, optional detail-filter levels, per-type
     * statistics, per-type sums, the TYPE expression chosen by request.getDetail() and the
     * innermost join over BillItems; the derived tables are opened top down and closed together
     * near the end. Paging keeps whole DENSERANK groups, so a page holds departments rather than
     * rows.
     */
    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle){
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1); // Remove "-" from sort
        }
        // isItem is true when no type filter is set; costs are then summed from bill items,
        // otherwise they come from the lines.
        boolean isItem = !request.getHasTypeFilter();
        List<String> subDetails = List.of("title", "linetype", "userType", "date");
        // Same breakdown test as getBillDetail; both must agree so the query and the mapper treat
        // the cost columns alike.
        boolean isBreakdown = StringUtils.hasLength(request.getDetail()) && subDetails.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail));
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // For the four item-type details the row values of custom columns are written as 0 AS
        // placeholderDETAIL, which the mapper turns into null, while totals and grand totals still
        // use the formulas.
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3",
                "Billitem").contains(request.getDetail());
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition: request.getCustomColumnDefinitions()) {
                /*
                 Custom column aggregations:
                  Custom column formula: formula of the column for eg. SUM(BILLCOST * (0.9 * BILLTAX))
                  Custom column name name of the combined column from the formula in the inner select
                  Custom column detail sum name: sum of the custom column
                  Custom column total name Total column name
                  Custom column grand total name  Grand Total column name
                 */
                customColumnFormulasAndDetailNames.append(", ").append(hideCustomColumnDetails ? "0 AS ":
                        customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                // The placeholder list is selected and grouped on at the folding level.
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                // Row values are summed at the folding level, so the folded row adds up the detail
                // values of all its types.
                customDetailColumnNames.append(", ").append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL")
                        .append(") ").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                // The total formula's :detail marker is replaced by the partition columns, for
                // example DEPARTMENTID, COMPANYID, BILLDATE when dates are shown.
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula().
                                replace(":detail",
                                        "DEPARTMENTID, COMPANYID".concat(showBillDate ? ", BILLDATE" : "")))
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Nine builders hold the filter text for the different levels, all filled in the single
        // pass below.
        StringBuilder billItemTypeFilterColumns = new StringBuilder(), billItemTypeFilterInnerColumns = new StringBuilder(),
                billItemTypeFilterSumPartition = new StringBuilder(), billItemTypeFilterGrandTotal = new StringBuilder(),
                billItemTypeFilterTotal = new StringBuilder(), billItemFilterTotalColumns = new StringBuilder(),
                billItemFilterBillItemCountTotalColumns = new StringBuilder(),
                billItemFilterJoinColumns = new StringBuilder(),
                billItemTypeFilterDetail = new StringBuilder();
        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
        if (billItemTypeFilter != null) {
            /* Per bill item type filter column: aliases, total aliases, partitioned sums,
             inner select columns, joins, detail, total and grand total aggregations */
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(idx));
                // Row values are partitioned down to TYPE; each fragment ends with a comma because
                // it sits before selectSumDetails text, which starts without one.
                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(idx))
                        .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID").append(showBillDate ? ", BILLDATE" : "")
                        .append(", TYPE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                // The filter supplies its own join text, one version with and one without the bill
                // date.
                billItemFilterJoinColumns.append(
                        showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) : billItemTypeFilter.getJoinWoBillDate().get(idx)
                );
                // Ordinary aggregations get a row value, a department total under total_ and a
                // grand total under grand_total_.
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER (PARTITION BY DEPARTMENTID, COMPANYID")
                            .append(showBillDate ? ", BILLDATE" : "").append(") ").append("total_")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx))
                            .append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    /* itemBillCount: the detail is empty on the @limit row, and the grand total
                     divides each total by its distinct count, capped at @limit
                     */
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ")
                            .append(billItemTypeFilter.getAggregations().get(idx)).append(" END ")
                            .append(billItemTypeFilter.getAliases().get(idx));
                    // Summing a department total once per row and dividing by min(DISTINCTCOUNT,
                    // @limit) counts it once, as GRANDTOTALBILLCOUNT does: a total of 12 on four
                    // rows adds 3 four times.
                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(")
                            .append(billItemTypeFilter.getTotalAliases().get(idx))
                            .append(" AS DECIMAL(19, 2)) / " +
                                    "(CASE WHEN DISTINCTCOUNT > @limit " +
                                    "THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ")
                            .append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                }
            }
            // itemBillCount total aliases are carried through every level: appended to the inner
            // GROUP BY after the type columns, to the inner select, to the per-type sums and to
            // the per-type level, so the value reaches the folding level unchanged.
            billItemTypeFilter.getTotalAliases().stream()
                            .filter(tAlias -> tAlias.contains("itemBillCount"))
                                    .forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ")
                                            .append(s));
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                            .forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                            .forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream()
                    .filter(tAlias -> tAlias.contains("itemBillCount"))
                            .forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }
        // @limit is declared first so every later level can use it; a null row count gives 5.
        queryBuilder.append(declareLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ")
                .append(outerOuterSelectDetail)
                .append(customGrandTotalColumnNames)
                .append(billItemTypeFilterGrandTotal)
                .append(fromSelectAll)
                .append(" FROM ( SELECT ").append(openDenseRank);
        // The ORDER BY inside DENSE_RANK sets both the department order and the paging groups.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);
        queryBuilder.append(closeDenseRank);
        if (showBillDate) {
            queryBuilder.append(selectBillDateLimit);
        }
        queryBuilder.append(outerSelectDetail)
                .append(customDetailColumnNames)
                .append(customColumnNames)
                .append(billItemTypeFilterDetail)
                .append(billItemFilterTotalColumns);
        // Totals choice: without a type filter, or with one and a breakdown, the per-type values
        // are summed; with a type filter and no breakdown, the WithItem variants take the row
        // value when dates are hidden or the largest value per date when they are shown.
        if (!isItem) {
            queryBuilder.append(showBillDate ?
                    (isBreakdown) ? selectSumWithBillDate : selectSumWithBillDateWithItem
                    : (isBreakdown) ? selectSum : selectSumWithItem);
        } else {
            queryBuilder.append(showBillDate ? selectSumWithBillDate : selectSum);
        }
        queryBuilder.append(customTotalColumnNames)
                .append(billItemTypeFilterTotal)
                .append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);
        /*
         * Min and max delta columns are appended on their own select level, closed with fromSelectAll.
         */
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream()
                .filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) ||
                        DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                .collect(Collectors.toCollection(ArrayList::new));

        // Each range filter adds its MIN or MAX over the delta and lead delta columns once; the
        // text search in appendRangeDetailColumns skips repeats.
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (var detailValueFilters : rangeDeltaValueFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                    setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                                    setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                    case "cost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                    setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                                    setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                    setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                                    setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "calculatedDiff" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                    setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                                    setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                    case "itemCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                    setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                                    setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" ->
                            appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                                    setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                                    setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                }
            }
            // Opens the pass-through level under the range columns; the lead delta columns are
            // written into it.
            queryBuilder.append(fromSelectAll);
        }

        // Every delta-type filter needs the LEAD of its column's delta, added once per column; the
        // text search also finds a LEAD already written for another filter on the same column.
        if (request.isHasDetailValueFilters()) {
            /*
             * Lead delta columns are appended once for each column that has a delta, min delta or max delta filter.
             */
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
            for (var detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                        detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ?
                                setLeadDeltaBillCount : "");
                        case "cost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ?
                                setLeadDeltaBillCost : "");
                        case "calculatedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ?
                                setLeadDeltaDiscountedCost : "");
                        case "calculatedDiff" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ?
                                setLeadDeltaCalculatedDiff : "");
                        case "itemCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ?
                                setLeadDeltaItemBillCost : "");
                        case "itemDiscountedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ?
                                setLeadDeltaItemDiscountedCost : "");
                    }
                }
            }
        }

        // Per-type level: BILLDATE passes through unchanged because the level below already
        // truncated it when needed.
        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate) {
            queryBuilder.append(fullDate);
        }
        queryBuilder.append(selectAndRowNumber)
                .append(billItemTypeFilterColumns);
        // Adds the statistic column each filter tests; Stream.distinct drops filters equal under
        // DetailValueFilters.equals.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
            for (var detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinBillCount.toString(), setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                    case "cost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinBillCost.toString(), setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                    case "itemCost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinItemBillCost.toString(), setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> setDetailColumns(queryBuilder, detailValueFilters,
                            setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());
                }
            }
        }
        // Per-type sums level: the date is truncated here unless fullDate is 1.
        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition).append(selectSumDetailsShowDate);
        } else {
            queryBuilder.append(billItemTypeFilterSumPartition).append((!isItem && !isBreakdown) ?
                    selectSumDetailsHideDateWithItem : selectSumDetailsHideDate) ;
        }
        // request.getDetail() must be non-null, since a switch on a null String throws
        // NullPointerException; an unlisted value takes the default date breakdown.
        switch (request.getDetail()) {
            // Each case writes the TYPE expression, the inner select columns, the joins, the WHERE
            // and the inner GROUP BY of its breakdown; the type columns grouped must match those
            // selected.
            case "Billitemtype_L1" -> {
                queryBuilder.append(type1RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                // linesValue is joined only when innerSelectCommon is used, that is with a type
                // filter and hidden dates; its range uses the request dates quoted through
                // sqlStringLiteral.
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                // Dated queries use the NULL line-count join; undated ones use the filtered join,
                // with the same type-filter choice as the list query.
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1);
            }
            case "Billitemtype_L2" -> {
                // Second-level label: with both TYPE1 and TYPE2 filters the full label is used;
                // otherwise a single filtered TYPE1 value shows only TYPE2, a single TYPE2 value
                // shows only TYPE1, and anything else shows the full label.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder.append(type2RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter1);
                } else if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                    queryBuilder.append(type2RowDetailWithFilter2);
                } else  {
                    queryBuilder.append(type2RowDetail);
                }
                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
            }
            case "Billitemtype_L3" -> {
                // Third-level label: with all three filters set the full label is used. Otherwise
                // every level with exactly one filtered value is dropped, so single TYPE1 and
                // TYPE3 values leave TYPE2 alone, and a single TYPE2 value leaves TYPE1 + TYPE3.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    queryBuilder.append(type3RowDetail);
                } else if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                    if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                        queryBuilder.append(type3RowDetailWithFilter13);
                    } else  {
                        if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                            queryBuilder.append(type3RowDetailWithFilter12);
                        } else {
                            queryBuilder.append(type3RowDetailWithFilter1);
                        }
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
                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectType2)
                        .append(innerSelectType3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByType2)
                        .append(innerGroupByType3);
            }
            // Bill item breakdown: TYPE is LEVEL3, with TYPE1 still selected and grouped so
            // TYPE1NULLCHECK is filled.
            case "Billitem" -> {
                queryBuilder.append(level3RowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : (showBillDate ? innerSelectCommonDate : innerSelectCommon))
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectType1)
                        .append(innerSelectLevel3)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "")
                        .append(innerGroupByType1)
                        .append(innerGroupByLevel3);
            }
            // Line type breakdown: labels for codes 1 to 5 come from the bundle keys Voice,
            // Data_Line, M2M, Pos_Line and FCT_Line and are written between quotes into the SQL
            // text; with a type filter it uses innerSelectCommonDate even when dates are hidden,
            // so costs are grouped by innerGroupByLinesDate.
            case "linetype" -> {
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByLineType);
            }
            // Title breakdown: TYPE is the user's title, or '-' for lines without a user;
            // TYPE1NULLCHECK is NULL because there is no item type.
            case "title" -> {
                queryBuilder.append(titleRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                        .append(billItemTypeFilterInnerColumns)
                        .append(innerSelectTitle)
                        .append(innerSelectNullType1Check)
                        .append(remainingInnerSelect)
                        .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(joinTitle)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByTitle);
            }
            // User type breakdown, built like the title breakdown with the user type name as TYPE.
            case "userType" -> {
                queryBuilder.append(userTypeRowDetail)
                            .append(asTypeAndInnerSelectStart)
                            .append(isItem ? innerSelectCommonItem : innerSelectCommonDate)
                            .append(billItemTypeFilterInnerColumns)
                            .append(innerSelectUserType)
                            .append(innerSelectNullType1Check)
                            .append(remainingInnerSelect)
                            .append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder
                            .append(remainingInnerSelectLines)
                            .append(" WHERE ( BILLDATE BETWEEN ' ")
                            .append(sqlStringLiteral(request.getDateStart()))
                            .append(" ' AND ' ")
                            .append(sqlStringLiteral(request.getDateEnd()))
                            .append(" ') ")
                            .append(remainingInnerSelectGroupBy);
                }
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems : "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(joinUserType)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "")
                        .append(innerGroupByUserType);
            }
            // Default breakdown, reached for 'date' and any unlisted detail: TYPE is the bill date
            // as text, truncated to the month unless fullDate is 1; linesValue is never joined
            // here.
            default -> {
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
                        .append(billItemFilterJoinColumns);
                if (showBillDate) {
                    queryBuilder.append(joinTotalLineCountShowDate);
                } else {
                    queryBuilder
                            .append(joinTotalLineCountHideDate)
                            .append(request.getHasTypeFilter() ? leftJoinBillItems: "")
                            .append(request.getHasTypeFilter() ? filter.getWhereClause(request) : filter.getLinesWhereClause(request))
                            .append(closeTotalLineCountJoin);
                }
                queryBuilder.append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(!isItem ? innerGroupByLinesDate : "");
            }
        }
        /*Join with total bill item count aggregations*/
        queryBuilder.append(billItemFilterBillItemCountTotalColumns)
                .append(closeSelects);
        // Non-range filters form one WHERE joined by AND on the level above the per-type
        // statistics; range filters get their own WHERE one level further out.
        if (request.isHasDetailValueFilters()) {
            // Works on a copy so the rangeDeltaGroupBy field text is never changed.
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream()
                    .filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) &&
                            !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction()))
                    .collect(Collectors.toCollection(ArrayList::new));
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    var dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) queryBuilder.append(and);
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                    }
                }
            }
            /*
             * Range delta filters add the group by, close the detail filters and get their own WHERE clause;
             * the earlier group by text is then replaced in the whole query by its updated form.
             */
            if (!rangeDeltaValueFilters.isEmpty()) {
                // The GROUP BY is written before the range loop adds its delta columns to the
                // builder, so the written copy is replaced by the full text afterwards.
                queryBuilder.append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");
                // Snapshot of the GROUP BY as written, used to find it again for the replacement.
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    var dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) queryBuilder.append(and);
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder,
                                rangeDeltaGroupByBuilder);
                    }
                }
                // String.replace swaps every occurrence of the snapshot, and the query continues
                // in a new builder holding the rewritten text.
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder,
                        rangeDeltaGroupByBuilder));
            }
        }
        queryBuilder.append(closeAllDetailFilters);
        if (showBillDate) {
            queryBuilder.append(outerGroupByShowDate);
        } else {
            queryBuilder.append(outerGroupByHideDate);
        }
        // Custom placeholders and filter total aliases join the folding GROUP BY because that
        // level selects them without aggregation.
        queryBuilder.append(customColumnNames)
                .append(billItemFilterTotalColumns)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);
        // count is the page size from ReportHelper; ranks (page - 1) * count + 1 to count * page
        // are kept, so count 10 and page 2 give 11 to 20. When perPage * page exceeds top the
        // upper bound is top, so top 15 gives 11 to 15.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop();
        queryBuilder.append(" WHERE DENSERANK BETWEEN ")
                .append(((long) (request.getPage() - 1) * count) + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : (count * request.getPage()));
        sortDetails(request, queryBuilder, tempSort, showBillDate);
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    private void appendLimitedDetailColumns(StringBuilder query, DetailValueFilters filter, String min, String max, String avg, String delta, String leadDelta) {
        if (filter.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            query.append((query.indexOf(min) == -1) ? min : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            query.append((query.indexOf(max) == -1) ? max : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            query.append((query.indexOf(avg) == -1) ? avg : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            final String deltaAndLeadDelta = delta + leadDelta;
            query.append((query.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Adds the MIN or MAX over the delta and lead delta columns for a range-delta filter; other
     * functions add nothing, and each fragment is skipped when its exact text is already in the
     * query.
     */
    private void appendRangeDetailColumns(StringBuilder query, String function, String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue()))
            query.append((query.indexOf(minDelta) == -1) ? minDelta : "")
                    .append((query.indexOf(minLeadDelta) == -1) ? minLeadDelta : "");
        else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue()))
            query.append((query.indexOf(maxDelta) == -1) ? maxDelta : "")
                    .append((query.indexOf(maxLeadDelta) == -1) ? maxLeadDelta : "");
    }

    /**
     * Adds the window column a filter tests at the per-type level; the three delta functions all
     * need only the plain delta column here, because the lead and range columns belong to outer
     * levels.
     */
    private void setDetailColumns(StringBuilder query, DetailValueFilters filter, String min, String max, String avg, String delta) {
        if (filter.getFunction().equals(DetailFilterFunctions.MIN.getValue()))
            query.append((query.indexOf(min) == -1) ? min : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.MAX.getValue()))
            query.append((query.indexOf(max) == -1) ? max : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue()))
            query.append((query.indexOf(avg) == -1) ? avg : "");
        else if (filter.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                filter.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            query.append((query.indexOf(delta) == -1) ? delta : "");
        }

    }

    /**
     * Maps billCount filters to MINBILLCOUNT, MAXBILLCOUNT, AVGBILLCOUNT, DELTABILLCOUNT and
     * LEADDELTABILLCOUNT; the other handle methods do the same for their columns.
     */
    private void handleBillCountDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinBillCount.toString(),
                this.columnMaxBillCount.toString(),
                this.columnAvgBillCount.toString(),
                this.columnDeltaBillCount.toString(),
                this.columnLeadDeltaBillCount.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinBillCost.toString(),
                this.columnMaxBillCost.toString(),
                this.columnAvgBillCost.toString(),
                this.columnDeltaBillCost.toString(),
                this.columnLeadDeltaBillCost.toString(), rangeDeltaGroupingBillCount);
    }

    /**
     * calculatedCost filters test the DISCOUNTEDCOST statistics.
     */
    private void handleCalculatedCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinDiscountedCost.toString(),
                this.columnMaxDiscountedCost.toString(),
                this.columnAvgDiscountedCost.toString(),
                this.columnDeltaDiscountedCost.toString(),
                this.columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleCalculatedDiffDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinCalculatedDiff.toString(),
                this.columnMaxCalculatedDiff.toString(),
                this.columnAvgCalculatedDiff.toString(),
                this.columnDeltaCalculatedDiff.toString(),
                this.columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleItemCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinItemBillCost.toString(),
                this.columnMaxItemBillCost.toString(),
                this.columnAvgItemBillCost.toString(),
                this.columnDeltaItemBillCost.toString(),
                this.columnLeadDeltaItemBillCost.toString(), rangeDeltaGroupingBillCount);
    }

    private void handleItemDiscountedCostDetailClause(DetailValueFilters filter, StringBuilder query, StringBuilder rangeDeltaGroupingBillCount) {
        this.buildBetweenClause(filter, query, this.columnMinItemDiscountedCost.toString(),
                this.columnMaxItemDiscountedCost.toString(),
                this.columnAvgItemDiscountedCost.toString(),
                this.columnDeltaItemDiscountedCost.toString(),
                this.columnLeadDeltaItemDiscountedCost.toString(), rangeDeltaGroupingBillCount);
    }

    /**
     * Writes the WHERE condition for one filter and records in the GROUP BY builder the columns it
     * needs; a function value matching no DetailFilterFunctions constant becomes UNKNOWN and
     * writes nothing.
     */
    private void buildBetweenClause(DetailValueFilters filter, StringBuilder query,
                                    String columnMin, String columnMax,
                                    String columnAvg, String columnDelta, String columnLeadDelta, StringBuilder rangeDeltaGroupingBillCount) {
        final DetailFilterFunctions val = Arrays.stream(DetailFilterFunctions.values())
                .filter(v -> v.getValue().equals(filter.getFunction())).findFirst().orElse(DetailFilterFunctions.UNKNOWN);
        // Delta filters record both the delta and lead delta columns, added once through the text
        // search.
        final String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;
        switch (val) {
            case MIN -> {
                this.appendBetweenClause(query, columnMin, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append(", ").append(columnMin);
            }
            case MAX -> {
                this.appendBetweenClause(query, columnMax, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append(", ").append(columnMax);
            }
            case AVERAGE -> {
                this.appendBetweenClause(query, columnAvg, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append(", ").append(columnAvg);
            }
            case DELTA -> {
                this.appendDeltaClause(query, columnDelta, columnLeadDelta, filter.getMin(), filter.getMax());
                rangeDeltaGroupingBillCount.append((rangeDeltaGroupingBillCount.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                this.appendMinMaxDeltaClause(query, filter, columnDelta, columnLeadDelta);
                rangeDeltaGroupingBillCount.append((rangeDeltaGroupingBillCount.indexOf(deltaAndLeadDelta) == -1) ? deltaAndLeadDelta : "");
            }
            default -> {
            }
        }
    }

    /**
     * Strips the value and reparses it as BigDecimal, so ' 12.50 ' gives 12.50 and 1e3 gives 1000;
     * a non-numeric value throws NumberFormatException, and null stays null.
     */
    private String numericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * For MIN with min 1 and max 5 on billCount this writes ( MINBILLCOUNT  BETWEEN 1 AND 5).
     */
    private void appendBetweenClause(StringBuilder query, String column, String min, String max) {
        query.append(" (")
                .append(column)
                .append(this.between)
                .append(this.numericLiteral(min))
                .append(this.and)
                .append(this.numericLiteral(max))
                .append(") ");
    }

    /**
     * A row matches when its own delta or the next row's delta lies in the range; the outer
     * parentheses keep the OR apart from the AND that joins filters.
     */
    private void appendDeltaClause(StringBuilder query, String columnDelta, String columnLeadDelta, String min, String max) {
        min = this.numericLiteral(min);
        max = this.numericLiteral(max);
        query.append(" (")
                .append(" (")
                .append(columnDelta)
                .append(this.between)
                .append(min)
                .append(this.and)
                .append(max)
                .append(") ")
                .append(this.or)
                .append(" (")
                .append(columnLeadDelta)
                .append(this.between)
                .append(min)
                .append(this.and)
                .append(max)
                .append(") ")
                .append(") ");
    }

    /**
     * Tests the department MIN or MAX of both the delta and lead delta columns; stripping the
     * padded name and adding the prefix turns ' DELTABILLCOST ' into MINDELTABILLCOST, the alias
     * appendRangeDetailColumns defined. AND binds tighter than OR, so each BETWEEN stays whole.
     */
    private void appendMinMaxDeltaClause(StringBuilder query, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn) {
        final String min = this.numericLiteral(dvf.getMin());
        final String max = this.numericLiteral(dvf.getMax());
        query.append(" (");
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            query.append(" MIN").append(deltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MIN").append(leadDeltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max);
        } else {
            query.append(" MAX").append(deltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max)
                    .append(this.or)
                    .append(" MAX").append(leadDeltaColumn.strip()).append(this.between)
                    .append(min).append(this.and).append(max);
        }
        query.append(") ");
    }

    /**
     * Appends the list ORDER BY: the chosen column in the direction given by a leading '-' on
     * request.getSort(), then DEPARTMENTNAME and, with dates shown, BILLDATE as tie-breakers. A
     * null sort reaches the default, whose branches read request.getSort() only after a name
     * match.
     */
    private void sort(BillListReportRequest request, StringBuilder query, String sort, boolean showDate) {
        switch (sort == null ? "" : sort) {
            case "organization" -> query.append(" ORDER BY DEPARTMENTNAME ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");
            case "lineCount" -> query.append(" ORDER BY LINECOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "billCount" -> query.append(" ORDER BY BILLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            // With dates hidden there is no BILLDATE column, so billDate orders by DEPARTMENTNAME
            // in the requested direction.
            case "billDate" -> {
                if (showDate)
                    query.append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(",DEPARTMENTNAME ");
                else
                    query.append(" ORDER BY DEPARTMENTNAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "cost" -> query.append(" ORDER BY BILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedCost" -> query.append(" ORDER BY DISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "calculatedDiff" -> query.append(" ORDER BY CALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "itemCost" -> query.append(" ORDER BY ITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            case "itemDiscountedCost" -> query.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",DEPARTMENTNAME ")
                    .append(showDate ? ",BILLDATE " : "");
            // optional1 to optional5 are sortable only when a definition uses that placeholder;
            // filter aliases are tried next, and without a match DEPARTMENTNAME ascending is used.
            default -> {
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional1"))) {
                        query.append(" ORDER BY ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional2"))) {
                        query.append(" ORDER BY ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional3"))) {
                        query.append(" ORDER BY ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional4"))) {
                        query.append(" ORDER BY ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(v -> v.equals("optional5"))) {
                        query.append(" ORDER BY ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(",DEPARTMENTNAME ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if (request.getBillItemTypeFilter() != null) {
                        final BillItemTypeFilter filter = request.getBillItemTypeFilter();
                        for (String szNm : filter.getAliases()) {
                            if (szNm.equals(sort)) {
                                query.append(" ORDER BY ")
                                        .append(szNm)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",DEPARTMENTNAME ")
                                        .append(showDate ? ",BILLDATE " : "");

                                break;
                            }
                        }
                        // The search covers the whole list query, so the fallback is added only
                        // when no earlier text contains ORDER BY.
                        query.append((query.indexOf("ORDER BY") < 0) ? " ORDER BY DEPARTMENTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                    } else
                        query.append(" ORDER BY DEPARTMENTNAME ASC")
                                .append(showDate ? ",BILLDATE " : "");
                } else if (request.getBillItemTypeFilter() != null) {
                    final BillItemTypeFilter filter = request.getBillItemTypeFilter();
                    for (String szNm : filter.getAliases()) {
                        if (szNm.equals(sort)) {
                            query.append(" ORDER BY ")
                                    .append(szNm)
                                    .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                    .append(",DEPARTMENTNAME ")
                                    .append(showDate ? ",BILLDATE " : "");

                            break;
                        }
                    }
                    query.append((query.indexOf("ORDER BY") < 0) ? " ORDER BY DEPARTMENTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                } else
                    query.append(" ORDER BY DEPARTMENTNAME ASC")
                            .append(showDate ? ",BILLDATE " : "");
            }
        }
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK. Each order ends with DEPARTMENTID and COMPANYID, plus
     * BILLDATE when dates are shown, so departments with equal totals get different ranks and each
     * date gets its own. The keys are department totals, which keeps all rows of one department on
     * one rank.
     */
    private void sortDenseRank(BillListReportRequest billDepartmentListReportRequest, StringBuilder queryDenseRank, String tempSort, boolean isDetail) {
        // The direction comes from a leading minus on the raw sort value, so "-cost" gives DESC
        // and "cost" gives ASC; a null sort gives ASC. The case labels carry no minus, so a
        // tempSort that still has one reaches the default branch.
        StringBuilder strSort = new StringBuilder(Objects.nonNull(billDepartmentListReportRequest.getSort()) && billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort == null ? "" : tempSort) {
            case "organization":
                queryDenseRank.append(" ORDER BY DEPARTMENTNAME ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            // billDate orders by BILLDATE only when dates are shown; otherwise it uses the
            // department name.
            case "billDate":
                if (isDetail)
                    queryDenseRank.append(" ORDER BY " + "BILLDATE " + strSort).append(", DEPARTMENTID, COMPANYID ");
                else
                    queryDenseRank.append(" ORDER BY DEPARTMENTNAME ").append(strSort).append(", DEPARTMENTID, COMPANYID ");
                break;
            case "lineCount":
                queryDenseRank.append(" ORDER BY " + "TOTALLINECOUNT ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "billCount":
                queryDenseRank.append(" ORDER BY " + "TOTALBILLCOUNT ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "cost":
                queryDenseRank.append(" ORDER BY " + "TOTALBILLCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                queryDenseRank.append(" ORDER BY " + "TOTALDISCOUNTEDCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "calculatedDiff":
                queryDenseRank.append(" ORDER BY " + "TOTALCALCULATEDDIFF ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "itemCost":
                queryDenseRank.append(" ORDER BY " + "TOTALITEMBILLCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                queryDenseRank.append(" ORDER BY " + "TOTALITEMDISCOUNTEDCOST ").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                break;


            default:
                if (billDepartmentListReportRequest.isHasCustomColumnDefinitions()) {
                    if (("optional1").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional1").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional2").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional2").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional3").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional3").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional4").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional4").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (("optional5").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        queryDenseRank.append(" ORDER BY ").append("optional5").append(strSort).append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    } else if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                // A filter alias sorts by its total_ column, the department total,
                                // not the row value.
                                queryDenseRank.append(" ORDER BY ").append("total_").append(groupByColumn).append(strSort).append(",DEPARTMENTID,COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        // fall back to department order when no alias matched the sort column
                        queryDenseRank.append(queryDenseRank.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID".concat(isDetail ? ",BILLDATE " : "") : "");
                    } else {
                        queryDenseRank.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    }
                } else {
                    if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                queryDenseRank.append(" ORDER BY ").append("total_").append(groupByColumn).append(strSort).append(",DEPARTMENTID,COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        queryDenseRank.append(queryDenseRank.indexOf("ORDER BY") < 0 ? " ORDER BY DEPARTMENTNAME, DEPARTMENTID,COMPANYID".concat(isDetail ? ",BILLDATE " : "") : "");
                    } else {
                        queryDenseRank.append(" ORDER BY DEPARTMENTNAME ASC").append(", DEPARTMENTID, COMPANYID ").append(isDetail ? ",BILLDATE " : "");
                    }
                }
                break;
        }

    }

    /**
     * Writes the final ORDER BY of the detail query: DENSERANK first, so each department's rows
     * stay together in the order sortDenseRank set, then the department total and the row value in
     * the requested direction, ordering rows inside a department by their own value.
     */
    private void sortDetails(BillListReportRequest billDepartmentListReportRequest, StringBuilder query, String tempSort, boolean groupingSelected) {

        switch (tempSort == null ? "" : tempSort) {
            case "organization":
            // organization and billDate share one order: rank, name, TYPE, then BILLDATE when
            // grouping by date, then the ids.
            case "billDate": {
                query.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", TYPE ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                if (groupingSelected) {
                    query.append(", BILLDATE ");
                    query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "lineCount": {
                query.append(" ORDER BY DENSERANK, TOTALLINECOUNT ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "billCount": {
                query.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "cost": {
                query.append(" ORDER BY DENSERANK,TOTALBILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", BILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "calculatedCost": {
                query.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "calculatedDiff": {
                query.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", CALCULATEDDIFF ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID ");
                break;
            }
            case "itemCost": {
                query.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", ITEMBILLCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID  ");

                break;
            }
            case "itemDiscountedCost": {
                query.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", ITEMDISCOUNTEDCOST ");
                query.append(billDepartmentListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", DEPARTMENTID, COMPANYID  ");
                break;
            }


            default:
                if (billDepartmentListReportRequest.isHasCustomColumnDefinitions()) {
                    if (("optional1").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional1").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional1").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional2").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional2").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional2").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional3").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional3").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional3").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional4").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional4").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional4").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (("optional5").equals(tempSort) && billDepartmentListReportRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        query.append(" ORDER BY DENSERANK, ").append("optional5").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ").append("optional5").append("DETAIL").append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC " : " ASC ").append(", DEPARTMENTID, COMPANYID ");
                    } else if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        // sortStart limits the ORDER BY search to text this call writes; the query
                        // already contains ORDER BY inside its ROW_NUMBER and LEAD windows, so a
                        // search from the start would always find one.
                        int sortStart = query.length();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                query.append(" ORDER BY DENSERANK, ").append("total_").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(", ").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTID,COMPANYID ");
                                break;
                            }
                        }
                        // An unmatched alias adds this fallback, as no "ORDER BY" was written in
                        // this call. This fallback orders by
                        // DENSERANK, DEPARTMENTNAME and TYPE only, with BILLDATE added when
                        // grouping is selected.
                        query.append(query.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(groupingSelected ? ",BILLDATE " : "") : "");
                    } else {
                        query.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                        query.append(", TYPE ");
                        if (groupingSelected) {
                            query.append(", BILLDATE ");
                        }
                        query.append(", DEPARTMENTID, COMPANYID ");
                    }
                } else {
                    if (billDepartmentListReportRequest.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter groupByFilter = billDepartmentListReportRequest.getBillItemTypeFilter();
                        int sortStart = query.length();
                        for (String groupByColumn : groupByFilter.getAliases()) {
                            if (groupByColumn.equals(tempSort)) {
                                query.append(" ORDER BY DENSERANK, ").append("total_").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(", ").append(groupByColumn).append(billDepartmentListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(",DEPARTMENTID,COMPANYID ");
                                break;
                            }
                        }
                        query.append(query.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, DEPARTMENTNAME, TYPE".concat(groupingSelected ? ",BILLDATE " : "") : "");
                    } else {
                        query.append(" ORDER BY DENSERANK,DEPARTMENTNAME ");
                        query.append(", TYPE ");
                        if (groupingSelected) {
                            query.append(", BILLDATE ");
                        }
                        query.append(", DEPARTMENTID, COMPANYID ");
                    }
                }

                break;
        }

    }

    /**
     * Reads a column as a formatted decimal when fields is 'd', otherwise as an int. A NULL
     * decimal becomes a formatted zero; a NULL count becomes '0', or an empty string on the folded
     * 'DIGER' row, whose counts the query sets to NULL.
     */
    private Object getFormattedValue(ResultSet reportResult, String reportColumnFieldName, String fields, Integer decimals) throws SQLException {
        Object value = reportResult.getObject(reportColumnFieldName);
        if (value == null) {
            if (fields.equals("d"))
                return Formatter.formatFloatingPoint("0.0", decimals);
            else {
                Object type = null;
                try {
                    // getObject throws SQLException for an unknown label, and the list query has
                    // no TYPE column of its own, so there type stays null.
                    type = reportResult.getObject("TYPE");
                } catch (Exception e) {
                    // the result set may have no TYPE column
                }
                // "DIGER" rows show an empty cell instead of zero
                if (Objects.nonNull(type)) {
                    if (type.toString().equals("DIGER")) {
                        return "";
                    }
                }
                return "0";
            }
        }

        else
            return fields.equals("d")
                    ? Formatter.formatFloatingPoint(String.valueOf(reportResult.getDouble(reportColumnFieldName)), decimals)
                    : reportResult.getInt(reportColumnFieldName);
    }

}
