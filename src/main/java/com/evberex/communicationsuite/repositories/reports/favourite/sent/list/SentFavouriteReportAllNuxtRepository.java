/*
 * Serves a paged list of sent report emails and a matching total count. getAllReport and getTotal
 * both build the same SQL body from the shared fragment fields. That body is a UNION ALL of two
 * branches, one for scheduled or plain queue rows and one for report-export rows, each enriched
 * per row with user and organisation data. The union is then joined to names and filtered by the
 * clause from SentFavouriteReportNuxtFilterSelector plus a non-empty email check. getAllReport
 * adds ORDER BY with OFFSET/FETCH paging, while getTotal wraps the body in COUNT(*). The count
 * matches the pages only while both builders append the same fragments in the same order.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportAllNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportAllNuxtRepository
        implements ISentFavouriteReportAllNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    /**
     * Correlated on eq.USERID, so it is valid only inside a CROSS APPLY. Besides the site,
     * department and profile it returns user name, record number, title, boss and user type for
     * both branches.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID, USERTYPE AS USERTYPE FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID, tbl.USERTYPE FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    /**
     * Outer select over the union. EMAIL is qualified with sentReports, and a null email becomes
     * ''. EMAILQUEUEID carries the queue row id through to the mapper.
     */
    private final StringBuilder select = new StringBuilder(" SELECT REPORTID, NAME, SCHEDULETYPE, REPORTTYPE, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR)) AS USERNAME, PROFILENAME, CASE WHEN sentReports.EMAIL IS NULL THEN '' ELSE sentReports.EMAIL END AS EMAIL, COMPANYNAME, SITENAME, DEPARTMENTNAME, CONCAT(CONCAT(SERVER, CONCAT(' (',IP)),')') AS SERVERNAME, QUEUTIME, SENTTIME, EMAILQUEUEID, sentReports.EMAILSTATUS FROM ( ");
    /**
     * REPORTID is the scheduled report id or, for unscheduled mail, BINARY_CHECKSUM of the
     * subject, so unscheduled mails with equal subjects share an id. FAVCOUNT counts linked
     * favourites. UNION ALL pairs columns by position, so this list must keep the same count and
     * order as selectReportExport.
     */
    private final StringBuilder selectScheduled = new StringBuilder(" SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END AS REPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS,  eq.SUBJECT NAME,  CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END AS DESCRIPTION,  sr.SCHEDULETYPE AS SCHEDULETYPE,  (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID=eq.SCHEDULEDREPORTID) AS FAVCOUNT, eq.TYPE REPORTTYPE, eq.QUEUTIME QUEUTIME, eq.SENTTIME SENTTIME, ert.SERVER SERVER, ert.IP IP, USERID USERID, COMPANYID COMPANYID, SITEID SITEID, PROFILEID PROFILEID, DEPARTMENTID DEPARTMENTID, USERNAME USERNAME, A.TITLE TITLE, eq.ID as EMAILQUEUEID, USERTYPE USERTYPE, EMPLOYEERECORDNUMBER EMPLOYEERECORDNUMBER, DEFAULTBOSSID DEFAULTBOSSID, EMAIL FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * In the export branch REPORTID is the export id. DESCRIPTION is read from the JSON path
     * $.email_settings.content in the export's EXPORTOPTIONS, and SCHEDULETYPE and FAVCOUNT are
     * fixed at -1. REPORTTYPE maps eq.TYPE 2 or 4 to 10, 6 to 11, 3 to 12, and anything else to
     * 10.
     */
    private final StringBuilder selectReportExport = new StringBuilder(" SELECT eq.REPORTEXPORTID AS REPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  EMAILSTATUS, eq.SUBJECT AS NAME, (SELECT JSON_VALUE(CAST(EXPORTOPTIONS AS NVARCHAR(MAX)), '$.email_settings.content')  FROM (select EXPORTOPTIONS from ReportExport R WHERE R.ID = eq.REPORTEXPORTID) tmp) AS DESCRIPTION, -1  AS SCHEDULETYPE, -1  AS FAVCOUNT,  CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10  WHEN eq.TYPE = 6 THEN 11  WHEN eq.TYPE = 3 THEN 12  ELSE 10 END REPORTTYPE, eq.QUEUTIME  QUEUTIME, eq.SENTTIME  SENTTIME, ert.SERVER   SERVER, ert.IP IP, USERID USERID, COMPANYID    COMPANYID, SITEID SITEID, PROFILEID    PROFILEID, DEPARTMENTID DEPARTMENTID, USERNAME USERNAME, A.TITLE TITLE, eq.ID as EMAILQUEUEID, USERTYPE USERTYPE, EMPLOYEERECORDNUMBER EMPLOYEERECORDNUMBER, DEFAULTBOSSID DEFAULTBOSSID, EMAIL FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ReportExport re ON eq.REPORTEXPORTID = re.ID CROSS APPLY ( ");
    /**
     * The first branch keeps queue rows that have a scheduled id, or that have neither a scheduled
     * id nor an export id.
     */
    private final StringBuilder selectScheduledWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");
    /**
     * The second branch keeps only queue rows that have an export id.
     */
    private final StringBuilder selectReportExportWhere = new StringBuilder(" WHERE REPORTEXPORTID IS NOT NULL ");
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * LEFT JOINs keep rows whose organisation or profile lookups find nothing, with null names.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports  LEFT JOIN Users U ON sentReports.USERID = U.USERID  LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID  LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID  LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID  LEFT JOIN Profiles P ON U.PROFILEID = P.PROFILEID ");
    /**
     * Wraps the whole filtered query so the database returns one row holding the match count.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(*) RCOUNT FROM ( ");
    /**
     * SQL Server requires an alias on a derived table, hence GT.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) GT ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getAllReport(SentFavouriteReportRequest request) {
        StringBuilder query = reportBuilder(request);
        // When request.getCompanyNameTrim() is true and a site or department name contains a
        // comma, only the text after the first comma is kept, trimmed: "North, Depot 3" becomes
        // "Depot 3". Null or comma-free names pass through unchanged.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
                SentFavouriteReport.builder()
                        .scheduledReportId(rs.getLong("REPORTID"))
                        .reportName(rs.getString("NAME"))
                        .scheduleType(rs.getInt("SCHEDULETYPE"))
                        .userName(rs.getString("USERNAME"))
                        .profileName(rs.getString("PROFILENAME"))
                        .emailQueueId(rs.getLong("EMAILQUEUEID"))
                        .email(rs.getString("EMAIL"))
                        .companyName(rs.getString("COMPANYNAME"))
                        .siteName(request.getCompanyNameTrim() && Objects.nonNull(rs.getString("SITENAME")) && rs.getString("SITENAME").contains(",") && rs.getString("SITENAME").indexOf(',') < rs.getString("SITENAME").length() ? rs.getString("SITENAME").substring(rs.getString("SITENAME").indexOf(",") + 1).trim() : rs.getString("SITENAME"))
                        .departmentName(request.getCompanyNameTrim() && Objects.nonNull(rs.getString("DEPARTMENTNAME")) && rs.getString("DEPARTMENTNAME").contains(",") && rs.getString("DEPARTMENTNAME").indexOf(',') < rs.getString("DEPARTMENTNAME").length() ? rs.getString("DEPARTMENTNAME").substring(rs.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : rs.getString("DEPARTMENTNAME"))
                        .status(rs.getInt("EMAILSTATUS"))
                        .queueTime(rs.getString("QUEUTIME"))
                        .sentTime(rs.getString("SENTTIME"))
                        .reportType(rs.getString("REPORTTYPE"))
                        .serverName(rs.getString("SERVERNAME"))
                        .build());
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);
        // queryForObject expects exactly one row, and COUNT(*) always returns one, so no matches
        // yields an rCount of 0.
        CountsOfSentFavouriteReport countsOfSentReport = jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfSentFavouriteReport.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .build());
        return countsOfSentReport;
    }

    private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // tempSort loses a leading '-' so the switch in setOrderAndSort matches the bare field
        // name. The direction is still read from the untouched request sort.
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Paging uses OFFSET (page - 1) * perPage, so page is 1-based. For example, page 3 with
        // perPage 25 gives OFFSET 50 ROWS FETCH NEXT 25 ROWS ONLY. The literal AND right after the
        // filter clause relies on that clause having opened a WHERE.
        query.append(select)
                .append(selectScheduled)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(selectScheduledWhere)
                .append(union)
                .append(selectReportExport)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(selectReportExportWhere)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause())
                .append(" AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') ")
                .append(orderBy)
                .append(setOrderAndSort(tempSort, request))
                .append(" OFFSET ")
                .append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
        // Same body as reportBuilder but with no ORDER BY or paging, so the count covers all
        // pages. SQL Server also rejects ORDER BY inside a derived table that has no TOP or
        // OFFSET.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        query.append(selectGrandTotal)
                .append(select)
                .append(selectScheduled)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(selectScheduledWhere)
                .append(union)
                .append(selectReportExport)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(selectReportExportWhere)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause())
                .append(" AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') ")
                .append(closeGrandTotal);

        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Maps a bare sort key to a column and picks DESC when the request sort starts with '-'. For
     * example, "-sentTime" gives "SENTTIME DESC,REPORTID, QUEUTIME ". The trailing REPORTID and
     * QUEUTIME keys order rows that tie on the main column, keeping page boundaries repeatable
     * between requests.
     */
    private StringBuilder setOrderAndSort(String sort, SentFavouriteReportRequest request) {
        StringBuilder orderKey = new StringBuilder();
        // A null sort is switched on as "", which falls to the default case.
        switch (Objects.nonNull(sort) ? sort : "") {
            case "reportType":
                orderKey.append("REPORTTYPE ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "queueTime":
                orderKey.append("QUEUTIME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID ");
                break;
            case "sentTime":
                orderKey.append("SENTTIME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "userName":
                orderKey.append("USERNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "siteName":
                orderKey.append("SITENAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "departmentName":
                orderKey.append("DEPARTMENTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "profileName":
                orderKey.append("PROFILENAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "email":
                orderKey.append("EMAIL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "emailStatus":
                orderKey.append("EMAILSTATUS ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            case "serverName":
                orderKey.append("SERVERNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
                break;
            // Unknown keys and a null sort order by NAME. The null check is needed here because a
            // null sort can only land in this case.
            default:
                orderKey.append("NAME ")
                        .append(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",REPORTID, QUEUTIME ");
        }

        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor, and both query methods depend on
     * it.
     */
    public SentFavouriteReportAllNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
