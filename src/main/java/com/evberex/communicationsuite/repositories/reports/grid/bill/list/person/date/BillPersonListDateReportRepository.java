/*
 * Builds and runs SQL Server report queries that list bill costs per person and line, and maps
 * each result row into a BillListPersonReport. The final StringBuilder fields are fixed SQL
 * fragments that the builders copy or append in a set nesting order, so opening and closing
 * parentheses must stay balanced. For a custom date column, resolveDColumns must run first: it
 * stores the Dim_Date column names on the request, and getBillList reads the pivoted columns by
 * exactly those names. getBillList runs a dynamic PIVOT batch built by query. getBillDetail runs
 * the nested windowed query from detailQueryBuilder, which caps the rows of each group at @limit
 * and pages by group rank.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.list.person.date;

import com.evberex.communicationsuite.enums.DetailFilterFunctions;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.MultipleActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DetailValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.list.person.date.IBillPersonListDateReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring repository bean. LoggerSupport supplies the getLogger() that every
 * builder uses to write the generated SQL at debug level, which is the quickest way to see the
 * exact query a request produced.
 */
@Repository
public class BillPersonListDateReportRepository implements IBillPersonListDateReportRepository, LoggerSupport {

    /**
     * Moves a bill date back to the first day of its month. DATEADD adds 1 - DAY(BILLDATE) days,
     * so a date on day 17 gets -16 days and lands on day 1, and every bill of a month then shares
     * one value.
     */
    private final StringBuilder monthDate = new StringBuilder(" DATEADD(DAY, 1-DAY(BILLDATE), BILLDATE) AS BILLDATE, ");
    /**
     * Keeps the bill date unchanged. It serves as a pass-through column in the delta layer and,
     * when fullDate is 1, replaces the month-start form in the DISTINCT layer.
     */
    private final StringBuilder fullDate = new StringBuilder(" BILLDATE, ");
    /**
     * Month-start bill date as text, used only by the default detail level, where the row's TYPE
     * label is the bill date itself. The NVARCHAR cast makes it the same kind of value as the text
     * labels of the other levels.
     */
    private final StringBuilder monthBillDate = new StringBuilder(" CAST(DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) AS NVARCHAR) ");
    /**
     * Full bill date as text, used by the default detail level when the request has fullDate equal
     * to 1.
     */
    private final StringBuilder fullBillDate = new StringBuilder(" CAST(BILLDATE AS NVARCHAR) ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    private final StringBuilder outerOuterSelectDetail = new StringBuilder(" SELECT * FROM (" +
            "SELECT *, " +
            "MAX(DENSERANK) over () RCOUNT, " +
            "CAST(ROUND(SUM(CAST(TOTALBILLCOUNT AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS BIGINT) AS GRANDTOTALBILLCOUNT, " +
            " SUM(BILLCOST) OVER () GRANDTOTALBILLCOST, " +
            " SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST, " +
            " SUM(CALCULATEDDIFF) OVER () GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder selectBillDateLimit = new StringBuilder(" CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END AS BILLDATE, ");
    private final StringBuilder outerSelectDetail = new StringBuilder(" FIRSTNAME, " +
            "USERID, " +
            "TITLE, " +
            "EMPLOYEERECORDNUMBER, " +
            "GSMNO, " +
            "LINETYPE, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END AS " +
            "                      TYPE, " +
            "TYPE1NULLCHECK, " +
            "ORGANIZATION, " +
            "CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END AS " +
            "                      BILLCOUNT, " +
            "TOTALBILLCOUNT, " +
            "SUM(BILLCOST) BILLCOST, " +
            "SUM(DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) CALCULATEDDIFF, " +
            "TOTALDISCOUNTEDCOST, " +
            "TOTALCALCULATEDDIFF, " +
            "TOTALBILLCOST, " +
            "DISTINCTCOUNT ");
    /**
     * Together with closeDenseRank, wraps the ORDER BY that sortDenseRank writes. The resulting
     * DENSERANK numbers the groups, and the final WHERE pages on it instead of on row numbers.
     */
    private final StringBuilder openDenseRank = new StringBuilder(" DENSE_RANK() OVER ( ");
    private final StringBuilder closeDenseRank = new StringBuilder(" ) DENSERANK, ");
    private final StringBuilder selectSum = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION) AS TOTALBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "               MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION) "
           +"               AS DISTINCTCOUNT ");
    /**
     * Same as selectSum but also partitioned by BILLDATE. Used when dates are shown, so each date
     * of a line forms its own group with its own totals and its own row limit.
     */
    private final StringBuilder selectSumWithBillDate = new StringBuilder(" FROM (SELECT *, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALCALCULATEDDIFF, " +
            "SUM(BILLCOST) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) AS TOTALBILLCOST, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
            "               MAX(ROWNO) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) "
            +"               AS DISTINCTCOUNT ");

