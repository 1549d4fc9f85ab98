/*
 * Builds and runs one T-SQL batch that returns a paged bill discount audit grid whose columns
 * depend on the data. The batch first collects, for the filtered lines, three name lists: distinct
 * bill item LEVEL3 names of TYPE3 7 items, discount definition names with a fixed suffix, and
 * level names whose first 18 characters match a definition. It then turns these lists into pivot,
 * sum and zero-fill column lists and runs a dynamic pivot query through sp_executesql.
 * resolveDColumns runs only the discovery part and stores the names on the request, which
 * getBillDiscountAudit reads, so it must run first.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDiscountAudit;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.IBillDiscountAuditPersonRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillDiscountAuditUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * The type Bill discount audit person repository.
 */
@Repository
public class BillDiscountAuditPersonRepository implements IBillDiscountAuditPersonRepository, LoggerSupport {

    /**
     * Runs both the discovery query and the grid query and is set once by the constructor. No
     * named parameters are bound, so an empty MapSqlParameterSource is passed on each call.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    private final StringBuilder declareQuotedColumns = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); " +
            "SELECT @Columns = CAST(STRING_AGG(CAST(QUOTENAME(LEVEL3) AS NVARCHAR(MAX)), ', ')  " +
            "WITHIN GROUP (ORDER BY LEVEL3) AS NVARCHAR(MAX)) FROM (SELECT DISTINCT BI.LEVEL3 FROM BillItems BI WITH (NOLOCK) " +
            "LEFT JOIN Lines L WITH (NOLOCK) on BI.LINEID = L.ID " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID ");

    private final StringBuilder declareWhereQuotedColumns = new StringBuilder(" AND TYPE3  IN (7)) AS DistinctColumns; ");

    private final StringBuilder declareDefinitionColumns = new StringBuilder(" DECLARE @DefinitionColumns NVARCHAR(MAX); " +
            "SELECT @DefinitionColumns = STRING_AGG(QUOTENAME(CONCAT(DEFINITION, ' Profilindeki Kalemler')), ', ')  " +
            "WITHIN GROUP (ORDER BY DEFINITION) FROM (SELECT DISTINCT DD.DEFINITION FROM DiscountDefinitions DD WITH (NOLOCK)    " +
            "LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.DISCOUNTID = DD.ID AND (DD.RATIO != 0 OR DD.RATIO IS NULL) " +
            "LEFT JOIN Lines L WITH (NOLOCK) on BI.LINEID = L.ID ");

    private final StringBuilder declareMatchedColumns = new StringBuilder(" DECLARE @MatchedColumns NVARCHAR(MAX); " +
            "WITH ColumnsList AS (SELECT TRIM(REPLACE(REPLACE(value, '[', ' '), ']', ' ')) AS ColumnValue FROM STRING_SPLIT(@Columns, ',')), " +
            "DefinitionList AS (SELECT TRIM(REPLACE(REPLACE(value, '[', ' '), ']', ' ')) AS DefinitionValue FROM STRING_SPLIT(@DefinitionColumns, ',')) " +
            "SELECT @MatchedColumns = STRING_AGG('[' + C.ColumnValue + ' %]', ', ') " +
            "FROM ColumnsList C " +
            "JOIN DefinitionList D ON LEFT(C.ColumnValue, 18) = LEFT(D.DefinitionValue, 18); ");

    private final StringBuilder declareWhereDefinitionColumns = new StringBuilder(" AND BI.ITEMTYPEID NOT IN " +
            "(SELECT ID FROM BillItemTypes WITH (NOLOCK) WHERE TYPE3 IN (7,8)) AND " +
            "(DD.DEFINITION IS NOT NULL AND TRIM(DD.DEFINITION) != '')) AS DistinctDefinitions; ");

    private final StringBuilder declareDefinitionRawColumns = new StringBuilder(" DECLARE @rawColumnsDefinition NVARCHAR(MAX); " +
            "SELECT @rawColumnsDefinition =  CAST(STRING_AGG(CAST(CONCAT(DEFINITION, ' Profilindeki Kalemler') AS NVARCHAR(MAX)), ', ')  " +
            " WITHIN GROUP (ORDER BY DEFINITION) AS NVARCHAR(MAX)) FROM (SELECT DISTINCT DD.DEFINITION " +
            " FROM DiscountDefinitions DD WITH (NOLOCK) " +
            " LEFT JOIN BillItems BI ON BI.DISCOUNTID = DD.ID AND (DD.RATIO != 0 OR DD.RATIO IS NULL) " +
            " LEFT JOIN Lines L WITH (NOLOCK) on BI.LINEID = L.ID ");

    /**
     * Closes the raw definition subquery with the same conditions as
     * declareWhereDefinitionColumns. The two must stay identical, or the raw names will no longer
     * match the pivot columns.
     */
    private final StringBuilder declareWhereRawDefinitionColumns = new StringBuilder(" AND BI.ITEMTYPEID NOT IN " +
            "(SELECT ID FROM BillItemTypes WITH (NOLOCK) WHERE TYPE3 IN (7,8)) AND " +
            "(DD.DEFINITION IS NOT NULL AND TRIM(DD.DEFINITION) != '')) AS DistinctRawDefinitions; ");

