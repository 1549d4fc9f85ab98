/*
 * Builds and runs SQL Server reports over incoming calls that were routed through hunt groups,
 * with one row per hunt group. Two row mappers turn the results into entities: getCallList returns
 * one page of group rows, and getTotal returns grand totals over every rank. Both builders stitch
 * the same chain of SQL fragments into a DATA common table expression. That text is wrapped in a
 * DENSE_RANK query whose ordering comes from the request. The optional value filters are applied
 * before ranking, so ranks run without gaps over the filtered rows. Both builders also add the
 * same hunt-group and call-type conditions to the incoming where clause.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerAllGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository whose only state is the injected JdbcTemplate and the fixed SQL fragments
 * below; the fragments are only appended from, never modified, so every call starts from the same
 * text.
 */
@Repository
public class HuntExternalCallerAllGroupRepository implements IHuntExternalCallerAllGroupRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Opens the DATA common table expression; its closing parenthesis is the last character of
     * closeSelect.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");
    /**
     * Produces one row per incoming call, so INTERNALLEGCOUNT is a constant 1 that sums to the leg
     * count. RECEIVED is 1 when the call's user differs from the hunt group id.
     * HUNTSUBSCRIBERCOUNT counts distinct (USERID, EXTENSION) member pairs with member STATUS > 0
     * and user STATUS = 1. The caller's where clause and extra conditions are appended directly
     * after the final join.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" SELECT COALESCE(COMPANYNAME, ' ') PERSONNEL, (SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) AS HUNTGROUP, '2HUNT-GROUP'           HUNTTYPE, CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, 1                    AS INTERNALLEGCOUNT, DURATION             AS INTERNALDURATION, (SELECT COUNT(*) FROM (SELECT DISTINCT h.USERID, EXTENSION FROM HuntMembers h LEFT JOIN USERS U ON h.USERID=U.USERID WHERE h.HUNTID = ic.HUNTGROUPID AND h.STATUS > 0 AND U.STATUS = 1 ) SUBCOUNT )   AS HUNTSUBSCRIBERCOUNT, CASE WHEN ic.HUNTGROUPID != u.USERID THEN 1 ELSE 0 END            RECEIVED, CASE WHEN ic.HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), u.USERID) ELSE '' END           RECEIVERNAME, ic.HUNTGROUPID, u.USERID, u.EMPLOYEERECORDNUMBER, u.TITLE, d.DEPARTMENTNAME, s.SITENAME, c.COMPANYNAME, d.DEPARTMENTID, s.SITEID, c.COMPANYID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON u.USERID = ic.USERID LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID ");
    /**
     * Three nested levels: the innermost sums per receiver, the middle uses FIRST_VALUE ordered by
     * RECEIVED DESC to pick the receiver with most calls per group, and the outer sums per group.
     * AVGDURATION divides duration by legs minus unanswered, for example 600 / (10 - 4) = 100.
     * ANSWEREDRATIO is a fraction, for example 6 / 10 = 0.6000. Both fall back to 0 instead of
     * dividing by zero.
     */
    private final StringBuilder select = new StringBuilder(" SELECT HUNTGROUP, HUNTTYPE, SUM(ANSWERED)          ANSWERED, SUM(UNANSWERED)        UNANSWERED, SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, SUM(INTERNALDURATION)  INTERNALDURATION, MAX(HUNTGROUPMAXRECEIVER)        MAXRECEIVED, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS      AVGDURATION, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END   ANSWEREDRATIO, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO FROM ( SELECT *, FIRST_VALUE(RECEIVERNAME) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXRECEIVERNAME, FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXEMPLOYEERECORDNUMBER, FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC) MAXTITLE, MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP)                              HUNTGROUPMAXRECEIVER FROM (SELECT DISTINCT HUNTGROUP, HUNTTYPE, RECEIVERNAME, EMPLOYEERECORDNUMBER, TITLE, HUNTSUBSCRIBERCOUNT, HUNTGROUPID, SUM(RECEIVED) AS RECEIVED, SUM(ANSWERED)   AS ANSWERED, SUM(UNANSWERED) AS UNANSWERED, SUM(INTERNALLEGCOUNT) AS INTERNALLEGCOUNT, SUM(INTERNALDURATION) AS INTERNALDURATION FROM ( ");
    /**
     * Closes the per-receiver level A, the window level B and the per-group level C, then ends the
     * DATA expression.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, RECEIVERNAME, RECEIVED, EMPLOYEERECORDNUMBER,TITLE, HUNTSUBSCRIBERCOUNT) B  ) C GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, HUNTSUBSCRIBERCOUNT) ");
    /**
     * Begins the ranking wrapper; the ORDER BY inside DENSE_RANK must be appended right after this
     * fragment.
     */
    private final StringBuilder selectOutput = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * E is the plain DATA result, and the value filter WHERE clause is appended after it so that
     * filtering happens before the ranks are computed.
     */
    private final StringBuilder closeOutput = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) E ");

    /**
     * Closes the ranked derived table F, which the DENSERANK range condition then filters.
     */
    private final StringBuilder close = new StringBuilder(" ) F ");

    /**
     * Aggregates the ranked rows into a single row. RCOUNT is the highest dense rank, which is the
     * number of distinct rank positions rather than the row count when ties share a rank. The
     * averages and ratios repeat the per-group formulas over all rows.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, SUM(ANSWERED)     GRANDANSWERED, SUM(UNANSWERED)   GRANDUNANSWERED, SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS GRANDAVGDURATION, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDANSWEREDRATIO, CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END GRANDUNANSWEREDRATIO FROM ( ");
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) G ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the paged query and maps each ranked hunt group row; an empty or null HUNTGROUP name is
     * shown as "?".
     */
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> HuntCalleeEntity.builder()
                .huntGroup(StringUtils.isEmpty(rs.getString("HUNTGROUP")) ? "?" : rs.getString("HUNTGROUP"))
                .huntType(rs.getString("HUNTTYPE"))
                .huntId(rs.getLong("HUNTGROUPID"))
                .answeredCount(rs.getLong("ANSWERED"))
                .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                .unansweredCount(rs.getLong("UNANSWERED"))
                .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                .internalLegCount(rs.getLong("INTERNALLEGCOUNT"))
                .internalDuration(rs.getLong("INTERNALDURATION"))
                .averageDuration(rs.getDouble("AVGDURATION"))
                .personnel(rs.getString("MAXRECEIVERNAME"))
                .employeeRecordNumber(rs.getString("MAXEMPLOYEERECORDNUMBER"))
                .title(rs.getString("MAXTITLE"))
                .huntGroupMemberCount(rs.getInt("HUNTSUBSCRIBERCOUNT"))
                .denseRank(rs.getInt("DENSERANK")).build());
    }

    /**
     * Runs the totals query; an aggregate without GROUP BY always returns exactly one row, and SQL
     * NULL sums map to 0 through getLong and getDouble.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfHuntGroupReport.builder()
                .answeredCount(rs.getLong("GRANDANSWERED"))
                .answeredRatio(rs.getDouble("GRANDANSWEREDRATIO"))
                .unansweredCount(rs.getLong("GRANDUNANSWERED"))
                .unansweredRatio(rs.getDouble("GRANDUNANSWEREDRATIO"))
                .internalLegCount(rs.getLong("GRANDINTERNALLEGCOUNT"))
                .internalDuration(rs.getLong("GRANDINTERNALDURATION"))
                .averageDuration(rs.getDouble("GRANDAVGDURATION"))
                .rCount(rs.getLong("RCOUNT")).build());
    }

    /**
     * Assembles the paged query. The page bounds come from start and length: for start 0 and
     * length 25 the condition is DENSERANK BETWEEN 1 AND 25. Tied rows share a rank, so a page can
     * hold more than length rows.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The final ORDER BY uses the same column and direction as the DENSE_RANK ordering, so
        // rows come back in rank order.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        // Order matters here. The hunt-group and call-type conditions must follow the incoming
        // where clause, and the value filters must follow closeOutput. The rank range and ORDER BY
        // must come after close, because F is the table they refer to.
        query.append(with).append(select).append(innerSelectForIncoming).append(
                clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 AND ic.CALLTYPE  != 6 ")
                .append(closeSelect).append(selectOutput).append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(closeOutput)
                .append(addFilterValuesToCount(request)).append(close)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart().intValue() + 1).append(" AND ")
                .append(request.getStart().intValue() + request.getLength().intValue()).append(orderBy).append(order);

        // The query text is only formatted when debug logging is enabled.
        if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug(String.format("QUERY:: %s", query));
        }
        return query;
    }

    /**
     * Assembles the same ranked query as reportBuilder, but without a final ORDER BY. It wraps
     * that query in selectGrandTotal and keeps every rank through the range 0 to
     * Integer.MAX_VALUE, so the totals cover all filtered groups and ignore paging.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The grand total fragment has to come before selectOutput so that its FROM ( opens around
        // the whole ranked query; closeGrandTotal then names that derived table G.
        query.append(with).append(select).append(innerSelectForIncoming).append(
                clauses.getIncoming()).append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ic.HUNTGROUPID) = 2 AND ic.CALLTYPE  != 6 ")
                .append(closeSelect)
                .append(selectGrandTotal).append(selectOutput).append(orderBy)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(closeOutput)
                .append(addFilterValuesToCount(request)).append(close)
                .append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ")
                .append(Integer.MAX_VALUE).append(closeGrandTotal);
        if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }
        return query;
    }

    // Only plain numbers may reach the SQL text; anything else becomes a NULL literal.
    private String numericLiteral(String value) {
        // The pattern allows an optional leading minus and an optional decimal part: " 12.5 "
        // becomes "12.5", while "1e3", ".5" and null become NULL. Because a BETWEEN with a NULL
        // bound is never true, such a filter matches no rows.
        if (value != null && value.trim().matches("-?\\d+(\\.\\d+)?")) {
            return value.trim();
        }
        return "NULL";
    }

    /**
     * Turns the request's value filters into one WHERE clause that is applied to the DATA rows
     * before ranking. It returns an empty builder when there are no filters.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The loop stops at the first filter whose id is outside 1 to 8, so any filters after
            // it are ignored even if their ids are valid.
            for (int i = 0; i < request.getValueFilters().size()
                    && request.getValueFilters().get(i).getId() > 0
                    && request.getValueFilters().get(i).getId() < 9;
                 i++) {
                // The first filter opens the clause with WHERE and each later one is joined with
                // AND, so all filters must match.
                result.append(i != 0 ? " AND " : " WHERE ");
                if (request.getValueFilters().get(i).getId() == 1) {
                    // Ids 1, 2, 4, 6 and 8 pass their bounds through numericLiteral, so only plain
                    // numbers reach the SQL.
                    result.append(" (INTERNALLEGCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (ANSWERED BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    // Ratio bounds are given in percent and scaled to the stored fraction: "60"
                    // becomes 0.6. A null bound throws NullPointerException and a non-numeric one
                    // throws NumberFormatException, which ends the whole report call.
                    result.append(" (ANSWEREDRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (UNANSWERED BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (UNANSWEREDRATIO BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (INTERNALDURATION BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    // AVGDURATION bounds are seconds and are not scaled: "500" stays 500.0.
                    result.append(" (AVGDURATION BETWEEN ").append(Double.parseDouble(request.getValueFilters().get(i).getMin())).append(" AND ").append(Double.parseDouble(request.getValueFilters().get(i).getMax())).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (HUNTSUBSCRIBERCOUNT BETWEEN ").append(numericLiteral(request.getValueFilters().get(i).getMin())).append(" AND ").append(numericLiteral(request.getValueFilters().get(i).getMax())).append(")");
                }
            }
        }
        return result;
    }

    /**
     * Builds the final ORDER BY text from a column index and direction. A null index, an index
     * outside 0 to 9, or a keyword that is not asc or desc (any case) gives an ascending HUNTGROUP
     * order. The keyword is appended exactly as given.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo)
                || rowNo < 0
                || rowNo > 9) {
            orderKey.append(" HUNTGROUP ");
        } else if (Objects.nonNull(orderKeyword)
                && (orderKeyword.equalsIgnoreCase("asc")
                || orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                case 0:
                    // Every other column adds HUNTGROUP as a second key so that equal values still
                    // sort in a fixed order.
                    orderKey.append(" HUNTGROUP ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" INTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 2: // Answered
                    orderKey.append(" ANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 3: // Answered ratio
                    orderKey.append(" ANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 4: //unanswered
                    orderKey.append(" UNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 5: //unanswered ratio
                    orderKey.append(" UNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 6: // internaldur
                    orderKey.append(" INTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 7: // AVGDURATION
                    orderKey.append(" AVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 8: // HUNTSUBSCRIBERCOUNT
                    orderKey.append(" HUNTSUBSCRIBERCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 9:
                    // receiver
                    orderKey.append(" MAXRECEIVERNAME ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                default:
                    orderKey.append(" HUNTGROUP ");
                    break;
            }

        } else {
            orderKey.append(" HUNTGROUP ");
        }

        return orderKey;
    }

    /**
     * Builds the ordering inside DENSE_RANK with the same mapping as setOrderAndSort. Rows that
     * tie on every key get the same rank, so the page ranges count tied groups once.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo)
                || rowNo < 0
                || rowNo > 9) {
            orderKey.append(" HUNTGROUP ");
        } else if (Objects.nonNull(orderKeyword)
                && (orderKeyword.equalsIgnoreCase("asc")
                || orderKeyword.equalsIgnoreCase("desc"))) {
            // Index 0 ranks by name alone, so only groups with the same name share a rank; the
            // other indexes rank by value and then by name.
            switch (rowNo) {
                case 0:
                    orderKey.append(" HUNTGROUP ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" INTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 2: // Answered
                    orderKey.append(" ANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 3: // Answered ratio
                    orderKey.append(" ANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 4: //unanswered
                    orderKey.append(" UNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 5: //unanswered ratio
                    orderKey.append(" UNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 6: // internaldur
                    orderKey.append(" INTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 7: // AVGDURATION
                    orderKey.append(" AVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 8: // HUNTSUBSCRIBERCOUNT
                    orderKey.append(" HUNTSUBSCRIBERCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                case 9:
                    // receiver
                    orderKey.append(" MAXRECEIVERNAME ").append(orderKeyword).append(", HUNTGROUP ");
                    break;
                default:
                    orderKey.append(" HUNTGROUP ");
                    break;
            }

        } else {
            orderKey.append(" HUNTGROUP ");
        }

        return orderKey;
    }

    /**
     * The JdbcTemplate is passed in through the constructor, and both query methods depend on it.
     */
    public HuntExternalCallerAllGroupRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
