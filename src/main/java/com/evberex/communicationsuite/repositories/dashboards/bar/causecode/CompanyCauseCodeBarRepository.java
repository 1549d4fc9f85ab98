/*
 * Builds SQL Server batch queries that count call legs per company for a dashboard bar chart and
 * for a pie split by call direction, and runs them through NamedParameterJdbcTemplate. Every query
 * opens with a DECLARE of the date bounds and a company limit. A CTE R follows, unioning incoming,
 * outgoing, starter-internal and end-internal legs; each leg has a 1 in its own direction column
 * and its start time split into date parts. getBarChart and reportBuilderBarChartCompany pick the
 * same time bucket from the date type and range size, so each row mapper reads the columns its
 * query shape returns. applyFilterBar supplies the optional WHERE on R that both chart queries
 * share, dropping cause codes that meet the request's value filters.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ICompanyCauseCodeBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring creates one instance of this repository by default, so the StringBuilder fragments below
 * are shared by every request. They are only ever read, by appending them into a fresh builder per
 * call, and must never be modified here, or one request's text would leak into every later query.
 */
@Repository
public class CompanyCauseCodeBarRepository implements ICompanyCauseCodeBarRepository, LoggerSupport {

	/**
	 * Runs the finished SQL with named parameters; the only names the SQL uses directly are
	 * :dateStart, :dateEnd and :row, all bound by bindDeclarations.
	 */
	private NamedParameterJdbcTemplate jdbcTemplateNamed;
	/**
	 * Used only through minDfiff; that result plus one is the range size that three methods
	 * compare against the same bucket thresholds.
	 */
	private DateTimeUtility dateTimeUtility;
	/**
	 * Joins the four leg selects with UNION, which also drops fully identical rows. An internal
	 * leg whose starter and end sites belong to the same company yields two equal rows, so it
	 * counts once for that company. A leg crossing two companies counts once for each, when both
	 * rows pass their where fragments.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ");
	private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (:dateStart");
	private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(:dateEnd");
	/**
	 * Closes both CASTs, so every query appends it twice: once after declareStart and once after
	 * declareEnd.
	 */
	private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
	private final StringBuilder companyCountLimit = new StringBuilder(", @limit int = :row ");

	/**
	 * The @limit companies with the most legs in R keep their name, and all others become
	 * 'other'. The column is aliased USERNAME because every row mapper reads that name. COUNT adds
	 * all three directions.
	 */
	private final StringBuilder selectCompanyBar = new StringBuilder(
			" SELECT CASE WHEN COMPANYNAME IN ( SELECT TOP (@limit) COMPANYNAME FROM R GROUP BY COMPANYNAME ORDER BY COUNT(*) DESC) THEN COMPANYNAME ELSE 'other' END as USERNAME, "
					+ "  INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT COUNT, ");

	/**
	 * Bucket column names appended after COUNT in R2's select list. Each shape picks YEAR, YEAR
	 * MONTH, or YEAR MONTH DAY plus HOUR or DAYOFWEEK. The same columns must then appear in that
	 * shape's PARTITION BY lists, GROUP BY and final select.
	 */
	private final StringBuilder datepartYear = new StringBuilder(" YEAR ");
	private final StringBuilder datepartMonth = new StringBuilder(" MONTH ");
	private final StringBuilder datepartDay = new StringBuilder(" DAY ");
	private final StringBuilder datepartDayofWeek = new StringBuilder(" DAYOFWEEK ");
	private final StringBuilder datepartHour = new StringBuilder(" HOUR ");

	/**
	 * One row per incoming leg, with 1 in INCOMINGLEGCOUNT and 0 in the other two, so summing a
	 * column later counts legs of one direction. LEFT JOIN company keeps legs without a company;
	 * their COMPANYNAME is null, and since NULL IN (...) is never true, R2's CASE labels them
	 * 'other'.
	 */
	private final StringBuilder innerSelectForIncoming = new StringBuilder(
			" SELECT ID, ic.CAUSECODE, co.COMPANYNAME, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, "
					+ "DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR "
					+ "FROM Incomingcalls ic LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID "
					+ "LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");

	/**
	 * Same column layout as the incoming select with the 1 moved to OUTGOINGLEGCOUNT; UNION
	 * matches columns by position, so all four selects must keep this exact column order.
	 */
	private final StringBuilder innerSelectForOutgoing = new StringBuilder(
			" SELECT ID, oc.CAUSECODE, co.COMPANYNAME, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, "
					+ "DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR "
					+ " FROM Outgoingcalls oc LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID "
					+ "LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");

