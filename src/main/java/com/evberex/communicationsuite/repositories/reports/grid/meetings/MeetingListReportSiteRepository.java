/*
 * Builds and runs two SQL Server reports on meetings grouped by site and date bucket: a paged list
 * of counts and durations for TYPE 1 meetings (the p2p columns) and TYPE 2 meetings (the multi
 * columns), and per-site totals. Both queries begin with the same prefix, which rewrites stale
 * user ids in Meetings and Devices and then defines the tmpMeetingSite CTE. Two arms follow, one
 * tied to each call's starter site and one to its end site; they are joined with UNION ALL and
 * summed, so each report call also writes to those two tables. The request's day span picks the
 * shape: 1 to 366 days adds month columns, and under one day Dim_Date becomes Dim_Date_Hour.
 * Filter text from FilterSelector, getMeetingWhereClauses and the getExclude helpers is spliced
 * in, then reportUtility.turnQueryIntoArchive runs before JdbcTemplate executes the text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportSiteRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this as a repository bean. Per-request state lives only in local builders
 * inside each method. The final StringBuilder fields below are only ever passed to append, so one
 * shared instance can serve every call.
 */
@Repository
public class MeetingListReportSiteRepository implements IMeetingListReportSiteRepository, LoggerSupport {
    /**
     * Runs the assembled SQL text; getMeetingList and getTotal each pass it a row-mapping lambda
     * and return the list it produces.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Gives dayDiff and dateDiff between two date strings; the delegators pass only the text
     * before the first space of each request date.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Supplies the date-bucket select expression, the TOP value, and the date bound texts that
     * getArrangedDateAddString returns in modes 2 and 3.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Turns a finished query into its archive form according to the request; its returned builder
     * replaces the one built here.
     */
    private ReportUtility reportUtility;

    /**
     * Keyword fragments appended by value into fresh builders; select and union are each used
     * several times in one query.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Shared prefix of both queries. For each Devices row whose LASTUSERID is missing from Users,
     * the two UPDATEs pick the Userextension row on the same extension whose STARTDATE to ENDDATE
     * window holds LASTSEENDATETIME, keeping DENSE_RANK 1 by USERID descending. They write that
     * USERID to Meetings.STARTERUSERID, then to Devices.LASTUSERID. Meetings must run first
     * because it matches on the old LASTUSERID, which the Devices update overwrites. OFFSET 0 ROWS
     * lets T-SQL accept ORDER BY inside a derived table, and the semicolon is required before WITH
     * opens tmpMeetingSite.
     */
    private final StringBuilder setTempTableBegin = new StringBuilder(" UPDATE Meetings " +
            " SET STARTERUSERID = D.newuser " +
                "FROM ("+
                    "SELECT * from( "+
                        "SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS from Userextension ue " +
                            " JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
                            " ORDER BY ue.STATUS DESC OFFSET 0 ROWS "+
                            ")B "+
                            "where C=1 order by B.STATUS desc OFFSET 0 ROWS) "+ "AS D "+
                "WHERE D.olduser = Meetings.STARTERUSERID " +

                "UPDATE Devices " +
                " SET LASTUSERID = D.newuser " +
                "FROM ("+
                    "SELECT * from( "+
                        "SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS from Userextension ue " +
                            " JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
                            " ORDER BY ue.STATUS DESC OFFSET 0 ROWS "+
                            ")B "+
                            "where C=1 order by B.STATUS desc OFFSET 0 ROWS) "+ "AS D "+
                "WHERE D.ID = Devices.ID; WITH tmpMeetingSite AS ( " +

                "SELECT ISNULL(Meetings.ID, '') AS ID, " +
                "ISNULL(Meetingxcalls.XXCALLSID, '') AS XXCALLSID, " +
                "CASE WHEN Meetings.TYPE = 1 " +
                "THEN ISNULL( " +
                "(SELECT CONCAT((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), ' /  ', " +
                "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.ENDSITEID = Sites.SITEID), ' / ', " +
                "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Internalcalls.ENDDEPTID = Department.DEPARTMENTID)) " +
                "WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') " +
                "WHEN Meetings.TYPE = 2 " +
                "THEN ISNULL( " +
                "(SELECT CONCAT((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), ' /  ', " +
                "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.STARTERSITEID = Sites.SITEID), ' / ', " +
                "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Internalcalls.STARTERDEPTID = Department.DEPARTMENTID)) " +
                "WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') " +
                "ELSE 'ELSE' END AS ATTENDEES, " +
                "CASE WHEN Meetings.TYPE = 1 THEN " +
                "ISNULL((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), '') " +
                "WHEN Meetings.TYPE = 2 THEN " +
                "ISNULL((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), '') ELSE 'ELSE' END AS FIRSTNAME, " +
                "ISNULL(Internalcalls.STARTDATETIME, '') AS STARTDATETIME, " +
                "ISNULL(Internalcalls.DURATION, '') AS DURATION, " +
                "CASE WHEN Internalcalls.VIDEOCODEC = '100' THEN 'H.261' WHEN Internalcalls.VIDEOCODEC = '101' THEN 'H.263' " +
                "WHEN Internalcalls.VIDEOCODEC = '103' THEN 'H.264' ELSE ISNULL(Internalcalls.VIDEOCODEC, '') END AS VIDEOCODEC, " +
                "ISNULL(Internalcalls.CDRFIELDCHARF, '') AS CDRFIELDCHARF, " +
                "Meetings.TYPE as TYPE, " +
                "Meetings.TOTALDURATION as TOTALDURATION, " +
                " Meetings.ENDDEVICE as ENDDEVICE, " +
                " Meetings.NUMOFATTENDEE as NUMOFATTENDEE " +
                "FROM Internalcalls " +
                "RIGHT JOIN " +
                "(SELECT Meetingxcalls.XXCALLSID, Meetingxcalls.MEETINGID FROM Meetingxcalls" +
                ") Meetingxcalls ON Meetingxcalls.XXCALLSID = Internalcalls.ID " +
                "RIGHT JOIN " +
                "(SELECT ID, TYPE, TOTALDURATION, ENDDEVICE, NUMOFATTENDEE from Meetings) Meetings ON Meetings.ID = Meetingxcalls.MEETINGID " +
                ") ");

