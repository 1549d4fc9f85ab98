/*
 * Builds SQL Server text for a meeting list report from a CallListReportRequest and runs it
 * through JdbcTemplate. getMeetingList sends one batch that first updates Meetings.STARTERUSERID
 * and Devices.LASTUSERID and then selects one page of rows. Each row pairs meeting columns with
 * per-call columns, and the rows are mapped to MeetingListReportEntity. getTotal runs an unpaged
 * aggregate over the same filters, maps it to CountsOfReports, and falls back to zeros when
 * nothing comes back. Both queries take their WHERE body from getMeetingWhereClauses, which writes
 * filter values into the text as BigDecimal-normalised numbers or quote-escaped literals. Both
 * pass through ReportUtility.turnQueryIntoArchive as the last step before execution, and the two
 * SQL templates sit in final StringBuilder fields that are only read.
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportAllRepository;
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
 * Extends FilterSelector and implements LoggerSupport for getLogger. No per-request state is kept
 * in fields: every method builds its SQL in local builders and only reads the two template fields.
 */
@Repository
public class MeetingListReportAllRepository extends FilterSelector implements IMeetingListReportAllRepository, LoggerSupport {
    /**
     * Runs every statement built here, including the multi-statement batch from
     * meetingQueryDelegator; set once by the constructor.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies turnQueryIntoArchive, applied last to both the list and the totals SQL; its static
     * list helpers are also called from getMeetingWhereClauses.
     */
    private ReportUtility reportUtility;

    /**
     * Template for the totals query, yielding meeting ID, TOTALDURATION and NUMOFATTENDEE per
     * joined row. It repeats baseQuery's Meetings, Users, Internalcalls, Department, Sites and
     * Devices d aliases so the shared WHERE body resolves the same names in both queries.
     * Internalcalls here is the one call picked by TOP 1 from the meeting's Meetingxcalls links.
     * Renaming or removing an alias breaks every filter that references it. The text ends without
     * WHERE, which reportCountDirectionQueryDelegator appends.
     */
    private final StringBuilder countQuery = new StringBuilder(""
            + " SELECT Meetings.ID, ISNULL(Meetings.TOTALDURATION, '') AS TOTALDURATION, ISNULL(Meetings.NUMOFATTENDEE, '') AS NUMOFATTENDEE " +
            "FROM " +
            "(" +
            "SELECT Meetings.ID, Meetings.STARTERUSERID, Meetings.STARTERDEPTID, Meetings.STARTERSITEID, Meetings. STARTDATETIME, " +
            "Meetings.TOTALDURATION, Meetings.TYPE, Meetings.NUMOFATTENDEE, Meetings.ENDDEVICE, " +
            " Meetings.ENDEXT " +
            " FROM Meetings" +
            ") Meetings " +
            "LEFT JOIN (" +
            "SELECT Users.USERID, Users.FIRSTNAME FROM Users" +
            ") Users ON Meetings.STARTERUSERID = Users.USERID " +
            "LEFT JOIN (" +
            "SELECT * FROM Internalcalls" +
            ") Internalcalls ON Internalcalls.ID = (SELECT TOP 1 XXCALLSID FROM Meetingxcalls WHERE MEETINGID = Meetings.ID) " +
            "LEFT JOIN (" +
            "SELECT Department.DEPARTMENTID, Department.DEPARTMENTNAME FROM Department" +
            ") Department ON Meetings.STARTERDEPTID = Department.DEPARTMENTID AND (Internalcalls.ENDDEPTID = Department.DEPARTMENTID OR Internalcalls.STARTERDEPTID = Department.DEPARTMENTID) " +
            "LEFT JOIN (" +
            "SELECT Sites.SITEID, Sites.SITENAME FROM Sites" +
            ") Sites ON Meetings.STARTERSITEID = Sites.SITEID AND (Internalcalls.ENDSITEID = Sites.SITEID OR Internalcalls.STARTERSITEID = Sites.SITEID) " +
            "LEFT JOIN Devices d ON d.DEVICENAME = Meetings.ENDDEVICE");

