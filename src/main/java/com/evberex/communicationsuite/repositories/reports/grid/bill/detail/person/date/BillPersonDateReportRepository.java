/*
 * Builds and runs a T-SQL batch that pivots per-line bill figures into one column per month, then
 * maps each result row into a BillDetailPersonReport. resolveDColumns must run first: it reads the
 * pivot column names and their display labels from Dim_Date into the request, and getBillList
 * later relies on those lists to pull each pivot cell and its column total. queryBuilder stitches
 * the immutable SQL fragment fields into one query text held in @DynamicPivotQuery and run by
 * sp_executesql. sumOfColumns, groupedSumOfColumns and columns drop whichever measure the pivot
 * consumes, and sort appends the ORDER BY that paging needs.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.person.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailPersonReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.person.date.IBillPersonDateReportRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * No shown method modifies the fragment fields below; every query is assembled in a new
 * StringBuilder per call, and the fields are only copied, appended or used as replace targets.
 */
@Repository
public class BillPersonDateReportRepository implements IBillPersonDateReportRepository, LoggerSupport {

    /**
     * Set once by the constructor; every call passes an empty MapSqlParameterSource, so the SQL
     * text itself carries all values, including filters and column names.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    private final StringBuilder declareDisplayColumns = new StringBuilder(" DECLARE @displayColumns nvarchar(max); SELECT @displayColumns = CAST(         STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ')           " +
            "         WITHIN GROUP (ORDER BY Date)     AS NVARCHAR(MAX)                      ) FROM Dim_Date ");

    private final StringBuilder declareQuotedColumns = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); SELECT @Columns = CAST(         STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, Date, 120)) AS NVARCHAR(MAX)), ', ')           " +
            "         WITHIN GROUP (ORDER BY Date)     AS NVARCHAR(MAX)                   ) FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(     CAST(QUOTENAME(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate))) AS NVARCHAR(MAX)), ', ' ) " +
            "WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");

    private final StringBuilder declareRawColumns = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = CAST(         STRING_AGG(CAST(CONVERT(NVARCHAR, Date, 120) AS NVARCHAR(MAX)), ', ')           " +
            "         WITHIN GROUP (ORDER BY Date)     AS NVARCHAR(MAX)                      ) FROM Dim_Date ");

    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = STRING_AGG(     CAST(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate)) AS NVARCHAR(MAX)), ', ' ) " +
            "WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");

    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY GSMNO, ORGANIZATION) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");


    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");


    /**
     * Used only with custom column definitions: opens an extra SELECT * layer whose select list
     * gets each custom formula, so the outermost layer can compute the GRANDTOTAL formulas over
     * the resulting placeholder columns; closeSelectAll closes it as D.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    /**
     * Used when billCount is the pivoted measure: the other measure columns are then absent from
     * the inner layers, so these constant zeros stand in for the GRANDTOTAL columns that
     * getBillList still reads in that mode.
     */
    private final StringBuilder zeroGrandTotal = new StringBuilder(",  0 GRANDTOTALBILLCOST, 0 GRANDTOTALDISCOUNTEDCOST, 0 GRANDTOTALCALCULATEDDIFF,  0 GRANDTOTALINTERCOMPANY , " +
            "0 GRANDTOTALDOMESTICCALL, 0 GRANDTOTALDOMESTICSMS, 0 GRANDTOTALDOMESTICINTERNET, 0 GRANDTOTALABROADCALL,  0 GRANDTOTALABROADCALL, 0 GRANDTOTALABROADSMS, 0 GRANDTOTALROAMINGCALL, 0 GRANDTOTALROAMINGSMS, " +
            "0 GRANDTOTALROAMINGINTERNET, 0 GRANDTOTALDAYSABROAD, 0 GRANDTOTALDATALIMIT, 0 GRANDTOTALVOICELIMIT ");

    /**
     * Zero item totals, added to zeroGrandTotal only with a type filter, matching the item grand
     * totals getBillList reads when getHasTypeFilter() is true.
     */
    private final StringBuilder zeroGrandTotalItemCost = new StringBuilder(" ,0 GRANDTOTALITEMBILLCOST,0 GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * The sumOf* fragments are totals over the whole filtered result (empty OVER ()); window
     * functions are evaluated before ORDER BY and OFFSET/FETCH, so every row of a page carries the
     * same totals for all pages. Each starts with ', ' so it can follow the previous select item
     * and be removed by exact text in sumOfColumns.
     */
    private final StringBuilder sumOfBillCount = new StringBuilder(", SUM(BILLCOUNT) OVER () GRANDTOTALBILLCOUNT ");

    private final StringBuilder sumOfBillCost = new StringBuilder(", SUM(BILLCOST) OVER () GRANDTOTALBILLCOST ");

    private final StringBuilder sumOfDiscountedCost = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST ");

    /**
     * Item totals are appended only with a type filter, because ITEMBILLCOST and
     * ITEMDISCOUNTEDCOST exist only when remainingQueryItem is part of the inner select.
     */
    private final StringBuilder sumOfItemBillCost = new StringBuilder(", SUM(ITEMBILLCOST) OVER () GRANDTOTALITEMBILLCOST ");

    private final StringBuilder sumOfItemDiscountedCost = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * CALCULATEDDIFF is the inner query's alias for L.DOMESTICCOSTLIMIT, so this total sums that
     * column.
     */
    private final StringBuilder sumOfCalculatedCost = new StringBuilder(", SUM(CALCULATEDDIFF) OVER () GRANDTOTALCALCULATEDDIFF ");

    private final StringBuilder sumOfDataLimit = new StringBuilder(", SUM(DATALIMIT) OVER () GRANDTOTALDATALIMIT ");

    private final StringBuilder sumOfVoiceLimit = new StringBuilder(", SUM(VOICELIMIT) OVER () GRANDTOTALVOICELIMIT ");

    private final StringBuilder sumOfInterCompany = new StringBuilder(", SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY ");

    private final StringBuilder sumOfDomesticCall = new StringBuilder(", SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL ");

    private final StringBuilder sumOfDomesticSms = new StringBuilder(",SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS ");

    private final StringBuilder sumOfDomesticInternet = new StringBuilder(", SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET ");

    private final StringBuilder sumOfAbroadCall = new StringBuilder(",SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL ");

    private final StringBuilder sumOfAbroadSms = new StringBuilder(", SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS ");

    private final StringBuilder sumOfRoamingCall = new StringBuilder(", SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL ");

    private final StringBuilder sumOfRoamingSms = new StringBuilder(", SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS ");

    private final StringBuilder sumOfRoamingInternet = new StringBuilder(", SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET ");

    private final StringBuilder sumOfDaysAbroad = new StringBuilder(", SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");


    private final StringBuilder selectGroupedSum = new StringBuilder(" FROM (SELECT FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, GSMNO, ORGANIZATION, ' + @groupedSums + N' ");

    /**
     * Partitioned forms repeat each measure's total per GSMNO and ORGANIZATION under its original
     * alias, so after the outer GROUP BY the single row for a line and organization holds that
     * measure summed over all of its pivot source rows.
     */
    private final StringBuilder sumOfBillCountPartition = new StringBuilder(", SUM(BILLCOUNT) OVER (PARTITION BY GSMNO, ORGANIZATION) BILLCOUNT ");

    private final StringBuilder sumOfBillCostPartition = new StringBuilder(", SUM(BILLCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) BILLCOST ");

    private final StringBuilder sumOfDiscountedCostPartition = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) DISCOUNTEDCOST ");

