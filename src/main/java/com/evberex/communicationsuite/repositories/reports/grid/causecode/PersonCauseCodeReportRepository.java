/*
 * Builds and runs one SQL Server query that reports, for each cause code, how many incoming,
 * outgoing and internal call legs each person handled, and maps the rows to
 * PersonCauseCodeReportEntity objects. getCallList asks reportBuilder for the SQL text and binds
 * the two dates to it through JdbcTemplate. reportBuilder joins the fixed fragments held in the
 * fields with the per-table where clauses from FilterSelector, the person-count filter from
 * addFilter and the ORDER BY from setOrderAndSort. Persons ranked at or past the row limit within
 * a cause code are merged in SQL into one "DIGER" row, and sortByOthers then moves that row to the
 * end of its cause code.
 */
package com.evberex.communicationsuite.repositories.reports.grid.causecode;

import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.PersonCauseCodeReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IPersonCauseCodeReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PersonCauseCodeReportRepository implements IPersonCauseCodeReportRepository, LoggerSupport {

	/**
	 * Set only by the constructor; each getCallList call runs one query through it.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * These fragments are only read: reportBuilder appends their text to a new builder on every
	 * call, so their content stays the same between requests.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ");
	private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (");
	private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(");
	private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
	private final StringBuilder siteCountLimit = new StringBuilder(", @limit int = ");
	private final StringBuilder with = new StringBuilder("; WITH SITE_CTE AS ( ");

	/**
	 * Each leg row carries 1 in exactly one of the three count columns and 0 in the others, so the
	 * window sums further out count legs per direction for each person, who is found by USERID.
	 */
	private final StringBuilder innerSelectForIncoming = new StringBuilder(
			"SELECT ID, "
			+ "ic.CAUSECODE AS CAUSECODE, "
			+ "COALESCE(us.FIRSTNAME, us.LASTNAME) AS NAME, "
			+ "us.TITLE as TITLE, "
			+ "us.EMPLOYEERECORDNUMBER as RECORDNO, "
			+ "0 AS OUTGOINGLEGCOUNT, "
			+ "1 INCOMINGLEGCOUNT, "
			+ "0 AS INTERNALLEGCOUNT "
			+ "FROM  Incomingcalls ic "
			+ "LEFT JOIN Users us ON ic.USERID = us.USERID "
			+ "LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");

	private final StringBuilder innerSelectForOutgoing = new StringBuilder(
			"SELECT ID, "
			+ "Oc.CAUSECODE AS CAUSECODE, "
			+ "COALESCE(us.FIRSTNAME, us.LASTNAME) AS NAME, "
			+ "us.TITLE as TITLE, "
			+ "us.EMPLOYEERECORDNUMBER as RECORDNO,"
			+ "1 OUTGOINGLEGCOUNT, "
			+ "0 AS INCOMINGLEGCOUNT , "
			+ "0 AS INTERNALLEGCOUNT "
			+ "FROM Outgoingcalls oc "
			+ "LEFT JOIN Users us ON Oc.USERID = us.USERID "
			+ "LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");

	/**
	 * Internal calls are read twice, here for the starting user and in innerSelectForEndInternal
	 * for the ending user, so both persons of a call get an internal leg.
	 */
	private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
			"SELECT ID, "
			+ "ints.CAUSECODE AS CAUSECODE, "
			+ "COALESCE(us.FIRSTNAME,us.LASTNAME) AS NAME, "
			+ "us.TITLE as TITLE, "
			+ "us.EMPLOYEERECORDNUMBER as RECORDNO,"
			+ "0 AS OUTGOINGLEGCOUNT, "
			+ "0 AS INCOMINGLEGCOUNT, "
			+ "1 INTERNALLEGCOUNT "
			+ "FROM Internalcalls ints "
			+ "LEFT JOIN Users us ON ints.STARTERUSERID = us.USERID "
			+ "LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");

	private final StringBuilder innerSelectForEndInternal = new StringBuilder(
			"SELECT ID, "
			+ "inte.CAUSECODE AS CAUSECODE,"
			+ "COALESCE(us.FIRSTNAME,us.LASTNAME) AS NAME, "
			+ "us.TITLE as TITLE, "
			+ "us.EMPLOYEERECORDNUMBER as RECORDNO,"
			+ "0 AS OUTGOINGLEGCOUNT, "
			+ "0 AS INCOMINGLEGCOUNT, "
			+ "1 AS INTERNALLEGCOUNT "
			+ "FROM Internalcalls inte "
			+ "LEFT JOIN Users us ON inte.ENDUSERID = us.USERID "
			+ "LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");

	private final StringBuilder select = new StringBuilder("SELECT "
			+ "CASE "
			+ "WHEN F.CAUSECODE IS NULL THEN 'Unknown' "
			+ "WHEN ccd.CAUSECODEDESCRIPTION IS NULL THEN F.CAUSECODE "
			+ "ELSE ccd.CAUSECODEDESCRIPTION + ' (' + F.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT,"
			+ "CCD.CAUSECODEDESCRIPTION AS CAUSECODEDESCRIPTION,"
			+ "F.CAUSECODE AS CAUSECODEID, "
			+ "CASE "
				+ "WHEN SITEROWNO = @limit THEN 'DIGER' "
				+ "ELSE NAME END NAMES, "
			+ "CASE "
				+ "WHEN SITEROWNO = @limit THEN NULL "
				+ "ELSE TITLE END TITLE, "
			+ "CASE "
				+ "WHEN SITEROWNO = @limit THEN NULL "
				+ "ELSE RECORDNO END RECORDNO, "
			+ "SUM(INCOMINGTOTALLEGCOUNT) INCOMINGTOTALLEGCOUNT, "
			+ "SUM(OUTGOINGTOTALLEGCOUNT) OUTGOINGTOTALLEGCOUNT, "
			+ "SUM(INTERNALTOTALLEGCOUNT) INTERNALTOTALLEGCOUNT, "
			+ "SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT)  TOTALLEGCOUNT, "
			+ "INCOMINGTOTALLEGS, "
			+ "OUTGOINGTOTALLEGS, "
			+ "INTERNALTOTALLEGS, "
			+ "TOTALLEGS, "
			+ "TOTALCAUSECODE, "
			+ "DISTINCTPERSONCOUNT, "
			+ "DENSE_RANK() OVER (ORDER BY F.CAUSECODE) AS ROWNUM "
			+ "FROM "
			+ "(SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTPERSONCOUNT) INCOMINGTOTALLEGS, "
			+ "SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTPERSONCOUNT) OUTGOINGTOTALLEGS, "
			+ "SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTPERSONCOUNT) INTERNALTOTALLEGS, "
			+ "(SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTPERSONCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTPERSONCOUNT) + SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTPERSONCOUNT)) TOTALLEGS "
			+ "FROM (SELECT *, "
			+ "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS SITEROWNO, "
			+ "MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTPERSONCOUNT "
			+ "FROM (SELECT *, "
			+ "ROW_NUMBER() OVER (PARTITION BY CAUSECODE ORDER BY INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT DESC, NAME, RECORDNO) AS ROWNO "
			+ "FROM (SELECT CAUSECODE AS CAUSECODE, "
			+ "NAME, "
			+ "TITLE, "
			+ "RECORDNO, "
			+ "INCOMINGTOTALLEGCOUNT, "
			+ "OUTGOINGTOTALLEGCOUNT, "
			+ "INTERNALTOTALLEGCOUNT, "
			+ "SUM(TOTALCAUSECODE) OVER (PARTITION BY CAUSECODE ) AS TOTALCAUSECODE "
			+ "FROM (SELECT DISTINCT CAUSECODE, NAME, TITLE, RECORDNO, "
			+ "SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE , NAME, TITLE, RECORDNO) AS INCOMINGTOTALLEGCOUNT, "
			+ "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, NAME, TITLE, RECORDNO) AS OUTGOINGTOTALLEGCOUNT, "
			+ "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, NAME, TITLE, RECORDNO) AS INTERNALTOTALLEGCOUNT, "
			+ "1 AS TOTALCAUSECODE FROM (");

	private final StringBuilder closeSelect = new StringBuilder(
			" ) A "
			+ ") B "
			+ "GROUP BY CAUSECODE, NAME, TITLE, RECORDNO, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE  "
			+ ") C "
			+ ") D "
			+ "GROUP BY CAUSECODE, NAME, TITLE, RECORDNO, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, ROWNO, TOTALCAUSECODE  "
			+ ") E "
			+ ") F "
			+ "LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = F.CAUSECODE "
			+ "GROUP BY  "
			+ "CCD.CAUSECODEDESCRIPTION,F.CAUSECODE, "
			+ "CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE NAME END, "
			+ "CASE WHEN SITEROWNO = @limit THEN NULL ELSE TITLE END, "
			+ "CASE WHEN SITEROWNO = @limit THEN NULL ELSE RECORDNO END, "
			+ "DISTINCTPERSONCOUNT, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALCAUSECODE, TOTALLEGS "
	);
	/**
	 * Closes SITE_CTE, which was opened by with.
	 */
	private final StringBuilder closeWith = new StringBuilder(" ) ");
	/**
	 * Reading the CTE through a derived table lets addFilter's where and the ORDER BY use the
	 * output column names.
	 */
	private final StringBuilder selectCTE = new StringBuilder(" SELECT * "
			+ "FROM (SELECT * "
			+ "FROM SITE_CTE DCTE) a ");

	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	@Override
	public List<PersonCauseCodeReportEntity> getCallList(CallListReportRequest reportInput) {
		StringBuilder query = reportBuilder(reportInput);
		// Dates are bound in placeholder order, start first, then end. CAUSECODEID is checked for
		// null first because getLong returns 0 for SQL NULL, so the Unknown cause code gets a null
		// ID instead of 0.
		return sortByOthers(jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
				PersonCauseCodeReportEntity.builder()
						.causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
						.causeCodeID(Objects.nonNull(resultSet.getObject("CAUSECODEID")) ? resultSet.getLong("CAUSECODEID") : null)
						.causeCodeDescription(resultSet.getString("CAUSECODEDESCRIPTION"))
						.entityName(resultSet.getString("NAMES"))
						.incomingTotalLegCount(resultSet.getLong("INCOMINGTOTALLEGCOUNT"))
						.outgoingTotalLegCount(resultSet.getLong("OUTGOINGTOTALLEGCOUNT"))
						.internalTotalLegCount(resultSet.getLong("INTERNALTOTALLEGCOUNT"))
						.totalLegCount(resultSet.getLong("TOTALLEGCOUNT"))
						.incomingTotalLegs(resultSet.getLong("INCOMINGTOTALLEGS"))
						.outgoingTotalLegs(resultSet.getLong("OUTGOINGTOTALLEGS"))
						.internalTotalLegs(resultSet.getLong("INTERNALTOTALLEGS"))
						.totalLegs(resultSet.getLong("TOTALLEGS"))
						.distinctEntityCount(resultSet.getLong("DISTINCTPERSONCOUNT"))
						.totalCauseCode(resultSet.getLong("TOTALCAUSECODE"))
						.title((resultSet.getObject("TITLE") == null) ? null : resultSet.getString("TITLE"))
						.recordNo((resultSet.getObject("RECORDNO") == null) ? null : resultSet.getString("RECORDNO"))
						.build(),
				reportInput.getDateStart(),
				reportInput.getDateEnd())
		);
	}

	/**
	 * The append order matters: DECLARE, then the CTE with the four leg selects joined by UNION,
	 * each followed by its own where clause, then the final select, filter and ordering.
	 */
	private StringBuilder reportBuilder(CallListReportRequest request) {
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// A null row count falls back to 5 persons per cause code, counting the DIGER row.
		query.append(declareStart)
				.append("?")
				.append(asDateTime)
				.append(declareEnd)
				.append("?")
				.append(asDateTime)
				.append(siteCountLimit)
				.append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
				.append(with)
				.append(select)
				.append(innerSelectForIncoming)
				.append(clauses.getIncoming())
				.append(union)
				.append(innerSelectForOutgoing)
				.append(clauses.getOutgoing())
				.append(union)
				.append(innerSelectForStarterInternal)
				.append(clauses.getInternalStarter())
				.append(union)
				.append(innerSelectForEndInternal)
				.append(clauses.getInternalEnd())
				.append(closeSelect)
				.append(closeWith);
		// The FETCH count comes from all of SITE_CTE and is never smaller than the filtered row
		// count. Its CASE turns an empty result into 1, because SQL Server rejects a FETCH NEXT of
		// 0 rows.
		selectFromCTE(query);
		// The service groups, sorts, counts and pages the cause codes itself from request.getStart(),
		// so every row that passes the filter is fetched here, from the first one.
		query.append(addFilter(request))
				.append(orderBy)
				.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(" OFFSET 0")
				.append(" ROWS FETCH NEXT (SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM SITE_CTE tm")
				.append(" ) ROWS ONLY");
		// The dates stay "?" placeholders here, so the logged text does not contain their values.
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	private void selectFromCTE(StringBuilder query) {
		query.append(selectCTE);
	}

	/**
	 * Index 0 sorts by cause code text. Indexes 1-4 sort by the cause code's incoming, outgoing,
	 * internal or overall total, break ties on the cause code text, then order persons by their
	 * own count in the same direction. For example, 2 with "desc" gives OUTGOINGTOTALLEGS desc,
	 * CAUSECODEWITHFORMAT asc, OUTGOINGTOTALLEGCOUNT desc.
	 */
	private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();
		if (!Objects.isNull(rowNo) && rowNo >= 0) {
			// Only "asc" or "desc", in any letter case, is copied into the SQL. Any other keyword,
			// a null keyword, a null index, a negative index or an index above 4 gives
			// CAUSECODEWITHFORMAT asc.
			if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
				switch (rowNo) {
					case 0: {
						orderKey.append(" CAUSECODEWITHFORMAT  ").append(orderKeyword);
						break;
					}
					case 1: {
						orderKey
								.append(" INCOMINGTOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" INCOMINGTOTALLEGCOUNT ").append(orderKeyword);
						break;
					}
					case 2: {
						orderKey
								.append(" OUTGOINGTOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" OUTGOINGTOTALLEGCOUNT ").append(orderKeyword);
						break;
					}
					case 3: {
						orderKey
								.append(" INTERNALTOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" INTERNALTOTALLEGCOUNT ").append(orderKeyword);
						break;
					}
					case 4: {
						orderKey
								.append(" TOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" TOTALLEGCOUNT ").append(orderKeyword);
						break;
					}

					default: {
						orderKey.append(" CAUSECODEWITHFORMAT asc ");
						break;
					}
				}
			} else {
				orderKey.append(" CAUSECODEWITHFORMAT asc ");
			}

		} else {
			orderKey.append(" CAUSECODEWITHFORMAT asc ");
		}


		return orderKey;
	}

	// Moves the aggregated "DIGER" row behind the other rows of the same cause code.
	public List<PersonCauseCodeReportEntity> sortByOthers(List<PersonCauseCodeReportEntity> entities) {
		// An empty list skips the loop and comes back unchanged.
		if (entities.size() == 1)return entities;
		// The swap moves DIGER to i + 1, where the next pass finds it again. So [DIGER, a, b] of
		// one cause code becomes [a, DIGER, b] and then [a, b, DIGER]. The ORDER BY keeps all rows
		// of one cause code next to each other.
		for (int i = 0; i < entities.size(); i++) {
			if ("DIGER".equals(entities.get(i).getEntityName())) {
				// The bound check stops at the last row. CAUSECODEWITHFORMAT is never null,
				// because its CASE always yields 'Unknown', the code or the formatted text.
				if (i < entities.size() - 1 && entities.get(i).getCauseCodeWithFormat().equals(entities.get(i + 1).getCauseCodeWithFormat())) {
					Collections.swap(entities, i, i + 1);
				}
			}
		}
		return entities;
	}

	/**
	 * Both bounds apply to DISTINCTPERSONCOUNT, which is the same on every row of a cause code, so
	 * whole cause codes are kept or dropped. Min 2 and max 10 give " DISTINCTPERSONCOUNT >= 2 AND
	 * DISTINCTPERSONCOUNT <=10".
	 */
	private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
		StringBuilder whereClause = new StringBuilder("");
		if (request.getUnitMin() == null && request.getUnitMax() == null) return whereClause;
		if (request.getUnitMin() != null) {
			whereClause.append(" DISTINCTPERSONCOUNT >= ").append(request.getUnitMin());
		}
		if (request.getUnitMax() != null) {
			if (request.getUnitMin() != null) {
				whereClause.append(" AND ");
			}
			// With only a max this starts without a space, which works because addFilter puts "
			// where " before it.
			whereClause.append("DISTINCTPERSONCOUNT <=").append(request.getUnitMax());
		}
		return whereClause;
	}

	/**
	 * Returns an empty string when neither bound is set, so the query then goes straight to ORDER
	 * BY.
	 */
	public String addFilter(CallListReportRequest request) {
		String query = "";
		String unitMinMax = unitMinMaxWhereString(request).toString();
		if (!unitMinMax.equals("")) {
			query += " where " + unitMinMax;
		}
		return query;
	}

	/**
	 * The JdbcTemplate is supplied by Spring through this constructor.
	 */
	public PersonCauseCodeReportRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