    /**
     * Template for list rows. getMeetingList swaps :organizer for an ORGANIZER expression, which
     * must end with a comma. TYPE 1 and 2 become 'Point_To_Point' and 'Multi_Point', anything else
     * 'ELSE'. ROW_COUNT is a descending DENSE_RANK of Meetings.ID, so its maximum is the number of
     * distinct meeting IDs left after filtering. Derived table A gives per-call columns for each
     * Meetingxcalls link and joins on meeting ID, repeating the meeting columns per call. Its
     * ATTENDEES is the end user's first name for TYPE 1 and the starter's for TYPE 2, and video
     * codecs 100, 101 and 103 become labels.
     */
    private final StringBuilder baseQuery = new StringBuilder(
            " SELECT  Meetings.ID, :organizer " +
                    " ISNULL(Meetings.STARTDATETIME, '') AS MEETINGSTARTDATETIME, ISNULL(Meetings.TOTALDURATION, '') AS TOTALDURATION, CASE WHEN Meetings.TYPE = 1 THEN 'Point_To_Point' WHEN Meetings.TYPE = 2 THEN 'Multi_Point' ELSE 'ELSE' END AS TYPE, ISNULL(Meetings.NUMOFATTENDEE, '') AS NUMOFATTENDEE, CASE WHEN Meetings.TYPE = 1 THEN '1' WHEN Meetings.TYPE = 2 THEN '2' ELSE 'ELSE' END AS ATTENDEE, "
                    + " DENSE_RANK() OVER(ORDER BY Meetings.ID DESC)  AS ROW_COUNT, "
                    + " A.XXCALLSID, "
                    + " ISNULL(A.ATTENDEES,'') AS ATTENDEES, "
                    + " A.STARTDATETIME, "
                    + " A.DURATION, "
                    + " A.VIDEOCODEC, "
                    + " A.CDRFIELDCHARF "
                    + " FROM "
                    + "(SELECT Meetings.ID, Meetings.STARTERUSERID, Meetings.STARTERDEPTID, Meetings.STARTERSITEID, Meetings. STARTDATETIME,"
                    + " Meetings.TOTALDURATION, Meetings.TYPE, Meetings.NUMOFATTENDEE, Meetings.ENDDEVICE, "
                    + " Meetings.ENDEXT "
                    + " FROM Meetings) Meetings "
                    + "LEFT JOIN (SELECT Users.USERID, Users.FIRSTNAME FROM Users) Users ON Meetings.STARTERUSERID = Users.USERID "
                    + "LEFT JOIN (SELECT * FROM Internalcalls) Internalcalls ON Internalcalls.ID = (SELECT TOP 1 XXCALLSID FROM Meetingxcalls WHERE MEETINGID = Meetings.ID) "
                    + "LEFT JOIN (SELECT Department.DEPARTMENTID, Department.DEPARTMENTNAME FROM Department) Department ON Meetings.STARTERDEPTID = Department.DEPARTMENTID AND (Internalcalls.ENDDEPTID = Department.DEPARTMENTID OR Internalcalls.STARTERDEPTID = Department.DEPARTMENTID) "
                    + "LEFT JOIN (SELECT Sites.SITEID, Sites.SITENAME FROM Sites) Sites ON Meetings.STARTERSITEID = Sites.SITEID AND (Internalcalls.ENDSITEID = Sites.SITEID OR Internalcalls.STARTERSITEID = Sites.SITEID) "
                    + " LEFT JOIN Devices d ON d.DEVICENAME = Meetings.ENDDEVICE "
                    + "RIGHT JOIN (SELECT Meetingxcalls.XXCALLSID, Meetingxcalls.MEETINGID FROM Meetingxcalls) Meetingxcalls ON Meetingxcalls.XXCALLSID = Internalcalls.ID "
                    + " LEFT JOIN ( "
                    + " SELECT ISNULL(Meetings.ID, '') "
                    + "                                                                                                                                                                                    AS ID, "
                    + " ISNULL(Meetingxcalls.XXCALLSID, '') "
                    + "                                                                                                                                                                        AS XXCALLSID, "
                    + " CASE "
                    + " WHEN Meetings.TYPE = 1 THEN (SELECT FIRSTNAME FROM Users where USERID = Internalcalls.ENDUSERID) "
                    + " WHEN Meetings.TYPE = 2 THEN (SELECT FIRSTNAME FROM Users where USERID = Internalcalls.STARTERUSERID) "
                    + " ELSE 'ELSE' END  "
                    + " AS ATTENDEES, "
                    + " ISNULL(Internalcalls.STARTDATETIME, '') "
                    + "                                                                                                                                                                    AS STARTDATETIME, "
                    + " ISNULL(Internalcalls.DURATION, '') "
                    + "                                                                                                                                                                         AS DURATION, "
                    + " CASE WHEN Internalcalls.VIDEOCODEC = '100' THEN 'H.261' WHEN Internalcalls.VIDEOCODEC = '101' THEN 'H.263' WHEN Internalcalls.VIDEOCODEC = '103' THEN 'H.264' ELSE ISNULL(Internalcalls.VIDEOCODEC, '') END AS VIDEOCODEC, "
                    + " ISNULL(Internalcalls.CDRFIELDCHARF, '') "
                    + "                                                                                                                                                                "
                    + " AS CDRFIELDCHARF "
                    + " FROM Internalcalls "
                    + " RIGHT JOIN (SELECT Meetingxcalls.XXCALLSID, Meetingxcalls.MEETINGID FROM Meetingxcalls) Meetingxcalls ON Meetingxcalls.XXCALLSID = Internalcalls.ID "
                    + " RIGHT JOIN (SELECT ID, TYPE from Meetings) Meetings ON Meetings.ID = Meetingxcalls.MEETINGID "
                    + " )A ON A.ID = Meetings.ID ");

