/*
 * Builds and runs two SQL Server queries over internal calls whose hunt-group target is a user
 * with USERTYPE 2. One query returns a paged list with a row per hunt group; the other returns a
 * single grand-total row. Both start from the same DATA CTE, assembled by concatenating the fixed
 * fragments held in the fields with the request's WHERE clause, value filters and sort choice. The
 * list ranks the filtered DATA rows with DENSE_RANK and keeps one window of ranks, while the total
 * sums those ranked rows and reports the highest rank for paging.
 */
package com.evberex.communicationsuite.repositories.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerAllGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class HuntInternalCallerAllGroupRepository implements IHuntInternalCallerAllGroupRepository, LoggerSupport {

    /**
     * Set once by the constructor; every query in this class runs through it.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Opens the DATA CTE; the final closing parenthesis of closeSelect ends it.
     */
    private final StringBuilder with = new StringBuilder(" WITH DATA AS ( ");

    /**
     * Produces one row per internal call leg, joined to the user who started it. ANSWERED is 1
     * only for ANSWERCODE 10 and UNANSWERED only for codes of 20 or more, so legs with other codes
     * count in neither. RECEIVED and RECEIVERNAME are set only when the starter is not the hunt
     * group itself. When the starter is the hunt group, RECEIVERNAME is an empty string.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
        " SELECT CASE WHEN HUNTGROUPID = u.USERID THEN " +
            "CONCAT(CONCAT('0Unanswered', '-'), c.COMPANYID) " +
            "ELSE CONCAT(CONCAT(COALESCE(COMPANYNAME, ' '), '-'), c.COMPANYID) END " +
            "PERSONNEL, " +
            "(SELECT FIRSTNAME FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) AS HUNTGROUP, " +
            "'2HUNT-GROUP'           HUNTTYPE, " +
            "CASE WHEN (ANSWERCODE = 10) THEN 1 ELSE 0 END  ANSWERED, " +
            "CASE WHEN (ANSWERCODE >= 20) THEN 1 ELSE 0 END UNANSWERED, " +
            "1                    AS INTERNALLEGCOUNT, " +
            "DURATION             AS INTERNALDURATION, " +
            "(SELECT COUNT(h.USERID) FROM HuntMembers h WHERE h.HUNTID = HUNTGROUPID AND h.STATUS = 1)  " +
            "AS HUNTSUBSCRIBERCOUNT, " +
            "CASE WHEN HUNTGROUPID != u.USERID THEN 1 ELSE 0 END           RECEIVED, " +
            "CASE WHEN HUNTGROUPID != u.USERID THEN CONCAT(CONCAT(COALESCE(u.FIRSTNAME, ' '), '-'), " +
            "u.USERID) ELSE '' END          RECEIVERNAME, " +
            "HUNTGROUPID, " +
            "u.USERID, " +
            "u.EMPLOYEERECORDNUMBER, " +
            "u.TITLE, " +
            "d.DEPARTMENTNAME, " +
            "s.SITENAME, " +
            "c.COMPANYNAME, " +
            "d.DEPARTMENTID, " +
            "s.SITEID, " +
            "c.COMPANYID " +
            "FROM " +
            "Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN Users u ON u.USERID = ints.STARTERUSERID " +
            "LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID "
    );

    /**
     * Three nested levels over the per-leg rows. The innermost sums legs per hunt group and
     * receiver. The middle uses FIRST_VALUE ordered by RECEIVED DESC to pick the receiver with the
     * most received calls in each hunt group. The outer level regroups to one row per hunt group.
     * AVGDURATION divides only by legs not marked unanswered, e.g. 10 legs, 3 unanswered and 700
     * duration give 700 / 7 = 100. The ratios use decimal division, e.g. 6 answered of 10 gives
     * 0.6.
     */
    private final StringBuilder select = new StringBuilder(
        " SELECT HUNTGROUP, HUNTTYPE, SUM(ANSWERED)          ANSWERED, " +
            "SUM(UNANSWERED)        UNANSWERED, " +
            "SUM(INTERNALLEGCOUNT)  INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION)  INTERNALDURATION, " +
            "MAX(HUNTGROUPMAXRECEIVER)       MAXRECEIVED, " +
            "MAXRECEIVERNAME, " +
            "MAXEMPLOYEERECORDNUMBER, " +
            "MAXTITLE, " +
            "HUNTSUBSCRIBERCOUNT, " +
            "HUNTGROUPID, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN " +
            "CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - " +
            "SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
            "ELSE 0 END AS      AVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE " +
            "SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END   ANSWEREDRATIO, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE " +
            "SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END UNANSWEREDRATIO " +
            "FROM ( " +
            "SELECT *, " +
            "FIRST_VALUE(RECEIVERNAME) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC)        MAXRECEIVERNAME, " +
            "FIRST_VALUE(EMPLOYEERECORDNUMBER) OVER ( PARTITION BY " +
            "HUNTGROUP ORDER BY RECEIVED DESC)        MAXEMPLOYEERECORDNUMBER, " +
            "FIRST_VALUE(TITLE) OVER ( PARTITION BY HUNTGROUP ORDER BY RECEIVED DESC) MAXTITLE, " +
            "MAX(RECEIVED) OVER (PARTITION BY HUNTGROUP)                              HUNTGROUPMAXRECEIVER " +
            "FROM (SELECT DISTINCT HUNTGROUP, " +
            "HUNTTYPE, " +
            "RECEIVERNAME, " +
            "EMPLOYEERECORDNUMBER, " +
            "TITLE, " +
            "HUNTSUBSCRIBERCOUNT, " +
            "HUNTGROUPID, " +
            "SUM(RECEIVED) AS RECEIVED, " +
            "SUM(ANSWERED)   AS ANSWERED, " +
            "SUM(UNANSWERED) AS UNANSWERED, " +
            "SUM(INTERNALLEGCOUNT) AS INTERNALLEGCOUNT, " +
            "SUM(INTERNALDURATION) AS INTERNALDURATION " +
            "FROM ( "
    );

    /**
     * Closes the three subqueries opened by select (aliases A, B and C) and then the CTE itself,
     * so it must follow the per-leg fragment and its WHERE text.
     */
    private final StringBuilder closeSelect = new StringBuilder(
        " ) A " +
            "GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, RECEIVERNAME, RECEIVED, EMPLOYEERECORDNUMBER," +
            "TITLE, HUNTSUBSCRIBERCOUNT) B " +
            " ) C GROUP BY HUNTGROUP, HUNTTYPE, HUNTGROUPID, MAXRECEIVERNAME, MAXEMPLOYEERECORDNUMBER, MAXTITLE, " +
            "HUNTSUBSCRIBERCOUNT) "
    );

    /**
     * Wraps DATA so each row gets a DENSERANK computed from the ORDER BY appended after this
     * fragment.
     */
    private final StringBuilder selectOutput = new StringBuilder(
        " SELECT * FROM (SELECT *, DENSE_RANK() OVER ( "
    );

    /**
     * The DENSE_RANK ordering must be appended between selectOutput and this fragment. Value
     * filters appended right after it apply before the outer paging WHERE, so ranks count only
     * rows that pass them.
     */
    private final StringBuilder closeOutput = new StringBuilder(
        " ) AS DENSERANK FROM (SELECT * FROM DATA) E "
    );

    private final StringBuilder close = new StringBuilder(
        " ) F "
    );

    /**
     * Sums the per-hunt-group values with the same average and ratio formulas as select. RCOUNT is
     * the highest dense rank, which the caller can use as the number of ranked positions for
     * paging.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(
        " SELECT MAX(DENSERANK) AS RCOUNT, " +
            "SUM(ANSWERED)     GRANDANSWERED, " +
            "SUM(UNANSWERED)   GRANDUNANSWERED, " +
            "SUM(INTERNALLEGCOUNT) AS GRANDINTERNALLEGCOUNT, SUM(INTERNALDURATION) AS GRANDINTERNALDURATION, " +
            "CASE WHEN (SUM(INTERNALLEGCOUNT) - SUM(UNANSWERED)) > 0 THEN " +
            "CAST(SUM(INTERNALDURATION) / (SUM(INTERNALLEGCOUNT) - " +
            "SUM(UNANSWERED)) AS DECIMAL(19, 4)) " +
            "ELSE 0 " +
            "END AS GRANDAVGDURATION, " +
            "CASE WHEN SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE " +
            "SUM(ANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END " +
            "GRANDANSWEREDRATIO, " +
            "CASE WHEN " +
            "SUM(INTERNALLEGCOUNT) = 0 THEN 0 ELSE " +
            "SUM(UNANSWERED) / CAST(SUM(INTERNALLEGCOUNT) AS DECIMAL(19, 4)) END " +
            "GRANDUNANSWEREDRATIO " +
            "FROM ( "
    );


    /**
     * Closes the subquery opened at the end of selectGrandTotal.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(
        " ) G "
    );

    /**
     * Reused twice in the list query: once inside DENSE_RANK's OVER clause and once for the final
     * page sort.
     */
    private final StringBuilder orderBy = new StringBuilder(
        " ORDER BY "
    );

    /**
     * Runs the paged list query and maps each hunt-group row. A null or empty hunt-group name
     * becomes "?". The personnel, record number and title come from the top receiver chosen by
     * FIRST_VALUE.
     */
    @Override
    public List<HuntCalleeEntity> getCallList(CallListReportRequest reportInput) {

        StringBuilder query = reportBuilder(reportInput);

        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->

            HuntCalleeEntity
                .builder()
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
                .denseRank(rs.getInt("DENSERANK"))
                .build());
    }

    /**
     * Runs the total query. Its outer aggregate has no GROUP BY, so it yields exactly one row as
     * queryForObject requires, even when no call matches. In that case the SQL sums are NULL and
     * getLong and getDouble read them as 0.
     */
    @Override
    public CountsOfHuntGroupReport getTotal(CallListReportRequest reportInput) {

        StringBuilder query = reportTotalBuilder(reportInput);

        return jdbcTemplate.queryForObject(query.toString(),
            (resultSet, l) -> CountsOfHuntGroupReport
                .builder()
                .answeredCount(resultSet.getLong("GRANDANSWERED"))
                .answeredRatio(resultSet.getDouble("GRANDANSWEREDRATIO"))
                .unansweredCount(resultSet.getLong("GRANDUNANSWERED"))
                .unansweredRatio(resultSet.getDouble("GRANDUNANSWEREDRATIO"))
                .internalLegCount(resultSet.getLong("GRANDINTERNALLEGCOUNT"))
                .internalDuration(resultSet.getLong("GRANDINTERNALDURATION"))
                .averageDuration(resultSet.getDouble("GRANDAVGDURATION"))
                .rCount(resultSet.getLong("RCOUNT"))
                .build());
    }


    /**
     * Order of appends matters: CTE, per-leg rows, request WHERE text, hunt-group type
     * restriction, closings, ranking, value filters and then the page window.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {

        // The AND appended after this clause's text only forms valid SQL if that text leaves the
        // per-leg select inside a WHERE condition.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // Computed with the same rules as the DENSE_RANK ordering, so rows inside a page appear in
        // the order they were ranked.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

        // The page keeps ranks start + 1 through start + length, e.g. start 20 and length 10 keep
        // ranks 21 to 30. Rows equal on every ORDER BY key share a rank, so a page can hold more
        // than length rows.
        query.append(with)
            .append(select)
            .append(innerSelectForStarterInternal)
            .append(clauses.getInternalStarter())
            .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")
            .append(closeSelect)
            .append(selectOutput)
            .append(orderBy)
            .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
            .append(closeOutput)
            .append(addFilterValuesToCount(request))
            .append(close)
            .append(" WHERE DENSERANK BETWEEN ")
            .append(request.getStart() + 1)
            .append(" AND ")
            .append(request.getStart() + request.getLength())
            .append(orderBy)
            .append(order);

        // The query text is formatted only when debug logging is on.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Builds the same ranked and filtered rows as reportBuilder, then wraps them in
     * selectGrandTotal instead of paging them.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // The rank window runs from 0 to Integer.MAX_VALUE, so every filtered row reaches the
        // sums. No ORDER BY follows, because the result is a single aggregate row.
        query.append(with)
            .append(select)
            .append(innerSelectForStarterInternal)
            .append(clauses.getInternalStarter())
            .append(" AND (SELECT u2.USERTYPE FROM Users u2 WHERE u2.USERID = ints.HUNTGROUPID) = 2 ")
            .append(closeSelect)
            .append(selectGrandTotal)
            .append(selectOutput)
            .append(orderBy)
            .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
            .append(closeOutput)
            .append(addFilterValuesToCount(request))
            .append(close)
            .append(" WHERE DENSERANK BETWEEN ")
            .append(0)
            .append(" AND ")
            .append(Integer.MAX_VALUE)
            .append(closeGrandTotal);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }

        return query;
    }

    // Only plain numbers are put into the SQL text; anything else becomes NULL.
    private String numericValue(String value) {
        // Accepts an optional minus sign, digits and an optional fraction after trimming, e.g. "
        // 12 " gives "12", while "1e3" or null gives NULL. A BETWEEN with a NULL bound is never
        // true, so a malformed bound filters out every row.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?") ? value.trim() : "NULL";
    }

    /**
     * Turns the request's value filters into a WHERE clause on the per-hunt-group DATA columns.
     * The clause is empty when no filters are given.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        // Filters are read in list order.
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {

                // Ids 1 through 8 each select one column.
                if (request.getValueFilters().get(i).getId() > 0 &&
                    request.getValueFilters().get(i).getId() < 9) {
                    // The first accepted filter always sits at index 0, because any earlier
                    // invalid id has already stopped the loop, so the index alone decides between
                    // WHERE and AND.
                    result.append(i != 0 ? " AND " : " WHERE ");
                } else {
                    // The first id outside 1 to 8 ends the loop, so filters listed after it are
                    // ignored even if their ids are valid.
                    break;
                }

                // Count bounds such as leg totals go through numericValue before entering the SQL
                // text.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (INTERNALLEGCOUNT BETWEEN ")

                        .append(numericValue(request.getValueFilters().get(i).getMin()))
                        .append(" AND ")
                        .append(numericValue(request.getValueFilters().get(i).getMax()))
                        .append(")");

                }

                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (ANSWERED BETWEEN ")
                        .append(numericValue(request.getValueFilters().get(i).getMin()))
                        .append(" AND ")
                        .append(numericValue(request.getValueFilters().get(i).getMax()))
                        .append(")");
                }

                // Ratio bounds arrive as percentages and are divided by 100 to match the 0 to 1
                // ratio columns, e.g. 25 becomes 0.25. A null bound throws NullPointerException
                // and non-numeric text throws NumberFormatException, ending the whole request.
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (ANSWEREDRATIO BETWEEN ")
                        .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
                        .append(" AND ")
                        .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
                        .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (UNANSWERED BETWEEN ")
                        .append(numericValue(request.getValueFilters().get(i).getMin()))
                        .append(" AND ")
                        .append(numericValue(request.getValueFilters().get(i).getMax()))
                        .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (UNANSWEREDRATIO BETWEEN ")
                        .append(Double.parseDouble(request.getValueFilters().get(i).getMin()) / 100)
                        .append(" AND ")
                        .append(Double.parseDouble(request.getValueFilters().get(i).getMax()) / 100)
                        .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (INTERNALDURATION BETWEEN ")
                        .append(numericValue(request.getValueFilters().get(i).getMin()))
                        .append(" AND ")
                        .append(numericValue(request.getValueFilters().get(i).getMax()))
                        .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 7) {
                    // The average-duration bounds are in the same unit as AVGDURATION and are not
                    // scaled. They go through numericValue like the count bounds.
                    result.append(" (AVGDURATION BETWEEN ")
                        .append(numericValue(request.getValueFilters().get(i).getMin()))
                        .append(" AND ")
                        .append(numericValue(request.getValueFilters().get(i).getMax()))
                        .append(")");
                }

                // Compares against the count of hunt members with STATUS 1.
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (HUNTSUBSCRIBERCOUNT BETWEEN ")
                        .append(numericValue(request.getValueFilters().get(i).getMin()))
                        .append(" AND ")
                        .append(numericValue(request.getValueFilters().get(i).getMax()))
                        .append(")");
                }
            }
        }

        return result;
    }

    /**
     * Builds the final ORDER BY for a page. A null index, an index outside 0 to 9, or a keyword
     * other than asc or desc (in any case) falls back to HUNTGROUP ascending, so only those two
     * keywords ever reach the SQL text.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 9) {
            orderKey.append(" HUNTGROUP ");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    // Index 0 sorts by name alone. The other indexes add HUNTGROUP ascending as a
                    // second key to break ties.
                    case 0:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" INTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 2:
                        orderKey.append(" ANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 3:
                        orderKey.append(" ANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 4:
                        orderKey.append(" UNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 5:
                        orderKey.append(" UNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 6:
                        orderKey.append(" INTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 7:
                        orderKey.append(" AVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 8:
                        orderKey.append(" HUNTSUBSCRIBERCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 9:
                        orderKey.append(" MAXRECEIVERNAME ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;

                }
            } else {
                orderKey.append(" HUNTGROUP ");
            }
        }
        return orderKey;
    }

    /**
     * Mirrors setOrderAndSort case for case to build the ordering inside DENSE_RANK. Any change to
     * one must be made to the other, or the rows selected for a page would no longer match the
     * order they are shown in.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 9) {
            orderKey.append(" HUNTGROUP ");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" HUNTGROUP ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" INTERNALLEGCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 2:
                        orderKey.append(" ANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 3:
                        orderKey.append(" ANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 4:
                        orderKey.append(" UNANSWERED ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 5:
                        orderKey.append(" UNANSWEREDRATIO ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 6:
                        orderKey.append(" INTERNALDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 7:
                        orderKey.append(" AVGDURATION ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 8:
                        orderKey.append(" HUNTSUBSCRIBERCOUNT ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    case 9:
                        orderKey.append(" MAXRECEIVERNAME ").append(orderKeyword).append(", HUNTGROUP ");
                        break;
                    default:
                        orderKey.append(" HUNTGROUP ");
                        break;

                }
            } else {
                orderKey.append(" HUNTGROUP ");
            }
        }
        return orderKey;
    }


    /**
     * Spring supplies the JdbcTemplate through this single constructor.
     */
    public HuntInternalCallerAllGroupRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
