/*
 * Counts entries of NewReportingLogs per company, joined to Company, in fixed categories worked
 * out from each log's URL and HTTP METHOD, using T-SQL built as text. getCount, getLogList and
 * getLogDetail each build one SQL string by appending the shared fragment fields in a fixed order,
 * with the request's filter clause, optional value filter and sort keys spliced in. They then map
 * the result columns onto CompanyReportLogsReport builders. getCount returns one totals row,
 * getLogList one paged row per company, and getLogDetail several rows per company, one per value
 * of a chosen detail column, with lower-volume values merged. The fragments are unbalanced pieces
 * of SQL whose parentheses and aliases close only when joined in the order the builder methods
 * use.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.log.CompanyReportLogsReport;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsNuxtFilter;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ICompanyReportLogsNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ReportLogsReportsUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean, and its fragment fields are only ever read, never appended to.
 * Appending to one of them directly would change every later query built from it.
 */
@Repository
public class CompanyReportLogsNuxtRepository implements ICompanyReportLogsNuxtRepository, LoggerSupport {

	/**
	 * Used only by getCount, whose query has no parameters and returns a single row.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Runs the list and detail queries with an empty parameter source. The detail query's :detail
	 * marker is replaced as text before it runs.
	 */
	private NamedParameterJdbcTemplate parameterJdbcTemplate;
	/**
	 * Opened only when a value filter exists and closed by the ' ) E ' appended after
	 * closeQueries. The value-filter text then follows alias E, so it acts on finished per-company
	 * rows.
	 */
	private final StringBuilder valueFilterSelector = new StringBuilder("SELECT * FROM ( ");
	/**
	 * Outer part of the per-company query, read inward to out. Layer B sums each flag over all of
	 * a company's logs with window SUMs and keeps one row per log with its USERID. SELECT DISTINCT
	 * in C cuts that to one row per company and user. ROW_NUMBER in D numbers those users. The
	 * final GROUP BY keeps one row per company, with USERCOUNT as the highest number. Example:
	 * logs by users 7, 7 and 9 give two distinct rows numbered 1 and 2, so USERCOUNT is 2.
	 */
	private final StringBuilder queryStart = new StringBuilder(
			"SELECT " + "COMPANYID, COMPANYNAME," + "COMPANYCODE, "
					+ "REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, "
					+ "UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, "
					+ "MAX(ROWNO) AS USERCOUNT FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO FROM ( SELECT DISTINCT COMPANYID,"
					+ " COMPANYNAME," + "COMPANYCODE, "
					+ "REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, USERID"
					+ " FROM ( SELECT COMPANYID," + " COMPANYNAME,"
					+ "COMPANYCODE," + " SUM(REPORTCOUNT) OVER (PARTITION BY COMPANYID)  " + " REPORTCOUNT,"
					+ " SUM(SETTINGSCOUNT) OVER (PARTITION BY COMPANYID) SETTINGSCOUNT,"
					+ " SUM(LOGINCOUNT) OVER (PARTITION BY COMPANYID)   " + " LOGINCOUNT,"
					+ " SUM(EXPORTCOUNT) OVER (PARTITION BY COMPANYID)  " + " EXPORTCOUNT,"
					+ " SUM(INSERTCOUNT) OVER (PARTITION BY COMPANYID)  " + " INSERTCOUNT,"
					+ " SUM(UPDATECOUNT) OVER (PARTITION BY COMPANYID)  " + " UPDATECOUNT,"
					+ " SUM(DELETECOUNT) OVER (PARTITION BY COMPANYID)  " + " DELETECOUNT,"
					+ " SUM(OTHERCOUNT) OVER (PARTITION BY COMPANYID)   "
					+ " OTHERCOUNT, SUM(TOTALCOUNT) OVER (PARTITION BY COMPANYID) TOTALINROWCOUNT, USERID FROM ( ");
	/**
	 * Turns each log into 0/1 flags. CHARINDEX(x, URL) = 1 means URL starts with x, and > 0 means
	 * it contains x anywhere. OTHERCOUNT is 1 only when none of the other six conditions holds,
	 * and TOTALCOUNT is 1 for every log. Flags can overlap: a PUT to 'settings/a' sets both
	 * SETTINGSCOUNT and UPDATECOUNT, so TOTALCOUNT is not the sum of the flags. 'report/export'
	 * sets EXPORTCOUNT but not REPORTCOUNT. COMPANYID is taken from Company, so logs with no
	 * matching company share a null COMPANYID.
	 */
	private final StringBuilder innerQuery = new StringBuilder(
			" SELECT c.COMPANYID, COMPANYNAME,COMPANYCODE, URL, CASE WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END "
					+ "    AS REPORTCOUNT,"
					+ " CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) "
					+ " THEN 1 ELSE 0 END    AS SETTINGSCOUNT,"
					+ " CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END "
					+ " AS LOGINCOUNT,"
					+ " CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END "
					+ "     AS EXPORTCOUNT,"
					+ " CASE WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0 THEN 1 ELSE 0 END AS INSERTCOUNT,"
					+ " CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS UPDATECOUNT,"
					+ " CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END AS DELETECOUNT,"
					+ " CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) OR CHARINDEX('export', URL) > 0 OR (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) OR CHARINDEX('user.login', URL) = 1 OR (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) OR METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS OTHERCOUNT,"
					+ " 1 AS TOTALCOUNT, USERID  AS USERID"
					+ " FROM NewReportingLogs nrl LEFT JOIN Company c on nrl.COMPANYID = c.COMPANYID ");
	/**
	 * Closes the request clause and the layers A to D in order. The GROUP BY lists every
	 * non-aggregated column of queryStart's outer select, so any column added there must be added
	 * here too.
	 */
	private final StringBuilder closeQueries = new StringBuilder(
			" ) A ) B ) C ) D GROUP BY " + "COMPANYID, COMPANYNAME," + "COMPANYCODE, "
					+ "REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT ");
	/**
	 * Collapses all per-company rows into one. RCOUNT counts companies and each SUM adds one
	 * column over them, so SUMUSERCOUNT totals per-company user counts and counts a user active in
	 * two companies twice.
	 */
	private final StringBuilder selectCount = new StringBuilder(
			" SELECT COUNT(*) AS RCOUNT, SUM(REPORTCOUNT) AS SUMREPORTCOUNT, SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, SUM(LOGINCOUNT) AS SUMLOGINCOUNT, SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, SUM(INSERTCOUNT) AS SUMINSERTCOUNT, SUM(UPDATECOUNT) AS SUMUPDATECOUNT, SUM(DELETECOUNT) AS SUMDELETECOUNT, SUM(OTHERCOUNT) AS SUMOTHERCOUNT, SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT, SUM(USERCOUNT) AS SUMUSERCOUNT FROM ( ");
	private final StringBuilder closeCount = new StringBuilder(" ) F ");
	private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
	private final StringBuilder startQuery = new StringBuilder(
			" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, "
					+ "SUM(REPORTCOUNTDETAIL) OVER ()                                     "
					+ " GRANDTOTALREPORTCOUNT, " + " SUM(SETTINGSCOUNTDETAIL) OVER ()                                   "
					+ " GRANDTOTALSETTINGSCOUNT, " + " SUM(LOGINCOUNTDETAIL) OVER ()                                      "
					+ " GRANDTOTALLOGINCOUNT, " + " SUM(EXPORTCOUNTDETAIL) OVER ()                                     "
					+ " GRANDTOTALEXPORTCOUNT, " + " SUM(INSERTCOUNTDETAIL) OVER ()                                     "
					+ " GRANDTOTALINSERTCOUNT, " + " SUM(UPDATECOUNTDETAIL) OVER ()                                     "
					+ " GRANDTOTALUPDATECOUNT, " + " SUM(DELETECOUNTDETAIL) OVER ()                                     "
					+ " GRANDTOTALDELETECOUNT, " + " SUM(OTHERCOUNTDETAIL) OVER ()                                      "
					+ " GRANDTOTALOTHERCOUNT, " + " SUM(TOTALINROWCOUNTDETAIL) OVER ()                                 "
					+ " GRANDTOTALTOTALINROWCOUNT " + "      FROM (SELECT COMPANYID, COMPANYNAME,COMPANYCODE, "
					+ "           CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END           "
					+ " DETAIL, SUM(REPORTCOUNTDETAIL)                                              "
					+ " REPORTCOUNTDETAIL, SUM(SETTINGSCOUNTDETAIL)                                            "
					+ " SETTINGSCOUNTDETAIL, SUM(LOGINCOUNTDETAIL)                                               "
					+ " LOGINCOUNTDETAIL, SUM(EXPORTCOUNTDETAIL)                                              "
					+ " EXPORTCOUNTDETAIL, SUM(INSERTCOUNTDETAIL)                                              "
					+ " INSERTCOUNTDETAIL, SUM(UPDATECOUNTDETAIL)                                              "
					+ " UPDATECOUNTDETAIL, SUM(DELETECOUNTDETAIL)                                              "
					+ " DELETECOUNTDETAIL, SUM(OTHERCOUNTDETAIL)                                               "
					+ " OTHERCOUNTDETAIL, SUM(TOTALINROWCOUNTDETAIL)                                          "
					+ " TOTALINROWCOUNTDETAIL, CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END"
					+ " USERCOUNTDETAIL, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, "
					+ "UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, USERCOUNT, DISTINCTCOUNT, DENSE_RANK() OVER ( ");
	private final StringBuilder remainingQuery = new StringBuilder(
			" )        " + " DENSERANK      FROM "
					+ "(SELECT *, " + " SUM(REPORTCOUNTDETAIL) OVER (PARTITION BY COMPANYID)            "
					+ " REPORTCOUNT, " + " SUM(SETTINGSCOUNTDETAIL) OVER (PARTITION BY COMPANYID)          "
					+ " SETTINGSCOUNT, " + " SUM(LOGINCOUNTDETAIL) OVER (PARTITION BY COMPANYID)             "
					+ " LOGINCOUNT, " + " SUM(EXPORTCOUNTDETAIL) OVER (PARTITION BY COMPANYID)            "
					+ " EXPORTCOUNT, " + " SUM(INSERTCOUNTDETAIL) OVER (PARTITION BY COMPANYID)            "
					+ " INSERTCOUNT, " + " SUM(UPDATECOUNTDETAIL) OVER (PARTITION BY COMPANYID)            "
					+ " UPDATECOUNT, " + " SUM(DELETECOUNTDETAIL) OVER (PARTITION BY COMPANYID)            "
					+ " DELETECOUNT, " + " SUM(OTHERCOUNTDETAIL) OVER (PARTITION BY COMPANYID)             "
					+ " OTHERCOUNT, " + " SUM(TOTALINROWCOUNTDETAIL) OVER (PARTITION BY COMPANYID)        "
					+ " TOTALINROWCOUNT, " + " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, "
					+ " MAX(ROWNO) OVER (PARTITION BY COMPANYID)               " + " AS DISTINCTCOUNT "
					+ "     FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY TOTALINROWCOUNTDETAIL DESC, DETAIL) AS ROWNO"
					+ " FROM (SELECT DISTINCT COMPANYID, " + "COMPANYNAME,COMPANYCODE, "
					+ "          DETAIL, REPORTCOUNTDETAIL, SETTINGSCOUNTDETAIL, LOGINCOUNTDETAIL, EXPORTCOUNTDETAIL, INSERTCOUNTDETAIL, UPDATECOUNTDETAIL, DELETECOUNTDETAIL, OTHERCOUNTDETAIL, TOTALINROWCOUNTDETAIL, USERCOUNTDETAIL, USERCOUNT "
					+ "FROM (SELECT COMPANYID,  COMPANYNAME, COMPANYCODE, DETAIL,  "
					+ "SUM(REPORTCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)   REPORTCOUNTDETAIL, "
					+ " SUM(SETTINGSCOUNT) OVER (PARTITION BY COMPANYID, DETAIL) SETTINGSCOUNTDETAIL,"
					+ " SUM(LOGINCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)    LOGINCOUNTDETAIL,"
					+ " SUM(EXPORTCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)   EXPORTCOUNTDETAIL,"
					+ " SUM(INSERTCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)   INSERTCOUNTDETAIL,"
					+ " SUM(UPDATECOUNT) OVER (PARTITION BY COMPANYID, DETAIL)   UPDATECOUNTDETAIL,"
					+ " SUM(DELETECOUNT) OVER (PARTITION BY COMPANYID, DETAIL)   DELETECOUNTDETAIL,"
					+ " SUM(OTHERCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)    OTHERCOUNTDETAIL,"
					+ " SUM(TOTALCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)    TOTALINROWCOUNTDETAIL,"
					+ " USERCOUNTDETAIL," + " USERCOUNT       "
					+ "FROM (SELECT *,    MAX(UCOUNTDETAIL) OVER (PARTITION BY COMPANYID, DETAIL) USERCOUNTDETAIL,"
					+ "    MAX(UCOUNT) OVER (PARTITION BY COMPANYID)               USERCOUNT      FROM "
					+ "(SELECT *,   DENSE_RANK() OVER (PARTITION BY COMPANYID, DETAIL ORDER BY COMPANYID, USERID, DETAIL) UCOUNTDETAIL,"
					+ "   DENSE_RANK() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID, USERID)                 UCOUNT  "
					+ "    FROM (SELECT c.COMPANYID, COMPANYNAME,COMPANYCODE, "
					+ ":detail                                               "
					+ "    AS DETAIL, CASE     WHEN CHARINDEX('report', URL) = 1 AND   CHARINDEX('export', URL) = 0 AND   NOT METHOD = 'PUT' "
					+ "AND NOT METHOD = 'DELETE'  THEN 1     ELSE 0 END "
					+ "                                              AS REPORTCOUNT, CASE WHEN CHARINDEX('settings', URL)"
					+ " = 1 AND   CHARINDEX('export', URL) = 0 AND   NOT (METHOD = 'POST' AND   "
					+ "URL LIKE '%settings%' AND   URL NOT LIKE '%list%' AND   "
					+ "CHARINDEX('export', URL) = 0) THEN 1     ELSE 0 END             "
					+ "                  AS SETTINGSCOUNT, CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 "
					+ "ELSE 0 END AS LOGINCOUNT, CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END "
					+ "    AS EXPORTCOUNT, CASE     WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND   "
					+ "URL NOT LIKE '%list%' AND   CHARINDEX('export', URL) = 0 THEN 1     ELSE 0 END   "
					+ "                                            AS INSERTCOUNT, CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END "
					+ "                  AS UPDATECOUNT, CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END               "
					+ " AS DELETECOUNT, CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) OR   "
					+ "CHARINDEX('export', URL) > 0 OR   (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) OR   "
					+ "CHARINDEX('user.login', URL) = 1 OR   (METHOD = 'POST' AND URL LIKE '%settings%' AND    URL NOT LIKE '%list%' "
					+ "AND    CHARINDEX('export', URL) = 0) OR   METHOD = 'PUT' OR   METHOD = 'DELETE' THEN 0     ELSE 1 END "
					+ "                                              AS OTHERCOUNT, 1                                                           "
					+ " AS TOTALCOUNT, USERID                                                       AS USERID    "
					+ " FROM NewReportingLogs nrl   LEFT JOIN Company c on nrl.COMPANYID = c.COMPANYID ");
	/**
	 * Closes the seven nested selects after the request's filter clause. The value filter appended
	 * next therefore sits after alias G and works on per-detail rows before the regrouping in H.
	 */
	private final StringBuilder closeInnerQueries = new StringBuilder(" ) A" + ") B" + ") C" + ") D" + ") E" + ") F"
			+ ") G ");
	private final StringBuilder groupByQuery = new StringBuilder(
			" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END, USERCOUNT, DISTINCTCOUNT) H) I ");