    /**
     * Outer select of the list query. It reads com, the UNION ALL of both arms, and sums each
     * measure per site and date bucket, so a call counted under its starter site and under its end
     * site adds to both sites. ISNULL inside SUM turns NULL arm values into 0, so a group of only
     * NULLs sums to 0 rather than NULL. arranger("begin") places MonthName and Month before this
     * text.
     */
    private final StringBuilder queryBegin = new StringBuilder(" com.sitename AS sitename," +
            " com.date AS date," +
            " SUM(ISNULL(com.p2pcount, 0)) AS p2pcount," +
            " SUM(ISNULL(com.p2pduration, 0)) AS p2pduration," +
            " SUM(ISNULL(com.multicount, 0)) AS multicount," +
            " SUM(ISNULL(com.multiduration, 0)) AS multiduration," +
            " SUM(ISNULL(com.totalcount, 0)) AS totalcount," +
            " SUM(ISNULL(com.totalduration, 0)) AS totalduration," +
            " com.siteid AS siteid" +
            " FROM ( ");

    /**
     * Select list of the starter arm. Per group it counts TYPE 1 and TYPE 2 rows of tmpMeetingSite
     * and sums their TOTALDURATION. Example: rows TYPE 1 (60), TYPE 2 (120) and TYPE 1 (30) give
     * p2pcount 2, p2pduration 90, multicount 1, multiduration 120, totalcount 3 and totalduration
     * 210. The caller puts the date expression and optional month columns in front, and the text
     * ends at FROM Dim_Date d so the call join can follow.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder("  si.SITENAME                                                      AS sitename," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 1 THEN tmpMeetingSite.TOTALDURATION ELSE 0 END) AS p2pduration," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 2 THEN 1 ELSE 0 END) AS multicount," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 2 THEN tmpMeetingSite.TOTALDURATION ELSE 0 END) AS multiduration," +
            " COUNT(tmpMeetingSite.TYPE) AS totalcount," +
            " SUM(tmpMeetingSite.TOTALDURATION) AS totalduration," +
            " si.SITEID AS siteid" +
            " FROM Dim_Date d ");

    /**
     * End arm select list, the same text as the starter arm. UNION ALL needs both arms to yield
     * the same columns in the same order, so an edit to one list must be mirrored in the other.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(" si.SITENAME                                                      AS sitename," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 1 THEN tmpMeetingSite.TOTALDURATION ELSE 0 END) AS p2pduration," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 2 THEN 1 ELSE 0 END) AS multicount," +
            " SUM(CASE WHEN tmpMeetingSite.TYPE = 2 THEN tmpMeetingSite.TOTALDURATION ELSE 0 END) AS multiduration," +
            " COUNT(tmpMeetingSite.TYPE) AS totalcount," +
            " SUM(tmpMeetingSite.TOTALDURATION) AS totalduration," +
            " si.SITEID AS siteid" +
            " FROM Dim_Date d ");

    /**
     * Places starter-arm calls into each date bucket as a half-open interval. STARTDATETIME runs
     * from d.[Date] inclusive up to the exclusive bound that getArrangedDateAddString(dayDiff, 2,
     * ...) appends right after this text. NOLOCK reads Internalcalls at read-uncommitted
     * isolation.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK)" +
            " ON ints.STARTDATETIME >= d.[Date]" +
            " AND ints.STARTDATETIME < ");

    /**
     * Same bucket join for the end arm under the alias inte, which getJoins("end") and the
     * innerGroupByEnd grouping refer to.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK)" +
            " ON inte.STARTDATETIME >= d.[Date]" +
            " AND inte.STARTDATETIME < ");

    /**
     * Opening and closing pieces of each arm's GROUP BY. arranger places the month columns, the
     * date expression and the arm's user and site ids between them, so every non-aggregate select
     * column is grouped.
     */
    private final StringBuilder innerGroupByStart = new StringBuilder( " GROUP BY si.SITENAME,");

    private final StringBuilder innerGroupByEnd = new StringBuilder(" si.SITEID ");

    /**
     * Wrapper of the totals query: tmp is the UNION ALL of both arms, and the GROUP BY sitename
     * appended at the end sums it per site. rcount counts arm rows per site, and those rows are
     * split by date bucket and by the user and site ids in the inner GROUP BY, so rcount does not
     * count meetings.
     */
    private final StringBuilder countBegin = new StringBuilder(" SELECT tmp.sitename," +
            " COUNT(*) AS rcount," +
            " SUM(tmp.p2pcount) AS p2pcount," +
            " SUM(tmp.p2pduration) AS p2pduration," +
            " SUM(tmp.multicount) AS multicount," +
            " SUM(tmp.multiduration) AS multiduration," +
            " SUM(tmp.totalcount) AS totalcount," +
            " SUM(tmp.totalduration) AS totalduration" +
            " FROM ( ");

