/*
 * Stores and reads custom dashboards, their grid items and cached item responses in SQL Server
 * tables through named-parameter JDBC. Listing runs a large SQL statement that applies per-user
 * visibility from a JSON VIEWAUTHORIZATION column and builds '+'-joined name lists.
 * publishedBuilder and summarizePublishInfo turn those lists into an HTML "publish to" summary,
 * while isEditable asks the organization and user repositories whether the caller may edit each
 * row. getDash loads a dashboard row and then its items; update rewrites the dashboard row and,
 * when an item list is supplied, deletes and reinserts every item. Deleting a dashboard is soft
 * for the dashboard row but hard for its items, and cache rows are looked up by item id plus read
 * permission.
 */
package com.evberex.communicationsuite.repositories.dashboards;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.dashboards.CustomDashboard;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardCache;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardItem;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardResponse;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.ICustomDashboardRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository bean. getLogger and getParameterString are not defined in this class and come
 * from the implemented interfaces; every write and list statement is logged through them at debug
 * level.
 */
@Repository
public class CustomDashboardRepository implements ICustomDashboardRepository, LoggerSupport {

    /**
     * Runs every statement in this class with named parameters (":name" placeholders bound from a
     * MapSqlParameterSource); assigned only in the constructor.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Turns a PersonnelListReportRequest into extra SQL text that indexForUserOrganization appends
     * to its base query.
     */
    private final PersonnelListFilterSelector filterSelector;

    /**
     * Used only by isEditable, to load the dashboard creator and to check the caller's permission
     * level over that creator.
     */
    private IUserRepository userRepository;

    /**
     * Used only by isEditable, to get the department ids the caller is authorized for.
     */
    private ISettingsDepartmentRepository departmentRepository;

    /**
     * Used only by isEditable, to get the site ids the caller is authorized for.
     */
    private ISettingsSiteRepository siteRepository;

    /**
     * Used only by isEditable, to get the company ids the caller is authorized for.
     */
    private ISettingsCompanyRepository companyRepository;

    private final String indexQuery = "DECLARE @isAdmin BIT = :isAdmin; WITH tmpUserOrgs AS ( " +
    "    SELECT DISTINCT Sites.COMPANYID, " +
    "                    tbl.SITEID, " +
    "                    tbl.DEPARTMENTID, " +
    "                    (SELECT PROFILEID FROM Users WHERE USERID = :userId) PROFILEID " +
    "    FROM ( " +
    "             SELECT SITEID SITEID, DEPARTMENTID DEPARTMENTID " +
    "             FROM userextension WITH (NOLOCK)" +
    "             WHERE USERID = :userId " +
    "               AND [Status] = 1 " +
    "             UNION ALL " +
    "             SELECT DEFAULTSITEID SITEID, DEFAULTDEPARTMENTID DEPARTMENTID " +
    "             FROM USERS WITH (NOLOCK)" +
    "             WHERE USERID = :userId " +
    "               AND [Status] = 1 " +
    "         ) tbl " +
    "             LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID)" +
    " SELECT * FROM ( " +
    " SELECT c.ID, c.TITLE," +
    "        c.DESCRIPTION," +
    "        c.STATUS," +
    "        ADDUSERID," +
    "        EDITUSERID," +
    "        ADDDATETIME," +
    "        GLOBAL," +
    "        VIEWAUTHORIZATION," +
    "        VIEWPARAMETERS," +
    "        u.FIRSTNAME," +
    "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
    "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH ( profile bigint '$' ))" +
    "                THEN (SELECT STUFF((SELECT '+' + p.PROFILENAME FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH (PROFILE bigint '$')" +
    "                        LEFT JOIN Profiles p ON p.PROFILEID = PROFILE FOR XML PATH(''), TYPE )" +
    ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
    "            ELSE '' END AS PUBLISHPROFILES," +
    "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
    "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH ( users bigint '$' ))" +
    "                THEN (SELECT STUFF((SELECT '+' + u.FIRSTNAME + ' (' + s.SITENAME + ' -' + SUBSTRING(d.DEPARTMENTNAME, LEN(c.COMPANYNAME) + 2, LEN(d.DEPARTMENTNAME)) + ')'" +
    "                        FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH (users bigint '$')" +
    "                        LEFT JOIN Users u ON u.USERID = users" +
    "                        LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID" +
    "                        LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID" +
    "                        LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID FOR XML PATH(''), " +
    "                        TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
    "            ELSE '' END AS PUBLISHUSERS," +
    "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
    "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH ( department bigint '$' ))" +
    "                THEN (SELECT STUFF(( SELECT '+' + d.DEPARTMENTNAME FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH (department bigint '$')" +
    "                           LEFT JOIN Department d ON d.DEPARTMENTID = department FOR XML PATH(''), TYPE)" +
    ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
    "            ELSE '' END AS PUBLISHDEPARTMENT," +
    "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
    "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH ( site bigint '$' ))" +
    "                THEN (SELECT STUFF((SELECT '+' + s.SITENAME FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH (site bigint '$')" +
    "                           LEFT JOIN Sites s ON s.SITEID = site FOR XML PATH(''), TYPE)" +
    ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
    "            ELSE '' END AS PUBLISHSITES," +
    "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
    "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH ( company bigint '$' ))" +
    "                THEN (SELECT STUFF((SELECT '+' + c.COMPANYNAME FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH (company bigint '$')" +
    "                            LEFT JOIN Company c ON c.COMPANYID = company FOR XML PATH(''), TYPE)" +
    ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
    "            ELSE '' END AS PUBLISHCOMPANY" +
    " FROM CustomDashboard c" +
    "          LEFT JOIN Users u ON c.ADDUSERID = u.USERID" +
    " WHERE c.DELETEDATETIME IS NULL" +
    " AND (c.APPLICATION = :app1 OR c.APPLICATION = :app2)" +
    " AND (c.EDITUSERID IS NOT NULL)" +
    " AND GLOBAL = 1" +
    " AND VIEWAUTHORIZATION IS NOT NULL" +
    " AND (" +
    "  (VIEWAUTHORIZATION = '') OR @isAdmin = 1 OR ( " +
    "   ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH ( users bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH ( profile bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpUserOrgs)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH ( site bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpUserOrgs)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH ( department bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpUserOrgs)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH ( company bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpUserOrgs)))" +
    "   )" +
    " )" +
    " UNION ALL" +
    " SELECT c.ID, c.TITLE," +
    "        c.DESCRIPTION," +
    "        c.STATUS," +
    "        ADDUSERID," +
    "        EDITUSERID," +
    "        ADDDATETIME," +
    "        GLOBAL," +
    "        VIEWAUTHORIZATION," +
    "        VIEWPARAMETERS," +
    "        u.FIRSTNAME," +
    "        '' AS PUBLISHPROFILES," +
    "        '' AS PUBLISHUSERS," +
    "        '' AS PUBLISHDEPARTMENT," +
    "        '' AS PUBLISHSITES," +
    "        '' AS PUBLISHCOMPANY " +
    " FROM CustomDashboard c" +
    "          LEFT JOIN Users u ON c.ADDUSERID = u.USERID" +
    " WHERE (c.EDITUSERID IS NULL) AND c.DELETEUSERID IS NULL " +
    "  AND (c.APPLICATION = :app1 OR c.APPLICATION = :app2) AND GLOBAL = 1 AND VIEWAUTHORIZATION IS NOT NULL AND (" +
    "  (VIEWAUTHORIZATION = '') OR @isAdmin = 1 OR ( " +
    "   ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH ( users bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH ( users bigint '$' ) WHERE users IN (:userId)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH ( profile bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH ( profile bigint '$' ) WHERE profile IN (SELECT PROFILEID FROM tmpUserOrgs)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH ( site bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH ( site bigint '$' ) WHERE site IN (SELECT SITEID FROM tmpUserOrgs)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH ( department bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH ( department bigint '$' ) WHERE department IN (SELECT DEPARTMENTID FROM tmpUserOrgs)))" +
    "    AND ( NOT EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH ( company bigint '$' )) OR" +
    "    EXISTS (SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH ( company bigint '$' ) WHERE company IN (SELECT COMPANYID FROM tmpUserOrgs)))" +
    "   )" +
    " )" +
    " )combined WHERE GLOBAL != 0 ORDER BY ID ";