    /**
     * Returns one page of list rows. The SQL is built first, then the organizer expression and the
     * optional site trim are substituted, and only then is the archive rewrite applied, so that
     * rewrite sees the final text. The mapper reads ROWCOUNTER and TOTALCOUNTER, which exist only
     * in the outer wrapper added by meetingQueryDelegator, so baseQuery on its own cannot feed
     * this mapper.
     */
    @Override
    public List<MeetingListReportEntity> getMeetingList(CallListReportRequest request, User user, Boolean isExport) {
        // The returned batch still holds the :organizer token inside the copied baseQuery text.
        String query = meetingQueryDelegator(request, user);
        // With showOrganization above zero, ORGANIZER becomes "first name /  site / department",
        // where the department keeps only the text after its first comma. For example, 'Acme,
        // Sales' gives 'Sales', and a name with no comma stays whole because PATINDEX returns 0
        // and SUBSTRING then starts at 1. The value appears only when a joined Internalcalls row
        // exists; otherwise the inner SELECT yields no row and ISNULL gives ''. At zero or below,
        // ORGANIZER is just the starter's first name. replaceAll reads the replacement as a regex
        // replacement, so a $ or backslash added to it would need escaping.
        query = query.replaceAll(":organizer", request.getShowOrganization() > 0 ? " ISNULL ((SELECT CONCAT((SELECT FIRSTNAME FROM Users WHERE Meetings.STARTERUSERID = Users.USERID), ' /  ', " +
                "(SELECT Sites.SITENAME FROM Sites WHERE Meetings.STARTERSITEID = Sites.SITEID), ' / ', " +
                "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Meetings.STARTERDEPTID = Department.DEPARTMENTID" +
                ")) WHERE Internalcalls.ID = (SELECT TOP 1 XXCALLSID FROM Meetingxcalls WHERE MEETINGID = Meetings.ID)), '') AS ORGANIZER," : " ISNULL((SELECT FIRSTNAME FROM Users WHERE Meetings.STARTERUSERID = Users.USERID), '') AS ORGANIZER, ");
        // The site subquery matched here occurs only in the showOrganization branch above, so with
        // that option off this replace changes nothing. When it matches, the site name is cut
        // after its first comma, the same way as the department. Boolean.TRUE.equals treats a null
        // flag as false.
        if(Boolean.TRUE.equals(request.getCompanyNameTrim())) {
            query = query.replace("SELECT Sites.SITENAME FROM Sites WHERE Meetings.STARTERSITEID = Sites.SITEID",
                    "SELECT TRIM(SUBSTRING(Sites.SITENAME, PATINDEX('%,%', Sites.SITENAME) + 1, LEN(Sites.SITENAME) + 1)) FROM Sites WHERE Meetings.STARTERSITEID = Sites.SITEID");
        }
        // Must stay after both substitutions; reportUtility receives the whole batch text, the two
        // UPDATE statements included.
        query = reportUtility.turnQueryIntoArchive(new StringBuilder(query), request).toString();

        // Logs the complete SQL, filter values included, at debug level.
        getLogger().debug("QUERY:: " + query);
        // Columns come from three layers: baseQuery (IDs, TYPE and A's per-call fields), the
        // :organizer substitution (ORGANIZER) and the wrapper (ROWCOUNTER, TOTALCOUNTER). Renaming
        // an alias in any of them makes this lookup fail while rows are mapped. getLong and getInt
        // return 0 for SQL NULL.
        return jdbcTemplate.query(query, (resultSet, rowNum) -> MeetingListReportEntity.builder()
                .rowCounter(resultSet.getLong("ROWCOUNTER"))
                .id(resultSet.getLong("ID"))
                .organiser(resultSet.getString("ORGANIZER"))
                .startDatetime(resultSet.getString("MEETINGSTARTDATETIME"))
                .duration(resultSet.getLong("TOTALDURATION"))
                .type(resultSet.getString("TYPE"))
                .attendeeNum(resultSet.getInt("NUMOFATTENDEE"))
                .attendee(resultSet.getString("ATTENDEE"))
                .rowCount(resultSet.getInt("TOTALCOUNTER"))
                // Internal call Values
                .id(resultSet.getLong("ID"))
                .callsId(resultSet.getLong("XXCALLSID"))
                .callAttendee(resultSet.getString("ATTENDEES"))
                .callStartDateTime(resultSet.getString("STARTDATETIME"))
                .callDuration(resultSet.getLong("DURATION"))
                .videoCoDec(resultSet.getString("VIDEOCODEC"))
                .cdrFieldCharF(resultSet.getString("CDRFIELDCHARF"))
                .build());
    }

