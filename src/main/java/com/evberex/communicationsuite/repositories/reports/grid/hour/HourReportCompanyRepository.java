/*
 * Builds T-SQL that reports calls per company split by hour of day, runs it through JdbcTemplate
 * and maps each row into an HourReportEntity. getHourList picks one of five builders by the
 * request's display type. Each builder joins the shared SQL fragments in the final fields with the
 * per-table WHERE fragments from FilterSelector, then adds a PIVOT into hour columns [0] to [23],
 * an optional value filter and an order from orderByClauseForListReport. Count queries put each
 * call in the hour it started, while duration queries split a call into clock-hour slices and sum
 * the seconds in each slice. The direction and answer-status builders first store the paged
 * company rows in a session temp table, then add sub-branch rows, tagged by a subBranch number,
 * for only those companies.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hour;

import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportCompanyRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.HourReportHelper;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean, so one instance serves every request. The StringBuilder fields below are
 * only read, as arguments to append or string concatenation, and are never changed by any method
 * shown here.
 */
@Repository
public class HourReportCompanyRepository implements IHourReportCompanyRepository, LoggerSupport {
	
	/**
	 * Runs the finished SQL text with a row mapper and no bind parameters. It is set once, by the
	 * constructor.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Supplies the hour column expressions and their total columns. getColumnNames treats the text
	 * after "as " in each expression as its column alias.
	 */
	private HourReportHelper hourReportHelper;
    
	private final StringBuilder select = new StringBuilder(" SELECT ");
	/**
	 * Joins the per-table source queries so their rows feed one PIVOT. UNION ALL keeps duplicates,
	 * so in direction 0 with internal calls an internal call is counted once under its starting
	 * company and once under its ending company.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	/**
	 * Followed either by the ordinal clause from orderByClauseForListReport, or by " 1 ASC, " and
	 * then that clause.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	/**
	 * Common table expression named numbers that holds the values 0 to 23, which the duration
	 * sources cross apply. A CTE is visible only to the one statement that follows it. Where it
	 * comes after another statement, it must be preceded by a semicolon.
	 */
	private final StringBuilder startN= new StringBuilder("WITH numbers (n) AS ( SELECT 0 UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL SELECT 4 UNION ALL SELECT 5 UNION ALL SELECT 6 UNION ALL SELECT 7 UNION ALL SELECT 8 UNION ALL SELECT 9 UNION ALL SELECT 10 UNION ALL SELECT 11 UNION ALL SELECT 12 UNION ALL SELECT 13 UNION ALL SELECT 14 UNION ALL SELECT 15 UNION ALL SELECT 16 UNION ALL SELECT 17 UNION ALL SELECT 18 UNION ALL SELECT 19 UNION ALL SELECT 20 UNION ALL SELECT 21 UNION ALL SELECT 22 UNION ALL SELECT 23) ");
	
	/**
	 * Projection over one hour slice. It gives the hour of day at which the slice starts and the
	 * slice length in seconds, which the duration PIVOT sums per hour.
	 */
	private final StringBuilder queryBeginDuration = new StringBuilder(" COMPANYNAME, COMPANYID,  DATEPART(HOUR, start_final) AS hour,  DATEDIFF(SECOND, start_final, end_final) Duration FROM ( ");
	/**
	 * Projection for counts. H is the hour of day in which the call started, so a call lasting
	 * several hours is still counted once, in its first hour.
	 */
	private final StringBuilder queryBeginCount = new StringBuilder(" companyname, COMPANYID, DATEPART(HOUR, h) H FROM ( ");
	
	/**
	 * dateadd(hour, datediff(hour, 0, start), 0) cuts the start down to its full hour. For each
	 * value of n up to the number of hour boundaries the call crosses, CROSS APPLY makes the slice
	 * [hour + n, hour + n + 1), which start_final and end_final then clip to the call. Example: a
	 * call from 10:40 to 12:15 has DATEDIFF 2. So n = 0, 1 and 2 give 10:40–11:00 (1200 s, hour
	 * 10), 11:00–12:00 (3600 s, hour 11) and 12:00–12:15 (900 s, hour 12). numbers ends at 23, so
	 * at most 24 slices are made per call.
	 */
	private final StringBuilder outgoingBaseQueryDuration = new StringBuilder(" SELECT COMPANYNAME, co.COMPANYID, STARTDATETIME, ENDDATETIME, CASE WHEN oc.STARTDATETIME > n.start_from_numbers THEN oc.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN oc.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE oc.ENDDATETIME END         end_final FROM Outgoingcalls oc JOIN company co ON oc.COMPANYID = co.COMPANYID CROSS APPLY ( SELECT dateadd(hour, n.n + datediff(hour, 0, oc.STARTDATETIME), 0)     start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, oc.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, oc.STARTDATETIME, oc.ENDDATETIME) >= n.n ) n ");
	/**
	 * One row per Outgoingcalls record, credited to its COMPANYID. The FilterSelector fragment
	 * appended right after this text is its only WHERE.
	 */
	private final StringBuilder outgoingBaseQueryCount = new StringBuilder(" SELECT co.COMPANYNAME AS companyname, co.COMPANYID, STARTDATETIME AS H  FROM Outgoingcalls oc  JOIN company co ON oc.COMPANYID = co.COMPANYID ");
	
    /**
     * Same hour slicing as the outgoing duration source, applied to Incomingcalls.
     */
    private final StringBuilder incomingBaseQueryDuration = new StringBuilder(" SELECT COMPANYNAME, co.COMPANYID, STARTDATETIME, ENDDATETIME, CASE WHEN ic.STARTDATETIME > n.start_from_numbers THEN ic.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN ic.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE ic.ENDDATETIME END         end_final FROM Incomingcalls ic JOIN company co ON ic.COMPANYID = co.COMPANYID CROSS APPLY (SELECT dateadd(hour, n.n + datediff(hour, 0, ic.STARTDATETIME), 0)     start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, ic.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, ic.STARTDATETIME, ic.ENDDATETIME) >= n.n ) n ");
	/**
	 * Count source over Incomingcalls, one row per call, credited to its COMPANYID.
	 */
	private final StringBuilder incomingBaseQueryCount = new StringBuilder(" SELECT co.COMPANYNAME AS companyname, co.COMPANYID, STARTDATETIME AS H FROM Incomingcalls ic  JOIN company co ON ic.COMPANYID = co.COMPANYID ");
    
	
	/**
	 * Internalcalls credited to the company in STARTERCOMPANYID. The builders add it alongside the
	 * Outgoingcalls source.
	 */
	private final StringBuilder starterInternalBaseQueryDuration = new StringBuilder(" SELECT COMPANYNAME, co.COMPANYID, STARTDATETIME, ENDDATETIME, CASE WHEN ints.STARTDATETIME > n.start_from_numbers THEN ints.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN ints.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE ints.ENDDATETIME END         end_final FROM Internalcalls ints JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID CROSS APPLY ( SELECT dateadd(hour, n.n + datediff(hour, 0, ints.STARTDATETIME), 0)     start_from_numbers , dateadd(hour, 1 + n.n + datediff(hour, 0, ints.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, ints.STARTDATETIME, ints.ENDDATETIME) >= n.n ) n");
	/**
	 * Count form of the starter-side internal source.
	 */
	private final StringBuilder starterInternalBaseQueryCount = new StringBuilder(" SELECT co.COMPANYNAME AS companyname, co.COMPANYID, STARTDATETIME AS H FROM Internalcalls ints   JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID ");
	
