/*
 * Named-parameter SQL Server statements for dashboard items, the series under them, their stored
 * values and the alert definitions and logs tied to a series. Reads and updates touch only rows
 * with STATUS = 1, and most reads use WITH(NOLOCK), so they can see uncommitted data. Items,
 * series and alert definitions are removed by setting STATUS = 0 with the deleting user and time,
 * DashboardValues rows are deleted outright, and open alert logs are closed by stamping RESETTIME.
 * CREATE_DASHBOARD_SERIES needs the item ID, which GET_LATEST_DASHBOARD_ID can read back after
 * CREATE_DASHBOARD_ITEM.
 */
package com.evberex.communicationsuite.persistence.statements.dashboards;

public class DashboardItemsSqlStatements {

	/**
	 * Binds no parameter: it returns every active item, sorted by GRAPHICORDER.
	 */
	public static final String GET_ALL_DASHBOARDS_BY_DASHBOARDID_AND_STATUS = "SELECT * FROM AlarmDashboardItems WITH(NOLOCK) WHERE STATUS = 1 ORDER BY GRAPHICORDER";

	public static final String GET_DASHBOARD_BY_ID_AND_STATUS = "SELECT * FROM AlarmDashboardItems WITH(NOLOCK) WHERE STATUS = 1 AND ID = :itemID ORDER BY GRAPHICORDER";

	public static final String GET_DASHBOARD_SERIES_BY_DASHBOARDID_AND_STATUS = "SELECT DashboardSeries.* FROM DashboardSeries WITH(NOLOCK) WHERE STATUS=1 AND DASHBOARDITEMID= :itemID";

	/**
	 * MAX over a series with no values still yields one row, with LASTRUNTIME NULL.
	 */
	public static final String GET_DASHBOARD_SERIES_LAST_RUN_TIME_BY_SERIESID = "SELECT MAX(RUNTIME) AS LASTRUNTIME FROM DashboardValues WITH(NOLOCK) WHERE SERIESID = :seriesID";

	/**
	 * Counts only active definitions; a series with none returns one row holding 0.
	 */
	public static final String GET_DASHBOARD_ALARM_COUNT_BY_DASHBOARDID_AND_STATUS = "SELECT COUNT(*) AS COUNT FROM AlertDefinitions WITH(NOLOCK) WHERE STATUS = 1 AND DASHBOARDSERIESID = :dashboardSeriesId";

	/**
	 * The derived table takes the lowest ALERTLEVEL among the series' definitions that have an
	 * open log (RESETTIME NULL). The outer joins keep active definitions at that level with open
	 * logs, ordered by set time, and TOP 1 returns that level. With open logs at levels 2 and 3
	 * the result is 2; with no open log there is no row.
	 */
	public static final String GET_DASHBOARD_ALARM_LEVEL_BY_DASHBOARDID_AND_STATUS = "SELECT TOP 1 tb.ALERTLEVEL FROM (SELECT MIN(ALERTLEVEL) AS ALERTLEVEL, SERIESID FROM DashboardSeries series " +
			" INNER JOIN AlertDefinitions alert ON series.SERIESID = alert.DASHBOARDSERIESID " +
			" INNER JOIN AlertLogs log ON alert.ID = log.ALERTDEFINITIONID WHERE RESETTIME IS NULL AND SERIESID = :dashboardSeriesId GROUP BY SERIESID) tb " +
			"INNER JOIN DashboardSeries series ON series.SERIESID = tb.SERIESID " +
			"INNER JOIN AlertDefinitions alert ON alert.ALERTLEVEL = tb.ALERTLEVEL AND alert.DASHBOARDSERIESID = tb.SERIESID " +
			"INNER JOIN AlertLogs log ON alert.ID = log.ALERTDEFINITIONID AND log.RESETTIME IS NULL AND alert.STATUS = 1 ORDER BY alert.ALERTLEVEL, log.SETTIME";

	/**
	 * Gives the last identity generated in the caller's own session (@@IDENTITY), so another
	 * session's insert in between does not change it; it must run on the connection of the insert.
	 */
	public static final String GET_LATEST_DASHBOARD_ID = "SELECT @@IDENTITY as ID";

	public static final String GET_DASHBOARD_ITEM_JUST_BY_ID = "SELECT * FROM AlarmDashboardItems WITH(NOLOCK) WHERE ID = :dashboardId";

