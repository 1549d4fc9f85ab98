/*
 * Builds and runs SQL Server queries that count queued emails per department and email status,
 * splitting each count into scheduled, export, system notification, system alarm and missed-call
 * notification. Both public methods assemble one nested query from the shared fragment fields, in
 * a fixed order whose parentheses balance only when kept, and bind a single parameter, the
 * per-department row limit, into the declared @limit variable. getDepartmentReport ranks
 * departments with DENSE_RANK by the requested sort and returns one page of ranks as detail rows.
 * getTotal wraps the same ranked rows in an aggregate that yields grand totals and the number of
 * distinct ranks. Filters come from the request through SentFavouriteReportNuxtFilterSelector and
 * SentReportsUtil, and paging sizes come through ReportHelper.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Each call copies the fragment fields into its own new builder, and none of the shown code
 * modifies them, so calls on this shared repository don't change one another's SQL.
 */
@Repository
public class SentFavouriteReportDepartmentTypeNuxtRepository
    implements ISentFavouriteReportDepartmentTypeNuxtRepository, LoggerSupport {

  /**
   * Set once by the constructor and used to run both queries.
   */
  private JdbcTemplate jdbcTemplate;

  private final StringBuilder declareRowLimit = new StringBuilder(
      "DECLARE @limit int = ? ");

  /**
   * Correlated to the outer EmailQueue row through eq.USERID, so it runs once per email inside the
   * CROSS APPLY; the user's default site and department become that email's SITEID and
   * DEPARTMENTID.
   */
  private final StringBuilder selectUsers = new StringBuilder(
      " SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERTYPE AS "
          + "USERTYPE, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, "
          + "DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

  /**
   * Wraps the per-user row as tbl and adds the COMPANYID of its site; the LEFT JOIN in
   * closeDistinctOrganization keeps a user whose site has no Sites row, with a null COMPANYID.
   */
  private final StringBuilder selectDistinctOrganization = new StringBuilder(
      " SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, "
          + "tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");

  /**
   * Closes tbl, so it must follow selectUsers.
   */
  private final StringBuilder closeDistinctOrganization = new StringBuilder(
      " ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

  /**
   * Opens the wrapper F so that the outer WHERE can filter on DENSERANK, since a window function
   * result can only be filtered from an enclosing query.
   */
  private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");

  private final StringBuilder selectTop = new StringBuilder(
      " SELECT EMAILSTATUS, DEPARTMENTID, CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END "
          + "   DEPARTMENTNAME, COMPANYNAME, SUM(TOTALSCHEDULED) TOTALSCHEDULED, SUM(TOTALEXPORT) TOTALEXPORT, SUM"
          + "(TOTALSYSTEMNOTIFICATION)                                       "
          + " TOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM)                                          "
          + " TOTALSYSTEMALARM, SUM(TOTALMISSEDCALLNOTIFICATION) "
          + " TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL)                                          "
          + " TOTAL, SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, "
          + "SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL, DEPARTMENTROWNO, DISTINCTCOUNT,  DENSE_RANK() OVER ( ");

  private final StringBuilder select = new StringBuilder(
      " ) DENSERANK FROM ( SELECT *, SUM(TOTALSCHEDULED) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) "
          + "SUMOFTOTALSCHEDULED, SUM(TOTALEXPORT) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) "
          + "SUMOFTOTALEXPORT, SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) "
          + "SUMOFTOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) "
          + "SUMOFTOTALSYSTEMALARM, SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT)"
          + " SUMOFTOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) "
          + "SUMOFTOTAL, DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION FROM (SELECT *, CASE WHEN "
          + "ROWNO > @limit THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO, "
          + "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID)           AS DISTINCTCOUNT FROM "
          + "(SELECT *, ROW_NUMBER() OVER (PARTITION"
          + " BY DEPARTMENTID ORDER BY EMAILSTATUS) AS ROWNO FROM (SELECT DISTINCT EMAILSTATUS, "
          + "sentReports.DEPARTMENTID, COMPANYNAME, DEPARTMENTNAME, SUM(SCHEDULED)"
          + " OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS "
          + "TOTALSCHEDULED, SUM(EXPORT) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) "
          + "AS TOTALEXPORT, SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.DEPARTMENTID, "
          + "sentReports.EMAILSTATUS) AS TOTALSYSTEMNOTIFICATION, SUM(SYSTEMALARM) OVER ( PARTITION BY "
          + "sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, SUM(MISSEDCALLNOTIFICATION) "
          + "OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS "
          + "TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( PARTITION BY sentReports.DEPARTMENTID, "
          + "sentReports.EMAILSTATUS) AS TOTAL, "
          + "MAX(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)                "
          + "AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)                "
          + "AS MINSENTTIME FROM( SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM("
          + "eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END "
          + "SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  EMAILSTATUS, eq.SUBJECT"
          + " NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END "
          + "  DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE"
          + " END    SCHEDULETYPE, "
          + "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM "
          + "ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) "
          + "END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 "
          + "THEN 10 WHEN "
          + "eq.TYPE = 6 THEN 11  WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END          "
          + "REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 "
          + "ELSE 0 END"
          + " SCHEDULED, CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL THEN 1 ELSE 0 "
          + "END     EXPORT, "
          + "CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   "
          + "SYSTEMNOTIFICATION, CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                  "
          + "                 SYSTEMALARM, CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                    "
          + "               MISSEDCALLNOTIFICATION,"
          + " 1                AS           TOTAL, ert.SERVER, ert.IP, DEPARTMENTID,"
          + " COMPANYID, SITEID, USERID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM "
          + "EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT "
          + "JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");

  /**
   * Closes the CROSS APPLY as A; an email whose USERID has no Users row yields nothing from the
   * applied query, so CROSS APPLY drops that email.
   */
  private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");

  /**
   * Closes the per-email rows as sentReports and joins the name tables. The sent-email clause is
   * appended right after this, so it filters at this level and can refer to these aliases and the
   * per-email columns.
   */
  private final StringBuilder secondCloseSelect = new StringBuilder(
      "  ) sentReports "
          + "LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON "
          + "sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN "
          + "Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

  /**
   * Closes B, C, D and E in that order; the count has to match the four levels opened in select.
   */
  private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B"
      + ") C) D) E ");

  /**
   * Repeats the 'DIGER' CASE exactly as selectTop writes it, because SQL Server accepts a
   * non-aggregated select expression only when the GROUP BY lists it. The trailing ') F' closes
   * selectAll or selectGrandTotal.
   */
  private final StringBuilder groupBy = new StringBuilder(
      " GROUP BY EMAILSTATUS, DISTINCTCOUNT, DEPARTMENTROWNO, DEPARTMENTID, "
          + "CASE WHEN DEPARTMENTROWNO = @limit "
          + "THEN 'DIGER' ELSE DEPARTMENTNAME END, COMPANYNAME, "
          + "SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, "
          + "SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL ) F ");

  /**
   * Takes the place of selectAll in the totals query and yields one row over all ranked rows.
   * RCOUNT counts distinct ranks, which is one per department, because DEPARTMENTID ends every
   * sort key.
   */
  private final StringBuilder selectGrandTotal = new StringBuilder(
      " SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, SUM(TOTALEXPORT) AS "
          + "GRANDTOTALEXPORT, SUM(TOTALSYSTEMNOTIFICATION) AS"
          + " GRANDTOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, SUM"
          + "(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) AS "
          + "GRANDTOTAL FROM ( ");

  /**
   * Appended inside the DENSE_RANK window by both builders, and again by reportBuilder for the
   * final row order.
   */
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


  @Override
  public List<SentFavouriteReport> getDepartmentReport(SentFavouriteReportRequest request) {
    StringBuilder query = this.reportBuilder(request);
    return jdbcTemplate.query(query.toString(),
        (rs, rowNum) -> SentFavouriteReport.builder()
            .status(rs.getInt("EMAILSTATUS"))
            .companyName(rs.getString("COMPANYNAME"))
            .departmentName(rs.getString("DEPARTMENTNAME"))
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
            .build(),
        rowLimit(request)
    );
  }

  /**
   * queryForObject needs exactly one row, and the aggregate in selectGrandTotal yields one. With
   * no matching emails the sums arrive as SQL NULL, which getLong reads as 0.
   */
  @Override
  public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
    StringBuilder query = this.reportTotalBuilder(request);
    return jdbcTemplate.queryForObject(query.toString(),
        (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
            .rCount(rs.getLong("RCOUNT"))
            .systemAlarmCount(rs.getLong("GRANDTOTALSYSTEMALARM"))
            .systemNotificationCount(rs.getLong("GRANDTOTALSYSTEMNOTIFICATION"))
            .missedCallNotificationCount(rs.getLong("GRANDTOTALMISSEDCALLNOTIFICATION"))
            .scheduledCount(rs.getLong("GRANDTOTALSCHEDULED"))
            .exportCount(rs.getLong("GRANDTOTALEXPORT"))
            .totalCount(rs.getLong("GRANDTOTAL"))
            .build(),
        rowLimit(request)
    );
  }

  private Object rowLimit(SentFavouriteReportRequest request) {
    return Objects.nonNull(request.getRow()) ? request.getRow() : 5;
  }

  /**
   * Assembles the paged query; the order of the appends matters because the parentheses opened by
   * selectAll, selectTop and select are closed only by the fragments that follow.
   */
  private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
    final SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector
        .createWhereClause(request);
    StringBuilder query = new StringBuilder();
    String tempSort = request.getSort();
    // Strips one leading '-' so that setOrderAndSort can match the bare key; the '-' stays on
    // request.getSort(), which decides the direction.
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }
    // Number of ranks, and so of departments, shown per page, worked out by ReportHelper from
    // perPage and top.
    long count = ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());

    // Pages on DENSERANK, so a page holds whole departments rather than a fixed number of rows.
    // Example: if resolveOffset returns 20 and count is 10, the page keeps ranks 21 to 30, with
    // each department's rows ordered by DEPARTMENTROWNO. The value filter comes after ') E' and
    // before the GROUP BY, so it applies to E's rows.
    query.append(declareRowLimit)
        .append(selectAll).append(selectTop)
        .append(orderBy).append(setOrderAndSort(request, tempSort)).append(select)
        .append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization)
        .append(firstCloseSelect).append(secondCloseSelect)
        .append(clauses.getSentEmailClause().toString())
        .append(restOfCloseSelect)
        .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request,
            SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS))
        .append(groupBy)
        .append(" WHERE DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1)
        .append(" AND ").append(ReportHelper.resolveOffset(request) + count)
        .append(orderBy).append("DENSERANK, DEPARTMENTROWNO");

    // Logs the full SQL at debug level; the bound row limit is not part of this text.
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Builds the same ranked rows as reportBuilder inside selectGrandTotal but has no DENSERANK
   * window, so the totals cover every page.
   */
  private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
    final SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector
        .createWhereClause(request);
    StringBuilder query = new StringBuilder();
    String tempSort = request.getSort();
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }
    query.append(declareRowLimit)
        .append(selectGrandTotal).append(selectTop)
        .append(orderBy).append(setOrderAndSort(request, tempSort)).append(select)
        .append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization)
        .append(firstCloseSelect).append(secondCloseSelect)
        .append(clauses.getSentEmailClause().toString())
        .append(restOfCloseSelect)
        .append(groupBy)
        .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request,
            SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS));
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * The sort key arrives without its leading '-', and the '-' on the request's own sort value
   * picks DESC. Unknown keys and a null sort fall to the default name ordering.
   */
  private StringBuilder setOrderAndSort(SentFavouriteReportRequest request, String sort) {
    StringBuilder orderKey = new StringBuilder();

    // Each SUMOF column is constant within a department and DEPARTMENTID follows it, so all rows
    // of one department share a DENSE_RANK, and departments with equal sums still get separate
    // ranks.
    switch (Objects.nonNull(sort) ? sort : "") {
      // request.getSort() cannot be null in these cases, because sort has matched a key, so
      // startsWith needs no null check.
      case "totalSystemAlarm":
        orderKey.append("SUMOFTOTALSYSTEMALARM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                .append(",DEPARTMENTID ");
        break;
      case "totalSystemNotification":
        orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                .append(",DEPARTMENTID ");
        break;
      case "totalMissedCallNotification":
        orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                .append(",DEPARTMENTID ");
        break;
      case "totalScheduled":
        orderKey.append("SUMOFTOTALSCHEDULED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                .append(",DEPARTMENTID ");
        break;
      // Example: a sort of "-totalExport" arrives here as "totalExport" and produces
      // "SUMOFTOTALEXPORT DESC,DEPARTMENTID ".
      case "totalExport":
        orderKey.append("SUMOFTOTALEXPORT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                .append(",DEPARTMENTID ");
        break;
      case "totalRowTotal":
        orderKey.append("SUMOFTOTAL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
              .append(",DEPARTMENTID ");
        break;
      // The null check on request.getSort() is needed only in this branch, because a null sort
      // lands here.
      case "organization":
      default:
        // The department's own name keeps its 'DIGER' row in the same rank, and DEPARTMENTID
        // separates departments that share a name. The outer query orders by DENSERANK, named
        // rows before the 'DIGER' row.
        orderKey.append("MAX(DEPARTMENTNAME) ").append(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC")
                .append(",DEPARTMENTID ");
        break;
    }

    return orderKey;
  }

  /**
   * Spring passes the JdbcTemplate in through this constructor.
   */
  public SentFavouriteReportDepartmentTypeNuxtRepository(final JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }
}
