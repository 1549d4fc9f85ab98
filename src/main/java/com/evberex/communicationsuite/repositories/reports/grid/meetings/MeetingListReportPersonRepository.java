/*
 * Builds and runs SQL Server report queries that total, per person, the meetings they took part
 * in. Meetings of TYPE 1 are counted as point-to-point and TYPE 2 as multi-party, each with counts
 * and durations per date bucket. A common table expression (tmpMeetingPerson) joins each meeting
 * to its linked internal calls. Each report query unions a half that credits the call starter with
 * a half that credits the call end party, and both halves are joined against a date dimension.
 * getMeetingList and getTotal each build their SQL through a private delegator that combines the
 * fixed fragment fields, range-dependent pieces from arranger, and filter text from
 * getMeetingWhereClauses and the getExclude methods, then map the result rows. The request's day
 * span picks hourly buckets (under one day), month columns (1 to 366 days) or no month columns
 * (367 days or more).
 */
package com.evberex.communicationsuite.repositories.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings.IMeetingListReportPersonRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * The person report data access object. It sends SQL queries to DB and receives data.
 */

@Repository
public class MeetingListReportPersonRepository implements IMeetingListReportPersonRepository, LoggerSupport {

	/**
	 * Collaborators assigned once in the constructor. dateTimeUtility measures the request's span,
	 * dateReportUtility supplies the date-part, TOP and date-bound SQL fragments, and
	 * reportUtility applies the final turnQueryIntoArchive rewrite to each finished query.
	 */
	private JdbcTemplate jdbcTemplate;
	private DateTimeUtility dateTimeUtility;
	private DateReportUtility dateReportUtility;
	private ReportUtility reportUtility;
	
	/**
	 * The SQL fragment fields from here down are shared by every call on this bean. They are only
	 * ever appended into new builders and never edited in place. Changing one of them at runtime
	 * would alter every later query.
	 */
	private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    
    /**
     * Opens the query with the CTE tmpMeetingPerson, giving one row per meeting and linked call.
     * The RIGHT JOINs keep a meeting even when it has no linked call, and ISNULL turns the missing
     * call columns into empty strings. ATTENDEES names the end user, site and department of the
     * call for TYPE 1 and the starter side for TYPE 2. The department part is the text after the
     * first comma, trimmed; with no comma PATINDEX gives 0, so the whole name is kept. VIDEOCODEC
     * maps the stored codes '100', '101' and '103' to labels and passes any other value through.
     */
    private final StringBuilder setTempTableBegin = new StringBuilder(
    		"WITH tmpMeetingPerson AS "
    		+ "(SELECT ISNULL(Meetings.ID, '') AS ID, "
			+ "ISNULL(Meetingxcalls.XXCALLSID, '') AS XXCALLSID, "
			
			+ "CASE WHEN Meetings.TYPE = 1 THEN "
            + "ISNULL( "
            + "(SELECT CONCAT("
            + "(SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.ENDUSERID), "
            + "' /  ', "
            + "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.ENDSITEID = Sites.SITEID), "
            + "' / ', "
            + "(SELECT "
            + "TRIM(SUBSTRING(Department.DEPARTMENTNAME, "
            + "PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, "
            + "LEN(Department.DEPARTMENTNAME) + 1)) "
            + "FROM Department WHERE Internalcalls.ENDDEPTID = Department.DEPARTMENTID)) "
            + "WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') "

            + "WHEN Meetings.TYPE = 2 THEN "
            + "ISNULL( "
            + "(SELECT CONCAT("
            + "(SELECT Users.FIRSTNAME FROM Users WHERE Users.USERID = Internalcalls.STARTERUSERID), "
            + "' /  ', "
            + "(SELECT Sites.SITENAME FROM Sites WHERE Internalcalls.STARTERSITEID = Sites.SITEID), "
            + "' / ', "
            + "(SELECT "
            + "TRIM(SUBSTRING(Department.DEPARTMENTNAME, "
            + "PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, "
			+ "LEN(Department.DEPARTMENTNAME) + 1)) "
            + "FROM Department WHERE Internalcalls.STARTERDEPTID = Department.DEPARTMENTID)) "
            + "WHERE Internalcalls.ID = Meetingxcalls.XXCALLSID), '') "
            + "ELSE 'ELSE' "
            + "END AS ATTENDEES, "

            + "ISNULL(Internalcalls.STARTDATETIME, '') AS STARTDATETIME, "
            + "ISNULL(Internalcalls.DURATION, '') AS DURATION, "
            + "CASE WHEN Internalcalls.VIDEOCODEC = '100' THEN 'H.261' WHEN Internalcalls.VIDEOCODEC = '101'"
            + " THEN 'H.263' WHEN Internalcalls.VIDEOCODEC = '103' THEN 'H.264' "
            + "ELSE ISNULL(Internalcalls.VIDEOCODEC, '') END AS VIDEOCODEC, "
            + "ISNULL(Internalcalls.CDRFIELDCHARF, '') AS CDRFIELDCHARF, "
			+ "Meetings.TYPE as TYPE, "
			+ "Meetings.TOTALDURATION as TOTALDURATION, "
			+ " Meetings.ENDDEVICE as ENDDEVICE, "
			+ "Meetings.NUMOFATTENDEE as NUMOFATTENDEE"
			+ " FROM Internalcalls RIGHT JOIN "
			+ "(SELECT Meetingxcalls.XXCALLSID, Meetingxcalls.MEETINGID "
			+ "FROM Meetingxcalls) Meetingxcalls "
			+ "ON Meetingxcalls.XXCALLSID = Internalcalls.ID RIGHT JOIN "
			+ "(SELECT ID, TYPE, TOTALDURATION, ENDDEVICE, NUMOFATTENDEE "
			+ "from Meetings) Meetings "
			+ "ON Meetings.ID = Meetingxcalls.MEETINGID ) ");
	
