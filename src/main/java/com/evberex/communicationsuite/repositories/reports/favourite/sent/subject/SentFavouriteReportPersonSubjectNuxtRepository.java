/*
 * Builds and runs T-SQL queries that report sent e-mails per scheduled report and queue time,
 * broken down by the receiving user and their company, site and department. In each report and
 * queue-time group only the first @limit - 1 users get their own row; the rest are folded into one
 * row. reportBuilder produces the paged row query that getPersonReport maps to SentFavouriteReport
 * objects. reportTotalBuilder wraps the same core query to produce the group count and grand
 * totals for getTotal. Both concatenate the shared SQL fragment fields in a fixed order, so the
 * parentheses opened in one fragment are closed in a later one, and both use setOrderAndSort for
 * ranking and ordering.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Singleton Spring repository. The fragment fields are only ever read, by appending them into a
 * fresh builder per call, so concurrent requests share them; calling a mutator on any of them
 * would change every later query.
 */
@Repository
public class SentFavouriteReportPersonSubjectNuxtRepository implements
    ISentFavouriteReportPersonSubjectNuxtRepository, LoggerSupport {

  /**
   * Set once by the constructor and used by both public query methods.
   */
  private JdbcTemplate jdbcTemplate;

  private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
  /**
   * Correlated to eq.USERID of the outer EmailQueue row inside the CROSS APPLY, so each e-mail
   * picks up that user's default site, department and profile.
   */
  private final StringBuilder selectUsers =
      new StringBuilder(
          " SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
  /**
   * Wraps selectUsers so the Sites join can add COMPANYID; with a LEFT JOIN a user whose site has
   * no match still appears, with a null company.
   */
  private final StringBuilder selectDistinctOrganization =
      new StringBuilder(
          " SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");
  private final StringBuilder closeDistinctOrganization =
      new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
  private final StringBuilder selectTop =
      new StringBuilder(
          " SELECT SCHEDULEDREPORTID, NAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE TITLE END TITLE, CASE WHEN USERROWNO = @limit THEN NULL ELSE EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END USERNAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE COMPANYNAME END COMPANYNAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE SITENAME END SITENAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE DEPARTMENTNAME END DEPARTMENTNAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE USERID END USERID, CASE WHEN USERROWNO = @limit THEN NULL ELSE PROFILEID END PROFILEID, QUEUTIME, SENDINGDURATION,REPORTTYPE, SCHEDULETYPE, SERVER, IP, SUM(TOTALPENDING) TOTALPENDING, SUM(TOTALSENDING) TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, SUM(TOTALNODATA) TOTALNODATA, SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, SUM(TOTALERROR) TOTALERROR, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTUSERCOUNT, DENSE_RANK() OVER ( ");
  private final StringBuilder select =
      new StringBuilder(
          " ) DENSERANK FROM (SELECT *, SUM(TOTALPENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALPENDING, SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER)OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALERROR, DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS SENDINGDURATION FROM ( SELECT *,  CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS USERROWNO,  MAX(ROWNO) OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME) AS DISTINCTUSERCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME ORDER BY SCHEDULEDREPORTID) AS ROWNO FROM (SELECT SCHEDULEDREPORTID, NAME, TITLE,EMPLOYEERECORDNUMBER,REPORTTYPE, SCHEDULETYPE, USERID, PROFILEID, USERNAME, COMPANYNAME, SITENAME, DEPARTMENTNAME, QUEUTIME, SERVER, IP, TOTALPENDING, TOTALSENDING, TOTALTRYAGAINLATER, TOTALSUCCESSFUL, TOTALNODATA, TOTALFILETOOBIG, TOTALERROR, MAXSENTTIME, MINSENTTIME FROM (SELECT DISTINCT SCHEDULEDREPORTID, NAME, sentReports.TITLE, sentReports.EMPLOYEERECORDNUMBER,REPORTTYPE, SCHEDULETYPE, sentReports.USERID, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR))  AS USERNAME, COMPANYNAME, SITENAME, DEPARTMENTNAME, sentReports.PROFILEID, QUEUTIME, SERVER, IP, SUM(PENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALPENDING, SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALSENDING, SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALTRYAGAINLATER, SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALSUCCESSFUL, SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALNODATA, SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALFILETOOBIG, SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALERROR, MAX(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MINSENTTIME FROM( SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, ert.SERVER, ert.IP, USERID, PROFILEID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
  private final StringBuilder selectWhere =
      new StringBuilder(
          " WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");
  /**
   * Closes the CROSS APPLY as A, which supplies the user and organisation columns named in the
   * select list of the fragment above.
   */
  private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
  /**
   * Closes sentReports and joins the user, department, site and company names. The sentEmailClause
   * from the filter selector is appended directly after this, at the sentReports level.
   */
  private final StringBuilder secondCloseSelect =
      new StringBuilder(
          "  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");
  /**
   * Closes the derived tables C through G; the min/max value filter, when present, is appended
   * right after this and acts on G's columns before grouping.
   */
  private final StringBuilder restOfCloseSelect = new StringBuilder("  ) C) D) E ) F) G ");
  /**
   * Repeats the CASE expressions of selectTop verbatim; any change to a selected CASE must be
   * mirrored here or SQL Server rejects the column as not grouped.
   */
  private final StringBuilder groupBy =
      new StringBuilder(
          " GROUP BY SCHEDULEDREPORTID, NAME,CASE WHEN USERROWNO = @limit THEN NULL ELSE TITLE END,CASE WHEN USERROWNO = @limit THEN NULL ELSE EMPLOYEERECORDNUMBER END, REPORTTYPE, SCHEDULETYPE, QUEUTIME, SENDINGDURATION, SERVER, IP, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTUSERCOUNT, CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END, CASE WHEN USERROWNO = @limit THEN NULL ELSE USERID END, CASE WHEN USERROWNO = @limit THEN NULL ELSE PROFILEID END, CASE WHEN USERROWNO = @limit THEN NULL ELSE COMPANYNAME END, CASE WHEN USERROWNO = @limit THEN NULL ELSE SITENAME END, CASE WHEN USERROWNO = @limit THEN NULL ELSE DEPARTMENTNAME END ");
  /**
   * Wraps the grouped query as H so its DENSERANK can be tested in a WHERE clause, which is not
   * allowed at the level where the window function is computed.
   */
  private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
  private final StringBuilder closeRanker = new StringBuilder(" ) H ");
  /**
   * First sums each column per DENSERANK group (J), then counts the distinct ranks as RCOUNT and
   * sums those group totals into grand totals.
   */
  private final StringBuilder selectGrandTotal =
      new StringBuilder(
          " SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING, SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, SUM(SUMOFTOTALFILETOOBIG) GRANDTOTALFILETOOBIG, SUM(SUMOFTOTALERROR) GRANDTOTALERROR FROM ( SELECT DENSERANK, SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR FROM ( ");
  private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");
  /**
   * Closes the per-rank grouping as J for the outer aggregate of selectGrandTotal.
   */
  private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");
  /**
   * Used twice in reportBuilder, inside DENSE_RANK and for the final ordering, each time followed
   * by a key from setOrderAndSort.
   */
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

  /**
   * Runs the paged query and maps one object per row. JDBC getLong and getInt return 0 for SQL
   * NULL, so the merged overflow row comes back with userId and profileId 0. TITLE and
   * EMPLOYEERECORDNUMBER are kept null instead.
   */
  @Override
  public List<SentFavouriteReport> getPersonReport(SentFavouriteReportRequest request) {
    StringBuilder query = reportBuilder(request);
    return jdbcTemplate.query(
        query.toString(),
        (rs, rowNum) ->
            SentFavouriteReport.builder()
                .userId(rs.getLong("USERID"))
                .profileId(rs.getInt("PROFILEID"))
                .scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
                .reportName(rs.getString("NAME"))
                .organizationName(rs.getString("USERNAME"))
                .companyName(rs.getString("COMPANYNAME"))
                .siteName(rs.getString("SITENAME"))
                .departmentName(rs.getString("DEPARTMENTNAME"))
                .queueTime(rs.getString("QUEUTIME"))
                .sendingDuration(rs.getLong("SENDINGDURATION"))
                .reportType(rs.getString("REPORTTYPE"))
                .scheduleType(rs.getInt("SCHEDULETYPE"))
                .serverName(rs.getString("SERVER"))
                .serverIp(rs.getString("IP"))
                .pending(rs.getLong("TOTALPENDING"))
                .sending(rs.getLong("TOTALSENDING"))
                .tryAgainLater(rs.getLong("TOTALTRYAGAINLATER"))
                .success(rs.getLong("TOTALSUCCESSFUL"))
                .noData(rs.getLong("TOTALNODATA"))
                .fileTooBig(rs.getLong("TOTALFILETOOBIG"))
                .error(rs.getLong("TOTALERROR"))
                .totalPending(rs.getLong("SUMOFTOTALPENDING"))
                .totalSending(rs.getLong("SUMOFTOTALSENDING"))
                .totalTryAgainLater(rs.getLong("SUMOFTOTALTRYAGAINLATER"))
                .totalSuccess(rs.getLong("SUMOFTOTALSUCCESSFUL"))
                .totalNoData(rs.getLong("SUMOFTOTALNODATA"))
                .totalFileTooBig(rs.getLong("SUMOFTOTALFILETOOBIG"))
                .totalError(rs.getLong("SUMOFTOTALERROR"))
                .distinctEntityCount(rs.getLong("DISTINCTUSERCOUNT"))
                .denseRank(rs.getLong("DENSERANK"))
                .title(rs.getObject("TITLE") == null ? null : rs.getString("TITLE"))
                .recordNo(rs.getObject("EMPLOYEERECORDNUMBER") == null ? null : rs.getString("EMPLOYEERECORDNUMBER"))
                .build());
  }

  /**
   * The outer query is an aggregate with no GROUP BY, so it always yields exactly one row, as
   * queryForObject requires. With no matching e-mails RCOUNT is 0, and the NULL sums are read as 0
   * by getLong.
   */
  @Override
  public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
    StringBuilder query = reportTotalBuilder(request);
    return jdbcTemplate.queryForObject(
        query.toString(),
        (rs, rowNum) ->
            CountsOfSentFavouriteReport.builder()
                .rCount(rs.getLong("RCOUNT"))
                .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                .errorCount(rs.getLong("GRANDTOTALERROR"))
                .build());
  }

  /**
   * Assembles the paged list query; rows are paged by report and queue groups through DENSERANK,
   * not by individual user rows.
   */
  private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
    SentFavouriteReportWhereClauses clauses =
        SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    // The leading "-" is stripped only to match the switch keys; setOrderAndSort reads the
    // direction from the original request sort.
    String tempSort = request.getSort();
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }

    // Number of rank groups per page; it bounds the DENSERANK window below.
    long count =
        ReportHelper.delegateSizeOfReports(
            (long) request.getPerPage().intValue(), request.getTop());

    // Order matters: each fragment closes parentheses or aliases opened by an earlier one, so
    // reordering or dropping any append breaks the SQL.
    query
        .append(declareRowLimit)
        .append(
            Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
        .append(rankSelector)
        .append(selectTop)
        .append(orderBy)
        .append(
            setOrderAndSort(request, tempSort)
                .toString()
                .replace(", USERNAME", ""))
        .append(select)
        .append(selectDistinctOrganization)
        .append(selectUsers)
        .append(closeDistinctOrganization)
        .append(firstCloseSelect)
        .append(secondCloseSelect)
        .append(clauses.getSentEmailClause().toString())
        .append(restOfCloseSelect)
        .append(
            SentReportsUtil.unitMinMaxValueFilterWhereClause(
                request,
                SentReportsUtil.SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS))
        .append(groupBy)
        .append(closeRanker)
        .append(" WHERE DENSERANK BETWEEN ")
        .append(ReportHelper.resolveOffset(request) + 1)
        .append(" AND ")
        .append(ReportHelper.resolveOffset(request) + count)
        .append(orderBy)
        .append(setOrderAndSort(request, tempSort));

    // Logs the full SQL text, which includes the filter clause values, at debug level.
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Builds the same ranked core as reportBuilder, without paging, for totals. Here the value
   * filter is appended after closeGrandTotal, so it acts on the grouped and ranked rows of I, not
   * on G as in the list query.
   */
  private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
    SentFavouriteReportWhereClauses clauses =
        SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    String tempSort = request.getSort();
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }

    query
        .append(declareRowLimit)
        .append(
            Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
        .append(selectGrandTotal)
        .append(selectTop)
        .append(orderBy)
        .append(
            setOrderAndSort(request, tempSort)
                .toString()
                .replace(", USERNAME", ""))
        .append(select)
        .append(selectDistinctOrganization)
        .append(selectUsers)
        .append(closeDistinctOrganization)
        .append(firstCloseSelect)
        .append(secondCloseSelect)
        .append(clauses.getSentEmailClause().toString())
        .append(restOfCloseSelect)
        .append(groupBy)
        .append(closeGrandTotal)
        .append(
            SentReportsUtil.unitMinMaxValueFilterWhereClause(
                request,
                SentReportsUtil.SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS))
        .append(groupByRank);

    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Returns the ORDER BY key without the ORDER BY keyword. The sort argument is the
   * already-stripped key, and the ASC/DESC choice re-reads request.getSort(). For example
   * "-totalError" gives "SUMOFTOTALERROR DESC,SCHEDULEDREPORTID, QUEUTIME, USERNAME ".
   */
  private StringBuilder setOrderAndSort(SentFavouriteReportRequest request, String sort) {
    StringBuilder orderKey = new StringBuilder();

    // With no sort no direction is written, so the SQL default ascending order applies.
    if (Objects.isNull(sort)) {
      orderKey.append("SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
    } else {

      switch (sort) {
        case "queueTime":
          orderKey.append("QUEUTIME ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          // This key has no QUEUTIME tie-breaker, since QUEUTIME already leads it; after the
          // USERNAME removal it is "QUEUTIME ASC,SCHEDULEDREPORTID ".
          orderKey.append(",SCHEDULEDREPORTID, USERNAME ");
          break;

        case "reportType":
          orderKey.append("REPORTTYPE ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "sendingDuration":
          orderKey.append("SENDINGDURATION ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalPending":
          orderKey.append("SUMOFTOTALPENDING ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalSending":
          orderKey.append("SUMOFTOTALSENDING ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalTryAgainLater":
          orderKey.append("SUMOFTOTALTRYAGAINLATER ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalSuccess":
          orderKey.append("SUMOFTOTALSUCCESSFUL ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalNoData":
          orderKey.append("SUMOFTOTALNODATA ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalFileTooBig":
          orderKey.append("SUMOFTOTALFILETOOBIG ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        case "totalError":
          orderKey.append("SUMOFTOTALERROR ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
          break;

        // Any unrecognised key, as well as an explicit name sort, orders by report NAME.
        default:
          orderKey.append("NAME ");
          orderKey.append(request.getSort().startsWith("-") ? "DESC" : "ASC");
          orderKey.append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
      }
    }
    return orderKey;
  }

  /**
   * Constructor injection supplies the JdbcTemplate used by both query methods.
   */
  public SentFavouriteReportPersonSubjectNuxtRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }
}