    /**
     * Base SQL for indexForUserOrganization. It opens a derived table and leaves it unclosed; the
     * caller appends filter clauses and ") A". It applies no visibility rule and no GLOBAL filter,
     * only "not deleted" and the application match. It also joins the creator's default department
     * (D) and site (S). The PUBLISHUSERS entry for each user is "first name (site -department)",
     * with the company-name prefix cut off: for company "North" and department "North Sales",
     * SUBSTRING starts at LEN("North") + 2 = 7, giving "Sales".
     */
    private final String indexForUserOrganization = "SELECT * FROM ( " +
            " SELECT c.ID, c.TITLE," +
            "        c.DESCRIPTION," +
            "        c.STATUS," +
            "        ADDUSERID," +
            "        EDITUSERID," +
            "        ADDDATETIME," +
            "        GLOBAL," +
            "        VIEWAUTHORIZATION," +
            "        VIEWPARAMETERS," +
            "        u.FIRSTNAME," +
            "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
            "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH ( profile bigint '$' ))" +
            "                THEN (SELECT STUFF((SELECT '+' + p.PROFILENAME FROM OPENJSON(VIEWAUTHORIZATION, '$.profile') WITH (PROFILE bigint '$')" +
            "                        LEFT JOIN Profiles p ON p.PROFILEID = PROFILE FOR XML PATH(''), TYPE )" +
            ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
            "            ELSE '' END AS PUBLISHPROFILES," +
            "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
            "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH ( users bigint '$' ))" +
            "                THEN (SELECT STUFF((SELECT '+' + u.FIRSTNAME + ' (' + s.SITENAME + ' -' + SUBSTRING(d.DEPARTMENTNAME, LEN(c.COMPANYNAME) + 2, LEN(d.DEPARTMENTNAME)) + ')'" +
            "                        FROM OPENJSON(VIEWAUTHORIZATION, '$.user') WITH (users bigint '$')" +
            "                        LEFT JOIN Users u ON u.USERID = users" +
            "                        LEFT JOIN Sites s ON s.SITEID = u.DEFAULTSITEID" +
            "                        LEFT JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID" +
            "                        LEFT JOIN Company c ON c.COMPANYID = s.COMPANYID FOR XML PATH(''), " +
            "                        TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
            "            ELSE '' END AS PUBLISHUSERS," +
            "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
            "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH ( department bigint '$' ))" +
            "                THEN (SELECT STUFF(( SELECT '+' + d.DEPARTMENTNAME FROM OPENJSON(VIEWAUTHORIZATION, '$.department') WITH (department bigint '$')" +
            "                           LEFT JOIN Department d ON d.DEPARTMENTID = department FOR XML PATH(''), TYPE)" +
            ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
            "            ELSE '' END AS PUBLISHDEPARTMENT," +
            "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
            "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH ( site bigint '$' ))" +
            "                THEN (SELECT STUFF((SELECT '+' + s.SITENAME FROM OPENJSON(VIEWAUTHORIZATION, '$.site') WITH (site bigint '$')" +
            "                           LEFT JOIN Sites s ON s.SITEID = site FOR XML PATH(''), TYPE)" +
            ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
            "            ELSE '' END AS PUBLISHSITES," +
            "        CASE WHEN ISJSON(VIEWAUTHORIZATION) = 1 AND" +
            "                 EXISTS(SELECT * FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH ( company bigint '$' ))" +
            "                THEN (SELECT STUFF((SELECT '+' + c.COMPANYNAME FROM OPENJSON(VIEWAUTHORIZATION, '$.company') WITH (company bigint '$')" +
            "                            LEFT JOIN Company c ON c.COMPANYID = company FOR XML PATH(''), TYPE)" +
            ".value('.', 'NVARCHAR(MAX)'), 1, 1, ''))" +
            "            ELSE '' END AS PUBLISHCOMPANY" +
            " FROM CustomDashboard c" +
            "          LEFT JOIN Users u ON c.ADDUSERID = u.USERID LEFT JOIN Department D on D.DEPARTMENTID = U.DEFAULTDEPARTMENTID " +
            "LEFT JOIN Sites S on S.SITEID = U.DEFAULTSITEID" +
            " WHERE c.DELETEDATETIME IS NULL" +
            " AND (c.APPLICATION = :app1 OR c.APPLICATION = :app2) ";

