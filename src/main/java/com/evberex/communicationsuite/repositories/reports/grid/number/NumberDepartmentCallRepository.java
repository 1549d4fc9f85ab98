/*
 * Builds one SQL Server query per call-list report request, runs it through JdbcTemplate and maps
 * each result row to a NumberDepartmentCallEntity. reportDirectionQueryDelegator joins the fixed
 * SQL fragments held in the fields with the request's filter clauses, unit limits and sort choice,
 * choosing the outgoing table, the incoming table or a UNION ALL of both by direction. Inside each
 * group, departments are ranked by call count, and ranks at or above the row limit are merged into
 * one 'DIGER' row. The :hidecallcount placeholder is replaced with 0 or 1 only after the whole
 * text is assembled.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberDepartmentCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class NumberDepartmentCallRepository implements INumberDepartmentCallRepository, LoggerSupport {

    /**
     * Direction codes compared against request.getDirection(): 0 queries both call tables, 1 only
     * outgoing calls, 2 only incoming calls.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;

    /**
     * Aynı Departmana ait Dataları birleştirip Orderkeword göre sıralar veriyi getirir.
     */
    @Override
    public List<NumberDepartmentCallEntity> getDepartmentCallList(final CallListReportRequest reportInput) {
        // The SQL text comes back complete, with the :hidecallcount placeholder already replaced,
        // so it is run with no bind parameters.
        final StringBuilder query = reportDirectionQueryDelegator(reportInput);
        // Row columns are read by the aliases made in queryEnd2 and queryStart2, so renaming an
        // alias in those fragments needs the same change here.
        return jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) ->
                        NumberDepartmentCallEntity.builder()
                                .departmentName(
                                        reportInput.getCompanyNameTrim()
                                                ? resultSet
                                                .getString("DEPARTMENTNAME")
                                                .substring(
                                                        resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1
                                                ).trim()
                                                : resultSet.getString("DEPARTMENTNAME")
                                )
                                .groupId(resultSet.getString("GROUPID"))
                                .callCount(resultSet.getInt("CALLCOUNT"))
                                .sumCallCount(resultSet.getInt("SUMCALLCOUNT"))
                                .duration(resultSet.getLong("TOPLAMSURE"))
                                .sumDuration(resultSet.getLong("SUMTOPLAMSURE"))
                                .distinctDepartmentCount(resultSet.getInt("DISTINCTDEPARTMENTCOUNT"))
                                .totalCount(resultSet.getInt("TOTALROWCOUNT"))
                                .callLeg(resultSet.getInt("CALLEG"))
                                .totalCallLeg(resultSet.getInt("SUMCALLEG"))
                                .totalCost(resultSet.getDouble("TOTALCOST"))
                                .sumTotalCost(resultSet.getDouble("SUMTOTALCOST"))
                                .isUndefined(resultSet.getBoolean("ISUNDEFINED"))
                                .build()


        );
    }


    /**
     * Each direction branch appends the same fragments in the same order and differs only in which
     * call tables sit inside the innermost FROM; any other direction value leaves the query empty.
     */
    private StringBuilder reportDirectionQueryDelegator(final CallListReportRequest request) {
        // The filter clauses from FilterSelector give an optional leading CTE text plus separate
        // outgoing and incoming conditions that are spliced in after each base SELECT.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        switch (request.getDirection()) {
            case ALL:
                // If the filters already opened a WITH list, DATA is added as a further CTE after
                // a comma; otherwise this starts the WITH list itself.
                query
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(queryStart);
                // The row limit sets the rank at which departments merge: with row 3 this emits
                // "ROWNO > 2 THEN 3", so ranks 3 and beyond all get GROUPROWNO 3.
                if (request.getRow() != null) {
                    query
                            .append(request.getRow() - 1 + " THEN " + request.getRow())
                            .append(queryStart2);
                } else {
                    // With no row limit the threshold is fixed at rank 5, which matches the 5 used
                    // twice below for the 'DIGER' label.
                    query
                            .append(rowCountDefault)
                            .append(queryStart2);
                }
                // Both call tables are stacked with UNION ALL, so every call row from either
                // direction is counted before the grouping in queryEnd runs.
                query
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append("AND OC.GROUPID != 0")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append("AND ic.GROUPID != 0")
                        .append(queryEnd)
                        .append(
                                request.getRow() == null
                                        ? 5
                                        : request.getRow()
                        )
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(
                                request.getRow() == null
                                        ? 5
                                        : request.getRow()
                        )
                        .append(queryEnd4)
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            case OUTGOING:
                query
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(queryStart);
                if (request.getRow() != null) {
                    query
                            .append(request.getRow() - 1 + " THEN " + request.getRow())
                            .append(queryStart2);
                } else {
                    query
                            .append(rowCountDefault)
                            .append(queryStart2);
                }
                query
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append("AND OC.GROUPID != 0")
                        .append(queryEnd)
                        .append(
                                request.getRow() == null
                                        ? 5
                                        : request.getRow()
                        )
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(
                                request.getRow() == null
                                        ? 5
                                        : request.getRow()
                        )
                        .append(queryEnd4)
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            case INCOMING:
                query
                        .append(clauses.getWithData())
                        .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(queryStart);
                if (request.getRow() != null) {
                    query
                            .append(request.getRow() - 1 + " THEN " + request.getRow())
                            .append(queryStart2);
                } else {
                    query
                            .append(rowCountDefault)
                            .append(queryStart2);
                }
                query
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append("AND ic.GROUPID != 0")
                        .append(queryEnd)
                        .append(
                                request.getRow() == null
                                        ? 5
                                        : request.getRow()
                        )
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(
                                request.getRow() == null
                                        ? 5
                                        : request.getRow()
                        )
                        .append(queryEnd4)
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            default:
                query = new StringBuilder();
                break;
        }
        // Replacing the text after assembly covers both occurrences of the placeholder in
        // queryStart2; a value of 1 makes CALLCOUNT and SUMCALLCOUNT come out as 0.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        // The full SQL is logged at debug level, filter values included.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }


    /**
     * Turns a column index and direction into an ORDER BY tail that uses ordinal positions in the
     * final SELECT: 0 sorts by column 1 (GROUPID), 1 by column 5 (TOPLAMSURE), 2 by column 6
     * (CALLCOUNT).
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0) {
            orderKey.append("1 asc");
            return orderKey;
        }
        // Only the literal words asc or desc, in any case, get through to the SQL text; any other
        // keyword, like a null or negative index, falls back to "1 asc".
        if (Objects.isNull(orderKeyword) || !(orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            orderKey.append("1 asc");
            return orderKey;
        }
        switch (rowNo) {
            case 0:
                orderKey.append("1 ").append(orderKeyword);
                break;
            case 1:
                orderKey.append("5 ").append(orderKeyword);
                break;
            case 2:
                orderKey.append("6 ").append(orderKeyword);
                break;
            // An index above 2 keeps ascending GROUPID order and ignores the requested direction.
            default:
                orderKey.append("1 ").append("asc");
                break;
        }
        return orderKey;
    }

    /*
     * Filters groups by their distinct department count (unit min / unit max).
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        // Example: unitMin 2 and unitMax 4 give " WHERE  DISTINCTDEPARTMENTCOUNT >= 2 AND
        // DISTINCTDEPARTMENTCOUNT <=4"; with both null nothing is added, so every group passes.
        StringBuilder whereClause = new StringBuilder("");
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        } else {
            whereClause.append(" WHERE ");
        }
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTDEPARTMENTCOUNT >= ")
                    .append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTDEPARTMENTCOUNT <=")
                    .append(request.getUnitMax());
        }
        return whereClause;
    }

    /**
     * Fixed SQL fragments are appended by content into a new builder for each query, so these
     * instances stay unchanged between calls.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 then 5 ");

    /**
     * Opens the DATA CTE and ends right before the rank threshold, which the delegator writes
     * next.
     */
    private final StringBuilder queryStart = new StringBuilder(" DATA AS ( " +
            "SELECT *, CASE WHEN ROWNO >");

    /**
     * Every window is partitioned by GROUPID and by whether CALLTYPE is 3 or 5, so each group can
     * yield two separately ranked sets; ROW_NUMBER ranks departments by CALLEG (call count)
     * descending, and MAX(ROWNO) therefore equals the number of departments in that set.
     */
    private final StringBuilder queryStart2 = new StringBuilder(
            " ELSE ROWNO END GROUPROWNO " +
                    ", MAX(ROWNO) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) DISTINCTDEPARTMENTCOUNT " +
                    ", SUM(CALLEG) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMCALLEG " +
                    ", SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOPLAMSURE " +
                    ", CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) END SUMCALLCOUNT " +
                    ", SUM(TOTALCOST) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOTALCOST " +
                    "FROM ( " +
                    "SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END ORDER BY CALLEG DESC) ROWNO " +
                    "FROM ( " +
                    "SELECT GROUPID, CALLTYPE, DEPARTMENTNAME, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, " +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(DEPARTMENT1ST) END CALLCOUNT, SUM(COST) TOTALCOST  " +
                    "FROM ( ");


    /**
     * Innermost row source for outgoing calls; each call joins its department, and the optional
     * TelNumbers and Users joins apply only to the call types named in their ON conditions.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" " +
            "SELECT " +
            "OC.GROUPID, CALLTYPE, D.DEPARTMENTNAME, DURATION, CAST(DEPARTMENT1ST AS tinyint) AS DEPARTMENT1ST, COST " +
            "FROM Outgoingcalls OC (NOLOCK) " +
            "JOIN Department D ON OC.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND OC.CALLTYPE IN (1, 2, 4) " +
            "LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");

    /**
     * Same row shape as outgoingQuery but read from Incomingcalls, so the two stay
     * column-compatible for the UNION ALL.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" " +
            "SELECT ic.GROUPID, CALLTYPE, D.DEPARTMENTNAME, DURATION, CAST(DEPARTMENT1ST AS tinyint) AS DEPARTMENT1ST, COST " +
            "FROM Incomingcalls ic (NOLOCK) " +
            "JOIN Department D ON iC.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4) " +
            "LEFT JOIN Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");

    /**
     * Closes the nested subqueries and the DATA CTE, with the innermost level grouped per group,
     * department and call type. It then starts the final SELECT, where GROUPID is shown through
     * dbo.getUserDefinitionString and a negative GROUPID sets ISUNDEFINED.
     */
    private final StringBuilder queryEnd = new StringBuilder(
            ") AA " +
                    "GROUP BY GROUPID, DEPARTMENTNAME, CALLTYPE " +
                    ") A " +
                    ") B " +
                    ") " +
                    " SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS GROUPID, " +
                    "CASE WHEN GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, " +
                    "CASE WHEN GROUPROWNO = "
    );

    /**
     * TOTALROWCOUNT is a window over the final grouped rows, so it counts rows after the unit
     * WHERE and the merge into 'DIGER'.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(
            " THEN 'DIGER' ELSE DEPARTMENTNAME END DEPARTMENTNAME, SUM(CALLEG) CALLEG, " +
                    "SUM(TOPLAMSURE) TOPLAMSURE, SUM(CALLCOUNT) CALLCOUNT, SUMCALLCOUNT, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST, " +
                    " SUMCALLEG, SUMTOPLAMSURE, DISTINCTDEPARTMENTCOUNT, COUNT(*) OVER () TOTALROWCOUNT " +
                    "FROM DATA ");

    /**
     * The GROUP BY repeats the same CASE with the same rank number, so every department at the
     * merge rank lands in a single 'DIGER' row, with its CALLEG, TOPLAMSURE, CALLCOUNT and
     * TOTALCOST summed.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(
            " GROUP BY " +
                    "GROUPID, CASE WHEN GROUPROWNO = "
    );

    /**
     * CALLTYPE and the per-partition totals are in the grouping, so rows from the 3/5 call types
     * and from the other types are never merged together.
     */
    private final StringBuilder queryEnd4 = new StringBuilder(
            " THEN 'DIGER' ELSE DEPARTMENTNAME END, DISTINCTDEPARTMENTCOUNT, GROUPROWNO, " +
                    "SUMCALLEG, SUMTOPLAMSURE, SUMCALLCOUNT, SUMTOTALCOST, CALLTYPE "
    );


}
