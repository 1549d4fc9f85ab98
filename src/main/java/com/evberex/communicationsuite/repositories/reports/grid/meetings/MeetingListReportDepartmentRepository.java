/*
 * Builds SQL Server scripts that total TYPE 1 meetings (p2p columns) and TYPE 2 meetings (multi
 * columns) per department and date, runs them through JdbcTemplate and maps the rows. Each script
 * starts with setTempTableBegin: two UPDATE statements that remap device users missing from Users,
 * then the tmpMeetingDepartment CTE that pairs each meeting with its calls. A UNION ALL follows.
 * One half groups calls under their starter department and the other under their end department;
 * both read Dim_Date and are narrowed by getMeetingWhereClauses and the getExclude helpers.
 * getMeetingList wraps the union in paged TOP selects grouped by date, and also by month for spans
 * of 1 to 366 days; getTotal wraps it into one total per department. arranger supplies every
 * span-dependent piece, and the final fragment fields are only copied into new builders.
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportDepartmentRepository;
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
 * Registered as a Spring repository bean; LoggerSupport supplies the getLogger() that logs each
 * generated script.
 */
@Repository
public class MeetingListReportDepartmentRepository implements IMeetingListReportDepartmentRepository, LoggerSupport {

    /**
     * Runs the assembled script text and maps each result row through the row-mapper lambdas in
     * getMeetingList and getTotal.
     */
    private JdbcTemplate jdbcTemplate;
	/**
	 * Supplies the day counts (dayDiff and dateDiff) computed from the text before the first space
	 * of the request's start and end.
	 */
	private DateTimeUtility dateTimeUtility;
	/**
	 * Supplies the date-part select expression, the TOP row count and the Dim_Date range text that
	 * the builders splice into both union halves.
	 */
	private DateReportUtility dateReportUtility;
    /**
     * Rewrites each finished script for archive use; this is the last change before the script is
     * logged and returned.
     */
    private ReportUtility reportUtility;
    
    /**
     * These final builders are fixed SQL fragments. The shown code only appends them into new
     * builders and never modifies them, so every request reuses the same text. The spaces at each
     * end keep a fragment from running into its neighbours.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    /**
     * UNION ALL keeps duplicate rows, so a meeting call that passes both halves is counted once
     * under its starter department and once under its end department.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");    
    
    /**
     * Script prologue shared by both reports. The first UPDATE points Meetings.STARTERUSERID at a
     * replacement for devices whose LASTUSERID is not in Users: the Userextension row whose
     * EXTENSION equals LASTEXT and whose STARTDATE..ENDDATE covers LASTSEENDATETIME, ranked 1 by
     * highest USERID per extension. The second UPDATE then writes that user into Devices. It must
     * run second because both derived tables select only devices whose LASTUSERID is still
     * unknown. The closing WITH defines tmpMeetingDepartment, so the SELECT appended next must
     * follow it directly.
     */
    private final StringBuilder setTempTableBegin = new StringBuilder(" UPDATE Meetings " +
            " SET STARTERUSERID = D.newuser " +
            "FROM (SELECT * from( SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS " +
            "from Userextension ue " +
            " JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
            " ORDER BY ue.STATUS DESC OFFSET 0 ROWS )B where C=1 order by B.STATUS desc OFFSET 0 ROWS) AS D WHERE D.olduser = Meetings.STARTERUSERID " +
            "UPDATE Devices " +
            " SET LASTUSERID = D.newuser " +
            "FROM (SELECT * from( SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS " +
            "from Userextension ue " +
            " JOIN (Select * from Devices where LASTUSERID not in (Select USERID from Users))A ON A.LASTEXT = ue.EXTENSION AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
            " ORDER BY ue.STATUS DESC OFFSET 0 ROWS )B where C=1 order by B.STATUS desc OFFSET 0 ROWS) AS D WHERE D.ID = Devices.ID; " +

            "WITH tmpMeetingDepartment AS(SELECT ISNULL(Meetings.ID, '') AS ID, ISNULL(Meetingxcalls.XXCALLSID, '') AS XXCALLSID, " +
            "CASE WHEN Meetings.TYPE = 1 THEN ISNULL( " +
            "(SELECT CONCAT((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), ' /  ', " +
            "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.ENDSITEID = Sites.SITEID), ' / ', " +
            "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Internalcalls.ENDDEPTID = Department.DEPARTMENTID)) WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') " +
            "WHEN Meetings.TYPE = 2 THEN ISNULL( " +
            "(SELECT CONCAT((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), ' /  ', " +
            "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.STARTERSITEID = Sites.SITEID), ' / ', " +
            "(SELECT TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) FROM Department WHERE Internalcalls.STARTERDEPTID = Department.DEPARTMENTID)) WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') " +
            "ELSE 'ELSE' END AS ATTENDEES" +
            ", CASE WHEN Meetings.TYPE = 1 THEN " +
            "ISNULL((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), '') " +
            "WHEN Meetings.TYPE = 2 THEN " +
            "ISNULL((SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), '') " +
            "ELSE 'ELSE' END AS FIRSTNAME" +
            ", ISNULL(Internalcalls.STARTDATETIME, '') AS STARTDATETIME" +
            ", ISNULL(Internalcalls.DURATION, '') AS DURATION" +
            ", CASE WHEN Internalcalls.VIDEOCODEC = '100' THEN 'H.261' " +
            "WHEN Internalcalls.VIDEOCODEC = '101' THEN 'H.263' " +
            "WHEN Internalcalls.VIDEOCODEC = '103' THEN 'H.264' " +
            "ELSE ISNULL(Internalcalls.VIDEOCODEC, '') END AS VIDEOCODEC" +
            ", ISNULL(Internalcalls.CDRFIELDCHARF, '') AS CDRFIELDCHARF" +
            ", Meetings.TYPE as TYPE" +
            ", Meetings.TOTALDURATION as TOTALDURATION" +
            ",  Meetings.ENDDEVICE as ENDDEVICE" +
            ", Meetings.NUMOFATTENDEE as NUMOFATTENDEE" +
            " FROM Internalcalls RIGHT JOIN (SELECT Meetingxcalls.XXCALLSID, Meetingxcalls.MEETINGID FROM Meetingxcalls) Meetingxcalls ON Meetingxcalls.XXCALLSID = Internalcalls.ID" +
            " RIGHT JOIN (SELECT ID, TYPE, TOTALDURATION, ENDDEVICE, NUMOFATTENDEE from Meetings) Meetings ON Meetings.ID = Meetingxcalls.MEETINGID " +
            ") ");


