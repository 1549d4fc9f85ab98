/*
 * Builds and runs one SQL Server query listing sent report emails from EmailQueue. It merges
 * scheduled or ad hoc emails with report-export emails through UNION ALL, gives each row the
 * sender's organisation through a CROSS APPLY, then joins in user, department, site, company and
 * profile names. getAllReport and getTotal append the same fragment fields in the same order: the
 * first adds ORDER BY and an OFFSET/FETCH page, the second wraps everything in COUNT(*). Filter
 * SQL from SentFavouriteReportFilterSelector goes after the joins, so it applies to both halves of
 * the union.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.ISentFavouriteReportAllRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The shared StringBuilder fragment fields are only read by the methods shown, never modified;
 * each query is appended into a new builder.
 */
@Repository
public class SentFavouriteReportAllRepository implements ISentFavouriteReportAllRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Correlated on eq.USERID, so this subquery works only inside the CROSS APPLY opened by
     * selectScheduled or selectReportExport. It reads the user's default site, department and
     * boss, not values stored on the email.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

    /**
     * Wraps selectUsers in a derived table named tbl so COMPANYID can be taken from Sites;
     * DISTINCT drops duplicate organisation rows.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");

    /**
     * LEFT JOIN keeps a user whose site has no Sites row, with a null COMPANYID.
     */
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Outer select over the union aliased sentReports. USERNAME falls back to the numeric USERID
     * cast to text when FIRSTNAME is null, and a null EMAIL becomes an empty string. SERVERNAME
     * has the form "SERVER (IP)"; SQL Server's CONCAT treats NULL as empty, so an email with no
     * engine row gives " ()".
     */
    private final StringBuilder select = new StringBuilder(" SELECT REPORTID, NAME, SCHEDULETYPE, REPORTTYPE, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR)) AS USERNAME, PROFILENAME, CASE WHEN EMAIL IS NULL THEN '' ELSE EMAIL END AS EMAIL, COMPANYNAME, SITENAME, DEPARTMENTNAME, CONCAT(CONCAT(SERVER, CONCAT(' (',IP)),')') AS SERVERNAME, QUEUTIME, SENTTIME, sentReports.EMAILSTATUS FROM ( ");

    /**
     * Scheduled branch. REPORTID is the scheduled report ID, or the BINARY_CHECKSUM of the subject
     * when there is none. A null STATUS becomes 0, and FAVCOUNT counts the favourites linked to
     * the schedule. Column count and order must match selectReportExport for the UNION ALL to
     * work.
     */
    private final StringBuilder selectScheduled = new StringBuilder(" SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END AS REPORTID" +
            ", CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS" +
            ",  eq.SUBJECT NAME" +
            ",  CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END AS DESCRIPTION" +
            ",  sr.SCHEDULETYPE AS SCHEDULETYPE" +
            ",  (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID=eq.SCHEDULEDREPORTID) AS FAVCOUNT" +
            ", eq.TYPE REPORTTYPE" +
            ", eq.QUEUTIME QUEUTIME" +
            ", eq.SENTTIME SENTTIME" +
            ", ert.SERVER SERVER" +
            ", ert.IP IP" +
            ", USERID USERID" +
            ", COMPANYID COMPANYID" +
            ", SITEID SITEID" +
            ", PROFILEID PROFILEID" +
            ", DEPARTMENTID DEPARTMENTID" +
            ", USERNAME USERNAME" +
            ", A.TITLE TITLE" +
            ", EMPLOYEERECORDNUMBER EMPLOYEERECORDNUMBER" +
            ", DEFAULTBOSSID DEFAULTBOSSID" +
            " FROM EmailQueue eq " +
            "LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY ( ");

    /**
     * UNION ALL keeps every row from both branches, with no deduplication or sorting.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    /**
     * Export branch. REPORTID comes from REPORTEXPORTID, and DESCRIPTION is read from the JSON
     * path $.email_settings.content in the export's EXPORTOPTIONS. SCHEDULETYPE and FAVCOUNT are
     * fixed at -1. REPORTTYPE maps eq.TYPE 2 or 4 to 10, 6 to 11, 3 to 12, and any other value to
     * 10.
     */
    private final StringBuilder selectReportExport = new StringBuilder(" SELECT eq.REPORTEXPORTID AS REPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  EMAILSTATUS, eq.SUBJECT AS NAME" +
            ", (SELECT JSON_VALUE(CAST(EXPORTOPTIONS AS NVARCHAR(MAX)), '$.email_settings.content')  FROM (select EXPORTOPTIONS from ReportExport R WHERE R.ID = eq.REPORTEXPORTID) tmp) AS DESCRIPTION" +
            ", -1  AS SCHEDULETYPE" +
            ", -1  AS FAVCOUNT" +
            ",  CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10" +
            "  WHEN eq.TYPE = 6 THEN 11 " +
            " WHEN eq.TYPE = 3 THEN 12  ELSE 10 END REPORTTYPE" +
            ", eq.QUEUTIME  QUEUTIME" +
            ", eq.SENTTIME  SENTTIME" +
            ", ert.SERVER   SERVER" +
            ", ert.IP IP" +
            ", USERID USERID" +
            ", COMPANYID    COMPANYID" +
            ", SITEID SITEID" +
            ", PROFILEID    PROFILEID" +
            ", DEPARTMENTID DEPARTMENTID" +
            ", USERNAME USERNAME" +
            ", A.TITLE TITLE" +
            ", EMPLOYEERECORDNUMBER EMPLOYEERECORDNUMBER" +
            ", DEFAULTBOSSID DEFAULTBOSSID" +
            " FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ReportExport re ON eq.REPORTEXPORTID = re.ID CROSS APPLY ( ");

    /**
     * Takes emails tied to a scheduled report, plus emails with neither a scheduled report nor an
     * export ID.
     */
    private final StringBuilder selectScheduledWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");

    private final StringBuilder selectReportExportWhere = new StringBuilder(" WHERE REPORTEXPORTID IS NOT NULL ");

    /**
     * Closes the CROSS APPLY subquery as A; A.TITLE in each branch refers to this alias.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");

    /**
     * Closes the union as sentReports and attaches names through LEFT JOINs, so an email whose
     * user, department, site or company row is missing still appears with null names. The profile
     * is joined through the Users row's PROFILEID, not sentReports.PROFILEID.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports  LEFT JOIN Users U ON sentReports.USERID = U.USERID  LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID  LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID  LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID  LEFT JOIN Profiles P ON U.PROFILEID = P.PROFILEID ");

    /**
     * SQL Server requires an alias on a derived table, hence GT in closeGrandTotal.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(*) RCOUNT FROM ( ");

    private final StringBuilder closeGrandTotal = new StringBuilder(" ) GT ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Builds the paged query and maps each row. REPORTID is read as a long into scheduledReportId,
     * while queue time, sent time and REPORTTYPE are read as strings.
     */
    @Override
    public List<SentFavouriteReport> getAllReport(CallListReportRequest request) {
        final StringBuilder query = reportBuilder(request);

        // When company name trimming is requested, site and department names drop everything up to the first comma
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                .scheduledReportId(rs.getLong("REPORTID"))
                .reportName(rs.getString("NAME"))
                .scheduleType(rs.getInt("SCHEDULETYPE"))
                .userName(rs.getString("USERNAME"))
                .profileName(rs.getString("PROFILENAME"))
                .email(rs.getString("EMAIL"))
                .companyName(rs.getString("COMPANYNAME"))
                .siteName((request.getCompanyNameTrim() && (Objects.nonNull(rs.getString("SITENAME")) && rs.getString("SITENAME").contains(",") && rs.getString("SITENAME").indexOf(',') < rs.getString("SITENAME").length())) ? rs.getString("SITENAME").substring(rs.getString("SITENAME").indexOf(",") + 1).trim() : rs.getString("SITENAME"))
                .departmentName((request.getCompanyNameTrim() && (Objects.nonNull(rs.getString("DEPARTMENTNAME")) && rs.getString("DEPARTMENTNAME").contains(",") && rs.getString("DEPARTMENTNAME").indexOf(',') < rs.getString("DEPARTMENTNAME").length())) ? rs.getString("DEPARTMENTNAME").substring(rs.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : rs.getString("DEPARTMENTNAME"))
                .status(rs.getInt("EMAILSTATUS"))
                .queueTime(rs.getString("QUEUTIME"))
                .sentTime(rs.getString("SENTTIME"))
                .reportType(rs.getString("REPORTTYPE"))
                .serverName(rs.getString("SERVERNAME"))
                .build());
    }

    /**
     * Uses the same filters without ordering or paging, so the count covers the whole list that
     * getAllReport pages through. queryForObject expects exactly one row, which the COUNT(*)
     * wrapper always returns.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
        final StringBuilder query = reportTotalBuilder(request);

        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                .rCount(rs.getLong("RCOUNT")).build());
    }

    /**
     * The append order matters: each fragment that ends in "( " is closed by a later one.
     * closeDistinctOrganization closes tbl, firstCloseSelect closes A, and secondCloseSelect
     * closes sentReports. Moving or dropping any of these produces unbalanced SQL.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {

        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();

        // SQL Server needs ORDER BY before OFFSET/FETCH; setOrderAndSort always returns a
        // non-empty column list, so the clause is always complete. With start 20 and length 10,
        // the page holds rows 21 to 30 of the sorted result.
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
                .append(clauses.getSentEmailClause().toString())
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart()).append(" ROWS " +
                        "FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

        // Logs the full SQL text at debug level.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Leaves out ORDER BY because SQL Server rejects ORDER BY inside a derived table that has no
     * TOP or OFFSET.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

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
                .append(clauses.getSentEmailClause().toString())
                .append(closeGrandTotal);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Maps a column index from 1 to 10 to a sort column and adds REPORTID and QUEUTIME as
     * tie-breakers, so rows keep a steady order across pages. For example, rowNo 3 with "desc"
     * gives "SENTTIME desc,REPORTID, QUEUTIME ".
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null index, or one outside 0 to 10, falls back to the default order.
        if (Objects.isNull(rowNo) || (rowNo < 0 || rowNo > 10)) {
            orderKey.append("REPORTID, QUEUTIME, NAME ");

            return orderKey;
        }

        // The keyword is appended as given, so only "asc" or "desc", in any letter case, reaches
        // the SQL; any other keyword uses the default order.
        if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                case 1:
                    orderKey.append("REPORTTYPE ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 2:
                    orderKey.append("QUEUTIME ").append(orderKeyword).append(",REPORTID ");
                    break;
                case 3:
                    orderKey.append("SENTTIME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 4:
                    orderKey.append("USERNAME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 5:
                    orderKey.append("SITENAME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 6:
                    orderKey.append("DEPARTMENTNAME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 7:
                    orderKey.append("PROFILENAME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 8:
                    orderKey.append("EMAIL ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 9:
                    orderKey.append("EMAILSTATUS ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                case 10:
                    orderKey.append("SERVERNAME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
                // Reached only for index 0, since the range check above has already returned for
                // every other value outside 1 to 10.
                default:
                    orderKey.append("NAME ").append(orderKeyword).append(",REPORTID, QUEUTIME ");
                    break;
            }
        } else {
            orderKey.append("REPORTID, QUEUTIME, NAME ");
        }
        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor.
     */
    public SentFavouriteReportAllRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
