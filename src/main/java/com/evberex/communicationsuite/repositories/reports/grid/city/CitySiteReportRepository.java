/*
 * Builds and runs one SQL Server query that ranks the sites in each city by call-leg count and
 * returns per-site totals alongside city-wide sums, with lower-ranked sites folded into one
 * bucket. costsQueryDelegator joins the fixed SQL fragments held in the fields around filter
 * clauses from FilterSelector, and it picks the outgoing, incoming or combined shape by request
 * direction. getTopCitySiteCosts runs the text and maps each row to a CityCustomCost. The fragment
 * fields are only appended from, never changed, so one instance serves every call; only the
 * per-call clauses object is edited in place.
 */
package com.evberex.communicationsuite.repositories.reports.grid.city;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICitySiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class CitySiteReportRepository implements ICitySiteReportRepository, LoggerSupport {

    // JDBC Template object
    private JdbcTemplate jdbcTemplate;

    // SQL Query Parts
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder queryEndCit = new StringBuilder(") cit ");
    /**
     * This is the default bucket bound when the request has no row: sites ranked above 4 in a city
     * share GROUPROWNO 5, which matches the 5 written into queryEnd and queryEnd3.
     */
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 THEN 5 ");

    /**
     * Opens the DATA CTE. The threshold is appended right after 'ROWNO >', so row 10 yields 'CASE
     * WHEN ROWNO > 9 THEN 10 ELSE ROWNO END'.
     */
    private final StringBuilder queryStart = new StringBuilder(" DATA AS ( SELECT *, CASE WHEN ROWNO > ");
    /**
     * ROWNO ranks each city's rows by leg count, largest first. DISTINCTCOMPANYCOUNT is the
     * highest ROWNO in a city, so it equals the number of site rows there. The sum columns repeat
     * the city totals on every row, and the trailing parenthesis opens subquery A.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO, MAX(ROWNO) OVER (PARTITION BY B.cityname) DISTINCTCOMPANYCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(callCount) OVER (PARTITION BY B.cityname) END sumcallcount, " +
            "SUM(duration) OVER (PARTITION BY B.cityname) sumduration, " +
            "SUM(count) OVER (PARTITION BY B.cityname) sumcount, " +
            "SUM(unansweredcalls) OVER (PARTITION BY B.cityname) sumunansweredCalls, " +
            "SUM(cost) OVER (PARTITION BY B.cityname) sumcost FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY A.cityname ORDER BY A.COUNT DESC) ROWNO FROM ( ");
    /**
     * Totals per site and city for outgoing legs. callCount counts only rows with SITE1ST = 1, and
     * unanswered counts ANSWERCODE of 20 or more. A missing site name becomes an empty string, so
     * those legs still group together.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder("ISNULL(si.SITENAME,'') AS name, " +
            "COUNT(*) AS count, " +
            "SUM(oc.DURATION) AS duration, " +
            "SUM(oc.COST) AS cost, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) END AS callCount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "ci.CITYNAME cityname, ci.CITYCODE citycode, ci.COUNTRYCODE countrycode " +
            "FROM Outgoingcalls oc LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID ");
    /**
     * Incoming counterpart of outgoingBaseQuery, with the same columns in the same order so both
     * can sit under one UNION ALL.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder("ISNULL(si.SITENAME,'') AS name, COUNT(*) AS count, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(ic.COST) AS cost, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) END AS callCount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "ci.CITYNAME cityname, ci.CITYCODE citycode, ci.COUNTRYCODE countrycode " +
            "FROM Incomingcalls ic LEFT join city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");
    /**
     * Used only for direction 0, it re-sums the unioned outgoing and incoming rows per site name
     * and city. It ends with 'FROM (', which queryEndCit later closes as the derived table cit.
     */
    private final StringBuilder allBaseQuery = new StringBuilder("cit.name AS name, " +
            "SUM(cit.count) AS count," +
            "SUM(cit.duration) AS duration," +
            "SUM(cit.cost) AS cost, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(callCount) END AS callCount, " +
            "SUM(unansweredCalls) AS unansweredCalls,  cit.cityname cityname, cit.citycode, cit.countrycode FROM ( ");



    /**
     * Grouping on SITEID as well as the name keeps two sites with the same name apart here; the
     * combined query then merges them by name through groupByCityCit.
     */
    private final StringBuilder groupByCityCosts = new StringBuilder("GROUP BY si.SITENAME, si.SITEID, ci.CITYNAME, ci.COUNTRYCODE, ci.CITYCODE  ");
    private final StringBuilder groupByCityCit = new StringBuilder("GROUP BY cit.name, cit.cityname, cit.countrycode, cit.citycode ");
    /**
     * Limits cities to the countries of the viewer's default site. The caller appends the user id
     * and the two closing parentheses.
     */
    private final StringBuilder intercityAndInnerCityFilter = new StringBuilder("AND ci.COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ");
    /**
     * Closes subqueries A and B and the DATA CTE, then starts the final select, whose label CASE
     * is completed with the bucket number.
     */
    private final StringBuilder queryEnd = new StringBuilder(" ) A ) B ) SELECT cityname, citycode, countrycode, " +
                    "CASE WHEN GROUPROWNO = ");
    /**
     * Rows in the bucket take the name 'DIGER', and TOTALROWCOUNT counts result rows after
     * grouping. The optional unit filter is placed right after FROM DATA and before queryEnd3.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE name END name, SUM(callCount) callcount,  sumcallcount, SUM(duration) duration, sumduration,  SUM(count) count, sumcount, SUM(cost) cost, sumcost, SUM(unansweredCalls) unansweredcalls, sumunansweredcalls,  DISTINCTCOMPANYCOUNT, COUNT(*) OVER () TOTALROWCOUNT " +
                    "FROM DATA ");
    private final StringBuilder queryEnd3 = new StringBuilder(" GROUP BY cityname, countrycode, citycode, CASE WHEN GROUPROWNO = ");
    /**
     * Repeats the same CASE so that all bucket rows of a city collapse into one row, with their
     * legs, durations and costs summed.
     */
    private final StringBuilder queryEnd4 = new StringBuilder(" THEN 'DIGER' ELSE name END, DISTINCTCOMPANYCOUNT, sumcallcount,  sumduration, sumcount, sumcost, sumunansweredCalls ");

    /**
     * Runs the SQL with no bind parameters, since every value is already inlined, and maps each
     * row. With company-name trimming on, the name keeps only the text after the first comma,
     * trimmed, so 'Head, Site A' gives 'Site A'. A name with no comma stays whole: indexOf returns
     * -1 and substring(0) is the full string.
     */
    @Override
    public ArrayList<CityCustomCost> getTopCitySiteCosts(CallListReportRequest request) {

        StringBuilder query = costsQueryDelegator(request);

        List<CityCustomCost> results =jdbcTemplate.query(query.toString(),
                (rs, rowNum) ->
                        CityCustomCost.builder()
                                .unansweredCallsCount(rs.getLong("unansweredCalls"))
                                .callLegCount(rs.getLong("count"))
                                .cost(rs.getDouble("cost"))
                                .callCount(rs.getLong("callCount"))
                                .duration(rs.getLong("duration"))
                                .sumUnansweredCallsCount(rs.getLong("sumunansweredcalls"))
                                .sumCallLegCount(rs.getLong("sumcount"))
                                .sumCallCount(rs.getLong("sumcallcount"))
                                .sumDuration(rs.getLong("sumduration"))
                                .sumCost(rs.getDouble("sumcost"))
                                .distinctCompanyCount(rs.getInt("DISTINCTCOMPANYCOUNT"))
                                .name(
                                        request.getCompanyNameTrim()
                                                ? rs.getString("name").substring(rs.getString("name").indexOf(",") + 1).trim()
                                                : rs.getString("name")

                        )
                                .cityName(rs.getString("cityname"))
                                .cityCode(rs.getInt("citycode"))
                                .countryCode(rs.getInt("countrycode"))

                                .build()
        );
        // Copies the result into an ArrayList to match the declared return type.
        return new ArrayList<>(
                results
        );
    }

    /**
     * This method is used for selecting query by comparing
     * the direction of the report. This is used for the
     * query of the citysitecost data.
     *
     * @param request request for creating query. (CallListReportRequest)
     * @return query as StringBuilder
     */
    public StringBuilder costsQueryDelegator(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        // The clause builders are created here on every call and are edited in place further down.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Stored as 0 or 1 and later written over every :hidecallcount token, so 'CASE WHEN 1 = 1'
        // zeroes all call counts when hiding is on.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // If the clauses already open a WITH block, DATA is added after a comma as another CTE;
        // otherwise this line starts the WITH itself.
        query.append(clauses.getWithData())
                .append(clauses.getWithData().length() != 0 ? ", " : " WITH ")
                .append(queryStart);

        // With a custom row of 10, ranks 10 and above share GROUPROWNO 10, so nine sites per city
        // keep their own rows. The same value is written again after queryEnd and queryEnd3.
        if (request.getRow() != null) {
            query.append((request.getRow() - 1) + " THEN " + request.getRow());
        } else {
            query.append(rowCountDefault);
        }


        query.append(queryStart2);


        // Each case must append the full tail so that DATA and the final select close. Any other
        // direction leaves an empty query.
        switch (request.getDirection()) {
            case 0: // BOTH
                query.append(select)
                        .append(allBaseQuery)
                        .append(select)
                        .append(outgoingBaseQuery);
                // Overwrites the first six characters of the outgoing clause with a WHERE on
                // CALLDIRTYPE 1 or 2 followed by AND, so the rest of the clause text becomes extra
                // conditions.
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getOutgoing());
                // The country filter is added only when the request names no countries.
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                            .append(request.getViewerUserId())
                            .append(")) ");
                }
                // Closes the outgoing branch's grouping, then unions in the incoming branch, which
                // is filtered the same way.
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
                // Closes the derived table cit, re-groups it by site name and city, then finishes
                // DATA and the final select with the bucket number, the optional unit filter and
                // the grouping.
                query.append(groupByCityCosts)
                        .append(queryEndCit)
                        .append(groupByCityCit)
                        .append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd4);
                break;

            // In a single direction the site rows feed DATA directly, with no cit wrapper, so
            // sites sharing a name stay separate.
            case 1: // OUTGOING
                query.append(select)
                        .append(outgoingBaseQuery);
                clauses.setOutgoing(clauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(clauses.getOutgoing());
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                            .append(request.getViewerUserId())
                            .append(")) ");
                }
                query.append(groupByCityCosts)
                        .append(queryEnd)
                        .append(request.getRow() == null ?  5 : request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd4);
                break;

            // Same shape as the outgoing case, but over the incoming table and the incoming
            // clause.
            case 2: // INCOMING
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
                        .append(request.getRow() == null ?  5 : request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd4);
                break;
            default:
                query = new StringBuilder();
                break;
        }


        // Inlines the hide flag at every occurrence, including those inside the fixed fragments.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the optional filter on a city's site count. When both bounds are null it returns an
     * empty string; min 2 and max 5 give ' WHERE  DISTINCTCOMPANYCOUNT >= 2 AND
     * DISTINCTCOMPANYCOUNT <=5'. It filters DATA rows before the final grouping, so whole cities
     * are kept or dropped.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder("");
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOMPANYCOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The AND is needed only when a lower bound was written first.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTCOMPANYCOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }
}