    /**
     * Runs the paged list query and maps each row to a MeetingListReportEntity. With
     * companyNameTrim set, the site name keeps only the trimmed text after its first comma, so 'A,
     * North' becomes 'North'. A name without a comma comes back whole, trimmed, because indexOf
     * gives -1 and the substring starts at 0.
     */
    @Override
    public List<MeetingListReportEntity> getMeetingList(CallListReportRequest request) {
        StringBuilder query = meetingQueryDelegator(request);

        // Column names read here must match the aliases made by queryBegin and arranger. MonthName
        // exists for every span because arranger("begin") emits either the real column or '-' AS
        // MonthName; the Month column is selected but not read.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> MeetingListReportEntity.builder()
                .siteName(request.getCompanyNameTrim()
                        ? resultSet.getString("sitename").substring(resultSet.getString("sitename").indexOf(",") + 1).trim()
                        : resultSet.getString("sitename"))
                .month(resultSet.getString("MonthName"))
                .date(resultSet.getInt("date"))
                .p2pCount(resultSet.getLong("p2pcount"))
                .p2pDuration(resultSet.getLong("p2pduration"))
                .multiCount(resultSet.getLong("multicount"))
                .multiDuration(resultSet.getLong("multiduration"))
                .totalCount(resultSet.getLong("totalcount"))
                .totalDuration(resultSet.getLong("totalduration"))
                .siteId(resultSet.getLong("siteid"))
                .build()

        );
    }

    /**
     * Runs the per-site totals query. Each row becomes a CountsOfReports keyed by the site name as
     * stored, with no comma trimming, and holding rcount and the six sums.
     */
    @Override
    public List<CountsOfReports> getTotal(CallListReportRequest request) {
        StringBuilder query = reportCountDirectionQueryDelegator(request);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
                    return CountsOfReports.builder()
                            .key(resultSet.getString("sitename"))
                            .p2pCount(resultSet.getLong("p2pcount"))
                            .p2pDuration(resultSet.getLong("p2pduration"))
                            .multiCount(resultSet.getLong("multicount"))
                            .multiDuration(resultSet.getLong("multiduration"))
                            .totalCount(resultSet.getLong("totalcount"))
                            .totalDuration(resultSet.getLong("totalduration"))
                            .rCount(resultSet.getLong("rcount"))
                            .build();
                }
        );
    }


    /**
     * Builds the totals query: prefix, countBegin, starter arm, UNION ALL, end arm, then the
     * closing GROUP BY sitename. Unlike the list query, the arms carry no TOP, so every matching
     * group is summed. getDateStart and getDateEnd must be non-null or the split throws. Once past
     * it, getMeetingWhereClauses always emits its date range, so the literal AND before it always
     * has a condition to join.
     */
    private StringBuilder reportCountDirectionQueryDelegator(final CallListReportRequest request){
        // Request-wide filter conditions; getInternalStarter and getInternalEnd give the
        // arm-specific text appended after each arm's joins.
        CallReportWhereClauses reportWhereClauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        // A value made of a date and a time splits at the space into [date, time]; only element 0
        // feeds the day counting, while the full strings still feed the BETWEEN in
        // getMeetingWhereClauses.
        String[] dateStart = request.getDateStart().split(" ");
        String[] dateEnd = request.getDateEnd().split(" ");
        // queryDatePart is the bucket expression for this span; dayDiff then drives arranger and
        // the hourly switch below.
        String queryDatePart = dateReportUtility.getDatePartString(dateTimeUtility.dayDiff(dateStart[0], dateEnd[0]));
        Integer dayDiff = dateTimeUtility.dayDiff(dateStart[0], dateEnd[0]);

        // Append order is SQL order. The prefix ends right after the CTE, so countBegin must
        // follow at once. In each arm, the join fragment ends with '<' and the mode-2 date text
        // completes that bound. getJoins adds the site, CTE and device joins, then the arm's
        // filter text follows. Next comes the mode-3 date text, with its WHERE turned into AND so
        // it extends the filter rather than opening a second WHERE.
        countQuery.append(setTempTableBegin)
                .append(countBegin)
                .append(select)
                .append(queryDatePart)
                .append(arranger(dayDiff, "inner", queryDatePart))
                .append(starterInternalBaseQuery)
                .append(internalStarterJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dayDiff, 2, dateStart, dateEnd))
                .append(getJoins("starter"))
                .append(reportWhereClauses.getInternalStarter().toString())
                .append(dateReportUtility.getArrangedDateAddString(dayDiff, 3, dateStart, dateEnd).replace("WHERE", " AND "))

                .append(" AND ")
                .append(getMeetingWhereClauses(request))
                .append(getExcludeCompanyQuery(request))
                .append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request))
                .append(getExcludeUserQuery(request))
                .append(arranger(dayDiff, "innerGroupByStarter", queryDatePart))
                .append(union)

                .append(select)
                .append(queryDatePart)
                .append(arranger(dayDiff, "inner", queryDatePart))
                .append(endInternalBaseQuery)
                .append(internalEndJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dayDiff, 2, dateStart, dateEnd))
                .append(getJoins("end"))
                .append(reportWhereClauses.getInternalEnd().toString())
                .append(dateReportUtility.getArrangedDateAddString(dayDiff, 3, dateStart, dateEnd).replace("WHERE", " AND "))

                .append(" AND ")
                .append(getMeetingWhereClauses(request))
                .append(getExcludeCompanyQuery(request))
                .append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request))
                .append(getExcludeUserQuery(request))
                .append(arranger(dayDiff, "innerGroupByEnd", queryDatePart));
        // Closes the tmp derived table opened by countBegin; a site reached through both starter
        // and end legs appears once in the result.
        countQuery.append(") tmp")
                .append(" GROUP BY sitename");

        // Spans under one day are bucketed by hour. Every occurrence of Dim_Date in the text,
        // including inside any longer name, becomes Dim_Date_Hour. With dayDiff 0 the month
        // columns are already absent, since arranger only adds them for 1 to 366.
        if(dayDiff < 1){
            String queryIntoQueryHour = countQuery.toString().replace("Dim_Date", "Dim_Date_Hour");
            countQuery.replace(0, countQuery.length(), queryIntoQueryHour);
        }
        // The archive step runs last so it sees the finished text, the hourly swap included; its
        // returned builder is what gets logged and executed.
        countQuery = reportUtility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds the paged list query as SELECT * FROM ( SELECT TOP n ... FROM ( starter arm UNION ALL
     * end arm ) com GROUP BY ... ) coms ORDER BY .... Each inner arm takes TOP n as well as the
     * outer select, and the same queryBeginPart builder is appended three times by value. A null
     * getDateStart or getDateEnd fails at the split; after it, getMeetingWhereClauses always emits
     * a date condition after the literal AND.
     */
    private StringBuilder meetingQueryDelegator(final CallListReportRequest request){
        String[] dateStart = request.getDateStart().split(" ");
        String[] dateEnd = request.getDateEnd().split(" ");
        // Two separate helper results: only getTopNumber uses dateDiff, while dayDiff chooses
        // every span-dependent piece below.
        Integer dateDiff = dateTimeUtility.dateDiff(dateStart[0], dateEnd[0]);
        Integer dayDiff = dateTimeUtility.dayDiff(dateStart[0], dateEnd[0]);

        String queryDatePart = dateReportUtility.getDatePartString(dayDiff);
        // The TOP value comes from the page length, the page start and both spans, and it limits
        // the outer select and each arm.
        StringBuilder queryBeginPart = new StringBuilder("TOP ")
                .append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dayDiff, dateDiff));

        CallReportWhereClauses reportWhereClauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // The prefix must come first and a SELECT must follow it directly, because a CTE serves
        // only the statement right after the WITH. tmpMeetingSite holds a row per meeting and
        // linked call; the RIGHT JOINs keep meetings with no calls, filled by ISNULL defaults.
        // FIRSTNAME is the end user for TYPE 1, the starter for TYPE 2 and 'ELSE' otherwise. Codec
        // codes 100, 101 and 103 become H.261, H.263 and H.264, and department names keep the text
        // after their first comma.
        query.append(setTempTableBegin)
                .append(select)
                .append("* FROM (")
                .append(select)
                .append(queryBeginPart)
                .append(arranger(dayDiff, "begin", queryDatePart))
                .append(queryBegin);

                // Starter arm: getJoins("starter") ties calls to STARTERSITEID, and
                // innerGroupByStarter groups by ints.STARTERUSERID and ints.STARTERSITEID. The end
                // arm after UNION ALL ties calls to ENDSITEID instead. The outer select then sums
                // both arms per site and date bucket before ordering.
                query.append(select)
                        .append(queryBeginPart)
                        .append(queryDatePart)
                        .append(arranger(dayDiff, "inner", queryDatePart))
                        .append(starterInternalBaseQuery)

                        .append(internalStarterJoinQuery)

                        .append(dateReportUtility.getArrangedDateAddString(dayDiff, 2, dateStart, dateEnd))
                        .append(getJoins("starter"))
                        .append(reportWhereClauses.getInternalStarter().toString())
                        .append(dateReportUtility.getArrangedDateAddString(dayDiff, 3, dateStart, dateEnd).replace("WHERE", " AND "))
                        .append(" AND ")
                        .append(getMeetingWhereClauses(request))

                        .append(getExcludeCompanyQuery(request))
                        .append(getExcludeDepartmentQuery(request))
                        .append(getExcludeSiteQuery(request))
                        .append(getExcludeUserQuery(request))

                        .append(arranger(dayDiff, "innerGroupByStarter", queryDatePart))

                .append(union)

                .append(select)
                .append(queryBeginPart)
                .append(queryDatePart)
                .append(arranger(dayDiff, "inner", queryDatePart))
                .append(endInternalBaseQuery)
                .append(internalEndJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dayDiff, 2, dateStart, dateEnd))
                        .append(getJoins("end"))

                        .append(reportWhereClauses.getInternalEnd().toString())
                        .append(dateReportUtility.getArrangedDateAddString(dayDiff, 3, dateStart, dateEnd).replace("WHERE", " AND "))
                        .append(" AND ")
                        .append(getMeetingWhereClauses(request))

                        .append(getExcludeCompanyQuery(request))
                        .append(getExcludeDepartmentQuery(request))
                        .append(getExcludeSiteQuery(request))
                        .append(getExcludeUserQuery(request))

                        .append(arranger(dayDiff, "innerGroupByEnd", queryDatePart))
                .append(" )com ")
                .append(arranger(dayDiff, "endComs", queryDatePart))

                .append(arranger(dayDiff, "end", queryDatePart));
        // Same hourly swap as in the totals query, so the outer select and both arms read
        // Dim_Date_Hour for same-day spans.
        if(dayDiff < 1){
            String queryIntoQueryHour = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            query.replace(0, query.length(), queryIntoQueryHour);
        }
        // Applied last to the finished text, as in the totals query.
        query = reportUtility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Maps a grid column index and a sort keyword to an ORDER BY fragment without the ORDER BY
     * keyword. A null index gives ' sitename desc'. A null keyword, or any keyword other than asc
     * or desc in any case, gives ' totalduration desc'. Indexes 0 to 4 pick p2pcount, p2pduration,
     * multicount, multiduration or totalcount with the keyword as passed, so (3, "ASC") gives '
     * multiduration ASC'. The keyword reaches the text only after that check.
     */
    public static StringBuilder orderByClauseForListReport(final Integer orderColumnIndex, final String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();

        if (Objects.isNull(orderColumnIndex))            orderByBuild.append(" sitename desc");
        else if (Objects.isNull(orderSortKeyword)
                || (!orderSortKeyword.equalsIgnoreCase("asc") && !orderSortKeyword.equalsIgnoreCase("desc")))   orderByBuild.append(" totalduration desc");
        else {
            // Any index outside 0 to 4, negative ones included, lands in default; totalduration
            // has no case of its own.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" p2pcount ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" p2pduration ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" multicount ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" multiduration ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" totalcount ").append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append(" totalduration desc");
            }
        }


        return orderByBuild;
    }

    /**
     * Returns the span-dependent SQL piece named by part. Each part uses the same window, 1 <=
     * timeRange < 367: inside it, Month and MonthName are selected, grouped and ordered; outside
     * it, a same-day span of 0 included, they are left out. Example: timeRange 30 with "begin"
     * gives ' MonthName, Month,', while 0 or 400 gives ' '-' AS MonthName,'. An unknown part
     * returns an empty string, and timeRange must be non-null since the comparison unboxes it.
     */
    private String arranger(final Integer timeRange, final String part, final String queryDatePart){

        StringBuilder arrangedQueryPart = new StringBuilder();
        switch (part){
            // Outer select columns. The fallback still names a MonthName column, which
            // getMeetingList reads for every span.
            case "begin":
                if ( 1 <= timeRange && timeRange < 367 ) return " MonthName, Month,";
                return " '-' AS MonthName,";

            // Per-arm month columns from Dim_Date, placed after the date expression; outside the
            // window nothing is added, which matches the GROUP BY variants below.
            case "inner":
                if ( 1 <= timeRange && timeRange < 367 ) return " d.MonthName AS MonthName, d.Month AS Month,";
                return "";

            // Starter-arm GROUP BY, in this order: si.SITENAME, optional Month and MonthName, the
            // date expression with its 'AS date' alias removed, ints.STARTERUSERID,
            // ints.STARTERSITEID and si.SITEID. Only the alias is stripped so the select
            // expression can be reused as written; the ids follow it directly, so the expression
            // must end in a comma, as it also must in the select list.
            case "innerGroupByStarter":
                if ( 1 <= timeRange && timeRange < 367 ) return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, ")
                        .append(queryDatePart.replace("AS date", "")).append("  ints.STARTERUSERID, ints.STARTERSITEID ,  ").append(innerGroupByEnd).toString();
                return arrangedQueryPart.append(innerGroupByStart).append(queryDatePart.replace("AS date", ""))
                        .append("  ints.STARTERUSERID, ints.STARTERSITEID , ").append(innerGroupByEnd).toString();

            // End-arm GROUP BY, built the same way but on inte.STARTERUSERID and inte.ENDSITEID,
            // so end-arm rows split by starting user and end site.
            case "innerGroupByEnd":
                if ( 1 <= timeRange && timeRange < 367 ) return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, ")
                        .append(queryDatePart.replace("AS date", "")).append("  inte.STARTERUSERID, inte.ENDSITEID ,  ").append(innerGroupByEnd).toString();
                return arrangedQueryPart.append(innerGroupByStart).append(queryDatePart.replace("AS date", ""))
                        .append("  inte.STARTERUSERID, inte.ENDSITEID ,  ").append(innerGroupByEnd).toString();

            // These two variants put the arm's joins in front of a GROUP BY on site name, optional
            // month columns and the date expression, with no user, site id or si.SITEID columns.
            case "innerGroupByCountStarter":
                if ( 1 <= timeRange && timeRange < 367 ) return arrangedQueryPart.append(getJoins("starter")).append(innerGroupByStart).append(" Month, MonthName, ")
                        .append(queryDatePart.replace("AS date", "")).toString();

                return arrangedQueryPart.append(getJoins("starter")).append(innerGroupByStart)
                        .append(queryDatePart.replace("AS date", "")).toString();

            case "innerGroupByCountEnd":
                if ( 1 <= timeRange && timeRange < 367 ) return arrangedQueryPart.append(getJoins("end")).append(innerGroupByStart).append(" Month, MonthName, ")
                        .append(queryDatePart.replace("AS date", "")).toString();
                return arrangedQueryPart.append(getJoins("end")).append(innerGroupByStart)
                        .append(queryDatePart.replace("AS date", "")).toString();

            // An ordering list: month then date when inside the window, date alone otherwise.
            case "outerGroupBy":
                if ( 1 <= timeRange && timeRange < 367 ) return " Month, date ASC";
                return  " date ASC";

            // Closes com's grouping and the coms derived table opened by SELECT * FROM (. The
            // grouped columns are queryBegin's non-aggregate ones, plus Month and MonthName when
            // they are selected.
            case "endComs":
                if ( 1 <= timeRange && timeRange < 367 ) return " GROUP BY com.sitename, com.Month, com.date, com.MonthName,  com.siteid ) coms  ";
                return arrangedQueryPart.append(" GROUP BY com.sitename, com.date,  com.siteid ) coms ").toString();

            // Final ordering of coms by site name and then by month and date bucket within a site,
            // all ascending.
            case "end":
                if ( 1 <= timeRange && timeRange < 367 ) return "  order by coms.sitename, coms.Month, coms.date ASC ";
                return arrangedQueryPart.append(" order by coms.sitename ASC, coms.date ASC ").toString();

            default: return "";
        }
    }

    /**
     * Returns one arm's joins: Sites on the arm's site id, tmpMeetingSite on the call id, and
     * Devices on the meeting's ENDDEVICE name, which is the dev alias the device filters use. Any
     * value other than "end" gives the starter joins, and a null argument throws in contentEquals.
     * These inner joins follow the LEFT JOIN from Dim_Date, so a bucket with no matching meeting
     * call yields no row rather than a zero row.
     */
    public String getJoins(String xCallType){
        if(xCallType.contentEquals("end")){
            return " JOIN Sites si ON si.SITEID=inte.ENDSITEID "+
                    "JOIN tmpMeetingSite on tmpMeetingSite.XXCALLSID = inte.ID " +
                    " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingSite.ENDDEVICE ";

        }
        return  " JOIN Sites si ON si.SITEID=ints.STARTERSITEID " +
                "JOIN tmpMeetingSite ON tmpMeetingSite.XXCALLSID = ints.ID " +
                " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingSite.ENDDEVICE ";
    }

    /**
     * Returns '  ' when no user exclusions are set, otherwise ' AND ' plus a condition that drops
     * meetings involving a listed user. For TYPE 2, each leg contributes its starter when that
     * equals the meeting's STARTERUSERID, already rewritten by the prefix, and its end user
     * otherwise: with starter 7, leg 7 to 9 checks 7 and leg 8 to 9 checks 9. For TYPE 1, both
     * ends of every leg are checked. Meetings of other TYPE values fail both branches, so they
     * drop whenever the list is non-null.
     */
    public String getExcludeUserQuery(final CallListReportRequest request){
        StringBuilder query = new StringBuilder();
        query.append("  ");

        // Only null skips the condition; an empty list still emits it, with whatever ReportUtility
        // builds from that list.
        if (request.getExcludeUsersId() != null){
            query.append(" AND ")
                    .append("((tmpMeetingSite.TYPE = 2 AND ")
                    .append("NOT EXISTS")
                    .append("(SELECT * ")
                    .append("FROM ")
                    .append("(SELECT ")
                    .append("CASE ")
                    .append("WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID ")
                    .append("ELSE inte1.ENDUSERID ")
                    .append("END AS EXTDEPID ")

                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE m2.ID = tmpMeetingSite.ID) a ")
                    .append("WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(" OR ")

                    .append("(tmpMeetingSite.TYPE = 1 AND NOT EXISTS")
                    .append("( ")
                    .append("SELECT * ")
                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE ")
                    .append("m2.ID = tmpMeetingSite.ID ")
                    .append("AND ")
                    .append("(inte1.STARTERUSERID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append(")")
                    .append(" OR ")
                    .append("inte1.ENDUSERID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append(")")
                    .append("")
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(") ");
        }
        return query.toString();
    }

    /**
     * Same shape as getExcludeUserQuery on company ids. TYPE 2 legs contribute STARTERCOMPANYID
     * when the leg starter is the meeting starter and ENDCOMPANYID otherwise, and TYPE 1 legs are
     * checked on both company columns. Other TYPE values drop whenever the list is set.
     */
    public String getExcludeCompanyQuery(final CallListReportRequest request){
        StringBuilder query = new StringBuilder();
        query.append("  ");

        if (request.getExcludeCompaniesId() != null){
            query.append(" AND ")
                    .append("((tmpMeetingSite.TYPE = 2 AND ")
                    .append("NOT EXISTS")
                    .append("(SELECT * ")
                    .append("FROM ")
                    .append("(SELECT ")
                    .append("CASE ")
                    .append("WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID ")
                    .append("ELSE inte1.ENDCOMPANYID ")
                    .append("END AS EXTDEPID ")

                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE m2.ID = tmpMeetingSite.ID) a ")
                    .append("WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(" OR ")

                    .append("(tmpMeetingSite.TYPE = 1 AND NOT EXISTS")
                    .append("( ")
                    .append("SELECT * ")
                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE ")
                    .append("m2.ID = tmpMeetingSite.ID ")
                    .append("AND ")
                    .append("(inte1.STARTERCOMPANYID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append(")")
                    .append(" OR ")
                    .append("inte1.ENDCOMPANYID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append(")")
                    .append("")
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(") ");
        }
        return query.toString();
    }

    /**
     * Department version of the same exclusion: TYPE 2 legs contribute STARTERDEPTID or ENDDEPTID
     * by the same starter test, and TYPE 1 legs are checked on both department columns.
     */
    public String getExcludeDepartmentQuery(final CallListReportRequest request){
        StringBuilder query = new StringBuilder();
        query.append("  ");

        if (request.getExcludeDepartmentsId() != null){
            query.append(" AND ")
                    .append("((tmpMeetingSite.TYPE = 2 AND ")
                    .append("NOT EXISTS")
                    .append("(SELECT * ")
                    .append("FROM ")
                    .append("(SELECT ")
                    .append("CASE ")
                    .append("WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERDEPTID ")
                    .append("ELSE inte1.ENDDEPTID ")
                    .append("END AS EXTDEPID ")

                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE m2.ID = tmpMeetingSite.ID) a ")
                    .append("WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(" OR ")

                    .append("(tmpMeetingSite.TYPE = 1 AND NOT EXISTS")
                    .append("( ")
                    .append("SELECT * ")
                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE ")
                    .append("m2.ID = tmpMeetingSite.ID ")
                    .append("AND ")
                    .append("(inte1.STARTERDEPTID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append(")")
                    .append(" OR ")
                    .append("inte1.ENDDEPTID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append(")")
                    .append("")
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(") ");
        }
        return query.toString();
    }

    /**
     * Site version of the same exclusion, on STARTERSITEID and ENDSITEID of each linked call.
     * These are the raw call columns, so the test does not depend on which arm joined the row.
     */
    public String getExcludeSiteQuery(final CallListReportRequest request){
        StringBuilder query = new StringBuilder();
        query.append("  ");

        if (request.getExcludeSitesId() != null){
            query.append(" AND ")
                    .append("((tmpMeetingSite.TYPE = 2 AND ")
                    .append("NOT EXISTS")
                    .append("(SELECT * ")
                    .append("FROM ")
                    .append("(SELECT ")
                    .append("CASE ")
                    .append("WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERSITEID ")
                    .append("ELSE inte1.ENDSITEID ")
                    .append("END AS EXTDEPID ")

                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE m2.ID = tmpMeetingSite.ID) a ")
                    .append("WHERE a.EXTDEPID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(" OR ")

                    .append("(tmpMeetingSite.TYPE = 1 AND NOT EXISTS")
                    .append("( ")
                    .append("SELECT * ")
                    .append("FROM Meetingxcalls mxc2 ")
                    .append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
                    .append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE ")
                    .append("m2.ID = tmpMeetingSite.ID ")
                    .append("AND ")
                    .append("(inte1.STARTERSITEID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append(")")
                    .append(" OR ")
                    .append("inte1.ENDSITEID IN (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append(")")
                    .append("")
                    .append(")")
                    .append(")")
                    .append(")")

                    .append(") ");
        }

        return query.toString();
    }

    /**
     * Builds AND-joined conditions on tmpMeetingSite, the dev alias and the linked calls. A block
     * writes ' AND ' only after firstAndAdded is set, so the text never begins with AND, and it is
     * empty when no filter is set. The caller puts a literal AND in front, and each arm has joined
     * both tmpMeetingSite and dev, which every block relies on.
     */
    private String getMeetingWhereClauses(final CallListReportRequest filter){
        StringBuilder whereClause = new StringBuilder("");
        Boolean firstAndAdded = false;

        // Inclusive BETWEEN on the full start and end strings, time part included; doubling single
        // quotes keeps a quote inside the literal.
        if (Objects.nonNull(filter.getDateStart()) && Objects.nonNull(filter.getDateEnd())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append(" (")
                    .append(" tmpMeetingSite.STARTDATETIME")
                    .append(" BETWEEN ")
                    .append("'").append(filter.getDateStart().replace("'", "''")).append("'")
                    .append(" AND ")
                    .append("'").append(filter.getDateEnd().replace("'", "''")).append("') ");

            firstAndAdded = true;
        }

        // Extra ranges are OR-ed inside one parenthesis, so two ranges give ( a BETWEEN ... OR b
        // BETWEEN ... ); String.valueOf turns a null bound into the text null.
        if (!CollectionUtils.isEmpty(filter.getDateRanges())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(");

            for (int i = 0; i < filter.getDateRanges().size(); i++) {
                if (i > 0) {
                    whereClause.append(" OR ");
                }
                whereClause.append(" tmpMeetingSite.STARTDATETIME")
                        .append(" BETWEEN ")
                        .append("'").append(String.valueOf(filter.getDateRanges().get(i).getStartDate()).replace("'", "''")).append("'")
                        .append(" AND ")
                        .append("'").append(String.valueOf(filter.getDateRanges().get(i).getEndDate()).replace("'", "''")).append("'");
            }

            whereClause.append(") ");

            firstAndAdded = true;
        }

        if (!CollectionUtils.isEmpty(filter.getDays())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            // Renumbers DATEPART(WEEKDAY), whose numbering follows the session's DATEFIRST. Value
            // 1 becomes (1+5)%7+1 = 7, value 2 becomes 1, and value 7 becomes 6, so each day moves
            // down one and the first wraps to 7. The listed day values are appended as given.
            whereClause.append(" ((((DATEPART(WEEKDAY, tmpMeetingSite.STARTDATETIME) + 6 - 1 ) % 7) + 1) IN ( ");

            for (int i = 0; i < filter.getDays().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getDays().get(i));
            }

            whereClause.append(")) ");
            firstAndAdded = true;
        }


        // The trimmed minimum goes through BigDecimal, so ' 90 ' becomes 90 and '1E2' becomes 100;
        // text that is not a number throws NumberFormatException before any SQL runs.
        if (Objects.nonNull(filter.getCallDurationMin())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(")
                    .append(" tmpMeetingSite.TOTALDURATION >= ")
                    .append(new BigDecimal(filter.getCallDurationMin().trim()).toPlainString())
                    .append(") ");

            firstAndAdded = true;
        }

        // A maximum of -1 means no upper bound; the text must parse as an int, and the string that
        // passed the parse is what gets appended.
        if (Objects.nonNull(filter.getCallDurationMax()) && Integer.parseInt(filter.getCallDurationMax()) != -1) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(")
                    .append(" tmpMeetingSite.TOTALDURATION <= ")
                    .append(filter.getCallDurationMax())
                    .append(") ");

            firstAndAdded = true;
        }

        // Keeps meetings reached through Meetingxcalls from internal calls matched on
        // STARTERCOMPANYID or ENDCOMPANYID against the listed ids, appended as given. The list is
        // written once per column. The closing ')))))' closes the ENDCOMPANYID list and the four
        // parentheses opened before STARTERCOMPANYID.
        if (!CollectionUtils.isEmpty(filter.getCompanies())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERCOMPANYID")
                    .append(" IN (");

            for (int i = 0; i < filter.getCompanies().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getCompanies().get(i));
            }

            whereClause.append(") ");
            whereClause.append(" OR ")
                    .append("ENDCOMPANYID")
                    .append(" IN (");

            for (int i = 0; i < filter.getCompanies().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getCompanies().get(i));
            }

            whereClause.append(")))))");

            firstAndAdded = true;
        }

        // Company name search becomes a subquery on Company. Entries starting with ! become NOT
        // LIKE terms joined by AND, the rest LIKE terms joined by OR, and the two groups are
        // joined by AND when both exist. Example: ['Ab%', '!Abc'] gives WHERE ((COMPANYNAME LIKE
        // 'Ab%' ...) AND (COMPANYNAME NOT LIKE 'Abc' ...), leaving the WHERE parenthesis open.
        if (!CollectionUtils.isEmpty(filter.getCompanySrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company ");
            searchString.append("WHERE ").append("(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : filter.getCompanySrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
                }
            }

            // length() > 1 means a term follows the opening parenthesis; the collection is
            // non-empty, so at least one branch runs.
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

            // searchString is embedded once per company column, and each copy leaves its WHERE
            // parenthesis open. The '))' after the first copy and the two ')' after the second
            // close the copy and its IN list. The final '))))' then closes the four parentheses
            // opened before STARTERCOMPANYID.
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERCOMPANYID IN (")
                    .append(searchString)
                    .append("))")
                    .append(" OR ")
                    .append("ENDCOMPANYID")
                    .append(" IN (")
                    .append(searchString)
                    .append(")")
                    .append(")");

            whereClause.append("))))");

            firstAndAdded = true;
        }

        // Same construction as the company id list, on STARTERSITEID and ENDSITEID.
        if (!CollectionUtils.isEmpty(filter.getSites())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERSITEID")
                    .append(" IN (");

            for (int i = 0; i < filter.getSites().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getSites().get(i));
            }

            whereClause.append(") ");
            whereClause.append(" OR ")
                    .append("ENDSITEID")
                    .append(" IN (");

            for (int i = 0; i < filter.getSites().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getSites().get(i));
            }

            whereClause.append(")))))");

            firstAndAdded = true;
        }

        // Site name search. appendSrcLikeCondition puts '%, ' before each term, so terms match the
        // part of SITENAME after a comma and space. 'North' matches a name ending in ', North',
        // and 'No%' matches one whose text after the comma starts with No.
        if (!CollectionUtils.isEmpty(filter.getSiteSrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT SITEID FROM Sites ");
            searchString.append("WHERE ").append("(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : filter.getSiteSrc()) {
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

            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERSITEID IN (")
                    .append(searchString)
                    .append("))")
                    .append(" OR ")
                    .append("ENDSITEID")
                    .append(" IN (")
                    .append(searchString)
                    .append(")")
                    .append(")");

            whereClause.append("))))");
            firstAndAdded = true;
        }

        // Same construction as the company id list, on STARTERDEPTID and ENDDEPTID.
        if (!CollectionUtils.isEmpty(filter.getDepartments())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERDEPTID")
                    .append(" IN (");
            for (int i = 0; i < filter.getDepartments().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }
                whereClause.append(filter.getDepartments().get(i));
            }

            whereClause.append(") ");
            whereClause.append(" OR ")
                    .append("ENDDEPTID")
                    .append(" IN (");

            for (int i = 0; i < filter.getDepartments().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getDepartments().get(i));
            }

            whereClause.append(")))))");

            firstAndAdded = true;
        }

        // Department name search, built like the site search, with the '%, ' prefix applied to
        // DEPARTMENTNAME.
        if (!CollectionUtils.isEmpty(filter.getDepartmentSrc())) {
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT DEPARTMENTID FROM Department ");
            searchString.append("WHERE ").append("(");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : filter.getDepartmentSrc()) {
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

            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERDEPTID IN (")
                    .append(searchString)
                    .append("))")
                    .append(" OR ")
                    .append("ENDDEPTID")
                    .append(" IN (")
                    .append(searchString)
                    .append(")")
                    .append(")");

            whereClause.append("))))");
            firstAndAdded = true;
        }

        // Same construction as the company id list, on STARTERUSERID and ENDUSERID.
        if (!CollectionUtils.isEmpty(filter.getUsers())) {
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause
                    .append("(")
                    .append("tmpMeetingSite.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingSite.ID) AND STARTERUSERID")
                    .append(" IN (");

            for (int i = 0; i < filter.getUsers().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getUsers().get(i));
            }

            whereClause.append(") ");
            whereClause.append(" OR ")
                    .append("ENDUSERID")
                    .append(" IN (");

            for (int i = 0; i < filter.getUsers().size(); i++) {
                if (i > 0) {
                    whereClause.append(",");
                }

                whereClause.append(filter.getUsers().get(i));
            }

            whereClause.append(")))))");

            firstAndAdded = true;
        }

        // User name search tests tmpMeetingSite.FIRSTNAME directly, with no subquery and no '%, '
        // prefix. FIRSTNAME is the end user's name for TYPE 1 and the starter's for TYPE 2, as set
        // in the CTE.
        if (!CollectionUtils.isEmpty(filter.getUserSrc())) {
            whereClause.append(firstAndAdded ? " AND " : "");

            StringBuilder searchString = new StringBuilder("( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            // Same split as the two append helpers, written inline: ! terms lose the marker and
            // are AND-ed as NOT LIKE, and the others are OR-ed as LIKE.
            for (String src : filter.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append("tmpMeetingSite.FIRSTNAME NOT LIKE '").append(src.substring(1).replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("tmpMeetingSite.FIRSTNAME LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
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

            // The ') ' closes the '( ' that searchString opened with, wrapping whichever groups
            // were built.
            whereClause.append(searchString).append(") ");
            firstAndAdded = true;
        }

        // Attendee range: one bound gives a one-sided test, and both go inside one parenthesis.
        // Example: min 3 and max 10 give ( tmpMeetingSite.NUMOFATTENDEE >= 3 AND
        // tmpMeetingSite.NUMOFATTENDEE <=10).
        if ((Objects.nonNull(filter.getUnitMin()) || Objects.nonNull(filter.getUnitMax()))) {

            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(");
            if (Objects.nonNull(filter.getUnitMin())) {
                whereClause
                        .append(" tmpMeetingSite.NUMOFATTENDEE >= ")
                        .append(filter.getUnitMin());
            }

            if (Objects.nonNull(filter.getUnitMax())) {
                if (Objects.nonNull(filter.getUnitMin())) {
                    whereClause.append(" AND ");
                }
                whereClause
                        .append("tmpMeetingSite.NUMOFATTENDEE <=")
                        .append(filter.getUnitMax());
            }

            whereClause.append(")");

            firstAndAdded = true;
        }

        // The name condition text comes from ReportUtility for dev.DEVICENAME, where dev is the
        // Devices row joined on the meeting's ENDDEVICE.
        if(filter.getDeviceNames() != null){
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(");
            whereClause.append(ReportUtility.separatedCommaValueInListLikeString(filter.getDeviceNames(), " dev.DEVICENAME "));
            whereClause.append(") ");

            firstAndAdded = true;
        }

        // The condition value is appended as given after dev.CONDITION=.
        if(filter.getDeviceCondition() != null){
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(");
            whereClause.append("dev.CONDITION=").append(filter.getDeviceCondition()).append(" )");

            firstAndAdded = true;
        }

        // Model ids become a comma-separated list from ReportUtility inside dev.DEVICEMODELID in
        // (...).
        if(filter.getDeviceModels() != null){
            whereClause.append(firstAndAdded ? " AND " : "");
            whereClause.append("(dev.DEVICEMODELID").append(" in (");
            whereClause.append(ReportUtility.separatedCommaValueInListInt(filter.getDeviceModels())).append("))");

            firstAndAdded = true;
        }

        // Inline copy of the getExcludeUserQuery condition with the same rules, including dropping
        // meetings of other TYPE values while the list is set.
        if (filter.getExcludeUsersId() != null){
            whereClause.append(firstAndAdded ? " AND " : "")
                .append(" ((tmpMeetingSite.TYPE = 2 AND NOT EXISTS(SELECT * " +
                        "FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID " +
                        "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID) a WHERE a.EXTDEPID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeUsersId())).append("))) " +
            "OR (tmpMeetingSite.TYPE = 1 AND NOT EXISTS( " +
                        "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID AND (inte1.STARTERUSERID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeUsersId())).append(") OR inte1.ENDUSERID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeUsersId())).append(")))))") .append(" ");

            firstAndAdded = true;
        }

        // Inline copy of the department exclusion, comparing STARTERDEPTID or ENDDEPTID by the
        // same meeting-starter test.
        if (filter.getExcludeDepartmentsId() != null){
            whereClause.append(firstAndAdded ? " AND " : "")
                .append(" ((tmpMeetingSite.TYPE = 2 AND NOT EXISTS(SELECT * " +
                        "FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID " +
                        "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID) a WHERE a.EXTDEPID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeDepartmentsId())).append("))) " +
            "OR (tmpMeetingSite.TYPE = 1 AND NOT EXISTS( " +
                        "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID AND (inte1.STARTERDEPTID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeDepartmentsId())).append(") OR inte1.ENDDEPTID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeDepartmentsId())).append(")))))") .append(" ");

            firstAndAdded = true;
        }

        // Inline copy of the site exclusion on STARTERSITEID and ENDSITEID.
        if (filter.getExcludeSitesId() != null){
            whereClause.append(firstAndAdded ? " AND " : "")
                .append(" ((tmpMeetingSite.TYPE = 2 AND NOT EXISTS(SELECT * " +
                        "FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID " +
                        "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID) a WHERE a.EXTDEPID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeSitesId())).append("))) " +
            "OR (tmpMeetingSite.TYPE = 1 AND NOT EXISTS( " +
                        "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID AND (inte1.STARTERSITEID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeSitesId())).append(") OR inte1.ENDSITEID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeSitesId())).append(")))))") .append(" ");

            firstAndAdded = true;
        }

        // Inline copy of the company exclusion on STARTERCOMPANYID and ENDCOMPANYID.
        if (filter.getExcludeCompaniesId() != null){
            whereClause.append(firstAndAdded ? " AND " : "")
                .append(" ((tmpMeetingSite.TYPE = 2 AND NOT EXISTS(SELECT * " +
                        "FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID " +
                        "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID) a WHERE a.EXTDEPID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeCompaniesId())).append("))) " +
            "OR (tmpMeetingSite.TYPE = 1 AND NOT EXISTS( " +
                        "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                        "WHERE m2.ID = tmpMeetingSite.ID AND (inte1.STARTERCOMPANYID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeCompaniesId())).append(") OR inte1.ENDCOMPANYID IN (")
                .append(ReportUtility.separatedCommaValueInListInt(filter.getExcludeCompaniesId())).append(")))))") .append(" ");

            firstAndAdded = true;
        }

        // With sameSite 1, TYPE 2 meetings stay only when their legs span more than one distinct
        // starter site: legs from sites 3, 3 and 5 count 2 and stay. TYPE 1 meetings stay only
        // when some leg's starter and end sites differ, since the CASE gives 2 for such a leg. Any
        // other value, or null, adds nothing, and other TYPE values drop when the block applies.
        if (filter.getSameSite() != null && filter.getSameSite() == 1){
            whereClause.append(firstAndAdded ? " AND " : "")
                    .append(" ((tmpMeetingSite.TYPE = 2 AND EXISTS(SELECT * ")
                    .append("FROM (SELECT COUNT(DISTINCT inte1.STARTERSITEID) AS SAMESITECOUNT ")
                    .append("FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE m2.ID = tmpMeetingSite.ID) samesitetbl WHERE samesitetbl.SAMESITECOUNT > 1)) ")

                    .append("OR ")

                    .append("(tmpMeetingSite.TYPE = 1 AND EXISTS( ")
                    .append("SELECT * ")
                    .append("FROM ")
                    .append("( ")
                    .append("SELECT ")
                    .append("CASE WHEN inte1.STARTERSITEID = inte1.ENDSITEID THEN 1 ELSE 2 END AS SAMESITECOUNT ")
                    .append("FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
                    .append("WHERE m2.ID = tmpMeetingSite.ID ")
                    .append(") a ")
                    .append("WHERE a.SAMESITECOUNT >1 ))) ");

            firstAndAdded = true;
        }

        return whereClause.toString();
    }

    /**
     * Appends one LIKE term, joined to earlier terms by OR; length() > 1 tells whether the builder
     * holds more than its opening '('. Company searches use the pattern as given, and others get a
     * '%, ' prefix. Quotes are doubled, and the CI_AI collation makes the match case- and
     * accent-insensitive. Example: site 'North' appends SITENAME LIKE '%, North' COLLATE ....
     */
    private static void appendSrcLikeCondition( StringBuilder condition, String srcString, String nameColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        condition
                .append(nameColumn)
                .append(" LIKE '")
                .append(isCompanySrc ? "" : "%, ")
                .append(srcString.replace("'", "''"))
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Appends one NOT LIKE term joined by AND, so a name must avoid every excluded pattern. Each
     * call in this class first checks startsWith("!"). A bare '!' leaves an empty pattern, giving
     * NOT LIKE '' for companies and NOT LIKE '%, ' for the others.
     */
    protected static void appendSrcNotLikeCondition( StringBuilder condition, String srcString, String nameColumn, boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" AND ");
        }
        // drop the leading '!' negation marker
        srcString = srcString.substring(1);
        condition
                .append(nameColumn)
                .append(" NOT LIKE '")
                .append(isCompanySrc ? "" : "%, ")
                .append(srcString.replace("'", "''"))
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Constructor injection: the container supplies the JdbcTemplate and the three helpers, and
     * these assignments are the only writes to those fields in this class.
     */
    public MeetingListReportSiteRepository(final JdbcTemplate jdbcTemplate, final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility, final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.reportUtility = reportUtility;
    }
}
