/*
 * Builds and runs one dynamic T-SQL statement that totals bill lines per department and company,
 * spreads one chosen measure across month columns with PIVOT, and maps each result row into a
 * BillDetailReport. resolveDColumns must run first: it asks Dim_Date for the month keys and
 * display labels and stores them on the request, and getBillList later reads each pivot cell and
 * its SUM-prefixed grand total by exactly those keys. query assembles the text from the fixed
 * fragments held in fields. The outer batch declares the column lists, then builds
 * @DynamicPivotQuery, whose body is a string literal, so any filter text spliced into it has its
 * quotes doubled. sumOfColumns, groupedSumOfColumns and columns drop the chosen measure from the
 * plain columns, and getBillList leaves the matching fields empty, so both sides must change
 * together.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.department.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.department.date.IBillDepartmentDateReportRepository;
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
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository whose fields, apart from the template, are fixed SQL fragments. They are never
 * mutated in this class: every statement copies them into a new builder or appends them to one.
 */
@Repository
public class BillDepartmentDateReportRepository implements IBillDepartmentDateReportRepository, LoggerSupport {
    /**
     * Set once by the constructor. Every statement runs with an empty MapSqlParameterSource
     * because all values are written straight into the SQL text.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    // Query Constants
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");
    private final StringBuilder declareDisplayColumns = new StringBuilder(" DECLARE @displayColumns nvarchar(max); SELECT @displayColumns = CAST(STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");
    private final StringBuilder declareQuotedColumns = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); SELECT @Columns = CAST(STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, Date, 120)) AS NVARCHAR(MAX)), ', ')  WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate))) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");
    private final StringBuilder declareRawColumns = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = CAST( STRING_AGG(CAST(CONVERT(NVARCHAR, Date, 120) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = STRING_AGG(CAST(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate)) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");
    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");
    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY DEPARTMENTID, COMPANYID) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");
    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
    /**
     * Used when billCount is the pivoted measure. It puts a zero in every grand-total column the
     * row mapper reads unconditionally, in place of the real sums.
     */
    private final StringBuilder zeroGrandTotal = new StringBuilder(",  0 GRANDTOTALBILLCOST, 0 GRANDTOTALDISCOUNTEDCOST, 0 GRANDTOTALCALCULATEDDIFF,  0 GRANDTOTALINTERCOMPANY , 0 GRANDTOTALDOMESTICCALL, 0 GRANDTOTALDOMESTICSMS, 0 GRANDTOTALDOMESTICINTERNET, 0 GRANDTOTALABROADCALL,  0 GRANDTOTALABROADCALL, 0 GRANDTOTALABROADSMS, 0 GRANDTOTALROAMINGCALL, 0 GRANDTOTALROAMINGSMS, 0 GRANDTOTALROAMINGINTERNET, 0 GRANDTOTALDAYSABROAD ");
    private final StringBuilder zeroGrandTotalItemCost = new StringBuilder(" ,0 GRANDTOTALITEMBILLCOST,0 GRANDTOTALITEMDISCOUNTEDCOST ");
    /**
     * Outer grand-total fragments that sumOfColumns chains together. The text of each must not
     * occur inside another fragment, because String.replace removes every occurrence when one is
     * dropped.
     */
    private final StringBuilder sumOfBillCount = new StringBuilder(", SUM(BILLCOUNT) OVER () GRANDTOTALBILLCOUNT ");
    private final StringBuilder sumOfBillCost = new StringBuilder(", SUM(BILLCOST) OVER () GRANDTOTALBILLCOST ");
    private final StringBuilder sumOfDiscountedCost = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER () GRANDTOTALDISCOUNTEDCOST ");
    private final StringBuilder sumOfCalculatedCost = new StringBuilder(", SUM(CALCULATEDDIFF) OVER () GRANDTOTALCALCULATEDDIFF ");
    private final StringBuilder sumOfItemBillCost = new StringBuilder(", SUM(ITEMBILLCOST) OVER () GRANDTOTALITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCost = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER () GRANDTOTALITEMDISCOUNTEDCOST ");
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
    private final StringBuilder selectGroupedSum = new StringBuilder(" FROM (SELECT DEPARTMENTID, COMPANYID, DEPARTMENTNAME, DEPARTMENTCODE,  ' + @groupedSums + N' ");
    /**
     * Per-department window sums of the plain measures, aliased with the measure's own name, so
     * the row mapper reads for example BILLCOST from this level.
     */
    private final StringBuilder sumOfBillCountPartition = new StringBuilder(", SUM(BILLCOUNT) OVER (PARTITION BY DEPARTMENTID, COMPANYID) BILLCOUNT ");
    private final StringBuilder sumOfBillCostPartition = new StringBuilder(", SUM(BILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) BILLCOST ");
    private final StringBuilder sumOfDiscountedCostPartition = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) DISCOUNTEDCOST ");
    private final StringBuilder sumOfItemBillCostPartition = new StringBuilder(", SUM(ITEMBILLCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCostPartition = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ITEMDISCOUNTEDCOST ");
    private final StringBuilder sumOfCalculatedCostPartition = new StringBuilder(", SUM(CALCULATEDDIFF) OVER (PARTITION BY DEPARTMENTID, COMPANYID) CALCULATEDDIFF ");
    private final StringBuilder sumOfInterCompanyPartition = new StringBuilder(", SUM(INTERCOMPANY) OVER (PARTITION BY DEPARTMENTID, COMPANYID) INTERCOMPANY ");
    private final StringBuilder sumOfDomesticCallPartition = new StringBuilder(", SUM(DOMESTICCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID) DOMESTICCALL ");
    private final StringBuilder sumOfDomesticSmsPartition = new StringBuilder(", SUM(DOMESTICSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID) DOMESTICSMS ");
    private final StringBuilder sumOfDomesticInternetPartition = new StringBuilder(", SUM(DOMESTICINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID) DOMESTICINTERNET ");
    private final StringBuilder sumOfAbroadCallPartition = new StringBuilder(", SUM(ABROADCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ABROADCALL ");
    private final StringBuilder sumOfAbroadSmsPartition = new StringBuilder(", SUM(ABROADSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ABROADSMS ");
    private final StringBuilder sumOfRoamingCallPartition = new StringBuilder(", SUM(ROAMINGCALL) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ROAMINGCALL ");
    private final StringBuilder sumOfRoamingSmsPartition = new StringBuilder(", SUM(ROAMINGSMS) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ROAMINGSMS ");
    private final StringBuilder sumOfRoamingInternetPartition = new StringBuilder(", SUM(ROAMINGINTERNET) OVER (PARTITION BY DEPARTMENTID, COMPANYID) ROAMINGINTERNET ");
    private final StringBuilder sumOfDaysAbroadPartition = new StringBuilder(", SUM(DAYSABROAD) OVER (PARTITION BY DEPARTMENTID, COMPANYID) DAYSABROAD ");
    /**
     * Bare measure names that columns() appends to the middle GROUP BY. The partitioned window
     * sums at that level may only reference grouped columns.
     */
    private final StringBuilder billCount = new StringBuilder(", BILLCOUNT ");
    private final StringBuilder billCost = new StringBuilder(", BILLCOST ");
    private final StringBuilder discountedCost = new StringBuilder(", DISCOUNTEDCOST ");
    private final StringBuilder calculatedCost = new StringBuilder(", CALCULATEDDIFF ");
    private final StringBuilder itemBillCost = new StringBuilder(", ITEMBILLCOST ");
    private final StringBuilder itemDiscountedCost = new StringBuilder(", ITEMDISCOUNTEDCOST ");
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
     * Opens two nested derived tables, A and B, around the line-level query; closeInnerQuery
     * closes both just before PIVOT.
     */
    private final StringBuilder midSelects = new StringBuilder("FROM (SELECT * FROM ( ");
    private final StringBuilder startInnerQuery = new StringBuilder(" SELECT DISTINCT ");
    private final StringBuilder lineType2 = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");
    private final StringBuilder lineType3 = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");
    private final StringBuilder lineType4 = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");
    private final StringBuilder lineType5 = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");
    private final StringBuilder closeLineTypes = new StringBuilder("'' END AS LINETYPE, ");
    private final StringBuilder selectBillMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEDIFF(MONTH, BILLDATE, @currentDate)) AS BillMonth, ");
    /**
     * Line-level select list. It sits inside the literal, so its quoted text is written with
     * doubled quotes. BILLDATE is moved to the first day of its month: day 17 plus (1 - 17) days
     * gives day 1, so every bill of a month falls under one key. Call and SMS parts are wrapped in
     * ISNULL so a missing part counts as zero instead of making the whole sum NULL.
     */
    private final StringBuilder remainingInnerQuery = new StringBuilder(" DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE, L.DEPARTMENTID, L.COMPANYID, CASE WHEN D.DEPARTMENTNAME IS NULL OR D.DEPARTMENTNAME = ''Tanımsız'' THEN CONCAT(COMPANYNAME, '', ???'') ELSE D.DEPARTMENTNAME END AS DEPARTMENTNAME,DEPARTMENTCODE, L.ID AS LINEID, L.COST BILLCOST, L.DISCOUNTEDCOST, L.COST - L.DISCOUNTEDCOST AS CALCULATEDDIFF, INTERNALVOICE AS INTERCOMPANY, ISNULL(INNETWORKVOICE, 0) + ISNULL(CROSSNETWORKVOICE, 0) + ISNULL(FIXEDVOICE, 0) AS DOMESTICCALL, ISNULL(INNETWORKSMS, 0) + ISNULL(CROSSNETWORKSMS, 0) + ISNULL(FIXEDSMS, 0)       AS DOMESTICSMS, DOMESTICINTERNET                                   DOMESTICINTERNET, INTERNATIONALVOICE                                 ABROADCALL, INTERNATIONALSMS                                   ABROADSMS, ISNULL(ROAMINGOUTGOING, 0) + ISNULL(ROAMINGINCOMING, 0)               AS ROAMINGCALL, ROAMINGSMS                                         ROAMINGSMS, ROAMINGINTERNET                                    ROAMINGINTERNET, DAYSABROAD, BILLCOUNT ");
    /**
     * Only with a type filter: sums the bill-item costs per line, which turns the line query into
     * an aggregate. That is why groupBy is appended in the same case.
     */
    private final StringBuilder remainingQueryItem = new StringBuilder(" ,SUM(BI.COST) AS ITEMBILLCOST , SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST ");
    /**
     * T1 counts lines per department, company and bill date. getLinesWhereClause is appended right
     * after this fragment, so the count follows the same line filter.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK)  LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.DEPARTMENTID, L.COMPANYID, L.BILLDATE) AS BILLCOUNT  FROM Lines L WITH (NOLOCK) ");
    /**
     * Closes T1 and joins the department and company names. The optional bill-item join and the
     * main WHERE follow in query.
     */
    private final StringBuilder fromTables2 = new StringBuilder(" ) T1  ON L.ID = T1.ID LEFT JOIN Department D on D.DEPARTMENTID = L.DEPARTMENTID LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");
    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.LINEID = L.ID    LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID ");
    /**
     * Needed only with the bill-item join. Once SUM(BI...) is selected, every non-aggregated
     * selected column has to be grouped.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE, DOMESTICCOSTLIMIT, L.ID, L.DEPARTMENTID, L.COMPANYID, DEPARTMENTNAME, DEPARTMENTCODE, L.COST,L.DISCOUNTEDCOST, BILLCOUNT, COMPANYNAME, INTERNALVOICE, INNETWORKVOICE, CROSSNETWORKVOICE, FIXEDVOICE, INNETWORKSMS, CROSSNETWORKSMS, FIXEDSMS, DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ROAMINGOUTGOING, ROAMINGINCOMING, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");
    /**
     * Closes derived tables A and B so that PIVOT applies to B.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) A ) B ");
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivot = new StringBuilder(" ) FOR BILLDATE IN (' + @Columns + ') ) PVT ");
    /**
     * Relative-mode counterpart, pivoting on BillMonth instead of BILLDATE.
     */
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR BillMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closeBeforeSum = new StringBuilder(" ) C ");
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY DEPARTMENTID, COMPANYID, DEPARTMENTNAME, DEPARTMENTCODE, ' + @Columns + ' ");
    /**
     * Closes the wrapper that fromSelectAll opens when custom columns exist.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) C ");
    /**
     * Runs the assembled text. query closes the literal with a single quote before appending this.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw and display date-column lists from Dim_Date, using the same Dim_Date
     * filter that query uses. Both lists come from STRING_AGG ordered by Date, so raw key i and
     * display label i describe the same month. getBillList and sort depend on the raw list, so
     * this method must run before them.
     */
    @Override
    public void resolveDColumns(BillListReportRequest request) throws UnprocessableEntityException {
        // With no custom date column there is no pivot, and both lists stay as they are.
        if(!StringUtils.hasLength(request.getCustomDateColumn())) return;
        var filter = new BillReportsFilter();
        // dateType 8 or 9 selects calendar keys; any other value selects months-ago keys. query
        // makes the same choice, so the keys stored here match its pivot columns.
        var nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);
        var queryCurrentDate = new StringBuilder("DECLARE @currentDate DATE = GETDATE(); ");
        // Copies the chosen fragment into a new builder, so the field itself is left unchanged. In
        // relative mode the @currentDate declaration is put in front because the raw fragment
        // relies on it.
        var query =  new StringBuilder(nonRelativeDate ? declareRawColumns : queryCurrentDate.append(declareRawColumnsMonthsAgo));
        query.append(filter.getDimDateClause(request))
                .append(" SELECT @rawColumns ");
        getLogger().debug("QUERY:: " + query);
        String dates;
        // raw column list
        try {

            // STRING_AGG over zero rows returns NULL, which the null check below turns into the
            // same error. The catch covers a result with no row at all.
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }

        if (dates == null) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // The SQL joins the keys with ", ", so splitting on the comma leaves a leading space that
        // strip removes. In relative mode "3, 2, 1" becomes [3, 2, 1], the oldest month first.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(","))
                .map(String::strip)
                .toList());

        // display column list
        query = new StringBuilder(declareDisplayColumns);
        // Display labels use the same Dim_Date filter, so the label list lines up with the raw
        // list by position.
        query.append(filter.getDimDateClause(request))
                .append(" SELECT @displayColumns ");
        getLogger().debug("QUERY:: " + query);
        try {

            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Labels are only split and trimmed. They are never matched against result columns.
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(","))
                .map(String::strip)
                .toList());
    }

    /**
     * Runs the text from query and turns each row into a report entry. NULL and zero mostly become
     * null, so empty cells stay blank. Besides the pivoted measure, the per-row measures are also
     * null when billCount is pivoted. Item costs appear only with a type filter, the only case in
     * which the SQL selects them. rCount carries the total match count, not the page size.
     */
    @Override
    public List<BillDetailReport> getBillList(ResourceBundle bundle, BillListReportRequest request, boolean showBillDate) {

        return jdbcTemplate.query(query(request, bundle, showBillDate).toString(), new MapSqlParameterSource(), (resultSet, rowNum) -> {
            // getObject is checked first because getLong would turn SQL NULL into 0. This way a
            // line with no department keeps a null id.
            final String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
            final Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
            // Digits used when rounding durations; a missing setting means 0.
            final Integer digit = Objects.nonNull(request.getDigitsAfterFloatPoint()) ? request.getDigitsAfterFloatPoint() : 0;

            // custom columns
            String[] optionalValues = {};
            String[] grandTotalOptionalValues = {};
            int numOptionalColumns=0;
            if (request.isHasCustomColumnDefinitions()) {
                // The report entry has five optional slots, so at most five definitions are
                // mapped. Any further definitions are still selected in the SQL but ignored here.
                numOptionalColumns = Math.min(request.getCustomColumnDefinitions().size(), 5);
                optionalValues = new String[numOptionalColumns];
                grandTotalOptionalValues = new String[numOptionalColumns];
                for (int j = 0; j < numOptionalColumns; j++) {
                    String columnPlaceholderName = request.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    // A definition whose display name contains % is a rate and is formatted by
                    // CustomColumnBuilder; all others are rounded decimals.
                    boolean isRate = request.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    if (isRate) {
                        optionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject(columnPlaceholderName), request.getDigitsAfterFloatPoint());
                        // The grand total is read from GRANDTOTAL + placeholder, the alias that
                        // query gives to the definition's grand-total formula.
                        grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(resultSet.getObject("GRANDTOTAL" + columnPlaceholderName), request.getDigitsAfterFloatPoint());
                    } else {

                        // Both null and a Double equal to 0.0 become null. Any other value is
                        // rounded to the requested digits.
                        optionalValues[j] = resultSet.getObject(columnPlaceholderName) == null ? null : (resultSet.getObject(columnPlaceholderName).equals(0.0) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(columnPlaceholderName)), request.getDigitsAfterFloatPoint()));
                        grandTotalOptionalValues[j] = resultSet.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : (resultSet.getObject("GRANDTOTAL" + columnPlaceholderName).equals(0.0) ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTAL" + columnPlaceholderName)), request.getDigitsAfterFloatPoint()));

                    }

                }
            }

            // date pivot
            var datePivotValues = new LinkedHashMap<String, Object>();
            var grandTotalDatePivotEntities = new ArrayList<>();
            // Walking the raw list keeps the LinkedHashMap and the grand-total list in Dim_Date
            // order, so grand-total index i lines up with display label i.
            for (String date : request.getCustomRawDateColumnList()) {
                // Non-zero values of measures outside BILL_DETAILS_INTEGER_COLUMN are formatted by
                // a substring of the custom date column, tested in this order. Internet gives a
                // data size, and dataLimit a data size through the MB-default helper. Call,
                // interCompany or voiceLimit give a duration, rounded to digit first. Anything
                // else is a rounded decimal. Integer measures are only rounded from their text,
                // and null, 0.0 and 0 give null.
                Object v = resultSet.getObject(date) != null && !resultSet.getObject(date).equals(0.0) && !resultSet.getObject(date).equals(0) && !BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn()) ? (request.getCustomDateColumn().contains("Internet") ? ReportUtility.readableInternetSize(resultSet.getDouble(date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : (request.getCustomDateColumn().contains("dataLimit") ? ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble(date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : (request.getCustomDateColumn().contains("Call") || request.getCustomDateColumn().contains("interCompany") || request.getCustomDateColumn().contains("voiceLimit") ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble(date)), digit)), request.getDurationType(), digit) : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(date)), request.getDigitsAfterFloatPoint())))) : (resultSet.getObject(date) != null && !resultSet.getObject(date).equals(0.0) && !resultSet.getObject(date).equals(0) ? Formatter.formatFloatingPoint(resultSet.getObject(date).toString(), request.getDigitsAfterFloatPoint()) : null);
                datePivotValues.put(date, v);
                // The grand total for the same key comes from the SUM-prefixed column and is
                // formatted the same way. One exception: an integer measure whose name contains
                // Sms is truncated to an Integer, so 12.0 becomes 12.
                v = resultSet.getObject("SUM" + date) != null && !resultSet.getObject("SUM" + date).equals(0.0) && !resultSet.getObject("SUM" + date).equals(0) && !BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(request.getCustomDateColumn()) ? (request.getCustomDateColumn().contains("Internet") ? ReportUtility.readableInternetSize(resultSet.getDouble("SUM" + date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : (request.getCustomDateColumn().contains("dataLimit") ? ReportUtility.readableInternetSizeForMbDefault(resultSet.getDouble("SUM" + date), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : (request.getCustomDateColumn().contains("Call") || request.getCustomDateColumn().contains("interCompany") || request.getCustomDateColumn().contains("voiceLimit") ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("SUM" + date)), digit)), request.getDurationType(), digit) : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("SUM" + date)), request.getDigitsAfterFloatPoint())))) : (resultSet.getObject("SUM" + date) != null && !resultSet.getObject("SUM" + date).equals(0.0) && !resultSet.getObject("SUM" + date).equals(0) ? (request.getCustomDateColumn().contains("Sms") ? Integer.valueOf((int) Double.parseDouble(String.valueOf(resultSet.getObject("SUM" + date)))) : Formatter.formatFloatingPoint(resultSet.getObject("SUM" + date).toString(), request.getDigitsAfterFloatPoint())) : null);
                grandTotalDatePivotEntities.add(v);
            }

            // the field chosen as the custom date column is shown in the date pivot, so its own field stays empty
            return BillDetailReport.builder()
                    .organization(((ResultSetProcessor) () -> {
                        // With an export definition the organization is just the department name.
                        if (Objects.nonNull(request.getExportDefinition())) {
                            return name;
                        }
                        // For the grid, the name is wrapped with link values built from the
                        // organization and department keys and the department id.
                        return ActionableData.builder()
                                .text(name)
                                .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                .build();
                    }).process())
                    .organizationId(value)
                    .itemCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost")
                            ? resultSet.getObject("ITEMBILLCOST") == null
                            ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMBILLCOST")), request.getDigitsAfterFloatPoint())
                            : null)
                    .itemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost")
                            ? resultSet.getObject("ITEMDISCOUNTEDCOST") == null
                            ? null
                            : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("ITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                            : null)
                    .cost(
                            !request.getCustomDateColumn().equals("cost") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("BILLCOST")!=null
                                    ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("BILLCOST")), request.getDigitsAfterFloatPoint())
                                    : null
                    )
                    .billCount(request.getCustomDateColumn().equals("billCount") ? null
                            : resultSet.getObject("BILLCOUNT") == null ? null : String.valueOf(resultSet.getInt("BILLCOUNT"))
                    )
                    .domesticCall(!request.getCustomDateColumn().equals("domesticCall") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICCALL") != null && resultSet.getDouble("DOMESTICCALL") != 0.0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("DOMESTICCALL")), digit)), request.getDurationType(), digit) : null)
                    .domesticSms(!request.getCustomDateColumn().equals("domesticSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICSMS") != null && resultSet.getInt("DOMESTICSMS") != 0 ? String.valueOf(resultSet.getInt("DOMESTICSMS")) : null)
                    .domesticInternet(!request.getCustomDateColumn().equals("domesticInternet") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DOMESTICINTERNET") != null && resultSet.getDouble("DOMESTICINTERNET") != 0.0 ? ReportUtility.readableInternetSize(resultSet.getDouble("DOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .interCompany(!request.getCustomDateColumn().equals("interCompany") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("INTERCOMPANY") != null && resultSet.getDouble("INTERCOMPANY") != 0.0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("INTERCOMPANY")), digit)), request.getDurationType(), digit) : null)
                    .roamingCall(!request.getCustomDateColumn().equals("roamingCall") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGCALL") != null && resultSet.getDouble("ROAMINGCALL") != 0.0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ROAMINGCALL")), digit)), request.getDurationType(), digit) : null)
                    .roamingSms(!request.getCustomDateColumn().equals("roamingSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGSMS") != null && resultSet.getInt("ROAMINGSMS") != 0 ? String.valueOf(resultSet.getInt("ROAMINGSMS")) : null)
                    .roamingInternet(!request.getCustomDateColumn().equals("roamingInternet") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ROAMINGINTERNET") != null && resultSet.getDouble("ROAMINGINTERNET") != 0.0 ? ReportUtility.readableInternetSize(resultSet.getDouble("ROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()) : null)
                    .daysAbroad(!request.getCustomDateColumn().equals("daysAbroad") && !request.getCustomDateColumn().equals("billCount") ? String.valueOf(resultSet.getInt("DAYSABROAD")) : null)
                    .abroadCall(!request.getCustomDateColumn().equals("abroadCall") && !request.getCustomDateColumn().equals("billCount") ? (resultSet.getObject("ABROADCALL") != null && resultSet.getDouble("ABROADCALL") != 0.0 ? DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("ABROADCALL")), digit)), request.getDurationType(), digit) : null) : null)
                    .abroadSms(!request.getCustomDateColumn().equals("abroadSms") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("ABROADSMS") != null && resultSet.getInt("ABROADSMS") != 0 ? String.valueOf(resultSet.getInt("ABROADSMS")) : null)
                    .calculatedCost(
                            !request.getCustomDateColumn().equals("calculatedCost") && !request.getCustomDateColumn().equals("billCount") && resultSet.getObject("DISCOUNTEDCOST")!=null
                                    ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("DISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                                    : null
                    )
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
                    .grandTotalInternationalCall(request.getCustomDateColumn().equals("abroadCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALABROADCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingCall(request.getCustomDateColumn().equals("roamingCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALROAMINGCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalRoamingSms(request.getCustomDateColumn().equals("roamingSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALROAMINGSMS")))
                    .grandTotalRoamingInternet(request.getCustomDateColumn().equals("roamingInternet") ? null : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALROAMINGINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalDaysAbroad(request.getCustomDateColumn().equals("daysAbroad") ? null : String.valueOf(resultSet.getInt("GRANDTOTALDAYSABROAD")))
                    .grandTotalDomesticCall(request.getCustomDateColumn().equals("domesticCall") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALDOMESTICCALL")), digit)), request.getDurationType(), digit))
                    .grandTotalDomesticSms(request.getCustomDateColumn().equals("domesticSms") ? null : String.valueOf(resultSet.getInt("GRANDTOTALDOMESTICSMS")))
                    .grandTotalDomesticInternet(request.getCustomDateColumn().equals("domesticInternet") ? null : ReportUtility.readableInternetSize(resultSet.getDouble("GRANDTOTALDOMESTICINTERNET"), request.getDataUnit(), request.getDigitsAfterFloatPoint()))
                    .grandTotalInterCompany(request.getCustomDateColumn().equals("interCompany") ? null : DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(resultSet.getDouble("GRANDTOTALINTERCOMPANY")), digit)), request.getDurationType(), digit))
                    .grandTotalItemBillCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemCost")
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMBILLCOST")), request.getDigitsAfterFloatPoint())
                            : null)
                    .grandTotalItemDiscountedCost(request.getHasTypeFilter() && !request.getCustomDateColumn().equals("itemDiscountedCost")
                            ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), request.getDigitsAfterFloatPoint())
                            : null)
                    .rCount(resultSet.getLong("RCOUNT"))
                    .datePivot(datePivotValues)
                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                    .build();
        });
    }

    /**
     * Builds the whole batch as text; nothing is bound as a parameter. The order of appends is the
     * order of the SQL. The literal opened by declareDynamicPivotQuery is closed only by the quote
     * appended after paging, so every fragment in between must write its quotes doubled.
     */
    private StringBuilder query(final BillListReportRequest request, final ResourceBundle bundle, boolean showDate) {
        var filter = new BillReportsFilter();
        // The Dim_Date filter runs in the outer batch, so it is appended unchanged. It is appended
        // twice, so that @Columns and @rawColumns list the same dates in the same order.
        final String filters = filter.getWhereClause(request).toString();
        final String dimDateFilters = filter.getDimDateClause(request).toString();
        var customColumnFormulasAndNames = new StringBuilder();
        var customColumnNames = new StringBuilder();
        var customGrandTotalColumnNames = new StringBuilder();

        // Each definition adds a formula aliased to its placeholder and a grand-total formula
        // aliased GRANDTOTAL + placeholder; getBillList reads both aliases. An empty definition
        // list adds nothing.
        if(request.isHasCustomColumnDefinitions()) {

            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        var result = new StringBuilder();

        // Same calendar/relative split as resolveDColumns. Both must agree, or the keys stored on
        // the request will not match the pivot columns.
        final boolean nonRelativeDate = request.getDateType().equals(8) || request.getDateType().equals(9);
        // tempSort is the sort key without its leading minus. DESC is chosen later by checking
        // request.getSort() again.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Item-cost columns exist in the SQL only with a type filter. Without one, sorting by them
        // falls back to the organization sort.
        final boolean isItemOrder = request.getSort().strip().replace("-", "").equals("itemCost");
        final boolean isItemDiscountedOrder = request.getSort().strip().replace("-", "").equals("itemDiscountedCost");
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        if ((isItemOrder || isItemDiscountedOrder) && !request.getHasTypeFilter()) {
            tempSort = "organization";
        }
        // Assembly order: outer declarations and helper temp tables; the literal's outer SELECT
        // with the grand totals; the optional wrapper for custom columns; the per-department
        // level; then the line-level query with its T1 join.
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
                .append(selectGroupedSum)
                .append(groupedSumOfColumns(request))
                .append(midSelects)
                .append(startInnerQuery)
                .append(!nonRelativeDate ? selectBillMonth : "")

                .append(remainingInnerQuery)
                .append(request.getHasTypeFilter() ? remainingQueryItem : "")
                .append(fromTables)
                .append(filter.getLinesWhereClause(request).toString().replace("'", "''"))
                .append(fromTables2);
        // The bill-item join must come after the department and company joins and before the WHERE
        // text.
        if (request.getHasTypeFilter()) {
            result.append(joinBillItems);
        }
        // Quotes are doubled because this text lands inside the literal. A filter value 'A' is
        // written as ''A'' and reads back as 'A' when sp_executesql parses the literal.
        result.append(filters.replace("'", "''"));
        // The bill-item aggregate needs its GROUP BY right after the WHERE and before derived
        // table A is closed.
        if (request.getHasTypeFilter()) {
            result.append(groupBy);
        }
        // Pivots the SQL column that the map gives for the custom date column; a key missing from
        // the map appends the text null. The BillReportsUtility min/max clause sits between the
        // pivoted table and the GROUP BY, so it applies to pivoted rows.
        result.append(closeInnerQuery)
                .append(pivot)
                .append(BillReportsUtility.BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(request.getCustomDateColumn()))
                .append(nonRelativeDate ? closePivot : closePivotMonthsAgo)
                .append(closeBeforeSum)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(request, true, false))
                .append(groupByAll)
                .append(columns(request))
                .append(request.isHasCustomColumnDefinitions() ? closeSelectAll : "");
        // Every branch of sort appends an ORDER BY, which SQL Server requires before OFFSET/FETCH.
        sort(request, result, tempSort, false);

        // The OFFSET and FETCH counts come from ReportHelper and are written as numbers into the
        // literal.
        ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop())
                &&request.getPerPage()*request.getPage()>request.getTop();
        result.append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // Closes the literal opened in declareDynamicPivotQuery so that exec can run it.
        result.append("' ");
        result.append(exec);

        getLogger().debug("QUERY:: " + result);
        return result;
    }

    /**
     * Returns the outer grand-total select list, or empty text when there is no custom date
     * column. For cost, the list is built and the BILLCOST fragment removed, so GRANDTOTALBILLCOST
     * is absent and getBillList nulls that field without reading it. For billCount, every real sum
     * is replaced by zeros. An unknown key keeps every sum.
     */
    private String sumOfColumns(BillListReportRequest request) {
        if(!StringUtils.hasLength(request.getCustomDateColumn()))return "";
        var sumOfColumns = new StringBuilder();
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
                .append(request.getHasTypeFilter() ? sumOfItemBillCost : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCost : "");
        // String.replace takes the field as a CharSequence, so the fragment's exact text is the
        // pattern being removed.
        return switch (request.getCustomDateColumn()) {
            // The item zeros are added only with a type filter, matching the item grand totals
            // that getBillList reads in that case.
            case "billCount" -> zeroGrandTotal + (request.getHasTypeFilter() ? zeroGrandTotalItemCost.toString() : "");
            case "cost" -> sumOfColumns.toString().replace(sumOfBillCost, "");
            case "calculatedCost" -> sumOfColumns.toString().replace(sumOfDiscountedCost, "");
            case "calculatedDiff" -> sumOfColumns.toString().replace(sumOfCalculatedCost, "");
            case "interCompany" -> sumOfColumns.toString().replace(sumOfInterCompany, "");
            case "domesticCall" -> sumOfColumns.toString().replace(sumOfDomesticCall, "");
            case "domesticSms" -> sumOfColumns.toString().replace(sumOfDomesticSms, "");
            case "domesticInternet" -> sumOfColumns.toString().replace(sumOfDomesticInternet, "");
            case "roamingCall" -> sumOfColumns.toString().replace(sumOfRoamingCall, "");
            case "roamingSms" -> sumOfColumns.toString().replace(sumOfRoamingSms, "");
            case "roamingInternet" -> sumOfColumns.toString().replace(sumOfRoamingInternet, "");
            case "daysAbroad" -> sumOfColumns.toString().replace(sumOfDaysAbroad, "");
            case "abroadCall" -> sumOfColumns.toString().replace(sumOfAbroadCall, "");
            case "abroadSms" -> sumOfColumns.toString().replace(sumOfAbroadSms, "");
            case "itemCost" -> sumOfColumns.toString().replace(sumOfItemBillCost, "");
            case "itemDiscountedCost" -> sumOfColumns.toString().replace(sumOfItemDiscountedCost, "");
            default -> sumOfColumns.toString();
        };
    }

    /**
     * Bare measure names for the middle GROUP BY, minus the pivoted one. A column aggregated by
     * PIVOT is not part of its output and lives only spread over the date columns.
     */
    private String columns(BillListReportRequest request) {
        if(!StringUtils.hasLength(request.getCustomDateColumn()))return "";
        var sumOfColumns = new StringBuilder();
        sumOfColumns.append(billCount).append(billCost).append(discountedCost).append(calculatedCost)
                .append(interCompany).append(domesticCall).append(domesticSms).append(domesticInternet)
                .append(abroadCall).append(abroadSms).append(roamingCall).append(roamingSms)
                .append(roamingInternet).append(daysAbroad)
                .append(request.getHasTypeFilter() ? itemBillCost : "")
                .append(request.getHasTypeFilter() ? itemDiscountedCost : "");
        // Each removed text must not occur inside another name. ", BILLCOST " is not inside ",
        // ITEMBILLCOST " because the comma sits right before the name, so the item column
        // survives.
        return switch (request.getCustomDateColumn()) {
            case "billCount" -> sumOfColumns.toString().replace(billCount, "");
            case "cost" -> sumOfColumns.toString().replace(billCost, "");
            case "calculatedCost" -> sumOfColumns.toString().replace(discountedCost, "");
            case "calculatedDiff" -> sumOfColumns.toString().replace(calculatedCost, "");
            case "interCompany" -> sumOfColumns.toString().replace(interCompany, "");
            case "domesticCall" -> sumOfColumns.toString().replace(domesticCall, "");
            case "domesticSms" -> sumOfColumns.toString().replace(domesticSms, "");
            case "domesticInternet" -> sumOfColumns.toString().replace(domesticInternet, "");
            case "roamingCall" -> sumOfColumns.toString().replace(roamingCall, "");
            case "roamingSms" -> sumOfColumns.toString().replace(roamingSms, "");
            case "roamingInternet" -> sumOfColumns.toString().replace(roamingInternet, "");
            case "daysAbroad" -> sumOfColumns.toString().replace(daysAbroad, "");
            case "abroadCall" -> sumOfColumns.toString().replace(abroadCall, "");
            case "abroadSms" -> sumOfColumns.toString().replace(abroadSms, "");
            case "itemCost" -> sumOfColumns.toString().replace(itemBillCost, "");
            case "itemDiscountedCost" -> sumOfColumns.toString().replace(itemDiscountedCost, "");
            default -> sumOfColumns.toString();
        };
    }

    /**
     * Per-department window sums for the middle SELECT, minus the pivoted measure for the same
     * reason as in columns(). For every key, all three builders must drop the same measure;
     * otherwise the SQL names a column that PIVOT no longer outputs.
     */
    private String groupedSumOfColumns(BillListReportRequest request) {
        if(!StringUtils.hasLength(request.getCustomDateColumn()))return "";

        var sumOfColumns = new StringBuilder();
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
                .append(request.getHasTypeFilter() ? sumOfItemBillCostPartition : "")
                .append(request.getHasTypeFilter() ? sumOfItemDiscountedCostPartition : "");
        return switch (request.getCustomDateColumn()) {
            case "billCount" -> sumOfColumns.toString().replace(sumOfBillCountPartition, "");
            case "cost" -> sumOfColumns.toString().replace(sumOfBillCostPartition, "");
            case "calculatedCost" -> sumOfColumns.toString().replace(sumOfDiscountedCostPartition, "");
            case "calculatedDiff" -> sumOfColumns.toString().replace(sumOfCalculatedCostPartition, "");
            case "interCompany" -> sumOfColumns.toString().replace(sumOfInterCompanyPartition, "");
            case "domesticCall" -> sumOfColumns.toString().replace(sumOfDomesticCallPartition, "");
            case "domesticSms" -> sumOfColumns.toString().replace(sumOfDomesticSmsPartition, "");
            case "domesticInternet" -> sumOfColumns.toString().replace(sumOfDomesticInternetPartition, "");
            case "roamingCall" -> sumOfColumns.toString().replace(sumOfRoamingCallPartition, "");
            case "roamingSms" -> sumOfColumns.toString().replace(sumOfRoamingSmsPartition, "");
            case "roamingInternet" -> sumOfColumns.toString().replace(sumOfRoamingInternetPartition, "");
            case "daysAbroad" -> sumOfColumns.toString().replace(sumOfDaysAbroadPartition, "");
            case "abroadCall" -> sumOfColumns.toString().replace(sumOfAbroadCallPartition, "");
            case "abroadSms" -> sumOfColumns.toString().replace(sumOfAbroadSmsPartition, "");
            case "itemCost" -> sumOfColumns.toString().replace(sumOfItemBillCostPartition, "");
            case "itemDiscountedCost" -> sumOfColumns.toString().replace(sumOfItemDiscountedCostPartition, "");
            default -> sumOfColumns.toString();
        };
    }

    /**
     * Appends the ORDER BY for the key. The direction comes from a leading minus on
     * request.getSort(). With showDate, BILLDATE is added as a second key so rows with equal
     * values keep a stable order.
     */
    private void sort(final BillListReportRequest request, StringBuilder result, String tempSort, boolean showDate) {
        switch (tempSort) {
            case "organization" -> {
                result.append(" ORDER BY DEPARTMENTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            // billDate without showDate falls back to the department name, still honouring the
            // requested direction.
            case "billDate" -> {
                if (showDate) {
                    result.append(" ORDER BY BILLDATE ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                } else {
                    result.append(" ORDER BY DEPARTMENTNAME ")
                            .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                }
            }
            case "cost" -> {
                result.append(" ORDER BY BILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "calculatedCost" -> {
                result.append(" ORDER BY DISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "calculatedDiff" -> {
                result.append(" ORDER BY CALCULATEDDIFF ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "interCompany" -> {
                result.append(" ORDER BY INTERCOMPANY ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "domesticCall" -> {
                result.append(" ORDER BY DOMESTICCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "domesticSms" -> {
                result.append(" ORDER BY DOMESTICSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "domesticInternet" -> {
                result.append(" ORDER BY DOMESTICINTERNET ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "roamingCall" -> {
                result.append(" ORDER BY ROAMINGCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "roamingSms" -> {
                result.append(" ORDER BY ROAMINGSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "roamingInternet" -> {
                result.append(" ORDER BY ROAMINGINTERNET ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "daysAbroad" -> {
                result.append(" ORDER BY DAYSABROAD ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "abroadCall" -> {
                result.append(" ORDER BY ABROADCALL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "abroadSms" -> {
                result.append(" ORDER BY ABROADSMS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "itemCost" -> {
                result.append(" ORDER BY ITEMBILLCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            case "itemDiscountedCost" -> {
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(showDate ? ",BILLDATE " : "");
            }
            default -> {

                // A key equal to one of the raw date columns sorts by that pivot column. Brackets
                // are needed because keys such as 3 or a style-120 date are not plain identifiers.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) && request.getCustomRawDateColumnList().stream()
                        .anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    result.append(" ORDER BY [")
                            .append(tempSort)
                            .append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if(request.isHasCustomColumnDefinitions()) {
                    // An optional slot is sorted only when some definition uses that placeholder,
                    // so an optionalN key with no matching column never reaches the SQL.
                    if("optional1".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        result.append(" ORDER BY ")
                                .append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if("optional2".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        result.append(" ORDER BY ")
                                .append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if("optional3".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        result.append(" ORDER BY ")
                                .append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if("optional4".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        result.append(" ORDER BY ")
                                .append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");
                    } else if("optional5".equals(tempSort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        result.append(" ORDER BY ")
                                .append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                                .append(showDate ? ",BILLDATE " : "");
                    } else {
                        // The fallback ignores the requested direction and always sorts ascending
                        // by department name.
                        result.append(" ORDER BY DEPARTMENTNAME ASC")
                                .append(showDate ? ",BILLDATE " : "");
                    }
                } else{
                    // Without custom definitions, any unrecognised key also sorts ascending by
                    // department name.
                    result.append(" ORDER BY DEPARTMENTNAME ASC")
                            .append(showDate ? ",BILLDATE " : "");
                }
            }
        }
    }
    /**
     * Constructor injection of the template used by both public methods.
     */
    public BillDepartmentDateReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Lets the organization block run as a lambda whose process may throw SQLException, which then
     * propagates out of the row mapper.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }
}
