/*
 * Builds one SQL query that totals cost, duration and call legs per area code and country code
 * pair. It ranks the pairs by a chosen column, keeps the top five, folds the rest into one bucket
 * and joins the result to the City table for names. getCityCosts chooses the branch by direction
 * and appends the per-direction SELECT from generateTableQuery and the filter text. It also adds a
 * CALLDIRTYPE limit and, when the request names no countries, a limit to the viewer's default-site
 * countries. Rows map to LocationReportEntity, with callcount read only on the non-person path.
 * The SQL fragment fields are read-only shared state, copied into a fresh builder on each call.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CityReportNuxtRepository implements ICityReportNuxtRepository, LoggerSupport {

    /**
     * Direction codes matched against request.getDirection().
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Unit types; DEPARTMENT, SITE and COMPANY pick the callCount expression in
     * generateTableQuery.
     */
    private static final int PERSON = 1;
    private static final int DEPARTMENT = 2;
    private static final int SITE = 3;
    private static final int COMPANY = 4;
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Appended after AND and an alias prefix, limiting rows to the two listed CALLDIRTYPE values.
     */
    private final StringBuilder whereCityType = new StringBuilder(" CALLDIRTYPE IN (1,2) ");
    /**
     * Country codes of the sites that are default sites of the viewing user. The :userId marker is
     * replaced textually with the viewer id before the SQL runs, so getViewerUserId() must be
     * non-null whenever this is used.
     */
    private final StringBuilder addWhereMyCountry = new StringBuilder("COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN " +
            "(SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId ))");
    /**
     * query1 and addedQuery open the outer SELECT over City joined to the ranked totals; query5
     * closes that join on both codes and orders by rank.
     */
    private final StringBuilder query1 = new StringBuilder(" SELECT city.CITYNAME, city.CITYCODE, city.COUNTRYCODE, ");
    private final StringBuilder addedQuery = new StringBuilder(" FROM City city " +
            "INNER JOIN (SELECT rowno, areacode, countrycode,");
    private final StringBuilder count = new StringBuilder(" SUM(callleg) callleg ");
    private final StringBuilder callCount = new StringBuilder(" SUM(callCount) callcount ");
    private final StringBuilder duration = new StringBuilder(" SUM(duration) duration ");
    private final StringBuilder cost = new StringBuilder(" SUM(cost) cost ");
    /**
     * Ranks 1 to 5 keep their own codes; later ranks get both codes -1 and rank 6, so the
     * following GROUP BY sums them into one row.
     */
    private final StringBuilder query2 = new StringBuilder("FROM (SELECT " +
            " CASE WHEN ROWNO <= 5 THEN countrycode ELSE -1 END countrycode, CASE WHEN ROWNO <= 5 THEN areacode ELSE -1 END areacode," +
            " CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");
    private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");
    /**
     * Because this is an inner join, a ranked pair with no matching City row is dropped. That
     * includes the -1 bucket unless City holds codes -1 and -1.
     */
    private final StringBuilder query5 = new StringBuilder(") A) B ) C GROUP BY areacode, countrycode, rowno) AS table1 " +
            "ON table1.areacode = city.CITYCODE AND table1.countrycode = city.COUNTRYCODE ORDER BY rowno");
    /**
     * Lowercase names allowed in the ROW_NUMBER ordering, including this report's two code
     * columns.
     */
    private static final List<String> SORT_COLUMNS = Arrays.asList("areacode", "countrycode", "cost", "callleg", "duration", "callcount");

    /**
     * Example: "AreaCode" returns "AreaCode", while "city", blank or null return "cost".
     */
    private String getSortColumn(Object sortCol) {
        String column = sortCol != null ? sortCol.toString().trim() : "";
        return SORT_COLUMNS.contains(column.toLowerCase(Locale.ROOT)) ? column : "cost";
    }

    /**
     * Innermost SELECT per direction: area code, country code, summed cost and duration, COUNT(*)
     * as callleg and, for DEPARTMENT, SITE or COMPANY, a callCount. The caller adds the filters
     * and the GROUP BY on both codes.
     */
    private StringBuilder generateTableQuery(String orderKey, Integer direction, CallListReportNuxtRequest request) {
        StringBuilder result = new StringBuilder();
        StringBuilder tableShortening = getTableShortening(direction);

        result.append("SELECT ").append(tableShortening).append("AREACODE AS areacode, ").append(tableShortening).append("COUNTRYCODE AS countrycode ");

        StringBuilder legCountStr = new StringBuilder();
        // A null unit type becomes 0, which matches no case, so no callCount column is produced.
        Integer unitType = request.getUnitType() != null ? request.getUnitType() : 0;
        switch (unitType) {
            case DEPARTMENT:
                // Counts only rows whose DEPARTMENT1ST flag is 1; callleg counts all rows.
                legCountStr.append("SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            case SITE:
                legCountStr.append("SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            case COMPANY:
                legCountStr.append("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
        }

        result
                .append(" , SUM(").append(tableShortening).append("COST) AS cost ")
                .append(" , COUNT(*) AS callleg ")
                .append(" , SUM(").append(tableShortening).append("DURATION) AS duration ");

        // Adds callCount only when a case above filled legCountStr.
        if (legCountStr != null && legCountStr.length() != 0) { result.append(", ").append(legCountStr.append(" ")); }

        result.append(" FROM ");
        // The alias oc or ic must match the prefix the caller uses in WHERE and GROUP BY.
        switch (direction) {
            case CityReportNuxtRepository.OUTGOING:
                result.append(" Outgoingcalls oc ");
                break;
            case CityReportNuxtRepository.INCOMING:
                result.append(" Incomingcalls ic ");
                break;
        }
        // SQL Server NOLOCK hint: reads skip shared locks and may include uncommitted rows.
        result.append(" WITH (NOLOCK) ");

        return result;
    }

    /**
     * Column prefix by direction; empty for ALL, which is why the ALL branch computes a prefix per
     * side.
     */
    private StringBuilder getTableShortening(Integer direction) {
        if (direction == CityReportNuxtRepository.OUTGOING) {
            return new StringBuilder("oc.");
        } else if (direction == CityReportNuxtRepository.INCOMING) {
            return new StringBuilder("ic.");
        } else {
            return new StringBuilder();
        }
    }

    @Override
    public List<LocationReportEntity> getCityCosts(CallListReportNuxtRequest request) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("userId", request.getViewerUserId());
        // Null or 0 becomes PERSON. Any other value, including ones outside 2 to 4, takes the
        // non-person path that selects and reads callCount.
        Integer unitType = request.getUnitType() != null && request.getUnitType() != 0 ? request.getUnitType() : PERSON;
        // Columns passed through the outer SELECT and the middle ranking layer.
        StringBuilder orderString = new StringBuilder("cost, callleg, duration ");
        if (unitType != PERSON) { orderString.append(", callCount "); }
        // Without a callCount column a "callcount" sort ranks by callleg instead.
        String sortColumn = getSortColumn(request.getSortCol());
        if (unitType == PERSON && sortColumn.equalsIgnoreCase("callcount")) { sortColumn = "callleg"; }

        // Each filter text is followed by " AND ", so it has to end inside a WHERE condition list.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder countQuery = new StringBuilder();
        StringBuilder orderType = new StringBuilder();

        // Prefix from the request's direction; the ALL branch uses its own per-side prefix
        // instead.
        StringBuilder tableShortening = getTableShortening(request.getDirection());

        // Outer sums over the ranked rows, also used to merge the union in the ALL branch.
        orderType.append(cost).append(", ").append(duration).append(", ").append(count);

        if (unitType != PERSON) { orderType.append(", ").append(callCount); }

        switch (request.getDirection()) {
            case CityReportNuxtRepository.OUTGOING:
                // City select and ranking wrapper around the grouped Outgoingcalls rows, with
                // their filter and CALLDIRTYPE limit.
                countQuery.append(query1).append(orderString.toString()).append(addedQuery).append(orderType)
                        .append(query2).append(orderString.toString())
                        .append(query3).append(sortColumn).append(query4)
                        .append(generateTableQuery(orderString.toString(), CityReportNuxtRepository.OUTGOING, request))
                        .append(clauses.getOutgoing())
                        .append(" AND ").append(tableShortening).append(whereCityType);
                // When the request carries no country list, rows are limited to the viewer's
                // default-site countries. Example: viewer id 42 makes the subquery read USERID =
                // 42.
                if (request.getCountries() == null) {
                    countQuery.append(" AND ").append(tableShortening)
                            .append(addWhereMyCountry.toString().replace(":userId", request.getViewerUserId().toString()));
                }
                // Grouping by both codes makes each pair one ranked row, then query5 closes the
                // join.
                countQuery.append(groupBy)
                        .append(tableShortening).append("COUNTRYCODE,").append(tableShortening).append("AREACODE ")
                        .append(query5);
                break;
            case CityReportNuxtRepository.INCOMING:
                // Same layout as the outgoing branch, over Incomingcalls with the incoming filter.
                countQuery.append(query1).append(orderString.toString()).append(addedQuery).append(orderType)
                        .append(query2).append(orderString.toString())
                        .append(query3).append(sortColumn).append(query4)
                        .append(generateTableQuery(orderString.toString(), CityReportNuxtRepository.INCOMING, request))
                        .append(clauses.getIncoming())
                        .append(" AND ").append(tableShortening).append(whereCityType);
                if (request.getCountries() == null) {
                    countQuery.append(" AND ").append(tableShortening)
                            .append(addWhereMyCountry.toString().replace(":userId", request.getViewerUserId().toString()));
                }
                countQuery.append(groupBy)
                        .append(tableShortening).append("COUNTRYCODE,").append(tableShortening).append("AREACODE ")
                        .append(query5);
                break;
            case CityReportNuxtRepository.ALL:
                // ALL: each city's outgoing and incoming rows, summed
                countQuery.append(query1).append(orderString.toString()).append(addedQuery).append(orderType)
                        .append(query2).append(orderString.toString())
                        .append(query3).append(sortColumn).append(query4)
                        .append("SELECT areacode, countrycode, ").append(orderType).append(" FROM (");
                // side runs 1 then 2, so outgoing comes first. Incoming follows after UNION ALL,
                // each side with its own alias prefix, filter, CALLDIRTYPE limit, optional country
                // limit and grouping.
                for (int side = OUTGOING; side <= INCOMING; side++) {
                    StringBuilder sideShortening = getTableShortening(side);
                    countQuery.append(side == OUTGOING ? "" : " UNION ALL ")
                            .append(generateTableQuery(orderString.toString(), side, request))
                            .append(side == OUTGOING ? clauses.getOutgoing() : clauses.getIncoming())
                            .append(" AND ").append(sideShortening).append(whereCityType);
                    if (request.getCountries() == null) {
                        countQuery.append(" AND ").append(sideShortening)
                                .append(addWhereMyCountry.toString().replace(":userId", request.getViewerUserId().toString()));
                    }
                    countQuery.append(groupBy)
                            .append(sideShortening).append("COUNTRYCODE,").append(sideShortening).append("AREACODE ");
                }
                // U is grouped by the two codes, which the ranking layers above select by name.
                countQuery.append(") U GROUP BY areacode, countrycode").append(query5);
                break;
            default:
                // An unknown direction leaves the SQL text empty.
                countQuery = new StringBuilder();
                break;
        }


        // Only this mapper reads callcount; the person query has no such column.
        if (unitType != PERSON) {
            return jdbcTemplate.query(countQuery.toString(),
                    (resultSet, rowNum) -> LocationReportEntity.builder()
                            .cost(resultSet.getDouble("cost"))
                            .duration(resultSet.getLong("duration"))
                            .count(resultSet.getLong("callleg"))
                            .cityName(resultSet.getString("cityname"))
                            .cityCode(resultSet.getString("citycode"))
                            .countryCode(resultSet.getString("countrycode"))
                            .callCount(resultSet.getLong("callcount"))
                            .build());
        } else {
            return jdbcTemplate.query(countQuery.toString(),
                    (resultSet, rowNum) -> LocationReportEntity.builder()
                            .cost(resultSet.getDouble("cost"))
                            .duration(resultSet.getLong("duration"))
                            .count(resultSet.getLong("callleg"))
                            .cityName(resultSet.getString("cityname"))
                            .cityCode(resultSet.getString("citycode"))
                            .countryCode(resultSet.getString("countrycode"))
                            .build());
        }
    }

    /**
     * Spring supplies both templates through this constructor; the queries here run on
     * jdbcTemplate.
     */
    public CityReportNuxtRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

}
