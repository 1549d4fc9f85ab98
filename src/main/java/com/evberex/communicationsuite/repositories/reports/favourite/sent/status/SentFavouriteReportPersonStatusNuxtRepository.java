/*
 * Builds and runs two SQL Server queries over EmailQueue that count, per user and report type, how
 * many queued report emails are pending, sending, retrying, successful, without data, too large or
 * in error. Both queries are built by chaining the shared clause fields in a fixed order, with
 * filter text from SentFavouriteReportNuxtFilterSelector and SentReportsUtil spliced in at set
 * points, so every opening parenthesis in one field is closed by a later one. getPersonReport
 * returns one page of user rows through reportBuilder and setOrderAndSort. getTotal returns the
 * user count and grand totals through reportTotalBuilder.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.status;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import lombok.val;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportPersonStatusNuxtRepository implements ISentFavouriteReportPersonStatusNuxtRepository, LoggerSupport {
    /**
     * Set only by the constructor and used by both public methods to run the built SQL.
     */
    private JdbcTemplate jdbcTemplate;

    // COMMON CLAUSES  -----------------------------------------------------------------------------------------------
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated on eq.USERID, so it is only valid inside the CROSS APPLY that ends the select
     * field, yielding each queued email's user details.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID,USERTYPE AS USERTYPE, USERNAME AS USERNAME," +
            "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    /**
     * Wraps selectUsers so closeDistinctOrganization can add the COMPANYID of the user's default
     * site.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, " +
            "tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    /**
     * Outer wrapper of the paged list query; closed by the ") F" at the end of groupBy, so the
     * DENSERANK filter can run on computed ranks.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    private final StringBuilder selectTop = new StringBuilder(" SELECT CASE WHEN USERROWNO = @limit THEN -2 ELSE REPORTTYPE END                                     REPORTTYPE, USERID, USERNAME, TITLE, EMPLOYEERECORDNUMBER, COMPANYNAME, SITENAME, DEPARTMENTNAME, PROFILEID, SUM(TOTALPENDING)       TOTALPENDING, SUM(TOTALSENDING)       TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL)    TOTALSUCCESSFUL, SUM(TOTALNODATA)        TOTALNODATA, SUM(TOTALFILETOOBIG)    TOTALFILETOOBIG, SUM(TOTALERROR)         TOTALERROR, SUM(TOTAL)              TOTAL, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, SUMOFTOTAL, USERROWNO, DISTINCTCOUNT, DENSE_RANK() OVER ( ");
    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM (SELECT *, SUM(TOTALPENDING) OVER (PARTITION BY USERID, DISTINCTCOUNT)              SUMOFTOTALPENDING, SUM(TOTALSENDING) OVER (PARTITION BY USERID, DISTINCTCOUNT)              SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY USERID, DISTINCTCOUNT)              SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY USERID, DISTINCTCOUNT)              SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) OVER (PARTITION BY USERID, DISTINCTCOUNT)              SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) OVER (PARTITION BY USERID, DISTINCTCOUNT)              SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) OVER ( PARTITION BY USERID, DISTINCTCOUNT)  SUMOFTOTALERROR, SUM(TOTAL) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTAL, DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS                           SENDINGDURATION FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS USERROWNO, MAX(ROWNO) OVER (PARTITION BY USERID)               AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID ORDER BY REPORTTYPE) AS ROWNO FROM (SELECT DISTINCT REPORTTYPE, sentReports.TITLE, sentReports.EMPLOYEERECORDNUMBER," +
            "sentReports.USERID, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR))             AS USERNAME, COMPANYNAME, SITENAME, DEPARTMENTNAME, sentReports.PROFILEID, SUM(PENDING) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALPENDING, SUM(SENDING) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALSENDING, SUM(TRYAGAINLATER) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALTRYAGAINLATER, SUM(SUCCESSFUL) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALSUCCESSFUL, SUM(NODATA) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALNODATA, SUM(FILETOOBIG) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALFILETOOBIG, SUM(ERROR) OVER (PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTALERROR, SUM(TOTAL) OVER ( PARTITION BY sentReports.USERID, sentReports.REPORTTYPE) AS TOTAL, MAX(SENTTIME) OVER ( PARTITION BY sentReports.USERID)                AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY sentReports.USERID)                AS MINSENTTIME FROM( SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0  ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS           FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, 1                AS           TOTAL, ert.SERVER, ert.IP, USERID, PROFILEID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
    /**
     * Closes the CROSS APPLY opened at the end of the select field and names it A.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Joins names for user, department, site and company. The sent-email clause is appended right
     * after this, so it filters rows of the DISTINCT select.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");
    /**
     * Closes the four derived tables opened in the select field, from the innermost B out to E.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");
    /**
     * The grouping repeats the -2 CASE so folded rows merge; the closing ") F" ends the wrapper
     * opened by selectAll or selectGrandTotal.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY DISTINCTCOUNT, USERROWNO, USERID, USERNAME, TITLE, EMPLOYEERECORDNUMBER, CASE WHEN USERROWNO = @limit THEN -2 ELSE REPORTTYPE END, COMPANYNAME, SITENAME, DEPARTMENTNAME, PROFILEID, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, SUMOFTOTAL) F ");
    /**
     * COUNT(DISTINCT DENSERANK) gives the number of ranked users, since the total query ranks by
     * USERID alone.
     */
    private final StringBuilder selectGrandTotal= new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(TOTALPENDING) GRANDTOTALPENDING, SUM(TOTALSENDING) GRANDTOTALSENDING, SUM(TOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(TOTALNODATA) GRANDTOTALNODATA, SUM(TOTALFILETOOBIG) GRANDTOTALFILETOOBIG, SUM(TOTALERROR) GRANDTOTALERROR, SUM(TOTAL) AS GRANDTOTAL FROM ( ");
    /**
     * Used twice per list query: once inside the DENSE_RANK window and once for the final row
     * order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getPersonReport(final SentFavouriteReportRequest request){
        // Each call builds a fresh StringBuilder, so the shared clause fields are only read, never
        // changed.
        val query = reportBuilder(request);
        // REPORTTYPE is read as text, so folded rows come back as "-2". TITLE and
        // EMPLOYEERECORDNUMBER are null when the column is SQL NULL.
        return jdbcTemplate.query(query.toString(), (rs, rowNum)-> SentFavouriteReport.builder()
                .userId(rs.getLong("USERID"))
                .profileId(rs.getInt("PROFILEID"))
                .userName(rs.getString("USERNAME"))
                .companyName(rs.getString("COMPANYNAME"))
                .siteName(rs.getString("SITENAME"))
                .departmentName(rs.getString("DEPARTMENTNAME"))
                .reportType(rs.getString("REPORTTYPE"))
                .pending(rs.getLong("TOTALPENDING"))
                .sending(rs.getLong("TOTALSENDING"))
                .tryAgainLater(rs.getLong("TOTALTRYAGAINLATER"))
                .success(rs.getLong("TOTALSUCCESSFUL"))
                .noData(rs.getLong("TOTALNODATA"))
                .fileTooBig(rs.getLong("TOTALFILETOOBIG"))
                .error(rs.getLong("TOTALERROR"))
                .rowTotal(rs.getLong("TOTAL"))
                .totalPending(rs.getLong("SUMOFTOTALPENDING"))
                .totalSending(rs.getLong("SUMOFTOTALSENDING"))
                .totalTryAgainLater(rs.getLong("SUMOFTOTALTRYAGAINLATER"))
                .totalSuccess(rs.getLong("SUMOFTOTALSUCCESSFUL"))
                .totalNoData(rs.getLong("SUMOFTOTALNODATA"))
                .totalFileTooBig(rs.getLong("SUMOFTOTALFILETOOBIG"))
                .totalError(rs.getLong("SUMOFTOTALERROR"))
                .totalRowTotal(rs.getLong("SUMOFTOTAL"))
                .distinctEntityCount(rs.getLong("DISTINCTCOUNT"))
                .denseRank(rs.getLong("DENSERANK"))
                .title(rs.getObject("TITLE")==null?null: rs.getString("TITLE"))
                .recordNo(rs.getObject("EMPLOYEERECORDNUMBER")==null?null: rs.getString("EMPLOYEERECORDNUMBER"))
                .build());
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(final SentFavouriteReportRequest request) {
        // Uses the same filters as the list query but no paging, so the counts cover every
        // matching user.
        val query = reportTotalBuilder(request);
        // The outer SELECT aggregates without GROUP BY, so it yields exactly one row, as
        // queryForObject needs. With no matches, COUNT is 0 and the null sums read as 0 through
        // getLong.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                .rCount(rs.getLong("RCOUNT"))
                .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                .errorCount(rs.getLong("GRANDTOTALERROR"))
                .totalCount(rs.getLong("GRANDTOTAL"))
                .build());
    }


    private StringBuilder reportBuilder(final SentFavouriteReportRequest request){
        // Built once per query; only its sent-email clause is used here.
        val clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        val query = new StringBuilder();
            // The leading "-" marks descending order. It is stripped for the column lookup, while
            // setOrderAndSort still reads the direction from request.getSort().
            String tempSort = request.getSort();
        if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")){
            tempSort = request.getSort().substring(1);
        }
            // Page size in users, not rows; one user can give up to @limit rows.
            long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // @limit defaults to 5 when no row count is given. With 5, a user with 7 report types
        // shows types 1 to 4 and a fifth -2 row summing types 5 to 7. Paging keeps users whose
        // DENSERANK lies in offset+1 to offset+count; offset 20 and count 10 keep ranks 21 to 30.
        // The value filter is placed before groupBy, so it applies to the rows of E.
        query.append(declareRowLimit).append(Objects.nonNull(request.getRow())?request.getRow().intValue():5).append(selectAll).append(selectTop)
                        .append(orderBy)
                        .append(setOrderAndSort(request,tempSort)).append(select).append(selectDistinctOrganization).append(selectUsers)
                        .append(closeDistinctOrganization).append(firstCloseSelect)
                        .append(secondCloseSelect)
                        .append(clauses.getSentEmailClause().toString())
                        .append(restOfCloseSelect)
                        .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_STATUS_ORG_VALUE_FILTER_COLUMNS))
                        .append(groupBy).append(" WHERE DENSERANK BETWEEN ")
                        .append(ReportHelper.resolveOffset(request) + 1).append(" AND ")
                        .append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy)
                        .append(setOrderAndSort(request,tempSort));
        // Logs the full SQL text at debug level.
        getLogger().debug("QUERY:: "+ query.toString());
        return query;
    }

    /**
     * Returns a column plus direction, always ending in ",USERID" so users with equal sort values
     * still get distinct dense ranks. For example, "-totalError" gives "SUMOFTOTALERROR
     * DESC,USERID ".
     */
    private StringBuilder setOrderAndSort(final SentFavouriteReportRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        // A null sort becomes an empty string so the switch does not throw and reaches default.
        switch (Objects.nonNull(sort) ? sort : ""){
            // Each named case is reached only with a non-null sort, so request.getSort() is
            // non-null inside it.
            case "organization":
                orderKey.append("USERNAME ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalPending":
                orderKey.append("SUMOFTOTALPENDING ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalSending":
                orderKey.append("SUMOFTOTALSENDING ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalTryAgainLater":
                orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalSuccess":
                orderKey.append("SUMOFTOTALSUCCESSFUL ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalNoData":
                orderKey.append("SUMOFTOTALNODATA ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalFileTooBig":
                orderKey.append("SUMOFTOTALFILETOOBIG ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalError":
                orderKey.append("SUMOFTOTALERROR ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                break;
            case "totalRowTotal":
                orderKey.append("SUMOFTOTAL ").append(request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
                 break;
        default:
            // Unknown or missing keys sort by USERNAME. The null check is needed here because sort
            // may have been null.
            orderKey.append("USERNAME ").append(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")?"DESC":"ASC").append(",USERID ");
        }
        return orderKey;
    }

    private StringBuilder reportTotalBuilder(final SentFavouriteReportRequest request){
        // Same filters as reportBuilder, so the list and the total agree on which emails count.
        val clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        val query = new StringBuilder();
        // The window is ordered by USERID only, so each user gets one rank no matter the requested
        // sort. Here the value filter comes after groupBy, so it follows the F alias inside the
        // grand-total wrapper.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow())?request.getRow().intValue():5)
                .append(selectGrandTotal).append(selectTop)
                .append(orderBy)
                .append(" USERID").append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization).append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_STATUS_ORG_VALUE_FILTER_COLUMNS));
        // Logs the total query at debug level, as for the list query.
        getLogger().debug("QUERY:: "+query.toString());
        return query;
    }

    /**
     * Constructor injection of the JdbcTemplate used by both queries.
     */
    public SentFavouriteReportPersonStatusNuxtRepository(final JdbcTemplate jdbcTemplate){
        this.jdbcTemplate = jdbcTemplate;
    }
}
