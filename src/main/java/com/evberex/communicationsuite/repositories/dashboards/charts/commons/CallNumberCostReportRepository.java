/*
 * Builds and runs one SQL Server query that ranks telephone numbers by call count, total duration
 * or total cost for the outgoing calls, the incoming calls or both. numberTable and
 * generateTableQuery produce a per-number table for one direction. getNumberCosts wraps that table
 * in a fixed shell of string fragments: ROW_NUMBER ranks the rows, CASE expressions keep ranks one
 * to five, and everything below is folded into one 'other' row. Each row is then mapped to a
 * CallNumberCost that carries only the chosen metric. The orderString key picks both the aggregate
 * and the result column name, so it must be one of "count", "duration" or "cost".
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.commons;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons.ICallNumberCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The StringBuilder fields are only read: every call copies them into fresh builders with append,
 * so their text is the same on each call.
 */
@Repository
public class CallNumberCostReportRepository implements ICallNumberCostReportRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    /**
     * Direction codes compared against request.getDirection(); ALL means outgoing and incoming
     * together.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer select list of the ranking shell; the metric aggregate (callCount, duration or cost)
     * is appended right after its trailing comma.
     */
    private final StringBuilder query1 = new StringBuilder("SELECT rowno, calldirtype, telno, areacode, description, labels, telnumbercompanyid, " +
            "telnumbercompanyname, countrycode, OWNER, TYPE,");




    /**
     * Each alias equals its orderString key, so the key later names both the ranked column and the
     * result column the mapper reads.
     */
    private final StringBuilder callCount = new StringBuilder("SUM(count) count ");
    private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
    private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");

    // keeps the top five rows and folds all remaining rows into a single 'other' row
    private final StringBuilder query2 =
            new StringBuilder("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN calldirtype ELSE -1 END calldirtype " +
                                      ", CASE WHEN ROWNO <= 5 THEN telno ELSE -1 END telno " +
                                      ", CASE WHEN ROWNO <= 5 THEN areacode ELSE -1 END areacode " +
                                      ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno " +
                                      ", CASE WHEN ROWNO <= 5 THEN description ELSE 'other' END description " +
                                      ", CASE WHEN ROWNO <= 5 THEN labels ELSE 'other' END labels " +
                                      ", CASE WHEN ROWNO <= 5 THEN telnumbercompanyid ELSE -1 END telnumbercompanyid " +
                                      ", CASE WHEN ROWNO <= 5 THEN telnumbercompanyname ELSE 'other' END telnumbercompanyname " +
                                      ", CASE WHEN ROWNO <= 5 THEN countrycode ELSE -1 END countrycode " +
                                      ", CASE WHEN ROWNO <= 5 THEN OWNER ELSE -1 END OWNER " +
                                      ", CASE WHEN ROWNO <= 5 THEN TYPE ELSE -1 END TYPE, ");

    /**
     * The key is inserted between query3 and query4, giving ORDER BY <key> DESC, so rowno 1 is the
     * number with the largest count, duration or cost.
     */
    private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");
    /**
     * Closes the three derived tables A, B and C, then regroups: ranks one to five stay separate,
     * and all ranks of six or more now share identical values, so they collapse into one row whose
     * metric is their sum. For example, with eight numbers costing 9, 7, 6, 5, 4, 3, 2 and 1, the
     * result has six rows and the last one is 'other' with cost 6.
     */
    private final StringBuilder query5 = new StringBuilder(") A) B ) C " +
                                                                   " GROUP BY calldirtype, telno, areacode," +
                                                                   "description,labels,telnumbercompanyid," +
                                                                   "telnumbercompanyname,countrycode,OWNER,TYPE, rowno " +
                                                                   " ORDER BY rowno");


    /**
     * Builds the SELECT ... FROM ... JOIN part of one direction's per-number table, aliasing every
     * column to the name the outer shell expects. The LEFT JOINs keep calls whose number has no
     * telnumbers or company row; those rows get an empty description, owner 0 and company id '0'.
     */
    private StringBuilder generateTableQuery(String orderKey, Integer direction) {
        StringBuilder result = new StringBuilder();
        StringBuilder tableShortening = getTableShortening(direction);

        result.append("SELECT ISNULL(tn.DESCRIPTION, '') AS description,")
                .append(tableShortening).append("COUNTRYCODE AS countrycode,")
                .append(tableShortening).append("AREACODE AS areacode,")
                .append(tableShortening).append("CALLDIRTYPE AS calldirtype,")
                .append(tableShortening).append("TELNO AS telno,")
                .append(tableShortening).append("CALLTYPE AS TYPE,")
                .append("ISNULL(tn.USERID, 0) AS OWNER,")
                .append("ISNULL(tnco.TELNUMBERSCOMPANIESID, '0') AS telnumbercompanyid, ")
                .append("ISNULL(tnco.DESCRIPTION, ' ') AS telnumbercompanyname, ")
                .append("ISNULL(tn.LABELS, ' ') AS labels,");

        // Only these three keys add an aggregate column; getNumberCosts rejects every other key
        // before this is reached.
        switch (orderKey) {
            case "count":
                result.append(" COUNT(*) AS count");
                break;
            case "duration":
                result.append(" SUM(").append(tableShortening).append("DURATION) AS duration ");
                break;
            case "cost":
                result.append(" SUM(").append(tableShortening).append("COST) AS cost ");
                break;
        }
        result.append(" FROM ");
        // The table alias chosen here must match the prefix returned by getTableShortening for the
        // same direction, because every column above is qualified with that prefix.
        switch (direction) {
            case OUTGOING:
                result.append(" Outgoingcalls oc ");
                break;
            case INCOMING:
                result.append(" Incomingcalls ic ");
                break;
        }
        // The filter text is not added here; numberTable appends it directly after these joins.
        result.append(" WITH (NOLOCK) ")
                .append("LEFT JOIN telnumbers tn ON ").append(tableShortening)
                .append("TELNUMBERSID = tn.TELNUMBERSID ")
                .append("LEFT JOIN telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID");
        return result;
    }

    /**
     * One direction's per-number table: generateTableQuery, the filter text, and a GROUP BY on the
     * expressions that query selects.
     */
    private StringBuilder numberTable(String orderKey, Integer direction, StringBuilder where) {
        // This GROUP BY must list every non-aggregated expression from generateTableQuery's select
        // list. A column added there has to be added here as well, or the database rejects the
        // query.
        StringBuilder tableShortening = getTableShortening(direction);
        return generateTableQuery(orderKey, direction)
                .append(where)
                .append(groupBy)
                .append(tableShortening).append("COUNTRYCODE, ")
                .append(tableShortening).append("AREACODE, ")
                .append(tableShortening).append("TELNO, ")
                .append(tableShortening).append("CALLTYPE, ")
                .append(tableShortening).append("CALLDIRTYPE, ")
                .append("ISNULL(tn.DESCRIPTION, ''), tn.USERID, tnco.TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS");
    }

    /**
     * Returns the column qualifier for one direction. ALL and any other value give an empty
     * prefix, so the columns stay unqualified.
     */
    private StringBuilder getTableShortening(Integer direction) {
        if (direction == OUTGOING)
            return new StringBuilder("oc.");
        else if (direction == INCOMING)
            return new StringBuilder("ic.");
        else return new StringBuilder();
    }


    /**
     * Builds the filter clauses and the full query text, logs the query, then runs it with no bind
     * parameters, because every value is already in the text. The row mapper is picked by
     * orderString.
     */
    @Override
    public List<CallNumberCost> getNumberCosts(final CallListReportRequest request, final String orderString) {

        // Built once per call; each direction branch takes only the clause text for the tables it
        // queries.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        StringBuilder orderType = new StringBuilder();


        // orderString goes into the SQL text, so only the known keys are accepted
        switch (orderString){
            case "count":
                orderType.append(callCount);
                break;
            case "duration":
                orderType.append(duration);
                break;
            case "cost":
                orderType.append(cost);
                break;
            // An unknown key returns an empty list before any SQL is built or run.
            default:
                return Collections.emptyList();
        }

        switch (request.getDirection()) {
            case OUTGOING:
                // The append order produces the final statement from the outside in: the outer
                // select, the CASE layer with the key column, the ROW_NUMBER layer ordered by the
                // key, the per-number table, and then the closing groupings.
                countQuery
                        .append(query1)
                        .append(orderType)
                        .append(query2)
                        .append(orderString)
                        .append(query3)
                        .append(orderString)
                        .append(query4)
                        .append(numberTable(orderString, OUTGOING, clauses.getOutgoing()))
                        .append(query5);
                break;
            case INCOMING:
                countQuery
                        .append(query1)
                        .append(orderType)
                        .append(query2)
                        .append(orderString)
                        .append(query3)
                        .append(orderString)
                        .append(query4)
                        .append(numberTable(orderString, INCOMING, clauses.getIncoming()))
                        .append(query5);
                break;
            // Both directions' per-number tables are joined with UNION ALL and regrouped on all
            // ten descriptive columns. Two rows merge only when every one of those columns
            // matches, and their metric is summed under the same alias so the outer layers still
            // find it.
            case ALL:
                countQuery
                        .append(query1)
                        .append(orderType)
                        .append(query2)
                        .append(orderString)
                        .append(query3)
                        .append(orderString)
                        .append(query4)
                        .append(select).append("description, countrycode, areacode, calldirtype, telno, TYPE, OWNER, telnumbercompanyid, telnumbercompanyname, labels, ")
                        .append(orderType).append(" FROM ( ")
                        .append(numberTable(orderString, OUTGOING, clauses.getOutgoing()))
                        .append(union)
                        .append(numberTable(orderString, INCOMING, clauses.getIncoming()))
                        .append(") U GROUP BY description, countrycode, areacode, calldirtype, telno, TYPE, OWNER, telnumbercompanyid, telnumbercompanyname, labels")
                        .append(query5);
                break;
            // Any other direction value returns an empty list without querying.
            default:
                return Collections.emptyList();
        }

        getLogger().debug("QUERY:: " + countQuery.toString());

        // Only the column named by the key exists in the result, so each key needs its own mapper.
        // Reading "count" from a cost query would fail.
        if (orderString.equals("cost")) {
            return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (rs, rowNum) -> {
                return CallNumberCost.builder()
                        .countryCode(rs.getString("countrycode"))
                        .areaCode(rs.getString("areacode"))
                        .telNo(rs.getString("telno"))
                        .description(rs.getString("description"))
                        .owner(rs.getInt("owner"))
                        .type(rs.getInt("type"))
                        .callDirectionType((rs.getInt("calldirtype")))
                        .telNumberCompanyID(rs.getInt("telnumbercompanyid"))
                        .telNumberCompanyName(rs.getString("telnumbercompanyname"))
                        .labels(rs.getString("labels"))
                        .cost(rs.getDouble("cost"))
                        .build();
            });
        }
        if (orderString.equals("duration")) {
            return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (rs, rowNum) -> {
                return CallNumberCost.builder()
                        .countryCode(rs.getString("countrycode"))
                        .areaCode(rs.getString("areacode"))
                        .telNo(rs.getString("telno"))
                        .description(rs.getString("description"))
                        .owner(rs.getInt("owner"))
                        .type(rs.getInt("type"))
                        .callDirectionType((rs.getInt("calldirtype")))
                        .telNumberCompanyID(rs.getInt("telnumbercompanyid"))
                        .telNumberCompanyName(rs.getString("telnumbercompanyname"))
                        .labels(rs.getString("labels"))
                        .duration(rs.getLong("duration"))
                        .build();
            });

        }
        // Reached only for "count", because the other two keys have already returned. Rows of the
        // 'other' group come back with -1 in the numeric fields.
        return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (rs, rowNum) -> {
            return CallNumberCost.builder()
                    .countryCode(rs.getString("countrycode"))
                    .areaCode(rs.getString("areacode"))
                    .telNo(rs.getString("telno"))
                    .description(rs.getString("description"))
                    .owner(rs.getInt("owner"))
                    .type(rs.getInt("type"))
                    .callDirectionType((rs.getInt("calldirtype")))
                    .telNumberCompanyID(rs.getInt("telnumbercompanyid"))
                    .telNumberCompanyName(rs.getString("telnumbercompanyname"))
                    .labels(rs.getString("labels"))
                    .count(rs.getLong("count"))
                    .build();
        });

    }

    /**
     * Spring provides the JdbcTemplate through this constructor, and every query in the class runs
     * through it.
     */
    public CallNumberCostReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
