/*
 * Builds and runs a SQL Server query that totals a viewer's call cost, duration and legs per city
 * and ranks the cities. Calls are first summed per country and area code from the outgoing table,
 * the incoming table, or both combined. They are then ranked by a whitelisted sort column, and
 * every city after the fifth is folded into one bucket before the join to City. getCityCosts
 * drives the work: it normalizes unit type and sort column, picks the direction branch, and
 * stitches the shared fragment fields around the per-table query from generateTableQuery and the
 * filter text from FilterSelector. The fragment fields are only read, never modified, so each call
 * starts from the same text.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CityReportRepository implements ICityReportRepository, LoggerSupport {

    /**
     * Direction codes read from request.getDirection(); ALL unions both call tables and sums each
     * city across them.
     */
    private static final int ALL       = 0;
    private static final int OUTGOING  = 1;
    private static final int INCOMING  = 2;

    /**
     * Unit type codes decide which flag column feeds the extra callCount aggregate; PERSON gets no
     * callCount column at all.
     */
    private static final int PERSON     = 1;
    private static final int DEPARTMENT = 2;
    private static final int SITE       = 3;
    private static final int COMPANY    = 4;

    /**
     * Only these lowercase names can reach the ROW_NUMBER ORDER BY; they match the aliases
     * produced by generateTableQuery and orderType.
     */
    private static final List<String> SORT_COLUMNS = Arrays.asList("areacode", "countrycode", "cost", "callleg", "duration", "callcount");

    /*.. Conditional Query Creation ..*/
    private final StringBuilder orderBy                   = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy                   = new StringBuilder(" GROUP BY ");
    /**
     * The caller prefixes this with the table alias and ANDs it after the filter clauses.
     */
    private final StringBuilder whereCityType             = new StringBuilder(" CALLDIRTYPE IN (1,2) ");
    /**
     * The :userId placeholder is replaced as text with the viewer id, because the query runs
     * through plain JdbcTemplate without bound parameters.
     */
    private final StringBuilder addWhereMyCountry         = new StringBuilder("COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId ))");

    /*.. Query Creation ..*/
    private final StringBuilder query1 = new StringBuilder(" SELECT city.CITYNAME, city.CITYCODE, city.COUNTRYCODE, ");
    /**
     * Opens the table1 subquery that is joined to City; its closing parenthesis and join condition
     * come from query5.
     */
    private final StringBuilder addedQuery                = new StringBuilder(" FROM City city INNER JOIN (SELECT rowno, areacode, countrycode,");

    /**
     * Outer re-sums of the per-area aliases, so the rows folded into the bucket add up. Appended
     * in orderType as cost, duration, count, then callCount for non-person units.
     */
    private final StringBuilder count                  = new StringBuilder(" SUM(callleg) callleg ");
    private final StringBuilder callCount              = new StringBuilder(" SUM(callCount) callcount ");

    private final StringBuilder duration               = new StringBuilder(" SUM(duration) duration ");
    private final StringBuilder cost                   = new StringBuilder(" SUM(cost) cost ");

    /**
     * Keeps country code, area code and rank for the first five ranks and turns every later row
     * into countrycode -1, areacode -1, rowno 6. Example: eight ranked areas give ranks 1 to 5
     * unchanged and ranks 6, 7 and 8 all become rowno 6, which the outer GROUP BY then sums into
     * one row.
     */
    private final StringBuilder query2                 = new StringBuilder("FROM (SELECT  CASE WHEN ROWNO <= 5 THEN countrycode ELSE -1 END countrycode, CASE WHEN ROWNO <= 5 THEN areacode ELSE -1 END areacode, CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");
    /**
     * Together with query4 this wraps the per-area rows as ROW_NUMBER() OVER (ORDER BY
     * <sortColumn> DESC), so rank 1 is the largest value.
     */
    private final StringBuilder query3                 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    private final StringBuilder query4                 = new StringBuilder(" DESC) rowno  FROM ( ");
    /**
     * Closes the four nested subqueries in order (A, B, C, table1), merges the bucketed rows by
     * area, country and rank, joins on CITYCODE and COUNTRYCODE, and returns the cities in rank
     * order.
     */
    private final StringBuilder query5                 = new StringBuilder(") A) B ) C GROUP BY areacode, countrycode, rowno) AS table1 ON table1.areacode = city.CITYCODE AND table1.countrycode = city.COUNTRYCODE ORDER BY rowno");

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Produces the per-table inner select with aggregates but no WHERE or GROUP BY. The caller
     * must append filter text, the CALLDIRTYPE condition and a GROUP BY on country and area code.
     * Direction must be 1 or 2; any other value leaves the FROM clause without a table.
     */
    private StringBuilder generateTableQuery(String orderKey, Integer direction, CallListReportRequest request) {
        final StringBuilder result = new StringBuilder();
        final StringBuilder tableShortening = this.getTableShortening(direction);

        result.append("SELECT ")
                .append(tableShortening)
                .append("AREACODE AS areacode, ")
                .append(tableShortening)
                .append("COUNTRYCODE AS countrycode ");

        StringBuilder legCountStr = new StringBuilder();
        // A null unit type becomes 0, which falls to default like PERSON, so no callCount column
        // is added.
        Integer unitType = (request.getUnitType() != null) ? request.getUnitType().intValue() : 0 ;

        switch (unitType) {
            case PERSON:
                break;
            case DEPARTMENT:
                // callCount counts only rows with the unit's flag column equal to 1, while callleg
                // below counts every row.
                legCountStr.append("SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            case SITE:
                legCountStr.append("SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            case COMPANY:
                legCountStr.append("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            default:
                break;
        }

        result.append(" , SUM(").append(tableShortening).append("COST) AS cost ");
        result.append(" , COUNT(*) AS callleg ");
        result.append(" , SUM(").append(tableShortening).append("DURATION) AS duration ");

        // Only DEPARTMENT, SITE and COMPANY fill legCountStr, so only they add the callCount
        // column that query2 and the row mapper expect for non-person units.
        if(legCountStr != null && legCountStr.length() != 0) {
            result.append(", ").append(legCountStr.append(" "));
        }

        result.append(" FROM ");

        switch (direction) {
            case OUTGOING:
                // OUTGOING
                result.append(" Outgoingcalls oc ");
                break;
            case INCOMING:
                result.append(" Incomingcalls ic ");
                break;
            default:
                break;
        }

        // SQL Server table hint that reads without shared locks, so uncommitted rows can be
        // included in the totals.
        result.append(" WITH (NOLOCK) ");

        return result;
    }

    /**
     * Matches the requested column case-insensitively after trimming and returns the canonical
     * name. For example, " Duration " gives "duration". Null or unknown values such as "name" fall
     * back to "cost".
     */
    private String getSortColumn(Object sortCol) {
        if (sortCol != null) {
            final String requested = String.valueOf(sortCol).trim();
            for (String column : SORT_COLUMNS) {
                if (column.equalsIgnoreCase(requested))
                    return column;
            }
        }
        return "cost";
    }

    /**
     * Returns the alias prefix matching the FROM table generateTableQuery picks, or an empty
     * prefix for ALL. The Integer is unboxed, so a null direction throws NullPointerException.
     */
    private StringBuilder getTableShortening(Integer direction) {

        if (direction.intValue() == OUTGOING)  // OUTGOING
            return new StringBuilder("oc.");

        else if (direction.intValue() == INCOMING) // Incoming
            return new StringBuilder("ic.");

        else // All
            return new StringBuilder();

    }

    /**
     * Assembles the full ranking query for the request's direction, then maps each joined City row
     * to an entity.
     */
    @Override
    public List<LocationReportEntity>  getCityCosts(CallListReportRequest request) {

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("userId", request.getViewerUserId());

        // Null or 0 both mean PERSON here, which matches generateTableQuery adding no callCount
        // column for them.
        Integer unitType = (request.getUnitType() != null && request.getUnitType() != 0) ? request.getUnitType() : PERSON;

        String sortColumn = getSortColumn(request.getSortCol());
        // PERSON rows have no callcount column to rank by, so that request ranks by callleg
        // instead.
        if (unitType.intValue() == PERSON && "callcount".equals(sortColumn))
            sortColumn = "callleg";

        // The same list is selected at the outermost level and in query2, so it must name only
        // aliases that exist in the inner layers.
        StringBuilder orderString = new StringBuilder("cost, callleg, duration ");

        if (unitType.intValue() != PERSON) //Person
            orderString.append(", callCount ");

        // Each clause's text is appended directly after the NOLOCK hint and is followed by " AND
        // ".
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);


        StringBuilder countQuery = new StringBuilder();
        StringBuilder orderType = new StringBuilder();

        StringBuilder tableShortening =  this.getTableShortening(request.getDirection());
        // Aggregates for the table1 layer, which also sums the rank-6 bucket.
        orderType.append(cost).append(", ").append(duration).append(", ").append(count);

        if (unitType.intValue() != PERSON) //Person
            orderType.append(", ").append(callCount);

        // Switching on the Integer unboxes it, so a null direction throws NullPointerException.
        switch (request.getDirection()) {
            case OUTGOING:
                // OUTGOING
                countQuery.append(this.query1)
                        .append(orderString.toString())
                        .append(this.addedQuery)
                        .append(orderType)
                        .append(this.query2)
                        .append(orderString.toString())
                        .append(this.query3)
                        .append(sortColumn)
                        .append(this.query4)
                        .append(generateTableQuery(orderString.toString(), 1, request))
                        .append(clauses.getOutgoing())
                        .append(" AND ")
                        .append(tableShortening)
                        .append(whereCityType);

                // Only without an explicit country list is the query limited to the country codes
                // of the viewer's default site; getViewerUserId must then be non-null.
                if (request.getCountries() == null)
                    countQuery.append(" AND ")
                            .append(tableShortening)
                            .append(addWhereMyCountry.toString().replace(":userId", request.getViewerUserId().toString()));

                // Grouping by country and area code yields one row per area before ranking; query5
                // then closes every open subquery.
                countQuery.append(groupBy)
                        .append(tableShortening)
                        .append("COUNTRYCODE,")
                        .append(tableShortening)
                        .append("AREACODE ")
                        .append(this.query5);
                break;
            case INCOMING:
                // INCOMING
                countQuery.append(this.query1)
                        .append(orderString.toString())
                        .append(this.addedQuery)
                        .append(orderType)
                        .append(this.query2)
                        .append(orderString.toString())
                        .append(this.query3)
                        .append(sortColumn)
                        .append(this.query4)
                        .append(generateTableQuery(orderString.toString(), 2, request))
                        .append(clauses.getIncoming())
                        .append(" AND ")
                        .append(tableShortening)
                        .append(whereCityType);

                if (request.getCountries() == null)
                    countQuery.append(" AND ")
                            .append(tableShortening)
                            .append(addWhereMyCountry.toString().replace(":userId", request.getViewerUserId().toString()));

                countQuery.append(groupBy)
                        .append(tableShortening)
                        .append("COUNTRYCODE,")
                        .append(tableShortening)
                        .append("AREACODE ")
                        .append(this.query5);
                break;
            case ALL:
                // ALL: each city's outgoing and incoming rows, summed
                countQuery.append(this.query1)
                        .append(orderString.toString())
                        .append(this.addedQuery)
                        .append(orderType)
                        .append(this.query2)
                        .append(orderString.toString())
                        .append(this.query3)
                        .append(sortColumn)
                        .append(this.query4)
                        .append("SELECT areacode, countrycode, ")
                        .append(orderType)
                        .append(" FROM (");

                // Builds one grouped select per call table, each with its own alias, and joins the
                // second to the first with UNION ALL.
                for (int side = OUTGOING; side <= INCOMING; side++) {
                    StringBuilder sideShortening = this.getTableShortening(side);
                    countQuery.append(side == OUTGOING ? "" : " UNION ALL ")
                            .append(generateTableQuery(orderString.toString(), side, request))
                            .append(side == OUTGOING ? clauses.getOutgoing() : clauses.getIncoming())
                            .append(" AND ")
                            .append(sideShortening)
                            .append(whereCityType);

                    // Same viewer-country limit as the single-direction branches, applied to each
                    // side with that side's alias.
                    if (request.getCountries() == null)
                        countQuery.append(" AND ")
                                .append(sideShortening)
                                .append(addWhereMyCountry.toString().replace(":userId", request.getViewerUserId().toString()));

                    countQuery.append(groupBy)
                            .append(sideShortening)
                            .append("COUNTRYCODE,")
                            .append(sideShortening)
                            .append("AREACODE ");
                }

                // Regrouping U gives one row per area across both tables. Example: outgoing cost
                // 10 and incoming cost 4 for the same area become cost 14 before ranking.
                countQuery.append(") U GROUP BY areacode, countrycode")
                        .append(this.query5);
                break;
            default:
                countQuery = new StringBuilder();
                break;
        }

        // Only non-person queries select callCount, so only this mapper reads the callcount
        // column.
        if (unitType.intValue() != PERSON) //Person
            return jdbcTemplate.query(countQuery.toString(), (resultSet, rowNum)
                    -> LocationReportEntity.builder()
                    .cost(resultSet.getDouble("cost"))
                    .duration(resultSet.getLong("duration"))
                    .count(resultSet.getLong("callleg"))
                    .cityName(resultSet.getString("cityname"))
                    .cityCode(resultSet.getString("citycode"))
                    .countryCode(resultSet.getString("countrycode"))
                    .callCount(resultSet.getLong("callcount"))
                    .build()
            );
        else
            return jdbcTemplate.query(countQuery.toString(), (resultSet, rowNum)
                    -> LocationReportEntity.builder()
                    .cost(resultSet.getDouble("cost"))
                    .duration(resultSet.getLong("duration"))
                    .count(resultSet.getLong("callleg"))
                    .cityName(resultSet.getString("cityname"))
                    .cityCode(resultSet.getString("citycode"))
                    .countryCode(resultSet.getString("countrycode"))
                    .build()
            );
    }

    /**
     * Component Injection using constructor
     */
    public CityReportRepository(final JdbcTemplate jdbcTemplate
    ,final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