	/**
	 * Internalcalls credited to the company in ENDCOMPANYID. The builders add it alongside the
	 * Incomingcalls source.
	 */
	private final StringBuilder endInternalBaseQueryDuration = new StringBuilder("  SELECT COMPANYNAME, co.COMPANYID, STARTDATETIME, ENDDATETIME, CASE WHEN inte.STARTDATETIME > n.start_from_numbers THEN inte.STARTDATETIME ELSE n.start_from_numbers END start_final, CASE WHEN inte.ENDDATETIME > n.end_from_numbers THEN n.end_from_numbers ELSE inte.ENDDATETIME END         end_final FROM Internalcalls inte JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID CROSS APPLY ( SELECT dateadd(hour, n.n + datediff(hour, 0, inte.STARTDATETIME), 0)     start_from_numbers, dateadd(hour, 1 + n.n + datediff(hour, 0, inte.STARTDATETIME), 0) end_from_numbers FROM numbers n WHERE DATEDIFF(HOUR, inte.STARTDATETIME, inte.ENDDATETIME) >= n.n ) n ");
	/**
	 * Count form of the end-side internal source.
	 */
	private final StringBuilder endInternalBaseQueryCount = new StringBuilder("  SELECT co.COMPANYNAME AS companyname, co.COMPANYID, STARTDATETIME AS H FROM Internalcalls inte  JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID ");
	/**
	 * Closes the sources t2 and the projection a, then pivots SUM(Duration) into columns [0] to
	 * [23]. COMPANYNAME and COMPANYID are the only other columns of a, so they become the
	 * grouping, and an hour with no slices comes out NULL. ") as res" closes the select-star
	 * wrapper around the pivot.
	 */
	private final StringBuilder endQueryDuration = new StringBuilder(" ) t2 ) a PIVOT (SUM(Duration) for hour IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23] )) AS p ) as res ");
	/**
	 * Count counterpart of the duration pivot. COUNT(H) per start hour, grouped by companyname and
	 * COMPANYID, the other two columns of a.
	 */
	private final StringBuilder endQueryCount = new StringBuilder(" ) t2 ) a PIVOT ( COUNT(H) FOR H IN ([0],[1],[2],[3],[4],[5],[6],[7],[8],[9],[10],[11],[12],[13],[14],[15],[16],[17],[18],[19],[20],[21],[22],[23]) ) PVT ) as res ");
	
	/**
	 * The mapper reads subBranch, companyname, COMPANYID and rCount by name, and the hour values
	 * by position. Example: with 3 hour columns followed by 3 sum columns a row has 10 columns,
	 * and (10 + 1) / 2 = 5 in integer arithmetic. So column0 to column2 are read (bounds 2, 3 and
	 * 4) and column3 onward stay null. getDouble returns 0 for SQL NULL, so a selected hour with
	 * no calls maps to 0.0, not null.
	 */
	@Override
	public List<HourReportEntity> getHourList(CallListReportRequest request) {
		StringBuilder query;
		// Display types are compared ignoring case. A null display type throws
		// NullPointerException here. "count" and "average_count" share the plain count query, and
		// the three answer_status types share the answer-code batch.
		if (request.getDisplayType().equalsIgnoreCase("count") || request.getDisplayType().equalsIgnoreCase("average_count")) {
			query = reportDirectionQueryCountDelegator(request);
		} else if (request.getDisplayType().equalsIgnoreCase("answer_status") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio") || request.getDisplayType().equalsIgnoreCase("answer_status_ratio_cr")){
				query = reportDirectionQueryAnswerCodeDelegator(request); 
		} else if (request.getDisplayType().equalsIgnoreCase("direction_count")) {
			query = reportDirectionQueryDirectionCountBuilder(request);
		} else if (request.getDisplayType().equalsIgnoreCase("direction_duration")) {
			query = reportDirectionQueryDirectionDurationBuilder(request);
		} else {
			// Every display type not matched above gets summed seconds per hour.
			query = reportDirectionQueryDurationDelegator(request);
		}

			// Hour columns start at index 5; the column count tells how many hour/sum pairs the query returned
			return this.jdbcTemplate.query(query.toString(),
					(resultSet, rowNum) -> HourReportEntity.builder().rType(resultSet.getLong("subBranch"))
							.organizationName(resultSet.getString("companyname")).organizationId(resultSet.getInt("COMPANYID"))
							.rCount(resultSet.getLong("rCount"))
							.column0((resultSet.getMetaData().getColumnCount() + 1) / 2 > 2 ? resultSet.getDouble(5) : null)
							.sumColumn0((resultSet.getMetaData().getColumnCount() + 1) / 2 > 2 ? resultSet.getDouble("sum1") : null)
							.column1((resultSet.getMetaData().getColumnCount() + 1) / 2 > 3 ? resultSet.getDouble(6) : null)
							.sumColumn1((resultSet.getMetaData().getColumnCount() + 1) / 2 > 3 ? resultSet.getDouble("sum2") : null)
							.column2((resultSet.getMetaData().getColumnCount() + 1) / 2 > 4 ? resultSet.getDouble(7) : null)
							.sumColumn2((resultSet.getMetaData().getColumnCount() + 1) / 2 > 4 ? resultSet.getDouble("sum3") : null)
							.column3((resultSet.getMetaData().getColumnCount() + 1) / 2 > 5 ? resultSet.getDouble(8) : null)
							.sumColumn3((resultSet.getMetaData().getColumnCount() + 1) / 2 > 5 ? resultSet.getDouble("sum4") : null)
							.column4((resultSet.getMetaData().getColumnCount() + 1) / 2 > 6 ? resultSet.getDouble(9) : null)
							.sumColumn4((resultSet.getMetaData().getColumnCount() + 1) / 2 > 6 ? resultSet.getDouble("sum5") : null)
							.column5((resultSet.getMetaData().getColumnCount() + 1) / 2 > 7 ? resultSet.getDouble(10) : null)
							.sumColumn5((resultSet.getMetaData().getColumnCount() + 1) / 2 > 7 ? resultSet.getDouble("sum6") : null)
							.column6((resultSet.getMetaData().getColumnCount() + 1) / 2 > 8 ? resultSet.getDouble(11) : null)
							.sumColumn6((resultSet.getMetaData().getColumnCount() + 1) / 2 > 8 ? resultSet.getDouble("sum7") : null)
							.column7((resultSet.getMetaData().getColumnCount() + 1) / 2 > 9 ? resultSet.getDouble(12) : null)
							.sumColumn7((resultSet.getMetaData().getColumnCount() + 1) / 2 > 9 ? resultSet.getDouble("sum8") : null)
							.column8((resultSet.getMetaData().getColumnCount() + 1) / 2 > 10 ? resultSet.getDouble(13) : null)
							.sumColumn8((resultSet.getMetaData().getColumnCount() + 1) / 2 > 10 ? resultSet.getDouble("sum9") : null)
							.column9((resultSet.getMetaData().getColumnCount() + 1) / 2 > 11 ? resultSet.getDouble(14) : null)
							.sumColumn9((resultSet.getMetaData().getColumnCount() + 1) / 2 > 11 ? resultSet.getDouble("sum10") : null)
							.column10((resultSet.getMetaData().getColumnCount() + 1) / 2 > 12 ? resultSet.getDouble(15) : null)
							.sumColumn10((resultSet.getMetaData().getColumnCount() + 1) / 2 > 12 ? resultSet.getDouble("sum11") : null)
							.column11((resultSet.getMetaData().getColumnCount() + 1) / 2 > 13 ? resultSet.getDouble(16) : null)
							.sumColumn11((resultSet.getMetaData().getColumnCount() + 1) / 2 > 13 ? resultSet.getDouble("sum12") : null)
							.column12((resultSet.getMetaData().getColumnCount() + 1) / 2 > 14 ? resultSet.getDouble(17) : null)
							.sumColumn12((resultSet.getMetaData().getColumnCount() + 1) / 2 > 14 ? resultSet.getDouble("sum13") : null)
							.column13((resultSet.getMetaData().getColumnCount() + 1) / 2 > 15 ? resultSet.getDouble(18) : null)
							.sumColumn13((resultSet.getMetaData().getColumnCount() + 1) / 2 > 15 ? resultSet.getDouble("sum14") : null)
							.column14((resultSet.getMetaData().getColumnCount() + 1) / 2 > 16 ? resultSet.getDouble(19) : null)
							.sumColumn14((resultSet.getMetaData().getColumnCount() + 1) / 2 > 16 ? resultSet.getDouble("sum15") : null)
							.column15((resultSet.getMetaData().getColumnCount() + 1) / 2 > 17 ? resultSet.getDouble(20) : null)
							.sumColumn15((resultSet.getMetaData().getColumnCount() + 1) / 2 > 17 ? resultSet.getDouble("sum16") : null)
							.column16((resultSet.getMetaData().getColumnCount() + 1) / 2 > 18 ? resultSet.getDouble(21) : null)
							.sumColumn16((resultSet.getMetaData().getColumnCount() + 1) / 2 > 18 ? resultSet.getDouble("sum17") : null)
							.column17((resultSet.getMetaData().getColumnCount() + 1) / 2 > 19 ? resultSet.getDouble(22) : null)
							.sumColumn17((resultSet.getMetaData().getColumnCount() + 1) / 2 > 19 ? resultSet.getDouble("sum18") : null)
							.column18((resultSet.getMetaData().getColumnCount() + 1) / 2 > 20 ? resultSet.getDouble(23) : null)
							.sumColumn18((resultSet.getMetaData().getColumnCount() + 1) / 2 > 20 ? resultSet.getDouble("sum19") : null)
							.column19((resultSet.getMetaData().getColumnCount() + 1) / 2 > 21 ? resultSet.getDouble(24) : null)
							.sumColumn19((resultSet.getMetaData().getColumnCount() + 1) / 2 > 21 ? resultSet.getDouble("sum20") : null)
							.column20((resultSet.getMetaData().getColumnCount() + 1) / 2 > 22 ? resultSet.getDouble(25) : null)
							.sumColumn20((resultSet.getMetaData().getColumnCount() + 1) / 2 > 22 ? resultSet.getDouble("sum21") : null)
                            .column21((resultSet.getMetaData().getColumnCount() + 1) / 2 > 23 ? resultSet.getDouble(26) : null)
                            .sumColumn21((resultSet.getMetaData().getColumnCount() + 1) / 2 > 23 ? resultSet.getDouble("sum22") : null)
                            .column22((resultSet.getMetaData().getColumnCount() + 1) / 2 > 24 ? resultSet.getDouble(27) : null)
                            .sumColumn22((resultSet.getMetaData().getColumnCount() + 1) / 2 > 24 ? resultSet.getDouble("sum23") : null)
                            .column23((resultSet.getMetaData().getColumnCount() + 1) / 2 > 25 ? resultSet.getDouble(28) : null)
                            .sumColumn23((resultSet.getMetaData().getColumnCount() + 1) / 2 > 25 ? resultSet.getDouble("sum24") : null)
							.build());
	}