    private final StringBuilder selectLimitRowNumber = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY GSMNO ,BILLCOST, TYPE) " +
            "ROWNO  FROM (SELECT * ");
    /**
     * Date-shown variant of the row numbering, which restarts the numbers for every BILLDATE
     * within a line and organization.
     */
    private final StringBuilder selectLimitRowNumberWithDate = new StringBuilder(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY GSMNO ,BILLCOST, TYPE) " +
            "ROWNO  FROM (SELECT * ");
    /**
     * Per GSMNO maximum of the bill count delta and of its LEAD copy. appendRangeDetailColumns
     * adds these for a MAX_DELTA filter on bill count, and appendMinMaxDeltaClause compares them
     * through the MAX-prefixed names it builds.
     */
    private final StringBuilder setMaxDeltaBillCount = new StringBuilder(", MAX(DELTABILLCOUNT) OVER (PARTITION BY GSMNO) MAXDELTABILLCOUNT ");
    private final StringBuilder setMaxLeadDeltaBillCount = new StringBuilder(", MAX(LEADDELTABILLCOUNT) OVER (PARTITION BY GSMNO) MAXLEADDELTABILLCOUNT ");

    /**
     * MAX_DELTA helper columns for bill cost, built the same way as the bill count pair.
     */
    private final StringBuilder setMaxDeltaBillCost = new StringBuilder(", MAX(DELTABILLCOST) OVER (PARTITION BY GSMNO) MAXDELTABILLCOST ");
    private final StringBuilder setMaxLeadDeltaBillCost = new StringBuilder(", MAX(LEADDELTABILLCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTABILLCOST ");

    /**
     * MAX_DELTA helper columns for discounted cost.
     */
    private final StringBuilder setMaxDeltaDiscountedCost = new StringBuilder(", MAX(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDELTADISCOUNTEDCOST ");
    private final StringBuilder setMaxLeadDeltaDiscountedCost = new StringBuilder(", MAX(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXLEADDELTADISCOUNTEDCOST ");

    /**
     * MAX_DELTA helper columns for the calculated difference.
     */
    private final StringBuilder setMaxDeltaCalculatedDiff = new StringBuilder(", MAX(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXDELTACALCULATEDDIFF ");
    private final StringBuilder setMaxLeadDeltaCalculatedDiff = new StringBuilder(", MAX(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXLEADDELTACALCULATEDDIFF ");

    /**
     * Per GSMNO minimum of the bill count delta and of its LEAD copy, for MIN_DELTA filters. The
     * alias names must equal "MIN" plus the stripped delta column names that
     * appendMinMaxDeltaClause writes, or the WHERE refers to a column that does not exist.
     */
    private final StringBuilder setMinDeltaBillCount = new StringBuilder(", MIN(DELTABILLCOUNT) OVER (PARTITION BY GSMNO) MINDELTABILLCOUNT ");
    private final StringBuilder setMinLeadDeltaBillCount = new StringBuilder(", MIN(LEADDELTABILLCOUNT) OVER (PARTITION BY GSMNO) MINLEADDELTABILLCOUNT ");

    /**
     * MIN_DELTA helper columns for bill cost.
     */
    private final StringBuilder setMinDeltaBillCost = new StringBuilder(", MIN(DELTABILLCOST) OVER (PARTITION BY GSMNO) MINDELTABILLCOST ");
    private final StringBuilder setMinLeadDeltaBillCost = new StringBuilder(", MIN(LEADDELTABILLCOST) OVER (PARTITION BY GSMNO) MINLEADDELTABILLCOST ");

    /**
     * MIN_DELTA helper columns for discounted cost.
     */
    private final StringBuilder setMinDeltaDiscountedCost = new StringBuilder(", MIN(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDELTADISCOUNTEDCOST ");
    private final StringBuilder setMinLeadDeltaDiscountedCost = new StringBuilder(", MIN(LEADDELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINLEADDELTADISCOUNTEDCOST ");

    /**
     * MIN_DELTA helper columns for the calculated difference.
     */
    private final StringBuilder setMinDeltaCalculatedDiff = new StringBuilder(", MIN(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINDELTACALCULATEDDIFF ");
    private final StringBuilder setMinLeadDeltaCalculatedDiff = new StringBuilder(", MIN(LEADDELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINLEADDELTACALCULATEDDIFF ");

    /**
     * Copies the next row's delta, in TYPE order, onto the current row. A change between two
     * adjacent rows is stored only on the later row, so appendDeltaClause tests both DELTA and
     * LEADDELTA to keep both rows of the change. The last row of a line gets NULL here.
     */
    private final StringBuilder setLeadDeltaBillCount = new StringBuilder(", LEAD(DELTABILLCOUNT) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTABILLCOUNT ");
    /**
     * Lead copy of the bill cost delta, used the same way.
     */
    private final StringBuilder setLeadDeltaBillCost = new StringBuilder(", LEAD(DELTABILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTABILLCOST ");
    /**
     * Lead copy of the discounted cost delta.
     */
    private final StringBuilder setLeadDeltaDiscountedCost = new StringBuilder(", LEAD(DELTADISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTADISCOUNTEDCOST ");
    /**
     * Lead copy of the calculated difference delta.
     */
    private final StringBuilder setLeadDeltaCalculatedDiff = new StringBuilder(", LEAD(DELTACALCULATEDDIFF) OVER (PARTITION BY GSMNO ORDER BY TYPE) LEADDELTACALCULATEDDIFF ");

    /**
     * Generic subquery openers. Each one opens a parenthesis that a later closing fragment must
     * match.
     */
    private final StringBuilder fromSelect = new StringBuilder(" FROM (SELECT ");
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder distinct = new StringBuilder(" DISTINCT ");
    /**
     * Base columns of the delta layer. TYPE1NULLCHECK becomes a count over the whole result (OVER
     * () with ISNULL to 0), so every row carries the number of rows that have no first-level item
     * type. CALCULATEDDIFF is the line's DOMESTICCOSTLIMIT under another name.
     */
    private final StringBuilder selectAndRowNumber = new StringBuilder(" FIRSTNAME, " +
            "TITLE, " +
            "EMPLOYEERECORDNUMBER, " +
            "USERID, " +
            "GSMNO, " +
            "LINETYPE, " +
            "SUM(ISNULL(TYPE1NULLCHECK, 0)) OVER () TYPE1NULLCHECK, " +
            "ORGANIZATION, " +
            "BILLCOST, " +
            "BILLCOUNT, " +
            "TOTALBILLCOUNT, " +
            "TYPE, " +
            "DISCOUNTEDCOST, " +
            "DOMESTICCOSTLIMIT AS CALCULATEDDIFF ");
    /**
     * Per GSMNO minimum, maximum and average of BILLCOUNT for the MIN, MAX and AVERAGE detail
     * filters. BILLCOUNT comes from a COUNT, and AVG over an integer column gives an integer in
     * SQL Server.
     */
    private final StringBuilder setMinBillCount = new StringBuilder(", MIN(BILLCOUNT) OVER (PARTITION BY GSMNO) MINBILLCOUNT ");
    private final StringBuilder setMaxBillCount = new StringBuilder(", MAX(BILLCOUNT) OVER (PARTITION BY GSMNO) MAXBILLCOUNT ");
    private final StringBuilder setAvgBillCount = new StringBuilder(", AVG(BILLCOUNT) OVER (PARTITION BY GSMNO) AVGBILLCOUNT ");
    /**
     * Difference from the previous TYPE row of the same GSMNO: counts 4 then 7 give 3 on the
     * second row. The first row has no previous row, so LAG yields NULL and its delta is NULL.
     */
    private final StringBuilder setDeltaBillCount = new StringBuilder(", BILLCOUNT - LAG(BILLCOUNT) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTABILLCOUNT ");

    /**
     * Bill cost versions of the per-line minimum, maximum and average columns.
     */
    private final StringBuilder setMinBillCost = new StringBuilder(", MIN(BILLCOST) OVER (PARTITION BY GSMNO) MINBILLCOST ");
    private final StringBuilder setMaxBillCost = new StringBuilder(", MAX(BILLCOST) OVER (PARTITION BY GSMNO) MAXBILLCOST ");
    private final StringBuilder setAvgBillCost = new StringBuilder(", AVG(BILLCOST) OVER (PARTITION BY GSMNO) AVGBILLCOST ");
    /**
     * Bill cost delta from the previous TYPE row of the same line, NULL on the first row.
     */
    private final StringBuilder setDeltaBillCost = new StringBuilder(", BILLCOST - LAG(BILLCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTABILLCOST ");

    /**
     * Discounted cost versions of the per-line minimum, maximum and average columns.
     */
    private final StringBuilder setMinDiscountedCost = new StringBuilder(", MIN(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MINDISCOUNTEDCOST ");
    private final StringBuilder setMaxDiscountedCost = new StringBuilder(", MAX(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) MAXDISCOUNTEDCOST ");
    private final StringBuilder setAvgDiscountedCost = new StringBuilder(", AVG(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO) AVGDISCOUNTEDCOST ");
    /**
     * Discounted cost delta from the previous TYPE row.
     */
    private final StringBuilder setDeltaDiscountedCost = new StringBuilder(", DISCOUNTEDCOST - LAG(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTADISCOUNTEDCOST ");

    /**
     * Calculated difference versions of the per-line minimum, maximum and average columns.
     */
    private final StringBuilder setMinCalculatedDiff = new StringBuilder(", MIN(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) MINCALCULATEDDIFF ");
    private final StringBuilder setMaxCalculatedDiff = new StringBuilder(", MAX(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) MAXCALCULATEDDIFF ");
    private final StringBuilder setAvgCalculatedDiff = new StringBuilder(", AVG(CALCULATEDDIFF) OVER (PARTITION BY GSMNO) AVGCALCULATEDDIFF ");
    /**
     * Uses DOMESTICCOSTLIMIT rather than CALCULATEDDIFF because CALCULATEDDIFF is an alias defined
     * in the same SELECT list, and SQL Server does not let an alias be referenced there.
     */
    private final StringBuilder setDeltaCalculatedDiff = new StringBuilder(", DOMESTICCOSTLIMIT - LAG(DOMESTICCOSTLIMIT) OVER (PARTITION BY GSMNO ORDER BY TYPE) DELTACALCULATEDDIFF ");


    private final StringBuilder selectSumDetailsShowDate = new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID , LINETYPE, TYPE1NULLCHECK, ORGANIZATION, DOMESTICCOSTLIMIT, " +
            "                      SUM(COST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) "
            + "          BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) DISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO, BILLDATE, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE) TOTALBILLCOUNT, " +
            "TYPE FROM " +
            "(SELECT *, " +
            "DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION,BILLDATE ORDER BY LINEID) TOTALBILLCOUNT, ");

    /**
     * Date-hidden counterpart, partitioning by GSMNO, ORGANIZATION and TYPE so that all bill dates
     * of a line add up into one row per type.
     */
    private final StringBuilder selectSumDetailsHideDate = new StringBuilder(" FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, USERID ," +
            " LINETYPE, TYPE1NULLCHECK, ORGANIZATION, DOMESTICCOSTLIMIT, " +
            "                      SUM(COST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) "
            + "          BILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) DISCOUNTEDCOST, " +
            "COUNT(LINEID) OVER (PARTITION BY GSMNO,ORGANIZATION, TYPE) BILLCOUNT, " +
            "MAX(TOTALBILLCOUNT) OVER (PARTITION BY GSMNO,ORGANIZATION) TOTALBILLCOUNT, " +
            "TYPE FROM " +
            "(SELECT *, " +
            "DENSE_RANK() OVER (PARTITION BY GSMNO,ORGANIZATION ORDER BY LINEID) TOTALBILLCOUNT, ");
    /**
     * TYPE expressions for the detail levels. Each is followed by asTypeAndInnerSelectStart, and
     * the inner select must produce the TYPE1, TYPE2 or TYPE3 columns the expression names.
     */
    private final StringBuilder type1RowDetail = new StringBuilder(" TYPE1 ");
    /**
     * Joins the first two type labels with " + ", except when the first-level label is the
     * fallback '?', which is then kept on its own.
     */
    private final StringBuilder type2RowDetail = new StringBuilder(" CASE " +
            "WHEN TYPE1 = '?' THEN '?' ELSE CONCAT(TYPE1, ' + ', TYPE2) END ");
    /**
     * Three-level label, with the same '?' shortcut as the two-level one.
     */
    private final StringBuilder type3RowDetail = new StringBuilder(" CASE " +
            "WHEN TYPE1 = '?' THEN '?' ELSE CONCAT(TYPE1, ' + ', TYPE2, ' + ', TYPE3) END ");
    /**
     * The item level uses BillItems.LEVEL3, which innerSelectLevel3 selects and innerGroupByLevel3
     * groups on.
     */
    private final StringBuilder level3RowDetail = new StringBuilder(" LEVEL3 ");
    /**
     * The line type level uses the line type label built from the bundle texts as its TYPE.
     */
    private final StringBuilder lineTypeRowDetail = new StringBuilder(" LINETYPE ");
    /**
     * Names the chosen expression TYPE and opens the innermost select that reads BillItems.
     */
    private final StringBuilder asTypeAndInnerSelectStart = new StringBuilder(" AS TYPE FROM (SELECT  ");
    /**
     * Innermost per-line columns; innerGroupBy sums item cost and discounted cost per line and
     * bill date. A line with USERID 0 or NULL gets a fixed name instead of FIRSTNAME. ORGANIZATION
     * is the company name when both site and department are missing or the company id is 0.
     * Otherwise it is site plus department, and a department name that holds a comma keeps only
     * the text starting two characters after the first comma, so "A, B" becomes the site name, a
     * comma and "B".
     */
    private final StringBuilder innerSelectCommon = new StringBuilder(" BILLDATE, L.ID AS LINEID, L.USERID, L.DOMESTICCOSTLIMIT, " +
            "CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN 'Tanımsız' ELSE FIRSTNAME END AS FIRSTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, GSMNO, SUM(BI.COST) COST, SUM(BI.DISCOUNTEDCOST) DISCOUNTEDCOST, " +
            "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) " +
            "OR L.COMPANYID = 0 " +
            "THEN C.COMPANYNAME " +
            "WHEN D.DEPARTMENTNAME LIKE '%,%' " +
            "THEN CONCAT(S.SITENAME, ', ', SUBSTRING(D.DEPARTMENTNAME, CHARINDEX(',', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
            "ELSE CONCAT(S.SITENAME, ', ', D.DEPARTMENTNAME) " +
            "END AS ORGANIZATION ");
    /**
     * Selected only at the item level, and matched by innerGroupByLevel3.
     */
    private final StringBuilder innerSelectLevel3 = new StringBuilder(", BI.LEVEL3 ");
    /**
     * The five line type fragments alternate with bundle texts, giving CASE WHEN L.LINETYPE = 1
     * THEN '<Voice text>' ... WHEN LINETYPE = 5 THEN '<FCT_Line text>' END AS LINETYPE. The CASE
     * has no ELSE, so a line type outside 1 to 5 gets NULL.
     */
    private final StringBuilder innerSelectLineType1 = new StringBuilder(", CASE WHEN L.LINETYPE =1  THEN '");
    private final StringBuilder innerSelectLineType2 = new StringBuilder("' WHEN LINETYPE=2 THEN '");
    private final StringBuilder innerSelectLineType3 = new StringBuilder("' WHEN LINETYPE=3 THEN '");
    private final StringBuilder innerSelectLineType4 = new StringBuilder("' WHEN LINETYPE=4 THEN '");
    private final StringBuilder innerSelectLineType5 = new StringBuilder("' WHEN LINETYPE=5 THEN '");
    private final StringBuilder closeInnerSelectLineType = new StringBuilder("' END AS LINETYPE ");
    /**
     * TYPE1NULLCHECK is 1 for items with no first-level type and NULL otherwise, and
     * selectAndRowNumber later sums it. The numeric TYPE1 codes 1 to 4 map to fixed labels, and
     * any other value maps to '?'.
     */
    private final StringBuilder innerSelectType1 = new StringBuilder(", CASE WHEN BIT.TYPE1 IS NULL THEN 1 END TYPE1NULLCHECK, " +
            "CASE WHEN BIT.TYPE1 = 1 THEN 'Yurtiçi' WHEN BIT.TYPE1 = 2 THEN 'TR -> YD' WHEN BIT.TYPE1 = 3 THEN 'Roaming' WHEN BIT.TYPE1 = 4 THEN 'Diğer' ELSE '?' END " +
            "                          AS TYPE1 ");

    /**
     * Second-level labels for codes 1 to 6, with '?' for any other code or a missing type.
     */
    private final StringBuilder innerSelectType2 = new StringBuilder(", CASE WHEN BIT.TYPE2 = 1 " +
            "THEN 'Otomatik Paket' WHEN BIT.TYPE2 = 2 THEN 'Paket' WHEN BIT.TYPE2 = 3 THEN 'Ek Paket' " +
            "WHEN BIT.TYPE2 = 4 THEN 'Paket Dışı Kullanım / Aşım' WHEN BIT.TYPE2 = 5 THEN 'Maktu Vergiler' WHEN BIT.TYPE2 = 6 THEN 'Diğer' ELSE '?' END " +
            "                          AS TYPE2 ");
    /**
     * Third-level labels. Codes 7 and 8 take their text from the named parameters :discount and
     * :bulkDiscount, which only getBillDetail binds, so this fragment must not run with an empty
     * parameter source.
     */
    private final StringBuilder innerSelectType3 = new StringBuilder(", CASE WHEN BIT.TYPE3 = 1 " +
            "THEN 'Bundle' WHEN BIT.TYPE3 = 2 THEN 'Ses' WHEN BIT.TYPE3 = 3 THEN 'SMS' " +
            "WHEN BIT.TYPE3 = 4 THEN 'Internet' WHEN BIT.TYPE3 = 5 THEN 'Özel' WHEN BIT.TYPE3 = 6 THEN 'Diğer' " +
            "WHEN BIT.TYPE3 = 7 THEN :discount " +
            "WHEN BIT.TYPE3 = 8 THEN :bulkDiscount " +
            "ELSE '?' END " +
            "                          AS TYPE3 ");


    /**
     * Starts from bill items and LEFT JOINs outward, so items keep their row even when the line,
     * type or organization rows are missing. WITH (NOLOCK) reads without taking shared locks, so
     * rows from uncommitted changes can appear.
     */
    private final StringBuilder remainingInnerSelect = new StringBuilder(" FROM BillItems BI WITH (NOLOCK) " +
            "LEFT JOIN Lines L  WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID " +
            "LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID " +
            "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID " +
            "LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C WITH (NOLOCK)  on C.COMPANYID = L.COMPANYID ");
    /**
     * Groups the innermost rows by line and bill date plus every organization column the CASE
     * reads. Each detail level appends its own type columns, so the sums split per type.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY L.ID, L.USERID, TITLE, FIRSTNAME, EMPLOYEERECORDNUMBER, " +
            "GSMNO, BILLDATE, LINETYPE, L.COMPANYID, COMPANYNAME, L.SITEID, SITENAME, " +
            " L.DEPARTMENTID, DEPARTMENTNAME ");
    /**
     * Group-by additions per detail level. Each must be paired with the select fragment that reads
     * the same column.
     */
    private final StringBuilder innerGroupByLevel3 = new StringBuilder(", BI.LEVEL3 ");
    private final StringBuilder innerGroupByLineType = new StringBuilder(", LINETYPE ");
    private final StringBuilder innerGroupByType1 = new StringBuilder(", BIT.TYPE1 ");
    private final StringBuilder innerGroupByType2 = new StringBuilder(", BIT.TYPE2 ");
    private final StringBuilder innerGroupByType3 = new StringBuilder(", BIT.TYPE3 ");
    /**
     * Closes the innermost select (A), the DENSE_RANK select (AB), the DISTINCT layer (B), the
     * delta layer (C) and the layer above it that holds the LEAD columns (D). Changing the nesting
     * means updating this count.
     */
    private final StringBuilder closeSelects = new StringBuilder(" ) A) AB ) B) C) D ");
    /**
     * Plain keyword fragments used by the clause builders.
     */
    private final StringBuilder between = new StringBuilder(" BETWEEN ");
    private final StringBuilder and = new StringBuilder(" AND ");
    private final StringBuilder or = new StringBuilder(" OR ");
    /**
     * Start of the GROUP BY written before the range filter WHERE. buildBetweenClause appends
     * every column a filter tests, so the grouped layer still exposes the columns the outer layers
     * compare.
     */
    private final StringBuilder rangeDeltaGroupBy = new StringBuilder(" GROUP BY FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, GSMNO, ORGANIZATION, " +
            "TYPE, TYPE1NULLCHECK, BILLCOUNT, TOTALBILLCOUNT, BILLCOST, DISCOUNTEDCOST, CALCULATEDDIFF ");

    /**
     * Bare column names compared in the WHERE clauses. buildBetweenClause chooses among the five
     * of one measure, and appendMinMaxDeltaClause strips the delta names and prefixes MIN or MAX
     * to reach the range helper columns.
     */
    private final StringBuilder columnMinBillCount = new StringBuilder(" MINBILLCOUNT ");
    private final StringBuilder columnMaxBillCount = new StringBuilder(" MAXBILLCOUNT ");
    private final StringBuilder columnAvgBillCount = new StringBuilder(" AVGBILLCOUNT ");
    private final StringBuilder columnDeltaBillCount = new StringBuilder(" DELTABILLCOUNT ");
    private final StringBuilder columnLeadDeltaBillCount = new StringBuilder(" LEADDELTABILLCOUNT ");

    /**
     * Bill cost column names for the filter conditions.
     */
    private final StringBuilder columnMinBillCost = new StringBuilder(" MINBILLCOST ");
    private final StringBuilder columnMaxBillCost = new StringBuilder(" MAXBILLCOST ");
    private final StringBuilder columnAvgBillCost = new StringBuilder(" AVGBILLCOST ");
    private final StringBuilder columnDeltaBillCost = new StringBuilder(" DELTABILLCOST ");
    private final StringBuilder columnLeadDeltaBillCost = new StringBuilder(" LEADDELTABILLCOST ");

    /**
     * Discounted cost column names for the filter conditions.
     */
    private final StringBuilder columnMinDiscountedCost = new StringBuilder(" MINDISCOUNTEDCOST ");
    private final StringBuilder columnMaxDiscountedCost = new StringBuilder(" MAXDISCOUNTEDCOST ");
    private final StringBuilder columnAvgDiscountedCost = new StringBuilder(" AVGDISCOUNTEDCOST ");
    private final StringBuilder columnDeltaDiscountedCost = new StringBuilder(" DELTADISCOUNTEDCOST ");
    private final StringBuilder columnLeadDeltaDiscountedCost = new StringBuilder(" LEADDELTADISCOUNTEDCOST ");

    /**
     * Calculated difference column names for the filter conditions.
     */
    private final StringBuilder columnMinCalculatedDiff = new StringBuilder(" MINCALCULATEDDIFF ");
    private final StringBuilder columnMaxCalculatedDiff = new StringBuilder(" MAXCALCULATEDDIFF ");
    private final StringBuilder columnAvgCalculatedDiff = new StringBuilder(" AVGCALCULATEDDIFF ");
    private final StringBuilder columnDeltaCalculatedDiff = new StringBuilder(" DELTACALCULATEDDIFF ");
    private final StringBuilder columnLeadDeltaCalculatedDiff = new StringBuilder(" LEADDELTACALCULATEDDIFF ");
    /**
     * Closes the extra layer that exists only when MIN_DELTA or MAX_DELTA filters are present. The
     * WHERE written after it can compare the MIN and MAX helper columns because the layer it
     * closes computed them.
     */
    private final StringBuilder closeDetailFilters = new StringBuilder(" )E ");
    /**
     * Closes the row numbering layer and the per-group totals layer.
     */
    private final StringBuilder closeAllDetailFilters = new StringBuilder(" )F )G ");
    private final StringBuilder outerGroupByShowDate = new StringBuilder(" GROUP BY CASE WHEN RROWNO = @limit THEN NULL ELSE BILLDATE END, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID," +
            " LINETYPE, GSMNO, " +
            "TYPE1NULLCHECK, ORGANIZATION, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, RROWNO," +
            "BILLDATE, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST," +
            " DISTINCTCOUNT ");
    /**
     * Date-hidden counterpart, without the bill date expressions.
     */
    private final StringBuilder outerGroupByHideDate = new StringBuilder(" GROUP BY  FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID," +
            " LINETYPE, GSMNO, " +
            "TYPE1NULLCHECK, ORGANIZATION, CASE WHEN RROWNO = @limit THEN NULL ELSE BILLCOUNT END, TOTALBILLCOUNT, RROWNO," +
            " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE TYPE END, TOTALDISCOUNTEDCOST, TOTALCALCULATEDDIFF, TOTALBILLCOST," +
            " DISTINCTCOUNT ");
    /**
     * Closes the DENSE_RANK layer. The unit value clause from BillReportsUtility follows it.
     */
    private final StringBuilder closeGroupBy = new StringBuilder(" ) H ");
    /**
     * Closes the two outermost layers, so the DENSERANK paging WHERE applies to the final rows.
     */
    private final StringBuilder closeAll = new StringBuilder(" ) I ) J ");

    /**
     * Aggregates the Dim_Date rows into one "MonthName Year" text list ordered by Date, limited by
     * the clause from getDimDateClause that follows it. resolveDColumns reads the result as the
     * display names.
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder(
             " DECLARE @displayColumns nvarchar(max); " +
                     "SELECT @displayColumns = CAST(STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) " +
                     "FROM Dim_Date ");
    /**
     * Bracket-quoted dates in style 120 text. The dynamic query uses them as the PIVOT IN list and
     * in the final GROUP BY, and the quoting lets date text serve as column names.
     */
    private final StringBuilder declareQuotedColumns = new StringBuilder(
            " DECLARE @Columns NVARCHAR(MAX); " +
             "SELECT @Columns = CAST(STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, Date, 120)) AS NVARCHAR(MAX)), ', ') "
              + "WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) " +
             "FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(
            " DECLARE @Columns NVARCHAR(MAX); " +
            "DECLARE @currentDate DATE = GETDATE(); " +
            "SELECT @Columns = STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate))) AS NVARCHAR(MAX)), ', ' ) "
           + "WITHIN GROUP (ORDER BY Date) " +
            "FROM Dim_Date ");
    /**
     * Same list without brackets. query feeds it to the SUM builders, and resolveDColumns stores
     * it on the request so that getBillList can read each pivoted column by that exact name.
     */
    private final StringBuilder declareRawColumns = new StringBuilder(
             " DECLARE @rawColumns nvarchar(max); " +
                     "SELECT @rawColumns = CAST( STRING_AGG(CAST(CONVERT(NVARCHAR, Date, 120) AS NVARCHAR(MAX)), ', ') "
                      + "WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) " +
                     "FROM Dim_Date ");
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder(
            " DECLARE @rawColumns nvarchar(max); " +
            "SELECT @rawColumns = STRING_AGG(CAST(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate)) AS NVARCHAR(MAX)), ', ' ) "
           + "WITHIN GROUP (ORDER BY Date) " +
            "FROM Dim_Date ");
    /**
     * Builds "SUM([c]) OVER () AS [SUMc]" for every raw column c, giving the per-date grand totals
     * that getBillList reads as "SUM" plus the date. STRING_AGG joined with ", ", so STRING_SPLIT
     * on ',' leaves a leading space that the trims remove: "3, 2" yields "3" and "2". The temp
     * table is dropped first, so the same session can run the batch again.
     */
    private final StringBuilder declareSums = new StringBuilder(
            " IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder " +
            "CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); " +
            "INSERT INTO #aggColumnsBuilder " +
            "SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') " +
            "FROM STRING_SPLIT(@rawColumns, ',') " +
            "DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");
    /**
     * Builds per GSMNO and ORGANIZATION sums that keep each date's own name as the column name.
     * Rows of one line and organization then carry the same per-date values, so the outer GROUP BY
     * collapses them into one.
     */
    private final StringBuilder declareGroupedSums = new StringBuilder(
            " IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder "
            + "CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX)); "
            + "INSERT INTO #groupAggColumnBuilder "
            + "SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY GSMNO, ORGANIZATION) AS ', '[', RTRIM(LTRIM(value)), ']') "
            + "FROM STRING_SPLIT(@rawColumns, ',') "
            + "DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");
    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(
            " DECLARE @DynamicPivotQuery NVARCHAR(MAX); " +
            "SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();'  +  " +
             "N' SELECT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
    /**
     * Fixed zero grand totals used when the pivoted measure is the bill count. They keep the
     * GRANDTOTAL columns that getBillList reads present in the result.
     */
    private final StringBuilder zeroGrandTotal = new StringBuilder (",  0 GRANDTOTALBILLCOST, 0 GRANDTOTALDISCOUNTEDCOST, " +
            "0 GRANDTOTALCALCULATEDDIFF ");
    /**
     * Zero item grand totals, added with a type filter for the same reason.
     */
    private final StringBuilder zeroGrandTotalItemCost = new StringBuilder (" ,0 GRANDTOTALITEMBILLCOST,0 GRANDTOTALITEMDISCOUNTEDCOST ");
    /**
     * Grand totals over the whole pivoted result. sumOfColumns removes the one whose source column
     * the PIVOT consumed.
     */
    private final StringBuilder sumOfBillCount = new StringBuilder(", SUM(BILLCOUNT) OVER () GRANDTOTALBILLCOUNT ");
    private final StringBuilder sumOfBillCost = new StringBuilder(", SUM(BILLCOST) OVER () GRANDTOTALBILLCOST ");
    private final StringBuilder sumOfDiscountedCost = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST ");
    private final StringBuilder sumOfCalculatedCost = new StringBuilder(", SUM(CALCULATEDDIFF) OVER () GRANDTOTALCALCULATEDDIFF ");
    private final StringBuilder sumOfItemBillCost= new StringBuilder(", SUM(ITEMBILLCOST) OVER () GRANDTOTALITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCost = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST ");
    private final StringBuilder selectGroupedSum = new StringBuilder(
            " FROM (SELECT FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, GSMNO, ORGANIZATION, "
            + "' + @groupedSums + N' ");
    /**
     * Per line and organization sums of the measures that are not pivoted; groupedSumOfColumns
     * picks which of them to use.
     */
    private final StringBuilder sumOfBillCountPartition = new StringBuilder(", SUM(BILLCOUNT) OVER (PARTITION BY GSMNO, ORGANIZATION) BILLCOUNT ");
    private final StringBuilder sumOfBillCostPartition = new StringBuilder(", SUM(BILLCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) BILLCOST ");
    private final StringBuilder sumOfDiscountedCostPartition= new StringBuilder(", SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) "
            + "DISCOUNTEDCOST ");
    private final StringBuilder sumOfItemBillCostPartition= new StringBuilder(", SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) "
            + "ITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCostPartition = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER "
            + "(PARTITION BY GSMNO, ORGANIZATION) ITEMDISCOUNTEDCOST ");
    private final StringBuilder sumOfCalculatedCostPartition= new StringBuilder(", SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO, ORGANIZATION) CALCULATEDDIFF ");
    /**
     * Plain names for the final GROUP BY, chosen by columns so they match the sums selected above.
     */
    private final StringBuilder billCount = new StringBuilder(", BILLCOUNT ");
    private final StringBuilder billCost = new StringBuilder(", BILLCOST ");
    private final StringBuilder discountedCost = new StringBuilder(", DISCOUNTEDCOST ");
    private final StringBuilder calculatedCost= new StringBuilder(", CALCULATEDDIFF ");
    private final StringBuilder itemBillCost= new StringBuilder(", ITEMBILLCOST ");
    private final StringBuilder itemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST ");

    /**
     * BILLCOUNT counts the inner rows per GSMNO, bill month and organization. remainingInnerQuery
     * has already moved BILLDATE to the month start.
     */
    private final StringBuilder midSelects = new StringBuilder("FROM (SELECT *, "
            + "COUNT(*) OVER (PARTITION BY GSMNO, BILLDATE, ORGANIZATION) AS BILLCOUNT FROM ( ");
    // These parts end up inside the dynamic SQL literal, so quotes are doubled.
    private final StringBuilder startInnerQuery = new StringBuilder(" SELECT DISTINCT CASE"
            + " WHEN LINETYPE = 1 THEN ''");
    /**
     * Line type labels, written like innerSelectLineType but with doubled quotes because they sit
     * inside the dynamic literal.
     */
    private final StringBuilder lineType2 = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");
    private final StringBuilder lineType3 = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");
    private final StringBuilder lineType4 = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");
    private final StringBuilder lineType5 = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");
    private final StringBuilder closeLineTypes = new StringBuilder("'' END AS LINETYPE, ");
    /**
     * Adds the months-ago text as BillMonth, only for relative date types, so that
     * closePivotMonthsAgo can pivot on it.
     */
    private final StringBuilder selectBillMonth = new StringBuilder(" "
            + "CONVERT(NVARCHAR, DATEDIFF(MONTH, BILLDATE, @currentDate)) AS BillMonth, ");
    /**
     * Inner columns of the pivot source. The bill date moves to the first of its month, so all
     * bills of a month land in one pivot column. Costs come from the line row itself, and the
     * organization text follows the same rules as innerSelectCommon, written with doubled quotes.
     */
    private final StringBuilder remainingInnerQuery = new StringBuilder(" "
            + "DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE, L.USERID, "
            + "L.ID AS LINEID, "
            + "CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN ''Tanımsız''  "
            + "ELSE FIRSTNAME END AS FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, "
            + "L.COST BILLCOST, L.DISCOUNTEDCOST, "
            + "L.DOMESTICCOSTLIMIT AS CALCULATEDDIFF, "
            + "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND "
            + "(L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0 THEN "
            + "C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE ''%,%'' THEN "
            + "CONCAT(S.SITENAME, '', '',  SUBSTRING(D.DEPARTMENTNAME,  CHARINDEX('','', D.DEPARTMENTNAME) +  2,  "
            + "LEN(D.DEPARTMENTNAME))) ELSE CONCAT(S.SITENAME, '', '', D.DEPARTMENTNAME) "
            + "END AS ORGANIZATION ");
    /**
     * Item-level sums, selected only with a type filter; query adds joinBillItems and groupBy in
     * the same case.
     */
    private final StringBuilder remainingQueryItem = new StringBuilder(" ,SUM(BI.COST) AS ITEMBILLCOST ,"
            + " SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST ");
    /**
     * Line-based sources. The bill item tables are joined separately, only when item sums are
     * needed.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK) "
            + " LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID "
            + " LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID "
            + " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID "
            + " LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Bill item joins used only with a type filter.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI ON "
            + "BI.LINEID = L.ID "
            + " LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * Used only with a type filter, where SUM over bill items requires every non-aggregated column
     * to be grouped.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE,"
            + "DOMESTICCOSTLIMIT, L.ID, L.COMPANYID, LINETYPE, L.USERID, L.SITEID,"
            + " L.DEPARTMENTID, COMPANYNAME, SITENAME, DEPARTMENTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, "
            + "FIRSTNAME,L.COST,L.DISCOUNTEDCOST ");
    /**
     * Closes the inner query (A) and the BILLCOUNT layer (B) that the PIVOT reads.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) A ) B ");
    /**
     * PIVOT sums the measure column that BillReportsUtility's map gives for the custom date
     * column. Every other column of B becomes a grouping column of the pivot.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivot = new StringBuilder(" ) FOR "
            + "BILLDATE IN (' + @Columns + ') ) PVT ");
    /**
     * Relative-date variant that pivots on BillMonth instead of BILLDATE.
     */
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR "
            + "BillMonth IN (' + @Columns + ') ) PVT ");
    /**
     * Closes the select that reads the pivot result.
     */
    private final StringBuilder closeBeforeSum = new StringBuilder(" ) C ");
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY "
            + "FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE,"
            + " GSMNO, ORGANIZATION, ' + @Columns + ' ");
    /**
     * Closes the wrapper that fromSelectAll opens when custom columns exist.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) C ");
    /**
     * Runs the assembled string. The preceding DECLAREs and temp tables belong to the outer batch,
     * and the pivot runs in the inner one.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Set once by the constructor; every query here goes through it with named-parameter binding.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Constructor injection by Spring.
     */
    public BillPersonListDateReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Lets a block lambda compute a builder argument inline with if/else branches: the lambda is
     * cast to this interface and process() is called at once. The SQLException in the signature
     * permits JDBC calls inside the lambda.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

    /**
     * Fills the request's raw and display date column lists from Dim_Date. It does nothing when no
     * custom date column is requested; otherwise it runs two single-value queries and throws
     * UnprocessableEntityException when the raw list cannot be read. Callers must run it before
     * getBillList, whose mapper loops over the raw list.
     */
    @Override
    public void resolveDColumns(BillListReportRequest request)
            throws UnprocessableEntityException {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return;
        }
        BillReportsFilter filter = new BillReportsFilter();
        // Date types 8 and 9 name columns by the date itself; every other type names them by the
        // number of months before today.
        boolean nonRelativeDate = request.getDateType().equals(8)
                || request.getDateType().equals(9);
        // Only the months-ago fragment needs @currentDate declared ahead of it; the absolute
        // variant is copied unchanged.
        StringBuilder queryCurrentDate = new StringBuilder("DECLARE @currentDate DATE = GETDATE(); ");
        // new StringBuilder copies the chosen text, so the appends below never change the shared
        // field.
        StringBuilder query = new StringBuilder(nonRelativeDate ?
                declareRawColumns : queryCurrentDate.append(declareRawColumnsMonthsAgo));
        // The Dim_Date filter completes the aggregating SELECT, and SELECT @rawColumns then
        // returns the variable as a one-row, one-column result.
        query.append(filter.getDimDateClause(request))
                .append(" SELECT @rawColumns ");
        getLogger().debug("QUERY:: " + query);
        String dates;
        try {
            // queryForObject needs exactly one row. STRING_AGG over no matching Dim_Date rows
            // yields NULL, which the null check below turns into "Invalid Date".
            dates = jdbcTemplate.queryForObject(query.toString(),
                    new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        if (dates == null) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Splits and trims: "5, 4, 3" becomes ["5", "4", "3"], in Dim_Date order.
        request.setCustomRawDateColumnList(Arrays.stream(dates
                        .split(",")).map(String::strip)
                .toList());
        // Display names always use "MonthName Year", whatever the date type. They line up with the
        // raw list by position because both queries use the same filter and order by Date.
        query = new StringBuilder(declareDisplayColumns);
        query.append(filter.getDimDateClause(request)).append(" SELECT @displayColumns ");
        getLogger().debug("QUERY:: " + query);
        try {
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(),
                    String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Stores the display names in the same order as the raw names.
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(","))
                .map(String::strip).toList());
    }

    /**
     * Runs the pivot batch from query and maps each row. The request must already hold its raw
     * date list from resolveDColumns.
     */
    @Override
    public List<BillListPersonReport> getBillList(ResourceBundle bundle,
                                                  BillListReportRequest request,
                                                  boolean showBillDate) {
        // No named parameters are bound, because every value is already written into the SQL text.
        return jdbcTemplate.query(query(request, bundle, showBillDate).toString(),
                new MapSqlParameterSource(),
                (resultSet, rowNum) -> {

                    // The getObject check keeps a NULL name as null.
                    String name =
                            resultSet.getObject("FIRSTNAME") == null
                                    ? null
                                    : resultSet.getString("FIRSTNAME");
                    // getLong returns 0 for SQL NULL, so the getObject check is what keeps a
                    // missing user id null instead of 0.
                    Long value =
                            resultSet.getObject("USERID") == null
                                    ? null
                                    : resultSet.getLong("USERID");

                    // With no custom columns the arrays stay empty and numOptionalColumns stays 0,
                    // so every optional builder call below takes its null branch.
                    String[] optionalValues = new String[0];
                    String[] grandTotalOptionalValues = new String[0];
                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // At most five custom columns are read, because the report has five
                        // optional slots. Further definitions still appear in the SQL but are not
                        // mapped.
                        numOptionalColumns =
                                Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new String[numOptionalColumns];
                        grandTotalOptionalValues = new String[numOptionalColumns];
                        for (int j = 0; j < numOptionalColumns; j++) {
                            // Each definition's placeholder name is the SQL alias of its value;
                            // its grand total alias is "GRANDTOTAL" plus that name, as query
                            // writes it.
                            String columnPlaceholderName = request.getCustomColumnDefinitions().get(j)
                                    .getColumnPlaceholderName();
                            // A column whose display name contains "%" is treated as a rate and
                            // formatted by CustomColumnBuilder.formatRateValue.
                            boolean isRate = request.getCustomColumnDefinitions().get(j)
                                    .getColumnName().contains("%");
                            if (isRate) {
                                optionalValues[j] =
                                        CustomColumnBuilder
                                                .formatRateValue(resultSet.getObject(columnPlaceholderName),
                                                request.getDigitsAfterFloatPoint());
                                grandTotalOptionalValues[j] =
                                        CustomColumnBuilder
                                        .formatRateValue(resultSet.getObject("GRANDTOTAL"
                                                        + columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                            } else {
                                // Non-rate values are formatted to the requested digits, and NULL
                                // and a Double equal to 0.0 both give null. The zero test is
                                // Object.equals with 0D, so it matches only when the driver
                                // returns the value as a Double.
                                optionalValues[j] =
                                        resultSet.getObject(columnPlaceholderName) == null
                                                ? null
                                                : resultSet.getObject(columnPlaceholderName)
                                                .equals(0D)
                                                ? null
                                                : Formatter
                                                .formatFloatingPoint(String
                                                                .valueOf(resultSet.getDouble(columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint());
                                // The grand total uses the same null and zero rules.
                                grandTotalOptionalValues[j] =
                                        resultSet.getObject("GRANDTOTAL"
                                                        + columnPlaceholderName) == null
                                                ? null
                                                : resultSet.getObject("GRANDTOTAL"
                                                        + columnPlaceholderName)
                                                .equals(0D)
                                                ? null
                                                : Formatter
                                                .formatFloatingPoint(String
                                                                .valueOf(resultSet.getDouble("GRANDTOTAL"
                                                                + columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint());
                            }
                        }
                    }
                    // LinkedHashMap keeps the Dim_Date column order, so the date pivot map and the
                    // grand total list line up entry by entry.
                    Map<String, Object> datePivotValues = new LinkedHashMap<>();
                    List<Object> grandTotalDatePivotEntities = new ArrayList<>();
                    for (String date : request.getCustomRawDateColumnList()) {
                        // Bill count values are kept exactly as returned, since they are counts;
                        // other measures are formatted to the requested digits. A missing value
                        // stays null.
                        Object v =
                                resultSet.getObject(date) != null
                                        && !request.getCustomDateColumn().equals("billCount")
                                        ? Formatter
                                        .formatFloatingPoint(String
                                                        .valueOf(resultSet.getDouble(date)),
                                        request.getDigitsAfterFloatPoint())
                                        : resultSet.getObject(date);
                        datePivotValues.put(date, v);
                        // Grand total for the same date, read from the SUM column that declareSums
                        // built, with the same formatting rule.
                        v = resultSet.getObject("SUM" + date) != null
                                && !request.getCustomDateColumn().equals("billCount")
                                ? Formatter
                                .formatFloatingPoint(String
                                                .valueOf(resultSet.getDouble("SUM" + date)),
                                request.getDigitsAfterFloatPoint())
                                : resultSet.getObject("SUM" + date);
                        grandTotalDatePivotEntities.add(v);
                    }

                    // The line number is read once so the gsmNo lambda can capture it.
                    String gsmNo =
                            resultSet.getObject("GSMNO") == null
                                    ? null
                                    : resultSet.getString("GSMNO");
                    // Each field's guard mirrors the columns query selected: sumOfColumns and
                    // columns leave the pivoted measure out, item columns exist only with a type
                    // filter, and a billCount pivot drops every plain measure. Reading a column
                    // the SELECT omitted would throw, so any change to those helpers must change
                    // these guards too. RCOUNT gives the total row count for paging.
                    return BillListPersonReport
                            .builder()
                            .firstName(((ResultSetProcessor) () -> {
                                // Exports get the plain name. The screen gets ActionableData whose
                                // values come from ReportUtility, with "organization" and "user"
                                // as target and the user id.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return name;
                                } else {
                                    return ActionableData.builder()
                                            .text(name).values(ReportUtility
                                                    .buildActionableDataValue(
                                                    "organization", "user", name, value))
                                            .build();
                                }
                            }).process())
                            .organizationId(value)
                            .lineType(
                                    resultSet.getObject("LINETYPE") == null
                                            ? null
                                            : resultSet.getString("LINETYPE"))
                            .gsmNo(((ResultSetProcessor) () -> {
                                // Same export split for the line number, with "gsm-line" and
                                // "gsmNo" as target.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return gsmNo;
                                } else {
                                    return ActionableData.builder()
                                            .text(gsmNo).values(ReportUtility
                                                    .buildActionableDataValue("gsm-line",
                                                    "gsmNo", gsmNo))
                                            .build();
                                }
                            }).process())
                            .title(
                                    resultSet.getObject("TITLE") == null
                                            ? null
                                            : resultSet.getString("TITLE"))
                            .organization(
                                    resultSet.getObject("ORGANIZATION") == null
                                            ? null
                                            : resultSet.getString("ORGANIZATION"))
                            .itemCost(
                                    request.getHasTypeFilter()
                                            && !request.getCustomDateColumn()
                                                .equals("itemCost")
                                            && !request.getCustomDateColumn().equals("billCount")
                                            ? resultSet.getObject("ITEMBILLCOST") == null
                                                ? null
                                                : Formatter
                                                .formatFloatingPoint(String
                                                                .valueOf(resultSet.getDouble("ITEMBILLCOST")),
                                                request.getDigitsAfterFloatPoint())
                                            : null)
                            .itemDiscountedCost(
                                    request.getHasTypeFilter()
                                            && !request.getCustomDateColumn()
                                                .equals("itemDiscountedCost")
                                            && !request.getCustomDateColumn().equals("billCount")
                                            ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null
                                            ? null
                                            : Formatter
                                                    .formatFloatingPoint(String
                                                                    .valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint())
                                            : null)
                            .cost(
                                    !request.getCustomDateColumn().equals("cost")
                                            && !request.getCustomDateColumn().equals("billCount")
                                            && resultSet.getObject("BILLCOST") != null
                                            ?
                                                   Formatter
                                                    .formatFloatingPoint(String
                                                                    .valueOf(resultSet.getDouble("BILLCOST")),
                                                    request.getDigitsAfterFloatPoint())
                                            : null)
                            .domesticCostLimit(
                                    !request.getCustomDateColumn().equals("calculatedDiff")
                                            && !request.getCustomDateColumn().equals("billCount")
                                            &&
                                            resultSet.getObject("CALCULATEDDIFF") != null
                                            ?  Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint())
                                            : null)
                            .calculatedCost(
                                    !request.getCustomDateColumn().equals("calculatedCost")
                                            && !request.getCustomDateColumn().equals("billCount")
                                            && resultSet.getObject("DISCOUNTEDCOST") != null
                                            ? Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint())
                                            : null)
                            .billCount(
                                    request.getCustomDateColumn().equals("billCount")
                                            ? null
                                            : resultSet.getString("BILLCOUNT"))

                            .rCount(resultSet.getLong("RCOUNT"))

                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)

                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)

                            .grandTotalBillCount(
                                    request.getCustomDateColumn().equals("billCount")
                                            ? null
                                            : String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(
                                    request.getCustomDateColumn().equals("cost")
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .grandTotalItemBillCost(
                                    request.getHasTypeFilter()
                                            && !request.getCustomDateColumn().equals("itemCost")
                                            ?   Formatter
                                    .formatFloatingPoint(String
                                                    .valueOf(
                                                            resultSet.getDouble("GRANDTOTALITEMBILLCOST")),
                                            request.getDigitsAfterFloatPoint())
                                            : null)
                            .grandTotalItemDiscountedCost(
                                    request.getHasTypeFilter()
                                            && !request.getCustomDateColumn()
                                                .equals("itemDiscountedCost")
                                            ? Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet
                                                                            .getDouble("GRANDTOTALITEMDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint())
                                            : null)

                            .grandTotalDiscountedCost(
                                    request.getCustomDateColumn().equals("calculatedCost")
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))

                            .grandTotalCalculatedDiff(
                                    request.getCustomDateColumn().equals("calculatedDiff")
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()))

                            .datePivot(datePivotValues).grandTotalDatePivot(grandTotalDatePivotEntities)
                            .build();
                });
    }

    /**
     * Runs the detail query and maps each row. Rows of one group share a DENSERANK and carry both
     * per-row values and group totals.
     */
    @Override
    public List<BillListPersonReport> getBillDetail(BillListReportRequest request,
                                                    ResourceBundle bundle,
                                                    boolean showBillDate) {
        // The "date" detail already uses the bill date as TYPE, so the separate date column is
        // suppressed for it.
        boolean showDate = showBillDate && !"date".equals(request.getDetail());
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Binds the two named parameters used by the third-level type labels.
        // ResourceBundle.getString throws MissingResourceException if a key is absent.
        mapParams.addValue("discount", bundle.getString("Discount"));
        mapParams.addValue("bulkDiscount", bundle.getString("Bulk_discount"));
        return jdbcTemplate.query(
                detailQueryBuilder(request, showDate, bundle).toString(),
                mapParams,
                (resultSet, rowNum) -> {

                    String name =
                            resultSet.getObject("FIRSTNAME") == null
                                    ? null
                                    : resultSet.getString("FIRSTNAME");
                    Long value =
                            resultSet.getObject("USERID") == null
                                    ? null
                                    : resultSet.getLong("USERID");

                    // Object arrays hold either formatted strings or null.
                    Object[] optionalValues = new Object[0];
                    Object[] optionalDetailValues = new Object[0];
                    Object[] grandTotalOptionalValues = new Object[0];
                    int numOptionalColumns = 0;
                    if (request.isHasCustomColumnDefinitions()) {
                        // Five slots at most, as in getBillList.
                        numOptionalColumns =
                                Math.min(request.getCustomColumnDefinitions().size(), 5);
                        optionalValues = new Object[numOptionalColumns];
                        optionalDetailValues = new Object[numOptionalColumns];
                        grandTotalOptionalValues = new Object[numOptionalColumns];
                        for (int j = 0; j < numOptionalColumns; j++) {
                            // Three aliases per definition: the placeholder for the group total,
                            // the placeholder plus "DETAIL" for this row, and "GRANDTOTAL" plus
                            // the placeholder.
                            String columnPlaceholderName =
                                    request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                            boolean isRate =
                                    request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            String cValue;
                            String dValue;
                            String grandTotalValue;
                            // Rate columns, marked by "%" in their name, go through
                            // formatRateValue; the others are formatted only when they are not
                            // NULL.
                            if (isRate) {
                                cValue =
                                        CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                                dValue =
                                        CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName + "DETAIL"),
                                        request.getDigitsAfterFloatPoint());
                                grandTotalValue =
                                        CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL"
                                                        + columnPlaceholderName),
                                        request.getDigitsAfterFloatPoint());
                            } else {
                                cValue =
                                        resultSet.getObject(columnPlaceholderName) == null
                                                ? null
                                                : Formatter
                                                .formatFloatingPoint(String
                                                                .valueOf(resultSet.getDouble(columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint());
                                dValue =
                                        resultSet.getObject(columnPlaceholderName + "DETAIL") == null
                                                ? null
                                                : Formatter
                                                .formatFloatingPoint(String
                                                                .valueOf(resultSet.getDouble(columnPlaceholderName + "DETAIL")),
                                                request.getDigitsAfterFloatPoint());
                                grandTotalValue =
                                        resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                                                ? null
                                                : Formatter
                                                .formatFloatingPoint(String
                                                                .valueOf(resultSet.getDouble("GRANDTOTAL"
                                                                + columnPlaceholderName)),
                                                request.getDigitsAfterFloatPoint());
                            }
                            // A zero value is blanked after formatting. The null check comes first
                            // because getDouble also returns 0 for NULL.
                            optionalValues[j] =
                                    Objects.nonNull(cValue)
                                            && resultSet.getDouble(columnPlaceholderName) == 0
                                            ? null
                                            : cValue;
                            // Same zero rule for the row-level DETAIL value.
                            optionalDetailValues[j] =
                                    Objects.nonNull(dValue)
                                            && resultSet.getDouble(columnPlaceholderName + "DETAIL")
                                            == 0 ? null : dValue;
                            // Same zero rule for the grand total.
                            grandTotalOptionalValues[j] =
                                    Objects.nonNull(grandTotalValue)
                                            && resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)
                                            == 0 ? null : grandTotalValue;
                        }
                    }
                    String gsmNo =
                            resultSet.getObject("GSMNO") == null
                                    ? null
                                    : resultSet.getString("GSMNO");
                    // "-" marks the merged overflow row, whose bill date selectBillDateLimit set
                    // to NULL. The value is an empty string when dates are hidden.
                    String billDate =
                            showDate
                                    ? (resultSet.getObject("BILLDATE") == null
                                    ? "-"
                                    : resultSet.getString("BILLDATE"))
                                    : "";
                    // A NULL BILLCOUNT, which marks the merged 'DIGER' row, maps to "-1", as does
                    // a NULL TOTALBILLCOUNT, and a NULL TYPE maps to "-". Detail fields take the
                    // per-row columns, while the plain fields take the TOTAL columns, which are
                    // constant within a group. DISTINCTCOUNT and DENSERANK pass through unchanged.
                    return BillListPersonReport
                            .builder()
                            .organization(
                                    resultSet.getObject("ORGANIZATION") == null
                                            ? null
                                            : resultSet.getString("ORGANIZATION"))
                            .organizationId(value)
                            .firstName(((ResultSetProcessor) () -> {
                                // Exports get the plain name.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return name;
                                } else {
                                    // With dates shown, the link also carries the row's bill date,
                                    // through buildMultipleActionableDataValueWithCustomRange.
                                    if (showDate) {
                                        return MultipleActionableData.builder()
                                                .text(name).values(ReportUtility
                                                        .buildMultipleActionableDataValueWithCustomRange("organization",
                                                        "user", name, value,  billDate))
                                                .build();
                                    } else {
                                        return ActionableData.builder()
                                                .text(name).values(ReportUtility
                                                        .buildActionableDataValue("organization",
                                                        "user", name, value))
                                                .build();
                                    }

                                }
                            }).process())
                            .lineType(
                                    resultSet.getObject("LINETYPE") == null
                                            ? null
                                            : resultSet.getString("LINETYPE"))
                            .gsmNo(((ResultSetProcessor) () -> {
                                // Same export and date split for the line number.
                                if (Objects.nonNull(request.getExportDefinition())) {
                                    return gsmNo;
                                } else {
                                    if (showDate) {
                                        return MultipleActionableData.builder()
                                                .text(gsmNo).values(ReportUtility
                                                        .buildMultipleActionableDataValueWithCustomRange("gsm-line",
                                                        "gsmNo", gsmNo, billDate))
                                                .build();
                                    } else {
                                        return ActionableData.builder()
                                                .text(gsmNo).values(ReportUtility
                                                        .buildActionableDataValue("gsm-line",
                                                        "gsmNo", gsmNo))
                                                .build();
                                    }

                                }
                            }).process())
                            .title(
                                    resultSet.getObject("TITLE") == null
                                            ? null
                                            : resultSet.getString("TITLE"))
                            .billCountDetail(
                                    resultSet.getObject("BILLCOUNT") == null
                                            ? "-1"
                                            : String.valueOf(resultSet.getInt("BILLCOUNT")))
                            .costDetail(
                                    resultSet.getObject("BILLCOST") == null
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("BILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedDiffDetail(
                                    resultSet.getObject("CALCULATEDDIFF") == null
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("CALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedCostDetail(
                                    resultSet.getObject("DISCOUNTEDCOST") == null
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("DISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))

                            .optional1Detail(numOptionalColumns >= 1 ? optionalDetailValues[0] : null)
                            .optional2Detail(numOptionalColumns >= 2 ? optionalDetailValues[1] : null)
                            .optional3Detail(numOptionalColumns >= 3 ? optionalDetailValues[2] : null)
                            .optional4Detail(numOptionalColumns >= 4 ? optionalDetailValues[3] : null)
                            .optional5Detail(numOptionalColumns >= 5 ? optionalDetailValues[4] : null)

                            .type1NullCheck(resultSet.getInt("TYPE1NULLCHECK"))
                            .type(
                                    resultSet.getObject("TYPE") == null
                                            ? "-"
                                            : resultSet.getString("TYPE"))

                            .billDate(billDate)

                            .billCount(
                                    resultSet.getObject("TOTALBILLCOUNT") == null
                                            ? "-1"
                                            : String.valueOf(resultSet.getInt("TOTALBILLCOUNT")))
                            .cost(
                                    resultSet.getObject("TOTALBILLCOST") == null
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("TOTALBILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .domesticCostLimit(
                                    resultSet.getObject("TOTALCALCULATEDDIFF") == null
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("TOTALCALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()))
                            .calculatedCost(
                                    resultSet.getObject("TOTALDISCOUNTEDCOST") == null
                                            ? null
                                            : Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("TOTALDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))

                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                            .denseRank(resultSet.getInt("DENSERANK"))
                            .rCount(resultSet.getLong("RCOUNT"))

                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)


                            .grandTotalBillCount(String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                            .grandTotalBillCost(
                                    Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(
                                    Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")),
                                            request.getDigitsAfterFloatPoint()))
                            .grandTotalCalculatedDiff(
                                    Formatter
                                            .formatFloatingPoint(String
                                                            .valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")),
                                            request.getDigitsAfterFloatPoint()))
                            .build();
                });
    }
    private StringBuilder query(BillListReportRequest request,
                                ResourceBundle bundle,
                                boolean showDate) {
        BillReportsFilter filter = new BillReportsFilter();
        // The WHERE text is later written inside the dynamic literal, which is why its quotes are
        // doubled before it is appended.
        String filters = filter.getWhereClause(request).toString();
        // Appended twice, once after each Dim_Date aggregation, so both column lists cover the
        // same dates.
        String dimDateFilters = filter.getDimDateClause(request).toString();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each custom column adds its formula aliased by its placeholder, and a grand total
        // formula aliased "GRANDTOTAL" plus the placeholder; these are the names getBillList
        // reads.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ").append(customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames
                        .append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder result = new StringBuilder();
        // Same date type split as resolveDColumns. The two must agree, or the stored names will
        // not match the pivoted columns.
        boolean nonRelativeDate = request.getDateType().equals(8)
                || request.getDateType().equals(9);
        // The sort key without its leading "-". The direction is read again from request.getSort()
        // wherever an ORDER BY is written.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort())
                && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Item sorts are recognised with or without the "-".
        boolean isItemOrder =
                request.getSort().strip().replace("-", "")
                        .equals("itemCost");
        boolean isItemDiscountedOrder =
                request.getSort().strip().replace("-", "")
                        .equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort())
                && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Item columns exist only with a type filter, so without one an item sort falls back to
        // organization.
        if ((isItemOrder || isItemDiscountedOrder)
                && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }

        // Relative date types use the months-ago fragments, and declareQuotedColumnsMonthsAgo
        // declares the @currentDate that the raw variant after it reads. The wrapper opened by
        // fromSelectAll lets the custom formulas refer to columns computed in the select inside
        // it.
        result.append(nonRelativeDate ? declareQuotedColumns : declareQuotedColumnsMonthsAgo)
                .append(dimDateFilters)
                .append(nonRelativeDate ? declareRawColumns : declareRawColumnsMonthsAgo)
                .append(dimDateFilters)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request))
                .append(customGrandTotalColumnNames)
                .append(request.isHasCustomColumnDefinitions() ? fromSelectAll : "")
                .append(customColumnFormulasAndNames)
                .append(selectGroupedSum).append(groupedSumOfColumns(request))
                .append(midSelects)
                .append(startInnerQuery)
                .append(bundle.getString("Voice"))
                .append(lineType2).append(bundle.getString("Data_Line")).append(lineType3)
                .append(bundle.getString("M2M")).append(lineType4).append(bundle.getString("Pos_Line"))
                .append(lineType5).append(bundle.getString("FCT_Line")).append(closeLineTypes)
                .append(!nonRelativeDate ? selectBillMonth : "")
                .append(remainingInnerQuery)
                .append(request.getHasTypeFilter() ? remainingQueryItem : "")
                .append(fromTables);
        // The bill item joins, the item sums and groupBy come together: the sums need the join,
        // and the aggregate needs the GROUP BY.
        if (request.getHasTypeFilter()) {
            result.append(joinBillItems);
        }
        // Doubles every single quote so the WHERE text stays inside the dynamic literal: a value
        // 'x' becomes ''x''.
        result.append(filters.replace("'","''"));
        if (request.getHasTypeFilter()) {
            result.append(groupBy);
        }
        // Closes the pivot source, pivots the measure named for the custom date column over
        // @Columns, then groups. The unit value filter from BillReportsUtility sits between the
        // pivot and the GROUP BY.
        result.append(closeInnerQuery)
                .append(pivot)
                .append(BillReportsUtility.BILL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                .append(nonRelativeDate ? closePivot : closePivotMonthsAgo)
                .append(closeBeforeSum)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(groupByAll)
                .append(columns(request))
                .append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "");
        // Appends the ORDER BY, which SQL Server requires for the OFFSET and FETCH that follow.
        sort(request, result, tempSort,false);
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop =
                !request.getPage().equals(1)
                        && Objects.nonNull(request.getTop())
                        && request.getPerPage() * request.getPage()
                        > request.getTop();
        // Page window from ReportHelper. RCOUNT was computed before this window, so it still
        // reflects all rows.
        result
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // Ends the literal that declareDynamicPivotQuery opened, completing the SET
        // @DynamicPivotQuery statement.
        result.append("' ");
        // Only now does the batch run the string it has assembled.
        result.append(exec);
        getLogger().debug("QUERY:: " + result);
        return result;
    }


    /**
     * Grand totals for the list query, leaving out the measure the PIVOT consumed, since its
     * column no longer exists there. With "cost" the SUM(BILLCOST) text is removed, and
     * "billCount" returns fixed zero totals instead. Returns empty text when no custom date column
     * is set.
     */
    private String sumOfColumns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfBillCount).append(sumOfBillCost).append(sumOfDiscountedCost)
                .append(sumOfCalculatedCost)
                .append(request.getHasTypeFilter() ? sumOfItemBillCost : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCost : "");
        // String.replace removes the exact text of one fragment, which works because each fragment
        // appears only once in the built string.
        switch (request.getCustomDateColumn()) {
            case "billCount": return zeroGrandTotal
                    + (request.getHasTypeFilter() ? zeroGrandTotalItemCost.toString() : "");
            case "cost": return sumOfColumns.toString().replace(sumOfBillCost, "");
            case "calculatedCost": return sumOfColumns.toString().replace(sumOfDiscountedCost, "");
            case "calculatedDiff": return sumOfColumns.toString().replace(sumOfCalculatedCost, "");
            case "itemCost": return sumOfColumns.toString().replace(sumOfItemBillCost, "");
            case "itemDiscountedCost": return sumOfColumns.toString().replace(sumOfItemDiscountedCost, "");
            default: return sumOfColumns.toString();
        }
    }
    /**
     * Plain measure names for the final GROUP BY, minus the pivoted one. "billCount" returns
     * nothing, and getBillList reads no plain measures in that case.
     */
    private String columns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(billCount).append(billCost).append(discountedCost)
                .append(calculatedCost)
                .append(request.getHasTypeFilter() ? itemBillCost : "")
                .append(request.getHasTypeFilter() ? itemDiscountedCost : "");
        switch (request.getCustomDateColumn()) {
            case "billCount": return "";
            case "cost": return sumOfColumns.toString().replace(billCost, "");
            case "calculatedCost": return sumOfColumns.toString().replace(discountedCost, "");
            case "calculatedDiff": return sumOfColumns.toString().replace(calculatedCost, "");
            case "itemCost": return sumOfColumns.toString().replace(itemBillCost, "");
            case "itemDiscountedCost": return sumOfColumns.toString().replace(itemDiscountedCost, "");
            default: return sumOfColumns.toString();
        }
    }

    /**
     * Per line and organization sums of the same measures, with the same exclusion rules, so the
     * select and the GROUP BY name the same columns.
     */
    private String groupedSumOfColumns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfBillCountPartition).append(sumOfBillCostPartition).append(sumOfDiscountedCostPartition)
                .append(sumOfCalculatedCostPartition)
                .append(request.getHasTypeFilter() ? sumOfItemBillCostPartition : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCostPartition : "");
        switch (request.getCustomDateColumn()) {
            case "billCount": return "";
            case "cost": return sumOfColumns.toString().replace(sumOfBillCostPartition, "");
            case "calculatedCost": return sumOfColumns.toString().replace(sumOfDiscountedCostPartition, "");
            case "calculatedDiff": return sumOfColumns.toString().replace(sumOfCalculatedCostPartition, "");
            case "itemCost": return sumOfColumns.toString().replace(sumOfItemBillCostPartition, "");
            case "itemDiscountedCost": return sumOfColumns.toString().replace(sumOfItemDiscountedCostPartition, "");
            default: return sumOfColumns.toString();
        }
    }

    private StringBuilder detailQueryBuilder(
            BillListReportRequest request,
            boolean showDate,
            ResourceBundle bundle) {
        BillReportsFilter filter = new BillReportsFilter();
        StringBuilder queryBuilder = new StringBuilder();
        // Sort key without "-"; each sort helper reads the direction from request.getSort() again.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort())
                && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Five lists per custom column: the row formula aliased as the placeholder plus "DETAIL",
        // the placeholder itself, the per-row SUM of the DETAIL value, the group total formula and
        // the grand total formula.
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customTotalColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames
                        .append(", ").append(customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customColumnNames
                        .append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames
                        .append(", ").append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                // ":detail" in a total formula is replaced by the group key, "GSMNO,ORGANIZATION"
                // plus ", BILLDATE" when dates are shown, which matches the partitions of
                // selectSum and selectSumWithBillDate.
                customTotalColumnNames
                        .append(", ").append(customColumnDefinition.getTotalColumnFormula()
                                .replace(":detail",
                                        "GSMNO,ORGANIZATION"
                                        + (showDate ? ", BILLDATE" : ""))).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames
                        .append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        boolean isLineTypeDetail = Objects.nonNull(request.getDetail())
                && request.getDetail().equals("linetype");
        // A null row count gives @limit 5.
        queryBuilder
                .append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ")
                .append(outerOuterSelectDetail).append(customGrandTotalColumnNames)
                .append(fromSelectAll).append(" FROM ( SELECT ")
                .append(openDenseRank);
        // The ORDER BY inside DENSE_RANK decides the group order, and its group key tie-breakers
        // keep each group on its own rank.
        sortDenseRank(request, queryBuilder, tempSort, showDate);
        queryBuilder.append(closeDenseRank);
        // The bill date column is added only when dates are shown, together with the BILLDATE
        // partitions chosen below.
        if (showDate) {
            queryBuilder.append(selectBillDateLimit);
        }
        queryBuilder.append(outerSelectDetail).append(customDetailColumnNames).append(customColumnNames);
        // Date-shown queries also partition the totals and row numbers by BILLDATE.
        queryBuilder
                .append(showDate ? selectSumWithBillDate : selectSum).append(customTotalColumnNames)
                .append(showDate ? selectLimitRowNumberWithDate : selectLimitRowNumber)
                .append(customColumnFormulasAndDetailNames);
        // MIN_DELTA and MAX_DELTA filters compare a MIN or MAX taken over delta columns, which
        // needs one more nested layer: the window columns are appended to the current select list,
        // and fromSelectAll opens the layer below it.
        List<DetailValueFilters> rangeDeltaValueFilters =
                request.getDetailValueFilters()
                        .stream()
                        .filter(dvf1 ->
                                DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf1.getFunction())
                        || (DetailFilterFunctions.MAX_DELTA.getValue().equals(dvf1.getFunction())))
                        .collect(Collectors.toCollection(ArrayList::new));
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
                }
            }
            // Opens the layer that computes the LEAD columns, below the one holding the MIN and
            // MAX columns.
            queryBuilder.append(fromSelectAll);
        }
        // Every delta filter needs the LEAD copy of its delta column in this layer. indexOf
        // searches the whole query built so far, so the copy is not added twice when several
        // filters test one column.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters()
                    .stream()
                    .distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            // distinct uses DetailValueFilters.equals, so only filters that method considers equal
            // are dropped.
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                if (detailValueFilters.getFunction().equals(DetailFilterFunctions.DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MIN_DELTA.getValue())
                        || detailValueFilters.getFunction().equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
                    switch (detailValueFilters.getColumn()) {
                        case "billCount" :
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCount.toString()) == -1
                                    ? setLeadDeltaBillCount : "");
                            break;
                        case "cost" :
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaBillCost.toString()) == -1
                                    ? setLeadDeltaBillCost : "");
                            break;
                        case "calculatedCost" :
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaDiscountedCost.toString()) == -1
                                    ? setLeadDeltaDiscountedCost : "");
                            break;
                        case "calculatedDiff" :
                            queryBuilder.append(queryBuilder.indexOf(setLeadDeltaCalculatedDiff.toString()) == -1
                                    ? setLeadDeltaCalculatedDiff : "");
                            break;
                    }
                }
            }
        }
        // Opens the layer that selects the base columns and computes the minimum, maximum, average
        // and delta values.
        queryBuilder.append(fromSelect);
        if (showDate) {
            queryBuilder.append(fullDate);
        }
        queryBuilder
                .append(selectAndRowNumber);
        // setDetailColumns adds the window column each filter needs, once per alias.
        if (request.isHasDetailValueFilters()) {
            List<DetailValueFilters> uniqueDetailFilters = request.getDetailValueFilters()
                    .stream()
                    .distinct()
                    .collect(Collectors.toCollection(ArrayList::new));
            for (DetailValueFilters detailValueFilters : uniqueDetailFilters) {
                switch (detailValueFilters.getColumn()) {
                    case "billCount" :
                        setDetailColumns(queryBuilder, detailValueFilters, setMinBillCount.toString(),
                                setMaxBillCount.toString(), setAvgBillCount.toString(),
                                setDeltaBillCount.toString());
                        break;
                    case "cost" :
                        setDetailColumns(queryBuilder, detailValueFilters, setMinBillCost.toString(),
                                setMaxBillCost.toString(), setAvgBillCost.toString(),
                                setDeltaBillCost.toString());
                        break;
                    case "calculatedCost" :
                        setDetailColumns(queryBuilder, detailValueFilters, setMinDiscountedCost.toString(),
                                setMaxDiscountedCost.toString(), setAvgDiscountedCost.toString(),
                                setDeltaDiscountedCost.toString());
                        break;
                    case "calculatedDiff" :
                        setDetailColumns(queryBuilder, detailValueFilters, setMinCalculatedDiff.toString(),
                                setMaxCalculatedDiff.toString(), setAvgCalculatedDiff.toString(),
                                setDeltaCalculatedDiff.toString());
                        break;
                }
            }
        }
        // Opens the DISTINCT layer that turns per-line rows into per-type rows.
        queryBuilder
                .append(fromSelect).append(distinct);
        // fullDate 1 keeps full dates; any other value, including null, groups by month.
        if (showDate) {
            if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                queryBuilder.append(fullDate);
            } else {
                queryBuilder.append(monthDate);
            }
            queryBuilder.append(selectSumDetailsShowDate);
        } else {
            queryBuilder.append(selectSumDetailsHideDate);
        }
        // Each detail level picks a TYPE expression and must add the matching type columns to both
        // the innermost SELECT and its GROUP BY; a column in one but not the other makes SQL
        // Server reject the query. The detail text must match a case exactly, and any other value
        // uses the date as TYPE.
        switch (request.getDetail()) {
            // Level 1: the first-level label alone, grouped on the first type code.
            case "Billitemtype_L1":
                queryBuilder
                        .append(type1RowDetail).append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(innerSelectType1)
                        .append(remainingInnerSelect)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(innerGroupByType1);
                break;
            // Level 2: first and second labels, grouped on both codes.
            case "Billitemtype_L2":
                queryBuilder
                        .append(type2RowDetail).append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(innerSelectType1).append(innerSelectType2)
                        .append(remainingInnerSelect)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy)
                        .append(innerGroupByType1)
                        .append(innerGroupByType2);
                break;
            // Level 3: all three labels. This is the only case that uses :discount and
            // :bulkDiscount.
            case "Billitemtype_L3":
                queryBuilder
                        .append(type3RowDetail).append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(innerSelectType1).append(innerSelectType2)
                        .append(innerSelectType3).append(remainingInnerSelect)
                        .append(filter.getWhereClause(request)).append(innerGroupBy)
                        .append(innerGroupByType1).append(innerGroupByType2).append(innerGroupByType3);
                break;
            // Item level: BillItems.LEVEL3, together with the first-level check column.
            case "Billitem":
                queryBuilder.append(level3RowDetail).append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon)
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(innerSelectType1)
                        .append(innerSelectLevel3).append(remainingInnerSelect)
                        .append(filter.getWhereClause(request)).append(innerGroupBy)
                            .append(innerGroupByType1).append(innerGroupByLevel3);
                break;
            // Line type level: TYPE is the line type label, and TYPE1NULLCHECK is NULL because
            // item types are not selected.
            case "linetype":
                queryBuilder.append(lineTypeRowDetail)
                        .append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon).append(", NULL AS TYPE1NULLCHECK ")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(remainingInnerSelect)
                        .append(filter.getWhereClause(request)).append(innerGroupBy);
                break;
            // Default: TYPE is the bill date as text, at month start unless fullDate is 1.
            default:
                if (Objects.nonNull(request.getFullDate()) && request.getFullDate().equals(1)) {
                    queryBuilder.append(fullBillDate);
                } else {
                    queryBuilder.append(monthBillDate);
                }
                queryBuilder.append(asTypeAndInnerSelectStart)
                        .append(innerSelectCommon).append(", NULL AS TYPE1NULLCHECK ")
                        .append(innerSelectLineType1).append(bundle.getString("Voice"))
                        .append(innerSelectLineType2).append(bundle.getString("Data_Line"))
                        .append(innerSelectLineType3).append(bundle.getString("M2M"))
                        .append(innerSelectLineType4).append(bundle.getString("Pos_Line"))
                        .append(innerSelectLineType5).append(bundle.getString("FCT_Line"))
                        .append(closeInnerSelectLineType).append(remainingInnerSelect)
                        .append(filter.getWhereClause(request))
                        .append(innerGroupBy);
        }
        // Closes the innermost five layers. The filters that follow apply to the layer that holds
        // the LEAD columns.
        queryBuilder.append(closeSelects);

        // The GROUP BY list starts from the base columns, and every handled filter appends the
        // column it tests.
        if (request.isHasDetailValueFilters()) {
            StringBuilder rangeDeltaGroupByBuilder =
                    new StringBuilder(rangeDeltaGroupBy.toString());
            // MIN, MAX, AVERAGE and DELTA filters go into this WHERE, joined with AND.
            List<DetailValueFilters> nonRangeDeltaValueFilters =
                    request.getDetailValueFilters()
                            .stream()
                            .filter(dvf1 ->
                                    !DetailFilterFunctions.MIN_DELTA.getValue()
                                            .equals(dvf1.getFunction())
                                            && (!DetailFilterFunctions.MAX_DELTA.getValue()
                                            .equals(dvf1.getFunction())))
                            .collect(Collectors.toCollection(ArrayList::new));
            if (!nonRangeDeltaValueFilters.isEmpty()) {
                queryBuilder.append( " WHERE ");
                for (int i = 0; i < nonRangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = nonRangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount": handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost": handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost": handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff": handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
            }
            // Range filters write the GROUP BY, close the layer with E and add their own WHERE.
            // The GROUP BY is written before the range filters append their columns, so its text
            // is saved and replaced afterwards: if a MIN_DELTA filter then adds the bill cost
            // delta and lead-delta columns, the replace puts the longer list in place of the
            // shorter one.
            if (!rangeDeltaValueFilters.isEmpty()) {
                queryBuilder
                        .append(rangeDeltaGroupByBuilder)
                        .append(closeDetailFilters)
                        .append(" WHERE ");
                String tmpRangeDeltaGroupByBuilder = rangeDeltaGroupByBuilder.toString();
                for (int i = 0; i < rangeDeltaValueFilters.size(); i++) {
                    DetailValueFilters dvf = rangeDeltaValueFilters.get(i);
                    if (i > 0) {
                        queryBuilder.append(and);
                    }
                    switch (dvf.getColumn()) {
                        case "billCount": handleBillCountDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "cost": handleCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedCost": handleCalculatedCostDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                        case "calculatedDiff": handleCalculatedDiffDetailClause(dvf, queryBuilder, rangeDeltaGroupByBuilder);
                            break;
                    }
                }
                // String.replace swaps every occurrence of the saved text, and the rebuilt builder
                // holds the final query.
                queryBuilder = new StringBuilder(queryBuilder.toString()
                        .replace(tmpRangeDeltaGroupByBuilder, rangeDeltaGroupByBuilder));
            }
        }
        // Closes the row numbering and totals layers.
        queryBuilder.append(closeAllDetailFilters);
        if (showDate) {
            queryBuilder.append(outerGroupByShowDate);
        } else {
            queryBuilder.append(outerGroupByHideDate);
        }

        // Custom column names are grouped too, since outerSelectDetail selects them without
        // aggregation.
        queryBuilder
                .append(customColumnNames)
                .append(closeGroupBy)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, true))
                .append(closeAll);

        // Pages by group rank, so a page holds count groups with all their type rows. With count
        // 10, page 3 reads ranks 21 to 30; if top is 25 and perPage times page exceeds it, the
        // upper bound becomes 25.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existTop =
                Objects.nonNull(request.getTop())
                        && request.getPerPage() * request.getPage()
                        > request.getTop();
        queryBuilder
                .append(" WHERE DENSERANK BETWEEN ")
                .append((request.getPage() - 1) * count + 1)
                .append(" AND ")
                .append(existTop ? request.getTop() : count * request.getPage());


        // The ORDER BY keeps the rows of each group together, in rank order.
        sortDetails(request, queryBuilder, tempSort, showDate);
        getLogger().debug("QUERY:: " + queryBuilder);
        return queryBuilder;
    }
    private void appendLimitedDetailColumns(
            StringBuilder queryBuilder,
            DetailValueFilters detailValueFilters,
            String min, String max, String avg,
            String delta, String leadDelta) {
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
     * Adds the MIN or MAX helper columns for one measure, each only if its text is not in the
     * query yet.
     */
    private void appendRangeDetailColumns(
            StringBuilder queryBuilder, String function,
            String minDelta, String minLeadDelta,
            String maxDelta, String maxLeadDelta) {
        if (function.equals(DetailFilterFunctions.MIN_DELTA.getValue())) {
            queryBuilder
                    .append(queryBuilder.indexOf(minDelta) == -1 ? minDelta : "")
                    .append(queryBuilder.indexOf(minLeadDelta) == -1 ? minLeadDelta : "");
        } else if (function.equals(DetailFilterFunctions.MAX_DELTA.getValue())) {
            queryBuilder
                    .append(queryBuilder.indexOf(maxDelta) == -1 ? maxDelta : "")
                    .append(queryBuilder.indexOf(maxLeadDelta) == -1 ? maxLeadDelta : "");
        }
    }
    /**
     * Adds the window column one filter needs: the per-line minimum, maximum or average, or the
     * LAG delta for any of the three delta functions. The indexOf check keeps one copy of each
     * alias.
     */
    private void setDetailColumns(StringBuilder queryBuilder, DetailValueFilters detailValueFilters,
                                  String min, String max, String avg, String delta) {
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
     * Maps a bill count filter to the bill count column names before building its condition.
     */
    private void handleBillCountDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                             StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCount.toString(),
                columnMaxBillCount.toString(), columnAvgBillCount.toString(),
                columnDeltaBillCount.toString(), columnLeadDeltaBillCount.toString(),
                rangeDeltaGroupByBuilder);
    }

    /**
     * Maps a cost filter to the bill cost column names.
     */
    private void handleCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                        StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinBillCost.toString(),
                columnMaxBillCost.toString(), columnAvgBillCost.toString(), columnDeltaBillCost.toString(),
                columnLeadDeltaBillCost.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Maps a discounted cost filter to the discounted cost column names.
     */
    private void handleCalculatedCostDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinDiscountedCost.toString(),
                columnMaxDiscountedCost.toString(), columnAvgDiscountedCost.toString(), columnDeltaDiscountedCost.toString(),
                columnLeadDeltaDiscountedCost.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Maps a calculated difference filter to its column names.
     */
    private void handleCalculatedDiffDetailClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                                  StringBuilder rangeDeltaGroupByBuilder) {
        buildBetweenClause(detailValueFilters, queryBuilder, columnMinCalculatedDiff.toString(),
                columnMaxCalculatedDiff.toString(), columnAvgCalculatedDiff.toString(), columnDeltaCalculatedDiff.toString(),
                columnLeadDeltaCalculatedDiff.toString(), rangeDeltaGroupByBuilder);
    }

    /**
     * Resolves the filter's function by its value text; a value that matches none becomes UNKNOWN,
     * which no case here handles. Each handled case appends the condition and records the tested
     * columns in the GROUP BY list that detailQueryBuilder writes.
     */
    private void buildBetweenClause(DetailValueFilters detailValueFilters, StringBuilder queryBuilder,
                                    String columnMin, String columnMax, String columnAvg, String columnDelta,
                                    String columnLeadDelta, StringBuilder rangeDeltaGroupByBuilder) {
        DetailFilterFunctions function = Arrays.stream(DetailFilterFunctions.values())
                .filter(dff -> dff.getValue().equals(detailValueFilters.getFunction()))
                .findFirst()
                .orElse(DetailFilterFunctions.UNKNOWN);
        // Both delta columns as one piece, for example ",  DELTABILLCOST ,  LEADDELTABILLCOST ".
        // It is added once, however many delta filters use the measure.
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
                appendDeltaClause(queryBuilder, columnDelta, columnLeadDelta, detailValueFilters.getMin(), detailValueFilters.getMax());
                // DELTA filters need both delta columns in the GROUP BY.
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
            case MIN_DELTA:
            case MAX_DELTA:
                // MIN_DELTA and MAX_DELTA record the plain delta columns, not their MIN or MAX
                // forms.
                appendMinMaxDeltaClause(queryBuilder, detailValueFilters, columnDelta, columnLeadDelta);
                rangeDeltaGroupByBuilder.append(rangeDeltaGroupByBuilder.indexOf(deltaAndLeadDelta) == -1 ? deltaAndLeadDelta : "");
                break;
        }
    }

    /**
     * Parses the text as a BigDecimal and writes it in plain notation: " 1e3 " becomes "1000" and
     * "12.50" stays "12.50". Text that is not a number throws NumberFormatException before
     * anything is appended, and null stays null.
     */
    private String numericLiteral(String value) {
        return value == null ? null : new BigDecimal(value.strip()).toPlainString();
    }

    /**
     * Writes an inclusive range test such as " ( MAXBILLCOST  BETWEEN 10 AND 20) "; a minimum
     * above the maximum matches nothing.
     */
    private void appendBetweenClause(StringBuilder queryBuilder, String column, String min, String max) {
        min = numericLiteral(min);
        max = numericLiteral(max);
        queryBuilder.append(" (").append(column).append(between).append(min).append(and).append(max).append(") ");
    }

    /**
     * A row passes when either its own delta or the next row's delta lies in the range, so the
     * rows on both sides of a change are kept.
     */
    private void appendDeltaClause(StringBuilder queryBuilder, String columnDelta, String columnLeadDelta,
                                   String min, String max) {
        min = numericLiteral(min);
        max = numericLiteral(max);
        queryBuilder
                .append(" (")
                .append(" (")
                .append(columnDelta).append(between).append(min).append(and).append(max).append(") ")
                .append(or).append(" (")
                .append(columnLeadDelta).append(between).append(min).append(and).append(max).append(") ")
                .append(") ");
    }

    /**
     * Prefixes MIN or MAX to the stripped column names, so " DELTABILLCOST " becomes
     * "MINDELTABILLCOST", the alias that setMinDeltaBillCost defines. Any function other than
     * MIN_DELTA takes the MAX branch, and buildBetweenClause calls this only for the two range
     * functions.
     */
    private void appendMinMaxDeltaClause(StringBuilder queryBuilder, DetailValueFilters dvf,
                                         String deltaColumn, String leadDeltaColumn) {
        String min = numericLiteral(dvf.getMin());
        String max = numericLiteral(dvf.getMax());
        queryBuilder.append(" (");
        if (DetailFilterFunctions.MIN_DELTA.getValue().equals(dvf.getFunction())) {
            queryBuilder.append(" MIN").append(deltaColumn.strip()).append(between)
                    .append(min)
                    .append(and).append(max).append(or)
                    .append(" MIN").append(leadDeltaColumn.strip()).append(between)
                    .append(min).append(and).append(max);
        } else {
            queryBuilder.append(" MAX").append(deltaColumn.strip()).append(between)
                    .append(min).append(and)
                    .append(max).append(or)
                    .append(" MAX").append(leadDeltaColumn.strip()).append(between)
                    .append(min).append(and).append(max);
        }
        queryBuilder.append(") ");
    }

    /**
     * Writes the list query's ORDER BY from the sort key and its "-" prefix. query always passes
     * showDate false, so "billDate" sorts by FIRSTNAME and the item sorts add no date.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "gsmNo":
                result
                        .append(" ORDER BY GSMNO ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "firstName":
                result
                        .append(" ORDER BY FIRSTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "title":
                result
                        .append(" ORDER BY TITLE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organization":
                result
                        .append(" ORDER BY ORGANIZATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "billDate":
                if (showDate) {
                    result
                            .append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    result
                            .append(" ORDER BY FIRSTNAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "lineType":
                result
                        .append(" ORDER BY LINETYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                result
                        .append(" ORDER BY BILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY DISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;

            case "domesticCostLimit":
                result
                        .append(" ORDER BY CALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;

            case "itemCost":
                result.append(" ORDER BY ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "itemDiscountedCost":
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            default:
                // A sort key equal to one of the raw date names sorts by that pivoted column. The
                // name goes in brackets only after it has matched the list read from Dim_Date.
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        && request.getCustomRawDateColumnList()
                        .stream()
                        .anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    result
                            .append(" ORDER BY [").append(tempSort).append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if (request.isHasCustomColumnDefinitions()) {
                    // optional1 to optional5 are accepted only when a custom definition uses that
                    // placeholder; any other key sorts by FIRSTNAME ascending.
                    if ("optional1".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))
                    ) {
                        result.append(" ORDER BY ").append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))
                    ) {
                        result.append(" ORDER BY ").append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))
                    ) {
                        result.append(" ORDER BY ").append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");

                    } else {
                        result.append(" ORDER BY FIRSTNAME ASC");
                    }
                } else {
                    result.append(" ORDER BY FIRSTNAME ASC");
                }
        }
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK. DENSE_RANK gives equal values equal ranks, so every
     * branch ends with the group key columns: without them, two lines with the same TOTALBILLCOST
     * would share a rank and be paged as one group.
     */
    private void sortDenseRank(BillListReportRequest request, StringBuilder result,
                               String tempSort, boolean showDate) {
        // Direction text shared by every branch.
        StringBuilder sorting =
                new StringBuilder(request.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort) {
            case "gsmNo":
                result
                        .append(" ORDER BY GSMNO ")
                        .append(sorting)
                        .append(",ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "firstName":
                result
                        .append(" ORDER BY FIRSTNAME ")
                        .append(sorting)
                        .append(", GSMNO,ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "title":
                result
                        .append(" ORDER BY TITLE ")
                        .append(sorting)
                        .append(", GSMNO,ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "organization":
                result
                        .append(" ORDER BY ORGANIZATION ")
                        .append(sorting)
                        .append(", GSMNO ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "billDate":
                if (showDate) {
                    result
                            .append(" ORDER BY BILLDATE ")
                            .append(sorting)
                            .append(", GSMNO,ORGANIZATION  ");
                } else {
                    result
                            .append(" ORDER BY ORGANIZATION ")
                            .append(sorting)
                            .append(", GSMNO ");
                }
                break;
            // These branches sort groups by the TOTAL columns, which are constant within a group,
            // so all rows of one group still share a rank.
            case "billCount":
                result
                        .append(" ORDER BY TOTALBILLCOUNT ")
                        .append(sorting)
                        .append(", GSMNO,ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "cost":
                result
                        .append(" ORDER BY TOTALBILLCOST ")
                        .append(sorting)
                        .append(", GSMNO,ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY TOTALDISCOUNTEDCOST ")
                        .append(sorting)
                        .append(", GSMNO,ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            case "domesticCostLimit":
                result
                        .append(" ORDER BY TOTALCALCULATEDDIFF ")
                        .append(sorting)
                        .append(", GSMNO,ORGANIZATION ")
                        .append(showDate ? ",BILLDATE " : "");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional1")
                                .append(sorting)
                                .append(", GSMNO,ORGANIZATION ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional2")
                                .append(sorting)
                                .append(", GSMNO,ORGANIZATION ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional3")
                                .append(sorting)
                                .append(", GSMNO,ORGANIZATION ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional4")
                                .append(sorting)
                                .append(", GSMNO,ORGANIZATION ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))
                    ) {
                        result
                                .append(" ORDER BY ").append("optional5")
                                .append(sorting)
                                .append(", GSMNO,ORGANIZATION ")
                                .append(showDate ? ",BILLDATE " : "");
                    } else {
                        // Fallback that ignores the requested direction and orders by organization
                        // ascending.
                        result
                                .append(" ORDER BY ORGANIZATION ASC")
                                .append(", GSMNO ")
                                .append(showDate ? ",BILLDATE " : "");
                    }
                } else {
                    result
                            .append(" ORDER BY ORGANIZATION ASC")
                            .append(", GSMNO ")
                            .append(showDate ? ",BILLDATE " : "");
                }
        }
    }

    /**
     * Final ORDER BY. DENSERANK comes first so groups keep the order the rank gave them; then the
     * sort column and TYPE order the rows inside a group, with BILLDATE last when dates are shown.
     */
    private void sortDetails(BillListReportRequest request, StringBuilder result,
                             String tempSort, boolean showDate) {
        switch (tempSort) {
            case "gsmNo":
                result
                        .append(" ORDER BY DENSERANK,GSMNO,ORGANIZATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "firstName":
                result
                        .append(" ORDER BY DENSERANK,FIRSTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "title":
                result
                        .append(" ORDER BY DENSERANK,TITLE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "organization":
            case "billDate":
                result
                        .append(" ORDER BY DENSERANK,ORGANIZATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO ")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            case "lineType":
                result
                        .append(" ORDER BY DENSERANK,LINETYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ")
                        .append(", TYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                if (showDate) {
                    result
                            .append(", BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
                break;
            // The bill count sort orders only by the group total; the measure sorts below also
            // order rows inside a group by their own value, in the same direction.
            case "billCount":
                result
                        .append(" ORDER BY DENSERANK,TOTALBILLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ");
                break;
            case "cost":
                result
                        .append(" ORDER BY DENSERANK,TOTALBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ");
                break;
            case "calculatedCost":
                result
                        .append(" ORDER BY DENSERANK,TOTALDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ");
                break;
            case "domesticCostLimit":
                result
                        .append(" ORDER BY DENSERANK,TOTALCALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", CALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", GSMNO,ORGANIZATION ");
                break;
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))
                    ) {
                        // Custom sorts order groups by the group value and the rows inside a group
                        // by the DETAIL value.
                        result
                                .append(" ORDER BY DENSERANK, ").append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ").append("optional1").append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", GSMNO,ORGANIZATION ");
                    } else if ("optional2".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))
                    ) {
                        result
                                .append(" ORDER BY DENSERANK, ").append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ").append("optional2").append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", GSMNO,ORGANIZATION ");
                    } else if ("optional3".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))
                    ) {
                        result
                                .append(" ORDER BY DENSERANK, ").append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ").append("optional3").append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", GSMNO,ORGANIZATION ");
                    } else if ("optional4".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))
                    ) {
                        result
                                .append(" ORDER BY DENSERANK, ").append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ").append("optional4").append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", GSMNO,ORGANIZATION ");
                    } else if ("optional5".equals(tempSort)
                            && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))
                    ) {
                        result
                                .append(" ORDER BY DENSERANK, ").append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", ").append("optional5").append("DETAIL")
                                .append(request.getSort().startsWith("-") ? " DESC " : " ASC ")
                                .append(", GSMNO,ORGANIZATION ");

                    } else {
                        // Fallback: rank, then line, organization and type, all ascending.
                        result
                                .append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ");
                        if (showDate) {
                            result.append(", BILLDATE ");
                        }
                    }
                } else {
                    result
                            .append(" ORDER BY DENSERANK,GSMNO ASC, ORGANIZATION ASC, TYPE ASC ");
                    if (showDate) {
                        result.append(", BILLDATE ");
                    }
                }
        }
    }
}
