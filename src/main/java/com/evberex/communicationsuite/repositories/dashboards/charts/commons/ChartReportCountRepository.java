/*
 * Computes grand totals of call count, duration and cost for one report request, either over all
 * calls or only over calls whose country and area code match a city of type 1. Each source table
 * gets an inner SELECT that returns one row with the same three columns. The two delegator methods
 * join these rows with UNION ALL, wrap them in countStart and countEnd, and sum them. The filter
 * text for each table comes from FilterSelector, and internal calls are added only for the
 * unrestricted totals. Each query is run with queryForObject, and its single row is mapped to
 * CountsOfReports.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.commons;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons.IChartReportCountRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The StringBuilder fields hold fixed SQL fragments that are combined into each query.
 */
@Repository
public class ChartReportCountRepository implements IChartReportCountRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer wrapper: it sums the count, duration and cost columns across all the unioned inner
     * rows, which together form the derived table tot.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT SUM(tot.count) AS count, SUM(tot.duration) AS duration, " +
                                                                       "SUM(tot.cost) AS cost from (");
    /**
     * Each inner select yields the same three column names in the same order, which UNION ALL
     * needs in order to line up the rows.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT COUNT(*) AS count," +
                                                                          "SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost FROM outgoingcalls oc " +
                                                                          "WITH (NOLOCK) ");
    private final StringBuilder countIncoming = new StringBuilder("SELECT COUNT(*) AS count, SUM(ic.DURATION) AS duration, " +
                                                                          "SUM(ic.COST) AS cost FROM Incomingcalls ic " +
                                                                          "WITH (NOLOCK) ");
    /**
     * Internalcalls is read twice under different aliases, so each copy takes its own filter text:
     * the starter clause for outgoing totals and the end clause for incoming totals.
     */
    private final StringBuilder countStarterInternal = new StringBuilder("SELECT COUNT(*) AS count, SUM(ints.DURATION) AS duration, " +
                                                                                 "SUM(ints.COST) AS cost FROM Internalcalls ints WITH (NOLOCK) ");
    private final StringBuilder countEndInternal = new StringBuilder("SELECT COUNT(*) AS count, SUM(inte.DURATION) AS duration, " +
                                                                             "SUM(inte.COST) AS cost FROM Internalcalls inte WITH (NOLOCK) ");
    /**
     * Closes the derived table opened by countStart; every query built here must end with it.
     */
    private final StringBuilder countEnd = new StringBuilder(") tot");

    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);

        // The aggregate query has no GROUP BY, so it always returns exactly one row, as
        // queryForObject requires. With no matching calls the sums are SQL NULL, and getLong and
        // getDouble then return 0.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {
            return CountsOfReports.builder()
                    .callCount(rs.getLong("count"))
                    .duration(rs.getLong("duration"))
                    .cost(rs.getDouble("cost"))
                    .build();
        });
    }
    
    /**
     * Starts with AND, so it only forms valid SQL when the filter text before it already opens a
     * WHERE clause.
     */
    private final StringBuilder whereCityType = new StringBuilder(" AND c.CITYTYPE = 1 ");

    /**
     * The inner join keeps only calls whose country code and area code match a City row, before
     * the city-type condition is applied.
     */
    private final StringBuilder countCityOutgoing = new StringBuilder("SELECT COUNT(*) AS count," +
                                                                             "SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost FROM Outgoingcalls oc " +
                                                                             "WITH (NOLOCK) " +
                                                                             "INNER JOIN City c ON oc.COUNTRYCODE = c.COUNTRYCODE AND oc.AREACODE = c.CITYCODE ");
    private final StringBuilder countCityIncoming = new StringBuilder("SELECT COUNT(*) AS count, " +
                                                                              "SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost FROM Incomingcalls ic " +
                                                                              "WITH (NOLOCK) " +
                                                                              "INNER JOIN City c ON ic.COUNTRYCODE = c.COUNTRYCODE AND ic.AREACODE = c.CITYCODE ");


    @Override
    public CountsOfReports getTotalForCity(CallListReportRequest reportInput) {
        StringBuilder query = reportCountDirectionQueryDelegatorForCity(reportInput);

        // Same single-row mapping as getTotal, so no matching city calls gives zero totals.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {
            return CountsOfReports.builder()
                    .callCount(rs.getLong("count"))
                    .duration(rs.getLong("duration"))
                    .cost(rs.getDouble("cost"))
                    .build();
        });

    }

    /**
     * Picks the source tables for the direction, appends each table's filter clause after its
     * select, and closes the union.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Internal calls are added only when the request asks for them and ReportHelper also
        // allows them for this request.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder countQuery = new StringBuilder();
        switch (request.getDirection()) {
            // ALL sums outgoing and incoming calls, plus both internal copies when includeInternal
            // is set.
            case ALL:
                countQuery
                        .append(countStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming());
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(countEndInternal)
                            .append(clauses.getInternalEnd());
                }
                countQuery.append(countEnd);
                break;
            // Outgoing totals take only the starter-filtered copy of the internal calls.
            case OUTGOING:
                countQuery
                        .append(countStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing());
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countStarterInternal)
                            .append(clauses.getInternalStarter());
                }
                countQuery.append(countEnd);

                break;
            // Incoming totals take only the end-filtered copy of the internal calls.
            case INCOMING:
                countQuery
                        .append(countStart)
                        .append(countIncoming)
                        .append(clauses.getIncoming());
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countEndInternal)
                            .append(clauses.getInternalEnd());

                }
                countQuery.append(countEnd);
                break;
        }

        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds the city-restricted totals. Each call table is joined to City and followed by its
     * filter text and the CITYTYPE condition. Internal calls are never added here, even when the
     * request asks for them.
     */
    private StringBuilder reportCountDirectionQueryDelegatorForCity(CallListReportRequest request) {

        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()) {
            case ALL:
                // The CITYTYPE condition is appended after each table's filter, so the two halves
                // of the union are restricted the same way.
                countQuery
                        .append(countStart)
                        .append(countCityOutgoing)
                        .append(clauses.getOutgoing())
                        .append(whereCityType)
                        .append(union)
                        .append(countCityIncoming)
                        .append(clauses.getIncoming())
                        .append(whereCityType)
                        .append(countEnd);
                break;
            case OUTGOING:
                countQuery
                        .append(countStart)
                        .append(countCityOutgoing)
                        .append(clauses.getOutgoing()
                                        .append(whereCityType)
                                        .append(countEnd));
                break;
            case INCOMING:
                countQuery
                        .append(countStart)
                        .append(countCityIncoming)
                        .append(clauses.getIncoming()
                                        .append(whereCityType)
                                        .append(countEnd));
                break;
        }

        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }


    /**
     * Spring provides the JdbcTemplate through this constructor.
     */
    public ChartReportCountRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
