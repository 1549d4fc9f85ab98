/*
 * Builds and runs the SQL behind the call duration chart, for either the outgoing or the incoming
 * call table as chosen by the request direction. queryBuilder gets the filter WHERE text from
 * FilterSelector and adds it to one of two fixed SQL shapes. The first is a per-minute histogram.
 * The second, used when the requested call statuses include 0, is a single aggregate row of
 * counts, durations and costs. getDurationCosts tests the status the same way and picks the
 * matching row mapper, so the two methods must stay in step.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.commons;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons.IDurationCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Duration cost report repository class.
 */

@Repository
public class DurationCostReportRepository implements IDurationCostReportRepository, LoggerSupport {

    /**
     * Direction codes compared with request.getDirection(); any other value gives an empty query.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;

    /**
     * Shared SQL fragments: append copies their text into a new builder and nothing here changes
     * them, so every call starts from the same text.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Buckets calls by whole minutes through integer division, so a DURATION of 125 falls in
     * bucket 2 and 59 in bucket 0. The filter, answer code condition, GROUP BY and ORDER BY are
     * added by queryBuilder, so the text ends right after the table alias.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT " +
            "DURATION/60 AS minute, " +
            "COUNT(*) AS count, " +
            "SUM(oc.DURATION) AS duration, " +
            "SUM(oc.COST) AS cost, " +
            "oc.ANSWERCODE AS answercode " +
            "FROM Outgoingcalls oc ");

    private final StringBuilder incomingQuery = new StringBuilder("SELECT " +
            "DURATION/60 AS minute, " +
            "COUNT(*) AS count, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(ic.COST) AS cost, " +
            "ic.ANSWERCODE AS answercode " +
            "FROM Incomingcalls ic ");

    private final StringBuilder missedQueryStart = new StringBuilder("DECLARE @minimum int; " +
            "SET @minimum=(SELECT CONVERT(INT, (SELECT PVALUE FROM Properties WHERE PKEY='MinimumMissedDuration'))) " +
            "SELECT  " +
            "COUNT(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND  ISFAULT = 0 AND ANSWERCODE = 20 THEN 1 ELSE NULL END)AS missedcount, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND  ISFAULT = 0 AND ANSWERCODE = 20 THEN DURATION ELSE 0 END) missedduration, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND  ISFAULT = 0 AND ANSWERCODE = 20 THEN COST ELSE 0 END) missedcost, " +
            "COUNT(CASE WHEN ISFAULT = 0 AND ANSWERCODE = 30 THEN 1 ELSE NULL END) AS freudcount, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0 AND ANSWERCODE = 30 AND DURATION < @minimum THEN DURATION ELSE 0 END) freudduration, " +
            "SUM(CASE WHEN (CAUSECODE! = 17 OR CAUSECODE IS NULL) AND ISFAULT = 0 AND ANSWERCODE = 30 AND DURATION < @minimum THEN COST ELSE 0 END) freudcost, " +
            "COUNT(CASE WHEN CAUSECODE = 17 THEN 1 ELSE NULL END) AS busycount, " +
            "SUM(CASE WHEN CAUSECODE = 17 THEN DURATION ELSE 0 END) busyduration, " +
            "SUM(CASE WHEN CAUSECODE = 17 THEN COST ELSE 0 END) busycost, " +
            "COUNT(CASE WHEN ISFAULT = 1 THEN 1 ELSE NULL END) AS faultcount, " +
            "SUM(CASE WHEN ISFAULT = 1 THEN DURATION ELSE 0 END) AS faultduration, " +
            "SUM(CASE WHEN ISFAULT = 1 THEN COST ELSE 0 END) AS faultcost ");

    /**
     * Gets the queries associated with Duration Graph and returns to Service layer.
     * @return List of DurationCost model.
     */
    @Override
    public List<DurationCost> getDurationCosts(CallListReportRequest request) {
        // The SQL is built before the branch, and queryBuilder applies the same callStatus test,
        // so the mapper chosen below always sees the columns it reads.
        StringBuilder countQuery = queryBuilder(request);

        // A null status list, or one without 0, falls through to the histogram mapper.
        if(request.getCallStatus() != null && request.getCallStatus().contains(0)){
            return jdbcTemplate.query(countQuery.toString(),
                    (resultSet, rowNum) ->  DurationCost.builder()
                            .missedCount(resultSet.getLong("missedcount"))
                            .missedDuration(resultSet.getLong("missedduration"))
                            .missedCost(resultSet.getDouble("missedcost"))
                            .busyCost(resultSet.getDouble("busycost"))
                            .busyCount(resultSet.getLong("busycount"))
                            .busyDuration(resultSet.getLong("busyduration"))
                            .freudCost(resultSet.getDouble("freudcost"))
                            .freudCount(resultSet.getLong("freudcount"))
                            .freudDuration(resultSet.getLong("freudduration"))
                            .faultCost(resultSet.getDouble("faultcost"))
                            .faultDuration(resultSet.getLong("faultduration"))
                            .faultCount(resultSet.getLong("faultcount"))
                            .build());
        } else {
            // Gives one element per (minute, answer code) pair in ascending minute order; getLong
            // and getInt return 0 for SQL NULL.
            return jdbcTemplate.query(countQuery.toString(),
                    (resultSet, rowNum) ->  DurationCost.builder()
                            .count(resultSet.getLong("COUNT"))
                            .duration(resultSet.getLong("duration"))
                            .cost(resultSet.getDouble("cost"))
                            .minute(resultSet.getInt("minute"))
                            .answerCode(resultSet.getInt("answercode"))
                            .build());
        }
    }

