/*
 * Builds and runs, through JdbcTemplate, a nested T-SQL report that counts sent EmailQueue rows
 * per company and email status, split into scheduled, export, system notification, system alarm
 * and missed-call notification columns. Both public methods assemble the same query body from the
 * fragment fields in one fixed order. getCompanyReport wraps it to return one page of companies
 * ranked by DENSE_RANK, while getTotal wraps it in grand-total sums. The arguments from
 * queryParameters must line up with the placeholders the builders write: the @limit value first,
 * then each value-filter pair, then the unit bounds.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The SQL lives only in the fragment fields, which are only read by append, so each query is a
 * fresh builder and one bean instance serves every request.
 */
@Repository
public class SentFavouriteReportCompanyTypeRepository implements ISentFavouriteReportCompanyTypeRepository, LoggerSupport {

    /**
     * Set only by the constructor and used by both public methods.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * The builders append a "?" right after this, so the first bound argument is always the row
     * limit that queryParameters puts at index 0.
     */
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");

    /**
     * Correlated on eq.USERID of the enclosing EmailQueue alias, so it works only inside the CROSS
     * APPLY opened at the end of select. It yields the sender's default site, department and
     * profile columns.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT " +
            "DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, USERTYPE AS USERTYPE, PROFILEID as PROFILEID," +
            " USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID" +
            " FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

    /**
     * Wraps selectUsers as tbl, and closeDistinctOrganization joins Sites to attach COMPANYID.
     * Because that join is a LEFT JOIN, a user whose default site has no Sites row is kept, with a
     * null COMPANYID.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, " +
            "tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");

    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * The parenthesis opened here is closed by ") F" at the end of groupBy. This lets the page
     * condition in reportBuilder refer to the DENSERANK alias.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");

    private final StringBuilder selectTop = new StringBuilder(" SELECT EMAILSTATUS, COMPANYID, " +
            "CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END    COMPANYNAME, " +
            "SUM(TOTALSCHEDULED) TOTALSCHEDULED, SUM(TOTALEXPORT) TOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION)                                        TOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM)                                           TOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION)  TOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL)                                           TOTAL, SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, " +
            "SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL, " +
            "COMPANYROWNO, DISTINCTCOUNT,  DENSE_RANK() OVER ( ");

    /**
     * Read from the inside out. Each EmailQueue row gets a 1/0 flag per category, with TYPE under
     * 20 split into scheduled or export by SCHEDULEDREPORTID and types 20, 21 and 22 mapped to the
     * other three; TOTAL is 1 and a null STATUS becomes 0. The DISTINCT level sums the flags per
     * company and status. ROW_NUMBER numbers a company's statuses by EMAILSTATUS, and
     * DISTINCTCOUNT takes the highest number. The SUMOF columns total all statuses of the company,
     * and SENDINGDURATION gives the seconds between its first and last SENTTIME.
     */
    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM ( SELECT *, " +
            "SUM(TOTALSCHEDULED) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTAL, " +
            "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS COMPANYROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY COMPANYID)           AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (" +
            "PARTITION BY COMPANYID ORDER BY EMAILSTATUS) AS ROWNO FROM (SELECT DISTINCT EMAILSTATUS, sentReports.COMPANYID, COMPANYNAME, " +
            "SUM(SCHEDULED) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED, " +
            "SUM(EXPORT) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALEXPORT, " +
            "SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALSYSTEMNOTIFICATION, " +
            "SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, " +
            "SUM(MISSEDCALLNOTIFICATION) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( " +
            "PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTAL, " +
            "MAX(SENTTIME) OVER ( PARTITION BY sentReports.COMPANYID)                AS MAXSENTTIME, " +
            "MIN(SENTTIME) OVER ( PARTITION BY sentReports.COMPANYID)                AS MINSENTTIME FROM( SELECT " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE" +
            " eq.STATUS END  EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END" +
            "   DESCRIPTION, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = " +
            "eq.SCHEDULEDREPORTID) END AS FAVCOUNT, " +
            "CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 " +
            " WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END          REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 ELSE 0 END SCHEDULED, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL THEN 1 ELSE 0 END     EXPORT, " +
            "CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   SYSTEMNOTIFICATION, " +
            "CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM, " +
            "CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION, 1                AS           TOTAL, ert.SERVER, ert.IP," +
            " COMPANYID, SITEID, DEPARTMENTID, USERID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM " +
            "EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");

