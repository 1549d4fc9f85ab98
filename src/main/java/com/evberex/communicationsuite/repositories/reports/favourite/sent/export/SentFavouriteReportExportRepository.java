/*
 * Builds and runs one SQL Server query that lists sent report emails for export, mapping each row
 * to a SentFavouriteReport. getReport calls reportBuilder, which joins the fixed SQL fragments
 * held in the fields in a set order and appends the filter text that
 * SentFavouriteReportFilterSelector builds from the request. Each fragment only opens or closes a
 * subquery, so the SQL is valid only in that order. The result is not paged: every matching row
 * comes back in one list.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.export;

import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportExportRepository implements ISentFavouriteReportExportRepository, LoggerSupport {

    /**
     * Set once by the constructor and used only by getReport.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Correlated on eq.USERID, so it is valid only inside the CROSS APPLY that selectScheduled
     * opens. It yields the user's default site, department and profile.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

    /**
     * Wraps the user lookup so the Sites join can add COMPANYID. DISTINCT collapses duplicate rows
     * that this join can produce.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Outer select over the derived table sentReports. USERNAME falls back to the user id cast to
     * text when FIRSTNAME is null, and a null EMAIL becomes ''. SERVERNAME is SERVER followed by
     * IP in parentheses.
     */
    private final StringBuilder select = new StringBuilder(" SELECT REPORTID, NAME, REPORTTYPE, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR)) AS USERNAME, PROFILENAME, CASE WHEN EMAIL IS NULL THEN '' ELSE EMAIL END AS EMAIL, COMPANYNAME, SITENAME, DEPARTMENTNAME, CONCAT(CONCAT(SERVER, CONCAT(' (', IP)), ')') AS SERVERNAME, QUEUTIME, SENTTIME, SCHEDULETYPE, TIME, SCHEDULEDAYS, sentReports.EMAILSTATUS FROM ( ");

    /**
     * For each EmailQueue row, REPORTID is the scheduled report id, or the queue row id when there
     * is none, and a null STATUS becomes 0. Rows with an export id get REPORTTYPE from eq.TYPE: 2
     * or 4 gives 10, 6 gives 11, 3 gives 12, anything else gives 10. Other rows keep eq.TYPE. The
     * fragment ends by opening a CROSS APPLY, which drops queue rows whose USERID has no USERS
     * row.
     */
    private final StringBuilder selectScheduled = new StringBuilder(" SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.ID ELSE eq.SCHEDULEDREPORTID END AS REPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS,  eq.SUBJECT NAME,  CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END AS DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, sr.TIME AS TIME, sr.SCHEDULEDAYS AS SCHEDULEDAYS, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME  QUEUTIME, eq.SENTTIME  SENTTIME, ert.SERVER   SERVER, ert.IP       IP, USERID       USERID, COMPANYID    COMPANYID, SITEID       SITEID, PROFILEID    PROFILEID, DEPARTMENTID DEPARTMENTID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");

    private final StringBuilder selectScheduledWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");

    /**
     * Closes the CROSS APPLY under the alias A, whose columns the branch select reads unqualified.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");

    /**
     * Closes sentReports and adds names through LEFT JOINs, so a missing company, site, department
     * or profile gives a null name instead of dropping the row.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports  LEFT JOIN Users U ON sentReports.USERID = U.USERID  LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID  LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID  LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID  LEFT JOIN Profiles P ON U.PROFILEID = P.PROFILEID ");

    public SentFavouriteReportExportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<SentFavouriteReport> getReport(CallListReportRequest request) {
        // The row mapper reads columns by their alias, so renaming an alias in the select
        // fragments breaks this mapping.
        StringBuilder query = reportBuilder(request);
        return jdbcTemplate
                .query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                        .scheduledReportId(rs.getLong("REPORTID"))
                        .reportName(rs.getString("NAME"))
                        .userName(rs.getString("USERNAME"))
                        .profileName(rs.getString("PROFILENAME"))
                        .email(rs.getString("EMAIL"))
                        .companyName(rs.getString("COMPANYNAME"))
                        .siteName(rs.getString("SITENAME"))
                        .departmentName(rs.getString("DEPARTMENTNAME"))
                        .status(rs.getInt("EMAILSTATUS"))
                        .queueTime(rs.getString("QUEUTIME"))
                        .sentTime(rs.getString("SENTTIME"))
                        .reportType(rs.getString("REPORTTYPE"))
                        .serverName(rs.getString("SERVERNAME"))
                        .scheduleType(rs.getInt("SCHEDULETYPE"))
                        .scheduleTime(rs.getString("TIME"))
                        .scheduleDays(rs.getString("SCHEDULEDAYS"))
                        .build());
    }

    /**
     * The fields are only read, and each call appends them into a new builder, so concurrent
     * requests never share query text. The nesting is: select, then sentReports( selectScheduled,
     * CROSS APPLY( distinct organisation( user lookup ) ) A ), then the name joins, then the
     * filter clause.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        query.append(select)
                .append(selectScheduled)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause());

        // Logs the complete SQL at debug level before it runs.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }
}
