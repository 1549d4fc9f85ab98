/*
 * Builds one T-SQL report query for each call and maps each result row to a NumberSiteCallEntity.
 * getCallList passes the request to reportDirectionQueryDelegator. That method wraps the fixed SQL
 * fragment fields around filter text from FilterSelector, a site-count WHERE from
 * unitMinMaxWhereString and an ORDER BY from setOrderAndSort. Within each GROUPID partition, sites
 * are ranked by call-leg count, and those past a cutoff rank are folded into one row under a fixed
 * label. Window sums put the partition totals on every row. The fragment fields are only read, so
 * every call starts from the same text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberSiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.INumberSiteCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository; getLogger comes from LoggerSupport and logs each
 * assembled query at debug level.
 */
@Repository
public class NumberSiteCallRepository implements INumberSiteCallRepository, LoggerSupport {

    /**
     * These are the values of request.getDirection(): 0 unions both call tables, 1 reads only
     * outgoing calls and 2 reads only incoming calls; any other value leaves the query empty.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;


    private JdbcTemplate jdbcTemplate;


    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * This is the cutoff text used when the request gives no row, and it acts like a row of 5,
     * matching the 5 appended after queryEnd and queryEnd3.
     */
    private final StringBuilder rowCountDefault = new StringBuilder(" 4 then 5 ");


    /**
     * Opens the DATA common table expression; the text appended next must be the cutoff 'n-1 THEN
     * n', so every rank above n-1 becomes n in GROUPROWNO.
     */
    private final StringBuilder queryStart = new StringBuilder(" DATA AS ( SELECT *, CASE WHEN ROWNO >");