	/**
	 * Credits an internal leg to the company of its starter site, reached through Sites, because
	 * the internal call row is joined to a company only by way of a site.
	 */
	private final StringBuilder innerSelectForStarterInternal = new StringBuilder("SELECT ID, ints.CAUSECODE, co.COMPANYNAME, 0 AS OUTGOINGLEGCOUNT, "
			+ "0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, "
			+ "DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  "
			+ "FROM Internalcalls ints LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID "
			+ "LEFT JOIN company co ON si.COMPANYID = co.COMPANYID "
			+ "LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");

	/**
	 * End-site counterpart of the starter select; together they make each internal leg appear once
	 * per side in R.
	 */
	private final StringBuilder innerSelectForEndInternal = new StringBuilder("SELECT ID, inte.CAUSECODE, co.COMPANYNAME, 0 AS OUTGOINGLEGCOUNT, "
			+ "0 AS INCOMINGLEGCOUNT, 1 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, DATEPART(mm, STARTDATETIME) AS MONTH, "
			+ "DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  "
			+ "FROM Internalcalls inte LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID "
			+ "LEFT JOIN company co ON si.COMPANYID = co.COMPANYID "
			+ "LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");

	/**
	 * Binds the declarations, builds the SQL and runs it with a row mapper chosen by the same
	 * date-type and range tests the builder uses. Each mapper reads only the bucket columns its
	 * shape selects, so changing a shape's columns needs the matching change here.
	 */
	@Override
	public List<BarChartReportEntity> getBarChart(CallListReportRequest request, User userDetails, String endpoint) {

		// Filled before the query text exists; the same source serves whichever branch runs, since
		// all shapes share the DECLARE prefix.
		MapSqlParameterSource params = new MapSqlParameterSource();
		bindDeclarations(params, request);
		// For non-relative types minDiff stays 0 and relativeType is false, so every relative test
		// below is skipped and only the date type number decides the shape.
		boolean relativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		Long minDiff = 0L;

		if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
			minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
		}
		StringBuilder query = new StringBuilder("");
		query.append(reportBuilderBarChartCompany(request, endpoint));

