/*
 * Builds and runs SQL Server queries that count sent emails from EmailQueue per user, split by
 * email status and by category, and a grand-total query over the same data. reportBuilder and
 * reportTotalBuilder put the same nested statement together from the shared StringBuilder
 * fragments. They add the sort key from setOrderAndSort and the filter conditions from
 * addFilterValuesAndUnitCount, and getPersonReport and getTotal run the result through
 * JdbcTemplate. Arguments are positional, so queryArgs must add values in the order the builders
 * write their ? placeholders: the row limit for @limit first, then two per value filter, then the
 * unit bounds. The fragment fields are only read, each call appending them into a new builder.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose only per-instance state is the JdbcTemplate passed to the
 * constructor.
 */
@Repository
public class SentFavouriteReportPersonTypeRepository
		implements ISentFavouriteReportPersonTypeRepository, LoggerSupport {

	// inject jdbcTemplate
	private JdbcTemplate jdbcTemplate;

	private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");

	// report structure
	private final StringBuilder selectUsers = new StringBuilder(
				" SELECT DEFAULTSITEID AS SITEID, " +
						"DEFAULTDEPARTMENTID AS DEPARTMENTID, " +
						"USERTYPE AS USERTYPE, " +
						"PROFILEID as PROFILEID, " +
						"USERNAME AS USERNAME," +
						"EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
						"TITLE AS TITLE, " +
						"DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS " +
						"u WITH (NOLOCK) WHERE USERID = eq.USERID "
			);
	/**
	 * Wraps selectUsers inside the CROSS APPLY. Because selectUsers is correlated on eq.USERID,
	 * each EmailQueue row gets its sender's site, department, profile, type, name, record number,
	 * title and boss. The LEFT JOIN on Sites adds COMPANYID and leaves it NULL when no site
	 * matches.
	 */
	private final StringBuilder selectDistinctOrganization = new StringBuilder(
				" SELECT DISTINCT Sites.COMPANYID, " +
						"tbl.SITEID, tbl.DEPARTMENTID, " +
						"tbl.PROFILEID, " +
						"tbl.USERTYPE, " +
						"tbl.USERNAME, " +
						"tbl.EMPLOYEERECORDNUMBER, " +
						"tbl.TITLE, " +
						"tbl.DEFAULTBOSSID FROM ( "
			);
	private final StringBuilder closeDistinctOrganization = new StringBuilder(
			" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID "
	);
	/**
	 * Outer wrapper used only by the page query, so that the rank window and final ORDER BY can
	 * refer to DENSERANK, which is computed one level down.
	 */
	private final StringBuilder selectAll = new StringBuilder(
			" SELECT * FROM ( "
	);
	private final StringBuilder selectTop = new StringBuilder(
			" SELECT" +
					" EMAILSTATUS," +
					" USERID," +
					" TITLE," +
					" EMPLOYEERECORDNUMBER," +
					" CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END    USERNAME," +
					" COMPANYNAME," +
					" SITENAME," +
					" DEPARTMENTNAME," +
					" PROFILEID," +
					" SUM(TOTALSCHEDULED) TOTALSCHEDULED," +
					" SUM(TOTALEXPORT) TOTALEXPORT," +
					" SUM(TOTALSYSTEMNOTIFICATION)                                        TOTALSYSTEMNOTIFICATION," +
					" SUM(TOTALSYSTEMALARM)                                           TOTALSYSTEMALARM," +
					" SUM(TOTALMISSEDCALLNOTIFICATION)  TOTALMISSEDCALLNOTIFICATION," +
					" SUM(TOTAL)                                           TOTAL," +
					" SUMOFTOTALSCHEDULED," +
					" SUMOFTOTALEXPORT," +
					" SUMOFTOTALSYSTEMNOTIFICATION," +
					" SUMOFTOTALSYSTEMALARM," +
					" SUMOFTOTALMISSEDCALLNOTIFICATION," +
					" SUMOFTOTAL," +
					" USERROWNO," +
					" DISTINCTCOUNT, " +
					" DENSE_RANK() OVER ( "
	);
	/**
	 * DENSE_RANK is ordered by the key from setOrderAndSort, which ends in a per-user value plus
	 * USERID. All rows of one user therefore tie on a single rank, so paging counts users, not
	 * rows.
	 */
	private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM (" +
					" SELECT *," +
					" SUM(TOTALSCHEDULED) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED," +
					" SUM(TOTALEXPORT) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALEXPORT," +
					" SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION," +
					" SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM," +
					" SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION," +
					" SUM(TOTAL) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTAL," +
					" DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION FROM " +
					" (SELECT *, " +
					" CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS USERROWNO," +
					" MAX(ROWNO) OVER (PARTITION BY USERID)           AS DISTINCTCOUNT FROM " +
					" (SELECT *, " +
					" ROW_NUMBER() OVER (PARTITION BY USERID ORDER BY EMAILSTATUS) AS ROWNO " +
					" FROM (SELECT DISTINCT" +
					" EMAILSTATUS," +
					" sentReports.USERID," +
					" COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR))             AS USERNAME," +
					" COMPANYNAME," +
					" sentReports.TITLE," +
					" sentReports.EMPLOYEERECORDNUMBER,SITENAME," +
					" DEPARTMENTNAME," +
					" sentReports.PROFILEID," +
					" SUM(SCHEDULED) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED," +
					" SUM(EXPORT) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALEXPORT," +
					" SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALSYSTEMNOTIFICATION," +
					" SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM," +
					" SUM(MISSEDCALLNOTIFICATION) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION," +
					" SUM(TOTAL) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTAL," +
					" MAX(SENTTIME) OVER ( PARTITION BY sentReports.USERID)                AS MAXSENTTIME," +
					" MIN(SENTTIME) OVER ( PARTITION BY sentReports.USERID)                AS MINSENTTIME" +
					" FROM(" +
					" SELECT " +
					" CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN" +
					" BINARY_CHECKSUM(eq.SUBJECT)  ELSE  eq.SCHEDULEDREPORTID " +
					" END SCHEDULEDREPORTID," +
					" CASE" +
					" WHEN eq.STATUS IS NULL THEN 0" +
					" ELSE eq.STATUS" +
					" END  EMAILSTATUS," +
					" eq.SUBJECT NAME," +
					" CASE WHEN eq.SCHEDULEDREPORTID IS NULL" +
					" THEN eq.PARAMS ELSE sr.DESCRIPTION" +
					" END   DESCRIPTION," +
					" CASE WHEN eq.SCHEDULEDREPORTID IS NULL" +
					" THEN -1 ELSE sr.SCHEDULETYPE " +
					" END    SCHEDULETYPE," +
					" CASE" +
					" WHEN eq.SCHEDULEDREPORTID IS NULL" +
					" THEN 0" +
					" ELSE" +
					" (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID)" +
					" END AS FAVCOUNT," +
					" CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN " +
					" CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 " +
					" THEN 10 WHEN eq.TYPE = 6 THEN 11 " +
					" WHEN eq.TYPE = 3 THEN 12 ELSE 10 END " +
					" ELSE eq.TYPE END          REPORTTYPE," +
					" eq.QUEUTIME, eq.SENTTIME," +
					" CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL" +
					" THEN 1 ELSE 0 END SCHEDULED," +
					" CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL" +
					" THEN 1 ELSE 0 END     EXPORT," +
					" CASE WHEN eq.TYPE = 20 THEN 1" +
					" ELSE 0 END                                   SYSTEMNOTIFICATION," +
					" CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM," +
					" CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION," +
					" 1                AS           TOTAL," +
					" ert.SERVER," +
					" ert.IP, USERID, PROFILEID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID " +
					" FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
					" CROSS APPLY ( "
	);
	/**
	 * Closes the CROSS APPLY over the user's organisation data as alias A.
	 */
	private final StringBuilder firstCloseSelect = new StringBuilder(
			" ) A "
	);
	/**
	 * Closes the per-email level as sentReports. At that level each EmailQueue row adds 1 to TOTAL
	 * and 1 to at most one of SCHEDULED (type below 20 with a scheduled report), EXPORT (type
	 * below 20 without one) or the columns for types 20, 21 and 22, and a null STATUS counts as
	 * status 0. The sent-email clause from SentFavouriteReportFilterSelector is appended directly
	 * after this fragment, so it filters these joined rows.
	 */
	private final StringBuilder secondCloseSelect = new StringBuilder(
			"  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
					"LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID "
	);
	/**
	 * Closes the four levels opened in select, from the DISTINCT level (B) out to the level with
	 * the SUMOF window sums (E).
	 */
	private final StringBuilder restOfCloseSelect = new StringBuilder(
					" ) B)" +
					" C) D) E "
			);

	/**
	 * Lists every non-summed column of selectTop, repeating the USERNAME CASE exactly, because SQL
	 * Server requires grouped expressions to match. The trailing ) F closes the wrapper opened by
	 * selectAll or selectGrandTotal, so every query built here must start with one of those two.
	 */
	private final StringBuilder groupBy = new StringBuilder(
			" GROUP BY" +
					" EMAILSTATUS," +
					" DISTINCTCOUNT," +
					" USERROWNO," +
					" USERID," +
					" CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END," +
					" COMPANYNAME," +
					" SITENAME," +
					" DEPARTMENTNAME," +
					" TITLE,"+
					" EMPLOYEERECORDNUMBER,"+
					" PROFILEID," +
					" SUMOFTOTALSCHEDULED," +
					" SUMOFTOTALEXPORT," +
					" SUMOFTOTALSYSTEMNOTIFICATION," +
					" SUMOFTOTALSYSTEMALARM," +
					" SUMOFTOTALMISSEDCALLNOTIFICATION," +
					" SUMOFTOTAL )" +
					" F "
	);
	// for total
	private final StringBuilder selectGrandTotal = new StringBuilder(
			" SELECT  COUNT(DISTINCT DENSERANK) RCOUNT, " +
					"  SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, " +
					"  SUM(TOTALEXPORT) AS GRANDTOTALEXPORT,  " +
					"  SUM(TOTALSYSTEMNOTIFICATION) AS GRANDTOTALSYSTEMNOTIFICATION, " +
					"  SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, " +
					"  SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, " +
					"  SUM(TOTAL) AS GRANDTOTAL " +
					"  FROM ( "
	);

	/**
	 * Appended twice in the page query: once inside the DENSE_RANK OVER clause and once for the
	 * final row order.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


	/**
	 * Runs the page query and maps each grouped row. TOTAL* columns hold the counts for one status
	 * and SUMOFTOTAL* the user's totals across all statuses; DISTINCTCOUNT and DENSERANK let the
	 * caller put a user's rows together. JDBC getLong returns 0 for SQL NULL.
	 */
	@Override
	public List<SentFavouriteReport> getPersonReport(final CallListReportRequest request) {
		StringBuilder query = reportBuilder(request);
		return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder().status(
				rs.getInt("EMAILSTATUS")).userId(rs.getLong("USERID")).profileId(rs.getInt("PROFILEID")).
				userName(rs.getString("USERNAME")).companyName(rs.getString("COMPANYNAME")). siteName(rs.getString("SITENAME")).
				departmentName(rs.getString("DEPARTMENTNAME")).systemAlarm(rs.getLong("TOTALSYSTEMALARM")). systemNotification(rs.getLong("TOTALSYSTEMNOTIFICATION")).
				missedCallNotification(rs.getLong("TOTALMISSEDCALLNOTIFICATION")).scheduled(rs.getLong("TOTALSCHEDULED")).export(rs.getLong("TOTALEXPORT")).
				rowTotal(rs.getLong("TOTAL")).totalSystemAlarm(rs.getLong("SUMOFTOTALSYSTEMALARM")). totalSystemNotification(rs.getLong("SUMOFTOTALSYSTEMNOTIFICATION")).
				totalMissedCallNotification(rs.getLong("SUMOFTOTALMISSEDCALLNOTIFICATION")). totalScheduled(rs.getLong("SUMOFTOTALSCHEDULED"))
				.totalExport(rs.getLong("SUMOFTOTALEXPORT")). totalRowTotal(rs.getLong("SUMOFTOTAL")).distinctEntityCount(rs.getLong("DISTINCTCOUNT")).
				denseRank(rs.getLong("DENSERANK")).title(rs.getObject("TITLE") == null ? null : rs.getString("TITLE")).
				recordNo(rs.getObject("EMPLOYEERECORDNUMBER") == null ? null : rs.getString("EMPLOYEERECORDNUMBER")).build(),
				queryArgs(request).toArray());
	}

	@Override
	public CountsOfSentFavouriteReport getTotal(final CallListReportRequest request) {
		StringBuilder query = reportTotalBuilder(request);
		// queryForObject needs exactly one row. An aggregate SELECT without GROUP BY returns one
		// row even when no user matches, so the counts then read as 0. RCOUNT counts distinct
		// ranks, which is the number of matching users and so the total for paging.
		return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                  .rCount(rs.getLong("RCOUNT"))
				   .systemAlarmCount(rs.getLong("GRANDTOTALSYSTEMALARM"))
						.systemNotificationCount(rs.getLong("GRANDTOTALSYSTEMNOTIFICATION"))
						 .missedCallNotificationCount(rs.getLong("GRANDTOTALMISSEDCALLNOTIFICATION"))
						  .scheduledCount(rs.getLong("GRANDTOTALSCHEDULED"))
						   .exportCount(rs.getLong("GRANDTOTALEXPORT"))
							.totalCount(rs.getLong("GRANDTOTAL")).build(),
				queryArgs(request).toArray());
	}

	/**
	 * Collects the positional arguments in the order the ? placeholders appear in the built SQL.
	 */
	private List<Object> queryArgs(final CallListReportRequest request) {
		List<Object> args = new ArrayList<>();
		// With no row limit in the request, each user is capped at 5 rows.
		args.add(Objects.nonNull(request.getRow()) ? request.getRow() : 5);
		if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				// Only ids 1 to 6 add a pair, the same ids for which addFilterValuesAndUnitCount
				// writes BETWEEN ? AND ?. For filters with ids 1 and 3 plus a unitMax, the list is
				// limit, min1, max1, min3, max3, unitMax.
				if (request.getValueFilters().get(i).getId() >= 1 && request.getValueFilters().get(i).getId() <= 6) {
					args.add(request.getValueFilters().get(i).getMin());
					args.add(request.getValueFilters().get(i).getMax());
				}
			}
		}
		// Min goes before max, the order in which addFilterValuesAndUnitCount writes the
		// DISTINCTCOUNT bounds.
		if (request.getUnitMin() != null) {
			args.add(request.getUnitMin());
		}
		if (request.getUnitMax() != null) {
			args.add(request.getUnitMax());
		}
		return args;
	}

	/**
	 * Builds the page query. Filter conditions are placed after alias E and before groupBy, so
	 * they restrict per-status rows before grouping and before DENSE_RANK numbers the users. Start
	 * and length are written into the SQL as numeric literals, not bound as arguments.
	 */
	private StringBuilder reportBuilder(final CallListReportRequest request){
		SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// The sort key orders DENSE_RANK, and the final ORDER BY follows that rank.
		// Start and length become the rank window; start 20 with length 10 gives ranks 21 to 30.
		query.append(declareRowLimit).append("?").append(selectAll)
				.append(selectTop).append(orderBy).append(
						setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization)
				.append(firstCloseSelect)
				.append(secondCloseSelect).append(clauses.getSentEmailClause().toString()).append(restOfCloseSelect).
				append(addFilterValuesAndUnitCount(request)).append(groupBy)
				.append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ")
				.append(request.getStart() + request.getLength()).append(orderBy)
				.append("DENSERANK, USERROWNO");
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}
	/**
	 * Builds the same nested statement inside selectGrandTotal instead of selectAll, with no rank
	 * window and no final ORDER BY, so the totals cover every matching user rather than one page.
	 * Here the filter conditions come after groupBy and alias F, so they test the grouped rows,
	 * which also expose the SUMOF and DISTINCTCOUNT columns.
	 */
	private StringBuilder reportTotalBuilder(final CallListReportRequest request){
		SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		query.append(declareRowLimit).append("?").append(selectGrandTotal)
				.append(selectTop).append(orderBy).append(
						setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
				.append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization)
				.append(firstCloseSelect)
				.append(secondCloseSelect).append(clauses.getSentEmailClause().toString()).append(restOfCloseSelect).
				append(groupBy).append(addFilterValuesAndUnitCount(request));
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}
	/**
	 * Returns the DENSE_RANK sort key. Indexes 1 to 6 choose a per-user total, and index 0 falls
	 * to the default branch, which sorts by name in the given direction. The keyword goes into the
	 * SQL only after it has matched asc or desc ignoring case. A null or out-of-range index, or
	 * any other keyword, gives MIN(USERNAME),USERID in ascending order. Example: index 6 with desc
	 * gives SUMOFTOTAL desc,USERID.
	 */
	private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();
		if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 6) {
			if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc")
					|| orderKeyword.equalsIgnoreCase("desc"))) {
				switch (rowNo) {
					case 1:
						// The trailing USERID gives users with equal totals different ranks in a
						// fixed order.
						orderKey.append("SUMOFTOTALSYSTEMALARM ").append(orderKeyword).append(",USERID ");
						break;
					case 2:
						orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ").append(orderKeyword).append(",USERID ");
						break;
					case 3:
						orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ").append(orderKeyword).append(",USERID ");
						break;
					case 4:
						orderKey.append("SUMOFTOTALSCHEDULED ").append(orderKeyword).append(",USERID ");
						break;
					case 5:
						orderKey.append("SUMOFTOTALEXPORT ").append(orderKeyword).append(",USERID ");
						break;
					case 6:
						orderKey.append("SUMOFTOTAL ").append(orderKeyword).append(",USERID ");
						break;
					default:
						// USERNAME from E is not a grouping column (only the CASE over it is), so
						// it has to be aggregated here. It holds a single value per user, so MIN
						// returns that value.
						orderKey.append("MIN(USERNAME) ").
								append(orderKeyword).append(",USERID ");

						break;
				}
			} else {
				orderKey.append("MIN(USERNAME),USERID ");
			}
		} else {
			orderKey.append("MIN(USERNAME),USERID ");
		}
		return orderKey;
	}
	/**
	 * Writes only ? placeholders, whose values queryArgs binds in the same order. Each filter id
	 * from 1 to 6 maps to one per-user SUMOF column and adds BETWEEN ? AND ?; other ids add
	 * nothing. The result is empty when the request has no value filters and no unit bounds.
	 */
	private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
		StringBuilder result = new StringBuilder();
		if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
			result.append(" WHERE ");
			for (int i = 0; i < request.getValueFilters().size(); i++) {
				if (request.getValueFilters().get(i).getId() == 1) {
					result.append(" (SUMOFTOTALSYSTEMALARM BETWEEN ").append("?").append(" AND ").append("?").append(") ");
					// The joiner depends on position in the list, not on whether a later filter
					// has a usable id.
					if ((request.getValueFilters().size() - 1) > i) {
						result.append(" AND ");
					}
				} else if (request.getValueFilters().get(i).getId() == 2) {
					result.append(" (SUMOFTOTALSYSTEMNOTIFICATION BETWEEN ").append("?").append(" AND ").append("?").append(") ");
					if ((request.getValueFilters().size() - 1) > i) {
						result.append(" AND ");
					}
				} else if (request.getValueFilters().get(i).getId() == 3) {
					result.append(" (SUMOFTOTALMISSEDCALLNOTIFICATION BETWEEN ").append("?").append(" AND ").append("?").append(") ");
					if ((request.getValueFilters().size() - 1) > i) {
						result.append(" AND ");
					}
				} else if (request.getValueFilters().get(i).getId() == 4) {
					result.append(" (SUMOFTOTALSCHEDULED BETWEEN ").append("?").append(" AND ").append("?").append(") ");
					if ((request.getValueFilters().size() - 1) > i) {
						result.append(" AND ");
					}
				} else if (request.getValueFilters().get(i).getId() == 5) {
					result.append(" (SUMOFTOTALEXPORT BETWEEN ").append("?").append(" AND ").append("?").append(") ");
					if ((request.getValueFilters().size() - 1) > i) {
						result.append(" AND ");
					}
				} else if (request.getValueFilters().get(i).getId() == 6) {
					result.append(" (SUMOFTOTAL BETWEEN ").append("?").append(" AND ").append("?").append(") ");
					if ((request.getValueFilters().size() - 1) > i) {
						result.append(" AND ");
					}
				}
			}
			// When the last listed filter has an id outside 1 to 6, an AND can already be in place
			// with no condition after it, and the builder is then passed to
			// SentReportsUtil.dropDanglingCondition.
			SentReportsUtil.dropDanglingCondition(result);
		}
		if (request.getUnitMin() != null || request.getUnitMax() != null) {
			// Opens the clause when no value filter has written WHERE, and otherwise extends it
			// with AND.
			result.append(result.length() == 0 ? " WHERE " : " AND ");
			if (request.getUnitMin() != null) {
				// DISTINCTCOUNT is the number of distinct status rows a user has, so min 2 and max
				// 3 keep users with two or three such rows.
				result.append(" DISTINCTCOUNT >= ").append("?");
			}
			if (request.getUnitMax() != null) {
				if (request.getUnitMin() != null) {
					result.append(" AND ");
				}
				result.append(" DISTINCTCOUNT <= ").append("?");
			}
		}
		return result;
	}


	/**
	 * The JdbcTemplate is supplied through the constructor and is used for every query.
	 */
	public SentFavouriteReportPersonTypeRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
