/*
 * Builds and runs one SQL Server query that reports, for each user of type 2, how many seconds
 * were spent at each number of simultaneous calls. Each call becomes a +1 row at its start and a
 * -1 row at its end, and the filter fragments from FilterSelector are spliced into those rows. The
 * branches below only ever use incoming calls when direction is 2, and internal calls when the
 * internal call value is 1. The two date parameters are bound into the declares block, and each
 * result row maps to one ConcurrentlyUsage.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageHuntCalleeAllRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ConcurrentlyUsageHuntCalleeAllRepository implements IConcurrentlyUsageHuntCalleeAllRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;

    // start and end dates are bound as query parameters
    private final String declares = "DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME " +
            "SET @STARTDATETIME = ? " +
            "SET @ENDDATETIME = ? ";
    //--Müşterini gidiş çıkışları
    private final String incomingcalls1 = "SELECT ic.USERID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, FIRSTNAME " +
            "FROM Incomingcalls ic JOIN Users ON Users.USERID = ic.USERID  WHERE STARTDATETIME != ENDDATETIME ";
    private final String incomingcalls2 = "SELECT ic.USERID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, FIRSTNAME " +
            "FROM Incomingcalls ic JOIN Users ON Users.USERID = ic.USERID " +
            "WHERE STARTDATETIME != ENDDATETIME ";
    //--Müşteri içi görüşme başlangıç ve bitişleri

    private final String internalcallsStarter1 = "SELECT ints.USERID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, FIRSTNAME " +
            "FROM Internalcalls ints JOIN Users ON Users.USERID = ints.USERID  WHERE STARTDATETIME != ENDDATETIME ";
    /**
     * The Starter and End selects read the same Internalcalls columns and differ only in alias and
     * in which filter fragment is appended after them.
     */
    private final String internalcallsStarter2 = "SELECT ints.USERID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, FIRSTNAME " +
            "FROM Internalcalls ints JOIN Users ON Users.USERID = ints.USERID WHERE STARTDATETIME != ENDDATETIME ";
    private final String internalcallsEnd1 = "SELECT inte.USERID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, FIRSTNAME " +
            "FROM Internalcalls inte JOIN Users ON Users.USERID = inte.USERID  WHERE STARTDATETIME != ENDDATETIME ";
    private final String internalcallsEnd2 = "SELECT inte.USERID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, FIRSTNAME " +
            "FROM Internalcalls inte JOIN Users ON Users.USERID = inte.USERID " +
            "WHERE STARTDATETIME != ENDDATETIME ";

    /**
     * Running SUM(STARTEND) per user gives the live line count after each event, and LEAD gives
     * the next event time. Example: calls 10:00-10:10 and 10:05-10:20 give counts 1, 2, 1, 0, so 1
     * line lasts 300+600=900s and 2 lines last 300s. That gives usages 900 and 600 and rates 60
     * and 40. Ordering by STARTEND after DT puts -1 before +1 at equal times, so back-to-back
     * calls do not overlap. HuntSubs counts distinct members with STATUS above 0 of the hunt whose
     * id equals the row's USERID, and ISNULL turns no match into 0.
     */
    private final String start_query = " SELECT FIRSTNAME,USERID, LINECOUNT, SECONDTOTAL," +
            "(LINECOUNT * SECONDTOTAL) AS TOTALUSAGE, " +
            "  (LINECOUNT * SECONDTOTAL) * 100.0 / SUM(LINECOUNT * SECONDTOTAL) OVER (PARTITION BY USERID) AS TOTALUSAGERATE, " +
            "   ISNULL( " +
            "  (SELECT TOP 1 COUNT(*) FROM ( " +
            "((SELECT DISTINCT  HM.USERID from HuntMembers  hm " +
            "JOIN Users on hm.HUNTID = Users.USERID " +
            "where hm.HUNTID = c.USERID and hm.STATUS > 0 and Users.STATUS = 1 ))  " +
            " )A "+
            "  " +
            " )   ,0)  as HuntSubs " +
            " FROM ( SELECT FIRSTNAME,USERID, LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL " +
            " FROM ( SELECT FIRSTNAME,USERID, DT STARTTIME, LEAD(DT) OVER (PARTITION BY USERID ORDER BY DT, STARTEND) NEXTTIME, " +
            " SUM(STARTEND) OVER (PARTITION BY USERID ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT FROM ( ";

    /**
     * Each user's last event has no NEXTTIME, so its DATEDIFF is NULL and SUM ignores it. Rows are
     * ordered by USERID, then LINECOUNT.
     */
    private final String end_query = "  ) A ) B WHERE LINECOUNT >= 0  GROUP BY B.USERID, LINECOUNT,FIRSTNAME) C ORDER BY 2,3 ASC ";

    public ConcurrentlyUsageHuntCalleeAllRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageHuntTotal(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        query.append(declares);
        query.append(start_query);
        // Directions 0 and 1 return an empty list before any call rows are added, so only
        // direction 2 reaches the query.
        if (request.getDirection() == 1 || request.getDirection() == 0) {
            return new ArrayList<>();
        }

        if (request.getDirection() == 2) {
            // Every occurrence of WHERE in the filter text becomes AND (USERTYPE = 2) AND. This
            // joins the filter onto the fixed STARTDATETIME != ENDDATETIME condition.
            query.append(incomingcalls1).append(clauses.getIncoming().toString().replace("WHERE", "AND (USERTYPE = 2) AND ")); //USERTYPE = 2
            query.append(" UNION ALL ");
        }

        if (request.getDirection() == 0) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));
            query.append(" UNION ALL ");
        }

        // Adds the +1 start rows for internal calls. A null internal call value is treated like
        // any value other than 1.
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            //internal başlangıç
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));
            query.append(" UNION ALL ");
            //internal bitiş
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));
            query.append(" UNION ALL ");
        }

        if (request.getDirection() == 2) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));//USERTYPE = 2
        }
        if (request.getDirection() == 0) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));//USERTYPE = 2
            query.append(" UNION ALL ");
        }

        // This block begins with UNION ALL because the incoming end rows above end without one.
        // The end rows must mirror the start rows one for one, or the running count would not
        // return to 0.
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));//end
            query.append(" UNION ALL ");
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString().replace("WHERE", "AND (USERTYPE = 2) AND "));//end
        }

        query.append(end_query);

        getLogger().debug("QUERY:: " + query);
        // Only the two ? placeholders in the declares block are bound, with dateStart first and
        // then dateEnd. A placeholder inside a filter fragment would therefore get no value.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            // totalTraffic and totalUsage both read TOTALUSAGE, as int and as long. A NULL
            // SECONDTOTAL or TOTALUSAGE maps to 0, through the JDBC getter rule for SQL NULL.
            return ConcurrentlyUsage.builder()
                    .id(resultSet.getLong("USERID"))
                    .lineCount(resultSet.getInt("LINECOUNT"))
                    .organizationName(resultSet.getString("FIRSTNAME"))
                    .secondTotal(resultSet.getInt("SECONDTOTAL"))
                    .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                    .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                    .totalUsage(resultSet.getLong("TOTALUSAGE"))
                    .huntSubcribers(resultSet.getInt("HuntSubs"))
                    .build();
        }, request.getDateStart(), request.getDateEnd());
    }
}
