/*
 * Builds SQL Server report queries over meetings as concatenated SQL text and runs them through
 * JdbcTemplate, returning one page of meeting rows, the filtered totals, or a raw row count. The
 * list and total paths share getMeetingWhereClauses, which turns each populated field of a
 * CallListReportRequest into an AND-joined condition over the derived table aliased Meetings. The
 * list path wraps baseQuery with that condition plus ORDER BY and OFFSET/FETCH paging; the total
 * path wraps baseCountQuery with window sums. Both finished strings pass through
 * ReportUtility.turnQueryIntoArchive before execution. The list path also runs two UPDATE
 * statements in the same batch, ahead of its SELECT, that reassign users on Meetings and Devices.
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportAllSummaryRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean whose two collaborators arrive through the constructor; getLogger, used
 * for the debug SQL output, comes from LoggerSupport.
 */
@Repository
public class MeetingListReportSummaryAllRepository extends FilterSelector implements IMeetingListReportAllSummaryRepository, LoggerSupport {
    /**
     * Runs every statement this class builds; the SQL handed to it is already complete text with
     * values spliced in, not bind parameters.
     */
    private  JdbcTemplate jdbcTemplate;

    /**
     * Supplies turnQueryIntoArchive, the last rewrite applied to both the list and the total query
     * before they run.
     */
    private ReportUtility reportUtility;
    /**
     * List query body ending at the derived-table alias; callers append ' WHERE ' and a clause.
     * The inner table joins Devices by name and every Meetingxcalls/Internalcalls row, so a
     * meeting with three linked calls yields three rows that SELECT DISTINCT collapses to one.
     * ATTENDEES joins first names with '/' via FOR XML PATH, STUFF drops the leading slash, and
     * '/...' is added when more names exist than :top; with :top=2 and names A, B, C the result is
     * 'A/B/...'. This builder is only read, never modified.
     */
    private final StringBuilder baseQuery = new StringBuilder( "SELECT DISTINCT  Meetings.ID, ISNULL( "+
            "(SELECT FIRSTNAME FROM Users WHERE Meetings.STARTERUSERID = Users.USERID)" +
            ", '-') AS ORGANIZER, "+
            " ISNULL(Meetings.STARTDATETIME, '') AS STARTDATETIME, ISNULL(Meetings.TOTALDURATION, '')" +
            " AS TOTALDURATION, CASE WHEN Meetings.TYPE = 1 THEN 'Point_To_Point' WHEN Meetings.TYPE = 2 " +
            "THEN 'Multi_Point' ELSE 'ELSE' END AS TYPE, ISNULL(Meetings.NUMOFATTENDEE, '')" +
            " AS NUMOFATTENDEE, ISNULL(Meetings.ATTENDEES, '') AS ATTENDEES, "+
            " DEVICEMODELID, "+
            " DEVICENAME, "+
            " CONDITION "+
            " FROM (SELECT Meetings.ID, Meetings.STARTERUSERID, Meetings.STARTERDEPTID, " +
            "Meetings.STARTERSITEID, Meetings.STARTDATETIME, Meetings.TOTALDURATION, Meetings.TYPE," +
            " Meetings.NUMOFATTENDEE, Meetings.ENDDEVICE,  Meetings.ENDEXT,  intc.STARTEREXT,  d.DEVICEMODELID " +
                "AS DEVICEMODELID, "+
                " d.DEVICENAME AS DEVICENAME, "+
                " d.CONDITION AS CONDITION, "+
            " CASE WHEN Meetings.TYPE = 1 THEN ISNULL( (SELECT CONCAT( STUFF((SELECT TOP :top '/' + FIRSTNAME "+
            " FROM Users WHERE Users.USERID IN (SELECT Internalcalls.ENDUSERID FROM Internalcalls where ID IN (SELECT XXCALLSID " +
                    "FROM Meetingxcalls " +
                    "where MEETINGID =  mx.MEETINGID) UNION ALL (SELECT USERID FROM Users WHERE Meetings.STARTERUSERID = Users.USERID)) " +
                    " FOR XML PATH('')), 1, 1, ''), CASE WHEN "+
                    "  (SELECT COUNT(*) FROM Users WHERE Users.USERID IN" +
                    " (SELECT Internalcalls.ENDUSERID FROM Internalcalls where ID IN (SELECT XXCALLSID " +
                    "FROM Meetingxcalls where MEETINGID =  mx.MEETINGID)" +
                    " UNION ALL (SELECT USERID FROM Users WHERE Meetings.STARTERUSERID = Users.USERID))) > :top THEN '/...'" +
                    " ELSE '' END )) , '') "+
            " WHEN Meetings.TYPE = 2 THEN ISNULL( (SELECT CONCAT( STUFF((SELECT TOP :top '/' + FIRSTNAME "+
            " FROM Users WHERE Users.USERID IN (SELECT Internalcalls.STARTERUSERID FROM Internalcalls where ID" +
            " IN (SELECT XXCALLSID FROM Meetingxcalls where MEETINGID =  mx.MEETINGID)) "+
            " FOR XML PATH('')), 1, 1, ''), CASE WHEN  (SELECT"+
            " COUNT(*) FROM Users WHERE Users.USERID IN (SELECT Internalcalls.STARTERUSERID FROM Internalcalls where" +
            " ID IN (SELECT XXCALLSID FROM Meetingxcalls where MEETINGID =  mx.MEETINGID))" + ")> :top THEN '/...' ELSE '' END )) , '') " +
            " ELSE 'ELSE' END "+ " AS ATTENDEES, "+
            " Users.FIRSTNAME  FROM Meetings "+
            " LEFT JOIN (SELECT Users.USERID, Users.FIRSTNAME,Users.DEFAULTDEPARTMENTID,Users.DEFAULTSITEID FROM Users) Users ON Meetings.STARTERUSERID = Users.USERID "+
            "LEFT JOIN (SELECT Department.DEPARTMENTID, Department.DEPARTMENTNAME FROM Department) Department ON Meetings.STARTERDEPTID = Department.DEPARTMENTID "+
            "AND (Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID ) "+
            "LEFT JOIN (SELECT Sites.SITEID, Sites.SITENAME FROM Sites) Sites ON Meetings.STARTERSITEID = Sites.SITEID AND (Users.DEFAULTSITEID = Sites.SITEID) "+
                    "LEFT JOIN Devices d ON d.DEVICENAME = Meetings.ENDDEVICE "+
                    "LEFT JOIN Meetingxcalls mx ON Meetings.ID = mx.MEETINGID "+
                    " LEFT JOIN  Internalcalls intc  ON  mx.XXCALLSID = intc.ID "+
                    " ) Meetings");