		// Hour buckets for types 1 and 2, or relative ranges up to 1441. A relative 1442 to 44641
		// fails the month test and lands in the day-shaped else. 44642 to 525601 gives months, and
		// 525602 upward gives years, since 525600 and 525601 meet the month test first.
		if (request.getDateType() == 1 || request.getDateType() == 2 || (relativeType && minDiff <= 1441)) {

			// Hour shape: the query returns YEAR, MONTH, DAY and HOUR besides USERNAME and COUNT,
			// and getShort reads the small date parts.
			return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
					.userName(resultSet.getString("USERNAME")).count(resultSet.getInt("COUNT")).year(resultSet.getInt("YEAR"))
					.month(resultSet.getShort("MONTH")).day(resultSet.getShort("DAY")).hour(resultSet.getShort("HOUR")).build());

		} else if (request.getDateType() == 3 || request.getDateType() == 4) {

			// DATEPART(dw) value 1 becomes 7, all others move down by one
			return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
					.userName(resultSet.getString("USERNAME")).count(resultSet.getInt("COUNT")).year(resultSet.getInt("YEAR")).dayOfWeek(
							(short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
							.build());

		} else if ((request.getDateType() == 7) || (relativeType && minDiff <= 525601 && minDiff > 44641)) {

			// Month shape selects only YEAR and MONTH, so day, hour and day of week are left unset
			// on each entity.
			return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
					.userName(resultSet.getString("USERNAME")).count(resultSet.getInt("COUNT")).year(resultSet.getInt("YEAR"))
					.month(resultSet.getShort("MONTH")).build());

		} else if (request.getDateType() == 8 || (relativeType && minDiff >= 525600)) {

			// Year shape: each row carries only USERNAME, COUNT and YEAR, one per company or
			// 'other' per year.
			return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
					.userName(resultSet.getString("USERNAME")).count(resultSet.getInt("COUNT")).year(resultSet.getInt("YEAR")).build());

		} else {

			// Day shape, used for any other non-relative type and for relative ranges from 1442 to
			// 44641; a relative range of 10000, for example, ends here.
			return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder()
					.userName(resultSet.getString("USERNAME")).count(resultSet.getInt("COUNT")).year(resultSet.getInt("YEAR"))
					.month(resultSet.getShort("MONTH")).day(resultSet.getShort("DAY")).build());

		}
	}

	/**
	 * Builds DECLARE, then CTE R (all call legs), then R2 (per-company totals per time bucket,
	 * with companies outside the @limit busiest renamed 'other'). The final SELECT sums
	 * R2 per USERNAME and bucket, so all 'other' companies merge into one bar. The bucket columns
	 * chosen here must match what the getBarChart mapper reads for the same date type.
	 */
	private StringBuilder reportBuilderBarChartCompany(CallListReportRequest request, String endpoint) {

		// Each direction's where fragment goes right after its own leg select, so it filters legs
		// before they reach R.
		CallReportWhereClauses where = FilterSelector.createWhereClause(request);
		// Same tests as in getBarChart and applyFilterBar; all three copies must stay identical,
		// or the mapper reads columns the query does not return.
		boolean relativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		Long minDiff = 0L;
		if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
			minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
		}
		StringBuilder query = new StringBuilder("");
		// Hour shape: window sums partition by company, YEAR, MONTH, DAY and HOUR.
		if ((request.getDateType() == 1 || request.getDateType() == 2) || (relativeType && minDiff <= 1441)) {
			// Order index 0, 8 or 9 counts all three directions through selectCompanyBar. Indexes 1
			// to 7 count what the switch picks, index 7 all three directions. Any other index appends nothing,
			// and an empty builder is returned.
			if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 8) {
				// Reached only for indexes other than 0, 8 and 9; of those, only 1 to 7 build any
				// SQL.
				if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3
						|| request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6
						|| request.getOrderColumnIndex() == 7) {
					// Becomes R2's COUNT: the incoming total for 1 and 2, outgoing for 3 and 4,
					// internal for 5 and 6, all three added for 7.
					String departmentFilter = "";
					switch (request.getOrderColumnIndex()) {
						// Cases 1, 3 and 5 have no break and fall into 2, 4 and 6, which assign
						// the same text, so each pair yields one result.
						case 1:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
						case 2:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
							break;
						case 3:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
						case 4:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
							break;
						case 5:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
						case 6:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
							break;
						case 7:
							departmentFilter = " INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT ";
							break;
						default:
							break;
					}

					// The window sums partition by company, YEAR, MONTH, DAY and HOUR, so each
					// total counts that company's legs in one hour bucket. The applyFilterBar output
					// follows "FROM R", so it filters leg rows before any sum.
					query.append(declareStart).append(asDateTime).append(declareEnd)
							.append(asDateTime).append(companyCountLimit)
							.append(";WITH R AS ( ").append(innerSelectForIncoming).append(where.getIncoming()).append(union).append(innerSelectForOutgoing)
							.append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal).append(where.getInternalStarter()).append(union)
							.append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
							.append(" SELECT CASE WHEN COMPANYNAME IN ( SELECT TOP (@limit) COMPANYNAME FROM R GROUP BY COMPANYNAME ORDER BY COUNT(*) DESC) THEN COMPANYNAME ELSE 'other' END as USERNAME, ")
							.append(departmentFilter).append(" COUNT, ").append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour).append(" FROM ")
							.append("( SELECT DISTINCT COMPANYNAME, YEAR, MONTH, DAY, HOUR,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, ")
							.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, ")
							.append("1 AS TOTALCAUSECODE FROM  R ").append(applyFilterBar(request, endpoint))
							.append("  ) F ")
							.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR ) ")
							.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, YEAR, MONTH, DAY, HOUR FROM ")
							.append(" R2 ").append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
				}
			} else {
				// Same pipeline as the indexed branch but through selectCompanyBar. Example with
				// @limit 2, where R holds A 50 legs, B 40, C 10 and D 5: A and B keep their names.
				// If C has 3 and D 2 in one hour, R2 gets two 'other' rows, and the final SUM with
				// DISTINCT returns one 'other' row with COUNT 5.
				query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
						.append(companyCountLimit).append(";WITH R AS ( ").append(innerSelectForIncoming)
						.append(where.getIncoming()).append(union).append(innerSelectForOutgoing).append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal)
						.append(where.getInternalStarter()).append(union).append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
						.append(selectCompanyBar).append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour).append(" FROM ( SELECT DISTINCT COMPANYNAME, YEAR, MONTH, DAY, HOUR,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, ")
						.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, ")
						.append("1 AS TOTALCAUSECODE FROM R  ").append(applyFilterBar(request, endpoint)).append(" ) F ")
						.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR ) ")
						.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, YEAR, MONTH, DAY, HOUR FROM ")
						.append(" R2 ").append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
			}

		} else if (request.getDateType() == 3 || request.getDateType() == 4) {
			// Day-of-week shape: sums partition by company, YEAR, MONTH, DAY and DAYOFWEEK. The mapper for types 3
			// and 4 converts DATEPART(dw) into the value stored on the entity.
			if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 8) {
				// Day-of-week shape for types 3 and 4 only; relative ranges never reach it,
				// because the hour test before it and this test use only the date type.
				if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3
						|| request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6
						|| request.getOrderColumnIndex() == 7) {
					// Same mapping as in the hour shape: the order index picks which direction
					// total becomes COUNT.
					String departmentFilter = "";
					switch (request.getOrderColumnIndex()) {
						case 1:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
						case 2:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
							break;
						case 3:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
						case 4:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
							break;
						case 5:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
						case 6:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
							break;
						case 7:
							departmentFilter = " INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT ";
							break;
						default:
							break;
					}

					// Inside F, SELECT DISTINCT over window sums leaves one row per company and
					// bucket. A company with 4 incoming legs and 1 internal leg in one bucket
					// gives the single row 4, 0, 1, so the GROUP BY around F finds each key once.
					query.append(declareStart).append(asDateTime).append(declareEnd)
							.append(asDateTime).append(companyCountLimit)
							.append(";WITH R AS ( ").append(innerSelectForIncoming).append(where.getIncoming()).append(union).append(innerSelectForOutgoing)
							.append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal).append(where.getInternalStarter()).append(union)
							.append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
							.append(" SELECT CASE WHEN COMPANYNAME IN ( SELECT TOP (@limit) COMPANYNAME FROM R GROUP BY COMPANYNAME ORDER BY COUNT(*) DESC) THEN COMPANYNAME ELSE 'other' END as USERNAME, ")
							.append(departmentFilter).append(" COUNT, ").append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek).append(" FROM ")
							.append("( SELECT DISTINCT COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, ")
							.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, ")
							.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint)).append(" ) F ")
							.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK ) ")
							.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ")
							.append(" R2 ").append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
				}
			} else {
				// COUNT here is the three-direction sum from selectCompanyBar; DAYOFWEEK comes
				// back as the raw DATEPART(dw) value, which the getBarChart mapper shifts.
				query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
						.append(companyCountLimit).append(";WITH R AS ( ").append(innerSelectForIncoming)
						.append(where.getIncoming()).append(union).append(innerSelectForOutgoing).append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal)
						.append(where.getInternalStarter()).append(union).append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
						.append(selectCompanyBar).append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek).append(" FROM (")
						.append("SELECT DISTINCT COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, ")
						.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, ")
						.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint))
						.append("  ) F ").append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK ) ")
						.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ")
						.append(" R2 ").append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
			}

		} else if ((request.getDateType() == 7) || (relativeType && minDiff <= 525601 && minDiff > 44641)) {
			// Month shape: sums partition by company, YEAR and MONTH. The result carries only YEAR and
			// MONTH, matching the monthly mapper.
			if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 8) {
				// Month shape accepts the same indexes as the others; indexes outside 1 to 7 reach
				// no switch and append nothing.
				if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3
						|| request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6
						|| request.getOrderColumnIndex() == 7) {
					String departmentFilter = "";
					switch (request.getOrderColumnIndex()) {
						case 1:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
						case 2:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
							break;
						case 3:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
						case 4:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
							break;
						case 5:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
						case 6:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
							break;
						case 7:
							departmentFilter = " INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT ";
							break;
						default:
							break;
					}

					// Month shape drops DAY and HOUR from every partition and grouping, so each
					// bar covers one company, or 'other', for one calendar month.
					query.append(declareStart).append(asDateTime).append(declareEnd)
							.append(asDateTime).append(companyCountLimit)
							.append(";WITH R AS ( ").append(innerSelectForIncoming).append(where.getIncoming()).append(union).append(innerSelectForOutgoing)
							.append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal).append(where.getInternalStarter()).append(union)
							.append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
							.append(" SELECT CASE WHEN COMPANYNAME IN ( SELECT TOP (@limit) COMPANYNAME FROM R GROUP BY COMPANYNAME ORDER BY COUNT(*) DESC) THEN COMPANYNAME ELSE 'other' END as USERNAME, ")
							.append(departmentFilter).append(" COUNT, ").append(datepartYear + "," + datepartMonth).append(" FROM ")
							.append("( SELECT DISTINCT COMPANYNAME, YEAR, MONTH,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, ")
							.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, ")
							.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint))
							.append("  ) F ")
							.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH ) ")
							.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, YEAR, MONTH FROM ")
							.append(" R2 ").append(" ORDER BY YEAR, MONTH, COUNT DESC ");
				}
			} else {
				// Index 0, 8 or 9 in the month shape: all three directions are counted per company
				// and month.
				query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
						.append(companyCountLimit).append(";WITH R AS ( ").append(innerSelectForIncoming)
						.append(where.getIncoming()).append(union).append(innerSelectForOutgoing).append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal)
						.append(where.getInternalStarter()).append(union).append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
						.append(selectCompanyBar).append(datepartYear + "," + datepartMonth).append(" FROM ( SELECT DISTINCT COMPANYNAME, YEAR, MONTH,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, ")
						.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, ")
						.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint)).append("  ) F ")
						.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH ) ")
						.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, YEAR, MONTH FROM ")
						.append(" R2 ").append(" ORDER BY YEAR, MONTH, COUNT DESC ");
			}

		} else if ((request.getDateType() == 8) || (relativeType && minDiff >= 525600)) {
			// Year shape, also used for relative ranges from 525602 upward; sums partition by
			// company and YEAR only.
			if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 8) {
				if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3
						|| request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6
						|| request.getOrderColumnIndex() == 7) {
					String departmentFilter = "";
					switch (request.getOrderColumnIndex()) {
						case 1:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
						case 2:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
							break;
						case 3:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
						case 4:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
							break;
						case 5:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
						case 6:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
							break;
						case 7:
							departmentFilter = " INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT ";
							break;
						default:
							break;
					}

					// Year-shaped COUNT follows departmentFilter, so a single direction can be
					// charted per year.
					query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
							.append(companyCountLimit).append(";WITH R AS ( ").append(innerSelectForIncoming).append(where.getIncoming()).append(union)
							.append(innerSelectForOutgoing).append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal).append(where.getInternalStarter()).append(union)
							.append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
							.append(" SELECT CASE WHEN COMPANYNAME IN ( SELECT TOP (@limit) COMPANYNAME FROM R GROUP BY COMPANYNAME ORDER BY COUNT(*) DESC) THEN COMPANYNAME ELSE 'other' END as USERNAME, ")
							.append(departmentFilter).append(" COUNT, ").append(datepartYear).append(" FROM ")
							.append("( SELECT DISTINCT COMPANYNAME, YEAR,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, ")
							.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, ")
							.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint))
							.append("  ) F ")
							.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR ) ")
							.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, YEAR FROM ")
							.append(" R2 ").append(" ORDER BY YEAR, COUNT DESC ");
				}
			} else {
				// All-direction year totals through selectCompanyBar, ordered by year and then by
				// descending count.
				query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
						.append(companyCountLimit).append(";WITH R AS ( ").append(innerSelectForIncoming)
						.append(where.getIncoming()).append(union).append(innerSelectForOutgoing).append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal)
						.append(where.getInternalStarter()).append(union).append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
						.append(selectCompanyBar).append(datepartYear).append(" FROM ( SELECT DISTINCT COMPANYNAME, YEAR,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, ")
						.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, ")
						.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint)).append("  ) F ")
						.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR ) ")
						.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, YEAR FROM ")
						.append(" R2 ").append(" ORDER BY YEAR, COUNT DESC ");
			}

		} else {
			// Default day shape: sums partition by company, YEAR, MONTH and DAY. It is used for
			// non-relative types not listed above and for the relative ranges that match no other
			// test.
			if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9 && request.getOrderColumnIndex() != 8) {
				// In this shape applyFilterBar adds date columns to its subquery only for indexes
				// 0 and 9; the cause-code totals it tests do not depend on them.
				if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2 || request.getOrderColumnIndex() == 3
						|| request.getOrderColumnIndex() == 4 || request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6
						|| request.getOrderColumnIndex() == 7) {

					String departmentFilter = "";
					switch (request.getOrderColumnIndex()) {
						case 1:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
						case 2:
							departmentFilter = " INCOMINGTOTALLEGCOUNT ";
							break;
						case 3:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
						case 4:
							departmentFilter = " OUTGOINGTOTALLEGCOUNT ";
							break;
						case 5:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
						case 6:
							departmentFilter = " INTERNALTOTALLEGCOUNT ";
							break;
						case 7:
							departmentFilter = " INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT ";
							break;
						default:
							break;
					}

					// Day shape: window sums partition by company, YEAR, MONTH and DAY, and the
					// final select orders bars by date, then by count.
					query.append(declareStart).append(asDateTime).append(declareEnd)
							.append(asDateTime).append(companyCountLimit)
							.append(";WITH R AS ( ").append(innerSelectForIncoming).append(where.getIncoming()).append(union).append(innerSelectForOutgoing)
							.append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal).append(where.getInternalStarter()).append(union)
							.append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
							.append(" SELECT CASE WHEN COMPANYNAME IN ( SELECT TOP (@limit) COMPANYNAME FROM R GROUP BY COMPANYNAME ORDER BY COUNT(*) DESC) THEN COMPANYNAME ELSE 'other' END as USERNAME, ")
							.append(departmentFilter).append(" COUNT, ").append(datepartYear + "," + datepartMonth + "," + datepartDay).append(" FROM ")
							.append("( SELECT DISTINCT COMPANYNAME, YEAR, MONTH, DAY,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, ")
							.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, ")
							.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint))
							.append("  ) F ")
							.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY ) ")
							.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, YEAR, MONTH, DAY FROM ")
							.append(" R2 ").append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
				}
			} else {
				// Index 0, 8 or 9 in the day shape; the COUNT is the sum of all three directions.
				query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
						.append(companyCountLimit).append(";WITH R AS ( ").append(innerSelectForIncoming)
						.append(where.getIncoming()).append(union).append(innerSelectForOutgoing).append(where.getOutgoing()).append(union).append(innerSelectForStarterInternal)
						.append(where.getInternalStarter()).append(union).append(innerSelectForEndInternal).append(where.getInternalEnd()).append(" ), R2 AS ( ")
						.append(selectCompanyBar).append(datepartYear + "," + datepartMonth + "," + datepartDay).append(" FROM ( SELECT DISTINCT COMPANYNAME, YEAR, MONTH, DAY,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, ")
						.append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, ")
						.append("1 AS TOTALCAUSECODE FROM R ").append(applyFilterBar(request, endpoint)).append("  ) F ")
						.append("GROUP BY COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY ) ")
						.append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, YEAR, MONTH, DAY FROM ")
						.append(" R2 ").append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
			}

		}
		// Logs the SQL at debug level; bound values do not appear in it, only their :names.
		getLogger().debug("QUERYOFBAR:: " + query);
		return query;
	}

	/**
	 * Returns three rows labelled INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT and
	 * INTERNALTOTALLEGCOUNT, each the total legs of that direction in R after applyFilterBar.
	 * There are no time buckets and no renaming to 'other'. Each part sums per company and cause
	 * code with a window, keeps distinct rows, sums those per company, then sums the companies.
	 */
	@Override
	public List<BarChartReportEntity> getStatusPieChart(CallListReportRequest request, String endpoint) {

		StringBuilder query = new StringBuilder("");
		// The same where fragments as the bar queries, so both charts start from the same leg
		// rows.
		CallReportWhereClauses where = FilterSelector.createWhereClause(request);
		// The window partitions by the raw CAUSECODE, where all nulls form one partition, while
		// the CASE replaces null codes only in the output. Company A with 3 incoming legs of one
		// code and 2 of another gives F rows 3 and 2 and COUNT1 5; a company B with 4 makes COUNT
		// 9.
		query.append(declareStart).append(asDateTime).append(declareEnd).append(asDateTime)
				.append(companyCountLimit).append(";WITH R AS ( ")
				.append(innerSelectForIncoming).append(where.getIncoming()).append(union).append(innerSelectForOutgoing).append(where.getOutgoing()).append(union)
				.append(innerSelectForStarterInternal).append(where.getInternalStarter()).append(union).append(innerSelectForEndInternal).append(where.getInternalEnd())
				.append(" ) ").append(" SELECT SUM(COUNT1) as COUNT, 'INCOMINGTOTALLEGCOUNT' AS USERNAME FROM ")
				.append("( SELECT SUM(INCOMINGTOTALLEGCOUNT) as COUNT1 FROM( ")
				.append(" SELECT DISTINCT COMPANYNAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  CAUSECODE, COMPANYNAME ) AS INCOMINGTOTALLEGCOUNT, ")
				.append("1 AS TOTALCAUSECODE FROM ").append(" R  ").append(applyFilterBar(request, endpoint))
				.append(" ) F ").append("GROUP BY COMPANYNAME ").append(" ) a ")
				.append(" union all ").append(" SELECT SUM(COUNT1) as COUNT, 'OUTGOINGTOTALLEGCOUNT' AS USERNAME FROM ")
				.append("( SELECT SUM(OUTGOINGTOTALLEGCOUNT) as COUNT1 ")
				.append(" FROM ( SELECT DISTINCT COMPANYNAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE,  SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, COMPANYNAME ) AS OUTGOINGTOTALLEGCOUNT, ")
				.append("1 AS TOTALCAUSECODE FROM ").append(" R ").append(applyFilterBar(request, endpoint))
				.append(" ) F ").append("GROUP BY COMPANYNAME ").append(" ) a ")
				.append(" union all ").append(" SELECT SUM(COUNT1) as COUNT, 'INTERNALTOTALLEGCOUNT' AS USERNAME FROM ")
				.append("( SELECT SUM(INTERNALTOTALLEGCOUNT) as COUNT1 ")
				.append(" FROM ( SELECT DISTINCT COMPANYNAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, COMPANYNAME ) AS INTERNALTOTALLEGCOUNT, ")
				.append("1 AS TOTALCAUSECODE FROM ").append(" R ").append(applyFilterBar(request, endpoint))
				.append(" ) F ").append("GROUP BY COMPANYNAME ").append(" ) a ");
		// Logs the pie SQL at debug level before it runs.
		getLogger().debug("QUERYOFPIE:: " + query);

		// Bound after the SQL is built; the order does not matter, since the text only names the
		// parameters.
		MapSqlParameterSource params = new MapSqlParameterSource();
		bindDeclarations(params, request);
		// SUM over no rows is SQL NULL, and getInt returns 0 for SQL NULL, so a direction with no
		// legs comes back with count 0.
		return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) -> BarChartReportEntity.builder().userName(resultSet.getString("USERNAME"))
				.count(resultSet.getInt("COUNT")).build());

	}

	/**
	 * Supplies the three names used by the DECLARE prefix; the SQL casts both date values to
	 * datetime. A null row becomes 5, so a request without row charts five companies plus 'other'.
	 */
	private void bindDeclarations(MapSqlParameterSource params, CallListReportRequest request) {
		params.addValue("dateStart", request.getDateStart());
		params.addValue("dateEnd", request.getDateEnd());
		params.addValue("row", Objects.nonNull(request.getRow()) ? request.getRow() : 5);
	}

	/**
	 * Returns a WHERE clause to place after FROM R, or an empty builder when the request has no
	 * value filters. It excludes every cause code whose totals over all of R meet at least one
	 * value filter. A subquery computes each code's leg count per direction and, through empty
	 * OVER(), the grand totals, and the filters are ORed over its rows.
	 */
	private StringBuilder applyFilterBar(CallListReportRequest request, String endpoint) {

		// Repeats the shape tests of the other two methods; it needs them only to choose the date
		// columns listed in the subquery.
		boolean relativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		Long minDiff = 0L;
		if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
			minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
		}

		// The subquery's DISTINCT list takes these columns, but its sums partition by CAUSECODE
		// alone, so they change how many rows S holds, not any code's totals.
		StringBuilder date = new StringBuilder("");
		StringBuilder datePart = new StringBuilder("");
		if (request.getDateType() == 1 || request.getDateType() == 2 || (relativeType && minDiff <= 1441)) {
			date.append(" YEAR, MONTH, DAY, HOUR, ");
			datePart.append(datepartHour);
		} else if (request.getDateType() == 3 || request.getDateType() == 4) {
			date.append(" YEAR, MONTH, DAY, DAYOFWEEK, ");
			datePart.append(datepartDayofWeek);
		} else if ((request.getDateType() == 7) || (relativeType && minDiff <= 525601 && minDiff > 44641)) {
			date.append(" YEAR, MONTH, ");
			datePart.append(datepartMonth);
		} else if (request.getDateType() == 8 || (relativeType && minDiff >= 525600)) {
			date.append(" YEAR, ");
			datePart.append(datepartYear);
		} else {
			// In the default shape only indexes 0 and 9 add YEAR, MONTH, DAY. An empty date still
			// gives a valid select list, since the CASE before it ends with a comma.
			if (request.getOrderColumnIndex() == 0 || request.getOrderColumnIndex() == 9) {
				date.append(" YEAR, MONTH, DAY, ");
				datePart.append(datepartDay);
			}
		}

		StringBuilder select = new StringBuilder("");
		select.append(" COMPANYNAME ");

		StringBuilder filterQuery = null;
		// A null list means no filtering; every caller appends the result right after FROM R, so
		// the empty builder leaves R as it is.
		if (request.getValueFilters() != null) {
			filterQuery = new StringBuilder(" WHERE ");
			// The CASE keeps NULL out of the returned code list, because one NULL in a NOT IN list
			// makes every comparison unknown. A leg whose own CAUSECODE is null still passes only
			// when the subquery returns no codes.
			filterQuery.append(" CAUSECODE NOT IN (SELECT DISTINCT CAUSECODE FROM( SELECT DISTINCT ").append(select + " , ")
					.append(" case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ").append(date)
					.append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ").append("  )AS INCOMINGTOTALLEGCOUNT, ")
					.append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ").append(" )AS OUTGOINGTOTALLEGCOUNT, ")
					.append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE ").append(" )AS INTERNALTOTALLEGCOUNT, ")
					.append(" SUM(INCOMINGLEGCOUNT) OVER () AS TOTALING,  SUM(OUTGOINGLEGCOUNT) OVER () AS TOTALOUT,  SUM(INTERNALLEGCOUNT) OVER () AS TOTALINT, ")
					.append(" 1 AS TOTALCAUSECODE FROM R )S WHERE ");
			// Each value filter becomes one range test, joined with OR, so a code is excluded when
			// it matches any filter. Ids 1, 3, 5 and 7 test leg counts; 2, 4, 6 and 8 test
			// percentages of the matching grand total.
			for (int i = 0; i < request.getValueFilters().size(); i++) {

				if (i > 0) {
					filterQuery.append(" OR ");
				}
				// Min and max are parsed with Integer.parseInt, which throws NumberFormatException
				// for text that is not an int. A min of -10000000 widens to Integer.MIN_VALUE + 1,
				// that is -2147483647, and a max equal to Integer.MAX_VALUE narrows to 10000000.
				// Min "3" and max "2147483647" give INCOMINGTOTALLEGCOUNT >= 3 AND <= 10000000.
				if (request.getValueFilters().get(i).getId() == 1) {
					filterQuery.append(" INCOMINGTOTALLEGCOUNT >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND INCOMINGTOTALLEGCOUNT <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 3) {
					// Same bounds rule applied to the code's outgoing leg count.
					filterQuery.append(" OUTGOINGTOTALLEGCOUNT >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND OUTGOINGTOTALLEGCOUNT <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 5) {
					// Same bounds rule applied to the code's internal leg count.
					filterQuery.append(" INTERNALTOTALLEGCOUNT >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND INTERNALTOTALLEGCOUNT <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 7) {
					// Tests the code's legs in all three directions added together, with the same
					// sentinel handling for min and max.
					filterQuery.append(" INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 2) {
					// Share of all incoming legs in R: 30 incoming legs of one code out of 200
					// gives 30.0 / 200.0 * 100 = 15, inside min 10 and max 20. The float casts
					// avoid integer division. When TOTALING is 0 the divisor becomes 1000, and the
					// share is 0 since no code can have incoming legs.
					filterQuery
							.append(" cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 4) {
					// Same percentage test against all outgoing legs, TOTALOUT.
					filterQuery
							.append(" cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 6) {
					// Same percentage test against all internal legs, TOTALINT.
					filterQuery
							.append(" cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				} else if (request.getValueFilters().get(i).getId() == 8) {
					// The code's legs in all directions as a percentage of all legs in R, with the
					// 1000 divisor used only when R has no legs at all.
					filterQuery
							.append(" cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT  != 0 THEN TOTALING + TOTALOUT + TOTALINT  ELSE 1000 END as float) * 100 >= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000
									? Integer.parseInt(request.getValueFilters().get(i).getMin()) : Integer.MIN_VALUE + 1)
							.append(" AND cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 <= ")
							.append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ? Integer.parseInt(request.getValueFilters().get(i).getMax())
									: 10000000);
				}
			}
			// Closes the NOT IN parenthesis opened before the subquery; the ORed range tests sit
			// inside it.
			filterQuery.append(" ) ");
		} else {
			filterQuery = new StringBuilder("");
		}
		return filterQuery;
	}

	/**
	 * Both collaborators arrive through this constructor when Spring creates the bean, so they are
	 * set before any query method runs.
	 */
	public CompanyCauseCodeBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed, final DateTimeUtility dateTimeUtility) {

		this.jdbcTemplateNamed = jdbcTemplateNamed;
		this.dateTimeUtility = dateTimeUtility;

	}

}