    /**
     * Runs indexQuery for the caller and maps each row to a response. Each row gets a trimmed
     * plain-text description, a "publish to" summary, a "created by" line and an editable flag
     * from isEditable.
     */
    @Override
    public List<CustomDashboardResponse> index(User user, String loginType,
                                               PermissionEntity permissionEntity) {
        // The bundle comes from the user's locale string. The keys Publish_to,
        // favourite_report_created_by and publish_global must exist in it, or
        // ResourceBundle.getString throws MissingResourceException while rows are being mapped.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", user.getUserId());
        // Binds @isAdmin as true only when the read permission flag equals the ADMINISTRATOR
        // value. That makes the SQL skip all VIEWAUTHORIZATION checks.
        map.addValue("isAdmin", permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()));
        // Login type "cc" also matches dashboards stored under "cs"; any other value matches only
        // itself. For example, "cs" binds app1 = app2 = "cs". A null loginType binds NULL to both,
        // and "APPLICATION = NULL" is never true in SQL, so no rows come back.
        if(StringUtils.hasLength(loginType) && loginType.equals("cc")) {
            map.addValue("app1", loginType);
            map.addValue("app2", "cs");
        } else {
            map.addValue("app1", loginType);
            map.addValue("app2", loginType);
        }
        // The check keeps the long query text and parameter string from being formatted unless
        // debug logging is on.
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", indexQuery));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        // The row mapper runs once per returned row, and each call to isEditable inside it may
        // make several repository calls. The cost of this method therefore grows with the number
        // of visible dashboards.
        return parameterJdbcTemplate.query(indexQuery, map, (rs, rowNum) -> {
            // The heading plus "<br>" is the starting value. Later code compares the builder to
            // this exact string to tell whether any publish entries were appended.
            StringBuilder publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>");
            publishTo = publishedBuilder(rs, publishTo, bundle);
            // Both branches of indexQuery and its outer WHERE keep only rows with GLOBAL = 1, so
            // isGlobal is true for every row mapped here, and createdBy and viewAuthorization are
            // filled.
            boolean isGlobal = rs.getBoolean("GLOBAL");
            // The bundle text holds ":name" and ":date" placeholders, which are replaced with the
            // creator's first name and the formatted ADDDATETIME.
            String createdBy = isGlobal ? bundle.getString("favourite_report_created_by").
                    replace(":name", rs.getString("FIRSTNAME"))
                    .replace(":date", DateTimeUtility.getDateToDateTimeWithBundle(rs.getString("ADDDATETIME"))) : null;

            // The description has HTML tags stripped, is cut to at most 250 characters, and then
            // loses CR, LF and tab characters, in that order. For example, "<p>Q1\ttotals</p>"
            // becomes "Q1\ttotals" (9 chars) and then "Q1totals". The 250 limit applies before the
            // control characters are removed. publishTo is null when nothing was appended to the
            // heading.
            return CustomDashboardResponse
                    .builder()
                    .id(rs.getInt("ID"))
                    .title(rs.getString("TITLE"))
                    .description(StringUtils.hasLength(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION")
                            .replaceAll("<[^>]*>", "")
                            .substring(0, Math.min(rs.getString("DESCRIPTION")
                                    .replaceAll("<[^>]*>", "")
                                    .length(), 250))
                            .replaceAll("(\\r|\\n|\\t)", "") : null)
                    .global(isGlobal)
                    .viewAuthorization(isGlobal ? rs.getString("VIEWAUTHORIZATION") : null)
                    .publishTo(publishTo.toString().equals(bundle.getString("Publish_to") + "<br>")? null : publishTo.toString())
                    .editable(isEditable(rs, user, permissionEntity))
                    .createdBy(createdBy)
                    .status(rs.getInt("STATUS"))
                    .viewParameters(rs.getString("VIEWPARAMETERS"))
                    .build();
        });
    }

