/*
 * Builds and runs T-SQL reports of how many lines each company has in use at once, and for how
 * long, within a requested time range. Each call becomes a +1 event at its start and a -1 event at
 * its end, both clipped to the range. The three public methods differ only in which call tables
 * and internal-call sides they UNION into that event set. The shared start_query and end_query
 * wrap the union: a running sum gives the concurrent count after each event, the gap to the next
 * event gives its duration, and seconds are summed per company and count. The two range bounds are
 * the only bound parameters and must be passed in the order of the placeholders in declares.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean; the report service layer reaches it through
 * IConcurrentlyUsageCompanyReportRepository.
 */
@Repository
public class ConcurrentlyUsageCompanyReportRepository implements IConcurrentlyUsageCompanyReportRepository,LoggerSupport{

    private JdbcTemplate jdbcTemplate;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;

    // Report bounds used to clip calls that overlap the requested range; bound as query parameters
    private final String declares = "DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME " +
            "SET @STARTDATETIME = ? " +
            "SET @ENDDATETIME = ? ";

    private final String incomingcalls1 = "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
            "FROM Incomingcalls ic " +
            "JOIN COMPANY c ON c.COMPANYID = ic.COMPANYID " +
            " WHERE STARTDATETIME != ENDDATETIME ";

    private final String incomingcalls2 = "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
            "FROM Incomingcalls ic " +
            "JOIN COMPANY c ON c.COMPANYID = ic.COMPANYID " +
            "WHERE STARTDATETIME != ENDDATETIME ";

    /**
     * Same start-event shape as the incoming fragment, read from Outgoingcalls; outgoingcalls2 is
     * the matching end-event fragment.
     */
    private final String outgoingcalls1 = "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
            "FROM Outgoingcalls oc " +
            "JOIN COMPANY c ON c.COMPANYID = oc.COMPANYID " +
            " WHERE STARTDATETIME != ENDDATETIME ";

    private final String outgoingcalls2 = "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
            "FROM Outgoingcalls oc " +
            "JOIN COMPANY c ON c.COMPANYID = oc.COMPANYID " +
            "WHERE STARTDATETIME != ENDDATETIME ";

    /**
     * Internal calls credited to the company in STARTERCOMPANYID. The End variants credit the same
     * calls to ENDCOMPANYID, so the total report can count one internal call for both companies.
     */
    private final String internalcallsStarter1 = "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
            "FROM Internalcalls ints " +
            "JOIN COMPANY c ON c.COMPANYID = STARTERCOMPANYID " +
            "WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsStarter2 = "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
            "FROM Internalcalls ints " +
            "JOIN COMPANY c ON c.COMPANYID = STARTERCOMPANYID " +
            " WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsEnd1 = "SELECT c.COMPANYID, CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, 1 STARTEND, COMPANYNAME " +
            "FROM Internalcalls inte " +
            "JOIN COMPANY c ON c.COMPANYID = ENDCOMPANYID " +
            "WHERE STARTDATETIME != ENDDATETIME ";

    private final String internalcallsEnd2 = "SELECT c.COMPANYID, CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, -1 STARTEND, COMPANYNAME " +
            "FROM Internalcalls inte " +
            "JOIN COMPANY c ON c.COMPANYID = ENDCOMPANYID " +
            " WHERE STARTDATETIME != ENDDATETIME ";

    // Running sum of start (+1) and end (-1) events per company gives the concurrent line count
    private final String start_query =
            " SELECT COMPANYNAME, COMPANYID, LINECOUNT, SECONDTOTAL," +
            "(LINECOUNT * SECONDTOTAL) AS TOTALUSAGE,(LINECOUNT * SECONDTOTAL) * 100.0/ SUM(LINECOUNT * SECONDTOTAL ) OVER(PARTITION BY COMPANYID)  AS TOTALUSAGERATE " +
            " FROM ( " +
            "SELECT COMPANYNAME, COMPANYID, LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL " +
            " FROM ( " +
            "SELECT COMPANYNAME, COMPANYID, DT STARTTIME, LEAD(DT) OVER (PARTITION BY COMPANYID ORDER BY DT, STARTEND) NEXTTIME, " +
            " SUM(STARTEND) OVER (PARTITION BY COMPANYID ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT " +
            "FROM ( ";

    /**
     * Closes the derived tables opened by start_query. Ordering by DT then STARTEND puts a -1
     * before a +1 at the same instant, so a call ending as another starts never shows a count of
     * two. Example: calls 10:00–10:30 and 10:10–10:20 give counts 1, 2, 1, 0 at 10:00, 10:10,
     * 10:20 and 10:30. Count 1 gets 600+600=1200 seconds and count 2 gets 600, so both TOTALUSAGE
     * values are 1200 and each TOTALUSAGERATE is 50. Zero-count gaps between calls are kept with
     * zero usage. ORDER BY 2,3 sorts by COMPANYID, then LINECOUNT.
     */
    private final String end_query = "  ) A " +
            ") B " +
            "WHERE LINECOUNT >= 0 " +
            " GROUP BY COMPANYID, LINECOUNT,COMPANYNAME) C " +
            "ORDER BY 2,3 ASC ";

