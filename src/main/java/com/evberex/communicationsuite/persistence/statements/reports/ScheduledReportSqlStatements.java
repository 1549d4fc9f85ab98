/*
 * SQL text for scheduled reports and their links to favourite reports through
 * ScheduledFavouriteReport. Deletion is soft: the report gets STATUS 2, which the list query
 * filters out. The link rows are removed with a real DELETE. Other queries read one report's
 * details, the ordered IDs of its favourite reports, or one joined row for each linked favourite.
 */
package com.evberex.communicationsuite.persistence.statements.reports;

public class ScheduledReportSqlStatements {
	/**
	 * The LEFT JOINs repeat a report once per linked favourite, and DISTINCT folds those copies
	 * back together. The grouped count subquery returns no row for a report with no links, so
	 * ISNULL turns that into 0. The text ends with a space, so further conditions can be appended
	 * directly.
	 */
	public static final String SCHEDULED_REPORTS_LIST = "SELECT "
			+ "DISTINCT sr.ADDUSERID, "
			+ "sr.ID AS id, "
			+ "sr.STATUS AS status, "
			+ "sr.FREQUENCY as frequency, "
			+ "CONVERT(VARCHAR(5),sr.LASTTIME,108) as lasttime, "
			+ "sr.NAME AS subject, "
			+ "ISNULL((SELECT COUNT(*) "
			+ "FROM ScheduledFavouriteReport sfr "
			+ " WHERE sfr.SCHEDULEDREPORTID = sr.ID "
			+ "GROUP BY sfr.SCHEDULEDREPORTID), 0) "
			+ "AS reportCount, "
			+ "CAST(CASE WHEN sr.DESCRIPTION IS NOT NULL THEN sr.DESCRIPTION ELSE '' END AS NVARCHAR(MAX)) AS body, "
			+ "sr.ADDDATETIME AS add_datetime, "
			+ "(SELECT u.FIRSTNAME FROM Users u WHERE u.USERID = sr.ADDUSERID ) AS add_user, "
			+ "sr.REPORTTYPE AS report_type, "
			+ "CAST(sr.PARAMETERS AS NVARCHAR(MAX)) AS parameters, "
			+ "sr.SCHEDULETYPE AS schedule_type "
			+ "FROM ScheduledReport sr "
			+ "LEFT JOIN ScheduledFavouriteReport S on sr.ID = S.SCHEDULEDREPORTID "
			+ "LEFT JOIN FavouriteReport FR on S.FAVOURITEREPORTID = FR.ID "
			+ "LEFT JOIN Users ss ON ss.USERID = sr.ADDUSERID "
			+ "WHERE sr.status < 2 ";

	/**
	 * Returns day-of-month strings from one week. Under the default DATEFIRST, where Sunday is 1,
	 * a Wednesday has weekday 4, giving today minus 2 (Monday) through today plus 4 (Sunday). On a
	 * Sunday, weekday 1 gives today plus 1 through today plus 7, which is the following Monday to
	 * Sunday.
	 */
	public static final String DATE_RANGE = "SELECT FORMAT(Date, 'dd') as day "
			+ "FROM Dim_Date "
			+ "WHERE Date BETWEEN (SELECT FORMAT(DATEADD(DAY, -(DATEPART(WEEKDAY, GETDATE()) - 2), GETDATE()), 'yyyy-MM-dd')) AND (SELECT FORMAT(DATEADD(DAY, 7 - (DATEPART(WEEKDAY, GETDATE()) - 1), GETDATE()), 'yyyy-MM-dd'));";
	public static final String SCHEDULED_REPORTS_LIST_BY_URL = "SELECT sr.STATUS,"
			+ "NAME, "
			+ "sr.DESCRIPTION, "
			+ "sr.PARAMETERS AS parameters,"
			+ "CONVERT(VARCHAR(5),sr.LASTTIME,108) as LASTTIME,"
			+ "FREQUENCY,DONTSENDBEFORE, "
			+ " u.FIRSTNAME"
			+ "  FROM ScheduledReport sr "
			+ " JOIN  Users u on"
			+ " u.USERID = sr.ADDUSERID "
			+ " WHERE sr.Id = :id";

	/**
	 * Soft delete: records who deleted the report and when, and sets STATUS to 2, which
	 * SCHEDULED_REPORTS_LIST excludes with status < 2.
	 */
	public static final String SCHEDULED_REPORT_DELETE_BY_ID = "UPDATE ScheduledReport SET STATUS = 2, DELETEUSERID = :userId, DELETEDATETIME = GETDATE() WHERE ID = :id";

	public static final String GET_SCHEDULED_REPORT_BY_ID = "SELECT ADDDATETIME, NAME, DESCRIPTION, ADDUSERID, DELETEUSERID, DELETEDATETIME "
			+ " FROM ScheduledReport WHERE ID = :id";

	public static final String SCHEDULED_FAVOURITE_REPORT_DELETE_BY_SCHEDULED_REPORT_ID = "DELETE FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = :id";

	/**
	 * Returns 1 only when the report exists and was deleted by the same user who added it. It
	 * returns 0 otherwise, including for an unknown ID.
	 */
	public static final String IS_DELETED_USER_IS_ADD_USER = "SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END COUNT FROM "
			+ "ScheduledReport WHERE ID = :id AND DELETEUSERID = ADDUSERID";

	public static final String GET_USERNAME_BY_USER_ID = "SELECT FIRSTNAME FROM Users WHERE USERID = :userId";

	public static final String GET_FAV_REPORTS_BY_SCHEDULED_ID = "select FAVOURITEREPORTID from ScheduledFavouriteReport where SCHEDULEDREPORTID = :id order by [ORDER]";

	/**
	 * Returns one row per linked favourite report. The scheduled report's columns repeat on each
	 * row, and rows follow the link table's ORDER column.
	 */
	public static final String RELATED_SCHEDULED_REPORTS = "SELECT " + "sr.ID, "
			+ "sr.NAME AS srName, "
			+ "sr.DESCRIPTION AS srDesc, "
			+ "sr.SCHEDULEDAYS, "
			+ "sr.SCHEDULETYPE, "
			+ "sr.TIME, "
			+ "sr.PARAMETERS, "
			+ "sr.REPORTTYPE, "
			+ "sr.ADDUSERID, "
			+ "sr.LASTRUNTIME, "
			+ "sr.LASTTIME, "
			+ "sr.FREQUENCY, "
			+ "sr.DONTSENDBEFORE, "
			+ "f.URL, "
			+ "f.ID AS favId, "
			+ "f.NAME AS fName, "
			+ "f.DESCRIPTION AS fDesc "
			+ "FROM ScheduledFavouriteReport AS sfr "
			+ "JOIN favouriteReport AS f ON sfr.FAVOURITEREPORTID = f.ID "
			+ "JOIN ScheduledReport sr ON sfr.SCHEDULEDREPORTID = sr.ID "
			+ "WHERE sfr.SCHEDULEDREPORTID = :srid "
			+ "ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]";
}
