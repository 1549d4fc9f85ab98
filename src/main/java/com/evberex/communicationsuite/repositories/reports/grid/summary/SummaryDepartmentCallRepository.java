/*
 * Builds and runs two SQL Server queries for a per-department call summary grid: a paged list of
 * department rows and a single totals row. getCallList and getTotal each call a private delegator.
 * The delegator joins the constant fragment fields, the clauses from
 * FilterSelector.createWhereClause, and the request's direction, internal flag, value filters,
 * sort and paging. The result passes through ReportUtility.turnQueryIntoArchive and runs through
 * JdbcTemplate with no bind arguments. Fragment fields are only read, appended into a fresh
 * builder on each call. Both queries aggregate call legs per department, union them with UNION
 * ALL, and aggregate again.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class SummaryDepartmentCallRepository implements ISummaryDepartmentCallRepository, LoggerSupport {

    /**
     * Direction codes compared with request.getDirection(). ALL unions outgoing and incoming legs.
     * OUTGOING uses outgoing legs plus internal legs by starter department. INCOMING uses incoming
     * legs plus internal legs by end department. Any other value produces an empty query string.
     */
    private final static int ALL = 0;
    private final static int OUTGOING = 1;
    private final static int INCOMING = 2;
    private final JdbcTemplate jdbcTemplate;
    /**
     * Applies turnQueryIntoArchive to each finished query as the last step before it is logged and
     * returned.
     */
    private final ReportUtility utility;

    /**
     * Shared keyword fragments. Their leading and trailing spaces stop neighbouring fragments from
     * running together. This class only appends them into other builders and never changes them,
     * so every request reads the same text.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Opens the totals query. Derived table tmp2 receives per-department leg aggregates, tmp
     * regroups them by deptid so a department seen in several legs becomes one row, and the outer
     * SELECT counts those rows as rcount and sums their columns. :hidecallcount is not a JDBC
     * parameter; it is replaced with the literal 0 or 1 before execution, and 1 makes CALLCOUNT 0.
     */
    private final StringBuilder countQueryStart = new StringBuilder("SELECT COUNT(*) AS rcount, SUM(tmp.count) AS LEGCOUNT, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost, SUM(tmp.CALLCOUNT) AS CALLCOUNT FROM (SELECT tmp2.deptid, SUM(tmp2.count) AS COUNT, SUM(tmp2.duration) AS duration, SUM(tmp2.cost) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT FROM ( ");
    /**
     * Outgoing leg for totals. LEGCOUNT counts every row, while CALLCOUNT sums DEPARTMENT1ST cast
     * to int, so only rows with that flag set count as calls. The caller appends the outgoing
     * where clause and GROUP BY oc.DEPARTMENTID.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.DEPARTMENTID AS deptid, COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.DEPARTMENT1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK) ");
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.DEPARTMENTID AS deptid, COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.DEPARTMENT1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK) ");
    /**
     * Internal legs always add 0 to CALLCOUNT; they add only legs, duration and cost. When both
     * internal fragments are unioned, one internal call is counted under its starter department
     * and again under its end department.
     */
    private final StringBuilder countInts = new StringBuilder("SELECT ints.STARTERDEPTID AS deptid, COUNT(*) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK) ");
    private final StringBuilder countInte = new StringBuilder("SELECT inte.ENDDEPTID AS deptid, COUNT(*) AS COUNT, SUM(inte.DURATION) AS duration,SUM(inte.COST) AS cost, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * countEnd closes the union as tmp2. countEnd2 groups it by deptid and closes tmp, so the
     * value-filter WHERE that follows applies to tmp's columns in the outer select.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.deptid) tmp");

    /**
     * Outer aggregate of the list query over the leg rows aliased dep. It re-sums per department
     * because the same department arrives once from each leg table. The builder puts SELECT, and
     * optionally TOP n, in front of it.
     */
    private final StringBuilder queryStart = new StringBuilder(" dep.departmentname AS departmentname, SUM(dep.LEGCOUNT) AS LEGCOUNT, SUM(dep.duration) AS duration, SUM(dep.cost) AS cost, dep.departmentid AS departmentid, dep.departmentcode AS departmentcode, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(dep.CALLCOUNT) END AS CALLCOUNT FROM ( ");

    /**
     * Per-leg list fragments. Each is preceded by select and followed by its leg's where clause
     * and innerGroupBy. The LEFT JOIN keeps calls whose department id matches no department row;
     * those rows group under a null name, id and code.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.DEPARTMENT1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID");
    private final StringBuilder incomingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.DEPARTMENT1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID");
    private final StringBuilder intsQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");
    private final StringBuilder inteQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode,  SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

    /**
     * queryEnd closes the leg union as dep and groups it. queryEnd2 closes the wrapper as deps, so
     * value filters and the final sort can use the summed aliases. queryEnd3 is followed directly
     * by the column text from setOrderAndSort.
     */
    private final StringBuilder queryEnd = new StringBuilder(") dep GROUP BY dep.departmentname, dep.departmentid,dep.departmentcode ");
    private final StringBuilder queryEnd2 = new StringBuilder(" )deps ");
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY deps.");
    /**
     * Each leg groups by all three non-aggregated department columns it selects, as SQL Server
     * requires.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY dp.DEPARTMENTNAME, dp.DEPARTMENTID, dp.DEPARTMENTCODE");

    @Override
    public List<SummaryDepartmentCallEntity> getCallList(CallListReportRequest reportInput) {

        // Literal values are already substituted into the text, so jdbcTemplate.query gets only
        // the SQL and a row mapper.
        StringBuilder query = reportDirectionQueryDelegator(reportInput);
        boolean companyNameTrim = reportInput.getCompanyNameTrim();
        // Maps each row to one entity. With companyNameTrim, only the text after the first comma
        // is kept, trimmed: "North, Sales " becomes "Sales". A name without a comma is only
        // trimmed, because indexOf gives -1 and substring starts at 0. A null name skips trimming.
        // CALLCOUNT is reported as 0 whenever internal calls are shown. Cost is read as text. A
        // null departmentid from the left join reads as 0.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> SummaryDepartmentCallEntity.builder()
                .name(companyNameTrim && resultSet.getString("departmentname") != null ? resultSet.getString("departmentname").substring(resultSet.getString("departmentname").indexOf(",") + 1).trim()
                        : resultSet.getString("departmentname"))
                .legCount(resultSet.getLong("LEGCOUNT"))
                .callCount(reportInput.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                .duration(resultSet.getLong("duration"))
                .cost(resultSet.getString("cost"))
                .departmentId(resultSet.getInt("departmentid"))
                .build());
    }

    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput) {
        // Built from the same request as the list, so the totals reflect the same direction, where
        // clauses and value filters.
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);

        // The outer aggregate has no GROUP BY, so it yields one row even when no department
        // matches. COUNT then gives 0, and the null sums read as 0 through getLong and getDouble.
        // As in getCallList, callCount is forced to 0 when internal calls are shown.
        return jdbcTemplate.queryForObject(query.toString(),
                (resultSet, rowNum) -> CountsOfReports.builder()
                        .callCount(reportInput.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .rCount(resultSet.getLong("rcount"))
                        .legCount(resultSet.getLong("LEGCOUNT"))
                        .build());
    }

    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

        // Internal legs are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also allows them.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        // Turns the clauses' hide flag into the 0/1 literal that replaces every :hidecallcount.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        // Each case appends, in order: the clauses' with-data prefix, the count opening, each leg
        // with its where clause and GROUP BY, the closings of tmp2 and tmp, then the value-filter
        // WHERE.
        switch (request.getDirection()) {
            // With internal calls included, ALL unions four legs: outgoing, incoming, internal by
            // starter and internal by end.
            case ALL:
                countQuery
                        .append(clauses.getWithData())
                        .append(countQueryStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.DEPARTMENTID")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.DEPARTMENTID");

                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERDEPTID")
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDDEPTID");
                }
                countQuery
                        .append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
                break;

            // Outgoing totals pair with internal legs grouped by starter department.
            case OUTGOING:
                countQuery
                        .append(clauses.getWithData())
                        .append(countQueryStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.DEPARTMENTID");

                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERDEPTID");
                }
                countQuery
                        .append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
                break;

            // Incoming totals pair with internal legs grouped by end department.
            case INCOMING:
                countQuery
                        .append(clauses.getWithData())
                        .append(countQueryStart)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.DEPARTMENTID");

                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDDEPTID");
                }
                countQuery
                        .append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
                break;

            // An unknown direction leaves empty text, which still goes through the substitution
            // and archive steps below.
            default:
                countQuery = new StringBuilder();
        }
        // Replaces every placeholder, including those inside the fragment fields; with hidden call
        // counts this yields CASE WHEN 1 = 1 THEN 0. Without this step the placeholder would reach
        // the database unbound, since no parameters are passed.
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide));
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        // Logs the full SQL at debug level after substitution and archiving, so it shows exactly
        // what runs.
        getLogger().debug("QUERY:: " + countQuery.toString());

        return countQuery;
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {
        // TOP covers every row up to the end of the requested page. Start 20 and length 10 give
        // TOP 30, and the outer OFFSET 20 FETCH NEXT 10 then returns rows 21 to 30.
        StringBuilder topQuery = new StringBuilder("TOP ").append(request.getLength() + request.getStart());
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // Starts the wrapper "SELECT * FROM ( SELECT ...", whose result is aliased deps by
        // queryEnd2.
        query.append(clauses.getWithData());
        query.append(select)
                .append("* FROM (")
                .append(select);

        // TOP is used only when value filters are null. A limit applied before the WHERE on deps
        // would drop rows the filter might keep, so filtered requests rely on OFFSET/FETCH alone.
        if (request.getValueFilters() == null) {
            query.append(topQuery);
        }

        query.append(queryStart);

        // Each case appends its legs, queryEnd, an optional inner ORDER BY, queryEnd2, the
        // value-filter WHERE, then ORDER BY deps.<column> with OFFSET/FETCH.
        switch (request.getDirection()) {
            case ALL:
                // Each leg fragment starts with its column list, so SELECT goes in front of it.
                query.append(select);
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(innerGroupBy);

                // UNION ALL keeps duplicate rows, so two legs with identical sums for a department
                // both reach dep and are added together.
                query.append(union)
                        .append(select);

                query.append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(innerGroupBy);

                if (includeInternal) {
                    query.append(union)
                            .append(select);
                    query.append(intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(innerGroupBy);

                    query.append(union)
                            .append(select);
                    query.append(inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(innerGroupBy);

                }
                query.append(queryEnd);

                // The inner ORDER BY is added only together with TOP. SQL Server rejects ORDER BY
                // in a derived table without TOP or OFFSET, and with TOP it decides which leading
                // rows are kept.
                if (request.getValueFilters() == null) {
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(queryEnd2);
                // The outer sort reuses the same column and direction as the inner one, and
                // OFFSET/FETCH needs this ORDER BY. Start and length are appended as numbers, so
                // paging is fixed in the text.
                query.append(addFilterValuesToQuery(request))
                        .append(queryEnd3)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;

            // Outgoing list with internal legs grouped by starter department when allowed.
            case OUTGOING:
                query.append(select);

                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(innerGroupBy);

                if (includeInternal) {
                    query.append(union)
                            .append(select);
                    query.append(intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(innerGroupBy);

                }
                query.append(queryEnd);

                if (request.getValueFilters() == null) {
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request))
                        .append(queryEnd3)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;

            // Incoming list with internal legs grouped by end department when allowed.
            case INCOMING:
                query.append(select);

                query.append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(innerGroupBy);

                if (includeInternal) {
                    query.append(union)
                            .append(select);

                    query.append(inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(innerGroupBy);

                }
                query.append(queryEnd);

                if (request.getValueFilters() == null) {
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request))
                        .append(queryEnd3)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;
            default:
                // An unknown direction yields empty text, which is still substituted, archived and
                // logged.
                query = new StringBuilder();
                break;
        }
        // Same placeholder substitution as the count query; it must run before execution because
        // no parameters are bound.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     *
     * @param rowNo-orderColumnIndex value
     * @param orderKeyword-orderSortKeyword value
     * @return order by keyword
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {

        // Maps rowNo 0 to departmentname, 1 to CALLCOUNT, 2 to LEGCOUNT, 3 to duration and 4 to
        // cost. The text follows "ORDER BY " or "ORDER BY deps.". For example, rowNo 3 with "DESC"
        // gives "duration DESC", while rowNo 7 or keyword "up" gives the departmentname ascending
        // fallback. Only asc or desc, in any case, reaches the switch, so the keyword is appended
        // as given.
        StringBuilder orderKey = new StringBuilder();
        // if no column is selected then show by default department name column in ascending sort order
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 4) {
            orderKey.append(" departmentname asc");
        }
        // if no sort keyword is selected, then show sorted result in ascending order by default
        else if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc")))
            orderKey.append("departmentname asc");
        else {
            switch (rowNo) {
                case 0:
                    orderKey.append("departmentname ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append("CALLCOUNT ").append(orderKeyword);
                    break;
                case 2:
                    orderKey.append("LEGCOUNT ").append(orderKeyword);
                    break;
                case 3:
                    orderKey.append("duration ").append(orderKeyword);
                    break;
                case 4:
                    orderKey.append("cost ").append(orderKeyword);
                    break;
                default:
                    orderKey.append("departmentid ").append("asc");
                    break;
            }
        }
        return orderKey;
    }

    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        // Builds the WHERE over deps. Filter ids 1 to 4 map to CALLCOUNT, LEGCOUNT, duration and
        // cost, and any other id adds no condition. A null or empty list returns empty text, so no
        // WHERE is emitted. Bounds pass through ReportUtility.setValueFilters with true, where the
        // count variant passes false.
        StringBuilder result = new StringBuilder();
        if ((request.getValueFilters() != null) && (request.getValueFilters().size() != 0)) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    // A non-blank max gives an inclusive BETWEEN min AND max. A blank max instead
                    // excludes rows equal to min.
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.CALLCOUNT BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", true))
                                .append(") ");
                    } else {
                        result.append(" (deps.CALLCOUNT != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(") ");
                    }

                    // An AND follows every filter except the one at the last list position. For
                    // filters [id 2, min 5, max 10] and [id 4, min 3, blank max], this gives WHERE
                    // (deps.LEGCOUNT BETWEEN a AND b) AND (deps.cost != c), with a, b and c as
                    // returned by setValueFilters.
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {

                    // Leg count filter on the summed LEGCOUNT of each department, after grouping,
                    // so it compares whole-department totals.
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.LEGCOUNT BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", true))
                                .append(") ");
                    }
                    else
                    {
                        result.append(" (deps.LEGCOUNT != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(") ");

                    }
                    if ((request.getValueFilters().size() - 1) > i)
                    {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {

                    // Duration filter, compared against each department's summed duration.
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.duration BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", true))
                                .append(") ");
                    } else {
                        result.append(" (deps.duration != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(") ");
                    }
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {

                    // Cost filter, compared against each department's summed cost.
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.cost BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", true))
                                .append(") ");
                    } else {
                        result.append(" (deps.cost != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", true))
                                .append(") ");
                    }
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        return result;
    }

    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        // Builds the same conditions as addFilterValuesToQuery, but against tmp in the totals
        // query, so rcount and the sums include only departments that pass. Bounds use
        // setValueFilters with false.
        StringBuilder result = new StringBuilder();
        if ((request.getValueFilters() != null) && (request.getValueFilters().size() != 0)) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.CALLCOUNT BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", false))
                                .append(") ");
                    } else {
                        result.append(" (tmp.CALLCOUNT != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(") ");
                    }
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // tmp exposes the leg count under the alias COUNT rather than LEGCOUNT, so
                        // filter id 2 targets tmp.COUNT.
                        result.append(" (tmp.COUNT BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", false))
                                .append(") ");
                    } else {
                        result.append(" (tmp.COUNT != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(") ");
                    }
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.duration BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", false))
                                .append(") ");
                    } else {
                        result.append(" (tmp.duration != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(") ");
                    }
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Cost filter on tmp; a blank max again turns into a not-equal-to-min
                        // test.
                        result.append(" (tmp.cost BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/list/department", false))
                                .append(") ");
                    } else {
                        result.append(" (tmp.cost != ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/department", false))
                                .append(") ");
                    }
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // Returns empty text when there are no filters, so countEnd2 ends the query.
        return result;
    }
}
