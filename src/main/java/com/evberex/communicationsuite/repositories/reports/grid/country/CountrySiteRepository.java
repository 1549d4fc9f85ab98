/*
 * Builds and runs a per-country ranking of sites by call count, for outgoing calls, incoming calls
 * or both, and maps each row to a CountryCustomCost. costsQueryDelegator builds the query the same
 * way as the person version. It joins fixed fragments with FilterSelector's WHERE clauses and the
 * row limit, ranks sites inside each country and folds those at or past the limit into one 'DIGER'
 * row. A :hidecallcount placeholder in the fragments is replaced with 0 or 1 in the text before
 * execution, which decides whether the call-count columns are computed or forced to zero.
 */
package com.evberex.communicationsuite.repositories.reports.grid.country;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountrySiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CountrySiteRepository implements ICountrySiteRepository, LoggerSupport {
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder queryEndCou = new StringBuilder(") cou ");
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 THEN 5 ");
    private final StringBuilder queryStart =  new StringBuilder(" DATA AS ( SELECT *, CASE WHEN ROWNO >");
    /**
     * Adds sumcallcount next to the other country totals. When the placeholder is replaced by 1,
     * the condition "1 = 1" holds and the total is 0.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO, MAX(ROWNO) OVER (PARTITION BY B.countryname) DISTINCTCOMPANYCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(callCount) OVER (PARTITION BY B.countryname) END sumcallcount, SUM(duration) OVER (PARTITION BY B.countryname) sumduration, SUM(count) OVER (PARTITION BY B.countryname) sumcount, SUM(unansweredcalls) OVER (PARTITION BY B.countryname) sumunansweredCalls, SUM(cost) OVER (PARTITION BY B.countryname) sumcost FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY A.countryname ORDER BY A.COUNT DESC) ROWNO FROM ( ");
    /**
     * callCount counts only rows with SITE1ST = 1, while count counts every row. A missing site
     * from the LEFT JOIN is grouped under an empty name through ISNULL.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder("ISNULL(si.SITENAME,'') AS name, COUNT(*) AS count, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) END AS callCount, SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, co.COUNTRYNAME, co.COUNTRYCODE AS id FROM Incomingcalls ic LEFT JOIN country co ON ic.COUNTRYCODE = co.COUNTRYCODE LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID ");
    private final StringBuilder outgoingBaseQuery = new StringBuilder("ISNULL(si.SITENAME,'') AS name,COUNT(*) AS count, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) END AS callCount, SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, co.COUNTRYNAME, co.COUNTRYCODE AS id FROM outgoingcalls oc LEFT JOIN country co ON oc.COUNTRYCODE = co.COUNTRYCODE LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID ");
    /**
     * Used only for direction 0: it re-sums the UNION ALL of both directions per site and country,
     * and its callCount also obeys the hide flag.
     */
    private final StringBuilder allBaseQuery = new StringBuilder("cou.name AS name, cou.id as id, SUM(cou.count) AS count,SUM(cou.duration) AS duration,SUM(cou.cost) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(callCount) END AS callCount, SUM(unansweredCalls) AS unansweredCalls,  COUNTRYNAME FROM (");
    private final StringBuilder groupByIc = new StringBuilder("GROUP  BY si.SITENAME, ic.STARTERSITEID, co.COUNTRYNAME, co.COUNTRYCODE ");
    private final StringBuilder groupByOc = new StringBuilder("GROUP  BY si.SITENAME, oc.STARTERSITEID, co.COUNTRYNAME, co.COUNTRYCODE ");
    private final StringBuilder groupByCou = new StringBuilder("GROUP BY cou.name, cou.id, cou.COUNTRYNAME ");
    /**
     * queryEnd to queryEnd4 form the outer SELECT over DATA. Only the name is folded into 'DIGER',
     * so the group number is appended twice: once in the SELECT list and once in the GROUP BY.
     */
    private final StringBuilder queryEnd = new StringBuilder(" ) A ) B ) SELECT countryname, id, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE name END name, SUM(callCount) callcount,  sumcallcount, SUM(duration) duration, sumduration,  SUM(count) count, sumcount, SUM(cost) cost, sumcost, SUM(unansweredCalls) unansweredcalls, sumunansweredcalls,  DISTINCTCOMPANYCOUNT, COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");
    private final StringBuilder queryEnd3 = new StringBuilder(" GROUP BY countryname, id, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd4 = new StringBuilder(" THEN 'DIGER' ELSE name END, DISTINCTCOMPANYCOUNT, sumcallcount,  sumduration, sumcount, sumcost, sumunansweredCalls ");
    private final JdbcTemplate jdbcTemplate;

    @Override
    public ArrayList<CountryCustomCost> getTopIntSiteCosts(CallListReportRequest request)
    {
        StringBuilder query = costsQueryDelegator(request);
        // Column labels must match the aliases in queryEnd2, since Spring's JdbcTemplate matches
        // them as given.
        return (ArrayList<CountryCustomCost>) jdbcTemplate.query(query.toString(),
                (rs,rowNumber) -> CountryCustomCost.builder()
                        .unansweredCallsCount(rs.getLong("unansweredCalls"))
                        .callLegCount(rs.getLong("count"))
                        .callCount(rs.getLong("callCount"))
                        .duration(rs.getLong("duration"))
                        .cost(rs.getDouble("cost"))
                        .sumUnansweredCallsCount(rs.getLong("sumunansweredcalls"))
                        .sumCallLegCount(rs.getLong("sumcount"))
                        .sumCallCount(rs.getLong("sumcallcount"))
                        .sumDuration(rs.getLong("sumduration"))
                        .sumCost(rs.getDouble("sumcost"))
                        .distinctCompanyCount(rs.getInt("DISTINCTCOMPANYCOUNT"))
                        .name(request.getCompanyNameTrim() ? rs.getString("name").substring(rs.getString("name").indexOf(",") + 1).trim() : rs.getString("name"))
                        .countryName(rs.getString("countryname"))
                        .id(rs.getInt("id"))
                        .build());
    }

    private StringBuilder costsQueryDelegator(CallListReportRequest request)
    {
        StringBuilder query = new StringBuilder("");
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder incomingWhereClause = clauses.getIncoming();
        StringBuilder outgoingWhereClause = clauses.getOutgoing();
        // The flag is an int because it is written into the SQL text as the digit 0 or 1, not
        // bound as a parameter.
        int isHide = 0;
        if(clauses.getHideCallCount()){isHide = 1;}
        query.append(clauses.getWithData()).append(clauses.getWithData().length() != 0  ? ", " : " WITH ").append(queryStart);
        if(request.getRow() != null)
        {
            // A row limit of N sends ranks above N-1 to group N. For example, 4 gives "ROWNO > 3
            // THEN 4".
            query.append((request.getRow() - 1) + " THEN " + request.getRow());
        }
        else
        {
            // Without a limit the threshold is 4 THEN 5, matching the default 5 appended to the
            // outer fragments below.
            query.append(rowCountDefault);
        }
        query.append(queryStart2);

        // Direction 0 merges both tables through the cou wrapper, 1 uses outgoing calls only and 2
        // uses incoming calls only.
        switch (request.getDirection())
        {
            case 0:

                query.append(select).append(allBaseQuery).append(select).append(outgoingBaseQuery).append(outgoingWhereClause).append(groupByOc).append(union)
                        .append(select).append(incomingBaseQuery).append(incomingWhereClause).append(groupByIc).append(queryEndCou).append(groupByCou).append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd2).append(unitMinMaxWhereString(request)).append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd4);
                break;
            case 1:
                query.append(select).append(outgoingBaseQuery).append(outgoingWhereClause).append(groupByOc).append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd2).append(unitMinMaxWhereString(request)).append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd4);
                break;
            case 2:
                query.append(select).append(incomingBaseQuery).append(incomingWhereClause).append(groupByIc).append(queryEnd)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd2).append(unitMinMaxWhereString(request)).append(queryEnd3)
                        .append(request.getRow() == null ? 5 : request.getRow()).append(queryEnd4);
                break;
            default:
                query = new StringBuilder();
                break;
        }
        // Substitute the hide-call-count flag into the query text
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        // By this point every :hidecallcount has been replaced, so the query text sent to the
        // database contains only a literal 0 or 1.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }
    /**
     * Builds an optional WHERE on DATA that limits countries by the number of ranked sites. An
     * empty result means no filter, and AND appears only when both bounds are given.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request)
    {
        StringBuilder whereClause = new StringBuilder("");
        if(request.getUnitMin() == null && request.getUnitMax() == null) return whereClause;
        whereClause.append(" WHERE ");
        if(request.getUnitMin() != null) whereClause.append(" DISTINCTCOMPANYCOUNT >= ").append(request.getUnitMin());
        if(request.getUnitMax() != null)
        {
            if(request.getUnitMin() != null)
            {
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTCOMPANYCOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }

    public CountrySiteRepository(final JdbcTemplate jdbcTemplate) {this.jdbcTemplate = jdbcTemplate;}
}
