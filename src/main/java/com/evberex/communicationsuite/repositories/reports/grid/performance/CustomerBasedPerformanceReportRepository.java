/*
 * Builds a per-group performance report over Incomingcalls and WaitingForCallBack as one SQL
 * Server batch that fills three session temp tables in turn. getCallList gets the where-clause
 * fragments from FilterSelector and splices them between the fixed query fragments. It then reads
 * one sorted, paged page of rows from #customerBased3 and a single totals row computed over that
 * same table. The totals query reads #customerBased3, so it must run after the list batch that
 * creates it, and deleteTempTables drops all three tables afterwards. Value filters, sort order
 * and paging all come from the CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.CustomerBasedPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICustomerBasedPerformanceReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean; its only dependency, the JdbcTemplate, is passed in
 * through the constructor at the end of the class.
 */
@Repository
public class CustomerBasedPerformanceReportRepository implements ICustomerBasedPerformanceReportRepository, LoggerSupport {

    /**
     * Set once by the constructor and used for both report queries and for dropping the temp
     * tables.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Drops any leftover #customerBased and starts collecting distinct GROUPID and CALLTYPE pairs
     * from Incomingcalls; the incoming where-clause appended after it must open a WHERE, because
     * query2 goes on with AND.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#customerBased', 'U') IS NOT NULL DROP TABLE #customerBased "
            + " SELECT DISTINCT GROUPID, CALLTYPE INTO #customerBased FROM( SELECT GROUPID, CALLTYPE FROM Incomingcalls ");
    /**
     * Keeps incoming rows with nonzero GROUPID and DEPARTMENTID, ANSWERCODE 10 and a CALLTYPE
     * outside the excluded list, then unions in pairs from WaitingForCallBack, whose where-clause
     * is appended next.
     */
    private final StringBuilder query2 = new StringBuilder(" AND GROUPID != 0 AND DEPARTMENTID != 0 AND ANSWERCODE = 10 AND CALLTYPE NOT IN (3,5,6,7)"
            + " GROUP BY GROUPID, CALLTYPE UNION SELECT GroupID, CallType FROM WaitingForCallBack ");
    /**
     * Closes #customerBased and indexes it on GROUPID, the column the later subqueries match on,
     * then starts #customerBased2, whose count columns are subqueries correlated on GROUPID; each
     * subquery gets its own copy of the matching where-clause before its AND conditions.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7)"
            + " AND GroupID != 0"
            + " AND UnitType = 1"
            + " AND CALLTYPE NOT IN (3,5,6,7)"
            + " GROUP BY GroupID, CallType ) tb2 CREATE CLUSTERED INDEX ix_groupid_userid ON #customerBased (GROUPID)"
            + " IF OBJECT_ID('tempdb.dbo.#customerBased2', 'U') IS NOT NULL DROP TABLE #customerBased2 SELECT * INTO #customerBased2 FROM( SELECT GROUPID, CALLTYPE,"
            + " (SELECT COUNT(*) FROM Incomingcalls ");
    /**
     * IncAll counts every matching incoming call of the group; the following subquery counts
     * incoming calls again under a tighter condition.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND Incomingcalls.GROUPID=#customerBased.GROUPID)"
            + " AS IncAll, (SELECT COUNT(*) FROM Incomingcalls ");
    /**
     * Inc10 is the same per-group count limited to ANSWERCODE 10; the next subquery starts W4CBAll
     * over WaitingForCallBack.
     */
    private final StringBuilder query5 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND Incomingcalls.GROUPID=#customerBased.GROUPID AND ANSWERCODE=10)"
            + " AS Inc10, (SELECT COUNT(*) FROM WaitingForCallBack ");
    /**
     * W4CBAll counts the group's WaitingForCallBack rows with UnitType 1; W4CBCB repeats that
     * count with one more condition.
     */
    private final StringBuilder query6 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 1 AND WaitingForCallBack.GroupID = #customerBased.GROUPID)"
            + " AS W4CBAll, (SELECT COUNT(*) FROM WaitingForCallBack ");
    /**
     * W4CBCB keeps rows with SuccessfulCallBackTime or OutUnsuccess set; #customerBased3 then adds
     * IletisimSayisi = Inc10 + W4CBAll and BasarisizIletisimSayisi = W4CBAll - W4CBCB, plus
     * percentage ratios. With Inc10 8, IncAll 10, W4CBAll 5 and W4CBCB 3: CevaplamaOrani 80,
     * GeriDonusOrani 60, IletisimSayisi 13, BasarisizIletisimSayisi 2, BasariOrani 11/13*100 ≈
     * 84.6 and BasarisizOrani ≈ 15.4. A GROUPID whose text starts with '-' shows as itself in
     * Musteri, others through dbo.getUserDefinitionString. The fragment ends open, so later text
     * can restrict which rows enter #customerBased3.
     */
    private final StringBuilder query7 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 1 AND"
            + " WaitingForCallBack.GroupID = #customerBased.GROUPID"
            + " AND (SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL))"
            + " AS W4CBCB FROM #customerBased) tb CREATE CLUSTERED INDEX ix_groupid on #customerBased2 (GROUPID)"
            + " IF OBJECT_ID('tempdb.dbo.#customerBased3','U') IS NOT NULL DROP TABLE #customerBased3 select * into #customerBased3 FROM"
            + " (SELECT * FROM ( SELECT Musteri, cevaplanan, basariliGeriDonus, CagriSayisi, grid, IletisimSayisi, BasarisizIletisimSayisi,"
            + "BasarisizOrani,CevaplamaOrani, GeriDonusOrani, BasariOrani,"
            + "Inc10 AS Inc10,IncAll AS IncAll,W4CBAll AS W4CBAll,W4CBCB AS W4CBCB"
            + " FROM (SELECT * FROM (SELECT CASE WHEN LEFT(#customerBased2.GROUPID, 1) = '-' THEN 1 ELSE 0 END AS isClickable,"
            + " CASE WHEN LEFT(#customerBased2.GROUPID, 1) = '-' THEN CAST(#customerBased2.GROUPID AS VARCHAR) ELSE dbo.getUserDefinitionString(#customerBased2.GROUPID, CALLTYPE) END AS Musteri,"
            + " #customerBased2.GROUPID AS grid,"
            + " IncAll AS CagriSayisi,"
            + " Inc10 + W4CBAll AS IletisimSayisi,"
            + "(Inc10+W4CBAll)-(W4CBCB + Inc10) as BasarisizIletisimSayisi,"
            + "Inc10 as cevaplanan,"
            + " W4CBCB as basariliGeriDonus,"
            + " CASE WHEN IncAll != 0 THEN CAST(Inc10 AS FLOAT) / CAST((IncAll) AS FLOAT) * 100"
            + " ELSE 0 END AS CevaplamaOrani,"
            + " CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS FLOAT) / CAST(W4CBAll AS FLOAT)) * 100 ELSE 0 END AS GeriDonusOrani,"
            + " CASE WHEN (W4CBAll + IncAll) != 0 THEN (CAST((W4CBCB + Inc10) AS FLOAT) / CAST((Inc10 + W4CBAll) AS FLOAT)) * 100 ELSE 1 END AS BasariOrani,"
            + " CASE WHEN (W4CBAll + IncAll) != 0 THEN (CAST((Inc10 + W4CBAll)-(W4CBCB + Inc10) AS FLOAT) / CAST((Inc10 + W4CBAll) AS FLOAT)) * 100 ELSE 1 END AS BasarisizOrani,"
            + "Inc10,IncAll,W4CBAll,W4CBCB "
            + " FROM #customerBased2) tb )"
            + "temp) tb2 ) tb3 ");

    /**
     * Totals over the rows kept in #customerBased3, with ratios recomputed from summed counts
     * rather than averaged per row: rows with CagriSayisi 10/cevaplanan 8 and 30/3 give
     * CevaplamaOrani 11/40*100 = 27.5, not the mean 45. The value filters are appended after FROM,
     * so the same predicates apply again here.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT, SUM(CagriSayisi) AS CagriSayisi, SUM(IletisimSayisi) AS IletisimSayisi, SUM(cevaplanan) AS cevaplanan,"
            + " CASE WHEN SUM(CagriSayisi)=0 THEN 0 ELSE ((CAST(SUM(cevaplanan) AS FLOAT)/SUM(CagriSayisi)) * 100 ) END AS CevaplamaOrani,"
            + " SUM(BasarisizIletisimSayisi) AS BasarisizIletisimSayisi, CASE WHEN SUM(W4CBAll + IncAll) =0 THEN 0 ELSE (SUM(CAST((Inc10 + W4CBAll)-(W4CBCB + Inc10) AS FLOAT)) / SUM(CAST((Inc10 + W4CBAll) AS FLOAT)) *100) END AS BasarisizOrani,"
            + " SUM(basariliGeriDonus) AS basariliGeriDonus,"
            + " CASE WHEN SUM(W4CBAll)=0 THEN 0 ELSE ((CAST(SUM(W4CBCB) AS FLOAT)/SUM(W4CBAll))*100) END AS GeriDonusOrani,"
            + " CASE WHEN SUM(W4CBAll + Inc10)=0 THEN 0 ELSE((CAST(SUM(W4CBCB + Inc10) AS FLOAT) / SUM(Inc10 + W4CBAll)) * 100) END AS BasariOrani"
            + " FROM #customerBased3");

    /**
     * Runs the list batch first, because it creates #customerBased3, and then the totals query
     * over that table; the caller gets the page under "list" and the totals under "count".
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request) {

        Map<String, Object> result = new HashMap<>();

        StringBuilder query = queryCreator(request);
        // Each row of the final select from #customerBased3 becomes one entity; the column labels
        // read here must match the aliases built in query7.
        List<CustomerBasedPerformanceReportEntity> list = jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> CustomerBasedPerformanceReportEntity.builder()
                        .customer(resultSet.getString("Musteri"))
                        .callCount(resultSet.getInt("CagriSayisi"))
                        .answeredCount(resultSet.getInt("cevaplanan"))
                        .callBackCount(resultSet.getInt("basariliGeriDonus"))
                        .groupId(resultSet.getString("grid"))
                        .contactCount(resultSet.getInt("IletisimSayisi"))
                        .answerRatio(resultSet.getDouble("CevaplamaOrani"))
                        .unsuccessfulContactCount(resultSet.getInt("BasarisizIletisimSayisi"))
                        .unsuccessfulContactRatio(resultSet.getDouble("BasarisizOrani"))
                        .callBackRatio(resultSet.getDouble("GeriDonusOrani"))
                        .successRatio(resultSet.getDouble("BasariOrani"))
                        .build());

        // An aggregate query with no GROUP BY always yields exactly one row, as queryForObject
        // requires, even when no group matched; COUNT is then 0 and the sums are NULL, which JDBC
        // getInt and getDouble read as 0.
        PerformanceReportCounts counts = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(),
                (resultSet, rowNum) -> PerformanceReportCounts.builder()
                        .rowCount(resultSet.getLong("COUNT"))
                        .incomingCallCount(resultSet.getInt("CagriSayisi"))
                        .contactCount(resultSet.getInt("IletisimSayisi"))
                        .answeredContactCount(resultSet.getInt("cevaplanan"))
                        .answeredContactRatio(resultSet.getDouble("CevaplamaOrani"))
                        .unsuccessfulContactCount(resultSet.getInt("BasarisizIletisimSayisi"))
                        .unsuccessfulContactRatio(resultSet.getDouble("BasarisizOrani"))
                        .callBackCount(resultSet.getInt("basariliGeriDonus"))
                        .callBackRatio(resultSet.getDouble("GeriDonusOrani"))
                        .totalSuccessRatio(resultSet.getDouble("BasariOrani"))
                        .build());

        result.put("list", list);
        result.put("count", counts);
        return result;
    }

    /**
     * Drops all three temp tables in one statement, so it belongs after getCallList has created
     * them in the same session.
     */
    @Override
    public void deleteTempTables() {
        jdbcTemplate.update("DROP TABLE #customerBased; DROP TABLE #customerBased2; DROP TABLE #customerBased3;");
    }

    /**
     * Count query text followed by the same value-filter text used when #customerBased3 was
     * filled, logged at debug level through getLogger.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {

        StringBuilder query = new StringBuilder();
        query.append(countQuery)
                .append(addFilterValuesToQuery(request));

        getLogger().debug("QUERY::  " + query);
        return query;
    }

    /**
     * Joins the seven fragments with the FilterSelector clauses in a fixed order (incoming, W4CB,
     * incoming, incoming, W4CB, W4CB), each clause landing after the FROM of its own table. The
     * "ic." and "WaitingForCallback." prefixes are stripped because the batch names the tables
     * without aliases; String.replace is literal and case-sensitive, so only those exact prefixes
     * go.
     */
    private StringBuilder queryCreator(CallListReportRequest request) {
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        StringBuilder valueFilterString = addFilterValuesToQuery(request);
        StringBuilder query = new StringBuilder();

        query.append(query1)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query2)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query3)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query4)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query5)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query6)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query7);
        // The number clause is appended only when present; it lands after the closing "tb3" of the
        // #customerBased3 select.
        if (clause.getNumber() != null) {
            query.append(clause.getNumber());
        }

        // When the number clause is non-empty it is taken to have opened the WHERE, so the value
        // filters' leading WHERE becomes AND, e.g. " WHERE  (CagriSayisi BETWEEN 5 AND 10) "
        // becomes " AND  (CagriSayisi BETWEEN 5 AND 10) "; replace changes every WHERE in that
        // text. Paging with start 20 and length 10 returns rows 21 to 30, and SQL Server accepts
        // OFFSET only after an ORDER BY, which orderByClauseForListReport always supplies.
        query.append(
                        (Objects.nonNull(clause.getNumber()) && clause.getNumber().length() > 0)
                                ? valueFilterString.toString().replace("WHERE", "AND") : valueFilterString)
                .append(" select * from #customerBased3 ")
                .append(" ORDER BY ")
                .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ")
                .append(request.getStart())
                .append(" ROWS FETCH NEXT ")
                .append(request.getLength())
                .append(" ROWS ONLY");

        getLogger().debug("QUERY::  " + query.toString());
        return query;
    }

    /**
     * Maps a grid column index and direction to a column of #customerBased3; only the fixed column
     * names and the keywords asc or desc, in any case, ever reach the SQL. A null index, any other
     * keyword, or an index outside 0–9 falls back to " Musteri asc"; index 4 with "DESC" gives "
     * CevaplamaOrani DESC".
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" Musteri asc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc")
                || orderSortKeyword.equalsIgnoreCase("desc"))) {
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" Musteri ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" CagriSayisi ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" IletisimSayisi ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" cevaplanan ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" CevaplamaOrani ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" BasarisizIletisimSayisi ").append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append(" BasarisizOrani ").append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append(" basariliGeriDonus ").append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append(" GeriDonusOrani ").append(orderSortKeyword);
                    break;
                case 9:
                    orderByBuild.append(" BasariOrani ").append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append(" Musteri asc");
                    break;
            }
        } else {
            orderByBuild.append(" Musteri asc");
        }
        return orderByBuild;
    }

    /**
     * Turns the value filters into a WHERE of BETWEEN ranges joined by AND, with ids 1 to 9 each
     * mapped to one #customerBased3 column and the ratio columns cast to FLOAT; min and max are
     * appended as given. A null or empty list gives an empty builder. Filters {1, 5, 10} and {4,
     * 50, 100} give " WHERE  (CagriSayisi BETWEEN 5 AND 10)  AND  (CAST(CevaplamaOrani AS FLOAT)
     * BETWEEN 50 AND 100) ".
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();

        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (CagriSayisi BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    // The separator is added only when another filter follows, whatever that
                    // filter's id turns out to be.
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (IletisimSayisi BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (cevaplanan BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (CAST(CevaplamaOrani AS FLOAT) BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (BasarisizIletisimSayisi BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (CAST(BasarisizOrani AS FLOAT) BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (basariliGeriDonus BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (CAST(GeriDonusOrani AS FLOAT) BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (CAST(BasariOrani AS FLOAT) BETWEEN ");
                    result.append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // When the last filter has an id outside 1–9 it adds nothing, so the separator left by the
        // filter before it is trimmed off here.
        if (result.toString().endsWith(" AND ")) {
            result.setLength(result.length() - " AND ".length());
        }
        // When no filter id matched, only " WHERE " remains; it is cleared so callers get empty
        // text instead of a bare WHERE.
        if (result.toString().trim().equals("WHERE")) {
            result.setLength(0);
        }
        return result;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor.
     */
    public CustomerBasedPerformanceReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
