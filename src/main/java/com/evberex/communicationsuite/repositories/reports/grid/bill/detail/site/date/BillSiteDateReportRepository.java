/*
 * Builds and runs one dynamic T-SQL report that lists bill totals per site and company, with one
 * chosen metric spread across date columns, then maps each result row into a BillDetailReport.
 * resolveDColumns must run first. It reads the date keys from Dim_Date and stores them on the
 * request, and getBillList reads result columns by those stored keys. query assembles a single
 * batch: it computes column lists into variables, splices them into the string @DynamicPivotQuery
 * and runs it with sp_executesql. sumOfColumns, groupedSumOfColumns and columns supply matching
 * column lists with the pivoted metric left out, and sort adds the ORDER BY. The SQL fragments are
 * shared final StringBuilder fields that these methods only read or copy.
 */
package com.evberex.communicationsuite.repositories.reports.grid.bill.detail.site.date;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillDetailReport;
import com.evberex.communicationsuite.models.filters.reports.BillReportsFilter;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.detail.site.date.IBillSiteDateReportRepository;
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
 * Holds no per-request state. Everything request-specific lives in the BillListReportRequest
 * passed in, and the fields are the injected template and constant SQL fragments.
 */
@Repository
public class BillSiteDateReportRepository implements IBillSiteDateReportRepository, LoggerSupport {

    /**
     * Every query here passes an empty MapSqlParameterSource, so all values reach the database as
     * text already placed inside the SQL.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public BillSiteDateReportRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Fills the request's raw and display date column lists by running two small Dim_Date queries.
     * It returns without touching the request when no customDateColumn is set, and throws
     * UnprocessableEntityException when the date filter leaves no rows. Raw keys become result
     * column names in getBillList and in sort's default branch. Example: a three-month window in
     * months-ago mode yields "2, 1, 0", because older dates come first in Date order and are more
     * months back.
     */
    @Override
    public void resolveDColumns(final BillListReportRequest iRequest) throws UnprocessableEntityException {

        // No pivot metric means no date columns, so the lists on the request are left as they
        // were.
        if (!StringUtils.hasLength(iRequest.getCustomDateColumn()))
            return;

        // A fresh filter is used only for the Dim_Date WHERE text it builds from the request.
        final var filter = new BillReportsFilter();

        List<String> rawColumns;
        List<String> displayColumns;

        String concatColumns;

        // Date types 8 and 9 key the columns by each Dim_Date value's style-120 text; every other
        // type keys them by the whole months between that date and today.
        final var nonRelativeDate = iRequest.getDateType().equals(8) || iRequest.getDateType().equals(9);

        // declareRawColumnsMonthsAgo reads @currentDate but does not declare it, so in the
        // relative branch this prefix must come first.
        final StringBuilder queryCurrentDate = new StringBuilder("DECLARE @currentDate DATE = GETDATE(); ");

        // Copying the shared fragment into a new builder keeps the appends below off the field
        // itself.
        var query = new StringBuilder(nonRelativeDate ? declareRawColumns : queryCurrentDate.append(declareRawColumnsMonthsAgo));
        // STRING_AGG runs over the filtered Dim_Date rows, then SELECT returns @rawColumns as one
        // single-column row.
        query.append(filter.getDimDateClause(iRequest)).append(" SELECT @rawColumns ");
        getLogger().debug("QUERY:: " + query);
        try {
            // queryForObject expects exactly one row; an empty result is reported to the caller as
            // an invalid date.
            concatColumns = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException exception) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // STRING_AGG over zero rows gives NULL while the SELECT still returns a row, so a date
        // filter that matches nothing lands here rather than in the catch.
        if (concatColumns == null) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // STRING_AGG joined the keys with ", ", so splitting on the comma leaves leading spaces
        // that strip removes. "2, 1, 0" becomes ["2", "1", "0"], the same names the pivot gives
        // its columns.
        rawColumns = Arrays.stream(concatColumns.split(",")).map(String::strip).toList();
        // getBillList's row mapper and sort's default branch both read this list, so it must be
        // set before getBillList runs.
        iRequest.setCustomRawDateColumnList(rawColumns);

        // Display labels use the same filter and Date ordering as the raw keys, so index i of both
        // lists describes the same month.
        query = new StringBuilder(declareDisplayColumns);
        query.append(filter.getDimDateClause(iRequest)).append(" SELECT @displayColumns ");
        getLogger().debug("QUERY:: " + query);

        try {
            // Same single-row contract as the raw-column query above.
            concatColumns = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException exception) {
            throw new UnprocessableEntityException("Invalid Date");
        }

        displayColumns = Arrays.stream(concatColumns.split(",")).map(String::strip).toList();
        iRequest.setCustomDisplayDateColumnList(displayColumns);
    }