	/**
	 * Runs the count query through the plain JdbcTemplate. queryForObject expects exactly one row,
	 * and the aggregate wrapper always yields one even when no logs match. In that case rs.getInt
	 * turns the null sums into 0, so the report has RCOUNT 0 and every count 0.
	 */
	@Override
	public CompanyReportLogsReport getCount(ReportLogsReportNuxtRequest request) {
		String query = this.reportDirectionCountQueryDelegator(request).toString();
		return this.jdbcTemplate.queryForObject(query,
				(rs, rowNum) -> CompanyReportLogsReport.builder().rCount(rs.getInt("RCOUNT"))
						.userCount(rs.getInt("SUMUSERCOUNT")).loginCount(rs.getInt("SUMLOGINCOUNT"))
						.reportCount(rs.getInt("SUMREPORTCOUNT")).exportCount(rs.getInt("SUMEXPORTCOUNT"))
						.settingsCount(rs.getInt("SUMSETTINGSCOUNT")).updateCount(rs.getInt("SUMUPDATECOUNT"))
						.insertCount(rs.getInt("SUMINSERTCOUNT")).deleteCount(rs.getInt("SUMDELETECOUNT"))
						.otherCount(rs.getInt("SUMOTHERCOUNT")).total(rs.getInt("SUMTOTALINROWCOUNT")).build());
	}

