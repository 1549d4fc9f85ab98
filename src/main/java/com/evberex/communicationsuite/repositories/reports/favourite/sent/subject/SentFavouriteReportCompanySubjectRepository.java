/*
 * Builds and runs two SQL Server queries over the email queue that count sent emails per report,
 * queue time and company. One is a paged detail list and the other a one-row grand total. Both are
 * assembled from the same fixed SQL fragments held in fields, plus three dynamic parts: an ORDER
 * BY from setOrderAndSort, optional range filters from addFilterValuesAndUnitCount, and a clause
 * from SentFavouriteReportFilterSelector. Every query starts with a DECLARE whose placeholder
 * takes the company row limit. Each argument list therefore begins with that limit, followed by
 * the values from filterValuesAndUnitCountArgs in the order their placeholders are written. The
 * fragment fields are only read, and each call appends them into its own new builder.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportCompanySubjectRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportCompanySubjectRepository implements ISentFavouriteReportCompanySubjectRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by both query methods.
     */
    private JdbcTemplate jdbcTemplate;


    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ? ");
    /**
     * Correlated on eq.USERID of the outer EmailQueue row and run inside the CROSS APPLY that
     * select ends with, so an email whose USERID has no USERS row yields no applied rows and drops
     * out of the report.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, " +
            "DEFAULTDEPARTMENTID AS DEPARTMENTID, " +
            "PROFILEID as PROFILEID, " +
            "USERTYPE AS USERTYPE, " +
            "USERNAME AS USERNAME," +
            "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
            "TITLE AS TITLE, " +
            "DEFAULTBOSSID AS DEFAULTBOSSID " +
            "FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

    /**
     * Wraps selectUsers and adds the company of the user's default site; because
     * closeDistinctOrganization uses a LEFT JOIN, a user whose site has no Sites row is kept with
     * a null COMPANYID.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT " +
            "Sites.COMPANYID, " +
            "tbl.SITEID, " +
            "tbl.DEPARTMENTID, " +
            "tbl.PROFILEID, " +
            "tbl.USERTYPE, " +
            "tbl.USERNAME, " +
            "tbl.EMPLOYEERECORDNUMBER, " +
            "tbl.TITLE, " +
            "tbl.DEFAULTBOSSID " +
            "FROM ( ");

    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");


    // Companies from the row limit onwards are grouped together under 'DIGER'
    private final StringBuilder selectTop = new StringBuilder(" SELECT SCHEDULEDREPORTID, " +
            "NAME, " +
            "CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END COMPANYNAME, " +
            "QUEUTIME, " +
            "SENDINGDURATION," +
            "REPORTTYPE, " +
            "SCHEDULETYPE, " +
            "SERVER, " +
            "IP, " +
            "SUM(TOTALPENDING) TOTALPENDING, " +
            "SUM(TOTALSENDING) TOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) TOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, " +
            "SUM(TOTALERROR) TOTALERROR, " +
            "SUMOFTOTALPENDING, " +
            "SUMOFTOTALSENDING, " +
            "SUMOFTOTALTRYAGAINLATER, " +
            "SUMOFTOTALSUCCESSFUL, " +
            "SUMOFTOTALNODATA, " +
            "SUMOFTOTALFILETOOBIG, " +
            "SUMOFTOTALERROR, " +
            "DISTINCTCOMPANYCOUNT, " +
            "DENSE_RANK() OVER ( ");


    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM " +
            "(SELECT *, " +
            "SUM(TOTALPENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALPENDING, " +
            "SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER)OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALFILETOOBIG, " +
            "SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTCOMPANYCOUNT) SUMOFTOTALERROR, " +
            "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS SENDINGDURATION " +
            "FROM ( " +
            "SELECT *,  " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS COMPANYROWNO,  " +
            "MAX(ROWNO) OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME) AS DISTINCTCOMPANYCOUNT " +
            "FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME ORDER BY SCHEDULEDREPORTID) AS ROWNO " +
            "FROM " +

            "(SELECT SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "SCHEDULETYPE, " +
            "COMPANYID, " +
            "COMPANYNAME, " +
            "QUEUTIME, " +
            "SERVER, " +
            "IP, " +
            "TOTALPENDING, " +
            "TOTALSENDING, " +
            "TOTALTRYAGAINLATER, " +
            "TOTALSUCCESSFUL, " +
            "TOTALNODATA, " +
            "TOTALFILETOOBIG, " +
            "TOTALERROR, " +
            "MAXSENTTIME, " +
            "MINSENTTIME " +
            "FROM (" +
            "SELECT DISTINCT " +
            "SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "SCHEDULETYPE, " +
            "sentReports.COMPANYID, " +
            "COMPANYNAME, " +
            "QUEUTIME, " +
            "SERVER, " +
            "IP, " +
            "SUM(PENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALPENDING, " +
            "SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALSENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALTRYAGAINLATER, " +
            "SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALSUCCESSFUL, " +
            "SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALNODATA, " +
            "SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALFILETOOBIG, " +
            "SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.COMPANYID) AS TOTALERROR, " +
            "MAX(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MAXSENTTIME, " +
            "MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MINSENTTIME " +
            "FROM (" +
            "SELECT eq.USERID, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, " +
            "CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, " +
            "eq.SUBJECT NAME, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END DESCRIPTION, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, " +
            "CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, " +
            "eq.QUEUTIME, " +
            "eq.SENTTIME, " +
            "CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, " +
            "CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, " +
            "CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, " +
            "CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, " +
            "CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, " +
            "CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, " +
            "CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, " +
            "ert.SERVER, " +
            "ert.IP, " +
            "PROFILEID, " +
            "DEPARTMENTID, " +
            "SITEID, " +
            "COMPANYID, " +
            "USERTYPE, " +
            "USERNAME, " +
            "EMPLOYEERECORDNUMBER, " +
            "A.TITLE, " +
            "DEFAULTBOSSID " +
            "FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY ( ");

    private final StringBuilder selectWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR " +
            "(SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");

    /**
     * Closes the CROSS APPLY as alias A, whose TITLE select reads as A.TITLE.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the per-email rows as sentReports and joins company names; both builders append the
     * clause from SentFavouriteReportFilterSelector directly after this fragment.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports " +
            "LEFT JOIN Company C ON sentReports.COMPANYID = C.COMPANYID ");

    /**
     * Closes the subqueries opened in select; at level G, SENDINGDURATION, the SUMOFTOTAL columns
     * and DISTINCTCOMPANYCOUNT are in scope, which the page query's range filters rely on.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder("  ) C) D) E ) F) G ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "SCHEDULETYPE, " +
            "QUEUTIME, " +
            "SENDINGDURATION, " +
            "SERVER, " +
            "IP, " +
            "SUMOFTOTALPENDING, " +
            "SUMOFTOTALSENDING, " +
            "SUMOFTOTALTRYAGAINLATER, " +
            "SUMOFTOTALSUCCESSFUL, " +
            "SUMOFTOTALNODATA, " +
            "SUMOFTOTALFILETOOBIG, " +
            "SUMOFTOTALERROR, " +
            "DISTINCTCOMPANYCOUNT, " +
            "CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END ");

    /**
     * Wraps the grouped query as H because DENSERANK is a window result and cannot be tested in
     * the WHERE of the level that computes it.
     */
    private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
    private final StringBuilder closeRanker = new StringBuilder(" ) H ");

    /**
     * Level J sums the company rows of each DENSERANK back into one row per report and queue time;
     * the outer level adds those and counts distinct ranks as RCOUNT, the number of groups a page
     * query could return. With no outer GROUP BY it returns one row even when nothing matches.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT " +
            "COUNT(DISTINCT DENSERANK) RCOUNT, " +
            "SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING, " +
            "SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, " +
            "SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, " +
            "SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, " +
            "SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, " +
            "SUM(SUMOFTOTALFILETOOBIG) GRANDTOTALFILETOOBIG, " +
            "SUM(SUMOFTOTALERROR) GRANDTOTALERROR " +
            "FROM ( " +
            "SELECT DENSERANK, " +
            "SUM(TOTALPENDING) SUMOFTOTALPENDING, " +
            "SUM(TOTALSENDING) SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) SUMOFTOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, " +
            "SUM(TOTALERROR) SUMOFTOTALERROR " +
            "FROM ( ");

    private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");
    /**
     * The range filters are placed just before this GROUP BY, so in the total query they test the
     * columns of level I.
     */
    private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /**
     * Binds the limit (5 when the request gives none), then the filter values, then the two page
     * bounds, matching the placeholder order reportBuilder writes. Pages count report and
     * queue-time groups, not rows: start 20 and length 10 bind ranks 21 to 30, each with all its
     * company rows.
     */
    @Override
    public List<SentFavouriteReport> getCompanyReport(CallListReportRequest request) {

        StringBuilder query = reportBuilder(request);

        List<Object> args = new ArrayList<>();
        args.add(Objects.nonNull(request.getRow()) ? request.getRow() : 5);
        args.addAll(filterValuesAndUnitCountArgs(request));
        args.add(request.getStart() + 1);
        args.add(request.getStart() + request.getLength());

        // Each row is one company, or the merged 'DIGER' group, of one report and queue time; the
        // SUMOFTOTAL columns repeat the group total on every such row.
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
                .build(), args.toArray());
    }

    /**
     * Uses the same argument order as getCompanyReport minus the page bounds, since
     * reportTotalBuilder has no rank window. queryForObject fits because the outer aggregate
     * yields one row, and null sums from an empty result are read as 0 by getLong.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);

        List<Object> args = new ArrayList<>();
        args.add(Objects.nonNull(request.getRow()) ? request.getRow() : 5);
        args.addAll(filterValuesAndUnitCountArgs(request));

        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                .rCount(rs.getLong("RCOUNT"))
                .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                .errorCount(rs.getLong("GRANDTOTALERROR"))
                .build(), args.toArray());
    }

    /**
     * The order key is used twice: inside DENSE_RANK with ', COMPANYNAME' cut out, so every
     * company row of one report and queue time shares a rank, and in full at the end to sort the
     * page. Index 4 with 'desc' ranks by 'SUMOFTOTALPENDING desc,SCHEDULEDREPORTID, QUEUTIME' and
     * sorts by that plus COMPANYNAME. The range filters sit before groupBy, so ranks are numbered
     * only over groups that pass them.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();
        query.append(declareRowLimit)
                .append(rankSelector)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", COMPANYNAME", ""))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)

                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(addFilterValuesAndUnitCount(request))
                .append(groupBy)
                .append(closeRanker)
                .append(" WHERE DENSERANK BETWEEN ? AND ? ")
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        // Only SQL text with placeholders is logged; the bound values are not part of it.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the same inner query as reportBuilder but without the H wrapper and page window, and
     * puts the range filters after the grouped query, against level I, before summing by rank.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();
        query.append(declareRowLimit)
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", COMPANYNAME", ""))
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
                .append(addFilterValuesAndUnitCount(request))
                .append(groupByRank)
        ;
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Maps a column index to a sort column: 1 queue time, 2 report type, 3 duration, 4 to 10 the
     * seven status totals, 0 the report name. A null or out-of-range index, or a keyword other
     * than asc or desc in any case, gives the default order with no direction. Only a keyword that
     * passed that check is written into the SQL, and every result contains ', COMPANYNAME' so the
     * builders can cut it out for the rank.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 10) {
            orderKey.append("SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc")
                    || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 1:
                        orderKey.append("QUEUTIME ").append(orderKeyword).append(",SCHEDULEDREPORTID, COMPANYNAME ");
                        break;
                    case 2:
                        orderKey.append("REPORTTYPE ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 3:
                        orderKey.append("SENDINGDURATION ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 4:
                        orderKey.append("SUMOFTOTALPENDING ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 5:
                        orderKey.append("SUMOFTOTALSENDING ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 6:
                        orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 7:
                        orderKey.append("SUMOFTOTALSUCCESSFUL ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 8:
                        orderKey.append("SUMOFTOTALNODATA ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 9:
                        orderKey.append("SUMOFTOTALFILETOOBIG ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    case 10:
                        orderKey.append("SUMOFTOTALERROR ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                    // Only index 0 reaches this branch, since the bounds check above admits 0 to
                    // 10 and cases 1 to 10 are listed.
                    default:
                        orderKey.append("NAME ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
                        break;
                }
            } else {
                orderKey.append("SCHEDULEDREPORTID, QUEUTIME, COMPANYNAME ");
            }
        }
        return orderKey;
    }

    /**
     * Writes one BETWEEN pair per value filter with id 1 to 8 (1 duration, 2 to 8 the status
     * totals), joined by AND, then the distinct company count bounds, opening a WHERE only if
     * nothing was written yet. Filters 1 and 5 with only unitMin give ' WHERE (SENDINGDURATION
     * ...) AND (SUMOFTOTALSUCCESSFUL ...) AND DISTINCTCOMPANYCOUNT >= ?', five placeholders.
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (SENDINGDURATION BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (SUMOFTOTALPENDING BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (SUMOFTOTALSENDING BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (SUMOFTOTALTRYAGAINLATER BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SUMOFTOTALSUCCESSFUL BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SUMOFTOTALNODATA BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (SUMOFTOTALFILETOOBIG BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (SUMOFTOTALERROR BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                }
            }
            SentReportsUtil.dropDanglingCondition(result);
        }

        // Either bound may come alone; with both, the two conditions are joined by AND so the
        // count must lie in the closed range.
        if (!(request.getUnitMin() == null && request.getUnitMax() == null)) {
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            if (request.getUnitMin() != null) {
                result.append(" DISTINCTCOMPANYCOUNT >= ? ");
            }
            if (request.getUnitMax() != null) {
                result.append(request.getUnitMin() != null ? " AND " : "").append(" DISTINCTCOMPANYCOUNT <= ? ");
            }
        }
        return result;
    }

    /**
     * Must add values for the same ids and in the same order as addFilterValuesAndUnitCount writes
     * placeholders: min then max per filter with id 1 to 8, other ids skipped, then unitMin and
     * unitMax when present. A mismatch shifts every later argument, including the page bounds.
     */
    private List<Object> filterValuesAndUnitCountArgs(CallListReportRequest request) {
        List<Object> args = new ArrayList<>();
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() >= 1 && request.getValueFilters().get(i).getId() <= 8) {
                    args.add(request.getValueFilters().get(i).getMin());
                    args.add(request.getValueFilters().get(i).getMax());
                }
            }
        }
        if (request.getUnitMin() != null) {
            args.add(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            args.add(request.getUnitMax());
        }
        return args;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor.
     */
    public SentFavouriteReportCompanySubjectRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