	/**
	 * Builds one statement: the numbers CTE, then one row per company, with subBranch fixed at 0,
	 * the selected hour columns and their totals, paged by OFFSET/FETCH. Direction 1 reads
	 * Outgoingcalls, direction 2 reads Incomingcalls and direction 0 reads both, each with its
	 * internal side when enabled.
	 */
	private StringBuilder reportDirectionQueryDurationDelegator(CallListReportRequest request) {
		// Internal sources are added only when the request asks for them and
		// ReportHelper.includeInternalForEntry also allows them.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		// Fragments for each source table. The base queries have no WHERE of their own, so any
		// filter in a fragment must bring its own WHERE keyword.
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		// Unlike the other builders, special hours are not requested here, and the totals are
		// derived from these same columns.
		ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(), false, false);
		// ArrayList.toString gives "[a, b]". Removing the first and last character leaves "a, b"
		// for the SELECT list, and an empty list leaves an empty string.
		String column = columns.toString().substring(1, columns.toString().length() - 1);
		ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(columns);
		// Same bracket removal, applied to the total column expressions.
		String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
		// Either an empty string or " WHERE (...)" conditions on the hour aliases. It is appended
		// after the derived table X, so it filters pivoted company rows, not single calls.
		String valueFilterWhereClause = this.getValueFilterIfExists(request, columns);
		StringBuilder query = new StringBuilder();
		