	/**
	 * Builds the paged per-company query and maps each row to a report. COMPANYNAME and COMPANYID
	 * are checked for SQL null first, so the group of logs without a company passes a null name
	 * and value to the actionable data. companyId itself uses getInt and so reads 0 for that
	 * group.
	 */
	@Override
	public List<CompanyReportLogsReport> getLogList(ReportLogsReportNuxtRequest request) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		StringBuilder query = this.queryBuilder(request);
		return parameterJdbcTemplate
				.query(query.toString(), params, (rs, rowNum) -> {
					String name = (rs.getObject("COMPANYNAME")) == null ? null
							: rs.getString("COMPANYNAME");
					Long value = (rs.getObject("COMPANYID")) == null ? null
							: rs.getLong("COMPANYID");
					// Only a showUnitCode that is non-null and true, with a non-empty code,
					// decorates the name. For example, name 'Alpha' with code 'A1' gives 'Alpha
					// (A1)', and a null name stays null.
					if (Objects.nonNull(request.getShowUnitCode())) {
						if (request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("COMPANYCODE"))){
							name = name != null ? name.concat(" (").concat(rs.getString("COMPANYCODE")).concat(")") : null;
						}
					}
					return CompanyReportLogsReport.builder()
							.companyId(rs.getInt("COMPANYID"))
							.company(ActionableData.builder()
									.text(name)
									.values(ReportUtility.buildActionableDataValue(
											"organization",
											"company",
											name,
											value
									))
									.build())
							.userCount(rs.getInt("USERCOUNT"))
							.loginCount(rs.getInt("LOGINCOUNT"))
							.reportCount(rs.getInt("REPORTCOUNT"))
							.exportCount(rs.getInt("EXPORTCOUNT"))
							.settingsCount(rs.getInt("SETTINGSCOUNT"))
							.updateCount(rs.getInt("UPDATECOUNT"))
							.insertCount(rs.getInt("INSERTCOUNT"))
							.deleteCount(rs.getInt("DELETECOUNT"))
							.otherCount(rs.getInt("OTHERCOUNT"))
							.total(rs.getInt("TOTALINROWCOUNT"))
							.build();
				});
	}

	/**
	 * Uses the same name handling as getLogList but reads the detail query's extra columns.
	 * Several rows come back per company, one per kept detail plus possibly the merged row, and
	 * each repeats the company-level counts. RCOUNT and the GRANDTOTAL columns hold the same
	 * values on every row.
	 */
	@Override
	public List<CompanyReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest request) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		StringBuilder query = this.detailQueryBuilder(request);
		return parameterJdbcTemplate
				.query(query.toString(), params, (rs, rowNum) -> {
					String name = (rs.getObject("COMPANYNAME")) == null ? null
							: rs.getString("COMPANYNAME");
					Long value = (rs.getObject("COMPANYID")) == null ? null
							: rs.getLong("COMPANYID");
					if (Objects.nonNull(request.getShowUnitCode())) {
						if (request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("COMPANYCODE"))){
							name = name != null ? name.concat(" (").concat(rs.getString("COMPANYCODE")).concat(")") : null;
						}
					}
					// On the merged 'DIGER' row USERCOUNTDETAIL is SQL null, which getInt returns
					// as 0.
					return CompanyReportLogsReport.builder()
							.companyId(rs.getInt("COMPANYID"))
							.company(ActionableData.builder()
									.text(name)
									.values(ReportUtility.buildActionableDataValue(
											"organization",
											"company",
											name,
											value
									))
									.build())
							.userCount(rs.getInt("USERCOUNT"))
							.loginCount(rs.getInt("LOGINCOUNT"))
							.reportCount(rs.getInt("REPORTCOUNT"))
							.exportCount(rs.getInt("EXPORTCOUNT"))
							.settingsCount(rs.getInt("SETTINGSCOUNT"))
							.updateCount(rs.getInt("UPDATECOUNT"))
							.insertCount(rs.getInt("INSERTCOUNT"))
							.deleteCount(rs.getInt("DELETECOUNT"))
							.otherCount(rs.getInt("OTHERCOUNT"))
							.total(rs.getInt("TOTALINROWCOUNT"))
							.detail(rs.getString("DETAIL"))
							.userCountDetail(rs.getInt("USERCOUNTDETAIL"))
							.loginCountDetail(rs.getInt("LOGINCOUNTDETAIL"))
							.reportCountDetail(rs.getInt("REPORTCOUNTDETAIL"))
							.exportCountDetail(rs.getInt("EXPORTCOUNTDETAIL"))
							.settingsCountDetail(rs.getInt("SETTINGSCOUNTDETAIL"))
							.updateCountDetail(rs.getInt("UPDATECOUNTDETAIL"))
							.insertCountDetail(rs.getInt("INSERTCOUNTDETAIL"))
							.deleteCountDetail(rs.getInt("DELETECOUNTDETAIL"))
							.otherCountDetail(rs.getInt("OTHERCOUNTDETAIL"))
							.totalDetail(rs.getInt("TOTALINROWCOUNTDETAIL"))
							.loginCountGrand(rs.getInt("GRANDTOTALLOGINCOUNT"))
							.reportCountGrand(rs.getInt("GRANDTOTALREPORTCOUNT"))
							.exportCountGrand(rs.getInt("GRANDTOTALEXPORTCOUNT"))
							.settingsCountGrand(rs.getInt("GRANDTOTALSETTINGSCOUNT"))
							.updateCountGrand(rs.getInt("GRANDTOTALUPDATECOUNT"))
							.insertCountGrand(rs.getInt("GRANDTOTALINSERTCOUNT"))
							.deleteCountGrand(rs.getInt("GRANDTOTALDELETECOUNT"))
							.otherCountGrand(rs.getInt("GRANDTOTALOTHERCOUNT"))
							.totalGrand(rs.getInt("GRANDTOTALTOTALINROWCOUNT"))
							.rCount(rs.getInt("RCOUNT"))
							.distinctCount(rs.getInt("DISTINCTCOUNT"))
							.denseRank(rs.getInt("DENSERANK"))
							.build();
				});
	}

	/**
	 * Appends selectCount, the optional valueFilterSelector, the per-company query with the
	 * request's clauses, the optional ' ) E ' with the value filter, and closeCount. Both
	 * valueFilter.length() checks test the same builder, so the parenthesis opened for the filter
	 * is always closed. No ORDER BY or paging is added, because the wrapper aggregates every row.
	 */
	private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportNuxtRequest request) {
		StringBuilder query = new StringBuilder();
		ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
		StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
		query.append(selectCount);
		if (valueFilter.length() != 0) query.append(valueFilterSelector);
		query.append(queryStart).append(innerQuery).append(clauses.getClauseString(request)).append(closeQueries)
				.append(valueFilter.length() != 0 ? " ) E " : "").append(valueFilter).append(closeCount);
		this.getLogger().debug("COUNT QUERY:: " + query);
		return query;
	}

	/**
	 * Builds the same per-company query as the count without the aggregate wrapper, then sorts and
	 * pages it. tempSort drops a leading '-', and sort checks the raw value again to choose DESC.
	 * getSort, getPage and getPerPage must be non-null.
	 */
	private StringBuilder queryBuilder(ReportLogsReportNuxtRequest request) {
		ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
		StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
		StringBuilder query = new StringBuilder();
		String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
		if (valueFilter.length() != 0) query.append(valueFilterSelector);
		query.append(queryStart).append(innerQuery).append(clauses.getClauseString(request))
				.append(closeQueries)
				.append(valueFilter.length() != 0 ? " ) E " : "")
				.append(valueFilter);
		// sort always appends an ORDER BY, even for an unknown key, and SQL Server needs one
		// before OFFSET ... FETCH.
		sort(request, query, tempSort);
		// Pages start at 1. For example, page 3 with perPage 20 gives OFFSET 40 ROWS FETCH NEXT 20
		// ROWS ONLY.
		query.append(" OFFSET ").append((request.getPage().intValue() - 1) * request.getPerPage().intValue())
				.append(" ROWS FETCH NEXT ").append(request.getPerPage()).append(" ROWS ONLY");
		this.getLogger().debug("QUERY:: " + query);
		return query;
	}
	private StringBuilder detailQueryBuilder(ReportLogsReportNuxtRequest request) {
		ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
		StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
		StringBuilder query = new StringBuilder();
		String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
		// Inserted as SQL text in place of :detail, so it must be valid in the innermost select.
		// replace works on a copy, so remainingQuery keeps its marker for later calls.
		String detail = ReportLogsReportsUtility.getRowDetailColumnName(request);
		// A missing row count falls back to 5, so each company shows at most four details plus one
		// merged row.
		query.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
				.append("; ").append(startQuery);
		// Goes between startQuery's open 'DENSE_RANK() OVER (' and remainingQuery's ')'. Every key
		// it uses is company-level, so all rows of one company share a DENSERANK and the page
		// keeps a company's details together.
		sortDenseRank(request, query, tempSort);
		query.append(remainingQuery.toString().replace(":detail", detail)).append(clauses.getClauseString(request))
				.append(closeInnerQueries).append(valueFilter).append(groupByQuery);
		// The page holds DENSERANK resolveOffset + 1 to resolveOffset + count.
		long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
		// DENSERANK counts companies, not rows. With an offset of 0 and a count of 10, the page
		// holds the first ten companies with all of their detail rows.
		query.append(" WHERE DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1).append(" AND ")
				.append(ReportHelper.resolveOffset(request) + count);
		// Runs last, on the page already filtered. Orders by the company-level count, then
		// COMPANYID, then the per-detail count.
		sortDetails(request, query, tempSort);
		this.getLogger().debug("QUERY:: " + query);
		return query;
	}

	/**
	 * Maps the request's sort key to an ORDER BY on a per-company output column. A leading '-' in
	 * the raw value selects DESC, and unknown keys fall back to COMPANYNAME ASC.
	 */
	private void sort(ReportLogsReportNuxtRequest request, StringBuilder result, String tmpSort) {
		switch (tmpSort) {
			case "company":
				result.append(" ORDER BY COMPANYNAME ")
						.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "userCount":
				result.append(" ORDER BY USERCOUNT ")
						.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "loginCount":
				result.append(" ORDER BY LOGINCOUNT ")
						.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "reportCount":
				result.append(" ORDER BY REPORTCOUNT ")
						.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "exportCount":
				result.append(" ORDER BY EXPORTCOUNT ")
						.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "settingsCount":
				result.append(" ORDER BY SETTINGSCOUNT ")
						.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "updateCount":
				result.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "insertCount":
				result.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "deleteCount":
				result.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "otherCount":
				result.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "total":
				result.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			default:
				result.append(" ORDER BY COMPANYNAME ASC ");
				break;
		}
	}

	/**
	 * Supplies only the ORDER BY inside DENSE_RANK's OVER clause. The rank runs on grouped rows,
	 * so any column used here must appear in groupByQuery's GROUP BY. COMPANYID after the key
	 * gives companies with equal counts different ranks. The default case orders by COMPANYNAME
	 * alone.
	 */
	private void sortDenseRank(ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort) {
		switch (tempSort) {
			case "company":
				query.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "userCount":
				query.append(" ORDER BY USERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "loginCount":
				query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "reportCount":
				query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "exportCount":
				query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "settingsCount":
				query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "updateCount":
				query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "insertCount":
				query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "deleteCount":
				query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "otherCount":
				query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			case "total":
				query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID ");
				break;
			default:
				query.append(" ORDER BY COMPANYNAME ");
				break;
		}
	}

	/**
	 * The direction from the leading '-' applies to both the company key and the detail key. For
	 * example, '-loginCount' lists companies by LOGINCOUNT DESC and, within each company, details
	 * by LOGINCOUNTDETAIL DESC. COMPANYID between the two keys keeps companies with equal totals
	 * from interleaving.
	 */
	private void sortDetails(ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort) {
		switch (tempSort) {
			case "company":
				query.append(" ORDER BY COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				query.append(", COMPANYID ");
				break;
			case "userCount":
				query.append(" ORDER BY USERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, USERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "loginCount":
				query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, LOGINCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "reportCount":
				query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, REPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "exportCount":
				query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, EXPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "settingsCount":
				query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, SETTINGSCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "updateCount":
				query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, UPDATECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "insertCount":
				query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, INSERTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "deleteCount":
				query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, DELETECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "otherCount":
				query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, OTHERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			case "total":
				query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
						.append(", COMPANYID, TOTALINROWCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
				break;
			default:
				query.append(" ORDER BY COMPANYNAME ");
				break;
		}
	}

	/**
	 * Both templates are injected through this constructor and assigned only here.
	 */
	public CompanyReportLogsNuxtRepository(final JdbcTemplate jdbcTemplate,
										   final NamedParameterJdbcTemplate parameterJdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		this.parameterJdbcTemplate = parameterJdbcTemplate;
	}
}
