/*
 * Answers page-permission questions against the rights, profile and page tables: a user's full
 * permission list, their READF and WRITEF on one page, whether the company count for a user comes
 * to one, and which users hold a given level on a page. A user's rights come through their
 * PROFILEID, joined to Profileright and Rights, and rights attach to pages through URLID.
 * Single-page lookups that find nothing yield null or 0, and user searches an empty list, rather
 * than throwing. The full listing also filters by a login type read from ContextManager.get() and,
 * when few rows come back, sends a notification through the injected sender.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * All three fields are injected through the Lombok-generated constructor.
 */
@AllArgsConstructor
@Repository
public class PermissionsRepository implements IPermissionsRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private INotification notificationSenderService;
    private Environment environment;

    /**
     * Column labels shared by the row mappers.
     */
    private static final String PAGE_ID = "PAGEID";
    private static final String WRITE = "WRITEF";
    private static final String READ = "READF";

    @Override
    public List<PermissionEntity> findAllPermissions(Integer userId) {
        Context contextManager = ContextManager.get();
        // getLoginType must not return null: switching on a null String in addLoginTypeCondition
        // throws NullPointerException.
        final String loginType = contextManager.getLoginType();
        HashMap<String, Object> parameters = new HashMap<>();
        ArrayList<String> channelList = new ArrayList<>();


        StringBuilder query = new StringBuilder();
        // The first SELECT covers only the report.favourite.sent.server page and reports its READF
        // as 0 unless it is 6 or more; the second covers every other page unchanged. Example:
        // READF 4 is returned as 0 on that page and as 4 on any other. UNION also removes
        // identical rows.
        query.append(
                "SELECT p.PAGEID,p.[URL], r.SUPERREADF, (CASE WHEN r.READF<6 THEN 0 ELSE r.READF END) AS READF, r.WRITEF FROM rights r WITH (NOLOCK), profileright pr WITH (NOLOCK), users u WITH (NOLOCK), pages p WITH (NOLOCK) "
                        + "WHERE u.PROFILEID = pr.PROFILEID AND pr.RIGHTID = r.RIGHTID AND p.URLID = r.URLID AND u.USERID = :userId AND p.PAGEID='report.favourite.sent.server' "
                        + "UNION "
                        + "SELECT p.PAGEID, p.[URL], r.SUPERREADF, r.READF, r.WRITEF FROM rights r WITH (NOLOCK), profileright pr WITH (NOLOCK), users u WITH (NOLOCK), pages p WITH (NOLOCK) "
                        + "WHERE u.PROFILEID = pr.PROFILEID AND pr.RIGHTID = r.RIGHTID AND p.URLID = r.URLID AND u.USERID = :userId AND p.PAGEID!='report.favourite.sent.server'");
        // The appended condition attaches to the WHERE of the second SELECT only, so the
        // report.favourite.sent.server row is kept whatever the login type.
        query.append(addLoginTypeCondition(loginType));

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(mapParams));
        List<PermissionEntity> permissionEntities = jdbcTemplateNamed.query(query.toString(), mapParams,
                (resultSet, rowNum) -> PermissionEntity.builder()
                        .pageId(Objects.nonNull(resultSet.getString(PAGE_ID))? resultSet.getString(PAGE_ID).trim() : "")
                        .url(Objects.nonNull(resultSet.getString("URL"))? resultSet.getString("URL").trim() : "")
                        .superReadF(resultSet.getString("SUPERREADF"))
                        .readF(resultSet.getInt(READ))
                        .writeF(resultSet.getInt(WRITE))
                        
                        .build());

        // A result of 20 rows or fewer, including an empty one, sends a Slack "permissionError"
        // notification. The list is still returned unchanged.
        if (permissionEntities.size() <= 20) {
            // The first active profile picks which properties file path is sent: "test" in any
            // letter case selects the test resources file, anything else or no profile selects the
            // main one, resolved against the working directory.
            String[] activeProfiles = environment.getActiveProfiles();
            String propertiesFile = activeProfiles.length > 0 && activeProfiles[0].equalsIgnoreCase("test") ?
                                "/src/test/resources/application-test.properties" : "/application.properties";

            Path path = Paths.get(System.getProperty("user.dir"), propertiesFile);
            channelList.add("slack");
            parameters.put("slackMessageInfo", "permissionError");
            parameters.put("environment", path.toString());
            parameters.put("userId", userId);
            notificationSenderService.sendNotification(channelList, parameters);
        }

        getLogger().info("All permissions size " + permissionEntities.size() + ", userId " + userId);
        return permissionEntities;
    }


    @Override
    public PermissionEntity getUserPermissionByUserIdAndPageId(Integer userId, String pageId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // userId is bound as a string and must not be null, or toString throws. A null pageId
        // binds NULL, which matches no row, so the method then returns null.
        mapParams.addValue("userId", userId.toString());
        mapParams.addValue("pageId", Objects.nonNull(pageId) ? pageId.trim() : null);

        final String query = "SELECT r.READF, r.WRITEF, r.SUPERREADF, p.PAGEID, p.URL FROM Rights AS r WITH (NOLOCK) "
                + "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID "
                + "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID "
                + "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID "
                + "WHERE u.USERID = :userId AND p.PAGEID = :pageId";

        List<PermissionEntity> permissionEntities = jdbcTemplateNamed.query(query, mapParams,
                (resultSet, rowNum) -> PermissionEntity.builder()
                        .pageId(Objects.nonNull(resultSet.getString(PAGE_ID))? resultSet.getString(PAGE_ID).trim() : "")
                        .url(Objects.nonNull(resultSet.getString("URL"))? resultSet.getString("URL").trim() : "")
                        .superReadF(resultSet.getString("SUPERREADF"))
                        .readF(resultSet.getInt(READ))
                        .writeF(resultSet.getInt(WRITE))
                        .build());

        // With several matching rights the first row returned wins; the query has no ORDER BY, so
        // which one is not fixed.
        return permissionEntities.stream().findFirst().orElse(null);
    }

    @Override
    public Boolean getCompanyTrimValue(Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId.toString());

        // The CASE returns 1 when the Company table holds exactly one company, 2 when the user's
        // profile is 2, and otherwise counts distinct companies among the sites of the user's
        // active extensions plus their active default site. COUNT skips the NULL company from a
        // site missing in Sites. Example: extension sites and default site all in company 3 give
        // 1, so true; a profile-2 user in a multi-company database gets 2, so false.
        String query = "DECLARE @profileId int =  (SELECT PROFILEID FROM Users WHERE USERID = :userId)"
                + "SELECT CASE WHEN (SELECT COUNT(COMPANYID) FROM Company) = 1 THEN 1 "
                + "WHEN (SELECT PROFILEID FROM Users WHERE USERID = :userId) = 2 THEN 2 ELSE "
                + " (SELECT COUNT(companys) AS companyCount FROM (SELECT DISTINCT(Sites.COMPANYID) AS companys FROM "
                + "(SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1) tbl "
                + "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID) tbl2) END AS companyCount";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        Integer count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        return count == 1;
    }

    @Override
    public Boolean getCompanyTrimValue(Integer userId, String pageId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId.toString());

        String query = "DECLARE @profileId int =  (SELECT PROFILEID FROM Users WHERE USERID = :userId)"
                + "SELECT CASE WHEN (SELECT COUNT(COMPANYID) FROM Company) = 1 THEN 1 "
                + "WHEN (SELECT PROFILEID FROM Users WHERE USERID = :userId) = 2 THEN 2 ELSE "
                + " (SELECT COUNT(companys) AS companyCount FROM (SELECT DISTINCT(Sites.COMPANYID) AS companys FROM "
                + "(SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1) tbl "
                + "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID) tbl2) END AS companyCount";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        Integer count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);

        // Both queries always run. The result is true only when the company count is 1 and the
        // user's READF on the page is 5 or less; a user with no right on the page gets 0 here and
        // so passes. Example: count 1 with READF 6 gives false.
        Integer permission = findReadPermissionByUserIdAndPageId(userId, pageId);
        if (permission <= 5 && count == 1) {
            return true;
        }
        return false;
    }

    @Override
    public Integer findReadPermissionByUserIdAndPageId(Integer userID, String pageId) {
        // TOP 1 picks a single URLID when several pages share the page ID; the profile subquery
        // compared with = must yield at most one value, or SQL Server raises an error.
        String query = "SELECT READF FROM Rights INNER JOIN (SELECT RIGHTID FROM Profileright WHERE PROFILEID = (SELECT PROFILEID FROM Users WHERE USERID = :userID)) tb ON Rights.RIGHTID = tb.RIGHTID WHERE URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = :pageId)";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userID", userID);
        mapParams.addValue("pageId", pageId);

        final List<Integer> readPermission = jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);

        // No matching right yields 0, which the pageId overload of getCompanyTrimValue counts as 5
        // or less; with several rows the first wins.
        return readPermission.isEmpty() ? 0 : readPermission.get(0);
    }

    @Override
    public Integer findWritePermissionByUserIdAndPageId(Integer userID, String pageId) {
        String query = "SELECT WRITEF FROM Rights INNER JOIN (SELECT RIGHTID FROM Profileright WHERE PROFILEID = (SELECT PROFILEID FROM Users WHERE USERID = :userID)) tb ON Rights.RIGHTID = tb.RIGHTID WHERE URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = :pageId)";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userID", userID);
        mapParams.addValue("pageId", pageId);

        // No matching right gives 0, as in the read variant; with several rows, the first one wins.
        return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class).stream().findFirst().orElse(0);
    }

    @Override
    public PermissionEntity findReadAndWritePermissionByUserIdAndPageId(Integer userID, String pageId) {
        String query = "SELECT WRITEF, READF FROM Rights INNER JOIN (SELECT RIGHTID FROM Profileright WHERE PROFILEID = (SELECT PROFILEID FROM Users WHERE USERID = :userID)) tb ON Rights.RIGHTID = tb.RIGHTID WHERE URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = :pageId)";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userID", userID);
        mapParams.addValue("pageId", pageId);

        // As above, no matching right gives READF and WRITEF 0. The entity carries only READF and
        // WRITEF.
        return jdbcTemplateNamed.query(query, mapParams,
                (resultSet, rowNum) -> PermissionEntity.builder()
                        .writeF(resultSet.getInt(WRITE))
                        .readF(resultSet.getInt(READ))
                        .build()).stream().findFirst().orElse(PermissionEntity.builder().writeF(0).readF(0).build());

    }

    @Override
    public List<Integer> getUsersWithSystemAdminPermissionForReadingByPageId(String pageId) {
        // Returns up to 100 active users whose profile grants READF 6 on the page; without ORDER
        // BY, which 100 come back is not fixed.
        String query = "SELECT TOP (100) u.USERID FROM Rights AS r WITH (NOLOCK) "
                + "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID "
                + "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID AND u.STATUS='1' "
                + "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID "
                + "WHERE p.PAGEID = :pageId AND r.READF = 6 ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pageId", pageId);

        return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
    }

    @Override
    public List<Integer> getUsersWithSystemAdminPermissionForWritingByPageId(String pageId) {
        // Same as the reading variant, matched on WRITEF 6 instead.
        String query = "SELECT TOP (100) u.USERID FROM Rights AS r WITH (NOLOCK) "
                + "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID "
                + "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID AND u.STATUS='1' "
                + "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID "
                + "WHERE p.PAGEID = :pageId AND r.WRITEF = 6 ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pageId", pageId);

        return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
    }

    @Override
    public List<Integer> getUsersWithPageIdAndPermission(String pageId, Integer permission, boolean isRead, List<Integer> filterByCompanyId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        // The Sites join on DEFAULTSITEID drops users whose default site has no Sites row, even
        // when no company filter is given.
        String query = "SELECT u.USERID FROM Rights AS r WITH (NOLOCK) "
                + "INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID "
                + "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID AND u.STATUS='1' "
                + "INNER JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "
                + "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID "
                + "WHERE p.PAGEID = :pageId AND ";

        // isRead chooses whether permission is matched against READF or WRITEF.
        if (isRead) {
            query += " r.READF = :permission ";
        } else {
            query += " r.WRITEF = :permission ";
        }

        // A null or empty list skips the company filter entirely. Otherwise
        // NamedParameterJdbcTemplate expands the list into one placeholder per ID, so [2, 5] gives
        // IN (?, ?).
        if (!CollectionUtils.isEmpty(filterByCompanyId)) {
            query += " AND s.COMPANYID IN (:companyId) ";
            mapParams.addValue("companyId", filterByCompanyId);
        }

        mapParams.addValue("pageId", pageId);
        mapParams.addValue("permission", permission);

        return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
    }

    @Override
    public List<Integer> usersToAlertForHuntMemberActivation(){
        // Selects users with a non-empty email who hold both READF and WRITEF 6 on the
        // hunt-members page. EXCEPT then removes anyone with an EmailQueue row queued within the
        // last day whose subject matches the reactivation text, and returns each remaining USERID
        // once.
        String query = "SELECT u.USERID FROM Rights AS r WITH (NOLOCK) "
                + "INNER JOIN Profileright AS pr WITH(NOLOCK) ON r.RIGHTID = pr.RIGHTID "
                + "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID "
                + "AND (EMAIL IS NOT NULL AND EMAIL != '') "
                + "INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID "
                + "AND p.PAGEID = 'settings.users.hunt-members' AND r.READF = 6 AND r.WRITEF = 6 "
                + "EXCEPT "
                + "SELECT USERID FROM  EmailQueue e WHERE e.QUEUTIME >= DATEADD(d, -1, GETDATE()) "
                + "AND e.SUBJECT LIKE 'Hunt Member Reactivation Could not Be Achieved' ";

        // The query takes no parameters, so the map stays empty.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
    }

    /**
     * Maps the four known login types to their page-visibility column; any other value returns an
     * empty builder, so no visibility filter is added.
     */
    private StringBuilder addLoginTypeCondition(String loginType) {
        StringBuilder condition = new StringBuilder();
        switch (loginType) {
            case "cs":
                condition.append(" AND p.CSVISIBLE=1 ");
                break;
            case "cc":
                condition.append(" AND p.CCVISIBLE=1 ");
                break;
            case "vcr":
                condition.append(" AND p.VCRVISIBLE=1 ");
                break;
            case "bill":
                condition.append(" AND p.BILLVISIBLE=1 ");
                break;
            default:
        }
        return condition;
    }
}
