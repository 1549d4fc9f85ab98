/*
 * Builds and runs one SQL report over the Outgoingcalls and Incomingcalls tables for a duration
 * chart. getDurationCosts passes the request to queryBuilder, which picks the tables from the
 * request direction and one of two query shapes from the call status list. When the status list
 * contains 0, the query yields a single row of missed, freud, busy and fault totals. Otherwise it
 * yields one row per minute bucket and answer code. Both methods test the same status condition,
 * so the SQL shape and the row mapper always match.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDurationReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DurationReportNuxtRepository implements IDurationReportNuxtRepository, LoggerSupport {
    /**
     * Direction codes matched against getDirection in queryBuilder's switch; any other value takes
     * the default branch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private JdbcTemplate jdbcTemplate;
    /**
     * SQL fragments shared by every call; queryBuilder only copies their text into a fresh builder
     * and never changes them, so each query starts from the same pieces.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Per-bucket aggregate head; queryBuilder appends the where text, GROUP BY and ORDER BY, and
     * these aliases are the column names the per-minute row mapper reads.
     */
    private final StringBuilder incomingQuery = new StringBuilder("SELECT DURATION/60 AS minute, COUNT(*) AS" +
            " callleg, SUM(ic" +
            ".DURATION) AS " +
            "duration, SUM(ic" +
            ".COST) AS cost, " +
            "ic.ANSWERCODE AS " +
            "answercode " +
            "FROM Incomingcalls ic ");
    /**
     * Same columns and aliases as incomingQuery, read from Outgoingcalls under the oc alias that
     * the appended ANSWERCODE filter refers to.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT DURATION/60 AS minute, COUNT(*) AS callleg, SUM(oc" +
            ".DURATION) AS duration, SUM(oc" +
            ".COST) AS cost," +
            " oc.ANSWERCODE AS answercode FROM Outgoingcalls oc ");
    private final StringBuilder missedQueryStart = new StringBuilder("DECLARE @minimum int; " +
            "SET " +
            "@minimum=(SELECT " +
            "CONVERT(INT," +
            " (SELECT " +
            "PVALUE " +
            "FROM " +
            "Properties WHERE " +
            "PKEY = " +
            "'MinimumMissedDuration'))) " +
            "SELECT  " +
            "COUNT(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0" +
            " AND ANSWERCODE = 20 " +
            "THEN 1 ELSE NULL END) AS missedcount, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND " +
            "ISFAULT = 0 AND ANSWERCODE = 20 THEN DURATION ELSE 0 END) " +
            "missedduration, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0 AND" +
            " ANSWERCODE = 20 THEN COST ELSE 0 END) missedcost," +
            " " +
            "COUNT(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0 " +
            "AND ANSWERCODE = 30 AND DURATION <= @minimum THEN 1 ELSE NULL END) AS " +
            "freudcount," +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0 AND" +
            " ANSWERCODE = 30 AND DURATION <= @minimum THEN DURATION ELSE 0 END) " +
            "freudduration, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0 AND" +
            " ANSWERCODE = 30 AND DURATION <= @minimum THEN COST ELSE 0 END) freudcost," +
            " " +
            "COUNT(CASE WHEN CAUSECODE = 17 THEN 1 ELSE NULL END) AS busycount, " +
            "SUM(CASE WHEN CAUSECODE = 17 THEN DURATION ELSE 0 END) busyduration, SUM" +
            "(CASE " +
            "WHEN CAUSECODE = 17 THEN " +
            "COST ELSE 0 END) busycost, COUNT" +
            "(CASE" +
            " WHEN ISFAULT = 1 THEN 1 ELSE NULL END) AS faultcount, SUM(CASE WHEN " +
            "ISFAULT " +
            "= 1 THEN " +
            "DURATION ELSE 0 END) AS faultduration, SUM(CASE WHEN ISFAULT = 1 THEN COST" +
            " " +
            "ELSE 0 END) AS faultcost ");

    /**
     * The where clause from CallListFilterSelectorNuxt is placed straight after each FROM, once
     * for each table queried.
     */
    private StringBuilder queryBuilder(CallListReportNuxtRequest callListReportRequest) {
        final CallReportWhereClauses where = CallListFilterSelectorNuxt.createWhereClause(callListReportRequest);
        StringBuilder countQuery = new StringBuilder();
        switch (callListReportRequest.getDirection()) {
            case OUTGOING:
                // A non-null status list holding 0 selects the totals query, while a null list or
                // one without 0 gets the per-minute query; getDurationCosts repeats this test to
                // choose its mapper.
                if (callListReportRequest.getCallStatus() != null && callListReportRequest.getCallStatus().contains(0)) {
                    countQuery.append(missedQueryStart).append(" FROM Outgoingcalls oc ").append(where.getOutgoing());
                } else {
                    // A positive callDurationMin joins an ANSWERCODE=10 condition onto the where
                    // text: "30" adds it, while "0", "-5" or null do not, and a non-numeric string
                    // makes Integer.parseInt throw NumberFormatException. Rows group by
                    // DURATION/60 and answer code and sort by that bucket, so for integer
                    // durations 125 falls in bucket 2.
                    countQuery.append(outgoingQuery).append(where.getOutgoing()).append((callListReportRequest.getCallDurationMin() != null &&
                             Integer.parseInt(callListReportRequest.getCallDurationMin()) > 0) ?  " AND oc.ANSWERCODE=10" : "")
                            .append(groupBy).append("DURATION/60, oc" +
                            ".ANSWERCODE ")
                            .append(orderBy).append("minute").append(" asc ");
                }
                break;
            case INCOMING:
                if (callListReportRequest.getCallStatus() != null && callListReportRequest.getCallStatus().contains(0)) {
                    countQuery.append(missedQueryStart).append(" FROM Incomingcalls ic ").append(where.getIncoming());
                } else {
                    countQuery.append(incomingQuery).append(where.getIncoming()).append((callListReportRequest.getCallDurationMin() != null &&
                            Integer.parseInt(callListReportRequest.getCallDurationMin()) > 0) ? " AND ic.ANSWERCODE=10" : "")
                            .append(groupBy).append("DURATION/60, ic" +
                            ".ANSWERCODE ")
                            .append(orderBy).append("minute").append(" asc ");
                }
                break;
            case ALL:
                // ALL: the outgoing and incoming rows, summed
                if (callListReportRequest.getCallStatus() != null && callListReportRequest.getCallStatus().contains(0)) {
                    // Both tables are cut to the same five columns and joined with UNION ALL,
                    // which keeps duplicate rows, so the totals cover every matching call from
                    // either side.
                    countQuery.append(missedQueryStart).append(" FROM (SELECT CAUSECODE, ISFAULT, ANSWERCODE, DURATION, COST FROM Outgoingcalls oc ").append(where.getOutgoing())
                            .append(union).append("SELECT CAUSECODE, ISFAULT, ANSWERCODE, DURATION, COST FROM Incomingcalls ic ").append(where.getIncoming()).append(") U");
                } else {
                    // Computed once because the answer filter goes onto both halves of the union.
                    boolean answered = callListReportRequest.getCallDurationMin() != null && Integer.parseInt(callListReportRequest.getCallDurationMin()) > 0;
                    // Grouping runs over the unioned rows U, so a bucket and answer code found in
                    // both tables come back as one row with counts and sums added together.
                    countQuery.append("SELECT DURATION/60 AS minute, COUNT(*) AS callleg, SUM(DURATION) AS duration, SUM(COST) AS cost, ANSWERCODE AS answercode FROM (")
                            .append("SELECT DURATION, COST, ANSWERCODE FROM Outgoingcalls oc ").append(where.getOutgoing()).append(answered ? " AND oc.ANSWERCODE=10" : "")
                            .append(union).append("SELECT DURATION, COST, ANSWERCODE FROM Incomingcalls ic ").append(where.getIncoming()).append(answered ? " AND ic.ANSWERCODE=10" : "")
                            .append(") U").append(groupBy).append("DURATION/60, ANSWERCODE ")
                            .append(orderBy).append("minute").append(" asc ");
                }
                break;
            // Any other direction produces an empty query string.
            default:
                countQuery = new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Runs the built SQL through JdbcTemplate and maps every row. For the totals row, getLong and
     * getDouble return 0 for SQL NULL, so a SUM over no matching calls reads as 0.
     */
    @Override
    public List<DurationCost> getDurationCosts(CallListReportNuxtRequest request) {
        StringBuilder countQuery = queryBuilder(request);
        if (request.getCallStatus() != null && request.getCallStatus().contains(0)) {
            return jdbcTemplate.query(countQuery.toString(), (response, rowNum) -> DurationCost.builder()
                    .missedCount(response.getLong("missedcount"))
                    .missedDuration(response.getLong("missedduration"))
                    .missedCost(response.getDouble("missedcost"))
                    .busyCost(response.getDouble("busycost"))
                    .busyCount(response.getLong("busycount"))
                    .busyDuration(response.getLong("busyduration"))
                    .freudCost(response.getDouble("freudcost"))
                    .freudCount(response.getLong("freudcount"))
                    .freudDuration(response.getLong("freudduration"))
                    .faultCost(response.getDouble("faultcost"))
                    .faultDuration(response.getLong("faultduration"))
                    .faultCount(response.getLong("faultcount"))
                    .build());
        } else {
            // One DurationCost per minute bucket and answer code, in the ascending bucket order
            // set by the ORDER BY.
            return jdbcTemplate.query(countQuery.toString(), (response, rowNum) -> DurationCost.builder()
                    .count(response.getLong("callleg"))
                    .duration(response.getLong("duration"))
                    .cost(response.getDouble("cost"))
                    .minute(response.getInt("minute"))
                    .answerCode(response.getInt("answercode"))
                    .build());
        }
    }

    /**
     * Receives the JdbcTemplate that getDurationCosts uses for every query.
     */
    public DurationReportNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


}