		// The CTE leads the text, which keeps the query a single statement that can refer to
		// numbers.
		query.append(this.startN);
		// From the outside in: subBranch and totals over X; then company, rCount and the chosen
		// hours over the pivot res; then the pivot over the slice projection a. rCount is COUNT(*)
		// OVER () in the scope of res, so it counts all pivoted companies, and neither the value
		// filter on X nor OFFSET/FETCH lowers it.
		query.append("SELECT ").append(" 0 as subBranch, *, ").append(totalColumn)
		.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
		.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration);
		
		switch (request.getDirection()) {
		case 1:
			// Outgoing calls, plus internal calls credited to their starting company when
			// includeInternal is true, feed one pivot.
			query.append(this.outgoingBaseQueryDuration).append(clauses.getOutgoing());
			if (includeInternal) {
				query.append(this.union).append(this.starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
			}
			// Closes the pivot, applies the value filter and sorts. It then skips
			// request.getStart() rows and keeps request.getLength() rows. T-SQL requires the ORDER
			// BY before OFFSET/FETCH.
			query.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause)
				.append(this.orderBy).append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		case 2:
			// Incoming calls, plus internal calls credited to their ending company.
			query.append(this.incomingBaseQueryDuration).append(clauses.getIncoming());
			if (includeInternal) {
				query.append(this.union).append(this.endInternalBaseQueryDuration).append(clauses.getInternalEnd());
			}
			
			query.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause)
				.append(this.orderBy).append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		case 0:
			// Both call tables. With internal calls, both internal sides are added as well, so
			// each internal call can show up under two companies.
			query.append(this.incomingBaseQueryDuration).append(clauses.getIncoming())
				.append(this.union)
				.append(this.outgoingBaseQueryDuration).append(clauses.getOutgoing());
			
			if (includeInternal) {
				query
				.append(this.union)
				.append(this.starterInternalBaseQueryDuration)
				.append(clauses.getInternalStarter())
				.append(this.union)
				.append(this.endInternalBaseQueryDuration)
				.append(clauses.getInternalEnd());
			}
			
			query.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause)
				.append(this.orderBy).append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		default:
			// Any direction other than 0, 1 or 2 leaves empty query text.
			query = new StringBuilder();
			break;
		}
		
		// Logs the full SQL text at debug level through the logger from LoggerSupport.
		this.getLogger().debug("QUERYD:: " + query.toString());
		
		return query;
	}
	
	/**
	 * Count counterpart of reportDirectionQueryDurationDelegator. Calls are counted by start hour,
	 * so no numbers CTE is added, and every row has subBranch 0. Special hours are passed to the
	 * helper for the hour columns.
	 */
	private StringBuilder reportDirectionQueryCountDelegator(CallListReportRequest request) {
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// The third argument is false here, while the totals below come from a separate list built
		// with it set to true.
		ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(),
				request.isSpecialHours(), false);
		String column = columns.toString().substring(1, columns.toString().length() - 1);
	
		// The value filter matches on aliases taken from columns, not from the total columns list.
		String valueFilterWhereClause = this.getValueFilterIfExists(request, columns);
	
		
		// The totals come from a second helper call with the third flag true, not from columns.
		ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(
				this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
		String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
		
		
		// Same nesting as the duration query, with the count projection and COUNT(*) OVER () as
		// rCount over the pivoted companies.
		query.append("SELECT ").append(" 0 as subBranch , *,").append(totalColumn)
		.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
		.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount);
		
		
		switch (request.getDirection()) {
		case 1:
			// Outgoing counts, plus internal calls by starter when includeInternal is true.
			query.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
			
			if (includeInternal) {
				query.append(this.union)
				.append(this.starterInternalBaseQueryCount)
				.append(clauses.getInternalStarter());
			}
			// Closes the count pivot, filters by value, sorts and pages the companies.
			query.append(this.endQueryCount)
			.append(" ) X").append(valueFilterWhereClause)
			.append(this.orderBy).append(orderByClauseForListReport(request))
			.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			
			break;
		case 2:
			// Incoming counts, plus internal calls by ending company.
			query.append(this.incomingBaseQueryCount).append(clauses.getIncoming());
			if (includeInternal) {
				query.append(this.union)
				.append(this.endInternalBaseQueryCount)
				.append(clauses.getInternalEnd());
			}
			query.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause).append(this.orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;		
		
		case 0:
			// Both directions; internal calls add both sides.
			query.append(this.incomingBaseQueryCount).append(clauses.getIncoming())
			.append(this.union)
			.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
			if (includeInternal) {
				query.append(this.union)
				.append(this.starterInternalBaseQueryCount)
				.append(clauses.getInternalStarter())
				.append(this.union)
				.append(this.endInternalBaseQueryCount)
				.append(clauses.getInternalEnd());
			}
			query.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause)
			.append(this.orderBy).append(orderByClauseForListReport(request))
			.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		default:
			// Any other direction yields an empty query.
			query = new StringBuilder();
			break;
		}
		// Logs the count SQL at debug level.
		this.getLogger().debug("QUERYH1:: " + query.toString());
		return query;
		
		
	}
	
	/**
	 * Builds a batch for summed seconds by direction. The paged company rows (subBranch 0) go into
	 * a temp table, and one sub-branch per source table is then returned for those companies, each
	 * with its own pivot. The meaning of each number depends on the direction. Direction 2: 1 is
	 * incoming and 2 is internal by end company. Direction 1: 1 is outgoing and 2 is internal by
	 * starter. Direction 0: 1 is incoming, 2 internal by end, 3 outgoing and 4 internal by
	 * starter; without internal calls, 1 is incoming and 2 is outgoing.
	 */
	private StringBuilder reportDirectionQueryDirectionDurationBuilder(CallListReportRequest request) {
	
		boolean includeInternal = request.isShowInternalCalls()
				&& ReportHelper.includeInternalForEntry(request);
	
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		
		StringBuilder query = new StringBuilder();
		ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(),
				request.isSpecialHours(), false);
		String column = columns.toString().substring(1, columns.toString().length() - 1);
		ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(
				this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
		String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
		StringBuilder numbers =  new StringBuilder("");
		// Inline copy of the values 0 to 23 as a derived table named n. The sub-branches run in a
		// later statement than the one that owns the CTE, where numbers is out of scope, so their
		// "numbers n" text is swapped for this.
		numbers.append("(SELECT            0 as n         UNION ALL         SELECT            1          UNION ALL         SELECT            2          UNION ALL         SELECT            3          UNION ALL         SELECT            4          UNION ALL         SELECT            5          UNION ALL         SELECT            6          UNION ALL         SELECT            7          UNION ALL         SELECT            8          UNION ALL         SELECT            9          UNION ALL         SELECT            10          UNION ALL         SELECT            11          UNION ALL         SELECT            12          UNION ALL         SELECT            13          UNION ALL         SELECT            14          UNION ALL         SELECT            15          UNION ALL         SELECT            16          UNION ALL         SELECT            17          UNION ALL         SELECT            18          UNION ALL         SELECT            19          UNION ALL         SELECT            20          UNION ALL         SELECT            21          UNION ALL         SELECT            22          UNION ALL         SELECT            23) n");
		
		String valueFilterWhereClause = this.getValueFilterIfExists(request, columns);
		
		// Each source is paired with its WHERE fragment and kept separate, so each sub-branch
		// pivots exactly one table.
		StringBuilder incomingPart =  new StringBuilder("");
		incomingPart.append(this.incomingBaseQueryDuration).append(clauses.getIncoming());
		StringBuilder outgoingPart =  new StringBuilder("");
		outgoingPart.append(this.outgoingBaseQueryDuration).append(clauses.getOutgoing());
		StringBuilder startInternalPart =  new StringBuilder("");
		startInternalPart.append(this.starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
		StringBuilder endInternalPart =  new StringBuilder("");
		endInternalPart.append(this.endInternalBaseQueryDuration).append(clauses.getInternalEnd());
	
		// Sub-branch queries. Those not needed for the direction, or for includeInternal, stay
		// empty and are never added to the batch.
		StringBuilder subInc= new StringBuilder("");		
		StringBuilder subIncInt= new StringBuilder("");	
		StringBuilder subOut= new StringBuilder("");	
		StringBuilder subOutInt= new StringBuilder("");	
		// getDirection is compared with equals here and used as a switch value below, so a null
		// direction throws NullPointerException.
		if(request.getDirection().equals(2))
		{
			// :subBranch is a placeholder that is later replaced with the branch number.
			// Sub-branches carry no ORDER BY or paging; the company restriction added later limits
			// them.
			subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
			.append(" FROM ( SELECT companyname, COMPANYID,COUNT(*) over () as rCount ,").append(column)
			.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration)
			.append(incomingPart);
	
			
			subInc.append(this.endQueryDuration)
			.append(" ) X").append(valueFilterWhereClause);
			if (includeInternal){
				// Several sub-branches name the window count rDuration. A UNION ALL takes its
				// column names from its first SELECT, the temp table read, so the mapper still
				// finds it as rCount.
				subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
				.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration)
				.append(endInternalPart);
				subIncInt.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause);
			}
	
			
		}
		else if( request.getDirection().equals(1))
		{
			subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
			.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
			.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration).append(outgoingPart);
			subOut.append(this.endQueryDuration)
			.append(" ) X").append(valueFilterWhereClause);
			if (includeInternal){
				subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
				.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration).append(startInternalPart);
				subOutInt.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause);
				}
		}
		else if( request.getDirection().equals(0))
		{
			// Direction 0 builds the incoming and outgoing branches in every case, and both
			// internal branches only when includeInternal is true.
			subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
			.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
			.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration).append(incomingPart);
			subInc.append(this.endQueryDuration)
			.append(" ) X").append(valueFilterWhereClause);
			
			subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
			.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
			.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration).append(outgoingPart);
			subOut.append(this.endQueryDuration)
			.append(" ) X").append(valueFilterWhereClause);
			if (includeInternal){
				subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
				.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration).append(endInternalPart);
				subIncInt.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause);

				subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rDuration ,").append(column)
				.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration).append(startInternalPart);
				subOutInt.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause);
			}
		}
	
		
		
		// The paged top-level query is built the same way as in
		// reportDirectionQueryDurationDelegator, but without the CTE. union0 adds the CTE in front
		// of it.
		query.append("SELECT ").append(" 0 as subBranch, *, ").append(totalColumn)
		.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
		.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginDuration);
		
		
		switch (request.getDirection()) {
		case 1:
			// Outgoing slices, plus starter-side internal slices.
			query.append(this.outgoingBaseQueryDuration).append(clauses.getOutgoing());
			if (includeInternal) {
				query.append(this.union).append(this.starterInternalBaseQueryDuration).append(clauses.getInternalStarter());
			}
			// Closes the pivot, filters, sorts and pages. This paged set decides which companies
			// the sub-branches show.
			query.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause)
				.append(this.orderBy).append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		case 2:
			// Incoming slices, plus end-side internal slices.
			query.append(this.incomingBaseQueryDuration).append(clauses.getIncoming());
			if (includeInternal) {
				query.append(this.union).append(this.endInternalBaseQueryDuration).append(clauses.getInternalEnd());
			}
			
			query.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause)
				.append(this.orderBy).append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		case 0:
			// All sources for direction 0.
			query.append(this.incomingBaseQueryDuration).append(clauses.getIncoming())
				.append(this.union)
				.append(this.outgoingBaseQueryDuration).append(clauses.getOutgoing());
			
			if (includeInternal) {
				query
				.append(this.union)
				.append(this.starterInternalBaseQueryDuration)
				.append(clauses.getInternalStarter())
				.append(this.union)
				.append(this.endInternalBaseQueryDuration)
				.append(clauses.getInternalEnd());
			}
			
			query.append(this.endQueryDuration)
				.append(" ) X").append(valueFilterWhereClause)
				.append(this.orderBy).append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;
		default:
			// An unknown direction leaves the top-level query empty, and no assembly branch below
			// runs.
			query = new StringBuilder();
			break;
		}
	StringBuilder union0 = new StringBuilder();
	StringBuilder union1 = new StringBuilder();
	StringBuilder union2 = new StringBuilder();
	StringBuilder union3 = new StringBuilder();
	StringBuilder union4 = new StringBuilder();
	
	// Wraps each built sub-branch in its own derived table CS, in the numbering order given above.
	if(request.getDirection().equals(2)){
		union1.append(" SELECT * FROM ( "+ subInc+ " )CS " );
		if(includeInternal){
			union2.append(" SELECT * FROM ( "+ subIncInt+ " )CS " );
		}
	}else if( request.getDirection().equals(1)){
		union1.append(" SELECT * FROM ( "+ subOut + " )CS ");
		if(includeInternal){
		union2.append(" SELECT * FROM ( "+ subOutInt + " )CS ");
	}
	}else if( request.getDirection().equals(0)){
		// With internal calls the order is incoming, internal by end, outgoing, internal by
		// starter. Without them, incoming then outgoing take numbers 1 and 2.
		if(includeInternal){
			union1.append(" SELECT * FROM ( "+ subInc + " )CS ");
			union2.append(" SELECT * FROM ( "+ subIncInt + " )CS ");
			union3.append(" SELECT * FROM ( "+ subOut + " )CS ");
			union4.append(" SELECT * FROM ( "+ subOutInt + " )CS ");
		}
		else
		{
			union1.append(" SELECT * FROM ( "+ subInc + " )CS ");
			union2.append(" SELECT * FROM ( "+ subOut + " )CS ");
	
		}
	}
	// The paged top-level rows go into a temp table; the sub-branches are limited to those companies
	union0.append(" IF OBJECT_ID(N'tempdb..#COMPANYR:uniqueid') IS NOT NULL BEGIN DROP TABLE #COMPANYR:uniqueid END ");

	

	
	// The semicolon ends the IF statement so that WITH can begin the next statement.
	union0.append(" ;"+startN);
	// SELECT INTO creates the temp table from the paged rows. The inner ORDER BY is allowed in
	// this derived table because OFFSET/FETCH comes with it.
	union0.append("SELECT * INTO #COMPANYR:uniqueid FROM( ");
	
	union0.append(query.toString());
	
	union0.append(")a");
	
	
	// Adds the company restriction at each "WHERE  (" (WHERE, two spaces, opening parenthesis).
	// String.replace changes every match, so each source in the branch gets it. The replacement
	// takes over the fragment's opening parenthesis, so the fragment's own closing parenthesis
	// ends the combined condition. A source whose fragment lacks that exact text gets no
	// restriction.
	union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
	union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
	union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
	union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
	// Replaces the CTE reference with the inline derived table, since these branches run in the
	// statement after the CTE.
	union1 = new StringBuilder(union1.toString().replace("numbers n", numbers.toString()));
	union2 = new StringBuilder(union2.toString().replace("numbers n", numbers.toString()));
	union3 = new StringBuilder(union3.toString().replace("numbers n", numbers.toString()));
	union4 = new StringBuilder(union4.toString().replace("numbers n", numbers.toString()));
	// union0 already holds a literal 0, so this replace finds nothing there. Each branch number
	// becomes the rType that getHourList reads.
	union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
	union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
	union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
	union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
	union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
	StringBuilder generalQuery = new StringBuilder();
	// Directions 1 and 2 have one sub-branch, or two with internal calls.
	if(request.getDirection().equals(2) || request.getDirection().equals(1)){
	if(includeInternal){
		
		generalQuery.append(union0.toString());
		// Reads the paged rows back out of the temp table as the subBranch 0 block.
		generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union1.toString());
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union2.toString());
		// Sorting first by column 1 (subBranch) lists all top-level rows, then each sub-branch in
		// turn. Within each block the requested order applies.
		generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
		// The temp table is dropped at the end of the same batch.
		generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
		// A single replaceAll call puts the current epoch milliseconds in place of every
		// :uniqueid, so all references name the same table. The pattern has no regex
		// metacharacters, so it matches literally.
		generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid",String.valueOf(System.currentTimeMillis())));
	}
	else{
		
		generalQuery.append(union0.toString());
		generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union1.toString());
		generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
		generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
		generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid",String.valueOf(System.currentTimeMillis())));
	}
	}
	else if( request.getDirection().equals(0)){
		
			// Direction 0 with internal calls returns the top block and four sub-branches.
			if(includeInternal){
			
				generalQuery.append(union0.toString());
				generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
				generalQuery.append(" UNION ALL ");
				generalQuery.append(union1.toString());
				generalQuery.append(" UNION ALL ");
				generalQuery.append(union2.toString());
				generalQuery.append(" UNION ALL ");
				generalQuery.append(union3.toString());
				generalQuery.append(" UNION ALL ");
				generalQuery.append(union4.toString());
				generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
				generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
				generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid",String.valueOf(System.currentTimeMillis())));
			}
			else{
			
				// Direction 0 without internal calls returns the top block plus the incoming and
				// outgoing branches.
				generalQuery.append(union0.toString());
				generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
				generalQuery.append(" UNION ALL ");
				generalQuery.append(union1.toString());
				generalQuery.append(" UNION ALL ");
				generalQuery.append(union2.toString());			
				generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
				generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
				generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid",String.valueOf(System.currentTimeMillis())));
		
	}
}
	// Logs the whole batch at debug level; any other direction returns an empty builder.
	this.getLogger().debug("QUERYH1:: " + generalQuery.toString());
