/*
 * Counts sent emails from EmailQueue per site and per email status, with columns for scheduled,
 * export, system notification, system alarm and missed-call emails. Both public methods build one
 * T-SQL statement by appending the same fixed fragments in a set nesting order, so every opened
 * parenthesis gets closed. getSiteReport keeps one page of dense-ranked sites, and getTotal adds
 * all sites into one row of grand totals. The request supplies the sorting, the value range
 * filters and the bounds on distinct statuses, and SentFavouriteReportFilterSelector supplies the
 * email-level WHERE text.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportSiteTypeRepository implements ISentFavouriteReportSiteTypeRepository, LoggerSupport {
	/**
	 * Set once by the constructor; both report methods run their built SQL through it.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Declares the T-SQL variable that the CASE expressions compare row numbers against; the
	 * builders append its value right after, using 5 when the request gives no row count.
	 */
	private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
	/**
	 * Correlated on eq.USERID, so it only works inside the CROSS APPLY that ends the EmailQueue
	 * select, where it gives each email its sender's site, department and user fields.
	 */
	private final StringBuilder selectUsers = new StringBuilder(
			" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, USERTYPE AS USERTYPE, PROFILEID as PROFILEID, USERNAME AS USERNAME," +
					"EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
	/**
	 * Wraps the user lookup so each email also gets its site's COMPANYID; it must be followed by
	 * selectUsers and then closeDistinctOrganization.
	 */
	private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, " +
			"tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");
	private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

	private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");

	private final StringBuilder selectTop = new StringBuilder(
		" SELECT EMAILSTATUS, SITEID, CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END    SITENAME, COMPANYNAME, SUM(TOTALSCHEDULED) TOTALSCHEDULED, SUM(TOTALEXPORT) TOTALEXPORT, " +
				"SUM(TOTALSYSTEMNOTIFICATION)                                        TOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM)                                           TOTALSYSTEMALARM, " +
				"SUM(TOTALMISSEDCALLNOTIFICATION)  TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL)                                           TOTAL, SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, " +
				"SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL, SITEROWNO, DISTINCTCOUNT,  " +
				"DENSE_RANK() OVER ( ");
	private final StringBuilder select = new StringBuilder(
		" ) DENSERANK FROM ( SELECT *, SUM(TOTALSCHEDULED) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED, SUM(TOTALEXPORT) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALEXPORT, " +
				"SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION, " +
				"SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM, " +
				"SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTAL, DATEDIFF(SECOND, " +
				"MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION " +
				"FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS SITEROWNO, MAX(ROWNO) OVER (PARTITION BY SITEID)           AS DISTINCTCOUNT FROM (SELECT *, " +
				"ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY EMAILSTATUS) AS ROWNO " +
				"FROM (SELECT DISTINCT EMAILSTATUS, sentReports.SITEID, COMPANYNAME, SITENAME, SUM(SCHEDULED) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED, " +
				"SUM(EXPORT) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALEXPORT, SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS " +
				"TOTALSYSTEMNOTIFICATION, SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.SITEID, " +
				"sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, SUM(MISSEDCALLNOTIFICATION) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( " +
				"PARTITION BY sentReports.SITEID, " +
				"sentReports.EMAILSTATUS) AS TOTAL, MAX(SENTTIME) OVER ( PARTITION BY sentReports.SITEID)                AS MAXSENTTIME, MIN(SENTTIME) OVER ( " +
				"PARTITION BY sentReports.SITEID)                AS MINSENTTIME " +
				"FROM( SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 " +
				"ELSE eq.STATUS END  EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END   DESCRIPTION, " +
				"CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS " +
				"FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11  WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END          REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 ELSE 0 END SCHEDULED, CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL THEN 1 ELSE 0 END     EXPORT, CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   SYSTEMNOTIFICATION, CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM, CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION, 1                AS           TOTAL, ert.SERVER, ert.IP, SITEID, COMPANYID, DEPARTMENTID, USERID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID " +
				"FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
				"CROSS APPLY ( ");
	/**
	 * Closes the CROSS APPLY as A and must directly follow closeDistinctOrganization.
	 */
	private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
	/**
	 * Closes the per-email select as sentReports. The sent-email WHERE text is appended right
	 * after it, so it filters single emails before any sums are taken.
	 */
	private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports " +
			"LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company " +
			"Co ON sentReports.COMPANYID = Co.COMPANYID ");
	/**
	 * Closes the window-function levels B to E. In the paged query the value and unit filters
	 * follow here and remove E rows before grouping.
	 */
	private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");

	/**
	 * Groups by the same CASE on SITENAME that selectTop outputs, not by SITENAME itself, which is
	 * why sorting by site name wraps it in MIN; it also closes the selectTop level as F.
	 */
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY EMAILSTATUS, DISTINCTCOUNT, SITEROWNO, SITEID, CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END, COMPANYNAME, " +
			"SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL ) F ");
	/**
	 * RCOUNT counts distinct DENSERANK values, that is, the sites left after filtering rather than
	 * the rows.
	 */
	private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, SUM(TOTALEXPORT) AS GRANDTOTALEXPORT, " +
			"SUM(TOTALSYSTEMNOTIFICATION) AS GRANDTOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, " +
			"SUM(TOTAL) AS GRANDTOTAL FROM ( ");

	/**
	 * Used twice in the paged query: inside DENSE_RANK() OVER and for the final row order.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	@Override
	public List<SentFavouriteReport> getSiteReport(CallListReportRequest request) {
		StringBuilder query = this.reportBuilder(request);
		// Each row is one site and status pair on the page; the SUMOF columns repeat the site's
		// totals on each of its rows, and DENSERANK tells which site a row belongs to.
		return this.jdbcTemplate.query(query.toString(), (rs, rowNum) ->
				SentFavouriteReport.builder()
						.status(rs.getInt("EMAILSTATUS"))
						.companyName(rs.getString("COMPANYNAME"))
						.siteName(rs.getString("SITENAME"))
						.systemAlarm(rs.getLong("TOTALSYSTEMALARM"))
						.systemNotification(rs.getLong("TOTALSYSTEMNOTIFICATION"))
						.missedCallNotification(rs.getLong("TOTALMISSEDCALLNOTIFICATION"))
						.scheduled(rs.getLong("TOTALSCHEDULED"))
						.export(rs.getLong("TOTALEXPORT"))
						.rowTotal(rs.getLong("TOTAL"))
						.totalSystemAlarm(rs.getLong("SUMOFTOTALSYSTEMALARM"))
						.totalSystemNotification(rs.getLong("SUMOFTOTALSYSTEMNOTIFICATION"))
						.totalMissedCallNotification(rs.getLong("SUMOFTOTALMISSEDCALLNOTIFICATION"))
						.totalScheduled(rs.getLong("SUMOFTOTALSCHEDULED"))
						.totalExport(rs.getLong("SUMOFTOTALEXPORT"))
						.totalRowTotal(rs.getLong("SUMOFTOTAL"))
						.distinctEntityCount(rs.getLong("DISTINCTCOUNT"))
						.denseRank(rs.getLong("DENSERANK"))
						.build());
	}

	@Override
	public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
		StringBuilder query = this.reportTotalBuilder(request);
		// queryForObject expects exactly one row, which an aggregate select without GROUP BY
		// always returns; if no emails match, the sums are SQL NULL and getLong reads them as 0.
		return this.jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
				CountsOfSentFavouriteReport.builder()
						.rCount(rs.getLong("RCOUNT"))
						.systemAlarmCount(rs.getLong("GRANDTOTALSYSTEMALARM"))
						.systemNotificationCount(rs.getLong("GRANDTOTALSYSTEMNOTIFICATION"))
						.missedCallNotificationCount(rs.getLong("GRANDTOTALMISSEDCALLNOTIFICATION"))
						.scheduledCount(rs.getLong("GRANDTOTALSCHEDULED"))
						.exportCount(rs.getLong("GRANDTOTALEXPORT"))
						.totalCount(rs.getLong("GRANDTOTAL"))
						.build());
	}

	/**
	 * Builds the paged site report query; rows are limited to the requested dense-rank window.
	 *
	 * @param request {@link CallListReportRequest}
	 * @return {@link StringBuilder}
	 */
	private StringBuilder reportBuilder(CallListReportRequest request) {
		// Only the sent-email clause of the result is used.
		SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

		StringBuilder query = new StringBuilder();
		query.append(this.declareRowLimit)
				.append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
				.append(this.selectAll)
				.append(this.selectTop)
				.append(this.orderBy)
				.append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(this.select)
				.append(this.selectDistinctOrganization)
				.append(this.selectUsers)
				.append(this.closeDistinctOrganization)
				.append(this.firstCloseSelect)
				.append(this.secondCloseSelect)
				.append(clauses.getSentEmailClause().toString())
				.append(this.restOfCloseSelect)
				.append(this.addFilterValuesAndUnitCount(request))
				.append(this.groupBy)
				.append(" WHERE DENSERANK BETWEEN ")
				.append(request.getStart() + 1)
				.append(" AND ")
				.append(request.getStart() + request.getLength())
				.append(this.orderBy)
				.append("DENSERANK, SITEROWNO");
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Builds the query that sums up the grand totals of the site report.
	 *
	 * @param request {@link CallListReportRequest}
	 * @return {@link StringBuilder}
	 */
	private StringBuilder reportTotalBuilder(CallListReportRequest request) {
		SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

		StringBuilder query = new StringBuilder();
		// Same fragment chain as reportBuilder, but wrapped in selectGrandTotal and with no rank
		// window, so the totals cover every site.
		query.append(this.declareRowLimit)
				.append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
				.append(this.selectGrandTotal)
				.append(this.selectTop)
				.append(this.orderBy)
				.append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(this.select)
				.append(this.selectDistinctOrganization)
				.append(this.selectUsers)
				.append(this.closeDistinctOrganization)
				.append(this.firstCloseSelect)
				.append(this.secondCloseSelect)
				.append(clauses.getSentEmailClause().toString())
				.append(this.restOfCloseSelect)
				.append(this.groupBy)
				.append(this.addFilterValuesAndUnitCount(request));
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Maps the column index to its ORDER BY expression; only "asc" and "desc" are accepted as sort keywords.
	 *
	 * @param rowNo  column index
	 * @param sortBy sort keyword
	 * @return {@link StringBuilder}
	 */
	private StringBuilder setOrderAndSort(Integer rowNo, String sortBy) {
		StringBuilder orderKey = new StringBuilder();
		// An index outside 0 to 6, or a keyword other than asc or desc in any case, falls back to
		// ascending site-name order, so only those two words reach the SQL. Example: index 4 with
		// DESC gives "SUMOFTOTALSCHEDULED DESC,SITEID ".
		if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 6)
			if (Objects.nonNull(sortBy) && (sortBy.equalsIgnoreCase("asc") || sortBy.equalsIgnoreCase("desc")))
				switch (rowNo) {
					// Every choice ends in SITEID, so sites with equal totals still get separate
					// dense ranks.
					case 1: {
						orderKey.append("SUMOFTOTALSYSTEMALARM ").append(sortBy).append(",SITEID ");
					}
					break;
					case 2: {
						orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ").append(sortBy).append(",SITEID ");
					}
					break;
					case 3: {
						orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ").append(sortBy).append(",SITEID ");
					}
					break;
					case 4: {
						orderKey.append("SUMOFTOTALSCHEDULED ").append(sortBy).append(",SITEID ");
					}
					break;
					case 5: {
						orderKey.append("SUMOFTOTALEXPORT ").append(sortBy).append(",SITEID ");
					}
					break;
					case 6: {
						orderKey.append("SUMOFTOTAL ").append(sortBy).append(",SITEID ");
					}
					break;
					// Only index 0 reaches here; it sorts by site name in the requested direction.
					default: {
						orderKey.append("MIN(SITENAME) ").append(sortBy).append(",SITEID ");
					}
					break;
				}
			else
				orderKey.append("MIN(SITENAME),SITEID ");
		else
			orderKey.append("MIN(SITENAME),SITEID ");
		return orderKey;
	}

	/**
	 * Builds the WHERE part for the value range filters and the distinct unit count limits.
	 *
	 * @param request {@link CallListReportRequest}
	 * @return {@link StringBuilder}
	 */
	private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
		// Stays empty when there are no value filters and no unit bounds, so nothing is added to
		// the query.
		StringBuilder result = new StringBuilder();
		if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
			result.append(" WHERE ");
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				// Ids 1 to 6 pick the same per-site total columns as sort indexes 1 to 6; any
				// other id adds no condition.
				if (request.getValueFilters().get(i).getId() == 1) {
					result.append(" (SUMOFTOTALSYSTEMALARM BETWEEN ")
							.append(request.getValueFilters().get(i).getMin())
							.append(" AND ")
							.append(request.getValueFilters().get(i).getMax())
							.append(") ");
					// The AND is decided by position in the list, not by whether the next filter's
					// id is known.
					if ((request.getValueFilters().size() - 1) > i)
						result.append(" AND ");
				} else if (request.getValueFilters().get(i).getId() == 2) {
					result.append(" (SUMOFTOTALSYSTEMNOTIFICATION BETWEEN ")
							.append(request.getValueFilters().get(i).getMin())
							.append(" AND ")
							.append(request.getValueFilters().get(i).getMax())
							.append(") ");
					if ((request.getValueFilters().size() - 1) > i)
						result.append(" AND ");
				} else if (request.getValueFilters().get(i).getId() == 3) {
					result.append(" (SUMOFTOTALMISSEDCALLNOTIFICATION BETWEEN ")
							.append(request.getValueFilters().get(i).getMin())
							.append(" AND ")
							.append(request.getValueFilters().get(i).getMax())
							.append(") ");
					if ((request.getValueFilters().size() - 1) > i)
						result.append(" AND ");
				} else if (request.getValueFilters().get(i).getId() == 4) {
					result.append(" (SUMOFTOTALSCHEDULED BETWEEN ")
							.append(request.getValueFilters().get(i).getMin())
							.append(" AND ")
							.append(request.getValueFilters().get(i).getMax())
							.append(") ");
					if ((request.getValueFilters().size() - 1) > i)
						result.append(" AND ");
				} else if (request.getValueFilters().get(i).getId() == 5) {
					result.append(" (SUMOFTOTALEXPORT BETWEEN ")
							.append(request.getValueFilters().get(i).getMin())
							.append(" AND ")
							.append(request.getValueFilters().get(i).getMax())
							.append(") ");
					if ((request.getValueFilters().size() - 1) > i)
						result.append(" AND ");
				} else if (request.getValueFilters().get(i).getId() == 6) {
					result.append(" (SUMOFTOTAL BETWEEN ")
							.append(request.getValueFilters().get(i).getMin())
							.append(" AND ")
							.append(request.getValueFilters().get(i).getMax())
							.append(") ");
					if ((request.getValueFilters().size() - 1) > i)
						result.append(" AND ");
				}
			}
			// Receives the text after the loop, which ends in AND when the last filter's id is
			// outside 1 to 6.
			SentReportsUtil.dropDanglingCondition(result);
		}
		if (request.getUnitMin() != null || request.getUnitMax() != null) {
			// Joins with AND when the value filters already opened a WHERE. Example: unit min 2
			// and max 4 with no value filters give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT
			// <= 4".
			result.append((result.length() == 0) ? " WHERE " : " AND ");
			if (request.getUnitMin() != null)
				result.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
			if (request.getUnitMax() != null) {
				if (request.getUnitMin() != null)
					result.append(" AND ");
				result.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
			}
		}
		return result;
	}

	public SentFavouriteReportSiteTypeRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

}