    /**
     * Closes the CROSS APPLY as A. Since it is CROSS rather than OUTER, an email whose USERID
     * matches no USERS row yields no row.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");

    /**
     * Closes the per-email level as sentReports and joins Company for COMPANYNAME. The clause from
     * SentFavouriteReportFilterSelector is appended directly after these joins.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN " +
            "Users C ON sentReports.USERID = C.USERID " +
            "LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID " +
            "LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

    /**
     * Closes the four levels that select opened after DENSERANK, from B inside to E outside. In
     * reportBuilder the value and unit filters follow directly, so they test the E rows before
     * grouping.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");

    /**
     * Every non-aggregated column of selectTop, including the 'DIGER' CASE, has to be listed here
     * for the grouped select to be valid. The ") F" closes the subquery opened by selectAll or
     * selectGrandTotal.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY EMAILSTATUS, DISTINCTCOUNT, " +
            "COMPANYROWNO, COMPANYID, CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END, SUMOFTOTALSCHEDULED, " +
            "SUMOFTOTALEXPORT, SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL " +
            ") F ");
    /**
     * RCOUNT counts distinct ranks. Every sort key ends in COMPANYID, so this is one rank per
     * company left after filtering.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, " +
            "SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) AS GRANDTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) AS GRANDTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) AS GRANDTOTAL FROM ( ");

    /**
     * Used twice in reportBuilder: first inside the DENSE_RANK window and then for the final row
     * order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getCompanyReport(CallListReportRequest request) {
        StringBuilder query = reportBuilder(request);
        return this.jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                .status(rs.getInt("EMAILSTATUS"))
                .companyName(rs.getString("COMPANYNAME"))
                .systemAlarm(rs.getLong("TOTALSYSTEMALARM"))
                .systemNotification(rs.getLong("TOTALSYSTEMNOTIFICATION"))
                .missedCallNotification(rs.getLong("TOTALMISSEDCALLNOTIFICATION"))
                .scheduled(rs.getLong("TOTALSCHEDULED"))
                .export(rs.getLong("TOTALEXPORT"))
                .rowTotal(rs.getLong("TOTAL"))
                .totalSystemAlarm(rs.getLong("SUMOFTOTALSYSTEMALARM"))
                .totalSystemNotification(rs.getLong("SUMOFTOTALSYSTEMNOTIFICATION"))
                .totalMissedCallNotification(rs.getLong("SUMOFTOTALMISSEDCALLNOTIFICATION"))
                .totalScheduled(rs.getLong("SUMOFTOTALSCHEDULED"))
                .totalExport(rs.getLong("SUMOFTOTALEXPORT"))
                .totalRowTotal(rs.getLong("SUMOFTOTAL"))
                .distinctEntityCount(rs.getLong("DISTINCTCOUNT"))
                .denseRank(rs.getLong("DENSERANK"))
                .build(), queryParameters(request));
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                .rCount(rs.getLong("RCOUNT"))
                .systemAlarmCount(rs.getLong("GRANDTOTALSYSTEMALARM"))
                .systemNotificationCount(rs.getLong("GRANDTOTALSYSTEMNOTIFICATION"))
                .missedCallNotificationCount(rs.getLong("GRANDTOTALMISSEDCALLNOTIFICATION"))
                .scheduledCount(rs.getLong("GRANDTOTALSCHEDULED"))
                .exportCount(rs.getLong("GRANDTOTALEXPORT"))
                .totalCount(rs.getLong("GRANDTOTAL"))
                .build(), queryParameters(request));
    }

    private Object[] queryParameters(CallListReportRequest request) {
        List<Object> params = new ArrayList<>();
        // Binds the DECLARE @limit placeholder, which is the first "?" in both queries. A null row
        // size falls back to 5.
        params.add(Objects.nonNull(request.getRow()) ? request.getRow() : 5);
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Only ids 1 to 6 add a min/max pair, and these are exactly the ids for which
                // addFilterValuesAndUnitCount writes "BETWEEN ? AND ?". Both walk the list in the
                // same order, so the values reach the right placeholders; any other id adds
                // neither text nor values.
                if (request.getValueFilters().get(i).getId() >= 1 && request.getValueFilters().get(i).getId() <= 6) {
                    params.add(request.getValueFilters().get(i).getMin());
                    params.add(request.getValueFilters().get(i).getMax());
                }
            }
        }
        // The unit bounds come last, min before max, matching the "DISTINCTCOUNT >= ?" and "<= ?"
        // placeholders written last.
        if (request.getUnitMin() != null) {
            params.add(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            params.add(request.getUnitMax());
        }
        return params.toArray();
    }


    private StringBuilder reportBuilder(CallListReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // start and length are appended as literal numbers, not bound. For example, start 10 and
        // length 10 keep ranks 11 to 20, which are the eleventh to twentieth companies with all of
        // their status rows. These are sorted by rank, then by COMPANYROWNO.
        query.append(declareRowLimit).append("?").append(selectAll).append(selectTop).append(orderBy).append(
                        setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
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
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                .append(orderBy).append("DENSERANK, COMPANYROWNO");
        // Only the SQL text with its "?" placeholders is logged, not the bound values.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Uses the same body as reportBuilder but wrapped by selectGrandTotal and without paging, so
     * the sums cover every company. The filters come after groupBy here, so they test F, which
     * carries the same per-company SUMOF and DISTINCTCOUNT values.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {

        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        query.append(declareRowLimit).append("?").append(selectGrandTotal).append(selectTop).append(orderBy).append(
                        setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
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

    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        // A null or out-of-range index, or any keyword other than asc or desc ignoring case, gives
        // ascending MIN(COMPANYNAME). The keyword is appended only after that check, so no other
        // text from the request reaches the SQL.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 6) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {

                // Indexes 1 to 6 pick the SUMOF column that the value-filter id of the same number
                // tests. The COMPANYID that follows breaks ties, so two companies with equal
                // totals still get separate ranks.
                switch (rowNo) {
                    case 1:
                        orderKey.append("SUMOFTOTALSYSTEMALARM ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;
                    case 2:
                        orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;
                    case 3:
                        orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;
                    case 4:
                        orderKey.append("SUMOFTOTALSCHEDULED ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;
                    case 5:
                        orderKey.append("SUMOFTOTALEXPORT ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;
                    case 6:
                        orderKey.append("SUMOFTOTAL ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;
                    // Index 0 sorts by the company's own name, so its 'DIGER' rows keep its rank.
                    default:
                        orderKey.append("MIN(COMPANYNAME) ")
                                .append(orderKeyword).append(",COMPANYID ");
                        break;

                }
            } else {
                orderKey.append("MIN(COMPANYNAME),COMPANYID ");
            }

        } else {
            orderKey.append("MIN(COMPANYNAME),COMPANYID ");
        }

        return orderKey;
    }

    /**
     * Add value filters
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        // Stays empty when there are no value filters and no unit bounds, so the query then gets
        // no extra WHERE.
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (SUMOFTOTALSYSTEMALARM BETWEEN ? AND ?) ");
                    // " AND " is written only when another list entry follows. If that entry has
                    // an id outside 1 to 6 it writes nothing, so a trailing connector is left.
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (SUMOFTOTALSYSTEMNOTIFICATION BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (SUMOFTOTALMISSEDCALLNOTIFICATION BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (SUMOFTOTALSCHEDULED BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SUMOFTOTALEXPORT BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SUMOFTOTAL BETWEEN ? AND ?) ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
            // Runs once after the loop and before the unit conditions, which choose between WHERE
            // and AND by the builder's length.
            SentReportsUtil.dropDanglingCondition(result);
        }
        // For example, unitMin 2 and unitMax 4 with no value filters give "WHERE DISTINCTCOUNT >=
        // ? AND DISTINCTCOUNT <= ?". This keeps companies with two to four distinct statuses.
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            if (request.getUnitMin() != null) {
                result.append(" DISTINCTCOUNT >= ?");
            }
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTCOUNT <= ?");
            }
        }
        return result;
    }

    public SentFavouriteReportCompanyTypeRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
