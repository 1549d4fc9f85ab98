/*
 * Builds and runs SQL Server queries that measure, for each site, how many seconds a given number
 * of calls were in progress at the same time within a requested period. Each public method
 * assembles one T-SQL batch from fixed fragments: a DECLARE block with the window bounds, an outer
 * sweep over events, a UNION ALL of start and end events taken from the chosen call tables with
 * filter text from FilterSelector, and a closing grouping. JdbcTemplate runs the batch and maps
 * each row to a ConcurrentlyUsage. The three methods differ only in which call tables feed the
 * event set.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageSiteReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository with constructor injection. All the SQL fragments are immutable instance
 * strings, so the three methods share no mutable state between calls.
 */
@Repository
public class ConcurrentlyUsageSiteReportRepository implements IConcurrentlyUsageSiteReportRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private DateTimeUtility dateTimeUtility;

    private DateReportUtility dateReportUtility;

    /**
     * Declares the report window as T-SQL variables. The :startdate and :enddate tokens are
     * replaced as plain text before execution rather than bound as JDBC parameters, so the request
     * values end up inside the quoted literals.
     */
    private final String declares="DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME "
            +"SET @STARTDATETIME = ':startdate' "
            +"SET @ENDDATETIME = ':enddate' ";

    private final String incomingcalls1="SELECT Sites.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Incomingcalls ic JOIN Sites ON Sites.SITEID = STARTERSITEID  WHERE STARTDATETIME != ENDDATETIME ";
    private final String incomingcalls2="SELECT Sites.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Incomingcalls ic JOIN Sites ON Sites.SITEID = STARTERSITEID WHERE STARTDATETIME != ENDDATETIME ";

    private final String outgoingcalls1="SELECT Sites.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Outgoingcalls oc JOIN Sites ON Sites.SITEID = STARTERSITEID  WHERE STARTDATETIME != ENDDATETIME ";
    private final String outgoingcalls2="SELECT Sites.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Outgoingcalls oc JOIN Sites ON Sites.SITEID = STARTERSITEID  WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsStarter1="SELECT Sites.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Internalcalls ints JOIN Sites ON Sites.SITEID = STARTERSITEID  WHERE STARTDATETIME != ENDDATETIME ";
    private final String internalcallsStarter2="SELECT Sites.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Internalcalls ints JOIN Sites ON Sites.SITEID = STARTERSITEID WHERE STARTDATETIME != ENDDATETIME ";

    /**
     * Internal-call events attributed to the receiving site through ENDSITEID instead of
     * STARTERSITEID. The outgoing and total reports use this pair.
     */
    private final String internalcallsEnd1="SELECT Sites.SITEID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, SITENAME FROM Internalcalls inte JOIN Sites ON Sites.SITEID = ENDSITEID  WHERE STARTDATETIME != ENDDATETIME ";
    private final String internalcallsEnd2="SELECT Sites.SITEID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, SITENAME FROM Internalcalls inte JOIN Sites ON Sites.SITEID = ENDSITEID WHERE STARTDATETIME != ENDDATETIME ";

    /**
     * Sweep over the unioned events. For each site, rows are ordered by DT and then STARTEND, so
     * at the same instant a -1 sorts before a +1 and a back-to-back hand-off does not count as
     * overlap. The running SUM(STARTEND) gives the number of calls open after each event, LEAD(DT)
     * gives the next event time, and DATEDIFF measures how long that count held. The outer level
     * computes TOTALUSAGE as LINECOUNT * SECONDTOTAL and TOTALUSAGERATE as that row's percentage
     * of the site's total line-seconds.
     */
    private final String start_query=" SELECT SITENAME,SITEID, LINECOUNT, SECONDTOTAL,(LINECOUNT * SECONDTOTAL)    AS TOTALUSAGE,"
            +  "   (LINECOUNT * SECONDTOTAL) * 100.0 / SUM(LINECOUNT * SECONDTOTAL) OVER (PARTITION BY SITEID) AS TOTALUSAGERATE "
            +" FROM ( SELECT SITENAME,SITEID, LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL "
            +" FROM ( SELECT SITENAME,SITEID, DT STARTTIME, LEAD(DT) OVER (PARTITION BY SITEID ORDER BY DT, STARTEND) NEXTTIME, "
            +" SUM(STARTEND) OVER (PARTITION BY SITEID ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT FROM ( ";


    /**
     * Closes the derived tables, drops rows with a negative running count, and sums the seconds
     * per site and count. ORDER BY 2,3 sorts by SITEID and then LINECOUNT. Example: calls
     * 10:00:00–10:00:30 and 10:00:10–10:00:40 yield 10s + 10s = 20s at count 1 (usage 20) and 20s
     * at count 2 (usage 40), so the rates are 20*100/60 ≈ 33.3 and 40*100/60 ≈ 66.7. The last
     * event of a site has a null NEXTTIME, so it adds no seconds.
     */
    private final String end_query = "  ) A ) B WHERE LINECOUNT >= 0  GROUP BY SITEID, LINECOUNT,SITENAME) C ORDER BY 2,3 ASC ";

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageSiteIncoming(CallListReportRequest request) {
        // Splitting on a space keeps only the date part at index 0. This assumes the request dates
        // contain a space-separated time, for example "2020-01-01 00:00:00".
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);

        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        String datePart = dateReportUtility.getDatePartString(dateDifference);

        StringBuilder pageOff = new StringBuilder("TOP ")
                .append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));

        // Each filter fragment produced here is appended directly after a base SELECT whose WHERE
        // is already open.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Any single quote in the dates is doubled so that the text stays inside the quoted
        // literal of the DECLARE block.
        query.append(declares.replace(":startdate", request.getDateStart().replace("'", "''")).replace(":enddate", request.getDateEnd().replace("'", "''")));
        query.append(start_query);
        // replace swaps every occurrence of WHERE in the filter text for AND, so the filter
        // continues the fragment's existing WHERE condition.
        query.append(incomingcalls1).append(clauses.getIncoming().toString().replace("WHERE", "AND"));

        // Internal calls are included only when getInternalCallValue is exactly 1. A null or any
        // other value leaves them out.
        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
        }

        // All start fragments come first and the end fragments follow. The order inside the union
        // does not affect the result, because the window functions re-sort the rows by DT.
        query.append(" UNION ALL ");
        query.append(incomingcalls2).append(clauses.getIncoming().toString().replace("WHERE", "AND"));

        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
        }

        query.append(end_query);
        getLogger().debug("QUERY:: " + query.toString());
        // TOTALUSAGE is read twice, once as an int into totalTraffic and once as a long into
        // totalUsage. Under the JDBC rules, getInt and getFloat return 0 for SQL NULL, so a group
        // with no measured seconds maps to zeros.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) ->
                        ConcurrentlyUsage.builder()
                                .id(resultSet.getLong("SITEID"))
                                .lineCount(resultSet.getInt("LINECOUNT"))
                                .organizationName(resultSet.getString("SITENAME"))
                                .secondTotal(resultSet.getInt("SECONDTOTAL"))
                                .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                                .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                                .totalUsage(resultSet.getLong("TOTALUSAGE"))
                                .build());
    }

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageSiteOutgoing(CallListReportRequest request) {
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);

        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        String datePart = dateReportUtility.getDatePartString(dateDifference);

        StringBuilder pageOff = new StringBuilder("TOP ")
                .append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        query.append(declares.replace(":startdate", request.getDateStart().replace("'", "''")).replace(":enddate", request.getDateEnd().replace("'", "''")));
        query.append(start_query);
        // Outgoing filter text is rewritten the same way as the incoming filter: WHERE becomes AND
        // so it extends the open condition.
        query.append(outgoingcalls1).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));

        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
        }

        query.append(" UNION ALL ");
        query.append(outgoingcalls2).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));

        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
        }

        query.append(end_query);

        getLogger().debug("QUERY:: " + query.toString());
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) ->
                        ConcurrentlyUsage.builder()
                                .id(resultSet.getLong("SITEID"))
                                .lineCount(resultSet.getInt("LINECOUNT"))
                                .organizationName(resultSet.getString("SITENAME"))
                                .secondTotal(resultSet.getInt("SECONDTOTAL"))
                                .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                                .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                                .totalUsage(resultSet.getLong("TOTALUSAGE"))
                                .build());
    }

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageSiteTotal(CallListReportRequest request) {
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);

        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        String datePart = dateReportUtility.getDatePartString(dateDifference);

        StringBuilder pageOff = new StringBuilder("TOP ")
                .append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        query.append(declares.replace(":startdate", request.getDateStart().replace("'", "''")).replace(":enddate", request.getDateEnd().replace("'", "''")));
        query.append(start_query);
        // Each start fragment in this group ends with UNION ALL, because the end fragments
        // appended below always follow.
        if (request.getDirection() == 2) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
        }
        if (request.getDirection() == 1) {
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
        }
        if (request.getDirection() == 0) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
        }
        // Internal start events for both sides are appended together, and each is followed by
        // UNION ALL in the same way as the direction fragments.
        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
        }

        // The end fragments mirror the start choices above, so each selected source contributes
        // both its +1 and its -1 rows.
        if (request.getDirection() == 2) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString().replace("WHERE", "AND"));
        }
        if (request.getDirection() == 1) {
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));
        }
        if (request.getDirection() == 0) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));
        }
        // Here UNION ALL comes before each internal end fragment, because the direction's end
        // fragment is already in place.
        if(request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
        }

        query.append(end_query);

        getLogger().debug("QUERY:: " + query.toString());

        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) ->
                        ConcurrentlyUsage.builder()
                                .id(resultSet.getLong("SITEID"))
                                .lineCount(resultSet.getInt("LINECOUNT"))
                                .organizationName(resultSet.getString("SITENAME"))
                                .secondTotal(resultSet.getInt("SECONDTOTAL"))
                                .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                                .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                                .totalUsage(resultSet.getLong("TOTALUSAGE"))
                                .build());
    }

    /**
     * Constructor injection supplies the JdbcTemplate that runs the batches and the two date
     * utilities.
     */
    public ConcurrentlyUsageSiteReportRepository(final JdbcTemplate jdbcTemplate, final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;

        this.dateTimeUtility = dateTimeUtility;

        this.dateReportUtility = dateReportUtility;
    }
}