    /**
     * Outer select of the list report. It re-sums the union rows per department and date, and
     * ISNULL turns a NULL sum into 0. Month and MonthName come before it through arranger "begin".
     * It ends in "FROM ( ", so the union must follow, and the caller closes it with " )com ".
     */
    private final StringBuilder queryBegin = new StringBuilder(" com.departmentname AS departmentname,"
            + " com.date AS date,"
            + " SUM(ISNULL(com.p2pcount, 0)) AS p2pcount,"
            + " SUM(ISNULL(com.p2pduration, 0)) AS p2pduration,"
            + " SUM(ISNULL(com.multicount, 0)) AS multicount,"
            + " SUM(ISNULL(com.multiduration, 0)) AS multiduration,"
            + " SUM(ISNULL(com.totalcount, 0)) AS totalcount,"
            + " SUM(ISNULL(com.totalduration, 0)) AS totalduration,"
            + " com.departmentid AS departmentid FROM ( ");

    /**
     * Per-group totals for the starter side. tmpMeetingDepartment holds one row per meeting and
     * linked call, so a meeting joined through several calls adds one count per call. The p2p
     * columns sum TYPE 1 rows, the multi columns sum TYPE 2 rows, and totalcount counts every
     * non-NULL TYPE. For example, joined rows of types 1, 1, 2 with durations 10, 20, 30 give
     * p2pcount 2, p2pduration 30, multicount 1, multiduration 30, totalcount 3 and totalduration
     * 60.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(
            " dep.DEPARTMENTNAME                                                      AS departmentname,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 1 THEN tmpMeetingDepartment.TOTALDURATION ELSE 0 END) AS p2pduration,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 2 THEN 1 ELSE 0 END) AS multicount,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 2 THEN tmpMeetingDepartment.TOTALDURATION ELSE 0 END) AS multiduration,"
                    + " COUNT(tmpMeetingDepartment.TYPE) AS totalcount,"
                    + " SUM(tmpMeetingDepartment.TOTALDURATION) AS totalduration, dep.DEPARTMENTID AS departmentid FROM Dim_Date d ");

    /**
     * Same select list as the starter side. The end side differs only in the inte join, the
     * ENDDEPTID department join from getJoins("end") and the ENDUSERID/ENDSITEID grouping.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(
            " dep.DEPARTMENTNAME                                                      AS departmentname,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 1 THEN tmpMeetingDepartment.TOTALDURATION ELSE 0 END) AS p2pduration,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 2 THEN 1 ELSE 0 END) AS multicount,"
                    + " SUM(CASE WHEN tmpMeetingDepartment.TYPE = 2 THEN tmpMeetingDepartment.TOTALDURATION ELSE 0 END) AS multiduration,"
                    + " COUNT(tmpMeetingDepartment.TYPE) AS totalcount,"
                    + " SUM(tmpMeetingDepartment.TOTALDURATION) AS totalduration, dep.DEPARTMENTID AS departmentid FROM Dim_Date d ");
    
    /**
     * Left open after "<", so the upper-bound text from getArrangedDateAddString(dateDifference,
     * 2, ...) completes the condition. Each call's STARTDATETIME must then fall in the half-open
     * interval that starts at d.[Date]. The NOLOCK hint reads Internalcalls without taking shared
     * locks.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(
            "  JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    /**
     * End-side twin of the join above, using the alias inte that getJoins("end") and the end GROUP
     * BY refer to.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(
            "  JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");
    
    /**
     * Opening of every GROUP BY built by arranger. The department name leads, and innerGroupByEnd
     * closes the innerGroupBy variants with the department id, so both columns selected from dep
     * are grouped.
     */
    private final StringBuilder innerGroupByStart = new StringBuilder(
            " GROUP BY dep.DEPARTMENTNAME,");
    private final StringBuilder innerGroupByEnd = new StringBuilder(
            " dep.DEPARTMENTID ");

