/*
 * Builds and runs SQL Server report queries that total meeting counts and durations per company
 * over calendar buckets from Dim_Date or Dim_Date_Hour, splitting TYPE 1 meetings into the p2p
 * columns and TYPE 2 meetings into the multi columns. Each query is one batch with four parts: two
 * UPDATEs that remap device users missing from Users, a CTE that flattens meetings with their
 * calls, and a starter-side and an end-side aggregate joined by UNION ALL and then regrouped per
 * company. Both public entry points go through a delegator, which concatenates the constant
 * fragment fields with date text from DateReportUtility, granularity pieces from arranger, joins
 * from getJoins, and filter text from getMeetingWhereClauses and the exclusion builders. The
 * delegator then swaps in the hourly table for short ranges and passes the text through
 * ReportUtility's archive rewrite before JdbcTemplate runs it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportCompanyRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean. Each request's SQL is assembled in a new local StringBuilder. The shared
 * fragment fields are only appended from and never changed by the code here.
 */
@Repository
public class MeetingListReportCompanyRepository implements IMeetingListReportCompanyRepository, LoggerSupport {
    /**
     * Runs the finished SQL with no bind parameters, so every filter value reaches the database as
     * text the builder methods below have already inlined.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Source of dayDiff and dateDiff, both computed from the date halves (the text before the
     * first space) of the request's start and end strings.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Supplies the date bucket select expression, the bound text appended in mode 2 and mode 3,
     * and the TOP row count.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Rewrites each finished query through turnQueryIntoArchive, the last step before logging and
     * execution.
     */
    private ReportUtility reportUtility;

    /**
     * These keyword fragments carry spaces on both sides, so appending them never fuses a keyword
     * with the neighbouring identifier or value.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /**
     * Shared prefix of both report queries. The first UPDATE reassigns Meetings.STARTERUSERID from
     * a device LASTUSERID missing from Users to the Userextension user whose EXTENSION equals the
     * device's LASTEXT and whose STARTDATE..ENDDATE covers LASTSEENDATETIME; DENSE_RANK keeps the
     * highest USERID per extension. Meetings are updated first because both UPDATEs select devices
     * by their old LASTUSERID, which the Devices UPDATE overwrites. T-SQL requires the semicolon
     * before WITH, and the CTE is visible only to the SELECT appended next. ATTENDEES keeps
     * department text after the first comma: "Sales, North" becomes "North", and a name without a
     * comma stays whole.
     */
    private final StringBuilder setTempTableBegin = new StringBuilder(

            " UPDATE Meetings " +
                    " SET STARTERUSERID = D.newuser" +
                    " FROM " +
                    "(SELECT * from( SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, " +
                    "A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS from Userextension ue  " +
                    "JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION " +
                    "AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE  " +
                    "ORDER BY ue.STATUS DESC OFFSET 0 ROWS )B where C=1 order by B.STATUS desc OFFSET 0 ROWS) AS D WHERE D.olduser = Meetings.STARTERUSERID" +

                    " UPDATE Devices " +
                    " SET LASTUSERID = D.newuser" +
                    " FROM " +
                    "(SELECT * from( SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, " +
                    "A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS from Userextension ue  " +
                    "JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION " +
                    "AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE  " +
                    "ORDER BY ue.STATUS DESC OFFSET 0 ROWS )B where C=1 order by B.STATUS desc OFFSET 0 ROWS) AS D WHERE D.ID = Devices.ID; " +

                    // one row per meeting call with its attendee description and codec name
                    "WITH  tmpMeetingCompany AS (SELECT ISNULL(Meetings.ID, '') AS ID, ISNULL(Meetingxcalls.XXCALLSID, '') AS XXCALLSID, " +
                    "CASE WHEN Meetings.TYPE = 1 THEN ISNULL( (SELECT CONCAT((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), ' /  ', " +
                    "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.ENDSITEID = Sites.SITEID), ' / ', " +
                    "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Internalcalls.ENDDEPTID = Department.DEPARTMENTID)) " +
                    "WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') " +
                    "WHEN Meetings.TYPE = 2 THEN ISNULL( (SELECT CONCAT((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), ' /  ', " +
                    "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.STARTERSITEID = Sites.SITEID), ' / ', " +
                    "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Internalcalls.STARTERDEPTID = Department.DEPARTMENTID)) " +
                    "WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') ELSE 'ELSE' END AS ATTENDEES, " +
                    "CASE WHEN Meetings.TYPE = 1 THEN ISNULL((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), '') " +
                    "WHEN Meetings.TYPE = 2 THEN ISNULL((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), '') ELSE 'ELSE' END AS FIRSTNAME, " +
                    "ISNULL(Internalcalls.STARTDATETIME, '') AS STARTDATETIME, ISNULL(Internalcalls.DURATION, '') AS DURATION, " +
                    "CASE WHEN Internalcalls.VIDEOCODEC = '100' THEN 'H.261' WHEN Internalcalls.VIDEOCODEC = '101' THEN 'H.263' WHEN Internalcalls.VIDEOCODEC = '103' THEN 'H.264' ELSE ISNULL(Internalcalls.VIDEOCODEC, '') END AS VIDEOCODEC, " +
                    "ISNULL(Internalcalls.CDRFIELDCHARF, '') AS CDRFIELDCHARF, Meetings.TYPE as TYPE, Meetings.TOTALDURATION as TOTALDURATION,  Meetings.ENDDEVICE as ENDDEVICE, Meetings.NUMOFATTENDEE as NUMOFATTENDEE " +
                    "FROM Internalcalls RIGHT JOIN (SELECT Meetingxcalls.XXCALLSID, Meetingxcalls.MEETINGID FROM Meetingxcalls) Meetingxcalls ON Meetingxcalls.XXCALLSID = Internalcalls.ID " +
                    "RIGHT JOIN (SELECT ID, TYPE, TOTALDURATION, ENDDEVICE, NUMOFATTENDEE from Meetings) Meetings ON Meetings.ID = Meetingxcalls.MEETINGID ) ");