    /**
     * Lighter twin of baseQuery for totals: the same inner derived table named Meetings with the
     * same device and call joins, so every fragment from getMeetingWhereClauses resolves here too.
     * Only ID, duration and attendee count are selected, and DISTINCT over them leaves one row per
     * meeting before the outer sums, so a meeting linked to several calls is counted once. Any
     * column a filter refers to must exist in both inner select lists.
     */
    private final StringBuilder baseCountQuery = new StringBuilder(
            "SELECT DISTINCT Meetings.ID," +
                    "    ISNULL(Meetings.TOTALDURATION, '') AS TOTALDURATION," +
                    "    ISNULL(Meetings.NUMOFATTENDEE, '') AS NUMOFATTENDEE " +
                    "FROM (SELECT Meetings.ID, " +
                    "Meetings.STARTERUSERID, " +
                    "Meetings.STARTERDEPTID, " +
                    "Meetings.STARTERSITEID, " +
                    "Meetings.STARTDATETIME, " +
                    "Meetings.TOTALDURATION, " +
                    "Meetings.TYPE, " +
                    "Meetings.NUMOFATTENDEE, " +
                    "Meetings.ENDDEVICE, " +
                    "Meetings.ENDEXT, " +
                    "intc.STARTEREXT, " +
                    "d.DEVICEMODELID     AS DEVICEMODELID, " +
                    "d.DEVICENAME        AS DEVICENAME, " +
                    "d.CONDITION         AS CONDITION " +
                    "FROM Meetings" +
                    "   LEFT JOIN Devices d ON d.DEVICENAME = Meetings.ENDDEVICE" +
                    "   LEFT JOIN Meetingxcalls mx ON Meetings.ID = mx.MEETINGID" +
                    "   LEFT JOIN Internalcalls intc ON mx.XXCALLSID = intc.ID) Meetings "
    );