	public static final String GET_DASHBOARD_SERIESID_BY_DASHBOARDID = "SELECT SERIESID FROM DashboardSeries WITH(NOLOCK) WHERE DASHBOARDITEMID = :dashboardId";

	/**
	 * Appends to the WHERE clause of GET_DASHBOARD_SERIESID_BY_DASHBOARDID, so that string must
	 * keep ending inside its WHERE clause.
	 */
	public static final String GET_DASHBOARD_SERIESID_BY_DASHBOARDID_AND_STATUS = GET_DASHBOARD_SERIESID_BY_DASHBOARDID + " AND STATUS = 1";

	public static final String CREATE_DASHBOARD_ITEM = "INSERT INTO AlarmDashboardItems(GRAPHICTYPE, PERIOD, DESCRIPTION, TITLE, CREATE_USER, GRAPHICORDER, DISPLAYUNIT, VALUETYPE," +
			"STATUS) VALUES(:graphicType, :period, :description, :title, :createUser, :graphicOrder, :displayUnit, :valueType, :status)";

	public static final String CREATE_DASHBOARD_SERIES = "INSERT INTO DashboardSeries(DASHBOARDITEMID, SQLQUERYSUMMARY, SQLQUERYFORRATIOSUMMARY, SQLQUERY, SQLQUERYFORRATIO, " +
			"NAME, CREATE_USER, STATUS, OFFSET, OFFSET2) VALUES(:dashboardItemId, :sqlQuerySummary, :sqlQueryForRatioSummary, :sqlQuery, :sqlForRatio, :name, :createUser, :status, :offset, :offset2)";

	/**
	 * Matches only an active item, so a soft-deleted ID updates zero rows; the variant below
	 * leaves GRAPHICORDER as it is.
	 */
	public static final String UPDATE_DASHBOARD_ITEM_BY_DASHBOARDID_AND_STATUS = "UPDATE AlarmDashboardItems SET TITLE = :title, GRAPHICORDER = :graphicOrder, " +
			"DESCRIPTION= :description, DISPLAYUNIT= :displayUnit, PERIOD= :period " +
			"WHERE ID = :dashboardId AND STATUS = 1";

	public static final String UPDATE_DASHBOARD_SERIES_BY_SERIESID_AND_STATUS = "UPDATE DashboardSeries SET NAME = :name, SQLQUERY = :sqlQuery, SQLQUERYSUMMARY = :sqlQuerySummary, " +
			"SQLQUERYFORRATIO = :sqlQueryForRatio, SQLQUERYFORRATIOSUMMARY = :sqlQueryForRatioSummary, OFFSET = :offset, OFFSET2 = :offset2 WHERE SERIESID = :seriesId AND STATUS = 1";

	public static final String UPDATE_DASHBOARD_ITEM_WITHOUT_GRAPHICORDER = "UPDATE AlarmDashboardItems SET TITLE = :title, DESCRIPTION = :description, DISPLAYUNIT = :displayUnit, " +
			"PERIOD = :period WHERE ID = :dashboardId AND STATUS = 1";

	/**
	 * A hard delete of every stored value of the series, unlike the status updates that follow.
	 */
	public static final String DELETE_SERIES_BY_SERIESID_IN_DASHBOARDVALUES = "DELETE FROM DashboardValues WHERE SERIESID = :seriesId ";

	/**
	 * Marks every definition of the series as deleted, including ones already at STATUS 0, whose
	 * delete user and time are overwritten.
	 */
	public static final String DELETE_ALERTS_BY_SERIESID = "UPDATE AlertDefinitions SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteDateTime WHERE DASHBOARDSERIESID = :seriesId";

	public static final String DELETE_SERIES_BY_SERIESID_IN_DASHBOARDSERIES = "UPDATE DashboardSeries SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteDateTime WHERE SERIESID = :seriesId";

	// a series may own several alert definitions
	public static final String DELETE_ALERTLOGS_BY_ALERTDEFINITIONID = "UPDATE AlertLogs SET RESETTIME = :deleteDateTime WHERE ALERTDEFINITIONID IN (SELECT ID FROM AlertDefinitions WHERE DASHBOARDSERIESID = :seriesId) AND RESETTIME IS NULL";

	/**
	 * Changes only the item row; this statement does not touch its series, values or alerts.
	 */
	public static final String DELETE_DASHBOARDITEM_BY_DASHBOARDID = "UPDATE AlarmDashboardItems SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteDateTime WHERE ID = :dashboardId";
}