    /**
     * Outer column list placed after "SELECT TOP n" and arranger's "begin" columns. It re-sums the
     * starter half and the end half (derived table com), so the grouping in endComs turns one
     * company and bucket into a single row. ISNULL turns a NULL half-sum into 0. The "FROM (" it
     * ends with is closed by " )com " in meetingQueryDelegator.
     */
    private final StringBuilder queryBegin = new StringBuilder(

            " com.companyname AS companyname, " +
                    "com.date  AS date, " +
                    "SUM(ISNULL(com.p2pcount, 0)) AS p2pcount, " +
                    "SUM(ISNULL(com.p2pduration, 0)) AS p2pduration, " +
                    "SUM(ISNULL(com.multicount, 0)) AS multicount, " +
                    "SUM(ISNULL(com.multiduration, 0)) AS multiduration, " +
                    "SUM(ISNULL(com.totalcount, 0)) AS totalcount, " +
                    "SUM(ISNULL(com.totalduration, 0)) AS totalduration, " +
                    "com.companyid AS companyid " +
                    "FROM ( ");


    /**
     * Aggregates for the half where the company is the starter's company. TYPE 1 rows feed the p2p
     * columns and TYPE 2 rows the multi columns, each as a row count and a sum of the meeting's
     * TOTALDURATION; COUNT(TYPE) skips NULL TYPE values. Example: two TYPE 1 rows of 60 and 30
     * plus one TYPE 2 row of 300 give p2pcount 2, p2pduration 90, multicount 1, multiduration 300,
     * totalcount 3 and totalduration 390. Rows are driven from Dim_Date d, so each bucket comes
     * from that calendar table.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(
            " cp.COMPANYNAME                                                      AS companyname, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 1 THEN tmpMeetingCompany.TOTALDURATION ELSE 0 END) AS p2pduration, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 2 THEN 1 ELSE 0 END) AS multicount, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 2 THEN tmpMeetingCompany.TOTALDURATION ELSE 0 END) AS multiduration, " +
                    "COUNT(tmpMeetingCompany.TYPE) AS totalcount, " +  // Here I got total call
                    "SUM(tmpMeetingCompany.TOTALDURATION) AS totalduration, " +
                    "cp.COMPANYID AS companyid " +
                    "FROM Dim_Date d ");

    /**
     * Same aggregates for the end half, reached through the inte alias that getJoins("end") and
     * internalEndJoinQuery use. Keep its column list and order identical to
     * starterInternalBaseQuery, since UNION ALL pairs columns by position.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(
            " cp.COMPANYNAME                                                      AS companyname, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 1 THEN tmpMeetingCompany.TOTALDURATION ELSE 0 END) AS p2pduration, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 2 THEN 1 ELSE 0 END) AS multicount, " +
                    "SUM(CASE WHEN tmpMeetingCompany.TYPE = 2 THEN tmpMeetingCompany.TOTALDURATION ELSE 0 END) AS multiduration, " +
                    "count(tmpMeetingCompany.TYPE) AS totalcount, " +
                    "SUM(tmpMeetingCompany.TOTALDURATION) AS totalduration, " +
                    "cp.COMPANYID AS companyid " +
                    "FROM Dim_Date d ");

    /**
     * Attaches starter-side calls to each date row, with d.[Date] as the inclusive lower bound.
     * The exclusive upper bound is left open, so getArrangedDateAddString(..., 2, ...) must follow
     * directly.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(
            " LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

    /**
     * End-side twin of the join above under alias inte. The group-by and exclusion text for this
     * half refer to inte, not ints.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(
            " LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * Ends in a comma, so whatever arranger appends after it must be column names each followed by
     * a comma, with innerGroupByEnd closing the list.
     */
    private final StringBuilder innerGroupByStart = new StringBuilder(
            " GROUP BY cp.COMPANYNAME,");