    /**
     * Returns one page of meeting rows. ROW_COUNT is read from every row because COUNT(*) OVER ()
     * is evaluated before OFFSET/FETCH, so each row on the page carries the total number of
     * filtered meetings, not the page size.
     */
    @Override
    public List<MeetingListReportEntity> getMeetingList(CallListReportRequest request, User user, Boolean isExport) {
        String query = meetingQueryDelegator(request, user);
        // Export swaps :top for 10 and the grid for 2, capping how many attendee names each
        // ATTENDEES string lists before '/...'; every occurrence in both TYPE branches gets the
        // same limit.
        query = query.replaceAll(":top", isExport ? "10" : "2");

        // The row mapper reads columns by alias, so renaming an alias in baseQuery or in the
        // wrapper SELECT breaks the matching getter here; TOTALDURATION is read as a long and
        // NUMOFATTENDEE as an int.
        return jdbcTemplate.query(
                query,
                (resultSet, rowNum) ->
                        MeetingListReportEntity.builder()
                                .id(resultSet.getLong("ID"))
                                .organiser(resultSet.getString("ORGANIZER"))
                                .startDatetime(resultSet.getString("STARTDATETIME"))
                                .duration(resultSet.getLong("TOTALDURATION"))
                                .type(resultSet.getString("TYPE"))
                                .attendeeNum(resultSet.getInt("NUMOFATTENDEE"))
                                .attendee(resultSet.getString("ATTENDEES"))
                                .rowCount(resultSet.getInt("ROW_COUNT"))
                                .build()
        );
    }

    /**
     * Returns the filtered row count together with the sums of duration and attendee count as a
     * single object; isExport only chooses the text swapped in for :top.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request, Boolean isExport) {
        String query = reportCountDirectionQueryDelegator(request);
        query = query.replaceAll(":top", isExport ? "10" : "2");

        try {
            // queryForObject requires exactly one row; the GROUP BY in the count query folds the
            // identical window values carried by every row into that single row.
            return jdbcTemplate.queryForObject(
                    query,
                    (resultSet, rowNum) ->
                            CountsOfReports.builder()
                                    .totalDuration(resultSet.getLong("TOTALDURATION"))
                                    .numOfAttendee(resultSet.getLong("NUMOFATTENDEE"))
                                    .rCount(resultSet.getLong("ROW_COUNT"))
                                    .build()
            );
        }
        catch (EmptyResultDataAccessException e) {
            // A filter that matches no meetings leaves the inner query empty, so the GROUP BY
            // yields no row and queryForObject throws; zeros are returned in that case instead of
            // the exception.
            return CountsOfReports.builder()
                    .totalDuration(0L)
                    .numOfAttendee(0L)
                    .rCount(0L)
                    .build();
        }
    }
    /**
     * Counts Meetings rows with a non-null ID straight from the table; none of the request
     * filters, the archive rewrite or the user-reassigning UPDATE statements are applied.
     */
    @Override
    public Long getMeetingCount(CallListReportRequest request, User user) {
        return jdbcTemplate.queryForObject("SELECT COUNT(ID) FROM Meetings",Long.class);
    }

