/*
 * Builds and runs one SQL query that ranks companies by call-leg count within each city. It keeps
 * the top ranks as their own rows, folds the rest into one row named 'DIGER', and returns each row
 * with its city totals as CityCustomCost. getTopCityCompanyCosts takes the text from
 * costsQueryDelegator, which joins the fixed fragments held in fields, the where clauses from
 * FilterSelector and numbers from the request. The fragments must be appended in a fixed order,
 * since each closes parentheses or subqueries opened by an earlier one. The :hidecallcount marker
 * is set to 0 or 1 only after the whole text is built.
 */
package com.evberex.communicationsuite.repositories.reports.grid.city;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityCompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CityCompanyReportRepository implements ICityCompanyReportRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder("SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Closes the UNION ALL derived table of direction 0 and names it cit, the alias that
     * allBaseQuery and groupByCityCit read from.
     */
    private final StringBuilder queryEndCit = new StringBuilder(") cit ");
    /**
     * Used when the request has no row limit, giving "ROWNO > 4 THEN 5": ranks 1 to 4 keep their
     * own value and every later rank becomes 5, the same 5 appended after queryEnd and queryEnd3.
     */
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 THEN 5 ");

    /**
     * Left with two open parentheses; callers append the viewer user id and then ")) " to close
     * them. It keeps only cities whose country code equals the SITECOUNTRYCODE of that user's
     * DEFAULTSITEID site.
     */
    private final StringBuilder intercityAndInnerCityFilter = new StringBuilder("AND ci.COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ");
    
    private final StringBuilder groupByCityCosts =
            new StringBuilder("GROUP BY com.COMPANYNAME, com.COMPANYCODE, ci.CITYNAME, ci.COUNTRYCODE, ci.CITYCODE ");
    private final StringBuilder groupByCityCit =
            new StringBuilder("GROUP BY cit.name, cit.cityname, cit.countrycode, cit.citycode  ");

    /**
     * Opens the DATA common table expression; the text appended right after it completes "CASE
     * WHEN ROWNO > n-1 THEN n", which caps the rank at the row limit n.
     */
    private final StringBuilder queryStart = new StringBuilder(" DATA AS ( SELECT *, CASE WHEN ROWNO > ");
    /**
     * ROWNO numbers companies within a city by call-leg count, highest first, so MAX(ROWNO) is the
     * number of company rows in that city. The SUM ... OVER columns repeat the city totals on
     * every row. The text ends inside an open "FROM ( " that the direction-specific select fills
     * and queryEnd closes.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO, MAX(ROWNO) OVER " +
            "(PARTITION BY B.cityname) DISTINCTCOMPANYCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(callCount) OVER (PARTITION BY B.cityname) END sumcallcount, SUM(duration) OVER (PARTITION BY B.cityname) sumduration, " +
            "SUM(count) OVER (PARTITION BY B.cityname) sumcount, SUM(unansweredcalls) " +
            "OVER (PARTITION BY B.cityname) sumunansweredCalls, SUM(cost) OVER (PARTITION BY B.cityname) sumcost " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY A.cityname ORDER BY A.COUNT DESC) ROWNO FROM ( "
    );
    /**
     * The LEFT JOINs keep calls with no matching city or company, and a missing company name
     * becomes ''. unansweredCalls counts rows with ANSWERCODE of 20 or more. The WHERE clause is
     * appended separately after this FROM part.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder("ISNULL(com.COMPANYNAME, '') AS name, " +
            "COUNT(*) AS count, " +
            "SUM(oc.DURATION) AS duration, " +
            "SUM(oc.COST) AS cost, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) END AS callCount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "ci.CITYNAME cityname, ci.CITYCODE citycode, ci.COUNTRYCODE countrycode " +
            "FROM Outgoingcalls oc " +
            "LEFT JOIN city ci ON oc.COUNTRYCODE = ci.COUNTRYCODE AND oc.AREACODE = ci.CITYCODE " +
            "LEFT JOIN company com ON oc.COMPANYID = com.COMPANYID "
    );
    private final StringBuilder incomingBaseQuery = new StringBuilder("ISNULL(com.COMPANYNAME, '') AS name, " +
            "COUNT(*) AS count, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(ic.COST) AS cost, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) END AS callCount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "ci.CITYNAME cityname, ci.CITYCODE citycode, ci.COUNTRYCODE countrycode " +
            "FROM Incomingcalls ic " +
            "LEFT JOIN city ci ON ic.COUNTRYCODE = ci.COUNTRYCODE AND ic.AREACODE = ci.CITYCODE " +
            "LEFT JOIN company com ON ic.COMPANYID = com.COMPANYID "
    );
    private final StringBuilder allBaseQuery = new StringBuilder("cit.name AS name, " +
            "SUM(cit.count) AS count," +
            "SUM(cit.duration) AS duration," +
            "SUM(cit.cost) AS cost, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(callCount) END AS callCount, " +
            "SUM(unansweredCalls) AS unansweredCalls,  " +
            "cit.cityname cityname, cit.citycode citycode, cit.countrycode countrycode " +
            "FROM ( ");
    /**
     * Closes the A and B derived tables and the DATA expression, then starts the final select; the
     * row limit appended next makes the CASE label the capped bucket 'DIGER'.
     */
    private final StringBuilder queryEnd = new StringBuilder(" ) A ) B ) " +
                    "SELECT cityname, citycode, countrycode, " +
                    "CASE WHEN GROUPROWNO = ");
    /**
     * The WHERE from unitMinMaxWhereString is appended after FROM DATA; since DISTINCTCOMPANYCOUNT
     * is equal on all rows of a city, it keeps or drops whole cities. COUNT(*) OVER () runs after
     * the GROUP BY, so TOTALROWCOUNT is the number of result rows.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE name END name, " +
            "SUM(callCount) callcount, " +
            " sumcallcount, " +
            "SUM(duration) duration, " +
            "sumduration, " +
            " SUM(count) count, " +
            "sumcount, " +
            "SUM(cost) cost, " +
            "sumcost, " +
            "SUM(unansweredCalls) unansweredcalls, " +
            "sumunansweredcalls, " +
            " DISTINCTCOMPANYCOUNT, " +
            "COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");
    /**
     * Grouping by the same CASE merges every company in the capped bucket into one 'DIGER' row
     * whose SUM columns add them up; the window columns can be grouped because they are constant
     * per city. Example with row 3 and a city of five companies: ranks 3, 4 and 5 get GROUPROWNO
     * 3, so the output is ranks 1 and 2 plus one 'DIGER' row holding ranks 3 to 5. A city of
     * exactly three companies still shows its third one as 'DIGER'.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" GROUP BY cityname, countrycode, citycode, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd4 = new StringBuilder(" THEN 'DIGER' ELSE name END, DISTINCTCOMPANYCOUNT, sumcallcount, " +
            " sumduration, sumcount, sumcost, sumunansweredCalls ");

    public CityCompanyReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Runs the text from costsQueryDelegator and builds one CityCustomCost per row. Labels such as
     * callCount and unansweredCalls find the lower-case aliases of the final select because JDBC
     * matches column labels regardless of case. Returns the rows copied into a new ArrayList.
     */
    @Override
    public ArrayList<CityCustomCost> getTopCityCompanyCosts(CallListReportRequest request) {
        StringBuilder qBuilder = costsQueryDelegator(request);

        List<CityCustomCost> cityCustomCosts = jdbcTemplate.query(
                qBuilder.toString(),
                (resultSet, i) -> CityCustomCost.builder()
                        .unansweredCallsCount(resultSet.getLong("unansweredCalls"))
                        .callLegCount(resultSet.getLong("count"))
                        .cost(resultSet.getDouble("cost"))
                        .callCount(resultSet.getLong("callCount"))
                        .duration(resultSet.getLong("duration"))
                        .sumUnansweredCallsCount(resultSet.getLong("sumunansweredcalls"))
                        .sumCallLegCount(resultSet.getLong("sumcount"))
                        .sumCallCount(resultSet.getLong("sumcallcount"))
                        .sumDuration(resultSet.getLong("sumduration"))
                        .sumCost(resultSet.getDouble("sumcost"))
                        .distinctCompanyCount(resultSet.getInt("DISTINCTCOMPANYCOUNT"))
                        .name(resultSet.getString("name"))
                        .cityName(resultSet.getString("cityname"))
                        .cityCode(resultSet.getInt("citycode"))
                        .countryCode(resultSet.getInt("countrycode"))
                        .build()
        );

        return new ArrayList<CityCustomCost>(cityCustomCosts);
    }

    /**
     * Appends in order the filters' WITH prefix, the DATA expression with its rank cap, the inner
     * selects for the requested direction, then the final grouped select. It rewrites the start of
     * the outgoing or incoming clause inside the whereClauses object from FilterSelector.
     */
    public StringBuilder costsQueryDelegator(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();

        CallReportWhereClauses whereClauses = FilterSelector.createWhereClause(request);
        // A value of 1 makes every "CASE WHEN 1 = :hidecallcount" return 0 instead of a summed
        // call count once the marker is replaced at the end.
        int isHide = 0;
        if (whereClauses.getHideCallCount()) {
            isHide = 1;
        }

        // When the filters bring their own WITH definitions, DATA is added after a comma as one
        // more expression; otherwise this text starts the WITH.
        query.append(whereClauses.getWithData())
                .append((whereClauses.getWithData().length() != 0) ? ", " : " WITH ")
                .append(queryStart);
        // Example: row 6 appends "5 THEN 6", so ranks above 5 become 6; the same 6 goes after
        // queryEnd and queryEnd3 so that exactly this bucket is renamed. Row 1 gives "0 THEN 1"
        // and puts every company into the 'DIGER' row.
        if (request.getRow() != null) {
            query.append((request.getRow()-1) + " THEN " + request.getRow());
        }
        else {
            query.append(rowCountDefault);
        }
        query.append(queryStart2);

        // Direction 1 reads outgoing calls only, 2 incoming only, and 0 both merged by UNION ALL.
        switch (request.getDirection()) {
            case 1:
                query.append(select)
                        .append(outgoingBaseQuery);
                // the first six characters of the clause are replaced by the direction filter
                whereClauses.setOutgoing(whereClauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(whereClauses.getOutgoing());
                // A non-null country list, even an empty one, skips the viewer's site country
                // restriction.
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                            .append(request.getViewerUserId())
                            .append(")) ");
                }
                // This 5 equals the THEN value in rowCountDefault, which is what lets the capped
                // bucket be renamed when no row limit is given.
                query.append(groupByCityCosts)
                        .append(queryEnd).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd2).append(unitMinMaxWhereString(request))
                        .append(queryEnd3).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd4);

                break;

            case 0:
                // Nests both directions as SELECT allBaseQuery FROM ( outgoing select UNION ALL
                // incoming select ) cit, regrouped by groupByCityCit before the shared ending.
                query.append(select)
                        .append(allBaseQuery)
                        .append(select)
                        .append(outgoingBaseQuery);
                whereClauses.setOutgoing(whereClauses.getOutgoing().replace(0, 6, "WHERE (oc.CALLDIRTYPE IN (1,2))  AND "));
                query.append(whereClauses.getOutgoing());
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                            .append(request.getViewerUserId())
                            .append(")) ");
                }
                query.append(groupByCityCosts)
                        .append(union)
                        .append(select)
                        .append(incomingBaseQuery);
                // The union's second select needs its own direction filter and country
                // restriction.
                whereClauses.setIncoming(whereClauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2)) AND "));
                query.append(whereClauses.getIncoming());
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                            .append(request.getViewerUserId())
                            .append(")) ");
                }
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

            case 2:
                query.append(select)
                        .append(incomingBaseQuery);
                whereClauses.setIncoming(whereClauses.getIncoming().replace(0, 6, "WHERE (ic.CALLDIRTYPE IN (1,2)) AND "));
                query.append(whereClauses.getIncoming());
                if (request.getCountries() == null) {
                    query.append(intercityAndInnerCityFilter)
                            .append(request.getViewerUserId())
                            .append(")) ");
                }
                query.append(groupByCityCosts)
                        .append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd4);
                break;

            // Any other direction discards everything built so far, including the WITH prefix, so
            // the returned text is empty.
            default:
                query = new StringBuilder();
        }
        // The marker is replaced in a new builder rather than in the fields, which are reused on
        // every call and must keep :hidecallcount for the next request.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns an empty builder when neither bound is set, so no WHERE follows FROM DATA. Example:
     * unitMin 2 and unitMax 10 give " WHERE  DISTINCTCOMPANYCOUNT >= 2 AND DISTINCTCOMPANYCOUNT
     * <=10"; unitMax 10 alone gives " WHERE DISTINCTCOMPANYCOUNT <=10".
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request){

        StringBuilder whereClause = new StringBuilder("");

        if( request.getUnitMin() == null && request.getUnitMax() == null ) {
            return whereClause;
        }
        else{
            whereClause.append(" WHERE ");
            if( request.getUnitMin() != null ){
                whereClause
                        .append(" DISTINCTCOMPANYCOUNT >= ")
                        .append(request.getUnitMin());
            }
            if( request.getUnitMax() != null ){
                if( request.getUnitMin() != null ){
                    whereClause.append(" AND ");
                }
                whereClause
                        .append("DISTINCTCOMPANYCOUNT <=")
                        .append(request.getUnitMax());
            }
        }

        return whereClause;
    }
}