    /**
     * Last grouping column, with no trailing comma, so it can end the GROUP BY right before UNION
     * ALL or a closing parenthesis.
     */
    private final StringBuilder innerGroupByEnd = new StringBuilder(
            " cp.COMPANYID ");

    /**
     * Wraps both halves in derived table tmp for the totals query. rcount counts the grouped rows
     * each company contributes across both halves; for example, 3 starter-side groups and 2
     * end-side groups give rcount 5. The "FROM (" is closed by ") tmp GROUP BY companyname".
     */
    private final StringBuilder countBegin = new StringBuilder(
            " SELECT tmp.companyname, COUNT(*) AS rcount, SUM(tmp.p2pcount) AS p2pcount, SUM(tmp.p2pduration) AS p2pduration, SUM(tmp.multicount) AS multicount, SUM(tmp.multiduration) AS multiduration, " +
                    "SUM(tmp.totalcount) AS totalcount, SUM(tmp.totalduration) AS totalduration FROM ( ");



    /**
     * Runs the paged list query and maps one entity per result row. MonthName exists at every
     * granularity because arranger's "begin" part supplies either the real column or the literal
     * '-'. "date" is the alias produced by the date part string and is read as an int.
     */
    @Override
    public List<MeetingListReportEntity> getMeetingList(final CallListReportRequest request) {
        StringBuilder query = meetingQueryDelegator(request);
        return this.jdbcTemplate.query(query.toString(), (ResultSet resultSet, int rowNum) ->
                MeetingListReportEntity.builder()
                        .companyName(resultSet.getString("companyname"))
                        .month(resultSet.getString("MonthName"))
                        .date(resultSet.getInt("date"))
                        .p2pCount(resultSet.getLong("p2pcount"))
                        .p2pDuration(resultSet.getLong("p2pduration"))
                        .multiCount(resultSet.getLong("multicount"))
                        .multiDuration(resultSet.getLong("multiduration"))
                        .totalCount(resultSet.getLong("totalcount"))
                        .totalDuration(resultSet.getLong("totalduration"))
                        .companyId(resultSet.getLong("companyid"))
                        .build()
        );
    }


    /**
     * Runs the totals query and returns one CountsOfReports per company name, which becomes the
     * key. rcount gives the number of grouped rows behind that company.
     */
    @Override
    public List<CountsOfReports> getTotal(final CallListReportRequest request) {

        StringBuilder query = reportCountDirectionQueryDelegator(request);

        return this.jdbcTemplate.query(query.toString(), (ResultSet resultSet, int rowNum) ->
                CountsOfReports.builder()
                        .key(resultSet.getString("companyname"))
                        .p2pCount(resultSet.getLong("p2pcount"))
                        .p2pDuration(resultSet.getLong("p2pduration"))
                        .multiCount(resultSet.getLong("multicount"))
                        .multiDuration(resultSet.getLong("multiduration"))
                        .totalCount(resultSet.getLong("totalcount"))
                        .totalDuration(resultSet.getLong("totalduration"))
                        .rCount(resultSet.getLong("rcount"))
                        .build()
        );
    }

