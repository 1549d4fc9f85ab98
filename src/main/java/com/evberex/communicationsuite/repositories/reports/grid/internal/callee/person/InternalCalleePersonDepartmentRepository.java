/*
 * Builds and runs the SQL for an internal call report in which each row pairs an end user
 * (ENDUSERID, ENDNAME) with a starter department (STARTERDEPARTMENTID, STARTERNAME), along with a
 * companion query for grand totals. Both builders join inherited SQL fragments with this class's
 * column lists and subquery closers in one fixed order. They fill the placeholders with end-user
 * and starter-department columns and add the request's where clauses. getCallList maps every row
 * of the paged query into a report entity, and getTotal reads the single summary row. The
 * StringBuilder fields are shared by all calls and only read, so their text goes into every query.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person;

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

@Repository
public class InternalCalleePersonDepartmentRepository
    extends InternalCallReportRepository
    implements LoggerSupport {

    /**
     * Set once by the constructor and used by both query methods.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder topOrgSelector = new StringBuilder(
        " CASE WHEN RROWNO = @limit THEN '0' " +
            "ELSE STARTERDEPARTMENTNAME END STARTERDEPARTMENTNAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END STARTERCOMPANYNAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END STARTERDEPARTMENTID, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END STARTERCOMPANYID, " +
            "ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, " +
            "ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID, ");

    private final StringBuilder orgSelector = new StringBuilder(
        " STARTERDEPARTMENTNAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID," +
            " STARTERCOMPANYID, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME," +
            " ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID ");

    /**
     * Opens the innermost derived table and names the starter side from the department table and
     * the end side from the user's first name. INTERNAL_CORE and the where clauses are appended
     * right after it.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder(
    " FROM (SELECT ds.DEPARTMENTNAME STARTERNAME, ue.FIRSTNAME ENDNAME, ");


    /**
     * Closes the derived tables A to D and groups by every metric and identity column, which
     * produces derived table E. Any column added to orgSelector or to the inner select has to be
     * added to this list as well.
     */
    private final StringBuilder closeTotalSelector = new StringBuilder(
    " ) A) B) C) D GROUP BY LEG, DURATION, RESPONSEDURATION, RINGDURATION," +
        " ANSWERED, FAULT, BUSY, MISSED, UNANSWERED, SHORTDURATION, INDEPARTMENTCALL, INSITECALL, INTERSITECALL," +
        " STARTERNAME, STARTERDEPARTMENTNAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERCOMPANYID," +
        " ENDNAME, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE," +
        " ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");

    private final StringBuilder closeDetailTotalSelector = new StringBuilder(" GROUP BY " +
        "TOTALLEG, TOTALDURATION, TOTALRESPONSEDURATION," +
        " TOTALRINGDURATION, TOTALANSWERED, TOTALFAULT, TOTALBUSY, TOTALMISSED, TOTALUNANSWERED," +
        " TOTALAVGDURATION, TOTALAVGRESPONSEDURATION, TOTALAVGRINGDURATION, TOTALANSWEREDRATIO," +
        " TOTALFAULTRATIO, TOTALBUSYRATIO, TOTALMISSEDRATIO, TOTALUNANSWEREDRATIO, TOTALSHORTDURATION," +
        " TOTALSHORTDURATIONRATIO, TOTALINDEPARTMENTCALL, TOTALINSITECALL, TOTALINTERSITECALL, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE " +
        "STARTERNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END, " +
        "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END," +
        " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END, ENDNAME, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE," +
        " ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID, RROWNO, DISTINCTCOUNT) F ");


    /**
     * Runs the paged query and builds one entity per row. starterId and starterDeptId both read
     * STARTERDEPARTMENTID, and endId and endUserId both read ENDUSERID. Per JDBC, a SQL NULL in a
     * numeric column comes back as 0.
     */
    @Override
    public List<InternalCallReportEntity> getCallList(CallListReportRequest reportInput) {

        StringBuilder query = reportBuilder(reportInput);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
            InternalCallReportEntity.builder()
                .starterName(resultSet.getString("STARTERNAME"))
                .endName(resultSet.getString("ENDNAME"))
                .starterId(resultSet.getLong("STARTERDEPARTMENTID"))
                .endId(resultSet.getLong("ENDUSERID"))
                .legCount(resultSet.getLong("DETAILLEG"))
                .duration(resultSet.getLong("DETAILDURATION"))
                .answeredCount(resultSet.getLong("DETAILANSWERED"))
                .faultCount(resultSet.getLong("DETAILFAULT"))
                .busyCount(resultSet.getLong("DETAILBUSY"))
                .missedCount(resultSet.getLong("DETAILMISSED"))
                .unansweredCount(resultSet.getLong("DETAILUNANSWERED"))
                .avgDuration(resultSet.getDouble("DETAILAVGDURATION"))
                .avgResponseDuration(resultSet.getDouble("DETAILAVGRESPONSEDURATION"))
                .avgRingDuration(resultSet.getDouble("DETAILAVGRINGDURATION"))
                .answeredRatio(resultSet.getFloat("DETAILANSWEREDRATIO"))
                .faultRatio(resultSet.getFloat("DETAILFAULTRATIO"))
                .busyRatio(resultSet.getFloat("DETAILBUSYRATIO"))
                .missedRatio(resultSet.getFloat("DETAILMISSEDRATIO"))
                .unansweredRatio(resultSet.getFloat("DETAILUNANSWEREDRATIO"))
                .totalLegCount(resultSet.getLong("TOTALLEG"))
                .totalDuration(resultSet.getLong("TOTALDURATION"))
                .totalAnsweredCount(resultSet.getLong("TOTALANSWERED"))
                .totalFaultCount(resultSet.getLong("TOTALFAULT"))
                .totalBusyCount(resultSet.getLong("TOTALBUSY"))
                .totalMissedCount(resultSet.getLong("TOTALMISSED"))
                .totalUnansweredCount(resultSet.getLong("TOTALUNANSWERED"))
                .totalAvgDuration(resultSet.getDouble("TOTALAVGDURATION"))
                .totalAvgResponseDuration(resultSet.getDouble("TOTALAVGRESPONSEDURATION"))
                .totalAvgRingDuration(resultSet.getDouble("TOTALAVGRINGDURATION"))
                .totalAnsweredRatio(resultSet.getFloat("TOTALANSWEREDRATIO"))
                .totalFaultRatio(resultSet.getFloat("TOTALFAULTRATIO"))
                .totalBusyRatio(resultSet.getFloat("TOTALBUSYRATIO"))
                .totalMissedRatio(resultSet.getFloat("TOTALMISSEDRATIO"))
                .totalUnansweredRatio(resultSet.getFloat("TOTALUNANSWEREDRATIO"))
                .starterDeptId(resultSet.getLong("STARTERDEPARTMENTID"))
                .starterComId(resultSet.getLong("STARTERCOMPANYID"))
                .starterDeptName(resultSet.getString("STARTERDEPARTMENTNAME"))
                .starterComName(resultSet.getString("STARTERCOMPANYNAME"))
                .endEmployeeRecordNo(resultSet.getString("ENDEMPLOYEERECORDNUMBER"))
                .endTitle(resultSet.getString("ENDTITLE"))
                .endUserId(resultSet.getLong("ENDUSERID"))
                .endDeptId(resultSet.getLong("ENDDEPARTMENTID"))
                .endSiteId(resultSet.getLong("ENDSITEID"))
                .endComId(resultSet.getLong("ENDCOMPANYID"))
                .endDeptName(resultSet.getString("ENDDEPARTMENTNAME"))
                .endSiteName(resultSet.getString("ENDSITENAME"))
                .endComName(resultSet.getString("ENDCOMPANYNAME"))
                .distinctEntityCount(resultSet.getInt("DISTINCTCOUNT"))
                .build());
    }

    /**
     * Runs the unpaged grand-total query. Spring's queryForObject needs exactly one result row and
     * throws if it gets none or more than one.
     */
    @Override
    public CountsOfInternalCallReports getTotal(CallListReportRequest reportInput) {

        StringBuilder query = reportTotalBuilder(reportInput);

        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> CountsOfInternalCallReports.builder()
            .rCount(resultSet.getLong("RCOUNT"))
            .totalLegCount(resultSet.getLong("GRANDTOTALLEG"))
            .totalDuration(resultSet.getLong("GRANDTOTALDURATION"))
            .totalAnsweredCount(resultSet.getLong("GRANDTOTALANSWERED"))
            .totalFaultCount(resultSet.getLong("GRANDTOTALFAULT"))
            .totalBusyCount(resultSet.getLong("GRANDTOTALBUSY"))
            .totalMissedCount(resultSet.getLong("GRANDTOTALMISSED"))
            .totalUnansweredCount(resultSet.getLong("GRANDTOTALUNANSWERED"))
            .totalInDepartmentCall(resultSet.getDouble("GRANDTOTALINDEPARTMENTCALL"))
            .totalInSiteCall(resultSet.getDouble("GRANDTOTALINSITECALL"))
            .totalInterSiteCall(resultSet.getDouble("GRANDTOTALINTERSITECALL"))
            .totalShortDurationCount(resultSet.getLong("GRANDTOTALSHORTDURATION"))
            .totalAvgDuration(resultSet.getDouble("GRANDTOTALAVGDURATION"))
            .totalAvgResponseDuration(resultSet.getDouble("GRANDTOTALAVGRESPONSEDURATION"))
            .totalAvgRingDuration(resultSet.getDouble("GRANDTOTALAVGRINGDURATION"))
            .totalAnsweredRatio(resultSet.getFloat("GRANDTOTALANSWEREDRATIO"))
            .totalFaultRatio(resultSet.getFloat("GRANDTOTALFAULTRATIO"))
            .totalBusyRatio(resultSet.getFloat("GRANDTOTALBUSYRATIO"))
            .totalMissedRatio(resultSet.getFloat("GRANDTOTALMISSEDRATIO"))
            .totalShortDurationRatio(resultSet.getFloat("GRANDTOTALSHORTDURATIONRATIO"))
            .totalUnansweredRatio(resultSet.getFloat("GRANDTOTALUNANSWEREDRATIO"))
            .build());
    }

    /**
     * Builds the paged list query. The append order matters: each fragment opens or closes a
     * subquery level that another fragment expects, so reordering or dropping one breaks the SQL.
     * Any change here must be repeated in reportTotalBuilder so the totals cover the same rows as
     * the list.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {


        // Turns the request's filters into where-clause text. Only the internal clause is used,
        // right after INTERNAL_CORE.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Builds the final ORDER BY text up front, passing ENDNAME, the same column that replaces
        // :rowIdentifier in the detail selector.
        final String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(),"ENDNAME").toString();
        // The unit min/max condition opens the filter on E. If it is empty, the count filter that
        // follows must start with WHERE; otherwise it joins with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The row value goes right after DECLARE_START, or 5 when the request gives none. The
        // fragments compare RROWNO against @limit. In the detail layer the placeholders become
        // ENDNAME and STARTERNAME, and in the total layer ENDUSERID and STARTERDEPARTMENTID. The
        // last clause pages on dense rank: with start 20 and length 10 it keeps DENSERANK 21
        // through 30, so every row sharing one rank stays on the same page.
        query.append(DECLARE_START)
            .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue(): 5)
            .append(";")
            .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier","ENDNAME").
                replace(":rowDetailIdentifier", "STARTERNAME"))
            .append(topOrgSelector).append(DISTINCT_AND_RANK_OVER)
            .append(ORDER_BY)
            .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(),"ENDNAME"))
            .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier","ENDUSERID").
                replace(":rowDetailIdentifier", "STARTERDEPARTMENTID"))
            .append(orgSelector)
            .append(mainDetailRowSelector).append(INTERNAL_CORE).append(clauses.getInternal())
            .append(closeTotalSelector)
            .append(rowDetailCountFilter)
            .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
            .append(closeDetailTotalSelector)
            .append(" WHERE DENSERANK BETWEEN ").append(request.getStart().intValue() + 1)
            .append(" AND ").append(request.getStart().intValue() + request.getLength().intValue())
            .append(ORDER_BY).append(order);

        // Checks the level first so the full query text is formatted only when debug logging is
        // on.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Builds the totals query from the same chain as reportBuilder. GRAND_TOTAL_SELECTOR is added
     * in front and CLOSE_GRAND_TOTAL at the end, and there is no dense-rank paging or final ORDER
     * BY, so the summary covers every ranked row rather than one page.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {

        // Uses the same filter clauses as the list query, so the totals and the list count the
        // same calls.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // The segment from the row value through closeDetailTotalSelector matches reportBuilder
        // exactly. If they differ, the grand totals no longer agree with the listed rows.
        query.append(DECLARE_START)
            .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue(): 5)
            .append(";")
            .append(GRAND_TOTAL_SELECTOR)
            .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier","ENDNAME").
                replace(":rowDetailIdentifier", "STARTERNAME"))
            .append(topOrgSelector).append(DISTINCT_AND_RANK_OVER)
            .append(ORDER_BY)
            .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(),"ENDNAME"))
            .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier","ENDUSERID").
                replace(":rowDetailIdentifier", "STARTERDEPARTMENTID"))
            .append(orgSelector)
            .append(mainDetailRowSelector).append(INTERNAL_CORE).append(clauses.getInternal())
            .append(closeTotalSelector)
            .append(rowDetailCountFilter)
            .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
            .append(closeDetailTotalSelector)
            .append(CLOSE_GRAND_TOTAL);

        // The prefix separates this query from the list query in the debug log.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Spring injects the JdbcTemplate through this single constructor when it creates the
     * repository bean.
     */
    public InternalCalleePersonDepartmentRepository(final JdbcTemplate jdbcTemplate) {

        this.jdbcTemplate = jdbcTemplate;
    }

}
