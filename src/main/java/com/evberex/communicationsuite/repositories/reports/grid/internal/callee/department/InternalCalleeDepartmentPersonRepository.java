/*
 * Builds and runs the SQL for an internal-call grid report whose rows pair a calling person
 * (STARTERNAME, keyed by STARTERUSERID) with a called department (ENDNAME, keyed by
 * ENDDEPARTMENTID). reportBuilder and reportTotalBuilder assemble the same nested query from this
 * class's fragments, inherited fragments and the request filters from FilterSelector. getCallList
 * maps the paged result to InternalCallReportEntity rows, and getTotal maps the single grand-total
 * row to CountsOfInternalCallReports. Both run through the constructor-injected JdbcTemplate. Both
 * also rely on the row-limit value written at the start of each query for the CASE RROWNO = @limit
 * masking.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. The logger used in the builders comes from LoggerSupport, and the shared
 * SQL fragments and the ordering and filter helpers come from InternalCallReportRepository.
 */
@Repository
public class InternalCalleeDepartmentPersonRepository extends InternalCallReportRepository implements LoggerSupport {

    /**
     * Set only by the constructor and used for both queries. Every query this class issues is
     * plain SQL text with the request values concatenated in, without bind parameters.
     */
    private JdbcTemplate jdbcTemplate;

    // Rows ranked at @limit are collapsed into a single bucket, so their starter columns are masked with '0'.
    private final StringBuilder topOrgSelector = new StringBuilder().append(" CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERUSERID END STARTERUSERID, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTEREMPLOYEERECORDNUMBER END STARTEREMPLOYEERECORDNUMBER, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERTITLE END STARTERTITLE, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTNAME END STARTERDEPARTMENTNAME, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITENAME END STARTERSITENAME, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END STARTERCOMPANYNAME, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END STARTERDEPARTMENTID, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITEID END STARTERSITEID, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END STARTERCOMPANYID, ")
            .append("ENDDEPARTMENTNAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID, ");

    /**
     * Unmasked starter and end columns for the inner total level. topOrgSelector and
     * closeTotalSelector refer to the same column names, so a column renamed here must be renamed
     * there too.
     */
    private final StringBuilder orgSelector = new StringBuilder().append(" STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, ")
            .append("STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ")
            .append("ENDDEPARTMENTNAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID ");

    /**
     * Opens the innermost derived table, taking the user's first name as STARTERNAME and the
     * department name as ENDNAME. INTERNAL_CORE and the request's internal WHERE clause are
     * appended directly after it.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder().append(" FROM (SELECT us.FIRSTNAME STARTERNAME, de.DEPARTMENTNAME ENDNAME, ");

    /**
     * Closes the four derived tables named A to D and groups by every column they yield, including
     * ROWNO, RROWNO and DISTINCTCOUNT, naming the result E. A column added to the inner selects
     * must also be listed in this GROUP BY.
     */
    private final StringBuilder closeTotalSelector = new StringBuilder().append(" ) A) B) C) D GROUP BY LEG, DURATION, RESPONSEDURATION, RINGDURATION, ANSWERED, ")
            .append("FAULT, BUSY, MISSED, UNANSWERED, SHORTDURATION, INDEPARTMENTCALL, INSITECALL, INTERSITECALL, STARTERNAME, STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, ")
            .append("STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ENDNAME, ENDDEPARTMENTNAME, ENDCOMPANYNAME, ")
            .append("ENDDEPARTMENTID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");

    /**
     * Groups the detail level by the same masked expressions as topOrgSelector, with STARTERNAME
     * replaced by 'DIGER'. All rows whose RROWNO equals the limit and that agree on the remaining
     * columns therefore fold into one row, named F. With a limit of 5, rows with RROWNO 1 to 4
     * keep their own starter columns, while rows with RROWNO 5 share one bucket.
     */
    private final StringBuilder closeDetailTotalSelector = new StringBuilder().append(" GROUP BY TOTALLEG, TOTALDURATION, TOTALRESPONSEDURATION, TOTALRINGDURATION, ")
            .append("TOTALANSWERED, TOTALFAULT, TOTALBUSY, TOTALMISSED, TOTALUNANSWERED, TOTALAVGDURATION, TOTALAVGRESPONSEDURATION, TOTALAVGRINGDURATION, TOTALANSWEREDRATIO, ")
            .append("TOTALFAULTRATIO, TOTALBUSYRATIO, TOTALMISSEDRATIO, TOTALSHORTDURATION, TOTALSHORTDURATIONRATIO, TOTALINDEPARTMENTCALL, TOTALINSITECALL, TOTALINTERSITECALL, ")
            .append("TOTALUNANSWEREDRATIO, ")
            .append("CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE STARTERNAME END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERUSERID END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTEREMPLOYEERECORDNUMBER END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERTITLE END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITENAME END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITEID END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTNAME END, ")
            .append("CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END, ")
            .append("ENDNAME, ENDDEPARTMENTNAME, ENDCOMPANYNAME, ")
            .append("ENDDEPARTMENTID, ENDCOMPANYID, RROWNO, DISTINCTCOUNT) F ");

