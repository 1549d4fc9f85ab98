/*
 * Builds and runs an SQL report that lists, for each city, the people with the most calls and the
 * cost, duration and unanswered-call figures of those calls. Beyond a row limit, the rest of each
 * city's people are folded into one 'DIGER' row. getTopCityPersonCosts asks costsQueryDelegator
 * for the SQL text and maps each result row to a CityCustomCost. costsQueryDelegator joins, in a
 * fixed order, the WHERE clauses from FilterSelector, the fixed fragment fields and the request's
 * row limit, per-city unit bounds and direction. The fragment fields are only ever appended into a
 * fresh builder, so every call sees the same text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.city;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CityPersonReportRepository implements ICityPersonReportRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    public CityPersonReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder queryEndCit = new StringBuilder(") cit ");
    /**
     * Completes queryStart as "CASE WHEN ROWNO > 4 THEN 5" when the request has no row limit,
     * matching the 5 used later in the outer query.
     */
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 THEN 5 ");


    /**
     * Ranks each city's rows by call count, highest first. Ranks above the limit minus one all get
     * the limit as their GROUPROWNO, so they fall into one shared group.
     */
    private final StringBuilder queryStart = new StringBuilder(" DATA AS "
        + "( SELECT *, CASE WHEN ROWNO > ");
    /**
     * The per-city window sums run before any folding, so the totals cover every person in the
     * city. DISTINCTCOMPANYCOUNT is the highest rank, which is the number of person rows in that
     * city.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO, "
        + "MAX(ROWNO) OVER (PARTITION BY B.cityname) DISTINCTCOMPANYCOUNT, "
        + "SUM(duration) OVER (PARTITION BY B.cityname) sumduration, "
        + "SUM(count) OVER (PARTITION BY B.cityname) sumcount, "
        + "SUM(unansweredcalls) OVER (PARTITION BY B.cityname) sumunansweredCalls, "
        + "SUM(cost) OVER (PARTITION BY B.cityname) sumcost "
        + "FROM (SELECT *, "
        + "ROW_NUMBER() OVER (PARTITION BY A.cityname ORDER BY A.COUNT DESC) ROWNO FROM ( ");

    /**
     * Gives one row per user and city for outgoing calls; a call counts as unanswered when
     * ANSWERCODE is 20 or more. The left joins keep calls with no matching city or user, and these
     * come out with a null city or an empty name.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder("ISNULL(us.FIRSTNAME,'') AS name, "
        + "us.EMPLOYEERECORDNUMBER as recordNo, "
        + "us.TITLE as title, COUNT(*) AS count, "
        + "SUM(oc.DURATION) AS duration, "
        + "SUM(oc.COST) AS cost, "
        + "SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, "
        + "ci.CITYNAME cityname, "
        + "ci.CITYCODE citycode, "
        + "ci.COUNTRYCODE countrycode "
        + "FROM outgoingcalls oc "
        + "LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE "
        + "LEFT JOIN Users us ON oc.USERID=us.USERID ");

    /**
     * Mirrors outgoingBaseQuery for incoming calls, so both column lists line up for the UNION ALL
     * used when both directions are asked for.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder("ISNULL(us.FIRSTNAME,'') AS name, "
        + "us.EMPLOYEERECORDNUMBER as recordNo, "
        + "us.TITLE as title, "
        + "COUNT(*) AS count, "
        + "SUM(ic.DURATION) AS duration, "
        + "SUM(ic.COST) AS cost, "
        + "SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, "
        + "ci.CITYNAME cityname, "
        + "ci.CITYCODE citycode, "
        + "ci.COUNTRYCODE countrycode "
        + "FROM Incomingcalls ic "
        + "LEFT JOIN city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE "
        + "LEFT JOIN Users us ON ic.USERID = us.USERID ");

    /**
     * Wraps the union of both directions as cit and sums per person and city, so a person with
     * both outgoing and incoming calls becomes one row.
     */
    private final StringBuilder allBaseQuery = new StringBuilder("cit.name AS name, "
        + "cit.recordNo as recordNo, "
        + "cit.title as title, "
        + "SUM(cit.count) AS count,"
        + "SUM(cit.duration) AS duration,"
        + "SUM(cit.cost) AS cost, "
        + "SUM(unansweredCalls) AS unansweredCalls,  "
        + "cit.cityname cityname, "
        + "cit.citycode, "
        + "cit.countrycode "
        + "FROM ( ");

    /**
     * Closes subqueries A, B and the DATA expression, then starts the outer select. Rows whose
     * GROUPROWNO equals the row limit are shown as 'DIGER', with title and recordNo set to null.
     * TOTALROWCOUNT is worked out after grouping, so it counts the rows in the final result.
     */
    private final StringBuilder queryEnd = new StringBuilder(" ) A ) B ) SELECT "
        + "cityname, citycode, countrycode, "
        + "CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE name END name, "
        + "CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd3 = new StringBuilder(" THEN NULL ELSE title END title, "
        + "CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd4 = new StringBuilder(" THEN NULL ELSE recordNo END recordNo, "
        + "SUM(duration) duration, "
        + "sumduration, "
        + "SUM(count) count, "
        + "sumcount, "
        + "SUM(cost) cost, "
        + "sumcost, "
        + "sum(unansweredCalls) unansweredcalls, "
        + "sumunansweredcalls, "
        + "DISTINCTCOMPANYCOUNT, "
        + "COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");

    /**
     * The GROUP BY repeats the same CASE expressions as the select, so that all rows folded into
     * the limit group merge into one summed row.
     */
    private final StringBuilder queryEnd5 = new StringBuilder(" GROUP BY cityname, countrycode, citycode, "
        + "CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd6 = new StringBuilder(" THEN 'DIGER' ELSE name END, "
        + "CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd7 = new StringBuilder(" THEN NULL ELSE title END, "
        + "CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd8 = new StringBuilder("THEN NULL ELSE recordNo END, "
        + "DISTINCTCOMPANYCOUNT, "
        + "sumduration, "
        + "sumcount, "
        + "sumcost, "
        + "sumunansweredCalls ");
    /**
     * Groups by USERID as well as the visible user columns, so two users with the same name, title
     * and record number stay apart in each direction's rows.
     */
    private final StringBuilder groupByCityCosts = new StringBuilder("GROUP BY us.FIRSTNAME,us.TITLE, "
        + "us.EMPLOYEERECORDNUMBER, us.USERID, ci.CITYNAME, ci.COUNTRYCODE, ci.CITYCODE ");
    private final StringBuilder groupByCityCit = new StringBuilder("GROUP BY cit.name, cit.recordNo, "
        + "cit.title, cit.cityname, cit.countrycode, cit.citycode ");
    /**
     * Keeps only cities in the country of the viewing user's default site. The two open
     * parentheses are closed by the ")) " appended after the user id.
     */
    private final StringBuilder intercityAndInnerCityFilter = new StringBuilder("AND ci.COUNTRYCODE IN (SELECT "
        + "SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ");

    @Override
    public ArrayList<CityCustomCost> getTopCityPersonCosts(CallListReportRequest request) {
        StringBuilder query = costsQueryDelegator(request);
        List<CityCustomCost> resultSet = jdbcTemplate.query(
            query.toString(),
            (rs, rowNum) ->
                CityCustomCost.builder()
                    .unansweredCallsCount(rs.getLong("unansweredCalls"))
                    .cost(rs.getDouble("cost"))
                    .callLegCount(rs.getLong("count"))
                    .duration(rs.getLong("duration"))
                    .sumUnansweredCallsCount(rs.getLong("sumunansweredcalls"))
                    .sumCallLegCount(rs.getLong("sumcount"))
                    .sumDuration(rs.getLong("sumduration"))
                    .sumCost(rs.getDouble("sumcost"))
                    .distinctCompanyCount(rs.getInt("DISTINCTCOMPANYCOUNT"))
                    .name(rs.getString("name"))
                    .cityName(rs.getString("cityname"))
                    .cityCode(rs.getInt("citycode"))
                    .countryCode(rs.getInt("countrycode"))
                    .title(Objects.isNull(rs.getObject("title")) ? null : rs.getString("title"))
                    .recordNo(Objects.isNull(rs.getObject("recordNo")) ? null : rs.getString("recordNo"))
                    .build());
        return new ArrayList<>(resultSet);
    }

    /**
     * Each call gets fresh WHERE clauses from FilterSelector and builds a new query. The appends
     * must keep this order: leading WITH data, queryStart, threshold, queryStart2, direction body,
     * then the queryEnd fragments.
     */
    public StringBuilder costsQueryDelegator(CallListReportRequest request) {

        final CallReportWhereClauses clauses;
        StringBuilder query = new StringBuilder();
        clauses = FilterSelector.createWhereClause(request);

        // When FilterSelector already produced a WITH block, DATA is added to it as one more named
        // expression after a comma; otherwise DATA opens the WITH block itself.
        query
            .append(clauses.getWithData())
            .append((clauses.getWithData().length() != 0 ? ", " : " WITH "))
            .append(queryStart);

        // With row 10 this writes "9 THEN 10", so ranks 1 to 9 stay separate and ranks 10 and
        // above share group 10, which the outer query later shows as 'DIGER'. With row 1 every
        // person is folded into one group.
        if (request.getRow() != null) {
            query.append((request.getRow() - 1) + " THEN " + request.getRow());
        } else {
            query.append(rowCountDefault);
        }

        query.append(queryStart2);

        // Direction 0 joins outgoing and incoming calls, 1 uses outgoing only and 2 uses incoming
        // only; any other value leaves an empty query.
        switch (request.getDirection()) {
            case 0: {
                query.append(select)
                    .append(allBaseQuery)
                    .append(select)
                    .append(outgoingBaseQuery);

                // replace overwrites the first six characters of the outgoing clause, which must
                // begin with a six-character "WHERE ", and edits that builder in place. The result
                // limits the clause to CALLDIRTYPE 1 or 2 and keeps the original conditions after
                // AND.
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getOutgoing());

                // Without a country filter on the request, the report is limited to the viewer's
                // home country; the same rule is applied to each branch of the union.
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                        .append(request.getViewerUserId())
                        .append(")) ");
                }
                query.append(groupByCityCosts)
                    .append(union)
                    .append(select)
                    .append(incomingBaseQuery);

                clauses.setIncoming(clauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getIncoming());

                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                        .append(request.getViewerUserId())
                        .append(")) ");
                }
                // Closes the union as cit and groups it per person and city before the shared
                // outer query is appended.
                query.append(groupByCityCosts)
                    .append(queryEndCit)
                    .append(groupByCityCit)
                    .append(queryEnd)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd2)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd3)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd4)
                    .append(unitMinMaxWhereString(request))
                    .append(queryEnd5)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd6)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd7)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd8);
                break;
            }
            case 1: {

                // With a single direction there is no cit wrapper: the base query feeds subquery A
                // directly.
                query.append(select).append(outgoingBaseQuery);

                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getOutgoing());

                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                        .append(request.getViewerUserId())
                        .append(")) ");

                }

                query.append(groupByCityCosts)
                    .append(queryEnd)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd2)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd3)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd4)
                    .append(unitMinMaxWhereString(request))
                    .append(queryEnd5)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd6)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd7)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd8);
                break;
            }
            case 2: {

                // Incoming-only branch, built the same way as the outgoing-only one.
                query.append(select)
                    .append(incomingBaseQuery);

                clauses.setIncoming(clauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getIncoming());

                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                        .append(request.getViewerUserId())
                        .append(")) ");

                }

                query.append(groupByCityCosts)
                    .append(queryEnd)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd2)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd3)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd4)
                    .append(unitMinMaxWhereString(request))
                    .append(queryEnd5)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd6)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd7)
                    .append(request.getRow() == null ? 5 : request.getRow())
                    .append(queryEnd8);
                break;

            }
            default:
                // An unknown direction returns an empty builder rather than a query.
                query = new StringBuilder();
        }
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the filter on DISTINCTCOMPANYCOUNT from the request's unit bounds. With min 2 and max
     * 5 it gives " WHERE  DISTINCTCOMPANYCOUNT >= 2 AND DISTINCTCOMPANYCOUNT <=5". With only one
     * bound it gives just that comparison, and with neither it gives an empty string.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder("");

        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        } else {
            whereClause.append(" WHERE ");
        }

        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOMPANYCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The AND is added only when a lower bound came first, so a bare upper bound follows
            // WHERE directly.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTCOMPANYCOUNT <=").append(request.getUnitMax());
        }

        return whereClause;
    }
}
