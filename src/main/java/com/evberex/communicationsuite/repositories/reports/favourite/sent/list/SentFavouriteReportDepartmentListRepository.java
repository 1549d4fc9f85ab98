/*
 * Builds and runs two T-SQL queries over the email queue, grouped by department. One is a paged
 * list of send-status counts per report; the other is a single row of grand totals. Both methods
 * join the same fixed SQL fragments, held in instance StringBuilder fields, in a set order, so the
 * order of appends alone decides how the derived tables nest. Between fragments they insert the
 * @limit value, the clause from SentFavouriteReportFilterSelector, ORDER BY keys from
 * setOrderAndSort, and value and unit filters from addFilterValuesAndUnitCount. JdbcTemplate runs
 * the text and maps each column into models made by builders.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportDepartmentListRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose only dependency, the JdbcTemplate, arrives through the sole
 * constructor.
 */
@Repository
public class SentFavouriteReportDepartmentListRepository implements ISentFavouriteReportDepartmentListRepository, LoggerSupport {

    /**
     * Assigned once in the constructor; both query methods run through it.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder declareRowLimit = new StringBuilder().append("DECLARE @limit int = ");

    /**
     * Correlated subquery that refers to eq.USERID, so it only parses inside the CROSS APPLY that
     * `select` opens after EmailQueue eq. It yields the default site, department, boss and profile
     * data of the user who queued the email.
     */
    private final StringBuilder selectUsers = new StringBuilder()
            .append(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER,")
            .append(" TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

    /**
     * Wraps selectUsers so that the company id can be added through Sites. The tbl alias it opens
     * is closed by closeDistinctOrganization.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder()
            .append(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");
    /**
     * Closes the user subquery as tbl and looks up its site's company. The LEFT JOIN leaves
     * COMPANYID null when the site is missing.
     */
    private final StringBuilder closeDistinctOrganization = new StringBuilder()
            .append(" ) tbl")
            .append(" LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Used only by the list query. The outer wrapper is needed because DENSERANK is an alias
     * computed inside it, and a WHERE on the same level could not see it. The ") F" at the end of
     * groupBy closes it.
     */
    private final StringBuilder selectAll = new StringBuilder()
            .append(" SELECT * FROM ( ");
    private final StringBuilder selectTop = new StringBuilder()
            .append(" SELECT ")
            .append("CASE WHEN DEPARTMENTROWNO = @limit THEN -2 ELSE SCHEDULEDREPORTID END SCHEDULEDREPORTID, ")
            .append("NAME, ")
            .append("COMPANYNAME, ")
            .append("DEPARTMENTID, ")
            .append("DEPARTMENTNAME, ")
            .append("SUM(TOTALPENDING)       TOTALPENDING, ")
            .append("SUM(TOTALSENDING)       TOTALSENDING, ")
            .append("SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, ")
            .append("SUM(TOTALSUCCESSFUL)    TOTALSUCCESSFUL, ")
            .append("SUM(TOTALNODATA)        TOTALNODATA, ")
            .append("SUM(TOTALFILETOOBIG)    TOTALFILETOOBIG, ")
            .append("SUM(TOTALERROR)         TOTALERROR, ")
            .append("SUM(TOTAL)              TOTAL, ")
            .append("SUMOFTOTALPENDING, ")
            .append("SUMOFTOTALSENDING, ")
            .append("SUMOFTOTALTRYAGAINLATER, ")
            .append("SUMOFTOTALSUCCESSFUL, ")
            .append("SUMOFTOTALNODATA, ")
            .append("SUMOFTOTALFILETOOBIG, ")
            .append("SUMOFTOTALERROR, ")
            .append("SUMOFTOTAL, ")
            .append("DEPARTMENTROWNO, ")
            .append("DISTINCTCOUNT, ")
            .append("DENSE_RANK() OVER ( ");
    /**
     * Closes the DENSE_RANK window and opens the nested levels, described from the inside out. The
     * innermost level turns each EmailQueue row into one-hot status flags: null is pending, 1 to 5
     * are the named states, and 6, 7, 8 and -1 are error; TOTAL is always 1. Queue rows without a
     * scheduled report use BINARY_CHECKSUM of the subject as their id, so emails with the same
     * subject share an id. The next level sums the flags per department and report id. ROW_NUMBER
     * then orders the reports within each department by id, and DISTINCTCOUNT is the department's
     * highest row number. The SUMOF totals partition by department and DISTINCTCOUNT; since
     * DISTINCTCOUNT is constant within a department, they are department-wide. The text ends
     * inside an open CROSS APPLY (.
     */
    private final StringBuilder select = new StringBuilder()
            .append(" ) DENSERANK FROM (")
            .append("SELECT *, ")
            .append("SUM(TOTALPENDING) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)       SUMOFTOTALPENDING, ")
            .append("SUM(TOTALSENDING) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)       SUMOFTOTALSENDING, ")
            .append("SUM(TOTALTRYAGAINLATER) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTALTRYAGAINLATER, ")
            .append("SUM(TOTALSUCCESSFUL) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)    SUMOFTOTALSUCCESSFUL, ")
            .append("SUM(TOTALNODATA) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)        SUMOFTOTALNODATA, ")
            .append("SUM(TOTALFILETOOBIG) OVER (PARTITION BY DEPARTMENTID, DISTINCTCOUNT)    SUMOFTOTALFILETOOBIG, ")
            .append("SUM(TOTALERROR) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT)        SUMOFTOTALERROR, ")
            .append("SUM(TOTAL) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT)             SUMOFTOTAL, ")
            .append("DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS                     SENDINGDURATION ")
            .append("FROM (")
            .append("SELECT *, ")
            .append("CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO, ")
            .append("MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID)               AS DISTINCTCOUNT ")
            .append("FROM (")
            .append("SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY SCHEDULEDREPORTID) AS ROWNO ")
            .append("FROM (")
            .append("SELECT DISTINCT ")
            .append("SCHEDULEDREPORTID, ")
            .append("NAME, ")
            .append("sentReports.DEPARTMENTID, ")
            .append("COMPANYNAME, ")
            .append("DEPARTMENTNAME, ")
            .append("SUM(PENDING)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALPENDING, ")
            .append("SUM(SENDING)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALSENDING, ")
            .append("SUM(TRYAGAINLATER)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALTRYAGAINLATER, ")
            .append("SUM(SUCCESSFUL)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALSUCCESSFUL, ")
            .append("SUM(NODATA)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALNODATA, ")
            .append("SUM(FILETOOBIG)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALFILETOOBIG, ")
            .append("SUM(ERROR)    OVER (PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID)  AS TOTALERROR, ")
            .append("SUM(TOTAL)    OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.SCHEDULEDREPORTID) AS TOTAL, ")
            .append("MAX(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)               AS MAXSENTTIME, ")
            .append("MIN(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)               AS MINSENTTIME ")
            .append("FROM( ")
            .append("SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, ")
            .append("CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END                   EMAILSTATUS, ")
            .append("eq.SUBJECT                                                              NAME, ")
            .append("CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END DESCRIPTION, ")
            .append("CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, ")
            .append("CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, ")
            .append("CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4  THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END REPORTTYPE, ")
            .append("eq.QUEUTIME, ")
            .append("eq.SENTTIME, ")
            .append("CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, ")
            .append("CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END     SENDING, ")
            .append("CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END     TRYAGAINLATER, ")
            .append("CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END     SUCCESSFUL, ")
            .append("CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END     NODATA, ")
            .append("CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END     FILETOOBIG, ")
            .append("CASE WHEN (eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1) THEN 1 ELSE 0 END ERROR, ")
            .append("1 AS  TOTAL, ")
            .append("ert.SERVER, ")
            .append("ert.IP, ")
            .append("USERID, ")
            .append("COMPANYID, ")
            .append("SITEID, ")
            .append("DEPARTMENTID, ")
            .append("USERNAME, ")
            .append("EMPLOYEERECORDNUMBER, ")
            .append("A.TITLE, ")
            .append("DEFAULTBOSSID ")
            .append("FROM EmailQueue eq ")
            .append("LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID ")
            .append("LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID ")
            .append("CROSS APPLY ( ");

    /**
     * Closes the CROSS APPLY user lookup as alias A.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder()
            .append(" ) A ");

    /**
     * Closes the per-email select as sentReports and joins in the user, department, site and
     * company rows. The builders append the filter clause from SentFavouriteReportFilterSelector
     * directly after this, so it acts on this joined level.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder()
            .append("  ) sentReports ")
            .append("LEFT JOIN Users C ON sentReports.USERID = C.USERID ")
            .append("LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID ")
            .append("LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID ")
            .append("LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");
    /**
     * Closes the four derived levels that `select` opens inside the DENSE_RANK query.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder()
            .append(" ) B) C) D) E ");

    /**
     * Repeats the CASE expression from selectTop, because SQL Server does not allow a select alias
     * in GROUP BY. The SUMOF columns can be grouped on because they hold one value per department.
     * The trailing ") F" closes whichever wrapper came first, selectAll or selectGrandTotal.
     */
    private final StringBuilder groupBy = new StringBuilder()
            .append(" GROUP BY DISTINCTCOUNT, DEPARTMENTROWNO, DEPARTMENTID, CASE WHEN DEPARTMENTROWNO = @limit THEN -2 ELSE SCHEDULEDREPORTID END, NAME, COMPANYNAME, DEPARTMENTNAME, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, SUMOFTOTAL) F ");
    /**
     * Wrapper for the totals query. RCOUNT counts distinct DENSERANK values, which is the number
     * of departments left after filtering. The grand totals add up the grouped per-report rows.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder()
            .append(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(TOTALPENDING) GRANDTOTALPENDING, SUM(TOTALSENDING) GRANDTOTALSENDING, SUM(TOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(TOTALNODATA) GRANDTOTALNODATA, SUM(TOTALFILETOOBIG) GRANDTOTALFILETOOBIG, SUM(TOTALERROR) GRANDTOTALERROR, SUM(TOTAL) AS GRANDTOTAL FROM ( ");
    /**
     * Appended twice in the list query: once inside the DENSE_RANK window and once for the final
     * row order.
     */
    private final StringBuilder orderBy = new StringBuilder()
            .append(" ORDER BY ");


    @Override
    public List<SentFavouriteReport> getDepartmentReport(CallListReportRequest request) {
        StringBuilder query = reportBuilder(request);

        return this.jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                .scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
                .companyName(rs.getString("COMPANYNAME"))
                .departmentId(rs.getLong("DEPARTMENTID"))
                .departmentName(rs.getString("DEPARTMENTNAME"))
                .reportName(rs.getString("NAME"))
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
                .build());
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);

        return this.jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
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

    /**
     * The append order mirrors the nesting. The same sort key is used in the DENSE_RANK window and
     * in the final ORDER BY, so ranks and row order agree. Paging is by whole department: start 20
     * and length 10 give DENSERANK BETWEEN 21 AND 30, which is ten departments that may span many
     * rows. The value and unit filter sits after restOfCloseSelect and before groupBy, so it
     * applies to per-report rows before they are folded.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {

        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // A request row of null falls back to a limit of 5.
        query.append(this.declareRowLimit)
                .append((Objects.nonNull(request.getRow())) ? request.getRow() : 5)
                .append(selectAll)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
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
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1)
                .append(" AND ").append(request.getStart() + request.getLength())
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));

        // Logs the complete SQL text at debug level, with every inserted value.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Ranks only by DEPARTMENTID and adds no DENSERANK range, so the totals cover every matching
     * department whatever the page or sort. Here the filter comes after groupBy and acts as a
     * WHERE over the grouped rows of F. It still works because SUMOF and DISTINCTCOUNT pass
     * through the grouping unchanged.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {

        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        query.append(this.declareRowLimit)
                .append((Objects.nonNull(request.getRow())) ? request.getRow() : 5)
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy)
                .append(" DEPARTMENTID")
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
     * Turns a column index and direction into ORDER BY text. Indexes 1–8 pick a department-wide
     * sum column, and 0 picks DEPARTMENTNAME. An index outside 0–8, a null, or a keyword other
     * than asc or desc (case ignored) gives DEPARTMENTNAME with the default direction.
     * DEPARTMENTID is always the tiebreaker, so departments with equal sums still get separate
     * dense ranks. For example, (3, "desc") gives "SUMOFTOTALTRYAGAINLATER desc,DEPARTMENTID ".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 8) {
            // orderKeyword reaches the SQL text only after it has matched asc or desc.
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
                    // Within the checked range 0–8, only index 0 reaches this branch.
                    default:
                        orderKey.append("DEPARTMENTNAME ").append(orderKeyword).append(",DEPARTMENTID ");
                }
            } else {
                orderKey.append("DEPARTMENTNAME ,DEPARTMENTID ");
            }
        } else {
            orderKey.append("DEPARTMENTNAME ,DEPARTMENTID ");
        }

        return orderKey;
    }

    /**
     * Builds an optional WHERE clause over the level that precedes grouping. Each value filter's
     * id is a 1-based index into columnList; an id outside 1–8 makes get throw
     * IndexOutOfBoundsException. A non-blank max gives BETWEEN min AND max, and a blank max gives
     * != min. Filters are joined with AND. With no filters and no unit bounds the result is empty,
     * and the query has no WHERE at all.
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        // The order matches cases 1–8 of setOrderAndSort, so a filter id and a sort index name the
        // same column.
        List<String> columnList = new ArrayList<>();
        columnList.add("SUMOFTOTALPENDING");
        columnList.add("SUMOFTOTALSENDING");
        columnList.add("SUMOFTOTALTRYAGAINLATER");
        columnList.add("SUMOFTOTALSUCCESSFUL");
        columnList.add("SUMOFTOTALNODATA");
        columnList.add("SUMOFTOTALFILETOOBIG");
        columnList.add("SUMOFTOTALERROR");
        columnList.add("SUMOFTOTAL");
        StringBuilder result = new StringBuilder();

        // Passed unchanged to every ReportUtility.setValueFilters call.
        String endpoint = "report/favourite/sent/list/xxx";

        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");

            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    // For example, id 2 with min and max set gives "(SUMOFTOTALSENDING BETWEEN min
                    // AND max)", where both bounds are as ReportUtility.setValueFilters renders
                    // them.
                    result.append(" (").append(columnList.get(request.getValueFilters().get(i).getId() - 1))
                            .append(" BETWEEN  ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true))
                            .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), endpoint, true)).append(") ");
                } else {
                    result.append(" (").append(columnList.get(request.getValueFilters().get(i).getId() - 1))
                            .append(" != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true)).append(") ");
                }
                // Puts AND between filters but not after the last one.
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            }

            if (request.getUnitMin() != null || request.getUnitMax() != null) {
                result.append(result.length() == 0 ? " WHERE " : " AND ");

                if (request.getUnitMin() != null) {
                    result.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
                }
                if (request.getUnitMax() != null) {
                    if (request.getUnitMin() != null) {
                        result.append(" AND ");
                    }
                    result.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
                }
            }
        }

        // Bounds the department's report count. Checking for an empty result decides between WHERE
        // and AND. For example, with no value filters, unitMin 2 and unitMax 4 give " WHERE
        // DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 4".
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            result.append(result.length() == 0 ? " WHERE " : " AND ");

            if (request.getUnitMin() != null) {
                result.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
            }
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
            }
        }

        return result;
    }

    /**
     * Spring injects the JdbcTemplate through this constructor.
     */
    public SentFavouriteReportDepartmentListRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
