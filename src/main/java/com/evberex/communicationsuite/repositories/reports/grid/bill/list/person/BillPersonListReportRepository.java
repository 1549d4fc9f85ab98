/*
 * Builds and runs two SQL Server report queries over bill items and lines. One returns a summary
 * row per GSM number and organization (and per bill date when dates are shown). The other returns
 * detail rows per item type, line type, item or bill date under each such group. Both entry points
 * build the query text by appending the shared fragment fields in a fixed order, run it through
 * the NamedParameterJdbcTemplate, and map each row into a BillListPersonReport with formatted
 * numbers and link data. The summary query pages with OFFSET/FETCH after an ORDER BY from sort.
 * The detail query numbers groups with DENSE_RANK ordered by sortDenseRank, keeps one page of rank
 * values and orders the rows with sortDetails.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.IBillPersonListReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.BillItemTypeFilter;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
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
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Holds T-SQL fragments that are concatenated in a fixed order. Many of them open or close
 * parentheses, CTEs or string literals that another fragment completes.
 *
 * The fields below hold reusable SQL text fragments for building the bill person list report query.
 *
 * SQL Server query fragments for the per-person bill list report. Spring keeps one instance of
 * this bean by default, so these builders are shared across requests. Append a fragment to a new
 * builder rather than appending to the field itself, or the change carries into every later query.
 *
 * Bill Person list report repository that has specific methods related to Reports with org details.
 *
 * Builds ORDER BY clauses and formats cell values for the per-person bill list report. Sorting has
 * two levels: summary rows and detail rows.
 */
@Repository
public class BillPersonListReportRepository implements IBillPersonListReportRepository, LoggerSupport {

    /**
     * Set once by the constructor. Both getBillList and getBillDetail run their finished SQL text
     * through it, and it is the only component this repository calls to reach the database.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Used to construct the main query of the Bill Person List report.
     */
    private final StringBuilder closeCountQuery = new StringBuilder(" ) C ");