    /**
     * Runs the paged list query and maps each row by column name. starterId and starterUserId are
     * both read from STARTERUSERID, and endId and endDeptId are both read from ENDDEPARTMENTID.
     */
    @Override
    public List<InternalCallReportEntity> getCallList(CallListReportRequest reportInput) {
        // The SQL is rebuilt on every call because it embeds the request's filters, paging and
        // ordering.
        StringBuilder query = reportBuilder(reportInput);
        return jdbcTemplate.query(
                query.toString(),
                (rs, rowNum) -> InternalCallReportEntity.builder()
                        .starterName(rs.getString("STARTERNAME"))
                        .endName(rs.getString("ENDNAME"))
                        .starterId(rs.getLong("STARTERUSERID"))
                        .endId(rs.getLong("ENDDEPARTMENTID"))
                        .legCount(rs.getLong("DETAILLEG"))
                        .duration(rs.getLong("DETAILDURATION"))
                        .answeredCount(rs.getLong("DETAILANSWERED"))
                        .faultCount(rs.getLong("DETAILFAULT"))
                        .busyCount(rs.getLong("DETAILBUSY"))
                        .missedCount(rs.getLong("DETAILMISSED"))
                        .unansweredCount(rs.getLong("DETAILUNANSWERED"))
                        .avgDuration(rs.getDouble("DETAILAVGDURATION"))
                        .avgResponseDuration(rs.getDouble("DETAILAVGRESPONSEDURATION"))
                        .avgRingDuration(rs.getDouble("DETAILAVGRINGDURATION"))
                        .answeredRatio(rs.getFloat("DETAILANSWEREDRATIO"))
                        .faultRatio(rs.getFloat("DETAILFAULTRATIO"))
                        .busyRatio(rs.getFloat("DETAILBUSYRATIO"))
                        .missedRatio(rs.getFloat("DETAILMISSEDRATIO"))
                        .unansweredRatio(rs.getFloat("DETAILUNANSWEREDRATIO"))
                        .totalLegCount(rs.getLong("TOTALLEG"))
                        .totalDuration(rs.getLong("TOTALDURATION"))
                        .totalAnsweredCount(rs.getLong("TOTALANSWERED"))
                        .totalFaultCount(rs.getLong("TOTALFAULT"))
                        .totalBusyCount(rs.getLong("TOTALBUSY"))
                        .totalMissedCount(rs.getLong("TOTALMISSED"))
                        .totalUnansweredCount(rs.getLong("TOTALUNANSWERED"))
                        .totalAvgDuration(rs.getDouble("TOTALAVGDURATION"))
                        .totalAvgResponseDuration(rs.getDouble("TOTALAVGRESPONSEDURATION"))
                        .totalAvgRingDuration(rs.getDouble("TOTALAVGRINGDURATION"))
                        .totalAnsweredRatio(rs.getFloat("TOTALANSWEREDRATIO"))
                        .totalFaultRatio(rs.getFloat("TOTALFAULTRATIO"))
                        .totalBusyRatio(rs.getFloat("TOTALBUSYRATIO"))
                        .totalMissedRatio(rs.getFloat("TOTALMISSEDRATIO"))
                        .totalUnansweredRatio(rs.getFloat("TOTALUNANSWEREDRATIO"))
                        .starterEmployeeRecordNo(rs.getString("STARTEREMPLOYEERECORDNUMBER"))
                        .starterTitle(rs.getString("STARTERTITLE"))
                        .starterUserId(rs.getLong("STARTERUSERID"))
                        .starterDeptId(rs.getLong("STARTERDEPARTMENTID"))
                        .starterSiteId(rs.getLong("STARTERSITEID"))
                        .starterComId(rs.getLong("STARTERCOMPANYID"))
                        .starterDeptName(rs.getString("STARTERDEPARTMENTNAME"))
                        .starterSiteName(rs.getString("STARTERSITENAME"))
                        .starterComName(rs.getString("STARTERCOMPANYNAME"))
                        .endDeptId(rs.getLong("ENDDEPARTMENTID"))
                        .endComId(rs.getLong("ENDCOMPANYID"))
                        .endDeptName(rs.getString("ENDDEPARTMENTNAME"))
                        .endComName(rs.getString("ENDCOMPANYNAME"))
                        .distinctEntityCount(rs.getInt("DISTINCTCOUNT"))
                        .build()
        );
    }