    /**
     * Ranks each GROUPID's sites by call legs, with separate partitions for CALLTYPE 3 or 5 and
     * for the other types, and adds per-partition totals. DISTINCTSITECOUNT is the highest rank,
     * so it equals the number of site rows in the partition. :hidecallcount is replaced as plain
     * text rather than bound, and a value of 1 turns both call-count columns into 0.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" ELSE ROWNO END GROUPROWNO , MAX(ROWNO) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) DISTINCTSITECOUNT , SUM(CALLEG) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMCALLEG , SUM(TOPLAMSURE) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOPLAMSURE , CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CALLCOUNT) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) END SUMCALLCOUNT , SUM(TOTALCOST) OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END) SUMTOTALCOST FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY GROUPID, CASE WHEN CALLTYPE IN (3, 5) THEN 1 ELSE 0 END ORDER BY CALLEG DESC) ROWNO FROM ( SELECT GROUPID, SITENAME, CALLTYPE, COUNT(*) CALLEG, SUM(DURATION) TOPLAMSURE, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(SITE1ST) END CALLCOUNT, SUM(COST) TOTALCOST FROM ( ");
    /**
     * The filter's outgoing clause text follows this join, then 'AND OC.GROUPID != 0', so that
     * clause has to end in a condition that an AND can extend.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" SELECT OC.GROUPID, CALLTYPE, S.SITENAME, DURATION, CAST(SITE1ST AS tinyint) AS SITE1ST, COST FROM Outgoingcalls OC (NOLOCK) JOIN Sites S ON OC.STARTERSITEID = S.SITEID LEFT JOIN TelNumbers TN (NOLOCK) ON OC.GROUPID = TN.TELNUMBERSID AND OC.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON OC.GROUPID = U.USERID AND OC.CALLTYPE IN (3, 5) ");
    private final StringBuilder incomingQuery = new StringBuilder(" SELECT ic.GROUPID, CALLTYPE, S.SITENAME, DURATION, CAST(SITE1ST AS tinyint) AS SITE1ST, COST FROM Incomingcalls ic (NOLOCK) JOIN Sites S ON ic.STARTERSITEID = S.SITEID LEFT JOIN TelNumbers TN (NOLOCK) ON ic.GROUPID = TN.TELNUMBERSID AND ic.CALLTYPE IN (1, 2, 4) LEFT JOIN Users U (NOLOCK) ON ic.GROUPID = U.USERID AND ic.CALLTYPE IN (3, 5)");

    /**
     * Closes the inner subqueries and starts the final select over DATA; ISUNDEFINED is 1 for a
     * negative GROUPID, and the cutoff number is appended right after 'GROUPROWNO ='.
     */
    private final StringBuilder queryEnd = new StringBuilder(") AA GROUP BY GROUPID, SITENAME, CALLTYPE ) A ) B )  SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS GROUPID, CASE WHEN GROUPID < 0 THEN 1 ELSE 0 END AS ISUNDEFINED, CASE WHEN GROUPROWNO = ");
    /**
     * Sites whose GROUPROWNO equals the cutoff share the fixed label and are summed into one row;
     * TOTALROWCOUNT counts every grouped row of the result.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" THEN 'DIGER' ELSE SITENAME END SITENAME, SUM(CALLEG) CALLEG, SUM(TOPLAMSURE) TOPLAMSURE, SUM(CALLCOUNT) CALLCOUNT, SUMCALLCOUNT, SUM(TOTALCOST) TOTALCOST, SUMTOTALCOST, SUMCALLEG, SUMTOPLAMSURE, DISTINCTSITECOUNT, COUNT(*) OVER () TOTALROWCOUNT FROM DATA ");
    /**
     * The GROUP BY repeats the SELECT's CASE, so the folded sites fall into a single group; the
     * cutoff number goes between this fragment and queryEnd4.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" GROUP BY GROUPID, CASE WHEN GROUPROWNO = ");
    private final StringBuilder queryEnd4 = new StringBuilder(" THEN 'DIGER' ELSE SITENAME END, DISTINCTSITECOUNT, GROUPROWNO, SUMCALLEG, SUMTOPLAMSURE, SUMCALLCOUNT, SUMTOTALCOST, CALLTYPE ");



    @Override
    public List<NumberSiteCallEntity> getCallList(CallListReportRequest reportInput) {

        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                NumberSiteCallEntity.builder()
                        .siteName(reportInput.getCompanyNameTrim()
                                ? resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim()
                                : resultSet.getString("SITENAME"))
                        .groupId(resultSet.getString("GROUPID"))
                        .callCount(resultSet.getInt("CALLCOUNT"))
                        .sumCallCount(resultSet.getInt("SUMCALLCOUNT"))
                        .duration(resultSet.getLong("TOPLAMSURE"))
                        .sumDuration(resultSet.getLong("SUMTOPLAMSURE"))
                        .distinctSiteCount(resultSet.getInt("DISTINCTSITECOUNT"))
                        .totalCount(resultSet.getInt("TOTALROWCOUNT"))
                        .callLeg(resultSet.getInt("CALLEG"))
                        .totalCallLeg(resultSet.getInt("SUMCALLEG"))
                        .totalCost(resultSet.getDouble("TOTALCOST"))
                        .sumTotalCost(resultSet.getDouble("SUMTOTALCOST"))
                        .isUndefined(resultSet.getBoolean("ISUNDEFINED"))
                        .build());
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

        StringBuilder topQuery = new StringBuilder("TOP ").append(request.getLength() + request.getStart());
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        StringBuilder selectTop = new StringBuilder();
        selectTop.append(select).append(topQuery);
        int isHide = 0;
        if (clauses.getHideCallCount()) isHide = 1;

        // All three branches build the same query shape and differ only in which call tables they
        // read.
        switch (request.getDirection()) {
            case ALL:
                // If the filter has already opened a WITH list, DATA joins it after a comma;
                // otherwise a new WITH starts here.
                query.append(clauses.getWithData())
                        .append(clauses.getWithData().length()!=0?", ":" WITH ")
                        .append(queryStart);
                // Worked case: row 3 gives 'CASE WHEN ROWNO > 2 THEN 3'. A partition with sites
                // ranked 1 to 6 then keeps ranks 1 and 2 and folds ranks 3 to 6 into one row,
                // while DISTINCTSITECOUNT stays 6.
                if(request.getRow()!=null){
                    query.append(request.getRow()-1+" THEN "+request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                // Each table gets its own clause text before UNION ALL, and the later GROUP BY
                // sums outgoing and incoming rows that share GROUPID, SITENAME and CALLTYPE.
                query.append(queryStart2)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append("AND OC.GROUPID != 0")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append("AND ic.GROUPID != 0")
                        .append(queryEnd)
                        .append(request.getRow()==null?5:request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow()==null?5:request.getRow())
                        .append(queryEnd4)
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // This builds the same text as the ALL branch but reads only outgoing calls, with no
            // UNION.
            case OUTGOING:
                query.append(clauses.getWithData())
                        .append(clauses.getWithData().length()!=0?", ":" WITH ")
                        .append(queryStart);
                if(request.getRow()!=null){
                    query.append(request.getRow()-1+" THEN "+request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                query.append(queryStart2)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append("AND OC.GROUPID != 0")
                        .append(queryEnd)
                        .append(request.getRow()==null?5:request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow()==null?5:request.getRow())
                        .append(queryEnd4)
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // This builds the same text as the ALL branch but reads only incoming calls.
            case INCOMING:
                query.append(clauses.getWithData())
                        .append(clauses.getWithData().length()!=0?", ":" WITH ")
                        .append(queryStart);
                if(request.getRow()!=null){
                    query.append(request.getRow()-1+" THEN "+request.getRow());
                } else {
                    query.append(rowCountDefault);
                }
                query.append(queryStart2)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append("AND ic.GROUPID != 0")
                        .append(queryEnd)
                        .append(request.getRow()==null?5:request.getRow())
                        .append(queryEnd2)
                        .append(unitMinMaxWhereString(request))
                        .append(queryEnd3)
                        .append(request.getRow()==null?5:request.getRow())
                        .append(queryEnd4)
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            default:
                query = new StringBuilder();
        }

        // The token is replaced only after assembly, so it sets both CALLCOUNT and SUMCALLCOUNT at
        // once; hidden counts turn the test into 'CASE WHEN 1 = 1 THEN 0'.
        query = new StringBuilder(query.toString().replace(":hidecallcount", ""+isHide));
        getLogger().debug("QUERY:: "+query.toString());
        return query;
    }

    /**
     * Maps the grid's column index to an ordinal of the final SELECT: 0 to 1 (GROUPID), 1 to 5
     * (TOPLAMSURE) and 2 to 6 (CALLCOUNT). The keyword is appended only when it equals asc or
     * desc, ignoring case. A null or negative index, an index above 2 or any other keyword falls
     * back to '1 asc'.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {

        StringBuilder orderKey = new StringBuilder();

        if (Objects.isNull(rowNo) || rowNo < 0) {
            orderKey.append("1 asc");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0: {
                        orderKey.append("1 ").append(orderKeyword);
                        break;
                    }
                    case 1: {
                        orderKey.append("5 ").append(orderKeyword);
                        break;
                    }
                    case 2: {
                        orderKey.append("6 ").append(orderKeyword);
                        break;
                    }
                    default:
                        orderKey.append("1 ").append("asc");
                        break;
                }
            }
            else {
                orderKey.append("1 asc");
            }
        }

        return orderKey;
    }

    /**
     * Filters DATA rows on DISTINCTSITECOUNT before the final grouping, and returns empty text
     * when both bounds are null. For example, min 2 and max 4 give ' WHERE  DISTINCTSITECOUNT >= 2
     * AND DISTINCTSITECOUNT <=4'.
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder("");
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }

        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTSITECOUNT >= ").append(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            // The AND is written only when a lower bound came first, so a lone upper bound
            // directly follows WHERE.
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append("DISTINCTSITECOUNT <=").append(request.getUnitMax());
        }
        return whereClause;
    }


    /**
     * Spring supplies the JdbcTemplate through this constructor, and getCallList runs every query
     * through it.
     */
    public NumberSiteCallRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;

    }
}