    /**
     * Cost sums here partition by GSMNO and BILLDATE, so each row kept by the enclosing DISTINCT
     * carries the totals of one GSM on one bill date. BILLCOUNT counts the inner rows of the GSM
     * per organization. The fragment ends inside an open string literal after THEN ', so
     * queryBuilder must append the Voice label next and let lineType2 close that literal.
     */
    private final StringBuilder queryUpToLineType1ShowBillDate = new StringBuilder(
            " GSMNO, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, DOMESTICCOSTLIMIT, "
                    + "COUNT(*) OVER (PARTITION BY GSMNO, ORGANIZATION) AS BILLCOUNT, SUM(COST) OVER (PARTITION BY "
                    + "GSMNO, BILLDATE) BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) "
                    + "DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE) ITEMBILLCOST, "
                    + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE) ITEMDISCOUNTEDCOST, "
                    + "ORGANIZATION FROM (SELECT BILLDATE, CASE WHEN LINETYPE = 1 THEN '");

    /**
     * Same columns as the show-date fragment, but every cost sum partitions by GSMNO and
     * ORGANIZATION. With no date column selected above it, the DISTINCT layer folds all bill dates
     * of one GSM in one organization into a single row whose sums cover the whole date range.
     */
    private final StringBuilder queryUpToLineType1HideBillDate = new StringBuilder(
            " GSMNO, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, DOMESTICCOSTLIMIT, "
                    + "COUNT(*) OVER (PARTITION BY GSMNO, ORGANIZATION) AS BILLCOUNT, SUM(COST) OVER (PARTITION BY "
                    + "GSMNO, ORGANIZATION) BILLCOST, SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) "
                    + "DISCOUNTEDCOST, SUM(ITEMCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) ITEMBILLCOST, "
                    + "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) ITEMDISCOUNTEDCOST, "
                    + "ORGANIZATION FROM (SELECT BILLDATE, CASE WHEN LINETYPE = 1 THEN '");

    /**
     * Every inner row of a partition carries identical window results, so DISTINCT is what reduces
     * them to one row per GSM and organization (and date). Without it, each line-level row would
     * appear once per bill item group.
     */
    private final StringBuilder selectDistinct = new StringBuilder(" FROM ( SELECT DISTINCT ");
    /**
     * Moves a bill date to the first day of its month. A date on day 17 gives 1 - 17 = -16, and
     * adding -16 days lands on day 1, so all bills of a month share one BILLDATE value.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps the bill date exactly as stored. queryBuilder chooses it when the request's fullDate
     * equals 1. The detail query always uses it in its middle layer, where the DISTINCT layer
     * below has already set the date form.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");

    /**
     * Outer column list of the DATA CTE. It renames DOMESTICCOSTLIMIT to CALCULATEDDIFF, the name
     * the grand totals and the row mappers read. When dates are hidden, queryBuilder works on a
     * copy of this text with 'BILLDATE,' removed.
     */
    private final StringBuilder outerSelect = new StringBuilder(
            " SELECT BILLDATE, GSMNO, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, "
                    + "BILLCOUNT, ORGANIZATION, BILLCOST, DISCOUNTEDCOST            AS DISCOUNTEDCOST, ITEMBILLCOST,"
                    + " ITEMDISCOUNTEDCOST, DOMESTICCOSTLIMIT AS CALCULATEDDIFF ");

    /**
     * Opens the DATA CTE. COUNT(*) OVER () puts the total row count on every row as RCOUNT. It is
     * computed inside DATA, before the final OFFSET/FETCH, so every page still reports the count
     * of all rows.
     */
    private final StringBuilder outerCountSelect = new StringBuilder("WITH DATA AS( " + "SELECT *, COUNT(*) OVER () RCOUNT FROM ( ");
    /**
     * Lists every non-aggregated column of remainingQuery plus the site, department and company
     * ids its ORGANIZATION CASE reads. SUM(BI.COST) therefore yields one row per line, bill date,
     * line type and TYPE1NULLCHECK value. Any column added to remainingQuery without an aggregate
     * needs a matching entry here, or SQL Server rejects the query.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY L.ID, BILLDATE, LINETYPE, L.USERID, L.SITEID, "
            + "L.DEPARTMENTID, L.COMPANYID, L.COST, L.DISCOUNTEDCOST, COMPANYNAME, SITENAME, DEPARTMENTNAME, TITLE, "
            + "EMPLOYEERECORDNUMBER, GSMNO, FIRSTNAME, TYPE1NULLCHECK, DOMESTICCOSTLIMIT ");

    /**
     * Closes the line-level select as A and the DISTINCT layer as B. closeCountQuery then closes
     * the RCOUNT layer as C, so these three closings must follow the where clause and GROUP BY in
     * that order.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B ");

    /**
     * Each of these fragments closes the previous label literal and opens the next. queryBuilder
     * must therefore alternate fragment and bundle label from Voice through FCT_Line, or the
     * quotes no longer pair up.
     */
    private final StringBuilder lineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    /**
     * Closes the last label literal and the CASE. The CASE has no ELSE, so a line type outside 1
     * to 5 yields NULL as LINETYPE.
     */
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE, ");

    /**
     * Derives ORGANIZATION per line. It is the company name when the line has neither a site nor a
     * department, or its company id is 0. Otherwise it is the site and department joined by ', '.
     * When the department name contains a comma, only the text from two characters after the first
     * comma is kept, so 'A, B' becomes 'B'. Lines without a user id show a fixed text instead of
     * the first name.
     */
    private final StringBuilder remainingQuery = new StringBuilder(" L.USERID, L.ID AS LINEID, "
            + "CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tan\u0131ms\u0131z' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, "
            + "EMPLOYEERECORDNUMBER, GSMNO, L.COST COST, L.DISCOUNTEDCOST DISCOUNTEDCOST, "
            + "L.DOMESTICCOSTLIMIT DOMESTICCOSTLIMIT, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, "
            + "TYPE1NULLCHECK, CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL))" +
            " OR L.COMPANYID = 0 THEN C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE '%,%' THEN " +
            "CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) "
            + "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) END                    AS ORGANIZATION ");

    /**
     * All joins are LEFT joins starting from BillItems, so items whose line, type, user,
     * department, site or company is missing still appear with NULL columns. The derived table T2
     * sets TYPE1NULLCHECK to 1 for item types whose TYPE1 is NULL and leaves it NULL otherwise.
     */
    private final StringBuilder queryFromTable = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) LEFT JOIN Lines L WITH (NOLOCK) "
            + "ON BI.LINEID = L.ID LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID LEFT JOIN (SELECT ID, "
            + "CASE WHEN TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK FROM BillItemTypes WITH (NOLOCK) ) T2 ON BI.ITEMTYPEID = T2.ID "
            + "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID LEFT JOIN Department D WITH (NOLOCK) "
            + "ON D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID "
            + "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Counts the Lines rows of each GSMNO as itemBillCount, repeated on every row of that GSM
     * before DISTINCT. closeSelectItemCounts closes it as T3 and joins it on the line's GSMNO.
     */
    private final StringBuilder leftJoinSelectedBillCount = new StringBuilder("LEFT JOIN (SELECT DISTINCT L.GSMNO T3GSMNO, "
            + "COUNT(*) OVER (PARTITION BY L.GSMNO) AS itemBillCount FROM Lines L WITH (NOLOCK) ");

    private final StringBuilder closeSelectItemCounts = new StringBuilder(" ) T3 ON L.GSMNO = T3.T3GSMNO ");

    /**
     * Used as the TYPE value in the bill-date detail. The month-start date is cast to NVARCHAR, so
     * all rows of one month share one TYPE label and are summed together.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    /**
     * The exact bill date cast to NVARCHAR, used as TYPE in the bill-date detail when fullDate
     * equals 1. Each distinct bill date then becomes its own detail row.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");

    /**
     * Used to construct the grand-total query of the Bill Person List report.
     */
    private final StringBuilder grandTotal = new StringBuilder(" )SELECT * FROM ( SELECT *, " +
            " SUM(BILLCOUNT) OVER ()  GRANDTOTALBILLCOUNT, " +
            " SUM(BILLCOST) OVER ()  GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(ITEMBILLCOST) OVER ()  GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER ()   GRANDTOTALCALCULATEDDIFF ");

    /**
     * Columns of the final select that reads from DATA. RCOUNT is carried through here, so every
     * returned row holds the count of all rows.
     */
    private final StringBuilder selectedColumns = new StringBuilder(" GSMNO, LINETYPE, FIRSTNAME, TITLE, " +
            "EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK, BILLCOUNT, BILLCOST, DISCOUNTEDCOST, ITEMBILLCOST, " +
            "ITEMDISCOUNTEDCOST, CALCULATEDDIFF, ORGANIZATION, RCOUNT ");

    /**
     * Groups DATA by every selected column, so the final select drops duplicate rows. Custom
     * column formulas placed in that select are evaluated per group. The filter alias columns
     * appended after this text must match those appended to the select list.
     */
    private final StringBuilder grandTotalCont = new StringBuilder(" FROM DATA  GROUP BY BILLDATE, GSMNO," +
            "ORGANIZATION, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK," +
            "BILLCOUNT,BILLCOST,DISCOUNTEDCOST,ITEMBILLCOST,ITEMDISCOUNTEDCOST,CALCULATEDDIFF, RCOUNT ");

    /**
     * Same grouping without BILLDATE, for the hidden-date query. That query's DATA has no BILLDATE
     * column because outerSelect was copied without it.
     */
    private final StringBuilder grandTotalContWithoutBillDate = new StringBuilder(" FROM DATA  GROUP BY GSMNO," +
            "ORGANIZATION, LINETYPE, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, TYPE1NULLCHECK," +
            "BILLCOUNT,BILLCOST,DISCOUNTEDCOST,ITEMBILLCOST,ITEMDISCOUNTEDCOST,CALCULATEDDIFF, RCOUNT ");

    /**
     * Closes the final grouped select as A and the grand-total window layer as B. The ORDER BY and
     * OFFSET/FETCH are applied to the result of B.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) A ) B ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (SELECT *, " +
            "MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit " +
            "THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOST AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit " +
            "THEN @limit ELSE DISTINCTCOUNT END)) OVER (),2) AS DECIMAL(19, 2)) AS        GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER ()      GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(ITEMBILLCOST) OVER ()            GRANDTOTALITEMBILLCOST, " +
            " SUM(ITEMDISCOUNTEDCOST) OVER ()      GRANDTOTALITEMDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER ()      GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL " +
            "ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder outerSelectDetail = new StringBuilder(" FIRSTNAME, USERID, TITLE, " +
            "EMPLOYEERECORDNUMBER, GSMNO, LINETYPE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END" +
            " AS                       TYPE, TYPE1NULLCHECK, ORGANIZATION, CASE WHEN RROWNO = @limit THEN NULL " +
            "ELSE BILLCOUNT END AS                       BILLCOUNT, TOTALBILLCOUNT, SUM(BILLCOST)" +
            " BILLCOST, SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(ITEMBILLCOST) ITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) ITEMDISCOUNTEDCOST, SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "TOTALDISCOUNTEDCOST, TOTALITEMDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, " +
            "TOTALITEMBILLCOST, DISTINCTCOUNT ");

    /**
     * Returns the summed value on ordinary rows. On the merged row the CASE has no ELSE and gives
     * NULL. The fragments of this form below do the same for their own columns.
     */
    private final StringBuilder minBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINBILLCOUNT) END MINBILLCOUNT ");
    private final StringBuilder maxBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXBILLCOUNT) END MAXBILLCOUNT ");
    private final StringBuilder avgBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGBILLCOUNT) END AVGBILLCOUNT ");
    private final StringBuilder deltaBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTABILLCOUNT) END DELTABILLCOUNT ");
    private final StringBuilder leadDeltaBillCount = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTABILLCOUNT) END LEADDELTABILLCOUNT ");
    private final StringBuilder minBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINBILLCOST) END MINBILLCOST ");
    private final StringBuilder maxBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXBILLCOST) END MAXBILLCOST ");
    private final StringBuilder avgBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGBILLCOST) END AVGBILLCOST ");
    private final StringBuilder deltaBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTABILLCOST) END DELTABILLCOST ");
    private final StringBuilder leadDeltaBillCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTABILLCOST) END LEADDELTABILLCOST ");
    private final StringBuilder minDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINDISCOUNTEDCOST) END MINDISCOUNTEDCOST ");
    private final StringBuilder maxDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXDISCOUNTEDCOST) END MAXDISCOUNTEDCOST ");
    private final StringBuilder avgDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGDISCOUNTEDCOST) END AVGDISCOUNTEDCOST ");
    private final StringBuilder deltaDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTADISCOUNTEDCOST) END DELTADISCOUNTEDCOST ");
    private final StringBuilder leadDeltaDiscountedCost = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTADISCOUNTEDCOST) END LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder minCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MINCALCULATEDDIFF) END MINCALCULATEDDIFF ");
    private final StringBuilder maxCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(MAXCALCULATEDDIFF) END MAXCALCULATEDDIFF ");
    private final StringBuilder avgCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(AVGCALCULATEDDIFF) END AVGCALCULATEDDIFF ");
    private final StringBuilder deltaCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(DELTACALCULATEDDIFF) END DELTACALCULATEDDIFF ");
    private final StringBuilder leadDeltaCalculatedDiff = new StringBuilder(", CASE WHEN RROWNO != @limit THEN " +
            "SUM(LEADDELTACALCULATEDDIFF) END LEADDELTACALCULATEDDIFF ");

    /**
     * sortDenseRank writes the ORDER BY between this fragment and closeDenseRank. That order
     * includes the group keys GSMNO and ORGANIZATION, so all rows of one group share a rank and
     * groups get consecutive ranks. Pages are later cut by these ranks.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");

    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT ");

    /**
     * Same as selectSum with BILLDATE added to every partition. It is used when bill dates are
     * shown, so a group is one GSM, organization and date.
     */
    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Used under a type filter when the detail is not by date. BILLCOST and DISCOUNTEDCOST are
     * then line-level values from the layers below, so they are passed through as the totals
     * instead of being summed over the group's detail rows. The remaining totals are still summed.
     */
    private final StringBuilder selectSumWithItem = new StringBuilder(" FROM (SELECT *, " +
            "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION)                AS DISTINCTCOUNT ");

    /**
     * Type-filter variant with BILLDATE in every partition, chosen when dates are shown and the
     * detail is not by date.
     */
    private final StringBuilder selectSumWithBillDateWithItem = new StringBuilder(" FROM (SELECT *, " +
            "DISCOUNTEDCOST AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "BILLCOST AS TOTALBILLCOST, " +
            "SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMBILLCOST, " +
            "SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALITEMDISCOUNTEDCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE)                AS DISTINCTCOUNT ");

    /**
     * Numbers the detail rows of each GSMNO and ORGANIZATION by ascending BILLCOST, then TYPE.
     * RROWNO in the layer above turns this number into the cut-off, so the rows with the highest
     * cost are the ones folded into the merged row. The trailing inner SELECT * is closed as D.
     */
    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO  " +
            "FROM (SELECT * ");

    /**
     * Same numbering restarted for each bill date, used when dates are shown.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY GSMNO ,BILLCOST, TYPE) ROWNO  " +
            "FROM (SELECT * ");

    /**
     * Largest step of BILLCOUNT between neighbouring types within a GSM, for MAX_DELTA filters. It
     * must sit in a layer above the one that computes DELTABILLCOUNT, because SQL Server does not
     * allow one window function inside another in a single SELECT.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) " +
            "OVER (PARTITION BY GSMNO) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) " +
            "OVER (PARTITION BY GSMNO) MAXLEADDELTABILLCOUNT ");
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION" +
            " BY GSMNO) MAXDELTABILLCOST ");


    /**
     * The cost, item cost, discounted cost and calculated-difference fragments follow the same
     * pattern. Each is added by appendRangeDetailColumns only when a MAX_DELTA filter targets that
     * measure.
     */
    private final StringBuilder setMaxLeadDeltaBillCost =
            new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTABILLCOST ");
    private final StringBuilder setMaxDeltaItemBillCost =
            new StringBuilder(", MAX(DELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MAXDELTAITEMBILLCOST ");
    private final StringBuilder setMaxLeadDeltaItemBillCost =
            new StringBuilder(", MAX(LEADDELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMaxDeltaDiscountedCost =
            new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaDiscountedCost =
            new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaItemDiscountedCost =
            new StringBuilder(", MAX(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaItemDiscountedCost =
            new StringBuilder(", MAX(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxDeltaCalculatedDiff =
            new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxLeadDeltaCalculatedDiff =
            new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXLEADDELTACALCULATEDDIFF ");

    /**
     * Smallest step within a GSM, for MIN_DELTA filters. appendMinMaxDeltaClause rebuilds the name
     * MINDELTABILLCOUNT from the column-name fields to test it.
     */
    private final StringBuilder setMinDeltaBillCount =
            new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY GSMNO) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount =
            new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY GSMNO) MINLEADDELTABILLCOUNT ");
    private final StringBuilder setMinDeltaBillCost =
            new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY GSMNO) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost =
            new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY GSMNO) MINLEADDELTABILLCOST ");
    private final StringBuilder setMinDeltaItemBillCost =
            new StringBuilder(", MIN(DELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MINDELTAITEMBILLCOST ");
    private final StringBuilder setMinLeadDeltaItemBillCost =
            new StringBuilder(", MIN(LEADDELTAITEMBILLCOST) OVER (PARTITION BY GSMNO) MINLEADDELTAITEMBILLCOST ");
    private final StringBuilder setMinDeltaDiscountedCost =
            new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost =
            new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINLEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaItemDiscountedCost =
            new StringBuilder(", MIN(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaItemDiscountedCost =
            new StringBuilder(", MIN(LEADDELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINLEADDELTAITEMDISCOUNTEDCOST ");
    private final StringBuilder setMinDeltaCalculatedDiff =
            new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff =
            new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINLEADDELTACALCULATEDDIFF ");

    /**
     * Puts the next type's delta on the current row. Counts 4, 7 and 9 in TYPE order give deltas
     * NULL, 3, 2 and lead deltas 3, 2, NULL. A delta filter tests both, so a row is kept when the
     * step into it or the step out of it is in range.
     */
    private final StringBuilder setLeadDeltaBillCount =
            new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTABILLCOUNT ");
    private final StringBuilder setLeadDeltaBillCost =
            new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTABILLCOST ");
    private final StringBuilder setLeadDeltaDiscountedCost =
            new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    private final StringBuilder setLeadDeltaCalculatedDiff =
            new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");
    private final StringBuilder setLeadDeltaItemBillCost =
            new StringBuilder(", LEAD(DELTAITEMBILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTAITEMBILLCOST ");
    private final StringBuilder setLeadDeltaItemDiscountedCost =
            new StringBuilder(", LEAD(DELTAITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");

    /**
     * Column list of the middle detail layer. SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () puts on every
     * row the number of rows whose item type lacks TYPE1; three such rows give 3 on all rows. The
     * mapper reads this value as type1NullCheck. DOMESTICCOSTLIMIT is renamed CALCULATEDDIFF at
     * this level.
     */
    private final StringBuilder selectAndRowNumber =
            new StringBuilder(
                    " FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, GSMNO," +
                            " LINETYPE, SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, ORGANIZATION, BILLCOST, ITEMBILLCOST, BILLCOUNT," +
                            " TOTALBILLCOUNT, TYPE, DISCOUNTEDCOST, ITEMDISCOUNTEDCOST," +
                            " DOMESTICCOSTLIMIT AS CALCULATEDDIFF ");
    /**
     * Minimum over all rows of the GSM, across organizations and dates, because the partition
     * holds GSMNO alone. setDetailColumns adds it for a MIN filter on bill count.
     */
    private final StringBuilder setMinBillCount =
            new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY GSMNO) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount =
            new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY GSMNO) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount =
            new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY GSMNO) AVGBILLCOUNT ");
    /**
     * BILLCOUNT minus the previous TYPE's BILLCOUNT within the GSM. The first type has no previous
     * row, so its delta is NULL, and no BETWEEN condition matches NULL.
     */
    private final StringBuilder setDeltaBillCount =
            new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTABILLCOUNT ");

    /**
     * The cost windows mirror the bill-count ones: MIN, MAX and AVG over the GSM, and a step from
     * the previous TYPE for delta filters.
     */
    private final StringBuilder setMinBillCost =
            new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY GSMNO) MINBILLCOST ");
    private final StringBuilder setMaxBillCost =
            new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY GSMNO) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost =
            new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY GSMNO) AVGBILLCOST ");
    private final StringBuilder setDeltaBillCost =
            new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTABILLCOST ");
    private final StringBuilder setMinDiscountedCost =
            new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost =
            new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost =
            new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) AVGDISCOUNTEDCOST ");
    private final StringBuilder setDeltaDiscountedCost =
            new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    private final StringBuilder setMinItemBillCost =
            new StringBuilder(", MIN(ITEMBILLCOST) OVER (PARTITION BY GSMNO) MINITEMBILLCOST ");
    private final StringBuilder setMaxItemBillCost =
            new StringBuilder(", MAX(ITEMBILLCOST) OVER (PARTITION BY GSMNO) MAXITEMBILLCOST ");
    private final StringBuilder setAvgItemBillCost =
            new StringBuilder(", AVG(ITEMBILLCOST) OVER (PARTITION BY GSMNO) AVGITEMBILLCOST ");
    private final StringBuilder setDeltaItemBillCost =
            new StringBuilder(", ITEMBILLCOST - LAG(ITEMBILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTAITEMBILLCOST ");
    private final StringBuilder setMinItemDiscountedCost =
            new StringBuilder(", MIN(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINITEMDISCOUNTEDCOST ");
    private final StringBuilder setMaxItemDiscountedCost =
            new StringBuilder(", MAX(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXITEMDISCOUNTEDCOST ");
    private final StringBuilder setAvgItemDiscountedCost =
            new StringBuilder(", AVG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO) AVGITEMDISCOUNTEDCOST ");
    private final StringBuilder setDeltaItemDiscountedCost =
            new StringBuilder(", ITEMDISCOUNTEDCOST - LAG(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTAITEMDISCOUNTEDCOST ");

    private final StringBuilder setMinCalculatedDiff =
            new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff =
            new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff =
            new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) AVGCALCULATEDDIFF ");
    /**
     * The step in DOMESTICCOSTLIMIT, the column shown as CALCULATEDDIFF, from the previous TYPE,
     * e.g. 20 then 30 gives 10.
     */
    private final StringBuilder setDeltaCalculatedDiff =
            new StringBuilder(", DOMESTICCOSTLIMIT - LAG(DOMESTICCOSTLIMIT) OVER " +
                    "(PARTITION BY GSMNO ORDER BY TYPE) DELTACALCULATEDDIFF ");

    /**
     * Sums item costs per GSM, bill date and TYPE, so repeated rows of one type collapse under the
     * enclosing DISTINCT. TOTALBILLCOUNT is the number of distinct line ids in the group:
     * DENSE_RANK by LINEID over ids 10, 10 and 42 gives 1, 1, 2, and its MAX is 2. The fragment
     * ends with the inner select open, so the TYPE expression must be appended next.
     */
    private final StringBuilder selectSumDetailsShowDate =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " SUM(COST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE)           BILLCOST," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, TYPE FROM " +
                    "(SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, ");

    /**
     * Type-filter variant. The line-level COST and DISCOUNTEDCOST are passed through as BILLCOST
     * and DISCOUNTEDCOST rather than summed per TYPE, which matches selectSumWithBillDateWithItem
     * in the upper layer. Item sums and counts are still computed per type.
     */
    private final StringBuilder selectSumDetailsShowDateWithItem =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " COST AS          BILLCOST," +
                    " DISCOUNTEDCOST AS  DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, TYPE FROM " +
                    "(SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, ");


    /**
     * Same sums with GSMNO, ORGANIZATION and TYPE as the partition instead of the bill date.
     * TOTALBILLCOUNT then counts the distinct lines of the GSM in the organization across all
     * dates.
     */
    private final StringBuilder selectSumDetailsHideDate =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " SUM(COST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           BILLCOST," +
                    " SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, TYPE FROM" +
                    " (SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, ");

    /**
     * Type-filter variant for hidden dates. The line-level costs pass through unsummed, while item
     * costs and counts are summed per GSM, organization and TYPE.
     */
    private final StringBuilder selectSumDetailsHideDateWithItem =
            new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID, LINETYPE, TYPE1NULLCHECK, DOMESTICCOSTLIMIT," +
                    " ORGANIZATION," +
                    " COST AS          BILLCOST," +
                    " DISCOUNTEDCOST AS DISCOUNTEDCOST," +
                    " SUM(ITEMCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE)           ITEMBILLCOST," +
                    " SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) ITEMDISCOUNTEDCOST," +
                    " COUNT(LINEID) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) BILLCOUNT," +
                    " MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, TYPE FROM" +
                    " (SELECT *," +
                    " DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, ");

    /**
     * TYPE expression for the Billitemtype_L1 detail: the TYPE1 label produced by
     * innerSelectType1, including '?' for unknown or NULL codes.
     */
    private final StringBuilder type1RowDetail =
            new StringBuilder(" TYPE1 ");
    /**
     * Label for a TYPE1 and TYPE2 pair. It is '?' when TYPE1 has no known code, TYPE2 alone when
     * both parts are 'Diğer', and TYPE1 alone when TYPE2 is '-'. Otherwise both parts are joined,
     * so 'Roaming' and 'Paket' give 'Roaming + Paket'.
     */
    private final StringBuilder type2RowDetail =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE2 = 'Di\u011fer' THEN TYPE2 " +
                    "WHEN TYPE2 = '-' THEN TYPE1 " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Chosen when exactly one TYPE1 value is requested and no TYPE2 list is given. The label drops
     * TYPE1 and shows TYPE2 alone.
     */
    private final StringBuilder type2RowDetailWithFilter1 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    /**
     * Chosen when no TYPE1 list is given and exactly one TYPE2 value is requested. The label shows
     * TYPE1 alone.
     */
    private final StringBuilder type2RowDetailWithFilter2 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * Joins the parts of TYPE1, TYPE2 and TYPE3 that are not '-' with ' + '. TYPE1 'Roaming',
     * TYPE2 '-' and TYPE3 'SMS' give 'Roaming + SMS'. When all three parts are 'Diğer', only one
     * is shown.
     */
    private final StringBuilder type3RowDetail =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE2 = 'Di\u011fer' AND TYPE3 = 'Di\u011fer' THEN TYPE3 " +
                    "WHEN TYPE2 = '-' AND TYPE3 = '-'  THEN TYPE1 " +
                    "WHEN TYPE2 = '-' AND TYPE3 != '-'  THEN CONCAT(TYPE1, ' + ' , TYPE3) " +
                    "WHEN TYPE2 != '-' AND TYPE3 = '-'  THEN CONCAT(TYPE1, ' + ' , TYPE2) " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * Chosen when exactly one TYPE1 value is requested and neither TYPE2 nor TYPE3 has a single
     * value. The label shows TYPE2 + TYPE3, or TYPE3 alone when both are '-' or both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter1 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN (TYPE2 = 'Di\u011fer' AND TYPE3 = 'Di\u011fer') OR (TYPE2 = '-' AND TYPE3 = '-') THEN TYPE3  " +
                    "ELSE CONCAT(TYPE2, ' + ', TYPE3) END ");
    /**
     * Chosen when exactly one TYPE2 value is requested, and neither TYPE1 nor TYPE3 has a single
     * value. The label shows TYPE1 + TYPE3.
     */
    private final StringBuilder type3RowDetailWithFilter2 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE3 = 'Di\u011fer' THEN TYPE3 " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE3) END ");
    /**
     * Chosen when only TYPE3 has a single requested value. The label shows TYPE1 + TYPE2, or just
     * TYPE2 when both are 'Diğer'.
     */
    private final StringBuilder type3RowDetailWithFilter3 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' " +
                    "WHEN TYPE1 = 'Di\u011fer' AND TYPE2 = 'Di\u011fer' THEN TYPE2 " +
                    "ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * The single-letter suffixes name the type levels that have one requested value each; those
     * levels are left out. Here TYPE1 and TYPE2 are single, so TYPE3 alone remains.
     */
    private final StringBuilder type3RowDetailWithFilter12 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE3 END ");
    private final StringBuilder type3RowDetailWithFilter13 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE2 END ");
    private final StringBuilder type3RowDetailWithFilter23 =
            new StringBuilder(" CASE WHEN TYPE1 = '?' THEN '?' ELSE TYPE1 END ");
    /**
     * TYPE for the Billitem detail: the item's LEVEL3 value. It is also selected through
     * innerSelectLevel3 and grouped through innerGroupByLevel3, so the three fragments must be
     * used together.
     */
    private final StringBuilder level3RowDetail =
            new StringBuilder(" LEVEL3 ");
    /**
     * TYPE for the linetype detail: the localized line-type label built by the innerSelectLineType
     * fragments in the inner select.
     */
    private final StringBuilder lineTypeRowDetail =
            new StringBuilder(" LINETYPE ");

    /**
     * Names the preceding expression TYPE and opens the innermost select over bill items.
     * closeSelects closes that select as A.
     */
    private final StringBuilder asTypeAndInnerSelectStart =
            new StringBuilder(" AS TYPE FROM (SELECT  ");


    /* ---- SELECT STRINGS ---- */
    private final StringBuilder innerSelectCommon = new StringBuilder(
            " BILLDATE, L.ID AS LINEID, L.USERID, L.DOMESTICCOSTLIMIT, CASE WHEN L.USERID = 0 OR L.USERID IS NULL " +
                    "THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, " +
                    "EMPLOYEERECORDNUMBER, L.GSMNO, linesValue.COST COST, linesValue.DISCOUNTEDCOST DISCOUNTEDCOST, " +
                    "SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) " +
                    "OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                    "THEN CONCAT(S.SITENAME, ', ', " +
                    "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END AS ORGANIZATION "
    );

    /**
     * Innermost columns that take COST and DISCOUNTEDCOST from the line itself, grouped through
     * innerGroupByLinesDate. The variant above reads per-GSM sums from the linesValue join and is
     * used only when a type filter is set and dates are hidden.
     */
    private final StringBuilder innerSelectCommonDate = new StringBuilder(
            " BILLDATE, L.ID AS LINEID, L.USERID, " +
                    "L.DOMESTICCOSTLIMIT, " +
                    "CASE WHEN L.USERID = 0 OR L.USERID IS NULL " +
                    "THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "L.GSMNO, " +
                    "L.COST COST," +
                    " L.DISCOUNTEDCOST DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL))" +
                    " OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                    "THEN CONCAT(S.SITENAME, ', ', " +
                    "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END AS ORGANIZATION "


    );
    /**
     * Used when no type filter is set. COST and DISCOUNTEDCOST are sums over the grouped bill
     * items, the same values as ITEMCOST and ITEMDISCOUNTEDCOST, so no Lines cost join or extra
     * GROUP BY entry is needed.
     */
    private final StringBuilder innerSelectCommonItem = new StringBuilder(
            " BILLDATE, L.ID AS LINEID, L.USERID, " +
                    "L.DOMESTICCOSTLIMIT, " +
                    "CASE WHEN L.USERID = 0 OR L.USERID IS NULL " +
                    "THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "GSMNO, " +
                    "SUM(BI.COST) COST," +
                    " SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, SUM(BI.COST) ITEMCOST, SUM(BI.DISCOUNTEDCOST) ITEMDISCOUNTEDCOST, " +
                    "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL))" +
                    " OR L.COMPANYID = 0 THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
                    "THEN CONCAT(S.SITENAME, ', ', " +
                    "SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
                    "END AS ORGANIZATION "


    );
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");

    /**
     * Starts with a comma because it follows other columns in the inner select. The bundle labels
     * are inserted between these fragments, as in the summary query.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", CASE WHEN L.LINETYPE =1 THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");

    /**
     * Unlike closeLineTypes, this ends without a comma, so every type column appended after it
     * supplies its own leading comma.
     */
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");

    /**
     * Maps numeric TYPE1 codes to fixed labels, and any other code, NULL included, to '?'. The
     * row-detail expressions test for '?' first. TYPE1NULLCHECK is 1 only when TYPE1 is NULL.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE " +
            "WHEN BIT.TYPE1 IS NULL THEN 1 " +
            "END TYPE1NULLCHECK, " +
            "CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' " +
            "WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' " +
            "WHEN BIT.TYPE1 = 3 THEN 'Roaming' " +
            "WHEN BIT.TYPE1 = 11 THEN 'Maktu Vergiler' " +
            "WHEN BIT.TYPE1 = 12 THEN 'Özel' " +
            "WHEN BIT.TYPE1 = 4 THEN 'Diğer' " +
            "ELSE '?' END                           AS TYPE1 ");


    /**
     * TYPE2 code 0 maps to '-', which the row-detail expressions treat as an absent part. Unknown
     * codes map to '?'.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE " +
            "WHEN BIT.TYPE2 = 0 THEN '-' " +
            "WHEN BIT.TYPE2 = 1 THEN 'Otomatik Paket' " +
            "WHEN BIT.TYPE2 = 2 THEN 'Paket' " +
            "WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' " +
            "WHEN BIT.TYPE2 = 6 THEN 'Diğer' " +
            "ELSE '?' END                           AS TYPE2 ");

    /**
     * Codes 7 and 8 take their labels from the named parameters :discount and :bulkDiscount.
     * getBillDetail binds these from the bundle's Discount and Bulk_discount keys before running
     * the query.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE " +
            "WHEN BIT.TYPE3 = 0 THEN '-' " +
            "WHEN BIT.TYPE3 = 1 THEN 'Bundle' " +
            "WHEN BIT.TYPE3 = 2 THEN 'Ses' " +
            "WHEN BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN BIT.TYPE3 = 4 THEN 'Internet' " +
            "WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount " +
            "WHEN BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' END                           AS TYPE3 ");

    /* ---- REMAINING INNER SELECT STRINGS ---- */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) " +
            "LEFT JOIN Lines L WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID " +
            "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID " +
            "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Opens the linesValue join, which sums Lines costs per GSMNO over the requested date range.
     * detailQueryBuilder adds it only when a type filter is set and dates are hidden, the one case
     * that selects linesValue.COST through innerSelectCommon.
     */
    private final StringBuilder remainingInnerSelectLines = new StringBuilder(" LEFT JOIN (SELECT SUM(Li.COST) AS COST, " +
            "SUM(Li.DISCOUNTEDCOST) AS DISCOUNTEDCOST," +
            "GSMNO FROM Lines Li WITH (NOLOCK) ");


    /**
     * Closes the linesValue derived table, grouped by GSMNO, and joins it on the line's GSMNO.
     * Every item row of a GSM therefore sees the same summed cost.
     */
    private final StringBuilder remainingInnerSelectGroupBy = new StringBuilder(" GROUP BY GSMNO ) linesValue " +
            "ON linesValue.GSMNO =L.GSMNO");

    /* ---- INNER GROUP BY STRINGS ---- */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, L.USERID, TITLE, FIRSTNAME, " +
            "EMPLOYEERECORDNUMBER, L.GSMNO, BILLDATE, LINETYPE, L.COMPANYID, COMPANYNAME, L.SITEID, SITENAME,  " +
            "L.DEPARTMENTID, DEPARTMENTNAME, L.DOMESTICCOSTLIMIT ");
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * Grouping entries for Lines cost columns that the type-filter inner selects read without
     * aggregation. The one matching the chosen inner select must follow innerGroupBy, or SQL
     * Server rejects the non-grouped columns.
     */
    private final StringBuilder innerGroupByLines = new StringBuilder(", linesValue.COST,linesValue.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByLinesDate = new StringBuilder(", L.COST,L.DISCOUNTEDCOST ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");

    /* ---- CLOSE SELECTS ---- */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");

    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");

    /* ---- DELTA QUERY STRINGS ---- */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, " +
            "USERID, LINETYPE, GSMNO, " +
            "ORGANIZATION, TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, BILLCOST, DISCOUNTEDCOST, " +
            "CALCULATEDDIFF ");

    /**
     * The surrounding spaces let these names be appended straight into a WHERE.
     * appendMinMaxDeltaClause strips them before putting MIN or MAX in front.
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

    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    /**
     * Closes the layer grouped by rangeDeltaGroupBy as E. The range-delta WHERE conditions then
     * apply to E.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");

    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder( " GROUP BY CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLDATE END, FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, " +
            "GSMNO, TYPE1NULLCHECK, ORGANIZATION, " +
            "CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, " +
            "RROWNO,BILLDATE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST, " +
            "TOTALITEMDISCOUNTEDCOST, TOTALITEMBILLCOST, DISTINCTCOUNT ");

    /**
     * Same grouping without BILLDATE, for queries whose groups are per GSM and organization only.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder( " GROUP BY " +
            " FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, " +
            "GSMNO, TYPE1NULLCHECK, ORGANIZATION, " +
            "CASE WHEN RROWNO = @limit " +
            "THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, " +
            "RROWNO, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, " +
            "TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST,  " +
            "TOTALITEMBILLCOST,TOTALITEMDISCOUNTEDCOST, DISTINCTCOUNT ");

    /**
     * Closes the grouped layer as H. The unit min/max clause appended next filters these grouped
     * rows.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");

    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

	/**
	 * The template comes from Spring, which injects it into the bean's only constructor. No other
	 * setup is done.
	 */
	public BillPersonListReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

    /**
     * Lets a choice with several return paths be written inline as a builder argument. The lambda
     * is cast to this type and process() is called at once; process may throw SQLException, as the
     * RowMapper it runs in may.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

	/**
	 * Writes the ORDER BY inside DENSE_RANK() OVER ( ), so it decides the order in which groups
	 * are numbered and therefore which groups land on which page. Each ORDER BY it writes includes
	 * GSMNO and ORGANIZATION (and BILLDATE when dates are shown), so ties on the sort column never
	 * merge two groups into one rank. tempSort is the key without its leading '-'; the direction
	 * is read from request.getSort().
	 */
	private void sortDenseRank(final BillListReportRequest request, StringBuilder result, String tempSort,boolean showDate) {
		// A null sort, or one without a leading '-', sorts ascending.
		StringBuilder sorting = new StringBuilder(
				Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? " DESC " : " ASC ");

		// A null tempSort is mapped to the empty string because a switch on a null String throws
		// NullPointerException. The empty string falls to default and gets the default group
		// order.
		switch (tempSort == null ? "" : tempSort) {
		case "gsmNo":
			result.append(" ORDER BY GSMNO ").append(sorting).append(",ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "firstName":
			result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO,ORGANIZATION ")
				  .append(showDate?",BILLDATE ":"");
			break;
		case "title":
			result.append(" ORDER BY TITLE ").append(sorting).append(", GSMNO,ORGANIZATION ")
				  .append(showDate?",BILLDATE ":"");
			break;
		case "organization":
			result.append(" ORDER BY ORGANIZATION ").append(sorting).append(", GSMNO ").append(showDate?",BILLDATE ":"");
			break;
		// With dates hidden there is no BILLDATE column at this level, so a billDate sort orders
		// groups by ORGANIZATION in the requested direction.
		case "billDate":
			if(showDate) result.append(" ORDER BY BILLDATE ").append(sorting).append(", GSMNO,ORGANIZATION  ");
			else
				result.append(" ORDER BY ORGANIZATION ").append(sorting).append(", GSMNO ");
			break;
		// Count and cost keys rank groups by their TOTAL columns. These are constant within a
		// group, so all of a group's rows get the same rank.
		case "billCount":
			result.append(" ORDER BY TOTALBILLCOUNT ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "cost":
			result.append(" ORDER BY TOTALBILLCOST ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "calculatedCost":
			result.append(" ORDER BY TOTALDISCOUNTEDCOST ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "domesticCostLimit":
			result.append(" ORDER BY TOTALCALCULATEDDIFF ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "itemCost":
			result.append(" ORDER BY TOTALITEMBILLCOST ").append(sorting).append(", GSMNO,ORGANIZATION ").append(showDate?",BILLDATE ":"");
			break;
		case "itemDiscountedCost":
			result.append(" ORDER BY TOTALITEMDISCOUNTEDCOST ").append(sorting).append(", GSMNO,ORGANIZATION ")
				  .append(showDate?",BILLDATE ":"");
			break;
		default:
		
			// A custom placeholder is used as a sort key only when the request declares a custom
			// column with exactly that name. Otherwise the filter aliases are tried, and then the
			// default order.
			if (request.isHasCustomColumnDefinitions()) {
				if (("optional1").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
					result.append(" ORDER BY ").append("optional1").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (("optional2").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
					result.append(" ORDER BY ").append("optional2").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (("optional3").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
					result.append(" ORDER BY ").append("optional3").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (("optional4").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
					result.append(" ORDER BY ").append("optional4").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				}  else if (("optional5").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
					result.append(" ORDER BY ").append("optional5").append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
						break;
				} else if (request.getBillItemTypeFilter() != null) {
					final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
					for (String alias : billItemTypeFilter.getAliases()) {
							if(alias.equals(tempSort))
							{
								  // Groups are ranked by the alias's total_ column, which is
								  // constant per group, in the same way the built-in keys use the
								  // TOTAL columns.
								  result.append(" ORDER BY ").append("total_").append(alias).append(sorting).append(", GSMNO,ORGANIZATION ")
								  .append(showDate?",BILLDATE ":"");
								break;
							}
								
					}
					// The break above leaves only the alias loop, so this line always runs. It
					// appends the default order when no ORDER BY is found. The search covers the
					// whole builder, so an ORDER BY anywhere in the text written before this call
					// also suppresses the default.
					result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate?",BILLDATE ":"") : "");
					   break;
				} else {
					result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate?",BILLDATE ":"");
				break;
				}
			} 
			else if (request.getBillItemTypeFilter() != null) {
				final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
				for (String alias : billItemTypeFilter.getAliases()) {
					if(alias.equals(tempSort))
					{
						  result.append(" ORDER BY ").append("total_").append(alias).append(sorting).append(", GSMNO,ORGANIZATION ")
						                .append(showDate?",BILLDATE ":"");
						
						break;
					} 
						
				}
								
				result.append(result.indexOf("ORDER BY") < 0 ? " ORDER BY ORGANIZATION, GSMNO".concat(showDate?",BILLDATE ":"") : "");
			}
				else {
					// Default group order when no key matches and no filter exists: organization
					// ascending, then GSM number, then bill date when shown.
					result.append(" ORDER BY ORGANIZATION ASC").append(", GSMNO ").append(showDate?",BILLDATE ":"");
			}
		} 
	}

	/**
	 * Writes the final ORDER BY for the page. Every path starts with DENSERANK, so the rows of one
	 * group stay together in the group order chosen by sortDenseRank; the later keys order the
	 * rows inside a group. The named cases call request.getSort(), which is non-null whenever
	 * tempSort matches one of them.
	 */
	private void sortDetails(final BillListReportRequest request, StringBuilder result, String tempSort,boolean showDate) {
		switch (tempSort == null ? "" : tempSort) {

		case "gsmNo":
			result.append(" ORDER BY DENSERANK,GSMNO,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
		    .append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "firstName":
			result.append(" ORDER BY DENSERANK,FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
				.append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "title":
			result.append(" ORDER BY DENSERANK,TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
				.append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "organization":
		// organization and billDate share one ordering. ORGANIZATION is constant within a group,
		// so TYPE is what orders the group's rows, in the requested direction.
		case "billDate":
			result.append(" ORDER BY DENSERANK,ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
				.append(", GSMNO ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		case "lineType":
			result.append(" ORDER BY DENSERANK,LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			    .append(", GSMNO,ORGANIZATION ").append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if(showDate)
				result.append(", BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			break;
		// Orders by TOTALBILLCOUNT and then GSMNO and ORGANIZATION, all constant within a group,
		// with no TYPE or BILLDATE key. Rows inside a group therefore have no defined order under
		// this key.
		case "billCount":
			result.append(" ORDER BY DENSERANK,TOTALBILLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			      .append(", GSMNO,ORGANIZATION ");
			break;
		// TOTALBILLCOST is constant within a group, so the second key, BILLCOST in the same
		// direction, is what orders the group's rows. The other measure keys below follow the same
		// pairing.
		case "cost":
			result.append(" ORDER BY DENSERANK,TOTALBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			      .append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		case "calculatedCost":
			result.append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			     .append(", DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		case "itemCost":
			result.append(" ORDER BY DENSERANK,TOTALITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			     .append(", ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		case "itemDiscountedCost":
			result.append(" ORDER BY DENSERANK,TOTALITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			    .append(", ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			  .append(", GSMNO,ORGANIZATION ");
			break;
		case "domesticCostLimit":
			result.append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
			   		.append(", CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", GSMNO,ORGANIZATION ");
			break;
		default:
			
			if (request.isHasCustomColumnDefinitions()) {
				
				
				if (("optional1").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
					// Orders by the group-level custom column and then by its DETAIL column, which
					// holds the per-row value.
					result.append(" ORDER BY DENSERANK, ")
					   .append("optional1").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional1").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					   .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (("optional2").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional2").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional2").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (("optional3").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional3").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional3").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (("optional4").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional4").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional4").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				}  else if (("optional5").equals(tempSort)
						&& request.getCustomColumnDefinitions().stream()
								.map(CustomColumnDefinition::getColumnPlaceholderName)
								.anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
					result.append(" ORDER BY DENSERANK, ")
					.append("optional5").append(request.getSort().startsWith("-") ? " DESC " : " ASC ").append(", ")
					   .append("optional5").append("DETAIL").append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
					 .append(", GSMNO,ORGANIZATION ");
						break;
				} else if (request.getBillItemTypeFilter() != null) {
					final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
					// sortStart limits the search below to text appended by this call. The query
					// already contains ORDER BY inside its ROW_NUMBER and DENSE_RANK windows, so a
					// search from the start would always find one and skip the default.
					final int sortStart = result.length();
					for (String alias : billItemTypeFilter.getAliases()) {
						if(alias.equals(tempSort))
						{
								// Groups follow the alias's total_ column, and rows inside a group
								// follow the alias column itself.
								result.append(" ORDER BY DENSERANK, ")
								.append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
								.append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
								.append(", GSMNO,ORGANIZATION ");
							
							break;
						} 
							}
					result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate?",BILLDATE ":"") : "");
				} else {
				// Default row order when no key matches: groups in rank order, then GSM,
				// organization and TYPE ascending, with BILLDATE added when dates are shown.
				result.append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ");
				if(showDate)
					 result.append(", BILLDATE ");
				}
			} 

			else if (request.getBillItemTypeFilter() != null) {
				final BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
				final int sortStart = result.length();
				for (String alias : billItemTypeFilter.getAliases()) {
					if(alias.equals(tempSort))
					{
							result.append(" ORDER BY DENSERANK, ")
							.append("total_").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
							.append(", ").append(alias).append(request.getSort().startsWith("-") ? " DESC" : " ASC")
							.append(", GSMNO,ORGANIZATION ");
						
						break;
					} 
						
				}
				result.append(result.indexOf("ORDER BY", sortStart) < 0 ? " ORDER BY DENSERANK, GSMNO, ORGANIZATION, TYPE".concat(showDate?",BILLDATE ":"") : "");
			}
			else {
			result.append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ");
			if(showDate)
				 result.append(", BILLDATE ");
			}
		}
	}

	/**
	 * Reads one column as a display value. 'd' columns become decimals formatted with
	 * decimalPlaces digits; other columns become an Integer. A NULL becomes a formatted zero for
	 * 'd' columns and a string otherwise. rs.getObject throws SQLException for a column absent
	 * from the result, so every name passed in must be selected by the query.
	 */
	private Object getFormattedValue(ResultSet rs,String columnName,String columnDataType, Integer decimalPlaces) throws SQLException {
		Object value = rs.getObject(columnName);
		
		if(value == null) {
			if(columnDataType.equals("d")) {
				return Formatter.formatFloatingPoint("0.0",decimalPlaces);
			}
			// Rows of type DIGER show an empty cell instead of zero; the TYPE column may be absent
			Object type = null;
			try {
				type = rs.getObject("TYPE");
			}
			catch (Exception ignore) {
			}
			
			return (Objects.nonNull(type) && type.toString().equals("DIGER"))?"":"0";
		}
		
		if(columnDataType.equals("d")) {
			// The value is known to be non-null here, so a 0 from getDouble is a real zero, not a
			// NULL.
			return Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(columnName)),decimalPlaces);
		}
		// Non-'d' columns are returned as an Integer rather than as the strings used on the NULL
		// path.
		return rs.getInt(columnName);
	}


	/**
	 * Builds the detail query, binds the two bundle labels used for item type codes 7 and 8, and
	 * maps each row. When the detail is by date, showDate is forced off: TYPE itself holds the
	 * bill date in that query, so no separate BILLDATE column is produced or read.
	 */
	@Override
	public List<BillListPersonReport> getBillDetail(BillListReportRequest request, ResourceBundle bundle, boolean showBillDate) {
		boolean showDate = showBillDate && !"date".equals(request.getDetail());
		boolean isBillDateDetail = Objects.nonNull(request.getDetail()) && request.getDetail().equals("date");
		MapSqlParameterSource mapParams = new MapSqlParameterSource();
		// These names match :discount and :bulkDiscount in innerSelectType3.
		// ResourceBundle.getString throws MissingResourceException for a missing key before any
		// query runs.
		mapParams.addValue("discount", bundle.getString("Discount"));
		mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));

		// Each row is one detail line of a group. Group-level TOTAL values repeat on every row of
		// their group, and grand totals and RCOUNT repeat on every row of the result, so the
		// mapper copies them onto every report entry.
		return jdbcTemplate.query(detailQueryBuilder(request, showDate, bundle).toString(), mapParams, (RowMapper<BillListPersonReport>) (resultSet, rowNum) -> {
			// Read user name and id
			String name = (resultSet.getObject("FIRSTNAME")) == null ? null : resultSet.getString("FIRSTNAME");
			// The user id, stored as organizationId and used inside the name link. A NULL id stays
			// null instead of the 0 that getLong returns for SQL NULL.
			Long value = (resultSet.getObject("USERID")) == null ? null : Long.valueOf(resultSet.getLong("USERID"));
			Object[] optionalValues = new Object[0];
			Object[] optionalDetailValues = new Object[0];
			Object[] grandTotalOptionalValues = new Object[0];
			int numOptionalColumns = 0;
			if(request.isHasCustomColumnDefinitions()) {
				// At most five custom columns are mapped, one for each optional field of the
				// report. Any further definitions still appear in the query but are not read here.
				numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
				optionalValues = new Object[numOptionalColumns];
				optionalDetailValues = new Object[numOptionalColumns];
				grandTotalOptionalValues = new Object[numOptionalColumns];
				for(int j = 0; j < numOptionalColumns; j++) {
					String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
					// Check If It's Calculated Rate
					boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
					String cValue, dValue, grandTotalValue;
					if(isRate) {
						cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
						dValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"), request.getDigitsAfterFloatPoint());
						grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
					} else {
						cValue = (resultSet.getObject(columnPlaceholderName) == null) ?
							null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
						dValue = (resultSet.getObject(columnPlaceholderName + "DETAIL") == null) ?
							null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")), request.getDigitsAfterFloatPoint());
						grandTotalValue = (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null) ?
							null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
					}
					// A value equal to zero is blanked to null so its cell shows empty. This also
					// hides the detail values that the query forces to 0 for item type and item
					// details. getDouble returns 0 for NULL as well, but the formatted value is
					// already null in that case.
					optionalValues[j] = (Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0) ? null : cValue;
					optionalDetailValues[j] = (Objects.nonNull(dValue) && resultSet.getDouble(columnPlaceholderName + "DETAIL") == 0) ? null : dValue;
					grandTotalOptionalValues[j] = (Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0) ? null : grandTotalValue;
				}
			}

			Map<String, Object> dynamicDetailValues = new LinkedHashMap<>();
			Map<String, Object> dynamicValues = new LinkedHashMap<>();
			Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();

			// For every filter alias three values are read: the row's own value under the alias,
			// the group total under total_ plus the alias, and the grand total under grand_total_
			// plus the alias.
			BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
			if(billItemTypeFilter != null){
				for (String alias : billItemTypeFilter.getAliases()) {
					String grandTotalPlaceholder = "grand_total_" + alias;
					String totalPlaceholder = "total_" + alias;

					// Aliases containing itemBillCount are counts and are read as integers. All
					// other aliases are read as formatted decimals.
					Object detailValue = getFormattedValue(
						resultSet,
						alias,
						alias.contains("itemBillCount") ? "" : "d",
						request.getDigitsAfterFloatPoint()
					);

					Object columnValue = getFormattedValue(
						resultSet,
						totalPlaceholder,
						alias.contains("itemBillCount") ? "" : "d",
						request.getDigitsAfterFloatPoint()
					);

					Object grandTotalValue = getFormattedValue(
						resultSet,
						grandTotalPlaceholder,
						alias.contains("itemBillCount") ? "" : "d",
						request.getDigitsAfterFloatPoint()
					);

					dynamicDetailValues.put(alias, detailValue);
					dynamicValues.put(alias, columnValue);
					// Grand totals are keyed by their grand_total_ name, while row and group
					// values are keyed by the bare alias.
					grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
				}
			}

			String gsmNo = (resultSet.getObject("GSMNO")) == null ? null : resultSet.getString("GSMNO");
			// The merged row past @limit has a NULL BILLDATE and shows '-'. With dates hidden the
			// field is an empty string.
			String billDate = showDate ? ((resultSet.getObject("BILLDATE")) == null ? "-" : resultSet.getString("BILLDATE")) : "";
			return BillListPersonReport.builder()
				.organization((resultSet.getObject("ORGANIZATION")) == null ? null : resultSet.getString("ORGANIZATION"))
				.organizationId(value)
				.firstName(
					// Set first name
					((ResultSetProcessor) () -> {
						// Exports get the plain name. The screen gets actionable data whose values
						// come from ReportUtility, with the bill date added when dates are shown.
						if (Objects.nonNull(request.getExportDefinition()))
							return name;
						if (showDate) {
							return MultipleActionableData
								.builder()
								.text(name)
								.values(
									ReportUtility.buildMultipleActionableDataValueWithCustomRange(
										"organization", "user", name, value, billDate
									)
								).build();
						} else
							return ActionableData
								.builder()
								.text(name)
								.values(
									ReportUtility.buildActionableDataValue("organization", "user", name, value)
								).build();
					}).process()
				).lineType((resultSet.getObject("LINETYPE")) == null ? null : resultSet.getString("LINETYPE"))
				.gsmNo(
					// Set GSM No
					((ResultSetProcessor) () -> {
						if (Objects.nonNull(request.getExportDefinition()))
							return gsmNo;
						if (showDate) {
							return MultipleActionableData
								.builder()
								.text(gsmNo)
								.values(
									ReportUtility.buildMultipleActionableDataValueWithCustomRange(
										"gsm-line", "gsmNo", gsmNo, billDate
									)
								).build();
						} else
							return ActionableData
								.builder()
								.text(gsmNo)
								.values(
									ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo)
								).build();
					}).process()
				).title((resultSet.getObject("TITLE")) == null ? null : resultSet.getString("TITLE"))
				.billCountDetail((resultSet.getObject("BILLCOUNT")) == null ? "-1" : String.valueOf(resultSet.getInt("BILLCOUNT")))
				.itemCostDetail((resultSet.getObject("ITEMBILLCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
				.itemDiscountedCostDetail((resultSet.getObject("ITEMDISCOUNTEDCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.costDetail((request.getHasTypeFilter() && !isBillDateDetail) ? null : ((resultSet.getObject("BILLCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())))
				.calculatedDiffDetail((request.getHasTypeFilter() && !isBillDateDetail) ? null : ((resultSet.getObject("CALCULATEDDIFF")) == null ? "-" :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
				.calculatedCostDetail((request.getHasTypeFilter() && !isBillDateDetail) ? null : ((resultSet.getObject("DISCOUNTEDCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
				.optional1Detail((numOptionalColumns >= 1) ? optionalDetailValues[0] : null)
				.optional2Detail((numOptionalColumns >= 2) ? optionalDetailValues[1] : null)
				.optional3Detail((numOptionalColumns >= 3) ? optionalDetailValues[2] : null)
				.optional4Detail((numOptionalColumns >= 4) ? optionalDetailValues[3] : null)
				.optional5Detail((numOptionalColumns >= 5) ? optionalDetailValues[4] : null)
				.dynamicValuesDetail(dynamicDetailValues)
				.type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
				.type((resultSet.getObject("TYPE")) == null ? "-" : resultSet.getString("TYPE"))
				.billDate(billDate)
				.itemCost((resultSet.getObject("TOTALITEMBILLCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
				.itemDiscountedCost((resultSet.getObject("TOTALITEMDISCOUNTEDCOST")) == null ? null :
					Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.billCount((resultSet.getObject("TOTALBILLCOUNT")) == null ? "-1" : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
				.cost((resultSet.getObject("TOTALBILLCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
				.domesticCostLimit((resultSet.getObject("TOTALCALCULATEDDIFF")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
				.calculatedCost((resultSet.getObject("TOTALDISCOUNTEDCOST")) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.optional1((numOptionalColumns >= 1) ? optionalValues[0] : null)
				.optional2((numOptionalColumns >= 2) ? optionalValues[1] : null)
				.optional3((numOptionalColumns >= 3) ? optionalValues[2] : null)
				.optional4((numOptionalColumns >= 4) ? optionalValues[3] : null)
				.optional5((numOptionalColumns >= 5) ? optionalValues[4] : null)
				.dynamicValues(dynamicValues)
				.distinctCount(resultSet.getInt("DISTINCTCOUNT"))
				.denseRank(resultSet.getInt("DENSERANK"))
				.rCount(resultSet.getLong("RCOUNT")) // Number of Records
				.grandTotalOptional1((numOptionalColumns >= 1) ? grandTotalOptionalValues[0] : null)
				.grandTotalOptional2((numOptionalColumns >= 2) ? grandTotalOptionalValues[1] : null)
				.grandTotalOptional3((numOptionalColumns >= 3) ? grandTotalOptionalValues[2] : null)
				.grandTotalOptional4((numOptionalColumns >= 4) ? grandTotalOptionalValues[3] : null)
				.grandTotalOptional5((numOptionalColumns >= 5) ? grandTotalOptionalValues[4] : null)
				.grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
				.grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
				.grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
				.grandTotalDynamicValues(grandTotalDynamicValues)
				.build();
		});
	}

	/**
	 * Builds the summary query as one statement. A DATA CTE computes the line-level rows, their
	 * per-GSM window sums and RCOUNT. A final select adds grand totals over all of DATA, is
	 * ordered by sort and is cut to one page with OFFSET/FETCH. Bundle labels are written into the
	 * SQL text as string literals.
	 */
	private StringBuilder queryBuilder(BillListReportRequest request, ResourceBundle bundle, boolean showDate) {
		// BillReportsFilter supplies the WHERE clause of the innermost select from the request.
		BillReportsFilter filter = new BillReportsFilter();
		StringBuilder result = new StringBuilder();
		String tempSort = request.getSort();
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customColumnNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();
		// Custom columns contribute three lists: formula plus placeholder for the final select,
		// bare names, and grand-total formulas named GRANDTOTAL plus the placeholder. getBillList
		// reads the values back under those names.
		if(request.isHasCustomColumnDefinitions()) {
			for(CustomColumnDefinition customColumnDefinition: request.getCustomColumnDefinitions()) {
				customColumnFormulasAndNames
					.append(", ")
					.append(customColumnDefinition.getColumnFormula())
					.append(" ")
					.append(customColumnDefinition.getColumnPlaceholderName());
				customColumnNames
					.append(", ")
					.append(customColumnDefinition.getColumnPlaceholderName());
				customGrandTotalColumnNames
					.append(", ")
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
		// The filter's lists are read by index up to the size of getInnerSelect. Aliases and
		// aggregations must therefore have at least as many entries, or get throws
		// IndexOutOfBoundsException.
		if(billItemTypeFilter != null) {
			for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
				billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
				billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
				// Each partition fragment ends with ', ' because it sits directly before
				// queryUpToLineType1, whose first column then follows.
				billItemTypeFilterSumPartitionByOrgDate
					.append(billItemTypeFilter.getAggregations().get(idx))
					.append(" OVER (PARTITION BY GSMNO, BILLDATE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
				billItemTypeFilterSumPartitionByOrg
					.append(billItemTypeFilter.getAggregations().get(idx))
					.append(" OVER (PARTITION BY GSMNO, ORGANIZATION) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
				billItemTypeFilterGrandTotal
					.append(", ")
					.append(billItemTypeFilter.getAggregations().get(idx))
					.append(" OVER () ")
					.append("grand_total_")
					.append(billItemTypeFilter.getAliases().get(idx));
			}
		}

		// The append order mirrors the nesting. Each fragment opens a layer that a later fragment
		// closes, from DATA's RCOUNT layer down to the line-level select.
		result.append(outerCountSelect);
		// replace works on a String copy, so the shared outerSelect keeps its BILLDATE column for
		// later requests that show dates.
		result.append(showDate ? (CharSequence) outerSelect : (CharSequence) outerSelect.toString().replace("BILLDATE,", ""))
			.append(billItemTypeFilterColumns)
			.append(selectDistinct);

		// A fullDate of 1 keeps exact bill dates. Any other value, null included, groups by month
		// start.
		if (showDate) {
			if (Objects.nonNull(request.getFullDate()) &&
				request.getFullDate().equals(1)) result.append(fullDate);
			else result.append(monthDate);
			result.append(billItemTypeFilterSumPartitionByOrgDate)
				.append(queryUpToLineType1ShowBillDate);
		} else {
			result.append(billItemTypeFilterSumPartitionByOrg)
				.append(queryUpToLineType1HideBillDate);
		}

		// The labels are inserted between the lineType fragments, which supply the surrounding
		// quotes and WHEN branches.
		result
			.append(bundle.getString("Voice"))
			.append(lineType2)
			.append(bundle.getString("Data_Line"))
			.append(lineType3)
			.append(bundle.getString("M2M"))
			.append(lineType4)
			.append(bundle.getString("Pos_Line"))
			.append(lineType5)
			.append(bundle.getString("FCT_Line"))
			.append(closeLineTypes)
			.append(remainingQuery)
			.append(billItemTypeFilterInnerColumns)
			.append(queryFromTable)
			.append(filter.getWhereClause(request))
			.append(groupBy)
			.append(closeSelect)
			.append(closeCountQuery);

		// The unit min/max clause from BillReportsUtility is placed right after alias C, inside
		// DATA, so it filters rows before RCOUNT and the grand totals are computed. grandTotal
		// then closes DATA and opens the grand-total layer.
		result
			.append(
				BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)
					.append(grandTotal)
					.append(billItemTypeFilterGrandTotal)
					.append(customGrandTotalColumnNames)
					.append(selectDistinct)
			);

		// The date expression is applied again to DATA's BILLDATE. In month mode that value is
		// already a month start, so DATEADD leaves it unchanged.
		if (showDate) {
			if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
				result.append(fullDate);
			} else result.append(monthDate);
			// The filter alias columns appear both in the select and at the end of the GROUP BY,
			// which keeps the two lists in step.
			result
				.append(selectedColumns)
				.append(billItemTypeFilterColumns)
				.append(customColumnFormulasAndNames)
				.append(grandTotalCont)
				.append(billItemTypeFilterColumns)
				.append(closeGrandTotal);
		} else {
			result
				.append(selectedColumns)
				.append(billItemTypeFilterColumns)
				.append(customColumnFormulasAndNames)
				.append(grandTotalContWithoutBillDate)
				.append(billItemTypeFilterColumns)
				.append(closeGrandTotal);
		}

		// tempSort drops the leading '-' so the switch in sort sees the plain key; '-cost', for
		// example, becomes 'cost' sorted DESC.
		if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
			tempSort = request.getSort().substring(1);
		}

		// Sort
		sort(request, result, tempSort, showDate);

		// Pagination
		long RECORD_SET_SIZE = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop()).longValue();
		boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
			&& request.getPerPage() * request.getPage() > request.getTop();
		// SQL Server accepts OFFSET/FETCH only after an ORDER BY, which sort appends just before.
		// The offset and fetch sizes come from ReportHelper.
		result.append(" OFFSET ").append(ReportHelper.resolveOffset(request))
			.append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
			.append(" ROWS ONLY");
		getLogger().debug("QUERY:: " + result);
		return result;
	}

    /**
     * Runs the summary query and maps each row. Each row here is already a whole group, so there
     * are no TYPE or TOTAL columns; the row's own BILLCOST, DISCOUNTEDCOST and CALCULATEDDIFF fill
     * the cost fields.
     */
    @Override
    public List<BillListPersonReport> getBillList(ResourceBundle bundle,
                                                  BillListReportRequest request, boolean showBillDate) {

        // An empty parameter source is passed because none of queryBuilder's own fragments contain
        // a named parameter.
        return jdbcTemplate.query(queryBuilder(request, bundle, showBillDate).toString(),
                new MapSqlParameterSource(),
                (resultSet, rowNum) -> {
                    String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
                    // Null-checked because getLong returns 0 for SQL NULL, which would turn an
                    // unassigned user into id 0.
                    Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
                    Object[] optionalValues = new Object[0];
                    Object[] grandTotalOptionalValues = new Object[0];

                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // Only the first five custom definitions map to optional1 to optional5.
                        numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue;
                            String grandTotalValue;

                            if (isRate) {
                                cValue = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                grandTotalValue = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                            } else {
                                cValue = resultSet.getObject(columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                grandTotalValue = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                            }

                            // Zero results are blanked to null so their cells show empty, both for
                            // the row and for the grand total.
                            optionalValues[j] = Objects.nonNull(cValue) && resultSet.getDouble(columnPlaceholderName) == 0 ? null : cValue;
                            grandTotalOptionalValues[j] = Objects.nonNull(grandTotalValue) && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName) == 0 ? null : grandTotalValue;
                        }
                    }
                    Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    Map<String, Object> grandTotalDynamicValues = new LinkedHashMap<>();
                    BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                    if (billItemTypeFilter != null) {
                        for (String alias : billItemTypeFilter.getAliases()) {
                            String grandTotalPlaceholder = "grand_total_" + alias;
                            // Only the alias and its grand_total_ value exist in the summary
                            // query; there is no per-group total_ column because each row is
                            // already a group.
                            Object columnValue = getFormattedValue(resultSet, alias, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            Object grandTotalValue = getFormattedValue(resultSet, grandTotalPlaceholder, alias.contains("itemBillCount") ? "" : "d", request.getDigitsAfterFloatPoint());
                            dynamicValues.put(alias, columnValue);
                            grandTotalDynamicValues.put(grandTotalPlaceholder, grandTotalValue);
                        }
                    }

                    String gsmNo = resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO");
                    // showBillDate is used directly, since the summary query has no date-detail
                    // mode that moves the date into another column.
                    String billDate = showBillDate ? (resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE")) : "";

                    return BillListPersonReport
                            .builder()
                            .firstName(((ResultSetProcessor) () -> {
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return name;
                                }
                                if (showBillDate) {
                                    return MultipleActionableData
                                            .builder()
                                            .text(name)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("organization", "user", name, value, billDate))
                                            .build();
                                } else {
                                    return ActionableData
                                            .builder()
                                            .text(name)
                                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                                            .build();
                                }
                            }).process())
                            .organizationId(value)
                            .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                            .gsmNo(((ResultSetProcessor) () -> {
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return gsmNo;
                                }
                                if (showBillDate) {
                                    return MultipleActionableData
                                            .builder()
                                            .text(gsmNo)
                                            .values(ReportUtility.buildMultipleActionableDataValueWithCustomRange("gsm-line", "gsmNo", gsmNo, billDate))
                                            .build();
                                } else {
                                    return ActionableData
                                            .builder()
                                            .text(gsmNo)
                                            .values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo))
                                            .build();
                                }
                            }).process())
                            .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                            .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                            .billDate(billDate)
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .dynamicValues(dynamicValues)
                            .itemCost(resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .itemDiscountedCost(resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .cost(resultSet.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()))
                            .domesticCostLimit(resultSet.getObject("CALCULATEDDIFF") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .billCount(resultSet.getString("BILLCOUNT"))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemBillCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDynamicValues(grandTotalDynamicValues)
                            .build();
                });
    }

    private StringBuilder detailQueryBuilder(BillListReportRequest request, boolean showBillDate, ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();

        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // isItem means no type filter is active, which selects item-sum costs. A type filter
        // switches to line-level costs and the WithItem fragments.
        boolean isItem = !request.getHasTypeFilter();

        // custom columns requirement
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // For item type and item details the custom detail formula is replaced by the constant 0,
        // giving text such as ', 0 AS  optional1DETAIL'. The summed 0 is then blanked to null by
        // the mapper.
        boolean hideCustomColumnDetails = List.of("Billitemtype_L1", "Billitemtype_L2", "Billitemtype_L3", "Billitem").contains(request.getDetail());

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(hideCustomColumnDetails ? "0 AS " : customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                // The :detail placeholder in a total formula is replaced by the group keys, e.g.
                // 'GSMNO,ORGANIZATION, BILLDATE' when dates are shown, so the total is taken per
                // group.
                customTotalColumnNames.append(", ").append(customColumnDefinition.getTotalColumnFormula().replace(":detail", "GSMNO,ORGANIZATION".concat(showBillDate ? ", BILLDATE" : ""))).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // custom column with billitemtype filter requirement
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
            // Lists are read by index up to the size of getInnerSelect. Aliases, aggregations,
            // total aliases and both join lists must be at least that long.
            for (int idx = 0; idx < billItemTypeFilter.getInnerSelect().size(); idx++) {
                billItemTypeFilterColumns.append(", ").append(billItemTypeFilter.getAliases().get(idx));
                billItemFilterTotalColumns.append(", ").append(billItemTypeFilter.getTotalAliases().get(idx));
                // The per-TYPE sum for the DISTINCT layer partitions by GSMNO, then BILLDATE or
                // ORGANIZATION, then TYPE, mirroring selectSumDetails. The trailing ', ' lets the
                // fixed columns follow directly.
                billItemTypeFilterSumPartition.append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO").append(showBillDate ? ", BILLDATE" : ", ORGANIZATION").append(", TYPE) ").append(billItemTypeFilter.getAliases().get(idx)).append(", ");
                billItemTypeFilterInnerColumns.append(", ").append(billItemTypeFilter.getInnerSelect().get(idx));
                // The filter's join text is chosen by whether bill dates are shown. It is placed
                // after the fixed joins of the innermost select.
                billItemFilterJoinColumns.append(showBillDate ? billItemTypeFilter.getJoinWithBillDate().get(idx) : billItemTypeFilter.getJoinWoBillDate().get(idx));
                // Aggregations mentioning itemBillCount are counts. Their detail value is blanked
                // on the merged row, they get no total_ window, and their grand total is averaged
                // per group like GRANDTOTALBILLCOUNT so that each group's count enters once.
                if (!billItemTypeFilter.getAggregations().get(idx).contains("itemBillCount")) {
                    billItemTypeFilterDetail.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER (PARTITION BY GSMNO, ORGANIZATION").append(showBillDate ? ", BILLDATE" : "").append(") ").append("total_").append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", ").append(billItemTypeFilter.getAggregations().get(idx)).append(" OVER () ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                } else {
                    billItemTypeFilterDetail.append(", ").append(" CASE WHEN RROWNO = @limit THEN NULL ELSE ").append(billItemTypeFilter.getAggregations().get(idx)).append(" END ").append(billItemTypeFilter.getAliases().get(idx));
                    billItemTypeFilterGrandTotal.append(", CAST(ROUND(SUM(CAST(").append(billItemTypeFilter.getTotalAliases().get(idx)).append(" AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) ").append("grand_total_").append(billItemTypeFilter.getAliases().get(idx));
                }
            }
            // The itemBillCount total aliases are carried as plain columns through every layer:
            // selected in the innermost select, listed in the DISTINCT and middle layers, and
            // appended to the inner GROUP BY just before closeSelects.
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemFilterBillItemCountTotalColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterColumns.append(", ").append(s));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterSumPartition.append(s).append(", "));
            billItemTypeFilter.getTotalAliases().stream().filter(tAlias -> tAlias.contains("itemBillCount")).forEach(s -> billItemTypeFilterInnerColumns.append(", ").append(s));
        }

        boolean isLineTypeDetail = Objects.nonNull(request.getDetail()) && request.getDetail().equals("linetype");
        boolean isBillDateDetail = Objects.nonNull(request.getDetail()) && request.getDetail().equals("date");

        // With no row count in the request, five rows per group are shown, the fifth holding all
        // the rest. The outer layers are opened first, and the DENSE_RANK window is left open for
        // sortDenseRank to fill.
        queryBuilder.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ").append(outerOuterSelectDetail).append(customGrandTotalColumnNames).append(billItemTypeFilterGrandTotal).append(fromSelectAll).append(" FROM ( SELECT ").append(openDenseRank);
        // Groups are ranked in the order of the requested key, so page boundaries follow the
        // displayed group order.
        sortDenseRank(request, queryBuilder, tempSort, showBillDate);
        queryBuilder.append(closeDenseRank);
        if (showBillDate) {
            queryBuilder.append(selectBillDateLimit);
        }
        queryBuilder.append(outerSelectDetail).append(customDetailColumnNames).append(customColumnNames).append(billItemTypeFilterDetail).append(billItemFilterTotalColumns);
        if (!isItem) {
            // Under a type filter the line-level costs pass through unsummed. The exception is a
            // date detail, whose rows are dates and take normal sums.
            queryBuilder.append(showBillDate ? (isBillDateDetail ? selectSumWithBillDate : selectSumWithBillDateWithItem) : (isBillDateDetail ? selectSum : selectSumWithItem));
        } else {
            queryBuilder.append(showBillDate ? selectSumWithBillDate : selectSum);
        }
        // customColumnFormulasAndDetailNames lands in the SELECT * opened by selectLimitRowNumber,
        // below the row numbering, so the DETAIL values exist on every detail row before rows are
        // merged.
        queryBuilder.append(customTotalColumnNames).append(billItemTypeFilterTotal).append(showBillDate ? selectLimitRowNumberWithDate : selectLimitRowNumber).append(customColumnFormulasAndDetailNames);
        // MIN_DELTA and MAX_DELTA filters need an extra layer, because their MIN or MAX runs over
        // the DELTA and LEAD columns computed below it. getDetailValueFilters must not be null
        // here, since stream() is called on it unconditionally.
        List<DetailValueFilters> rangeDeltaValueFilters = request.getDetailValueFilters().stream().filter(dvf -> DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) || DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())).collect(Collectors.toCollection(ArrayList::new));
        if (!rangeDeltaValueFilters.isEmpty()) {
            for (DetailValueFilters detailValueFilters : rangeDeltaValueFilters) {
                // Each filter adds its MIN or MAX window pair only once. A column name not listed
                // here adds nothing.
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCount.toString(), setMinLeadDeltaBillCount.toString(),
                            setMaxDeltaBillCount.toString(), setMaxLeadDeltaBillCount.toString());
                    case "cost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaBillCost.toString(), setMinLeadDeltaBillCost.toString(),
                            setMaxDeltaBillCost.toString(), setMaxLeadDeltaBillCost.toString());
                    case "calculatedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaDiscountedCost.toString(), setMinLeadDeltaDiscountedCost.toString(),
                            setMaxDeltaDiscountedCost.toString(), setMaxLeadDeltaDiscountedCost.toString());
                    case "itemCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemBillCost.toString(), setMinLeadDeltaItemBillCost.toString(),
                            setMaxDeltaItemBillCost.toString(), setMaxLeadDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaItemDiscountedCost.toString(), setMinLeadDeltaItemDiscountedCost.toString(),
                            setMaxDeltaItemDiscountedCost.toString(), setMaxLeadDeltaItemDiscountedCost.toString());
                    case "calculatedDiff" -> appendRangeDetailColumns(queryBuilder, detailValueFilters.getFunction(),
                            setMinDeltaCalculatedDiff.toString(), setMinLeadDeltaCalculatedDiff.toString(),
                            setMaxDeltaCalculatedDiff.toString(), setMaxLeadDeltaCalculatedDiff.toString());
                }
            }
            // Opens the extra layer below the range windows. closeSelects closes it as D, and the
            // range GROUP BY later closes the layer above it as E.
            queryBuilder.append(fromSelectAll);
        }
        // LEAD columns for DELTA, MIN_DELTA and MAX_DELTA filters go into the layer just above the
        // one computing the deltas. Duplicate filters, as judged by DetailValueFilters.equals, are
        // dropped first, and indexOf keeps one LEAD per measure, e.g. when a DELTA and a MIN_DELTA
        // filter both target cost.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1 ? setLeadDeltaBillCount : "");
                        case "cost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1 ? setLeadDeltaBillCost : "");
                        case "calculatedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1 ? setLeadDeltaDiscountedCost : "");
                        case "calculatedDiff" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1 ? setLeadDeltaCalculatedDiff : "");
                        case "itemCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemBillCost.toString()) == -1 ? setLeadDeltaItemBillCost : "");
                        case "itemDiscountedCost" -> queryBuilder.append(queryBuilder.indexOf(setLeadDeltaItemDiscountedCost.toString()) == -1 ? setLeadDeltaItemDiscountedCost : "");
                        default -> {
                        }
                    }
                }
            }
        }

        // Middle layer that computes the detail windows. BILLDATE is taken as is, because the
        // DISTINCT layer below already turned it into a month start or a full date.
        queryBuilder.append(fromSelect);
        if (showBillDate) {
            queryBuilder.append(fullDate);
        }
        queryBuilder.append(selectAndRowNumber).append(billItemTypeFilterColumns);
        // setDetailColumns adds the MIN, MAX, AVG or delta window each filter needs to this layer,
        // each only once.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(), setMaxBillCount.toString(), setAvgBillCount.toString(), setDeltaBillCount.toString());
                    case "cost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(), setMaxBillCost.toString(), setAvgBillCost.toString(), setDeltaBillCost.toString());
                    case "calculatedCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(), setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(), setDeltaDiscountedCost.toString());
                    case "calculatedDiff" -> setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(), setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(), setDeltaCalculatedDiff.toString());
                    case "itemCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinItemBillCost.toString(), setMaxItemBillCost.toString(), setAvgItemBillCost.toString(), setDeltaItemBillCost.toString());
                    case "itemDiscountedCost" -> setDetailColumns(queryBuilder, detailValueFilters, setMinItemDiscountedCost.toString(), setMaxItemDiscountedCost.toString(), setAvgItemDiscountedCost.toString(), setDeltaItemDiscountedCost.toString());
                }
            }
        }
        // DISTINCT layer. Rows of the same GSM, group and TYPE carry identical window sums and
        // collapse into one.
        queryBuilder.append(fromSelect).append(distinct);
        if (showBillDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(billItemTypeFilterSumPartition).append(isItem || isBillDateDetail ? selectSumDetailsShowDate : selectSumDetailsShowDateWithItem);
        } else {
            queryBuilder.append(billItemTypeFilterSumPartition).append(isItem || isBillDateDetail ? selectSumDetailsHideDate : selectSumDetailsHideDateWithItem);
        }


        // The detail level chooses the TYPE expression, the type columns of the innermost select
        // and the matching GROUP BY entries. getDetail must not be null here, because a switch on
        // a null String throws NullPointerException. Any value not listed, such as date, uses the
        // bill date as TYPE.
        switch (request.getDetail()) {
            case "Billitemtype_L1" -> {
                queryBuilder.append(type1RowDetail).append(asTypeAndInnerSelectStart).append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon).append(billItemTypeFilterInnerColumns).append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).append(bundle.getString("Data_Line")).append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4).append(bundle.getString("Pos_Line")).append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType).append(innerSelectType1).append(remainingInnerSelect).append(billItemFilterJoinColumns);
                // innerSelectCommon reads linesValue only when a type filter is set and dates are
                // hidden, so only then is the join added. It covers the request's start and end
                // dates.
                if (!isItem && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ").append(remainingInnerSelectGroupBy);
                }
                // The filter's WHERE clause follows the joins. The GROUP BY lists every
                // non-aggregated column selected above, including the Lines cost columns when a
                // type filter is on and the TYPE1 code.
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy).append((!isItem) ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "").append(innerGroupByType1);
            }
            case "Billitemtype_L2" -> {
                // Label choice for two levels. Both type lists present gives the full label,
                // exactly one TYPE1 value gives TYPE2 alone, exactly one TYPE2 value gives TYPE1
                // alone, and anything else gives the full label.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1())) {
                    queryBuilder.append(type2RowDetail);
                } else {
                    if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                        queryBuilder.append(type2RowDetailWithFilter1);
                    } else {
                        if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                            queryBuilder.append(type2RowDetailWithFilter2);
                        } else {
                            queryBuilder.append(type2RowDetail);
                        }
                    }
                }
                queryBuilder.append(asTypeAndInnerSelectStart).append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon).append(billItemTypeFilterInnerColumns).append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).append(bundle.getString("Data_Line")).append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4).append(bundle.getString("Pos_Line")).append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType).append(innerSelectType1).append(innerSelectType2).append(remainingInnerSelect).append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ").append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy).append((!isItem) ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "").append(innerGroupByType1).append(innerGroupByType2);
            }
            case "Billitemtype_L3" -> {
                // For three levels, each level with a single requested value is left out of the
                // label; single TYPE1 and TYPE3 values, for example, leave TYPE2 alone. When all
                // three lists are present, the full label is used regardless of their sizes.
                if (Objects.nonNull(request.getType2()) && Objects.nonNull(request.getType1()) && Objects.nonNull(request.getType3())) {
                    queryBuilder.append(type3RowDetail);
                } else {
                    if (Objects.nonNull(request.getType1()) && request.getType1().size() == 1) {
                        if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                            queryBuilder.append(type3RowDetailWithFilter13);
                        } else {
                            if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                                queryBuilder.append(type3RowDetailWithFilter12);
                            } else {
                                queryBuilder.append(type3RowDetailWithFilter1);
                            }
                        }
                    } else {
                        if (Objects.nonNull(request.getType2()) && request.getType2().size() == 1) {
                            if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                                queryBuilder.append(type3RowDetailWithFilter23);
                            } else {
                                queryBuilder.append(type3RowDetailWithFilter2);
                            }
                        } else {
                            if (Objects.nonNull(request.getType3()) && request.getType3().size() == 1) {
                                queryBuilder.append(type3RowDetailWithFilter3);
                            } else {
                                queryBuilder.append(type3RowDetail);
                            }
                        }
                    }
                }
                queryBuilder.append(asTypeAndInnerSelectStart).append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon).append(billItemTypeFilterInnerColumns).append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).append(bundle.getString("Data_Line")).append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4).append(bundle.getString("Pos_Line")).append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType).append(innerSelectType1).append(innerSelectType2).append(innerSelectType3).append(remainingInnerSelect).append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ").append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy).append((!isItem) ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "").append(innerGroupByType1).append(innerGroupByType2).append(innerGroupByType3);
            }
            case "Billitem" -> {
                queryBuilder.append(level3RowDetail).append(asTypeAndInnerSelectStart).append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon).append(billItemTypeFilterInnerColumns).append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).append(bundle.getString("Data_Line")).append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4).append(bundle.getString("Pos_Line")).append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType).append(innerSelectType1).append(innerSelectLevel3).append(remainingInnerSelect).append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ").append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy).append((!isItem) ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "").append(innerGroupByType1).append(innerGroupByLevel3);
            }
            case "linetype" -> {
                // The line-type detail has no TYPE1 column, so TYPE1NULLCHECK is selected as NULL
                // and no type code is grouped.
                queryBuilder.append(lineTypeRowDetail).append(asTypeAndInnerSelectStart).append(isItem ? innerSelectCommonItem : showBillDate ? innerSelectCommonDate : innerSelectCommon).append(billItemTypeFilterInnerColumns).append(", NULL AS TYPE1NULLCHECK ").append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).append(bundle.getString("Data_Line")).append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4).append(bundle.getString("Pos_Line")).append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType).append(remainingInnerSelect).append(billItemFilterJoinColumns);
                if (!isItem && !showBillDate) {
                    queryBuilder.append(remainingInnerSelectLines).append(" WHERE ( BILLDATE BETWEEN ' ").append(request.getDateStart()).append(" ' AND ' ").append(request.getDateEnd()).append(" ') ").append(remainingInnerSelectGroupBy);
                }
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy).append((!isItem) ? (showBillDate ? innerGroupByLinesDate : innerGroupByLines) : "");
            }
            default -> {
                // Date detail: TYPE is the bill date as text, the month start unless fullDate
                // equals 1. The costs come from the Lines row itself whatever the showBillDate
                // flag, because innerSelectCommonDate is used for every type-filter case here.
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }

                queryBuilder.append(asTypeAndInnerSelectStart).append(isItem ? innerSelectCommonItem : innerSelectCommonDate).append(billItemTypeFilterInnerColumns).append(", NULL AS TYPE1NULLCHECK ").append(innerSelectLineType1).append(bundle.getString("Voice")).append(innerSelectLineType2).append(bundle.getString("Data_Line")).append(innerSelectLineType3).append(bundle.getString("M2M")).append(innerSelectLineType4).append(bundle.getString("Pos_Line")).append(innerSelectLineType5).append(bundle.getString("FCT_Line")).append(closeInnerSelectLineType).append(remainingInnerSelect).append(billItemFilterJoinColumns);
                // No linesValue join is added in this branch, so under a type filter the query
                // groups by L.COST and L.DISCOUNTEDCOST.
                queryBuilder.append(filter.getWhereClause(request)).append(innerGroupBy).append((!isItem) ? innerGroupByLinesDate : "");
            }
        }
        // The itemBillCount total aliases extend the inner GROUP BY before the five innermost
        // layers are closed.
        queryBuilder.append(billItemFilterBillItemCountTotalColumns).append(closeSelects);
        // rangeDeltaGroupByBuilder starts as a copy of the shared field, so the columns the
        // filters add never change the field itself.
        if (request.isHasDetailValueFilters()) {
            StringBuilder rangeDeltaGroupByBuilder = new StringBuilder(rangeDeltaGroupBy.toString());
            List<DetailValueFilters> nonRangeDeltaValueFilters = request.getDetailValueFilters().stream().filter(dvf -> !DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction()) && !DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf.getFunction())).collect(Collectors.toCollection(ArrayList::new));
            // Filters other than MIN_DELTA and MAX_DELTA form one WHERE on layer D, joined by AND.
            // Each handler also records its tested column in the GROUP BY copy.
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append(" WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" -> handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }
            }

            if (!rangeDeltaValueFilters.isEmpty()) {
                // The GROUP BY text is written now, but the range filters below still add columns
                // to the builder. Its current text is therefore kept in
                // tmpRangeDeltaGroupByBuilder and later replaced in the finished query by the
                // extended version.
                queryBuilder.append(rangeDeltaGroupByBuilder).append(closeDetailFilters).append(" WHERE ");
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount" -> handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "cost" -> handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedCost" -> handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "calculatedDiff" -> handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemCost" -> handleItemCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                        case "itemDiscountedCost" ->
                                handleItemDiscountedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                    }
                }

                // Swaps the earlier GROUP BY text for the one the range filters extended. A
                // MIN_DELTA filter on cost, for example, adds the DELTABILLCOST and
                // LEADDELTABILLCOST names.
                queryBuilder = new StringBuilder(queryBuilder.toString().replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder.toString()));
            }
        }
        // Closes the row-number and totals layers. The GROUP BY that follows merges the rows past
        // @limit.
        queryBuilder.append(closeAllDetailFilters);
        if (showBillDate) {
            queryBuilder.append(outerGroupByShowDate);
        } else {
            queryBuilder.append(outerGroupByHideDate);
        }
        // Custom column names and filter total aliases are added to the GROUP BY because the
        // grouped select lists them. The unit min/max clause then filters the grouped rows before
        // ranks and grand totals are read.
        queryBuilder.append(customColumnNames).append(billItemFilterTotalColumns).append(closeGroupBy).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true)).append(closeAll);
        // Pages cut whole groups. With a count of 20, page 2 keeps ranks 21 to 40. When a top is
        // set and perPage times page exceeds it, the upper bound becomes the top: perPage 20, page
        // 3 and top 50 keep ranks 41 to 50.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        boolean existTop = Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage() > request.getTop());
        queryBuilder.append(" WHERE DENSERANK BETWEEN ")
                .append(((request.getPage() - 1) * count) + 1)
                .append(" AND ").append(existTop ? request.getTop() : (count * request.getPage()));
        // The final ORDER BY comes after the rank filter, so it orders only the rows of this page.
        sortDetails(request, queryBuilder, tempSort, showBillDate);
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }

    /**
     * Like setDetailColumns, except that a delta-type filter adds the delta and lead-delta windows
     * together and checks for the pair as one text.
     */
    private void appendLimitedDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
            String min, String max, String avg, String delta, String leadDelta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                    detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                    detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            String deltaAndLeadDelta = delta + leadDelta;
            queryBuilder.append(queryBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
        }
    }

    /**
     * Adds the MIN or MAX window over the delta and lead-delta columns for a MIN_DELTA or
     * MAX_DELTA filter. Each text is checked with indexOf first, so repeated filters on one
     * measure add it once. Any other function adds nothing.
     */
    private void appendRangeDetailColumns(StringBuilder queryBuilder,
            String function, String minDelta, String minLeadDelta, String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }

    /**
     * Adds the window column one filter needs to the middle layer. All three delta-type functions
     * need only the row's delta here; their LEAD and MIN/MAX columns are added in higher layers.
     */
    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
            String min, String max, String avg, String delta) {
        if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(min) == -1 ? min : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(max) == -1 ? max : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.AVERAGE.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(avg) == -1 ? avg : "");
        } else if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue()) ||
                detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder.append(queryBuilder.indexOf(delta) == -1 ? delta : "");
        }
    }

    // Bill Count
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        // Each handler passes its measure's column names to buildBetweenClause; the six handlers
        // differ only in those names.
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCount.toString(), columnMaxBillCount.toString(),
                columnAvgBillCount.toString(), columnDeltaBillCount.toString(),
                columnLeadDeltaBillCount.toString(), rangeDeltaGroupByBuilder);
    }

    // Cost
    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCost.toString(), columnMaxBillCost.toString(),
                columnAvgBillCost.toString(), columnDeltaBillCost.toString(), columnLeadDeltaBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    // Calculated Cost
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDiscountedCost.toString(),
                columnMaxDiscountedCost.toString(), columnAvgDiscountedCost.toString(),
                columnDeltaDiscountedCost.toString(), columnLeadDeltaDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    // Calculated Diff
    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinCalculatedDiff.toString(),
                columnMaxCalculatedDiff.toString(), columnAvgCalculatedDiff.toString(), columnDeltaCalculatedDiff.toString(),
                columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }

    // Item Cost
    private void handleItemCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                            StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemBillCost.toString(), columnMaxItemBillCost.toString(),
                columnAvgItemBillCost.toString(), columnDeltaItemBillCost.toString(), columnLeadDeltaItemBillCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    // Item Discounted Cost
    private void handleItemDiscountedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                      StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinItemDiscountedCost.toString(),
                columnMaxItemDiscountedCost.toString(), columnAvgItemDiscountedCost.toString(),
                columnDeltaItemDiscountedCost.toString(), columnLeadDeltaItemDiscountedCost.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Writes one filter condition into the current WHERE and adds the tested column to the GROUP
     * BY copy, so the grouped layer still carries the column the condition reads.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                    String columnMin, String columnMax, String columnAvg, String columnDelta,
                                    String columnLeadDelta, StringBuilder rangeDeltaGroupByBuilder) {
        // The function string is matched against the DetailFilterFunctions values. An unmatched
        // one becomes UNKNOWN and adds neither a condition nor a GROUP BY column.
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst().orElse(DetailFilterFunctions.UNKNOWN);

        // Both delta forms need the delta and lead-delta columns grouped. The indexOf checks below
        // add them once, even when several filters target the same measure.
        String deltaAndLeadDelta = ", " + columnDelta + ", " + columnLeadDelta;

        switch (function) {
            case MIN -> {
                appendBetweenClause(queryBuilder, columnMin, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMin);
            }
            case MAX -> {
                appendBetweenClause(queryBuilder, columnMax, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnMax);
            }
            case AVERAGE -> {
                appendBetweenClause(queryBuilder, columnAvg, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(", ").append(columnAvg);
            }
            case DELTA -> {
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta, detailValueFilters.getMin(), detailValueFilters.getMax());
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            case MIN_DELTA, MAX_DELTA -> {
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
            }
            default -> {
            }
        }
    }

    /**
     * Bounds are parsed as BigDecimal, so only numeric text reaches the SQL and anything else
     * throws NumberFormatException. toPlainString avoids exponent notation: ' 1E+3 ' becomes 1000.
     * A null bound returns null, which StringBuilder.append writes as the text null.
     */
    private String toNumericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * Produces ( COLUMN BETWEEN min AND max ). BETWEEN includes both bounds, so 10 and 20 keep the
     * values 10, 15 and 20.
     */
    private void appendBetweenClause(StringBuilder queryBuilder, String column, String min, String max) {
        min = toNumericLiteral(min);
        max = toNumericLiteral(max);
        queryBuilder.append(" (").append(column).append(between).append(min).append(and).append(max).append(") ");
    }

    /**
     * Keeps a row when either its own step or the next row's step is in range. Counts 4 then 7
     * with bounds 2 and 5 keep both rows: the second through its delta of 3, the first through its
     * lead delta of 3.
     */
    private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
                                   String min, String max) {
        min = toNumericLiteral(min);
        max = toNumericLiteral(max);
        queryBuilder.append(" (").append(" (").append(columnDelta).append(between)
                .append(min).append(and).append(max).append(") ")
                .append(or).append(" (").append(columnLeadDelta).append(between)
                .append(min).append(and).append(max).append(") ").append(") ");
    }

    /**
     * Tests the MIN or MAX of the delta and lead-delta columns over the GSM, with names such as
     * MINDELTABILLCOST built from the stripped column names. Any function other than MIN_DELTA
     * takes the MAX form.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf, String deltaColumn, String leadDeltaColumn) {
        String min = toNumericLiteral(dvf.getMin());
        String max = toNumericLiteral(dvf.getMax());
        queryBuilder.append(" (");
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            queryBuilder.append(" MIN").append(deltaColumn.strip()).append(between)
                    .append(min).append(and).append(max)
                    .append(or).append(" MIN").append(leadDeltaColumn.strip())
                    .append(between).append(min).append(and).append(max);
        } else {
            queryBuilder.append(" MAX").append(deltaColumn.strip()).append(between)
                    .append(min).append(and).append(max)
                    .append(or).append(" MAX").append(leadDeltaColumn.strip())
                    .append(between).append(min).append(and).append(max);
        }
        queryBuilder.append(") ");
    }

    /**
     * Writes the ORDER BY of the summary query. Named keys sort the rows directly by their own
     * DATA columns, since this query has no rank layer, and BILLDATE is added as a later key when
     * dates are shown.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        // sorting is used only by the firstName case. The other cases build DESC or ASC inline
        // from request.getSort().
        StringBuilder sorting = new StringBuilder(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort == null ? "" : tempSort) {
            case "gsmNo" -> result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "firstName" -> result.append(" ORDER BY FIRSTNAME ").append(sorting).append(", GSMNO ")
                    .append(showDate ? ",BILLDATE " : "");

            case "title" -> result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "organization" -> result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            // With dates hidden there is no BILLDATE column, so a billDate sort orders by
            // FIRSTNAME in the requested direction.
            case "billDate" -> {
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                            .append(", FIRSTNAME,GSMNO ");
                } else {
                    result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
            }
            case "lineType" -> result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "cost" -> result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "calculatedCost" -> result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "itemCost" -> result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "itemDiscountedCost" -> result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            case "domesticCostLimit" -> result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(showDate ? ",BILLDATE " : "");

            default -> {
                if (request.isHasCustomColumnDefinitions()) {

                    // A custom placeholder is sorted only when a definition with that name exists,
                    // since the final select names the column after its placeholder.
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

                        result.append(" ORDER BY ").append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

                        result.append(" ORDER BY ").append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

                        result.append(" ORDER BY ").append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

                        result.append(" ORDER BY ").append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

                        result.append(" ORDER BY ").append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");

                    } else {
                        if (request.getBillItemTypeFilter() != null) {
                            BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                            for (String alias : billItemTypeFilter.getAliases()) {
                                if (alias.equals(tempSort)) {
                                    result.append(" ORDER BY ").append(alias)
                                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                            .append(",FIRSTNAME ")
                                            .append(showDate ? ",BILLDATE " : "");
                                    break;
                                }
                            }
                            // The default check searches the whole builder for ORDER BY. An ORDER
                            // BY anywhere earlier in the query text, not only one from the alias
                            // loop, therefore suppresses the default.
                            result.append(result.indexOf("ORDER BY") < 0 ?
                                    " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");
                        } else {
                            result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                        }
                    }

                } else {
                    if (request.getBillItemTypeFilter() != null) {
                        BillItemTypeFilter billItemTypeFilter = request.getBillItemTypeFilter();
                        for (String alias : billItemTypeFilter.getAliases()) {
                            if (alias.equals(tempSort)) {
                                result.append(" ORDER BY ").append(alias)
                                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                        .append(",FIRSTNAME ")
                                        .append(showDate ? ",BILLDATE " : "");
                                break;
                            }
                        }
                        result.append(result.indexOf("ORDER BY") < 0 ?
                                " ORDER BY FIRSTNAME ASC".concat(showDate ? ",BILLDATE " : "") : "");

                    } else {
                        // Default summary order: first name ascending, then bill date when dates
                        // are shown.
                        result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                }
            }
        }
    }

}