    /**
     * Runs the SQL from query and maps every returned row, one per site and company within the
     * requested page, into a BillDetailReport whose fields are formatted strings or null. Per-site
     * metrics come from the partitioned sums, grand totals from window sums over the whole result,
     * and datePivot holds the chosen metric per date key. Reading by column name works only
     * because every column list drops the pivoted metric, and the mapper mirrors this by returning
     * null for it.
     */
    @Override
    public List<BillDetailReport> getBillList(final ResourceBundle bundle, final BillListReportRequest iRequest, final boolean showBillDate) {

        // The whole batch, including the variable declarations and the sp_executesql call, is sent
        // as one statement; the mapped rows are those of the executed dynamic query.
        return jdbcTemplate.query(
                query(iRequest, bundle, showBillDate).toString(),
                new MapSqlParameterSource(),
                (rs, rowNum) -> {

                    // Checking getObject first keeps a NULL SITENAME or SITEID as null; getLong
                    // alone would turn a NULL id into 0.
                    final String name = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
                    final Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");

                    // digit is the rounding used for duration values and defaults to 0 when unset.
                    // The other formatting calls pass getDigitsAfterFloatPoint directly.
                    Integer digit = Objects.nonNull(iRequest.getDigitsAfterFloatPoint()) ? iRequest.getDigitsAfterFloatPoint() : 0;

					// Empty arrays and a count of 0 make every optionalN and grandTotalOptionalN
					// field null when the request has no custom column definitions.
					String[] optionalValues = new String[0];
					String[] grandTotalOptionalValues = new String[0];
            		int numOptionalColumns = 0;
                    if (iRequest.isHasCustomColumnDefinitions()) {
                    	// At most five custom columns map onto the optional slots
                    	numOptionalColumns = Math.min(iRequest.getCustomColumnDefinitions().size(), 5);
                    	optionalValues = new String[numOptionalColumns];
                    	grandTotalOptionalValues = new String[numOptionalColumns];

                    	// Placeholder names are the aliases query gives each custom formula, and
                    	// "GRANDTOTAL" plus the placeholder is the alias of its grand-total
                    	// formula. Example: placeholder optional2 is read from optional2 and from
                    	// GRANDTOTALoptional2.
                    	for (int j = 0; j < numOptionalColumns; j++) {
                    		String columnPlaceholderName = iRequest.getCustomColumnDefinitions().get(j).getColumnPlaceholderName();
                    		// A definition whose column name contains % is formatted as a rate by
                    		// CustomColumnBuilder; every other definition is formatted as a plain
                    		// number.
                    		boolean isRate = iRequest.getCustomColumnDefinitions().get(j).getColumnName().contains("%");
                    		if (isRate) {
                    			optionalValues[j] = CustomColumnBuilder.formatRateValue(rs.getObject(columnPlaceholderName), iRequest.getDigitsAfterFloatPoint());
								grandTotalOptionalValues[j] = CustomColumnBuilder.formatRateValue(rs.getObject("GRANDTOTAL" + columnPlaceholderName), iRequest.getDigitsAfterFloatPoint());
                    		} else {
                    			// A database NULL and a Double 0.0 both display as null. Other
                    			// values go through getDouble and formatFloatingPoint with the
                    			// request's digits.
                    			optionalValues[j] = rs.getObject(columnPlaceholderName) == null ? null : rs.getObject(columnPlaceholderName).equals(0.0) ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(columnPlaceholderName)), iRequest.getDigitsAfterFloatPoint());
								grandTotalOptionalValues[j] = rs.getObject("GRANDTOTAL" + columnPlaceholderName) == null ? null : rs.getObject("GRANDTOTAL" + columnPlaceholderName).equals(0.0) ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTAL" + columnPlaceholderName)), iRequest.getDigitsAfterFloatPoint());
                    		}

                    	}
                    }

					// LinkedHashMap keeps the Dim_Date order of the raw keys, so datePivot's
					// entries line up, index by index, with the grandTotalDatePivot list filled in
					// the same loop.
					Map<String, Object> datePivotValues = new LinkedHashMap<>();

					List<Object> grandTotalDatePivotEntities = new ArrayList<>();
					Object v;
					// Each key is two things: the name of a pivot column holding this site's sum
					// for that date, and the suffix of SUM<key>, which holds that date column
					// summed over all rows.
					for (String date : iRequest.getCustomRawDateColumnList()) {
						// A NULL or zero value (Double 0.0 or Integer 0) becomes null. Metrics in
						// BILL_DETAILS_INTEGER_COLUMN are formatted as plain numbers. Otherwise
						// the chosen metric's name decides the format, checked in this order:
						// Internet gives readableInternetSize, dataLimit its MB-default variant,
						// and Call, interCompany or voiceLimit a duration rounded to digit places
						// first. Anything else gives a plain number. A name matching several
						// fragments takes the first match in that order.
						v = rs.getObject(date) == null ? null : rs.getObject(date).equals(0.0) || rs.getObject(date).equals(0)
								|| BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(iRequest.getCustomDateColumn()) ? rs.getObject(date) != null && !rs.getObject(date).equals(0.0) &&
								!rs.getObject(date).equals(0) ? Formatter.formatFloatingPoint(rs.getObject(date).toString(), iRequest.getDigitsAfterFloatPoint()) : null
								: iRequest.getCustomDateColumn().contains("Internet") ? ReportUtility.readableInternetSize(rs.getDouble(date), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
								: iRequest.getCustomDateColumn().contains("dataLimit") ? ReportUtility.readableInternetSizeForMbDefault(rs.getDouble(date), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
								: iRequest.getCustomDateColumn().contains("Call") ||  iRequest.getCustomDateColumn().contains("interCompany") || iRequest.getCustomDateColumn().contains("voiceLimit") ?
										DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble(date)), digit)), iRequest.getDurationType(),digit)
										: Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(date)), iRequest.getDigitsAfterFloatPoint());
						datePivotValues.put(date, v);

						// Same chain for the grand-total column SUM<key>, with one difference.
						// Integer-listed metrics whose name contains Sms become an Integer cut
						// from the double, so a sum of 12.0 gives 12 rather than formatted text.
						v = rs.getObject("SUM" + date) == null ? null : rs.getObject("SUM" + date).equals(0.0) || rs.getObject("SUM" + date).equals(0) ||
								BillReportsUtility.BILL_DETAILS_INTEGER_COLUMN.contains(iRequest.getCustomDateColumn()) ? (rs.getObject("SUM"+date) != null &&
														!rs.getObject("SUM"+date).equals(0.0) && !rs.getObject("SUM"+date).equals(0)) ?
														 iRequest.getCustomDateColumn().contains("Sms") ? Integer.valueOf((int) Double.parseDouble(String.valueOf(rs.getObject("SUM"+date))))
														 : Formatter.formatFloatingPoint(rs.getObject("SUM"+date).toString(), iRequest.getDigitsAfterFloatPoint()) : null
								: iRequest.getCustomDateColumn().contains("Internet") ? ReportUtility.readableInternetSize(rs.getDouble("SUM"+date), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
								: iRequest.getCustomDateColumn().contains("dataLimit") ? ReportUtility.readableInternetSizeForMbDefault(rs.getDouble("SUM"+date), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
								: iRequest.getCustomDateColumn().contains("Call") ||  iRequest.getCustomDateColumn().contains("interCompany") || iRequest.getCustomDateColumn().contains("voiceLimit") ?
										DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("SUM"+date)), digit)), iRequest.getDurationType(),digit)
										: Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("SUM"+date)), iRequest.getDigitsAfterFloatPoint());
						// Added in key order, so position i matches the i-th raw date key and the
						// i-th datePivot entry.
						grandTotalDatePivotEntities.add(v);
					}
					// Every per-row metric is null when its key is the pivoted customDateColumn,
					// and most are also null when billCount is pivoted. The key test comes before
					// rs.getObject, so a column the pivot consumed is never read. Item costs
					// appear only with a type filter, because only then does the inner query
					// compute them. Grand totals read the GRANDTOTAL aliases from sumOfColumns.
					// RCOUNT comes from COUNT(*) OVER () before paging, so it carries the full row
					// count rather than the page size.
					return BillDetailReport.builder()

							.organization(((ResultSetProcessor) () -> {
								// When an export definition is present the organization is the
								// bare site name. Otherwise it is wrapped as ActionableData with
								// values built from the site name and SITEID.
								if (Objects.nonNull(iRequest.getExportDefinition())) {
									return name;
								}
								return ActionableData.builder()
									.text(name)
									.values(
										ReportUtility.buildActionableDataValue("organization", "site", name, value)
									)
								.build();
							}).process())

							.organizationId(value)

							// Visible Fields

							.itemCost(
									iRequest.getHasTypeFilter() && !iRequest.getCustomDateColumn().equals("itemCost") ?
											rs.getObject("ITEMBILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMBILLCOST")), iRequest.getDigitsAfterFloatPoint())
											: null
							)

							.itemDiscountedCost(iRequest.getHasTypeFilter() && !iRequest.getCustomDateColumn().equals("itemDiscountedCost") ?
											rs.getObject("ITEMDISCOUNTEDCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("ITEMDISCOUNTEDCOST")), iRequest.getDigitsAfterFloatPoint())
											: null
							)

							.cost(
									iRequest.getCustomDateColumn().equals("cost") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("BILLCOST") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("BILLCOST")), iRequest.getDigitsAfterFloatPoint())
							)

							.billCount(
									iRequest.getCustomDateColumn().equals("billCount") ? null : rs.getObject("BILLCOUNT") == null ? null : String.valueOf(rs.getInt("BILLCOUNT"))
							)

							.domesticCall(
									iRequest.getCustomDateColumn().equals("domesticCall") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("DOMESTICCALL") == null || rs.getDouble("DOMESTICCALL") == 0.0 ? null :
											DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("DOMESTICCALL")), digit)), iRequest.getDurationType(),digit))

							.domesticSms(
									iRequest.getCustomDateColumn().equals("domesticSms") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("DOMESTICSMS") == null || rs.getInt("DOMESTICSMS") == 0 ? null : String.valueOf(rs.getInt("DOMESTICSMS")) )

							.domesticInternet(
									iRequest.getCustomDateColumn().equals("domesticInternet") || iRequest.getCustomDateColumn().equals("billCount") ? null :
										rs.getObject("DOMESTICINTERNET") == null || rs.getDouble("DOMESTICINTERNET") == 0.0 ? null :
								ReportUtility.readableInternetSize(rs.getDouble("DOMESTICINTERNET"), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint()))
							.interCompany(
									iRequest.getCustomDateColumn().equals("interCompany") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("INTERCOMPANY") == null|| rs.getDouble("INTERCOMPANY") == 0.0 ? null :
													DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("INTERCOMPANY")), digit)), iRequest.getDurationType(),digit)
							)
							.roamingCall(
									iRequest.getCustomDateColumn().equals("roamingCall") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("ROAMINGCALL") == null || rs.getDouble("ROAMINGCALL") == 0.0 ? null :
													DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ROAMINGCALL")), digit)), iRequest.getDurationType(),digit)
							)
							.roamingSms(
									iRequest.getCustomDateColumn().equals("roamingSms") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("ROAMINGSMS") == null || rs.getInt("ROAMINGSMS") == 0 ? null : String.valueOf(rs.getInt("ROAMINGSMS"))
							)
							.roamingInternet(
									iRequest.getCustomDateColumn().equals("roamingInternet") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("ROAMINGINTERNET") == null || rs.getDouble("ROAMINGINTERNET") == 0.0 ? null :
													ReportUtility.readableInternetSize(rs.getDouble("ROAMINGINTERNET"), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
							)
							.daysAbroad(
									iRequest.getCustomDateColumn().equals("daysAbroad") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											String.valueOf(rs.getInt("DAYSABROAD"))
							)
							.abroadCall(iRequest.getCustomDateColumn().equals("abroadCall") || iRequest.getCustomDateColumn().equals("billCount") ? null :
									rs.getObject("ABROADCALL") == null || rs.getDouble("ABROADCALL") == 0.0 ? null :
											DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("ABROADCALL")), digit)), iRequest.getDurationType(),digit)
							)
							.abroadSms(
									iRequest.getCustomDateColumn().equals("abroadSms") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("ABROADSMS") == null || rs.getInt("ABROADSMS") == 0 ? null : String.valueOf(rs.getInt("ABROADSMS"))
							)
							.calculatedCost(
									iRequest.getCustomDateColumn().equals("calculatedCost") || iRequest.getCustomDateColumn().equals("billCount") ? null :
											rs.getObject("DISCOUNTEDCOST") == null ?
													null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("DISCOUNTEDCOST")), iRequest.getDigitsAfterFloatPoint()))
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

							// Only summed fields

							.grandTotalBillCost(
									iRequest.getCustomDateColumn().equals("cost") ? null :
											Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALBILLCOST")), iRequest.getDigitsAfterFloatPoint()))
							.grandTotalBillCount(
									iRequest.getCustomDateColumn().equals("billCount") ? null : String.valueOf(rs.getInt("GRANDTOTALBILLCOUNT"))
							)
							.grandTotalDiscountedCost(
									iRequest.getCustomDateColumn().equals("calculatedCost") ? null :
											Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALDISCOUNTEDCOST")), iRequest.getDigitsAfterFloatPoint()))
							.grandTotalCalculatedDiff(
									iRequest.getCustomDateColumn().equals("calculatedDiff") ? null :
											Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCALCULATEDDIFF")), iRequest.getDigitsAfterFloatPoint())
							)
							.grandTotalInternationalSms(
									iRequest.getCustomDateColumn().equals("abroadSms") ? null :
											String.valueOf(rs.getInt("GRANDTOTALABROADSMS"))
							)
							.grandTotalInternationalCall(
									iRequest.getCustomDateColumn().equals("abroadCall") ? null :
											DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALABROADCALL")), digit)), iRequest.getDurationType(),digit)
							)
							.grandTotalRoamingCall(
									iRequest.getCustomDateColumn().equals("roamingCall") ? null :
											DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALROAMINGCALL")), digit)), iRequest.getDurationType(),digit)
							)
							.grandTotalRoamingSms(
									iRequest.getCustomDateColumn().equals("roamingSms") ? null :
											String.valueOf(rs.getInt("GRANDTOTALROAMINGSMS"))
							)
							.grandTotalRoamingInternet(
									iRequest.getCustomDateColumn().equals("roamingInternet") ? null :
											ReportUtility.readableInternetSize(rs.getDouble("GRANDTOTALROAMINGINTERNET"), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
							)

							.grandTotalDaysAbroad(
									iRequest.getCustomDateColumn().equals("daysAbroad") ? null :
											String.valueOf(rs.getInt("GRANDTOTALDAYSABROAD"))
							)
							.grandTotalDomesticCall(
									iRequest.getCustomDateColumn().equals("domesticCall") ? null :
											DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALDOMESTICCALL")), digit)), iRequest.getDurationType(),digit)
							).grandTotalDomesticSms(
									iRequest.getCustomDateColumn().equals("domesticSms") ? null :
											String.valueOf(rs.getInt("GRANDTOTALDOMESTICSMS"))
							).grandTotalDomesticInternet(
									iRequest.getCustomDateColumn().equals("domesticInternet") ? null :
											ReportUtility.readableInternetSize(rs.getDouble("GRANDTOTALDOMESTICINTERNET"), iRequest.getDataUnit(), iRequest.getDigitsAfterFloatPoint())
							).grandTotalInterCompany(
									iRequest.getCustomDateColumn().equals("interCompany") ? null :
											DateTimeUtility.setDurationOfBillReports(Double.valueOf(Formatter.formatFloatingPoint(Double.toString(rs.getDouble("GRANDTOTALINTERCOMPANY")), digit)), iRequest.getDurationType(),digit)
							).grandTotalItemBillCost(
									iRequest.getHasTypeFilter() && !iRequest.getCustomDateColumn().equals("itemCost") ?
							Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMBILLCOST")), iRequest.getDigitsAfterFloatPoint())
							: null )
							.grandTotalItemDiscountedCost(
									iRequest.getHasTypeFilter() && !iRequest.getCustomDateColumn().equals("itemDiscountedCost") ?
									Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALITEMDISCOUNTEDCOST")), iRequest.getDigitsAfterFloatPoint())
											: null
							)

							.rCount(rs.getLong("RCOUNT"))
							.datePivot(datePivotValues)
							.grandTotalDatePivot(grandTotalDatePivotEntities)

                			.build();
                }
        );

    }

    private StringBuilder query(final BillListReportRequest iRequest, final ResourceBundle bundle, final boolean showDate) {

        // ------------------------------------------- Filter Clause --------------------------------------------- //

        final var filter = new BillReportsFilter();

        // WHERE text for the line query. It is placed inside the dynamic SQL literal later, so its
        // quotes are doubled at that point.
        final String filters = filter.getWhereClause(iRequest).toString();
        // The same Dim_Date filter text is used for both column lists, which keeps @Columns and
        // @rawColumns in step with the keys resolveDColumns stored.
        final String dimDateFilters = filter.getDimDateClause(iRequest).toString();

        // ---------------------- Custom Columns Calculations -------------------------------

        final StringBuilder customColumnFormulasAndNames = new StringBuilder();
        final StringBuilder customColumnNames = new StringBuilder();
        final StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds ", formula placeholder" to the list for the custom wrapper layer
        // and ", grand formula GRANDTOTALplaceholder" to the outer select. Example: placeholder
        // optional1 yields the aliases optional1 and GRANDTOTALoptional1 that the mapper reads.
        if (iRequest.isHasCustomColumnDefinitions()) {
            for (final CustomColumnDefinition customColumnDefinition : iRequest.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // ---------------------- Query Start ---------------------------

        final StringBuilder result = new StringBuilder();

        // Must agree with resolveDColumns' test for types 8 and 9, or the pivot keys would differ
        // from the stored raw list.
        final var nonRelativeDate = iRequest.getDateType().equals(8) || iRequest.getDateType().equals(9);

        // -------------------------------- Sort --------------------------------------------- //

        String tempSort = iRequest.getSort() ;
        // A leading minus marks descending order. tempSort keeps the bare key for the switch in
        // sort, while sort still reads the original string to choose ASC or DESC.
        if (Objects.nonNull(iRequest.getSort()) && iRequest.getSort().startsWith("-")) {
            tempSort = iRequest.getSort().substring(1);
        }

        // Item cost columns exist only when the inner query joins bill items, so an item sort
        // without a type filter falls back to organization below.
        boolean isItemOrder = iRequest.getSort().strip().replace("-", "").equals("itemCost");
        boolean isItemDiscountedOrder = iRequest.getSort().strip().replace("-", "").equals("itemDiscountedCost");


        if (Objects.nonNull(iRequest.getSort()) && iRequest.getSort().startsWith("-")) {
            tempSort = iRequest.getSort().substring(1);
        }
        // Example: "-itemCost" without a type filter becomes ORDER BY SITENAME DESC, since sort
        // still sees the leading minus.
        if ((isItemOrder || isItemDiscountedOrder) && !iRequest.getHasTypeFilter()) {
            tempSort = "organization";
        }

        // Order matters. declareQuotedColumnsMonthsAgo declares the @currentDate that
        // declareRawColumnsMonthsAgo uses. @sums and @groupedSums must be built from @rawColumns
        // before the dynamic string splices them in. Each Dim_Date fragment ends at FROM Dim_Date,
        // so the filter text must follow it directly. BillMonth is selected only in months-ago
        // mode, matching the PIVOT on BillMonth.
        result.append(nonRelativeDate ? declareQuotedColumns : declareQuotedColumnsMonthsAgo)
                .append(dimDateFilters)
                .append(nonRelativeDate ? declareRawColumns : declareRawColumnsMonthsAgo)
                .append(dimDateFilters)
                .append(this.declareSums).append(this.declareGroupedSums)
                .append(this.declareDynamicPivotQuery).append(sumOfColumns(iRequest)).append(customGrandTotalColumnNames)
                .append(iRequest.isHasCustomColumnDefinitions() ? fromSelectAll : "")
                .append(customColumnFormulasAndNames)
                .append(selectGroupedSum)
                .append(groupedSumOfColumns(iRequest))
                .append(midSelects)
                .append(startInnerQuery)
                .append(!nonRelativeDate ? selectBillMonth : "")
                .append(remainingInnerQuery)
                .append(iRequest.getHasTypeFilter() ? remainingQueryItem : "")
				.append(fromTables).append(filter.getLinesWhereClause(iRequest).toString().replace("'","''"))
                .append(fromTables2);
        // BillItems is joined only with a type filter. That is also when remainingQueryItem sums
        // BI columns, and so when the GROUP BY below is needed.
        if (iRequest.getHasTypeFilter()) {
            result.append(this.joinBillItems);
        }
        // Quotes are doubled because the filter text lands inside the @DynamicPivotQuery string
        // literal, where a single quote would end the literal early.
        result.append(filters.replace("'","''"));
        // The item SUMs turn the inner SELECT into an aggregate, so every non-aggregated column
        // must be grouped.
        if (iRequest.getHasTypeFilter()) {
            result.append(this.groupBy);
        }
        // The map gives the SQL column summed inside PIVOT for the chosen customDateColumn. PIVOT
        // consumes that column, which is why every column list drops it. The unit min/max clause
        // filters rows of C before the GROUP BY, which collapses the repeated window-sum rows into
        // one per site and company.
        result.append(this.closeInnerQuery)
                .append(this.pivot)
                .append(BillReportsUtility.BILL_DETAILS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(iRequest.getCustomDateColumn()))
                .append(nonRelativeDate ? closePivot : closePivotMonthsAgo).append(this.closeBeforeSum)
                .append(BillReportsUtility.unitMinMaxValueFilterWhereClause(iRequest, true, false))
                .append(this.groupByAll)
                .append(columns(iRequest))
                .append(iRequest.isHasCustomColumnDefinitions() ? closeSelectAll : "");

        // -------------------------------- Sort --------------------------------------------- //
        sort(iRequest, result, tempSort, false);

        // ---------------------- Final Query ---------------------------

        final long sizeOfReports = ReportHelper.delegateSizeOfReports((long) iRequest.getPerPage().intValue(), iRequest.getTop());

        final boolean existsTop = !iRequest.getPage().equals(1) && Objects.nonNull(iRequest.getTop())
                && iRequest.getPerPage() * iRequest.getPage() > iRequest.getTop();

        // OFFSET/FETCH is applied after the window functions are computed, so grand totals,
        // SUM<key> columns and RCOUNT still span every row, not just the page.
        result.append(" OFFSET ").append(ReportHelper.resolveOffset(iRequest))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(iRequest)).append(" ROWS ONLY");

        // Closes the N'...' literal that declareDynamicPivotQuery left open.
        result.append("\' ");
        // sp_executesql runs the string in its own scope. That is why the dynamic text declares
        // its own @currentDate instead of relying on the outer one.
        result.append(this.exec);

        getLogger().debug("QUERY:: " + result);

        return result;

    }

    /**
     * Builds the grand-total columns for the outer select, each a SUM(...) OVER () across all
     * result rows, and removes the pivoted metric's entry with String.replace. Returns an empty
     * string when no metric is chosen. replace drops every occurrence, so each fragment must stay
     * a distinct substring. ", SUM(BILLCOST)" does not occur inside ", SUM(ITEMBILLCOST)" because
     * of the ITEM prefix.
     */
    private String sumOfColumns(final BillListReportRequest iRequest) {
        if (!StringUtils.hasLength(iRequest.getCustomDateColumn()))
            return "";
        final StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfBillCount).append(sumOfBillCost).append(sumOfDiscountedCost)
                .append(sumOfCalculatedCost).append(sumOfInterCompany).append(sumOfDomesticCall)
                .append(sumOfDomesticSms).append(sumOfDomesticInternet).append(sumOfAbroadCall).append(sumOfAbroadSms)
                .append(sumOfRoamingCall).append(sumOfRoamingSms).append(sumOfRoamingInternet).append(sumOfDaysAbroad)
                .append(iRequest.getHasTypeFilter() ? sumOfItemBillCost : "")
                .append(iRequest.getHasTypeFilter() ? sumOfItemDiscountedCost : "");
        switch (iRequest.getCustomDateColumn()) {
            case "cost" :
                return sumOfColumns.toString().replace(sumOfBillCost, "");
            case "calculatedCost":
                return sumOfColumns.toString().replace(sumOfDiscountedCost, "");
            case "billCount":
                // For billCount no sums are built. Constant zero grand totals are returned
                // instead, with the item zeros only under a type filter, and with no
                // GRANDTOTALBILLCOUNT column; the mapper skips that column exactly in this case.
                return zeroGrandTotal.toString() + (iRequest.getHasTypeFilter() ? zeroGrandTotalItemCost.toString() : "");
            case "calculatedDiff":
                return sumOfColumns.toString().replace(sumOfCalculatedCost, "");
            case "interCompany":
                return sumOfColumns.toString().replace(sumOfInterCompany, "");
            case "domesticCall":
                return sumOfColumns.toString().replace(sumOfDomesticCall, "");
            case "domesticSms":
                return sumOfColumns.toString().replace(sumOfDomesticSms, "");
            case "domesticInternet":
                return sumOfColumns.toString().replace(sumOfDomesticInternet, "");
            case "roamingCall":
                return sumOfColumns.toString().replace(sumOfRoamingCall, "");
            case "roamingSms":
                return sumOfColumns.toString().replace(sumOfRoamingSms, "");
            case "roamingInternet":
                return sumOfColumns.toString().replace(sumOfRoamingInternet, "");
            case "daysAbroad":
                return sumOfColumns.toString().replace(sumOfDaysAbroad, "");
            case "abroadCall":
                return sumOfColumns.toString().replace(sumOfAbroadCall, "");
            case "abroadSms":
                return sumOfColumns.toString().replace(sumOfAbroadSms, "");
            case "itemCost":
                return sumOfColumns.toString().replace(sumOfItemBillCost, "");
            case "itemDiscountedCost":
                return sumOfColumns.toString().replace(sumOfItemDiscountedCost, "");
        }
        // An unrecognized key leaves every sum in place.
        return sumOfColumns.toString();
    }
    /**
     * Builds the metric names appended after GROUP BY in the outer layer. The outer SELECT * reads
     * every column of C, so this list must drop the same metric that groupedSumOfColumns drops.
     * The two switches pair cost with BILLCOST, calculatedCost with DISCOUNTEDCOST and
     * calculatedDiff with CALCULATEDDIFF.
     */
    private String columns(final BillListReportRequest iRequest) {
        if (!StringUtils.hasLength(iRequest.getCustomDateColumn()))
            return "";
        final StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(billCount).append(billCost).append(discountedCost)
                .append(calculatedCost).append(interCompany).append(domesticCall)
                .append(domesticSms).append(domesticInternet).append(abroadCall).append(abroadSms)
                .append(roamingCall).append(roamingSms).append(roamingInternet).append(daysAbroad)
                .append(iRequest.getHasTypeFilter() ? itemBillCost : "")
                .append(iRequest.getHasTypeFilter() ? itemDiscountedCost : "");
        switch (iRequest.getCustomDateColumn()) {
            case "billCount":
                return sumOfColumns.toString().replace(billCount, "");

            case "cost" :
                return sumOfColumns.toString().replace(billCost, "");

            case "calculatedCost":
                return sumOfColumns.toString().replace(discountedCost, "");

            case "calculatedDiff":
                return sumOfColumns.toString().replace(calculatedCost, "");

            case "interCompany":
                return sumOfColumns.toString().replace(interCompany, "");

            case "domesticCall":
                return sumOfColumns.toString().replace(domesticCall, "");

            case "domesticSms":
                return sumOfColumns.toString().replace(domesticSms, "");

            case "domesticInternet":
                return sumOfColumns.toString().replace(domesticInternet, "");

            case "roamingCall":
                return sumOfColumns.toString().replace(roamingCall, "");

            case "roamingSms":
                return sumOfColumns.toString().replace(roamingSms, "");

            case "roamingInternet":
                return sumOfColumns.toString().replace(roamingInternet, "");

            case "daysAbroad":
                return sumOfColumns.toString().replace(daysAbroad, "");

            case "abroadCall":
                return sumOfColumns.toString().replace(abroadCall, "");

            case "abroadSms":
                return sumOfColumns.toString().replace(abroadSms, "");

            case "itemCost":
                return sumOfColumns.toString().replace(itemBillCost, "");

            case "itemDiscountedCost":
                return sumOfColumns.toString().replace(itemDiscountedCost, "");

        }
        return sumOfColumns.toString();
    }
    /**
     * Builds the per-site sums of each metric, SUM(...) OVER (PARTITION BY SITEID, COMPANYID),
     * aliased back to the metric's own name so the outer layers and the mapper still read
     * BILLCOST, DOMESTICCALL and so on. Example: three rows of one site with BILLCOST 10, 20 and 5
     * each carry 35 until the outer GROUP BY merges them.
     */
    private String groupedSumOfColumns(final BillListReportRequest iRequest) {
        if (!StringUtils.hasLength(iRequest.getCustomDateColumn()))
            return "";
        final StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfBillCountPartition).append(sumOfBillCostPartition).append(sumOfDiscountedCostPartition)
                .append(sumOfCalculatedCostPartition).append(sumOfInterCompanyPartition).append(sumOfDomesticCallPartition)
                .append(sumOfDomesticSmsPartition).append(sumOfDomesticInternetPartition).append(sumOfAbroadCallPartition)
                .append(sumOfAbroadSmsPartition).append(sumOfRoamingCallPartition).append(sumOfRoamingSmsPartition)
                .append(sumOfRoamingInternetPartition).append(sumOfDaysAbroadPartition)
                .append(iRequest.getHasTypeFilter() ? sumOfItemBillCostPartition : "")
                .append(iRequest.getHasTypeFilter() ? sumOfItemDiscountedCostPartition : "");
        switch (iRequest.getCustomDateColumn()) {
            case "billCount":
                return sumOfColumns.toString().replace(sumOfBillCountPartition, "");

            case "cost" :
                return sumOfColumns.toString().replace(sumOfBillCostPartition, "");

            case "calculatedCost":
                return sumOfColumns.toString().replace(sumOfDiscountedCostPartition, "");

            case "calculatedDiff":
                return sumOfColumns.toString().replace(sumOfCalculatedCostPartition, "");

            case "interCompany":
                return sumOfColumns.toString().replace(sumOfInterCompanyPartition, "");

            case "domesticCall":
                return sumOfColumns.toString().replace(sumOfDomesticCallPartition, "");

            case "domesticSms":
                return sumOfColumns.toString().replace(sumOfDomesticSmsPartition, "");

            case "domesticInternet":
                return sumOfColumns.toString().replace(sumOfDomesticInternetPartition, "");

            case "roamingCall":
                return sumOfColumns.toString().replace(sumOfRoamingCallPartition, "");

            case "roamingSms":
                return sumOfColumns.toString().replace(sumOfRoamingSmsPartition, "");

            case "roamingInternet":
                return sumOfColumns.toString().replace(sumOfRoamingInternetPartition, "");

            case "daysAbroad":
                return sumOfColumns.toString().replace(sumOfDaysAbroadPartition, "");

            case "abroadCall":
                return sumOfColumns.toString().replace(sumOfAbroadCallPartition, "");

            case "abroadSms":
                return sumOfColumns.toString().replace(sumOfAbroadSmsPartition, "");

            case "itemCost":
                return sumOfColumns.toString().replace(sumOfItemBillCostPartition, "");

            case "itemDiscountedCost":
                return sumOfColumns.toString().replace(sumOfItemDiscountedCostPartition, "");

        }
        return sumOfColumns.toString();
    }

    // @formatter:off
    private void sort(final BillListReportRequest iRequest, final StringBuilder result, final String sort, final boolean showDate) {
        // @formatter:on
        switch (sort) {
            // sort is the key without its minus; the direction always comes from the request's
            // original sort string.
            case "organization" -> {
                result.append(" ORDER BY SITENAME ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC");
            }
			// billDate orders by BILLDATE only when showDate is set; otherwise it orders by site
			// name.
			case "billDate" -> {
                if (showDate)
                    result.append(" ORDER BY BILLDATE ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                else result.append(" ORDER BY SITENAME ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC");
            }

            case "cost" -> {
                result.append(" ORDER BY BILLCOST ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC");
            }

            case "calculatedCost" -> {
                result.append(" ORDER BY DISCOUNTEDCOST ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC");
            }

            case "calculatedDiff" -> {
                result.append(" ORDER BY CALCULATEDDIFF ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC");
            }

            // With showDate, bill date breaks ties after the metric.
            case "interCompany" -> {
                result.append(" ORDER BY INTERCOMPANY ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }


            case "domesticCall" -> {
                result.append(" ORDER BY DOMESTICCALL ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "domesticSms" -> {
                result.append(" ORDER BY DOMESTICSMS ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "domesticInternet" -> {
                result.append(" ORDER BY DOMESTICINTERNET ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "roamingCall" -> {
                result.append(" ORDER BY ROAMINGCALL ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "roamingSms" -> {
                result.append(" ORDER BY ROAMINGSMS ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "roamingInternet" -> {
                result.append(" ORDER BY ROAMINGINTERNET ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "daysAbroad" -> {
                result.append(" ORDER BY DAYSABROAD ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "abroadCall" -> {
                result.append(" ORDER BY ABROADCALL ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "abroadSms" -> {
                result.append(" ORDER BY ABROADSMS ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "itemCost" -> {
                result.append(" ORDER BY ITEMBILLCOST ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }

            case "itemDiscountedCost" -> {
                result.append(" ORDER BY ITEMDISCOUNTEDCOST ").append(iRequest.getSort().startsWith("-") ? "DESC" : "ASC").append(showDate ? ",BILLDATE " : "");
            }
            // Keys not listed above are tried first as a raw date key, then as an optionalN
            // placeholder that some custom definition actually uses. Anything else falls back to
            // SITENAME ASC, whatever direction was requested.
            default -> {
				if (StringUtils.hasLength(iRequest.getCustomDateColumn()) &&
						!CollectionUtils.isEmpty(iRequest.getCustomRawDateColumnList()) &&
						iRequest.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(sort.strip()))) {
					// The key is written into the SQL only after it matches a stored raw key.
					// Brackets are needed because keys such as 0 or date text are not plain
					// identifiers. Example: sort "-1" in months-ago mode gives ORDER BY [1] DESC.
					result.append(" ORDER BY [").append(sort).append("]")
						  .append(iRequest.getSort().startsWith("-") ? " DESC" : " ASC");
				}
				else if(iRequest.isHasCustomColumnDefinitions()) {
                    // An optionalN alias exists in the result only when a definition carries that
                    // placeholder, so this is checked before ordering by it.
                    if ("optional1".equals(sort) &&
                            iRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder ->placeHolder.equals("optional1") )){
                        result.append(" ORDER BY ").append("optional1").append(iRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    }

                    else if ("optional2".equals(sort) &&
                            iRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional2"))){
                        result.append(" ORDER BY ").append("optional2").append(iRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    }
                    else if ("optional3".equals(sort) &&
                            iRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional3") )){
                        result.append(" ORDER BY ").append("optional3").append(iRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    }
                    else if ("optional4".equals(sort) &&
                            iRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional4") )){
                        result.append(" ORDER BY ").append("optional4").append(iRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    }
                    else if ("optional5".equals(sort) &&
                            iRequest.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName)
                                    .anyMatch(placeHolder -> placeHolder.equals("optional5") )){
                        result.append(" ORDER BY ").append("optional5").append(iRequest.getSort().startsWith("-") ? " DESC" : " ASC").append(showDate ? ",BILLDATE " : "");
                    } else result.append(" ORDER BY SITENAME ASC").append(showDate ? ",BILLDATE " : "");
                }
                else result.append(" ORDER BY SITENAME ASC").append(showDate ? ",BILLDATE " : "");
            }
        }
    }

    /**
     * Opens the wrapper layer that adds the custom formula columns on top of the grouped rows;
     * closeSelectAll closes it.
     */
    private final StringBuilder fromSelectAll = new StringBuilder(" FROM (SELECT * ");

    /**
     * Comma-joined labels of month name and year for the filtered Dim_Date rows, in Date order.
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder(" DECLARE @displayColumns nvarchar(max); SELECT @displayColumns = CAST(STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");

    /**
     * Bracketed style-120 date keys, the form that PIVOT IN and the outer GROUP BY need;
     * declareRawColumns is the unbracketed twin.
     */
    private final StringBuilder declareQuotedColumns = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); SELECT @Columns = CAST(STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, Date, 120)) AS NVARCHAR(MAX)), ', ')  WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");

private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(CAST(QUOTENAME(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate))) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");

/**
 * Unbracketed keys, the form the Java side splits and the temp-table builders wrap in QUOTENAME
 * themselves.
 */
private final StringBuilder declareRawColumns = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = CAST( STRING_AGG(CAST(CONVERT(NVARCHAR, Date, 120) AS NVARCHAR(MAX)), ', ') WITHIN GROUP (ORDER BY Date) AS NVARCHAR(MAX)) FROM Dim_Date ");

private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder(" DECLARE @rawColumns nvarchar(max); SELECT @rawColumns = STRING_AGG(CAST(CONVERT(NVARCHAR, DATEDIFF(MONTH, Date, @currentDate)) AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Date) FROM Dim_Date ");

private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY SITEID, COMPANYID) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");

        /**
         * Constant zeros that stand in for the grand totals when billCount is pivoted.
         */
        private final StringBuilder zeroGrandTotal = new StringBuilder(",  0 GRANDTOTALBILLCOST, 0 GRANDTOTALDISCOUNTEDCOST, 0 GRANDTOTALCALCULATEDDIFF,  0 GRANDTOTALINTERCOMPANY " +
                ", 0 GRANDTOTALDOMESTICCALL, 0 GRANDTOTALDOMESTICSMS, 0 GRANDTOTALDOMESTICINTERNET, 0 GRANDTOTALABROADCALL, " +
                " 0 GRANDTOTALABROADCALL, 0 GRANDTOTALABROADSMS, 0 GRANDTOTALROAMINGCALL, 0 GRANDTOTALROAMINGSMS, 0 GRANDTOTALROAMINGINTERNET, 0 GRANDTOTALDAYSABROAD ");
        private final StringBuilder zeroGrandTotalItemCost = new StringBuilder(" ,0 GRANDTOTALITEMBILLCOST,0 GRANDTOTALITEMDISCOUNTEDCOST ");

    /**
     * Grand-total fragments. Each starts with a comma so any subset can be appended, and each must
     * be a distinct substring for the replace in sumOfColumns.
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

    private final StringBuilder selectGroupedSum = new StringBuilder(" FROM (SELECT SITEID, COMPANYID, SITENAME, SITECODE,  ' + @groupedSums + N' ");

    /**
     * Partitioned metric sums, aliased to the metric's own name and removed by
     * groupedSumOfColumns' replace when pivoted.
     */
    private final StringBuilder sumOfBillCountPartition = new StringBuilder(", SUM(BILLCOUNT) OVER (PARTITION BY SITEID, COMPANYID) BILLCOUNT ");
    private final StringBuilder sumOfBillCostPartition = new StringBuilder(", SUM(BILLCOST) OVER (PARTITION BY SITEID, COMPANYID) BILLCOST ");
    private final StringBuilder sumOfDiscountedCostPartition = new StringBuilder(", SUM(DISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) DISCOUNTEDCOST ");
    private final StringBuilder sumOfItemBillCostPartition = new StringBuilder(", SUM(ITEMBILLCOST) OVER (PARTITION BY SITEID, COMPANYID) ITEMBILLCOST ");
    private final StringBuilder sumOfItemDiscountedCostPartition = new StringBuilder(", SUM(ITEMDISCOUNTEDCOST) OVER (PARTITION BY SITEID, COMPANYID) ITEMDISCOUNTEDCOST ");

    private final StringBuilder sumOfCalculatedCostPartition = new StringBuilder(", SUM(CALCULATEDDIFF) OVER (PARTITION BY SITEID, COMPANYID) CALCULATEDDIFF ");
    private final StringBuilder sumOfInterCompanyPartition = new StringBuilder(", SUM(INTERCOMPANY) OVER (PARTITION BY SITEID, COMPANYID) INTERCOMPANY ");

    private final StringBuilder sumOfDomesticCallPartition = new StringBuilder(", SUM(DOMESTICCALL) OVER (PARTITION BY SITEID, COMPANYID) DOMESTICCALL ");
    private final StringBuilder sumOfDomesticSmsPartition = new StringBuilder(", SUM(DOMESTICSMS) OVER (PARTITION BY SITEID, COMPANYID) DOMESTICSMS ");
    private final StringBuilder sumOfDomesticInternetPartition = new StringBuilder(", SUM(DOMESTICINTERNET) OVER (PARTITION BY SITEID, COMPANYID) DOMESTICINTERNET ");
    private final StringBuilder sumOfAbroadCallPartition = new StringBuilder(", SUM(ABROADCALL) OVER (PARTITION BY SITEID, COMPANYID) ABROADCALL ");
    private final StringBuilder sumOfAbroadSmsPartition = new StringBuilder(", SUM(ABROADSMS) OVER (PARTITION BY SITEID, COMPANYID) ABROADSMS ");
    private final StringBuilder sumOfRoamingCallPartition = new StringBuilder(", SUM(ROAMINGCALL) OVER (PARTITION BY SITEID, COMPANYID) ROAMINGCALL ");
    private final StringBuilder sumOfRoamingSmsPartition = new StringBuilder(", SUM(ROAMINGSMS) OVER (PARTITION BY SITEID, COMPANYID) ROAMINGSMS ");
    private final StringBuilder sumOfRoamingInternetPartition = new StringBuilder(", SUM(ROAMINGINTERNET) OVER (PARTITION BY SITEID, COMPANYID) ROAMINGINTERNET ");
    private final StringBuilder sumOfDaysAbroadPartition = new StringBuilder(", SUM(DAYSABROAD) OVER (PARTITION BY SITEID, COMPANYID) DAYSABROAD ");

    /**
     * Bare metric names for the outer GROUP BY. ", BILLCOST " is not a substring of ",
     * ITEMBILLCOST ", so replace removes only its own entry.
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
     * Opens derived table B around the line rows so PIVOT has a table to work on; closeInnerQuery
     * later closes A and B.
     */
    private final StringBuilder midSelects = new StringBuilder("FROM (SELECT * FROM ( ");

    private final StringBuilder startInnerQuery = new StringBuilder(" SELECT DISTINCT ");

    // @formatter:off

    private final StringBuilder lineType2 = new StringBuilder("'' WHEN LINETYPE=2 THEN ''");
    private final StringBuilder lineType3 = new StringBuilder("'' WHEN LINETYPE=3 THEN ''");
    private final StringBuilder lineType4 = new StringBuilder("'' WHEN LINETYPE=4 THEN ''");
    private final StringBuilder lineType5 = new StringBuilder("'' WHEN LINETYPE=5 THEN ''");
    private final StringBuilder closeLineTypes = new StringBuilder("'' END AS LINETYPE, ");
    private final StringBuilder selectBillMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEDIFF(MONTH, BILLDATE, @currentDate)) AS BillMonth, ");

    // @formatter:on

    private final StringBuilder remainingInnerQuery = new StringBuilder(" DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE) BILLDATE, L.SITEID, L.COMPANYID, " +
            "CASE WHEN S.SITENAME IS NULL OR S.SITENAME = ''Tanımsız'' THEN CONCAT(COMPANYNAME, '', ???'') ELSE S.SITENAME END AS SITENAME," +
            "SITECODE, L.ID AS LINEID, L.COST BILLCOST, L.DISCOUNTEDCOST, L.COST - L.DISCOUNTEDCOST AS CALCULATEDDIFF, INTERNALVOICE AS INTERCOMPANY, " +
            "ISNULL(INNETWORKVOICE,0) + ISNULL(CROSSNETWORKVOICE,0) + ISNULL(FIXEDVOICE,0) AS DOMESTICCALL, " +
            "ISNULL(INNETWORKSMS,0) + ISNULL(CROSSNETWORKSMS,0) + ISNULL(FIXEDSMS,0) AS DOMESTICSMS, " +
            "DOMESTICINTERNET DOMESTICINTERNET, " +

            "INTERNATIONALVOICE ABROADCALL, " +

            "INTERNATIONALSMS ABROADSMS, " +

            "ISNULL(ROAMINGOUTGOING,0) + ISNULL(ROAMINGINCOMING,0) AS ROAMINGCALL, " +
            "ROAMINGSMS ROAMINGSMS, " +

            "ROAMINGINTERNET ROAMINGINTERNET, " +

            "DAYSABROAD, " +
            "BILLCOUNT ");
    
    /**
     * Item totals per line, summed from the joined BillItems. They are added only with a type
     * filter, together with joinBillItems and groupBy.
     */
    private final StringBuilder remainingQueryItem = new StringBuilder(" ,SUM(BI.COST) AS ITEMBILLCOST " +
            ", SUM(BI.DISCOUNTEDCOST) AS ITEMDISCOUNTEDCOST " );

    /**
     * BILLCOUNT is the number of filtered lines sharing one site, company and bill date, attached
     * to each line by COUNT(*) OVER; three such lines each get 3. The lines WHERE clause is
     * appended right after this fragment, inside the subquery that fromTables2 closes as T1.
     */
    private final StringBuilder fromTables = new StringBuilder(" FROM Lines L WITH (NOLOCK) " +
            " LEFT JOIN (SELECT L.ID, COUNT(*) OVER (PARTITION BY L.SITEID, L.COMPANYID, L.BILLDATE) AS BILLCOUNT " +
            " FROM Lines L WITH (NOLOCK) ");

    /**
     * T1 is joined back by line ID. Sites and Company are left joins, so lines without a match are
     * kept.
     */
    private final StringBuilder fromTables2 = new StringBuilder(" ) T1 " +
            " ON L.ID = T1.ID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = L.SITEID " +
            "LEFT JOIN Company C on C.COMPANYID = L.COMPANYID ");

    private final StringBuilder joinBillItems = new StringBuilder(" LEFT JOIN BillItems BI WITH (NOLOCK) ON BI.LINEID = L.ID " +
            "  LEFT JOIN BillItemTypes BIT WITH (NOLOCK) ON BIT.ID = BI.ITEMTYPEID ");

    /**
     * Lists every non-aggregated column of the inner SELECT so the item SUMs are valid; a new
     * inner column needs an entry here too.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY BILLDATE, DOMESTICCOSTLIMIT, L.ID, L.SITEID, L.COMPANYID, SITENAME, SITECODE, L.COST,L.DISCOUNTEDCOST, BILLCOUNT, " +
            "COMPANYNAME, INTERNALVOICE, INNETWORKVOICE, CROSSNETWORKVOICE, FIXEDVOICE, INNETWORKSMS, CROSSNETWORKSMS, FIXEDSMS, " +
            "DOMESTICINTERNET, INTERNATIONALVOICE, INTERNATIONALSMS, ROAMINGOUTGOING, ROAMINGINCOMING, ROAMINGSMS, ROAMINGINTERNET, DAYSABROAD ");

    /**
     * Closes the per-line layer A and the wrapper B that PIVOT reads.
     */
    private final StringBuilder closeInnerQuery = new StringBuilder(" ) A ) B ");

    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");

    /**
     * Non-relative mode pivots on BILLDATE, which the inner query moves to the first of its month
     * with DATEADD(DAY, 1 - DAY(BILLDATE), BILLDATE). A bill on the 17th shifts by 1 - 17 = -16
     * days, so all bills of one month share one key.
     */
    private final StringBuilder closePivot = new StringBuilder(" ) FOR BILLDATE IN (' + @Columns + ') ) PVT ");

    /**
     * Months-ago mode pivots on BillMonth, which exists only when query added selectBillMonth.
     */
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR BillMonth IN (' + @Columns + ') ) PVT ");
    /**
     * Closes the middle layer as C; the unit filter and the GROUP BY that follow apply to its
     * rows.
     */
    private final StringBuilder closeBeforeSum = new StringBuilder(" ) C ");

    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY SITEID, COMPANYID, SITENAME, SITECODE, ' + @Columns + ' ");

    private final StringBuilder closeSelectAll = new StringBuilder(" ) C ");

    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Lets the mapper compute a value with early returns inline: the lambda is cast to this type
     * and process() is called at once. Declaring SQLException keeps checked JDBC calls allowed
     * inside it.
     */
    @FunctionalInterface
    interface ResultSetProcessor {
        Object process() throws SQLException;
    }

}
