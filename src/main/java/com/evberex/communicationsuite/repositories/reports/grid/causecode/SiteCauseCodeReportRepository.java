/*
 * Builds and runs one T-SQL report that counts call legs per cause code and site, merging each
 * cause code's lower-ranked sites into one 'DIGER' row. getCallList asks reportBuilder for the
 * query text. That text joins a DECLARE header, a SITE_CTE over the union of four leg selects
 * filtered by FilterSelector clauses, the optional site-count filter from addFilter and the ORDER
 * BY from setOrderAndSort. getCallList then maps each row to SiteCauseCodeReportEntity and passes
 * the list through sortByOthers. The SQL fragments are final fields that are only read and copied
 * into a fresh builder on each call.
 */
package com.evberex.communicationsuite.repositories.reports.grid.causecode;

import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.SiteCauseCodeReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.ISiteCauseCodeReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok generates a constructor taking only jdbcTemplate, because every other field is final and
 * already initialized.
 */
@Repository
@AllArgsConstructor
public class SiteCauseCodeReportRepository implements ISiteCauseCodeReportRepository, LoggerSupport {

	private JdbcTemplate jdbcTemplate;

	private final StringBuilder union = new StringBuilder(" UNION ");
	/**
	 * Together with declareEnd and the two asDateTime appends this yields two ? placeholders,
	 * which getCallList binds to the request's start and end dates in that order.
	 */
	private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (? ");
	private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(? ");
	private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
	private final StringBuilder siteCountLimit = new StringBuilder(", @limit int =  ");
	/**
	 * The leading semicolon ends the DECLARE statement, which T-SQL requires before a WITH that
	 * opens a CTE.
	 */
	private final StringBuilder with = new StringBuilder("; WITH SITE_CTE AS ( ");
	/**
	 * Each leg select emits one row per call with a 1 in exactly one of the three count columns,
	 * so summing those columns later counts legs by direction.
	 */
	private final StringBuilder innerSelectForIncoming = new StringBuilder("SELECT ID, ic.CAUSECODE AS CAUSECODE,si.SITENAME, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT  FROM  Incomingcalls ic LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");
	private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT ID, oc.CAUSECODE AS CAUSECODE,si.SITENAME, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT , 0 AS INTERNALLEGCOUNT FROM Outgoingcalls oc LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");
	/**
	 * Internal calls are read twice, credited here to the starter site and in
	 * innerSelectForEndInternal to the end site.
	 */
	private final StringBuilder innerSelectForStarterInternal = new StringBuilder("SELECT ID, ints.CAUSECODE AS CAUSECODE, si.SITENAME, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT FROM Internalcalls ints LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ");
	private final StringBuilder innerSelectForEndInternal = new StringBuilder("SELECT ID, inte.CAUSECODE AS CAUSECODE, si.SITENAME, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1  INTERNALLEGCOUNT FROM Internalcalls inte LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ");
	private final StringBuilder select = new StringBuilder(
			" SELECT CASE WHEN F.CAUSECODE IS NULL THEN 'Unknown' WHEN ccd.CAUSECODEDESCRIPTION IS NULL THEN F.CAUSECODE ELSE ccd.CAUSECODEDESCRIPTION + ' (' + F.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT,CCD.CAUSECODEDESCRIPTION AS CAUSECODEDESCRIPTION, F.CAUSECODE AS CAUSECODEID, CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END SITENAMES, SUM(INCOMINGTOTALLEGCOUNT) INCOMINGTOTALLEGCOUNT, SUM(OUTGOINGTOTALLEGCOUNT) OUTGOINGTOTALLEGCOUNT, SUM(INTERNALTOTALLEGCOUNT) INTERNALTOTALLEGCOUNT, SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) TOTALLEGCOUNT, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALLEGS, TOTALCAUSECODE, DISTINCTSITECOUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODE) AS ROWNUM FROM (SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTSITECOUNT) INCOMINGTOTALLEGS, SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTSITECOUNT) OUTGOINGTOTALLEGS, SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTSITECOUNT) INTERNALTOTALLEGS, (SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTSITECOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTSITECOUNT) + SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DISTINCTSITECOUNT)) TOTALLEGS FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS SITEROWNO, MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTSITECOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY CAUSECODE ORDER BY (INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT) DESC, SITENAME) AS ROWNO FROM (SELECT CAUSECODE AS CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, SUM(TOTALCAUSECODE) OVER (PARTITION BY CAUSECODE) AS TOTALCAUSECODE FROM (SELECT DISTINCT CAUSECODE, SITENAME, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME) AS INCOMINGTOTALLEGCOUNT, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME) AS OUTGOINGTOTALLEGCOUNT, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, SITENAME) AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM (");
	/**
	 * Closes the levels opened by select and joins the descriptions for the labels:
	 * CAUSECODEWITHFORMAT is 'Unknown' for a null code, the bare code when no description exists,
	 * otherwise 'description (code)'.
	 */
	private final StringBuilder closeSelect = new StringBuilder(
			" ) A ) B GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE  ) C ) D GROUP BY CAUSECODE, SITENAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, ROWNO, TOTALCAUSECODE  ) E ) F LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = F.CAUSECODE GROUP BY CCD.CAUSECODEDESCRIPTION,F.CAUSECODE, CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END, DISTINCTSITECOUNT, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALCAUSECODE, TOTALLEGS ");
	private final StringBuilder closeWith = new StringBuilder(" ) ");
	/**
	 * The WHERE from addFilter and the ORDER BY attach to this outer select, so the site-count
	 * filter works on the CTE's DISTINCTSITECOUNT column.
	 */
	private final StringBuilder selectCTE = new StringBuilder(
			" SELECT * FROM (SELECT * FROM SITE_CTE DCTE) a ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	@Override
	public List<SiteCauseCodeReportEntity> getCallList(final CallListReportRequest reportInput) {
		StringBuilder query = reportBuilder(reportInput);
		// getObject is checked first because getLong returns 0 for SQL NULL, which would make a
		// missing cause code look like code 0. With companyNameTrim set, the site name keeps only
		// the text after its first comma, trimmed: 'X, Site A' becomes 'Site A'. A name without a
		// comma gives indexOf -1, so the whole name is kept, which leaves 'DIGER' intact for
		// sortByOthers.
		return sortByOthers(jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> SiteCauseCodeReportEntity.builder()
				.causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT")).causeCodeID(
						Objects.nonNull(resultSet.getObject("CAUSECODEID")) ? resultSet.getLong("CAUSECODEID") : null)
				.causeCodeDescription(resultSet.getString("CAUSECODEDESCRIPTION"))
				.entityName(reportInput.getCompanyNameTrim() && Objects.nonNull(resultSet.getString("SITENAMES")) ? resultSet.getString("SITENAMES")
						.substring(resultSet.getString("SITENAMES").indexOf(",") + 1).trim()
						: resultSet.getString("SITENAMES"))
				.incomingTotalLegCount(resultSet.getLong("INCOMINGTOTALLEGCOUNT"))
				.outgoingTotalLegCount(resultSet.getLong("OUTGOINGTOTALLEGCOUNT"))
				.internalTotalLegCount(resultSet.getLong("INTERNALTOTALLEGCOUNT"))
				.totalLegCount(resultSet.getLong("TOTALLEGCOUNT"))
				.incomingTotalLegs(resultSet.getLong("INCOMINGTOTALLEGS"))
				.outgoingTotalLegs(resultSet.getLong("OUTGOINGTOTALLEGS"))
				.internalTotalLegs(resultSet.getLong("INTERNALTOTALLEGS"))
				.totalLegs(resultSet.getLong("TOTALLEGS"))
				.distinctEntityCount(resultSet.getLong("DISTINCTSITECOUNT"))
				.totalCauseCode(resultSet.getLong("TOTALCAUSECODE")).build(), reportInput.getDateStart(),
				reportInput.getDateEnd()));
	}

	/**
	 * this method builds query
	 */
	private StringBuilder reportBuilder(final CallListReportRequest request) {
		final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		final StringBuilder query = new StringBuilder();
		// A null row value falls back to 5 for @limit. closeSelect follows the last leg select and
		// closes the derived table formed by the four unioned selects.
		query.append(declareStart).append(asDateTime).append(declareEnd)
				.append(asDateTime).append(siteCountLimit)
				.append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(with).append(select)
				.append(innerSelectForIncoming).append(clauses.getIncoming()).append(union)
				.append(innerSelectForOutgoing).append(clauses.getOutgoing()).append(union)
				.append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(union)
				.append(innerSelectForEndInternal).append(clauses.getInternalEnd()).append(closeSelect)
				.append(closeWith);
		selectFromCTE(query);
		// OFFSET/FETCH needs an ORDER BY, which setOrderAndSort never leaves empty. FETCH NEXT
		// takes the CTE's row count, so every row is returned; the CASE turns a count of 0 into 1
		// because FETCH needs a positive count.
		query.append(addFilter(request)).append(orderBy)
				.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET 0")
				.append(" ROWS FETCH NEXT ( SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM SITE_CTE tm")
				.append(") ROWS ONLY");
		getLogger().debug("QUERY:: " + query.toString());

		return query;
	}

	private void selectFromCTE(StringBuilder query) {
		query.append(selectCTE);
	}

	/**
	 * Builds the ORDER BY part from the column index and the sort keyword (asc/desc).
	 */
	private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();
		// A null or negative index sorts by cause code ID. A valid index with a keyword other than
		// asc or desc, in any letter case, falls back to the formatted cause code ascending, so
		// only those two keywords reach the SQL text.
		if (!Objects.isNull(rowNo) && rowNo >= 0) {
			if (Objects.nonNull(orderKeyword)
					&& (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
				switch (rowNo) {
				case 0:
					orderKey.append(" CAUSECODEWITHFORMAT  ").append(orderKeyword);
					break;
				// Indexes 1 to 4 sort by the per-cause-code total, then by the cause code label so
				// a code's rows stay together, then by the per-site count; index 1 with desc
				// yields ' INCOMINGTOTALLEGS desc ,CAUSECODEWITHFORMAT asc,  INCOMINGTOTALLEGCOUNT
				// desc'.
				case 1:
					orderKey.append(" INCOMINGTOTALLEGS ").append(orderKeyword)
							.append(" ,CAUSECODEWITHFORMAT asc, ").append(" INCOMINGTOTALLEGCOUNT ").append(orderKeyword);
					break;
				case 2:
					orderKey.append(" OUTGOINGTOTALLEGS ").append(orderKeyword)
							.append(" ,CAUSECODEWITHFORMAT asc, ").append(" OUTGOINGTOTALLEGCOUNT ").append(orderKeyword);
					break;
				case 3:
					orderKey.append(" INTERNALTOTALLEGS ").append(orderKeyword)
							.append(" ,CAUSECODEWITHFORMAT asc, ").append(" INTERNALTOTALLEGCOUNT ").append(orderKeyword);
					break;
				case 4:
					orderKey.append(" TOTALLEGS ").append(orderKeyword).append(" ,CAUSECODEWITHFORMAT asc, ")
							.append(" TOTALLEGCOUNT ").append(orderKeyword);
					break;
				// Indexes above 4 sort the same way as an invalid keyword.
				default:
					orderKey.append(" CAUSECODEWITHFORMAT asc ");
					break;
				}
			} else {
				orderKey.append(" CAUSECODEWITHFORMAT asc ");
			}
		} else {
			orderKey.append(" CAUSECODEID asc ");
		}
		return orderKey;
	}

	// Moves the "DIGER" row behind the other rows of the same cause code.
	public List<SiteCauseCodeReportEntity> sortByOthers(final List<SiteCauseCodeReportEntity> entities) {
		// An empty list skips the loop as well; the list is changed in place and returned.
		if (entities.size() == 1)
			return entities;
		// After a swap the 'DIGER' row sits at i+1, which the next iteration checks again, so one
		// pass moves it to the end of its cause code's run: at index 0 followed by three rows of
		// the same code, it ends at index 3.
		for (int i = 0; i < entities.size(); i++) {
			if ("DIGER".equals(entities.get(i).getEntityName()) && (i < (entities.size() - 1))
					&& entities.get(i).getCauseCodeWithFormat()
							.equals(entities.get(i + 1).getCauseCodeWithFormat())) {
				Collections.swap(entities, i, (i + 1));
			}
		}
		return entities;
	}

	private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
		StringBuilder whereClause = new StringBuilder("");
		// With both bounds absent the builder stays empty, which addFilter reads as no filter.
		if (request.getUnitMin() == null && request.getUnitMax() == null)
			return whereClause;
		if (request.getUnitMin() != null) {
			whereClause.append(" DISTINCTSITECOUNT >= ").append(request.getUnitMin());
		}

		// With both bounds set, min 2 and max 10 yield ' DISTINCTSITECOUNT >= 2 AND
		// DISTINCTSITECOUNT <=10'. DISTINCTSITECOUNT is per cause code, so a cause code's rows are
		// kept or dropped together.
		if (request.getUnitMax() != null) {
			if (request.getUnitMin() != null) {
				whereClause.append(" AND ");
			}
			whereClause.append("DISTINCTSITECOUNT <=").append(request.getUnitMax());
		}

		return whereClause;
	}

	public String addFilter(final CallListReportRequest request) {
		String query = "";
		String unitMinMax = unitMinMaxWhereString(request).toString();
		// ' where ' is added only for a non-empty condition, so without bounds the outer select
		// goes straight to ORDER BY.
		if (!unitMinMax.equals("")) {
			query = query + " where " + unitMinMax;
		}
		return query;

	}
}