    /**
     * Returns the row count and the sums of duration and attendee count over every row matching
     * the filters, without paging. DISTINCT collapses the identical window-aggregate rows into the
     * single row queryForObject requires. For example, three matched rows with durations 60, 120
     * and 30 and attendees 2, 3 and 2 give ROW_COUNT 3, TOTALDURATION 210 and NUMOFATTENDEE 7.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request, Boolean isExport) {
        String query = reportCountDirectionQueryDelegator(request);
        getLogger().debug("QUERY:: " + query);

        try{
            // A SUM over only NULL values comes back as NULL, which getLong reads as 0.
            return jdbcTemplate.queryForObject(query,
                    ((resultSet, rowNum) -> CountsOfReports.builder()
                            .totalDuration(resultSet.getLong("TOTALDURATION"))
                            .numOfAttendee(resultSet.getLong("NUMOFATTENDEE"))
                            .rCount(resultSet.getLong("ROW_COUNT"))
                            .build()));
        }catch (EmptyResultDataAccessException e){
            // With no matching rows the aggregate returns nothing, and queryForObject signals that
            // with EmptyResultDataAccessException. Callers then get a CountsOfReports whose three
            // values are all 0 instead of an exception.
            return CountsOfReports.builder()
                    .totalDuration(0L)
                    .numOfAttendee(0L)
                    .rCount(0L)
                    .build();
        }
    }

    /**
     * Counts every row in Meetings with a fixed statement; no filter, paging or archive rewrite
     * applies, so the figure can differ from getTotal's ROW_COUNT.
     */
    @Override
    public Long getMeetingCount(CallListReportRequest request, User user){
        return jdbcTemplate.queryForObject( "SELECT COUNT(ID) FROM Meetings", Long.class);
    }