    /**
     * Outer select of the count query. Per department it counts the union rows into rcount, one
     * row per inner group (a date, user and site combination from either side), and sums the six
     * totals. The caller closes the parenthesis with ") tmp GROUP BY departmentname".
     */
    private final StringBuilder countBegin = new StringBuilder(
            " SELECT tmp.departmentname, COUNT(*) AS rcount," +
            " SUM(tmp.p2pcount) AS p2pcount," +
            " SUM(tmp.p2pduration) AS p2pduration," +
            " SUM(tmp.multicount) AS multicount," +
            " SUM(tmp.multiduration) AS multiduration," +
            " SUM(tmp.totalcount) AS totalcount," +
            " SUM(tmp.totalduration) AS totalduration" +
            " FROM ( ");

    /**
     * Runs the paged list script and maps each row. MonthName can be read in every case because
     * arranger "begin" selects "-" for it when no month columns are used.
     */
    @Override
    public List<MeetingListReportEntity> getMeetingList(CallListReportRequest request) {
        StringBuilder query = meetingQueryDelegator(request);

        // When getCompanyNameTrim is set, the department name keeps only the trimmed text after
        // its first comma, so "Acme, Sales" becomes "Sales". A name with no comma gives indexOf
        // -1, so substring(0) keeps the whole name before trimming. date is read as an int, and
        // the counts and durations as longs.
        return jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) -> MeetingListReportEntity.builder()
                    .departmentName((request.getCompanyNameTrim()) ?
                            resultSet.getString("departmentname")
                                     .substring(resultSet.getString("departmentname").indexOf(",") + 1).trim() :
                            resultSet.getString("departmentname"))
                    .month(resultSet.getString("MonthName"))
                    .date(resultSet.getInt("date"))
                    .p2pCount(resultSet.getLong("p2pcount"))
                    .p2pDuration(resultSet.getLong("p2pduration"))
                    .multiCount(resultSet.getLong("multicount"))
                    .multiDuration(resultSet.getLong("multiduration"))
                    .totalCount(resultSet.getLong("totalcount"))
                    .totalDuration(resultSet.getLong("totalduration"))
                    .departmentId(resultSet.getLong("departmentid"))
                    .build());
    }

    /**
     * Returns one CountsOfReports per department name, keyed by that name, with rCount taken from
     * the count query's COUNT(*).
     */
    @Override
    public List<CountsOfReports> getTotal(CallListReportRequest request) {
        StringBuilder query = reportCountDirectionQueryDelegator(request);
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> CountsOfReports.builder()
                        .key(resultSet.getString("departmentname"))
                        .p2pCount(resultSet.getLong("p2pcount"))
                        .p2pDuration(resultSet.getLong("p2pduration"))
                        .multiCount(resultSet.getLong("multicount"))
                        .multiDuration(resultSet.getLong("multiduration"))
                        .totalCount(resultSet.getLong("totalcount"))
                        .totalDuration(resultSet.getLong("totalduration"))
                        .rCount(resultSet.getLong("rcount"))
                        .build());
    }

    /**
     * Builds the department totals script. It uses the same prologue, CTE and two-sided union as
     * meetingQueryDelegator, but has no TOP paging and no outer date grouping, and it is wrapped
     * in countBegin and grouped by department name only.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

        // Holds the pre-built filter text for each side; getInternalStarter and getInternalEnd are
        // inserted right after the joins of their half.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();

        // Only the text before the first space of each bound goes to the day-difference helpers;
        // getMeetingWhereClauses later uses the full strings in BETWEEN. Both bounds are
        // dereferenced here, so they must be non-null.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // The date-part expression is chosen from the day count; dateDifference holds the same
        // count for arranger and for the hourly table swap below.
        String datePart = dateReportUtility.getDatePartString(dateTimeUtility.dayDiff(start[0], end[0]));
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // In this query the exclude clauses follow the meeting filters and come
        // before each half's GROUP BY.
        countQuery.append(setTempTableBegin).append(countBegin)
                .append(select).append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(starterInternalBaseQuery).append(internalStarterJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("starter"))
                .append(clauses.getInternalStarter().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND ")).append(" AND ")
                .append(getMeetingWhereClauses(request)).append(getExcludeCompanyQuery(request)).append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request)).append(getExcludeUserQuery(request))
                .append(arranger(dateDifference, "innerGroupByStarter", datePart)).append(union)
                .append(select).append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(endInternalBaseQuery).append(internalEndJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("end"))
                .append(clauses.getInternalEnd().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND ")).append(" AND ")
                .append(getMeetingWhereClauses(request)).append(getExcludeCompanyQuery(request)).append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request)).append(getExcludeUserQuery(request))
                .append(arranger(dateDifference, "innerGroupByEnd", datePart));

        // Closes the derived table opened by countBegin. The outer grouping is by department name
        // alone, so rows for every date fold into one total per department.
        countQuery.append(") tmp")
                .append(" GROUP BY departmentname");

        // Spans under one day (dateDifference 0 or less) read Dim_Date_Hour instead of Dim_Date.
        // The swap replaces the text in the finished script.
        if (dateDifference < 1) {
            // The replace covers every occurrence in the whole script, including text returned by
            // the date helpers.
            String tableChange = countQuery.toString().replace("Dim_Date", "Dim_Date_Hour");
            // Writes the replaced text back into the same builder so the archive step below
            // receives it.
            countQuery.replace(0, countQuery.length(), tableChange);
        }

        // The archive rewrite runs after the table swap, so it sees Dim_Date_Hour when the swap
        // applied; its returned builder replaces the local reference.
        countQuery = reportUtility.turnQueryIntoArchive(countQuery, request);
        // Logs the full generated SQL at debug level.
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds the list script. After the prologue and CTE come "SELECT * FROM ( SELECT TOP n" with
     * the outer month columns and queryBegin, then the starter and end halves, each also limited
     * by TOP n, then the outer GROUP BY and ORDER BY from arranger.
     */
    private StringBuilder meetingQueryDelegator(CallListReportRequest request) {
        
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // timeRange comes from dateDiff, a separate helper from dayDiff, and is used only for the
        // TOP row count.
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // The same day count selects the date-part expression used in both halves' select and
        // group by.
        String datePart = dateReportUtility.getDatePartString(dateDifference);

        // The TOP count is derived from the paging length and start plus both day measures. This
        // one builder is appended in three places, so the outer select and each half share one
        // limit.
        StringBuilder top_query = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));
        // Starter and end filter text built from the request by FilterSelector.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // " SELECT * FROM (" opens the derived table that arranger "endComs" closes as ") coms";
        // arranger "end" then appends its ORDER BY.
        query.append(setTempTableBegin)
             .append(select).append("* FROM (")
             .append(select).append(top_query)
             .append(arranger(dateDifference, "begin", datePart))
             .append(queryBegin);
             
        // Starter half: calls grouped under the call's starter department. After the joins come
        // the starter filter text, the range condition (with WHERE turned into AND) and " AND ",
        // then getMeetingWhereClauses. That clause list always begins with the BETWEEN on the
        // request bounds, because both bounds were already dereferenced by split above, so the "
        // AND " always has a right-hand operand. The end half repeats the chain with the end
        // fragments.
        query.append(select).append(top_query).append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(starterInternalBaseQuery).append(internalStarterJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("starter"))
                .append(clauses.getInternalStarter().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND ")).append(" AND ")
                .append(getMeetingWhereClauses(request)).append(getExcludeCompanyQuery(request)).append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request)).append(getExcludeUserQuery(request))
                .append(arranger(dateDifference, "innerGroupByStarter", datePart))
                .append(union).append(select).append(top_query)
                .append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(endInternalBaseQuery).append(internalEndJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("end"))
                .append(clauses.getInternalEnd().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND ")).append(" AND ")
                .append(getMeetingWhereClauses(request)).append(getExcludeCompanyQuery(request)).append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request)).append(getExcludeUserQuery(request))
                .append(arranger(dateDifference, "innerGroupByEnd", datePart));
              
             // " )com " closes the union. arranger "endComs" groups by department, date and id
             // (plus Month and MonthName for 1 to 366 days) and closes coms, and "end" sorts by
             // department, then date.
             query.append(" )com ").append(arranger(dateDifference, "endComs", datePart))
                 .append(arranger(dateDifference, "end", datePart));

        // Same hourly table swap as in the count builder, for spans under one day.
        if (dateDifference < 1) {
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            query.replace(0, query.length(), tableChange);
        }

        // The archive rewrite applies to the whole list script after the swap.
        query = reportUtility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds an ORDER BY body for the list columns. A null index sorts by departmentname desc.
     * With a valid keyword, indexes 0 to 4 pick p2pcount, p2pduration, multicount, multiduration
     * and totalcount, and any other index falls back to totalduration desc. For example, (2,
     * "ASC") gives " multicount ASC", while (2, "up") gives " totalduration desc".
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();

        if (Objects.isNull(orderColumnIndex)) {
            // then set default
            orderByBuild.append(" departmentname desc");
        } else {
            // The keyword is accepted only as asc or desc in any letter case and is then appended
            // exactly as given, so no other text reaches the SQL.
            if (Objects.nonNull(orderSortKeyword)
                    && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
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
                        // An index above 4 or below 0 ignores the keyword and sorts descending.
                        orderByBuild.append(" totalduration desc");
                        break;
                }
            } else {
                orderByBuild.append(" totalduration desc");
            }
        }
        return orderByBuild;
    }

    /**
     * Returns span-dependent SQL text for the named slot. Every branch tests 1 <= dateDifference <
     * 367. Inside that range, month columns are selected, grouped and sorted; outside it (0 or
     * less, or 367 and more) only the date part is used. For example, 30 days gives " MonthName,
     * Month," at "begin", while 400 days gives " '-' AS MonthName," so the row mapper still finds
     * MonthName. An unknown slot name yields an empty string.
     */
    private String arranger(Integer dateDifference, String query, String datePart) {
        StringBuilder arrangedQueryPart = new StringBuilder();
        switch (query) {
            case "begin":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " MonthName, Month,";
                } else {
                    return " '-' AS MonthName,";
                }
            // The inner month columns carry the names that the outer "begin" text and GROUP BY
            // refer to. Outside the range nothing is added, and only the outer "-" placeholder
            // exists.
            case "inner":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " d.MonthName AS MonthName, d.Month AS Month,";
                } else {
                    return "";
                }
            // The date part's "AS date" alias is removed so the same expression can be grouped.
            // Grouping also by starter user and site leaves one union row per department, date,
            // user and site, which is what the count query's rcount counts.
            case "innerGroupByStarter":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, ").append(datePart.replace("AS date", "")).append("  ints.STARTERUSERID, ints.STARTERSITEID,  ").append(innerGroupByEnd).toString();
                } else {
                    return arrangedQueryPart.append(innerGroupByStart).append(datePart.replace("AS date", "")).append("  ints.STARTERUSERID, ints.STARTERSITEID , ").append(innerGroupByEnd).toString();
                }
            // End-side grouping uses the call's end user and site from the inte alias.
            case "innerGroupByEnd":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, ").append(datePart.replace("AS date", "")).append("  inte.ENDUSERID, inte.ENDSITEID ,  ").append(innerGroupByEnd).toString();
                } else {
                    return arrangedQueryPart.append(innerGroupByStart).append(datePart.replace("AS date", "")).append("  inte.ENDUSERID, inte.ENDSITEID ,  ").append(innerGroupByEnd).toString();
                }
            // Count-style grouping puts the side's joins before the GROUP BY. Unlike the
            // innerGroupBy branches, nothing follows the date part: no user, site or department id
            // columns.
            case "innerGroupByCountStarter":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(getJoins("starter")).append(innerGroupByStart).append(" Month, MonthName, ").append(datePart.replace("AS date", "")).toString();
                } else {
                    return arrangedQueryPart.append(getJoins("starter")).append(innerGroupByStart).append(datePart.replace("AS date", "")).toString();
                }
            case "innerGroupByCountEnd":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(getJoins("end")).append(innerGroupByStart).append(" Month, MonthName, ").append(datePart.replace("AS date", "")).toString();
                } else {
                    return arrangedQueryPart.append(getJoins("end")).append(innerGroupByStart).append(datePart.replace("AS date", "")).toString();
                }
            // Sort text: month then date inside the range, date alone outside it.
            case "outerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " Month, date ASC";
                } else {
                    return " date ASC";
                }
            // Closes the coms derived table. Month columns are grouped only in the range where the
            // inner halves selected them.
            case "endComs":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " GROUP BY com.departmentname, com.Month, com.date, com.MonthName,  com.departmentid ) coms  ";
                } else {
                    return arrangedQueryPart.append(" GROUP BY com.departmentname, com.date,  com.departmentid ) coms ").toString();
                }
            // Final ordering, which keeps each department's rows together with their dates
            // ascending.
            case "end":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return "  order by coms.departmentname, coms.Month, coms.date ASC ";
                } else {
                    return arrangedQueryPart.append("order by coms.departmentname ASC, coms.date ASC ").toString();
                }
            default:
                return "";
        }
    }

    /**
     * Constructor injection of JdbcTemplate and the three utilities; as the only constructor,
     * Spring uses it to create the bean.
     */
    public MeetingListReportDepartmentRepository(final JdbcTemplate jdbcTemplate,
                                           final DateTimeUtility dateTimeUtility,
                                           final DateReportUtility dateReportUtility,
                                           final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
        this.reportUtility = reportUtility;
    }

    /**
     * Joins one half's calls to their department, to tmpMeetingDepartment by call id and to
     * Devices by the meeting's ENDDEVICE name. Only "end" selects the inte aliases; any other
     * value uses ints. As inner joins, they drop calls linked to no meeting and meetings whose
     * ENDDEVICE matches no DEVICENAME, and they add a row for each matching device. The dev alias
     * created here is what the device filters in getMeetingWhereClauses refer to.
     */
    public String getJoins(String xCallType) {
        if (xCallType.contentEquals("end")) {
            return " JOIN Department dep ON dep.DEPARTMENTID=inte.ENDDEPTID JOIN tmpMeetingDepartment on tmpMeetingDepartment.XXCALLSID = inte.ID " +
                    " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingDepartment.ENDDEVICE ";
        } else {
            return " JOIN Department dep ON dep.DEPARTMENTID=ints.STARTERDEPTID JOIN tmpMeetingDepartment ON tmpMeetingDepartment.XXCALLSID = ints.ID " +
                    " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingDepartment.ENDDEVICE ";
        }
    }

    /**
     * Returns an extra AND condition that drops meetings involving any excluded user. With a null
     * list it returns two spaces, so the caller can append it either way. For TYPE 2, each call of
     * the meeting contributes its starter user when that equals the meeting's STARTERUSERID, and
     * its end user otherwise. For TYPE 1, both users of every call are checked. Rows whose TYPE is
     * neither 1 nor 2 match neither branch and are dropped whenever the list is given.
     */
    public String getExcludeUserQuery(final CallListReportRequest request){
        //EXCLUDE USERS

        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if(request.getExcludeUsersId() != null) {

            // The id text from separatedCommaValueInListInt is inserted three times, once for each
            // IN list.
            clause.append(" AND ((tmpMeetingDepartment.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID FROM Meetingxcalls " +
                    "mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingDepartment.ID) a " +
                    "WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))) " +
                    "OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS( " +
                    "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append(")" +
                    " OR inte1.ENDUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))))) ");

        }

        return clause.toString();
    }

    /**
     * Company form of the same pattern. TYPE 2 takes each call's starter or end company by the
     * same STARTERUSERID match, and TYPE 1 checks both companies of every call; a null list yields
     * two spaces.
     */
    public String getExcludeCompanyQuery(final CallListReportRequest request){
        //EXCLUDE COMPANIES
        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if(request.getExcludeCompaniesId() != null) {
            clause.append(" AND ((tmpMeetingDepartment.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN inte1.STARTERCOMPANYID " +
                    "ELSE inte1.ENDCOMPANYID END AS EXTDEPID " +
                    "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 on mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 on m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                    .append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS( " +
                    "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append(") " +
                    "OR inte1.ENDCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))))) ");
        }
        return clause.toString();
    }


    /**
     * Department form of the exclude pattern, using STARTERDEPTID and ENDDEPTID. All four exclude
     * helpers name the picked id EXTDEPID, whatever kind of id it is.
     */
    public String getExcludeDepartmentQuery(final CallListReportRequest request){
        //EXCLUDE DEPARTMENTS
        StringBuilder clause = new StringBuilder();
        clause.append("  ");

        if(request.getExcludeDepartmentsId() != null) {
            clause.append(" AND " +
                    " ((tmpMeetingDepartment.TYPE = 2 AND" +
                    " NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID" +
                    " THEN inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID" +
                    " FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID" +
                    " WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                    .append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS(" +
                            "  SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                            "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append(")" +
                            " OR inte1.ENDDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))))) ");

        }

        return clause.toString();
    }

    /**
     * Site form of the exclude pattern, using STARTERSITEID and ENDSITEID.
     */
    public String getExcludeSiteQuery(final CallListReportRequest request){
        //EXCLUDE SITE
        StringBuilder clause = new StringBuilder();
        clause.append("  ");
        if(request.getExcludeSitesId() != null) {
            clause.append(" AND" +
                    " ((tmpMeetingDepartment.TYPE = 2 AND" +
                    " NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID" +
                    " THEN inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID" +
                    " FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID" +
                    " WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                    .append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS(" +
                            " SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                            "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append(")" +
                            " OR inte1.ENDSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))))) ");

        }
        return clause.toString();
    }

    /**
     * Builds the meeting-level filter conditions joined by AND, with no leading AND. addFirstAND
     * records whether anything has been written, so each later block knows whether to prefix " AND
     * ". The blocks run in a fixed order: bounds, date ranges, weekdays, durations, company, site,
     * department and user lists and searches, attendee count, device filters, exclusions, then the
     * site-count filter. With only the bounds set, the result is a single BETWEEN condition.
     */
    private String getMeetingWhereClauses(final CallListReportRequest request) {

        StringBuilder clause = new StringBuilder("");
        Boolean addFirstAND = false;

        // The bounds are compared as quoted text, with quotes doubled by escapeLiteral, which
        // leaves the date conversion to the database.
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append(" (").append(" tmpMeetingDepartment.STARTDATETIME BETWEEN '").append(escapeLiteral(request.getDateStart())).append("' AND '")
                    .append(escapeLiteral(request.getDateEnd())).append("') ");
            addFirstAND = Boolean.TRUE;
        }

        // Several ranges are ORed inside one parenthesis; two ranges give "( ... BETWEEN ... OR
        // ... BETWEEN ...) ".
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            clause.append((addFirstAND) ? " AND " : "").append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) clause.append(" OR ");
                clause.append(" tmpMeetingDepartment.STARTDATETIME BETWEEN '")
                        .append(escapeLiteral(request.getDateRanges().get(i).getStartDate()))
                        .append("' AND '").append(escapeLiteral(request.getDateRanges().get(i).getEndDate())).append("'");
            }
            clause.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        // Maps DATEPART(WEEKDAY) through ((w + 5) % 7) + 1. With DATEFIRST 7 (Sunday 1, Monday 2),
        // Monday becomes 1 and Sunday 7: (2 + 5) % 7 + 1 = 1 and (1 + 5) % 7 + 1 = 7. Each
        // requested day passes through numericLiteral.
        if (!CollectionUtils.isEmpty(request.getDays())) {
            clause.append((addFirstAND) ? " AND " : "")
                .append(" ((((DATEPART(WEEKDAY, tmpMeetingDepartment.STARTDATETIME) + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getDays().get(i)));
            }
            clause.append(")) ");
            addFirstAND = Boolean.TRUE;
        }

        // The duration limits apply to the meeting's TOTALDURATION, not to a single call's
        // DURATION.
        if (Objects.nonNull(request.getCallDurationMin())) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append(" tmpMeetingDepartment.TOTALDURATION >= ").append(numericLiteral(request.getCallDurationMin())).append(") ");
            addFirstAND = Boolean.TRUE;
        }

        // A maximum of -1 means no upper limit. Integer.parseInt throws NumberFormatException for
        // text that is not a whole number, before numericLiteral is reached.
        if (Objects.nonNull(request.getCallDurationMax()) && Integer.parseInt(request.getCallDurationMax()) != -1) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append(" tmpMeetingDepartment.TOTALDURATION <= ").append(numericLiteral(request.getCallDurationMax())).append(") ");
            addFirstAND = Boolean.TRUE;
        }

        // Keeps a meeting when its ID is among the meetings linked to Internalcalls rows picked by
        // the STARTERCOMPANYID and ENDCOMPANYID lists. The ids are written twice, once for each
        // column, and the closing ")))))" balances the parentheses opened here.
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                            "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                            "AND STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getCompanies().get(i)));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDCOMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getCompanies().get(i)));
            }
            clause.append(")))))");
            addFirstAND = Boolean.TRUE;
        }

        //COMPANY SRC FILTER CONDITION FOR LIST VIEW
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            // Each search entry becomes a LIKE on COMPANYNAME, ORed with the others, or with a
            // leading "!" a NOT LIKE, ANDed with the others. The two groups are then combined with
            // AND in a subquery over Company. Every entry lands in one group, and length > 1 means
            // a group grew past its opening "(". For example, ["Ac%", "!%Test%"] gives
            // (COMPANYNAME LIKE 'Ac%' ...) AND (COMPANYNAME NOT LIKE '%Test%' ...).
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company WHERE (");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                } else {
                    appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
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
            // The matched company ids feed both the STARTERCOMPANYID and the ENDCOMPANYID test, so
            // the search subquery text appears twice.
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                    "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                    "AND STARTERCOMPANYID").append(" IN (").append(searchString).append("))")
                    .append(" OR ENDCOMPANYID").append(" IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = Boolean.TRUE;
        }

        // Site id list, built the same way as the company list block but on STARTERSITEID and
        // ENDSITEID.
        if (!CollectionUtils.isEmpty(request.getSites())) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                            "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                            "AND STARTERSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getSites().get(i)));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getSites().get(i)));
            }
            clause.append(")))))");
            addFirstAND = Boolean.TRUE;
        }

        //SITE SRC FILTER CONDITION FOR LIST VIEW
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            // Site searches pass isCompanySrc false, so each pattern gets a "%, " prefix and
            // matches the part of SITENAME after a comma and space; "!Lab%" becomes SITENAME NOT
            // LIKE '%, Lab%'.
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
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                            "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                            "AND STARTERSITEID").append(" IN (").append(searchString).append("))")
                    .append(" OR ENDSITEID").append(" IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = Boolean.TRUE;
        }

        // Department id list, built the same way but on STARTERDEPTID and ENDDEPTID.
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                            "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                            "AND STARTERDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getDepartments().get(i)));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getDepartments().get(i)));
            }
            clause.append(")))))");
            addFirstAND = Boolean.TRUE;
        }

        //DEPARTMENT SRC FILTER CONDITION FOR LIST VIEW
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            // Department searches also get the "%, " prefix, so they match the text after the
            // comma, the same part getMeetingList keeps when trimming names.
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
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                    "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                    "AND STARTERDEPTID").append(" IN (").append(searchString).append("))")
                    .append(" OR ENDDEPTID").append(" IN (").append(searchString).append("))");
            clause.append("))))");
            addFirstAND = Boolean.TRUE;
        }

        // User id list checked against the calls' STARTERUSERID and ENDUSERID.
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            clause.append((addFirstAND) ? " AND " : "")
                    .append("(").append("tmpMeetingDepartment.ID IN (SELECT MEETINGID FROM Meetingxcalls WHERE XXCALLSID IN ((SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN " +
                            "(SELECT XXCALLSID FROM Meetingxcalls WHERE Meetingxcalls.MEETINGID = tmpMeetingDepartment.ID) " +
                            "AND STARTERUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getUsers().get(i)));
            }
            clause.append(") ");

            clause.append(" OR ").append("ENDUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) clause.append(",");
                clause.append(numericLiteral(request.getUsers().get(i)));
            }
            clause.append(")))))");
            addFirstAND = Boolean.TRUE;
        }

        //USER SRC FILTER CONDITION FOR LIST VIEW
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            // User searches compare the CTE's FIRSTNAME (end user for TYPE 1, starter user for
            // TYPE 2) directly, with no "%, " prefix and no subquery. The "!" is stripped and
            // quotes are doubled inline. searchString starts with an extra "( " that the ") "
            // below closes.
            clause.append((addFirstAND) ? " AND " : "");
            StringBuilder searchString = new StringBuilder("( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
                    notLikeCondition.append("tmpMeetingDepartment.FIRSTNAME NOT LIKE '").append(src.substring(1).replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("tmpMeetingDepartment.FIRSTNAME LIKE '").append(src.replace("'", "''"))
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
            clause.append(searchString).append(") ");
            addFirstAND = Boolean.TRUE;
        }

        // Attendee bounds on NUMOFATTENDEE. Min 2 and max 5 give "(
        // tmpMeetingDepartment.NUMOFATTENDEE >= 2 AND tmpMeetingDepartment.NUMOFATTENDEE <=5)";
        // either bound also works alone.
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            clause.append((addFirstAND) ? " AND " : "");
            clause.append("(");
            if (request.getUnitMin() != null) {
                clause.append(" tmpMeetingDepartment.NUMOFATTENDEE >= ").append(numericLiteral(request.getUnitMin()));
            }
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    clause.append(" AND ");
                }
                clause.append("tmpMeetingDepartment.NUMOFATTENDEE <=").append(numericLiteral(request.getUnitMax()));
            }
            clause.append(")");
            addFirstAND = Boolean.TRUE;
        }

        // The device filters use the dev alias, which exists only because getJoins joins Devices
        // in each half; separatedCommaValueInListLikeString produces the name condition text.
        if (request.getDeviceNames() != null) {
            clause.append((addFirstAND) ? " AND " : "");
            clause.append("(");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getDeviceNames(), " dev.DEVICENAME "));
            clause.append(") ");
            addFirstAND = Boolean.TRUE;
        }

        // The device condition and model filters compare dev.CONDITION and dev.DEVICEMODELID.
        if (request.getDeviceCondition() != null) {
            clause.append((addFirstAND) ? " AND " : "");
            clause.append("(");
            clause.append("dev.CONDITION=").append(numericLiteral(request.getDeviceCondition())).append(" )");
            addFirstAND = Boolean.TRUE;
        }

        if (request.getDeviceModels() != null) {
            clause.append((addFirstAND) ? " AND " : "");
            clause.append("(dev.DEVICEMODELID in (").append(ReportUtility.separatedCommaValueInListInt(request.getDeviceModels())).append("))");
            addFirstAND = Boolean.TRUE;
        }

        // EXCLUDE USER
        if (request.getExcludeUsersId() != null) {
            // Same exclusion condition as getExcludeUserQuery, but prefixed through addFirstAND
            // rather than a fixed leading AND; the three blocks below follow the same pattern for
            // departments, sites and companies.
            clause.append((addFirstAND)? " AND " : "");
            clause.append(" ((tmpMeetingDepartment.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID " +
                    "THEN inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                    .append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS( " +
                    "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append(")" +
                    " OR inte1.ENDUSERID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId())).append("))))) ");
            addFirstAND = Boolean.TRUE;
        }

        // EXCLUDE DEPARTMENTS
        if (request.getExcludeDepartmentsId() != null) {
            clause.append((addFirstAND)? " AND " : "");
            clause.append(" ((tmpMeetingDepartment.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID " +
                    "THEN inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (")
            	.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
            	.append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS( " +
                    "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append(")" +
                    " OR inte1.ENDDEPTID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId())).append("))))) ");
            addFirstAND = Boolean.TRUE;
        }

     // EXCLUDE SITES
        if (request.getExcludeSitesId() != null) {
            clause.append((addFirstAND)? " AND " : "");
            clause.append(" ((tmpMeetingDepartment.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID " +
                    "THEN inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (")
            .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
            .append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS( " +
                    "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append(")" +
                    " OR inte1.ENDSITEID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId())).append("))))) ");
            addFirstAND = Boolean.TRUE;
        }
        
     // EXCLUDE COMPANY
        if (request.getExcludeCompaniesId() != null) {
            clause.append((addFirstAND)? " AND " : "");
            clause.append(" ((tmpMeetingDepartment.TYPE = 2 AND NOT EXISTS(SELECT * FROM (SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID " +
                    "THEN inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID WHERE m2.ID = tmpMeetingDepartment.ID) a WHERE a.EXTDEPID IN (")
            .append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
            .append("))) OR (tmpMeetingDepartment.TYPE = 1 AND NOT EXISTS( " +
                    "SELECT * FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID AND (inte1.STARTERCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append(")" +
                    " OR inte1.ENDCOMPANYID IN (").append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId())).append("))))) ");
            addFirstAND = Boolean.TRUE;
        }
        
     // Same-Site Filter
        if (request.getSameSite() != null && request.getSameSite() == 1) {
            // Applies only when sameSite is 1. TYPE 2 meetings pass when their calls have more
            // than one distinct STARTERSITEID. TYPE 1 meetings pass when some call's STARTERSITEID
            // differs from its ENDSITEID, which the CASE marks as 2. A TYPE 1 meeting whose calls
            // all start and end on the same site is dropped.
            clause.append((addFirstAND)? " AND " : "");
            clause.append(" ((tmpMeetingDepartment.TYPE = 2 AND EXISTS(SELECT * FROM (SELECT COUNT(DISTINCT inte1.STARTERSITEID) AS SAMESITECOUNT " +
                    "FROM Meetingxcalls mxc2 JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID) samesitetbl WHERE samesitetbl.SAMESITECOUNT > 1)) " +
                    "OR (tmpMeetingDepartment.TYPE = 1 AND EXISTS( " +
                    "SELECT * FROM ( " +
                    "SELECT CASE WHEN inte1.STARTERSITEID = inte1.ENDSITEID " +
                    "THEN 1 ELSE 2 " +
                    "END AS SAMESITECOUNT " +
                    "FROM Meetingxcalls mxc2 " +
                    "JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID " +
                    "JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID " +
                    "WHERE m2.ID = tmpMeetingDepartment.ID ) a WHERE a.SAMESITECOUNT >1 ))) ");
            addFirstAND = Boolean.TRUE;
        }

        return clause.toString();

    }

    /**
     * Adds one positive search term, ORed after the first one. Company terms are used as written,
     * while other columns get a "%, " prefix, so "Lab%" on SITENAME becomes SITENAME LIKE '%,
     * Lab%'. Quotes are doubled, and the collation makes the match case- and accent-insensitive.
     */
    private static void appendSrcLikeCondition(StringBuilder condition, String srcString, String nameColumn,
            boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" OR ");
        }
        condition.append(nameColumn).append(" LIKE '").append((isCompanySrc) ? "" : "%, ").append(srcString.replace("'", "''"))
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Adds one negated term, ANDed after the first one, once the leading "!" that routed it here
     * is removed; the prefix and quoting are the same as in appendSrcLikeCondition.
     */
    protected static void appendSrcNotLikeCondition(StringBuilder condition, String srcString, String nameColumn,
            boolean isCompanySrc) {
        if (condition.length() > 1) {
            condition.append(" AND ");
        }
        srcString = srcString.substring(1);
        condition.append(nameColumn).append(" NOT LIKE '").append((isCompanySrc) ? "" : "%, ").append(srcString.replace("'", "''"))
                .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");

    }

    /**
     * Doubles single quotes for a SQL string literal, so a'b becomes a''b; a null value becomes
     * the text null.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Normalises a value through BigDecimal: " 15 " gives 15 and 1e3 gives 1000. Text that is not
     * a number throws NumberFormatException, so only digits, a minus sign and a decimal point
     * reach the SQL.
     */
    private static String numericLiteral(Object value) {
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }
}