    /**
     * Assembles the list batch in a fixed order: two UPDATE statements, then the paged SELECT over
     * baseQuery with the filter clause, then the optional site-name replacement and finally the
     * archive rewrite.
     */
    private String meetingQueryDelegator(CallListReportRequest request, User user)
    {
        final StringBuilder query = new StringBuilder();

        // Devices whose LASTUSERID is missing from Users are matched to Userextension rows on the
        // same extension whose STARTDATE..ENDDATE covers LASTSEENDATETIME; DENSE_RANK per
        // extension by USERID descending keeps C=1, the highest USERID. Meetings started by the
        // old user then take that user, and Devices gets it as LASTUSERID. The Meetings update
        // must run first, because once Devices is updated those devices fail the 'not in Users'
        // test and the mapping is lost. OFFSET 0 ROWS lets ORDER BY appear inside the derived
        // tables.
        query.append(
                "UPDATE Meetings "+
                        " SET STARTERUSERID = D.newuser FROM (SELECT * from( "+
                        "SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS from Userextension ue "+
                        " JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE  ORDER BY ue.STATUS DESC OFFSET 0 ROWS )B where C=1 order by B.STATUS desc OFFSET 0 ROWS) AS D WHERE D.olduser = Meetings.STARTERUSERID"+

                        "  UPDATE Devices "+
                        " SET LASTUSERID = D.newuser "+
                        "FROM (SELECT * from( "+
                        "SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS from Userextension ue "+
                        " JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE "+
                        " ORDER BY ue.STATUS DESC OFFSET 0 ROWS )B where C=1 order by B.STATUS desc OFFSET 0 ROWS) AS D WHERE D.ID = Devices.ID "+

                        " SELECT *,COUNT(*) OVER () AS ROW_COUNT FROM ( "
        );
        // The wrapper opened above counts all filtered rows before paging. OFFSET/FETCH requires
        // the ORDER BY; start 20 and length 10 return rows 21 to 30 of the sorted result. Start
        // and length go through sqlNumber, so a non-numeric value throws NumberFormatException
        // before any SQL runs.
        query.append(baseQuery).append(" WHERE ").append(getMeetingWhereClauses(request, user))
                .append(" )A  ").append(" ORDER BY ").append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(sqlNumber(request.getStart())).append(" ROWS FETCH NEXT ").append(sqlNumber(request.getLength())).append(" ROWS ONLY ");

        String queryString = query.toString();

        // Null counts as off. When on, the given Sites subquery text, wherever it occurs in the
        // built SQL, is replaced by one returning the site name after its first comma, trimmed:
        // 'A, B' gives 'B', and a name without a comma gets PATINDEX 0, so SUBSTRING starts at 1
        // and keeps the whole name.
        if(Boolean.TRUE.equals(request.getCompanyNameTrim())) {
            queryString = queryString.replace("SELECT Sites.SITENAME FROM Sites WHERE Meetings.STARTERSITEID = Sites.SITEID",
                    "SELECT TRIM(SUBSTRING(Sites.SITENAME, PATINDEX('%,%', Sites.SITENAME) + 1, LEN(Sites.SITENAME) + 1)) FROM Sites WHERE Meetings.STARTERSITEID = Sites.SITEID");
        }

        // Runs after the site-name replacement, so that replacement sees the text before any
        // archive changes.
        queryString = reportUtility.turnQueryIntoArchive(new StringBuilder(queryString),request).toString();

        // Logs the exact SQL at debug level, including every filter value spliced into it.
        getLogger().debug("QUERY:: " + queryString);
        return queryString;
    }


    /**
     * Builds the totals query. Each row of the filtered baseCountQuery carries the overall count
     * and sums through empty OVER () windows, and GROUP BY over those identical values reduces
     * them to one row: durations 10, 20, 30 with attendees 2, 3, 4 give ROW_COUNT 3, TOTALDURATION
     * 60 and NUMOFATTENDEE 9. The user for the filter comes from ContextManager, so
     * ContextManager.get() must return a context here.
     */
    private String reportCountDirectionQueryDelegator(CallListReportRequest request){
        User user = ContextManager.get().getUser();
        StringBuilder query = new StringBuilder();

        query.append(" SELECT * FROM ( SELECT COUNT(*) OVER () AS ROW_COUNT, SUM(TOTALDURATION) OVER " +
                        "() AS TOTALDURATION , SUM(NUMOFATTENDEE) OVER () AS NUMOFATTENDEE  from ( ")
                .append(baseCountQuery).append(" WHERE ").append(getMeetingWhereClauses(request, user)).append(" ) a  )A").
                append(" GROUP BY ROW_COUNT, TOTALDURATION, NUMOFATTENDEE ");

        // The archive rewrite takes and returns a StringBuilder; the returned one replaces the
        // local builder, so the logged and returned SQL is the rewritten text.
        query = reportUtility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: " + query.toString());

        return query.toString();
    }

    /**
     * Turns each populated request field into one parenthesised condition, appended in a fixed
     * order and joined with AND. Bare column names resolve against the derived table aliased
     * Meetings in baseQuery and baseCountQuery, or against the tables inside each subquery.
     */
    private String getMeetingWhereClauses(CallListReportRequest request, User user) {
        StringBuilder clause = new StringBuilder("");

        // Becomes true after the first condition is written; every later condition checks it to
        // add ' AND ', so the clause never begins with AND.
        Boolean addFirstAND = false;

        // Start and end must both be set; with only one, this range is skipped. BETWEEN is
        // inclusive at both ends, and the values are written as quoted text for SQL Server to
        // convert.
        if(Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" (")
                    .append(" Meetings.STARTDATETIME BETWEEN '")
                    .append(sqlText(request.getDateStart()))
                    .append("' AND '")
                    .append(sqlText(request.getDateEnd()))
                    .append("') ");
            addFirstAND = true;
        }

