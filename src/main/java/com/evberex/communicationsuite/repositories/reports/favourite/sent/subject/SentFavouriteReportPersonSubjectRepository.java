/*
 * Builds and runs T-SQL reports over the EmailQueue table that count, for each scheduled report
 * (or email subject, when no report id is set) and queue time, how each recipient user's emails
 * ended by delivery status. Both public methods join the same fixed SQL fragments into one
 * statement, bind the row limit first and then any filter bounds through queryArguments, and run
 * it with JdbcTemplate. getPersonReport returns one page of per-user rows, where users past the
 * row limit are folded into a single row and pages are cut by a dense rank over report groups.
 * getTotal wraps the same inner query in aggregates to get the group count and grand totals under
 * the same filters. The placeholders in the built SQL and the list from queryArguments must stay
 * in the same order.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportPersonSubjectRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository that holds its SQL as constant fragments. Every field below is only passed to
 * append on a new builder and is never changed, so each call builds its own query string.
 */
@Repository
public class SentFavouriteReportPersonSubjectRepository implements ISentFavouriteReportPersonSubjectRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;


    /**
     * Opens the T-SQL batch; both builders append a "?" right after it, so the first bound
     * argument is always the row limit.
     */
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated subquery used inside CROSS APPLY: for each EmailQueue row it fetches the
     * recipient's USERS row by eq.USERID. CROSS APPLY drops queue rows whose user has no match
     * here.
     */
    private final StringBuilder selectUsers = new StringBuilder(
            " SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID  FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    /**
     * Wraps the user lookup so that a LEFT JOIN to Sites can add COMPANYID from the user's default
     * site. DISTINCT collapses duplicate joined rows.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(
            " SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( " );
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID " );

    private final StringBuilder selectTop = new StringBuilder(
            " SELECT SCHEDULEDREPORTID, NAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE TITLE END TITLE, CASE WHEN USERROWNO = @limit THEN NULL ELSE EMPLOYEERECORDNUMBER END EMPLOYEERECORDNUMBER, CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END USERNAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE COMPANYNAME END COMPANYNAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE SITENAME END SITENAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE DEPARTMENTNAME END DEPARTMENTNAME, CASE WHEN USERROWNO = @limit THEN NULL ELSE USERID END USERID, CASE WHEN USERROWNO = @limit THEN NULL ELSE PROFILEID END PROFILEID, QUEUTIME, SENDINGDURATION,REPORTTYPE, SCHEDULETYPE, SERVER, IP, SUM(TOTALPENDING) TOTALPENDING, SUM(TOTALSENDING) TOTALSENDING, " +
                    "SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, SUM(TOTALNODATA) TOTALNODATA, SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, SUM(TOTALERROR) TOTALERROR, " +
                    "SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTUSERCOUNT, " +
                    "DENSE_RANK() OVER ( " );

    /**
     * Closes the DENSE_RANK window and nests the derived tables. The innermost level turns each
     * queue row into 0/1 status flags: NULL status counts as pending, 1 sending, 2 try again
     * later, 3 successful, 4 no data, 5 file too big, and anything below 1 or above 5 as error.
     * Queue rows without a report id get BINARY_CHECKSUM(SUBJECT) as their id, so equal subjects
     * group together. Flags are summed per user, then per (report, queue time). SENDINGDURATION is
     * the seconds between the first and last SENTTIME of that pair.
     */
    private final StringBuilder select = new StringBuilder(
            " ) DENSERANK FROM (" +
                    "SELECT *, SUM(TOTALPENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALPENDING, SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER)OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTUSERCOUNT) SUMOFTOTALERROR, " +
                    "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS SENDINGDURATION " +
                    "FROM (" +
                    " SELECT *, " +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS USERROWNO, " +
                    " MAX(ROWNO) OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME) AS DISTINCTUSERCOUNT FROM (" +
                    "SELECT *, ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME ORDER BY SCHEDULEDREPORTID) AS ROWNO FROM (" +
                    "SELECT SCHEDULEDREPORTID, NAME, TITLE,EMPLOYEERECORDNUMBER,REPORTTYPE, SCHEDULETYPE, USERID, PROFILEID, USERNAME, COMPANYNAME, SITENAME, DEPARTMENTNAME, QUEUTIME, SERVER, IP, TOTALPENDING, TOTALSENDING, TOTALTRYAGAINLATER, TOTALSUCCESSFUL, TOTALNODATA, TOTALFILETOOBIG, TOTALERROR, MAXSENTTIME, MINSENTTIME FROM (" +
                    "SELECT DISTINCT SCHEDULEDREPORTID, NAME, sentReports.TITLE, sentReports.EMPLOYEERECORDNUMBER,REPORTTYPE, SCHEDULETYPE, sentReports.USERID, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR))  AS USERNAME, COMPANYNAME, SITENAME, DEPARTMENTNAME, sentReports.PROFILEID, QUEUTIME, " +
                    "SERVER, IP, SUM(PENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALPENDING, SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALSENDING, SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALTRYAGAINLATER, SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALSUCCESSFUL, SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALNODATA, SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALFILETOOBIG, SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.USERID) AS TOTALERROR, MAX(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MINSENTTIME FROM(" +
                    " SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, ert.SERVER, ert.IP, USERID, PROFILEID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( " );

    private final StringBuilder selectWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");

    /**
     * Aliases the CROSS APPLY result as A.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the flag-level derived table and joins Users, Department, Sites and Company for
     * display names. The sent-email clause from SentFavouriteReportFilterSelector is appended
     * right after this join.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

    /**
     * Closes the five nested derived tables opened in select. The value and unit filters come next
     * in the report query, and they can refer to columns such as SENDINGDURATION and
     * DISTINCTUSERCOUNT that are only named inside these tables.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder("  ) C) D) E ) F) G ");

    /**
     * Repeats the CASE expressions of selectTop verbatim, because SQL Server needs grouped
     * expressions to match the select list. Changing one CASE without the other breaks the query.
     */
    private final StringBuilder groupBy = new StringBuilder(
            " GROUP BY SCHEDULEDREPORTID, NAME,CASE WHEN USERROWNO = @limit THEN NULL ELSE TITLE END,CASE WHEN USERROWNO = @limit THEN NULL ELSE EMPLOYEERECORDNUMBER END, REPORTTYPE, SCHEDULETYPE, QUEUTIME, SENDINGDURATION, SERVER, IP, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, " +
                    "SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTUSERCOUNT, CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END, CASE WHEN USERROWNO = @limit THEN NULL ELSE USERID END, CASE WHEN USERROWNO = @limit THEN NULL ELSE PROFILEID END, CASE WHEN USERROWNO = @limit THEN NULL ELSE COMPANYNAME END, CASE WHEN USERROWNO = @limit THEN NULL ELSE SITENAME END, CASE WHEN USERROWNO = @limit THEN NULL ELSE DEPARTMENTNAME END " );

    /**
     * Wraps the ranked rows in H so that DENSERANK, a window result, can be used in the paging
     * WHERE.
     */
    private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
    private final StringBuilder closeRanker = new StringBuilder(" ) H ");

    /**
     * Grand-total wrapper: the inner level sums each count per DENSERANK, and the outer level adds
     * those sums up. RCOUNT is the number of distinct ranks, which is the number of report groups
     * that paging can reach.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(
            " SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING, SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, " +
                    "SUM(SUMOFTOTALFILETOOBIG) GRANDTOTALFILETOOBIG, SUM(SUMOFTOTALERROR) GRANDTOTALERROR FROM (" +
                    " SELECT DENSERANK, " +
                    "SUM(TOTALPENDING) SUMOFTOTALPENDING, " +
                    "SUM(TOTALSENDING) SUMOFTOTALSENDING, " +
                    "SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, " +
                    "SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
                    "SUM(TOTALNODATA) SUMOFTOTALNODATA, " +
                    "SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, " +
                    "SUM(TOTALERROR) SUMOFTOTALERROR " +
                    "FROM ( " );

    /**
     * Aliases the full ranked-and-grouped report as I, so the value and unit filters can follow it
     * in getTotal.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");

    /**
     * Closes the per-rank subquery as J. The outer aggregates have no GROUP BY, so they yield
     * exactly one row even when nothing matches.
     */
    private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    public SentFavouriteReportPersonSubjectRepository(final JdbcTemplate jdbcTemplate) {

        this.jdbcTemplate = jdbcTemplate;

    }

    /**
     * Maps each grouped row to a SentFavouriteReport. By JDBC rules getLong and getInt return 0
     * for SQL NULL, so the folded 'DIGER' row comes back with userId and profileId 0.
     */
    @Override
    public List<SentFavouriteReport> getPersonReport(final CallListReportRequest request) {

        final StringBuilder query = reportBuilder(request);
        return this.jdbcTemplate.query(query.toString(), (rs, rowNum) ->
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
                        .build(), queryArguments(request));
    }

    /**
     * queryForObject needs exactly one row. The grand-total SELECT always returns one, and its
     * SUMs are NULL on an empty result, which getLong reads as 0.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(final CallListReportRequest request) {

        final StringBuilder query = reportTotalBuilder(request);
        return this.jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfSentFavouriteReport.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                        .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                        .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                        .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                        .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                        .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                        .errorCount(rs.getLong("GRANDTOTALERROR"))
                        .build(), queryArguments(request));
    }

    /**
     * Builds the bind values in the order their "?" appear in the SQL: the row limit, then min and
     * max for each value filter with id 1 to 8 in list order, then unitMin and unitMax when set.
     * Example: row null, one filter id 3 with min 1 and max 9, unitMin 2 gives [5, 1, 9, 2].
     */
    private Object[] queryArguments(final CallListReportRequest request) {

        final List<Object> args = new ArrayList<>();
        // Binds @limit with a default of 5. With 5, the first four users of a (report, queue time)
        // pair keep their own rows and users five and up share one row.
        args.add(Objects.nonNull(request.getRow()) ? request.getRow() : 5);
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Only ids 1 to 8 produce a BETWEEN clause in addFilterValuesAndUnitCount, so only
                // those add two values here. Other ids add no value.
                if (request.getValueFilters().get(i).getId() >= 1 && request.getValueFilters().get(i).getId() <= 8) {
                    args.add(request.getValueFilters().get(i).getMin());
                    args.add(request.getValueFilters().get(i).getMax());
                }
            }
        }
        // Matches the optional DISTINCTUSERCOUNT bounds, which are appended after every value
        // filter.
        if (request.getUnitMin() != null) {
            args.add(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            args.add(request.getUnitMax());
        }
        return args.toArray();
    }

    /**
     * Builds the paged detail query: DECLARE, the outer rank selection, the ranked projection, the
     * nested inner query with the sent-email clause, the value and unit filters, GROUP BY, and
     * finally the page WHERE and ORDER BY.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {

        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        // The sort list is built twice. Inside DENSE_RANK, ", USERNAME" is removed so that all
        // user rows of one report group get the same rank. The final ORDER BY keeps it, so users
        // within a group are sorted. Example: the default becomes "SCHEDULEDREPORTID, QUEUTIME "
        // for the rank.
        query.append(this.declareRowLimit)
                .append("?")
                .append(this.rankSelector)
                .append(this.selectTop)
                .append(this.orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", USERNAME", ""))
                .append(this.select)
                .append(this.selectDistinctOrganization)
                .append(this.selectUsers)
                .append(this.closeDistinctOrganization)
                .append(this.firstCloseSelect)
                .append(this.secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(this.restOfCloseSelect)
                .append(addFilterValuesAndUnitCount(request))
                .append(this.groupBy)
                .append(this.closeRanker)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(this.orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        // Logs the finished SQL text. Bind values are not part of it.
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;

    }

    /**
     * Builds the totals query. It uses the same inner query as reportBuilder but applies the value
     * and unit filters after grouping (on I) and has no page range, so the totals cover every
     * rank.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {

        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();

        // Here selectGrandTotal takes the place of rankSelector, and the DENSE_RANK ordering is
        // still needed because the ranks define the groups that RCOUNT counts.
        query.append(this.declareRowLimit)
                .append("?")
                .append(this.selectGrandTotal)
                .append(this.selectTop)
                .append(this.orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", USERNAME", ""))
                .append(this.select)
                .append(this.selectDistinctOrganization)
                .append(this.selectUsers)
                .append(this.closeDistinctOrganization)
                .append(this.firstCloseSelect)
                .append(this.secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(this.restOfCloseSelect)
                .append(this.groupBy)
                .append(this.closeGrandTotal)
                .append(addFilterValuesAndUnitCount(request))
                .append(this.groupByRank);
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;

    }

    /**
     * Returns the ORDER BY list. A null index or one outside 0 to 10, or a keyword other than
     * asc/desc (any case), falls back to SCHEDULEDREPORTID, QUEUTIME, USERNAME. Only "asc" or
     * "desc" reaches the SQL as the keyword.
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {

        final StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || (rowNo < 0 || rowNo > 10)) {

            orderKey.append("SCHEDULEDREPORTID, QUEUTIME, USERNAME ");

        } else {

            // Example: index 4 with "desc" gives "SUMOFTOTALPENDING desc,SCHEDULEDREPORTID,
            // QUEUTIME, USERNAME ". Each case ends with ", USERNAME" after a comma and space,
            // which the rank-level replace depends on.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {

                switch (rowNo) {

                    case 1 -> orderKey.append("QUEUTIME ").append(orderKeyword).append(",SCHEDULEDREPORTID, USERNAME ");
                    case 2 -> orderKey.append("REPORTTYPE ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 3 -> orderKey.append("SENDINGDURATION ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 4 -> orderKey.append("SUMOFTOTALPENDING ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 5 -> orderKey.append("SUMOFTOTALSENDING ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 6 -> orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 7 -> orderKey.append("SUMOFTOTALSUCCESSFUL ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 8 -> orderKey.append("SUMOFTOTALNODATA ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 9 -> orderKey.append("SUMOFTOTALFILETOOBIG ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    case 10 -> orderKey.append("SUMOFTOTALERROR ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                    // Only index 0 reaches default, since the outer check limits the index to 0 to
                    // 10; it sorts by report name.
                    default -> orderKey.append("NAME ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
                }

            } else {

                orderKey.append("SCHEDULEDREPORTID, QUEUTIME, USERNAME ");
            }
        }
        return orderKey;
    }

    /**
     * Builds the optional WHERE part from value filters (ids 1 to 8 map in order to
     * SENDINGDURATION and the seven SUMOFTOTAL columns) and the DISTINCTUSERCOUNT bounds. Its "?"
     * order matches queryArguments.
     */
    private StringBuilder addFilterValuesAndUnitCount(final CallListReportRequest request) {

        StringBuilder result = new StringBuilder();
        // " WHERE " is written only for a non-empty filter list. The loop then adds " AND " after
        // every entry except the last, whatever the id of the next entry.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {

                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (SENDINGDURATION BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (SUMOFTOTALPENDING BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (SUMOFTOTALSENDING BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (SUMOFTOTALTRYAGAINLATER BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SUMOFTOTALSUCCESSFUL BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SUMOFTOTALNODATA BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (SUMOFTOTALFILETOOBIG BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (SUMOFTOTALERROR BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
            // Passes the joined conditions to SentReportsUtil.dropDanglingCondition before any
            // unit bounds are added.
            SentReportsUtil.dropDanglingCondition(result);
        }
        // Unit bounds join with " AND " when value filters already wrote text, and otherwise start
        // their own WHERE. Example: only unitMax set gives " WHERE  DISTINCTUSERCOUNT <= ? ".
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            if (request.getUnitMin() != null) {
                result.append(" DISTINCTUSERCOUNT >= ? ");
            }
            if (request.getUnitMax() != null) {
                // The inner AND is written only when both bounds are present, giving
                // "DISTINCTUSERCOUNT >= ? AND DISTINCTUSERCOUNT <= ?".
                result.append(request.getUnitMin() != null ? " AND " : "")
                        .append(" DISTINCTUSERCOUNT <= ? ");
            }
        }
        return result;
    }
}
