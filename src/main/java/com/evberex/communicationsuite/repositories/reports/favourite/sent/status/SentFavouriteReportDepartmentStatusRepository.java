/*
 * Builds and runs two SQL Server queries over the email queue that report sent favourite-report
 * emails per department, counted by delivery status. Each public method assembles its SQL by
 * appending the fixed fragments held in the fields, an ORDER BY from setOrderAndSort, the e-mail
 * filter from SentFavouriteReportFilterSelector and the range filters from
 * addFilterValuesAndUnitCount. queryArguments then supplies the bind values in the order those
 * fragments place their "?" marks. getDepartmentReport returns one page of grouped rows, and
 * getTotal returns the grand totals and the department count for the same filters.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.status;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.status.ISentFavouriteReportDepartmentStatusRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportDepartmentStatusRepository implements ISentFavouriteReportDepartmentStatusRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by both public methods to run the assembled SQL with
     * its positional arguments.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated on eq.USERID from the outer EmailQueue, so it is only valid inside the CROSS
     * APPLY that the select fragment opens at its end.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    /**
     * Wraps the user lookup in DISTINCT and, through the join in closeDistinctOrganization, adds
     * the COMPANYID of the user's default site.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID  FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    private final StringBuilder selectTop = new StringBuilder(" SELECT CASE WHEN DEPARTMENTROWNO = @limit THEN -2 ELSE REPORTTYPE END                                     REPORTTYPE, DEPARTMENTID, COMPANYNAME, DEPARTMENTNAME, SUM(TOTALPENDING)       TOTALPENDING, SUM(TOTALSENDING)       TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL)    TOTALSUCCESSFUL, SUM(TOTALNODATA)        TOTALNODATA, SUM(TOTALFILETOOBIG)    TOTALFILETOOBIG, SUM(TOTALERROR)         TOTALERROR, SUM(TOTAL)              TOTAL, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, SUMOFTOTAL, DEPARTMENTROWNO, DISTINCTCOUNT, DENSE_RANK() OVER ( ");
    /**
     * From the innermost level outward, each queue row scores 1 in exactly one status column,
     * since a NULL status is pending and fails the ERROR test. The counts are summed per
     * department and report type, and the rows are numbered per department by REPORTTYPE.
     * DISTINCTCOUNT is the highest row number in a department. The SUMOF columns then total each
     * department across all of its report types.
     */
    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM (SELECT *, SUM(TOTALPENDING) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)              SUMOFTOTALPENDING, SUM(TOTALSENDING) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)              SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)              SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)              SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)              SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)              SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT)  SUMOFTOTALERROR, SUM(TOTAL) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTAL, DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS                           SENDINGDURATION FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO, MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID)               AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY REPORTTYPE) AS ROWNO FROM (SELECT DISTINCT REPORTTYPE, sentReports.DEPARTMENTID, COMPANYNAME, DEPARTMENTNAME, SUM(PENDING) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALPENDING, SUM(SENDING) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALSENDING, SUM(TRYAGAINLATER) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALTRYAGAINLATER, SUM(SUCCESSFUL) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALSUCCESSFUL, SUM(NODATA) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALNODATA, SUM(FILETOOBIG) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALFILETOOBIG, SUM(ERROR) OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTALERROR, SUM(TOTAL) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.REPORTTYPE) AS TOTAL, MAX(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)                AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)                AS MINSENTTIME FROM( SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0  ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS           FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, 1                AS           TOTAL, ert.SERVER, ert.IP, USERID, PROFILEID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
    /**
     * Closes the CROSS APPLY, giving alias A, whose TITLE column the email select names as
     * A.TITLE.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the per-email select as sentReports and joins the user, department, site and company
     * tables. The builders append the sent-email clause straight after this, so it applies at the
     * per-email level, before any window sums are taken.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");
    /**
     * Closes the nested selects B to E. E is the first level where the SUMOF columns and
     * DISTINCTCOUNT exist, which is why the range filters can be placed right after it.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");
    /**
     * The final ") F" closes the opening that selectAll or selectGrandTotal provides, so those
     * fragments are only usable as a pair.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY DISTINCTCOUNT, DEPARTMENTROWNO, DEPARTMENTID, CASE WHEN DEPARTMENTROWNO = @limit THEN -2 ELSE REPORTTYPE END, COMPANYNAME, DEPARTMENTNAME, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, SUMOFTOTAL) F ");
    /**
     * RCOUNT counts distinct ranks, which is one per department when the rank order ends with
     * DEPARTMENTID.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(TOTALPENDING) GRANDTOTALPENDING, SUM(TOTALSENDING) GRANDTOTALSENDING, SUM(TOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(TOTALNODATA) GRANDTOTALNODATA, SUM(TOTALFILETOOBIG) GRANDTOTALFILETOOBIG, SUM(TOTALERROR) GRANDTOTALERROR, SUM(TOTAL) AS GRANDTOTAL FROM ( ");
    /**
     * reportBuilder appends this twice, once inside DENSE_RANK OVER and once as the final sort,
     * using the same order text both times so that pages follow rank order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getDepartmentReport(CallListReportRequest request) {

        // The SQL holds "?" marks whose number and order match the list that queryArguments builds
        // from the same request.
        StringBuilder query = reportBuilder(request);

        // Each result row is one department and report type. REPORTTYPE is read as text and is -2
        // for the collapsed overflow row. The SUMOF values repeat the whole-department totals on
        // every row of that department.
        return jdbcTemplate.query(
                query.toString(),
                (RowMapper<SentFavouriteReport>) (rs, rowNum) -> SentFavouriteReport.builder()
                        .companyName(rs.getString("COMPANYNAME"))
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
                        .build(),
                queryArguments(request).toArray()
        );
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {

        // The filter clauses come after the GROUP BY here, so they act on the outer grand-total
        // select over F rather than inside it.
        StringBuilder query = reportTotalBuilder(request);

        // An aggregate with no GROUP BY returns one row even when no department matches. SUM then
        // yields NULL, which getLong reads as 0, so queryForObject still gets its single row.
        return jdbcTemplate.queryForObject(
                query.toString(),
                (RowMapper<CountsOfSentFavouriteReport>) (rs, rowNum) ->
                        CountsOfSentFavouriteReport.builder()
                                .rCount(rs.getLong("RCOUNT"))
                                .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                                .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                                .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                                .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                                .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                                .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                                .errorCount(rs.getLong("GRANDTOTALERROR"))
                                .totalCount(rs.getLong("GRANDTOTAL"))
                                .build(),
                queryArguments(request).toArray());
    }

    /**
     * Bind values must follow the placeholder order: first the row limit, then a min and a max for
     * each value filter with id 1 to 8 in list order, then unitMin and unitMax when present. For
     * filters with ids [3, 9, 1], the list is [limit, min3, max3, min1, max1].
     */
    private List<Object> queryArguments(CallListReportRequest request) {
        List<Object> args = new ArrayList<>();
        // A missing row limit becomes 5 types per department before the rest are collapsed.
        args.add((Objects.nonNull(request.getRow())) ? request.getRow() : 5);
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // This id range must match exactly the ids that addFilterValuesAndUnitCount emits
                // a BETWEEN for; otherwise the argument count would differ from the number of "?"
                // marks.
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
     * Builds the paged department query. Paging is by DENSERANK, so a page holds whole
     * departments, not a fixed number of rows. For start 10 and length 10, ranks 11 to 20 are
     * kept.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // Provides the sent-email condition that is spliced in after the sentReports joins.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // The range filters are inserted after the close of E and before groupBy, so they remove
        // whole departments before grouping; SUMOF and DISTINCTCOUNT are the same on every row of
        // a department.
        query.append(declareRowLimit)
                .append("?")
                .append(selectAll)
                .append(selectTop)
                .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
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
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append((request.getStart() + request.getLength()))
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));

        // Logs the SQL with its "?" marks only; the bound values do not appear in this text.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the grand-total query over the same filters as reportBuilder, but with no paging.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // The rank order here is DEPARTMENTID alone, since only the count of distinct ranks is
        // read, and each department then gets its own rank.
        query.append(declareRowLimit)
                .append("?")
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy).append(" DEPARTMENTID")
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(addFilterValuesAndUnitCount(request));

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Maps a column index to the department total it sorts by, with DEPARTMENTID added so that
     * ties get a stable order. Index 0 reaches the default case and sorts by DEPARTMENTNAME in the
     * given direction.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 8) {
            // Only "asc" or "desc", in any letter case, is copied into the SQL text; any other
            // keyword leaves the direction to the database default.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 1:
                        orderKey.append("SUMOFTOTALPENDING ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 2:
                        orderKey.append("SUMOFTOTALSENDING ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 3:
                        orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 4:
                        orderKey.append("SUMOFTOTALSUCCESSFUL ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 5:
                        orderKey.append("SUMOFTOTALNODATA ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 6:
                        orderKey.append("SUMOFTOTALFILETOOBIG ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 7:
                        orderKey.append("SUMOFTOTALERROR ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 8:
                        orderKey.append("SUMOFTOTAL ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    default:
                        orderKey.append("DEPARTMENTNAME ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                }
            } else {
                // A valid index with no usable keyword still sorts by name, ignoring the index.
                orderKey.append("DEPARTMENTNAME ,DEPARTMENTID ");
            }
        } else {
            // A null or out-of-range index falls back to department name order.
            orderKey.append("DEPARTMENTNAME ,DEPARTMENTID ");
        }
        return orderKey;
    }

    /**
     * Builds the WHERE text for value ranges on the department totals and for bounds on
     * DISTINCTCOUNT. Each "?" pairs with the values queryArguments adds in the same order. With
     * unitMin 2, no unitMax and no value filters, the result is " WHERE  DISTINCTCOUNT >= ?" and
     * the arguments are [limit, 2].
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (")
                            .append("SUMOFTOTALPENDING")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    // The separator depends on list position, not on whether a later filter has a
                    // known id. A later entry with an id outside 1 to 8 can therefore leave the
                    // text ending in " AND ".
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (")
                            .append("SUMOFTOTALSENDING")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (")
                            .append("SUMOFTOTALTRYAGAINLATER")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (")
                            .append("SUMOFTOTALSUCCESSFUL")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (")
                            .append("SUMOFTOTALNODATA")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (")
                            .append("SUMOFTOTALFILETOOBIG")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (")
                            .append("SUMOFTOTALERROR")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (")
                            .append("SUMOFTOTAL")
                            .append(" BETWEEN ")
                            .append("?")
                            .append(" AND ")
                            .append("?")
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                }
            }
            // The assembled conditions go through this shared utility before the unit bounds are
            // appended.
            SentReportsUtil.dropDanglingCondition(result);
        }
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            // When value filters have already produced text, the unit bounds are joined with AND
            // instead of opening a new WHERE.
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            if (request.getUnitMin() != null) {
                result.append(" DISTINCTCOUNT >= ").append("?");
            }
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTCOUNT <= ").append("?");
            }
        }
        return result;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor.
     */
    public SentFavouriteReportDepartmentStatusRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