    /**
     * Builds the sql query for chart
     * @param request includes filter relevant data to create sql
     * @return StringBuilder holding the chart query
     */
    private StringBuilder queryBuilder(CallListReportRequest request) {

        // Both directional WHERE texts are built, but only the one for the chosen table is
        // appended, directly after its alias.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()){

            case OUTGOING:
                if(request.getCallStatus() != null && request.getCallStatus().contains(0)){
                    countQuery.append(missedQueryStart).append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing());
                } else {
                    // A positive minimum duration adds a condition on answer code 10; a null or
                    // non-positive value adds nothing. A non-numeric value makes Integer.parseInt
                    // throw NumberFormatException before any SQL runs.
                    countQuery
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append((request.getCallDurationMin() == null || Integer.parseInt(request.getCallDurationMin()) <= 0) ?
                                "" :
                                " AND oc.ANSWERCODE = 10")
                        .append(groupBy)
                        .append("DURATION/60, oc.ANSWERCODE ")
                        .append(orderBy)
                        .append("minute")
                        .append(" ASC ");
                }
                break;
            case INCOMING:
                if(request.getCallStatus() != null && request.getCallStatus().contains(0)){
                    countQuery.append(missedQueryStart).append(" FROM Incomingcalls ic ").append(clauses.getIncoming());
                } else {
                    countQuery
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append((request.getCallDurationMin() == null || Integer.parseInt(request.getCallDurationMin()) <= 0)?
                                "":
                                " AND ic.ANSWERCODE = 10")
                        .append(groupBy)
                        .append("DURATION/60, ic.ANSWERCODE ")
                        .append(orderBy)
                        .append("minute")
                        .append(" ASC ");
                }
                break;
            // An unknown direction returns an empty builder, and that empty text is what
            // getDurationCosts runs.
            default:countQuery = new StringBuilder();
                break;
        }

        // Logs the complete SQL, including the filter text, at debug level.
        getLogger().debug("QUERY:: "+countQuery.toString());
        return countQuery;
    }

    /**
     * The template is injected once here and used for every query.
     */
    public DurationCostReportRepository(final JdbcTemplate jdbcTemplate){
        this.jdbcTemplate = jdbcTemplate;
    }
}
