/*
 * Builds a per-company bill report on SQL Server in which one chosen metric is spread into one
 * column per date key. resolveDColumns queries Dim_Date for the keys and their labels and stores
 * both lists on the request. getBillList must run after it, because its row mapper and sort() read
 * those keys. query() assembles one T-SQL batch that declares the key lists, builds a dynamic
 * PIVOT statement from the shared string fragments and runs it through sp_executesql.
 * sumOfColumns, groupedSumOfColumns and columns each list every metric except the pivoted one, and
 * sort() adds the ORDER BY that paging needs.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.company.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.company.date.IBillCompanyDateReportRepository;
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
 * Spring bean whose only state is the JDBC template and the SQL fragments below. Spring shares
 * this single instance across every call. The fragments are only ever copied, either into fresh
 * builders or through toString and replace, and that must stay so. Appending to a field directly
 * would change the text of every later query.
 */
@Repository
public class BillCompanyDateReportRepository implements IBillCompanyDateReportRepository,
                                                        LoggerSupport
{
    /**
     * Lets a statement block with two return paths sit inline as an expression inside the builder
     * chain of getBillList. It returns Object because that block yields either a plain String or
     * an ActionableData. process() may throw SQLException, as the enclosing row mapper may.
     */
    @FunctionalInterface
    interface ResultSetProcessor
    {
        Object process() throws SQLException;
    }

    /**
     * Runs both Dim_Date lookups and the report batch. Every call passes an empty
     * MapSqlParameterSource because all values are already spliced into the SQL text.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Opens an extra derived table only when custom columns exist. Their formulas are computed
     * there as named columns before the outer SELECT adds their grand totals. CLOSE_SELECT_ALL
     * closes it under the same condition.
     */
    private final StringBuilder FROM_SELECT_ALL             = new StringBuilder(" FROM (SELECT * ");
    /**
     * Collects a 'MonthName Year' label for each filtered Dim_Date row, joined with ', ' in Date
     * order. Because the raw keys use the same filter and the same ordering, label i belongs to
     * raw key i.
     */
    private final StringBuilder DECLARE_DISPLAY_COLUMNS     = new StringBuilder(" DECLARE @displayColumns nvarchar(max); SELECT @displayColumns = CAST(STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");
    /**
     * Bracket-quoted keys for the PIVOT IN list and the final GROUP BY, each the style 120 text
     * (yyyy-mm-dd hh:mi:ss) of Date. It must hold the same keys in the same order as the raw list,
     * so that the pivot column names match what the row mapper asks for.
     */
    private final StringBuilder DECLARE_QUOTED_COLUMNS      = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); SELECT @Columns = CAST(STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, Date, 120)) AS NVARCHAR(MAX)), ', ')  WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");
    private final StringBuilder DECLARE_QUOTED_COLUMNS_MONTHS_AGO = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate))) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");
    /**
     * Same keys as DECLARE_QUOTED_COLUMNS but unquoted. They feed STRING_SPLIT in the two sum
     * builders and the Java-side raw list. The SQL trims each piece and the Java code strips each
     * piece after splitting on ',', so a name built as 'SUM' plus a key agrees on both sides.
     */
    private final StringBuilder DECLARE_RAW_COLUMNS         = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = CAST( STRING_AGG(CAST(CONVERT(NVARCHAR, Date, 120) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");
    private final StringBuilder DECLARE_RAW_COLUMNS_MONTHS_AGO = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = STRING_AGG(CAST(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate)) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");
    private final StringBuilder DECLARE_SUMS                = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");
    private final StringBuilder DECLARE_GROUPED_SUMS        = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY COMPANYID) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");
    private final StringBuilder DECLARE_DYNAMIC_PIVOT_QUERY = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
    /**
     * Used as the entire grand-total list when billCount is pivoted. It provides zero constants
     * under the GRANDTOTAL names that the row mapper reads unconditionally, so those reads find a
     * column.
     */
    private final StringBuilder ZERO_GRAND_TOTAL            = new StringBuilder(",  0 GRANDTOTALBILLCOST, 0 GRANDTOTALDISCOUNTEDCOST, 0 GRANDTOTALCALCULATEDDIFF,  0 GRANDTOTALINTERCOMPANY , 0 GRANDTOTALDOMESTICCALL, 0 GRANDTOTALDOMESTICSMS, 0 GRANDTOTALDOMESTICINTERNET, 0 GRANDTOTALABROADCALL,  0 GRANDTOTALABROADCALL, 0 GRANDTOTALABROADSMS, 0 GRANDTOTALROAMINGCALL, 0 GRANDTOTALROAMINGSMS, 0 GRANDTOTALROAMINGINTERNET, 0 GRANDTOTALDAYSABROAD ");
    /**
     * Zero item-cost totals. They are added to ZERO_GRAND_TOTAL only with a type filter, which is
     * the only case in which the mapper reads the GRANDTOTALITEM columns.
     */
    private final StringBuilder ZERO_GRAND_TOTAL_ITEM_COST  = new StringBuilder(" ,0 GRANDTOTALITEMBILLCOST,0 GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * Grand totals over all rows of the outer SELECT, one per metric. Each entry starts with a
     * comma and ends with a space. That lets String.replace in sumOfColumns remove exactly one
     * whole entry and never part of a longer name.
     */
    private final StringBuilder SUM_OF_BILL_COUNT           = new StringBuilder(", SUM(BILLCOUNT) OVER () GRANDTOTALBILLCOUNT ");
    private final StringBuilder SUM_OF_BILL_COST            = new StringBuilder(", SUM(BILLCOST) OVER () GRANDTOTALBILLCOST ");
    private final StringBuilder SUM_OF_DISCOUNTED_COST      = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST ");
    private final StringBuilder SUM_OF_CALCULATED_COST      = new StringBuilder(", SUM(CALCULATEDDIFF) OVER () GRANDTOTALCALCULATEDDIFF ");
    private final StringBuilder SUM_OF_ITEM_BILL_COST       = new StringBuilder(", SUM(ITEMBILLCOST) OVER () GRANDTOTALITEMBILLCOST ");
    private final StringBuilder SUM_OF_ITEM_DISCOUNTED_COST = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST ");
    private final StringBuilder SUM_OF_INTERCOMPANY         = new StringBuilder(", SUM(INTERCOMPANY) OVER () GRANDTOTALINTERCOMPANY ");
    private final StringBuilder SUM_OF_DOMESTIC_CALL        = new StringBuilder(", SUM(DOMESTICCALL) OVER () GRANDTOTALDOMESTICCALL ");
    private final StringBuilder SUM_OF_DOMESTIC_SMS         = new StringBuilder(",SUM(DOMESTICSMS) OVER () GRANDTOTALDOMESTICSMS ");
    private final StringBuilder SUM_OF_DOMESTIC_INTERNET    = new StringBuilder(", SUM(DOMESTICINTERNET) OVER () GRANDTOTALDOMESTICINTERNET ");
    private final StringBuilder SUM_OF_ABROAD_CALL          = new StringBuilder(",SUM(ABROADCALL) OVER () GRANDTOTALABROADCALL ");
    private final StringBuilder SUM_OF_ABROAD_SMS           = new StringBuilder(", SUM(ABROADSMS) OVER () GRANDTOTALABROADSMS ");
    private final StringBuilder SUM_OF_ROAMING_CALL         = new StringBuilder(", SUM(ROAMINGCALL) OVER () GRANDTOTALROAMINGCALL ");
    private final StringBuilder SUM_OF_ROAMING_SMS          = new StringBuilder(", SUM(ROAMINGSMS) OVER () GRANDTOTALROAMINGSMS ");
    private final StringBuilder SUM_OF_ROAMING_INTERNET     = new StringBuilder(", SUM(ROAMINGINTERNET) OVER () GRANDTOTALROAMINGINTERNET ");
    private final StringBuilder SUM_OF_DAYS_ABROAD          = new StringBuilder(", SUM(DAYSABROAD) OVER ()  GRANDTOTALDAYSABROAD ");

    private final StringBuilder SELECT_GROUPED_SUM          = new StringBuilder(" FROM (SELECT COMPANYID, COMPANYNAME, COMPANYCODE,  ' + @groupedSums + N' ");

    /**
     * Per-company metric totals. Each alias reuses the source column name, so the grand totals
     * above, the ORDER BY and the mapper keep referring to BILLCOST, DOMESTICCALL and so on.
     */
    private final StringBuilder SUM_OF_BILL_COUNT_PARTITION           = new StringBuilder(", SUM(BILLCOUNT) OVER (PARTITION BY COMPANYID) BILLCOUNT ");
    private final StringBuilder SUM_OF_BILL_COST_PARTITION            = new StringBuilder(", SUM(BILLCOST) OVER (PARTITION BY COMPANYID) BILLCOST ");
    private final StringBuilder SUM_OF_DISCOUNTED_COST_PARTITION      = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) DISCOUNTEDCOST ");
    private final StringBuilder SUM_OF_ITEM_BILL_COST_PARTITION       = new StringBuilder(", SUM(ITEMBILLCOST) OVER (PARTITION BY COMPANYID) ITEMBILLCOST ");
    private final StringBuilder SUM_OF_ITEM_DISCOUNTED_COST_PARTITION = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY COMPANYID) ITEMDISCOUNTEDCOST ");
    private final StringBuilder SUM_OF_CALCULATED_COST_PARTITION      = new StringBuilder(", SUM(CALCULATEDDIFF) OVER (PARTITION BY COMPANYID) CALCULATEDDIFF ");
    private final StringBuilder SUM_OF_INTERCOMPANY_PARTITION         = new StringBuilder(", SUM(INTERCOMPANY) OVER (PARTITION BY COMPANYID) INTERCOMPANY ");
    private final StringBuilder SUM_OF_DOMESTIC_CALL_PARTITION        = new StringBuilder(", SUM(DOMESTICCALL) OVER (PARTITION BY COMPANYID) DOMESTICCALL ");
    private final StringBuilder SUM_OF_DOMESTIC_SMS_PARTITION         = new StringBuilder(", SUM(DOMESTICSMS) OVER (PARTITION BY COMPANYID) DOMESTICSMS ");
    private final StringBuilder SUM_OF_DOMESTIC_INTERNET_PARTITION    = new StringBuilder(", SUM(DOMESTICINTERNET) OVER (PARTITION BY COMPANYID) DOMESTICINTERNET ");
    private final StringBuilder SUM_OF_ABROAD_CALL_PARTITION          = new StringBuilder(", SUM(ABROADCALL) OVER (PARTITION BY COMPANYID) ABROADCALL ");
    private final StringBuilder SUM_OF_ABROAD_SMS_PARTITION           = new StringBuilder(", SUM(ABROADSMS) OVER (PARTITION BY COMPANYID) ABROADSMS ");
    private final StringBuilder SUM_OF_ROAMING_CALL_PARTITION         = new StringBuilder(", SUM(ROAMINGCALL) OVER (PARTITION BY COMPANYID) ROAMINGCALL ");
    private final StringBuilder SUM_OF_ROAMING_SMS_PARTITION          = new StringBuilder(", SUM(ROAMINGSMS) OVER (PARTITION BY COMPANYID) ROAMINGSMS ");
    private final StringBuilder SUM_OF_ROAMING_INTERNET_PARTITION     = new StringBuilder(", SUM(ROAMINGINTERNET) OVER (PARTITION BY COMPANYID) ROAMINGINTERNET ");
    private final StringBuilder SUM_OF_DAYS_ABROAD_PARTITION          = new StringBuilder(", SUM(DAYSABROAD) OVER (PARTITION BY COMPANYID) DAYSABROAD ");

    /**
     * Plain metric names for the final GROUP BY list built by columns(). As with the sums, the
     * leading ', ' keeps replace from matching inside a longer name: ', BILLCOST ' does not occur
     * inside ', ITEMBILLCOST '.
     */
    private final StringBuilder BILL_COUNT                  = new StringBuilder(", BILLCOUNT ");
    private final StringBuilder BILL_COST                   = new StringBuilder(", BILLCOST ");
    private final StringBuilder DISCOUNTED_COST             = new StringBuilder(", DISCOUNTEDCOST ");
    private final StringBuilder CALCULATED_COST             = new StringBuilder(", CALCULATEDDIFF ");
    private final StringBuilder ITEM_BILL_COST              = new StringBuilder(", ITEMBILLCOST ");
    private final StringBuilder ITEM_DISCOUNTED_COST        = new StringBuilder(", ITEMDISCOUNTEDCOST ");
    private final StringBuilder INTERCOMPANY                = new StringBuilder(", INTERCOMPANY ");
    private final StringBuilder DOMESTIC_CALL               = new StringBuilder(", DOMESTICCALL ");
    private final StringBuilder DOMESTIC_SMS                = new StringBuilder(", DOMESTICSMS ");
    private final StringBuilder DOMESTIC_INTERNET           = new StringBuilder(", DOMESTICINTERNET ");
    private final StringBuilder ABROAD_CALL                 = new StringBuilder(", ABROADCALL ");
    private final StringBuilder ABROAD_SMS                  = new StringBuilder(", ABROADSMS ");
    private final StringBuilder ROAMING_CALL                = new StringBuilder(", ROAMINGCALL ");
    private final StringBuilder ROAMING_SMS                 = new StringBuilder(", ROAMINGSMS ");
    private final StringBuilder ROAMING_INTERNET            = new StringBuilder(", ROAMINGINTERNET ");
    private final StringBuilder DAYS_ABROAD                 = new StringBuilder(", DAYSABROAD ");

    /**
     * Opens the two derived tables A and B that CLOSE_INNER_QUERY closes. The PIVOT that follows
     * reads from B.
     */
    private final StringBuilder INNER_SELECTS               = new StringBuilder("FROM (SELECT * FROM ( ");
    /**
     * DISTINCT applies to the whole per-line row, which includes L.ID as LINEID, so rows of
     * different lines are never merged. LINEID also keeps each line as its own row through PIVOT,
     * whose implicit grouping uses every remaining column.
     */
    private final StringBuilder START_INNER_QUERY           = new StringBuilder(" SELECT DISTINCT ");
    private final StringBuilder LINE_TYPE2                  = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");
    private final StringBuilder LINE_TYPE3                  = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");
    private final StringBuilder LINE_TYPE4                  = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");
    private final StringBuilder LINE_TYPE5                  = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");
    private final StringBuilder CLOSE_LINE_TYPES            = new StringBuilder("'' END AS LINETYPE, ");
    private final StringBuilder SELECT_BILL_MONTH           = new StringBuilder(" CONVERT(NVARCHAR, DATEDIFF(MONTH, BILLDATE, @currentDate)) AS BillMonth, ");
    /**
     * Per-line source row. BILLDATE is moved to the first of its month: a bill on day 17 is
     * shifted by 1 - 17 = -16 days, so all bills of one month share a single date. Call and SMS
     * figures add several source columns through ISNULL, so one NULL part does not null the whole
     * sum. CALCULATEDDIFF is COST minus DISCOUNTEDCOST.
     */
    private final StringBuilder REMAINING_INNER_QUERY       = new StringBuilder(" DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE, L.COMPANYID, COMPANYNAME, COMPANYCODE, L.ID AS LINEID, L.COST BILLCOST, L.DISCOUNTEDCOST, L.COST - L.DISCOUNTEDCOST AS CALCULATEDDIFF, INTERNALVOICE AS INTERCOMPANY, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 ABROADCALL, INTERNATIONALSMS                                   ABROADSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD, BILLCOUNT ");
    /**
     * Sums of BillItems cost per line. These are added only with a type filter, together with
     * JOIN_BILL_ITEMS and GROUP_BY, which the SUM aggregates require.
     */
    private final StringBuilder REMAINING_QUERY_ITEM        = new StringBuilder(" ,SUM(BI.COST) AS ITEMBILLCOST , SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST ");
    /**
     * BILLCOUNT counts lines per company and bill date in a derived table that receives the lines
     * filter. The result is joined back per line ID, and FROM_TABLES2 closes that derived table.
     */
    private final StringBuilder FROM_TABLES                 = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.COMPANYID, L.BILLDATE) AS BILLCOUNT  FROM Lines L WITH (NOLOCK) ");
    /**
     * Company supplies COMPANYNAME and COMPANYCODE. Being a LEFT JOIN, it keeps lines with no
     * matching company row, with those names NULL.
     */
    private final StringBuilder FROM_TABLES2                = new StringBuilder(" ) T1  ON L.ID = T1.ID  LEFT JOIN Company C WITH (NOLOCK) on C.COMPANYID = L.COMPANYID ");
    /**
     * Each line row is repeated once per bill item it has. GROUP_BY folds the repeats back into
     * one row per line.
     */
    private final StringBuilder JOIN_BILL_ITEMS             = new StringBuilder(" LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * Lists every non-aggregated column of REMAINING_INNER_QUERY, as T-SQL requires when the item
     * SUMs are present.
     */
    private final StringBuilder GROUP_BY                    = new StringBuilder(" GROUP BY BILLDATE, DOMESTICCOSTLIMIT, L.ID, L.COMPANYID, COMPANYNAME, COMPANYCODE, L.COST,L.DISCOUNTEDCOST, BILLCOUNT, INTERNALVOICE, INNETWORKVOICE, CROSSNETWORKVOICE, FIXEDVOICE, INNETWORKSMS, CROSSNETWORKSMS, FIXEDSMS, DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ROAMINGOUTGOING, ROAMINGINCOMING, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");
    private final StringBuilder CLOSE_INNER_QUERY           = new StringBuilder(" ) A ) B ");
    /**
     * PIVOT aggregates the single SQL column mapped from customDateColumn and spreads it into one
     * column per key. Both that column and the key column are consumed, which is why the three
     * list builders drop the pivoted metric.
     */
    private final StringBuilder PIVOT                       = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder CLOSE_PIVOT                 = new StringBuilder(" ) FOR BILLDATE IN (' + @Columns + ') ) PVT ");
    /**
     * Months-ago variant; it pivots on BillMonth, the text column that SELECT_BILL_MONTH adds.
     */
    private final StringBuilder CLOSE_PIVOT_MONTHS_AGO      = new StringBuilder(" ) FOR BillMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder CLOSE_BEFORE_SUM            = new StringBuilder(" ) C ");
    /**
     * Groups the pivoted rows by company, by every pivot key and by the metrics from columns().
     * The partitioned window sums in the SELECT above are computed after this grouping, so every
     * column they read must be listed here.
     */
    private final StringBuilder GROUP_BY_ALL                = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME, COMPANYCODE, ' + @Columns + ' ");
    private final StringBuilder CLOSE_SELECT_ALL            = new StringBuilder(" ) C ");
    /**
     * Runs the finished text. query() appends the quote that closes the dynamic literal just
     * before this.
     */
    private final StringBuilder EXEC                        = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    public BillCompanyDateReportRepository(final NamedParameterJdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Fills the request's raw and display date-column lists with two Dim_Date queries that share
     * the request's date filter. It must run before getBillList on the same request, because the
     * row mapper iterates the raw list and sort() matches sort keys against it. When no
     * customDateColumn is set it leaves both lists as they were. It throws
     * UnprocessableEntityException when the raw key query yields nothing.
     */
    @Override
    public void resolveDColumns(final BillListReportRequest request) throws UnprocessableEntityException
    {
        if(!StringUtils.hasLength(request.getCustomDateColumn()))
            return;

        final BillReportsFilter     filter  = new BillReportsFilter();
        // Date types 8 and 9 key the columns by actual date. Every other type keys them by months
        // back from today, e.g. 1 for last month. query() applies the same test, so the keys
        // stored here match its pivot columns.
        final boolean               nonRelativeDate = request .getDateType().equals(8) || request.getDateType().equals(9);
        
        // The months-ago fragment uses @currentDate without declaring it, so this prefix is added
        // for that branch only. Appending to this local builder leaves the shared field untouched.
        final StringBuilder         queryCurrentDate = new StringBuilder("DECLARE @currentDate DATE = GETDATE(); ");
              StringBuilder         query   = new StringBuilder(nonRelativeDate ? DECLARE_RAW_COLUMNS : queryCurrentDate.append(DECLARE_RAW_COLUMNS_MONTHS_AGO));
              String                dates;

        // The same Dim_Date filter is used for both queries, so both lists cover the same rows in
        // the same order.
        query .append(filter.getDimDateClause(request)).append(" SELECT @rawColumns ");

        getLogger().debug("QUERY:: " + query);

        try
        {
            // STRING_AGG returns NULL when no Dim_Date row passes the filter. That case is caught
            // by the null check below.
            dates   = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        }
        catch (final EmptyResultDataAccessException e)
        {
            // A missing row and a NULL aggregate both reach the caller as the same
            // UnprocessableEntityException.
            throw new UnprocessableEntityException("Invalid Date");
        }

        if (dates == null)
        {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Splits on commas and strips the space STRING_AGG left after each separator, so '3, 2, 1'
        // becomes ["3", "2", "1"]. These strings are exactly the pivot column names of the report
        // query.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
        // formating date columns
        query   = new StringBuilder(DECLARE_DISPLAY_COLUMNS);
        query   .append(filter.getDimDateClause(request)).append(" SELECT @displayColumns ");

        getLogger().debug("QUERY:: " + query);

        try
        {
            dates     = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        }
        catch (final EmptyResultDataAccessException e)
        {
            throw new UnprocessableEntityException("Invalid Date");
        }

        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
    }

    /**
     * Runs the batch from query() and maps each returned row to a BillDetailReport. Every column
     * read here must exist in that batch. The pivoted metric and its grand total are gone, so each
     * field tied to customDateColumn is set to null before any read. Item figures are read only
     * with a type filter.
     */
    @Override
    public List<BillDetailReport> getBillList(final ResourceBundle bundle, final BillListReportRequest request, final boolean showBillDate)
    {
        return jdbcTemplate.query(query(request, bundle, showBillDate).toString(), new MapSqlParameterSource(),
                                  (resultSet, rowNum) -> {

                                                              // getLong returns 0 for SQL NULL, so each getObject
                                                              // check keeps a missing ID, like a missing name, as
                                                              // null.
                                                              final String      name        = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                                                              final Long        value       = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
                                                              // Decimal places used when rounding durations. It
                                                              // falls back to 0 when the request leaves it unset,
                                                              // while the other formatters receive the request
                                                              // value unchanged.
                                                              final Integer     digit       = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint().intValue() : 0;
                                                              String            [] optionalValues           = new String[0];
                                                              String            [] grandTotalOptionalValues = new String[0];
                                                              int               numOptionalColumns          =0;
                                                              // Custom columns arrive under their placeholder
                                                              // names, and their grand totals under GRANDTOTAL
                                                              // plus that name, as query() aliases them.
                                                              if (request.isHasCustomColumnDefinitions())
                                                              {
                                                                  // at most five optional columns are supported
                                                                  numOptionalColumns       = Math.min(request.getCustomColumnDefinitions().size(), 5);
                                                                  optionalValues           = new String[numOptionalColumns];
                                                                  grandTotalOptionalValues = new String[numOptionalColumns];

                                                                  // Slot j feeds optional(j+1) and
                                                                  // grandTotalOptional(j+1) in the builder. Slots
                                                                  // beyond numOptionalColumns stay null there.
                                                                  for(int j = 0; j < numOptionalColumns; j++)
                                                                  {
                                                                      final String  columnPlaceholderName   = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                                                                      // A column whose name contains '%' is a rate and is
                                                                      // handed to formatRateValue as the raw object, NULL
                                                                      // included. Other values become null when NULL or a
                                                                      // Double 0.0, and are otherwise formatted to the
                                                                      // requested digits from getDouble.
                                                                      final boolean isRate                  = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                                                      
                                                                      if(isRate)
                                                                      {
                                                                          // A rate's grand total is formatted the same way as
                                                                          // its row value.
                                                                          optionalValues[j]                 = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                                                          grandTotalOptionalValues[j]       = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                                                                      }
                                                                      else
                                                                      {
                                                                          optionalValues[j]               = resultSet.getObject  (columnPlaceholderName) == null ? null :
                                                                          resultSet.getObject  (columnPlaceholderName).equals(0.0) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                                                          grandTotalOptionalValues[j]     = resultSet.getObject  ("GRANDTOTAL" + columnPlaceholderName) == null ? null :
                                                                          resultSet.getObject  ("GRANDTOTAL" + columnPlaceholderName).equals(0.0) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble  ("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint());
                                                                      }
                                                                  }
                                                              }

                                                              // LinkedHashMap keeps the keys in raw-list order,
                                                              // which is Dim_Date order.
                                                              // grandTotalDatePivotEntities lines up with it by
                                                              // index.
                                                              final Map<String, Object> datePivotValues         = new LinkedHashMap<>();
                                                              final List<Object>        grandTotalDatePivotEntities = new ArrayList<>();

                                                              // Iterates the keys stored by resolveDColumns. Each
                                                              // key names a pivot column and, prefixed with SUM,
                                                              // its grand total column.
                                                              for (final String date : request.getCustomRawDateColumnList())
                                                              {
                                                                  // Non-zero values of non-integer metrics are
                                                                  // formatted according to the metric name: Internet
                                                                  // uses readableInternetSize, dataLimit uses the
                                                                  // MB-default size, names without Call, interCompany
                                                                  // or voiceLimit get plain decimals, and the rest
                                                                  // become durations. For example, domesticCall 125.0
                                                                  // is rounded to digit places and then passed to
                                                                  // setDurationOfBillReports. Integer metrics get
                                                                  // plain decimals. Both 0.0 and 0 are tested because
                                                                  // equals matches only the same boxed type. NULL and
                                                                  // zero end as null.
                                                                  Object v = (resultSet.getObject(date) != null) && (!resultSet.getObject(date).equals(0.0)) && (!resultSet.getObject(date).equals(0)) && !BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn()) ?
                                                                             request.getCustomDateColumn().contains("Internet") ?
                                                                                 ReportUtility.readableInternetSize(resultSet.getDouble(date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) :
                                                                                 request.getCustomDateColumn().contains("dataLimit") ?
                                                                                 ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble(date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) :
                                                                                 (!request.getCustomDateColumn().contains("Call") && !request.getCustomDateColumn().contains("interCompany") && !request.getCustomDateColumn().contains("voiceLimit")) ?
                                                                                 Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(date)), request.getDigitsAfterFloatPoint()) :
                                                                                 DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(date)), digit)), request.getDurationType(),digit) :
                                              
                                                                                 (resultSet.getObject(date) != null) && (!resultSet.getObject(date).equals(0.0)) && (!resultSet.getObject(date).equals(0)) ? Formatter.formatFloatingPoint(resultSet.getObject(date).toString(), request.getDigitsAfterFloatPoint()) : null;

                                                                  datePivotValues.put(date, v);

                                                                  // The grand total for the same key comes from its
                                                                  // SUM column and is formatted the same way. The
                                                                  // exception is an integer metric whose name contains
                                                                  // Sms: it becomes an Integer by truncation, e.g.
                                                                  // 42.0 gives 42. The list therefore holds Object.
                                                                  v = (resultSet.getObject("SUM" + date) != null) && (!resultSet.getObject("SUM" + date).equals(0.0)) && (!resultSet.getObject("SUM" + date).equals(0)) && !BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn()) ?
                                                                      request.getCustomDateColumn().contains("Internet") ?
                                                                      ReportUtility.readableInternetSize(resultSet.getDouble("SUM" + date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) :
                                                                      request.getCustomDateColumn().contains("dataLimit") ?
                                                                      ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("SUM" + date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) :
                                                                          ( !request.getCustomDateColumn().contains("Call") && !request.getCustomDateColumn().contains("interCompany") && !request.getCustomDateColumn().contains("voiceLimit") ) ?
                                                                      Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("SUM" + date)), request.getDigitsAfterFloatPoint()) :
                                                                      DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("SUM" + date)), digit)), request.getDurationType(),digit) :
                                                                      ( resultSet.getObject("SUM" + date) != null ) && (!resultSet.getObject("SUM" + date).equals(0.0)) && (!resultSet.getObject("SUM" + date).equals(0)) ?
                                                                      request.getCustomDateColumn().contains("Sms") ?
                                                                      Integer.valueOf((int) Double.parseDouble(String.valueOf(resultSet.getObject("SUM" + date)))) :
                                                                      Formatter.formatFloatingPoint(resultSet.getObject("SUM" + date).toString(), request.getDigitsAfterFloatPoint()) : null;

                                                                  grandTotalDatePivotEntities.add(v);
                                                              }

                                                              // Row fields read each metric column except the
                                                              // pivoted one. Most of them are also null when
                                                              // billCount is pivoted, and call, SMS and data zeros
                                                              // become null, while cost values are formatted even
                                                              // at zero. Grand totals read the GRANDTOTAL columns
                                                              // from sumOfColumns, or the zero columns used for
                                                              // billCount. Keys pair as calculatedCost with
                                                              // DISCOUNTEDCOST and calculatedDiff with
                                                              // CALCULATEDDIFF. rCount carries RCOUNT, the total
                                                              // before paging.
                                                              return  BillDetailReport.builder()
                                                                                      .organization(         ((ResultSetProcessor) () ->
                                                                                      {
                                                                                          // Exports receive the bare company name.
                                                                                          if(Objects.nonNull(request.getExportDefinition()))
                                                                                              return name;

                                                                                          // The grid receives ActionableData that pairs the
                                                                                          // shown name with action values built from the
                                                                                          // organization/company keys, the name and the
                                                                                          // company ID.
                                                                                          return ActionableData.builder()
                                                                                                                   .text  (name)
                                                                                                                   .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                                                                                                                   .build();
                                                                                      }).process())
                                                                                      .organizationId        (value)
                                                                                      .itemCost              (request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost") ? resultSet.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .itemDiscountedCost    (request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost") ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .cost                  (!request.getCustomDateColumn().equals("cost") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("BILLCOST") != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .billCount             (request.getCustomDateColumn().equals("billCount") ? null : resultSet.getObject("BILLCOUNT") == null ? null : String.valueOf(resultSet.getInt("BILLCOUNT")))
                                                                                      .domesticCall          (!request.getCustomDateColumn().equals("domesticCall") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICCALL") != null && resultSet.getDouble("DOMESTICCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")),digit)),request.getDurationType(),digit) : null)
                                                                                      .domesticSms           (!request.getCustomDateColumn().equals("domesticSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICSMS") != null && resultSet.getInt("DOMESTICSMS") != 0 ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                                                                                      .domesticInternet      (!request.getCustomDateColumn().equals("domesticInternet") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICINTERNET") != null && resultSet.getDouble("DOMESTICINTERNET") != 0 ? ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .interCompany          (!request.getCustomDateColumn().equals("interCompany") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("INTERCOMPANY") != null && resultSet.getDouble("INTERCOMPANY") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")),digit)), request.getDurationType(),digit) : null)
                                                                                      .roamingCall           (!request.getCustomDateColumn().equals("roamingCall") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGCALL") != null && resultSet.getDouble("ROAMINGCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")),digit)), request.getDurationType(),digit) : null)
                                                                                      .roamingSms            (!request.getCustomDateColumn().equals("roamingSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGSMS") != null && resultSet.getInt("ROAMINGSMS") != 0 ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                                                                                      .roamingInternet       (!request.getCustomDateColumn().equals("roamingInternet") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGINTERNET") != null && resultSet.getDouble("ROAMINGINTERNET") != 0 ? ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .daysAbroad            (!request.getCustomDateColumn().equals("daysAbroad") && !request.getCustomDateColumn().equals("billCount") ? String.valueOf(resultSet.getInt("DAYSABROAD")) : null)
                                                                                      .abroadCall            (!request.getCustomDateColumn().equals("abroadCall") && !request.getCustomDateColumn().equals("billCount") ? resultSet.getObject("ABROADCALL") != null && resultSet.getDouble("ABROADCALL") != 0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")),digit)), request.getDurationType(),digit) : null : null)
                                                                                      .abroadSms             (!request.getCustomDateColumn().equals("abroadSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ABROADSMS") != null && resultSet.getInt("ABROADSMS") != 0 ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)
                                                                                      .calculatedCost        (!request.getCustomDateColumn().equals("calculatedCost") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DISCOUNTEDCOST") != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .optional1             (numOptionalColumns >= 1 ? optionalValues[0] : null)
                                                                                      .optional2             (numOptionalColumns >= 2 ? optionalValues[1] : null)
                                                                                      .optional3             (numOptionalColumns >= 3 ? optionalValues[2] : null)
                                                                                      .optional4             (numOptionalColumns >= 4 ? optionalValues[3] : null)
                                                                                      .optional5             (numOptionalColumns >= 5 ? optionalValues[4] : null)
                                                                                      .grandTotalOptional1   (numOptionalColumns >= 1 ? grandTotalOptionalValues[0] : null)
                                                                                      .grandTotalOptional2   (numOptionalColumns >= 2 ? grandTotalOptionalValues[1] : null)
                                                                                      .grandTotalOptional3   (numOptionalColumns >= 3 ? grandTotalOptionalValues[2] : null)
                                                                                      .grandTotalOptional4   (numOptionalColumns >= 4 ? grandTotalOptionalValues[3] : null)
                                                                                      .grandTotalOptional5   (numOptionalColumns >= 5 ? grandTotalOptionalValues[4] : null)
                                                                                      .grandTotalBillCost    (request.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALBILLCOST")), request.getDigitsAfterFloatPoint()))
                                                                                      .grandTotalBillCount   (request.getCustomDateColumn().equals("billCount") ? null : String.valueOf(resultSet.getInt("GRANDTOTALBILLCOUNT")))
                                                                                      .grandTotalDiscountedCost(request.getCustomDateColumn().equals("calculatedCost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()))
                                                                                      .grandTotalCalculatedDiff(request.getCustomDateColumn().equals("calculatedDiff") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCALCULATEDDIFF")), request.getDigitsAfterFloatPoint()))
                                                                                      .grandTotalInternationalSms(request.getCustomDateColumn().equals("abroadSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALABROADSMS")))
                                                                                      .grandTotalInternationalCall(request.getCustomDateColumn().equals("abroadCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")),digit)), request.getDurationType(),digit))
                                                                                      .grandTotalRoamingCall (request.getCustomDateColumn().equals("roamingCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")),digit)), request.getDurationType(),digit))
                                                                                      .grandTotalRoamingSms(request.getCustomDateColumn().equals("roamingSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                                                                                      .grandTotalRoamingInternet(request.getCustomDateColumn().equals("roamingInternet") ? null : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                                                                                      .grandTotalDaysAbroad (request.getCustomDateColumn().equals("daysAbroad") ? null : String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                                                                                      .grandTotalDomesticCall(request.getCustomDateColumn().equals("domesticCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")),digit)), request.getDurationType(),digit))
                                                                                      .grandTotalDomesticSms(request.getCustomDateColumn().equals("domesticSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                                                                                      .grandTotalDomesticInternet(request.getCustomDateColumn().equals("domesticInternet") ? null : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                                                                                      .grandTotalInterCompany(request.getCustomDateColumn().equals("interCompany") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")),digit)), request.getDurationType(),digit))
                                                                                      .grandTotalItemBillCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost") ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .grandTotalItemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost") ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint()) : null)
                                                                                      .rCount                (resultSet.getLong("RCOUNT"))
                                                                                      .datePivot             (datePivotValues)
                                                                                      .grandTotalDatePivot   (grandTotalDatePivotEntities)
                                                                                      .build();
                                                          });
    }

    /**
     * Assembles the full T-SQL batch. It starts with the key variables over Dim_Date. Next comes
     * one dynamic statement nested as grand totals over company sums over the pivot over the
     * per-line rows. ORDER BY, OFFSET/FETCH and the sp_executesql call close it. Filter text is
     * spliced into the open literal, which is why its quotes are doubled. The raw date list on the
     * request is used only by sort().
     */
    private StringBuilder query(final BillListReportRequest request, final ResourceBundle bundle, final boolean showDate)
    {
        final BillReportsFilter filter                          = new BillReportsFilter();
        // The general WHERE clause goes after the joins of the per-line query. The dim-date clause
        // filters the key lists, and the lines clause, fetched further down, filters the BILLCOUNT
        // derived table.
        final String            filters                         = filter.getWhereClause(request).toString();
        final String            dimDateFilters                  = filter.getDimDateClause(request).toString();
        final StringBuilder     customColumnFormulasAndNames    = new StringBuilder();
        final StringBuilder     customColumnNames               = new StringBuilder();
        final StringBuilder     customGrandTotalColumnNames     = new StringBuilder();
        
        // Each custom column contributes its formula aliased to its placeholder, added inside the
        // table opened by FROM_SELECT_ALL. It also contributes its grand-total formula, aliased
        // GRANDTOTAL plus the placeholder, in the outer SELECT. Placeholder optional1 therefore
        // yields columns optional1 and GRANDTOTALoptional1, the names getBillList reads.
        if(request.isHasCustomColumnDefinitions())
            for(final CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions())
            {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames           .append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames .append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }

        final StringBuilder     result                       = new StringBuilder();
        final boolean           nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);

        // tempSort is the sort key without its '-' prefix. sort() reads the direction again from
        // getSort().
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort=request.getSort().substring(1);

        // Both flags compare the key after stripping blanks and removing every '-'.
        final boolean isItemOrder = request.getSort().strip().replace("-","").equals("itemCost");
        final boolean isItemDiscountedOrder = request.getSort().strip().replace("-","").equals("itemDiscountedCost");

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
        {
            tempSort = request.getSort().substring(1);
        }

        // Item columns are selected only with a type filter. Sorting on them without one falls
        // back to company name, still honouring the '-' direction.
        if((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter())
        {
            tempSort = "organization";
        }

        // The quoted-keys fragment must come first: in the months-ago case it declares
        // @currentDate, which the raw-keys fragment uses. Both get the same dim-date filter, so
        // @Columns and @rawColumns list the same keys. @sums and @groupedSums are then derived
        // from @rawColumns.
        result.append(nonRelativeDate ? DECLARE_QUOTED_COLUMNS : DECLARE_QUOTED_COLUMNS_MONTHS_AGO).append(dimDateFilters)
        .append(nonRelativeDate ? DECLARE_RAW_COLUMNS : DECLARE_RAW_COLUMNS_MONTHS_AGO).append(dimDateFilters)
        .append(DECLARE_SUMS).append(DECLARE_GROUPED_SUMS).append(DECLARE_DYNAMIC_PIVOT_QUERY).append(sumOfColumns(request)).append(customGrandTotalColumnNames)
        .append(request.isHasCustomColumnDefinitions() ? FROM_SELECT_ALL : "")
        .append(customColumnFormulasAndNames)
        .append(SELECT_GROUPED_SUM).append(groupedSumOfColumns(request)).append(INNER_SELECTS).append(START_INNER_QUERY)
        .append(!nonRelativeDate ? SELECT_BILL_MONTH : "")
        .append(REMAINING_INNER_QUERY)
        .append(request.getHasTypeFilter() ? REMAINING_QUERY_ITEM : "")
        .append(FROM_TABLES).append(filter.getLinesWhereClause(request).toString().replace("'","''")).append(FROM_TABLES2);

        // BillItems rows are joined only with a type filter. The GROUP_BY appended after the
        // filters folds the extra item rows back to one per line.
        if (request.getHasTypeFilter())
        {
            result.append(JOIN_BILL_ITEMS);
        }

        // filters
        result.append(filters.replace("'","''"));

        if (request.getHasTypeFilter())
            result.append(GROUP_BY);

        // Closes the line subqueries and pivots the SQL column that
        // BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP gives for customDateColumn, over
        // BILLDATE or BillMonth. The unit min/max clause from BillReportsUtility applies to the
        // pivoted table C, before the company grouping.
        result.append(CLOSE_INNER_QUERY)
              .append(PIVOT).append(BillReportsUtility.BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(request.getCustomDateColumn()))
              .append(nonRelativeDate ? CLOSE_PIVOT : CLOSE_PIVOT_MONTHS_AGO)
              .append(CLOSE_BEFORE_SUM)
              .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false)).append(GROUP_BY_ALL).append(columns(request))
              .append(request.isHasCustomColumnDefinitions() ? CLOSE_SELECT_ALL : "");

        // query() always passes false for showDate, so a billDate sort falls back to company name
        // and no BILLDATE second key is added. Every path in sort() appends an ORDER BY, which
        // T-SQL requires before OFFSET/FETCH.
        sort(request, result, tempSort, false);

        final long    reportSize        = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        final boolean existsTop         = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage().intValue() * request.getPage().intValue() > request.getTop().intValue();

        // Paging numbers come from ReportHelper as literal text. The OVER () totals and RCOUNT are
        // computed before OFFSET, so each page still carries totals over all rows.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // Closes the literal opened in DECLARE_DYNAMIC_PIVOT_QUERY, then executes it.
        result.append("' ").append(EXEC);

        getLogger().debug("QUERY:: " + result);

        return  result;
    }

    /**
     * Builds the grand-total list for the outer SELECT: SUM OVER () for every metric, plus item
     * costs with a type filter, minus the pivoted metric whose column no longer exists. For
     * example, 'cost' drops ', SUM(BILLCOST) OVER () GRANDTOTALBILLCOST '. It returns an empty
     * string without a customDateColumn, and an unknown key keeps every entry.
     */
    private String sumOfColumns(final BillListReportRequest request)
    {
        // Besides leaving no metric to pivot, this guard keeps a null key away from the switch
        // below, which would throw on null.
        if(!StringUtils.hasLength(request.getCustomDateColumn()))
            return "";

        final StringBuilder     sumOfColumns = new StringBuilder();

        sumOfColumns .append(SUM_OF_BILL_COUNT)                           .append(SUM_OF_BILL_COST)
                     .append(SUM_OF_DISCOUNTED_COST)                      .append(SUM_OF_CALCULATED_COST)
                     .append(SUM_OF_INTERCOMPANY)                         .append(SUM_OF_DOMESTIC_CALL)
                     .append(SUM_OF_DOMESTIC_SMS)                         .append(SUM_OF_DOMESTIC_INTERNET)
                     .append(SUM_OF_ABROAD_CALL)                          .append(SUM_OF_ABROAD_SMS)
                     .append(SUM_OF_ROAMING_CALL)                         .append(SUM_OF_ROAMING_SMS)
                     .append(SUM_OF_ROAMING_INTERNET)                     .append(SUM_OF_DAYS_ABROAD)
                     .append(request.getHasTypeFilter()?SUM_OF_ITEM_BILL_COST:"")
                     .append(request.getHasTypeFilter()?SUM_OF_ITEM_DISCOUNTED_COST:"");

        switch (request.getCustomDateColumn())
        {
            // billCount replaces the whole sum list with zero columns under the names the mapper
            // reads, and adds the item zeros only when the mapper will read them.
            case "billCount"            :   return ZERO_GRAND_TOTAL.toString()+ (request.getHasTypeFilter() ? ZERO_GRAND_TOTAL_ITEM_COST.toString() : ""); // BillCount
            // Each remaining case drops only the pivoted metric's entry. 'cost' leaves no
            // GRANDTOTALBILLCOST, which is why the mapper skips grandTotalBillCost for it.
            case "cost"                 :   return sumOfColumns.toString().replace(SUM_OF_BILL_COST,""); // Cost
            case "calculatedCost"       :   return sumOfColumns.toString().replace(SUM_OF_DISCOUNTED_COST,""); // Calculated Cost
            case "calculatedDiff"       :   return sumOfColumns.toString().replace(SUM_OF_CALCULATED_COST,""); // Calculated Diff
            case "interCompany"         :   return sumOfColumns.toString().replace(SUM_OF_INTERCOMPANY,""); // InterCompany
            case "domesticCall"         :   return sumOfColumns.toString().replace(SUM_OF_DOMESTIC_CALL,""); // Domestic Call
            case "domesticSms"          :   return sumOfColumns.toString().replace(SUM_OF_DOMESTIC_SMS,""); // Domestic Sms
            case "domesticInternet"     :   return sumOfColumns.toString().replace(SUM_OF_DOMESTIC_INTERNET,""); // Domestic Data
            case "roamingCall"          :   return sumOfColumns.toString().replace(SUM_OF_ROAMING_CALL,""); // Roaming Call
            case "roamingSms"           :   return sumOfColumns.toString().replace(SUM_OF_ROAMING_SMS,""); // Roaming Sms
            case "roamingInternet"      :   return sumOfColumns.toString().replace(SUM_OF_ROAMING_INTERNET,""); // Roaming Data
            case "daysAbroad"           :   return sumOfColumns.toString().replace(SUM_OF_DAYS_ABROAD,""); // Days Abroad
            case "abroadCall"           :   return sumOfColumns.toString().replace(SUM_OF_ABROAD_CALL,""); // Abroad Call
            case "abroadSms"            :   return sumOfColumns.toString().replace(SUM_OF_ABROAD_SMS,""); // Abroad Sms
            // Item keys matter only with a type filter. Without one the item entries were never
            // appended, and replace returns the text unchanged.
            case "itemCost"             :   return sumOfColumns.toString().replace(SUM_OF_ITEM_BILL_COST,""); // Item Cost
            case "itemDiscountedCost"   :   return sumOfColumns.toString().replace(SUM_OF_ITEM_DISCOUNTED_COST,""); // Item Discounted Cost
        }

        return sumOfColumns.toString();
    }

    /**
     * Lists the non-pivoted metric columns for the final GROUP BY. Every plain column that the
     * window sums above read must be a grouping column. The pivoted metric is left out because
     * PIVOT removed it; for example, 'domesticSms' removes ', DOMESTICSMS '. It returns an empty
     * string without a customDateColumn.
     */
    private String columns(final BillListReportRequest request)
    {
        if(!StringUtils.hasLength(request.getCustomDateColumn()))
            return "";

        final StringBuilder     sumOfColumns = new StringBuilder();
        sumOfColumns .append(BILL_COUNT)                           .append(BILL_COST)
                .append(DISCOUNTED_COST)                      .append(CALCULATED_COST)
                .append(INTERCOMPANY)                         .append(DOMESTIC_CALL)
                .append(DOMESTIC_SMS)                         .append(DOMESTIC_INTERNET)
                .append(ABROAD_CALL)                          .append(ABROAD_SMS)
                .append(ROAMING_CALL)                         .append(ROAMING_SMS)
                .append(ROAMING_INTERNET)                     .append(DAYS_ABROAD)
                .append(request.getHasTypeFilter() ? ITEM_BILL_COST : "")
                .append(request.getHasTypeFilter() ? ITEM_DISCOUNTED_COST : "");

        switch (request.getCustomDateColumn())
        {
            // Unlike sumOfColumns, billCount here drops only its own ', BILLCOUNT ' entry and
            // keeps the rest.
            case "billCount"            :   return sumOfColumns.toString().replace(BILL_COUNT,""); // BillCount
            case "cost"                 :   return sumOfColumns.toString().replace(BILL_COST,""); // Cost
            case "calculatedCost"       :   return sumOfColumns.toString().replace(DISCOUNTED_COST,""); // Calculated Cost
            case "calculatedDiff"       :   return sumOfColumns.toString().replace(CALCULATED_COST,""); // Calculated Diff
            case "interCompany"         :   return sumOfColumns.toString().replace(INTERCOMPANY,""); // InterCompany
            case "domesticCall"         :   return sumOfColumns.toString().replace(DOMESTIC_CALL,""); // Domestic Call
            case "domesticSms"          :   return sumOfColumns.toString().replace(DOMESTIC_SMS,""); // Domestic Sms
            case "domesticInternet"     :   return sumOfColumns.toString().replace(DOMESTIC_INTERNET,""); // Domestic Data
            case "roamingCall"          :   return sumOfColumns.toString().replace(ROAMING_CALL,""); // Roaming Call
            case "roamingSms"           :   return sumOfColumns.toString().replace(ROAMING_SMS,""); // Roaming Sms
            case "roamingInternet"      :   return sumOfColumns.toString().replace(ROAMING_INTERNET,"");  // Roaming Data
            case "daysAbroad"           :   return sumOfColumns.toString().replace(DAYS_ABROAD,""); // Days Abroad
            case "abroadCall"           :   return sumOfColumns.toString().replace(ABROAD_CALL,""); // Abroad Call
            case "abroadSms"            :   return sumOfColumns.toString().replace(ABROAD_SMS,""); // Abroad Sms
            case "itemCost"             :   return sumOfColumns.toString().replace(ITEM_BILL_COST,""); // Item Cost
            case "itemDiscountedCost"   :   return sumOfColumns.toString().replace(ITEM_DISCOUNTED_COST,""); // Item Discounted Cost
        }

        return sumOfColumns.toString();
    }

    /**
     * Builds the middle layer's per-company SUM OVER (PARTITION BY COMPANYID) for each metric,
     * aliased back to the metric's own name for the grand totals and the ORDER BY. The pivoted
     * metric is dropped; for example, 'roamingCall' removes the ROAMINGCALL entry.
     */
    private String groupedSumOfColumns(final BillListReportRequest request)
    {

        if(!StringUtils.hasLength(request.getCustomDateColumn()))
            return "";

        final StringBuilder     sumOfColumns = new StringBuilder();

        sumOfColumns .append(SUM_OF_BILL_COUNT_PARTITION)                           .append(SUM_OF_BILL_COST_PARTITION)
                     .append(SUM_OF_DISCOUNTED_COST_PARTITION)                      .append(SUM_OF_CALCULATED_COST_PARTITION)
                     .append(SUM_OF_INTERCOMPANY_PARTITION)                         .append(SUM_OF_DOMESTIC_CALL_PARTITION)
                     .append(SUM_OF_DOMESTIC_SMS_PARTITION)                         .append(SUM_OF_DOMESTIC_INTERNET_PARTITION)
                     .append(SUM_OF_ABROAD_CALL_PARTITION)                          .append(SUM_OF_ABROAD_SMS_PARTITION)
                     .append(SUM_OF_ROAMING_CALL_PARTITION)                         .append(SUM_OF_ROAMING_SMS_PARTITION)
                     .append(SUM_OF_ROAMING_INTERNET_PARTITION)                     .append(SUM_OF_DAYS_ABROAD_PARTITION)
                     .append(request.getHasTypeFilter()?SUM_OF_ITEM_BILL_COST_PARTITION:"")
                     .append(request.getHasTypeFilter()?SUM_OF_ITEM_DISCOUNTED_COST_PARTITION:"");

        switch (request.getCustomDateColumn())
        {
            // billCount removes only its own partitioned sum here, so the other company totals are
            // still produced.
            case "billCount"            :   return sumOfColumns.toString().replace(SUM_OF_BILL_COUNT_PARTITION,""); // BillCount
            case "cost"                 :   return sumOfColumns.toString().replace(SUM_OF_BILL_COST_PARTITION,""); // Cost
            case "calculatedCost"       :   return sumOfColumns.toString().replace(SUM_OF_DISCOUNTED_COST_PARTITION,""); // Calculated Cost
            case "calculatedDiff"       :   return sumOfColumns.toString().replace(SUM_OF_CALCULATED_COST_PARTITION,""); // Calculated Diff
            case "interCompany"         :   return sumOfColumns.toString().replace(SUM_OF_INTERCOMPANY_PARTITION,""); // InterCompany
            case "domesticCall"         :   return sumOfColumns.toString().replace(SUM_OF_DOMESTIC_CALL_PARTITION,""); // Domestic Call
            case "domesticSms"          :   return sumOfColumns.toString().replace(SUM_OF_DOMESTIC_SMS_PARTITION,""); // Domestic Sms
            case "domesticInternet"     :   return sumOfColumns.toString().replace(SUM_OF_DOMESTIC_INTERNET_PARTITION,""); // Domestic Data
            case "roamingCall"          :   return sumOfColumns.toString().replace(SUM_OF_ROAMING_CALL_PARTITION,""); // Roaming Call
            case "roamingSms"           :   return sumOfColumns.toString().replace(SUM_OF_ROAMING_SMS_PARTITION,""); // Roaming Sms
            case "roamingInternet"      :   return sumOfColumns.toString().replace(SUM_OF_ROAMING_INTERNET_PARTITION,""); // Roaming Data
            case "daysAbroad"           :   return sumOfColumns.toString().replace(SUM_OF_DAYS_ABROAD_PARTITION,""); // Days Abroad
            case "abroadCall"           :   return sumOfColumns.toString().replace(SUM_OF_ABROAD_CALL_PARTITION,""); // Abroad Call
            case "abroadSms"            :   return sumOfColumns.toString().replace(SUM_OF_ABROAD_SMS_PARTITION,""); // Abroad Sms
            // With no type filter the item entry is absent and the text stays unchanged.
            case "itemCost"             :   return sumOfColumns.toString().replace(SUM_OF_ITEM_BILL_COST_PARTITION,""); // Item Cost
            case "itemDiscountedCost"   :   return sumOfColumns.toString().replace(SUM_OF_ITEM_DISCOUNTED_COST_PARTITION,""); // Item Discounted Cost
        }

        return sumOfColumns.toString();
    }

    /**
     * Appends the ORDER BY of the dynamic statement. The direction is DESC when the original sort
     * starts with '-' and ASC otherwise. Known keys map to the metric aliases produced by the
     * middle layer, e.g. 'calculatedCost' maps to DISCOUNTEDCOST.
     */
    private void sort(final BillListReportRequest request, final StringBuilder result, final String tempSort, final boolean showDate)
    {
        switch (tempSort)
        {
            case "organization"         : {
                                            result.append(" ORDER BY COMPANYNAME ")  .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                                            break;
                                          }
            // billDate orders by BILLDATE only with showDate; otherwise it orders by company name.
            case "billDate"             : {
                                            if (showDate)
                                                result.append(" ORDER BY BILLDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                                            else
                                                result.append(" ORDER BY COMPANYNAME ")  .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                                            break;
                                          }
            // 'cost' maps to BILLCOST, the alias the inner query gives L.COST.
            case "cost"                 : {
                                            result.append(" ORDER BY BILLCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                                            break;
                                          }
            case "calculatedCost"       : {
                                            result.append(" ORDER BY DISCOUNTEDCOST ") .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                                            break;
                                          }
            case "calculatedDiff"       : {
                                            result.append(" ORDER BY CALCULATEDDIFF ") .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                                            break;
                                          }
            // From here on, metric sorts add BILLDATE as a second key when showDate is set. The
            // cost sorts above do not.
            case "interCompany"         : {
                                            result.append(" ORDER BY INTERCOMPANY ")  .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "domesticCall"         : {
                                            result.append(" ORDER BY DOMESTICCALL ")  .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "domesticSms"          : {
                                            result.append(" ORDER BY DOMESTICSMS ")   .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "domesticInternet"     : {
                                            result.append(" ORDER BY DOMESTICINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "roamingCall"          : {
                                            result.append(" ORDER BY ROAMINGCALL " )  .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "roamingSms"           : {
                                            result.append(" ORDER BY ROAMINGSMS ")    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "roamingInternet"      : {
                                            result.append(" ORDER BY ROAMINGINTERNET ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "daysAbroad"           : {
                                            result.append(" ORDER BY DAYSABROAD ")    .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "abroadCall"           : {
                                            result.append(" ORDER BY ABROADCALL " )   .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "abroadSms"            : {
                                            result.append(" ORDER BY ABROADSMS ")     .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            // Reached only with a type filter, because query() rewrites item keys to organization
            // without one.
            case "itemCost"             : {
                                            result.append(" ORDER BY ITEMBILLCOST ")  .append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            case "itemDiscountedCost"   : {
                                            result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
            default                     : {
                                            // A key equal to one of the raw date keys sorts by
                                            // that pivot column. It is bracketed because names
                                            // such as 3 or date text are not plain identifiers, so
                                            // sort '-3' gives ORDER BY [3] DESC.
                                            if(
                                                StringUtils.hasLength(request.getCustomDateColumn()) &&
                                                !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) &&
                                                request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))
                                              )
                                            {
                                                result.append(" ORDER BY ").append("[").append(tempSort).append("]").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                                                break;
                                            }

                                            // optionalN is accepted only when a custom column with
                                            // that placeholder exists, since otherwise no such
                                            // column is selected.
                                            if(request.isHasCustomColumnDefinitions())
                                            {
                                                if("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1")))
                                                {
                                                    result.append(" ORDER BY ").append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                                                    break;
                                                }
                                            
                                                if("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2")))
                                                {
                                                    result.append(" ORDER BY ").append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                                                    break;
                                                }
                                            
                                                if("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3")))
                                                {
                                                    result.append(" ORDER BY ").append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                                                    break;
                                                }
                                            
                                                if("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4")))
                                                {
                                                    result.append(" ORDER BY ").append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                                                    break;
                                                }
                                            
                                                if("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5")))
                                                {
                                                    result.append(" ORDER BY ").append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                                                    break;
                                                }
                                            
                                                // Any other key sorts by company name, always
                                                // ascending whatever its prefix.
                                                result.append(" ORDER BY COMPANYNAME ASC").append(showDate ? ",BILLDATE " : "");
                                                break;
                                            }

                                            // Same fallback when the request has no custom
                                            // columns.
                                            result.append(" ORDER BY COMPANYNAME ASC").append(showDate ? ",BILLDATE " : "");
                                            break;
                                          }
        }
    }
}
