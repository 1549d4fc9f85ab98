/*
 * Builds and runs two T-SQL queries over the email queue. One returns per-company rows for each
 * scheduled report or ad-hoc subject at each queue time; the other returns grand totals and the
 * number of such groups. Both are assembled from the same constant fragment fields, behind a
 * DECLARE of @limit that caps how many companies are named per group before the rest are folded
 * into one 'DIGER' row. The list query pages by DENSE_RANK over groups, so a page holds whole
 * groups, and the totals query counts those ranks for paging.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The fragment fields below are only read by append and never changed. Spring shares this bean
 * across requests by default, so editing a fragment in place would alter every later query.
 */
@Repository
public class SentFavouriteReportCompanySubjectNuxtRepository implements ISentFavouriteReportCompanySubjectNuxtRepository, LoggerSupport {

    /**
     * Set once by the constructor; each public method runs a single statement batch through it.
     */
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");

    /**
     * Correlated on eq.USERID, so this only works inside the CROSS APPLY that the select fragment
     * opens.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID," +
            " PROFILEID as PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME," +
            "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    /**
     * Wraps the user lookup and, together with closeDistinctOrganization, joins Sites to turn the
     * user's default site into a COMPANYID. Because this runs inside a CROSS APPLY, an email whose
     * USERID has no USERS row produces no rows and drops out of every count.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, " +
            "tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, " +
            "tbl.DEFAULTBOSSID FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    private final StringBuilder selectTop = new StringBuilder(" SELECT SCHEDULEDREPORTID, NAME, CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END COMPANYNAME, QUEUTIME, SENDINGDURATION,REPORTTYPE, SCHEDULETYPE, SERVER, IP, SUM(TOTALPENDING) TOTALPENDING," +
            " SUM(TOTALSENDING) TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, SUM(TOTALNODATA) TOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, SUM(TOTALERROR) TOTALERROR, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER," +
            " SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTCOMPANYCOUNT, DENSE_RANK() OVER ( ");
    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM (SELECT *, SUM(TOTALPENDING) OVER ( PARTITION BY" +
            " SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALPENDING, SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT)" +
            " SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER)OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALTRYAGAINLATER," +
            " SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALSUCCESSFUL," +
            " SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALNODATA," +
            " SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALFILETOOBIG," +
            " SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALERROR," +
            " DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS SENDINGDURATION FROM (" +
            " SELECT *,  CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS COMPANYROWNO, " +
            " MAX(ROWNO) OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME ORDER BY SCHEDULEDREPORTID) AS ROWNO FROM " +
            "(SELECT SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, COMPANYID, COMPANYNAME," +
            " QUEUTIME, SERVER, IP, TOTALPENDING, TOTALSENDING, TOTALTRYAGAINLATER," +
            " TOTALSUCCESSFUL, TOTALNODATA, TOTALFILETOOBIG, TOTALERROR," +
            " MAXSENTTIME, MINSENTTIME FROM (SELECT DISTINCT SCHEDULEDREPORTID, NAME, REPORTTYPE, " +
            "SCHEDULETYPE, sentReports.COMPANYID, COMPANYNAME, QUEUTIME, SERVER, IP, SUM(PENDING) OVER (" +
            " PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALPENDING," +
            " SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALSENDING," +
            " SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALTRYAGAINLATER," +
            " SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALSUCCESSFUL," +
            " SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALNODATA," +
            " SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALFILETOOBIG," +
            " SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALERROR," +
            " MAX(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MAXSENTTIME," +
            " MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MINSENTTIME FROM" +
            " (SELECT eq.USERID, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE" +
            " eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END" +
            " EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION " +
            " END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE," +
            " CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport" +
            " WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT," +
            " CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6" +
            " THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME," +
            " CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING," +
            " CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING," +
            " CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER," +
            " CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL," +
            " CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA," +
            " CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG," +
            " CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, ert.SERVER," +
            " ert.IP, PROFILEID, DEPARTMENTID, SITEID, COMPANYID, USERTYPE, USERNAME," +
            " EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN" +
            " EngineRunTime ert ON eq.EngineID = ert.ID" +
            " LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
    private final StringBuilder selectWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");
    /**
     * Closes the CROSS APPLY as A, which supplies COMPANYID and the user fields to each email row.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the per-email rows as sentReports and joins Company for COMPANYNAME. A filter clause
     * appended after this restricts which emails enter the window sums.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Company C ON sentReports.COMPANYID = C.COMPANYID ");
    /**
     * Closes the remaining derived tables; the number of closing aliases must match the nesting
     * opened in select.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder("  ) C) D) E ) F) G ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE," +
            " QUEUTIME, SENDINGDURATION, SERVER, IP, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, " +
            "SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTCOMPANYCOUNT," +
            " CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END ");
    /**
     * With closeRanker, this wraps the grouped rows so DENSERANK, which is computed in the SELECT
     * list, can be filtered in the paging WHERE.
     */
    private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
    private final StringBuilder closeRanker = new StringBuilder(" ) H ");
    /**
     * The inner level sums company rows back to one row per DENSERANK; the outer level counts
     * those ranks as RCOUNT and adds them up. Having no GROUP BY at the outer level means it
     * yields exactly one row even when nothing matches, which queryForObject requires.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING," +
            " SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER," +
            " SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, SUM(SUMOFTOTALFILETOOBIG)" +
            " GRANDTOTALFILETOOBIG, SUM(SUMOFTOTALERROR) GRANDTOTALERROR FROM ( SELECT DENSERANK, SUM(TOTALPENDING) SUMOFTOTALPENDING," +
            " SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER," +
            " SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) SUMOFTOTALNODATA," +
            " SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR FROM ( ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");
    private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getCompanyReport(SentFavouriteReportRequest request) {
        final StringBuilder query = reportBuilder(request);

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                .scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
                .reportName(rs.getString("NAME"))
                .organizationName(rs.getString("COMPANYNAME"))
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
                .distinctEntityCount(rs.getLong("DISTINCTCOMPANYCOUNT"))
                .denseRank(rs.getLong("DENSERANK"))
                .build());
    }

    /**
     * Runs the totals query. A SUM over no rows is null and reads back as 0 through getLong.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
        final StringBuilder query = reportTotalBuilder(request);

        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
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
     * Shares the fragments and filter clause with reportTotalBuilder, so RCOUNT describes the same
     * groups that this query pages through.
     */
    private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // A leading minus marks descending order. It is stripped so setOrderAndSort can match the
        // key, and that method rereads the original value to choose DESC or ASC.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        //Delegates how many reports will be shown at screen.
        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // A null row count makes @limit 5. The ORDER BY inside DENSE_RANK drops COMPANYNAME so all
        // companies of one report and queue time share a rank; for queueTime, QUEUTIME
        // ASC,SCHEDULEDREPORTID, COMPANYNAME becomes QUEUTIME ASC,SCHEDULEDREPORTID. The value
        // filter sits after G and before GROUP BY, so it acts on company rows before they merge.
        // The final ORDER BY keeps COMPANYNAME to order companies within a group.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(rankSelector)
                .append(selectTop)
                .append(orderBy).append(setOrderAndSort(request, tempSort).toString().replace(", COMPANYNAME", ""))
                .append(select).append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS))
                .append(groupBy)
                .append(closeRanker)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(ReportHelper.resolveOffset(request) + 1)
                .append(" AND ").append(ReportHelper.resolveOffset(request) + count)
                .append(orderBy).append(setOrderAndSort(request, tempSort));

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Wraps the same inner query in selectGrandTotal instead of the rank window, so the totals
     * cover all groups rather than one page.
     */
    private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy).append(setOrderAndSort(request, tempSort).toString().replace(", COMPANYNAME", "")).append(select).append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(closeGrandTotal)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_SERVER_AND_SUBJECT_ORG_VALUE_FILTER_COLUMNS))
                .append(groupByRank);

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * sort is the key without its minus sign, and direction is read again from request.getSort().
     * Each chosen key is followed by tie breakers, so rows of one group stay together and are then
     * ordered by company.
     */
    private StringBuilder setOrderAndSort(SentFavouriteReportRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        // With no sort given, every key uses the SQL default ascending order.
        if (Objects.isNull(sort)) {
            orderKey.append("SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");

        } else switch (sort) {
            // QUEUTIME is left out of the tie breakers here because it is already the first key.
            case "queueTime" -> orderKey.append("QUEUTIME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, COMPANYNAME ");
            case "reportType" -> orderKey.append("REPORTTYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "sendingDuration" -> orderKey.append("SENDINGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalPending" -> orderKey.append("SUMOFTOTALPENDING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalSending" -> orderKey.append("SUMOFTOTALSENDING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalTryAgainLater" -> orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalSuccess" -> orderKey.append("SUMOFTOTALSUCCESSFUL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalNoData" -> orderKey.append("SUMOFTOTALNODATA ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalFileTooBig" -> orderKey.append("SUMOFTOTALFILETOOBIG ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            case "totalError" -> orderKey.append("SUMOFTOTALERROR ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            // Any other key, including an unrecognised one, sorts by report NAME.
            default -> orderKey.append("NAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
        }
        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate when it creates this repository.
     */
    public SentFavouriteReportCompanySubjectNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
