/*
 * SQL Server statement text for saving, finding, deleting and listing favourite reports, and for
 * the scheduled reports tied to them, with named parameters such as :userId bound by the caller.
 * Many constants are fragments that callers join in a set order. LIST_BY_URL, then the WITH_* CTEs
 * each closed by an AUTHO* suffix, then LIST_BY_URL2 with its placeholder filled, all share the
 * tmpFav CTE. A temp-table pipeline runs in one session and batch: PREPARE_USER_AUTH_TABLE
 * declares @currentUserId and fills #UserAuth. #RelReports and #AccessibleFavs then feed
 * PROCESS_AND_LIST_FIXED, optional filters and ordering follow, and CLEANUP_TEMP drops the tables.
 */
package com.evberex.communicationsuite.persistence.statements.reports;

/**
 * Holds only string constants. Nothing is executed here, so a syntax error in any fragment shows
 * up only when a caller runs the joined text.
 */
public class FavouriteReportSqlStatements {

    /**
     * Defines the tmpFav CTE: one row per distinct (company, site, department) the user belongs
     * to. Sites come from active userextension rows plus the user's default site and department
     * when the user row is active. Each row also carries the user's PROFILEID. For example, an
     * extension at site 5 that equals the default site collapses to one row through DISTINCT. A
     * site missing from Sites gives a NULL COMPANYID, which never matches an IN test. An inactive
     * user with no active extensions yields no rows.
     */
    public static final String FAVOURITE_REPORTS_LIST_WITH = "WITH "
            + " tmpFav AS( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, "
            + "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID "
            + "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + "UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + ") tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID )"
            + " ";

    /**
     * Expects the query it is appended to to expose a derived table aliased d with folderOrder and
     * FAVOURITEREPORTORDER columns.
     */
    public static final String ORDER_BY = " ORDER BY d.folderOrder, d.FAVOURITEREPORTORDER ";

    /**
     * Appended after a closed, aliased derived table that has SHOWUSEDIN, GLOBALREPORT and
     * FAVOURITEREPORTID columns. A row is kept if it is unused, global, or absent from the listed
     * comparison, dashboard and executive contents. If the subquery ever returns a NULL
     * FAVOURITEREPORTID, NOT IN is never true, and only the first two branches can keep a row.
     */
    public static final String NULLUSEDIN_CONTROL = " WHERE SHOWUSEDIN = 0 OR GLOBALREPORT = 1 "
            + "OR FAVOURITEREPORTID NOT IN ( "
            + "SELECT FAVOURITEREPORTID FROM ComparisonReportContents WITH (NOLOCK) "
            + "JOIN ComparisonReports co WITH (NOLOCK) ON co.ID=COMPARISONREPORTID WHERE CREATEUSERID = :userId "
            + "UNION ALL "
            + "SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI WITH (NOLOCK) "
            + "JOIN CustomDashboard CD WITH (NOLOCK) on CD.ID = CDI.CUSTOMDASHBOARDID "
            + "UNION ALL "
            + "SELECT FAVOURITEREPORTID FROM ExecutiveSummaryRows WITH (NOLOCK) "
            + "JOIN ExecutiveSummaries ex WITH (NOLOCK) ON ex.ID=EXECUTIVESUMMARYID WHERE CREATEUSERID = :userId "
            + ") ";

    /**
     * Reads by primary key with no DELETEDATETIME test, so soft-deleted reports are returned too.
     */
    public static final String FAVOURITE_REPORT_BY_ID = "SELECT * FROM FavouriteReport WITH (NOLOCK) WHERE ID = :id";

    /**
     * The item id sits in the ON clause of the LEFT JOIN, not in WHERE. The report row therefore
     * comes back even when :itemId does not belong to it; overrideFilters, TITLE and
     * overrideDescription are then NULL.
     */
    public static final String FAVOURITE_REPORT_BY_ID_AND_DASHBOARD_ITEM_ID = "SELECT f.*, items.FILTERS as overrideFilters, items.TITLE, items.DESCRIPTION as overrideDescription FROM FavouriteReport f WITH (NOLOCK) LEFT JOIN CustomDashboardItem items ON f.ID=items.FAVOURITEREPORTID AND items.ID=:itemId WHERE f.ID = :id";

    /**
     * Aliases ROWNAME as TITLE so the result has the same column names as the dashboard-item
     * variant, and one row mapper can read both.
     */
    public static final String FAVOURITE_REPORT_BY_ID_AND_EXECUTIVE_ITEM_ID = "SELECT f.*, items.FILTERS as overrideFilters, items.ROWNAME as TITLE, items.DESCRIPTION as overrideDescription FROM FavouriteReport f WITH (NOLOCK) LEFT JOIN ExecutiveSummaryRows items ON f.ID=items.FAVOURITEREPORTID AND items.ID=:itemId WHERE f.ID = :id";

    /**
     * Inserts a report owned by :userId. ADDDATETIME and DELETEDATETIME are not set here, and list
     * queries treat a NULL DELETEDATETIME as not deleted.
     */
    public static final String FAVOURITE_REPORT_STORE = "insert INTO FavouriteReport "
            + "(NAME, URL, PARAMS, ADDUSERID, DESCRIPTION, GLOBALREPORT, SCHEDULEDREPORT, VIEWAUTHORISATION , VIEWPARAMETERS, APPLICATION, APIURL)"
            + " values (:reportName, :url, :params, :userId, :description, :globall, :scheduled, :viewauthorisation,:viewparameters, :app , :apiUrl)";