    private final StringBuilder declareRawColumns = new StringBuilder(" DECLARE @rawColumns NVARCHAR(MAX); " +
            "SELECT @rawColumns= CAST(STRING_AGG(CAST(LEVEL3 AS NVARCHAR(MAX)), ', ') " +
            "WITHIN GROUP (ORDER BY LEVEL3) AS NVARCHAR(MAX))   " +
            "FROM (SELECT DISTINCT BI.LEVEL3 FROM BillItems BI WITH (NOLOCK)  " +
            "LEFT JOIN Lines L WITH (NOLOCK) on BI.LINEID = L.ID  " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID ");

    private final StringBuilder declareRawMatchedColumns = new StringBuilder(" DECLARE @rawMatchedColumns NVARCHAR(MAX); " +
            "WITH ColumnsList AS (SELECT TRIM(REPLACE(REPLACE(value, '[', ' '), ']', ' ')) AS ColumnValue  " +
            "FROM STRING_SPLIT(@rawColumns, ',')), DefinitionList AS (  SELECT TRIM(REPLACE(REPLACE(value, '[', ' '), ']', ' ')) AS DefinitionValue " +
            "FROM STRING_SPLIT(@rawColumnsDefinition, ',')) SELECT @rawMatchedColumns = STRING_AGG(C.ColumnValue + ' %', ', ')" +
            " FROM ColumnsList C JOIN DefinitionList D ON LEFT(C.ColumnValue, 18) = LEFT(D.DefinitionValue, 18); ");

    /**
     * Closes the raw level-name subquery with the same TYPE3 condition as
     * declareWhereQuotedColumns, so the raw and quoted lists name the same columns.
     */
    private final StringBuilder declareWhereRawColumns = new StringBuilder(" AND TYPE3 IN (7)) AS DistinctRawColumns; ");

    /**
     * Replaces every list that found no names with a fixed dummy name. The dynamic query is
     * assembled with +, and in SQL Server concatenating a NULL gives NULL, so one empty list would
     * blank out the whole statement. The dummy also keeps each PIVOT IN list non-empty.
     * resolveDColumns does not include this step, so there an empty list comes back as NULL.
     */
    private final StringBuilder isNullColumns = new StringBuilder("IF @Columns IS NULL BEGIN SET @Columns = 'isNullColumn'; END " +
            "IF @DefinitionColumns IS NULL BEGIN SET @DefinitionColumns = 'isNullDefinitionColumn'; END " +
            "IF @rawColumns IS NULL BEGIN SET @rawColumns = 'isNullColumn'; END " +
            "IF @rawColumnsDefinition IS NULL BEGIN SET @rawColumnsDefinition = 'isNullDefinitionColumn'; END " +
            "IF @MatchedColumns IS NULL BEGIN SET @MatchedColumns = 'isNullMatchedColumn'; END " +
            "IF @rawMatchedColumns IS NULL BEGIN SET @rawMatchedColumns = 'isNullMatchedColumn'; END ");

    /**
     * Builds the window-aggregate fragments through temp tables, dropping each one first so it can
     * be created again in the same session. For each raw name it makes 'SUM([name]) OVER () AS
     * [SUM name]', a total over every row, which the row mapper reads as 'SUM ' plus the name. Per
     * (GSMNO, BILLDATE) it makes MAX for definition columns and SUM for level and matched columns,
     * aliased to the plain name. STRING_SPLIT on ',' leaves the space from ', ' on each value,
     * hence the trimming: 'A, B' yields [SUM A] and [SUM B].
     */
    private final StringBuilder declareSums = new StringBuilder("IF OBJECT_ID(N'tempdb..#aggColumnsBuilderDef') IS NOT NULL" +
            " DROP TABLE #aggColumnsBuilderDef; CREATE TABLE #aggColumnsBuilderDef(ColumnValueDef NVARCHAR(MAX),MaxColumnValueDef NVARCHAR(MAX)); " +
            "INSERT INTO #aggColumnsBuilderDef (ColumnValueDef, MaxColumnValueDef)" +
            " SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM ', RTRIM(LTRIM(value)), ']') AS ColumnValueDef," +
            " CONCAT('MAX(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY GSMNO,BILLDATE) AS ','[', RTRIM(LTRIM(value)) , ']') AS MaxColumnValueDef" +
            " FROM STRING_SPLIT(@rawColumnsDefinition, ','); DECLARE @sumsDEF NVARCHAR(MAX) = (SELECT STRING_AGG(ColumnValueDef, ',') FROM #aggColumnsBuilderDef);" +
            " DECLARE @maxDEF NVARCHAR(MAX) = (SELECT STRING_AGG(MaxColumnValueDef, ',') FROM #aggColumnsBuilderDef);" +
            " IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder;" +
            " CREATE TABLE #aggColumnsBuilder(ColumnValue NVARCHAR(MAX), MaxColumnValue NVARCHAR(MAX));" +
            " INSERT INTO #aggColumnsBuilder (ColumnValue, MaxColumnValue) SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM ', RTRIM(LTRIM(value)), ']') AS ColumnValue, "+
            " CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY GSMNO,BILLDATE) AS ','[', RTRIM(LTRIM(value)) , ']') AS MaxColumnValue" +
            " FROM STRING_SPLIT(@rawColumns, ',');" +
            " DECLARE @sums NVARCHAR(MAX) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder);" +
            " DECLARE @max NVARCHAR(MAX) = (SELECT STRING_AGG(MaxColumnValue, ',') FROM #aggColumnsBuilder);"+
            " IF OBJECT_ID(N'tempdb..#aggColumnsBuilderMatched') IS NOT NULL DROP TABLE #aggColumnsBuilderMatched;" +
            " CREATE TABLE #aggColumnsBuilderMatched(ColumnValue NVARCHAR(MAX),MaxColumnValue NVARCHAR(MAX));" +
            " INSERT INTO #aggColumnsBuilderMatched (ColumnValue, MaxColumnValue)" +
            " SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM ', RTRIM(LTRIM(value)), ']') AS ColumnValue, "+
            " CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY GSMNO,BILLDATE) AS ','[', RTRIM(LTRIM(value)) , ']') AS MaxColumnValue" +
            " FROM STRING_SPLIT(@rawMatchedColumns, ',');"+
            " DECLARE @sumsMatched NVARCHAR(MAX) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilderMatched);"+
            " DECLARE @maxMatched NVARCHAR(MAX) = (SELECT STRING_AGG(MaxColumnValue, ',') FROM #aggColumnsBuilderMatched);");

    /**
     * Builds 'ISNULL([name],0) AS [name]' lists for the three raw name sets, again through temp
     * tables dropped before creation. They form the select list just above the PIVOTs, so a line
     * with no value for a pivot column shows 0 instead of NULL, and later sums see numbers.
     */
    private final StringBuilder declareIsNullControl = new StringBuilder("IF OBJECT_ID(N'tempdb..#isnullColumnsBuilderDef') IS NOT NULL" +
            " DROP TABLE #isnullColumnsBuilderDef; CREATE TABLE #isnullColumnsBuilderDef(ColumnValueDef NVARCHAR(MAX));" +
            " INSERT INTO #isnullColumnsBuilderDef SELECT CONCAT('ISNULL(', QUOTENAME(RTRIM(LTRIM(value))), ',0) AS ', '[', RTRIM(LTRIM(value)), ']')" +
            " FROM STRING_SPLIT(@rawColumnsDefinition, ',');"+
            " DECLARE @isnullDEF NVARCHAR(MAX) = (SELECT STRING_AGG(ColumnValueDef, ',') FROM #isnullColumnsBuilderDef);"+
            " IF OBJECT_ID(N'tempdb..#isnullColumnsBuilder') IS NOT NULL DROP TABLE #isnullColumnsBuilder;" +
            " CREATE TABLE #isnullColumnsBuilder(ColumnValue NVARCHAR(MAX));" +
            " INSERT INTO #isnullColumnsBuilder SELECT CONCAT('ISNULL(', QUOTENAME(RTRIM(LTRIM(value))), ',0) AS ', '[', RTRIM(LTRIM(value)), ']')" +
            " FROM STRING_SPLIT(@rawColumns, ',');"+
            " DECLARE @isnull NVARCHAR(MAX) = (SELECT STRING_AGG(ColumnValue, ',') FROM #isnullColumnsBuilder); "+
            " IF OBJECT_ID(N'tempdb..#isnullColumnsBuilderMatched') IS NOT NULL DROP TABLE #isnullColumnsBuilderMatched;" +
            " CREATE TABLE #isnullColumnsBuilderMatched(ColumnValue NVARCHAR(MAX));" +
            " INSERT INTO #isnullColumnsBuilderMatched SELECT CONCAT('ISNULL(', QUOTENAME(RTRIM(LTRIM(value))), ',0) AS ', '[', RTRIM(LTRIM(value)), ']')" +
            " FROM STRING_SPLIT(@rawMatchedColumns, ',');"+
            " DECLARE @isnullMatched NVARCHAR(MAX) = (SELECT STRING_AGG(ColumnValue, ',') FROM #isnullColumnsBuilderMatched);");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); " +
            "SET @DynamicPivotQuery = N' SELECT *,COUNT(*) OVER () RCOUNT, SUM(BILLCOST) OVER() AS GRANDTOTALBILLCOST, " +
            "SUM(DISCOUNTEDCOST) OVER () AS GRANDTOTALDISCOUNTEDCOST, " +
            "SUM(CALCULATEDDIFF) OVER () AS GRANDTOTALCALCULATEDDIFF, " +
            "SUM(ORIGINALCOST) OVER () AS GRANDTOTALORIGINALCOST, " +
            " SUM(BILLDISCOUNT) OVER () AS GRANDTOTALBILLDISCOUNT, " +
            " SUM(TOTALDISCOUNT) OVER () AS GRANDTOTALTOTALDISCOUNT, " +
            "SUM(MAKTUCOST) OVER () AS GRANDTOTALMAKTUCOST, " +
            " SUM(UNDEFINEDDISCOUNT) OVER () AS GRANDTOTALUNDEFINEDDISCOUNT, " +
            " SUM(NONDISCOUNT) OVER () AS GRANDTOTALNONDISCOUNT  ");

    /**
     * Steps out of the literal to splice in the three SUM lists, then opens derived table D. Its
     * SELECT DISTINCT places the per-(GSMNO, BILLDATE) MAX and SUM columns beside the line fields.
     * Rows of one line and month that agree on all these values collapse into one.
     */
    private final StringBuilder declareDynamicQuery = new StringBuilder(",' + @sums + N',' + @sumsDEF + N',' + @sumsMatched +  ' FROM(" +
            " SELECT DISTINCT ' +  @maxDEF + ',' + @max + ',' + @maxMatched +  N', GSMNO, BILLDATE, FIRSTNAME,TITLE, ORGANIZATION,LINETYPE," +
            "BILLCOST,DISCOUNTEDCOST, CALCULATEDDIFF, ORIGINALCOST,BILLDISCOUNT,  TOTALDISCOUNT, MAKTUCOST, " +
            " UNDEFINEDDISCOUNT, NONDISCOUNT ");

    /**
     * Opens the subquery aliased C, directly above the PIVOTs, with the ISNULL lists spliced in
     * and the fixed amounts zero-filled. The outer layers therefore never see NULL in those
     * columns.
     */
    private final StringBuilder declareDynamicPivotSelect = new StringBuilder(" FROM (SELECT ' + @isnull + N','" +
            " + @isnullDEF + N',' + @isnullMatched + N', GSMNO, BILLDATE, FIRSTNAME,TITLE, ORGANIZATION,LINETYPE, ISNULL(BILLCOST,0) BILLCOST, " +
            "ISNULL(DISCOUNTEDCOST,0) DISCOUNTEDCOST, ISNULL(CALCULATEDDIFF,0) CALCULATEDDIFF, ISNULL(ORIGINALCOST,0) ORIGINALCOST, " +
            "ISNULL(BILLDISCOUNT,0) BILLDISCOUNT, ISNULL(TOTALDISCOUNT,0) TOTALDISCOUNT, " +
            " ISNULL(MAKTUCOST,0) MAKTUCOST, ISNULL(UNDEFINEDDISCOUNT,0) UNDEFINEDDISCOUNT, ISNULL(NONDISCOUNT,0) NONDISCOUNT ");

    /**
     * Grand totals of the item amount columns. Like every ITEM fragment, this is appended only
     * with a type filter, because those columns exist only when itemCostSelect and itemCostQuery
     * are part of the query.
     */
    private final StringBuilder grandTotalItem = new StringBuilder(" ,SUM(ITEMBILLCOST) OVER ()  AS GRANDTOTALITEMBILLCOST, " +
            "   SUM(ITEMDISCOUNTEDCOST) OVER ()   AS GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * Zero-filled item columns for D's DISTINCT select list, added only with a type filter.
     */
    private final StringBuilder itemColumns = new StringBuilder(" ,ISNULL(ITEMBILLCOST,0) ITEMBILLCOST,ISNULL(ITEMDISCOUNTEDCOST,0) ITEMDISCOUNTEDCOST ");

    /**
     * Passes the item columns up through subquery C, added only with a type filter.
     */
    private final StringBuilder itemColumn = new StringBuilder(" ,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");

    /**
     * Adds an extra SELECT * level, used only when custom columns exist. It is paired with
     * closeSelectAll, and both must be appended under the same condition or the parentheses will
     * not balance.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    /**
     * Subquery B gives one row per joined line, level and definition and feeds the PIVOTs.
     * ITEMCOST is divided by the count of RN = 1 rows in its (GSMNO, BILLDATE, LEVEL3) partition,
     * which is one row per definition joined onto the line. For example, a -30 item on a line with
     * three definitions becomes three rows of -10, and the pivot SUM restores -30. The CASE falls
     * back to 1 to avoid dividing by zero. The correlated subqueries sum BillItems per LINEID for
     * the fixed amount columns, each with its own TYPE3, TYPE1 or DISCOUNTID condition.
     */
    private final StringBuilder selectQuery = new StringBuilder(" FROM ( " +
            " SELECT GSMNO, BILLDATE,FIRSTNAME, TITLE,LINETYPE," +
            "ITEMCOST / " +
            "CASE WHEN SUM(CASE WHEN RN = 1 THEN 1 ELSE 0 END) OVER (PARTITION BY GSMNO, BILLDATE, LEVEL3) " +
            " = 0 THEN 1 ELSE  SUM(CASE WHEN RN = 1 THEN 1 ELSE 0 END) OVER (PARTITION BY GSMNO, BILLDATE, LEVEL3) " +
            " END AS ITEMCOST,BILLCOST,DISCOUNTEDCOST,CALCULATEDDIFF,ORGANIZATION,DEFINITION, " +
            "TotalCost,LEVEL3,  MATCHEDCOST,   MATCHDEFINITION, " +
            "(SELECT SUM(BI.COST) FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID WHERE BI.LINEID = A.LINEID " +
            "AND BIT.TYPE3 NOT IN(7,8)) AS ORIGINALCOST, " +
            "(SELECT SUM(BI.COST) FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID  " +
            "WHERE BI.LINEID = A.LINEID AND BIT.TYPE3 =8) AS BILLDISCOUNT, " +
            "(SELECT SUM(BI.COST) FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID " +
            "WHERE BI.LINEID = A.LINEID AND TYPE3 =7) AS TOTALDISCOUNT,  " +
            "(SELECT SUM(BI.COST) FROM BillItems BI LEFT JOIN BillItemTypes BIT ON BIT.ID = BI.ITEMTYPEID  " +
            "WHERE BI.LINEID = A.LINEID AND TYPE1 = 11)   AS MAKTUCOST, " +
            "(SELECT SUM(BI.COST) FROM BillItems BI WHERE BI.LINEID = A.LINEID AND DISCOUNTID IS NULL) AS UNDEFINEDDISCOUNT, " +
            "(SELECT SUM(BI.COST) FROM BillItems BI  JOIN DiscountDefinitions DD ON BI.DISCOUNTID = DD.ID " +
            "WHERE BI.ITEMTYPEID NOT IN (SELECT ID FROM BillItemTypes WHERE TYPE1 IN (11)) AND " +
            "(BI.DISCOUNTID = 0 OR DD.RATIO = 0)  AND BI.LINEID = A.LINEID) AS NONDISCOUNT ");

    /**
     * Item amounts under a type filter: window sums over the line and month, divided by
     * COUNTDEFINITION to undo the row multiplication caused by the def join. When there are no
     * definitions the sum is used as is. A sum of 120 with COUNTDEFINITION 3 becomes 40.
     */
    private final StringBuilder itemCostQuery = new StringBuilder(", CASE WHEN COUNTDEFINITION IS NULL OR COUNTDEFINITION = 0 THEN " +
            "SUM(ITEMBILLCOST) OVER(PARTITION BY GSMNO,BILLDATE) ELSE SUM(ITEMBILLCOST) OVER(PARTITION BY GSMNO,BILLDATE) / COUNTDEFINITION" +
            " END AS ITEMBILLCOST,  CASE WHEN COUNTDEFINITION IS NULL OR COUNTDEFINITION = 0 THEN" +
            " SUM(ITEMDISCOUNTEDCOST) OVER(PARTITION BY GSMNO,BILLDATE) " +
            "ELSE SUM(ITEMDISCOUNTEDCOST) OVER(PARTITION BY GSMNO,BILLDATE)  / COUNTDEFINITION END AS ITEMDISCOUNTEDCOST ");

    /**
     * The five lineType fragments form a CASE that turns LINETYPE 1 to 5 into labels read from the
     * resource bundle and placed between them. Each label sits inside doubled quotes because the
     * text is inside the dynamic literal. Any other LINETYPE gives NULL, since the CASE has no
     * ELSE. This fragment also opens derived table A, the innermost row source.
     */
    private final StringBuilder lineType1 = new StringBuilder("FROM (SELECT DISTINCT CASE WHEN LINETYPE = 1 THEN ''");

    private final StringBuilder lineType2 = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");

    private final StringBuilder lineType3 = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");

    private final StringBuilder lineType4 = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");

    private final StringBuilder lineType5 = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");

    /**
     * Ends the LINETYPE CASE; its leading doubled quote closes the last bundle label.
     */
    private final StringBuilder closeLineTypes = new StringBuilder("'' END AS LINETYPE, ");

    /**
     * Per-item columns of A. BILLDATE moves to the first of its month; a bill on day 17 goes back
     * 16 days. ORGANIZATION is the company name when the line has neither site nor department, or
     * company ID 0. Otherwise it is site plus department, and a department name holding a comma
     * keeps only the text after the first comma and its space: 'X, Y' gives site name plus ', Y'.
     * MATCHEDCOST is the item's cost negated as a percent of the definition TotalCost: cost -15 on
     * TotalCost 300 gives 5. RN feeds the divisor in selectQuery.
     */
    private final StringBuilder remainingInnerQuery = new StringBuilder(" DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE, L.USERID, L.ID AS LINEID,  " +
            "CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN ''Tanımsız'' ELSE FIRSTNAME END  AS FIRSTNAME,  " +
            "TITLE, GSMNO, BI.LEVEL3,  CASE WHEN BIT.TYPE3 IN (7) THEN BI.COST  ELSE 0 END  AS ITEMCOST, " +
            "L.COST BILLCOST,  L.DISCOUNTEDCOST,  IIF(L.DISCOUNTEDCOST IS NULL, NULL, L.COST - L.DISCOUNTEDCOST) AS CALCULATEDDIFF,  " +
            "CASE WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND  (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0  " +
            "THEN C.COMPANYNAME WHEN D.DEPARTMENTNAME LIKE ''%,%'' THEN CONCAT(S.SITENAME, '', '', SUBSTRING(D.DEPARTMENTNAME,  " +
            "CHARINDEX('','', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME)))  ELSE CONCAT(S.SITENAME, '', '', D.DEPARTMENTNAME) END  AS ORGANIZATION," +
            "DEFINITION,TotalCost,  CASE WHEN LEFT(BI.LEVEL3, 18) = LEFT(DEFINITION, 18) THEN BI.LEVEL3 + '' %'' END AS MATCHDEFINITION," +
            " CASE WHEN TotalCost != 0 AND LEFT(BI.LEVEL3, 18) = LEFT(DEFINITION, 18) THEN (((CASE WHEN BIT.TYPE3 IN (7) THEN BI.COST ELSE 0 END )*(-1)) / TotalCost) * 100 ELSE 0 END AS MATCHEDCOST, " +
            "ROW_NUMBER() OVER (PARTITION BY GSMNO, BILLDATE, BI.LEVEL3 COLLATE Latin1_General_CI_AI, DEFINITION ORDER BY (SELECT NULL)) AS RN ");
    /**
     * Item sums under a type filter: the cost of items whose TYPE3 is not 7 or 8, the discounted
     * cost, and COUNTDEFINITION, the number of non-NULL definitions per line, month and level.
     * These are aggregates, so groupByForItem must be added under the same condition.
     */
    private final StringBuilder itemCostSelect = new StringBuilder(", SUM(CASE WHEN BIT.TYPE3 NOT IN (7, 8) THEN BI.COST ELSE 0 END) AS ITEMBILLCOST," +
            "SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST,  " +
            "COUNT(DEFINITION)  OVER(PARTITION BY GSMNO,BILLDATE,BI.LEVEL3) AS COUNTDEFINITION ");

    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK)   LEFT JOIN Users U WITH (NOLOCK) " +
            "ON U.USERID = L.USERID  " +
            "LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) " +
            "on S.SITEID = L.SITEID  LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID  " +
            "LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.LINEID = L.ID  " +
            "LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID  " +
            "LEFT JOIN(SELECT DISTINCT CONCAT(DEFINITION, '' Profilindeki Kalemler'') AS DEFINITION, LINEID," +
            "SUM(BI.COST) AS TotalCost FROM DiscountDefinitions DD  WITH (NOLOCK) " +
            "LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.DISCOUNTID = DD.ID AND (DD.RATIO != 0 OR DD.RATIO IS NULL) " +
            "WHERE BI.ITEMTYPEID NOT IN (SELECT ID FROM BillItemTypes WHERE TYPE3 IN (7, 8))  GROUP BY DEFINITION,LINEID) def ON" +
            "  def.LINEID = L.ID ");

    /**
     * GROUP BY required by the itemCostSelect aggregates. It lists every non-aggregated column of
     * A, so a column added to remainingInnerQuery must also be added here.
     */
    private final StringBuilder groupByForItem = new StringBuilder(" GROUP BY LINETYPE,BILLDATE,L.USERID,L.ID,FIRSTNAME,TITLE,GSMNO,BI.LEVEL3," +
            "BIT.TYPE3,BI.COST,L.COST,L.DISCOUNTEDCOST,BI.DISCOUNTEDCOST,L.COMPANYID, L.SITEID,L.DEPARTMENTID,COMPANYNAME,DEPARTMENTNAME,SITENAME,def.DEFINITION,def.TotalCost ");

    /**
     * Closes derived table A and then B, before the PIVOTs are applied.
     */
    private final StringBuilder discountWhere = new StringBuilder(" )A ) B  ");

    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM(ITEMCOST) FOR LEVEL3 IN (' + @Columns + ') ) PVT " +
            " PIVOT ( SUM(TotalCost) FOR DEFINITION IN (' + @DefinitionColumns + ')) PVT2 PIVOT (SUM(MATCHEDCOST) " +
            "FOR MATCHDEFINITION IN (' + @MatchedColumns + N')) PVT3)C ");

    /**
     * Groups by every fixed column and, through the spliced variables, every dynamic column. A
     * fixed column added to the select lists must also be listed here.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY FIRSTNAME, TITLE, BILLDATE,BILLCOST,ORIGINALCOST,BILLDISCOUNT, " +
            "TOTALDISCOUNT, LINETYPE, GSMNO, ORGANIZATION, ' + @Columns + ', ' + @DefinitionColumns + ',' + @MatchedColumns + ', DISCOUNTEDCOST, " +
            "CALCULATEDDIFF,MAKTUCOST,NONDISCOUNT,UNDEFINEDDISCOUNT ");

    /**
     * Closes the extra level opened by fromSelectAll, only when custom columns exist.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) CUS ");

    /**
     * Adds the item columns to groupBy under the type filter.
     */
    private final StringBuilder groupByItem = new StringBuilder(" ,ITEMBILLCOST,ITEMDISCOUNTEDCOST ");
    /**
     * Runs the assembled text after the closing quote. By then the declarations earlier in the
     * batch have filled the variables that were spliced into it.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    @Override
    public void resolveDColumns(final BillListReportRequest request) throws UnprocessableEntityException {
        // Builds the lines filter the same way queryBuilder does, so the names found here match
        // the grid's pivot columns.
        final BillReportsFilter filter = new BillReportsFilter();
        final String filters = filter.getLinesWhereClause(request).toString();

        // Runs only the raw discovery part. It copies declareRawColumns into a new builder so the
        // shared field is left unchanged, inserts the lines filter before each closing fragment,
        // and ends with a SELECT that returns the three lists as one row.
        final StringBuilder query = new StringBuilder(declareRawColumns);
        query.append(filters)
                .append(declareWhereRawColumns)
                .append(declareDefinitionRawColumns)
                .append(filters)
                .append(declareWhereRawDefinitionColumns)
                .append(declareRawMatchedColumns)
                .append(" SELECT @rawColumns AS rawColumns, @rawColumnsDefinition AS rawColumnsDefinition, " +
                        "@rawMatchedColumns AS rawMatchedColumns ");
        getLogger().debug("QUERY:: " + query);

        String dates;
        try {
            // Joins the three lists with commas in the order level, definition, matched. A list
            // with no names comes back NULL and is concatenated as the text 'null'; for example,
            // no matches gives a value ending in ',null'. The row mapper treats such an entry as
            // an empty column.
            final Map<String, Object> result = jdbcTemplate.queryForMap(query.toString(), new MapSqlParameterSource());
            dates = result.get("rawColumns") + "," + result.get("rawColumnsDefinition") + "," + result.get("rawMatchedColumns");
        } catch (EmptyResultDataAccessException e) {
            // A missing result row is reported as an UnprocessableEntityException with this
            // message.
            throw new UnprocessableEntityException("Invalid Date");
        }

        // Splits on commas and strips the space each ', ' separator leaves, so 'A, B,C' becomes
        // [A, B, C]. The row mapper and sort read this list, so it must be set before
        // getBillDiscountAudit runs.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
    }

    @Override
    public List<BillDiscountAudit> getBillDiscountAudit(final ResourceBundle bundle,
                                                        final BillListReportRequest request) {
        // Maps each row of the dynamic query to a BillDiscountAudit. Fixed columns are read by
        // name, and dynamic ones by the names resolveDColumns stored on the request.
        return jdbcTemplate.query(queryBuilder(request, bundle).toString(),
                new MapSqlParameterSource(), (resultSet, rowNum) -> {
                    // Holds pivot cells keyed by column name; the LinkedHashMap keeps the sorted
                    // order built below.
                    final Map<String, Object> datePivotValues = new LinkedHashMap<>();
                    // Holds one grand total per name, in the same order as the keys of
                    // datePivotValues, with null where no total applies.
                    final List<Object> grandTotalDatePivotEntities = new ArrayList<>();

                    String[] optionalValues = {};
                    String[] grandTotalOptionalValues = {};
                    int numOptionalColumns = 0;

                    // Custom columns come back under their placeholder names, and their totals
                    // under 'GRANDTOTAL' plus that name.
                    if (request.isHasCustomColumnDefinitions()) {
                        /*
                         * Query has column named according to placeholder name.
                         * So it will not have more than 5 custom columns.
                         */
                        numOptionalColumns = Math
                                .min(request.getCustomColumnDefinitions().size(), 5);
                        // The arrays are sized to the capped count, and the builder calls below
                        // check each index against it.
                        optionalValues = new String[numOptionalColumns];
                        grandTotalOptionalValues = new String[numOptionalColumns];

                        for (int j = 0; j < numOptionalColumns; j++) {
                            final String columnPlaceholderName = request.getCustomColumnDefinitions()
                                    .get(j).getColumnPlaceholderName();

                            // A column whose display name contains '%' is a rate and is formatted
                            // by CustomColumnBuilder. Any other column becomes null when its value
                            // is null or a Double zero, and otherwise a number rounded to the
                            // requested digits.
                            final boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                            if (isRate) {
                                optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName),
                                                request.getDigitsAfterFloatPoint());
                                grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),
                                                request.getDigitsAfterFloatPoint());
                            } else {
                                optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null :
                                        resultSet.getObject(columnPlaceholderName).equals(0.) ? null :
                                                Formatter.formatFloatingPoint(
                                                        String.valueOf(resultSet.getDouble(columnPlaceholderName)),
                                                        request.getDigitsAfterFloatPoint());
                                grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null :
                                        resultSet.getObject("GRANDTOTAL" + columnPlaceholderName).equals(0.) ? null :
                                                Formatter.formatFloatingPoint(
                                                        String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)),
                                                        request.getDigitsAfterFloatPoint());
                            }
                        }
                    }

                    // Sorts the names by their first 18 characters, lowercased with Turkish casing
                    // rules, under which 'I' becomes dotless 'ı'. The sort is stable, so names
                    // sharing that prefix keep the resolveDColumns order of level, definition,
                    // matched. That puts each rate column right after its two source columns,
                    // which the grand total below relies on.
                    List<String> customColumnList = request.getCustomRawDateColumnList().stream()
                            .sorted(Comparator.comparing(s ->
                                    s.substring(0, Math.min(
                                                    s.length(),
                                                    18
                                            ))
                                            .toLowerCase(new Locale("tr", "TR")))).collect(Collectors.toList());

                    for (int i = 0; i < customColumnList.size(); i++) {
                        String date = customColumnList.get(i);
                        Object v;

                        // The text 'null' marks an empty discovery list, and no value is read for
                        // it.
                        if (!date.equals("null")) {
                            if (resultSet.getObject(date) != null) {
                                // Names ending in '%' are matched columns and are shown as
                                // percentages.
                                if (date.endsWith("%")) {
                                    v = Formatter.formatFloatingPointPercentage(
                                                    String.valueOf(resultSet.getDouble(date)),
                                                    request.getDigitsAfterFloatPoint())
                                            .concat("%");
                                } else {
                                    v = Formatter.formatFloatingPoint(
                                            String.valueOf(resultSet.getDouble(date)),
                                            request.getDigitsAfterFloatPoint());
                                }
                            } else
                                v = resultSet.getObject(date);
                        } else {
                            v = null;
                        }

                        datePivotValues.put(date, v);

                        // A rate column's grand total is recomputed from the summed source columns
                        // instead of summing percentages. With SUM level -20 and SUM definition
                        // 400 it gives 20 / 400 * 100 = 5%. This depends on the two previous
                        // sorted names being that level and that definition.
                        if (date.endsWith("%") && i >= 2) {
                            String col1 = customColumnList.get(i - 2);
                            String col2 = customColumnList.get(i - 1);

                            // The sum columns are named 'SUM ' plus the raw name, as built in
                            // declareSums.
                            Double sumCol1 = resultSet.getDouble("SUM " + col1);
                            Double sumCol2 = resultSet.getDouble("SUM " + col2);

                            // getDouble returns 0 for SQL NULL, so a missing definition total
                            // falls into the zero case and yields null.
                            if (sumCol1 != null && sumCol2 != null && sumCol2 != 0.) {
                                v = ((sumCol1 * -1.0) / sumCol2) * 100.0;
                                v = Formatter.formatFloatingPointPercentage(
                                                String.valueOf(v),
                                                request.getDigitsAfterFloatPoint())
                                        .concat("%");
                            } else {
                                v = null;
                            }
                        } else {
                            // Plain columns take their 'SUM name' total; rate columns among the
                            // first two names and 'null' entries get null.
                            v = !date.equals("null") && !date.endsWith("%") ? (
                                    resultSet.getObject("SUM " + date) != null ?
                                            Formatter.formatFloatingPoint(
                                                    String.valueOf(resultSet.getDouble("SUM " + date)),
                                                    request.getDigitsAfterFloatPoint())
                                            : resultSet.getObject("SUM " + date)) : null;
                        }

                        // Added once per name, so this list stays aligned with datePivotValues.
                        grandTotalDatePivotEntities.add(v);
                    }

                    // The GSM number is also wrapped as actionable data for the 'gsm-line' action.
                    final String gsmNo = resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO");

                    // Nullable text columns map NULL to null, while BILLDATE maps it to '-'.
                    // Amounts are formatted to the requested digits, and the calculated cost, the
                    // difference and their totals are parsed back to Double. Item columns are read
                    // only with a type filter, because only then does the query select them, and
                    // reading an absent column fails. rCount is the window count of all filtered
                    // rows.
                    return BillDiscountAudit.builder()
                            .firstName(resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME"))
                            .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                            .gsmNo(ActionableData.builder().text(gsmNo).values(ReportUtility.buildActionableDataValue(
                                    "gsm-line",
                                    "gsmNo",
                                    gsmNo
                            )).build())
                            .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                            .optional1(numOptionalColumns >= 1 ? optionalValues[0] : null)
                            .optional2(numOptionalColumns >= 2 ? optionalValues[1] : null)
                            .optional3(numOptionalColumns >= 3 ? optionalValues[2] : null)
                            .optional4(numOptionalColumns >= 4 ? optionalValues[3] : null)
                            .optional5(numOptionalColumns >= 5 ? optionalValues[4] : null)
                            .organization(resultSet.getObject("ORGANIZATION") == null ? null
                                    : resultSet.getString("ORGANIZATION"))
                            .billDate(resultSet.getObject("BILLDATE") == null ? "-" : resultSet.getString("BILLDATE"))
                            .cost(resultSet.getObject("BILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")),
                                    request.getDigitsAfterFloatPoint()))
                            .calculatedDiff(resultSet.getObject("CALCULATEDDIFF") == null ? null
                                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(
                                    resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                            .billBeforeDiscount(resultSet.getObject("ORIGINALCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ORIGINALCOST")), request.getDigitsAfterFloatPoint()))
                            .billDiscount(resultSet.getObject("BILLDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .totalDiscounts(resultSet.getObject("TOTALDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("TOTALDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .fixedTax(resultSet.getObject("MAKTUCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("MAKTUCOST")), request.getDigitsAfterFloatPoint()))
                            .undefinedDiscount(resultSet.getObject("UNDEFINEDDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("UNDEFINEDDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .nonDiscounted(resultSet.getObject("NONDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("NONDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .itemCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                            .itemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                            .grandTotalBillBeforeDiscount(resultSet.getObject("GRANDTOTALORIGINALCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALORIGINALCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalBillDiscount(resultSet.getObject("GRANDTOTALBILLDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .grandTotalTotalDiscounts(resultSet.getObject("GRANDTOTALTOTALDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALTOTALDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .calculatedCost(resultSet.getObject("DISCOUNTEDCOST") == null ? null
                                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                            .rCount(resultSet.getLong("RCOUNT"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                            .grandTotalBillCost(resultSet.getObject("GRANDTOTALBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalDiscountedCost(resultSet.getObject("GRANDTOTALDISCOUNTEDCOST") == null ? null
                                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())))
                            .grandTotalCalculatedDiff(resultSet.getObject("GRANDTOTALCALCULATEDDIFF") == null ? null
                                    : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint())))
                            .grandTotalFixedTax(resultSet.getObject("GRANDTOTALMAKTUCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALMAKTUCOST")), request.getDigitsAfterFloatPoint()))
                            .grandTotalNonDiscounted(resultSet.getObject("GRANDTOTALNONDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALNONDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .grandTotalUndefinedDiscount(resultSet.getObject("GRANDTOTALUNDEFINEDDISCOUNT") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALUNDEFINEDDISCOUNT")), request.getDigitsAfterFloatPoint()))
                            .grandTotalItemCost(request.getHasTypeFilter() ? (resultSet.getObject("GRANDTOTALITEMBILLCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())) : null)
                            .grandTotalItemDiscountedCost(request.getHasTypeFilter() ? (resultSet.getObject("GRANDTOTALITEMDISCOUNTEDCOST") == null ? null
                                    : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())) : null)
                            .discountPivot(datePivotValues)
                            .grandTotalDiscountPivot(grandTotalDatePivotEntities)
                            .build();
                }
        );
    }

    /**
     * This method builds query that returns all bill discount audit list grid data
     *
     * @param request {@link BillListReportRequest} request
     * @param bundle  resource bundle
     * @return sql query with given request details and pagination
     */
    private StringBuilder queryBuilder(final BillListReportRequest request, final ResourceBundle bundle) {
        // The lines filter goes into each discovery subquery, and the discount audit clause
        // becomes the WHERE of derived table A.
        final BillReportsFilter billReportsFilter = new BillReportsFilter();
        final String linesWhereClause = billReportsFilter.getLinesWhereClause(request).toString();
        final String discountWhereClause = billReportsFilter.getDiscountAuditWhereClause(request).toString();
        // Collects the custom column pieces: formula plus placeholder alias for D's select list,
        // and grand-total formula with an alias prefixed by 'GRANDTOTAL' for the outer select.
        // Every definition is added, though the row mapper reads at most five.
        final StringBuilder customColumnFormulasAndNames = new StringBuilder();
        final StringBuilder customColumnNames = new StringBuilder();
        final StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (final CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                // The alias is 'GRANDTOTAL' placed right after the formula text, matching the name
                // the row mapper reads.
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append("GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }


        final StringBuilder result = new StringBuilder();

        // tempSort is the sort field without its leading '-', which only sets the direction.
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Detects a sort on the item amounts, with or without '-'.
        final boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        final boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Item columns exist only with a type filter, so such a sort falls back to firstName
        // rather than naming an absent column.
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) tempSort = "firstName";

        // The order of appends matters. Each variable is declared before any fragment reads it,
        // and the lines filter sits between each open discovery subquery and its closing fragment.
        // The literal opened by declareDynamicPivotQuery is filled from the outermost SELECT
        // inward. Every ITEM fragment is gated on getHasTypeFilter and the SELECT * wrapper on
        // custom columns, so each opening part has its closing part under the same test.
        result.append(declareQuotedColumns)
                .append(linesWhereClause)
                .append(declareWhereQuotedColumns)
                .append(declareDefinitionColumns)
                .append(linesWhereClause)
                .append(declareWhereDefinitionColumns)
                .append(declareMatchedColumns)
                .append(declareRawColumns)
                .append(linesWhereClause)
                .append(declareWhereRawColumns)
                .append(declareDefinitionRawColumns)
                .append(linesWhereClause)
                .append(declareWhereRawDefinitionColumns)
                .append(declareRawMatchedColumns)
                .append(isNullColumns)
                .append(declareSums)
                .append(declareIsNullControl)
                .append(declareDynamicPivotQuery)
                .append(request.getHasTypeFilter() ? grandTotalItem : "")
                .append(customGrandTotalColumnNames)
                .append(declareDynamicQuery)
                .append(request.getHasTypeFilter() ? itemColumns : "")
                .append(customColumnFormulasAndNames)
                .append(declareDynamicPivotSelect)
                .append(request.getHasTypeFilter() ? itemColumn : "")
                .append(request.isHasCustomColumnDefinitions() ? fromSelectAll : "")
                .append(selectQuery)
                .append(request.getHasTypeFilter() ? itemCostQuery : "")
                .append(lineType1)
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
                .append(remainingInnerQuery)
                .append(request.getHasTypeFilter() ? itemCostSelect : "")
                .append(fromTables);

        // Quotes in the discount clause are doubled because it lands inside the dynamic literal,
        // so 'A' becomes ''A''. After ' ) D ' closes the last derived table, the min/max value
        // filter applies to D's rows.
        result.append(discountWhereClause.replace("'", "''"))
                .append(request.getHasTypeFilter() ? groupByForItem : "")
                .append(discountWhere)
                .append(pivot)
                .append(groupBy)
                .append(request.getHasTypeFilter() ? groupByItem : "")
                .append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "")
                .append(" ) D ")
                .append(BillDiscountAuditUtility.unitMinMaxValueFilterWhereClause(request));

        // Every branch of sort appends an ORDER BY, which SQL Server requires before OFFSET/FETCH.
        sort(request, result, tempSort);

        ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop()).longValue();

        final boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                (request.getPerPage() * request.getPage() > request.getTop());

        // Sets the paging window from ReportHelper. RCOUNT and the GRANDTOTAL columns are window
        // values, so they still cover all rows.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // Closes the N'...' literal; exec then runs it with sp_executesql.
        result.append("' ");
        result.append(exec);
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Appends the grid's ORDER BY, where a leading '-' on the request sort means DESC. Known
     * fields map to their column, with BILLDATE (or FIRSTNAME and GSMNO) as tie-breakers so rows
     * keep a steady order across pages. Dynamic names are checked against the resolved list and
     * bracketed, custom placeholders are used only when defined, and anything else falls back to
     * FIRSTNAME.
     */
    private void sort(BillListReportRequest request, StringBuilder result, String tempSort) {
        // Direction text used by the firstName branch; the other branches work it out inline.
        final StringBuilder sorting = new StringBuilder(request.getSort().startsWith("-") ? " DESC " : " ASC ");
        switch (tempSort) {
            case "gsmNo" -> result.append(" ORDER BY GSMNO ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "firstName" -> result
                    .append(" ORDER BY FIRSTNAME ")
                    .append(sorting)
                    .append(", GSMNO ")
                    .append(",BILLDATE ");

            case "title" -> result.append(" ORDER BY TITLE ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "organization" -> result.append(" ORDER BY ORGANIZATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            // A date sort breaks ties by name and number rather than by date.
            case "billDate" -> result.append(" ORDER BY BILLDATE ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", FIRSTNAME,GSMNO ");

            case "lineType" -> result.append(" ORDER BY LINETYPE ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "cost" -> result.append(" ORDER BY BILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "calculatedCost" -> result.append(" ORDER BY DISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "calculatedDiff" -> result.append(" ORDER BY CALCULATEDDIFF ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "billBeforeDiscount" -> result.append(" ORDER BY ORIGINALCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "billDiscount" -> result.append(" ORDER BY BILLDISCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "totalDiscounts" -> result.append(" ORDER BY TOTALDISCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "itemCost" -> result.append(" ORDER BY ITEMBILLCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "itemDiscountedCost" -> result.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "fixedTax" -> result.append(" ORDER BY MAKTUCOST ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "nonDiscounted" -> result.append(" ORDER BY NONDISCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            case "undefinedDiscount" -> result.append(" ORDER BY UNDEFINEDDISCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(",BILLDATE ");

            // Dynamic pivot names such as 'Mobile Voice Package Plus %' contain spaces and '%', so
            // they are bracketed. A name is used only when it equals an entry of the resolved
            // list.
            default -> {
                // === DYNAMIC CUSTOM COLUMNS === //
                if (!CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        && request.getCustomRawDateColumnList().stream()
                        .anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {

                    result.append(" ORDER BY [").append(tempSort).append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    /* === CUSTOM COLUMNS === */
                } else if (request.isHasCustomColumnDefinitions()) {
                    // A placeholder is used only when a custom column defines it, since only
                    // defined placeholders appear as columns.
                    if ("optional1".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort) &&
                            request.getCustomColumnDefinitions().stream()
                                    .map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else {
                        // An unknown custom sort orders by FIRSTNAME only, without the BILLDATE
                        // tie-breaker used in the last fallback.
                        result
                                .append(" ORDER BY FIRSTNAME ASC");
                    }
                } else {
                    result
                            .append(" ORDER BY FIRSTNAME ASC")
                            .append(",BILLDATE ");
                }
            }
        }
    }

    /**
     * Receives the template through constructor injection.
     */
    public BillDiscountAuditPersonRepository(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