    /**
     * Builds the totals SQL in this order: CTE prefix, countBegin, the starter half, UNION ALL,
     * the end half, then a per-company regrouping. Unlike the list query, it appends no TOP limit
     * and no ordering, so every company passing the filters is summed.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

        // FilterSelector supplies separate clause strings for the starter half and the end half of
        // the internal calls query.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder countQuery = new StringBuilder();

        // Keeps only the date before the first space for day arithmetic; getMeetingWhereClauses
        // still uses the full strings, time included. A null start or end throws
        // NullPointerException here, so both are required.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        // The same day difference picks the bucket expression here and the granularity branches in
        // arranger below.
        String datePart = dateReportUtility.getDatePartString(
                dateTimeUtility.dayDiff(start[0], end[0]));

        // Below 1 selects hourly buckets (Dim_Date_Hour), 1 to 366 adds month columns, and 367 or
        // more uses the date expression alone.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // Order matters. The CTE must directly precede the SELECT that uses it, and the mode-2
        // text completes the open join bound. The mode-3 text has every WHERE turned into AND so
        // it continues the preceding clause string. Both dates were dereferenced above, so
        // getMeetingWhereClauses always starts with the date BETWEEN condition, and the literal "
        // AND " before it is always followed by a predicate.
        countQuery

                .append(setTempTableBegin)

                .append(countBegin)

                .append(select)

                .append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(starterInternalBaseQuery)

                .append(internalStarterJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("starter"))

                .append(clauses.getInternalStarter().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end)

                        .replace("WHERE", " AND "))

                .append(" AND ")

                .append(getMeetingWhereClauses(request))


                .append(getExcludeCompanyQuery(request))
                .append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request))
                .append(getExcludeUserQuery(request))

                .append(arranger(dateDifference, "innerGroupByStarter", datePart))


                .append(union)

                .append(select)

                .append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(endInternalBaseQuery)


                .append(internalEndJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("end"))

                .append(clauses.getInternalEnd().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end)

                        .replace("WHERE", " AND "))

                .append(" AND ")

                .append(getMeetingWhereClauses(request))

                .append(getExcludeCompanyQuery(request))
                .append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request))
                .append(getExcludeUserQuery(request))

                .append(arranger(dateDifference, "innerGroupByEnd", datePart));

        // Closes countBegin's derived table and merges the starter and end rows of each company
        // into one total row.
        countQuery
                .append(") tmp")
                .append(" GROUP BY companyname");


        // A day difference below 1 switches the whole query to hourly buckets by renaming the
        // calendar table.
        if (dateDifference < 1) { //hourly

            // String.replace changes every literal occurrence of Dim_Date, including those inside
            // fragments that came from the utilities.
            String tableChange = countQuery.toString().replace("Dim_Date", "Dim_Date_Hour");

            // Swaps the builder's whole content in place, keeping the same builder object.
            countQuery.replace(0, countQuery.length(), tableChange);
        }
        // Archive rewriting runs after the table swap, on the final text; the returned builder
        // replaces the local one.
        countQuery = reportUtility.turnQueryIntoArchive(countQuery, request);

        // Logs the complete SQL, filter values included, at debug level.
        getLogger().debug("QUERY:: " + countQuery);

        return countQuery;
    }

    /**
     * Builds the paged list SQL with this shape: SELECT * FROM ( SELECT TOP n [month columns]
     * company sums FROM ( starter half UNION ALL end half ) com GROUP BY ... ) coms ORDER BY ....
     * It uses the same CTE prefix, filters, hourly swap and archive rewrite as the totals query.
     */
    private StringBuilder meetingQueryDelegator(CallListReportRequest request) {

        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        // dateDiff and dayDiff are two separate measures of the same two dates; both go to
        // getTopNumber together with the page length and offset.
        Integer timeRange = dateTimeUtility.dateDiff(start[0],end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // Bucket expression shared by both halves; arranger strips its "AS date" alias wherever it
        // is reused in GROUP BY.
        String datePart = dateReportUtility.getDatePartString(dateDifference);

        // The same TOP n goes on the outer select and on each half, so each half is capped before
        // the two are merged and regrouped.
        StringBuilder topQuery = new StringBuilder("TOP ")
                .append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));

        // Clause strings for the starter and end halves, built from the request filters.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Outer wrapper. The "* FROM (" opened here is closed by endComs' ") coms", and queryBegin
        // opens the derived table com.
        query
                .append(setTempTableBegin)
                .append(select)
                .append("* FROM (")

                .append(select)

                .append(topQuery)
                .append(arranger(dateDifference, "begin", datePart))
                .append(queryBegin);

                        // Starter half, then end half, joined by UNION ALL. The two halves differ
                        // in aliases (ints/inte), joins, clause variant and group-by columns, but
                        // must keep the same column order and receive the same filter text.
                        query
                        .append(select)

                        .append(topQuery)
                        .append(datePart)
                        .append(arranger(dateDifference, "inner", datePart))
                        .append(starterInternalBaseQuery)