        // Each range becomes a BETWEEN, and the ranges are ORed inside one pair of parentheses, so
        // a meeting in any of them passes; the group is still ANDed with the single range above
        // when both are given.
        if(!CollectionUtils.isEmpty(request.getDateRanges())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            for(int i = 0; i < request.getDateRanges().size(); i++) {
                if(i > 0) {
                    clause.append(" OR ");
                }
                clause
                        .append(" Meetings.STARTDATETIME BETWEEN '")
                        .append(sqlText(request.getDateRanges().get(i).getStartDate()))
                        .append("' AND '")
                        .append(sqlText(request.getDateRanges().get(i).getEndDate())).append("'");
            }
            clause.append(") ");
            addFirstAND = true;
        }

        // The arithmetic shifts DATEPART's weekday so that, when DATEFIRST is 7, Monday becomes 1
        // and Sunday 7: Sunday 1 gives ((1+5)%7)+1 = 7, and Monday 2 gives (7%7)+1 = 1. The
        // request's day numbers are compared against that shifted value.
        if(!CollectionUtils.isEmpty(request.getDays())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((((DATEPART(WEEKDAY, Meetings.STARTDATETIME) + 6 - 1 ) % 7) + 1) IN ( ");
            for(int i = 0; i < request.getDays().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getDays().get(i)));
            }
            clause.append(")) ");
            addFirstAND = true;
        }

        // Lower duration bound, inclusive.
        if(Objects.nonNull(request.getCallDurationMin())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append(" Meetings.TOTALDURATION >= ")
                    .append(sqlNumber(request.getCallDurationMin()))

                    .append(") ");
            addFirstAND = true;
        }

