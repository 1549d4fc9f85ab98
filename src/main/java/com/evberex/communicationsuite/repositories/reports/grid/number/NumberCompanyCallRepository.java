/*
 * Builds and runs one SQL Server query that totals call legs, durations, call counts and costs per
 * group and company from outgoing calls, incoming calls or both. Each result row is mapped into a
 * NumberCompanyCallEntity. getCompanyCallList asks reportDirectionQueryDelegator for the SQL,
 * which joins the filter's WITH text, a DATA CTE built from fixed string fragments, an optional
 * unit range from unitMinMaxWhereString and an ORDER BY from setOrderAndSort. Within each group,
 * companies are ranked by call legs, and those past the row limit are merged under the label
 * 'DIGER'. The fragment fields are only read here, so every call reuses the same pieces.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberCompanyCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class NumberCompanyCallRepository implements INumberCompanyCallRepository, LoggerSupport {
    /**
     * Direction codes compared against request.getDirection(); any other value leaves the query
     * empty.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Sole constructor parameter, because Lombok's all-args constructor leaves out final fields
     * that already have initializers.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Row-limit text used when the request has no row: ROWNO above 4 becomes 5, so the top four
     * companies keep their own rows and the rest share row 5. This matches the 5 appended after
     * queryEnd2 and queryEnd4.
     */
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 then 5 ");

    /**
     * Opens the DATA CTE; the caller must append "N-1 THEN N" (or rowCountDefault) right after
     * this text to finish the CASE.
     */
    private final StringBuilder queryStart =
            new StringBuilder(" DATA AS ( SELECT *, CASE WHEN ROWNO > ");
    /**
     * ROWNO ranks companies by CALLEG descending within each group, with user call types 3 and 5
     * partitioned apart from the rest. The window sums then give each partition's totals, and
     * MAX(ROWNO) gives its company count. :hidecallcount is a text placeholder replaced before
     * execution.
     */
    private final StringBuilder queryStart2 =
            new StringBuilder(" ELSE ROWNO END GROUPROWNO , MAX(ROWNO) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) DISTINCTCOMPANYCOUNT , SUM(CALLEG) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMCALLEG , SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOPLAMSURE , CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) END SUMCALLCOUNT , SUM(TOTALCOST) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOTALCOST FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END ORDER BY CALLEG DESC) ROWNO FROM ( SELECT GROUPID, COMPANYNAME, CALLTYPE, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, SUM(COMPANY1ST) CALLCOUNT, SUM(COST) TOTALCOST FROM ( ");

    /**
     * Per-call outgoing rows. The filter text appended after this must open a WHERE clause,
     * because the code adds "AND OC.GROUPID != 0" directly behind it.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" SELECT " +
            " OC.GROUPID," +
            " OC.CALLTYPE," +
            " C.COMPANYNAME," +
            " DURATION," +
            " CAST(COMPANY1ST AS tinyint) AS COMPANY1ST," +
            " COST FROM Outgoingcalls OC (NOLOCK)" +
            " JOIN Company C ON OC.COMPANYID = C.COMPANYID" +
            " LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND OC.CALLTYPE IN (1, 2, 4)" +
            " LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");

    /**
     * Incoming counterpart of outgoingQuery under alias ic; its filter text is followed by "AND
     * ic.GROUPID != 0" in the same way.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" SELECT" +
            " ic.GROUPID," +
            " ic.CALLTYPE," +
            " C.COMPANYNAME," +
            " DURATION," +
            " CAST(COMPANY1ST AS tinyint) AS COMPANY1ST," +
            " COST" +
            " FROM Incomingcalls ic (NOLOCK)" +
            " JOIN Company C ON ic.COMPANYID = C.COMPANYID" +
            " LEFT JOIN TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4)" +
            " LEFT JOIN Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");


    /**
     * Closes the per-group, per-company, per-call-type aggregation, the two derived tables and the
     * DATA CTE itself.
     */
    private final StringBuilder queryEnd =
            new StringBuilder(") AA GROUP BY " +
                    "GROUPID, " +
                    "COMPANYNAME, " +
                    "CALLTYPE " +
                    ") A " +
                    ") B ) ");

    /**
     * Final select over DATA; negative GROUPID values are flagged as ISUNDEFINED. The row limit
     * appended after this text picks which GROUPROWNO is relabelled 'DIGER'.
     */
    private final StringBuilder queryEnd2 =
            new StringBuilder(" SELECT  dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS GROUPID, CASE WHEN GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, CASE WHEN GROUPROWNO = ");

    /**
     * TOTALROWCOUNT counts every row of the final result and is repeated on each row.
     */
    private final StringBuilder queryEnd3 =
            new StringBuilder(" THEN 'DIGER' ELSE COMPANYNAME END COMPANYNAME, SUM(CALLEG) CALLEG, SUM(TOPLAMSURE) TOPLAMSURE, SUM(CALLCOUNT) CALLCOUNT, SUMCALLCOUNT, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST, SUMCALLEG, SUMTOPLAMSURE, DISTINCTCOMPANYCOUNT, COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");
    /**
     * The GROUP BY must repeat the same CASE with the same limit as queryEnd2, so all companies in
     * the merged bucket collapse into one 'DIGER' row.
     */
    private final StringBuilder queryEnd4 = new StringBuilder(" GROUP BY GROUPID, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd5 =
            new StringBuilder(" THEN 'DIGER' ELSE COMPANYNAME END, DISTINCTCOMPANYCOUNT, GROUPROWNO, SUMCALLEG, SUMTOPLAMSURE, SUMCALLCOUNT, SUMTOTALCOST, CALLTYPE ");

    /**
     * The SQL is sent as a single literal string with no bind parameters, and each column is read
     * by its alias from queryEnd2/queryEnd3.
     */
    @Override
    public List<NumberCompanyCallEntity> getCompanyCallList(CallListReportRequest reportInput) {
        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> NumberCompanyCallEntity.builder()
                        .companyName(rs.getString("COMPANYNAME"))
                        .groupId(rs.getString("GROUPID"))
                        .callCount(rs.getInt("CALLCOUNT"))
                        .sumCallCount(rs.getInt("SUMCALLCOUNT"))
                        .duration(rs.getLong("TOPLAMSURE"))
                        .sumDuration(rs.getLong("SUMTOPLAMSURE"))
                        .distinctCompanyCount(rs.getInt("DISTINCTCOMPANYCOUNT"))
                        .totalCount(rs.getInt("TOTALROWCOUNT"))
                        .callLeg(rs.getInt("CALLEG"))
                        .totalCallLeg(rs.getInt("SUMCALLEG"))
                        .totalCost(rs.getDouble("TOTALCOST"))
                        .sumTotalCost(rs.getDouble("SUMTOTALCOST"))
                        .isUndefined(rs.getBoolean("ISUNDEFINED"))
                        .build());
    }

    /**
     * The three direction branches differ only in which source selects go inside DATA; the row
     * limit is written three times and must agree each time.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

        // Supplies any leading WITH text, the outgoing and incoming filter text and the hide flag.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // value substituted for :hidecallcount; 1 makes SUMCALLCOUNT report 0
        int isHide = 0;
        if(clauses.getHideCallCount()) {
            isHide = 1;
        }

        switch (request.getDirection()) {
            case ALL:
                // If the filter already produced CTEs, DATA is appended after a comma; otherwise
                // this text opens the WITH.
                query.append(clauses.getWithData())
                        .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(queryStart);
                // Example with row = 10: "9 THEN 10" gives ranks 10 and above a GROUPROWNO of 10,
                // and queryEnd2 then tests GROUPROWNO = 10 to label them 'DIGER'. Row = 1 gives "0
                // THEN 1", which merges every company.
                if (request.getRow() != null) {
                    query.append((request.getRow() - 1) + " THEN " + request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                // UNION ALL keeps identical outgoing and incoming rows, so both are counted.
                query.append(queryStart2)
                        .append(outgoingQuery).append(clauses.getOutgoing()).append("AND OC.GROUPID != 0")
                        .append(union)
                        .append(incomingQuery).append(clauses.getIncoming()).append("AND ic.GROUPID != 0")
                        .append(queryEnd).append(queryEnd2).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd3).append(unitMinMaxWhereString(request))
                        .append(queryEnd4).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd5)
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            case OUTGOING:
                query.append(clauses.getWithData())
                        .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(queryStart);
                if (request.getRow() != null) {
                    query.append((request.getRow() - 1) + " THEN " + request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                query.append(queryStart2)
                        .append(outgoingQuery).append(clauses.getOutgoing()).append("AND OC.GROUPID != 0")
                        .append(queryEnd).append(queryEnd2).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd3).append(unitMinMaxWhereString(request))
                        .append(queryEnd4).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd5)
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            case INCOMING:
                query.append(clauses.getWithData())
                        .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                        .append(queryStart);
                if (request.getRow() != null) {
                    query.append((request.getRow() - 1) + " THEN " + request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                query.append(queryStart2)
                        .append(incomingQuery).append(clauses.getIncoming()).append("AND ic.GROUPID != 0")
                        .append(queryEnd).append(queryEnd2).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd3).append(unitMinMaxWhereString(request))
                        .append(queryEnd4).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd5)
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // Any other direction leaves the query empty.
            default:
                query = new StringBuilder();
                break;
        }

        // The flag is inlined as the literal 0 or 1 because the query runs without named
        // parameters; this replaces the single placeholder in queryStart2.
        query = new StringBuilder(query.toString().replace(":hidecallcount", ""+ isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Maps a column index to a position in the final select list: 0 is GROUPID (1), 1 is
     * TOPLAMSURE (5) and 2 is CALLCOUNT (6). Only "asc" or "desc" is copied into the SQL. A null
     * or negative index, an index of 3 or more, or any other keyword falls back to "1 asc".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (!Objects.isNull(rowNo) && rowNo >= 0) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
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
                    default:
                        orderKey.append("1 ").append("asc");
                }
            } else {
                orderKey.append("1 asc");
            }
        } else {
            orderKey.append("1 asc");
        }
        return orderKey;
    }

    /**
     * Limits the DATA rows by DISTINCTCOMPANYCOUNT before the final grouping. For example, min 2
     * and max 5 give " WHERE  DISTINCTCOMPANYCOUNT >= 2 AND DISTINCTCOMPANYCOUNT <=5". When both
     * bounds are null, the empty text adds no WHERE at all.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder("");
        if (request.getUnitMin() == null && request.getUnitMax() == null)
            return whereClause;

        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOMPANYCOUNT >= ").append(request.getUnitMin());
        }

        // AND is added only when a minimum was already written, so a max-only range starts
        // straight after WHERE.
        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null)
                whereClause.append(" AND ");

            whereClause.append("DISTINCTCOMPANYCOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }
}