    /**
     * Stamps EDITDATETIME with server time and records :userId as editor. ADDUSERID, APPLICATION
     * and APIURL keep their stored values.
     */
    public static final String FAVOURITE_REPORT_UPDATE = "update FavouriteReport SET NAME = :reportName, URL = :url, PARAMS = :params, "
            + "EDITDATETIME = getdate(),DESCRIPTION = :description, EDITUSERID = :userId ,GLOBALREPORT = :globall , SCHEDULEDREPORT = :scheduled "
            + ",VIEWAUTHORISATION = :viewauthorisation,VIEWPARAMETERS=:viewparameters "
            + "WHERE ID = :id";

    /**
     * Two statements in one batch. The report is soft-deleted by stamping DELETEDATETIME, which
     * every list query filters on. Its folder memberships are hard-deleted, so it disappears from
     * the user's folder ordering.
     */
    public static final String FAVOURITE_REPORT_DELETE = "update FavouriteReport SET "
            + "DELETEUSERID = :userId, DELETEDATETIME = getdate() WHERE ID = :id; "
            + "DELETE FROM FavouriteReportUserGroups WHERE FAVORITEREPORTID = :id";

    /**
     * Numbers the matching rows by name and keeps rows 1 to :pagination. For example, :pagination
     * = 10 returns at most the first ten names. No wildcards are added, so the caller puts any %
     * into :searchString. A report matches if it is global or was added or last edited by :userId.
     * Dots in URL become slashes, so "a.b" is returned as "a/b".
     */
    public static final String FAVOURITE_REPORT_SEARCH = "SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY name ASC) AS row, "
            + " * FROM (SELECT ID, NAME AS name, REPLACE(URL, '.', '/') AS URL FROM FavouriteReport WITH (NOLOCK) WHERE NAME LIKE  :searchString  "
            + "AND (GLOBALREPORT = 1 OR ADDUSERID = :userId OR EDITUSERID = :userId)) tb) tb2 WHERE row BETWEEN 1 AND :pagination";

    /**
     * The same tmpFav CTE as FAVOURITE_REPORTS_LIST_WITH, ending without a SELECT. The
     * WITH_COMPARISON, WITH_EXECUTIVE and WITH_CUSTOM_DASHBOARD fragments, which start with a
     * comma, can extend the same WITH list before LIST_BY_URL2 is appended.
     */
    public static final String FAVOURITE_REPORTS_LIST_BY_URL = "WITH "
            + "tmpFav AS ( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, "
            + "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID "
            + "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + "UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + ") tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) ";

    /**
     * #urlCondition# is replaced as text before execution. The subqueries refer to the comparison,
     * executive and custom_dashboard CTEs, so all three must be defined earlier in the WITH list.
     * SHOWUSEDIN adds, per kind, the number of parent reports containing f. For example, f in two
     * comparisons and one dashboard gives 2 + 0 + 1 = 3. The opening "SELECT * FROM(" is closed by
     * the final parentheses only for the filter, so the caller must close and alias the derived
     * table.
     */
    public static final String FAVOURITE_REPORTS_LIST_BY_URL2 = " SELECT * FROM("
    		+ "SELECT DISTINCT f.NAME AS NAME, CAST(f.DESCRIPTION AS NVARCHAR(MAX))     AS DESCRIPTION, f.URL             AS URL, f.ADDDATETIME     AS "
            + "ADDDATETIME, f.EDITDATETIME    AS EDITDATETIME, f.ID              AS FAVOURITEREPORTID, CAST(f.PARAMS AS NVARCHAR(MAX))          AS PARAMS, f.GLOBALREPORT    AS GLOBALREPORT, f.SCHEDULEDREPORT AS SCHEDULEDREPORT, "
            + "f.ADDUSERID       AS ADDUSERID, f.EDITUSERID      AS EDITUSERID, CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION, "