    /**
     * Spring supplies all three dependencies through this single constructor.
     */
    public ConcurrentlyUsageCompanyReportRepository(final JdbcTemplate jdbcTemplate,
                                                    final DateTimeUtility dateTimeUtility,
                                                    final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;

    }

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyIncoming(CallListReportRequest request) {
        // Element 0 holds the text before the first space of each bound, which is the date part
        // when the bound is "date time"; a bound with no space leaves the whole string there.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        String datePart = dateReportUtility.getDatePartString(dateDifference);
        StringBuilder pagingString = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));
        // The clause object holds separate condition text for each call table and internal side.
        // Each text is appended after a fragment that already has its own WHERE, so every "WHERE"
        // in it is rewritten to "AND".
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        query.append(declares);
        query.append(start_query);
        // All start fragments come first, then all end fragments, since start_query and end_query
        // wrap a single union. UNION ALL keeps duplicate rows; UNION would merge two calls of one
        // company starting in the same second and undercount the running sum.
        query.append(incomingcalls1).append(clauses.getIncoming().toString().replace("WHERE", "AND"));
        // Internal calls are added only when getInternalCallValue is exactly 1; null or any other
        // value leaves them out.
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
        }
        query.append(" UNION ALL ");
        query.append(incomingcalls2).append(clauses.getIncoming().toString().replace("WHERE", "AND"));

        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
        }

        query.append(end_query);


        // The logged SQL shows the ? placeholders, not the bound dates.
        getLogger().debug("QUERY:: " + query.toString());

        // The two dates bind in order to the ? placeholders in declares. Each row maps to one
        // company and line count. The last event of a company has no next time, so its SECONDTOTAL
        // can be SQL NULL, which getInt reads as 0.
        return jdbcTemplate.query(query.toString(),(resultSet, rowNum) -> {
            return ConcurrentlyUsage.builder()
                    .id(resultSet.getLong("COMPANYID"))
                    .lineCount(resultSet.getInt("LINECOUNT"))
                    .organizationName(resultSet.getString("COMPANYNAME"))
                    .secondTotal(resultSet.getInt("SECONDTOTAL"))
                    .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                    .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                    .build();
        }, request.getDateStart(), request.getDateEnd());
    }

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyOutgoing(CallListReportRequest request) {

        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        String datePart = dateReportUtility.getDatePartString(dateDifference);
        StringBuilder pagingString = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        query.append(declares);
        query.append(start_query);
        // Mirrors the incoming report, but reads Outgoingcalls and credits internal calls to their
        // end company.
        query.append(outgoingcalls1).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
        }
        query.append(" UNION ALL ");
        query.append(outgoingcalls2).append(clauses.getOutgoing().toString().replace("WHERE", "AND"));

        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
        }

        query.append(end_query);


        getLogger().debug("QUERY:: " + query.toString());

        // Same binding order and row mapping as the incoming report.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            return ConcurrentlyUsage.builder()
                    .id(resultSet.getLong("COMPANYID"))
                    .lineCount(resultSet.getInt("LINECOUNT"))
                    .organizationName(resultSet.getString("COMPANYNAME"))
                    .secondTotal(resultSet.getInt("SECONDTOTAL"))
                    .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                    .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                    .build();
        }, request.getDateStart(), request.getDateEnd());
    }

    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyTotal(CallListReportRequest request) {

        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        String datePart = dateReportUtility.getDatePartString(dateDifference);
        StringBuilder pagingString = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        query.append(declares);
        query.append(start_query);
        // Direction 2 selects incoming calls, 1 selects outgoing calls and 0 selects both. Each
        // fragment here ends with UNION ALL because the end-event fragments are appended after
        // this block.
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

        // With internal calls on, both the starter and the end sides are added, so an internal
        // call between two companies raises the count of each.
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
        }
        // End events follow the same direction choice. In this block UNION ALL goes before each
        // further fragment rather than after it, so the union ends without a dangling operator.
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
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString().replace("WHERE", "AND"));
            query.append(" UNION ALL ");
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString().replace("WHERE", "AND"));
        }
        query.append(end_query);


        getLogger().debug("QUERY:: " + query.toString());
        // Same binding order and row mapping as the single-direction reports.
        return jdbcTemplate.query(query.toString(),(resultSet, rowNum) -> {
            return ConcurrentlyUsage.builder()
                    .id(resultSet.getLong("COMPANYID"))
                    .lineCount(resultSet.getInt("LINECOUNT"))
                    .organizationName(resultSet.getString("COMPANYNAME"))
                    .secondTotal(resultSet.getInt("SECONDTOTAL"))
                    .totalTraffic(resultSet.getInt("TOTALUSAGE"))
                    .totalUsageRate(resultSet.getFloat("TOTALUSAGERATE"))
                    .build();
        }, request.getDateStart(), request.getDateEnd());
    }
}