    /**
     * Builds one batch: the Meetings UPDATE, the Devices UPDATE, then the paged SELECT. The
     * UPDATEs run on every list request.
     */
    private String meetingQueryDelegator(CallListReportRequest request, User user){

        // The statements are separated by semicolons and sent as one string in a single
        // jdbcTemplate.query call.
        StringBuilder query = new StringBuilder();
        // For devices whose LASTUSERID no longer exists in Users, this finds the user who held
        // LASTEXT when the device was last seen, and replaces a meeting's starter that equals the
        // device's old user with that user. C = 1 keeps the highest USERID per extension.
        // OFFSET 0 ROWS is what lets the derived tables carry ORDER BY in SQL Server.
        query.append(" UPDATE Meetings SET STARTERUSERID = D.newuser FROM (SELECT * " +
                " from (SELECT DENSE_RANK() OVER (PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID, ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS " +
                "        from Userextension ue " +
                "                 JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users)) A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
                "        ORDER BY ue.STATUS DESC" +
                "        OFFSET 0 ROWS) B " +
                " where C = 1 " +
                " order by B.STATUS desc " +
                " OFFSET 0 ROWS) AS D WHERE D.olduser = Meetings.STARTERUSERID; ");

        // Sets those devices' LASTUSERID to the new user chosen by the same ranking as above. It
        // runs after the meetings update, which relies on the old LASTUSERID.
        query.append(" UPDATE Devices SET LASTUSERID = D.newuser FROM (SELECT * " +
                "  from (SELECT DENSE_RANK() OVER (PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID, ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS " +
                "         from Userextension ue " +
                "                  JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users)) A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
                "         ORDER BY ue.STATUS DESC " +
                "         OFFSET 0 ROWS) B " +
                "  where C = 1 " +
                "  order by B.STATUS desc " +
                "  OFFSET 0 ROWS) AS D WHERE D.ID = Devices.ID; ");

        // The raw keyword reaches the ID tie-breaker only through the check below;
        // orderByClauseForListReport validates its own copy separately.
        String sortKeyword = request.getOrderSortKeyword();
        // only a known sort direction may reach the SQL text
        String idSortKeyword = "asc".equalsIgnoreCase(sortKeyword) || "desc".equalsIgnoreCase(sortKeyword) ? sortKeyword : "";
        // B is the filtered baseQuery. C adds ROWCOUNTER, a DENSE_RANK over the chosen sort and
        // then ID, and TOTALCOUNTER, the largest ROW_COUNT in the filtered set. The outer SELECT
        // exists so the page window can test ROWCOUNTER, which cannot be used in the WHERE of the
        // SELECT that defines it. When idSortKeyword is empty, ID falls back to ascending order.
        query.append( "SELECT * FROM (SELECT *,DENSE_RANK() OVER " )
                .append("( ORDER BY ")
                .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" ,ID ").append(idSortKeyword).append(" ) AS ROWCOUNTER , MAX(ROW_COUNT) OVER() as TOTALCOUNTER "
                + " FROM (");
        // The page window keeps ranks above start and at most start plus length; with start 20 and
        // length 10 it keeps ROWCOUNTER 21 to 30. Rows that share a rank stay on the same page, so
        // a page can hold more than length rows, as when all rows of one meeting share a rank
        // under the default date sort. The final ORDER BY repeats the ranking clause so that row
        // order follows rank order.
        query.append(baseQuery).append(" WHERE ")
                .append(getMeetingWhereClauses(request, user))
                .append(" )B)C WHERE ROWCOUNTER>").append(request.getStart()).append(" AND ROWCOUNTER <=")
                .append(request.getStart() + request.getLength()).append("  ").append(" ORDER BY ")
                .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));

        String queryString = query.toString();
        return queryString;
    }

    /**
     * Builds the totals SQL: the window aggregates run over derived table a, which is countQuery
     * restricted by the same WHERE body the list uses. No paging wrapper and no UPDATE statements
     * are included.
     */
    private String reportCountDirectionQueryDelegator(CallListReportRequest request) {

        // The user is taken from ContextManager's current context rather than a parameter, so that
        // context must be available when this runs.
        final User user = ContextManager.get().getUser();
        StringBuilder query = new StringBuilder();
        query.append(" SELECT DISTINCT COUNT(*) OVER () AS ROW_COUNT, SUM(TOTALDURATION) OVER () AS TOTALDURATION, " +
                "SUM(NUMOFATTENDEE) OVER () AS NUMOFATTENDEE  from ")
                .append("( ").append(countQuery).append(" WHERE ").append(getMeetingWhereClauses(request, user)).append(" ) a ");

        // Same archive step as the list query, applied to the finished text.
        query = reportUtility.turnQueryIntoArchive(query, request);
        return query.toString();
    }

    /**
     * Builds the WHERE body shared by the list and count queries. It returns an always-true
     * condition when no filter is set, since callers append it straight after " WHERE ".
     */
    private String getMeetingWhereClauses(CallListReportRequest request, User user) {
        final StringBuilder clause = new StringBuilder("");
        // Fragments are written in a fixed order. addFirstAND turns true after the first one, so
        // every later fragment gets an ' AND ' prefix and the text never begins with AND.
        Boolean addFirstAND = false;

        // Every date and weekday test reads the meeting's own start time, not the start time of
        // its calls.
        String dateColumn = "Meetings.STARTDATETIME";

        // Both bounds are required; with only one of them set, no single-range test is added.
        // BETWEEN includes both ends, and the values go in as quote-escaped text that SQL Server
        // must be able to convert.
        if(Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" (").append(dateColumn).append(" BETWEEN '").append(escapeQuotes(request.getDateStart())).append("' AND '").append(escapeQuotes(request.getDateEnd())).append("') ");
            addFirstAND = true;
        }
        // Each range becomes one BETWEEN test, and the tests are ORed inside one pair of
        // parentheses, so a meeting inside any range passes. Two ranges give '(
        // Meetings.STARTDATETIME BETWEEN 'a' AND 'b' OR  Meetings.STARTDATETIME BETWEEN 'c' AND
        // 'd') '.
        if(!CollectionUtils.isEmpty(request.getDateRanges())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            for (int i = 0; i < request.getDateRanges().size() ; i++) {
                if(i > 0){
                    clause.append(" OR ");
                }
                clause.append(" ")
                        .append(dateColumn)
                        .append(" BETWEEN '")
                        .append(escapeQuotes(request.getDateRanges().get(i).getStartDate())).append("' AND '").append(escapeQuotes(request.getDateRanges().get(i).getEndDate())).append("'");
            }
            clause.append(") ");
            addFirstAND = true;
        }
        // DATEPART values move one step back with wraparound: DATEPART 2 gives ((2+5)%7)+1 = 1,
        // and DATEPART 1 gives ((1+5)%7)+1 = 7. With DATEFIRST 7 (Sunday as day 1), that makes
        // Monday 1 and Sunday 7; another DATEFIRST setting changes which day each number means.
        // Entries go through sqlNumber, so a non-numeric entry throws NumberFormatException.
        if(!CollectionUtils.isEmpty(request.getDays())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((((DATEPART(WEEKDAY, ")
                    .append(dateColumn)
                    .append(") + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getDays().get(i)));
            }
            clause.append(")) ");
            addFirstAND = true;
        }
        // Inclusive lower bound on Meetings.TOTALDURATION.
        if(Objects.nonNull(request.getCallDurationMin())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append(" Meetings.TOTALDURATION >= ").append(sqlNumber(request.getCallDurationMin())).append(") ");
            addFirstAND = true;
        }

        // -1 means no upper bound and adds nothing. Integer.parseInt runs before sqlNumber, so a
        // maximum that is not a plain integer, such as ' 30' or '30.5', throws
        // NumberFormatException here even though sqlNumber would accept it.
        if (Objects.nonNull(request.getCallDurationMax()) && Integer.parseInt(request.getCallDurationMax()) != -1 ) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append(" Meetings.TOTALDURATION <= ").append(sqlNumber(request.getCallDurationMax())).append(") ");
            addFirstAND = true;
        }
        // Keeps a meeting if at least one call linked to it through Meetingxcalls has its starter
        // or end company among the IDs, and the list is written once per side. For companies [3,
        // 7] the inner test reads 'STARTERCOMPANYID IN (3,7)  OR ENDCOMPANYID IN (3,7)'. A call
        // matching on the end side is mapped back through Meetingxcalls, so only meetings linked
        // to that call pass.
        if(!CollectionUtils.isEmpty(request.getCompanies())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND ").append("STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getCompanies().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDCOMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getCompanies().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }
        // Name search on Company.COMPANYNAME, where terms starting with '!' exclude and the others
        // include. Inclusions are ORed, exclusions are ANDed, and the two groups are ANDed when
        // both exist. For example, ['acme', 'beta', '!test'] gives '((COMPANYNAME LIKE 'acme' … OR
        // COMPANYNAME LIKE 'beta' …) AND (COMPANYNAME NOT LIKE 'test' …)'. The resulting company
        // IDs are matched against both sides of the meeting's linked calls, as in the ID filter
        // above.
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company WHERE (");

            // Both groups start as '(', so a length above 1 means at least one term was added; the
            // helpers use the same test to decide whether to write a joining OR or AND.
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getCompanySrc()) {

                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
                }
            }

            // Exactly one branch runs, since the list is not empty and every term lands in one of
            // the two groups. The closing ')' is added only to a group that received terms.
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
            // searchString is spliced in twice, once per call side. The '))' after each copy
            // closes its WHERE parenthesis and then the IN list.
            clause.append(addFirstAND ? " AND " : "")
                    .append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND STARTERCOMPANYID IN (")
                    .append(searchString).append("))")
                    .append(" OR ENDCOMPANYID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Same shape as the company ID filter, on STARTERSITEID and ENDSITEID of the meeting's
        // linked calls.
        if(!CollectionUtils.isEmpty(request.getSites())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND ").append("STARTERSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getSites().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getSites().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }
        // Site name search with the same include and exclude grouping as companies. Here each term
        // gets '%, ' in front, so 'north' matches only a SITENAME ending in ', north', compared
        // case- and accent-insensitively.
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT SITEID FROM Sites WHERE (");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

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
            clause.append(addFirstAND ? " AND " : "")
                    .append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND STARTERSITEID IN (")
                    .append(searchString).append("))")
                    .append(" OR ENDSITEID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Same shape as the company ID filter, on STARTERDEPTID and ENDDEPTID of the meeting's
        // linked calls.
        if(!CollectionUtils.isEmpty(request.getDepartments())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND ").append("STARTERDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getDepartments().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getDepartments().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }
        // Department name search with the same '%, ' prefix as sites, so a term matches a
        // DEPARTMENTNAME ending in ', term'; '!' terms exclude.
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT DEPARTMENTID FROM Department WHERE (");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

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
            clause.append(addFirstAND ? " AND " : "")
                    .append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND STARTERDEPTID IN (")
                    .append(searchString).append("))")
                    .append(" OR ENDDEPTID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        //We should check both STARTERUSERID and ENDUSERID
        if(!CollectionUtils.isEmpty(request.getUsers())){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                .append(" AND ").append("STARTERUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getUsers().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size() ; i++) {
                if(i > 0){
                    clause.append(",");
                }
                clause.append(sqlNumber(request.getUsers().get(i)));
            }
            clause.append(")))))");
            addFirstAND = true;
        }
        // First-name search on Users, with terms used as whole patterns (no '%, ' prefix) like
        // company terms, matched against both sides of the linked calls.
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT USERID FROM Users WHERE (");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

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
            clause.append(addFirstAND ? " AND " : "")
                    .append("(").append("Meetings.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = Meetings.ID)")
                    .append(" AND STARTERUSERID IN (")
                    .append(searchString).append("))")
                    .append(" OR ENDUSERID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }


        // Either bound may be set alone, and both are inclusive. With both set, min 2 and max 5
        // give '( Meetings.NUMOFATTENDEE >= 2 AND Meetings.NUMOFATTENDEE <=5)'.
        if(request.getUnitMin() != null || request.getUnitMax() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            if(request.getUnitMin() != null){
                clause.append(" Meetings.NUMOFATTENDEE >= ").append(sqlNumber(request.getUnitMin()));
            }
            if(request.getUnitMax() != null){
                if(request.getUnitMin() != null){
                    clause.append(" AND ");
                }
                clause.append("Meetings.NUMOFATTENDEE <=").append(sqlNumber(request.getUnitMax()));
            }
            clause.append(")");
            addFirstAND = true;
        }


        // Checked only for null, not for emptiness. The text ReportUtility builds from the names
        // is tested against d.DEVICENAME, the Devices row joined on Meetings.ENDDEVICE.
        if(request.getDeviceNames() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getDeviceNames(), " d.DEVICENAME "));
            clause.append(") ");
            addFirstAND = true;
        }
        // Compares d.CONDITION with one number. A meeting with no joined Devices row has
        // d.CONDITION NULL and fails this test.
        if(request.getDeviceCondition() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append("d.CONDITION=").append(sqlNumber(request.getDeviceCondition())).append(" )");
            addFirstAND = true;
        }

        // Model IDs are tested against d.DEVICEMODELID using ReportUtility's comma-joined integer
        // list.
        if(request.getDeviceModels() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(d.DEVICEMODELID in (").append(ReportUtility.separatedCommaValueInListInt(request.getDeviceModels())).append("))");
            addFirstAND = true;
        }


        // Drops meetings that involve an excluded user, with a different rule per TYPE. For TYPE
        // 2, each linked call contributes its starter-side user when the call's starter equals the
        // meeting's starter, and its end-side user otherwise; the meeting is dropped if any
        // contributed value is listed. For TYPE 1, the meeting is dropped if any linked call has a
        // listed user on either side. Meetings of any other TYPE satisfy neither branch, so they
        // are always dropped while this filter is set.
        if(request.getExcludeUsersId() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((Meetings.TYPE = 2 AND NOT EXISTS(SELECT * FROM")
                    .append(" (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID")
                    .append(" FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID")
                    .append(" WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append("))) OR (Meetings.TYPE = 1 AND NOT EXISTS(")
                    .append(" SELECT * FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID AND")
                    .append(" (inte1.STARTERUSERID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append(") OR inte1.ENDUSERID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append("))))) ");
            addFirstAND = true;
        }

        // Same TYPE-dependent exclusion, applied to department IDs. The TYPE 2 side is still
        // chosen by comparing user IDs, and that side's department is then tested.
        if(request.getExcludeDepartmentsId() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((Meetings.TYPE = 2 AND NOT EXISTS(SELECT * FROM")
                    .append(" (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID")
                    .append(" FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID")
                    .append(" WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append("))) OR (Meetings.TYPE = 1 AND NOT EXISTS(")
                    .append(" SELECT * FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID AND")
                    .append(" (inte1.STARTERDEPTID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append(") OR inte1.ENDDEPTID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append("))))) ");
            addFirstAND = true;
        }
        // Same TYPE-dependent exclusion, applied to site IDs, with the TYPE 2 side chosen by user
        // IDs.
        if(request.getExcludeSitesId() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((Meetings.TYPE = 2 AND NOT EXISTS(SELECT * FROM")
                    .append(" (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID")
                    .append(" FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID")
                    .append(" WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append("))) OR (Meetings.TYPE = 1 AND NOT EXISTS(")
                    .append(" SELECT * FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID AND")
                    .append(" (inte1.STARTERSITEID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append(") OR inte1.ENDSITEID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append("))))) ");
            addFirstAND = true;
        }
        // Same TYPE-dependent exclusion, applied to company IDs, with the TYPE 2 side chosen by
        // user IDs.
        if(request.getExcludeCompaniesId() != null){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((Meetings.TYPE = 2 AND NOT EXISTS(SELECT * FROM")
                    .append(" (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID")
                    .append(" FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID")
                    .append(" WHERE m2.ID = Meetings.ID) a WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append("))) OR (Meetings.TYPE = 1 AND NOT EXISTS(")
                    .append(" SELECT * FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID AND")
                    .append(" (inte1.STARTERCOMPANYID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append(") OR inte1.ENDCOMPANYID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append("))))) ");
            addFirstAND = true;
        }
        // Only the value 1 turns this on. A TYPE 2 meeting passes when its linked calls have more
        // than one distinct non-NULL STARTERSITEID. A TYPE 1 meeting passes when some linked
        // call's STARTERSITEID differs from its ENDSITEID, and a NULL on either side also counts,
        // because the equality test is then not true. Meetings of other TYPE values never pass.
        if(request.getSameSite() != null && request.getSameSite() == 1){
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((Meetings.TYPE = 2 AND EXISTS(SELECT * FROM")
                    .append(" (SELECT COUNT(DISTINCT inte1.STARTERSITEID) AS SAMESITECOUNT")
                    .append(" FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID")
                    .append(" WHERE m2.ID = Meetings.ID) samesitetbl WHERE samesitetbl.SAMESITECOUNT > 1"
                    + ")) OR (Meetings.TYPE = 1 AND EXISTS(")
                    .append(" SELECT * FROM (")
                    .append(" SELECT CASE WHEN inte1.STARTERSITEID = inte1.ENDSITEID THEN 1 ELSE 2 END AS SAMESITECOUNT")
                    .append(" FROM Meetingxcalls mxc2")
                    .append(" JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID")
                    .append(" JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = Meetings.ID")
                    .append(" ) a WHERE a.SAMESITECOUNT >1 ))) ");
            addFirstAND = true;
        }

        // Each entry adds its own inclusive BETWEEN: id 1 tests TOTALDURATION, id 2 tests
        // NUMOFATTENDEE, and any other id is skipped. Two entries with the same id give two ranges
        // that must both hold.
        if(request.getValueFilters() != null && !request.getValueFilters().isEmpty()){
            for (int i = 0 ; i < request.getValueFilters().size() ; i++){
                if(request.getValueFilters().get(i).getId() == 1){
                    clause.append(addFirstAND ? " AND " : "");
                    clause.append(" (TOTALDURATION BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    addFirstAND = true;
                }
                else if(request.getValueFilters().get(i).getId() == 2){
                    clause.append(addFirstAND ? " AND " : "");
                    clause.append(" (NUMOFATTENDEE BETWEEN ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(sqlNumber(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    addFirstAND = true;
                }
            }
        }

        // Checked only for null. A meeting passes when the Internalcalls row picked by TOP 1 has a
        // listed extension on its trimmed starter or end extension. ReportUtility renders the same
        // list twice, once per column.
        if (Objects.nonNull(request.getExtensions())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("((");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getExtensions(),
                    " TRIM(Internalcalls.STARTEREXT) "));
            clause.append(") OR (");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getExtensions(),
                    " TRIM(Internalcalls.ENDEXT) "));
            clause.append("))");
            addFirstAND = true;
        }
        return clause.length() == 0 ? " 1=1 " : clause.toString();
    }

    /**
     * Maps a grid column index to an ORDER BY item over the list's output aliases: 0 ORGANIZER, 1
     * MEETINGSTARTDATETIME, 2 TOTALDURATION, 3 TYPE, 4 NUMOFATTENDEE, 5 ATTENDEES. A null index, a
     * keyword other than asc or desc in any case, or an index outside 0 to 5 gives '
     * MEETINGSTARTDATETIME desc'. Only the two accepted keywords are ever copied into the text.
     * meetingQueryDelegator calls this twice and relies on getting the same output both times.
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        if(Objects.isNull(orderColumnIndex)){
            orderByBuild.append(" MEETINGSTARTDATETIME desc");
        }
        else if(Objects.nonNull(orderSortKeyword)
                && (orderSortKeyword.equalsIgnoreCase("asc")
                || orderSortKeyword.equalsIgnoreCase("desc"))) {
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" ORGANIZER ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" MEETINGSTARTDATETIME ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" TOTALDURATION ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" TYPE ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" NUMOFATTENDEE ").append(orderSortKeyword);
                    break;
                case 5:
                    // ATTENDEES differs from call to call, so sorting by it can give rows of one
                    // meeting different ROWCOUNTER values and spread them over pages.
                    orderByBuild.append(" ATTENDEES ").append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append(" MEETINGSTARTDATETIME desc");
                    break;
            }
        }else{
            orderByBuild.append(" MEETINGSTARTDATETIME desc");
        }
        return orderByBuild;
    }

    // renders a numeric filter value as an SQL number literal
    private static String sqlNumber(Object value) {
        // String.valueOf(null) is the text 'null', which SQL reads as NULL. A comparison with it
        // is never true, so, for example, a null min in a value filter removes every row from that
        // test.
        if (value == null) {
            return String.valueOf(value);
        }
        // Parsing through BigDecimal lets only numeric text through: ' 42 ' gives '42', '1e3'
        // gives '1000', and anything non-numeric throws NumberFormatException before any SQL runs.
        // toPlainString keeps exponent notation out of the output.
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    // doubles single quotes so a value cannot leave its SQL string literal
    private static String escapeQuotes(Object value) {
        // 'O'Neil' becomes 'O''Neil', which SQL Server reads back as a single quote. A null value
        // becomes the text null inside the quotes.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Adds one inclusion term to a group opened with '(', and every term after the first is joined
     * by OR. Company and user terms are used as given, while site and department terms get '%, '
     * in front. COLLATE makes the match case- and accent-insensitive whatever the column's own
     * collation. Only quotes are escaped, so % and _ in a term still act as LIKE wildcards.
     */
    private static void appendSrcLikeCondition(StringBuilder condition, String srcString, String nameColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        condition
                .append(nameColumn)
                .append(" LIKE '")
                .append(isCompanySrc ? "" : "%, ")
                .append(escapeQuotes(srcString))
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Exclusion counterpart: terms are joined by AND, so a name must avoid every pattern. The
     * leading '!' is removed first, so '!test' becomes NOT LIKE 'test', and a bare '!' leaves an
     * empty term.
     */
    protected static void appendSrcNotLikeCondition(StringBuilder condition, String srcString, String nameColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" AND ");
        }
        srcString = srcString.substring(1);
        condition
                .append(nameColumn)
                .append(" NOT LIKE '")
                .append(isCompanySrc ? "" : "%, ")
                .append(escapeQuotes(srcString))
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Spring supplies both collaborators through this single constructor.
     */
    public MeetingListReportAllRepository(final JdbcTemplate jdbcTemplate, final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.reportUtility = reportUtility;
    }
}