	/**
	 * Outer select list placed after "SELECT TOP n" and the month columns from arranger("begin").
	 * It re-sums the per-role rows of the inner union, which is aliased com, so that a person who
	 * appears both as starter and as end party gets one row per date bucket. ISNULL makes a
	 * missing sum count as 0.
	 */
	private final StringBuilder queryBegin = new StringBuilder(" com.username AS username, "
			+ "com.title as title, "
			+ "com.recordNo as recordNo, com.date AS date, organization AS organization, "
	        + "SUM(ISNULL(com.p2pcount, 0)) AS p2pcount, "
	        + "SUM(ISNULL(com.p2pduration, 0)) AS p2pduration, "
	        + "SUM(ISNULL(com.multicount, 0)) AS multicount, "
	        + "SUM(ISNULL(com.multiduration, 0)) AS multiduration, "
	        + "SUM(ISNULL(com.totalcount, 0)) AS totalcount, "
	        + "SUM(ISNULL(com.totalduration, 0)) AS totalduration, "
	        + "com.userid  AS userid FROM ( ");

	/**
	 * Select list of the starter half of the union, continued after the date part and month
	 * columns. organization is the site name, a comma, then the department name after its first
	 * comma. For example, site "Paris" and department "Sales, North" give "Paris, North". Type 1
	 * and type 2 rows are split into separate counts and duration sums.
	 * COUNT(tmpMeetingPerson.TYPE) counts every joined meeting row that has a type. The list ends
	 * with FROM Dim_Date d, so the matching join fragment has to follow it.
	 */
	private final StringBuilder starterInternalBaseQuery = new StringBuilder(
			"  us.FIRSTNAME AS username, us.TITLE as title, us.EMPLOYEERECORDNUMBER as recordNo, "
			+ "si.SITENAME + ', ' + "
			+ "TRIM(SUBSTRING(dep.DEPARTMENTNAME, "
			+ "PATINDEX('%,%', dep.DEPARTMENTNAME) + 1, "
			+ "LEN(dep.DEPARTMENTNAME) + 1)) " 
			+ "AS organization, "
			+ "SUM(CASE WHEN tmpMeetingPerson.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount, "
			+ "SUM(CASE WHEN tmpMeetingPerson.TYPE = 1 THEN tmpMeetingPerson.TOTALDURATION ELSE 0 END) AS p2pduration, "
			+ "SUM(CASE WHEN tmpMeetingPerson.TYPE = 2 THEN 1 ELSE 0 END) AS multicount, "
			+ "SUM(CASE WHEN tmpMeetingPerson.TYPE = 2 THEN tmpMeetingPerson.TOTALDURATION ELSE 0 END) AS multiduration, "
            + "COUNT(tmpMeetingPerson.TYPE) AS totalcount, "
			+ "SUM(tmpMeetingPerson.TOTALDURATION) AS totalduration, "
			+ "us.USERID AS userid "
			+ "FROM Dim_Date d ");

	/**
	 * Same columns as the starter list, used for the end-party half of the union. It pairs with
	 * internalEndJoinQuery and getJoins("end"), which bind the user, site and department to the
	 * call's end side through the alias inte.
	 */
	private final StringBuilder endInternalBaseQuery = new StringBuilder(
			" us.FIRSTNAME AS username, us.TITLE as title, us.EMPLOYEERECORDNUMBER as recordNo,"
			+ "si.SITENAME + ', ' + "
			+ "TRIM(SUBSTRING(dep.DEPARTMENTNAME, "
			+ "PATINDEX('%,%', dep.DEPARTMENTNAME) + 1, "
			+ "LEN(dep.DEPARTMENTNAME) + 1)) " 
			+ "AS organization, "
            + "SUM(CASE WHEN tmpMeetingPerson.TYPE = 1 THEN 1 ELSE 0 END) AS p2pcount, "
            + "SUM(CASE WHEN tmpMeetingPerson.TYPE = 1 THEN tmpMeetingPerson.TOTALDURATION ELSE 0 END) AS p2pduration, "
			+ "SUM(CASE WHEN tmpMeetingPerson.TYPE = 2 THEN 1 ELSE 0 END) AS multicount, "
			+ "SUM(CASE WHEN tmpMeetingPerson.TYPE = 2 THEN tmpMeetingPerson.TOTALDURATION ELSE 0 END) AS multiduration, "
            
            + "COUNT(tmpMeetingPerson.TYPE) AS totalcount, "
			+ "SUM(tmpMeetingPerson.TOTALDURATION) AS totalduration, "
			+ "us.USERID AS userid "
			+ "FROM Dim_Date d ");