                        .append(internalStarterJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))

                        .append(getJoins("starter"))

                        .append(clauses.getInternalStarter().toString())
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end)

                                .replace("WHERE", " AND "))

                        .append(" AND ")

                        .append(getMeetingWhereClauses(request))

                        .append(getExcludeCompanyQuery(request))
                        .append(getExcludeDepartmentQuery(request))
                        .append(getExcludeSiteQuery(request))
                        .append(getExcludeUserQuery(request))

                        .append(arranger(dateDifference, "innerGroupByStarter", datePart))

                        .append(union)

                        .append(select)

                        .append(topQuery)
                        .append(datePart)
                        .append(arranger(dateDifference, "inner", datePart))
                        .append(endInternalBaseQuery)


                        .append(internalEndJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))

                        .append(getJoins("end"))

                        .append(clauses.getInternalEnd().toString())
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end)

                                .replace("WHERE", " AND "))

                        .append(" AND ")

                        .append(getMeetingWhereClauses(request))

                        .append(getExcludeCompanyQuery(request))
                        .append(getExcludeDepartmentQuery(request))
                        .append(getExcludeSiteQuery(request))
                        .append(getExcludeUserQuery(request))

                        .append(arranger(dateDifference, "innerGroupByEnd", datePart));


        // Closes derived table com. endComs regroups com per company and bucket (plus month in
        // month mode) and closes coms, then "end" orders the final rows.
        query

                .append(" )com ")


                .append(arranger(dateDifference, "endComs", datePart))
                .append(arranger(dateDifference, "end", datePart));

        // Same hourly swap as in the totals query; it runs before the archive rewrite, which
        // therefore sees Dim_Date_Hour.
        if (dateDifference < 1) { //hourly
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            query.replace(0, query.length(), tableChange);
        }

        // Final rewrite; the returned builder is what gets logged and executed.
        query = reportUtility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Returns a sort expression without the ORDER BY keyword. A null column index gives
     * "companyname desc" whatever the keyword. Otherwise the keyword must equal asc or desc,
     * ignoring case, before it is copied into SQL; if it does not, "totalduration desc" is
     * returned. Example: (2, "ASC") yields " multicount ASC", and (7, "asc") yields "
     * totalduration desc".
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {

        StringBuilder orderByBuild = new StringBuilder();


        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild

                    .append(" companyname desc");


        } else if (Objects.nonNull(orderSortKeyword) &&
                (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Indexes 0 to 4 pick a column and keep the caller's direction; any other index,
            // negative ones included, falls to default.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild

                            .append(" p2pcount ")

                            .append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild

                            .append(" p2pduration ")

                            .append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild

                            .append(" multicount ")

                            .append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild

                            .append(" multiduration ")

                            .append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild

                            .append(" totalcount ")

                            .append(orderSortKeyword);
                    break;
                // The default ignores the requested direction and sorts by total duration
                // descending.
                default:
                    orderByBuild

                            .append(" totalduration desc");

                    break;
            }

        } else {

            // Reached for a non-null index with a null or unrecognised keyword.
            orderByBuild

                    .append(" totalduration desc");

        }
        return orderByBuild;
    }

    /**
     * Returns the SQL piece named by query for the given day difference. Month mode is 1 ≤
     * dateDifference < 367: 30 or 366 days add MonthName and Month columns and grouping, while 0
     * or 400 do not. Every case returns, so there is no fall-through, and an unknown name yields
     * "".
     */
    private String arranger(Integer dateDifference, String query, String datePart) {

        StringBuilder arrangedQueryPart = new StringBuilder();


        switch (query) {
            // Outer select columns. Outside month mode, the literal '-' keeps a MonthName column
            // present for getMeetingList to read.
            case "begin":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return " MonthName, Month,";

                } else {
                    return " '-' AS MonthName,";

                }

            // Month columns for each half, taken from Dim_Date d. The piece is empty outside month
            // mode, so the date expression alone defines the bucket.
            case "inner":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return " d.MonthName AS MonthName, d.Month AS Month,";

                } else {
                    return "";

                }

            // GROUP BY for the starter half: month columns, the date expression with its "AS date"
            // alias removed (GROUP BY cannot take a select alias), starter user and starter site,
            // then company id. Grouping by user and site makes a company contribute several rows
            // per bucket, which the outer regrouping sums again.
            case "innerGroupByStarter":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(innerGroupByStart)

                            .append(" Month, MonthName, ")


                            .append(datePart.replace("AS date", ""))
                            .append("  ints.STARTERUSERID, ints.STARTERSITEID ,  ")
                            .append(" ")
                            .append(innerGroupByEnd)

                            .toString();

                } else {
                    return arrangedQueryPart.append(innerGroupByStart)


                            .append(datePart.replace("AS date", ""))
                            .append("  ints.STARTERUSERID, ints.STARTERSITEID ,  ")

                            .append(innerGroupByEnd)

                            .toString();


                }
            // GROUP BY for the end half, grouping on inte.STARTERUSERID and inte.ENDSITEID after
            // the month and date columns.
            case "innerGroupByEnd":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(innerGroupByStart)

                            .append(" Month, MonthName, ")


                            .append(datePart.replace("AS date", ""))
                            .append("  inte.STARTERUSERID, inte.ENDSITEID ,  ")

                            .append(innerGroupByEnd)

                            .toString();

                } else {
                    return arrangedQueryPart.append(innerGroupByStart)


                            .append(datePart.replace("AS date", ""))
                            .append("  inte.STARTERUSERID, inte.ENDSITEID ,  ")

                            .append(innerGroupByEnd)

                            .toString();


                }
            // Returns join text followed by an unclosed GROUP BY list for the starter side; the
            // result ends with the date expression, not with innerGroupByEnd.
            case "innerGroupByCountStarter":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart
                            .append(getJoins("starter"))
                            .append(innerGroupByStart)

                            .append(" Month, MonthName, ")

                            .append(datePart.replace("AS date", ""))
                            .toString();

                } else {
                    return arrangedQueryPart
                            .append(getJoins("starter"))
                            .append(innerGroupByStart)


                            .append(datePart.replace("AS date", ""))
                            .toString();
                }
            // End-side counterpart of the case above, built from getJoins("end").
            case "innerGroupByCountEnd":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart
                            .append(getJoins("end"))
                            .append(innerGroupByStart)

                            .append(" Month, MonthName, ")

                            .append(datePart.replace("AS date", ""))
                            .toString();

                } else {
                    return arrangedQueryPart
                            .append(getJoins("end"))
                            .append(innerGroupByStart)


                            .append(datePart.replace("AS date", ""))
                            .toString();
                }
            // Returns an ordering column list, with Month first in month mode.
            case "outerGroupBy":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return " Month, date ASC";
                } else {
                    return " date ASC";
                }

            // Regroups derived table com per company and bucket and closes the coms wrapper. In
            // month mode it also groups by Month and MonthName so they can stay in the outer
            // select.
            case "endComs":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return " GROUP BY com.companyname, com.Month, com.date, com.MonthName,  com.companyid" +
                            " ) coms  ";

                } else {
                    return arrangedQueryPart
                            .append(" GROUP BY com.companyname, com.date,  com.companyid" +
                                    " ) coms ").toString();

                }
            // Final ordering: company name, then Month in month mode, then date ascending.
            case "end":

                if (dateDifference >= 1 && dateDifference < 367) {
                    return "  order by coms.companyname, coms.Month, coms.date ASC ";

                } else {
                    return arrangedQueryPart

                            .append("order by coms.companyname ASC, coms.date ASC ")
                            .toString();
                }
            // Any other part name contributes nothing to the query.
            default:
                return "";
        }
    }

    /**
     * Returns the joins for one half. "end" joins Company on the call's ENDCOMPANYID through alias
     * inte; any other value uses STARTERCOMPANYID through ints. Both variants join
     * tmpMeetingCompany on the call id and Devices on the meeting's ENDDEVICE, which the dev
     * filters in getMeetingWhereClauses rely on. These are inner joins, so a date row without a
     * matching call, company and device produces no row. A null xCallType throws
     * NullPointerException.
     */
    public String getJoins(String xCallType) {

        if (xCallType.contentEquals("end")) {

            return " JOIN Company cp ON cp.COMPANYID=inte.ENDCOMPANYID " +
                    "JOIN tmpMeetingCompany on tmpMeetingCompany.XXCALLSID = inte.ID " +
                    " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingCompany.ENDDEVICE ";

        }
        return " JOIN Company cp ON cp.COMPANYID=ints.STARTERCOMPANYID " +
                "JOIN tmpMeetingCompany ON tmpMeetingCompany.XXCALLSID = ints.ID " +
                " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingCompany.ENDDEVICE ";
    }


    /**
     * Returns "  " when no user exclusion list is set, otherwise an AND-prefixed condition. A TYPE
     * 2 meeting survives only if none of its calls contributes an excluded user. Each call
     * contributes its starter user when that equals the meeting's starter user, else its end user.
     * A TYPE 1 meeting survives only if no call has an excluded starter or end user. When a list
     * is given, meetings of any other TYPE fail both branches and are dropped.
     */
    public String getExcludeUserQuery(CallListReportRequest request) {
        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if (request.getExcludeUsersId() != null) {
            clause.append(" AND ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append(") OR " +
                    "inte1.ENDUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))))) ");
        }
        return clause.toString();
    }

    /**
     * Company version of the same rule. TYPE 2 checks each call's starter or end company, picked
     * by the same starter-user test; TYPE 1 checks both companies of every call.
     */
    public String getExcludeCompanyQuery(CallListReportRequest request) {
        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if (request.getExcludeCompaniesId() != null) {
            clause.append(" AND ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append(") OR " +
                    "inte1.ENDCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))))) ");
        }
        return clause.toString();
    }

    /**
     * Department version, with the same condition shape over STARTERDEPTID and ENDDEPTID.
     */
    public String getExcludeDepartmentQuery(CallListReportRequest request) {
        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if (request.getExcludeDepartmentsId() != null) {
            clause.append(" AND  ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 on mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 on m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append(") OR " +
                    "inte1.ENDDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))))) ");
        }
        return clause.toString();
    }

    /**
     * Site version over STARTERSITEID and ENDSITEID. In all four methods, lists are rendered by
     * ReportUtility.separatedCommaValueInListInt.
     */
    public String getExcludeSiteQuery(CallListReportRequest request) {
        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if (request.getExcludeSitesId() != null) {
            clause.append(" AND ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append(") OR " +
                    "inte1.ENDSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))))) ");
        }
        return clause.toString();
    }

    /**
     * Joins every requested filter with AND into one predicate over tmpMeetingCompany, Devices and
     * subqueries. addFirstAND stays false until some branch writes text, so only later branches
     * get a leading " AND ", and with no filters set the result is "". Each branch wraps its text
     * in parentheses so its own OR terms stay grouped. Text values have ' doubled; list entries
     * are appended through toString.
     */
    private String getMeetingWhereClauses(CallListReportRequest request) {
        StringBuilder clause = new StringBuilder("");
        Boolean addFirstAND = false;
        // Uses the full start and end strings, time included; BETWEEN includes both ends.
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" (")
                    .append(" tmpMeetingCompany.STARTDATETIME BETWEEN '").append(request.getDateStart().replace("'", "''"))
                    .append("' AND '").append(request.getDateEnd().replace("'", "''")).append("') ");
            addFirstAND = true;
        }
        // Ranges are OR'd inside one parenthesis. String.valueOf turns a null bound into the text
        // null.
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0)
                    clause.append(" OR ");
                clause.append(" tmpMeetingCompany.STARTDATETIME BETWEEN '").append(String.valueOf(request.getDateRanges().get(i).getStartDate()).replace("'", "''"))
                        .append("' AND '").append(String.valueOf(request.getDateRanges().get(i).getEndDate()).replace("'", "''")).append("'");
            }
            clause.append(") ");
            addFirstAND = true;
        }
        if (!CollectionUtils.isEmpty(request.getDays())) {
            clause.append(addFirstAND ? " AND " : "");
            // Normalises the weekday to Monday = 1 through Sunday = 7 when DATEFIRST is 7. Sunday
            // returns 1, giving ((1 + 5) % 7) + 1 = 7; Monday returns 2, giving ((2 + 5) % 7) + 1
            // = 1. The mapping depends on the session's DATEFIRST.
            clause.append(" ((((DATEPART(WEEKDAY, tmpMeetingCompany.STARTDATETIME) + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getDays().get(i));
            }
            clause.append(")) ");
            addFirstAND = true;
        }
        // The minimum is trimmed and parsed as a BigDecimal, so non-numeric text throws
        // NumberFormatException here. toPlainString writes "1E+3" as 1000.
        if (Objects.nonNull(request.getCallDurationMin())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append(" tmpMeetingCompany.TOTALDURATION >= ").append(new BigDecimal(request.getCallDurationMin().trim()).toPlainString()).append(") ");
            addFirstAND = true;
        }
        // -1 means no upper bound. The value must parse as an int, or NumberFormatException is
        // thrown, and it is appended exactly as given.
        if (Objects.nonNull(request.getCallDurationMax()) && Integer.parseInt(request.getCallDurationMax()) != -1) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append(" tmpMeetingCompany.TOTALDURATION <= ").append(request.getCallDurationMax()).append(") ");
            addFirstAND = true;
        }
        // Keeps meetings that have at least one call whose starter or end company is listed; the
        // list is written twice, once per column.
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERCOMPANYID")
                    .append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getCompanies().get(i));
            }
            clause.append(") ");

            clause.append(" OR ")

                    .append("ENDCOMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getCompanies().get(i));
            }
            clause.append(")))))");
            addFirstAND = true;
        }

        // Search terms for company names. A leading "!" makes a NOT LIKE term (joined with AND);
        // any other term makes a LIKE term (joined with OR); both groups are ANDed when present.
        // Example: ["Ac%", "!%Test%"] gives (COMPANYNAME LIKE 'Ac%' ...) AND (COMPANYNAME NOT LIKE
        // '%Test%' ...). Company terms are used as the pattern unchanged.
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company WHERE (");
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            for (final String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
                }
            }
            // A length above 1 means something was added after the opening "(". The list is
            // non-empty here, so at least one group is filled and the subquery never gets an empty
            // condition.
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


            // The company subquery is used twice, for each call's STARTERCOMPANYID and its
            // ENDCOMPANYID.
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERCOMPANYID IN (").append(searchString).append("))")
                    .append(" OR ENDCOMPANYID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Site id filter with the same shape as the company filter, over STARTERSITEID and
        // ENDSITEID.
        if (!CollectionUtils.isEmpty(request.getSites())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")
                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERSITEID")
                    .append(" IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getSites().get(i));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getSites().get(i));
            }
            clause.append(")))))");
            addFirstAND = true;
        }

        // Site name terms. Unlike company terms, each pattern gets "%, " in front, so it matches
        // the text after a comma and space. Example: "!Lab%" gives SITENAME NOT LIKE '%, Lab%'.
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT SITEID FROM Sites WHERE (");
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            for (final String src : request.getSiteSrc()) {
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

            // Reuses the site subquery for both the starter site and the end site of each call.
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")

                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERSITEID IN (").append(searchString).append("))")
                    .append(" OR ENDSITEID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // Department id filter, same shape as the site filter, over STARTERDEPTID and ENDDEPTID.
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")

                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERDEPTID")
                    .append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getDepartments().get(i));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getDepartments().get(i));
            }
            clause.append(")))))");
            addFirstAND = true;
        }

        // Department name terms, prefixed with "%, " like site terms.
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            final StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT DEPARTMENTID FROM Department WHERE (");
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            for (final String src : request.getDepartmentSrc()) {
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
            clause.append("(")

                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERDEPTID IN (").append(searchString).append("))")
                    .append(" OR ENDDEPTID IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = true;
        }

        // User id filter on the STARTERUSERID or ENDUSERID of any call in the meeting.
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(")

                    .append("tmpMeetingCompany.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN (SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingCompany.ID) AND STARTERUSERID")
                    .append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getUsers().get(i));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0)
                    clause.append(",");
                clause.append(request.getUsers().get(i));
            }

            clause.append(")))))");
            addFirstAND = true;
        }

        // User name terms match tmpMeetingCompany.FIRSTNAME directly instead of going through a
        // subquery. That column holds the end user's first name for TYPE 1 rows and the starter's
        // for TYPE 2. The "( " opened in searchString is closed after the loop.
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {

            clause.append(addFirstAND ? " AND " : "");
            final StringBuilder searchString = new StringBuilder("( ");
            final StringBuilder likeCondition = new StringBuilder("(");
            final StringBuilder notLikeCondition = new StringBuilder("(");
            for (final String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    // substring(1) drops the "!" before quoting.
                    notLikeCondition.append("tmpMeetingCompany.FIRSTNAME NOT LIKE '").append(src.substring(1).replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("tmpMeetingCompany.FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");

                notLikeCondition.append(")");

                searchString
                        .append(likeCondition).append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");

                searchString
                        .append(likeCondition);

            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");

                searchString
                        .append(notLikeCondition);
            }
            clause.append(searchString).append(") ");
            addFirstAND = true;
        }
        // Inclusive bounds on the meeting's attendee count. Either bound may be given alone; when
        // both are given they are joined with AND.
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            if (request.getUnitMin() != null) {
                clause
                        .append(" tmpMeetingCompany.NUMOFATTENDEE >= ").append(request.getUnitMin());
            }
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    clause.append(" AND ");
                }
                clause.append("tmpMeetingCompany.NUMOFATTENDEE <=").append(request.getUnitMax());
            }
            clause.append(")");
            addFirstAND = true;
        }
        // Device name patterns on the joined device, rendered by
        // ReportUtility.separatedCommaValueInListLikeString.
        if (request.getDeviceNames() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getDeviceNames(), " dev.DEVICENAME "));
            clause.append(") ");
            addFirstAND = true;
        }
        // Exact match on the device's CONDITION column.
        if (request.getDeviceCondition() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append("dev.CONDITION").append("=").append(request.getDeviceCondition()).append(" )");
            addFirstAND = true;
        }
        // Keeps rows whose device model id is in the list.
        if (request.getDeviceModels() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause
                    .append("(dev.DEVICEMODELID in (")
                    .append(ReportUtility.separatedCommaValueInListInt(request.getDeviceModels())).append("))");
            addFirstAND = true;
        }
        // Same condition text as getExcludeUserQuery, here joined through addFirstAND instead of a
        // fixed leading AND.
        if (request.getExcludeUsersId() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append(") OR " +
                    "inte1.ENDUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))))) ");
            addFirstAND = true;
        }
        // Department counterpart of the exclusion above.
        if (request.getExcludeDepartmentsId() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append(") OR " +
                    "inte1.ENDDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))))) ");
            addFirstAND = true;
        }
        // Site counterpart of the exclusion above.
        if (request.getExcludeSitesId() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append(") OR " +
                    "inte1.ENDSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))))) ");
            addFirstAND = true;
        }
        // Company counterpart of the exclusion above.
        if (request.getExcludeCompaniesId() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((tmpMeetingCompany.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND NOT EXISTS( SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID AND " +
                    "(inte1.STARTERCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append(") OR " +
                    "inte1.ENDCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))))) ");
            addFirstAND = true;
        }
        // Applies only when sameSite is exactly 1. A TYPE 2 meeting is kept when its calls have
        // more than one distinct starter site; a TYPE 1 meeting is kept when some call's starter
        // and end sites differ. Example: a TYPE 1 meeting whose only call runs from site 4 to site
        // 4 maps to 1, fails > 1, and is dropped.
        if (request.getSameSite() != null && request.getSameSite() == 1) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" ((tmpMeetingCompany.TYPE = 2 AND EXISTS(SELECT * FROM (SELECT COUNT(DISTINCT inte1.STARTERSITEID) AS SAMESITECOUNT FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID) samesitetbl WHERE samesitetbl.SAMESITECOUNT > 1)) OR " +
                    "(tmpMeetingCompany.TYPE = 1 AND EXISTS( SELECT * FROM ( SELECT CASE WHEN inte1.STARTERSITEID = inte1.ENDSITEID THEN 1 ELSE 2 END AS SAMESITECOUNT FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingCompany.ID ) a WHERE a.SAMESITECOUNT >1 ))) ");
            addFirstAND = true;
        }

        return clause.toString();
    }

    /**
     * Adds one LIKE term, preceded by OR when the group already holds one. Company terms are used
     * as the pattern as given, while site and department terms get "%, " in front. The CI_AI
     * collation makes the match ignore case and accents.
     */
    private static void appendSrcLikeCondition(final StringBuilder condition, final String srcString, final String nameColumn, final boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        condition.append(nameColumn).append(" LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Adds one NOT LIKE term, preceded by AND, so a row must avoid every excluded pattern. Callers
     * pass only terms that start with "!".
     */
    protected static void appendSrcNotLikeCondition(final StringBuilder condition, String srcString, final String nameColumn, final boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" AND ");
        }
        // Drops the "!" marker before the term is quoted.
        srcString = srcString.substring(1);
        condition.append(nameColumn).append(" NOT LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Spring supplies the four collaborators through this constructor; none is checked for null
     * here.
     */
    public MeetingListReportCompanyRepository(final JdbcTemplate jdbcTemplate,
                                              final DateTimeUtility dateTimeUtility,
                                              final DateReportUtility dateReportUtility, final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.reportUtility = reportUtility;
    }
}
