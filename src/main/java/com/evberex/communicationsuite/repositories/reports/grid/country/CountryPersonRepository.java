/*
 * Builds and runs a per-country ranking of people by call count, for outgoing calls, incoming
 * calls or both combined, and maps each result row to a CountryCustomCost. costsQueryDelegator
 * joins fixed SQL fragments from the fields with the filter WHERE clauses from FilterSelector and
 * the request's row limit. The result is one WITH query: it ranks people inside each country and
 * folds every rank at or past the limit into one 'DIGER' row. The fragment fields are never
 * changed after construction, so every call reads the same text and each query is built in a fresh
 * local StringBuilder.
 */
package com.evberex.communicationsuite.repositories.reports.grid.country;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryPersonRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CountryPersonRepository implements ICountryPersonRepository, LoggerSupport {
    /**
     * Runs the finished query; it is injected through the constructor at the end of the class.
     */
    private final JdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder queryEndCou = new StringBuilder(") cou ");
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 THEN 5 ");
    /**
     * Opens the DATA CTE; the text ends just before the rank threshold, so the next append must
     * supply "N-1 THEN N".
     */
    private final StringBuilder queryStart =  new StringBuilder(" DATA AS ( SELECT *, CASE WHEN ROWNO >");
    /**
     * Ranks each person within a country by call count (ROW_NUMBER), then attaches country-wide
     * totals. DISTINCTCOMPANYCOUNT is MAX(ROWNO) per country, which is the number of ranked person
     * rows there before any folding.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO, MAX(ROWNO) OVER (PARTITION BY B.countryname) DISTINCTCOMPANYCOUNT, SUM(duration) OVER (PARTITION BY B.countryname) sumduration, SUM(count) OVER (PARTITION BY B.countryname) sumcount, SUM(unansweredcalls) OVER (PARTITION BY B.countryname) sumunansweredCalls, SUM(cost) OVER (PARTITION BY B.countryname) sumcost FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY A.countryname ORDER BY A.COUNT DESC) ROWNO FROM ( ");
    /**
     * One row per user and country: rows with ANSWERCODE of 20 or more count as unanswered. The
     * INNER JOIN on users drops calls with no matching user, and the LEFT JOIN keeps calls whose
     * country code has no match.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder("ISNULL(u.FIRSTNAME,'') AS name, u.EMPLOYEERECORDNUMBER as recordNo, u.TITLE as title, COUNT(*) AS count, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, co.COUNTRYNAME, co.COUNTRYCODE AS id FROM Incomingcalls ic LEFT JOIN country co ON ic.COUNTRYCODE = co.COUNTRYCODE INNER JOIN users u ON ic.USERID = u.USERID ");
    private final StringBuilder outgoingBaseQuery = new StringBuilder("ISNULL(u.FIRSTNAME,'') AS name,u.EMPLOYEERECORDNUMBER as recordNo, u.TITLE as title, COUNT(*) AS count, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost,SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, co.COUNTRYNAME, co.COUNTRYCODE AS id FROM outgoingcalls oc LEFT JOIN country co ON oc.COUNTRYCODE = co.COUNTRYCODE INNER JOIN users u ON oc.USERID = u.USERID ");

    /**
     * Used only when both directions are wanted. It re-sums the UNION ALL of the outgoing and
     * incoming rows, so a person with calls in both directions ends up as one row per country.
     */
    private final StringBuilder allBaseQuery = new StringBuilder("cou.name AS name, cou.title as title, cou.recordNo as recordNo, cou.id as id, SUM(cou.count) AS count,SUM(cou.duration) AS duration,SUM(cou.cost) AS cost, SUM(unansweredCalls) AS unansweredCalls, COUNTRYNAME FROM (");

    private final StringBuilder groupByIc = new StringBuilder("GROUP  BY u.FIRSTNAME, u.TITLE,u.EMPLOYEERECORDNUMBER, ic.USERID, co.COUNTRYNAME, co.COUNTRYCODE ");
    private final StringBuilder groupByOc = new StringBuilder("GROUP  BY u.FIRSTNAME, u.TITLE,u.EMPLOYEERECORDNUMBER, oc.USERID, co.COUNTRYNAME, co.COUNTRYCODE ");
    private final StringBuilder groupByCou = new StringBuilder("GROUP BY cou.name, cou.title, cou.recordNo, cou.id, cou.COUNTRYNAME ");
    /**
     * queryEnd through queryEnd8 form the outer SELECT over DATA, and each one is followed by the
     * same group number. The SELECT list and the GROUP BY must repeat the identical CASE
     * expressions, or the grouping fails.
     */
    private final StringBuilder queryEnd = new StringBuilder(" ) A ) B ) SELECT countryname, id, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE name END name, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd3 = new StringBuilder("  THEN NULL ELSE title END title, CASE WHEN GROUPROWNO = ");
    /**
     * TOTALROWCOUNT is counted after grouping, so it is the number of rows the report returns,
     * with each folded 'DIGER' row counted once.
     */
    private final StringBuilder queryEnd4 = new StringBuilder("  THEN NULL ELSE recordNo END recordNo, SUM(duration) duration, sumduration,  SUM(count) count, sumcount, SUM(cost) cost, sumcost, SUM(unansweredCalls) unansweredcalls, sumunansweredcalls,  DISTINCTCOMPANYCOUNT, COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");
    private final StringBuilder queryEnd5 = new StringBuilder(" GROUP BY countryname, id, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd6 = new StringBuilder(" THEN 'DIGER' ELSE name END,CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd7 = new StringBuilder(" THEN NULL ELSE title END, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd8 = new StringBuilder(" THEN NULL ELSE recordNo END, DISTINCTCOMPANYCOUNT,  sumduration, sumcount, sumcost, sumunansweredCalls ");

    @Override
    public ArrayList<CountryCustomCost> getTopIntPersonCosts(CallListReportRequest request)
    {
        StringBuilder query = costsQueryDelegator(request);
        // Column labels must match the aliases in queryEnd4. Title and recordNo are read as
        // objects first so that SQL NULL, which is always produced for the folded row, becomes a
        // Java null.
        return (ArrayList<CountryCustomCost>) jdbcTemplate.query(query.toString(),
                (rs,rowNumber) -> CountryCustomCost.builder()
                        .unansweredCallsCount(rs.getLong("unansweredCalls"))
                        .callLegCount(rs.getLong("count"))
                        .duration(rs.getLong("duration"))
                        .cost(rs.getDouble("cost"))
                        .sumUnansweredCallsCount(rs.getLong("sumunansweredcalls"))
                        .sumCallLegCount(rs.getLong("sumcount"))
                        .sumDuration(rs.getLong("sumduration"))
                        .sumCost(rs.getDouble("sumcost"))
                        .distinctCompanyCount(rs.getInt("DISTINCTCOMPANYCOUNT"))
                        .name(rs.getString("name"))
                        .countryName(rs.getString("countryname"))
                        .id(rs.getInt("id"))
                        .title(rs.getObject("title") == null ? null : rs.getString("title"))
                        .recordNo(rs.getObject("recordNo") == null ? null : rs.getString("recordNo"))
                        .build());
    }

    /**
     * Appends the fragments in a fixed order: the WITH prefix, the rank threshold, the ranking
     * CTE, the direction-specific inner query, then the outer select with the group number
     * repeated six times.
     */
    private StringBuilder costsQueryDelegator(CallListReportRequest request)
    {
        StringBuilder query = new StringBuilder("");
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder incomingWhereClause = clauses.getIncoming();
        StringBuilder outgoingWhereClause = clauses.getOutgoing();
        // If the filter already produced its own WITH definitions, DATA is added to that list with
        // a comma. Otherwise this appends starts the WITH clause.
        query.append(clauses.getWithData()).append(clauses.getWithData().length() != 0  ? ", " : " WITH ").append(queryStart);
        if(request.getRow() != null)
        {
            // The threshold is the row limit minus one, and anything past it becomes the limit
            // itself. For example, row 3 gives "ROWNO > 2 THEN 3": ranks 1 and 2 are kept, and
            // ranks 3, 4, 7 and so on all become group 3.
            query.append((request.getRow() - 1) + " THEN " + request.getRow());
        }
        else
        {
            // With no row limit this gives "ROWNO > 4 THEN 5". The outer fragments therefore use 5
            // as the default, so they name the same group.
            query.append(rowCountDefault);
        }
        query.append(queryStart2);
        switch (request.getDirection())
        {
            // Direction 0 combines both call tables, 1 uses outgoing calls only and 2 uses
            // incoming calls only. The single-direction cases skip the cou wrapper, because their
            // inner query already has one row per person.
            case 0:
                query.append(select).append(allBaseQuery).append(select).append(outgoingBaseQuery).append(outgoingWhereClause).append(groupByOc).append(union)
                        .append(select).append(incomingBaseQuery).append(incomingWhereClause).append(groupByIc).append(queryEndCou).append(groupByCou).append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd2).append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd4).append(unitMinMaxWhereString(request)).append(queryEnd5)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd6).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd7).append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd8);
                break;
            case 1:
                // The group number appended here must equal the THEN value written after
                // queryStart, or the folded rows would not be relabelled.
                query.append(select).append(outgoingBaseQuery).append(outgoingWhereClause).append(groupByOc).append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd2).append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd4).append(unitMinMaxWhereString(request)).append(queryEnd5)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd6).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd7).append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd8);
                break;
            case 2:
                query.append(select).append(incomingBaseQuery).append(incomingWhereClause).append(groupByIc).append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd2).append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd4).append(unitMinMaxWhereString(request)).append(queryEnd5)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd6).append(request.getRow() == null ? 5 : request.getRow())
                        .append(queryEnd7).append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd8);
                break;
            default:
                query = new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }
    /**
     * Builds an optional WHERE on DATA that keeps only countries whose ranked-person count falls
     * in the requested range. It is applied before the outer grouping, so a country is kept or
     * dropped as a whole.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request)
    {
        StringBuilder whereClause = new StringBuilder("");
        // With neither bound set, an empty builder is returned and the outer select has no WHERE.
        if(request.getUnitMin() == null && request.getUnitMax() == null) return whereClause;
        whereClause.append(" WHERE ");
        if(request.getUnitMin() != null) whereClause.append(" DISTINCTCOMPANYCOUNT >= ").append(request.getUnitMin());
        if(request.getUnitMax() != null)
        {
            if(request.getUnitMin() != null)
            {
                // AND is added only when both bounds exist. For example, min 2 and max 6 gives "
                // WHERE DISTINCTCOMPANYCOUNT >= 2 AND DISTINCTCOMPANYCOUNT <=6".
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTCOMPANYCOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }
    public CountryPersonRepository(final JdbcTemplate jdbcTemplate) {this.jdbcTemplate = jdbcTemplate;}

}
