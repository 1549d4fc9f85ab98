/*
 * Builds and runs SQL Server queries that report how long a given number of call lines were busy
 * at the same time. Each public method joins fixed SQL fragments into one text: the DECLARE header
 * holding the request's dates, the analytic prefix start_query, a UNION ALL of per-table start
 * (+1) and end (-1) event rows with FilterSelector's clauses attached, and the closing end_query.
 * The incoming method uses incoming calls and optionally internal calls under the starter filter.
 * The outgoing method uses outgoing calls and internal calls under the end filter, and the total
 * method picks tables by direction. Each query is logged at debug level and its rows mapped into
 * ConcurrentlyUsage objects.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Each method builds its own StringBuilder per request, and the shared fragments, including union,
 * are only read, so calls share no query text under construction.
 */
@Repository
public class ConcurrentlyUsageAllReportRepository implements IConcurrentlyUsageAllReportRepository , LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private DateTimeUtility dateTimeUtility;

    private DateReportUtility dateReportUtility;

    public ConcurrentlyUsageAllReportRepository(final JdbcTemplate jdbcTemplate,final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }

    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final String declares = "DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME SET @STARTDATETIME = ':startdate' SET @ENDDATETIME = ':enddate' ";

    private final String incomingcalls1 = "SELECT CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND FROM Incomingcalls ic  WHERE STARTDATETIME != ENDDATETIME ";

    private final String incomingcalls2 = "SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND FROM Incomingcalls ic WHERE STARTDATETIME != ENDDATETIME";

    /**
     * Same start/end pair for outgoing calls under alias oc, used with the clause's outgoing
     * filter.
     */
    private final String outgoingcalls1 = "SELECT CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND FROM Outgoingcalls oc WHERE STARTDATETIME != ENDDATETIME";

    private final String outgoingcalls2 = "SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND FROM Outgoingcalls oc  WHERE STARTDATETIME != ENDDATETIME";


    /**
     * Internal calls come in two alias pairs, ints filtered by getInternalStarter and inte
     * filtered by getInternalEnd; each pair still yields one +1 and one -1 row per matching call.
     */
    private final String internalcallsStarter1 = "SELECT CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND" +
            " FROM  Internalcalls ints   WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsStarter2 = "SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND FROM  " +
            "Internalcalls ints  WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsEnd1 = "SELECT CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND" +
            " FROM  Internalcalls inte  WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsEnd2 = "SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND FROM  " +
            "Internalcalls inte  WHERE STARTDATETIME != ENDDATETIME ";

    // Call starts count +1 and call ends -1; the running sum gives the number of concurrent lines,
    // and the seconds until the next event are summed per line count.
    private final String start_query = " SELECT *,  TOTALUSAGE * 100.0 / SUM(TOTALUSAGE) OVER() AS TOTALUSAGERATE FROM ( " +
            " SELECT LINECOUNT, SECONDTOTAL, (LINECOUNT * SECONDTOTAL) AS TOTALUSAGE FROM ( SELECT LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL " +
            "  FROM ( SELECT DT STARTTIME, LEAD(DT) OVER (PARTITION BY 1 ORDER BY DT, STARTEND) NEXTTIME, " +
            "  SUM(STARTEND) OVER (PARTITION BY 1 ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT " +
            "  FROM ( ";

    /**
     * Closes the nested selects, drops negative running counts, sums seconds per line count and
     * orders by the first column, LINECOUNT. Sorting by DT then STARTEND puts a -1 before a +1 at
     * the same instant, so a call ending as another starts never counts as two lines. Example:
     * calls 10:00:00–10:00:30 and 10:00:10–10:00:40 give counts 1,2,1,0 with gaps of 10, 20 and 10
     * seconds, so LINECOUNT 1 gets 20 s (usage 20), LINECOUNT 2 gets 20 s (usage 40), rates 33.3
     * and 66.7.
     */
    private final String end_query = " ) A ) B " +
            " WHERE LINECOUNT >= 0 " +
            " GROUP BY LINECOUNT) C " +
            " )D " +
            " ORDER BY 1 " +
            " ASC ";

    /**
     * Adds internal calls only when getInternalCallValue is 1; null or any other value leaves them
     * out.
     */
    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageAllIncoming(CallListReportRequest request) {
        String dateStart[] = request.getDateStart().split(" ");
        String dateEnd[] = request.getDateEnd().split(" ");

        Integer datediff = dateTimeUtility.dateDiff(dateStart[0], dateEnd[0]);
        Integer daydiff = dateTimeUtility.dayDiff(dateStart[0], dateEnd[0]);
        String DATEPART = dateReportUtility.getDatePartString(daydiff);
        StringBuilder top = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), daydiff, datediff));


        CallReportWhereClauses clause = FilterSelector.createWhereClause(request);

       StringBuilder sqlQuery = new StringBuilder();
       // dates are embedded in quoted SQL literals, so single quotes are escaped
       sqlQuery.append(declares
               .replace(":startdate", request.getDateStart().replace("'", "''"))
               .replace(":enddate", request.getDateEnd().replace("'", "''")));
       sqlQuery.append(start_query);
       // The clause's WHERE becomes AND so its conditions extend the fragment's own WHERE
       // STARTDATETIME != ENDDATETIME.
       sqlQuery.append(incomingcalls1).append(clause.getIncoming().toString().replace("WHERE","AND"));
        if (request.getInternalCallValue() !=null)
        {
            if (request.getInternalCallValue()==1)
            {
                sqlQuery.append(union);
                sqlQuery.append(internalcallsStarter1).append(clause.getInternalStarter().toString().replace("WHERE","AND"));

            }
        }
        // Start fragments precede end fragments, but row order across UNION ALL does not matter
        // because the window functions sort every row by DT and STARTEND.
        sqlQuery.append(union);
        sqlQuery.append(incomingcalls2).append(clause.getIncoming().toString().replace("WHERE","AND"));

        if (request.getInternalCallValue() !=null)
        {
            if (request.getInternalCallValue()==1)
            {
                sqlQuery.append(union);
                sqlQuery.append(internalcallsStarter2).append(clause.getInternalStarter().toString().replace("WHERE","AND"));

            }
        }
        sqlQuery.append(end_query);
        // The logged text contains the inserted dates and filter values.
        getLogger().debug("QUERY:: " + sqlQuery.toString());
        // Columns are read by name; a NULL, such as the final event's gap whose LEAD has no next
        // row, reads as 0 through getInt, getFloat and getLong.
        return jdbcTemplate.query(sqlQuery.toString(),
                (resultSet, i) -> ConcurrentlyUsage
                        .builder()
                        .lineCount(resultSet.getInt("LINECOUNT"))
                        .secondTotal(resultSet.getInt("SECONDTOTAL"))
                        .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                        .totalUsage(resultSet.getLong("TOTALUSAGE"))
                        .build());
    }

    /**
     * Same construction as the incoming method, but with outgoing calls and internal calls under
     * the clause's internal end filter.
     */
    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageAllOutgoing(CallListReportRequest request) {
        String dateStart[] = request.getDateStart().split(" ");
        String dateEnd[] = request.getDateEnd().split(" ");

        Integer datediff = dateTimeUtility.dateDiff(dateStart[0], dateEnd[0]);
        Integer daydiff = dateTimeUtility.dayDiff(dateStart[0], dateEnd[0]);
        String DATEPART = dateReportUtility.getDatePartString(daydiff);
        StringBuilder top = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), daydiff, datediff));


        CallReportWhereClauses clause = FilterSelector.createWhereClause(request);

        StringBuilder sqlQuery = new StringBuilder();
        // dates are embedded in quoted SQL literals, so single quotes are escaped
        sqlQuery.append(declares
                .replace(":startdate", request.getDateStart().replace("'", "''"))
                .replace(":enddate", request.getDateEnd().replace("'", "''")));
        sqlQuery.append(start_query);

        sqlQuery.append(outgoingcalls1).append(clause.getOutgoing().toString().replace("WHERE","AND"));
        if (request.getInternalCallValue() !=null)
        {
            if (request.getInternalCallValue()==1)
            {
                sqlQuery.append(union);
                sqlQuery.append(internalcallsEnd1).append(clause.getInternalEnd().toString().replace("WHERE","AND"));

            }
        }
        sqlQuery.append(union);
        sqlQuery.append(outgoingcalls2).append(clause.getOutgoing().toString().replace("WHERE","AND"));
        if (request.getInternalCallValue() !=null)
        {
            if (request.getInternalCallValue()==1)
            {
                sqlQuery.append(union);
                sqlQuery.append(internalcallsEnd2).append(clause.getInternalEnd().toString().replace("WHERE","AND"));

            }
        }
        sqlQuery.append(end_query);
        getLogger().debug("QUERY:: " + sqlQuery.toString());
        return jdbcTemplate.query(sqlQuery.toString(),
                (resultSet, i) -> ConcurrentlyUsage
                        .builder()
                        .lineCount(resultSet.getInt("LINECOUNT"))
                        .secondTotal(resultSet.getInt("SECONDTOTAL"))
                        .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                        .totalUsage(resultSet.getLong("TOTALUSAGE"))
                        .build());
    }

    /**
     * Direction 2 takes incoming calls, 1 outgoing and 0 both; the result carries only line counts
     * and seconds.
     */
    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageAllTotal(CallListReportRequest request) {
        String dateStart[] = request.getDateStart().split(" ");
        String dateEnd[] = request.getDateEnd().split(" ");

        Integer datediff = dateTimeUtility.dateDiff(dateStart[0], dateEnd[0]);
        Integer daydiff = dateTimeUtility.dayDiff(dateStart[0], dateEnd[0]);


        CallReportWhereClauses clause = FilterSelector.createWhereClause(request);

        StringBuilder sqlQuery = new StringBuilder();
        StringBuilder declared = new StringBuilder();
        // dates are embedded in quoted SQL literals, so single quotes are escaped
        declared.append(declares
                .replace(":startdate", request.getDateStart().replace("'", "''"))
                .replace(":enddate", request.getDateEnd().replace("'", "''")));
        sqlQuery.append(declared);
        sqlQuery.append(start_query);
        // Every start fragment here is followed by UNION ALL, so the start block always ends with
        // a separator before the end fragments.
        if (request.getDirection()==2 || request.getDirection()==0) {
            sqlQuery.append(incomingcalls1).append(clause.getIncoming().toString().replace("WHERE","AND"));
            sqlQuery.append(union);
        }


        if (request.getDirection()==1 || request.getDirection()==0) {
            sqlQuery.append(outgoingcalls1).append(clause.getOutgoing().toString().replace("WHERE","AND"));
            sqlQuery.append(union);
        }

        // With getInternalCallValue 1 both internal pairs are added, so an internal call matching
        // both the starter and the end filter contributes two lines.
        if (request.getInternalCallValue() !=null)
        {
            if (request.getInternalCallValue()==1)
            {
                sqlQuery.append(internalcallsStarter1).append(clause.getInternalStarter().toString().replace("WHERE","AND"));
                sqlQuery.append(union);
                sqlQuery.append(internalcallsEnd1).append(clause.getInternalEnd().toString().replace("WHERE","AND"));
                sqlQuery.append(union);
            }
        }

        // End fragments follow the same direction choice as the start block, keeping each +1 table
        // matched by its -1 table.
        if (request.getDirection()==2) {
            sqlQuery.append(incomingcalls2).append(clause.getIncoming().toString().replace("WHERE","AND"));
        }
        if (request.getDirection()==1) {
            sqlQuery.append(outgoingcalls2).append( clause.getOutgoing().toString().replace("WHERE","AND"));
        }
        if (request.getDirection()==0) {
            sqlQuery.append(incomingcalls2).append(clause.getIncoming().toString().replace("WHERE","AND"));
            sqlQuery.append(union);
            sqlQuery.append(outgoingcalls2).append( clause.getOutgoing().toString().replace("WHERE","AND"));
        }
        // UNION ALL goes before these internal end fragments because the direction block above
        // ends without one.
        if (request.getInternalCallValue() !=null)
        {
            if (request.getInternalCallValue()==1)
            {
                sqlQuery.append(union);
                sqlQuery.append(internalcallsStarter2).append(clause.getInternalStarter().toString().replace("WHERE","AND"));
                sqlQuery.append(union);
                sqlQuery.append(internalcallsEnd2).append(clause.getInternalEnd().toString().replace("WHERE","AND"));

            }
        }
        sqlQuery.append(end_query);
        getLogger().debug("QUERY:: " + sqlQuery.toString());
        // Only LINECOUNT and SECONDTOTAL are mapped; totalUsage and totalUsageRate are not set on
        // these objects.
        return jdbcTemplate.query(sqlQuery.toString(),
                (resultSet, i) -> ConcurrentlyUsage
                        .builder()
                        .lineCount(resultSet.getInt("LINECOUNT"))
                        .secondTotal(resultSet.getInt("SECONDTOTAL"))
                        .build());
    }
}
