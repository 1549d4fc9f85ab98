/*
 * SQL text for per-user report column layouts in two tables, ReportOptions keyed by user and
 * report, and NewReportOptions keyed by ID and TYPE, plus the per-user graph flag kept on Users.
 * Both tables follow the same pattern. A select reads the layout, an update overwrites it, and an
 * insert creates the row the update needs. The update statements change zero rows until the
 * matching insert has run once.
 */
package com.evberex.communicationsuite.persistence.statements.reports;

public class ReportOptionSqlStatements {

	public static final String REPORT_OPTIONS_BY_USER = "SELECT ID, USERID, REPORTID, COLUMNORDER, COLUMNSTATUS "
			+ "FROM ReportOptions WITH (NOLOCK) WHERE USERID = :userId AND REPORTID = :reportId";

	/**
	 * Updates nothing when no row exists yet for this user and report, so the first save must use
	 * CREATE_REPORT_OPTIONS.
	 */
	public static final String UPDATE_REPORT_OPTIONS = "UPDATE ReportOptions SET COLUMNORDER = :columnOrder, "
			+ "COLUMNSTATUS = :columnStatus WHERE REPORTID = :reportId AND USERID = :userId";
	public static final String CREATE_REPORT_OPTIONS = "INSERT INTO ReportOptions (USERID, REPORTID, COLUMNORDER, COLUMNSTATUS) VALUES "
			+ "(:userId, :reportId, :columnOrder, :columnStatus)";

	/**
	 * The user ID is stored in the ID column with TYPE 2. NEW_REPORT_OPTIONS_BY_USER and both
	 * update statements filter on exactly that pair.
	 */
	public static final String CREATE_NEW_REPORT_OPTIONS = "INSERT INTO NewReportOptions (ID, TYPE, COLUMNLIST, COLUMNWIDTH) VALUES "
			+ "(:userId, 2, :columnList, :columnWidth)";
	
	/**
	 * TOP(1) has no ORDER BY, so if several rows match the user and report, any one of them may be
	 * returned.
	 */
	public static final String GET_REPORT_COLUMN_VISIBILITY = "SELECT TOP(1) COLUMNSTATUS FROM ReportOptions WHERE USERID = :userId AND REPORTID = :reportId ";
	
	public static final String GET_REPORT_ATTRIBUTE_BY_USER = "SELECT TOP(1) * FROM ReportOptions WHERE USERID = :userId AND REPORTID = :reportId ";
	
    public static final String UPDATE_GRAPH_VISIBILITY = "UPDATE Users SET SHOWGRAPH=:showGraph WHERE USERID=:userId ";
	public static final String GET_GRAPH_VISIBILITY = "SELECT SHOWGRAPH FROM Users WHERE USERID=:userId ";
	
	public static final String NEW_REPORT_OPTIONS_BY_USER = "SELECT ID, COLUMNLIST, COLUMNWIDTH FROM NewReportOptions WITH (NOLOCK) WHERE ID = :userId AND TYPE = 2 ";
	/**
	 * The IN list matches the company's own row and also the row with ID 0. Callers can get up to
	 * two rows and must choose between them.
	 */
	public static final String NEW_REPORT_OPTIONS_BY_COMPANY = "SELECT ID, COLUMNLIST FROM NewReportOptions WITH (NOLOCK) WHERE ID IN( :companyId ,0) AND TYPE = 1 ";
	public static final String NEW_REPORT_OPTIONS_BY_PROFILE = "SELECT ID, COLUMNLIST FROM NewReportOptions WITH (NOLOCK) WHERE ID IN( :profileId ,0) AND TYPE = 3 ";
	
	public static final String UPDATE_NEW_REPORT_OPTIONS = "UPDATE NewReportOptions SET COLUMNLIST = :columnList WHERE ID = :userId AND TYPE = 2 ";
	public static final String UPDATE_NEW_REPORT_OPTIONS_WIDTH = "UPDATE NewReportOptions SET COLUMNLIST = :columnList, COLUMNWIDTH = :columnWidth WHERE ID = :userId AND TYPE = 2 ";
}