    /**
     * Lists dashboards matching a personnel-list style filter instead of the per-user visibility
     * rules. Its row mapping matches index, except that createdBy is always built and GLOBAL can
     * be false.
     */
    @Override
    public List<CustomDashboardResponse> indexForUserOrganization(User user, String loginType,
                                                                  PermissionEntity permissionEntity, PersonnelListReportRequest request) {
        // The filter text comes from the request alone and is spliced into the SQL as text, not
        // bound as parameters.
        final StringBuilder clauses = filterSelector.getClauseString(request);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource map = new MapSqlParameterSource();
        // userId and isAdmin are bound the same way as in index; the base SQL itself refers only
        // to :app1 and :app2.
        map.addValue("userId", user.getUserId());
        map.addValue("isAdmin", permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue()));
        // Same application matching as index: "cc" also includes "cs", and any other value matches
        // only itself.
        if(StringUtils.hasLength(loginType) && loginType.equals("cc")) {
            map.addValue("app1", loginType);
            map.addValue("app2", "cs");
        } else {
            map.addValue("app1", loginType);
            map.addValue("app2", loginType);
        }
        StringBuilder query = new StringBuilder(indexForUserOrganization);
        // Closes the derived table opened in indexForUserOrganization. The clauses go directly
        // after the APPLICATION condition, so they must continue that WHERE clause.
        query.append(clauses).append(") A");
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }

        return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNum) -> {
            StringBuilder publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>");
            publishTo = publishedBuilder(rs, publishTo, bundle);
            // GLOBAL is not filtered in this query. For a non-global row, viewAuthorization is
            // null, and publishedBuilder adds no global text.
            boolean isGlobal = rs.getBoolean("GLOBAL");
            // Unlike index, the "created by" line is built for every row, global or not.
            String createdBy = bundle.getString("favourite_report_created_by").
                    replace(":name", rs.getString("FIRSTNAME"))
                    .replace(":date", DateTimeUtility.getDateToDateTimeWithBundle(rs.getString("ADDDATETIME")));

            // Same description trimming (tags removed, 250-character cap, CR/LF/tab removed) and
            // null publishTo rule as in index.
            return CustomDashboardResponse
                    .builder()
                    .id(rs.getInt("ID"))
                    .title(rs.getString("TITLE"))
                    .description(StringUtils.hasLength(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION")
                            .replaceAll("<[^>]*>", "")
                            .substring(0, Math.min(rs.getString("DESCRIPTION")
                                    .replaceAll("<[^>]*>", "")
                                    .length(), 250))
                            .replaceAll("(\\r|\\n|\\t)", "") : null)
                    .global(isGlobal)
                    .viewAuthorization(isGlobal ? rs.getString("VIEWAUTHORIZATION") : null)
                    .publishTo(publishTo.toString().equals(bundle.getString("Publish_to") + "<br>") ? null : publishTo.toString())
                    .editable(isEditable(rs, user, permissionEntity))
                    .createdBy(createdBy)
                    .status(rs.getInt("STATUS"))
                    .viewParameters(rs.getString("VIEWPARAMETERS"))
                    .build();
        });
    }

    /**
     * Returns true when any non-deleted dashboard has the same stripped title OR the given id. For
     * example, a new dashboard (id null, bound as -1) titled " Sales " is checked against "Sales".
     */
    @Override
    public boolean doesDashExist(CustomDashboard customDashboard) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        // A null or empty title binds "", so only dashboards titled "" match on the title side.
        map.addValue("title", StringUtils.hasLength(customDashboard.getTitle()) ? customDashboard.getTitle().strip(): "");
        // -1 stands in for a missing id so that the ID comparison matches nothing.
        map.addValue("id", Objects.nonNull(customDashboard.getId()) ? customDashboard.getId(): -1);
        try {
            // COUNT returns a single row, with 0 when nothing matches, so "> 0" gives the answer
            // directly.
            return parameterJdbcTemplate.queryForObject("SELECT COUNT(ID) FROM " +
                    "CustomDashboard WHERE DELETEDATETIME IS NULL AND (TITLE = :title OR ID = :id)", map, Integer.class) > 0;
        } catch (EmptyResultDataAccessException e) {
            return false;
        }
    }

    /**
     * Returns true when another non-deleted dashboard, with a different id, already uses the
     * stripped title. For example, renaming dashboard 7 to its own title "Sales" gives false
     * unless a second dashboard is also titled "Sales". With a null id, bound as -1, any active
     * dashboard with that title counts.
     */
    @Override
    public boolean doesDashExistSameNameDtId(CustomDashboard customDashboard) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("title", StringUtils.hasLength(customDashboard.getTitle()) ? customDashboard.getTitle().strip(): "");
        map.addValue("id", Objects.nonNull(customDashboard.getId()) ? customDashboard.getId(): -1);
        try {
            return parameterJdbcTemplate.queryForObject("SELECT COUNT(ID) FROM " +
                    "CustomDashboard WHERE DELETEDATETIME IS NULL AND (TITLE = :title AND ID != :id)", map, Integer.class) > 0;
        } catch (EmptyResultDataAccessException e) {
            return false;
        }
    }

    /**
     * Loads one non-deleted dashboard, then all of its items, or returns null when no such
     * dashboard exists. Item rows come from a second query bound with the same :id value.
     */
    @Override
    public CustomDashboard getDash(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        // The mapper parses each item's FILTERS JSON into generic maps and lists.
        ObjectMapper mapper = new ObjectMapper();
        // A null id binds -1, which matches no dashboard, so the method returns null through the
        // empty-result path.
        map.addValue("id", Objects.nonNull(id) ? id : -1);
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, which the
            // catch below turns into null. More than one matching row raises
            // IncorrectResultSizeDataAccessException, which is not caught here.
            CustomDashboard customDashboard = parameterJdbcTemplate.queryForObject("SELECT * FROM " +
                    "CustomDashboard WHERE DELETEDATETIME IS NULL AND ID = :id", map, (rs, rowNum) -> {
                        boolean isGlobal = rs.getBoolean("GLOBAL");
                        return CustomDashboard
                                .builder()
                                .id(rs.getInt("ID"))
                                .title(rs.getString("TITLE"))
                                .description(StringUtils.hasLength(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : null)
                                .global(isGlobal)
                                .creatorUserId(rs.getInt("ADDUSERID"))
                                .viewAuthorization(isGlobal ? rs.getString("VIEWAUTHORIZATION") : null)
                                .status(rs.getInt("STATUS"))
                                .viewParameters(rs.getString("VIEWPARAMETERS"))
                                .createDateTime(rs.getString("ADDDATETIME"))
                                .build();
            });
            if(Objects.isNull(customDashboard)) return null;
            // Reuses the same parameter map, so :id now selects items by CUSTOMDASHBOARDID.
            // REPORTURL is the URL of the favourite report each item points to.
            List<CustomDashboardItem> customDashboardItems = parameterJdbcTemplate.query("SELECT *, " +
                    "(SELECT URL FROM FavouriteReport WHERE ID = cdi.FAVOURITEREPORTID) AS REPORTURL " +
                    "FROM CustomDashboardItem cdi WHERE CUSTOMDASHBOARDID = :id", map, (rs, rowNum) -> {
                // The try is needed because readValue throws JsonProcessingException, which
                // RowMapper.mapRow cannot declare; only SQLException is allowed.
                try {
                    // The single DESCRIPTION column feeds one of two fields, depending on FILTERS.
                    // With no FILTERS it goes to description and overrideDescription is ""; with
                    // FILTERS it goes to overrideDescription and description is "".
                    // storeCustomDashItems reverses this by writing overrideDescription when it is
                    // non-empty, and description otherwise. parameters and overrideParameters both
                    // come from PARAMS, but parameters becomes "" instead of null.
                    return CustomDashboardItem
                            .builder()
                            .id(rs.getInt("ID"))
                            .favouriteReportId(rs.getInt("FAVOURITEREPORTID"))
                            .title(rs.getString("TITLE"))
                            .description(rs.getObject("FILTERS") == null ? rs.getString("DESCRIPTION") : "")
                            .overrideDescription(rs.getObject("FILTERS") == null ? "" : rs.getString("DESCRIPTION"))
                            .component(rs.getString("COMPONENT"))
                            .customDashboardId(rs.getInt("CUSTOMDASHBOARDID"))
                            .x(rs.getInt("X"))
                            .y(rs.getInt("Y"))
                            .w(rs.getInt("W"))
                            .h(rs.getInt("H"))
                            .minH(rs.getInt("MINH"))
                            .minW(rs.getInt("MINW"))
                            .moved(rs.getBoolean("MOVED"))
                            .options(rs.getString("OPTIONS"))
                            .apiUrl(rs.getString("URL"))
                            .url(rs.getString("REPORTURL"))
                            .parameters((Objects.isNull(rs.getString("PARAMS")) ? "" : rs.getString("PARAMS")))
                            .overrideParameters(rs.getString("PARAMS"))
                            .overrideFilters(rs.getObject("FILTERS") == null ? null :
                                    mapper.readValue(rs.getString("FILTERS"), Object.class))
                            .viewParameters(rs.getString("VIEWPARAMETERS"))
                            .build();
                } catch (JsonProcessingException e1) {
                    // An item whose FILTERS is not valid JSON is logged and left out of the list.
                    getLogger().error(String.format("FILTERS is not valid JSON for dashboard item %s: %s", rs.getInt("ID"), e1.getMessage()));
                    return null;
                }
            });
            // Drops the null entries the mapper returned for items with unparseable FILTERS, so
            // callers receive only fully mapped items.
            customDashboardItems.removeIf(Objects::isNull);
            customDashboardItems.forEach(customDashboardItem -> {
                // Sets createGraphFor from the "sort" query parameter. For example,
                // "from=1&sort=site" sets it to "site". The contains check is a plain substring
                // test, so a key such as "sortOrder" also enters this branch, and createGraphFor
                // then gets whatever the map holds for "sort".
                if(StringUtils.hasLength(customDashboardItem.getOverrideParameters()) && customDashboardItem.getOverrideParameters().contains("sort")) {
                    Map<String, String> params = ReportUtility.convertQueryParamToMap(customDashboardItem.getOverrideParameters());
                    customDashboardItem.setCreateGraphFor(params.get("sort"));
                }
            });
            customDashboard.setItems(customDashboardItems);
            return customDashboard;
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Inserts a new dashboard row with STATUS 1 and the caller as ADDUSERID, and returns the
     * generated ID or null. Items are not written here; they are stored only through update.
     */
    @Override
    public Integer store(CustomDashboard customDashboard, User user) {
        String query = "INSERT INTO CustomDashboard(TITLE, DESCRIPTION, STATUS, ADDUSERID, GLOBAL, VIEWPARAMETERS, VIEWAUTHORIZATION, APPLICATION) " +
                "VALUES(:title, :description, :status, :addUserId, :global, :viewParameters, :viewAuthorization, :application)";
        MapSqlParameterSource map = new MapSqlParameterSource();
        // Text fields are stripped of surrounding whitespace, and null stays null; title,
        // description, viewParameters and viewAuthorization are all handled this way.
        map.addValue("title", Objects.nonNull(customDashboard.getTitle()) ? customDashboard.getTitle().strip(): null);
        map.addValue("description", Objects.nonNull(customDashboard.getDescription()) ? customDashboard.getDescription().strip(): null);
        map.addValue("status", 1);
        map.addValue("addUserId", user.getUserId());
        // global and application are stored exactly as given, null included.
        map.addValue("global", customDashboard.getGlobal());
        map.addValue("viewParameters", Objects.nonNull(customDashboard.getViewParameters()) ? customDashboard.getViewParameters().strip(): null);
        map.addValue("viewAuthorization", Objects.nonNull(customDashboard.getViewAuthorization()) ? customDashboard.getViewAuthorization().strip(): null);
        map.addValue("application", customDashboard.getApplication());
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        // The key holder captures the identity value produced by the INSERT.
        GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
        parameterJdbcTemplate.update(query, map, generatedKeyHolder);
        return Objects.nonNull(generatedKeyHolder.getKey()) ? generatedKeyHolder.getKey().intValue() : null;
    }

    /**
     * Builds an UPDATE that sets only the supplied fields, always stamps EDITUSERID and
     * EDITDATETIME, and then optionally replaces the item list.
     */
    @Override
    public void update(CustomDashboard customDashboard, User user) {
        StringBuilder query = new StringBuilder("UPDATE CustomDashboard SET ");
        MapSqlParameterSource map = new MapSqlParameterSource();
        StringBuilder values = new StringBuilder();
        // The title is set only when it is non-empty, so a blank title leaves the stored one
        // unchanged. The other fields are set whenever they are non-null, so an empty description
        // "" clears the stored description.
        if(StringUtils.hasLength(customDashboard.getTitle())) {
            map.addValue("title", customDashboard.getTitle().strip());
            values.append("TITLE = :title");
        }
        if(Objects.nonNull(customDashboard.getDescription())) {
            map.addValue("description", customDashboard.getDescription().strip());
            values.append(",DESCRIPTION = :description");
        }
        if(Objects.nonNull(customDashboard.getGlobal())) {
            map.addValue("global", customDashboard.getGlobal());
            values.append(",GLOBAL = :global");
        }
        if(Objects.nonNull(customDashboard.getViewParameters())) {
            map.addValue("viewParameters", customDashboard.getViewParameters().strip());
            values.append(",VIEWPARAMETERS = :viewParameters");
        }
        // A non-null viewAuthorization is stored stripped. If it is null but global was supplied,
        // VIEWAUTHORIZATION is set to NULL. If both are null, the column is left as is.
        if(Objects.nonNull(customDashboard.getViewAuthorization())) {
            map.addValue("viewAuthorization", customDashboard.getViewAuthorization().strip());
            values.append(",VIEWAUTHORIZATION = :viewAuthorization");
        } else if (Objects.nonNull(customDashboard.getGlobal())) {
            map.addValue("viewAuthorization", null);
            values.append(",VIEWAUTHORIZATION = :viewAuthorization");
        }
        // The editor fields are always appended, so the SET list is never empty, even when no
        // other field was supplied.
        map.addValue("editUserId", user.getUserId());
        values.append(",EDITUSERID = :editUserId").append(",EDITDATETIME = GETDATE()");
        // Each optional fragment after TITLE starts with a comma, so a missing title leaves a
        // leading comma. For example, ",DESCRIPTION = :description,EDITUSERID = ..." becomes
        // "DESCRIPTION = :description,EDITUSERID = ...".
        values = values.toString().startsWith(",") ? new StringBuilder(values.substring(1)) : values;
        query.append(values);
        // The WHERE clause matches only on ID, with no deleted check, so a null id updates no row.
        map.addValue("id", customDashboard.getId());
        query.append(" WHERE ID = :id ");
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        parameterJdbcTemplate.update(query.toString(), map);
        // A null item list leaves the stored items untouched. A non-null list first deletes all
        // items of this dashboard, so an empty list removes them all; otherwise each item is
        // inserted again.
        if(Objects.nonNull(customDashboard.getItems())) {
            deleteCustomDashItems(customDashboard.getId());
            if(!CollectionUtils.isEmpty(customDashboard.getItems())) {
                for(CustomDashboardItem item : customDashboard.getItems()) {
                    // Each item is inserted with its own customDashboardId, not this dashboard's
                    // id, so callers must set that field on every item. Each item receives a new
                    // generated id.
                    storeCustomDashItems(item);
                }
            }
        }
    }

    /**
     * Marks the dashboard deleted and then hard-deletes its items. Any CustomDashboardCache rows
     * for those items are not touched here.
     */
    @Override
    public void delete(int id, Integer userId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        map.addValue("userId", userId);
        // The dashboard row stays in the table with STATUS 0 and a DELETEDATETIME, which the read
        // queries in this class exclude.
        String query = "UPDATE CustomDashboard SET DELETEUSERID = :userId, STATUS = 0, DELETEDATETIME = getdate() WHERE ID = :id";
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        parameterJdbcTemplate.update(query, map);
        deleteCustomDashItems(id);
    }

    /**
     * Returns the stored response for an item under a given read permission, or null when none is
     * stored.
     */
    @Override
    public String getCachedResponse(Integer itemId, String readPermission) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("itemId", itemId);
        map.addValue("readPermission", readPermission);
        String query = "SELECT RESPONSE FROM CustomDashboardCache WHERE ITEMID = :itemId and READPERMISSION = :readPermission";
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        try {
            // More than one row for the same item and permission raises
            // IncorrectResultSizeDataAccessException, which is not caught here.
            return parameterJdbcTemplate.queryForObject(query, map, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Inserts a new cache row on every call, without checking for an existing row for the same
     * item and read permission.
     */
    @Override
    public void cacheResponse(CustomDashboardCache cache) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("itemId", cache.getItemId());
        map.addValue("userId", cache.getUserId());
        map.addValue("readPermission", cache.getReadPermission());
        // The creation time is a "yyyy-MM-dd HH:mm:ss" string taken from the application server's
        // clock and default time zone, not the database's.
        map.addValue("createDatetime", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now()));
        map.addValue("response", cache.getResponse());
        String query = "INSERT INTO CustomDashboardCache(ITEMID, USERID, READPERMISSION, " +
                "CREATEDATETIME, RESPONSE) VALUES (:itemId, :userId, " +
                ":readPermission, :createDatetime, :response)";
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * Deletes the cached responses of every item, on any dashboard, that points to the given
     * favourite report.
     */
    @Override
    public void deleteCustomDashCacheByFavId(Integer favouriteId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("favouriteId", favouriteId);
        String query = "DELETE FROM CustomDashboardCache WHERE ITEMID IN (SELECT ID FROM CustomDashboardItem WHERE FAVOURITEREPORTID = :favouriteId)";
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * Deletes the cached responses of items whose stored API URL contains the given text. For
     * example, "/reports/site" becomes the pattern "%/reports/site%". Any '%' or '_' in the
     * argument acts as a LIKE wildcard, and a null url becomes the literal "%null%".
     */
    @Override
    public void resetCacheByUrl(String url) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("url", "%" + url + "%");
        // The inner select finds the cache row ids through the item join, and the outer DELETE
        // removes only those cache rows.
        String query = "DELETE cache FROM CustomDashboardCache cache JOIN (SELECT cdc.ID " +
                "FROM CustomDashboardCache cdc JOIN CustomDashboardItem cdi ON cdc.ITEMID = cdi.ID WHERE cdi.URL LIKE :url) tobeDeleted ON tobeDeleted.ID = cache.ID";
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * Hard-deletes every item of one dashboard. Both update, before reinserting items, and delete
     * call it.
     */
    private void deleteCustomDashItems(int id) {
        String query = "DELETE FROM CustomDashboardItem WHERE CUSTOMDASHBOARDID = :id";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * Inserts one item row and writes the generated id back onto the item. viewParameters must be
     * non-null, because strip is called on it directly.
     */
    private void storeCustomDashItems(CustomDashboardItem customDashboardItem) {
        String query = "INSERT INTO CustomDashboardItem(TITLE, COMPONENT, CUSTOMDASHBOARDID, X, Y, W, H, MINH, MINW, MOVED, OPTIONS, URL, PARAMS, FAVOURITEREPORTID, VIEWPARAMETERS, FILTERS, DESCRIPTION) " +
                "VALUES(:title, :component, :dashId, :x, :y, :w, :h, :minH, :minW, :moved, :options, :url, :params, :favId, :viewParameters, :filters, :description)";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("title", customDashboardItem.getTitle());
        map.addValue("component", customDashboardItem.getComponent());
        map.addValue("dashId", customDashboardItem.getCustomDashboardId());
        map.addValue("x", customDashboardItem.getX());
        map.addValue("y", customDashboardItem.getY());
        map.addValue("w", customDashboardItem.getW());
        map.addValue("h", customDashboardItem.getH());
        map.addValue("minW", customDashboardItem.getMinW());
        map.addValue("minH", customDashboardItem.getMinH());
        map.addValue("moved", customDashboardItem.isMoved());
        map.addValue("options", customDashboardItem.getOptions());
        map.addValue("url", customDashboardItem.getApiUrl());
        // PARAMS and FILTERS take the override values, matching how getDash reads them back into
        // overrideParameters and overrideFilters.
        map.addValue("params", customDashboardItem.getOverrideParameters());
        map.addValue("favId", customDashboardItem.getFavouriteReportId());
        map.addValue("viewParameters", customDashboardItem.getViewParameters().strip());
        map.addValue("filters", customDashboardItem.getOverrideFilters());
        // A non-empty overrideDescription wins; otherwise the plain description is stored in the
        // same column.
        map.addValue("description", StringUtils.hasLength(customDashboardItem.getOverrideDescription()) ? customDashboardItem.getOverrideDescription() : customDashboardItem.getDescription());
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
        parameterJdbcTemplate.update(query, map, generatedKeyHolder);
        customDashboardItem.setId(Objects.nonNull(generatedKeyHolder.getKey()) ? generatedKeyHolder.getKey().intValue(): null);
    }

    /**
     * Returns the active, non-deleted dashboards that contain an item pointing to the given
     * favourite report. There is one result per matching item, so a dashboard holding two such
     * items appears twice. Description and view parameters are not mapped.
     */
    @Override
    public List<CustomDashboard> fetchDashesByFavouriteId(Integer favouriteId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("favouriteId",favouriteId);
        // The STATUS and DELETEDATETIME conditions sit in the ON clause of an inner join, where
        // they filter exactly as a WHERE clause would.
        String query = "SELECT cd.* FROM CustomDashboard cd JOIN CustomDashboardItem cdi on cd.ID = cdi.CUSTOMDASHBOARDID AND cd.STATUS=1 AND DELETEDATETIME IS NULL WHERE cdi.FAVOURITEREPORTID=:favouriteId ";
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
            getLogger().debug(String.format("PARAMETERS:: %s", getParameterString(map)));
        }
        try {
            return parameterJdbcTemplate.query(query, map, (rs, rowNum) -> {
                boolean isGlobal = rs.getBoolean("GLOBAL");
                return CustomDashboard.builder()
                        .id(rs.getInt("ID"))
                        .title(rs.getString("TITLE"))
                        .global(isGlobal)
                        .creatorUserId(rs.getInt("ADDUSERID"))
                        .viewAuthorization(isGlobal ? rs.getString("VIEWAUTHORIZATION") : null)
                        .status(rs.getInt("STATUS"))
                        .createDateTime(rs.getString("ADDDATETIME"))
                        .build();
            });
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Decides whether the caller may edit the dashboard in the current row. Callers with
     * administrator write permission always may. Otherwise the caller must be the creator, or hold
     * enough permission over the creator given the companies, sites and departments the caller is
     * authorized for.
     */
    private boolean isEditable(ResultSet rs, User user, PermissionEntity permissionEntity)
            throws SQLException {

        // Short-circuits before any repository call, so administrators cost no extra queries per
        // row.
        if (PermissionTypeEnums.ADMINISTRATOR.getValue() == permissionEntity.getWriteF()) {
            return true;
        }

        // These three lists depend only on the caller, yet they are fetched again for every row
        // mapped.
        List<Integer> authorizedCompanies = companyRepository.getUserAuthorizedCompanies(user.getUserId());
        List<Integer> authorizedSites = siteRepository.getUserAuthorizedSites(user.getUserId());
        List<Integer> authorizedDept = departmentRepository.getUserAuthorizedDepartments(user.getUserId());
        int reportOwnerUserId = rs.getInt("ADDUSERID");
        // Loads the dashboard creator, whose organization placement the permission check is
        // evaluated against.
        User operandUser = (userRepository.getUserInfoByIdWithoutOrganization(reportOwnerUserId));

        boolean isAuthorized = userRepository
                .getPermissionLevelToExecuteOverUser(permissionEntity.getWriteF(), operandUser,
                        authorizedCompanies, authorizedSites, authorizedDept);

        // Ownership is tested by comparing the caller's id with the ADDUSERID column; being
        // authorized over the creator is enough on its own.
        return (user.getUserId().equals(reportOwnerUserId) || isAuthorized || user.getUserId().equals(rs.getInt("ADDUSERID")));
    }

    /**
     * Appends at most one group of names, in this order of precedence: users (or profiles when
     * there are no users), then sites plus departments, then companies. Each group is a '+'-joined
     * string from the query, for example "Ann (North -Sales)+Bo (West -Ops)". If nothing was added
     * and GLOBAL is 1, the "publish_global" text follows the heading instead.
     */
    private StringBuilder publishedBuilder(ResultSet rs, StringBuilder publishTo, ResourceBundle bundle) throws SQLException {
        if(StringUtils.hasLength(rs.getString("PUBLISHPROFILES")) || StringUtils.hasLength(rs.getString("PUBLISHUSERS"))) {
            // When both users and profiles are present, only the users are shown.
            final String publish = StringUtils.hasLength(rs.getString("PUBLISHUSERS")) ? rs.getString("PUBLISHUSERS"):
                    rs.getString("PUBLISHPROFILES");
            publishTo = summarizePublishInfo(publishTo, publish);
        } else if (StringUtils.hasLength(rs.getString("PUBLISHSITES")) || StringUtils.hasLength(rs.getString("PUBLISHDEPARTMENT"))) {
            // Sites and departments are merged into one '+' list, so they share the four-entry
            // limit applied by summarizePublishInfo.
            final String publish = rs.getString("PUBLISHSITES").concat("+").concat(rs.getString("PUBLISHDEPARTMENT"));
            publishTo = summarizePublishInfo(publishTo, publish);
        } else if (StringUtils.hasLength(rs.getString("PUBLISHCOMPANY"))) {
            final String publish = rs.getString("PUBLISHCOMPANY");
            publishTo = summarizePublishInfo(publishTo, publish);
        }
        // This check uses the same heading string that the callers use to decide whether publishTo
        // should be null, so changing one requires changing the other.
        if(publishTo.toString().equals(bundle.getString("Publish_to") + "<br>") &&
                Objects.equals(rs.getInt("GLOBAL"), 1)) {
            publishTo = new StringBuilder(bundle.getString("Publish_to") + "<br>" + bundle.getString("publish_global"));
        }
        return publishTo;
    }

    // Lists at most four '+'-separated entries, one per line, and appends "..." when there are more.
    private StringBuilder summarizePublishInfo(StringBuilder publishTo, String publish) {
        // Without a '+', the single name is appended as is. With a '+', String.split drops
        // trailing empty strings, so "A+B+" yields two entries.
        if(publish.contains("+")) {
            final String[] publishArr = publish.split("\\+");
            // For example, "A+B+C" appends "A<br>B<br>C<br>", and "A+B+C+D+E+F" appends the first
            // four entries and then "...".
            for(int i = 0; i < Math.min(4, publishArr.length); i++) {
                publishTo.append(publishArr[i]).append("<br>");
            }
            if(publishArr.length > 4) {
                publishTo.append("...");
            } else {
                // With four or fewer entries, the trailing "<br>" (4 characters) is removed, so
                // "A<br>B<br>C<br>" becomes "A<br>B<br>C".
                publishTo = new StringBuilder(publishTo.substring(0,  publishTo.length() - 4));
            }
        } else {
            publishTo.append(publish);
        }
        return publishTo;
    }

    /**
     * Constructor injection; Spring supplies the JDBC template, the filter selector and the four
     * repositories used by isEditable.
     */
    public CustomDashboardRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate,
                                     final PersonnelListFilterSelector filterSelector,
                                     final IUserRepository userRepository,
                                     final ISettingsDepartmentRepository departmentRepository,
                                     final ISettingsSiteRepository siteRepository,
                                     final ISettingsCompanyRepository companyRepository) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.filterSelector = filterSelector;
        this.userRepository = userRepository;
        this.departmentRepository = departmentRepository;
        this.siteRepository = siteRepository;
        this.companyRepository = companyRepository;
    }

}