        // callDurationMax is parsed as an int: -1 leaves the upper bound off, and a non-integer
        // string throws NumberFormatException.
        if(Objects.nonNull(request.getCallDurationMax()) && (Integer.parseInt(request.getCallDurationMax()) != -1) ) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append(" Meetings.TOTALDURATION <= ")
                    .append(sqlNumber(request.getCallDurationMax()))
                    .append(") ");
            addFirstAND = true;
        }


        // Keeps a meeting when any of its linked Internalcalls has a starter or end company in the
        // list. The list is written twice, once per column, and the trailing five parentheses
        // close the ENDCOMPANYID list plus the four opened by the prefix.
        if(!CollectionUtils.isEmpty(request.getCompanies())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERCOMPANYID");
            clause.append(" IN (");
            for(int i = 0; i < request.getCompanies().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getCompanies().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDCOMPANYID").append(" IN (");
            for(int i = 0; i < request.getCompanies().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getCompanies().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }


        // Search terms become a Company subquery: plain terms are ORed LIKE patterns, and terms
        // starting with '!' are ANDed NOT LIKE patterns, with the two groups ANDed together.
        // ['a%', '!ab%'] selects COMPANYID where (COMPANYNAME LIKE 'a%' ...) AND (COMPANYNAME NOT
        // LIKE 'ab%' ...). Every term lands in one group, so a non-empty list always fills at
        // least one branch below.
        if(!CollectionUtils.isEmpty(request.getCompanySrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company WHERE (");
            final var likeCondition = new StringBuilder("(");
            final var notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
                }
            }
            // Each group starts as '(' alone, so a length above 1 means it received a term; only
            // filled groups are closed and included.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }
            // The subquery is written twice, once for the starter and once for the end company.
            // The '))' after each closes its WHERE parenthesis and its IN list, and the final
            // '))))' closes the four opened by the prefix.
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERCOMPANYID IN (");
            clause.append(searchString).append("))").append(" OR ENDCOMPANYID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Same shape as the company list filter, on the STARTERSITEID and ENDSITEID of the linked
        // calls.
        if(!CollectionUtils.isEmpty(request.getSites())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERSITEID");
            clause.append(" IN (");
            for(int i = 0; i < request.getSites().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getSites().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDSITEID").append(" IN (");
            for(int i = 0; i < request.getSites().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getSites().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }

        // Site terms pass false, so each pattern gets a '%, ' prefix: 'North' becomes SITENAME
        // LIKE '%, North', matching names that end in a comma, a space and the term. The subquery
        // is otherwise assembled like the company search.
        if(!CollectionUtils.isEmpty(request.getSiteSrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT SITEID FROM Sites WHERE (");
            final var likeCondition = new StringBuilder("(");
            final var notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", false);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "SITENAME", false);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERSITEID IN (");
            clause.append(searchString).append("))").append(" OR ENDSITEID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Same shape as the company list filter, on STARTERDEPTID and ENDDEPTID.
        if(!CollectionUtils.isEmpty(request.getDepartments())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERDEPTID");
            clause.append(" IN (");
            for(int i = 0; i < request.getDepartments().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getDepartments().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDDEPTID").append(" IN (");
            for(int i = 0; i < request.getDepartments().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getDepartments().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }

        // Department terms also get the '%, ' prefix; the rest matches the company search.
        if(!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT DEPARTMENTID FROM Department WHERE (");
            final var likeCondition = new StringBuilder("(");
            final var notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", false);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", false);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERDEPTID IN (");
            clause.append(searchString).append("))").append(" OR ENDDEPTID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Same shape, on the STARTERUSERID and ENDUSERID of the linked calls rather than the
        // meeting's own starter.
        if(!CollectionUtils.isEmpty(request.getUsers())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERUSERID");
            clause.append(" IN (");
            for(int i = 0; i < request.getUsers().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getUsers().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDUSERID").append(" IN (");
            for(int i = 0; i < request.getUsers().size(); i++) {
                if(i > 0) {
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getUsers().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }

        // User terms match FIRSTNAME with no prefix, as company terms do.
        if(!CollectionUtils.isEmpty(request.getUserSrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT USERID FROM Users WHERE (");
            final var likeCondition = new StringBuilder("(");
            final var notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "FIRSTNAME", true);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "FIRSTNAME", true);
                }
            }
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((" + "SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID) AND STARTERUSERID IN (");
            clause.append(searchString).append("))").append(" OR ENDUSERID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Either bound alone is enough; min 3 with max 8 gives (Meetings.NUMOFATTENDEE >= 3 AND
        // Meetings.NUMOFATTENDEE <=8), inclusive at both ends.
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");

            if (request.getUnitMin() != null) {
                clause.append(" Meetings.NUMOFATTENDEE >= ").append(sqlNumber(request.getUnitMin()));
            }

            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    clause.append(" AND ");
                }
                clause.append("Meetings.NUMOFATTENDEE <=").append(sqlNumber(request.getUnitMax()));
            }

            clause.append(")");
            addFirstAND = true;
        }

        // Device filters test Devices columns joined by DEVICENAME inside the derived table; when
        // a meeting's ENDDEVICE matches no device, those columns are NULL and fail these tests.
        if (request.getDeviceNames()!= null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getDeviceNames()," DEVICENAME "));
            clause.append(") ");
            addFirstAND = true;
        }
        // The condition is compared as one number after sqlNumber.
        if (request.getDeviceCondition()!= null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append(" CONDITION=").append(sqlNumber(request.getDeviceCondition())).append(" )");
            addFirstAND = true;
        }
        // Model ids are written into the IN list by ReportUtility.
        if (request.getDeviceModels()!= null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(DEVICEMODELID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getDeviceModels())).append("))");
            addFirstAND = true;
        }
        // Drops meetings that involve an excluded user. For TYPE 2, each linked call contributes
        // its starter user when that user is the meeting starter, and its end user otherwise; for
        // TYPE 1, both users of every linked call are checked. A meeting of any other TYPE matches
        // neither branch and is left out whenever this filter is set.
        if(request.getExcludeUsersId()!=null)
        {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((Meetings.TYPE = 2 "+
                    "AND NOT EXISTS(SELECT * FROM (SELECT CASE" +
                    " WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID" +
                    " ELSE inte1.ENDUSERID END AS EXTDEPID " +
                    "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))) OR "+
                    "(Meetings.TYPE = 1 "+
                    "AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 " +
                    "JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID" +
                    " AND (inte1.STARTERUSERID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()) + ")"+
                    " OR inte1.ENDUSERID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()) +")" +
                    ")))) ");                 addFirstAND = true;
        }
        // Same pattern for departments: TYPE 2 takes STARTERDEPTID when the call's starter is the
        // meeting starter and ENDDEPTID otherwise, and TYPE 1 checks both columns.
        if(request.getExcludeDepartmentsId()!=null)
        {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(
                    " ((Meetings.TYPE = 2 "+
                            "AND NOT EXISTS(SELECT * FROM (SELECT CASE" +
                            " WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERDEPTID" +
                            " ELSE inte1.ENDDEPTID END AS EXTDEPID " +
                            "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                            "WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                            .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))) OR "+
                            "(Meetings.TYPE = 1 "+
                            "AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 " +
                            "JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID" +
                            " AND (inte1.STARTERDEPTID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()) + ") " +
                            "OR inte1.ENDDEPTID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()) +")" +
                            ")))) "); addFirstAND = true;
        }
        // Same pattern for sites, using STARTERSITEID and ENDSITEID.
        if(request.getExcludeSitesId()!=null)
        {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(
                    " ((Meetings.TYPE = 2 "+
                            "AND NOT EXISTS(SELECT * FROM (SELECT CASE" +
                            " WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERSITEID" +
                            " ELSE inte1.ENDSITEID END AS EXTDEPID " +
                            "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                            "WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                            .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))) OR "+
                            "(Meetings.TYPE = 1 "+
                            "AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 " +
                            "JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID" +
                            " AND (inte1.STARTERSITEID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()) + ") " +
                            "OR inte1.ENDSITEID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()) +")" +
                            ")))) "); addFirstAND = true;
        }
        // Same pattern for companies, using STARTERCOMPANYID and ENDCOMPANYID.
        if(request.getExcludeCompaniesId()!=null)
        {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(
                    " ((Meetings.TYPE = 2 "+
                            "AND NOT EXISTS(SELECT * FROM (SELECT CASE" +
                            " WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID" +
                            " ELSE inte1.ENDCOMPANYID END AS EXTDEPID " +
                            "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                            "WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                            .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))) OR "+
                            "(Meetings.TYPE = 1 "+
                            "AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 " +
                            "JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID" +
                            " AND (inte1.STARTERCOMPANYID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()) + ") " +
                            "OR inte1.ENDCOMPANYID IN ("+ ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()) +")" +
                            ")))) "); addFirstAND = true;
        }
        // Only the value 1 switches this on. TYPE 2 meetings pass when their linked calls have
        // more than one distinct STARTERSITEID. TYPE 1 meetings pass when some linked call has a
        // STARTERSITEID different from its ENDSITEID, for which the CASE yields 2. A NULL on
        // either side fails the equality and also yields 2, while COUNT(DISTINCT) ignores NULL
        // sites.
        if(request.getSameSite()!=null && request.getSameSite() == 1)
        {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(
                    " ((Meetings.TYPE = 2 " +
                            "AND EXISTS(SELECT * FROM (SELECT COUNT(DISTINCT inte1.STARTERSITEID) AS SAMESITECOUNT " +
                            "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID) samesitetbl " +
                            "WHERE samesitetbl.SAMESITECOUNT > 1)) OR " +
                            "(Meetings.TYPE = 1 AND EXISTS( SELECT * FROM ( SELECT " +
                            "CASE " +
                            "WHEN inte1.STARTERSITEID = inte1.ENDSITEID THEN 1 " +
                            "ELSE 2 " +
                            "END AS SAMESITECOUNT FROM Meetingxcalls mxc2" +
                            " JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                            "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID " +
                            ") a WHERE a.SAMESITECOUNT >1 ))) ");
            addFirstAND = true;
        }
        //VALUE FILTERS

        if((request.getValueFilters()!=null) && (!request.getValueFilters().isEmpty())){
            // Each value filter is applied by its id: 1 bounds TOTALDURATION and 2 bounds
            // NUMOFATTENDEE, both resolved against the derived table, while other ids add nothing.
            // Several filters with the same id are all ANDed.
            for(int i = 0; i<request.getValueFilters().size();i++) {
                    if (request.getValueFilters().get(i).getId() == 1)
                    {
                        clause.append(addFirstAND ? " AND " : "");
                        // BETWEEN is inclusive, so min 60 with max 120 keeps durations from 60
                        // through 120.
                        clause.append(" (TOTALDURATION BETWEEN ").
                                append(sqlNumber(request.getValueFilters().get(i).getMin())).append(" AND ").append(sqlNumber(request.getValueFilters().get(i).getMax())).append(") ");
                        addFirstAND = true;
                    }
                    else if (request.getValueFilters().get(i).getId() == 2) {
                        clause.append(addFirstAND ? " AND " : "");
                        String min = request.getValueFilters().get(i).getMin();
                        String max = request.getValueFilters().get(i).getMax();
                            clause.append(" (NUMOFATTENDEE ");

                            // The bounds are compared as strings. A min of '-10000000' with any
                            // max other than Integer.MAX_VALUE's text gives a strict '< max', and
                            // a max of '2147483647' with any other min gives a strict '> min'.
                            // Anything else, including both of those values together, falls to an
                            // inclusive BETWEEN. For example, min '-10000000' with max '5' gives
                            // (NUMOFATTENDEE < 5).
                            if (min.equals(String.valueOf(-10000000)) && Boolean.FALSE.equals(max.equals(String.valueOf(Integer.MAX_VALUE)))) {
                                clause.append(" < ").append(sqlNumber(max)).append(")");
                            } else if (Boolean.FALSE.equals(min.equals(String.valueOf(-10000000))) && max.equals(String.valueOf(Integer.MAX_VALUE))) {
                                clause.append(" > ").append(sqlNumber(min)).append(")");
                            } else {
                                clause.append(" BETWEEN ").append(sqlNumber(min)).append(" AND ").append(sqlNumber(max)).append(") ");
                            }
                            addFirstAND = true;
                    }
                }
            }

        // The extension list is matched against the trimmed starter extension of the linked call
        // OR the meeting's trimmed end extension, using the LIKE condition ReportUtility builds
        // for each column.
        if(Objects.nonNull(request.getExtensions()) ) {

            clause.append(addFirstAND ? " AND " : "");
            clause.append("((");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getExtensions(), " TRIM(Meetings.STARTEREXT) "));
            clause.append(") OR (");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getExtensions(), " TRIM(Meetings.ENDEXT) "));
            clause.append("))");

            addFirstAND = true;
        }
        // With no conditions the result is ' 1=1 ', which keeps the caller's ' WHERE ' complete.
        return clause.length() == 0 ? " 1=1 " : clause.toString();
    }
    /**
     * Maps a grid column index to an ORDER BY over the wrapper's output aliases. The sort word is
     * appended as given, but only after it matches asc or desc case-insensitively; any other word,
     * or a null index, falls back to STARTDATETIME desc. Index 2 with 'ASC' gives ' TOTALDURATION
     * ASC', and any index outside 0 to 4, negatives included, sorts by ATTENDEES.
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword){
        StringBuilder orderByBuild = new StringBuilder();
        if(Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" STARTDATETIME desc");
        }
        else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") ||orderSortKeyword.equalsIgnoreCase("desc"))) {
            switch (orderColumnIndex){
                case 0 :
                    orderByBuild.append(" ORGANIZER ").append(orderSortKeyword);
                    break;
                case 1 :
                    orderByBuild.append(" STARTDATETIME ").append(orderSortKeyword);
                    break;
                case 2 :
                    orderByBuild.append(" TOTALDURATION ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" TYPE ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" NUMOFATTENDEE ").append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append(" ATTENDEES ").append(orderSortKeyword);
                    break;
            }
        }
        else
        {
            orderByBuild.append(" STARTDATETIME desc");
        }
        return orderByBuild;
    }

    /**
     * Renders a value as a plain numeric literal by parsing its trimmed text with BigDecimal: '
     * 1e3 ' becomes 1000 and null becomes NULL, while text that is not a number throws
     * NumberFormatException, so no query is built.
     */
    private static String sqlNumber(Object value) {
        if (value == null) {
            return "NULL";
        }
        return new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * Doubles single quotes for use inside a quoted literal, with callers adding the surrounding
     * quotes; a null value becomes the text null.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Adds one LIKE term to a group that starts as '(' and joins later terms with OR. The
     * collation makes the match case- and accent-insensitive. With isCompanySrc false, the '%, '
     * prefix means the term must match the tail after a comma and space.
     */
    private static void appendSrcLikeCondition(StringBuilder condition, String srcString, String nameColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        // quotes are doubled so the search text stays inside the SQL literal
        condition.append(nameColumn).append(" LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * NOT LIKE counterpart, which joins terms with AND so a name must avoid every excluded
     * pattern. The leading '!' is removed before quoting, so '!ab%' becomes NOT LIKE 'ab%'.
     */
    protected static void appendSrcNotLikeCondition(StringBuilder condition, String srcString,
                                                    String nameColumn, boolean isCompanySrc)
    {
        if(condition.length() > 1)
        {
            condition.append(" AND ");
        }
        srcString = srcString.substring(1);
        // quotes are doubled so the search text stays inside the SQL literal
        condition.append(nameColumn).append(" NOT LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Constructor injection of the two collaborators that every query path uses.
     */
    public MeetingListReportSummaryAllRepository(final JdbcTemplate jdbcTemplate,final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.reportUtility = reportUtility;
    }
}