	/**
	 * Left-joins calls to date rows from the bucket start onward. The upper bound is left open and
	 * is completed by getArrangedDateAddString mode 2, which is appended right after this
	 * fragment, so nothing may be inserted between them.
	 */
	private final StringBuilder internalStarterJoinQuery = new StringBuilder(
			" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

	/**
	 * End-party counterpart of the starter join, with the alias inte that getJoins("end") and the
	 * innerGroupByEnd branch of arranger refer to.
	 */
	private final StringBuilder internalEndJoinQuery = new StringBuilder(
			" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

	/**
	 * Shared opening of the inner GROUP BY. arranger places the month columns, the date expression
	 * and the role-specific columns between this fragment and innerGroupByEnd.
	 */
	private final StringBuilder innerGroupByStart = new StringBuilder(" GROUP BY us.USERNAME, us.TITLE, us.EMPLOYEERECORDNUMBER,");

	/**
	 * Closing column of every inner GROUP BY. It carries no trailing comma, so it must always be
	 * the last column appended.
	 */
	private final StringBuilder innerGroupByEnd = new StringBuilder(" us.USERID ");

    /**
     * Wrapper for the totals query. Each person's union rows are summed into one total. rcount is
     * COUNT(*) over those rows, which means one per date bucket and role the person appears in.
     */
    private final StringBuilder countBegin = new StringBuilder(" SELECT tmp.username, COUNT(*) AS rcount, "
            + "SUM(tmp.p2pcount) AS p2pcount, "
            + "SUM(tmp.p2pduration) AS p2pduration, "
			+ "SUM(tmp.multicount) AS multicount, "
			+ "SUM(tmp.multiduration) AS multiduration, "
            + "SUM(tmp.totalcount) AS totalcount, "
			+ "SUM(tmp.totalduration) AS totalduration FROM ( ");
    
    /**
     * Gets meeting list.
     *
     * @param request the request
     * @return the meeting list
     */
    @Override
	public List<MeetingListReportEntity> getMeetingList(final CallListReportRequest request) {
		// Assembles the full list query. The request's filter values are already written into this
		// SQL text, so the query runs without bind parameters.
		String query = meetingQueryDelegator(request);

		// Maps each row into a report entity. MonthName is a real month only for spans of 1 to 366
		// days; otherwise arranger("begin") fills it with '-'. title and recordNo are checked with
		// getObject first, so a SQL NULL stays null and is not read through getString.
		return jdbcTemplate.query(query, (resultSet, rowNum) -> MeetingListReportEntity.builder()
				.userName(resultSet.getString("username"))
				.month(resultSet.getString("MonthName"))
				.organization(resultSet.getString("organization"))
				.date(resultSet.getInt("date"))
				.p2pCount(resultSet.getLong("p2pcount"))
                .p2pDuration(resultSet.getLong("p2pduration"))
                .multiCount(resultSet.getLong("multicount"))
                .multiDuration(resultSet.getLong("multiduration"))
                .totalCount(resultSet.getLong("totalcount"))
                .totalDuration(resultSet.getLong("totalduration"))
                .userId(resultSet.getLong("userid"))
                    .title(resultSet.getObject("title") == null ? null : resultSet.getString("title"))
                    .recordNo(resultSet.getObject("recordNo") == null ? null : resultSet.getString("recordNo"))
				.build());
	}

    /**
     * Gets total info of meeting list.
     *
     * @param request the request
     * @return list of total counts
     */
    @Override
    public List<CountsOfReports> getTotal(final CallListReportRequest request) {
        // Builds the totals query from the same pieces as the list query but without TOP, so the
        // sums cover every matching row rather than one page.
        StringBuilder query = reportCountDirectionQueryDelegator(request);
        // The person's username becomes the key of each CountsOfReports row, and rcount is passed
        // through as rCount.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> CountsOfReports.builder()
                .key(resultSet.getString("username"))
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
     * Builds the count query based on time range.
     *
     * @param request the request
     * @return the sql query string
     */
    private StringBuilder reportCountDirectionQueryDelegator(final CallListReportRequest request) {
        // Condition text built from the request for both roles. getInternalStarter is used in the
        // starter half and getInternalEnd in the end half.
        var clauses = FilterSelector.createWhereClause(request);
        var countQuery = new StringBuilder();
        // The date is taken from before the first space of each bound, so a value with a date part
        // and a time part passes only the date part to the span calculations.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // The span in days drives three choices: the date-part expression, the month columns added
        // by arranger, and the switch to the hourly table below.
        String datePart = dateReportUtility.getDatePartString(dateTimeUtility.dayDiff(start[0], end[0]));
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // Builds the starter half and the end half in the same order and joins them with UNION
        // ALL, so both halves keep identical column lists. Every WHERE in the mode-3 date string
        // is rewritten to AND so that it chains onto the condition text before it instead of
        // opening a second WHERE. The literal " AND " then attaches the meeting filters, and the
        // exclusion clauses follow, each starting with its own AND. The CTE text has to come first
        // because every half refers to tmpMeetingPerson.
        countQuery.append(setTempTableBegin).append(countBegin)
                .append(select).append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(starterInternalBaseQuery)
                .append(internalStarterJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                    .append(getJoins("starter"))
                    .append(clauses.getInternalStarter().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND "))
                .append(" AND ")
                    .append(getMeetingWhereClauses(request))
                    .append(getExcludeCompanyQuery(request))
                    .append(getExcludeDepartmentQuery(request))
                    .append(getExcludeSiteQuery(request))
                    .append(getExcludeUserQuery(request))
                    .append(arranger(dateDifference, "innerGroupByStarter", datePart))
                .append(union)
                .append(select).append(datePart)
                .append(arranger(dateDifference, "inner", datePart))
                .append(endInternalBaseQuery)
                .append(internalEndJoinQuery)
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                .append(getJoins("end"))
                .append(clauses.getInternalEnd().toString())
                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND "))
                .append(" AND ")
                .append(getMeetingWhereClauses(request))
                .append(getExcludeCompanyQuery(request))
                .append(getExcludeDepartmentQuery(request))
                .append(getExcludeSiteQuery(request))
                .append(getExcludeUserQuery(request))
                .append(arranger(dateDifference, "innerGroupByEnd", datePart));
        // Grouping by username and userid merges the starter and end rows into one total per person.
        countQuery.append(") tmp").append(" GROUP BY username, userid");

        // For a span under one day the date dimension is swapped for its hourly table. Every
        // "Dim_Date" occurrence in the finished text is replaced, which at this point is only the
        // FROM of each half.
        if (dateDifference < 1) {
            var tableChange = countQuery.toString().replace("Dim_Date", "Dim_Date_Hour");
            countQuery.replace(0, countQuery.length(), tableChange);
        }
        // The archive rewrite runs last, so it sees the fully assembled and already table-swapped
        // query.
        countQuery = reportUtility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }



	/**
	 * Builds the meeting list query based on time range.
	 *
	 * @param request the request
	 * @return the sql query string
	 */
	private String meetingQueryDelegator(final CallListReportRequest request) {
		// As in the totals query, only the text before the first space of each bound feeds the
		// span calculations.
		String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // timeRange and dateDifference come from two different DateTimeUtility methods, and both
        // are passed to getTopNumber. Only dateDifference drives the query layout.
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
		String datePart = dateReportUtility.getDatePartString(dateDifference);

        // The same "TOP n" text is placed on the outer select and on both halves of the union. The
        // number is derived from the request's page length and start offset together with the two
        // span values.
        var topQuery = new StringBuilder("TOP ")
                .append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(),
                                                       dateDifference, timeRange));
        var clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Opens the nesting "WITH ... SELECT * FROM ( SELECT TOP n ... FROM (", which is closed at
        // the end. The inner union becomes com, the regrouped select becomes coms, and the
        // outermost SELECT * orders coms.
        query.append(setTempTableBegin).append(select).append("* FROM (")
            .append(select).append(topQuery)
            .append(arranger(dateDifference, "begin", datePart))
            .append(queryBegin);

            // Starter half, then UNION ALL, then end half, in the same sequence as the totals
            // query. The date part and the month columns have to line up with the columns that
            // queryBegin reads from com.
            query.append(select).append(topQuery)
                    .append(datePart)
                    .append(arranger(dateDifference, "inner", datePart))
                    .append(starterInternalBaseQuery)
                    .append(internalStarterJoinQuery)
                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                    .append(getJoins("starter"))
                    .append(clauses.getInternalStarter().toString())
                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND "))
                    .append(" AND ")
                    .append(getMeetingWhereClauses(request))
                    .append(getExcludeCompanyQuery(request))
                    .append(getExcludeDepartmentQuery(request))
                    .append(getExcludeSiteQuery(request))
                    .append(getExcludeUserQuery(request))
                    .append(arranger(dateDifference, "innerGroupByStarter", datePart))
                    .append(union)
                    .append(select).append(topQuery)
                    .append(datePart)
                    .append(arranger(dateDifference, "inner", datePart))
                    .append(endInternalBaseQuery)
                    .append(internalEndJoinQuery)
                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                    .append(getJoins("end"))
                    .append(clauses.getInternalEnd().toString())
                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end).replace("WHERE", " AND "))
                    .append(" AND ")
                    .append(getMeetingWhereClauses(request))
                    .append(getExcludeCompanyQuery(request))
                    .append(getExcludeDepartmentQuery(request))
                    .append(getExcludeSiteQuery(request))
                    .append(getExcludeUserQuery(request))
                    .append(arranger(dateDifference, "innerGroupByEnd", datePart));
            // Closes the union as com, adds the outer GROUP BY and closes coms, then adds the
            // ORDER BY. All three come from arranger for the same span, so the month columns
            // appear in each only when the span is 1 to 366 days.
            query.append(" )com ")
                    .append(arranger(dateDifference, "endComs", datePart))
                .append(arranger(dateDifference, "end", datePart));

        // Same hourly-table swap as in the totals query, applied before the site-name rewrite.
        if (dateDifference < 1) {
            var tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            query.replace(0, query.length(), tableChange);
        }

        String queryString = query.toString();
        // When company-name trimming is requested, every si.SITENAME in the text, including those
        // in GROUP BY, becomes the part after its first comma. Select and grouping therefore stay
        // consistent, and "Region, Site A" becomes "Site A". replaceAll treats the pattern as a
        // regular expression, so its dot matches any character. The totals query does not receive
        // this rewrite.
        if (request.getCompanyNameTrim()) {
            queryString = queryString.replaceAll("si.SITENAME", "TRIM(SUBSTRING(si.SITENAME, PATINDEX('%,%', si.SITENAME) + 1, " +
                    "LEN(si.SITENAME) + 1))");
        }
        // The archive rewrite runs on the finished text, after the table swap and the site-name
        // rewrite.
        queryString = reportUtility.turnQueryIntoArchive(new StringBuilder(queryString), request).toString();
        getLogger().debug("QUERY:: " + queryString);

		return queryString;
	}

    /**
     * Sorts the list in some order depending on the sorting column.
     *
     * @param orderColumnIndex the order column index
     * @param orderSortKeyword the order sort keyword
     * @return order by clause
     */
    public static StringBuilder orderByClauseForListReport(final Integer orderColumnIndex, final String orderSortKeyword) {
        // Builds the text that follows an ORDER BY keyword for a list report, with a leading space
        // and no keyword of its own.
        var orderByBuild = new StringBuilder();

        // A missing column index falls back to companyname descending, whatever the sort keyword
        // is.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" companyname desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc")
                || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Only "asc" or "desc", matched without regard to case, reaches this switch, and the
            // keyword is appended as given. For example, (3, "ASC") gives " multicount ASC".
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" organization ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" p2pcount ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" p2pduration ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" multicount ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" multiduration ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" totalcount ").append(orderSortKeyword);
                    break;
                // Any index outside 0 to 5 ignores the requested direction and sorts by
                // totalduration descending.
                default:
                    orderByBuild.append(" totalduration desc");
                    break;
            }
        } else {
            // A null or unrecognised sort keyword also falls back to totalduration descending.
            orderByBuild.append(" totalduration desc");
        }

