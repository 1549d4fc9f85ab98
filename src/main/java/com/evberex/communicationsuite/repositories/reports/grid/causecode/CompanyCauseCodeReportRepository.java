/*
 * Builds one T-SQL report query that counts incoming, outgoing and internal call legs per cause
 * code and per company, runs it through JdbcTemplate and maps each row to a
 * CompanyCauseCodeReportEntity. getCallList asks reportBuilder for the SQL text and binds the
 * request's start and end dates to the two placeholders in the DECLARE header. reportBuilder joins
 * the fixed fragment fields with the where clauses from FilterSelector, a company limit, an
 * optional company-count filter and an ORDER BY chosen by setOrderAndSort. The mapped rows then
 * pass through sortByOthers, which moves the grouped "DIGER" rows to the end of their cause code.
 */
package com.evberex.communicationsuite.repositories.reports.grid.causecode;

import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.CompanyCauseCodeReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.ICompanyCauseCodeReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanyCauseCodeReportRepository implements ICompanyCauseCodeReportRepository, LoggerSupport {

	/**
	 * Set once by the constructor and used only by getCallList to run the query.
	 */
	private JdbcTemplate jdbcTemplate;

	private final StringBuilder union = new StringBuilder(" UNION ");

	/**
	 * Together with declareEnd, this holds the only two JDBC placeholders in the query, so the
	 * order of the date arguments in getCallList must match: start first, then end.
	 */
	private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (?");

	private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(?");

	private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");

	/**
	 * The limit is appended as a literal integer rather than bound, so the date placeholders stay
	 * the only parameters.
	 */
	private final StringBuilder companyCountLimit = new StringBuilder(", @limit int = ");

	private final StringBuilder with = new StringBuilder("; WITH COMPANY_CTE AS ( ");

	/**
	 * Each branch of the UNION gives one row per call leg, with exactly one of the three leg-count
	 * flags set to 1, so the outer sums yield per-type counts.
	 */
	private final StringBuilder innerSelectForIncoming = new StringBuilder(
			"SELECT ID, ic.CAUSECODE AS CAUSECODE, co.COMPANYNAME, 0 AS OUTGOINGLEGCOUNT, " +
					"1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT FROM Incomingcalls ic " +
					"LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID " +
					"LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");

	private final StringBuilder innerSelectForOutgoing = new StringBuilder(
			" SELECT ID, oc.CAUSECODE AS CAUSECODE,co.COMPANYNAME, 1 OUTGOINGLEGCOUNT, " +
					"0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT FROM Outgoingcalls oc " +
					"LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID " +
					"LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");

	/**
	 * Internal calls are read twice, once through the starter site and once through the end site,
	 * so each side's company is credited. When both sites belong to the same company the two rows
	 * are identical and UNION keeps only one.
	 */
	private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
			"SELECT ID, ints.CAUSECODE AS CAUSECODE, co.COMPANYNAME, 0 AS OUTGOINGLEGCOUNT, " +
					"0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT FROM Internalcalls ints " +
					"LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID " +
					"LEFT JOIN company co ON si.COMPANYID = co.COMPANYID " +
					"LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");

	private final StringBuilder innerSelectForEndInternal = new StringBuilder(
			"SELECT ID, inte.CAUSECODE AS CAUSECODE, co.COMPANYNAME, 0 AS OUTGOINGLEGCOUNT, " +
					"0 AS INCOMINGLEGCOUNT, 1 AS INTERNALLEGCOUNT FROM Internalcalls inte " +
					"LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID " +
					"LEFT JOIN company co ON si.COMPANYID = co.COMPANYID " +
					"LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");

	private final StringBuilder select = new StringBuilder(
			" " + "SELECT CASE WHEN F.CAUSECODE IS NULL THEN 'Unknown' " +
					"WHEN ccd.CAUSECODEDESCRIPTION IS NULL THEN F.CAUSECODE ELSE " +
					"ccd.CAUSECODEDESCRIPTION + ' (' + F.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT," +
					"CCD.CAUSECODEDESCRIPTION AS CAUSECODEDESCRIPTION,F.CAUSECODE AS CAUSECODEID, " +
					"CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END COMPANYNAMES, " +
					"SUM(INCOMINGTOTALLEGCOUNT) INCOMINGTOTALLEGCOUNT, " +
					"SUM(OUTGOINGTOTALLEGCOUNT) OUTGOINGTOTALLEGCOUNT, " +
					"SUM(INTERNALTOTALLEGCOUNT) INTERNALTOTALLEGCOUNT, " +
					"SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + " +
					"SUM(INTERNALTOTALLEGCOUNT) TOTALLEGCOUNT, " +
					"INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALLEGS, " +
					"TOTALCAUSECODE, DISTINCTCOMPANYCOUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODE) AS ROWNUM " +
					"FROM (SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, " +
					"DISTINCTCOMPANYCOUNT) INCOMINGTOTALLEGS, SUM(OUTGOINGTOTALLEGCOUNT) " +
					"OVER (PARTITION BY CAUSECODE, DISTINCTCOMPANYCOUNT) OUTGOINGTOTALLEGS, " +
					"SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTCOMPANYCOUNT) " +
					"INTERNALTOTALLEGS, (SUM(INCOMINGTOTALLEGCOUNT) " +
					"OVER (PARTITION BY CAUSECODE, DISTINCTCOMPANYCOUNT) " +
					"+ SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTCOMPANYCOUNT) + " +
					"SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTCOMPANYCOUNT)) " +
					"TOTALLEGS FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS " +
					"COMPANYROWNO, MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTCOMPANYCOUNT " +
					"FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY CAUSECODE  ORDER BY (INCOMINGTOTALLEGCOUNT + " +
					"OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT) DESC, COMPANYNAME) " +
					"AS ROWNO FROM (SELECT CAUSECODE AS CAUSECODE, COMPANYNAME, INCOMINGTOTALLEGCOUNT, " +
					"OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, SUM(TOTALCAUSECODE) OVER " +
					"(PARTITION BY CAUSECODE) AS TOTALCAUSECODE FROM(SELECT DISTINCT CAUSECODE, " +
					"COMPANYNAME, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, COMPANYNAME) " +
					"AS INCOMINGTOTALLEGCOUNT, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, " +
					"COMPANYNAME) AS OUTGOINGTOTALLEGCOUNT, SUM(INTERNALLEGCOUNT) " +
					"OVER (PARTITION BY CAUSECODE, COMPANYNAME) AS INTERNALTOTALLEGCOUNT,  " +
					"1 AS TOTALCAUSECODE FROM (");

	/**
	 * Closes the derived tables A to F opened by select, in reverse order. Any change to the
	 * nesting in select must be mirrored here.
	 */
	private final StringBuilder closeSelect = new StringBuilder(
			" ) A ) B GROUP BY CAUSECODE, COMPANYNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
					"INTERNALTOTALLEGCOUNT, TOTALCAUSECODE  ) C ) D GROUP BY CAUSECODE, COMPANYNAME, " +
					"INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, ROWNO, TOTALCAUSECODE  ) E ) F " +
					"LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = F.CAUSECODE GROUP BY CCD.CAUSECODEDESCRIPTION," +
					"F.CAUSECODE, CASE WHEN COMPANYROWNO = @limit  THEN 'DIGER' ELSE COMPANYNAME END, DISTINCTCOMPANYCOUNT, " +
					"INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALCAUSECODE, TOTALLEGS ");

	private final StringBuilder closeWith = new StringBuilder(" ) ");

	/**
	 * Wrapping the CTE in a derived table lets the where clause from addFilter refer to the
	 * computed DISTINCTCOMPANYCOUNT column.
	 */
	private final StringBuilder selectCTE = new StringBuilder(" SELECT * FROM " +
			"(SELECT * FROM " +
			"COMPANY_CTE DCTE) a ");

	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	@Override
	public List<CompanyCauseCodeReportEntity> getCallList(CallListReportRequest reportInput) {

		StringBuilder query = reportBuilder(reportInput);

		// CAUSECODEID is checked with getObject first because getLong returns 0 for SQL NULL. This
		// keeps rows with an unknown cause code as null rather than 0.
		return sortByOthers(
		jdbcTemplate.query(query.toString(),
				(ResultSet resultSet , int rowNum) -> CompanyCauseCodeReportEntity.builder()
				.causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
				.causeCodeID(Objects.nonNull(resultSet.getObject("CAUSECODEID")) ?
										Long.valueOf(resultSet.getLong("CAUSECODEID")) : null
					)
					.causeCodeDescription(resultSet.getString("CAUSECODEDESCRIPTION"))
					.entityName(resultSet.getString("COMPANYNAMES"))
					.incomingTotalLegCount(resultSet.getLong("INCOMINGTOTALLEGCOUNT"))
					.outgoingTotalLegCount(resultSet.getLong("OUTGOINGTOTALLEGCOUNT"))
					.internalTotalLegCount(resultSet.getLong("INTERNALTOTALLEGCOUNT"))
					.totalLegCount(resultSet.getLong("TOTALLEGCOUNT"))
					.incomingTotalLegs(resultSet.getLong("INCOMINGTOTALLEGS"))
					.outgoingTotalLegs(resultSet.getLong("OUTGOINGTOTALLEGS"))
					.internalTotalLegs(resultSet.getLong("INTERNALTOTALLEGS"))
					.totalLegs(resultSet.getLong("TOTALLEGS"))
					.distinctEntityCount(resultSet.getLong("DISTINCTCOMPANYCOUNT"))
					.totalCauseCode(resultSet.getLong("TOTALCAUSECODE"))
					.build(),
				reportInput.getDateStart(), reportInput.getDateEnd()));
	}

	private StringBuilder reportBuilder(CallListReportRequest request) {

		// The four clause strings are placed directly after their matching inner select, so each
		// must be valid SQL that can follow those FROM/JOIN lines.
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

		StringBuilder query = new StringBuilder();

		query.append(declareStart)
				.append(asDateTime)
				.append(declareEnd)
				.append(asDateTime)
				.append(companyCountLimit)
				.append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
				.append(with)
				.append(select)
				.append(innerSelectForIncoming).append(clauses.getIncoming()).append(union)
				.append(innerSelectForOutgoing).append(clauses.getOutgoing()).append(union)
				.append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(union)
				.append(innerSelectForEndInternal).append(clauses.getInternalEnd())
				.append(closeSelect)
				.append(closeWith);

		// The CTE select must come before addFilter's where clause and the ORDER BY, or the
		// appended text would not form a valid statement.
		selectFromCTE(query);
		query.append(addFilter(request))
				.append(orderBy)
				.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(" OFFSET 0")
				.append(" ROWS FETCH NEXT (SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM COMPANY_CTE tm")
				.append(" ) ROWS ONLY");
		// Logs the full SQL text at debug level.
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	private void selectFromCTE(StringBuilder query) {
		query.append(selectCTE);
	}

	/**
	 * Maps a column index to ORDER BY text. The keyword is only spliced in after it matches asc or
	 * desc (case ignored). A null, negative or unknown index, or any other keyword, falls back to
	 * CAUSECODEWITHFORMAT asc. Example: index 2 with "desc" gives " OUTGOINGTOTALLEGS desc
	 * ,CAUSECODEWITHFORMAT asc, OUTGOINGTOTALLEGCOUNT desc". Rows of one cause code stay together,
	 * ordered by their per-company count.
	 */
	private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();
		if (!Objects.isNull(rowNo) && rowNo >= 0) {
			if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword
					.equalsIgnoreCase("desc"))) {
				switch (rowNo) {
					case 0:
						orderKey.append(" CAUSECODEWITHFORMAT  ").append(orderKeyword);
						break;
					case 1:
						orderKey.append(" INCOMINGTOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" INCOMINGTOTALLEGCOUNT ").append(orderKeyword);
						break;
					case 2:
						orderKey.append(" OUTGOINGTOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" OUTGOINGTOTALLEGCOUNT ").append(orderKeyword);
						break;
					case 3:
						orderKey.append(" INTERNALTOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" INTERNALTOTALLEGCOUNT ").append(orderKeyword);
						break;
					case 4:
						orderKey.append(" TOTALLEGS ").append(orderKeyword)
								.append(" ,CAUSECODEWITHFORMAT asc, ")
								.append(" TOTALLEGCOUNT ").append(orderKeyword);
						break;
					default:
						orderKey.append(" CAUSECODEWITHFORMAT asc ");
						break;
				}
			} else {
				orderKey.append(" CAUSECODEWITHFORMAT asc ");
			}
		} else {
			orderKey.append(" CAUSECODEWITHFORMAT asc ");
		}
		return orderKey;
	}

	// Moves each aggregated "DIGER" row behind the following row of the same cause code
	public List<CompanyCauseCodeReportEntity> sortByOthers(List<CompanyCauseCodeReportEntity> entities) {
		// A single-row list is returned as is, and an empty list passes through the loop
		// unchanged.
		if (entities.size() == 1)
			return entities;
		// The list is modified in place. After a swap the loop moves to i + 1, which now holds the
		// same DIGER row, so it keeps sinking while the next row shares its cause code. Example:
		// [A, DIGER, B, C] of one code becomes [A, B, C, DIGER].
		for (int i = 0; i < entities.size(); i++) {
			if ("DIGER".equals(entities.get(i).getEntityName())) {
				if (i < (entities.size() - 1))
					if (entities.get(i).getCauseCodeWithFormat()
							.equals(entities.get(i + 1).getCauseCodeWithFormat()))
						Collections.swap(entities, i, i + 1);
			}
		}
		return entities;
	}

	/**
	 * Builds the company-count condition on DISTINCTCOMPANYCOUNT. It returns an empty builder when
	 * both bounds are null. Example: min 2 and max 10 give " DISTINCTCOMPANYCOUNT >= 2 AND
	 * DISTINCTCOMPANYCOUNT <=10". With only one bound set there is no AND.
	 */
	private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
		StringBuilder whereClause = new StringBuilder("");
		if ((request.getUnitMin() == null) && (request.getUnitMax() == null))
			return whereClause;
		if (request.getUnitMin() != null) {
			whereClause.append(" DISTINCTCOMPANYCOUNT >= ").append(request.getUnitMin());
		}
		if (request.getUnitMax() != null) {
			if (request.getUnitMin() != null) {
				whereClause.append(" AND ");
			}
			whereClause.append("DISTINCTCOMPANYCOUNT <=").append(request.getUnitMax());
		}
		return whereClause;

	}

	/**
	 * Adds the where keyword only when unitMinMaxWhereString produced a condition. Otherwise it
	 * returns an empty string and the CTE select goes straight to ORDER BY.
	 */
	public String addFilter(CallListReportRequest request) {
		String query ="";
		String unitMinMax = unitMinMaxWhereString(request).toString();
		if (!unitMinMax.equals(""))
			query += " where " + unitMinMax;
		return query;
	}
	
	public CompanyCauseCodeReportRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