    private final StringBuilder sumOfItemBillCostPartition = new StringBuilder(", SUM(ITEMBILLCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) ITEMBILLCOST ");

    private final StringBuilder sumOfItemDiscountedCostPartition = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY GSMNO, ORGANIZATION) ITEMDISCOUNTEDCOST ");

    private final StringBuilder sumOfCalculatedCostPartition = new StringBuilder(", SUM(CALCULATEDDIFF) OVER (PARTITION BY GSMNO, ORGANIZATION) CALCULATEDDIFF ");

    private final StringBuilder sumOfDataLimitPartition = new StringBuilder(", SUM(DATALIMIT) OVER (PARTITION BY GSMNO, ORGANIZATION) DATALIMIT ");

    private final StringBuilder sumOfVoiceLimitPartition = new StringBuilder(", SUM(VOICELIMIT) OVER (PARTITION BY GSMNO, ORGANIZATION) VOICELIMIT ");

    private final StringBuilder sumOfInterCompanyPartition = new StringBuilder(", SUM(INTERCOMPANY) OVER (PARTITION BY GSMNO, ORGANIZATION) INTERCOMPANY ");

    private final StringBuilder sumOfDomesticCallPartition = new StringBuilder(", SUM(DOMESTICCALL) OVER (PARTITION BY GSMNO, ORGANIZATION) DOMESTICCALL ");

    private final StringBuilder sumOfDomesticSmsPartition = new StringBuilder(", SUM(DOMESTICSMS) OVER (PARTITION BY GSMNO, ORGANIZATION) DOMESTICSMS ");

    private final StringBuilder sumOfDomesticInternetPartition = new StringBuilder(", SUM(DOMESTICINTERNET) OVER (PARTITION BY GSMNO, ORGANIZATION) DOMESTICINTERNET ");

    private final StringBuilder sumOfAbroadCallPartition = new StringBuilder(", SUM(ABROADCALL) OVER (PARTITION BY GSMNO, ORGANIZATION) ABROADCALL ");

    private final StringBuilder sumOfAbroadSmsPartition = new StringBuilder(", SUM(ABROADSMS) OVER (PARTITION BY GSMNO, ORGANIZATION) ABROADSMS ");

    private final StringBuilder sumOfRoamingCallPartition = new StringBuilder(", SUM(ROAMINGCALL) OVER (PARTITION BY GSMNO, ORGANIZATION) ROAMINGCALL ");

    private final StringBuilder sumOfRoamingSmsPartition = new StringBuilder(", SUM(ROAMINGSMS) OVER (PARTITION BY GSMNO, ORGANIZATION) ROAMINGSMS ");

    private final StringBuilder sumOfRoamingInternetPartition = new StringBuilder(", SUM(ROAMINGINTERNET) OVER (PARTITION BY GSMNO, ORGANIZATION) ROAMINGINTERNET ");

    private final StringBuilder sumOfDaysAbroadPartition = new StringBuilder(", SUM(DAYSABROAD) OVER (PARTITION BY GSMNO, ORGANIZATION) DAYSABROAD ");


    /**
     * Bare measure names that columns() appends to the outer GROUP BY; a column has to be grouped
     * to stay selectable under SELECT * and inside the SUM(...) OVER () totals once that GROUP BY
     * applies.
     */
    private final StringBuilder billCount = new StringBuilder(", BILLCOUNT ");

    private final StringBuilder billCost = new StringBuilder(", BILLCOST ");

    private final StringBuilder discountedCost = new StringBuilder(", DISCOUNTEDCOST ");

    /**
     * Listed only with a type filter, like their partitioned and total forms.
     */
    private final StringBuilder itemBillCost = new StringBuilder(", ITEMBILLCOST ");

    private final StringBuilder itemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST ");

    private final StringBuilder calculatedCost = new StringBuilder(", CALCULATEDDIFF ");

    private final StringBuilder dataLimit = new StringBuilder(", DATALIMIT ");

    private final StringBuilder voiceLimit = new StringBuilder(", VOICELIMIT ");

    private final StringBuilder interCompany = new StringBuilder(", INTERCOMPANY ");

    private final StringBuilder domesticCall = new StringBuilder(", DOMESTICCALL ");

    private final StringBuilder domesticSms = new StringBuilder(", DOMESTICSMS ");

    private final StringBuilder domesticInternet = new StringBuilder(", DOMESTICINTERNET ");

    private final StringBuilder abroadCall = new StringBuilder(", ABROADCALL ");

    private final StringBuilder abroadSms = new StringBuilder(", ABROADSMS ");

    private final StringBuilder roamingCall = new StringBuilder(", ROAMINGCALL ");

    private final StringBuilder roamingSms = new StringBuilder(", ROAMINGSMS ");

    private final StringBuilder roamingInternet = new StringBuilder(", ROAMINGINTERNET ");

    private final StringBuilder daysAbroad = new StringBuilder(", DAYSABROAD ");




    /**
     * Adds BILLCOUNT, the number of inner rows sharing GSMNO, BILLDATE and ORGANIZATION; two
     * distinct rows for the same line, month and organization both get BILLCOUNT 2. The count is
     * taken before the pivot, which is what lets BILLCOUNT itself be the pivoted measure.
     */
    private final StringBuilder midSelects = new StringBuilder("FROM (SELECT *, COUNT(*) OVER (PARTITION BY GSMNO, BILLDATE, ORGANIZATION) AS BILLCOUNT FROM ( ");

    /**
     * Starts the CASE that maps LINETYPE codes 1 to 5 to labels; queryBuilder puts a
     * ResourceBundle string between each '' pair, which becomes a quoted literal once the dynamic
     * text is executed. A code outside 1 to 5 has no branch and yields NULL.
     */
    private final StringBuilder startInnerQuery = new StringBuilder(" SELECT DISTINCT CASE WHEN LINETYPE = 1 THEN ''");

    private final StringBuilder lineType2 = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");

    private final StringBuilder lineType3 = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");

    private final StringBuilder lineType4 = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");

    private final StringBuilder lineType5 = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");

    private final StringBuilder closeLineTypes = new StringBuilder("'' END AS LINETYPE, ");

    private final StringBuilder selectBillMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEDIFF(MONTH, BILLDATE, @currentDate)) AS BillMonth, ");

    /**
     * BILLDATE is moved to the first of its month: adding 1 - DAY(BILLDATE) days takes a bill on
     * the 17th back 16 days to the 1st, so a month's bills share one BILLDATE for BILLCOUNT and
     * the absolute pivot. Lines whose USERID is 0 or NULL get a fixed placeholder name. Call and
     * SMS parts are wrapped in ISNULL because one NULL operand would make the whole sum NULL.
     * ORGANIZATION is the company name without site and department or with company id 0; otherwise
     * site plus department, keeping only the text after the first ', ' of a comma-containing
     * department name.
     */
    private final StringBuilder remainingQuery =
            new StringBuilder(" DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE," +
                    "  L.USERID, L.ID AS LINEID, " +
                    "CASE WHEN L.USERID = 0 OR L.USERID IS NULL THEN ''Tanımsız'' ELSE FIRSTNAME END AS FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, GSMNO, " +
                    "INTERNALVOICE AS INTERCOMPANY, " +
                    "      L.COST BILLCOST, " +
                    "      L.DISCOUNTEDCOST, " +
                    "      L.DOMESTICCOSTLIMIT AS CALCULATEDDIFF, " +
                    "      L.DATALIMIT AS DATALIMIT, L.VOICELIMIT AS VOICELIMIT, " +
                    "ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, " +
                    "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, " +
                    "DOMESTICINTERNET                                   DOMESTICINTERNET, " +
                    "INTERNATIONALVOICE                                 ABROADCALL, " +
                    "INTERNATIONALSMS                                   ABROADSMS, " +
                    "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, " +
                    "ROAMINGSMS                                         ROAMINGSMS, " +
                    "ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD,    " +
                    "CASE " +
                    " WHEN ((L.SITEID = 0 OR L.SITEID IS NULL) AND (L.DEPARTMENTID = 0 OR L.DEPARTMENTID IS NULL)) OR L.COMPANYID = 0    THEN C.COMPANYNAME " +
                    "WHEN D.DEPARTMENTNAME LIKE ''%,%'' THEN CONCAT(S.SITENAME, '', '',  SUBSTRING(D.DEPARTMENTNAME,    CHARINDEX('','', D.DEPARTMENTNAME) + 2, LEN(D.DEPARTMENTNAME))) " +
                    "    ELSE CONCAT(S.SITENAME, '', '', D.DEPARTMENTNAME) END    AS ORGANIZATION ");

    /**
     * Item costs summed over the BillItems rows joined to a line; these aggregates are why
     * queryBuilder appends groupBy whenever this fragment is used.
     */
    private final StringBuilder remainingQueryItem = new StringBuilder(" ,SUM(BI.COST) AS ITEMBILLCOST , SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST ");

    /**
     * Lines drives the query; the LEFT JOINs keep lines that lack a user, department, site or
     * company, leaving those fields NULL for the FIRSTNAME and ORGANIZATION CASE expressions to
     * handle. NOLOCK reads without taking shared locks, so rows can reflect uncommitted changes.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN Users U WITH (NOLOCK) ON U.USERID = L.USERID  LEFT JOIN Department D WITH (NOLOCK) ON D.DEPARTMENTID = L.DEPARTMENTID " +
            " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID  LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");

    /**
     * Joined only with a type filter. One line can match many bill items, so the groupBy that
     * follows is what turns those matches back into one row per line and bill.
     */
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "   LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * Closes the DISTINCT inner query as A and the BILLCOUNT layer as B; B is the source the PIVOT
     * reads.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) A ) B ");

    /**
     * Groups every non-aggregated expression of the inner select so the bill-item SUMs yield one
     * row per line and bill; the ISNULL sums are repeated as written so their aliased select
     * expressions qualify as grouped.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE," +
            "DOMESTICCOSTLIMIT,L.ID," +
            " L.COMPANYID, LINETYPE, L.USERID," +
            " L.SITEID, L.DEPARTMENTID, INTERNALVOICE, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0), " +
            "ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0), " +
            "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS,DATALIMIT,VOICELIMIT, " +
            "ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0), " +
            "ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD,   " +
            " COMPANYNAME, SITENAME, DEPARTMENTNAME, TITLE," +
            " EMPLOYEERECORDNUMBER, GSMNO, FIRSTNAME," +
            "L.COST,L.DISCOUNTEDCOST ");

    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");

    private final StringBuilder closePivot = new StringBuilder(" ) FOR BILLDATE IN (' + @Columns + ') ) PVT ");

    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR BillMonth IN (' + @Columns + ') ) PVT ");

    /**
     * Closes the middle select as C; queryBuilder appends the clause from
     * BillReportsUtility.unitMinMaxValueFilterWhereClause right after it.
     */
    private final StringBuilder closeBeforeSum = new StringBuilder(" ) C ");

    /**
     * Closes the custom-column layer as D; appended only when fromSelectAll opened it.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) D ");

    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, USERID, LINETYPE, GSMNO, ORGANIZATION, ' + @Columns + ' ");

    /**
     * Runs the finished text as a separate batch; queryBuilder appends it right after the quote
     * that closes the literal.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    @Override
    public void resolveDColumns(BillListReportRequest request) throws UnprocessableEntityException {

        // Without a custom date column there is no pivot, so the request's column lists are left
        // as they are.
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return;
        }

        BillReportsFilter filter = new BillReportsFilter();
        // Date types 8 and 9 pivot on absolute Dim_Date dates; every other type pivots on month
        // offsets from today.
        boolean nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);
        StringBuilder queryCurrentDate = new StringBuilder("DECLARE @currentDate DATE = GETDATE(); ");
        // The months-ago raw fragment reads @currentDate, so it is appended to a local builder
        // that declares it first; new StringBuilder copies the field's text, leaving the field
        // itself unchanged.
        StringBuilder query = new StringBuilder(nonRelativeDate ? declareRawColumns : queryCurrentDate.append(declareRawColumnsMonthsAgo));
        // The Dim_Date clause narrows the rows before STRING_AGG runs; the trailing SELECT returns
        // the assembled list as the batch's single result value.
        query.append(filter.getDimDateClause(request)).append(" SELECT @rawColumns ");

        getLogger().debug("QUERY:: " + query);
        String dates;
        try {
            // STRING_AGG over zero rows gives NULL, which the null check below turns into the same
            // Invalid Date error as an empty result.
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        if (dates == null) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Splitting on commas and stripping mirrors the LTRIM/RTRIM in declareSums, so a stored
        // name such as 1 matches both the [1] and [SUM1] columns of the report query; getBillList
        // and sort both read this list.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());

        // Labels come from the same Dim_Date clause and Date order as the raw list, so index i of
        // the display list names raw column i.
        query = new StringBuilder(declareDisplayColumns);
        query.append(filter.getDimDateClause(request)).append(" SELECT @displayColumns ");

        getLogger().debug("QUERY:: " + query);
        try {
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());

    }

    @Override
    public List<BillDetailPersonReport> getBillList(ResourceBundle bundle, BillListReportRequest request, boolean showBillDate) {

        // Runs the paged pivot query and maps each row into display strings; the request must
        // already hold the raw column list from resolveDColumns, because the mapper looks up every
        // pivot cell and its SUM total by those names.
        return jdbcTemplate.query(queryBuilder(request, bundle, showBillDate).toString(), new MapSqlParameterSource(), (resultSet, i) -> {

            // Values are read through getObject first because getLong returns 0 for SQL NULL; a
            // null USERID therefore stays null in the actionable data.
            String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
            Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");

            // Duration formatting needs a concrete digit count, so it falls back to 0 here; the
            // other formatters receive getDigitsAfterFloatPoint() as it is.
            Integer digit =
                    Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;


            String gsmNo = resultSet.getObject("GSMNO") == null ? null : resultSet.getString("GSMNO");
            String[] optionalValues = new String[0];
            String[] grandTotalOptionalValues = new String[0];
            int numOptionalColumns = 0;
            if (request.isHasCustomColumnDefinitions()) {
                // At most five custom columns are mapped, matching optional1 to optional5 on the
                // builder; further definitions are still selected by the SQL but not read here.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new String[numOptionalColumns];
                grandTotalOptionalValues = new String[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A '%' in the column's display name marks a rate, formatted by
                    // CustomColumnBuilder.formatRateValue for both the row value and its
                    // GRANDTOTAL counterpart.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if (isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName),
                                request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName),
                                request.getDigitsAfterFloatPoint());
                    } else {
                        // Non-rate values are blank when NULL or equal to a Double 0.0, otherwise
                        // formatted to the requested digits; the GRANDTOTAL value follows the same
                        // rule.
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null
                                ? null : resultSet.getObject(columnPlaceholderName).equals(0D) ? null :
                                Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                        grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null
                                ? null : resultSet.getObject("GRANDTOTAL" + columnPlaceholderName).equals(0D) ? null :
                                Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                    }
                }
            }

            // The LinkedHashMap keeps the raw column order from resolveDColumns, and the totals
            // list is filled in the same loop, so the i-th total belongs to the i-th map entry.
            Map<String, Object> datePivotValues = new LinkedHashMap<>();
            List<Object> grandTotalDatePivotEntities = new ArrayList<>();

            for (String date : request.getCustomRawDateColumnList()) {
                // NULL and zero (Double or Integer) give null. Outside BILL_DETAILS_INTEGER_COLUMN
                // the custom date column's name picks the format: containing 'Internet' gives a
                // data size, 'dataLimit' a data size with the MB default, none of 'Call',
                // 'interCompany' or 'voiceLimit' a plain number, and those three a duration after
                // rounding to digit places. Integer columns are formatted from their raw text.
                Object v = resultSet.getObject(date) != null && (!resultSet.getObject(date).equals(0D))
                        && (!resultSet.getObject(date).equals(0)) && !BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn())
                        ? request.getCustomDateColumn().contains("Internet")
                        ? ReportUtility.readableInternetSize(resultSet.getDouble(date), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                        : request.getCustomDateColumn().contains("dataLimit") ?
                        ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble(date), request.getDataUnit(),
                                request.getDigitsAfterFloatPoint())
                        : (!request.getCustomDateColumn().contains("Call") && !request.getCustomDateColumn().contains("interCompany") && !request.getCustomDateColumn().contains("voiceLimit") ?
                        Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(date)), request.getDigitsAfterFloatPoint()) :
                        DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(date)),
                                digit)), request.getDurationType(), digit)) :
                        resultSet.getObject(date) != null && (!resultSet.getObject(date).equals(0D)) && (!resultSet.getObject(date).equals(0))
                                ? Formatter.formatFloatingPoint(resultSet.getObject(date).toString(), request.getDigitsAfterFloatPoint()) : null;


                datePivotValues.put(date, v);

                // The column total read from SUM plus the name follows the same rules, except that
                // an integer column whose name contains 'Sms' is truncated to an int instead of
                // formatted.
                v = resultSet.getObject("SUM" + date) != null && (!resultSet.getObject("SUM" + date).equals(0D))
                        && !resultSet.getObject("SUM" + date).equals(0) && !BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn())
                        ? request.getCustomDateColumn().contains("Internet")
                        ? ReportUtility.readableInternetSize(resultSet.getDouble("SUM" + date), request.getDataUnit(), request.getDigitsAfterFloatPoint())
                        : request.getCustomDateColumn().contains("dataLimit") ?
                        ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("SUM" + date), request.getDataUnit(),
                                request.getDigitsAfterFloatPoint())
                        :
                        (!request.getCustomDateColumn().contains("Call") && !request.getCustomDateColumn().contains("interCompany") && !request.getCustomDateColumn().contains("voiceLimit") ?
                                Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("SUM" + date)), request.getDigitsAfterFloatPoint())
                                : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("SUM" + date)),
                                digit)), request.getDurationType(), digit)) :
                        resultSet.getObject("SUM" + date) != null && (!resultSet.getObject("SUM" + date).equals(0D)) && !resultSet.getObject("SUM" + date).equals(0)
                                ? request.getCustomDateColumn().contains("Sms") ? (int) Double.parseDouble(String.valueOf(resultSet.getObject("SUM" + date)))
                                : Formatter.formatFloatingPoint(resultSet.getObject("SUM" + date).toString(), request.getDigitsAfterFloatPoint()) : null;

                grandTotalDatePivotEntities.add(v);

            }


            // In billCount mode no plain measure is selected, and in other modes the pivoted one
            // is consumed, so each plain measure is null when the custom date column names it or
            // is billCount; grand totals check only the pivoted measure because zeroGrandTotal
            // supplies them in billCount mode. Item fields need a type filter. Zero call, SMS and
            // internet values become null, domesticCostLimit falls back to "-", and daysAbroad
            // uses getInt, so a NULL shows as "0". rCount carries the total filtered row count.
            return BillDetailPersonReport.builder()
                    .firstName(((ResultSetProcessor) () -> {
                        // Exports get the plain name, while the grid gets ActionableData holding
                        // the values ReportUtility.buildActionableDataValue builds from the name
                        // and user id.
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return name;
                        }
                        return ActionableData.builder()
                                .text(name)
                                .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                                .build();
                    }).process())
                    .lineType(resultSet.getObject("LINETYPE") == null ? null : resultSet.getString("LINETYPE"))
                    .gsmNo(((ResultSetProcessor) () -> {
                        // Same export-versus-grid choice for the GSM number, with the actionable
                        // values keyed by the number itself.
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return gsmNo;
                        }
                        return ActionableData.builder()
                                .text(gsmNo)
                                .values(ReportUtility.buildActionableDataValue("gsm-line", "gsmNo", gsmNo))
                                .build();
                    }).process())
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .organization(resultSet.getObject("ORGANIZATION") == null ? null : resultSet.getString("ORGANIZATION"))
                    .itemCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost") && !request.getCustomDateColumn().equals("billCount") ?
                            resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")),
                                    request.getDigitsAfterFloatPoint()) :
                            null)
                    .itemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost") && !request.getCustomDateColumn().equals("billCount") ?
                            resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")),
                                    request.getDigitsAfterFloatPoint()) :
                            null)
                    .cost(!request.getCustomDateColumn().equals("cost") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("BILLCOST") != null ?
                            Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()) :
                            null)
                    .billCount(request.getCustomDateColumn().equals("billCount") ? null : resultSet.getString("BILLCOUNT"))
                    .domesticCall(!request.getCustomDateColumn().equals("domesticCall") && !request.getCustomDateColumn().equals("billCount") && (resultSet.getObject("DOMESTICCALL") != null && resultSet.getDouble("DOMESTICCALL") != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")),
                            digit)), request.getDurationType(), digit) : null)
                    .domesticSms(!request.getCustomDateColumn().equals("domesticSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICSMS") != null && resultSet.getInt("DOMESTICSMS") != 0
                            ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternet(!request.getCustomDateColumn().equals("domesticInternet") && !request.getCustomDateColumn().equals("billCount") && (resultSet.getObject("DOMESTICINTERNET") != null && resultSet.getDouble("DOMESTICINTERNET") != 0)
                            ? ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .interCompany(!request.getCustomDateColumn().equals("interCompany") && !request.getCustomDateColumn().equals("billCount") && (resultSet.getObject("INTERCOMPANY") != null && resultSet.getDouble("INTERCOMPANY") != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")),
                            digit)), request.getDurationType(), digit) : null)
                    .roamingCall(!request.getCustomDateColumn().equals("roamingCall") && !request.getCustomDateColumn().equals("billCount") && (resultSet.getObject("ROAMINGCALL") != null && resultSet.getDouble("ROAMINGCALL") != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")),
                            digit)), request.getDurationType(), digit) : null)
                    .roamingSms(!request.getCustomDateColumn().equals("roamingSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGSMS") != null && resultSet.getInt("ROAMINGSMS") != 0
                            ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                    .roamingInternet(!request.getCustomDateColumn().equals("roamingInternet") && !request.getCustomDateColumn().equals("billCount") && (resultSet.getObject("ROAMINGINTERNET") != null && resultSet.getDouble("ROAMINGINTERNET") != 0)
                            ? ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroad(!request.getCustomDateColumn().equals("daysAbroad") && !request.getCustomDateColumn().equals("billCount") ? String.valueOf(resultSet.getInt("DAYSABROAD")) : null)
                    .abroadCall(!request.getCustomDateColumn().equals("abroadCall") && !request.getCustomDateColumn().equals("billCount") ? (resultSet.getObject("ABROADCALL") != null && resultSet.getDouble("ABROADCALL") != 0)
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")),
                            digit)), request.getDurationType(), digit) : null : null)
                    .abroadSms(!request.getCustomDateColumn().equals("abroadSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ABROADSMS") != null && resultSet.getInt("ABROADSMS") != 0
                            ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)
                    .domesticCostLimit(!request.getCustomDateColumn().equals("calculatedDiff") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("CALCULATEDDIFF") != null
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("CALCULATEDDIFF")), request.getDigitsAfterFloatPoint()) : "-")
                    .calculatedCost(!request.getCustomDateColumn().equals("calculatedCost") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DISCOUNTEDCOST") != null
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .dataLimit(!request.getCustomDateColumn().equals("dataLimit") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DATALIMIT") != null
                            ? resultSet.getDouble("DATALIMIT") : null)
                    .voiceLimit(!request.getCustomDateColumn().equals("voiceLimit") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("VOICELIMIT") != null
                            ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("VOICELIMIT")),
                            digit)), request.getDurationType(), digit) : null)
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
                    .grandTotalBillCost(request.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalBillCount(request.getCustomDateColumn().equals("billCount") ? null : String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                    .grandTotalDiscountedCost(request.getCustomDateColumn().equals("calculatedCost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                    .grandTotalCalculatedDiff(request.getCustomDateColumn().equals("calculatedDiff") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                    .grandTotalInternationalSms(request.getCustomDateColumn().equals("abroadSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                    .grandTotalInternationalCall(request.getCustomDateColumn().equals("abroadCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")),
                            digit)), request.getDurationType(), digit))
                    .grandTotalRoamingCall(request.getCustomDateColumn().equals("roamingCall") ? null :
                            DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")),
                                    digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(request.getCustomDateColumn().equals("roamingSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(request.getCustomDateColumn().equals("roamingInternet") ? null :
                            ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(request.getCustomDateColumn().equals("daysAbroad") ? null : String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(request.getCustomDateColumn().equals("domesticCall") ? null :
                            DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")),
                                    digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(request.getCustomDateColumn().equals("domesticSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(request.getCustomDateColumn().equals("domesticInternet") ? null :
                            ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(request.getCustomDateColumn().equals("interCompany") ? null :
                            DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")),
                                    digit)), request.getDurationType(), digit))
                    .grandTotalItemBillCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost")
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost") ?
                            Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) :
                            null)
                    .rCount(resultSet.getLong("RCOUNT"))
                    .datePivot(datePivotValues)
                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                    .build();

        });

    }


    /**
     * Assembles the whole batch: the Dim_Date variable declarations, then the dynamic literal from
     * the outermost select inwards, then ORDER BY and paging, then exec. The order is fixed
     * because each fragment opens derived tables or literals that later fragments close.
     */
    private StringBuilder queryBuilder(BillListReportRequest request, ResourceBundle bundle, boolean showDate) {

        BillReportsFilter filter = new BillReportsFilter();
        // The where clause for the inner Lines query and the Dim_Date clause used for both column
        // lists, both spliced into the SQL as text.
        String filters = filter.getWhereClause(request).toString();
        String dimDateFilters = filter.getDimDateClause(request).toString();
        boolean nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);

        // Custom definitions feed parallel builders: each formula aliased by its placeholder for
        // the custom layer, and each grand-total formula aliased GRANDTOTAL plus the placeholder
        // for the outermost select, the names getBillList reads.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (final CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ").append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames
                        .append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames
                        .append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder result = new StringBuilder();

        // tempSort is the sort key without its leading '-'; the '-' only selects descending order,
        // which sort reads from the original string.
        String tempSort = request.getSort();
        if ((Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))) {
            tempSort = request.getSort().substring(1);
        }

        // Both flags compare after removing every '-' from the stripped key, so "-itemCost" and
        // "itemCost" both count as an item cost sort.
        final boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        final boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
        if ((Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))) {
            tempSort = request.getSort().substring(1);
        }

        // ITEMBILLCOST and ITEMDISCOUNTEDCOST exist only with a type filter, so without one an
        // item sort would name a missing column; it falls back to organization.
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }

        // Both Dim_Date declarations get the same clause, so @Columns and @rawColumns list the
        // same entries in the same order; @sums and @groupedSums are then derived from
        // @rawColumns. In months-ago mode the quoted declaration also declares @currentDate before
        // the raw one reads it. From declareDynamicPivotQuery on, the chain fills the open
        // literal, with selectBillMonth added only in months-ago mode.
        result.append(nonRelativeDate ? declareQuotedColumns : declareQuotedColumnsMonthsAgo).append(dimDateFilters)
                .append(nonRelativeDate ? declareRawColumns : declareRawColumnsMonthsAgo).append(dimDateFilters)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request)).append(customGrandTotalColumnNames)
                .append(request.isHasCustomColumnDefinitions() ? fromSelectAll : "").append(customColumnFormulasAndNames)
                .append(selectGroupedSum).append(groupedSumOfColumns(request)).append(midSelects)
                .append(startInnerQuery).append(bundle.getString("Voice")).append(lineType2).append(bundle.getString("Data_Line"))
                .append(lineType3).append(bundle.getString("M2M")).append(lineType4).append(bundle.getString("Pos_Line"))
                .append(lineType5).append(bundle.getString("FCT_Line")).append(closeLineTypes).append
                        (!nonRelativeDate ? selectBillMonth : "")
                .append(remainingQuery).append(request.getHasTypeFilter() ? remainingQueryItem : "")
                .append(fromTables);

        // BillItems are joined, and later grouped, only when a type filter applies.
        if (request.getHasTypeFilter()) {
            result.append(joinBillItems);
        }

        // The where clause lands inside the dynamic literal, so each single quote is doubled; a
        // filter value written 'X' becomes ''X'', which reads as 'X' again when the text is
        // executed.
        result
                .append(filters.replace("'", "''"));

        // Required because remainingQueryItem put SUM aggregates into the inner select.
        if (request.getHasTypeFilter()) {
            result.append(groupBy);
        }

        // Closes A and B, pivots the SQL column that
        // BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP gives for the custom date column,
        // closes C, adds the min/max clause, groups the outer rows and closes the custom layer
        // when one was opened.
        result.append(closeInnerQuery).append(pivot).append(BillReportsUtility.BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(request.getCustomDateColumn()))
                .append(nonRelativeDate ? closePivot : closePivotMonthsAgo).append(closeBeforeSum).append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request
                        , true, false))
                .append(groupByAll).append(columns(request)).append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "");

        // ORDER BY has to come before OFFSET/FETCH in SQL Server; false is passed, so no BILLDATE
        // tie-breaker is added.
        sort(request, result, tempSort, false);

        ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // OFFSET and FETCH counts are resolved by ReportHelper from the request's paging settings.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // Closes the literal opened by declareDynamicPivotQuery, so exec receives the finished
        // text.
        result.append("' ");
        result.append(exec);
        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Returns the column-total select items for the outermost select, minus the measure the pivot
     * consumes.
     */
    private String sumOfColumns(BillListReportRequest request) {
        // No custom date column means no pivot, and the outermost select gets no total columns
        // from here.
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        // All measure totals in one fixed order, item totals only with a type filter; the switch
        // then removes the one that is no longer a column after the pivot.
        final StringBuilder sumOfColumns = new StringBuilder();

        sumOfColumns.append(sumOfBillCount)
                .append(sumOfBillCost)
                .append(sumOfDiscountedCost)
                .append(sumOfCalculatedCost)
                .append(sumOfInterCompany)
                .append(sumOfDomesticCall)
                .append(sumOfDomesticSms)
                .append(sumOfDomesticInternet)
                .append(sumOfAbroadCall)
                .append(sumOfAbroadSms)
                .append(sumOfRoamingCall)
                .append(sumOfRoamingSms)
                .append(sumOfRoamingInternet)
                .append(sumOfDaysAbroad)
                .append(sumOfDataLimit)
                .append(sumOfVoiceLimit)
                .append(request.getHasTypeFilter() ? sumOfItemBillCost : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCost : "")
        ;

        // String.replace takes each StringBuilder as a CharSequence and removes its current text;
        // the leading ', ' keeps ', SUM(BILLCOST)' from matching inside ', SUM(ITEMBILLCOST)', so
        // only the intended fragment goes.
        switch (request.getCustomDateColumn()) {
            case "billCount" -> {
                // The count is pivoted and the measure columns are absent from C in this mode, so
                // zero constants replace every total.
                return zeroGrandTotal + (request.getHasTypeFilter() ? zeroGrandTotalItemCost.toString() : "");
            }
            case "cost" -> {
                return sumOfColumns.toString().replace(sumOfBillCost, "");
            }
            case "calculatedCost" -> {
                return sumOfColumns.toString().replace(sumOfDiscountedCost, "");
            }
            case "calculatedDiff" -> {
                return sumOfColumns.toString().replace(sumOfCalculatedCost, "");
            }
            case "interCompany" -> {
                return sumOfColumns.toString().replace(sumOfInterCompany, "");
            }
            case "domesticCall" -> {
                return sumOfColumns.toString().replace(sumOfDomesticCall, "");
            }
            case "domesticSms" -> {
                return sumOfColumns.toString().replace(sumOfDomesticSms, "");
            }
            case "domesticInternet" -> {
                return sumOfColumns.toString().replace(sumOfDomesticInternet, "");
            }
            case "roamingCall" -> {
                return sumOfColumns.toString().replace(sumOfRoamingCall, "");
            }
            case "roamingSms" -> {
                return sumOfColumns.toString().replace(sumOfRoamingSms, "");
            }
            case "roamingInternet" -> {
                return sumOfColumns.toString().replace(sumOfRoamingInternet, "");
            }
            case "daysAbroad" -> {
                return sumOfColumns.toString().replace(sumOfDaysAbroad, "");
            }
            case "abroadCall" -> {
                return sumOfColumns.toString().replace(sumOfAbroadCall, "");
            }
            case "abroadSms" -> {
                return sumOfColumns.toString().replace(sumOfAbroadSms, "");
            }
            case "itemCost" -> {
                return sumOfColumns.toString().replace(sumOfItemBillCost, "");
            }
            case "itemDiscountedCost" -> {
                return sumOfColumns.toString().replace(sumOfItemDiscountedCost, "");
            }
            case "dataLimit" -> {
                return sumOfColumns.toString().replace(sumOfDataLimit, "");
            }
            case "voiceLimit" -> {
                return sumOfColumns.toString().replace(sumOfVoiceLimit, "");
            }
            // An unrecognized key keeps every total.
            default -> {
                return sumOfColumns.toString();
            }
        }

    }

    /**
     * Returns the plain measure names the outer GROUP BY must list so they stay selectable,
     * following the same removal rules as sumOfColumns.
     */
    private String columns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        final StringBuilder sumOfColumns = new StringBuilder();

        sumOfColumns.append(billCount)
                .append(billCost)
                .append(discountedCost)
                .append(calculatedCost)
                .append(interCompany)
                .append(domesticCall)
                .append(domesticSms)
                .append(domesticInternet)
                .append(abroadCall)
                .append(abroadSms)
                .append(roamingCall)
                .append(roamingSms)
                .append(roamingInternet)
                .append(daysAbroad)
                .append(dataLimit)
                .append(voiceLimit)
                .append(request.getHasTypeFilter() ? itemBillCost : "")
                .append(request.getHasTypeFilter() ? itemDiscountedCost : "")
        ;

        // Nothing is grouped for billCount because groupedSumOfColumns also returns nothing then,
        // leaving C without measure columns.
        switch (request.getCustomDateColumn()) {
            case "billCount" -> {
                return "";
            }
            case "cost" -> {
                return sumOfColumns.toString().replace(billCost, "");
            }
            case "calculatedCost" -> {
                return sumOfColumns.toString().replace(discountedCost, "");
            }
            case "calculatedDiff" -> {
                return sumOfColumns.toString().replace(calculatedCost, "");
            }
            case "interCompany" -> {
                return sumOfColumns.toString().replace(interCompany, "");
            }
            case "domesticCall" -> {
                return sumOfColumns.toString().replace(domesticCall, "");
            }
            case "domesticSms" -> {
                return sumOfColumns.toString().replace(domesticSms, "");
            }
            case "domesticInternet" -> {
                return sumOfColumns.toString().replace(domesticInternet, "");
            }
            case "roamingCall" -> {
                return sumOfColumns.toString().replace(roamingCall, "");
            }
            case "roamingSms" -> {
                return sumOfColumns.toString().replace(roamingSms, "");
            }
            case "roamingInternet" -> {
                return sumOfColumns.toString().replace(roamingInternet, "");
            }
            case "daysAbroad" -> {
                return sumOfColumns.toString().replace(daysAbroad, "");
            }
            case "abroadCall" -> {
                return sumOfColumns.toString().replace(abroadCall, "");
            }
            case "abroadSms" -> {
                return sumOfColumns.toString().replace(abroadSms, "");
            }
            case "itemCost" -> {
                return sumOfColumns.toString().replace(itemBillCost, "");
            }
            case "itemDiscountedCost" -> {
                return sumOfColumns.toString().replace(itemDiscountedCost, "");
            }
            case "dataLimit" -> {
                return sumOfColumns.toString().replace(dataLimit, "");
            }
            case "voiceLimit" -> {
                return sumOfColumns.toString().replace(voiceLimit, "");
            }
            default ->  {
                return sumOfColumns.toString();
            }
        }

    }

    /**
     * Returns the per-line and per-organization measure totals for the middle select, aliased back
     * to the bare names that columns() groups and sumOfColumns totals.
     */
    private String groupedSumOfColumns(BillListReportRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        final StringBuilder sumOfColumns = new StringBuilder();

        sumOfColumns.append(sumOfBillCountPartition)
                .append(sumOfBillCostPartition)
                .append(sumOfDiscountedCostPartition)
                .append(sumOfCalculatedCostPartition)
                .append(sumOfInterCompanyPartition)
                .append(sumOfDomesticCallPartition)
                .append(sumOfDomesticSmsPartition)
                .append(sumOfDomesticInternetPartition)
                .append(sumOfAbroadCallPartition)
                .append(sumOfAbroadSmsPartition)
                .append(sumOfRoamingCallPartition)
                .append(sumOfRoamingSmsPartition)
                .append(sumOfRoamingInternetPartition)
                .append(sumOfDaysAbroadPartition)
                .append(sumOfDataLimitPartition)
                .append(sumOfVoiceLimitPartition)
                .append(request.getHasTypeFilter() ? sumOfItemBillCostPartition : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCostPartition : "")
        ;


        // Returning nothing here is what leaves the measures out of C in billCount mode.
        switch (request.getCustomDateColumn()) {
            case "billCount" -> {
                return "";
            }
            case "cost" -> {
                return sumOfColumns.toString().replace(sumOfBillCostPartition, "");
            }
            case "calculatedCost" -> {
                return sumOfColumns.toString().replace(sumOfDiscountedCostPartition, "");
            }
            case "calculatedDiff" -> {
                return sumOfColumns.toString().replace(sumOfCalculatedCostPartition, "");
            }
            case "interCompany" -> {
                return sumOfColumns.toString().replace(sumOfInterCompanyPartition, "");
            }
            case "domesticCall" -> {
                return sumOfColumns.toString().replace(sumOfDomesticCallPartition, "");
            }
            case "domesticSms" -> {
                return sumOfColumns.toString().replace(sumOfDomesticSmsPartition, "");
            }
            case "domesticInternet" -> {
                return sumOfColumns.toString().replace(sumOfDomesticInternetPartition, "");
            }
            case "roamingCall" -> {
                return sumOfColumns.toString().replace(sumOfRoamingCallPartition, "");
            }
            case "roamingSms" -> {
                return sumOfColumns.toString().replace(sumOfRoamingSmsPartition, "");
            }
            case "roamingInternet" -> {
                return sumOfColumns.toString().replace(sumOfRoamingInternetPartition, "");
            }
            case "daysAbroad" -> {
                return sumOfColumns.toString().replace(sumOfDaysAbroadPartition, "");
            }
            case "abroadCall" -> {
                return sumOfColumns.toString().replace(sumOfAbroadCallPartition, "");
            }
            case "abroadSms" -> {
                return sumOfColumns.toString().replace(sumOfAbroadSmsPartition, "");
            }
            case "itemCost" -> {
                return sumOfColumns.toString().replace(sumOfItemBillCostPartition, "");
            }
            case "itemDiscountedCost" -> {
                return sumOfColumns.toString().replace(sumOfItemDiscountedCostPartition, "");
            }
            case "dataLimit" -> {
                return sumOfColumns.toString().replace(sumOfDataLimitPartition, "");
            }
            case "voiceLimit" -> {
                return sumOfColumns.toString().replace(sumOfVoiceLimitPartition, "");
            }
            default -> {
                return sumOfColumns.toString();
            }
        }

    }

    /**
     * Appends ORDER BY for tempSort, which must already be the key without '-'; the direction
     * comes from the original sort string, and showDate adds BILLDATE as a second key.
     */
    private void sort(BillListReportRequest request, StringBuilder result, final String tempSort, boolean showDate) {
        switch (tempSort) {
            case "gsmNo" -> result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "firstName" -> result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "title" -> result.append(" ORDER BY TITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "organization" -> result.append(" ORDER BY ORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            // Without showDate, a billDate sort orders by GSMNO instead.
            case "billDate" -> {
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    result.append(" ORDER BY GSMNO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
            }
            case "domesticCall" -> result.append(" ORDER BY DOMESTICCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "domesticSms" -> result.append(" ORDER BY DOMESTICSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "domesticInternet" -> result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "cost" -> result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "interCompany" -> result.append(" ORDER BY INTERCOMPANY ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "roamingCall" -> result.append(" ORDER BY ROAMINGCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "roamingSms" -> result.append(" ORDER BY ROAMINGSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "lineType" -> result.append(" ORDER BY LINETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "roamingInternet" -> result.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "daysAbroad" -> result.append(" ORDER BY DAYSABROAD ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "abroadCall" -> result.append(" ORDER BY ABROADCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "abroadSms" -> result.append(" ORDER BY ABROADSMS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "calculatedCost" -> result.append(" ORDER BY DISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "domesticCostLimit" -> result.append(" ORDER BY CALCULATEDDIFF ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "dataLimit" -> result.append(" ORDER BY DATALIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "voiceLimit" -> result.append(" ORDER BY VOICELIMIT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "itemCost" -> result.append(" ORDER BY ITEMBILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            case "itemDiscountedCost" -> result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            // A key equal to one of the raw pivot names orders by that bracketed column; in
            // months-ago mode a sort of "-1" gives tempSort "1" and ORDER BY [1] DESC.
            default -> {
                if (StringUtils.hasLength(request.getCustomDateColumn()) && (!CollectionUtils.isEmpty(request.getCustomRawDateColumnList()))
                        && request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    result.append(" ORDER BY [").append(tempSort).append("]").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort)
                            && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ").append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ").append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ").append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ").append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ").append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else {
                        result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                    }
                } else {
                    // With no match and no custom definitions, FIRSTNAME ascending is the default
                    // order.
                    result.append(" ORDER BY FIRSTNAME ASC").append(showDate ? ",BILLDATE " : "");
                }

            }
        }
    }

    /**
     * Constructor injection of the template both public methods use.
     */
    public BillPersonDateReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    // Lets a row-mapping block that may throw SQLException yield a cell value inline.
    @FunctionalInterface
    interface ResultSetProcessor {
        /**
         * Invoked right after the cast in getBillList, so the chosen cell value is produced while
         * the row is being mapped.
         */
        Object process() throws SQLException;
    }
}