return generalQuery;
}

		/**
		 * Count counterpart of reportDirectionQueryDirectionDurationBuilder. Calls are counted by
		 * start hour, so the batch has no CTE and no "numbers n" replacement. Sub-branch numbering
		 * by direction and includeInternal is the same: the paged companies go into the temp table
		 * and each source table becomes one restricted sub-branch.
		 */
		private StringBuilder reportDirectionQueryDirectionCountBuilder(CallListReportRequest request) {
			boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
			CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
			
			StringBuilder query = new StringBuilder();
			StringBuilder subQuery = new StringBuilder();
			ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(),
					request.isSpecialHours(), false);
			String column = columns.toString().substring(1, columns.toString().length() - 1);
	
			ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(
					this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
			String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
	
			String valueFilterWhereClause = this.getValueFilterIfExists(request, columns);
			
			// :subBranch here becomes 0 when union0 is filled in.
			query.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
			.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
			.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount);
			
			// Each count source is paired with its fragment, so each sub-branch counts one table.
			StringBuilder incomingPart =  new StringBuilder("");
			incomingPart.append(this.incomingBaseQueryCount).append(clauses.getIncoming());
			StringBuilder outgoingPart =  new StringBuilder("");
			outgoingPart.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
			StringBuilder startInternalPart =  new StringBuilder("");
			startInternalPart.append(this.starterInternalBaseQueryCount).append(clauses.getInternalStarter());
			StringBuilder endInternalPart =  new StringBuilder("");
			endInternalPart.append(this.endInternalBaseQueryCount).append(clauses.getInternalEnd());
		
			StringBuilder subInc= new StringBuilder("");		
			StringBuilder subIncInt= new StringBuilder("");	
			StringBuilder subOut= new StringBuilder("");	
			StringBuilder subOutInt= new StringBuilder("");	
			// Direction 2 gives incoming, plus internal calls by end company when includeInternal
			// is true.
			if(request.getDirection().equals(2))
			{
				subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
				.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount).append(incomingPart);
				
				subInc.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
				if (includeInternal) {
					subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
					.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
					.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount).append(endInternalPart);
					subIncInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
				}
				
				
			}
			else if( request.getDirection().equals(1))
			{
				// Direction 1 gives outgoing, plus internal calls by starter.
				subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
				.append(" FROM (select * from ( SELECT ").append(this.queryBeginCount).append(outgoingPart);
				subOut.append(this.endQueryCount)
				.append(" ) X").append(valueFilterWhereClause);
				if (includeInternal) {
					subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
					.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
					.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount).append(startInternalPart);
					subOutInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
					}
			}
			else if( request.getDirection().equals(0))
			{
				// Direction 0 gives incoming and outgoing, and both internal sides when enabled.
				subInc.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
				.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount).append(incomingPart);
				subInc.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
				
				subOut.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
				.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
				.append(" FROM (select * from ( SELECT ").append(this.queryBeginCount).append(outgoingPart);
				subOut.append(this.endQueryCount)
				.append(" ) X").append(valueFilterWhereClause);
				if (includeInternal) {
					subIncInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
					.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
					.append(" FROM (select * from ( SELECT ").append(this.queryBeginCount).append(endInternalPart);
					subIncInt.append(this.endQueryCount)
					.append(" ) X").append(valueFilterWhereClause);
	
					subOutInt.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
					.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
					.append(" FROM (select * from ( SELECT ").append(this.queryBeginCount).append(startInternalPart);
					subOutInt.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
					}
			}
					
			// The paged top-level count query feeds the temp table.
			switch (request.getDirection()) {
			case 1:
				query.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
				if (includeInternal) {
					query.append(this.union).append(this.starterInternalBaseQueryCount).append(clauses.getInternalStarter());
				}
				query.append(this.endQueryCount)
				.append(" ) X").append(valueFilterWhereClause);
				subQuery.append(query.toString());
				// Sorts and pages the company rows before they are stored.
				query.append(this.orderBy)
					.append(orderByClauseForListReport(request))
					.append(" OFFSET ").append(request.getStart())
					.append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
				break;
			case 2:
				query.append(this.incomingBaseQueryCount).append(clauses.getIncoming());
				if (includeInternal) {
					query.append(this.union)
					.append(this.endInternalBaseQueryCount)
					.append(clauses.getInternalEnd());
				}
	
				query.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
				subQuery.append(query.toString());
				query.append(this.orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
				break;		
			case 0:
				query.append(this.incomingBaseQueryCount).append(clauses.getIncoming())
				.append(this.union)
				.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
				if (includeInternal) {
					query.append(this.union)
					.append(this.starterInternalBaseQueryCount)
					.append(clauses.getInternalStarter())
					.append(this.union)
					.append(this.endInternalBaseQueryCount)
					.append(clauses.getInternalEnd());
				}
				query.append(this.endQueryCount)
				.append(" ) X").append(valueFilterWhereClause);
				subQuery.append(query.toString());
				query.append(this.orderBy)
				.append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart())
				.append(" ROWS FETCH NEXT ").append(request.getLength())
				.append(" ROWS ONLY ");
				break;
				
			default:
				// An unknown direction empties the top-level query, and generalQuery stays empty
				// as well.
				query = new StringBuilder();
				break;
			}
			
		StringBuilder union0 = new StringBuilder();
		StringBuilder union1 = new StringBuilder();
		StringBuilder union2 = new StringBuilder();
		StringBuilder union3 = new StringBuilder();
		StringBuilder union4 = new StringBuilder();
		
		// Sub-branch numbering follows the direction and includeInternal, as in the duration
		// builder.
		if(request.getDirection().equals(2)){
			union1.append(" SELECT * FROM ( "+ subInc+ " )CS " );
			if(includeInternal){
				union2.append(" SELECT * FROM ( "+ subIncInt+ " )CS " );
			}
		}else if( request.getDirection().equals(1)){
			union1.append(" SELECT * FROM ( "+ subOut + " )CS ");
			if(includeInternal){
			union2.append(" SELECT * FROM ( "+ subOutInt + " )CS ");
		}
		}else if( request.getDirection().equals(0)){
			if(includeInternal){
				union1.append(" SELECT * FROM ( "+ subInc + " )CS ");
				union2.append(" SELECT * FROM ( "+ subIncInt + " )CS ");
				union3.append(" SELECT * FROM ( "+ subOut + " )CS ");
				union4.append(" SELECT * FROM ( "+ subOutInt + " )CS ");
			}
			else
			{
				union1.append(" SELECT * FROM ( "+ subInc + " )CS ");
				union2.append(" SELECT * FROM ( "+ subOut + " )CS ");
	
			}
		}
		// Drops any same-named temp table, then stores the paged top-level rows in it. No
		// semicolon is needed because no CTE follows.
		union0.append(" IF OBJECT_ID(N'tempdb..#COMPANYR:uniqueid') IS NOT NULL BEGIN DROP TABLE #COMPANYR:uniqueid END SELECT * INTO #COMPANYR:uniqueid FROM( ");

		
	

		
		union0.append(query.toString());
		
		union0.append(")a");
		
		
		// Limits each source in every sub-branch to the temp table's companies by rewriting each
		// "WHERE  (" match.
		union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
		union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
		union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
		union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND "));
		
		// Replaces the placeholders with branch numbers; the top-level rows become 0.
		union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
		union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
		union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
		union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
		union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
		StringBuilder generalQuery = new StringBuilder();
		// Directions 1 and 2 return the top block plus one or two sub-branches.
		if(request.getDirection().equals(2) || request.getDirection().equals(1)){
		if(includeInternal){
			
			generalQuery.append(union0.toString());
			generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
			generalQuery.append(" UNION ALL ");
			generalQuery.append(union1.toString());
			generalQuery.append(" UNION ALL ");
			generalQuery.append(union2.toString());
			// Groups the output by subBranch, then by the requested column.
			generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
			generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
			// Gives the temp table one unique name per batch, from the current epoch milliseconds.
			generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
		}
		else{
			
			generalQuery.append(union0.toString());
			generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
			generalQuery.append(" UNION ALL ");
			generalQuery.append(union1.toString());
			generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
			generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
			generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
		}
		}
		else if( request.getDirection().equals(0)){
			
				// Direction 0 returns up to four sub-branches, depending on includeInternal.
				if(includeInternal){
				
					generalQuery.append(union0.toString());
					generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
					generalQuery.append(" UNION ALL ");
					generalQuery.append(union1.toString());
					generalQuery.append(" UNION ALL ");
					generalQuery.append(union2.toString());
					generalQuery.append(" UNION ALL ");
					generalQuery.append(union3.toString());
					generalQuery.append(" UNION ALL ");
					generalQuery.append(union4.toString());
					generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
					generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
					generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid", String.valueOf(System.currentTimeMillis())));
				}
				else{
				
					generalQuery.append(union0.toString());
					generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
					generalQuery.append(" UNION ALL ");
					generalQuery.append(union1.toString());
					generalQuery.append(" UNION ALL ");
					generalQuery.append(union2.toString());			
					generalQuery.append(this.orderBy).append(" 1 ASC, ").append(orderByClauseForListReport(request));
					generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
					generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid",String.valueOf(System.currentTimeMillis())));
			
		}
	}
		// Logs the batch at debug level before returning it.
		this.getLogger().debug("QUERYH1:: " + generalQuery.toString());
					return generalQuery;
	}
	/**
	 * Builds a batch for the answer-status display types. The paged company rows (subBranch 0) go
	 * into a temp table, and six sub-branches follow. Each sub-branch repeats the unpaged count
	 * query with an extra answer condition and is limited to those companies. Every sub-branch
	 * includes all the sources the direction selects.
	 */
	private StringBuilder reportDirectionQueryAnswerCodeDelegator(CallListReportRequest request) {
		
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// Holds the full count query as it stands before ORDER BY and OFFSET are appended, so the
		// sub-branches are not paged.
		StringBuilder subQuery = new StringBuilder();
		ArrayList<String> columns = this.hourReportHelper.getTableColumns(request.getHourList(),
				request.isSpecialHours(), false);
		String column = columns.toString().substring(1, columns.toString().length() - 1);
	
		ArrayList<String> totalColumns = this.hourReportHelper.getTotalColumns(
				this.hourReportHelper.getTableColumns(request.getHourList(), request.isSpecialHours(), true));
		String totalColumn = totalColumns.toString().substring(1, totalColumns.toString().length() - 1);
	
		String valueFilterWhereClause = this.getValueFilterIfExists(request, columns);
		
		// The placeholder becomes 0 in the top-level rows and 1 to 6 in the sub-branches.
		query.append("SELECT ").append(" :subBranch as subBranch , *,").append(totalColumn)
		.append(" FROM ( SELECT companyname,COMPANYID,COUNT(*) over () as rCount ,").append(column)
		.append(" FROM (select ").append(" * from ( SELECT ").append(this.queryBeginCount);
	
		switch (request.getDirection()) {
		case 1:
			query.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
			if (includeInternal) {
				query.append(this.union).append(this.starterInternalBaseQueryCount).append(clauses.getInternalStarter());
			}
			query.append(this.endQueryCount)
			.append(" ) X").append(valueFilterWhereClause);
			// Copies the query at the point where it is complete but not yet sorted or paged.
			subQuery.append(query.toString());
			query.append(this.orderBy)
				.append(orderByClauseForListReport(request))
				.append(" OFFSET ").append(request.getStart())
				.append(" ROWS FETCH NEXT ").append(request.getLength())
				.append(" ROWS ONLY ");
			break;
		case 2:
			query.append(this.incomingBaseQueryCount).append(clauses.getIncoming());
			if (includeInternal) {
				query.append(this.union)
				.append(this.endInternalBaseQueryCount)
				.append(clauses.getInternalEnd());
			}

			query.append(this.endQueryCount).append(" ) X").append(valueFilterWhereClause);
			subQuery.append(query.toString());
			// Incoming counts are copied unpaged, and the paged version goes to the temp table.
			query.append(this.orderBy).append(orderByClauseForListReport(request)).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY ");
			break;		
		case 0:
			query.append(this.incomingBaseQueryCount).append(clauses.getIncoming())
			.append(this.union)
			.append(this.outgoingBaseQueryCount).append(clauses.getOutgoing());
			if (includeInternal) {
				query.append(this.union)
				.append(this.starterInternalBaseQueryCount)
				.append(clauses.getInternalStarter())
				.append(this.union)
				.append(this.endInternalBaseQueryCount)
				.append(clauses.getInternalEnd());
			}
			query.append(this.endQueryCount)
			.append(" ) X").append(valueFilterWhereClause);
			// Direction 0 copies all sources, internal included when enabled.
			subQuery.append(query.toString());
			query.append(this.orderBy)
			.append(orderByClauseForListReport(request))
			.append(" OFFSET ").append(request.getStart())
			.append(" ROWS FETCH NEXT ").append(request.getLength())
			.append(" ROWS ONLY ");
			break;
		default:
			query = new StringBuilder();
			break;
		}
		StringBuilder union0 = new StringBuilder();
		StringBuilder union1 = new StringBuilder();
		StringBuilder union2 = new StringBuilder();
		StringBuilder union3 = new StringBuilder();
		StringBuilder union4 = new StringBuilder();
		StringBuilder union5 = new StringBuilder();
		StringBuilder union6 = new StringBuilder();
		
	
		// Drops any same-named temp table, then stores the paged company rows in it.
		union0.append(" IF OBJECT_ID(N'tempdb..#COMPANYR:uniqueid') IS NOT NULL BEGIN DROP TABLE #COMPANYR:uniqueid END SELECT * INTO #COMPANYR:uniqueid FROM( ");
		union0.append(query.toString());
		union0.append(")a");
		// Six identical copies, each narrowed below by its own condition.
		union1.append(" SELECT * FROM ( "+ subQuery.toString()  + " )CS ");
		union2.append(" SELECT * FROM ( "+ subQuery.toString()  + " )CS ");
		union3.append(" SELECT * FROM ( "+ subQuery.toString()  + " )CS ");
		union4.append(" SELECT * FROM ( "+ subQuery.toString()  + " )CS ");
		union5.append(" SELECT * FROM ( "+ subQuery.toString()  + " )CS ");
		union6.append(" SELECT * FROM ( "+ subQuery.toString()  + " )CS ");
		
		// Each replace rewrites every "WHERE  (" match, so every source in the branch gets the
		// condition. Branch 1 keeps ANSWERCODE 10 only.
		union1 = new StringBuilder(union1.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND ANSWERCODE = 10 AND "));
		// Branch 2 keeps ANSWERCODE 20 and above. Rows can fall in more than one branch: branches
		// 3 and 4 are subsets of this one.
		union2 = new StringBuilder(union2.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND ANSWERCODE >= 20 AND "));
		// Branch 3 keeps answer codes 20 to 29 whose cause code is not in the list and whose
		// ISFAULT is not 1. The list comes from the Properties row with PKEY 'BusyCauseCodes':
		// PVALUE is split on ';' or ',' and each item trimmed.
		union3 = new StringBuilder(union3.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND ANSWERCODE >= 20 AND ANSWERCODE < 30 AND CAUSECODE  not in (SELECT RTRIM(LTRIM(value)) FROM Properties   CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes')  AND ISFAULT != 1 AND "));
		// Branch 4 keeps answer codes 20 and above whose cause code is in that same BusyCauseCodes
		// list.
		union4 = new StringBuilder(union4.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND ANSWERCODE >= 20 AND CAUSECODE  in (SELECT RTRIM(LTRIM(value)) FROM Properties   CROSS APPLY STRING_SPLIT(REPLACE(PVALUE,';',','), ',') x where PKEY= 'BusyCauseCodes')  AND  "));
		// Branch 5 adds ISFAULT = 1.
		union5 = new StringBuilder(union5.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND ISFAULT = 1 AND "));
		// Branch 6 keeps ANSWERCODE 30 and above.
		union6 = new StringBuilder(union6.toString().replace("WHERE  (", "WHERE (co.COMPANYID in (SELECT COMPANYID FROM #COMPANYR:uniqueid) AND ANSWERCODE >= 30 AND "));
		
	
		// The top-level rows get 0 and each answer branch gets its number, read back as rType.
		union0 = new StringBuilder(union0.toString().replace(":subBranch", " 0"));
		union1 = new StringBuilder(union1.toString().replace(":subBranch", " 1"));
		union2 = new StringBuilder(union2.toString().replace(":subBranch", " 2"));
		union3 = new StringBuilder(union3.toString().replace(":subBranch", " 3"));
		union4 = new StringBuilder(union4.toString().replace(":subBranch", " 4"));
		union5 = new StringBuilder(union5.toString().replace(":subBranch", " 5"));
		union6 = new StringBuilder(union6.toString().replace(":subBranch", " 6"));
		
	
		StringBuilder generalQuery = new StringBuilder();
		
		
		// Returns the temp table rows, then all six branches, as one result set.
		generalQuery.append(union0.toString());
		generalQuery.append(" SELECT * FROM #COMPANYR:uniqueid ");
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union1.toString());
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union2.toString());
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union3.toString());
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union4.toString());	
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union5.toString());
		generalQuery.append(" UNION ALL ");
		generalQuery.append(union6.toString());
		// Orders by subBranch first, then by the requested column.
		generalQuery.append(this.orderBy)
					.append(" 1 ASC, ")
					.append(orderByClauseForListReport(request));
		generalQuery.append(" DROP TABLE #COMPANYR:uniqueid ");
		// One replaceAll call puts the same epoch-millisecond suffix in every temp table
		// reference.
		generalQuery=new StringBuilder(generalQuery.toString().replaceAll(":uniqueid",String.valueOf(System.currentTimeMillis())));
				
		// Logs the answer-status batch at debug level.
		this.getLogger().debug("QUERYH1:: " + generalQuery.toString());
		return generalQuery;
	}
	
	
	/**
	 * Returns the ORDER BY body as an ordinal or a name. Every built query has column 1 subBranch,
	 * 2 companyname, 3 COMPANYID and 4 rCount, followed by the hour columns and then the totals.
	 * The result is used both for the paged company query and after " 1 ASC, " in the batches.
	 */
	public static StringBuilder orderByClauseForListReport(CallListReportRequest request) {
        StringBuilder orderByBuild = new StringBuilder();
        Integer orderColumnIndex = request.getOrderColumnIndex();
        String orderSortKeyword = request.getOrderSortKeyword();
        // For a hour list of size s, indexes up to s + 1 pass the check below. That check applies
        // only to a non-empty list.
        int hourListColumnCount = CollectionUtils.isEmpty(request.getHourList()) ? 24 : request.getHourList().size() + 1;
        
        // A null index, or an index above s + 1 with a non-empty list, falls back to column 2
        // descending. Example: s = 3 gives a bound of 4, so index 5 falls back and index 4 passes.
        if (Objects.isNull(orderColumnIndex) || (!CollectionUtils.isEmpty(request.getHourList()) && orderColumnIndex != 0 && hourListColumnCount < orderColumnIndex)) {
            orderByBuild.append(" 2")
                    .append(" ")
                    .append("desc");
        } else {
            // Only "asc" or "desc", in any case, is placed into the SQL. Any other keyword, null
            // included, sorts by COMPANYNAME descending.
            if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) { 
                if (orderColumnIndex == 0) {
                	// Index 0 maps to ordinal 2, the company name.
                	orderByBuild.append(orderColumnIndex + 2)
                    .append(" ")
                    .append(orderSortKeyword);
                } else {
                    // Other indexes skip the four leading columns: index 1 becomes 5, the first
                    // hour column. With s = 3, index 4 becomes 8, the first column after the three
                    // hours.
                    orderByBuild.append(orderColumnIndex + 4)
                    .append(" ")
                    .append(orderSortKeyword);
                }
            } else {
                orderByBuild.append(" COMPANYNAME desc");
            }
        }

        return orderByBuild;
    }
	
	/**
	 * Builds the WHERE for the pivoted table X from the request's value filters. Each filter id is
	 * a 1-based position in the aliases of columns.
	 */
	public String getValueFilterIfExists(CallListReportRequest request, ArrayList<String> columns) {
		
		StringBuilder result = new StringBuilder(" WHERE ");
		// No filters gives an empty string, so callers can always append the result.
		if (CollectionUtils.isEmpty(request.getValueFilters())) {
			return "";
		}
		// The two ratio display types never get a value filter. They are matched exactly here,
		// while getHourList matches ignoring case.
		if(Objects.equals(request.getDisplayType(), "answer_status_ratio") || Objects.equals(request.getDisplayType(), "answer_status_ratio_cr")){
			return "";
        }else {
        List<String> columnNames = this.getColumnNames(columns);
		for (int i = 0; i < request.getValueFilters().size(); i++) {
			// Filters after the first are joined with AND, so a row must satisfy all of them.
			if(i>0)
			{
				result.append(" AND ");
			}
			// An id of 0, or one above the number of columns, throws IndexOutOfBoundsException on
			// the lookup below.
			int valueFilterIndex = request.getValueFilters().get(i).getId() - 1;
			// Example: id 2 with min 5 and max 10 gives "(<second alias> BETWEEN 5 AND 10 ) ".
			String filter = "(" + columnNames.get(valueFilterIndex) + " BETWEEN "
					+ numericLiteral(request.getValueFilters().get(i).getMin()) + " AND " + numericLiteral(request.getValueFilters().get(i).getMax()) 
					+ " ) ";
			result.append(filter);
		}
		return result.toString();
        }
	}

	/**
	 * A null bound becomes the keyword null, and a BETWEEN with a null bound is never true, so the
	 * filter then excludes every row. Any other value must parse as a BigDecimal after trimming or
	 * NumberFormatException is thrown, so only numeric text reaches the SQL. toPlainString avoids
	 * exponent form: "1E+3" becomes "1000" and "1.0E-4" becomes "0.00010".
	 */
	private static String numericLiteral(Object value) {
		if (value == null) {
			return "null";
		}
		return new BigDecimal(value.toString().trim()).toPlainString();
	}

		/**
		 * Takes the text after the first lowercase "as " in each expression, so "expr as alias"
		 * gives "alias". With no "as ", indexOf returns -1 and substring(2) keeps everything but
		 * the first two characters.
		 */
		public List<String> getColumnNames(ArrayList<String> columns) {
			List<String> result = new ArrayList<>();

			for (String column : columns ) {
				int index = column.indexOf("as ");
				result.add(column.substring(index + 3));
			}
			return result;
		}

	/**
	 * Spring supplies both dependencies through this constructor.
	 */
	public HourReportCompanyRepository(
			final JdbcTemplate jdbcTemplate,
			final HourReportHelper hourReportHelper) {
		this.jdbcTemplate = jdbcTemplate;
		this.hourReportHelper = hourReportHelper;
	}
        
}