    /**
     * Runs the grand-total query. queryForObject requires exactly one row, and Spring throws an
     * IncorrectResultSizeDataAccessException when the query yields none or several.
     */
    @Override
    public CountsOfInternalCallReports getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(
                query.toString(),
                (rs, rowNum) -> CountsOfInternalCallReports.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .totalLegCount(rs.getLong("GRANDTOTALLEG"))
                        .totalDuration(rs.getLong("GRANDTOTALDURATION"))
                        .totalAnsweredCount(rs.getLong("GRANDTOTALANSWERED"))
                        .totalFaultCount(rs.getLong("GRANDTOTALFAULT"))
                        .totalBusyCount(rs.getLong("GRANDTOTALBUSY"))
                        .totalMissedCount(rs.getLong("GRANDTOTALMISSED"))
                        .totalUnansweredCount(rs.getLong("GRANDTOTALUNANSWERED"))
                        .totalInDepartmentCall(rs.getDouble("GRANDTOTALINDEPARTMENTCALL"))
                        .totalInSiteCall(rs.getDouble("GRANDTOTALINSITECALL"))
                        .totalInterSiteCall(rs.getDouble("GRANDTOTALINTERSITECALL"))
                        .totalShortDurationCount(rs.getLong("GRANDTOTALSHORTDURATION"))
                        .totalAvgDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
                        .totalAvgResponseDuration(rs.getDouble("GRANDTOTALAVGRESPONSEDURATION"))
                        .totalAvgRingDuration(rs.getDouble("GRANDTOTALAVGRINGDURATION"))
                        .totalAnsweredRatio(rs.getFloat("GRANDTOTALANSWEREDRATIO"))
                        .totalFaultRatio(rs.getFloat("GRANDTOTALFAULTRATIO"))
                        .totalBusyRatio(rs.getFloat("GRANDTOTALBUSYRATIO"))
                        .totalMissedRatio(rs.getFloat("GRANDTOTALMISSEDRATIO"))
                        .totalShortDurationRatio(rs.getFloat("GRANDTOTALSHORTDURATIONRATIO"))
                        .totalUnansweredRatio(rs.getFloat("GRANDTOTALUNANSWEREDRATIO"))
                        .build()
        );
    }

    /**
     * Assembles the paged list query. The appends must stay in this order because each fragment
     * opens or closes a nesting level of the SQL. reportTotalBuilder repeats the same chain, so
     * changes to the shared part belong in both.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // Request filters enter the innermost level through clauses.getInternal(), right after
        // INTERNAL_CORE.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The final ORDER BY and the dense-rank ordering both use the request's column index and
        // sort keyword, with ENDNAME as the third argument. Page boundaries therefore follow the
        // displayed order.
        String order =  setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "ENDNAME").toString();
        // Min/max unit filter on the grouped level. When it is empty, addFilterValuesToCount must
        // start its own WHERE; otherwise it continues with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The row limit defaults to 5 when the request gives none, and a request row of 3 puts 3
        // after DECLARE_START so that RROWNO 3 is masked. The placeholders make the outer level
        // group by names (ENDNAME, STARTERNAME) and the inner level by ids (ENDDEPARTMENTID,
        // STARTERUSERID). Paging keeps DENSERANK from start + 1 through start + length: start 20
        // and length 10 give ranks 21 to 30. Because tied rows share a dense rank, a page holds
        // length rank values and may contain more than length rows.
        query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDNAME").replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "ENDNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDDEPARTMENTID").replace(":rowDetailIdentifier", "STARTERUSERID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE)
                .append(clauses.getInternal())
                .append(closeTotalSelector)
                .append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeDetailTotalSelector)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength()).append(ORDER_BY)
                .append(order);
        // Guarded so the long query string is only formatted when debug logging is enabled.
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }
        return query;
    }

    /**
     * Builds the same query without the DENSERANK page filter and final ORDER BY, wrapped in
     * GRAND_TOTAL_SELECTOR and CLOSE_GRAND_TOTAL. The totals therefore cover every group rather
     * than one page.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The row-limit default of 5 must match reportBuilder, or the totals would mask a
        // different RROWNO than the list does.
        query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(GRAND_TOTAL_SELECTOR)
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDNAME").replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY).append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "ENDNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDDEPARTMENTID").replace(":rowDetailIdentifier", "STARTERUSERID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE)
                .append(clauses.getInternal())
                .append(closeTotalSelector)
                .append(rowDetailCountFilter).append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeDetailTotalSelector)
                .append(CLOSE_GRAND_TOTAL);
        // Same debug guard as in reportBuilder, labelled as the count query.
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }
        return query;
    }

    /**
     * Constructor injection: Spring supplies the JdbcTemplate when it creates this repository
     * bean.
     */
    public InternalCalleeDepartmentPersonRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
