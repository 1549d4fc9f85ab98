/*
 * Builds SQL Server queries for a per-telephone-number call report and runs them through
 * JdbcTemplate, returning either one page of grouped rows or a single row of totals. Each public
 * method passes the request to a private delegator. The delegator gets WHERE fragments from
 * FilterSelector and stitches them between the fixed SQL fragments held in the fields, choosing
 * outgoing calls, incoming calls, or a UNION ALL of both by the request direction. Value filters
 * and ordering are written into the SQL text by helper methods. The :hidecallcount placeholder is
 * then replaced by 0 or 1, and the SQL is logged before it is returned.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberAllCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok skips final fields that already have an initializer, so the generated constructor takes
 * only the JdbcTemplate; the SQL fragments below are fixed for every instance.
 */
@Repository
@AllArgsConstructor
public class NumberAllCallRepository implements INumberAllCallRepository, LoggerSupport {
    // Call directions as delivered by the request
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Runs every statement this repository builds; the SQL is passed as one finished string with
     * no bound parameters.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * These builders are only ever passed to append on other builders and are never changed
     * themselves, so every call reads the same fragment text.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Outer wrapper of the totals query. tmp2 regroups the per-direction rows by group,
     * description, owner and type. The outer SELECT then collapses them into one row, where rcount
     * is the number of grouped rows and the other columns are grand sums. When the placeholder
     * becomes 1, legorder is forced to 0 at both levels.
     */
    private final StringBuilder countStart = new StringBuilder(
            "SELECT COUNT(*) AS rcount, " +
                    "SUM(tmp.count) AS COUNT, " +
                    "SUM(tmp.duration) AS duration, " +
                    "SUM(tmp.cost) AS cost, " +
                    "SUM(tmp.legorder) AS legorder " +
                    "FROM (" +
                    "SELECT tmp2.groupid, tmp2.description, tmp2.owner AS OWNER, " +
                    "tmp2.type AS TYPE, " +
                    "SUM(tmp2.count) AS COUNT, " +
                    "SUM(tmp2.duration) AS duration, " +
                    "SUM(tmp2.cost) AS cost, " +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.legorder) END AS legorder " +
                    "FROM ( "
    );

    /**
     * Per-direction inner select for totals over Outgoingcalls. legorder counts only rows whose
     * LEGORDER is 1, so a call with several legs counts once there but fully in COUNT. It ends at
     * the FROM/JOIN, so the delegator must append the outgoing WHERE text and a GROUP BY.
     */
    private final StringBuilder countOutgoing = new StringBuilder(
            "SELECT ISNULL(tn.DESCRIPTION, '') AS description, " +
                    "COUNT(*) AS COUNT, " +
                    "SUM(oc.DURATION) AS duration, " +
                    "SUM(oc.COST) AS cost, " +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
                    "SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) " +
                    "END AS legorder, " +
                    "[dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE) AS groupid," +
                    "tn.USERID AS OWNER, " +
                    "oc.CALLTYPE AS TYPE, " +
                    "oc.CALLDIRTYPE AS calldirtype " +
                    "FROM Outgoingcalls oc " +
                    "LEFT JOIN telnumbers tn ON oc.TELNUMBERSID = tn.TELNUMBERSID "
    );

    /**
     * Mirror of countOutgoing over Incomingcalls. Its columns must stay in the same order and
     * number as the outgoing one, because the ALL direction joins the two with UNION ALL, which
     * matches columns by position.
     */
    private final StringBuilder countIncoming = new StringBuilder(
            "SELECT ISNULL(tn.DESCRIPTION, '') AS description, " +
                    "COUNT(*) AS COUNT, " +
                    "SUM(ic.DURATION) AS duration, " +
                    "SUM(ic.COST) AS cost, " +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
                    "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) " +
                    "END AS legorder, " +
                    "[dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE) AS groupid, " +
                    "tn.USERID AS OWNER, " +
                    "ic.CALLTYPE AS TYPE, " +
                    "ic.CALLDIRTYPE AS calldirtype " +
                    "FROM Incomingcalls ic " +
                    "LEFT JOIN telnumbers tn ON ic.TELNUMBERSID = tn.TELNUMBERSID "
    );

    /**
     * Closes tmp2 with its GROUP BY and then closes tmp. Anything appended afterwards, such as the
     * WHERE from addFilterValuesToCount, filters the grouped rows through the tmp alias.
     */
    private final StringBuilder countEnd = new StringBuilder(
            ") tmp2 " +
                    "GROUP BY tmp2.groupid, tmp2.description, tmp2.owner, tmp2.type, tmp2.calldirtype" +
                    ") tmp");

    /**
     * Select list of the outer grid query, preceded in the SQL by SELECT and an optional TOP. It
     * sums the rows produced by one or both directions per number, group, owner, type, direction,
     * company and labels, and it opens the num derived table.
     */
    private final StringBuilder queryStart = new StringBuilder(
            " num.description, num.ISUNDEFINED, SUM(num.count) AS COUNT, " +
                    "SUM(num.duration) AS duration, SUM(num.cost) AS cost, " +
                    "num.groupid AS groupid, num.owner AS OWNER, num.calldirtype AS calldirtype, num.type AS TYPE, " +
                    "num.telnumbercompanyid AS telnumbercompanyid, num.telnumbercompanyname AS telnumbercompanyname, num.labels AS labels," +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(num.legorder) END AS legorder " +
                    "FROM ( "
    );

    /**
     * Inner grid select over outgoing calls. It is written without its SELECT keyword so that a
     * TOP clause can be placed before it. ISUNDEFINED is 1 for negative GROUPID values. ISNULL
     * gives numbers with no telnumbers or company match an owner of 0, a company id of '0' and a
     * blank name and labels.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(
            " ISNULL(tn.DESCRIPTION, '') AS description, " +
                    "CASE WHEN oc.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, " +
                    "COUNT(*) AS COUNT, " +
                    "SUM(oc.DURATION) AS duration, " +
                    "SUM(oc.COST) AS cost, " +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
                    "SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) " +
                    "END AS legorder, " +
                    "[dbo].[getUserDefinitionString](oc.GROUPID, oc.CALLTYPE) AS groupid, " +
                    "ISNULL(tn.USERID, 0) AS OWNER, oc.CALLTYPE AS TYPE, " +
                    "oc.CALLDIRTYPE AS calldirtype, " +
                    "ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS telnumbercompanyid, " +
                    "ISNULL(tnco.DESCRIPTION, ' ') AS telnumbercompanyname, " +
                    "ISNULL(tn.LABELS, ' ') AS labels " +
                    "FROM outgoingcalls oc WITH (NOLOCK) " +
                    "LEFT JOIN telnumbers tn ON oc.TELNUMBERSID = tn.TELNUMBERSID " +
                    "LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID "
    );

    /**
     * Incoming counterpart of outgoingQuery. Column order and count must match outgoingQuery for
     * the UNION ALL in the ALL direction, and the aliases must match those read by queryStart and
     * by the row mapper.
     */
    private final StringBuilder incomingQuery = new StringBuilder(
            " ISNULL(tn.DESCRIPTION, '') AS description, " +
                    "CASE WHEN ic.GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, " +
                    "COUNT(*) AS COUNT, " +
                    "SUM(ic.DURATION) AS duration, " +
                    "SUM(ic.COST) AS cost, " +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
                    "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) " +
                    "END AS legorder, " +
                    "[dbo].[getUserDefinitionString](ic.GROUPID, ic.CALLTYPE) AS groupid, " +
                    "ISNULL(tn.USERID, 0) AS OWNER, " +
                    "ic.CALLTYPE AS TYPE, " +
                    "ic.CALLDIRTYPE AS calldirtype, " +
                    "ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS telnumbercompanyid, " +
                    "ISNULL(tnco.DESCRIPTION, ' ') AS telnumbercompanyname, " +
                    "ISNULL(tn.LABELS, ' ') AS labels " +
                    "FROM Incomingcalls ic WITH (NOLOCK) " +
                    "LEFT JOIN telnumbers tn ON ic.TELNUMBERSID = tn.TELNUMBERSID " +
                    "LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID "
    );

    /**
     * Closes num and groups by every non-aggregated column of queryStart. A column added to
     * queryStart would also have to be added here, or SQL Server rejects the statement.
     */
    private final StringBuilder queryEnd = new StringBuilder(
            ") num " +
                    "GROUP BY num.groupid, num.description, num.owner, num.type, " +
                    "num.telnumbercompanyname, num.telnumbercompanyid, " +
                    "num.calldirtype, num.labels, num.ISUNDEFINED "
    );

    /**
     * Closes the outermost derived table as nums. That alias is the one addFilterValuesToQuery
     * refers to in its WHERE conditions.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) nums ");

    /**
     * GROUP BY list for outgoingQuery. It must cover each non-aggregated expression in that
     * select, including the ISNULL on the description written exactly as it is in the select list.
     * CASE on GROUPID and the function call on GROUPID and CALLTYPE are allowed because both
     * columns are listed here.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(
            "oc.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, oc.CALLTYPE, " +
                    "oc.CALLDIRTYPE, tnco.TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS"
    );

    /**
     * GROUP BY list for incomingQuery, kept in step with incomingGroupBy's select the same way
     * outgoingGroupBy is kept in step with outgoingQuery.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(
            "ic.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, ic.CALLTYPE, " +
                    "ic.CALLDIRTYPE, tnco.TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS"
    );

    @Override
    public List<NumberAllCallEntity> getCallList(CallListReportRequest reportInput) {

        // Builds the complete paged SQL. The placeholder has already been substituted, so the text
        // can be run as is with no parameters.
        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        // Maps each grid row to an entity by column alias. cost is read as text. isUndefined comes
        // from the 0/1 ISUNDEFINED column. legCount is 0 whenever call counts are hidden.
        return jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) -> NumberAllCallEntity.builder()
                        .callDirType(resultSet.getShort("calldirtype"))
                        .callType(resultSet.getShort("type"))
                        .companyId(resultSet.getInt("telnumbercompanyid"))
                        .companyName(resultSet.getString("telnumbercompanyname"))
                        .cost(resultSet.getString("cost"))
                        .isUndefined(resultSet.getBoolean("ISUNDEFINED"))
                        .count(resultSet.getInt("count"))
                        .description(resultSet.getString("description"))
                        .duration(resultSet.getInt("duration"))
                        .label(resultSet.getString("labels"))
                        .owner(resultSet.getInt("owner"))
                        .legCount(resultSet.getInt("legorder"))
                        .groupId(resultSet.getString("groupid"))
                        .build()
        );
    }

    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput) {
        // Builds the single-row totals SQL with the same filters as the list, so the grid and its
        // totals describe the same selection.
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);
        // queryForObject needs exactly one row. The outer aggregate has no GROUP BY, so it yields
        // one row even when nothing matches. In that case the SUM columns are SQL NULL, which JDBC
        // getLong and getDouble read as 0.
        return jdbcTemplate.queryForObject(
                query.toString(),
                (resultSet, rowNum) -> CountsOfReports.builder()
                        .callCount(resultSet.getLong("COUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .rCount(resultSet.getLong("rcount"))
                        .legCount(resultSet.getLong("legorder"))
                        .build()
        );
    }


    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

        // Direction-specific WHERE text, the leading prefix and the hide flag all come from
        // FilterSelector for this request.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = 0;

        // isHide becomes the literal that replaces :hidecallcount. Example: with hiding on, the
        // SQL reads CASE WHEN 1 = 1 THEN 0, so every legorder sum comes out as 0.
        if (clauses.getHideCallCount()) isHide = 1;

        // Direction values are the ALL, OUTGOING and INCOMING constants. Each branch yields
        // prefix, countStart, one or two inner selects, countEnd and then the value filters.
        // Example: OUTGOING gives prefix + wrapper + outgoing select + its WHERE + " AND
        // oc.GROUPID!=0 " + GROUP BY + closers.
        switch (request.getDirection()) {
            case ALL:
                // For both directions, each inner select gets its own WHERE text and GROUPID
                // filter before the GROUP BY. The appended AND needs the text from getOutgoing and
                // getIncoming to already have opened a WHERE condition. Rows with GROUPID 0 are
                // left out of every total.
                countQuery
                        .append(clauses.getWithData())
                        .append(countStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append("oc.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, oc.CALLTYPE, oc.CALLDIRTYPE")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append("ic.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, ic.CALLTYPE, ic.CALLDIRTYPE")
                        .append(countEnd)
                        .append(addFilterValuesToCount(request));
                break;
            case OUTGOING:
                countQuery
                        .append(clauses.getWithData())
                        .append(countStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append("oc.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, oc.CALLTYPE, oc.CALLDIRTYPE")
                        .append(countEnd)
                        .append(addFilterValuesToCount(request));
                break;
            case INCOMING:
                // Same shape as the outgoing branch but over incoming calls. The closing fragments
                // are appended in a second statement, which gives the same result as a single
                // chain.
                countQuery
                        .append(clauses.getWithData())
                        .append(countStart)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append("ic.GROUPID, ISNULL(tn.DESCRIPTION, ''), tn.USERID, ic.CALLTYPE, ic.CALLDIRTYPE");
                countQuery
                        .append(countEnd)
                        .append(addFilterValuesToCount(request));
                break;

            default:
                // Any other direction value leaves the SQL text empty.
                countQuery = new StringBuilder();
        }

        // The placeholder is substituted textually with 0 or 1 before execution
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide));

        // Logs the final SQL with the filter values and the hide literal already written into it.
        getLogger().debug("QUERY:: " + countQuery.toString());

        return countQuery;
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {
        // The inner TOP keeps only as many rows as the requested page needs. Example: start 20 and
        // length 10 give TOP 30, and the outer OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY then returns
        // rows 21 to 30 of those.
        StringBuilder topQuery = new StringBuilder("TOP ").append(request.getLength() + request.getStart());
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;
        if (clauses.getHideCallCount()) isHide = 1;

        // Outer layer: prefix, then SELECT * FROM ( SELECT [TOP n] plus queryStart, whose num
        // table holds one or both direction selects.
        query
                .append(clauses.getWithData())
                .append(select)
                .append("* FROM (")
                .append(select);
        // TOP is used only when getValueFilters is null. With value filters, filtering happens on
        // the nums rows after grouping, so cutting rows off earlier could drop rows that match. A
        // non-null but empty list also skips TOP, even though it adds no WHERE.
        if (request.getValueFilters() == null) query.append(topQuery);
        query
                .append(queryStart);
        // Every branch ends the same way: queryEnd, queryEnd2, the optional value-filter WHERE, an
        // ORDER BY and then OFFSET/FETCH paging on the outermost select.
        switch (request.getDirection()) {
            case ALL:
                // For ALL, each direction is wrapped in its own SELECT * FROM (...) with an alias.
                // This lets each side carry its own TOP and ORDER BY before UNION ALL combines
                // them.
                query
                        .append(select)
                        .append("* FROM (")
                        .append(select);
                if (request.getValueFilters() == null) query.append(topQuery);
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append(outgoingGroupBy);
                // SQL Server accepts ORDER BY inside a derived table only together with TOP or
                // OFFSET, so this ORDER BY is appended under exactly the same condition as
                // topQuery. With that ORDER BY, TOP keeps the first rows in the requested sort
                // order rather than an arbitrary set.
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                // outg is the alias for the outgoing side. The incoming side gets the same wrapper
                // as incg, and both sit inside num.
                query
                        .append(") outg ")
                        .append(union)
                        .append(select)
                        .append("* FROM (")
                        .append(select);
                if (request.getValueFilters() == null) query.append(topQuery);
                query
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append(incomingGroupBy);
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                query
                        .append(") incg ")
                        .append(queryEnd);
                // The grouped num rows get their own ORDER BY when TOP was added to the outer
                // select, so the page window is cut in the requested order at this level too.
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                query.append(queryEnd2);
                // The final ORDER BY is always present because OFFSET/FETCH needs one. The same
                // order expression is used at every level so that the page is taken consistently.
                query.append(addFilterValuesToQuery(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY")
                ;
                break;
            case OUTGOING:
                // With a single direction, the inner select sits directly inside num with no extra
                // wrapper or UNION, but it follows the same TOP and ORDER BY rules as in ALL.
                query
                        .append(select);
                if (request.getValueFilters() == null) query.append(topQuery);
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" AND oc.GROUPID!=0 ")
                        .append(groupBy)
                        .append(outgoingGroupBy);
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                query
                        .append(queryEnd);
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY")
                ;
                break;
            case INCOMING:
                // Incoming-only version of the single-direction layout above.
                query
                        .append(select);
                if (request.getValueFilters() == null) query.append(topQuery);
                query
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" AND ic.GROUPID!=0 ")
                        .append(groupBy)
                        .append(incomingGroupBy);
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                query
                        .append(queryEnd);
                if (request.getValueFilters() == null)
                    query.append(orderBy)
                            .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request))
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY")
                ;
                break;

            default:
                // Any other direction value leaves the SQL empty, so the placeholder substitution
                // and the logging run on an empty string.
                query = new StringBuilder();
        }

        // The placeholder is substituted textually with 0 or 1 before execution
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));


        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }


    // Only known columns and "asc"/"desc" reach the SQL; anything else sorts by the first column
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        // The returned text is placed after ORDER BY. The column name comes from a fixed set, and
        // the keyword is kept only if it equals asc or desc ignoring case.
        StringBuilder orderKey = new StringBuilder();
        // Indexes outside 0 to 4, or a missing index, fall back to sorting by the first selected
        // column ascending.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 4) orderKey.append("1 ").append("asc");
        else {
            // A missing or unrecognised keyword also falls back to 1 asc, even when the index is
            // valid.
            if (Objects.isNull(orderKeyword) || (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc")))
                orderKey.append("1 ").append("asc");
            else {
                // Index 0 is groupid, 1 is legorder, 2 is COUNT, 3 is duration and 4 is cost. The
                // keyword keeps its case. Example: index 3 with "DESC" gives "  duration DESC".
                switch (rowNo) {
                    case 0:
                        orderKey.append(" groupid ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" legorder ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" COUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append("  duration ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append("  cost ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append("1 ").append("asc");
                }
            }
        }
        return orderKey;
    }

    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        // Builds the WHERE over the nums alias from the request's value filters. Each filter
        // becomes a BETWEEN on one summed column.
        StringBuilder result = new StringBuilder();
        // A null or empty filter list returns an empty builder, so the SQL goes straight to ORDER
        // BY.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            // AND is written after a recognised filter only when more filters follow it. Example:
            // [count 1–10, cost 0–5.5] gives " WHERE  (nums.count BETWEEN 1 AND 10)  AND
            // (nums.cost BETWEEN 0 AND 5.5) ".
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Filter ids map to columns: 4 is count, 1 is legorder, 2 is duration and 3 is
                // cost. Any other id adds no condition.
                if (request.getValueFilters().get(i).getId() == 4) {
                    result
                            .append(" (nums.count BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 1) {
                    result
                            .append(" (nums.legorder BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (nums.duration BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (nums.cost BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                }
            }
        }
        return result;
    }

    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        // Same id-to-column mapping and AND placement as addFilterValuesToQuery, but it targets
        // the tmp alias of the totals query. Totals and the grid are therefore filtered on the
        // same four sums.
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 4) {
                    result
                            .append(" (tmp.COUNT BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 1) {
                    result
                            .append(" (tmp.legorder BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (tmp.duration BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (tmp.cost BETWEEN ")
                            .append(numericValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericValue(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                }
            }
        }
        return result;
    }

    // Filter bounds are written into the SQL as plain numeric literals
    private static String numericValue(Object value) {
        // A missing bound becomes SQL NULL, and BETWEEN with a NULL bound is never true, so no row
        // passes that filter.
        if (value == null) return "NULL";
        // BigDecimal parsing throws NumberFormatException for text that is not a number, so only
        // numeric literals reach the SQL. toPlainString avoids exponent notation; for example,
        // "1E+3" is written as 1000.
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

}
