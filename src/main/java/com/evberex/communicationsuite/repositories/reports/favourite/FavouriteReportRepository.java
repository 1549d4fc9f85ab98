/*
 * Reads and writes favourite reports in SQL Server through a NamedParameterJdbcTemplate, and
 * builds the list, search and single-report views shown to the current user. The list methods
 * assemble their SQL at call time. Read levels from the permissions repository decide which
 * comparison reports, custom dashboards and executive summaries count as containers, static
 * fragments supply the nested select layers and joins, and row mappers turn each row into a
 * FavouriteReport whose display text comes from a locale ResourceBundle. The caller, locale and
 * login type come from ContextManager, so a context must be set before the list, filter, URL and
 * insert paths run. Row mappers run lambdas through the nested functional interfaces so ResultSet
 * reads may throw SQLException, and some mappers call back into the user repository and into this
 * class for permission levels, names and schedule counts.
 */
package com.evberex.communicationsuite.repositories.reports.favourite;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.UsedInEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.sql.SQLException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository bean. Apart from the three collaborators set in the constructor it keeps no
 * instance state. Every method builds its own parameters and SQL on each call, so concurrent
 * requests share only the constant query fragments below, and nothing in the class modifies those
 * after initialization because every use copies them into a fresh builder with append.
 */
@Repository
public class FavouriteReportRepository implements IFavouriteReportRepository, LoggerSupport {

