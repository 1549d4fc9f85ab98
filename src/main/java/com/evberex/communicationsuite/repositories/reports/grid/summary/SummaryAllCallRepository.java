/*
 * Builds SQL Server text for a call report that merges outgoing, incoming and, on request,
 * internal calls, and runs it with JdbcTemplate. getCallList and getTotal each call a private
 * builder that switches on the request's direction (0 all, 1 outgoing, 2 incoming). The builder
 * joins the shared fixed fragments below with the filter clauses from FilterSelector and passes
 * the result through ReportUtility.turnQueryIntoArchive before it runs. The list query unions one
 * branch per table, caps each at start plus length rows and then pages the union with
 * OFFSET/FETCH. The count query sums one aggregate row per branch.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryAllCallRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SummaryAllCallRepository extends BaseService implements ISummaryAllCallRepository, LoggerSupport {

    private JdbcTemplate                   jdbcTemplate;
    private NamedParameterJdbcTemplate     namedParameterJdbcTemplate;
    /**
     * Applied to every finished query, list or count, just before it is logged and returned; its
     * result replaces the built query.
     */
    private ReportUtility                  utility;

    /**
     * These fragments are copied into a fresh builder on every call, because appending a
     * StringBuilder copies its characters. Only that keeps them unchanged for the single
     * repository instance shared by all requests, so nothing may append to these fields directly.
     */
    private final StringBuilder            select                           = new StringBuilder(" SELECT ");
    private final StringBuilder            union                            = new StringBuilder(" UNION ALL ");
    private final StringBuilder            orderBy                          = new StringBuilder(" ORDER BY ");
    /**
     * Closes the union's derived table (aliased CALL) and the table selecting from it (aliased c),
     * then opens the outer ORDER BY. The column text from orderByClauseForListReport follows
     * directly after "c.".
     */
    private final StringBuilder            queryEndAndOrderBy               = new StringBuilder(" ) CALL ) c ORDER BY c.");
    /**
     * Closes the two derived tables opened by countQueryBegin: first tmp2, then tmp.
     */
    private final StringBuilder            countQueryEnd                    = new StringBuilder(")"
            + " tmp2"
            + ") tmp");
    /**
     * Reads the sixteen columns from the union by the aliases the branches give them. Every base
     * query below must yield the same sixteen columns in this order, because UNION ALL matches
     * columns by position, not by name.
     */
    private final StringBuilder            queryBegin                       = new StringBuilder(" "
            + "call.firstname AS firstname, "
            + "call.startdate AS startdate, "
            + "call.duration AS duration, "
            + "call.cost AS cost, "
            + "call.countrycode AS countrycode, "
            + "call.areacode AS areacode, "
            + "call.telno AS telno, "
            + "call.description AS description, "
            + "call.calltype AS calltype, "
            + "call.calldirtype AS calldirtype, "
            + "call.direction AS direction, "
            + "call.startdatetime AS startdatetime, "
            + "call.userid AS userid, "
            + "call.groupid AS groupid, "
            + "call.id AS id, "
            + "call.noteid AS noteid FROM ( ");

    // Query Parts - Entry Calls
    private final StringBuilder            outgoingBaseQuery                = new StringBuilder(" "
            + "ISNULL(us.FIRSTNAME, '') AS firstname, "
            + "oc.STARTDATETIME AS startdate, "
            + "oc.DURATION AS duration, "
            + "oc.COST AS cost, "
            + "oc.COUNTRYCODE AS countrycode, "
            + "oc.AREACODE AS areacode, "
            + "CAST(oc.TELNO AS varchar) AS telno, "
            + "ISNULL(tn.DESCRIPTION, '') AS description, "
            + "oc.CALLTYPE AS calltype, "
            + "oc.CALLDIRTYPE AS calldirtype, "
            + "'oc' AS direction, "
            + "oc.STARTDATETIME AS startdatetime, "
            + "oc.USERID AS userid, "
            + "CASE WHEN oc.GROUPID != 0 THEN ISNULL(oc.GROUPID, -1) ELSE -1 END AS groupid, "
            + "oc.ID AS id, "
            + "CASE WHEN oc.NOTEID != 0 THEN ISNULL(oc.NOTEID, -1) ELSE -1 END  as noteid "
            + "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN telnumbers tn ON oc.TELNUMBERSID = tn.TELNUMBERSID "
            + "LEFT JOIN users us ON oc.USERID = us.USERID "
            + "LEFT JOIN NewNotes nn ON oc.NOTEID = nn.NOTEID ");

    /**
     * Mirrors the outgoing fragment for Incomingcalls and tags its rows 'ic'. In both fragments a
     * GROUPID or NOTEID of 0 or NULL comes out as -1: NULL != 0 is not true, so the CASE falls to
     * its ELSE. The LEFT JOINs keep calls that have no matching user or number, and ISNULL turns
     * the missing name or description into an empty string.
     */
    private final StringBuilder            incomingBaseQuery                = new StringBuilder(" "
            + "ISNULL(us.FIRSTNAME, '') AS firstname, "
            + "ic.STARTDATETIME AS startdate, "
            + "ic.DURATION AS duration, "
            + "ic.COST AS cost, "
            + "ic.COUNTRYCODE AS countrycode, "
            + "ic.AREACODE AS areacode, "
            + "CAST(ic.TELNO AS varchar) AS telno, "
            + "ISNULL(tn.DESCRIPTION, '') AS description, "
            + "ic.CALLTYPE AS calltype, "
            + "ic.CALLDIRTYPE AS calldirtype, "
            + "'ic' AS direction, "
            + "ic.STARTDATETIME AS startdatetime, "
            + "ic.USERID AS userid, "
            + "CASE WHEN ic.GROUPID != 0 THEN ISNULL(ic.GROUPID, -1) ELSE -1 END AS groupid, "
            + "ic.ID AS id, "
            + "CASE WHEN ic.NOTEID != 0 THEN ISNULL(ic.NOTEID, -1) ELSE -1 END  as noteid "
            + "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN telnumbers tn ON ic.TELNUMBERSID = tn.TELNUMBERSID "
            + "LEFT JOIN users us ON ic.USERID = us.USERID "
            + "LEFT JOIN NewNotes nn ON ic.NOTEID = nn.NOTEID ");

    // Query Parts - Internal Calls
    private final StringBuilder            starterInternalBaseQuery         = new StringBuilder(" "
            + "ISNULL(us.FIRSTNAME, '') AS firstname, "
            + "ints.STARTDATETIME AS startdate, "
            + "ints.DURATION AS duration, "
            + "ints.COST AS cost, "
            + "0 AS countrycode, "
            + "0 AS areacode, "
            + "RTRIM(ints.ENDEXT) AS telno, "
            + "RTRIM(us2.FIRSTNAME+' '+ISNULL(us2.LASTNAME, '')) AS description, "
            + "ints.CALLTYPE AS calltype, "
            + "ints.CALLDIRTYPE AS calldirtype, "
            + "'Outgoing_Internal_Call' AS direction, "
            + "ints.STARTDATETIME AS startdatetime, "
            + "ints.STARTERUSERID AS userid, "
            + "CASE WHEN ints.GROUPID != 0 THEN ISNULL(ints.GROUPID, -1) ELSE -1 END AS groupid, "
            + "ints.ID AS id, "
            + "CASE WHEN ints.NOTEID != 0 THEN ISNULL(ints.NOTEID, -1) ELSE -1 END  as noteid "
            + "FROM Internalcalls ints WITH (NOLOCK) "
            + "LEFT JOIN users us ON ints.STARTERUSERID=us.USERID "
            + "LEFT JOIN users us2 ON ints.ENDUSERID=us2.USERID "
            + "LEFT JOIN NewNotes nn ON ints.NOTEID = nn.NOTEID ");

    /**
     * Reads the same Internalcalls rows as the starter fragment, but from the receiving side. Here
     * userid is ENDUSERID, telno is the starter's extension and description is the starter's full
     * name, so a call seen by its receiver names the caller. Country and area codes are fixed at 0
     * for internal rows so the column types line up with the external branches.
     */
    private final StringBuilder            endInternalBaseQuery             = new StringBuilder(" "
            + "ISNULL(us.FIRSTNAME, '') AS firstname, "
            + "inte.STARTDATETIME AS startdate, "
            + "inte.DURATION AS duration, "
            + "inte.COST AS cost, "
            + "0 AS countrycode,"
            + "0 AS areacode,"
            + "inte.STARTEREXT AS telno,"
            + "RTRIM(us2.FIRSTNAME+' '+ISNULL(us2.LASTNAME, '')) AS description, "
            + "inte.CALLTYPE AS calltype, "
            + "inte.CALLDIRTYPE AS calldirtype, "
            + "'Incoming_Internal_Call' AS direction, "
            + "inte.STARTDATETIME AS startdatetime, "
            + "inte.ENDUSERID AS userid, "
            + "CASE WHEN inte.GROUPID != 0 THEN ISNULL(inte.GROUPID, -1) ELSE -1 END AS groupid, "
            + "inte.ID AS id, "
            + "CASE WHEN inte.NOTEID != 0 THEN ISNULL(inte.NOTEID, -1) ELSE -1 END  as noteid "
            + "FROM Internalcalls inte WITH (NOLOCK) "
            + "LEFT JOIN users us ON inte.ENDUSERID=us.USERID "
            + "LEFT JOIN users us2 ON inte.STARTERUSERID=us2.USERID "
            + "LEFT JOIN NewNotes nn ON inte.NOTEID = nn.NOTEID ");

    // Count Requests
    private final StringBuilder			   countQueryBegin 					= new StringBuilder("SELECT"
            + " SUM(tmp.count) AS COUNT,"
            + " SUM(tmp.duration) AS duration,"
            + " SUM(tmp.cost) AS cost"
            + " FROM ("
            + "SELECT"
            + " SUM(tmp2.count) AS COUNT,"
            + " SUM(tmp2.duration) AS duration,"
            + " SUM(tmp2.cost) AS cost"
            + " FROM ("
            + " ");

   
    /**
     * Each count fragment returns exactly one row. With no matches COUNT(*) is 0 and both SUMs are
     * NULL. The table's filter clause is appended right after it.
     */
    private final StringBuilder 		   	 	   countOutgoingBaseQuery 			= new StringBuilder(
    		"SELECT"
    		+ " COUNT(*) AS COUNT,"
    		+ " SUM(oc.DURATION) AS duration,"
    		+ " SUM(oc.COST) AS cost"
    		+ " FROM Outgoingcalls oc WITH (NOLOCK)"
    		+ " ");
    
    /**
     * Unlike the list fragment, this one joins no users, telnumbers or notes tables. The same
     * incoming clause is appended to both, so it must refer only to what ic reaches on its own or
     * the count query fails.
     */
    private final StringBuilder 		       	 	   countIncomingBaseQuery 			= new StringBuilder(
    		"SELECT"
    		+ " COUNT(*) AS COUNT,"
    		+ " SUM(ic.DURATION) AS duration,"
    		+ " SUM(ic.COST) AS cost"
    		+ " FROM Incomingcalls ic WITH (NOLOCK)"
    		+ " ");
    
    
   
    /**
     * Keeps the ints alias of the starter list fragment, so getInternalStarter() fits both the
     * list query and the count query.
     */
    private final StringBuilder 		 	 		   countInternalStarterBaseQuery = new StringBuilder(
    		"SELECT"
    		+ " COUNT(*) AS COUNT,"
    		+ " SUM(ints.DURATION) AS duration,"
    		+ " SUM(ints.COST) AS cost"
    		+ " FROM Internalcalls ints WITH (NOLOCK)"
    		+ " ");
    

    
    /**
     * Keeps the inte alias of the end list fragment for the same reason, matching
     * getInternalEnd().
     */
    private final StringBuilder 		 	 		   countInternalEndBaseQuery 	= new StringBuilder(
    		"SELECT"
    		+ " COUNT(*) AS COUNT,"
    		+ " SUM(inte.DURATION) AS duration,"
    		+ " SUM(inte.COST) AS cost"
    		+ " FROM Internalcalls inte WITH (NOLOCK)"
    		+ " "
);

    /**
     * Maps each row of the paged union to an entity and returns an empty list when nothing
     * matches. Both startDate and startDateTime read the startdatetime column, and callNote is
     * always empty. groupId becomes the string form of the int, so -1 gives "-1".
     */
    @Override
    public List<SummaryAllCallEntity> getCallList(final CallListReportRequest request) {
        StringBuilder query = reportDirectionQueryDelegator(request);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> SummaryAllCallEntity
                .builder()
                .firstName(resultSet.getString("firstname"))
                .startDate(resultSet.getString("startdatetime"))
                .duration(resultSet.getString("duration"))
                .cost(resultSet.getString("cost"))
                .countryCode(resultSet.getString("countrycode"))
                .areaCode(resultSet.getString("areacode"))
                .telNo(resultSet.getString("telno"))
                .description(resultSet.getString("description"))
                .callType(resultSet.getInt("calltype"))
                .callDirType(resultSet.getInt("calldirtype"))
                .direction(resultSet.getString("direction"))
                .callNote("")
                .startDateTime(resultSet.getString("startdatetime"))
                .userId(resultSet.getLong("userid"))
                .groupId(String.valueOf(resultSet.getInt("groupid")))
                .callId(resultSet.getInt("id"))
                .noteId(resultSet.getInt("noteid"))
                .build());
    }

    /**
     * queryForObject needs exactly one row, which the outer aggregate without GROUP BY always
     * returns. When no call matches, the sums are SQL NULL and getLong/getDouble read them as 0,
     * giving a count of 0, a duration of 0 and a cost of 0.0.
     */
    @Override
    public CountsOfReports getTotal(final CallListReportRequest request) {
        StringBuilder query = reportCountDirectionQueryDelegator(request);

        return jdbcTemplate
                .queryForObject(query.toString(), (resultSet, rowNum) -> CountsOfReports
                        .builder()
                        .callCount(resultSet.getLong("COUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .build());
    }
    
    private StringBuilder reportCountDirectionQueryDelegator(final CallListReportRequest request) {
        // Internal branches are added only when the request asks for them and ReportHelper allows
        // them for this request. The list builder uses the same test, so the totals cover the same
        // branches as the listed rows.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()) {
            //If direction is "All"
            case 0: {
                // For "All" the count uses the same branch set as the list query: incoming,
                // outgoing and, if enabled, both sides of internal calls, each with its own filter
                // clause.
                countQuery
                        .append(clauses.getWithData())
                        .append(countQueryBegin)
                        .append(countIncomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(countOutgoingBaseQuery)
                        .append(clauses.getOutgoing());
                        
                if (includeInternal) {
                	countQuery.append(union)
                    .append(countInternalStarterBaseQuery)
                    .append(clauses.getInternalStarter())
                    .append(union)
                    .append(countInternalEndBaseQuery)
                    .append(clauses.getInternalEnd());
                }
                
                // Must come after every branch, since it closes both derived tables opened by
                // countQueryBegin.
                countQuery.append(countQueryEnd);
                
                break;
            }

            //If direction is "Outgoing"
            case 1: {
                // The outgoing direction pairs external outgoing calls with the starter side of
                // internal calls.
                countQuery
                        .append(clauses.getWithData())
                        .append(countQueryBegin)
                        .append(countOutgoingBaseQuery)
                        .append(clauses.getOutgoing());
                if (includeInternal) {
                	countQuery.append(union)
                    .append(countInternalStarterBaseQuery)
                    .append(clauses.getInternalStarter());
                }
                
                countQuery.append(countQueryEnd);
                
                break;
            }

            //If direction is "Incoming"
            case 2: {
                // The incoming direction pairs external incoming calls with the receiving side of
                // internal calls.
                countQuery
                        .append(clauses.getWithData())
                        .append(countQueryBegin)
                        .append(countIncomingBaseQuery)
                        .append(clauses.getIncoming());
                if (includeInternal) {
                    countQuery.append(union)
                    .append(countInternalEndBaseQuery)
                    .append(clauses.getInternalEnd());
                }
                
                countQuery.append(countQueryEnd);
                
                break;
            }

            // Any other direction leaves the builder empty. It still goes through the archive
            // rewrite and the debug log.
            default: {
                countQuery = new StringBuilder();
                break;
            }
        }

       
        // ARCHIVATION
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        // Logs the complete SQL text at debug level, filter clauses included.
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    private StringBuilder reportDirectionQueryDelegator(final CallListReportRequest request) {
        // Each branch keeps only its first start + length rows in the final sort order. For
        // example, start 20 and length 10 ask for rows 21–30 overall, and any of those must rank
        // within the first 30 of its own table. So TOP 30 per branch is enough, and the outer
        // OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY picks the page from at most 30 rows per branch.
        StringBuilder topQuery = new StringBuilder("TOP ")
                .append(request.getLength() + request.getStart());
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The clauses' leading text from getWithData goes ahead of everything, before the
        // outermost SELECT.
        query.append(clauses.getWithData());
        // Opens "SELECT * FROM ( SELECT <queryBegin columns> FROM (". The branches follow, and
        // queryEndAndOrderBy later closes both levels.
        query.append(select)
             .append("* FROM (")
             .append(select)
             .append(queryBegin);
        switch (request.getDirection()) {
            //If direction is "All"
            case 0: {
                // Each branch repeats the outer sort so its TOP keeps the rows the outer page can
                // need. Inside a branch the sort names its own output aliases, such as
                // startdatetime or description.
                query.append(select)
                        .append(topQuery)
                        .append(incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(orderBy)
                        .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(union)
                        .append(select)
                        .append(topQuery)
                        .append(outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(orderBy)
                        .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                 
                // Adds both the starter and the receiving view of internal calls, each with its
                // own clause, and each capped and sorted like the external branches.
                if (includeInternal) {
                    query.append(union)
                    .append(select)
                    .append(topQuery)
                    .append(starterInternalBaseQuery)
                    .append(clauses.getInternalStarter())
                    .append(orderBy)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(union)
                    .append(select)
                    .append(topQuery)
                    .append(endInternalBaseQuery)
                    .append(clauses.getInternalEnd())
                    .append(orderBy)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                
                // The outer sort must match the branch sorts, or the TOP limits could drop rows
                // that belong on the page. OFFSET/FETCH is valid here only because an ORDER BY
                // comes before it.
                query.append(queryEndAndOrderBy)
                .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart())
                .append(" ROWS ")
                .append("FETCH NEXT ").append(request.getLength())
                .append(" ROWS ONLY");
                
                break;
            }

            //If direction is "Outgoing"
            case 1: {
                // The outgoing direction unions external outgoing calls with the starter side of
                // internal calls only.
                query.append(select)
                        .append(topQuery)
                        .append(outgoingBaseQuery)
                        .append(clauses.getOutgoing())
                        .append(orderBy)
                        .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                if (includeInternal) {
                    query.append(union)
                    .append(select)
                    .append(topQuery)
                    .append(starterInternalBaseQuery)
                    .append(clauses.getInternalStarter())
                    .append(orderBy)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                // Same outer sort and paging as for "All", applied to the smaller union.
                query.append(queryEndAndOrderBy)
                .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart())
                .append(" ROWS ")
                .append("FETCH NEXT ").append(request.getLength())
                .append(" ROWS ONLY");
                
                break;
            }

            //If direction is "Incoming"
            case 2: {
                // The incoming direction unions external incoming calls with the receiving side of
                // internal calls only.
                query.append(select)
                        .append(topQuery)
                        .append(incomingBaseQuery)
                        .append(clauses.getIncoming())
                        .append(orderBy)
                        .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                if (includeInternal) {
                    query.append(union)
                    .append(select)
                    .append(topQuery)
                    .append(endInternalBaseQuery)
                    .append(clauses.getInternalEnd())
                    .append(orderBy)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                }
                // Same outer sort and paging as the other directions, so each page has length rows
                // at most.
                query
                        .append(queryEndAndOrderBy)
                        .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart())
                        .append(" ROWS ")
                        .append("FETCH NEXT ").append(request.getLength())
                        .append(" ROWS ONLY");
                
                break;
            }

            // Unknown directions produce an empty builder, which still goes through the archive
            // rewrite and the log.
            default: {
                query = new StringBuilder();
                break;
            }
        }

        // ARCHIVATION
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

/**
 * Turns a grid column index and a sort keyword into the text after ORDER BY, always with a leading
 * space. A null index, any keyword other than asc or desc in any letter case (null included), or
 * an index outside 0–8 gives " startdatetime desc". The keyword is appended as passed, so index 7
 * with "ASC" gives " duration ASC". Column names come only from this fixed table, never from the
 * request.
 */
public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {

    StringBuilder orderByBuild = new StringBuilder();
    
    if(Objects.isNull(orderColumnIndex)) {
        orderByBuild.append(" startdatetime desc");
    } else if(Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc")) ){
        switch(orderColumnIndex) {
            case 0: 
            	orderByBuild.append(" direction ").append(orderSortKeyword);
                break;
            // Indexes 1 and 3 both sort by startdatetime.
            case 1: 
            	orderByBuild.append(" startdatetime ").append( orderSortKeyword);
                break;
            case 2: 
            	orderByBuild.append( " firstname ").append( orderSortKeyword);
                break;
            case 3: 
            	orderByBuild.append( " startdatetime ").append( orderSortKeyword);
                break;
            case 4: 
            	orderByBuild.append( " description ").append( orderSortKeyword);
                break;
            case 5: 
            	// Sorts by the three parts of the number in order: country code, then area code,
            	// then number.
            	orderByBuild.append( " countrycode, areacode, telno ").append( orderSortKeyword);
                break;
            case 6: 
            	orderByBuild.append( " calltype ").append( orderSortKeyword);
                break;
            case 7: 
            	orderByBuild.append( " duration ").append( orderSortKeyword);
                break;
            case 8: 
            	orderByBuild.append( " cost ").append( orderSortKeyword);
                break;
          
            default:
            	orderByBuild.append( " startdatetime desc");
                break;
        }
    } else {
    	orderByBuild.append( " startdatetime desc");
    }
	return orderByBuild;
}
    
     /**
      * The only constructor, so Spring supplies all three beans through it. The fields are set
      * once here and never reassigned in the code shown.
      */
     public SummaryAllCallRepository(final JdbcTemplate jdbcTemplate,final NamedParameterJdbcTemplate namedParameterJdbcTemplate,final ReportUtility utility) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.utility = utility;
    }
    
}