        return orderByBuild;
    }

    /**
     * Returns the query part for the given section, depending on the date range.
     */
    private String arranger(final Integer dateDifference, final String query, final String datePart) {
        // Used only by the branches that build their fragment from several pieces; the other
        // branches return literals.
        var arrangedQueryPart = new StringBuilder();
        // Every branch returns, so no case falls through into the next. Each case tests the same
        // window, a span of 1 to 366 days. Inside it the pieces include Month and MonthName;
        // outside it, which also covers spans under one day, they leave them out.
        switch (query) {
            case "begin":
                // Outer select prefix placed before queryBegin. Outside the window MonthName
                // becomes the constant '-', so getMeetingList can always read a MonthName column.
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " MonthName, Month,";
                } else {
                    return " '-' AS MonthName,";
                }
            // Month columns for each union half, aliased so that com exposes MonthName and Month
            // to the outer select.
            case "inner":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " d.MonthName AS MonthName, d.Month AS Month,";
                } else {
                    return "";
                }
            // Inner GROUP BY for the starter half. The date part has "AS date" removed so the same
            // expression can be grouped on, and the starter's user, site and department columns
            // are added before innerGroupByEnd closes the list.
            case "innerGroupByStarter":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, ")
                            .append(datePart.replace("AS date", ""))
                            .append("  ints.STARTERUSERID, si.SITENAME,dep.DEPARTMENTNAME, us.FIRSTNAME, si.SITEAREACODE,si.SITECOUNTRYCODE, ")
							.append(innerGroupByEnd).toString();

                } else {
                    return arrangedQueryPart.append(innerGroupByStart).append(datePart.replace("AS date", ""))
                            .append("  ints.STARTERUSERID, si.SITENAME,dep.DEPARTMENTNAME, us.FIRSTNAME , si.SITEAREACODE,si.SITECOUNTRYCODE, ")
							.append(innerGroupByEnd).toString();

                }
            // Inner GROUP BY for the end half, built like the starter case but with the inte alias
            // and us.USERID listed as well.
            case "innerGroupByEnd":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, ")
                            .append(datePart.replace("AS date", ""))
                            .append("  inte.STARTERUSERID, us.USERID,si.SITENAME,dep.DEPARTMENTNAME,us.FIRSTNAME, si.SITEAREACODE,si.SITECOUNTRYCODE, ")
							.append(innerGroupByEnd).toString();
                } else {
                    return arrangedQueryPart.append(innerGroupByStart).append(datePart.replace("AS date", ""))
                            .append("  inte.STARTERUSERID, us.USERID,si.SITENAME,dep.DEPARTMENTNAME,us.FIRSTNAME, si.SITEAREACODE,si.SITECOUNTRYCODE, ")
							.append(innerGroupByEnd).toString();

                }
            // Joins followed by an inner GROUP BY over only the month and date columns; neither
            // delegator in this class calls this case.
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
            // Returns an ordering over the month and the date, or over the date alone outside the
            // window.
            case "outerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " Month, date ASC";
                } else {
                    return " date ASC";
                }
            // Groups com back to one row per person, organization and date bucket, and closes the
            // derived table coms. The column list has to match the non-summed columns of
            // queryBegin, plus Month and MonthName inside the window.
            case "endComs":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " GROUP BY com.username, com.title, com.recordNo, com.Month, com.date, com.MonthName, "
                            + " com.organization, com.userid ) coms  ";
                } else {
                    return arrangedQueryPart.append(" GROUP BY com.username, com.title, com.recordNo, com.date, ")
                            .append(" com.organization, com.userid ) coms ").toString();
                }
            // Final ordering by person and then chronologically. Inside the window Month comes
            // before date, so the buckets sort by month first.
            case "end":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return "  order by coms.username, coms.Month, coms.date ASC ";
                } else {
                    return arrangedQueryPart.append(
                            "order by coms.username ASC, coms.date ASC ").toString();
                }
			// Unknown section names produce no SQL at all.
			default: return "";
        }
    }

    /**
     * Gets join query for tables inside the query.
     *
     * @param xCallType the x call type
     * @return the joins
     */
    public String getJoins(final String xCallType) {
        // "end" binds department, site and user to the end columns of the call through inte. Any
        // other value binds them to the starter columns through ints. Both variants inner-join
        // tmpMeetingPerson, so only calls linked to a meeting are counted. They also inner-join
        // Devices on the meeting's ENDDEVICE name, which drops rows with no matching device.
        if (xCallType.contentEquals("end")) {
            return " JOIN Department dep ON dep.DEPARTMENTID = inte.ENDDEPTID "
                    + "  JOIN Sites si on si.SITEID = inte.ENDSITEID "
                    + " JOIN tmpMeetingPerson ON tmpMeetingPerson.XXCALLSID = inte.ID "
                    + " JOIN Users us ON us.USERID=inte.ENDUSERID "
                    + " JOIN Devices dev ON dev.DEVICENAME = tmpMeetingPerson.ENDDEVICE ";
        }
        // Starter variant, shared by "starter" and any other argument. The table order matches the
        // end variant, so filters on dev, us, si and dep work in both halves.
        return " JOIN Department dep ON dep.DEPARTMENTID = ints.STARTERDEPTID "
                + " JOIN Sites si on si.SITEID = ints.STARTERSITEID "
                + " JOIN tmpMeetingPerson ON tmpMeetingPerson.XXCALLSID = ints.ID "
                + " JOIN Users us ON us.USERID=ints.STARTERUSERID "
				+ "  JOIN Devices dev ON dev.DEVICENAME = tmpMeetingPerson.ENDDEVICE ";
    }

    /**
     * Exclude user query to add where clause.
     *
     * @param request the request
     * @return the where clause to exclude ended/started users
     */
    public String getExcludeUserQuery(final CallListReportRequest request) {
        // The result always starts with two spaces, so it can be appended directly even when no
        // exclusion applies. It is called after getMeetingWhereClauses, which writes the same user
        // exclusion again when the list is set.
        var clause = new StringBuilder();
        clause.append("  ");

        // A null list adds nothing. A non-null list is written as an IN list by
        // ReportUtility.separatedCommaValueInListInt.
        if (request.getExcludeUsersId() != null) {
			// For TYPE 2 the meeting is dropped if any of its calls yields an excluded id. That id
			// is the call's starter when the call's starter equals the meeting's STARTERUSERID,
			// and its end user otherwise. For TYPE 1 the meeting is dropped if any linked call has
			// an excluded starter or end user. Rows whose TYPE is neither 1 nor 2 match neither
			// branch and are filtered out whenever the list is set.
			clause.append(" AND ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERUSERID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
				.append(") OR inte1.ENDUSERID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
				.append("))))) ");
        }

        return clause.toString();
    }

    /**
     * Exclude company query to add where clause.
     *
     * @param request the request
     * @return the where clause to exclude ended/started company
     */
    public String getExcludeCompanyQuery(final CallListReportRequest request) {
        var clause = new StringBuilder();
        clause.append("  ");

        // Same NOT EXISTS pattern as the user exclusion, applied to STARTERCOMPANYID and
        // ENDCOMPANYID. For TYPE 2 the starter-or-end choice is still made by comparing user ids.
        if (request.getExcludeCompaniesId() != null) {
			clause.append(" AND ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERCOMPANYID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
				.append(") OR inte1.ENDCOMPANYID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
				.append("))))) ");
        }

        return clause.toString();
    }

    /**
     * Exclude department query to add where clause.
     *
     * @param request the request
     * @return the where clause to exclude ended/started department
     */
    public String getExcludeDepartmentQuery(final CallListReportRequest request) {
        var clause = new StringBuilder();
        clause.append("  ");

        // Same pattern on STARTERDEPTID and ENDDEPTID, with " AND " written as a separate append.
        if (request.getExcludeDepartmentsId() != null) {
			clause.append(" AND ").append(" ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERDEPTID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
				.append(") OR inte1.ENDDEPTID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
				.append("))))) ");
        }

        return clause.toString();
	}

	/**
     * Exclude site query to add where clause.
     *
     * @param request the request
     * @return the where clause to exclude ended/started site
     */
    public String getExcludeSiteQuery(final CallListReportRequest request) {
        var clause = new StringBuilder();
        clause.append("  ");

        // Same pattern on STARTERSITEID and ENDSITEID.
        if (request.getExcludeSitesId() != null) {
			clause.append(" AND ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERSITEID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
				.append(") OR inte1.ENDSITEID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
				.append("))))) ");
        }

        return clause.toString();
	}

	/**
	 * Builds the where clause for the meeting filters of the request.
	 */
	private String getMeetingWhereClauses(final CallListReportRequest request) {
        // Builds the meeting-level filter conditions. The result is empty when the request sets
        // none of them.
        var clause = new StringBuilder("");
        // Only a section that follows another emitted section gets a leading " AND ". The first
        // condition written therefore never starts with AND, because the caller has already
        // written one.
        var addFirstAND = false;

        // Both bounds are required, and BETWEEN includes both ends. The bounds keep their full
        // text, time included, unlike the split copies used for the spans. Single quotes are
        // doubled so each value stays inside its SQL literal.
        if (Objects.nonNull(request.getDateStart()) && Objects.nonNull(request.getDateEnd())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append(" (").append(" tmpMeetingPerson.STARTDATETIME BETWEEN '")
					.append(request.getDateStart().replace("'", "''")).append("' AND '")
					.append(request.getDateEnd().replace("'", "''")).append("') ");
            addFirstAND = true;
        }

        // The extra date ranges are ORed inside one pair of parentheses, so a meeting passes if it
        // starts in any of them. String.valueOf turns a null bound into the text "null".
        if (!CollectionUtils.isEmpty(request.getDateRanges())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                if (i > 0) {
                    clause.append(" OR ");
                }
                clause.append(" tmpMeetingPerson.STARTDATETIME BETWEEN '")
						.append(String.valueOf(request.getDateRanges().get(i).getStartDate()).replace("'", "''"))
						.append("' AND '")
						.append(String.valueOf(request.getDateRanges().get(i).getEndDate()).replace("'", "''"))
						.append("'");
            }
            clause.append(") ");
            addFirstAND = true;
        }

        // Restricts the weekday of the meeting start to the requested day numbers. Each number
        // goes through numericValue, so a non-numeric entry throws NumberFormatException before
        // any SQL runs.
        if (!CollectionUtils.isEmpty(request.getDays())) {
            clause.append(addFirstAND ? " AND " : "");
            // Shifts the server's weekday so Monday is 1 and Sunday is 7 when DATEFIRST is 7. For
            // Monday, DATEPART gives 2 and ((2 + 5) % 7) + 1 = 1. For Sunday, DATEPART gives 1 and
            // ((1 + 5) % 7) + 1 = 7.
            clause.append(" ((((DATEPART(WEEKDAY, tmpMeetingPerson.STARTDATETIME) + 6 - 1 ) % 7) + 1) IN ( ");
            for (int i = 0; i < request.getDays().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getDays().get(i)));
            }
            clause.append(")) ");
            addFirstAND = true;
        }

        // Minimum total meeting duration, inclusive.
        if (Objects.nonNull(request.getCallDurationMin())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append(" tmpMeetingPerson.TOTALDURATION >= ").append(numericValue(request.getCallDurationMin())).append(") ");
            addFirstAND = true;
        }

        // A maximum of -1 means no upper limit and adds nothing. The value is parsed as an int
        // here, so a non-numeric maximum throws before the check.
        if (Objects.nonNull(request.getCallDurationMax()) && Integer
                .parseInt(request.getCallDurationMax()) != -1) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append(" tmpMeetingPerson.TOTALDURATION <= ").append(numericValue(request.getCallDurationMax())).append(") ");
            addFirstAND = true;
        }

        // Keeps meetings with at least one linked call whose starter or end company is in the
        // list. The id list is written twice, once for each side, and each entry goes through
        // numericValue.
        if (!CollectionUtils.isEmpty(request.getCompanies())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERCOMPANYID").append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getCompanies().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDCOMPANYID")
					.append(" IN (");
            for (int i = 0; i < request.getCompanies().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getCompanies().get(i)));
            }
            clause.append(")))))");

            addFirstAND = true;
        }
    
        // Name-pattern company filter. Patterns starting with "!" become NOT LIKE conditions
        // joined by AND, and the rest become LIKE conditions joined by OR. Company patterns get no
        // "%, " prefix. The resulting id subquery is then matched against both company sides of
        // the linked calls.
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            var searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company WHERE (");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                    continue;
                }
                appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
            
            }
            // Each condition builder starts as "(", so a length above 1 means it holds at least
            // one condition. When both builders are filled the name must match a wanted pattern
            // and no excluded one. For example, "Alpha%" and "!Alpha Test%" give (COMPANYNAME LIKE
            // 'Alpha%' ...) AND (COMPANYNAME NOT LIKE 'Alpha Test%' ...).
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
            // The same subquery text is embedded twice, once for STARTERCOMPANYID and once for
            // ENDCOMPANYID.
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERCOMPANYID").append(" IN (").append(searchString).append("))")
				.append(" OR ").append("ENDCOMPANYID").append(" IN (").append(searchString).append("))");
            clause.append("))))");

            addFirstAND = true;
        }
    
        // Site id filter. It matches a meeting when any linked call's starter or end site is in
        // the list, in the same shape as the company id filter.
        if (!CollectionUtils.isEmpty(request.getSites())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getSites().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDSITEID").append(" IN (");
            for (int i = 0; i < request.getSites().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getSites().get(i)));
            }
            clause.append(")))))");

            addFirstAND = true;
        }
    
        // Site name patterns get the "%, " prefix, so they match the text after a comma. For
        // example, "Berlin" gives SITENAME LIKE '%, Berlin', which matches "Europe, Berlin" but
        // not a plain "Berlin".
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            var searchString = new StringBuilder();
            searchString.append("SELECT SITEID FROM Sites WHERE (");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", false);
                    continue;
                }
                appendSrcLikeCondition(likeCondition, src, "SITENAME", false);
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
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERSITEID").append(" IN (").append(searchString).append("))")
				.append(" OR ").append("ENDSITEID").append(" IN (").append(searchString).append("))");
            clause.append("))))");
    
            addFirstAND = true;
        }
    
        // Department id filter, matched on either the starter or the end department of any linked
        // call.
        if (!CollectionUtils.isEmpty(request.getDepartments())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getDepartments().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDDEPTID").append(" IN (");
            for (int i = 0; i < request.getDepartments().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getDepartments().get(i)));
            }
            clause.append(")))))");
    
            addFirstAND = true;
        }
    
        // Department name patterns also get the "%, " prefix, so they match the part of
        // DEPARTMENTNAME after a comma.
        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            var searchString = new StringBuilder();
            searchString.append("SELECT DEPARTMENTID FROM Department WHERE (");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", false);
                    continue;
                }
				appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", false);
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
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERDEPTID").append(" IN (").append(searchString).append("))")
				.append(" OR ").append("ENDDEPTID").append(" IN (").append(searchString).append("))");
            clause.append("))))");
    
            addFirstAND = true;
        }
    
        // User id filter, matched on either the starter or the end user of any linked call of the
        // meeting.
        if (!CollectionUtils.isEmpty(request.getUsers())) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(").append("tmpMeetingPerson.ID")						
				.append(" IN (SELECT MEETINGID FROM Meetingxcalls ")
				.append("WHERE XXCALLSID IN (")
				.append("(SELECT ID FROM Internalcalls WHERE Internalcalls.ID IN ")
				.append("(SELECT XXCALLSID FROM Meetingxcalls ")
				.append("WHERE Meetingxcalls.MEETINGID = tmpMeetingPerson.ID) AND ")
				.append("STARTERUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getUsers().get(i)));
            }
            clause.append(") ");
            clause.append(" OR ").append("ENDUSERID").append(" IN (");
            for (int i = 0; i < request.getUsers().size(); i++) {
                if (i > 0) {
                    clause.append(",");
                }
                clause.append(numericValue(request.getUsers().get(i)));
            }
            clause.append(")))))");
    
            addFirstAND = true;
        }
    
        // Unlike the other name filters, user patterns are tested directly against us.FIRSTNAME of
        // the user joined in the current half, not through a subquery over the meeting's calls.
        // The patterns get no added wildcards.
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            clause.append(addFirstAND ? " AND " : "");
    
            // searchString opens with "( ", so the condition chosen below sits inside an extra
            // pair of parentheses that is closed at the end.
            var searchString = new StringBuilder("( ");
            var likeCondition = new StringBuilder("(");
            var notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                // A leading "!" is stripped and the rest is written as a NOT LIKE condition.
                // Several of these are joined with AND, so the name must avoid all of them.
                if (src.startsWith("!")) {
                    if (notLikeCondition.length() > 1) {
                        notLikeCondition.append(" AND ");
                    }
					notLikeCondition.append("us.FIRSTNAME NOT LIKE '")
						.append(src.substring(1).replace("'", "''"))
						.append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");					
                } else {
                    if (likeCondition.length() > 1) {
                        likeCondition.append(" OR ");
                    }
					likeCondition.append("us.FIRSTNAME LIKE '")
						.append(src.replace("'", "''"))
						.append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");					
                }
            }
            // The builder length tells which kinds of pattern were given. As in the other name
            // filters, wanted and excluded patterns are combined with AND when both are present.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
				searchString.append(likeCondition)
					.append(" AND ")
					.append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }
            // Closes the parentheses opened by searchString.
            clause.append(searchString).append(") ");

            addFirstAND = true;
        }
    
        // Bounds the meeting's attendee count. Either bound may be given alone; both together are
        // joined with AND. For example, unitMin 3 alone gives "( tmpMeetingPerson.NUMOFATTENDEE >=
        // 3)".
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            clause.append(addFirstAND ? " AND " : "");

            clause.append("(");
            if (request.getUnitMin() != null) {
				clause.append(" tmpMeetingPerson.NUMOFATTENDEE >= ").append(numericValue(request.getUnitMin()));
            }
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    clause.append(" AND ");
                }
				clause.append("tmpMeetingPerson.NUMOFATTENDEE <=")
					.append(numericValue(request.getUnitMax()));
            }
            clause.append(")");
    
            addFirstAND = true;
        }
        
        // Device name filter on the Devices row joined through the meeting's ENDDEVICE. The
        // condition text itself comes from ReportUtility.separatedCommaValueInListLikeString.
        if (request.getDeviceNames() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");
            clause.append(ReportUtility.separatedCommaValueInListLikeString(request.getDeviceNames(), " dev.DEVICENAME "));
            clause.append(") ");
    
            addFirstAND = true;
        }

        // Exact match on the device's CONDITION value, parsed as a number.
        if (request.getDeviceCondition() != null) {
            clause.append(addFirstAND ? " AND " : "");
            clause.append("(");

            clause.append("dev.CONDITION")
                .append("=")
                .append(numericValue(request.getDeviceCondition()))
                .append(" )");

            addFirstAND = true;
        }
        
        // Restricts the joined device to the given model ids.
        if (request.getDeviceModels() != null) {        
            clause.append(addFirstAND ? " AND " : "");
    
            clause.append("(dev.DEVICEMODELID").append(" in (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getDeviceModels()))
                .append("))");
            addFirstAND = true;
        }

        // Same exclusion rules as getExcludeUserQuery, written against the CTE row.
        if (request.getExcludeUsersId() != null) {
			// This and the exclusions that follow repeat the getExclude bodies inside the meeting
			// clause. When a list is set, the delegators therefore apply the same condition twice.
			clause.append(addFirstAND ? " AND " : "");
			clause.append(" ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERUSERID ELSE inte1.ENDUSERID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERUSERID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
				.append(") OR inte1.ENDUSERID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeUsersId()))
				.append("))))) ");
            addFirstAND = true;
        }

        // Department exclusion, the same as getExcludeDepartmentQuery.
        if (request.getExcludeDepartmentsId() != null) {
			clause.append(addFirstAND ? " AND " : "");
			clause.append(" ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERDEPTID ELSE inte1.ENDDEPTID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERDEPTID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
				.append(") OR inte1.ENDDEPTID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeDepartmentsId()))
				.append("))))) ");
            addFirstAND = true;
        }

        // Site exclusion, the same as getExcludeSiteQuery.
        if (request.getExcludeSitesId() != null) {
			clause.append(addFirstAND ? " AND " : "");
			clause.append(" ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERSITEID ELSE inte1.ENDSITEID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERSITEID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
				.append(") OR inte1.ENDSITEID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeSitesId()))
				.append("))))) ");
            addFirstAND = true;
        }

        // Company exclusion, the same as getExcludeCompanyQuery.
        if (request.getExcludeCompaniesId() != null) {
			clause.append(addFirstAND ? " AND " : "");
			clause.append(" ((tmpMeetingPerson.TYPE = 2 AND NOT EXISTS")
				.append("(SELECT * FROM ")
				.append("(SELECT CASE WHEN m2.STARTERUSERID = inte1.STARTERUSERID THEN ")
				.append("inte1.STARTERCOMPANYID ELSE inte1.ENDCOMPANYID END AS EXTDEPID FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) a ")
				.append("WHERE a.EXTDEPID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
                .append("))) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND NOT EXISTS( ")
				.append("SELECT * FROM Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ")
				.append("AND (inte1.STARTERCOMPANYID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
				.append(") OR inte1.ENDCOMPANYID IN (")
				.append(ReportUtility.separatedCommaValueInListInt(request.getExcludeCompaniesId()))
				.append("))))) ");
            addFirstAND = true;
        }
    
        // Applies only when sameSite is exactly 1; null or any other value adds nothing.
        if (request.getSameSite() != null && request.getSameSite() == 1) {
			clause.append(addFirstAND ? " AND " : "");
            // For TYPE 2 a meeting passes when its linked calls have more than one distinct
            // starter site. For TYPE 1 it passes when any linked call has different starter and
            // end sites; the CASE gives 2 for those calls, and 2 is above the > 1 threshold. Rows
            // of other types fail both branches.
            clause.append(" ((tmpMeetingPerson.TYPE = 2 AND").append(" EXISTS(SELECT * FROM ")
				.append("(SELECT COUNT(DISTINCT inte1.STARTERSITEID) AS SAMESITECOUNT FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ")
				.append("ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID) samesitetbl ")
				.append("WHERE samesitetbl.SAMESITECOUNT > 1)) ")
				.append("OR (tmpMeetingPerson.TYPE = 1 AND")
				.append(" EXISTS( ")
				.append("SELECT * FROM ( SELECT CASE WHEN inte1.STARTERSITEID = inte1.ENDSITEID THEN 1 ELSE 2 END AS SAMESITECOUNT FROM ")
				.append("Meetingxcalls mxc2 ")
				.append("JOIN Internalcalls inte1 ON mxc2.XXCALLSID = inte1.ID ")
				.append("JOIN Meetings m2 ON m2.ID = mxc2.MEETINGID ")
				.append("WHERE m2.ID = tmpMeetingPerson.ID ) a ")
				.append("WHERE a.SAMESITECOUNT >1 ))) ");
            addFirstAND = true;
        }
    
        
        // Returns the joined conditions, or an empty string when none were set.
        return clause.toString();
    }

	/**
	 * Adds SQL condition like value to existing condition according to provided values.
	 * @param condition base condition
	 * @param srcString the src string
	 * @param nameColumn condition fields name
	 * @param isCompanySrc if false %, will be added to condition
	 */
	private static void appendSrcLikeCondition(final StringBuilder condition,
		final String srcString, final String nameColumn, final boolean isCompanySrc) {
	// The builder starts as "(", so a length above 1 means a condition is already present and the
	// new one is ORed onto it.
	if (condition.length() > 1) {
		condition.append(" OR ");
	}
	// Company patterns are used exactly as given. Other columns get the "%, " prefix so they match
	// text after a comma. The collation makes the match case- and accent-insensitive, and single
	// quotes are doubled.
	condition.append(nameColumn)
		.append(" LIKE '").append(isCompanySrc ? "" : "%, ")
		.append(srcString.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
	}

	/**
	 * Adds SQL condition not like value to existing condition according to provided values.
	 * @param condition base condition
	 * @param srcString the src string
	 * @param nameColumn condition fields name
	 * @param isCompanySrc if false %, will be added to condition
	 */
	protected static void appendSrcNotLikeCondition(final StringBuilder condition,
		String srcString, final String nameColumn, final boolean isCompanySrc) {
	// Excluded patterns are joined with AND, so the name has to avoid every one of them.
	if (condition.length() > 1) {
		condition.append(" AND ");
	}
	// Removes the leading "!" that routed this entry here. A bare "!" leaves an empty pattern,
	// which gives NOT LIKE ''.
	srcString = srcString.substring(1);
	condition.append(nameColumn)
		.append(" NOT LIKE '").append(isCompanySrc ? "" : "%, ")
		.append(srcString.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
	}

	/**
	 * Converts a numeric filter value to the number written into the query.
	 * @param value the filter value
	 * @return the value as a number
	 */
	private static long numericValue(final Object value) {
		// Every numeric filter value goes through this parse, so only a number ever reaches the
		// SQL text. For example, " 42 " becomes 42, while null (read as the text "null") or "4a"
		// throws NumberFormatException and no query is built.
		return Long.parseLong(String.valueOf(value).trim());
	}


	/**
	 * Spring supplies the four collaborators through this constructor when it creates the
	 * repository bean. The fragment fields are already set by their initializers at that point.
	 */
	public MeetingListReportPersonRepository(final JdbcTemplate jdbcTemplate, final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility, final ReportUtility reportUtility) {
		this.jdbcTemplate = jdbcTemplate;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
		this.reportUtility = reportUtility;
	}

}