            + "(SELECT SUM(COUNT) COUNTSUM "
            + "FROM ("
            + "SELECT COUNT(*) AS COUNT "
            + "FROM (SELECT COUNT(DISTINCT C.FAVOURITEREPORTID) AS COUNT "
            + "FROM ComparisonReportContents C WITH (NOLOCK) WHERE C.FAVOURITEREPORTID = f.ID AND C.COMPARISONREPORTID IN (SELECT ID FROM comparison) "
            + "GROUP BY C.COMPARISONREPORTID) A UNION ALL "
            + "SELECT COUNT(*) AS COUNT "
            + "FROM (SELECT COUNT(DISTINCT E.FAVOURITEREPORTID) AS COUNT FROM ExecutiveSummaryRows E WITH (NOLOCK) WHERE e.FAVOURITEREPORTID = f.ID AND E.EXECUTIVESUMMARYID in "
            + "(SELECT ID FROM executive) GROUP BY E.EXECUTIVESUMMARYID) B "
            + "UNION ALL "
            + "SELECT COUNT(*) AS COUNT "
            + "FROM ("
            + "SELECT COUNT(DISTINCT FAVOURITEREPORTID) AS COUNT FROM CustomDashboardItem CDI WITH (NOLOCK) WHERE CDI.FAVOURITEREPORTID = f.ID AND "
            + "CDI.CUSTOMDASHBOARDID IN (SELECT ID FROM custom_dashboard) GROUP BY CDI.CUSTOMDASHBOARDID"
            + ") C"
            + ") eCount"
            + ") AS SHOWUSEDIN "
            + "FROM FavouriteReport f WITH (NOLOCK) WHERE f.DELETEDATETIME IS NULL AND #urlCondition# "
            + "AND (f.ADDUSERID = :userId OR (f.VIEWAUTHORISATION IS NOT NULL AND ( (CAST(f.VIEWAUTHORISATION AS nvarchar(max)) ='') OR ( "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpFav)))"
            + ")))) ";


    /**
     * Same text as NULLUSEDIN_CONTROL. It is meant for the closed, aliased derived table of the
     * URL listing, where SHOWUSEDIN is the summed usage count.
     */
    public static final String FAVOURITE_REPORTS_LIST_BY_URL_NOT_SHOW = " WHERE SHOWUSEDIN = 0 OR GLOBALREPORT = 1 "
            + "OR FAVOURITEREPORTID NOT IN ( "
            + "SELECT FAVOURITEREPORTID FROM ComparisonReportContents WITH (NOLOCK) "
            + "JOIN ComparisonReports co WITH (NOLOCK) ON co.ID=COMPARISONREPORTID WHERE CREATEUSERID = :userId "
            + "UNION ALL "
            + "SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI WITH (NOLOCK) "
            + "JOIN CustomDashboard CD WITH (NOLOCK) on CD.ID = CDI.CUSTOMDASHBOARDID "
            + "UNION ALL "
            + "SELECT FAVOURITEREPORTID FROM ExecutiveSummaryRows WITH (NOLOCK) "
            + "JOIN ExecutiveSummaries ex WITH (NOLOCK) ON ex.ID=EXECUTIVESUMMARYID WHERE CREATEUSERID = :userId "
            + ") ";

    /**
     * Lists non-deleted reports of application :app, with tmpFav defined first. It ends inside the
     * WHERE clause, so callers append URL or name conditions and usually
     * VIEW_AUTHORIZATION_FILTER, each starting with AND.
     */
    public static final String FAVOURITE_REPORTS_LIST_BY_URL_OR_NAME = "WITH "
            + "tmpFav AS ( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, "
            + "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID "
            + "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + "UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + ") tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) "
            + "SELECT DISTINCT f.NAME            AS NAME, CAST(f.DESCRIPTION AS NVARCHAR(MAX))     AS DESCRIPTION, f.URL             AS URL, f.ID              AS FAVOURITEREPORTID, CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION FROM FavouriteReport f WITH (NOLOCK) "
            + "WHERE f.DELETEDATETIME IS NULL "
            + "AND APPLICATION = :app "  ;

    /**
     * The owner always sees the report. Others need a non-NULL VIEWAUTHORISATION that is either an
     * empty string, or where each of user, profile, site, department and company is missing or
     * contains a match from tmpFav. Example: {"site":[5],"department":[]} is visible to a user
     * whose tmpFav sites include 5, because the empty department array and the missing keys pass.
     * It is hidden if the sites are only 3 and 7.
     */
    public final static String VIEW_AUTHORIZATION_FILTER = " AND (f.ADDUSERID = :userId OR (f.VIEWAUTHORISATION IS NOT NULL AND ( (CAST(f.VIEWAUTHORISATION AS nvarchar(max)) ='') OR ( "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpFav)))"
            + ")))) ";

    /**
     * Counts how many of the ids in :id pass the same visibility rule as
     * VIEW_AUTHORIZATION_FILTER. IN ignores repeats, so ids (3,3) can count at most 1. With ids
     * (3,4), where only 3 is visible, the result is 1, so callers compare the count with the
     * number of distinct ids.
     */
    public final static String IS_AUTHORIZED_TO_VIEW_REPORT_BY_ID = "WITH "
            + "tmpFav AS ( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, "
            + "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID "
            + "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + "UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + ") tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) "
            + "SELECT COUNT(*) FROM FavouriteReport f WITH (NOLOCK) WHERE f.DELETEDATETIME IS NULL "
            + "AND f.ID IN (:id) "
            + "AND (f.ADDUSERID = :userId OR (f.VIEWAUTHORISATION IS NOT NULL AND ( (CAST(f.VIEWAUTHORISATION AS nvarchar(max)) ='') OR ( "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpFav))) AND "
            + "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpFav)))"
            + ")))) ";

    /**
     * Returns one row per link between the favourite and a schedule, with both sides' columns
     * renamed to avoid clashes. Rows are ordered by schedule and then by the link's position;
     * ORDER is bracketed because it is a keyword.
     */
    public static final String RELATED_SCHEDULED_REPORTS = "SELECT sr.ID, sr.NAME AS srName, sr.DESCRIPTION AS srDesc,"
            + " sr.SCHEDULEDAYS, sr.SCHEDULETYPE, sr.TIME, sr.PARAMETERS, sr.REPORTTYPE, sr.ADDUSERID,"
            + " sr.LASTRUNTIME, sr.LASTTIME, sr.FREQUENCY, sr.DONTSENDBEFORE,"
            + " f.URL, f.ID AS favId, f.NAME AS fName, f.DESCRIPTION AS fDesc"
            + " FROM ScheduledFavouriteReport AS sfr WITH (NOLOCK)"
            + " JOIN favouriteReport AS f WITH (NOLOCK) ON sfr.FAVOURITEREPORTID = f.ID"
            + " JOIN ScheduledReport sr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID"
            + " WHERE sfr.FAVOURITEREPORTID = :frid ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]";

    /**
     * Counts the other favourites in schedule :srid. A result of 0 means the schedule holds only
     * :frid.
     */
    public static final String RELATED_SCHEDULED_REPORT_COUNT_NOT_INCLUDING_FR = "SELECT COUNT(*) FROM ScheduledFavouriteReport sfr "
            + "WITH (NOLOCK) WHERE sfr.SCHEDULEDREPORTID=:srid AND sfr.FAVOURITEREPORTID!=:frid";

    /**
     * Marks as deleted (STATUS 2) every schedule that contains :id and no other favourite.
     * Example: schedule 7 links only favourite 5 and schedule 8 links 5 and 6; with :id = 5, only
     * schedule 7 is marked. It reads ScheduledFavouriteReport, so it must run before
     * DELETE_SCHEDULED_FAVOURITE_REPORT removes those links.
     */
    public static final String DELETE_RELATED_SCHEDULED_REPORT = "UPDATE ScheduledReport SET STATUS         = 2, "
            + "DELETEUSERID   = :userId, DELETEDATETIME = getdate() WHERE ID IN (SELECT SCHEDULEDREPORTID "
            + "FROM ScheduledFavouriteReport WITH (NOLOCK) WHERE FAVOURITEREPORTID = :id) "
            + "AND ID NOT IN (SELECT SCHEDULEDREPORTID FROM ScheduledFavouriteReport SFR WITH (NOLOCK) "
            + "WHERE SCHEDULEDREPORTID IN (SELECT SCHEDULEDREPORTID FROM ScheduledFavouriteReport sfr "
            + "WITH (NOLOCK) WHERE sfr.FAVOURITEREPORTID = :id) "
            + "AND SFR.FAVOURITEREPORTID != :id)";

    /**
     * Removes every schedule link for the favourite. Schedules still shared with other favourites
     * stay active but no longer include it.
     */
    public static final String DELETE_SCHEDULED_FAVOURITE_REPORT = "DELETE FROM ScheduledFavouriteReport where FAVOURITEREPORTID = :frid";

    /**
     * The WHERE test on sr.STATUS drops link rows without a matching ScheduledReport, because a
     * NULL STATUS fails != 2. The count is therefore the number of live schedules linked to the
     * favourite.
     */
    public static final String RELATED_SCHEDULED_REPORT_IS_EXIST = "SELECT COUNT(*) FROM ScheduledFavouriteReport sfr WITH (NOLOCK) "
            + "LEFT JOIN ScheduledReport sr WITH (NOLOCK) ON sr.ID = sfr.SCHEDULEDREPORTID WHERE sfr.FAVOURITEREPORTID = :favReportId AND sr.STATUS != 2 ";

    /**
     * Returns the creator of one of the schedules linked to the favourite. With no ORDER BY, which
     * one is not fixed when several match.
     */
    public static final String GET_SCHEDULED_REPORT_ADD_USER_ID = "SELECT TOP 1 (ADDUSERID) FROM ScheduledReport WITH (NOLOCK) " +
            "WHERE ID IN (SELECT SCHEDULEDREPORTID FROM ScheduledFavouriteReport WITH (NOLOCK) WHERE FAVOURITEREPORTID = :favReportId) ";

    /**
     * Builds subject as the schedule name plus the number of favourites it holds, e.g. "Weekly"
     * with 3 links gives "Weekly (3)". CONCAT treats a NULL count as empty, and REPLACE then
     * strips the resulting "()". BODY falls back to an empty string when the schedule has no
     * description.
     */
    public static final String GET_SCHEDULED_REPORT_LIST_BY_FAV_ID = " " +
            " SELECT sr.*,u.FIRSTNAME," +
            "REPLACE(" +
            "CONCAT(sr.NAME," +
            " ' (', (SELECT COUNT(*) FROM ScheduledFavouriteReport sfr WHERE sfr.SCHEDULEDREPORTID = sr.ID" +
            " GROUP BY sfr.SCHEDULEDREPORTID), ')'" +
            ")," +
            " '()', ''" +
            ") AS subject , " +
            " (CASE WHEN sr.DESCRIPTION IS NOT NULL THEN sr.DESCRIPTION ELSE '' END) AS BODY" +
            " FROM ScheduledFavouriteReport sfr " +
            "JOIN ScheduledReport sr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID " +
            "JOIN FavouriteReport fr WITH (NOLOCK) ON fr.ID = sfr.FAVOURITEREPORTID " +
            " JOIN Users u WITH (NOLOCK) ON u.USERID = fr.ADDUSERID " +
            "WHERE FAVOURITEREPORTID = :id AND sr.STATUS != 2 ";

    /**
     * Finds names of non-deleted schedules and favourites whose stored parameters match the :id
     * LIKE pattern, which the caller builds. UNION drops duplicate names across both sources.
     */
    public static final String GET_FAVOURITE_REPORTS_WITH_FAVOURITE_REPORT_FILTER = " SELECT NAME FROM ScheduledReport WITH (NOLOCK)"
            + " WHERE PARAMETERS LIKE :id AND DELETEUSERID IS NULL"
            + " UNION SELECT NAME FROM FavouriteReport WITH (NOLOCK) WHERE PARAMS LIKE :id AND DELETEUSERID IS NULL";

    /**
     * Opens the comparison CTE but leaves its parenthesis open. One
     * AUTHO*_COMPARISON_AND_CUSTOM_DASHBOARD suffix must follow: it continues this WHERE with AND
     * and supplies the closing parenthesis. The leading comma means it must come after another CTE
     * such as tmpFav.
     */
    public static final String WITH_COMPARISON = " ,comparison as (SELECT CR.ID FROM "
            + "ComparisonReports CR WITH (NOLOCK) "
            + " LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID "
            + " LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID "
            + " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID "
            + "WHERE (CR.APP = :app1 OR CR.APP = :app2) AND DELETEUSERID IS NULL ";

    /**
     * A complete CTE with its own closing parenthesis and no leading comma, so it takes no AUTHO
     * suffix and no filter on the creator.
     */
    public static final String WITH_COMPARISON_FOR_NONPUBLIC = " comparison as (SELECT CR.ID FROM "
            + "ComparisonReports CR WITH (NOLOCK) "
            + " LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID "
            + " LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID "
            + " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID "
            + "WHERE (CR.APP = :app1 OR CR.APP = :app2) AND DELETEUSERID IS NULL) ";

    /**
     * Takes each non-deleted favourite whose PARAMS text contains executive_id, reads that key
     * from the JSON, and joins the value to ExecutiveSummaries. The CTE has no WHERE yet and its
     * parenthesis stays open, which is why the AUTHO*_EXECUTIVE suffixes start with WHERE and end
     * with the closing parenthesis.
     */
    public static final String WITH_EXECUTIVE = " ,executive as (SELECT EX.ID FROM "
            + "(SELECT ID, (SELECT * "
            + " FROM OPENJSON(CAST(PARAMS AS NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result "
            + " FROM FavouriteReport WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL) A "
            + " JOIN ExecutiveSummaries EX on EX.ID = result "
            + " LEFT JOIN Users U WITH (NOLOCK) on U.USERID = EX.CREATEUSERID "
            + " LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID "
            + " LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID ";

    /**
     * Opens the custom_dashboard CTE for dashboards of either application. Like WITH_COMPARISON,
     * it needs an AUTHO*_COMPARISON_AND_CUSTOM_DASHBOARD suffix to finish the WHERE and close the
     * parenthesis.
     */
    public static final String WITH_CUSTOM_DASHBOARD = " ,custom_dashboard AS (SELECT CD.ID FROM CustomDashboard CD "
            + "LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CD.ADDUSERID "
            + "LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID "
            + "LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID "
            + "WHERE (CD.APPLICATION = :app1 OR CD.APPLICATION = :app2) AND DELETEUSERID IS NULL ";

    /**
     * Limits the parent report to ones created by :userId, and closes the open CTE.
     */
    public static final String AUTHO1_COMPARISON_AND_CUSTOM_DASHBOARD = " AND (U.USERID IN (:userId))) ";

    /**
     * Requires the creator's default department to be among tmpFav departments and their default
     * site to belong to a tmpFav company. It then closes the CTE.
     */
    public static final String AUTHO2_COMPARISON_AND_CUSTOM_DASHBOARD = " AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) "
            + "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ";

    /**
     * Requires the creator's default site to be among tmpFav sites and within a tmpFav company,
     * then closes the CTE.
     */
    public static final String AUTHO3_COMPARISON_AND_CUSTOM_DASHBOARD = " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav)) "
            + " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav)) "
            + "AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ";

    /**
     * Combines the AUTHO2 and AUTHO3 tests: the creator's default department and default site must
     * both be in tmpFav, and the site within a tmpFav company.
     */
    public static final String AUTHO4_COMPARISON_AND_CUSTOM_DASHBOARD = " AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) "
            + "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav)) "
            + "AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ";

    /**
     * The widest suffix: any creator whose default site belongs to one of the user's tmpFav
     * companies.
     */
    public static final String AUTHO5_COMPARISON_AND_CUSTOM_DASHBOARD = " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ";

    /**
     * Executive counterpart of AUTHO1_COMPARISON_AND_CUSTOM_DASHBOARD, starting with WHERE because
     * WITH_EXECUTIVE has no WHERE of its own.
     */
    public static final String AUTHO1_EXECUTIVE = " WHERE (U.USERID IN (:userId))) ";

    /**
     * Executive counterpart of AUTHO2_COMPARISON_AND_CUSTOM_DASHBOARD, matching on department and
     * company.
     */
    public static final String AUTHO2_EXECUTIVE = " WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) "
            + "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ";

    /**
     * Executive counterpart of AUTHO3_COMPARISON_AND_CUSTOM_DASHBOARD, matching on site and
     * company.
     */
    public static final String AUTHO3_EXECUTIVE = " WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav)) "
            + " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav)) "
            + "AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ";

    /**
     * Executive counterpart of AUTHO4_COMPARISON_AND_CUSTOM_DASHBOARD, matching on department,
     * site and company.
     */
    public static final String AUTHO4_EXECUTIVE = " WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) "
            + "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav)) "
            + "AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ";

    /**
     * Executive counterpart of AUTHO5_COMPARISON_AND_CUSTOM_DASHBOARD, matching on company only.
     */
    public static final String AUTHO5_EXECUTIVE = " WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE "
            + "COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ";

    /**
     * Creates an empty #RelReports, dropping any copy left in the session first. The caller fills
     * it with parent report ids tagged 'EXEC', 'COMP' or 'DASH' before PROCESS_AND_LIST_FIXED, and
     * only those parents count as usages.
     */
    public static final String PREPARE_REL_REPORTS_STRUCTURE =
        " IF OBJECT_ID('tempdb..#RelReports') IS NOT NULL DROP TABLE #RelReports; "
            + "CREATE TABLE #RelReports (ID BIGINT, SrcType VARCHAR(10)); ";

    public static final String PREPARE_USER_AUTH_TABLE =
        "DECLARE @currentUserId BIGINT = :userId; "
            + "IF OBJECT_ID('tempdb..#UserAuth') IS NOT NULL DROP TABLE #UserAuth; "
            + "SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, U.PROFILEID INTO #UserAuth "
            + "FROM (SELECT SITEID, DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = @currentUserId AND [Status] = 1 "
            + "UNION ALL SELECT DEFAULTSITEID, DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = @currentUserId AND [Status] = 1) tbl "
            + "LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID "
            + "CROSS JOIN (SELECT TOP 1 PROFILEID FROM Users WITH (NOLOCK) WHERE USERID = @currentUserId) U; "
            + "CREATE CLUSTERED INDEX IX_Auth ON #UserAuth(SITEID, DEPARTMENTID, COMPANYID); ";

    /**
     * Stores the ids of reports in either application that the user may see. Unlike the tmpFav
     * filter, any single matching dimension is enough, and the last editor also qualifies.
     * Example: {"site":[9],"profile":[4]} is visible to a user with profile 4 even if site 9 is
     * not theirs. {} matches no branch and is hidden unless the user owns or last edited the
     * report. JSON values must convert to BIGINT, or the statement fails.
     */
    public static final String ACCESSIBLE_FAVS_BASE_FIXED =
        "IF OBJECT_ID('tempdb..#AccessibleFavs') IS NOT NULL DROP TABLE #AccessibleFavs; "
            + "SELECT DISTINCT f.ID INTO #AccessibleFavs "
            + "FROM FavouriteReport f WITH (NOLOCK) "
            + "WHERE f.DELETEDATETIME IS NULL "
            + "AND (f.APPLICATION = :app1 OR f.APPLICATION = :app2) "
            + "AND ( "
            + "  f.ADDUSERID = @currentUserId "
            + "  OR f.EDITUSERID = @currentUserId "
            + "  OR (f.VIEWAUTHORISATION IS NOT NULL AND ( "
            + "     CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)) = '' "
            + "     OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.user') WHERE CAST(value AS BIGINT) = @currentUserId) "
            + "     OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.profile') WHERE CAST(value AS BIGINT) IN (SELECT PROFILEID FROM #UserAuth)) "
            + "     OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.site') WHERE CAST(value AS BIGINT) IN (SELECT SITEID FROM #UserAuth)) "
            + "     OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.department') WHERE CAST(value AS BIGINT) IN (SELECT DEPARTMENTID FROM #UserAuth)) "
            + "     OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.company') WHERE CAST(value AS BIGINT) IN (SELECT COMPANYID FROM #UserAuth)) "
            + "  )) "
            + "); ";

    /**
     * Step one builds #UsageSummary. Per favourite it keeps the highest parent id of each kind and
     * TypeCount, the number of kinds (0 to 3). Example: favourite 12 in executive summaries 4 and
     * 9 and dashboard 2 gives EX_ID 9, DS_ID 2 and TypeCount 2. That makes USEDIN :variousReport,
     * USEDURL NULL and USEDINNUMBER 4. The OUTER APPLY aggregates always return one row, with
     * AuthCount 0 when there are none. Each MAX is taken separately, so the values need not come
     * from one schedule. #AuthorizedSchedules must already exist in the session. SUM OVER () runs
     * after the appended WHERE conditions, so ISSHOWUSEDIN totals only the rows that remain, and
     * WHERE 1=1 lets callers append AND conditions.
     */
    public static final String PROCESS_AND_LIST_FIXED =
        "IF OBJECT_ID('tempdb..#UsageSummary') IS NOT NULL DROP TABLE #UsageSummary; "
            + "SELECT FAVOURITEREPORTID, "
            + " (CASE WHEN EX_ID IS NOT NULL THEN 1 ELSE 0 END + "
            + "  CASE WHEN CP_ID IS NOT NULL THEN 1 ELSE 0 END + "
            + "  CASE WHEN DS_ID IS NOT NULL THEN 1 ELSE 0 END) as TypeCount, "
            + " EX_ID as EXECUTIVEREPORTID, CP_ID as COMPREPORTID, DS_ID as CUSTOMDASHID "
            + "INTO #UsageSummary "
            + "FROM ( "
            + "  SELECT FAVOURITEREPORTID, "
            + "  MAX(CASE WHEN Type = 'EXEC' THEN ParentID END) as EX_ID, "
            + "  MAX(CASE WHEN Type = 'COMP' THEN ParentID END) as CP_ID, "
            + "  MAX(CASE WHEN Type = 'DASH' THEN ParentID END) as DS_ID "
            + "  FROM ( "
            + "    SELECT DISTINCT FAVOURITEREPORTID, EXECUTIVESUMMARYID as ParentID, 'EXEC' as Type FROM ExecutiveSummaryRows WITH (NOLOCK) "
            + "WHERE EXISTS (SELECT 1 FROM #RelReports WHERE ID = EXECUTIVESUMMARYID AND SrcType = 'EXEC') "
            + "    UNION SELECT DISTINCT FAVOURITEREPORTID, COMPARISONREPORTID, 'COMP' FROM ComparisonReportContents WITH (NOLOCK) "
            + "WHERE EXISTS (SELECT 1 FROM #RelReports WHERE ID = COMPARISONREPORTID AND SrcType = 'COMP') "
            + "    UNION SELECT DISTINCT FAVOURITEREPORTID, CUSTOMDASHBOARDID, 'DASH' FROM CustomDashboardItem WITH (NOLOCK) "
            + "WHERE EXISTS (SELECT 1 FROM #RelReports WHERE ID = CUSTOMDASHBOARDID AND SrcType = 'DASH') "
            + "  ) sub1 GROUP BY FAVOURITEREPORTID "
            + ") t; "

            + "SELECT Result.*, SUM(SHOWUSEDIN) OVER () AS ISSHOWUSEDIN FROM ( "
            + "  SELECT f.NAME, f.DESCRIPTION, f.URL, f.APIURL, f.ID AS FAVOURITEREPORTID, CASE WHEN f.VIEWAUTHORISATION IS NULL THEN 0 ELSE 1 END AS GLOBALREPORT, f.VIEWAUTHORISATION, f.SCHEDULEDREPORT, SchedInfo.TopReportType AS REPORTTYPE, "
            + "  f.ADDUSERID, f.EDITUSERID, "
            + "  CASE WHEN ISJSON(CAST(f.PARAMS AS NVARCHAR(MAX))) = 1 AND EXISTS (SELECT 1 FROM OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') THEN (SELECT value FROM OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') END AS COMPARISONREPORTID, "
            + "  SchedInfo.TopParams AS PARAMETERS, ISNULL(SchedInfo.AuthCount, 0) AS NOOFFAVS, SchedInfo.TopFreq AS FREQUENCY, SchedInfo.TopLastTime AS LASTTIME, SchedInfo.TopStatus AS STATUS, SchedInfo.TopSchedId AS SCHEDULEDREPORTID, "
            + "  FF.FOLDERID, FF.folderOrder AS FOLDERORDER, FF.favOrder AS FAVOURITEREPORTORDER, usr.FIRSTNAME, f.ADDDATETIME, ISNULL(FF.HIDE, 0) AS HIDE, f.APPLICATION, "
            + "  US.EXECUTIVEREPORTID, US.COMPREPORTID, US.CUSTOMDASHID, "
            + "  ISNULL(US.TypeCount, 0) as SHOWUSEDIN, "

            /* USEDIN: name of the report the favourite is used in */
            + "  CASE "
            + "    WHEN US.TypeCount > 1 THEN :variousReport "
            + "    WHEN US.CUSTOMDASHID IS NOT NULL THEN (SELECT TOP 1 TITLE FROM CustomDashboard WITH (NOLOCK) WHERE ID = US.CUSTOMDASHID) "
            + "    WHEN US.EXECUTIVEREPORTID IS NOT NULL THEN (SELECT TOP 1 NAME FROM ExecutiveSummaries WITH (NOLOCK) WHERE ID = US.EXECUTIVEREPORTID) "
            + "    WHEN US.COMPREPORTID IS NOT NULL THEN (SELECT TOP 1 NAME FROM ComparisonReports WITH (NOLOCK) WHERE ID = US.COMPREPORTID) "
            + "  END AS USEDIN, "

            /* USEDURL Logic */
            + "  CASE "
            + "    WHEN US.TypeCount = 1 AND US.EXECUTIVEREPORTID IS NOT NULL THEN 'report/executive/' + CAST(US.EXECUTIVEREPORTID AS VARCHAR) + '/edit' "
            + "    WHEN US.TypeCount = 1 AND US.CUSTOMDASHID IS NOT NULL THEN 'dashboard/custom-dashboard/' + CAST(US.CUSTOMDASHID AS VARCHAR) "
            + "    WHEN US.TypeCount = 1 AND US.COMPREPORTID IS NOT NULL THEN 'report/comparison/' + CAST(US.COMPREPORTID AS VARCHAR) + '/edit' "
            + "  END AS USEDURL, "

            /* USEDINNUMBER: category of the usage */
            + "  CASE "
            + "WHEN US.CUSTOMDASHID IS NOT NULL THEN 4 "
            + "WHEN US.EXECUTIVEREPORTID IS NOT NULL AND US.COMPREPORTID IS NOT NULL THEN 3 "
            + "WHEN US.EXECUTIVEREPORTID IS NOT NULL THEN 2 "
            + "WHEN US.COMPREPORTID IS NOT NULL THEN 1 "
            + "END AS USEDINNUMBER, "

            /* JSON Checks (PUBLISHPROFILES, etc.) */
            + "  ISNULL((SELECT STRING_AGG(P.PROFILENAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.profile') J LEFT JOIN Profiles P ON P.PROFILEID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHPROFILES, "
            + "  ISNULL((SELECT STRING_AGG(U.FIRSTNAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.user') J LEFT JOIN Users U ON U.USERID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHUSERS, "
            + "  ISNULL((SELECT STRING_AGG(D.DEPARTMENTNAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.department') J LEFT JOIN Department D ON D.DEPARTMENTID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHDEPARTMENT, "
            + "  ISNULL((SELECT STRING_AGG(S.SITENAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.site') J LEFT JOIN Sites S ON S.SITEID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHSITES, "
            + "  ISNULL((SELECT STRING_AGG(C.COMPANYNAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.company') J LEFT JOIN Company C ON C.COMPANYID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHCOMPANY "

            /* Join using Temp Table */
            + "  FROM FavouriteReport f WITH (NOLOCK) "
            + "  INNER JOIN #AccessibleFavs AF ON f.ID = AF.ID "

            /* Join Usage Summary Temp Table */
            + "  LEFT JOIN #UsageSummary US ON f.ID = US.FAVOURITEREPORTID "

            /* Schedule Logic using Temp Table */
            + "  OUTER APPLY (SELECT COUNT(1) AS AuthCount, MAX(CAST(auth.PARAMETERS AS NVARCHAR(MAX))) AS TopParams, MAX(auth.FREQUENCY) AS TopFreq, MAX(auth.LASTTIME) AS TopLastTime, MAX(auth.STATUS) AS TopStatus, MAX(auth.ID) AS TopSchedId, MAX(auth.REPORTTYPE) AS TopReportType FROM ScheduledFavouriteReport sfr INNER JOIN #AuthorizedSchedules auth ON sfr.SCHEDULEDREPORTID = auth.ID WHERE sfr.FAVOURITEREPORTID = f.ID) SchedInfo "
            + "  LEFT JOIN (SELECT frug.FAVORITEREPORTID, MIN(frf.ROWORDER) AS folderOrder, MIN(frug.ROWORDER) AS favOrder, MIN(frug.FOLDERID) as FOLDERID, MIN(CAST(frf.HIDE AS INT)) as HIDE FROM FavouriteReportFolders frf WITH (NOLOCK) INNER JOIN FavouriteReportUserGroups frug WITH (NOLOCK) ON frug.FOLDERID = frf.ID WHERE frf.USERID = @currentUserId GROUP BY frug.FAVORITEREPORTID) FF ON FF.FAVORITEREPORTID = f.ID "
            + "  LEFT JOIN Users usr WITH (NOLOCK) ON f.ADDUSERID = usr.USERID "
            + ") Result WHERE 1=1 ";

    public static final String NULLUSEDIN_CONTROL_TEMP = " AND (Result.SHOWUSEDIN = 0 OR Result.GLOBALREPORT = 1 "
            + "OR Result.FAVOURITEREPORTID NOT IN ( "
            + "SELECT FAVOURITEREPORTID FROM ComparisonReportContents C "
            + "JOIN ComparisonReports CO ON CO.ID=C.COMPARISONREPORTID WHERE CREATEUSERID = @currentUserId "
            + "UNION ALL "
            + "SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI "
            + "JOIN CustomDashboard CD ON CD.ID = CDI.CUSTOMDASHBOARDID "
            + "UNION ALL "
            + "SELECT ESR.FAVOURITEREPORTID FROM ExecutiveSummaryRows ESR "
            + "JOIN ExecutiveSummaries EX ON EX.ID=ESR.EXECUTIVESUMMARYID WHERE EX.CREATEUSERID = @currentUserId "
            + ")) ";

    /**
     * Sorts by the user's folder order and then by position within the folder. Reports in none of
     * the user's folders have NULL in both columns and sort first in ascending order.
     */
    public static final String ORDER_BY_TEMP = " ORDER BY Result.FOLDERORDER, Result.FAVOURITEREPORTORDER ";

    /**
     * The leading semicolon ends whatever statement precedes it. DROP TABLE fails on a missing
     * table, so this must run only after all five temp tables, including #AuthorizedSchedules,
     * exist in the session.
     */
    public static final String CLEANUP_TEMP = " ; DROP TABLE #UserAuth; DROP TABLE #RelReports; DROP TABLE #UsageSummary; DROP TABLE #AccessibleFavs; DROP TABLE #AuthorizedSchedules; ";

}