    /**
     * Set only by the constructor. userRepository answers permission levels and user names from
     * inside row mappers, permissionsRepository gives the per-page read levels that shape the
     * query text, and the template runs every statement with named parameters.
     */
    private IUserRepository userRepository;
    private IPermissionsRepository permissionsRepository;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Outer layers of the CTE-based list query. They match the head of QUERY_BEGIN_WITH_AUTH, are
     * closed by CLOSE_QUERY, and need CTEs named comparison, executive and custom_dashboard.
     * Reading outward from the union a, the first layer numbers rows per favourite (FAVOURITEROW),
     * counts the visible containers that hold the favourite (SHOWUSEDIN) and codes USEDINNUMBER: 4
     * dashboard only, 3 all three ids, 2 executive only, 1 comparison only. The next layer adds
     * NOOFFAVS, USEDIN and USEDURL, and the last sums SHOWUSEDIN over the kept rows. Two
     * comparison reports plus one dashboard give SHOWUSEDIN 2+0+1 = 3, so USEDIN becomes the
     * various text and USEDURL stays NULL.
     */
    private static final StringBuilder QUERY_START = new StringBuilder(" SELECT * " +
            "FROM( " +
            "SELECT *, SUM(SHOWUSEDIN) OVER () AS ISSHOWUSEDIN FROM ( " +
            "SELECT *, " +
            "MAX(FAVOURITEROW) OVER (PARTITION BY FAVOURITEREPORTID ORDER BY FAVOURITEREPORTID) AS NOOFFAVS, " +
            "CASE WHEN (EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NOT NULL) OR  SHOWUSEDIN > 1 " +
            "THEN :variousReport " +
            "WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NOT NULL THEN (SELECT TITLE FROM CustomDashboard WITH (NOLOCK) WHERE ID = CUSTOMDASHID) " +
            "WHEN EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NULL THEN (SELECT NAME FROM ExecutiveSummaries WITH (NOLOCK) WHERE ID = EXECUTIVEREPORTID)  " +
            "WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NULL THEN (SELECT NAME FROM ComparisonReports WITH (NOLOCK) WHERE ID = COMPREPORTID)  " +
            "END  AS USEDIN, " +
            "CASE WHEN (EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NULL) AND SHOWUSEDIN = 1 THEN 'report/executive/' + CAST(EXECUTIVEREPORTID AS VARCHAR) + '/edit' " +
            "WHEN (EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NOT NULL) AND SHOWUSEDIN = 1 THEN 'dashboard/custom-dashboard/' + CAST(CUSTOMDASHID AS VARCHAR) " +
            "WHEN (EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NULL) AND SHOWUSEDIN = 1 THEN 'report/comparison/' + CAST(COMPREPORTID AS VARCHAR) + '/edit' " +
            "END  AS USEDURL " +
            "FROM (" +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY FAVOURITEREPORTID ORDER BY FAVOURITEREPORTID) AS FAVOURITEROW, " +
            "(SELECT SUM(COUNT) COUNTSUM " +
            "FROM (SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT C.FAVOURITEREPORTID) AS COUNT FROM ComparisonReportContents C WITH (NOLOCK) WHERE C.FAVOURITEREPORTID = a.FAVOURITEREPORTID " +
            "AND C.COMPARISONREPORTID IN (SELECT ID FROM comparison) " +
            "GROUP BY C.COMPARISONREPORTID) A " +
            "UNION ALL " +
            "SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT E.FAVOURITEREPORTID) AS COUNT FROM ExecutiveSummaryRows E WITH (NOLOCK) WHERE e.FAVOURITEREPORTID = a.FAVOURITEREPORTID " +
            "AND E.EXECUTIVESUMMARYID in (SELECT ID FROM executive) " +
            "GROUP BY E.EXECUTIVESUMMARYID) B " +
            "UNION ALL " +
            "SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT FAVOURITEREPORTID) AS COUNT FROM CustomDashboardItem CDI WITH (NOLOCK) WHERE CDI.FAVOURITEREPORTID = a.FAVOURITEREPORTID  ")
            .append("AND CDI.CUSTOMDASHBOARDID IN (SELECT ID FROM custom_dashboard) ")
            .append("GROUP BY CDI.CUSTOMDASHBOARDID) C) eCount) AS SHOWUSEDIN, ")
            .append("CASE WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NOT NULL THEN 4  WHEN EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NOT NULL THEN 3 WHEN EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NULL THEN 2 WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NULL THEN 1 END AS USEDINNUMBER ")
            .append("FROM (");
    /**
     * Innermost select list for the plain half. Its five PUBLISH columns are empty strings, so
     * this half lines up column for column with the authorised half in a UNION ALL.
     * COMPARISONREPORTID is the comparison_id key of PARAMS when PARAMS is valid JSON holding that
     * key, and NULL otherwise. EXECUTIVEREPORTID, COMPREPORTID and CUSTOMDASHID come from the
     * container joins in the FROM fragment, so a favourite yields one row for each combination of
     * schedule and container matches, and the outer layers then collapse those rows.
     */
    private static final StringBuilder QUERY_BEGIN = new StringBuilder("SELECT f.NAME AS NAME, f.DESCRIPTION AS DESCRIPTION, f.URL AS URL, f.APIURL AS APIURL, f.ID AS FAVOURITEREPORTID, f.GLOBALREPORT AS GLOBALREPORT, f.VIEWAUTHORISATION AS VIEWAUTHORISATION, f.SCHEDULEDREPORT AS SCHEDULEDREPORT, s.REPORTTYPE AS REPORTTYPE, s.PARAMETERS AS PARAMETERS, FF.FOLDERID AS FOLDERID, folderOrder AS FOLDERORDER, favOrder AS FAVOURITEREPORTORDER, s.ID AS SCHEDULEDREPORTID,s.STATUS AS STATUS,s.FREQUENCY AS FREQUENCY,s.LASTTIME AS LASTTIME,f.ADDUSERID AS ADDUSERID, f.EDITUSERID AS EDITUSERID, usr.FIRSTNAME AS FIRSTNAME, f.ADDDATETIME AS ADDDATETIME, FF.HIDE, f.APPLICATION, " +
            "CASE " +
            "WHEN ISJSON(CAST(f.PARAMS AS NVARCHAR(MAX))) = 1 " +
            "AND EXISTS(SELECT * from OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') " +
            "THEN (SELECT value FROM OPENJSON(f.PARAMS) Where [key] = 'comparison_id') " +
            "END                                                 AS COMPARISONREPORTID, " +
            "esr.EXECUTIVESUMMARYID AS EXECUTIVEREPORTID, crc.COMPARISONREPORTID AS COMPREPORTID, cdi.CUSTOMDASHBOARDID AS CUSTOMDASHID, '' AS PUBLISHPROFILES, '' AS PUBLISHUSERS, '' AS PUBLISHDEPARTMENT, '' AS PUBLISHSITES, '' AS PUBLISHCOMPANY ");

    /**
     * Same outer layers as QUERY_START, followed by a select list that also resolves the
     * VIEWAUTHORISATION arrays into names. For each of profile, user, department, site and company
     * it takes up to ten ids with TOP 10, looks them up through LEFT JOINs and joins the names
     * with '+'. It gives '' when the JSON is invalid or the key is absent. A user entry reads
     * 'first (site -department)' with the company name cut from the front of the department.
     * Company 'Co' and department 'Co Sales' start the substring at LEN('Co')+2 = 4, which gives
     * 'Sales'.
     */
    private static final StringBuilder QUERY_BEGIN_WITH_AUTH = new StringBuilder(" SELECT * " +
            "FROM( " +
            "SELECT *, SUM(SHOWUSEDIN) OVER () AS ISSHOWUSEDIN FROM ( " +
            "SELECT *, " +
            "MAX(FAVOURITEROW) OVER (PARTITION BY FAVOURITEREPORTID ORDER BY FAVOURITEREPORTID) AS NOOFFAVS, " +
            "CASE WHEN (EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NOT NULL) OR  SHOWUSEDIN > 1 " +
            "THEN :variousReport " +
            "WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NOT NULL THEN (SELECT TITLE FROM CustomDashboard WITH (NOLOCK) WHERE ID = CUSTOMDASHID) " +
            "WHEN EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NULL THEN (SELECT NAME FROM ExecutiveSummaries WITH (NOLOCK) WHERE ID = EXECUTIVEREPORTID)  " +
            "WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NULL THEN (SELECT NAME FROM ComparisonReports WITH (NOLOCK) WHERE ID = COMPREPORTID)  " +
            "END  AS USEDIN, " +
            "CASE WHEN (EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NULL) AND SHOWUSEDIN = 1 THEN 'report/executive/' + CAST(EXECUTIVEREPORTID AS VARCHAR) + '/edit' " +
            "WHEN (EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NOT NULL) AND SHOWUSEDIN = 1 THEN 'dashboard/custom-dashboard/' + CAST(CUSTOMDASHID AS VARCHAR) " +
            "WHEN (EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NULL) AND SHOWUSEDIN = 1 THEN 'report/comparison/' + CAST(COMPREPORTID AS VARCHAR) + '/edit' " +
            "END  AS USEDURL " +
            "FROM (" +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY FAVOURITEREPORTID ORDER BY FAVOURITEREPORTID) AS FAVOURITEROW, " +
            "(SELECT SUM(COUNT) COUNTSUM " +
            "FROM (SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT C.FAVOURITEREPORTID) AS COUNT FROM ComparisonReportContents C WITH (NOLOCK) WHERE C.FAVOURITEREPORTID = a.FAVOURITEREPORTID " +
            "AND C.COMPARISONREPORTID IN (SELECT ID FROM comparison) " +
            "GROUP BY C.COMPARISONREPORTID) A " +
            "UNION ALL " +
            "SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT E.FAVOURITEREPORTID) AS COUNT FROM ExecutiveSummaryRows E WITH (NOLOCK) WHERE e.FAVOURITEREPORTID = a.FAVOURITEREPORTID " +
            "AND E.EXECUTIVESUMMARYID in (SELECT ID FROM executive) " +
            "GROUP BY E.EXECUTIVESUMMARYID) B " +
            "UNION ALL " +
            "SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT FAVOURITEREPORTID) AS COUNT FROM CustomDashboardItem CDI WITH (NOLOCK) WHERE CDI.FAVOURITEREPORTID = a.FAVOURITEREPORTID " +
            "AND CDI.CUSTOMDASHBOARDID IN (SELECT ID FROM custom_dashboard) " +
            "GROUP BY CDI.CUSTOMDASHBOARDID) C) eCount) AS SHOWUSEDIN, " +
            "CASE WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NOT NULL THEN 4  WHEN EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NOT NULL THEN 3 WHEN EXECUTIVEREPORTID IS NOT NULL AND COMPREPORTID IS NULL AND CUSTOMDASHID IS NULL THEN 2 WHEN EXECUTIVEREPORTID IS NULL AND COMPREPORTID IS NOT NULL AND CUSTOMDASHID IS NULL THEN 1 END AS USEDINNUMBER " +
            "FROM ( " +
            "SELECT f.NAME AS NAME, f.DESCRIPTION AS DESCRIPTION, f.URL AS URL, f.APIURL AS APIURL, f.ID AS FAVOURITEREPORTID, f.GLOBALREPORT AS GLOBALREPORT, f.VIEWAUTHORISATION AS VIEWAUTHORISATION, f.SCHEDULEDREPORT AS SCHEDULEDREPORT, s.REPORTTYPE AS REPORTTYPE, s.PARAMETERS AS PARAMETERS, FF.FOLDERID AS FOLDERID, folderOrder AS FOLDERORDER, favOrder AS FAVOURITEREPORTORDER, s.ID AS SCHEDULEDREPORTID, s.STATUS AS STATUS, s.FREQUENCY AS FREQUENCY, s.LASTTIME AS LASTTIME, f.ADDUSERID AS ADDUSERID, f.EDITUSERID AS EDITUSERID, usr.FIRSTNAME AS FIRSTNAME, f.ADDDATETIME AS ADDDATETIME, FF.HIDE, f.APPLICATION, " +
            "CASE " +
            "WHEN ISJSON(CAST(f.PARAMS AS NVARCHAR(MAX))) = 1 " +
            "AND EXISTS(SELECT * from OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') " +
            "THEN (SELECT value FROM OPENJSON(f.PARAMS) Where [key] = 'comparison_id') " +
            "END                                                 AS COMPARISONREPORTID, " +
            "esr.EXECUTIVESUMMARYID AS EXECUTIVEREPORTID, crc.COMPARISONREPORTID AS COMPREPORTID, cdi.CUSTOMDASHBOARDID AS CUSTOMDASHID, " +
            "CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)))=1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') " +
            " WITH ( profile bigint '$' )) THEN " +
            "(SELECT STRING_AGG(PROFILENAME, '+') FROM " +
            "(SELECT TOP 10 p.PROFILENAME AS PROFILENAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) " +
            "LEFT JOIN Profiles p WITH (NOLOCK) ON p.PROFILEID = profile) P) ELSE '' END  AS PUBLISHPROFILES, " +
            "CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)))=1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user')" +
            " WITH ( users bigint '$' )) THEN " +
            "(SELECT STRING_AGG(CONCAT(CONCAT( CONCAT(CONCAT(CONCAT(FIRSTNAME, ' ('), SITENAME), ' -'), SUBSTRING(DEPARTMENTNAME, LEN(COMPANYNAME) + 2, LEN(DEPARTMENTNAME))), ')'), '+')  FROM" +
            " (SELECT TOP 10 u.FIRSTNAME AS FIRSTNAME ," +
            " s.SITENAME AS SITENAME, d.DEPARTMENTNAME AS DEPARTMENTNAME, c.COMPANYNAME AS COMPANYNAME FROM" +
            " OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' )" +
            " LEFT JOIN Users u WITH (NOLOCK) ON u.USERID = users" +
            " LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID" +
            " LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            " LEFT JOIN Company c WITH (NOLOCK) ON c.COMPANYID = s.COMPANYID) U)" +
            " ELSE '' END AS PUBLISHUSERS,  " +
            "CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)))=1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) THEN (SELECT STRING_AGG(DEPARTMENTNAME, '+') FROM (SELECT TOP 10 d.DEPARTMENTNAME AS DEPARTMENTNAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) LEFT JOIN Department d WITH (NOLOCK) ON d.DEPARTMENTID = department) D) ELSE '' END AS PUBLISHDEPARTMENT, " +
            "CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)))=1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) THEN (SELECT STRING_AGG(SITENAME, '+') FROM (SELECT TOP 10 s.SITENAME AS SITENAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = site)S)  ELSE '' END AS PUBLISHSITES, " +
            "CASE WHEN ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)))=1 AND EXISTS(SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) THEN (SELECT STRING_AGG(COMPANYNAME, '+') FROM (SELECT TOP 10 c.COMPANYNAME AS COMPANYNAME FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) LEFT JOIN Company c WITH (NOLOCK) ON c.COMPANYID = company)C) ELSE '' END AS PUBLISHCOMPANY ");

    /**
     * FROM clause and joins for the plain half. Schedules, executive rows, comparison contents and
     * dashboard items are LEFT JOINed, and each container join is limited to ids in the
     * comparison, executive or custom_dashboard CTE, so a container the caller cannot read adds no
     * rows and sets no container id. FF brings in folder id, folder order, favourite order and
     * hide flag, taken only from the folder groups of :userId; a favourite in none of them keeps
     * NULL folder columns. usr supplies the creator's first name.
     */
    private static final StringBuilder QUERY_FROM_AND_JOIN = new StringBuilder("FROM FavouriteReport f WITH (NOLOCK) " +
            "LEFT JOIN ScheduledFavouriteReport sf WITH (NOLOCK) ON f.ID = sf.FAVOURITEREPORTID LEFT JOIN ScheduledReport s WITH (NOLOCK) " +
            "ON s.ID = sf.SCHEDULEDREPORTID " +
            "LEFT JOIN ExecutiveSummaryRows esr WITH (NOLOCK) ON esr.FAVOURITEREPORTID = f.ID AND esr.EXECUTIVESUMMARYID IN (SELECT ID FROM executive) " +
            "LEFT JOIN ComparisonReportContents crc WITH (NOLOCK) ON crc.FAVOURITEREPORTID = f.ID AND crc.COMPARISONREPORTID IN (SELECT ID FROM comparison) " +
            "LEFT JOIN CustomDashboardItem cdi WITH (NOLOCK) on f.ID = cdi.FAVOURITEREPORTID AND cdi.CUSTOMDASHBOARDID IN (SELECT ID FROM custom_dashboard) " +
            "LEFT JOIN (SELECT FAVORITEREPORTID, FOLDERID, USERID, frug.ROWORDER AS favOrder, frf.ROWORDER AS folderOrder, frf.HIDE " +
            "FROM FavouriteReportUserGroups frug WITH (NOLOCK)  " +
            "LEFT JOIN " +
            "FavouriteReportFolders frf WITH (NOLOCK) " +
            "ON frf.ID = frug.FOLDERID  WHERE USERID = :userId) AS FF " +
            "ON FAVORITEREPORTID = f.ID  " +
            "LEFT JOIN Users usr WITH (NOLOCK) ON f.ADDUSERID = usr.USERID ");

    /**
     * Same joins as QUERY_FROM_AND_JOIN in a different order, used with QUERY_BEGIN_WITH_AUTH.
     * ScheduledReport can follow the container joins because its ON clause only needs sf. Both
     * fragments stop before any filter, and the text from FavouriteReportFilterSelector is
     * appended right after them.
     */
    private static final StringBuilder QUERY_FROM_AND_JOIN_WITH_AUTH = new StringBuilder("   FROM FavouriteReport f WITH (NOLOCK)  " +
            "LEFT JOIN ScheduledFavouriteReport sf WITH (NOLOCK) ON f.ID = sf.FAVOURITEREPORTID " +
            "LEFT JOIN ExecutiveSummaryRows esr WITH (NOLOCK) ON esr.FAVOURITEREPORTID = f.ID AND esr.EXECUTIVESUMMARYID IN (SELECT ID FROM executive) " +
            "LEFT JOIN ComparisonReportContents crc WITH (NOLOCK) ON crc.FAVOURITEREPORTID = f.ID AND crc.COMPARISONREPORTID IN (SELECT ID FROM comparison) " +
            "LEFT JOIN CustomDashboardItem cdi WITH (NOLOCK) on f.ID = cdi.FAVOURITEREPORTID AND cdi.CUSTOMDASHBOARDID IN (SELECT ID FROM custom_dashboard)  " +
            "LEFT JOIN ScheduledReport s WITH (NOLOCK) ON s.ID = sf.SCHEDULEDREPORTID  " +
            "LEFT JOIN (SELECT FAVORITEREPORTID,  FOLDERID,  USERID,  frug.ROWORDER AS favOrder,  frf.ROWORDER  AS folderOrder,  frf.HIDE  FROM FavouriteReportUserGroups frug WITH (NOLOCK)  LEFT JOIN FavouriteReportFolders frf WITH (NOLOCK) ON frf.ID = frug.FOLDERID WHERE USERID = :userId) AS FF  " +
            "ON FAVORITEREPORTID = f.ID " +
            "LEFT JOIN Users usr WITH (NOLOCK) ON f.ADDUSERID = usr.USERID ");

    /**
     * Refers to the outermost alias d, so it must come after CLOSE_QUERY and after any WHERE
     * appended on d. Rows sort by folder order, then by position inside the folder.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY d.folderOrder, d.FAVOURITEREPORTORDER ");
    /**
     * Closes the four nested selects opened by QUERY_START or QUERY_BEGIN_WITH_AUTH and names them
     * a, b, c and d from the inside out. FAVOURITEROW = 1 filters the rows read from c, keeping
     * one row per favourite while NOOFFAVS still records how many joined rows that favourite had.
     * A favourite linked to three schedules keeps one row with NOOFFAVS 3.
     */
    private static final StringBuilder CLOSE_QUERY = new StringBuilder(" ) a ) b) c WHERE FAVOURITEROW = 1 ) d  ");


    /**
     * Main favourites list. It runs the temp-table batch from favouriteReportQueryDefault and maps
     * one row per accessible favourite, in folder order. A non-null usedIn fills usedInNumber,
     * usedIn and usedUrl from the row; a null usedIn leaves them null and sets showUsedIn on the
     * first element only. publishTo, editable and createdBy depend on the caller and are worked
     * out per row, and editable costs one userRepository call for every row.
     */
    @Override
    public List<FavouriteReport> getFavouriteReportList(Integer userId, Integer readF, Integer hide, Integer usedIn) {

        Context cxt = ContextManager.get();
        String loginType = cxt.getLoginType();
        User user = cxt.getUser();
        // Texts come from the 'messages' bundle for the user's locale. getString throws
        // MissingResourceException when a key resolves neither for that locale nor in the base
        // bundle, so every key used below must exist there.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

        mapSqlParameterSource.addValue("userId", userId);
        // Bound as :variousReport. It is the USEDIN text for a favourite found in more than one
        // container type; the CTE-based queries also use it when the favourite is in more than one
        // container.
        mapSqlParameterSource.addValue("variousReport", bundle.getString("used_in_various_report"));
        // :app1 and :app2 filter the application columns in the SQL. A 'cc' login also sees rows
        // tagged 'cs'. Every other login binds its own tag to both parameters and so sees only its
        // own rows; a 'cs' login, for example, does not see 'cc' rows.
        if (loginType.equals("cc")) {
            mapSqlParameterSource.addValue("app1", loginType);
            mapSqlParameterSource.addValue("app2", "cs");
        } else {
            mapSqlParameterSource.addValue("app1", loginType);
            mapSqlParameterSource.addValue("app2", loginType);
        }

        // The whole batch, with temp tables, final select and drops, is rebuilt on each call
        // because the read levels are fetched fresh for the current user. It throws
        // AuthorizedException when a required permission row is missing.
        String query = favouriteReportQueryDefault(hide, usedIn);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        // The description loses every tag matching <[^>]*>, keeps at most 250 characters, and then
        // loses CR, LF and tab, so '<b>Hi</b>\nthere' becomes 'Hithere' and the result can be
        // shorter than 250. showUsedIn is set only when usedIn is null and only for rowNum 0: it
        // is 1 if ISSHOWUSEDIN, the sum of SHOWUSEDIN over all rows, is positive, and 0 otherwise.
        // Every later row gets null, so the first element carries the flag for the whole list.
        // viewAuthorization is exposed only for global reports.
        List<FavouriteReport> data = namedParameterJdbcTemplate.query(query, mapSqlParameterSource, (rs, rowNum) -> FavouriteReport.builder()
                .name(rs.getString("NAME"))
                .description(!StringUtils.isEmpty(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION")
                        .replaceAll("<[^>]*>", "")
                        .substring(0, Math.min(rs.getString("DESCRIPTION").replaceAll("<[^>]*>", "").length(), 250))
                        .replaceAll("(\\r|\\n|\\t)", "") : null)
                .id(rs.getLong("FAVOURITEREPORTID"))
                .comparisonReportId(Objects.nonNull(rs.getObject("COMPARISONREPORTID")) ? rs.getLong("COMPARISONREPORTID") : null)
                .url(rs.getString("URL"))
                .suspended(rs.getInt("NOOFFAVS") > 1 ? null : rs.getInt("STATUS") == 0)
                .global(rs.getInt("GLOBALREPORT"))
                .usedInNumber(Objects.isNull(usedIn) ? null : rs.getInt("USEDINNUMBER"))
                .showUsedIn(Objects.isNull(usedIn) ? rs.getInt("ISSHOWUSEDIN") > 0 && rowNum == 0 ? Integer.valueOf(1) : rowNum == 0 ? 0 : null : null)
                .usedIn(Objects.isNull(usedIn) ? null : rs.getString("USEDIN"))
                .usedUrl(Objects.isNull(usedIn) ? null : rs.getString("USEDURL"))
                .viewAuthorization(rs.getInt("GLOBALREPORT") == 1 ? rs.getString("VIEWAUTHORISATION") : null)
                .scheduled(((CacheInt) () -> {
                    // scheduled is NOOFFAVS when SCHEDULEDREPORT is 1 and PARAMETERS is non-blank,
                    // and 0 otherwise. scheduledReportId further down uses the same test. Its
                    // condition 'SCHEDULEDREPORT == 1 && (SCHEDULEDREPORT != 1 || PARAMETERS
                    // non-blank)' reduces to a flag of 1 with non-blank PARAMETERS, because the
                    // first operand already makes the '!= 1' branch false.
                    if (rs.getInt("SCHEDULEDREPORT") == 1 && (rs.getInt("SCHEDULEDREPORT") == 1 && !(Objects.isNull(rs.getString("PARAMETERS")) || rs.getString("PARAMETERS").trim().equals("")))) {
                        // In favouriteReportQueryDefault, NOOFFAVS is the number of linked
                        // schedules that passed #AuthorizedSchedules, while PARAMETERS, FREQUENCY,
                        // LASTTIME and STATUS are maxima taken column by column. For that reason
                        // suspended, scheduledFrequencyIfDaily and scheduledLastTimeIfDaily are
                        // filled only when NOOFFAVS is at most 1, and the frequency also stays
                        // null when it reads 0.
                        return rs.getInt("NOOFFAVS");
                    }
                    return 0;
                }).checkCacheInt())
                .scheduledFrequencyIfDaily(rs.getInt("FREQUENCY") != 0 && rs.getInt("NOOFFAVS") <= 1 ? rs.getInt("FREQUENCY") : null)
                .scheduledLastTimeIfDaily(rs.getInt("NOOFFAVS") > 1 ? null : DateTimeUtility.timeFormatWithHourAndMinute(rs.getString("LASTTIME")))
                .scheduleOptions(((Cache) () -> {
                    // scheduleOptions is built only for exactly one linked schedule with non-blank
                    // PARAMETERS. That text must then be a JSON object; otherwise the JSONObject
                    // constructor throws JSONException, which leaves the row mapper and fails the
                    // whole query call.
                    if (rs.getInt("SCHEDULEDREPORT") == 1 && Objects.nonNull(rs.getString("PARAMETERS")) && !rs.getString("PARAMETERS").trim().equals("") && rs.getInt("NOOFFAVS") == 1) {
                        JSONObject object = new JSONObject(rs.getString("PARAMETERS"));
                        // Recipients, email settings, organization, description, frequency, the
                        // favourite list and the name are removed, and the remaining keys are
                        // returned as JSON text. For example, {"name":"x","period":1} becomes
                        // {"period":1}.
                        object.remove("recipients");
                        object.remove("email_settings");
                        object.remove("organization");
                        object.remove("description");
                        object.remove("frequency");
                        object.remove("favourite_reports");
                        object.remove("name");
                        return object.toString();
                    }
                    return null;
                }).checkCache())
                .publishTo(((Cache) () -> {
                    // publishTo is built only when the caller created the report. ADDUSERID is
                    // narrowed to int for the comparison with userId, and every other caller gets
                    // null.
                    int reportOwnerId = (int) rs.getLong("ADDUSERID");
                    if (!userId.equals(reportOwnerId)) {
                        return null;
                    }
                    String authJson = rs.getString("VIEWAUTHORISATION");
                    // The localized title plus '<br>' starts every non-null result; names or the
                    // global label follow it.
                    String baseTitle = bundle.getString("Publish_to") + "<br>";
                    // 1. Kullanıcı, Profil, Site, Department, Company listelerini birleştir
                    String[] vals = {
                            rs.getString("PUBLISHUSERS"),
                            rs.getString("PUBLISHPROFILES"),
                            rs.getString("PUBLISHSITES"),
                            rs.getString("PUBLISHDEPARTMENT"),
                            rs.getString("PUBLISHCOMPANY")
                    };
                    // Names from users, profiles, sites, departments and companies are pooled in
                    // that order. Each column arrives '+'-joined and is empty when nothing
                    // matched. The '+' is escaped because split takes a regex.
                    List<String> allNames = new ArrayList<>();
                    for (String v : vals) {
                        if (!StringUtils.isEmpty(v)) allNames.addAll(Arrays.asList(v.split("\\+")));
                    }

                    if (!allNames.isEmpty()) {
                        StringBuilder sb = new StringBuilder(baseTitle);
                        // At most four names are listed, each followed by '<br>'. Six names give
                        // the title, four name lines and '...'. Two names A and B give
                        // 'title<br>A<br>B' once the final '<br>', which is four characters, is
                        // cut by setLength.
                        int limit = Math.min(4, allNames.size());
                        for (int i = 0; i < limit; i++) sb.append(allNames.get(i).trim()).append("<br>");
                        if (allNames.size() > 4) sb.append("...");
                        else sb.setLength(sb.length() - 4);
                        return sb.toString();
                    }

                    String name = rs.getString("NAME");
                    Boolean isGlobal = Objects.equals(rs.getInt("GLOBALREPORT"), 1);

                    // With no names, only a global report can still get text. In
                    // favouriteReportQueryDefault, GLOBALREPORT is 1 exactly when
                    // VIEWAUTHORISATION is not NULL, so the global label below is reached for the
                    // empty-string value, which #AccessibleFavs treats as visible to everyone. A
                    // global report with non-empty authorisation text but no resolved names ends
                    // at null.
                    if (isGlobal && !StringUtils.isEmpty(authJson)) {
                        String cleanJson = authJson.replaceAll("\\s", "");
                        boolean hasAuth = cleanJson.contains("\"user\":[") || cleanJson.contains("\"profile\":[") ||
                                cleanJson.contains("\"site\":[") || cleanJson.contains("\"department\":[") ||
                                cleanJson.contains("\"company\":[");
                    } else if (isGlobal) {
                        return baseTitle + bundle.getString("publish_global");
                    }
                    return null;
                }).checkCache())
                .editable(((CacheInt) () -> {
                    // The owner for edit rights is the last editor, or the creator when EDITUSERID
                    // is NULL or below 1; getLong reads NULL as 0.
                    int reportOwnerUserId =
                            rs.getLong("EDITUSERID") < 1
                                    ? (int) rs.getLong("ADDUSERID")
                                    : (int) rs.getLong("EDITUSERID");
                    // The permission level the caller holds on page 'report.favourite' over that
                    // owner, as userRepository returns it; this costs one call per row.
                    Integer writePermission =
                            userRepository.getPermissionLevelToExecuteOverUser(
                                    "report.favourite", userId, reportOwnerUserId, true);
                    // The result is 0 only when all three hold: the caller is not the owner, the
                    // level is at most USER's value, and the caller is not the creator either.
                    // Caller 5 with editor 7, creator 9 and USER level gets 0. The same caller as
                    // creator 5 gets 1 whatever the level.
                    if (!userId.equals(reportOwnerUserId)
                            && writePermission <= PermissionTypeEnums.USER.getValue()
                            && !userId.equals((int) rs.getLong("ADDUSERID"))) return 0;
                    return 1;
                }).checkCacheInt())
                .createdBy(((Cache) () -> {
                    // The creator sees the formatted add date followed by a fixed suffix. Anyone
                    // else sees the localized 'created by' message with ':name' replaced by the
                    // creator's first name when the report is global, and null when it is not.
                    int reportOwnerId = (int) rs.getLong("ADDUSERID");
                    String creatorName = rs.getString("FIRSTNAME");
                    String formattedDate =
                            DateTimeUtility.getDateToDateTimeWithBundle(rs.getString("ADDDATETIME"));
                    if (userId.equals(reportOwnerId)) {
                        return formattedDate + " tarihinde oluşturdunuz";
                    } else if (rs.getInt("GLOBALREPORT") == 1) {
                        return bundle.getString("favourite_report_created_by_just_name")
                                .replace(":name", creatorName)
                                .trim();
                    }
                    return null;
                }).checkCache())
                .scheduledReportId(rs.getInt("SCHEDULEDREPORT") == 1 && (rs.getInt("SCHEDULEDREPORT") != 1 || !Objects.isNull(rs.getString("PARAMETERS")) && !rs.getString("PARAMETERS").trim().equals("")) ? rs.getInt("SCHEDULEDREPORTID") : null)
                .reportType(rs.getInt("REPORTTYPE"))
                .folderId(Objects.nonNull(rs.getInt("FOLDERID")) ? rs.getInt("FOLDERID") : 0)
                .apiUrl(rs.getString("APIURL"))
                .showUsedIn(Objects.isNull(usedIn) ? rs.getInt("ISSHOWUSEDIN") > 0 && rowNum == 0 ? Integer.valueOf(1) : rowNum == 0 ? 0 : null : null)
                .usedIn(Objects.isNull(usedIn) ? null : rs.getString("USEDIN"))
                .usedUrl(Objects.isNull(usedIn) ? null : rs.getString("USEDURL"))
                .build());
        // Copies the mapped rows into a new ArrayList, so the caller gets a list of its own.
        return new ArrayList<FavouriteReport>(data);
    }

    /**
     * Filtered list. favouriteReportQuery chooses one of three query shapes by isPublic and
     * appends the filter text for description, isScheduled and hide, plus a closing filter for
     * usedIn or hide. Compared with getFavouriteReportList, the mapper here differs in publishTo
     * precedence, returns null instead of 0 from editable, uses a different createdBy rule, and
     * fills usedIn and usedUrl whatever usedIn is.
     */
    @Override
    public List<FavouriteReport> getFavouriteReportListByFilter(Integer userId, String description, Integer isPublic, Integer isScheduled, Integer readF, Integer hide, Integer usedIn) {

        Context cxt = ContextManager.get();
        String loginType = cxt.getLoginType();
        User user = cxt.getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Accents are removed by decomposing to NFD and deleting nonspacing marks, so 'Çay'
        // becomes 'Cay'. Only the bound :desc gets this form; favouriteReportQuery still receives
        // the original description.
        String desc = description;
        if (description != null) {
            desc = Normalizer.normalize(description, Normalizer.Form.NFD);
            // remove diacritics
            desc = desc.replaceAll("\\p{Mn}", "");
        }

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("variousReport", bundle.getString("used_in_various_report"));
        // Wrapped in % for a contains-match LIKE. A null description binds the text '%null%'.
        mapSqlParameterSource.addValue("desc", "%" + desc + "%");
        mapSqlParameterSource.addValue("isPublic", isPublic);
        mapSqlParameterSource.addValue("isScheduled", isScheduled);
        mapSqlParameterSource.addValue("readf", readF);
        // Same application pairing as the main list: 'cc' also matches 'cs', and any other login
        // matches only itself.
        if (loginType.equals("cc")) {
            mapSqlParameterSource.addValue("app1", loginType);
            mapSqlParameterSource.addValue("app2", "cs");
        } else {
            mapSqlParameterSource.addValue("app1", loginType);
            mapSqlParameterSource.addValue("app2", loginType);
        }
        // Builds the WITH … SELECT text. It throws AuthorizedException when the summary,
        // comparison or custom-dashboard permission row is missing.
        StringBuilder query = favouriteReportQuery(userId, description, isPublic, isScheduled, hide, usedIn);
        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(mapSqlParameterSource));

        // Description, scheduling fields, scheduleOptions and scheduledReportId follow the rules
        // of getFavouriteReportList, but NOOFFAVS here counts the joined rows the favourite had
        // before the FAVOURITEROW = 1 filter. folderId reads 0 when the favourite is in none of
        // the caller's folders, because getInt maps SQL NULL to 0.
        List<FavouriteReport> data = namedParameterJdbcTemplate.query(query.toString(), mapSqlParameterSource, (rs, rowNum) -> FavouriteReport.builder()
                .name(rs.getString("NAME"))
                .description(!StringUtils.isEmpty(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION")
                        .replaceAll("<[^>]*>", "")
                        .substring(0, Math.min(rs.getString("DESCRIPTION").replaceAll("<[^>]*>", "").length(), 250))
                        .replaceAll("(\\r|\\n|\\t)", "") : null)
                .id(rs.getLong("FAVOURITEREPORTID"))
                .url(rs.getString("URL"))
                .suspended(rs.getInt("NOOFFAVS") > 1 ? null : rs.getInt("STATUS") == 0)
                .folderId(Objects.nonNull(rs.getInt("FOLDERID")) ? rs.getInt("FOLDERID") : 0)
                .global(rs.getInt("GLOBALREPORT"))
                .viewAuthorization(rs.getInt("GLOBALREPORT") == 1 ? rs.getString("VIEWAUTHORISATION") : null)
                .scheduled(((CacheInt) () -> {
                    // Same scheduled rule as the main list: NOOFFAVS when the flag is 1 and
                    // PARAMETERS is non-blank, else 0.
                    if (rs.getInt("SCHEDULEDREPORT") == 1 && (rs.getInt("SCHEDULEDREPORT") == 1 && !(Objects.isNull(rs.getString("PARAMETERS")) || rs.getString("PARAMETERS").trim().equals("")))) {
                        return rs.getInt("NOOFFAVS");
                    }
                    return 0;
                }).checkCacheInt())
                .scheduledFrequencyIfDaily(rs.getInt("FREQUENCY") != 0 && rs.getInt("NOOFFAVS") <= 1 ? rs.getInt("FREQUENCY") : null)
                .scheduledLastTimeIfDaily(rs.getInt("NOOFFAVS") > 1 ? null : DateTimeUtility.timeFormatWithHourAndMinute(rs.getString("LASTTIME")))
                .scheduleOptions(((Cache) () -> {
                    if (rs.getInt("SCHEDULEDREPORT") == 1 && Objects.nonNull(rs.getString("PARAMETERS")) && !rs.getString("PARAMETERS").trim().equals("") && rs.getInt("NOOFFAVS") == 1) {
                        JSONObject object = new JSONObject(rs.getString("PARAMETERS"));
                        object.remove("recipients");
                        object.remove("email_settings");
                        object.remove("organization");
                        object.remove("description");
                        object.remove("frequency");
                        object.remove("favourite_reports");
                        object.remove("name");
                        return object.toString();
                    }
                    return null;
                }).checkCache())
                .publishTo(((Cache) () -> {
                    // Starts from the localized title plus '<br>' and appends at most one group:
                    // users if there are any, otherwise profiles; failing both, sites with
                    // departments; failing those, companies. If only the title is left at the end,
                    // nothing was appended.
                    StringBuilder publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>");
                    if ((!StringUtils.isEmpty(rs.getString("PUBLISHPROFILES")) || !StringUtils.isEmpty(rs.getString("PUBLISHUSERS")))) {

                        // Users win over profiles. When both columns have names, only the user
                        // names are shown.
                        String publish = !StringUtils.isEmpty(rs.getString("PUBLISHUSERS")) ? rs.getString("PUBLISHUSERS") : rs.getString("PUBLISHPROFILES");
                        // A '+' marks several names. 'A+B+C+D+E' splits into five parts, lists
                        // four of them and ends with '...'. 'A+B' gives 'title<br>A<br>B'. A
                        // single name with no '+' is appended directly.
                        if (publish.contains("+")) {
                            String[] publishArr = publish.split("\\+");
                            for (int i = 0; i < Math.min(4, publishArr.length); i++) {
                                publishTo.append(publishArr[i]).append("<br>");
                            }
                            if (publishArr.length > 4) {
                                publishTo.append("...");
                            } else {
                                // Rebuilds the text without the trailing '<br>', which is four
                                // characters, left after the last name.
                                publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                            }
                        } else {
                            publishTo.append(publish);
                        }
                    } else if (!StringUtils.isEmpty(rs.getString("PUBLISHSITES")) || !StringUtils.isEmpty(rs.getString("PUBLISHDEPARTMENT"))) {
                        // Sites and departments are joined with '+' into one list, sites first.
                        // Sites 'N' and departments 'S1+S2' give 'N+S1+S2'.
                        String publish = rs.getString("PUBLISHSITES").concat("+").concat(rs.getString("PUBLISHDEPARTMENT"));
                        if (publish.contains("+")) {
                            String[] publishArr = publish.split("\\+");

                            for (int i = 0; i < Math.min(4, publishArr.length); i++) {
                                publishTo.append(publishArr[i]).append("<br>");
                            }
                            if (publishArr.length > 4) {
                                publishTo.append("...");
                            } else {
                                publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                            }
                        } else {
                            publishTo.append(publish);
                        }
                    } else if (!StringUtils.isEmpty(rs.getString("PUBLISHCOMPANY"))) {
                        // Companies are shown only when users, profiles, sites and departments are
                        // all empty.
                        String publish = rs.getString("PUBLISHCOMPANY");
                        if (publish.contains("+")) {
                            String[] publishArr = publish.split("\\+");

                            for (int i = 0; i < Math.min(4, publishArr.length); i++) {
                                publishTo.append(publishArr[i]).append("<br>");
                            }
                            if (publishArr.length > 4) {
                                publishTo.append("...");
                            } else {
                                publishTo = new StringBuilder(publishTo.substring(0, publishTo.length() - 4));
                            }
                        } else {
                            publishTo.append(publish);
                        }

                    }
                    // A global report with nothing else to show gets the localized global label.
                    // In the isPublic shape built only from QUERY_BEGIN, all PUBLISH columns are
                    // '', so this label is the only text such a report can get.
                    if (publishTo.toString().equals(bundle.getString("Publish_to") + "<br>") && Objects.equals(rs.getInt("GLOBALREPORT"), 1)) {
                        publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>" + bundle.getString("publish_global"));
                    }
                    // The bare title means nothing applies, and the field becomes null.
                    return publishTo.toString().equals(bundle.getString("Publish_to") + "<br>") ? null : publishTo.toString();
                }).checkCache())
                .editable(((CacheInt) () -> {
                    // Same owner rule as the main list, but the creator is not checked and the
                    // result is null rather than 0. A caller who is neither the owner (last
                    // editor, else creator) nor above USER level gets null.
                    Integer reportOwnerUserId;
                    if (Objects.isNull(rs.getLong("EDITUSERID")) || rs.getLong("EDITUSERID") < 1) {
                        reportOwnerUserId = (int) rs.getLong("ADDUSERID");
                    } else {
                        reportOwnerUserId = (int) rs.getLong("EDITUSERID");
                    }
                    Integer writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.favourite", userId, reportOwnerUserId, true);

                    if (!userId.equals(reportOwnerUserId) && writePermission <= PermissionTypeEnums.USER.getValue()) {
                        return null;
                    } else return 1;
                }).checkCacheInt())
                .createdBy(((Cache) () -> {
                    // Non-global reports get no creator text. Global ones get the localized
                    // message with ':name' replaced by the creator's first name, and the creator
                    // sees it too.
                    if (rs.getInt("GLOBALREPORT") == 0) return null;
                    return bundle.getString("favourite_report_created_by_just_name").replace(":name", rs.getString("FIRSTNAME"));
                }).checkCache())
                .scheduledReportId(rs.getInt("SCHEDULEDREPORT") == 1 && (rs.getInt("SCHEDULEDREPORT") != 1 || !Objects.isNull(rs.getString("PARAMETERS")) && !rs.getString("PARAMETERS").trim().equals("")) ? rs.getInt("SCHEDULEDREPORTID") : null)
                .reportType(rs.getInt("REPORTTYPE"))
                .apiUrl(rs.getString("APIURL"))
                .usedInNumber(Objects.isNull(usedIn) ? null : rs.getInt("USEDINNUMBER"))
                .showUsedIn(Objects.isNull(usedIn) ? rs.getInt("ISSHOWUSEDIN") > 0 && rowNum == 0 ? Integer.valueOf(1) : rowNum == 0 ? 0 : null : null)
                .usedIn(rs.getString("USEDIN"))
                .usedUrl(rs.getString("USEDURL"))
                .build());

        // Copies the rows into a new list of the caller's own, as getFavouriteReportList does.
        return new ArrayList<FavouriteReport>(data);
    }

    /**
     * Overwrites only PARAMS for the given id. No edit user or timestamp is recorded, unlike
     * update.
     */
    @Override
    public void updateParameter(String parameter, Integer id) {

        String query = "UPDATE FavouriteReport SET PARAMS = :parameter WHERE ID = :id ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("parameter", parameter);
        param.addValue("id", id);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Overwrites only NAME and DESCRIPTION. Edit user and time stay as they were.
     */
    @Override
    public void updateNameDescription(String name, String description, Integer id) {

        String query = "UPDATE FavouriteReport SET NAME = :name, DESCRIPTION = :description WHERE ID = :id ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("name", name);
        param.addValue("description", description);
        param.addValue("id", id);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Loads one favourite by id. With a favouriteReport of type 1 or 2, it also joins the
     * custom-dashboard item or executive-summary row named by itemId, whose title, description and
     * filters override the favourite's own. It returns an empty FavouriteReport, not null, when no
     * row matches or PARAMS is not valid JSON. edit decides whether VIEWPARAMETERS is read.
     */
    @Override
    public FavouriteReport getFavouriteById(User user, Integer id, Boolean edit, FavouriteReport favouriteReport) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        Integer userId = user.getUserId();
        mapSqlParameterSource.addValue("id", id);

        // Name cache keyed by user id and shared by the creator and editor lookups of this call. A
        // report created and last edited by the same user needs one getUserNameById call.
        HashMap<Long, String> cache = new HashMap<>();

        // readValue into Object.class yields plain maps, lists and scalars, so PARAMS and the
        // override filters reach the caller as generic JSON structures.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Without a favouriteReport, or with a type other than 1 or 2, only the
            // FavouriteReport row is read.
            String query = "SELECT * FROM FavouriteReport WITH (NOLOCK) WHERE ID = :id";
            if (Objects.nonNull(favouriteReport)) {
                // Type 1 joins the custom dashboard item with id itemId, and only when that item
                // belongs to this favourite; it supplies TITLE, overrideDescription and
                // overrideFilters. The LEFT JOIN keeps the favourite row when the item does not
                // match.
                if (favouriteReport.getType().equals(1)) {
                    mapSqlParameterSource.addValue("itemId", favouriteReport.getItemId());
                    query = "SELECT f.*, items.FILTERS as overrideFilters, items.TITLE, items.DESCRIPTION as overrideDescription FROM FavouriteReport f WITH (NOLOCK) LEFT JOIN CustomDashboardItem items ON f.ID=items.FAVOURITEREPORTID AND items.ID=:itemId WHERE f.ID = :id";
                } else if (favouriteReport.getType().equals(2)) {
                    mapSqlParameterSource.addValue("itemId", favouriteReport.getItemId());
                    // Type 2 reads the executive summary row the same way. ROWNAME is aliased as
                    // TITLE so the mapper reads one column name for both types.
                    query = "SELECT f.*, items.FILTERS as overrideFilters, items.ROWNAME as TITLE, items.DESCRIPTION as overrideDescription FROM FavouriteReport f WITH (NOLOCK) LEFT JOIN ExecutiveSummaryRows items ON f.ID=items.FAVOURITEREPORTID AND items.ID=:itemId WHERE f.ID = :id";
                }
            }
            getLogger().debug("QUERY:: {}", query);
            getLogger().debug(getParameterString(mapSqlParameterSource));
            // queryForObject expects one row. Zero rows raise EmptyResultDataAccessException,
            // which is caught at the end, so callers get an empty FavouriteReport rather than
            // null.
            return namedParameterJdbcTemplate.queryForObject(query, mapSqlParameterSource, (rs, rowNum) -> {
                        try {
                            // name and description take the joined TITLE and overrideDescription
                            // when a favouriteReport was passed and those columns are non-null;
                            // otherwise they come from the favourite itself, with a NULL
                            // description becoming ''. Dates are formatted as yyyy-MM-dd HH:mm:ss
                            // in the JVM's default time zone, and viewParameters is read only when
                            // edit is true.
                            return FavouriteReport.builder()
                                    .name(!Objects.isNull(favouriteReport) && rs.getObject("TITLE") != null ? rs.getString("TITLE") : rs.getString("NAME"))
                                    .global(rs.getInt("GLOBALREPORT"))
                                    .scheduled(rs.getInt("SCHEDULEDREPORT"))
                                    .apiUrl(rs.getString("APIURL"))
                                    .description(!Objects.isNull(favouriteReport) && rs.getObject("overrideDescription") != null ? rs.getString("overrideDescription") : Objects.nonNull(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : "")
                                    .url(rs.getString("URL"))
                                    .viewAuthorization(rs.getString("VIEWAUTHORISATION"))
                                    .addDateTime(Objects.nonNull(rs.getTimestamp("ADDDATETIME")) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(rs.getTimestamp("ADDDATETIME").getTime())) : null)
                                    .editDateTime(Objects.nonNull(rs.getTimestamp("EDITDATETIME")) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(rs.getTimestamp("EDITDATETIME").getTime())) : null)
                                    .id(rs.getLong("ID"))
                                    .viewParameters(edit ? rs.getString("VIEWPARAMETERS") : null)
                                    .parameters(objectMapper.readValue(rs.getString("PARAMS"), Object.class))
                                    .addUserId(rs.getLong("ADDUSERID"))
                                    .editUserId(Objects.nonNull(rs.getLong("EDITUSERID")) && rs.getLong("EDITUSERID") > 0 ? rs.getLong("EDITUSERID") : null)
                                    .addUserName(((Cache) () -> {
                                        // Looks up the creator's name through the per-call cache;
                                        // a miss calls userRepository and stores the answer.
                                        if (cache.containsKey(rs.getLong("ADDUSERID")))
                                            return cache.get(rs.getLong("ADDUSERID"));
                                        else {
                                            String name = userRepository.getUserNameById((int) rs.getLong("ADDUSERID"));
                                            cache.put(rs.getLong("ADDUSERID"), name);
                                            return name;
                                        }
                                    }).checkCache())
                                    .editUserName(((Cache) () -> {
                                        // The editor's name goes through the same cache. A NULL
                                        // EDITUSERID reads as 0, and id 0 is looked up and cached
                                        // like any other.
                                        if (cache.containsKey(rs.getLong("EDITUSERID")))
                                            return cache.get(rs.getLong("EDITUSERID"));
                                        else {
                                            String name = userRepository.getUserNameById((int) rs.getLong("EDITUSERID"));
                                            cache.put(rs.getLong("EDITUSERID"), name);
                                            return name;
                                        }
                                    }).checkCache())
                                    .editable(((CacheInt) () -> {
                                        // The owner is chosen as in the list mappers: the last
                                        // editor, or the creator when there is no editor.
                                        Integer reportOwnerUserId;

                                        if (Objects.isNull(rs.getLong("EDITUSERID")) || rs.getLong("EDITUSERID") < 1) {
                                            reportOwnerUserId = (int) rs.getLong("ADDUSERID");
                                        } else {
                                            reportOwnerUserId = (int) rs.getLong("EDITUSERID");
                                        }
                                        Integer writePermission = userRepository.getPermissionLevelToExecuteOverUser("report.favourite", userId, reportOwnerUserId, true);

                                        // Returns 0 under the same three-part test as
                                        // getFavouriteReportList: the caller is not the owner, has
                                        // at most USER level, and is not the creator.
                                        if (!userId.equals(reportOwnerUserId)
                                                && writePermission <= PermissionTypeEnums.USER.getValue()
                                                && !userId.equals((int) rs.getLong("ADDUSERID")))
                                            return 0;
                                        // Past the permission check, the code reports schedule
                                        // ownership. More than one active link, meaning a schedule
                                        // with status other than 2, returns 3.
                                        int scheduledReportCount = getScheduledReportCount(id);
                                        if (scheduledReportCount > 1)
                                            return 3;
                                        // Exactly one active link returns 2 when the schedule's
                                        // creator differs from the favourite's creator. The &&
                                        // stops before getScheduledReportAddUserId when the count
                                        // is 0, so that lookup runs only when a linked schedule
                                        // exists.
                                        if (scheduledReportCount > 0 && rs.getLong("ADDUSERID") != getScheduledReportAddUserId(id))
                                            return 2;

                                        // 1 means editable with no schedule owned by another user.
                                        return 1;
                                    }).checkCacheInt())
                                    .overrideFilters(((CacheObj) () -> {
                                        // Override filters that are not valid JSON become null
                                        // instead of failing the row.
                                        try {
                                            return !Objects.isNull(favouriteReport) && rs.getObject("overrideFilters") != null ? objectMapper.readValue(rs.getString("overrideFilters"), Object.class) : null;
                                        } catch (JsonProcessingException e) {
                                            return null;
                                        }
                                    }).checkCache())
                                    .build();
                        } catch (JsonProcessingException e) {
                            // PARAMS that Jackson cannot parse make the mapper print the stack
                            // trace and return an empty FavouriteReport, the same shape as the
                            // no-row case.
                            e.printStackTrace();
                            return new FavouriteReport();
                        }
                    }
            );
        } catch (EmptyResultDataAccessException e) {
            // No FavouriteReport row has this id.
            return new FavouriteReport();
        }
    }

    /**
     * Dispatches on id. A non-null id updates that row and returns the same id; a null id inserts
     * a row and returns the generated key.
     */
    @Override
    public Long save(FavouriteReport favouriteReport) {
        if (Objects.nonNull(favouriteReport.getId())) {
            return update(favouriteReport);
        } else {
            return insert(favouriteReport);
        }
    }

    /**
     * Inserts a new favourite whose creator is operationalUserId and whose APPLICATION is the
     * caller's login type.
     */
    @Override
    public long insert(FavouriteReport favouriteReport) {
        Context cxt = ContextManager.get();
        String loginType = cxt.getLoginType();
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("reportName", favouriteReport.getName());
        mapSqlParameterSource.addValue("url", favouriteReport.getUrl());
        // Parameters are stored as their toString text. getFavouriteById later parses that text
        // with Jackson, and the list queries read keys from it with OPENJSON. A null parameters
        // object throws NullPointerException here.
        mapSqlParameterSource.addValue("params", favouriteReport.getParameters().toString());
        mapSqlParameterSource.addValue("description", favouriteReport.getDescription());
        mapSqlParameterSource.addValue("userId", favouriteReport.getOperationalUserId());
        mapSqlParameterSource.addValue("globall", favouriteReport.getGlobal());
        mapSqlParameterSource.addValue("scheduled", favouriteReport.getScheduled());
        // A null authorisation stays NULL, so the visibility tests admit only the creator, and in
        // the default list also the last editor. An empty object '{}' is stored as '', which those
        // tests treat as visible to everyone. Anything else is stored as its text.
        mapSqlParameterSource.addValue("viewauthorisation", favouriteReport.getViewAuthorisation() == null ? null : favouriteReport.getViewAuthorisation().toString().equals("{}") ? "" : favouriteReport.getViewAuthorisation().toString());
        mapSqlParameterSource.addValue("viewparameters", favouriteReport.getViewParameters());
        mapSqlParameterSource.addValue("app", loginType);
        // APIURL falls back to URL when no separate API URL is given.
        mapSqlParameterSource.addValue("apiUrl", Objects.nonNull(favouriteReport.getApiUrl()) ? favouriteReport.getApiUrl() : favouriteReport.getUrl());
        GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
        getLogger().debug("QUERY:: " + "insert INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, DESCRIPTION, GLOBALREPORT, SCHEDULEDREPORT, VIEWAUTHORISATION , VIEWPARAMETERS, APPLICATION, APIURL) values (:reportName, :url, :params, :userId, :description, :globall, :scheduled, :viewauthorisation,:viewparameters, :app , :apiUrl)");
        getLogger().debug(getParameterString(mapSqlParameterSource));

        // The statement is also logged verbatim above, so both copies need the same edits.
        // GeneratedKeyHolder receives the new row's key, which becomes the return value.
        namedParameterJdbcTemplate.update("insert INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, DESCRIPTION, GLOBALREPORT, SCHEDULEDREPORT, VIEWAUTHORISATION , VIEWPARAMETERS, APPLICATION, APIURL) values (:reportName, :url, :params, :userId, :description, :globall, :scheduled, :viewauthorisation,:viewparameters, :app , :apiUrl)", mapSqlParameterSource, generatedKeyHolder);

        getLogger().info("Favourite report created: '" + favouriteReport.getName() + "'");
        return generatedKeyHolder.getKey().intValue();
    }

    /**
     * Overwrites every editable column of the row with this id, stamps EDITDATETIME with the
     * server's getdate() and sets EDITUSERID to operationalUserId. APPLICATION, APIURL and
     * ADDUSERID keep their stored values. It returns the id it was given, whether or not a row
     * matched.
     */
    @Override
    public long update(FavouriteReport favouriteReport) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("reportName", favouriteReport.getName());
        mapSqlParameterSource.addValue("url", favouriteReport.getUrl());
        mapSqlParameterSource.addValue("params", favouriteReport.getParameters().toString());
        mapSqlParameterSource.addValue("description", favouriteReport.getDescription());
        mapSqlParameterSource.addValue("userId", favouriteReport.getOperationalUserId());
        mapSqlParameterSource.addValue("globall", favouriteReport.getGlobal());
        mapSqlParameterSource.addValue("scheduled", favouriteReport.getScheduled());
        mapSqlParameterSource.addValue("id", favouriteReport.getId());
        // Same authorisation mapping as insert: null keeps NULL, '{}' becomes '' (visible to
        // everyone), and anything else is stored as its text.
        mapSqlParameterSource.addValue("viewauthorisation", favouriteReport.getViewAuthorisation() == null ? null : favouriteReport.getViewAuthorisation().toString().equals("{}") ? "" : favouriteReport.getViewAuthorisation().toString());
        mapSqlParameterSource.addValue("viewparameters", favouriteReport.getViewParameters());

        getLogger().debug("QUERY:: " + "update FavouriteReport SET NAME = :reportName, URL = :url, PARAMS = :params, EDITDATETIME = getdate(),DESCRIPTION = :description, EDITUSERID = :userId ,GLOBALREPORT = :globall , SCHEDULEDREPORT = :scheduled ,VIEWAUTHORISATION = :viewauthorisation,VIEWPARAMETERS=:viewparameters WHERE ID = :id");
        getLogger().debug(getParameterString(mapSqlParameterSource));
        namedParameterJdbcTemplate.update("update FavouriteReport SET NAME = :reportName, URL = :url, PARAMS = :params, EDITDATETIME = getdate(),DESCRIPTION = :description, EDITUSERID = :userId ,GLOBALREPORT = :globall , SCHEDULEDREPORT = :scheduled ,VIEWAUTHORISATION = :viewauthorisation,VIEWPARAMETERS=:viewparameters WHERE ID = :id", mapSqlParameterSource);
        getLogger().info("Favourite report updated: '" + favouriteReport.getName() + "'");
        return favouriteReport.getId();
    }

    /**
     * Copies the favourite's name and description onto executive summary execId; no other column
     * changes.
     */
    @Override
    public void updateExecutiveReport(FavouriteReport favouriteReport, Integer execId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("name", favouriteReport.getName());
        map.addValue("description", favouriteReport.getDescription());
        map.addValue("execId", execId);
        namedParameterJdbcTemplate.update("UPDATE ExecutiveSummaries SET NAME = :name, DESCRIPTION= :description WHERE ID = :execId", map);
    }

    /**
     * Copies the favourite's name and description onto comparison report comparisonId; no other
     * column changes.
     */
    @Override
    public void updateComparisonReport(FavouriteReport favouriteReport, Integer comparisonId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("name", favouriteReport.getName());
        map.addValue("description", favouriteReport.getDescription());
        map.addValue("comparisonId", comparisonId);
        namedParameterJdbcTemplate.update("UPDATE ComparisonReports SET NAME = :name, DESCRIPTION= :description WHERE ID = :comparisonId", map);
    }

    /**
     * Soft-deletes the favourite by stamping DELETEUSERID and DELETEDATETIME, and removes it from
     * folders. Queries that test DELETEDATETIME IS NULL then skip it. Schedule links are left to
     * deleteScheduledReportByFRID and deleteScheduleFavouriteReportByFRID.
     */
    @Override
    public void delete(long id, Integer userId) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("id", id);
        mapSqlParameterSource.addValue("userId", userId);

        getLogger().debug("QUERY:: " + "update FavouriteReport SET DELETEUSERID = :userId, DELETEDATETIME = getdate() WHERE ID = :id; DELETE FROM FavouriteReportUserGroups WHERE FAVORITEREPORTID = :id");
        getLogger().debug(getParameterString(mapSqlParameterSource));
        // Both statements go to the server in one call. The folder rows are removed for every
        // user, not only for userId, who is recorded as the deleter.
        namedParameterJdbcTemplate.update("update FavouriteReport SET DELETEUSERID = :userId, DELETEDATETIME = getdate() WHERE ID = :id; DELETE FROM FavouriteReportUserGroups WHERE FAVORITEREPORTID = :id", mapSqlParameterSource);
    }

    /**
     * Quick search over favourite names. 'sal' matches any name containing 'sal', amount 5 keeps
     * the first five rows by name, and dots in URL become slashes, so 'report.sales' is returned
     * as 'report/sales'.
     */
    @Override
    public List<SearchResponse> search(String searchString, Integer amount, Integer userId) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        // Wrapped in % for a contains match. Wildcards the user types, such as % or _, keep their
        // LIKE meaning.
        mapSqlParameterSource.addValue("searchString", "%".concat(searchString).concat("%"));
        mapSqlParameterSource.addValue("pagination", amount);
        mapSqlParameterSource.addValue("userId", userId);

        getLogger().debug("QUERY:: " + "SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY name ASC) AS row,  * FROM (SELECT ID, NAME AS name, REPLACE(URL, '.', '/') AS URL FROM FavouriteReport WITH (NOLOCK) WHERE NAME LIKE  :searchString  AND (GLOBALREPORT = 1 OR ADDUSERID = :userId OR EDITUSERID = :userId)) tb) tb2 " +
                "WHERE row BETWEEN 1 AND :pagination");
        getLogger().debug(getParameterString(mapSqlParameterSource));
        // A report is visible when it is global, or was created or last edited by userId.
        // ROW_NUMBER over name keeps rows 1 to amount, so an amount of 0 or less returns nothing.
        return namedParameterJdbcTemplate.query("SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY name ASC) AS row,  * FROM (SELECT ID, NAME AS name, REPLACE(URL, '.', '/') AS URL FROM FavouriteReport WITH (NOLOCK) WHERE NAME LIKE  :searchString  AND (GLOBALREPORT = 1 OR ADDUSERID = :userId OR EDITUSERID = :userId)) tb) tb2 " +
                        "WHERE row BETWEEN 1 AND :pagination", mapSqlParameterSource,
                (rs, row) -> SearchResponse.builder()
                        .text(rs.getString("name"))
                        .value(rs.getString("ID"))
                        .url(rs.getString("url"))
                        .build()
        );
    }

    /**
     * Returns favourites that match any of the URL patterns and that the caller may see, newest
     * first. The SQL comes from favouriteReportListByUrl with a #urlCondition# placeholder. The
     * condition and its url0…urlN parameters are built here and swapped in just before execution.
     * Each row carries the raw PARAMS text and the creator and editor names, looked up through a
     * cache kept for this call.
     */
    @Override
    public List<FavouriteReport> getFavouriteReportListByUrl(final Integer userId, final String[] urlList, final Boolean isComparison, final String description) {

        // '*' in a pattern becomes the SQL wildcard '%' and the ends are trimmed, so ' report.a* '
        // becomes 'report.a%'.
        String[] cleanedUrlList = Arrays.stream(urlList)
                .map(s -> s.replaceAll("\\*", "%").trim())
                .toArray(String[]::new);

        StringBuilder query = new StringBuilder();
        Context cxt = ContextManager.get();
        String loginType = cxt.getLoginType();

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        // Accents are stripped for :desc as in getFavouriteReportListByFilter. The helper still
        // looks at the raw description to decide whether to add the text filter and the usage
        // filter.
        String desc = description;
        if (description != null) {
            desc = Normalizer.normalize(description, Normalizer.Form.NFD);
            // remove diacritics
            desc = desc.replaceAll("\\p{Mn}", "");
        }
        mapSqlParameterSource.addValue("desc", "%" + desc + "%");

        // Each pattern gets its own parameter url0, url1 and so on, so any pattern text is bound
        // rather than written into the SQL.
        StringBuilder queryUrlCondition = new StringBuilder();
        List<String> paramNames = new ArrayList<>();
        for (int i = 0; i < cleanedUrlList.length; i++) {
            String paramName = "url" + i;
            paramNames.add(paramName);
            mapSqlParameterSource.addValue(paramName, cleanedUrlList[i]);
        }
        // The terms are joined with OR inside one pair of parentheses, so the group stays a single
        // term in the surrounding AND chain. Two patterns give (f.URL LIKE :url0 OR f.URL LIKE
        // :url1).
        queryUrlCondition.append(paramNames.stream()
                .map(param -> "f.URL LIKE :" + param)
                .collect(Collectors.joining(" OR ", "(", ")")));

        // Same application pairing as the list queries: 'cc' also matches 'cs'.
        if (loginType.equals("cc")) {
            mapSqlParameterSource.addValue("app1", loginType);
            mapSqlParameterSource.addValue("app2", "cs");
        } else {
            mapSqlParameterSource.addValue("app1", loginType);
            mapSqlParameterSource.addValue("app2", loginType);
        }
        // Shared by every row of this call, so each distinct creator or editor id is looked up
        // once per call.
        HashMap<Long, String> cache = new HashMap<>();

        // Appends the CTEs and the main select to query; the helper reads the user and the
        // permission rows from the context itself.
        favouriteReportListByUrl(query, description);
        // For comparison use, favourites whose PARAMS contain 'sub-details' are excluded. The test
        // is appended to the URL condition, so it lands in the same AND chain once the placeholder
        // is replaced.
        if(Boolean.TRUE.equals(isComparison)) {
            mapSqlParameterSource.addValue("subDetails", "%sub-details%");
            queryUrlCondition.append(" AND (f.PARAMS NOT LIKE :subDetails) ");
        }
        // Orders the outer derived table A, newest creation first.
        query.append("ORDER BY ADDDATETIME DESC");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        query.toString().replace("#urlCondition#", queryUrlCondition.toString());
        // The placeholder is replaced with the built condition as the query runs. parameters is
        // filled with the raw PARAMS string rather than parsed JSON.
        return namedParameterJdbcTemplate.query(query.toString().replace("#urlCondition#", queryUrlCondition.toString()), mapSqlParameterSource, (rs, rowNum) -> FavouriteReport.builder()
                .name(rs.getString("NAME"))
                .description(rs.getString("DESCRIPTION"))
                .addDateTime(Objects.nonNull(rs.getTimestamp("ADDDATETIME")) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(rs.getTimestamp("ADDDATETIME").getTime())) : null)
                .editDateTime(Objects.nonNull(rs.getTimestamp("EDITDATETIME")) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(rs.getTimestamp("EDITDATETIME").getTime())) : null)
                .id(rs.getLong("FAVOURITEREPORTID"))
                .parameters(rs.getString("PARAMS"))
                .url(rs.getString("URL"))
                .global(rs.getInt("GLOBALREPORT"))
                .addUserName(((Cache) () -> {
                    if (cache.containsKey(rs.getLong("ADDUSERID")))
                        return cache.get(rs.getLong("ADDUSERID"));
                    else {
                        String name = userRepository.getUserNameById((int) rs.getLong("ADDUSERID"));
                        cache.put(rs.getLong("ADDUSERID"), name);
                        return name;
                    }
                }).checkCache())
                .editUserName(((Cache) () -> {
                    if (cache.containsKey(rs.getLong("EDITUSERID")))
                        return cache.get(rs.getLong("EDITUSERID"));
                    else {
                        String name = userRepository.getUserNameById((int) rs.getLong("EDITUSERID"));
                        cache.put(rs.getLong("EDITUSERID"), name);
                        return name;
                    }
                }).checkCache())
                .build());
    }

    /**
     * Appends to query a WITH clause (tmpFav, comparison, custom_dashboard, executive) and a
     * select over undeleted favourites that still holds the #urlCondition# placeholder. The
     * caller's read levels on report.summary, report.comparison and custom-dashboards shape the
     * three container CTEs, which here affect only SHOWUSEDIN. Callers must replace the
     * placeholder and may append ORDER BY after the text.
     */
    private void favouriteReportListByUrl(final StringBuilder query, final String description) {

        User user = ContextManager.get().getUser();
        // Each permission row is used without a null check, so the user needs a row for all three
        // pages.
        PermissionEntity permissionSummary = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.summary");
        PermissionEntity permissionComparison = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.comparison");
        PermissionEntity permissionCustomDashboard = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "custom-dashboards");

        Integer readSummary = permissionSummary.getReadF();
        Integer readComparison = permissionComparison.getReadF();
        Integer readCustomDashboard = permissionCustomDashboard.getReadF();

        // tmpFav lists the caller's active site and department pairs, from both the extension
        // table and the default assignment, with each site's company and the caller's profile. The
        // read-level cases and the visibility test both draw on it.
        query.append("WITH tmpFav AS ( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, " +
                        "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID " +
                        "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = " +
                        ":userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID " +
                        "FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) ")

                .append(" ,comparison as (SELECT CR.ID FROM ComparisonReports CR WITH (NOLOCK)  LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID  LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CR.APP = :app1 OR CR.APP = :app2) AND DELETEUSERID IS NULL ");
        // Each case also supplies the closing parenthesis of the CTE. COMPANY keeps reports whose
        // creator's default site belongs to one of the caller's companies. DEPARTMENT also needs
        // one of the caller's departments, SITE one of the caller's sites, and UNIT both. USER and
        // any unmatched level keep only the caller's own reports.
        switch (PermissionTypeEnums.valueOf(readComparison)) {
            case USER -> {
                query.append(" AND (U.USERID IN (:userId))) ");
            }
            case DEPARTMENT -> {
                query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                        "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
            }
            case SITE -> {
                query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) " +
                        " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
            }
            case UNIT -> {
                query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                        "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
            }
            case COMPANY -> {
                query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
            }
            // ADMINISTRATOR only closes the CTE, so every undeleted comparison report of the two
            // applications counts.
            case ADMINISTRATOR -> {
                query.append(" ) ");
            }
            // Any level not listed is treated like USER.
            default -> {
                query.append(" AND (U.USERID IN (:userId))) ");
            }
        }

        // Dashboards are matched on their ADDUSERID creator and APPLICATION column, with the same
        // read-level cases.
        query.append(" ,custom_dashboard AS (SELECT CD.ID FROM CustomDashboard CD LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CD.ADDUSERID LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CD.APPLICATION = :app1 OR CD.APPLICATION = :app2) AND DELETEUSERID IS NULL ");
        switch (PermissionTypeEnums.valueOf(readCustomDashboard)) {
            case USER -> {
                query.append(" AND (U.USERID IN (:userId))) ");
            }
            case DEPARTMENT -> {
                query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                        "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");

            }
            case SITE -> {
                query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) " +
                        " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
            }
            case UNIT -> {
                query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                        "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
            }
            case COMPANY -> {
                query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
            }
            case ADMINISTRATOR -> {
                query.append(" ) ");
            }
            default -> {
                query.append(" AND (U.USERID IN (:userId))) ");
            }
        }

        // Executive summaries that some undeleted favourite names through an executive_id key in
        // PARAMS, joined to their creator. The base has no WHERE, so each case below opens one and
        // closes the CTE; ADMINISTRATOR only closes it.
        query.append(" ,executive as (SELECT EX.ID FROM (SELECT ID, (SELECT *  FROM OPENJSON(CAST(PARAMS AS " +
                        "NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport " +
                        "WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL) A  JOIN ExecutiveSummaries EX on EX.ID = result  " +
                        "LEFT JOIN Users U WITH (NOLOCK) on U.USERID = EX.CREATEUSERID  LEFT JOIN Department D " +
                        "WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID ");
        // Same read-level cases as the comparison CTE, written with WHERE instead of AND.
        switch (PermissionTypeEnums.valueOf(readSummary)) {
            case USER -> {
                query.append(" WHERE (U.USERID IN (:userId))) ");
            }
            case DEPARTMENT -> {
                query.append(" WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                        "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
            }
            case SITE -> {
                query.append(" WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT " +
                        "COMPANYID FROM tmpFav)) " +
                        " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
            }
            case UNIT -> {
                query.append(" WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                        "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
            }
            case COMPANY -> {
                query.append(" WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
            }
            case ADMINISTRATOR -> {
                query.append(" ) ");
            }
            default -> {
                query.append(" WHERE (U.USERID IN (:userId))) ");
            }
        }

        // Each favourite carries SHOWUSEDIN, the number of visible containers holding it. It is
        // visible when the caller created it, or when VIEWAUTHORISATION is not NULL and is either
        // '' or satisfies every key present: user, profile, site, department and company each need
        // a match in tmpFav. {"site":[3],"department":[8]} needs both site 3 and department 8
        // among the caller's rows, and missing keys are not checked. A NULL authorisation admits
        // only the creator.
        query.append(" SELECT * FROM(SELECT DISTINCT f.NAME AS NAME, CAST(f.DESCRIPTION AS NVARCHAR(MAX))     AS DESCRIPTION, f.URL             AS URL, f.ADDDATETIME     AS ADDDATETIME, ")
                .append("f.EDITDATETIME    AS EDITDATETIME, f.ID              AS FAVOURITEREPORTID, CAST(f.PARAMS AS NVARCHAR(MAX))          AS PARAMS, f.GLOBALREPORT    AS GLOBALREPORT, ")
                .append("f.SCHEDULEDREPORT AS SCHEDULEDREPORT, f.ADDUSERID       AS ADDUSERID, f.EDITUSERID      AS EDITUSERID, ")
                .append("CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION, ")
                .append("(SELECT SUM(COUNT) COUNTSUM " +
                        "FROM (SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT C.FAVOURITEREPORTID) AS COUNT FROM ComparisonReportContents C " +
                        "WITH (NOLOCK) " +
                        "WHERE C.FAVOURITEREPORTID = f.ID AND C.COMPARISONREPORTID IN (SELECT ID FROM comparison) GROUP BY C.COMPARISONREPORTID) A " +
                        "UNION ALL " +
                        "SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT E.FAVOURITEREPORTID) AS COUNT FROM ExecutiveSummaryRows E WITH (NOLOCK) " +
                        "WHERE e.FAVOURITEREPORTID = f.ID AND E.EXECUTIVESUMMARYID in (SELECT ID FROM executive) " +
                        "GROUP BY E.EXECUTIVESUMMARYID) B " +
                        "UNION ALL " +
                        "SELECT COUNT(*) AS COUNT FROM (SELECT COUNT(DISTINCT FAVOURITEREPORTID) AS COUNT FROM CustomDashboardItem CDI WITH (NOLOCK) " +
                        "WHERE CDI.FAVOURITEREPORTID = f.ID " +
                        "AND CDI.CUSTOMDASHBOARDID IN (SELECT ID FROM custom_dashboard) " +
                        "GROUP BY CDI.CUSTOMDASHBOARDID) C) eCount) AS SHOWUSEDIN ")
                .append("FROM FavouriteReport f WITH (NOLOCK) ")
                .append("WHERE f.DELETEDATETIME IS NULL ")
                .append("AND #urlCondition# ")
                .append("AND (f.ADDUSERID = :userId OR " +
                        "(f.VIEWAUTHORISATION IS NOT NULL AND ( (CAST(f.VIEWAUTHORISATION AS nvarchar(max)) ='') OR " +
                        "( ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ))" +
                        " OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId))) " +
                        "AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) " +
                        "OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) " +
                        "WHERE profile IN (SELECT PROFILEID FROM tmpFav))) AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) " +
                        "OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) " +
                        "WHERE site IN (SELECT SITEID FROM tmpFav))) AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) " +
                        "OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) " +
                        "WHERE department IN (SELECT DEPARTMENTID FROM tmpFav))) AND " +
                        "( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR    EXISTS (SELECT * FROM " +
                        "OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpFav))))))) ")
        ;
        // Name or description must contain :desc, compared lower-cased under an accent-insensitive
        // collation. An empty description adds no test.
        if (Objects.nonNull(description) && !description.isEmpty()) {
            query.append(" AND  (LOWER(CAST(f.NAME as NVarchar(MAX))) like LOWER(CAST(:desc as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI OR LOWER(CAST(f.DESCRIPTION as NVarchar(MAX))) like LOWER(CAST(:desc as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        // Closes the derived table A that the usage filter and the caller's ORDER BY refer to.
        query.append(" )A ");
        // Only when description is null. A favourite is kept when it is in no visible container
        // (SHOWUSEDIN 0), when it is global, or when it is neither in the caller's comparison
        // reports or executive summaries nor in any custom dashboard at all. A private favourite
        // inside the caller's own comparison report therefore drops out of this list.
        if (Objects.isNull(description))
            query.append(" WHERE ")
                    .append(" SHOWUSEDIN = 0 ")
                    .append(" OR GLOBALREPORT = 1  ")
                    .append(" OR FAVOURITEREPORTID NOT IN (")
                    .append(" SELECT FAVOURITEREPORTID FROM ComparisonReportContents WITH (NOLOCK) JOIN ComparisonReports co WITH (NOLOCK) ON co.ID=COMPARISONREPORTID WHERE CREATEUSERID = :userId ")
                    .append(" UNION ALL")
                    .append(" SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI WITH (NOLOCK) JOIN CustomDashboard CD WITH (NOLOCK) on CD.ID = CDI.CUSTOMDASHBOARDID")
                    .append(" UNION ALL")
                    .append(" SELECT FAVOURITEREPORTID FROM ExecutiveSummaryRows WITH (NOLOCK) JOIN ExecutiveSummaries ex WITH (NOLOCK) ON ex.ID=EXECUTIVESUMMARYID WHERE CREATEUSERID = :userId ) ");
    }

    /**
     * Light search returning name, description, id and URL of undeleted favourites in the caller's
     * application that the caller may see. includeUrls and excludeUrls are LIKE patterns used as
     * given, with no '*' translation.
     */
    @Override
    public List<FavouriteReport> getFavouriteReportListByUrlAndName(final Integer userId, final List<String> includeUrls, final List<String> excludeUrls, String name) {

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);

        // tmpFav supplies the caller's sites, departments, companies and profile for the
        // visibility test appended at the end.
        StringBuilder query = new StringBuilder(
                "WITH tmpFav AS ( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, " +
                "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID " +
                "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) " +
                "WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID " +
                "FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) " +
                "SELECT DISTINCT f.NAME            AS NAME, CAST(f.DESCRIPTION AS NVARCHAR(MAX))     AS DESCRIPTION, f.URL             AS URL, f.ID              AS FAVOURITEREPORTID, CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION " +
                        "FROM FavouriteReport f WITH (NOLOCK) WHERE f.DELETEDATETIME IS NULL AND APPLICATION = :app ");
        // Only the caller's own login type matches here, unlike the :app1/:app2 pair used by the
        // list queries.
        mapSqlParameterSource.addValue("app", ContextManager.get().getLoginType());
        if(StringUtils.hasLength(name)) {
            // strip a leading 'r:' prefix and search with the rest of the text
            if(name.toLowerCase(Locale.ENGLISH).startsWith("r:")) {
                // A leading 'r:' in any case is dropped, then every '*' is removed and the rest is
                // wrapped in %. 'R:Sales*' becomes 'Sales*', then 'Sales', then '%Sales%'.
                name = name.substring(2);
            }
            name = name.replace("*", "");
            query.append(" AND  (LOWER(CAST(f.NAME as NVarchar(MAX))) LIKE LOWER(CAST(:name as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI ")
                    .append(" OR LOWER(CAST(f.DESCRIPTION as NVarchar(MAX))) LIKE LOWER(CAST(:name as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            mapSqlParameterSource.addValue("name", "%".concat(name).concat("%"));
        }

        // Include patterns are joined with OR inside one parenthesised group and bound as url0,
        // url1 and so on. An empty or null list adds no condition.
        if(!CollectionUtils.isEmpty(includeUrls)) {
            query.append(" AND ( ");
            int i = 0;
            for(String url :includeUrls) {
                if(i> 0) {
                    query.append(" OR ");
                }
                mapSqlParameterSource.addValue("url" + i, url);
                query.append(" f.URL LIKE ")
                     .append(" :url").append(i);
                ++i;
            }
            query.append(" ) ");
        }

        // Exclude patterns must all fail to match, so they are joined with AND NOT LIKE. Their
        // exUrl names keep them apart from the include parameters.
        if(!CollectionUtils.isEmpty(excludeUrls)) {
            query.append(" AND ( ");
            int i = 0;
            for(String url :excludeUrls) {
                if(i> 0) {
                    query.append(" AND ");
                }
                mapSqlParameterSource.addValue("exUrl" + i, url);
                query.append(" f.URL NOT LIKE ")
                     .append(" :exUrl").append(i);
                ++i;
            }
            query.append(" ) ");
        }

        // Same visibility test as favouriteReportListByUrl: the creator, or an authorisation of
        // '', or every key present matching tmpFav.
        query.append(" AND (f.ADDUSERID = :userId OR (f.VIEWAUTHORISATION IS NOT NULL AND ( (CAST(f.VIEWAUTHORISATION AS nvarchar(max)) ='') OR ( ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ))")
            .append(" OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId)))")
            .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) OR")
            .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpFav)))")
            .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) OR")
            .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpFav)))")
            .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) OR")
            .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpFav)))")
            .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR")
            .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpFav))))))) ");

        // The log strings are formatted only when debug logging is on.
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(getParameterString(mapSqlParameterSource));
        }
        return namedParameterJdbcTemplate.query(query.toString(), mapSqlParameterSource, (rs, rowNum) -> FavouriteReport.builder()
                .name(rs.getString("NAME"))
                .description(rs.getString("DESCRIPTION"))
                .id(rs.getLong("FAVOURITEREPORTID"))
                .url(rs.getString("URL"))
                .build());
    }

    /**
     * True when the favourite exists, is not deleted and passes the same visibility test as the
     * URL searches.
     */
    @Override
    public boolean hasAuthToView(final Integer userId, final Integer favId) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("id", favId);

        StringBuilder query = new StringBuilder(
                "WITH tmpFav AS ( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, " +
                        "(SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID " +
                        "FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) " +
                        "WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID " +
                        "FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) " +
                        "SELECT COUNT(*) " +
                        "FROM FavouriteReport f WITH (NOLOCK) " +
                        "WHERE f.DELETEDATETIME IS NULL " +
                        "AND f.ID IN (:id) ");

        query.append(" AND (f.ADDUSERID = :userId OR (f.VIEWAUTHORISATION IS NOT NULL AND ( (CAST(f.VIEWAUTHORISATION AS nvarchar(max)) ='') OR ( ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ))")
                .append(" OR    EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId)))")
                .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' )) OR")
                .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpFav)))")
                .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' )) OR")
                .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpFav)))")
                .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' )) OR")
                .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpFav)))")
                .append(" AND ( NOT EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' )) OR")
                .append(" EXISTS (SELECT * FROM OPENJSON(f.VIEWAUTHORISATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpFav))))))) ");

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        // A count above zero means at least one row with this id passed the test.
        return namedParameterJdbcTemplate.queryForObject(query.toString(), mapSqlParameterSource, Integer.class) > 0;
    }

    /**
     * Builds the CTE-based list query for getFavouriteReportListByFilter. With isPublic null, it
     * unions the authorised half, which has publish names and the auth clause, with the plain
     * half. isPublic 1 keeps only the authorised half, and any other value keeps only the plain
     * half with unrestricted container CTEs. Each shape ends with CLOSE_QUERY, an optional usedIn
     * or hide filter on d, and ORDER_BY. It throws AuthorizedException with the localized
     * 'Unauthorized' text when a required permission row is missing.
     */
    public StringBuilder favouriteReportQuery(Integer userId, String description, Integer isPublic, Integer isScheduled,Integer hide, Integer usedIn) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        PermissionEntity permissionSummary = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.summary");
        PermissionEntity permissionComparison = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.comparison");
        PermissionEntity permissionCustomDashboard = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "custom-dashboards");

        StringBuilder query = new StringBuilder();
        // All three permission rows are needed, since each one sets the reach of one container
        // CTE.
        if (permissionSummary != null && permissionComparison != null && permissionCustomDashboard != null) {
            Integer readSummary = permissionSummary.getReadF();
            Integer readComparison = permissionComparison.getReadF();
            Integer readCustomDashboard = permissionCustomDashboard.getReadF();

            if (isPublic == null) {
                // The filter texts come from FavouriteReportFilterSelector and are appended as
                // they are, right after each FROM fragment.
                StringBuilder clauses = FavouriteReportFilterSelector.createWhereClause(description,isScheduled, hide);
                StringBuilder clausesWithAuth = FavouriteReportFilterSelector.createWhereClauseWithAuth(description, isScheduled, hide);
                // tmpFav comes first because the read-level cases of the later CTEs select from
                // it.
                query.append("WITH ")
                        .append(" tmpFav AS( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, (SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) ")
                        .append(" ,comparison as (SELECT CR.ID FROM ComparisonReports CR WITH (NOLOCK)  LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID  LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CR.APP = :app1 OR CR.APP = :app2) AND DELETEUSERID IS NULL ");
                // Same read-level cases as favouriteReportListByUrl, and each case closes the
                // comparison CTE.
                switch (PermissionTypeEnums.valueOf(readComparison)) {
                    case USER -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                    case DEPARTMENT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case SITE -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) " +
                                " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case UNIT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case COMPANY -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case ADMINISTRATOR -> {
                        query.append(" ) ");
                    }
                    default -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                }

                // Dashboard CTE, filtered by the caller's custom-dashboards read level.
                query.append(" ,custom_dashboard AS (SELECT CD.ID FROM CustomDashboard CD LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CD.ADDUSERID LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CD.APPLICATION = :app1 OR CD.APPLICATION = :app2) AND DELETEUSERID IS NULL ");
                switch (PermissionTypeEnums.valueOf(readCustomDashboard)) {
                    case USER -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                    case DEPARTMENT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");

                    }
                    case SITE -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) " +
                                " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case UNIT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case COMPANY -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case ADMINISTRATOR -> {
                        query.append(" ) ");
                    }
                    default -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                }

                // Executive CTE, filtered by the caller's report.summary read level.
                query.append(" ,executive as (SELECT EX.ID FROM (SELECT ID, (SELECT *  FROM OPENJSON(CAST(PARAMS AS " +
                                "NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport " +
                                "WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL) A  JOIN ExecutiveSummaries EX on EX.ID = result  " +
                                "LEFT JOIN Users U WITH (NOLOCK) on U.USERID = EX.CREATEUSERID  LEFT JOIN Department D " +
                                "WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID ");
                switch (PermissionTypeEnums.valueOf(readSummary)) {
                    case USER -> {
                        query.append(" WHERE (U.USERID IN (:userId))) ");
                    }
                    case DEPARTMENT -> {
                        query.append(" WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case SITE -> {
                        query.append(" WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT " +
                                "COMPANYID FROM tmpFav)) " +
                                " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case UNIT -> {
                        query.append(" WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case COMPANY -> {
                        query.append(" WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case ADMINISTRATOR -> {
                        query.append(" ) ");
                    }
                    default -> {
                        query.append(" WHERE (U.USERID IN (:userId))) ");
                    }
                }

                // The authorised half, UNION ALL the plain half, then CLOSE_QUERY. The ROW_NUMBER
                // layer numbers rows across both halves per favourite, so a favourite matched by
                // both still ends as one row, and its NOOFFAVS counts the rows from both halves.
                query.append(QUERY_BEGIN_WITH_AUTH).append(QUERY_FROM_AND_JOIN_WITH_AUTH).append(clausesWithAuth).append(" UNION ALL ").append(QUERY_BEGIN).append(QUERY_FROM_AND_JOIN).append(clauses).append(CLOSE_QUERY);
                // A usedIn equal to one of the three UsedInEnums values keeps favourites whose
                // USEDINNUMBER is that value or 3, the code for all three container ids present.
                // The number is written into the SQL directly, and only those enum values reach
                // this line.
                if (Objects.nonNull(usedIn) && (usedIn == UsedInEnums.COMPARISON.getValue() || usedIn == UsedInEnums.CUSTOM_DASHBOARD.getValue() || usedIn == UsedInEnums.EXECUTIVE.getValue())) {
                    query.append("WHERE USEDINNUMBER IN( ").append(usedIn).append(",3) ");
                } else if (Objects.isNull(usedIn) && Objects.nonNull(hide)) {
                    // With no usedIn but a hide value, keeps favourites in no visible container,
                    // global ones, and those outside the caller's comparison reports and executive
                    // summaries and outside every custom dashboard.
                    query.append(" WHERE ")
                            .append(" SHOWUSEDIN = 0 ")
                            .append(" OR GLOBALREPORT = 1  ")
                            .append(" OR FAVOURITEREPORTID NOT IN (")
                            .append(" SELECT FAVOURITEREPORTID FROM ComparisonReportContents WITH (NOLOCK) JOIN ComparisonReports co WITH (NOLOCK) ON co.ID=COMPARISONREPORTID WHERE CREATEUSERID = :userId ")
                            .append(" UNION ALL")
                            .append(" SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI WITH (NOLOCK) JOIN CustomDashboard CD WITH (NOLOCK) on CD.ID = CDI.CUSTOMDASHBOARDID")
                            .append(" UNION ALL")
                            .append(" SELECT FAVOURITEREPORTID FROM ExecutiveSummaryRows WITH (NOLOCK) JOIN ExecutiveSummaries ex WITH (NOLOCK) ON ex.ID=EXECUTIVESUMMARYID WHERE CREATEUSERID = :userId ) ");
                }
                // ORDER_BY goes last because it refers to alias d.
                query.append(ORDER_BY);

            } else if (isPublic == 1) {
                // Only the authorised half is built; favourites reach the result only through the
                // auth clause.
                StringBuilder clausesWithAuth = FavouriteReportFilterSelector.createWhereClauseWithAuth( description, isScheduled, hide);
                query.append("WITH ")
                        .append(" tmpFav AS( SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, (SELECT PROFILEID FROM Users WITH (NOLOCK) WHERE USERID=:userId) PROFILEID FROM ( SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID ) ")
                        .append(" ,comparison as (SELECT CR.ID FROM ComparisonReports CR WITH (NOLOCK)  LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID  LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CR.APP = :app1 OR CR.APP = :app2) AND DELETEUSERID IS NULL ");
                switch (PermissionTypeEnums.valueOf(readComparison)) {
                    case USER -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                    case DEPARTMENT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case SITE -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) " +
                                " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case UNIT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case COMPANY -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case ADMINISTRATOR -> {
                        query.append(" ) ");
                    }
                    default -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                }

                query.append(" ,custom_dashboard AS (SELECT CD.ID FROM CustomDashboard CD LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CD.ADDUSERID LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CD.APPLICATION = :app1 OR CD.APPLICATION = :app2) AND DELETEUSERID IS NULL ");
                switch (PermissionTypeEnums.valueOf(readCustomDashboard)) {
                    case USER -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                    case DEPARTMENT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case SITE -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) " +
                                " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case UNIT -> {
                        query.append(" AND (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case COMPANY -> {
                        query.append(" AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case ADMINISTRATOR -> {
                        query.append(" ) ");
                    }
                    default -> {
                        query.append(" AND (U.USERID IN (:userId))) ");
                    }
                }

                query.append(" ,executive as (SELECT EX.ID FROM (SELECT ID, (SELECT *  FROM OPENJSON(CAST(PARAMS AS " +
                        "NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport " +
                        "WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL) A  JOIN ExecutiveSummaries EX on EX.ID = result  " +
                        "LEFT JOIN Users U WITH (NOLOCK) on U.USERID = EX.CREATEUSERID  LEFT JOIN Department D " +
                        "WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID ");
                switch (PermissionTypeEnums.valueOf(readSummary)) {
                    case USER -> {
                        query.append(" WHERE (U.USERID IN (:userId))) ");
                    }
                    case DEPARTMENT -> {
                        query.append(" WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case SITE -> {
                        query.append(" WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT " +
                                "COMPANYID FROM tmpFav)) " +
                                " AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case UNIT -> {
                        query.append(" WHERE (U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM tmpFav)) " +
                                "AND U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM tmpFav))) ");
                    }
                    case COMPANY -> {
                        query.append(" WHERE U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM tmpFav))) ");
                    }
                    case ADMINISTRATOR -> {
                        query.append(" ) ");
                    }
                    default -> {
                        query.append(" WHERE (U.USERID IN (:userId))) ");
                    }
                }

                // No UNION here: the authorised half is closed directly.
                query.append(QUERY_BEGIN_WITH_AUTH).append(QUERY_FROM_AND_JOIN_WITH_AUTH).append(clausesWithAuth).append(CLOSE_QUERY);

                if (Objects.nonNull(usedIn) && (usedIn == UsedInEnums.COMPARISON.getValue() || usedIn == UsedInEnums.CUSTOM_DASHBOARD.getValue() || usedIn == UsedInEnums.EXECUTIVE.getValue())) {
                    query.append("WHERE USEDINNUMBER IN( ").append(usedIn).append(",3) ");
                } else if (Objects.isNull(usedIn) && Objects.nonNull(hide)) {
                    query.append(" WHERE ")
                            .append(" SHOWUSEDIN = 0 ")
                            .append(" OR GLOBALREPORT = 1  ")
                            .append(" OR FAVOURITEREPORTID NOT IN (")
                            .append(" SELECT FAVOURITEREPORTID FROM ComparisonReportContents WITH (NOLOCK) JOIN ComparisonReports co WITH (NOLOCK) ON co.ID=COMPARISONREPORTID WHERE CREATEUSERID = :userId ")
                            .append(" UNION ALL")
                            .append(" SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI WITH (NOLOCK) JOIN CustomDashboard CD WITH (NOLOCK) on CD.ID = CDI.CUSTOMDASHBOARDID")
                            .append(" UNION ALL")
                            .append(" SELECT FAVOURITEREPORTID FROM ExecutiveSummaryRows WITH (NOLOCK) JOIN ExecutiveSummaries ex WITH (NOLOCK) ON ex.ID=EXECUTIVESUMMARYID WHERE CREATEUSERID = :userId ) ");
                }
                query.append(ORDER_BY);
            } else {
                // The plain-half shape. The container CTEs carry only application and deletion
                // tests, with no read-level restriction, and no tmpFav CTE is declared.
                StringBuilder clauses = FavouriteReportFilterSelector.createWhereClause(description,isScheduled, hide);
                // The three CTEs are written out whole here, and QUERY_START then opens the same
                // outer layers the authorised shapes use.
                query.append("WITH ")
                        .append(" comparison as (SELECT CR.ID FROM ComparisonReports CR WITH (NOLOCK)  LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID  LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CR.APP = :app1 OR CR.APP = :app2) AND DELETEUSERID IS NULL)")
                        .append(" ,custom_dashboard AS (SELECT CD.ID FROM CustomDashboard CD LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CD.ADDUSERID LEFT JOIN Department D WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID WHERE (CD.APPLICATION = :app1 OR CD.APPLICATION = :app2) AND DELETEUSERID IS NULL ")
                        .append(" ) ")
                        .append(" ,executive as (SELECT EX.ID FROM (SELECT ID, (SELECT *  FROM OPENJSON(CAST(PARAMS AS " +
                                "NVARCHAR(max))) WITH ( executive_id BIGINT '$.executive_id' )) AS result  FROM FavouriteReport " +
                                "WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL) A  JOIN ExecutiveSummaries EX on EX.ID = result  " +
                                "LEFT JOIN Users U WITH (NOLOCK) on U.USERID = EX.CREATEUSERID  LEFT JOIN Department D " +
                                "WITH (NOLOCK) on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID  LEFT JOIN Sites S WITH (NOLOCK) on S.SITEID = U.DEFAULTSITEID ")
                        .append(" ) ")
                        .append(QUERY_START);

                // The plain select list and joins, with PUBLISH columns as '', so publishTo can
                // show only the global label.
                query.append(QUERY_BEGIN)
                        .append(QUERY_FROM_AND_JOIN)
                        .append(clauses)
                        .append(CLOSE_QUERY);

                // Same usedIn and hide closing filters as the other two shapes.
                if (Objects.nonNull(usedIn) && (usedIn == UsedInEnums.COMPARISON.getValue() || usedIn == UsedInEnums.CUSTOM_DASHBOARD.getValue() || usedIn == UsedInEnums.EXECUTIVE.getValue())) {
                    query.append("WHERE USEDINNUMBER IN( ").append(usedIn).append(",3) ");
                } else if (Objects.isNull(usedIn) && Objects.nonNull(hide)) {
                    query.append(" WHERE ")
                            .append(" SHOWUSEDIN = 0 ")
                            .append(" OR GLOBALREPORT = 1  ")
                            .append(" OR FAVOURITEREPORTID NOT IN (")
                            .append(" SELECT FAVOURITEREPORTID FROM ComparisonReportContents WITH (NOLOCK) JOIN ComparisonReports co WITH (NOLOCK) ON co.ID=COMPARISONREPORTID WHERE CREATEUSERID = :userId ")
                            .append(" UNION ALL")
                            .append(" SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI WITH (NOLOCK) JOIN CustomDashboard CD WITH (NOLOCK) on CD.ID = CDI.CUSTOMDASHBOARDID")
                            .append(" UNION ALL")
                            .append(" SELECT FAVOURITEREPORTID FROM ExecutiveSummaryRows WITH (NOLOCK) JOIN ExecutiveSummaries ex WITH (NOLOCK) ON ex.ID=EXECUTIVESUMMARYID WHERE CREATEUSERID = :userId ) ");
                }
                query.append(ORDER_BY);
            }
        } else throw new AuthorizedException(bundle.getString("Unauthorized"));

        // Returned as a builder; the caller turns it into text for logging and for execution.
        return query;
    }

    /**
     * Builds one T-SQL batch that stages the caller's scope in temp tables, selects the accessible
     * favourites with usage, schedule, folder and publish columns, and drops the tables. The final
     * select inner-joins #AccessibleFavs, attaches #UsageSummary, and aggregates linked
     * #AuthorizedSchedules rows with OUTER APPLY. It takes one folder row per favourite from the
     * caller's folders by MIN, and '+'-joins publish names without a limit. GLOBALREPORT is 1
     * whenever VIEWAUTHORISATION is not NULL.
     */
    public String favouriteReportQueryDefault(Integer hide, Integer usedIn) throws AuthorizedException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Reads the caller's read levels for the four pages whose rows the batch filters:
        // summaries, comparisons, dashboards and schedules.
        PermissionEntity permissionSummary = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.summary");
        PermissionEntity permissionComparison = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.comparison");
        PermissionEntity permissionCustomDashboard = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "custom-dashboards");
        PermissionEntity permissionScheduled = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "report.scheduled");

        // The summary, comparison and scheduled rows are checked here; otherwise the method throws
        // AuthorizedException with the localized text.
        if (permissionSummary != null && permissionComparison != null && permissionScheduled != null) {
            StringBuilder query = new StringBuilder();

            // 1. USER AUTH
            query.append("DECLARE @currentUserId BIGINT = :userId; ");
            // Temp tables live for the session, so each one is dropped first in case an earlier
            // batch on the same connection left it behind; the drops at the end clear them for the
            // next run.
            query.append("IF OBJECT_ID('tempdb..#UserAuth') IS NOT NULL DROP TABLE #UserAuth; ");
            // One row per distinct site and department pair from the caller's active extensions
            // and active default assignment, with the site's company, and the caller's profile
            // repeated through the CROSS JOIN. An inactive user yields no rows, so only tests that
            // do not read #UserAuth can admit anything.
            query.append("SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, U.PROFILEID INTO #UserAuth FROM (SELECT SITEID, DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = @currentUserId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID, DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = @currentUserId AND [Status] = 1) tbl LEFT JOIN Sites WITH (NOLOCK) ON tbl.SITEID = Sites.SITEID CROSS JOIN (SELECT TOP 1 PROFILEID FROM Users WITH (NOLOCK) WHERE USERID = @currentUserId) U; ");
            // Clustered index on the three id columns used by the IN lookups of the later steps.
            query.append("CREATE CLUSTERED INDEX IX_Auth ON #UserAuth(SITEID, DEPARTMENTID, COMPANYID); ");

            // 2. AUTHORIZED SCHEDULES
            query.append("IF OBJECT_ID('tempdb..#AuthorizedSchedules') IS NOT NULL DROP TABLE #AuthorizedSchedules; ");
            // Schedules the caller may see: status below 2, where 2 is the value
            // deleteScheduledReportByFRID writes, a matching application, and created by the
            // caller or passing the scheduled-report read level. The final select counts these per
            // favourite as NOOFFAVS and takes the MAX of each column, so two linked schedules can
            // contribute FREQUENCY and LASTTIME from different rows.
            query.append("SELECT sr.ID, sr.PARAMETERS, sr.FREQUENCY, sr.LASTTIME, sr.STATUS, sr.REPORTTYPE INTO #AuthorizedSchedules ");
            query.append("FROM ScheduledReport sr WITH (NOLOCK) ");
            query.append("LEFT JOIN Users U WITH (NOLOCK) ON sr.ADDUSERID = U.USERID ");
            query.append("WHERE sr.STATUS < 2 AND (sr.APPLICATION = :app1 OR sr.APPLICATION = :app2) ");
            // The creator comes through a LEFT JOIN as U. When that user row is missing, U's
            // columns are NULL and only the ADMINISTRATOR filter can pass.
            query.append("AND (sr.ADDUSERID = @currentUserId OR (").append(getAuthFilter(permissionScheduled.getReadF())).append(")); ");
            query.append("CREATE CLUSTERED INDEX IX_AuthSched ON #AuthorizedSchedules(ID); ");

            // 3. RELEVANT REPORTS
            query.append(" IF OBJECT_ID('tempdb..#RelReports') IS NOT NULL DROP TABLE #RelReports; ");
            // Container ids from three tables share one column, so SrcType records which table
            // each id belongs to and keeps equal ids apart.
            query.append("CREATE TABLE #RelReports (ID BIGINT, SrcType VARCHAR(10)); ");

            // A comparison report counts when it is undeleted and either created by the caller, in
            // any application, or in a matching application and passing the comparison read level.
            query.append("INSERT INTO #RelReports (ID, SrcType) ").append("SELECT CR.ID, 'COMP' FROM ComparisonReports CR WITH (NOLOCK) ")
                    .append("LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CR.CREATEUSERID ")
                    .append("WHERE CR.DELETEUSERID IS NULL AND (CR.CREATEUSERID = @currentUserId OR ( (CR.APP = :app1 OR CR.APP = :app2) AND (").append(getAuthFilter(permissionComparison.getReadF())).append("))); ");

            // Dashboards use the same rule with ADDUSERID as creator and APPLICATION as the
            // application column.
            query.append("INSERT INTO #RelReports (ID, SrcType) ").append("SELECT CD.ID, 'DASH' FROM CustomDashboard CD WITH (NOLOCK) ")
                    .append("LEFT JOIN Users U WITH (NOLOCK) on U.USERID = CD.ADDUSERID ")
                    .append("WHERE CD.DELETEUSERID IS NULL AND (CD.ADDUSERID = @currentUserId OR ( (CD.APPLICATION = :app1 OR CD.APPLICATION = :app2) AND (").append(getAuthFilter(permissionCustomDashboard.getReadF())).append("))); ");

            // An executive summary counts only if an undeleted favourite names it through
            // executive_id in PARAMS; it needs the caller as creator or the summary read level,
            // with no application test. The join can add one id more than once, which does no harm
            // because #RelReports is only read through EXISTS.
            query.append("INSERT INTO #RelReports (ID, SrcType) ").append("SELECT EX.ID, 'EXEC' FROM ExecutiveSummaries EX WITH (NOLOCK) ")
                    .append("INNER JOIN (").append("SELECT ID, CAST(JSON_VALUE(CAST(PARAMS AS NVARCHAR(MAX)), '$.executive_id') AS BIGINT) as EXEC_ID ").append("FROM FavouriteReport ").append("WHERE PARAMS LIKE '%executive_id%' AND DELETEDATETIME IS NULL").append(") A ON EX.ID = A.EXEC_ID ").append("LEFT JOIN Users U WITH (NOLOCK) on U.USERID = EX.CREATEUSERID ").append("WHERE (EX.CREATEUSERID = @currentUserId OR (").append(getAuthFilter(permissionSummary.getReadF())).append(")); ");

            // 4. ACCESSIBLE FAVS
            query.append("IF OBJECT_ID('tempdb..#AccessibleFavs') IS NOT NULL DROP TABLE #AccessibleFavs; ");
            // Favourites are admitted for the creator or last editor, for an authorisation of '',
            // or when any one listed id matches: the caller's id, profile, site, department or
            // company. {"site":[3],"company":[1]} admits a user at site 3 even outside company 1.
            // A NULL authorisation admits only the creator and editor.
            query.append("SELECT DISTINCT f.ID INTO #AccessibleFavs FROM FavouriteReport f WITH (NOLOCK) WHERE f.DELETEDATETIME IS NULL AND (f.APPLICATION = :app1 OR f.APPLICATION = :app2) AND ( ")
                    .append("   f.ADDUSERID = @currentUserId ")
                    .append("   OR f.EDITUSERID = @currentUserId ")
                    .append("   OR (f.VIEWAUTHORISATION IS NOT NULL AND (")
                    .append("      CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)) = '' ")
                    .append("      OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.user') WHERE CAST(value AS BIGINT) = @currentUserId) ")
                    .append("      OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.profile') WHERE CAST(value AS BIGINT) IN (SELECT PROFILEID FROM #UserAuth)) ")
                    .append("      OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.site') WHERE CAST(value AS BIGINT) IN (SELECT SITEID FROM #UserAuth)) ")
                    .append("      OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.department') WHERE CAST(value AS BIGINT) IN (SELECT DEPARTMENTID FROM #UserAuth)) ")
                    .append("      OR EXISTS (SELECT 1 FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.company') WHERE CAST(value AS BIGINT) IN (SELECT COMPANYID FROM #UserAuth)) ")
                    .append("   )) ")
                    .append("); ")
                    .append("; ");

            // 5. USAGE SUMMARY
            query.append("IF OBJECT_ID('tempdb..#UsageSummary') IS NOT NULL DROP TABLE #UsageSummary; ");
            // Per favourite, one container id of each type (the MAX when there are several) and
            // TypeCount, the number of types present, from 0 to 3. A favourite in executive 7 and
            // dashboards 3 and 9 gets EX_ID 7, DS_ID 9 and TypeCount 2. The final select turns
            // that into SHOWUSEDIN 2, the various USEDIN text, no USEDURL and USEDINNUMBER 4.
            query.append("SELECT FAVOURITEREPORTID, ")
                    .append(" (CASE WHEN EX_ID IS NOT NULL THEN 1 ELSE 0 END + ")
                    .append("  CASE WHEN CP_ID IS NOT NULL THEN 1 ELSE 0 END + ")
                    .append("  CASE WHEN DS_ID IS NOT NULL THEN 1 ELSE 0 END) as TypeCount, ")
                    .append(" EX_ID as EXECUTIVEREPORTID, CP_ID as COMPREPORTID, DS_ID as CUSTOMDASHID ")
                    .append("INTO #UsageSummary ")
                    .append("FROM ( ")
                    .append("  SELECT FAVOURITEREPORTID, ")
                    .append("  MAX(CASE WHEN Type = 'EXEC' THEN ParentID END) as EX_ID, ")
                    .append("  MAX(CASE WHEN Type = 'COMP' THEN ParentID END) as CP_ID, ")
                    .append("  MAX(CASE WHEN Type = 'DASH' THEN ParentID END) as DS_ID ")
                    .append("  FROM ( ")
                    .append("    SELECT DISTINCT FAVOURITEREPORTID, EXECUTIVESUMMARYID as ParentID, 'EXEC' as Type FROM ExecutiveSummaryRows WITH (NOLOCK) WHERE EXISTS (SELECT 1 FROM #RelReports WHERE ID = EXECUTIVESUMMARYID AND SrcType = 'EXEC') ")
                    .append("    UNION SELECT DISTINCT FAVOURITEREPORTID, COMPARISONREPORTID, 'COMP' FROM ComparisonReportContents WITH (NOLOCK) WHERE EXISTS (SELECT 1 FROM #RelReports WHERE ID = COMPARISONREPORTID AND SrcType = 'COMP') ")
                    .append("    UNION SELECT DISTINCT FAVOURITEREPORTID, CUSTOMDASHBOARDID, 'DASH' FROM CustomDashboardItem WITH (NOLOCK) WHERE EXISTS (SELECT 1 FROM #RelReports WHERE ID = CUSTOMDASHBOARDID AND SrcType = 'DASH') ")
                    .append("  ) sub1 GROUP BY FAVOURITEREPORTID ")
                    .append(") t; ");

            // --- 6. ANA SORGU (Materialized) ---
            query.append("SELECT Result.*, SUM(SHOWUSEDIN) OVER () AS ISSHOWUSEDIN FROM ( ")
                    .append("  SELECT ")
                    .append("  f.NAME, f.DESCRIPTION, f.URL, f.APIURL, f.ID AS FAVOURITEREPORTID, ")
                    .append("  CASE WHEN f.VIEWAUTHORISATION IS NULL THEN 0 ELSE 1 END AS GLOBALREPORT, ")
                    .append("  f.VIEWAUTHORISATION, ")
                    .append("  f.SCHEDULEDREPORT, ")
                    .append("  SchedInfo.TopReportType AS REPORTTYPE, ")
                    .append("  f.ADDUSERID, f.EDITUSERID, ")
                    .append("  CASE WHEN ISJSON(CAST(f.PARAMS AS NVARCHAR(MAX))) = 1 AND EXISTS (SELECT 1 FROM OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') THEN (SELECT value FROM OPENJSON(f.PARAMS) WHERE [key] = 'comparison_id') END AS COMPARISONREPORTID, ")
                    .append("  SchedInfo.TopParams AS PARAMETERS, ")
                    .append("  ISNULL(SchedInfo.AuthCount, 0) AS NOOFFAVS, ")
                    .append("  SchedInfo.TopFreq AS FREQUENCY, ")
                    .append("  SchedInfo.TopLastTime AS LASTTIME, ")
                    .append("  SchedInfo.TopStatus AS STATUS, ")
                    .append("  SchedInfo.TopSchedId AS SCHEDULEDREPORTID, ")
                    .append("  FF.FOLDERID, FF.folderOrder AS FOLDERORDER, FF.favOrder AS FAVOURITEREPORTORDER, ")
                    .append("  usr.FIRSTNAME, f.ADDDATETIME, ISNULL(FF.HIDE, 0) AS HIDE, f.APPLICATION, ")
                    .append("  US.EXECUTIVEREPORTID, US.COMPREPORTID, US.CUSTOMDASHID, ")
                    .append("  ISNULL(US.TypeCount, 0) as SHOWUSEDIN, ")
                    .append("  CASE ")
                    .append("    WHEN US.TypeCount > 1 THEN :variousReport ")
                    .append("    WHEN US.CUSTOMDASHID IS NOT NULL THEN (SELECT TOP 1 TITLE FROM CustomDashboard WITH (NOLOCK) WHERE ID = US.CUSTOMDASHID) ")
                    .append("    WHEN US.EXECUTIVEREPORTID IS NOT NULL THEN (SELECT TOP 1 NAME FROM ExecutiveSummaries WITH (NOLOCK) WHERE ID = US.EXECUTIVEREPORTID) ")
                    .append("    WHEN US.COMPREPORTID IS NOT NULL THEN (SELECT TOP 1 NAME FROM ComparisonReports WITH (NOLOCK) WHERE ID = US.COMPREPORTID) ")
                    .append("  END AS USEDIN, ")
                    .append("  CASE ")
                    .append("    WHEN US.TypeCount = 1 AND US.EXECUTIVEREPORTID IS NOT NULL THEN 'report/executive/' + CAST(US.EXECUTIVEREPORTID AS VARCHAR) + '/edit' ")
                    .append("    WHEN US.TypeCount = 1 AND US.CUSTOMDASHID IS NOT NULL THEN 'dashboard/custom-dashboard/' + CAST(US.CUSTOMDASHID AS VARCHAR) ")
                    .append("    WHEN US.TypeCount = 1 AND US.COMPREPORTID IS NOT NULL THEN 'report/comparison/' + CAST(US.COMPREPORTID AS VARCHAR) + '/edit' ")
                    .append("  END AS USEDURL, ")
                    .append("  CASE WHEN US.CUSTOMDASHID IS NOT NULL THEN 4 WHEN US.EXECUTIVEREPORTID IS NOT NULL AND US.COMPREPORTID IS NOT NULL THEN 3 WHEN US.EXECUTIVEREPORTID IS NOT NULL THEN 2 WHEN US.COMPREPORTID IS NOT NULL THEN 1 END AS USEDINNUMBER, ")
                    .append("  ISNULL((SELECT STRING_AGG(P.PROFILENAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.profile') J LEFT JOIN Profiles P ON P.PROFILEID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHPROFILES, ")
                    .append("  ISNULL((SELECT STRING_AGG(U.FIRSTNAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.user') J LEFT JOIN Users U ON U.USERID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHUSERS, ")
                    .append("  ISNULL((SELECT STRING_AGG(D.DEPARTMENTNAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.department') J LEFT JOIN Department D ON D.DEPARTMENTID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHDEPARTMENT, ")
                    .append("  ISNULL((SELECT STRING_AGG(S.SITENAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.site') J LEFT JOIN Sites S ON S.SITEID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHSITES, ")
                    .append("  ISNULL((SELECT STRING_AGG(C.COMPANYNAME, '+') FROM OPENJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$.company') J LEFT JOIN Company C ON C.COMPANYID = CAST(J.value AS INT) WHERE ISJSON(CAST(f.VIEWAUTHORISATION AS NVARCHAR(MAX))) = 1), '') AS PUBLISHCOMPANY ")
                    .append("  FROM FavouriteReport f WITH (NOLOCK) ")
                    .append("  INNER JOIN #AccessibleFavs AF ON f.ID = AF.ID ")
                    .append("  LEFT JOIN #UsageSummary US ON f.ID = US.FAVOURITEREPORTID ")
                    .append("  OUTER APPLY (SELECT COUNT(1) AS AuthCount, MAX(CAST(auth.PARAMETERS AS NVARCHAR(MAX))) AS TopParams, MAX(auth.FREQUENCY) AS TopFreq, MAX(auth.LASTTIME) AS TopLastTime, MAX(auth.STATUS) AS TopStatus, MAX(auth.ID) AS TopSchedId, MAX(auth.REPORTTYPE) AS TopReportType FROM ScheduledFavouriteReport sfr INNER JOIN #AuthorizedSchedules auth ON sfr.SCHEDULEDREPORTID = auth.ID WHERE sfr.FAVOURITEREPORTID = f.ID) SchedInfo ")
                    .append("  LEFT JOIN (SELECT frug.FAVORITEREPORTID, MIN(frf.ROWORDER) AS folderOrder, MIN(frug.ROWORDER) AS favOrder, MIN(frug.FOLDERID) as FOLDERID, MIN(CAST(frf.HIDE AS INT)) as HIDE FROM FavouriteReportFolders frf WITH (NOLOCK) INNER JOIN FavouriteReportUserGroups frug WITH (NOLOCK) ON frug.FOLDERID = frf.ID WHERE frf.USERID = @currentUserId GROUP BY frug.FAVORITEREPORTID) FF ON FF.FAVORITEREPORTID = f.ID ")
                    .append("  LEFT JOIN Users usr WITH (NOLOCK) ON f.ADDUSERID = usr.USERID ")
                    .append(") Result WHERE 1=1 ");

            // usedin filtreleri
            if (Objects.nonNull(usedIn) && (usedIn == 1 || usedIn == 2 || usedIn== 4)) {
                // usedIn 1, 2 or 4 keeps favourites whose USEDINNUMBER is that value or 3. In this
                // query USEDINNUMBER is 4 whenever a dashboard is linked, 3 for executive plus
                // comparison, 2 for executive only and 1 for comparison only. Any other non-null
                // usedIn adds no filter.
                query.append(" AND Result.USEDINNUMBER IN( ").append(usedIn).append(", 3) ");
            } else if (Objects.isNull(usedIn)) {
                // With usedIn null, keeps favourites in no visible container type, those with
                // GLOBALREPORT 1, and those not referenced by the caller's comparison reports, by
                // any custom dashboard or by the caller's executive summaries.
                query.append(" AND (Result.SHOWUSEDIN = 0 OR Result.GLOBALREPORT = 1 ")
                        .append("OR Result.FAVOURITEREPORTID NOT IN ( ")
                        .append("SELECT FAVOURITEREPORTID FROM ComparisonReportContents C JOIN ComparisonReports CO ON CO.ID=C.COMPARISONREPORTID WHERE CREATEUSERID = @currentUserId ")
                        .append("UNION ALL SELECT FAVOURITEREPORTID FROM CustomDashboardItem CDI JOIN CustomDashboard CD ON CD.ID = CDI.CUSTOMDASHBOARDID ")
                        .append("UNION ALL SELECT ESR.FAVOURITEREPORTID FROM ExecutiveSummaryRows ESR JOIN ExecutiveSummaries EX ON EX.ID=ESR.EXECUTIVESUMMARYID WHERE EX.CREATEUSERID = @currentUserId ")
                        .append(")) ");
            }

            // Favourites outside the caller's folders have NULL orders, which SQL Server sorts
            // first in ascending order.
            query.append(" ORDER BY Result.FOLDERORDER, Result.FAVOURITEREPORTORDER ");
            // The temp tables are dropped once the final select has run, so the next batch on this
            // connection starts clean.
            query.append(" ; DROP TABLE #UserAuth; DROP TABLE #RelReports; DROP TABLE #UsageSummary; DROP TABLE #AccessibleFavs; DROP TABLE #AuthorizedSchedules; ");

            // The caller sends this text as one batch and maps the rows of its final select.
            return query.toString();
        } else {
            // Thrown with the localized 'Unauthorized' text when a required permission row is
            // missing.
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }
    }

    // Yardımcı Metot: Yetki Seviyesine Göre WHERE Şartı Üretir
    private String getAuthFilter(Integer readLevel) {
        // Uses the #UserAuth temp table and the U alias of the calling query.
        return switch (PermissionTypeEnums.valueOf(readLevel)) {
            // Turns a read level into a predicate on the creator U. DEPARTMENT needs one of the
            // caller's departments and a site inside one of the caller's companies.
            case DEPARTMENT -> "(U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM #UserAuth)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WITH (NOLOCK) WHERE COMPANYID IN (SELECT COMPANYID FROM #UserAuth)))";
            // SITE: the creator's default site must be one of the caller's sites.
            case SITE -> "U.DEFAULTSITEID IN (SELECT SITEID FROM #UserAuth)";
            // UNIT: both the creator's default department and site must be among the caller's.
            case UNIT -> "(U.DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM #UserAuth)) AND (U.DEFAULTSITEID IN (SELECT SITEID FROM #UserAuth))";
            // COMPANY: any site that belongs to one of the caller's companies.
            case COMPANY -> "U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WITH (NOLOCK) WHERE COMPANYID IN (SELECT COMPANYID FROM #UserAuth))";
            // ADMINISTRATOR adds no restriction; the enclosing application and deletion tests
            // still apply.
            case ADMINISTRATOR -> "1=1";
            // USER and any level not listed: only rows the caller created.
            default -> "U.USERID = @currentUserId";
        };
    }

    /**
     * Returns its argument unchanged.
     */
    public StringBuilder orderByForFavouriteQuery(StringBuilder orderByToSet) {

        return orderByToSet;
    }

    /**
     * Active schedules (status other than 2) linked to this favourite, with name and report type.
     * The WHERE on sfr makes the LEFT JOIN behave like an inner join.
     */
    @Override
    public List<ScheduledReport> getLinkedScheduledReports(final Integer favouriteReportId) {
        String query = " SELECT sr.ID, sr.NAME, sr.REPORTTYPE " +
                " FROM ScheduledReport sr WITH (NOLOCK) " +
                " LEFT JOIN ScheduledFavouriteReport sfr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID " +
                " WHERE sfr.FAVOURITEREPORTID = :id AND sr.STATUS != 2 ";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("id", favouriteReportId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        return namedParameterJdbcTemplate.query(query, mapSqlParameterSource, (rs, row) -> ScheduledReport.builder()
                .name(rs.getString("NAME"))
                .id(rs.getLong("ID"))
                .reportType(rs.getInt("REPORTTYPE"))
                .build()
        );
    }

    /**
     * One row per link between this favourite and a schedule, joining schedule and favourite
     * details and ordered by schedule id, then by link order.
     */
    @Override
    public List<ScheduledFavouriteReportEntity> getRelatedSReports(final Integer frId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("frid", frId);
        // The logged text repeats the executed SQL, so both copies need the same edits.
        getLogger().trace("QUERY:: SELECT sr.ID, sr.NAME AS srName, sr.DESCRIPTION AS srDesc, sr.SCHEDULEDAYS, sr.SCHEDULETYPE, " +
                "sr.TIME, sr.PARAMETERS, sr.REPORTTYPE, sr.ADDUSERID, sr.LASTRUNTIME, sr.LASTTIME, sr.FREQUENCY, " +
                "sr.DONTSENDBEFORE, f.URL, f.ID AS favId, f.NAME AS fName, f.DESCRIPTION AS fDesc " +
                "FROM ScheduledFavouriteReport AS sfr WITH (NOLOCK) " +
                "JOIN favouriteReport AS f WITH (NOLOCK) ON sfr.FAVOURITEREPORTID = f.ID " +
                "JOIN ScheduledReport sr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID " +
                "WHERE sfr.FAVOURITEREPORTID = :frid " +
                "ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]");
        return namedParameterJdbcTemplate.query("SELECT sr.ID, sr.NAME AS srName, sr.DESCRIPTION AS srDesc, sr.SCHEDULEDAYS, sr.SCHEDULETYPE, " +
                "sr.TIME, sr.PARAMETERS, sr.REPORTTYPE, sr.ADDUSERID, sr.LASTRUNTIME, sr.LASTTIME, sr.FREQUENCY, " +
                "sr.DONTSENDBEFORE, f.URL, f.ID AS favId, f.NAME AS fName, f.DESCRIPTION AS fDesc " +
                "FROM ScheduledFavouriteReport AS sfr WITH (NOLOCK) " +
                "JOIN favouriteReport AS f WITH (NOLOCK) ON sfr.FAVOURITEREPORTID = f.ID " +
                "JOIN ScheduledReport sr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID " +
                "WHERE sfr.FAVOURITEREPORTID = :frid " +
                "ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]", param, (resultSet, rowNum) -> ScheduledFavouriteReportEntity.builder()
                .id(resultSet.getLong("ID"))
                .scheduledReportName(resultSet.getString("srName"))
                .scheduledReportDescription(resultSet.getString("srDesc"))
                .scheduleDays(resultSet.getString("SCHEDULEDAYS"))
                .scheduleType(resultSet.getInt("SCHEDULETYPE"))
                .time(resultSet.getString("TIME"))
                .parameters(resultSet.getString("PARAMETERS"))
                .reportType(resultSet.getInt("REPORTTYPE"))
                .userId(resultSet.getLong("ADDUSERID"))
                .lastRuntime(resultSet.getString("LASTRUNTIME"))
                .lastTime(resultSet.getString("LASTTIME"))
                .frequency(resultSet.getInt("FREQUENCY"))
                .dontSendBefore(resultSet.getInt("DONTSENDBEFORE"))
                .favouriteReportId(resultSet.getLong("favId"))
                .favouriteReportName(resultSet.getString("fName"))
                .favouriteReportDescription(resultSet.getString("fDesc"))
                .url(resultSet.getString("URL"))
                .build());
    }

    /**
     * Number of other favourites linked to schedule srId; it is 0 when frId is that schedule's
     * only favourite.
     */
    @Override
    public Integer getRelatedFavCount(final Long srId, final Long frId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("srid", srId);
        param.addValue("frid", frId);
        return namedParameterJdbcTemplate.queryForObject("SELECT COUNT(*) FROM ScheduledFavouriteReport sfr WITH (NOLOCK) WHERE sfr.SCHEDULEDREPORTID=:srid " +
                "AND sfr.FAVOURITEREPORTID!=:frid", param, Integer.class);
    }

    /**
     * Soft-deletes, with status 2 and the delete user and time, the schedules linked to this
     * favourite that no other favourite uses. If schedule 5 links favourites 10 and 11 and
     * schedule 6 links only 10, a call for 10 deletes 6 and keeps 5.
     */
    @Override
    public void deleteScheduledReportByFRID(final Integer favouriteReportId, final Integer userId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", favouriteReportId);
        param.addValue("userId", userId);
        namedParameterJdbcTemplate.update("UPDATE ScheduledReport SET STATUS         = 2, DELETEUSERID   = :userId, DELETEDATETIME = getdate() " +
                "WHERE ID IN (SELECT SCHEDULEDREPORTID FROM ScheduledFavouriteReport WITH (NOLOCK) " +
                "WHERE FAVOURITEREPORTID = :id) " +
                "AND ID NOT IN (SELECT SCHEDULEDREPORTID " +
                "FROM ScheduledFavouriteReport SFR WITH (NOLOCK) " +
                "WHERE SCHEDULEDREPORTID IN (SELECT SCHEDULEDREPORTID " +
                "FROM ScheduledFavouriteReport sfr WITH (NOLOCK) " +
                "WHERE sfr.FAVOURITEREPORTID = :id) " +
                "AND SFR.FAVOURITEREPORTID != :id)", param);
    }

    /**
     * Hard-deletes every link row of this favourite. deleteScheduledReportByFRID finds its
     * schedules through these rows, so it has to run before this method.
     */
    @Override
    public void deleteScheduleFavouriteReportByFRID(final Integer favouriteReportId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("frid", favouriteReportId);
        namedParameterJdbcTemplate.update("DELETE FROM ScheduledFavouriteReport where FAVOURITEREPORTID = :frid", param);
    }

    /**
     * Counts links whose schedule has a status other than 2. A link with no schedule row is not
     * counted, because NULL != 2 is not true.
     */
    private Integer getScheduledReportCount(Integer id) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("favReportId", id);
        return namedParameterJdbcTemplate.queryForObject("SELECT COUNT(*) FROM ScheduledFavouriteReport sfr WITH (NOLOCK) " +
                "LEFT JOIN ScheduledReport sr WITH (NOLOCK) ON sr.ID = sfr.SCHEDULEDREPORTID " +
                "WHERE sfr.FAVOURITEREPORTID = :favReportId AND sr.STATUS != 2 ", param, Integer.class);
    }

    /**
     * Creator of any one schedule linked to this favourite; TOP 1 has no ORDER BY, and deleted
     * schedules are included. getFavouriteById calls it only after a positive count.
     */
    private int getScheduledReportAddUserId(Integer id) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("favReportId", id);
        return namedParameterJdbcTemplate.queryForObject("SELECT TOP 1 (ADDUSERID) FROM ScheduledReport WITH (NOLOCK) where ID IN (SELECT SCHEDULEDREPORTID FROM ScheduledFavouriteReport " +
                "WITH (NOLOCK) where FAVOURITEREPORTID = :favReportId) ", param, Integer.class);
    }

    /**
     * Active schedules linked to this favourite, with the favourite creator's first name, a
     * subject and a body.
     */
    @Override
    public List<ScheduledReport> getScheduledListByFavId(final Long id) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        getLogger().trace("QUERY::   SELECT sr.*,u.FIRSTNAME,REPLACE(CONCAT(sr.NAME, ' (', (SELECT COUNT(*) FROM ScheduledFavouriteReport sfr WHERE sfr.SCHEDULEDREPORTID = sr.ID " +
                "GROUP BY sfr.SCHEDULEDREPORTID), ')'), '()', '') AS subject ,  (CASE WHEN sr.DESCRIPTION IS NOT NULL THEN sr.DESCRIPTION ELSE '' END) AS BODY " +
                "FROM ScheduledFavouriteReport sfr JOIN ScheduledReport sr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID " +
                "JOIN FavouriteReport fr WITH (NOLOCK) ON fr.ID = sfr.FAVOURITEREPORTID  " +
                "JOIN Users u WITH (NOLOCK) ON u.USERID = fr.ADDUSERID " +
                "WHERE FAVOURITEREPORTID = :id AND sr.STATUS != 2 ");

        // The subject is the schedule name followed by the number of favourites it links, so
        // 'Weekly' linked to three favourites becomes 'Weekly (3)'; REPLACE removes an empty '()'.
        // BODY is the description, or '' when there is none.
        return namedParameterJdbcTemplate.query("  SELECT sr.*,u.FIRSTNAME,REPLACE(CONCAT(sr.NAME, ' (', (SELECT COUNT(*) FROM ScheduledFavouriteReport sfr WHERE sfr.SCHEDULEDREPORTID = sr.ID " +
                "GROUP BY sfr.SCHEDULEDREPORTID), ')'), '()', '') AS subject ,  (CASE WHEN sr.DESCRIPTION IS NOT NULL THEN sr.DESCRIPTION ELSE '' END) AS BODY " +
                "FROM ScheduledFavouriteReport sfr JOIN ScheduledReport sr WITH (NOLOCK) ON sfr.SCHEDULEDREPORTID = sr.ID " +
                "JOIN FavouriteReport fr WITH (NOLOCK) ON fr.ID = sfr.FAVOURITEREPORTID  " +
                "JOIN Users u WITH (NOLOCK) ON u.USERID = fr.ADDUSERID " +
                "WHERE FAVOURITEREPORTID = :id AND sr.STATUS != 2 ", param, (rs, rowNum) -> ScheduledReport.builder()
                .id(rs.getLong("ID"))
                .status(rs.getInt("STATUS"))
                .subject(rs.getString("SUBJECT"))
                .addDateTime(rs.getDate("ADDDATETIME"))
                .addUser(rs.getString("FIRSTNAME"))
                .reportType(rs.getInt("REPORTTYPE"))
                .parameters(rs.getObject("PARAMETERS"))
                .scheduleType(rs.getLong("SCHEDULETYPE"))
                .frequency(rs.getInt("FREQUENCY"))
                .lastTime(rs.getString("LASTTIME"))
                .body(rs.getString("BODY"))
                .build());
    }

    /**
     * Names of undeleted schedules and favourites whose stored parameters contain a filter value
     * equal to this favourite's negated id.
     */
    @Override
    public List<SearchResponse> getFavouriteReportsWithFavouriteReportFilterById(final Long id) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        // Finds filters that point at this favourite by its negated id. Id 42 gives the pattern
        // %"value":-42[^0-9]%, which matches JSON written with no space after the colon and not
        // longer ids such as -421.
        String searchId = "%\"value\":-".concat(String.valueOf(id).concat("[^0-9]%"));
        parameterSource.addValue("id", searchId);
        getLogger().debug("QUERY::  SELECT NAME FROM ScheduledReport WITH (NOLOCK) WHERE  " +
                "PARAMETERS LIKE :id AND DELETEUSERID IS NULL UNION SELECT NAME FROM FavouriteReport WITH (NOLOCK) " +
                "WHERE PARAMS LIKE :id AND DELETEUSERID IS NULL");
        // UNION removes duplicate names, so a schedule and a favourite with the same name appear
        // once.
        return namedParameterJdbcTemplate.query(" SELECT NAME FROM ScheduledReport WITH (NOLOCK) WHERE  " +
                "PARAMETERS LIKE :id AND DELETEUSERID IS NULL UNION SELECT NAME FROM FavouriteReport WITH (NOLOCK) " +
                "WHERE PARAMS LIKE :id AND DELETEUSERID IS NULL", parameterSource, (rs, rowN) -> SearchResponse.builder()
                .text(rs.getString("NAME"))
                .build()
        );
    }

    /**
     * True when at least one undeleted comparison report contains this favourite.
     */
    @Override
    public Boolean isFavouriteReportUsedByComparisonReport(final Long id) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("id", id);
        String query = "SELECT COUNT(*) FROM ComparisonReportContents CRC WITH (NOLOCK) LEFT JOIN ComparisonReports CR WITH (NOLOCK) " +
                "ON CR.ID = CRC.COMPARISONREPORTID WHERE CR.DELETEUSERID IS NULL AND CRC.FAVOURITEREPORTID = :id";
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.queryForObject(query, parameterSource, Integer.class) > 0;
    }

    /**
     * Constructor injection; the three collaborators are the class's only instance state.
     */
    public FavouriteReportRepository(
            final IUserRepository userRepository,
            final IPermissionsRepository permissionsRepository,
            final NamedParameterJdbcTemplate namedParameterJdbcTemplate
    ) {
        this.userRepository = userRepository;
        this.permissionsRepository = permissionsRepository;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    /**
     * These three interfaces let lambdas call ResultSet getters, which throw SQLException, inside
     * builder chains. Each lambda is cast and called at once, and a thrown SQLException leaves
     * through the row mapper. CacheObj returns an Object.
     */
    @FunctionalInterface
    interface CacheObj {
        Object checkCache() throws SQLException;
    }


    /**
     * String-returning form, used for publishTo, createdBy, scheduleOptions and the name lookups.
     */
    @FunctionalInterface
    interface Cache {
        String checkCache() throws SQLException;
    }

    /**
     * Integer-returning form, used for scheduled and editable.
     */
    @FunctionalInterface
    interface CacheInt {
        Integer checkCacheInt() throws SQLException;
    }

}
