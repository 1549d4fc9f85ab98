/*
 * Builds and runs two SQL Server queries over the email queue that report sent e-mails grouped by
 * scheduled report (or by subject) and queue time, broken down by the sender's default department.
 * getDepartmentReport returns one page of department rows, and getTotal returns grand totals and
 * the group count for the same request. Both join the constant SQL fragments held in fields, in a
 * fixed order that opens and closes every nested subquery. The ranking ORDER BY, the request's
 * where clause, and the value and unit-count filters are spliced in between. A leading @limit
 * variable caps how many departments each group lists.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.subject.ISentFavouriteReportDepartmentSubjectRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportDepartmentSubjectRepository implements ISentFavouriteReportDepartmentSubjectRepository, LoggerSupport {
    
    /**
     * Set once by the constructor and used for both queries; each query's text is passed to it as
     * a single statement.
     */
    private JdbcTemplate jdbcTemplate;
    
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    
    /**
     * Correlated to the outer EmailQueue row through eq.USERID inside the CROSS APPLY, so each
     * e-mail picks up its sender's default site, department and profile columns.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME,"
            + "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    
    /**
     * Wraps the user lookup so Sites can be joined on SITEID to add COMPANYID. The user lookup's
     * alias tbl is closed by closeDistinctOrganization.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, "
            + "tbl.TITLE, tbl.DEFAULTBOSSID  FROM ( ");
    
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    
    private final StringBuilder selectTop = new StringBuilder(" SELECT SCHEDULEDREPORTID, NAME, CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END DEPARTMENTNAME, QUEUTIME, SENDINGDURATION,"
            + "REPORTTYPE, SCHEDULETYPE, SERVER, IP, SUM(TOTALPENDING) TOTALPENDING, SUM(TOTALSENDING) TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, "
            + "SUM(TOTALNODATA) TOTALNODATA, SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, SUM(TOTALERROR) TOTALERROR, SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, "
            + "SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTDEPARTMENTCOUNT, DENSE_RANK() OVER ( ");
    
    /**
     * Closes the rank window and opens five nested levels, listed here from the innermost
     * outwards. The innermost level turns each EmailQueue row into 0/1 status flags: a null STATUS
     * counts as pending, and a STATUS outside 1 to 5 counts as an error. A null SCHEDULEDREPORTID
     * falls back to BINARY_CHECKSUM of the subject, so ad hoc e-mails with the same subject form
     * one group. Flags are then summed per department. Row numbers and DISTINCTDEPARTMENTCOUNT
     * (the highest row number) are assigned per report and queue time. Group totals and
     * SENDINGDURATION, in seconds from first to last SENTTIME, come last.
     */
    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM (SELECT *, SUM(TOTALPENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTDEPARTMENTCOUNT) SUMOFTOTALPENDING, "
            + "SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTDEPARTMENTCOUNT) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER)OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, "
            + "DISTINCTDEPARTMENTCOUNT) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTDEPARTMENTCOUNT) SUMOFTOTALSUCCESSFUL, "
            + "SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTDEPARTMENTCOUNT) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, "
            + "DISTINCTDEPARTMENTCOUNT) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTDEPARTMENTCOUNT) SUMOFTOTALERROR, "
            + "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS SENDINGDURATION FROM ( SELECT *,  CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO,  MAX(ROWNO) OVER "
            + "(PARTITION BY SCHEDULEDREPORTID, QUEUTIME) AS DISTINCTDEPARTMENTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME ORDER BY SCHEDULEDREPORTID)"
            + " AS ROWNO FROM (SELECT SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, DEPARTMENTID, DEPARTMENTNAME, QUEUTIME, SERVER, IP, TOTALPENDING, TOTALSENDING, TOTALTRYAGAINLATER, TOTALSUCCESSFUL, "
            + "TOTALNODATA, TOTALFILETOOBIG, TOTALERROR, MAXSENTTIME, MINSENTTIME FROM (SELECT DISTINCT SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, sentReports.DEPARTMENTID, DEPARTMENTNAME,"
            + " QUEUTIME, SERVER, IP, SUM(PENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.DEPARTMENTID) AS TOTALPENDING, SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, "
            + "sentReports.DEPARTMENTID) AS TOTALSENDING, SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.DEPARTMENTID) AS TOTALTRYAGAINLATER, SUM(SUCCESSFUL) OVER "
            + "( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.DEPARTMENTID) AS TOTALSUCCESSFUL, SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.DEPARTMENTID) AS TOTALNODATA, "
            + "SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.DEPARTMENTID) AS TOTALFILETOOBIG, SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID, sentReports.DEPARTMENTID)"
            + " AS TOTALERROR, MAX(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MINSENTTIME FROM "
            + "(SELECT eq.USERID, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END"
            + " EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE "
            + "sr.SCHEDULETYPE END SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = "
            + "eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 "
            + "THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, "
            + "CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 "
            + "THEN 1 ELSE 0 END FILETOOBIG, CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, ert.SERVER, ert.IP, PROFILEID, SITEID, COMPANYID, DEPARTMENTID, USERTYPE, "
            + "USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID "
            + "CROSS APPLY ( ");
    
    private final StringBuilder selectWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");
    
    /**
     * Closes the CROSS APPLY derived table opened at the end of select, aliasing the user and site
     * columns as A.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    
    /**
     * Closes the per-e-mail subquery as sentReports and adds DEPARTMENTNAME from Department. The
     * request's where clause is appended right after this, so it filters individual e-mail rows
     * before any summing.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Department C ON sentReports.DEPARTMENTID = C.DEPARTMENTID ");
    
    /**
     * Closes the five derived tables C to G opened by select, in reverse order. Its paren count
     * must match that fragment.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) C) D) E ) F) G ");
    
    /**
     * Must list every non-aggregated column of selectTop. The CASE expression must match
     * selectTop's exactly, so the capped department rows share one group.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, QUEUTIME, SENDINGDURATION, SERVER, IP, SUMOFTOTALPENDING, SUMOFTOTALSENDING,"
            + " SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTDEPARTMENTCOUNT, CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER'"
            + " ELSE DEPARTMENTNAME END ");
    
    /**
     * Wraps the ranked result as H, so the DENSERANK alias can be tested in a WHERE for paging.
     */
    private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
    
    private final StringBuilder closeRanker = new StringBuilder(" ) H ");
    
    /**
     * Sums each rank's department rows back into per-group totals, then sums those across all
     * groups. COUNT(DISTINCT DENSERANK) gives the number of report and queue-time groups that pass
     * the filters.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING, SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, "
            + "SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, SUM(SUMOFTOTALFILETOOBIG) GRANDTOTALFILETOOBIG,"
            + " SUM(SUMOFTOTALERROR) GRANDTOTALERROR FROM ( SELECT DENSERANK, SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER,"
            + " SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR FROM ( ");
    
    /**
     * Closes the ranked select as I, so the value filters that follow act on its output columns.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");
    
    /**
     * Closes J, the per-rank totals that the outer grand-total select reads.
     */
    private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");
    
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    
    
    /**
     * Returns every department row of the groups whose rank falls in the requested page, so a page
     * of length groups can hold more rows than length.
     */
    @Override
    public List<SentFavouriteReport> getDepartmentReport(CallListReportRequest request) {
        StringBuilder query = reportBuilder(request);
        
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) ->
                
                {
                    // Company-name trimming keeps the text after the first comma, trimmed. For
                    // example, "North, Sales" becomes "Sales". A name with no comma gets indexOf
                    // -1, so substring starts at 0 and the whole name is only trimmed.
                    return SentFavouriteReport.builder()
                            .scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
                            .reportName(rs.getString("NAME"))
                            .organizationName(request.getCompanyNameTrim() && rs.getString("DEPARTMENTNAME") != null ? 
                                    rs.getString("DEPARTMENTNAME").substring(rs.getString("DEPARTMENTNAME").indexOf(",")+1).trim() : 
                                        rs.getString("DEPARTMENTNAME")) 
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
                            .distinctEntityCount(rs.getLong("DISTINCTDEPARTMENTCOUNT"))
                            .denseRank(rs.getLong("DENSERANK"))
                            .build();
                });
    }
    
    /**
     * Uses queryForObject because the outer aggregate with no GROUP BY yields exactly one row,
     * even when nothing matches.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);
        
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) ->
        {
            // When no rows match, the SUM columns are SQL NULL, and JDBC getLong reads them as 0.
            return CountsOfSentFavouriteReport.builder()
                    .rCount(rs.getLong("RCOUNT"))
                    .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                    .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                    .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                    .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                    .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                    .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                    .errorCount(rs.getLong("GRANDTOTALERROR"))
                    .build();
        });
    }
    
    
    // =========================
    // Query Builder Functions
    // =========================
    
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // Builds the paged query. The inner ORDER BY has ", DEPARTMENTNAME" removed, so DENSE_RANK
        // numbers whole report and queue-time groups rather than single department rows. The outer
        // ORDER BY keeps DEPARTMENTNAME to sort rows within a group.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        
        StringBuilder query = new StringBuilder();
        // The value filters are placed after G and before groupBy, so they restrict rows before
        // ranking and paging. Paging is inclusive: start 0 and length 10 give DENSERANK BETWEEN 1
        // AND 10.
        query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(rankSelector).append(selectTop).append(orderBy)
        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", DEPARTMENTNAME", ""))
        .append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect)
        .append(secondCloseSelect)
        .append(clauses.getSentEmailClause().toString())
        .append(restOfCloseSelect)
        .append(addFilterValuesAndUnitCount(request))
        .append(groupBy)
        .append(closeRanker)
        .append(" WHERE DENSERANK BETWEEN ").append(request.getStart()+1).append(" AND ").append((request.getStart() + request.getLength())).append(orderBy)
        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        
        // Logs the full SQL at debug level, including every spliced request value.
        getLogger().debug("QUERY:: " + query.toString());
        
        return query;
    }
    
    /**
     * Repeats reportBuilder's fragments without paging. The value filters are placed after the
     * ranked select is closed as I, so they test its output columns; groupByRank then folds each
     * rank into one row.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        
        StringBuilder query = new StringBuilder();
        query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(selectGrandTotal).append(selectTop).append(orderBy)
        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", DEPARTMENTNAME", ""))
        .append(select).append(selectDistinctOrganization).append(selectUsers).append(closeDistinctOrganization).append(firstCloseSelect)
        .append(secondCloseSelect)
        .append(clauses.getSentEmailClause().toString())
        .append(restOfCloseSelect)
        .append(groupBy)
        .append(closeGrandTotal)
        .append(addFilterValuesAndUnitCount(request))
        .append(groupByRank);
        
        getLogger().debug("QUERY:: " + query.toString());
        
        return query;
    }
    /**
     * Maps a column index to a leading sort column with the given direction, always followed by
     * the tie-breakers SCHEDULEDREPORTID, QUEUTIME and DEPARTMENTNAME. Indexes 4 to 10 sort on
     * group totals, which are the same on every row of a group, so a group's rows stay together.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        
        // An index that is null or outside 0 to 10 gets the tie-breaker order only, with no
        // direction.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 10) {
            orderKey.append("SCHEDULEDREPORTID , QUEUTIME, DEPARTMENTNAME ");
        } else {
            // Only "asc" or "desc", in any letter case, reach the SQL as a direction. Any other
            // keyword, including null, gets the plain default order.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                case 1:
                    orderKey.append("QUEUTIME ").append(orderKeyword).append(",SCHEDULEDREPORTID, DEPARTMENTNAME ");
                    break;
                case 2:
                    orderKey.append("REPORTTYPE ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 3:
                    orderKey.append("SENDINGDURATION ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 4:
                    orderKey.append("SUMOFTOTALPENDING ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 5:
                    orderKey.append("SUMOFTOTALSENDING ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 6:
                    orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 7:
                    orderKey.append("SUMOFTOTALSUCCESSFUL ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 8:
                    orderKey.append("SUMOFTOTALNODATA ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 9:
                    orderKey.append("SUMOFTOTALFILETOOBIG ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                case 10:
                    orderKey.append("SUMOFTOTALERROR ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                    break;
                // Index 0 reaches this branch and sorts by report name.
                default:
                    orderKey.append("NAME ").append(orderKeyword).append(",SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
                }
            } else {
                orderKey.append("SCHEDULEDREPORTID, QUEUTIME, DEPARTMENTNAME ");
            }
        }
        return orderKey;
    }
    

    
    /**
     * Builds a WHERE over the ranked columns: one inclusive BETWEEN per value filter joined by
     * AND, then optional bounds on DISTINCTDEPARTMENTCOUNT. For example, unitMin 2 and unitMax 6
     * alone give " WHERE DISTINCTDEPARTMENTCOUNT >= 2 AND DISTINCTDEPARTMENTCOUNT <= 6". An empty
     * or null list with no unit bounds returns an empty builder.
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (!(request.getValueFilters() == null) && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Ids 1 to 8 select duration, pending, sending, try-again-later, successful,
                // no-data, file-too-big and error totals. Any other id adds nothing.
                if (request.getValueFilters().get(i).getId() == 1) {
                    // For example, min 10 and max 60 keep groups whose sending took from 10 to 60
                    // seconds, both ends included.
                    result.append(" (SENDINGDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    // AND is added whenever a later filter exists, even if that filter's id is
                    // unrecognised and adds no clause. In that case the text can end in AND.
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (SUMOFTOTALPENDING BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (SUMOFTOTALSENDING BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (SUMOFTOTALTRYAGAINLATER BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SUMOFTOTALSUCCESSFUL BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SUMOFTOTALNODATA BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (SUMOFTOTALFILETOOBIG BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (SUMOFTOTALERROR BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax()).append(") ");
                    
                    if (request.getValueFilters().size()-1 > i) {
                        result.append(" AND ");
                    }
                    
                }
            }
            // Runs once after the loop on the whole filter text, which may end with the AND left
            // by an unrecognised last id.
            SentReportsUtil.dropDanglingCondition(result);
        }
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            // The length check decides whether the unit bounds start the WHERE or extend the value
            // filters.
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            
            if (request.getUnitMin() != null) {
                result.append(" DISTINCTDEPARTMENTCOUNT >= ").append(request.getUnitMin());
            }
            if (request.getUnitMax() != null) {
                // The AND is needed only when both bounds are present.
                if (request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTDEPARTMENTCOUNT <= ").append(request.getUnitMax());
            }
        }
        
        return result;
    }
    
    // ======================
    // Required Constructors
    // ======================
    public SentFavouriteReportDepartmentSubjectRepository(final JdbcTemplate jdbcTemplate) {
        // Spring supplies the JdbcTemplate through this only constructor.
        this.jdbcTemplate = jdbcTemplate;
    }
    
}
