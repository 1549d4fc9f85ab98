/*
 * Builds T-SQL text for a call-leg report grouped by cause code and runs it through JdbcTemplate:
 * getCallList returns one sorted page of rows, and getTotal returns the row count and leg sums for
 * the same filtered set. Both builders emit the same prefix. It declares four baseline totals from
 * the overallTotal map. It then defines a CTE that unions incoming, outgoing and two internal leg
 * selects, each narrowed by FilterSelector's where clauses, and aggregates them per cause code
 * with ratios. An outer select over the CTE applies the request's value filters. The SQL fragments
 * are final fields that are only ever passed to append, so one instance can build many queries.
 */
package com.evberex.communicationsuite.repositories.reports.grid.causecode;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.AllCauseCodeReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AllCauseCodeReportRepository implements IAllCauseCodeReportRepository, LoggerSupport {
    /**
     * Set once by the constructor and used for both the list query and the total query.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Plain UNION removes duplicate rows across the four leg selects. An internal call row that
     * matches both internal selects with the same ID and cause code is therefore counted once.
     * Rows from different tables differ in their 0/1 flags, so they are never merged with each
     * other.
     */
    private final StringBuilder union = new StringBuilder(" UNION ");
    /**
     * Each DECLARE fragment is followed by a number from overallTotal. The keys read are
     * "incomingLegs", "internalLegs", "outgoingLegs" and "sumLegs", and each value becomes the
     * denominator of one ratio column.
     */
    private final StringBuilder incomingLegs = new StringBuilder("DECLARE @SUMINCOMINGLEGS BIGINT = ");
    private final StringBuilder internalLegs = new StringBuilder(", @SUMINTERNALLEGS BIGINT =  ");
    private final StringBuilder outgoingLegs = new StringBuilder(", @SUMOUTGOINGLEGS BIGINT =  ");
    private final StringBuilder sumLegs = new StringBuilder(", @SUMLEGS BIGINT =  ");
    /**
     * The leading semicolon ends the DECLARE statement, which SQL Server requires before a WITH
     * that opens a CTE.
     */
    private final StringBuilder with = new StringBuilder("; WITH COMPANY_CTE AS ( ");
    /**
     * Each leg select emits one row per call with a 1 in exactly one of the three count columns.
     * Summing those columns per cause code later yields the incoming, outgoing and internal leg
     * counts.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder("SELECT ID, ic.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT " +
            ", 0 AS  INTERNALLEGCOUNT  " +
            "FROM Incomingcalls ic");
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" SELECT ID, Oc.CAUSECODE AS CAUSECODE, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, " +
            "0 AS INTERNALLEGCOUNT " +
            "FROM Outgoingcalls oc");
    /**
     * The starter and end internal selects read the same table and differ only in alias and in the
     * where clause appended after them.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder("SELECT ID, ints.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, " +
            "0 AS INCOMINGLEGCOUNT, " +
            "1 INTERNALLEGCOUNT " +
            "FROM Internalcalls ints");
    private final StringBuilder innerSelectForEndInternal = new StringBuilder("SELECT ID, inte.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, " +
            "0 AS INCOMINGLEGCOUNT, " +
            "1 INTERNALLEGCOUNT " +
            "FROM Internalcalls inte  ");


    /**
     * Sets CAUSECODEWITHFORMAT to 'Unknown' for a NULL code and to the bare code when no
     * description joins. Otherwise it is "description (code)". Each ratio divides a per-code count
     * by its declared total and casts the result to four decimals; for example, 25 incoming legs
     * over a total of 200 gives 0.1250. A zero total yields 0 instead of dividing. ROWNUM is a
     * DENSE_RANK over the cause code, so distinct codes are numbered 1, 2, 3 and so on, with no
     * gaps.
     */
    private final StringBuilder select = new StringBuilder(" SELECT CASE " +
            "WHEN F.CAUSECODE IS NULL THEN 'Unknown' " +
            "WHEN ccd.CAUSECODEDESCRIPTION IS NULL THEN F.CAUSECODE " +
            "ELSE ccd.CAUSECODEDESCRIPTION + ' (' + F.CAUSECODE + ')' " +
            "END AS CAUSECODEWITHFORMAT,CCD.CAUSECODEDESCRIPTION AS CAUSECODEDESCRIPTION, " +
            "F.CAUSECODE AS CAUSECODEID,  " +
            "INCOMINGTOTALLEGS, " +
            "OUTGOINGTOTALLEGS , " +
            "INTERNALTOTALLEGS, " +
            "TOTALLEGS, " +
            "TOTALCAUSECODE, " +
            "CASE " +
            "WHEN @SUMINCOMINGLEGS > 0 " +
            "THEN CAST((CAST(INCOMINGTOTALLEGS AS FLOAT) / @SUMINCOMINGLEGS) AS DECIMAL(19, 4)) " +
            "ELSE 0 END " +
            "INCOMINGTOTALLEGSRATIO, " +
            "CASE " +
            "WHEN @SUMINTERNALLEGS > 0 " +
            "THEN CAST((CAST(INTERNALTOTALLEGS AS FLOAT) / @SUMINTERNALLEGS) AS DECIMAL(19, 4)) " +
            "ELSE 0 " +
            "END INTERNALTOTALLEGSRATIO, " +

            "CASE " +
            "WHEN @SUMOUTGOINGLEGS > 0 " +
            "THEN CAST((CAST(OUTGOINGTOTALLEGS AS FLOAT) / @SUMOUTGOINGLEGS) AS DECIMAL(19, 4)) " +
            "ELSE 0 " +
            "END OUTGOINGTOTALLEGSRATIO, " +
            "CASE " +
            "WHEN @SUMLEGS > 0 " +
            "THEN CAST((CAST(TOTALLEGS AS FLOAT) / @SUMLEGS) AS DECIMAL(19, 4)) " +
            "ELSE 0 " +
            "END TOTALLEGSRATIO, " +
            "DENSE_RANK() OVER (ORDER BY F.CAUSECODE) AS ROWNUM " +
            "FROM " +
            "(SELECT *, MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTCOMPANYCOUNT " +
            "FROM (SELECT *, ROW_NUMBER() " +
            "OVER (PARTITION BY CAUSECODE " +
            " ORDER BY CAUSECODE) AS ROWNO " +
            "FROM (SELECT " +
            "CAUSECODE AS CAUSECODE, " +
            "INCOMINGTOTALLEGS, " +
            "OUTGOINGTOTALLEGS, " +
            "INTERNALTOTALLEGS, " +
            "(SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) + " +
            "SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) + " +
            "SUM(INTERNALTOTALLEGS) OVER (PARTITION BY CAUSECODE)) " +
            "TOTALLEGS, " +
            "SUM(TOTALCAUSECODE) OVER (PARTITION BY CAUSECODE ) AS TOTALCAUSECODE " +
            "FROM (SELECT DISTINCT CAUSECODE, " +
            "SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE) AS INCOMINGTOTALLEGS, " +
            "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE) AS OUTGOINGTOTALLEGS, " +
            "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE ) AS INTERNALTOTALLEGS, " +
            "1 AS TOTALCAUSECODE " +
            "FROM (");


    /**
     * The GROUP BY layers collapse the window-sum rows, which repeat per leg, down to one row per
     * cause code and description. The LEFT JOIN keeps codes that have no description row.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A ) B GROUP BY CAUSECODE, " +
            "INCOMINGTOTALLEGS, " +
            "OUTGOINGTOTALLEGS, " +
            "INTERNALTOTALLEGS, " +
            "TOTALCAUSECODE  " +
            ") C ) D GROUP BY CAUSECODE, " +
            "INCOMINGTOTALLEGS, " +
            "OUTGOINGTOTALLEGS, " +
            "INTERNALTOTALLEGS, TOTALLEGS, " +
            "ROWNO, " +
            "TOTALCAUSECODE " +
            " ) F LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = F.CAUSECODE " +
            "GROUP BY CCD.CAUSECODEDESCRIPTION,F.CAUSECODE,DISTINCTCOMPANYCOUNT, INCOMINGTOTALLEGS, " +
            "OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, TOTALCAUSECODE, TOTALLEGS ");

    private final StringBuilder closeWith = new StringBuilder(" ) ");
    /**
     * The CTE is wrapped in a derived table so the value filters and the ORDER BY can refer to
     * computed aliases such as INCOMINGTOTALLEGSRATIO.
     */
    private final StringBuilder lesser1day = new StringBuilder(" SELECT * FROM (SELECT *  FROM COMPANY_CTE DCTE ");
    private final StringBuilder queryEnd = new StringBuilder(") a ");
    /**
     * The sums use no GROUP BY, so this always returns exactly one row. With no matching rows,
     * COUNT gives 0 and the sums are NULL.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder("SELECT COUNT(*) RCOUNT, " +
            "SUM(INCOMINGTOTALLEGS) INCOMINGCALLCOUNT, SUM(OUTGOINGTOTALLEGS) OUTGOINGCALLCOUNT, SUM(INTERNALTOTALLEGS) INTERVALCALLCOUNT, " +
            "SUM(TOTALLEGS) TOTALCALLCOUNT FROM ( ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) G ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<AllCauseCodeReportEntity> getCallList(CallListReportRequest request, Map<String, Long> overallTotal) {
        StringBuilder query = reportBuilder(request, overallTotal);
        // The row mapper reads columns by the aliases defined in the select fragment. Renaming an
        // alias in the SQL requires the same change here.
        return jdbcTemplate.query(query.toString(), (rs, row) ->
                AllCauseCodeReportEntity.builder()
                        .causeCodeWithFormat(rs.getString("CAUSECODEWITHFORMAT"))
                        .causeCodeID(Objects.nonNull(rs.getObject("CAUSECODEID")) ? rs.getLong("CAUSECODEID") : null)
                        .causeCodeDescription(rs.getString("CAUSECODEDESCRIPTION"))
                        .incomingTotalLegs(rs.getLong("INCOMINGTOTALLEGS"))
                        .outgoingTotalLegs(rs.getLong("OUTGOINGTOTALLEGS"))
                        .internalTotalLegs(rs.getLong("INTERNALTOTALLEGS"))
                        .totalLegs(rs.getLong("TOTALLEGS"))
                        .incomingTotalLegsRatio(rs.getDouble("INCOMINGTOTALLEGSRATIO"))
                        .internalTotalLegsRatio(rs.getDouble("INTERNALTOTALLEGSRATIO"))
                        .outgoingTotalLegsRatio(rs.getDouble("OUTGOINGTOTALLEGSRATIO"))
                        .totalLegsRatio(rs.getDouble("TOTALLEGSRATIO"))
                        .totalCauseCode(rs.getLong("TOTALCAUSECODE"))
                        .build());
    }

    @Override
    public CountsOfReports getTotal(CallListReportRequest request, Map<String, Long> overallTotal) {
        StringBuilder query = reportTotalBuilder(request, overallTotal);
        // queryForObject expects one row, which the ungrouped aggregate in selectGrandTotal
        // guarantees. NULL sums from an empty result are read as 0 by getLong.
        return jdbcTemplate.queryForObject(query.toString(), (rs, row) ->
                CountsOfReports.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .incomingCallCount(rs.getLong("INCOMINGCALLCOUNT"))
                        .outgoingCallCount(rs.getLong("OUTGOINGCALLCOUNT"))
                        .starterIntervalCallCount(rs.getLong("INTERVALCALLCOUNT"))
                        .totalCount(rs.getLong("TOTALCALLCOUNT"))
                        .build());
    }

    private StringBuilder reportBuilder(CallListReportRequest request, Map<String, Long> overallTotal) {
        // FilterSelector supplies a separate where clause for each of the four leg selects. Each
        // clause is appended directly after its FROM, so it must start with its own keyword or be
        // empty.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The order is fixed: DECLAREs, the CTE, the outer filtered select, ORDER BY, then paging.
        // OFFSET/FETCH is valid only after an ORDER BY.
        query.append(incomingLegs).append(overallTotal.get("incomingLegs"))
                .append(internalLegs).append(overallTotal.get("internalLegs"))
                .append(outgoingLegs).append(overallTotal.get("outgoingLegs"))
                .append(sumLegs).append(overallTotal.get("sumLegs"))
                .append(with)
                .append(select)
                .append(innerSelectForIncoming).append(clauses.getIncoming()).append(union)
                .append(innerSelectForOutgoing).append(clauses.getOutgoing()).append(union)
                .append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(union)
                .append(innerSelectForEndInternal).append(clauses.getInternalEnd())
                .append(closeSelect).append(closeWith)
                .append(lesser1day).append(addFilterValuesToQuery(request)).append(queryEnd)
                .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT (SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM COMPANY_CTE tm WHERE tm.ROWNUM <= ")
                .append(request.getLength()).append(" ) ROWS ONLY");
        // Logs the full SQL, including the inlined filter values and totals, at debug level.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * This builds the same CTE and filters as reportBuilder but without paging, except the ratio
     * filters: the service runs it first with zero baseline sums, so every ratio here is 0. RCOUNT
     * and the sums therefore cover every row the count filters keep, not just one page.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request, Map<String, Long> overallTotal) {
        // This uses the same where clauses as reportBuilder, so the totals describe the same legs
        // as the pages.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        query.append(incomingLegs).append(overallTotal.get("incomingLegs"))
                .append(internalLegs).append(overallTotal.get("internalLegs"))
                .append(outgoingLegs).append(overallTotal.get("outgoingLegs"))
                .append(sumLegs).append(overallTotal.get("sumLegs"))
                .append(with)
                .append(select)
                .append(innerSelectForIncoming).append(clauses.getIncoming()).append(union)
                .append(innerSelectForOutgoing).append(clauses.getOutgoing()).append(union)
                .append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(union)
                .append(innerSelectForEndInternal).append(clauses.getInternalEnd())
                .append(closeSelect).append(closeWith)
                .append(selectGrandTotal)
                .append(lesser1day).append(addFilterValuesToCount(request)).append(queryEnd)
                .append(closeGrandTotal);
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Maps a grid column index and a direction to an ORDER BY list. Any null or negative index, or
     * a keyword other than ASC/DESC (case-insensitive), falls back to CAUSECODEWITHFORMAT ASC.
     * Only those two keywords ever reach the SQL.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (!Objects.isNull(rowNo) && rowNo >= 0) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" CAUSECODEWITHFORMAT  ").append(orderKeyword);
                        break;
                    case 1:
                    // Each odd index and the even index after it sort by the same count. A ratio
                    // is that count divided by one shared total, so it has the same order. Ties
                    // are broken by the formatted cause code in ascending order. For example,
                    // index 4 with "desc" gives " OUTGOINGTOTALLEGS desc ,CAUSECODEWITHFORMAT ASC
                    // ".
                    case 2:
                        orderKey.append(" INCOMINGTOTALLEGS ").append(orderKeyword).append(" ,CAUSECODEWITHFORMAT ASC ");
                        break;
                    case 3:
                    case 4:
                        orderKey.append(" OUTGOINGTOTALLEGS ").append(orderKeyword).append(" ,CAUSECODEWITHFORMAT ASC ");
                        break;
                    case 5:
                    case 6:
                        orderKey.append(" INTERNALTOTALLEGS ").append(orderKeyword).append(" ,CAUSECODEWITHFORMAT ASC ");
                        break;
                    case 7:
                    case 8:
                        orderKey.append(" TOTALLEGS ").append(orderKeyword).append(" ,CAUSECODEWITHFORMAT ASC ");
                        break;
                    // Indexes above 8 sort by the formatted cause code in ascending order,
                    // ignoring the requested direction.
                    default:
                        orderKey.append(" CAUSECODEWITHFORMAT ASC ");
                        break;
                }
            } else {
                orderKey.append(" CAUSECODEWITHFORMAT ASC ");
            }
        } else {
            orderKey.append(" CAUSECODEWITHFORMAT ASC ");
        }
        return orderKey;
    }

    // Lets only plain numbers into the SQL text; anything else becomes NULL
    private static String toNumericLiteral(String value) {
        // For example, "12" and "-3.5" pass through unchanged, while "1e3" becomes NULL. A BETWEEN
        // with a NULL bound matches no rows.
        return value != null && value.matches("-?\\d+(\\.\\d+)?") ? value : "NULL";
    }

    /**
     * Turns the request's value filters into a WHERE clause of BETWEEN ranges joined by AND. Odd
     * ids filter leg counts and even ids filter ratios.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();

        // With no filters the result is empty and the outer select keeps every cause code.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (INCOMINGTOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                    // An AND is appended after every filter except the last, so filters join with
                    // single ANDs.
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    // Ratio bounds arrive as percentages and are divided by 100 to match the 0–1
                    // ratio columns; for example, min "10" and max "50" become 0.1 and 0.5.
                    // Double.parseDouble throws NumberFormatException on non-numeric text and
                    // NullPointerException on null, which aborts the query build.
                    result.append(" (INCOMINGTOTALLEGSRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (OUTGOINGTOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (OUTGOINGTOTALLEGSRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (INTERNALTOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (INTERNALTOTALLEGSRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (TOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (TOTALLEGSRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(") ");
                    if (request.getValueFilters().size() - 1 > i) result.append(" AND ");
                }
            }
        }
        return result;
    }

    /**
     * Builds the count query's WHERE clause. It keeps only the count filters (ids 1, 3, 5, 7) and
     * skips ratio ids, so it returns empty when no count filters are present.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();

        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    // WHERE is written only while the builder is still empty, and AND is written
                    // after that. Skipped ratio filters therefore never leave a dangling
                    // connector.
                    result.append(result.length() == 0 ? " WHERE " : " AND ").append(" (INCOMINGTOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(result.length() == 0 ? " WHERE " : " AND ").append(" (OUTGOINGTOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(result.length() == 0 ? " WHERE " : " AND ").append(" (INTERNALTOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(result.length() == 0 ? " WHERE " : " AND ").append(" (TOTALLEGS BETWEEN ").append(toNumericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(toNumericLiteral(request.getValueFilters().get(i).getMax())).append(") ");
                }
            }
        }
        return result;
    }

    /**
     * Spring injects the JdbcTemplate through this constructor.
     */
    public AllCauseCodeReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
