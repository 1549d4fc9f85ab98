/*
 * Builds one SQL Server query that ranks the people behind each call group by call-leg count and
 * runs it through JdbcTemplate, mapping each row to a NumberPersonCallEntity. getPersonCalls asks
 * reportDirectionQueryDelegator for the query text. That method takes the filter clauses from
 * FilterSelector, picks the outgoing calls, the incoming calls or both by direction, and splices
 * in the row cutoff, the DISTINCTPERSONCOUNT range from unitMinMaxWhereString and the ORDER BY
 * from setOrderAndSort. The SQL fragments are final fields that are only read, so each call builds
 * its query in a fresh StringBuilder.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberPersonCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class NumberPersonCallRepository implements INumberPersonCallRepository, LoggerSupport {

	/**
	 * Compared with request.getDirection() in the switch, so they must stay compile-time
	 * constants; any other value gives an empty query.
	 */
	private static final int ALL = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;

	private JdbcTemplate jdbcTemplate;

	private final StringBuilder select = new StringBuilder(" SELECT ");
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

	/**
	 * Default cutoff when the request has no row: ranks above 4 fold into group row 5, matching
	 * the literal 5 the delegator appends to the outer CASE expressions.
	 */
	private final StringBuilder rowCountDefault = new StringBuilder(" 4 then 5 ");

	/**
	 * Opens the DATA common table expression; the delegator completes "ROWNO > n THEN m" right
	 * after it, which defines GROUPROWNO.
	 */
	private final StringBuilder queryStart = new StringBuilder(
			" DATA AS ( SELECT *, CASE WHEN ROWNO >");

	/**
	 * The inner query groups calls per group, person and call type into leg count, duration and
	 * cost, then numbers the people with ROW_NUMBER by leg count, highest first. Rows are
	 * partitioned by GROUPID and by whether CALLTYPE is 3 or 5, so those types rank apart from the
	 * rest. MAX(ROWNO) in a partition is the number of people in it (DISTINCTPERSONCOUNT), and the
	 * SUM windows give the partition totals.
	 */
	private final StringBuilder queryStart2 = new StringBuilder(
			" ELSE ROWNO END GROUPROWNO , MAX(ROWNO) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) DISTINCTPERSONCOUNT , SUM(CALLEG) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMCALLEG , SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOPLAMSURE , SUM(TOTALCOST) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOTALCOST FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END ORDER BY CALLEG DESC) ROWNO FROM ( SELECT GROUPID, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, CALLTYPE, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, SUM(COST) TOTALCOST FROM ( ");

	/**
	 * Call types 1, 2 and 4 take their GROUPID from TelNumbers, types 3 and 5 from Users; the
	 * caller's own details come from the inner Users join.
	 */
	private final StringBuilder outgoingQuery = new StringBuilder(
			" SELECT OC.GROUPID, CALLTYPE, us.FIRSTNAME, us.TITLE, us.EMPLOYEERECORDNUMBER, DURATION, COST FROM Outgoingcalls OC (NOLOCK) JOIN Users us ON OC.USERID = us.USERID " +
					"LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND OC.CALLTYPE IN (1, 2, 4) " +
					"LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");

	private final StringBuilder incomingQuery = new StringBuilder(
			" SELECT ic.GROUPID, CALLTYPE, us.FIRSTNAME, us.TITLE, us.EMPLOYEERECORDNUMBER, DURATION, COST FROM Incomingcalls ic (NOLOCK) JOIN Users us ON ic.USERID = us.USERID " +
					"LEFT JOIN TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4) " +
					"LEFT JOIN Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");

	/**
	 * Closes DATA and starts the outer select. Each CASE on GROUPROWNO compares with the cutoff
	 * row, so the folded bucket shows 'DIGER' with a null title and record number.
	 */
	private final StringBuilder queryEnd = new StringBuilder(
			") AA GROUP BY GROUPID, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, CALLTYPE ) A ) B ) " +
					" SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS GROUPID, CASE WHEN GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, CASE WHEN GROUPROWNO = ");

	private final StringBuilder queryEnd2 = new StringBuilder(
			" THEN 'DIGER' ELSE FIRSTNAME END FIRSTNAME, CASE WHEN GROUPROWNO = ");
	private final StringBuilder queryEnd3 = new StringBuilder(
			" THEN NULL ELSE TITLE END TITLE, CASE WHEN GROUPROWNO =");
	private final StringBuilder queryEnd4 = new StringBuilder(
			"THEN NULL ELSE EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, SUM(CALLEG) CALLEG, SUM(TOPLAMSURE) TOPLAMSURE, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST, SUMCALLEG, SUMTOPLAMSURE, DISTINCTPERSONCOUNT, COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");

	/**
	 * The GROUP BY repeats the same CASE expressions as the select, so all folded people in one
	 * group collapse into one row whose CALLEG, TOPLAMSURE and TOTALCOST are summed.
	 */
	private final StringBuilder queryEnd5 = new StringBuilder(
			" GROUP BY GROUPID, CASE WHEN GROUPROWNO = ");
	private final StringBuilder queryEnd6 = new StringBuilder(
			" THEN 'DIGER' ELSE FIRSTNAME END, CASE WHEN GROUPROWNO = ");
	private final StringBuilder queryEnd7 = new StringBuilder(
			" THEN NULL ELSE TITLE END, CASE WHEN GROUPROWNO =");
	private final StringBuilder queryEnd8 = new StringBuilder(
			" THEN NULL ELSE EMPLOYEERECORDNUMBER END, DISTINCTPERSONCOUNT, GROUPROWNO, SUMCALLEG, SUMTOPLAMSURE, SUMTOTALCOST, CALLTYPE ");

	public NumberPersonCallRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * TOTALROWCOUNT is COUNT(*) OVER (), so every mapped entity carries the total number of result
	 * rows. TITLE and EMPLOYEERECORDNUMBER keep SQL NULL as null, which is what the folded 'DIGER'
	 * row has.
	 */
	@Override
	public List<NumberPersonCallEntity> getPersonCalls(CallListReportRequest reportInput) {

		StringBuilder query = reportDirectionQueryDelegator(reportInput);

		return jdbcTemplate.query(query.toString(),
				(resultSet, rowNum) -> NumberPersonCallEntity.builder()
						.firstName(resultSet.getString("FIRSTNAME"))
						.groupId(resultSet.getString("GROUPID"))
						.legCount(resultSet.getInt("CALLEG"))
						.totalCallLeg(resultSet.getInt("SUMCALLEG"))
						.duration(resultSet.getLong("TOPLAMSURE"))
						.sumDuration(resultSet.getLong("SUMTOPLAMSURE"))
						.distinctPersonCount(resultSet.getInt("DISTINCTPERSONCOUNT"))
						.totalCount(resultSet.getInt("TOTALROWCOUNT"))
						.totalCost(resultSet.getDouble("TOTALCOST"))
						.sumTotalCost(resultSet.getDouble("SUMTOTALCOST"))
						.title(resultSet.getObject("TITLE") == null ? null :
								resultSet.getString("TITLE"))
						.recordNo(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ?
								null :
								resultSet.getString("EMPLOYEERECORDNUMBER"))
						.isUndefined(resultSet.getBoolean("ISUNDEFINED"))
						.build());

	}

	/**
	 * Assembles the full query text for the request's direction. The three cases differ only in
	 * which call tables are included.
	 */
	private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();

		switch (request.getDirection()) {

		case ALL:

			// The filter clauses may already open a WITH with their own expressions; DATA is then
			// added after a comma, otherwise it opens the WITH itself.
			query.append(clauses.getWithData())
					.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
					.append(queryStart);

			// Example: row 3 gives "ROWNO > 2 THEN 3", so the top two people per group keep their
			// own rows and ranks 3 and up share group row 3.
			if (request.getRow() != null) {
				query.append(request.getRow() - 1 + " THEN " + request.getRow());
			}else {
				query.append(rowCountDefault);
			}
			// The " AND ... GROUPID != 0" is appended straight after the filter text, so that text
			// must leave a condition this AND can extend. UNION ALL keeps duplicate rows, so legs
			// from both tables all count.
			query.append(queryStart2)
					.append(outgoingQuery).append(clauses.getOutgoing()).append("AND OC.GROUPID != 0")
					.append(union)
					.append(incomingQuery).append(clauses.getIncoming()).append("AND ic.GROUPID != 0")
					.append(queryEnd)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd2)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd3)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd4)
					.append(unitMinMaxWhereString(request))
					.append(queryEnd5)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd6)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd7)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd8)
					.append(orderBy)
					.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
			break;
		// Same layout as ALL, but with only Outgoingcalls.
		case OUTGOING:
			query.append(clauses.getWithData())
					.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
					.append(queryStart);

			if (request.getRow() != null) {
				query.append(request.getRow() - 1 + " THEN " + request.getRow());
			}else {
				query.append(rowCountDefault);
			}
			query.append(queryStart2)
					.append(outgoingQuery).append(clauses.getOutgoing()).append("AND OC.GROUPID != 0")
					.append(queryEnd)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd2)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd3)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd4)
					.append(unitMinMaxWhereString(request))
					.append(queryEnd5)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd6)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd7)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd8)
					.append(orderBy)
					.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
			break;
		// Same layout as ALL, but with only Incomingcalls.
		case INCOMING:
			query.append(clauses.getWithData())
					.append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
					.append(queryStart);
			if (request.getRow() != null) {
				query.append(request.getRow() - 1 + " THEN " + request.getRow());
			}else {
				query.append(rowCountDefault);
			}
			query.append(queryStart2)
					.append(incomingQuery).append(clauses.getIncoming()).append("AND ic.GROUPID != 0")
					.append(queryEnd)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd2)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd3)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd4)
					.append(unitMinMaxWhereString(request))
					.append(queryEnd5)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd6)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd7)
					.append(request.getRow()==null ? 5 : request.getRow())
					.append(queryEnd8)
					.append(orderBy)
					.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
			break;
		// An unknown direction gives an empty query string, which is passed on as is.
		default:
			query = new StringBuilder();
		}
		// Logs the full SQL at debug level, including the values spliced in from the request.
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Turns the requested column index and direction into an ORDER BY term that uses select-list
	 * positions.
	 */
	private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {

		StringBuilder orderKey = new StringBuilder();
		// A missing or negative index falls back to ordering by the first column (GROUPID),
		// ascending.
		if (Objects.isNull(rowNo) || rowNo < 0) {
			orderKey.append("1 asc");
			return orderKey;
		}
		// Only "asc" or "desc" in any letter case is passed into the SQL; any other keyword falls
		// back to "1 asc".
		if (Objects.isNull(orderKeyword) || !(orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc")) ) {
			orderKey.append("1 asc");
			return orderKey;
		}
		// Index 0 orders by GROUPID, 1 by position 5 (EMPLOYEERECORDNUMBER) and 2 by position 6
		// (CALLEG); e.g. (2, "DESC") gives "6 DESC".
		switch (rowNo) {
			case 0:
				orderKey.append("1 ").append(orderKeyword);
				break;
			case 1:
				orderKey.append("5 ").append(orderKeyword);
				break;
			case 2:
				orderKey.append("6 ").append(orderKeyword);
				break;
			default:
				orderKey.append("1 ").append("asc");
		}
		return orderKey;
	}

	/**
	 * Builds the optional WHERE on DATA that keeps groups by how many people they have. It returns
	 * an empty builder when both bounds are null.
	 */
	private StringBuilder unitMinMaxWhereString(final CallListReportRequest request) {

		StringBuilder whereClause = new StringBuilder("");
		if (request.getUnitMin() == null && request.getUnitMax() == null) {
			return whereClause;
		}
		// Example: min 2 and max 10 give " WHERE  DISTINCTPERSONCOUNT >= 2 AND DISTINCTPERSONCOUNT
		// <=10". The filter applies before the outer GROUP BY, so whole groups are kept or
		// dropped.
		whereClause.append(" WHERE ");
		if (request.getUnitMin() != null) {
			whereClause.append(" DISTINCTPERSONCOUNT >= ").append(request.getUnitMin());
		}
		// AND is inserted only when a minimum was written before it, so a lone maximum forms a
		// valid WHERE on its own.
		if (request.getUnitMax() != null) {
			if (request.getUnitMin() != null) {
				whereClause.append(" AND ");
			}
			whereClause.append("DISTINCTPERSONCOUNT <=").append(request.getUnitMax());

		}
		return whereClause;
	}
}
