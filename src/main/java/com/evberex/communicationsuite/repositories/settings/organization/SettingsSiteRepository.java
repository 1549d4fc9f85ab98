/*
 * Reads and writes site records, and the user, extension, PBX, phone-number and import rows linked
 * to them, through named-parameter SQL on one NamedParameterJdbcTemplate. Most methods follow the
 * same steps: build a fresh MapSqlParameterSource, log the SQL and its parameters at debug level,
 * then make a single template call. Results are mapped to SiteEntity, GenericFilterModal or plain
 * ids and strings. Several methods read the current user from ContextManager, so they need a
 * context whose user is set. Filtered lists are built by appending clauses to a StringBuilder, and
 * the permission-based site list takes its SQL from SiteSqlStatements.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.settings.SiteSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
@AllArgsConstructor
public class SettingsSiteRepository implements ISettingsSiteRepository, LoggerSupport {

    /**
     * Shared by every method here and set once through the Lombok all-args constructor; the class
     * keeps no other mutable state, so calls do not depend on one another.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Used only by doesImportContinue, to read the caller's write permission for the
     * "settings.sites" page before choosing which import count to run.
     */
    private IPermissionsRepository permissionsRepository;


    /**
     * queryForObject throws EmptyResultDataAccessException when no row has this SITEID, so an
     * unknown id never reaches the return below. In the mapper, SITENAME keeps only the text after
     * the first comma, trimmed: "Acme, Istanbul" becomes "Istanbul", and a name without a comma
     * stays whole because indexOf gives -1 and substring(0) is used. STATUS is read as text and
     * parsed, with NULL mapped to 0. USTSITEID goes through getObject, so a NULL stays null
     * instead of becoming 0 as it would with getInt.
     */
    @Override
    public SiteEntity getSiteById(Integer siteId) {
        String query = "SELECT * FROM Sites WHERE SITEID = :siteId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        SiteEntity siteEntity = jdbcTemplateNamed.queryForObject(query, mapParams,
                (rs, rowNum) -> SiteEntity.builder()
                        .siteId(rs.getInt("SITEID"))
                        .siteName(rs.getString("SITENAME").substring(rs.getString("SITENAME").indexOf(",") + 1).trim())
                        .description(rs.getString("DESCRIPTION"))
                        .ustSiteId(rs.getObject("USTSITEID", Integer.class))
                        .companyId(rs.getInt("COMPANYID"))
                        .status(Objects.nonNull(rs.getString("STATUS")) ? Integer.parseInt(rs.getString("STATUS")) : 0)
                        .pbxId(rs.getInt("PBXID"))
                        .extStart(rs.getString("EXTSTART"))
                        .extEnd(rs.getString("EXTEND"))
                        .supportName(rs.getString("SUPPORTNAME"))
                        .supportTel(rs.getString("SUPPORTTEL"))
                        .personInCharge(rs.getString("PERSONINCHARGE"))
                        .personGsm(rs.getString("PERSONGSM"))
                        .defaultPriceGroup(rs.getInt("DEFAULTPRICEGROUP"))
                        .siteTag(rs.getString("SITETAG"))
                        .siteCode(rs.getString("SITECODE"))
                        .siteCountryCode(rs.getInt("SITECOUNTRYCODE"))
                        .siteAreaCode(rs.getInt("SITEAREACODE"))
                        .unifiedUnDefinedUser(rs.getBoolean("UNIFIEDUNDEFINEDUSERS"))
                        .unifiedUnDefinedUserId(rs.getLong("UNIFIEDUNDEFINEDUSERID"))
                        .workDays(rs.getString("WORKDAYS"))
                        .startWorkHour(Objects.nonNull(rs.getString("STARTWORKHOUR")) ? rs.getString("STARTWORKHOUR") : null)
                        .endWorkHour(Objects.nonNull(rs.getString("ENDWORKHOUR")) ? rs.getString("ENDWORKHOUR") : null)
                        .timeout(rs.getInt("TIMEOUT"))
                        .build());
        // A row whose SITEID maps to 0 is returned as an empty SiteEntity instead of the mapped
        // one, so callers get the same empty object for that row as for a missing result.
        return !Objects.isNull(siteEntity) && siteEntity.getSiteId() != 0 ? siteEntity : new SiteEntity();
    }

    /**
     * The department's company, if a department is given, is looked up first. That id both decides
     * the low-permission check below and is handed to SiteSqlStatements to shape the generated
     * SQL.
     */
    @Override
    public List<SiteEntity> getSiteListByUserIdAndCompany(Integer readPermission, Integer userId, OrganizationFilterRequest request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        Integer departmentCompanyId = null;

        // when department inserted
        if (Objects.nonNull(request.getDepartment())) {
            String departmentQuery = "SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :departmentId";
            mapParams.addValue("departmentId", request.getDepartment());
            getLogger().debug("QUERY:: " + departmentQuery);
            getLogger().debug(getParameterString(mapParams));
            try {
                // A department id with no row gives -1 instead of null. The value is still set, so
                // it can be told apart from "no department given" further on.
                departmentCompanyId = jdbcTemplateNamed.queryForObject(departmentQuery, mapParams, Integer.class);
            } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
                departmentCompanyId = -1;
            }
            // Starts a new parameter set so the departmentId binding is not sent with the main
            // query, which binds only :userId.
            mapParams = new MapSqlParameterSource();
        }
        // check permissions and role filter
        if (readPermission <= 1 && !((readPermission == 1 && Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) || (!CollectionUtils.isEmpty(request.getCompanyIds()) && request.getCompanyIds().contains(departmentCompanyId)))) {
            // Taken when read permission is 1 or lower, unless permission is exactly 1 and
            // subscribers equals DEPEND_ME's value, or the request's company ids contain the
            // department's company. Example: permission 0, companyIds [3], department in company 3
            // gives a query; the same request with no department returns this empty list.
            return new ArrayList<>();
        }

        mapParams.addValue("userId", userId);
        // PermissionTypeEnums.valueOf receives the raw integer permission. The returned builder
        // holds the whole SELECT, and only :userId is bound for it.
        StringBuilder query = SiteSqlStatements.getSiteByPermissionAndRequest(PermissionTypeEnums.valueOf(readPermission), request, departmentCompanyId);

        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(mapParams));

        // Null SITECODE and DESCRIPTION become "-" so list rows always show text. STATUS is read
        // with getInt here, while getSiteById parses it from a string.
        return jdbcTemplateNamed.query(query.toString(),
                mapParams, (resultSet, rowNum) -> SiteEntity.builder()
                        .siteId(resultSet.getInt("SITEID"))
                        .siteName(resultSet.getString("SITENAME"))
                        .siteCode(Objects.nonNull(resultSet.getString("SITECODE")) ? resultSet.getString("SITECODE") : "-")
                        .status(resultSet.getInt("STATUS"))
                        .description(Objects.nonNull(resultSet.getString("DESCRIPTION")) ? resultSet.getString("DESCRIPTION") : "-")
                        .build());
    }

    /**
     * Collects the sites on the user's active extension rows plus the user's default site when the
     * user row is active. UNION ALL keeps duplicates and the outer DISTINCT drops them, so
     * extensions at sites 4 and 7 with default site 4 give 4 and 7. No ORDER BY is given, so the
     * order is not fixed. The logged SQL is a separate copy of the executed text, so both must
     * change together.
     */
    @Override
    public List<Integer> getUserAuthorizedSites(Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: SELECT DISTINCT * FROM ( SELECT SITEID FROM userextension WITH (NOLOCK)" +
                " WHERE USERID = :userId AND [Status] = 1 " +
                "UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId " +
                "AND [Status] = 1 ) tbl");
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.queryForList("SELECT DISTINCT * FROM ( SELECT SITEID " +
                "FROM userextension WITH (NOLOCK) WHERE USERID = :userId " +
                "AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId " +
                "AND [Status] = 1 ) tbl", mapParams, Integer.class);
    }

    /**
     * Returns each site id negated, taken from the user's extension rows whose EXTENSION is '-1',
     * whatever their status; an extension at site 12 yields -12. DISTINCT applies to the negated
     * values.
     */
    @Override
    public List<Integer> getUserAuthorizedSitesNegative(Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: SELECT DISTINCT -SITEID AS SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND EXTENSION = '-1' ");
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.queryForList("SELECT DISTINCT -SITEID AS SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND EXTENSION = '-1' ", mapParams, Integer.class);
    }

    /**
     * Same union as getUserAuthorizedSites, except extension rows with EXTENSION '-1' are left
     * out. Those sites appear only if one is also the default site or has another active
     * extension.
     */
    @Override
    public List<Integer> getUserDefaultSites(Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: SELECT DISTINCT * FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION !='-1' UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl");
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.queryForList("SELECT DISTINCT * FROM ( SELECT SITEID " +
                "FROM userextension WITH (NOLOCK) WHERE USERID = :userId " +
                "AND [Status] = 1 AND EXTENSION !='-1' UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId " +
                "AND [Status] = 1 ) tbl", mapParams, Integer.class);
    }

    /**
     * Widens the user's sites to every site, active or not, of every company that owns at least
     * one active site the user reaches through an active extension or an active default site.
     * Example: a user at site 4 of company 2, where company 2 owns sites 4, 5 and 6, gets 4, 5 and
     * 6.
     */
    @Override
    public List<Integer> getAllUserAuthorizedSites(Integer userId) {
        String query = " SELECT SITEID FROM Sites WHERE COMPANYID IN(SELECT DISTINCT COMPANYID FROM Sites WHERE STATUS = 1 " +
                "AND SITEID IN ((SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL " +
                "SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 )))";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
    }

    /**
     * Returns the stored SITENAME as is, without the comma split done in getSiteById. An unknown
     * id throws EmptyResultDataAccessException.
     */
    @Override
    public String getSiteNameById(Integer siteId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        String query = "SELECT SITENAME FROM Sites WHERE SITEID = :siteId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
    }

    /**
     * Looks up the name of the user's default site. A user with no matching site makes
     * queryForObject throw instead of returning null.
     */
    @Override
    public String getSiteNameByUserId(Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        String query = "SELECT SITENAME FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId)";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
    }

    /**
     * Counts only users whose default site is this one, whose STATUS is '1' and whose UPDATETYPE
     * is above 0. These are the users that setInactiveSiteAndRelatedRecords leaves untouched,
     * since it changes only UPDATETYPE 0 users.
     */
    @Override
    public boolean doesSiteHasActiveUser(Long siteId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        String query = "SELECT COUNT(*) FROM Users WHERE DEFAULTSITEID = :siteId AND STATUS='1' AND UPDATETYPE >0";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        Integer userCount = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);

        return userCount > 0;
    }

    /**
     * The count is 1 only when a row with this SITEID exists with STATUS 1. A missing or inactive
     * site gives 0 and so false.
     */
    @Override
    public boolean isSiteActive(Long siteId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        String query = "SELECT COUNT(*) FROM Sites WHERE SITEID = :siteId AND STATUS=1";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        Integer status = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);

        return status == 1;
    }

    /**
     * Sends three statements as one batch through a single update call. The Userextension step
     * finds users by STATUS=1, so it must run before the Users step sets those users to 0; in the
     * other order its subquery would match no one and the extensions would stay active. Only users
     * with UPDATETYPE 0 whose default site is this one are affected. The caller's id is written to
     * UPDATEDBY.
     */
    @Override
    public void setInactiveSiteAndRelatedRecords(Long siteId, Integer userId) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        mapParams.addValue("updatedBy", userId);

        //passivate site and related records
        String query = "UPDATE Sites SET STATUS= '0' WHERE SITEID = :siteId ; " +
                "UPDATE Userextension SET STATUS=0, ENDDATE=getdate() WHERE USERID IN (SELECT USERID FROM Users WHERE STATUS=1 AND UPDATETYPE=0 AND DEFAULTSITEID=:siteId); " +
                "UPDATE Users SET STATUS=0, UPDATEDON=getdate(), UPDATEDBY= :updatedBy WHERE STATUS=1 AND UPDATETYPE=0 AND DEFAULTSITEID=:siteId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        jdbcTemplateNamed.update(query, mapParams);
    }

    /**
     * True when no active site of the same company has this name. The collation makes the match
     * case- and accent-insensitive, so an existing "Merkez" makes "MERKEZ" non-unique. The
     * comparison is against the full stored SITENAME.
     */
    @Override
    public boolean doesSiteNameUnique(String siteName, Integer companyId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteName", siteName);
        mapParams.addValue("companyId", companyId);

        String query = "SELECT COUNT(*) FROM Sites WHERE SITENAME = :siteName COLLATE SQL_Latin1_General_CP1_CI_AI AND STATUS='1' AND COMPANYID = :companyId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        int count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);

        return count < 1;
    }

    /**
     * Same rule as doesSiteNameUnique but on SITECODE: true only when no active site in the
     * company matches, ignoring case and accents.
     */
    @Override
    public boolean doesSiteCodeUnique(String siteCode, Integer companyId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteCode", siteCode);
        mapParams.addValue("companyId", companyId);

        String query = "SELECT COUNT(*) FROM Sites WHERE SITECODE = :siteCode COLLATE SQL_Latin1_General_CP1_CI_AI AND STATUS = '1' AND COMPANYID=:companyId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        int count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);

        return count < 1;
    }

    /**
     * Each new site is stored with STATUS 1. The Boolean undefined-user flag is unboxed here and
     * stored as 1 or 0.
     */
    @Override
    public Integer addSite(SiteEntity site) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteName", site.getSiteName());
        mapParams.addValue("areaCode", site.getSiteAreaCode());
        mapParams.addValue("countryCode", site.getSiteCountryCode());
        mapParams.addValue("siteCode", site.getSiteCode());
        mapParams.addValue("description", site.getDescription());
        mapParams.addValue("extStart", site.getExtStart());
        mapParams.addValue("extEnd", site.getExtEnd());
        mapParams.addValue("timeout", site.getTimeout());
        mapParams.addValue("workdays", site.getWorkDays());
        mapParams.addValue("startHour", site.getStartWorkHour());
        mapParams.addValue("endHour", site.getEndWorkHour());
        mapParams.addValue("companyId", site.getCompanyId());
        mapParams.addValue("undefinedUser", site.getUnifiedUnDefinedUser() ? 1 : 0);

        // OUTPUT Inserted.SITEID makes the INSERT return the generated id as a result row, which
        // is why queryForObject is used instead of update.
        String query = "INSERT INTO Sites" +
                "(SITENAME,SITEAREACODE,SITECOUNTRYCODE,SITECODE,DESCRIPTION," +
                "EXTSTART,EXTEND,TIMEOUT, WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,COMPANYID,STATUS,UNIFIEDUNDEFINEDUSERS)" +
                " OUTPUT Inserted.SITEID" +
                " VALUES(:siteName,:areaCode,:countryCode,:siteCode,:description," +
                " :extStart,:extEnd,:timeout,:workdays,:startHour,:endHour,:companyId,1,:undefinedUser)";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        Integer result = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        return result;
    }

    /**
     * Builds a partial UPDATE: only non-null fields of the entity are written, and each fragment
     * ends with a comma. Example: name and timeout set gives "UPDATE Sites SET SITENAME =
     * :siteName , TIMEOUT = :timeOut" before the WHERE is added. Null fields keep their stored
     * values.
     */
    @Override
    public void updateSite(Long siteId, SiteEntity site) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        StringBuilder query = new StringBuilder("UPDATE Sites SET");
        if (Objects.nonNull(site.getSiteName())) {
            query.append(" SITENAME = :siteName ,");
            mapParams.addValue("siteName", site.getSiteName());
        }
        if (Objects.nonNull(site.getSiteCode())) {
            query.append(" SITECODE = :siteCode ,");
            mapParams.addValue("siteCode", site.getSiteCode());
        }
        if (Objects.nonNull(site.getDescription())) {
            query.append(" DESCRIPTION = :description ,");
            mapParams.addValue("description", site.getDescription());
        }
        if (Objects.nonNull(site.getSiteCountryCode())) {
            query.append(" SITECOUNTRYCODE = :countryCode ,");
            mapParams.addValue("countryCode", site.getSiteCountryCode());
        }
        if (Objects.nonNull(site.getSiteAreaCode())) {
            query.append(" SITEAREACODE = :areaCode ,");
            mapParams.addValue("areaCode", site.getSiteAreaCode());
        }
        // The extension range is written only when both ends are given. One end alone is ignored,
        // so the stored pair cannot end up half changed.
        if (Objects.nonNull(site.getExtStart()) && Objects.nonNull(site.getExtEnd())) {
            query.append(" EXTSTART = :extStart , EXTEND = :extEnd ,");
            mapParams.addValue("extStart", site.getExtStart());
            mapParams.addValue("extEnd", site.getExtEnd());
        }
        // Setting the flag to false also clears UNIFIEDUNDEFINEDUSERID; setting it to true leaves
        // the stored id unchanged. A null flag changes neither column.
        if (Objects.nonNull(site.getUnifiedUnDefinedUser())) {
            if (site.getUnifiedUnDefinedUser()) {
                query.append(" UNIFIEDUNDEFINEDUSERS = 1,");
            } else {
                query.append(" UNIFIEDUNDEFINEDUSERS = 0, UNIFIEDUNDEFINEDUSERID=NULL ,");
            }
        }
        if (Objects.nonNull(site.getTimeout())) {
            query.append(" TIMEOUT = :timeOut ,");
            mapParams.addValue("timeOut", site.getTimeout());
        }
        if (Objects.nonNull(site.getWorkDays())) {
            query.append(" WORKDAYS = :workDays ,");
            mapParams.addValue("workDays", site.getWorkDays());
        }
        if (Objects.nonNull(site.getStartWorkHour())) {
            query.append(" STARTWORKHOUR = :startHour ,");
            mapParams.addValue("startHour", site.getStartWorkHour());
        }
        if (Objects.nonNull(site.getEndWorkHour())) {
            query.append(" ENDWORKHOUR = :endHour ,");
            mapParams.addValue("endHour", site.getEndWorkHour());
        }

        // If no field was appended the text is still the bare prefix, and nothing is executed at
        // all.
        if (!query.toString().equals("UPDATE Sites SET")) {
            // Removes the trailing comma of the last SET fragment so the WHERE clause can follow.
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE SITEID = :siteId");
            mapParams.addValue("siteId", siteId);

            // A rename also refreshes dependent rows in the same batch. SEARCH is cleared for
            // users linked to the site by extension or default site, and a stored procedure is
            // then run with NULL. Type-2 phone numbers of the site take the new name as
            // DESCRIPTION. Their SEARCH, and that of type-3 numbers of linked users, is cleared
            // before a second stored procedure runs. The check is a text search on the built SQL.
            if (query.toString().contains("SITENAME = :siteName")) {
                query.append(" UPDATE Users SET SEARCH = NULL WHERE USERID IN (SELECT USERID FROM Userextension WHERE SITEID = :siteId)");
                query.append(" OR DEFAULTSITEID = :siteId; " +
                        "EXEC SP_CONCATALLOFCOLUMNS NULL;");
                query.append(" UPDATE Telnumbers SET DESCRIPTION = :siteName WHERE TYPE = 2 AND SITEID = :siteId ; ");
                query.append(" UPDATE Telnumbers SET SEARCH = NULL WHERE (USERID IN (SELECT USERID FROM Userextension WHERE SITEID = :siteId) AND TYPE = 3)");
                query.append(" OR (TYPE = 2 AND SITEID = :siteId);");
                query.append(" EXEC SP_TELNUMBERSSEARCHCOLUMN NULL ");
            }

            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));

            jdbcTemplateNamed.update(query.toString(), mapParams);
        }

    }

    /**
     * Produces export rows for active sites other than SITEID 0, already formatted as text in SQL.
     */
    @Override
    public List<SiteEntity> getExportList(Integer readPermission, Integer userId, OrganizationFilterRequest request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("userId", userId);

        StringBuilder query = new StringBuilder();

        // SITENAME holds "company, site" and is split at the first comma, so "Acme, Istanbul"
        // gives COMPANYNAME "Acme" and SITENAME "Istanbul". With no comma, COMPANYNAME is empty
        // and SITENAME keeps the whole name.
        query.append("SELECT TRIM(CASE WHEN CHARINDEX(',', SITENAME) > 0 THEN SUBSTRING(SITENAME, 1,CHARINDEX(',', SITENAME)-1) ELSE '' END) AS COMPANYNAME, TRIM(SUBSTRING(SITENAME, CHARINDEX(',', SITENAME)+1, LEN(SITENAME))) as  SITENAME, " +
                "CASE WHEN SITECODE IS NULL THEN '' " +
                "ELSE SITECODE END AS SITECODE, CASE WHEN DESCRIPTION IS NULL THEN '' " +
                "ELSE DESCRIPTION END AS DESCRIPTION, " +
                "CONCAT((SELECT COUNTRYNAME FROM Country WHERE COUNTRYCODE=Sites.SITECOUNTRYCODE), ' (' , SITECOUNTRYCODE, ')')  " +
                "COUNTRY, CONCAT((SELECT CITYNAME FROM City WHERE COUNTRYCODE=Sites.SITECOUNTRYCODE AND CITYCODE=Sites.SITEAREACODE), ' (' , SITEAREACODE, ')')  " +
                "CITY, (SELECT TOP 1 (SELECT TRIM(NAME) + '; ' FROM Pbxs WHERE ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID=Sites.SITEID) ORDER BY NAME FOR XML PATH('')) " +
                "FROM Pbxs WHERE ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID=Sites.SITEID)) PBXS, " +
                "UNIFIEDUNDEFINEDUSERS, " +
                "CASE WHEN EXTEND=0 AND EXTSTART=0 THEN '' " +
                "ELSE CONCAT(EXTSTART, '-',EXTEND) END AS EXTENSIONRANGE, " +
                "ISNULL((SELECT TOP 1 (SELECT CONCAT('+',COUNTRYCODE,' (', AREACODE, ') ',TELNO) + '; ' FROM Telnumbers WHERE Telnumbers.SITEID=Sites.SITEID AND TYPE=2 FOR XML PATH('')) " +
                "FROM Telnumbers WHERE Telnumbers.SITEID=Sites.SITEID AND TYPE=2),'') TELNUMBERS, " +
                "ISNULL(WORKDAYS,'') WORKDAYS, ISNULL(TIMEOUT,'') TIMEOUT, CASE WHEN STARTWORKHOUR IS NULL THEN '' " +
                "ELSE CONCAT(CONVERT(VARCHAR(5), STARTWORKHOUR, 108),'/',CONVERT(VARCHAR(5), ENDWORKHOUR, 108)) END AS WORKHOURS " +
                "FROM Sites " +
                "WHERE SITEID!=0 AND STATUS=1");

        //add search
        if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
            // Search text is split on single spaces and every word must match Sites.SEARCH. "acme
            // ist" binds searchText0 "%acme%" and searchText1 "%ist%" joined by AND. Two spaces in
            // a row yield an empty word bound as "%%", which matches any non-null SEARCH.
            String[] searchTexts = request.getSearchText().split(" ");

            query.append(" AND (");
            for (int i = 0; i < searchTexts.length; i++) {
                // each search word is bound as its own parameter
                query.append("Sites.SEARCH LIKE (:searchText").append(i).append(") COLLATE SQL_Latin1_General_CP1_CI_AI ");
                mapParams.addValue("searchText" + i, "%" + searchTexts[i] + "%");
                if (i != (searchTexts.length - 1)) {
                    query.append(" AND ");
                }
            }
            query.append(")");
        }

        //check permissions
        if (readPermission == 5) {//readpermission
            // With read permission 5 the export is limited to companies owning a site the user
            // reaches. The sites are the user's active extensions plus the default site; UNION
            // drops duplicates and the user's own STATUS is not checked.
            query.append("AND COMPANYID IN(SELECT COMPANYID FROM Sites " +
                    "WHERE " +
                    "SITEID IN( (SELECT SITEID FROM Userextension " +
                    "WHERE USERID=:userId AND STATUS=1) UNION (SELECT DEFAULTSITEID FROM USERS WHERE USERID=:userId)))");
        }

        //order by companyname(alphabetic)
        query.append(" ORDER BY COMPANYNAME ASC");

        // ORDER BY uses the derived COMPANYNAME alias, so rows sort by the text before the first
        // comma. Sites without a comma have an empty company name and come first.
        return jdbcTemplateNamed.query(query.toString(), mapParams, (resultSet, rowNum) -> SiteEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .siteName(resultSet.getString("SITENAME"))
                .siteCode(resultSet.getString("SITECODE"))
                .description(resultSet.getString("DESCRIPTION"))
                .country(resultSet.getString("COUNTRY"))
                .city(resultSet.getString("CITY"))
                .pbxs(resultSet.getString("PBXS"))
                .unifiedUnDefinedUser(resultSet.getBoolean("UNIFIEDUNDEFINEDUSERS"))
                .extensionRange(resultSet.getString("EXTENSIONRANGE"))
                .telNumbersString(resultSet.getString("TELNUMBERS"))
                .timeout(resultSet.getInt("TIMEOUT"))
                .workDays(resultSet.getString("WORKDAYS"))
                .workHours(resultSet.getString("WORKHOURS"))
                .build());
    }

    /**
     * Throws EmptyResultDataAccessException when the site id has no row.
     */
    @Override
    public Integer getCompanyIdOfSite(Integer siteId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        return jdbcTemplateNamed.queryForObject(
                "SELECT COMPANYID FROM Sites WHERE SITEID=:siteId",
                mapParams,
                Integer.class
        );
    }

    /**
     * Uses the user from ContextManager and joins through DEFAULTSITEID, so it returns that user's
     * default site. It throws if there is none. Here country and city get the raw SITECOUNTRYCODE
     * and SITEAREACODE values, not the "name (code)" text built by getExportList.
     */
    @Override
    public SiteEntity getSiteByUser() {
        User user = ContextManager.get().getUser();
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("userid", user.getUserId());
        return jdbcTemplateNamed.queryForObject(
                "SELECT s.* FROM Sites s JOIN Users u ON u.DEFAULTSITEID = s.SITEID where u.USERID = :userid",
                parameterSource,
                (resultSet, rowNum) -> SiteEntity.builder()
                        .siteName(resultSet.getString("SITENAME"))
                        .siteCode(resultSet.getString("SITECODE"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .country(resultSet.getString("SITECOUNTRYCODE"))
                        .city(resultSet.getString("SITEAREACODE"))
                        .unifiedUnDefinedUser(resultSet.getBoolean("UNIFIEDUNDEFINEDUSERS"))
                        .timeout(resultSet.getInt("TIMEOUT"))
                        .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                        .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .build()
        );
    }

    /**
     * Returns at most 50 active PBXs ordered by name, for pick lists. Optional filters narrow the
     * list by a case- and accent-insensitive name match and by a link to the given site. Without
     * full authorization, it keeps only PBXs linked to a site of a company the user reaches, using
     * the same company widening as getAllUserAuthorizedSites. Names are trimmed for display.
     */
    @Override
    public List<GenericFilterModal> getPbxListBySites(Integer siteId, boolean isFullAuthorized, String search) {
        StringBuilder query = new StringBuilder();
        Integer userId = ContextManager.get().getUser().getUserId();
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();

        query.append("SELECT TOP 50 ID, NAME FROM Pbxs WHERE STATUS  = 1 ");

        if (!StringUtils.isEmpty(search)) {
            parameterSource.addValue("search", "%" + search + "%");
            query.append(" AND NAME LIKE :search COLLATE Latin1_General_CI_AI ");
        }

        if (Objects.nonNull(siteId)) {
            query.append(" AND ID IN( SELECT PBXID FROM Pbxsites WHERE SITEID = :siteId) ");
            parameterSource.addValue("siteId", siteId);
        }

        // if user not read from all company or dept or all his subs companies and depts , this filter apply
        if (!isFullAuthorized) {
            query.append(" AND ID IN (SELECT DISTINCT PBXID FROM Pbxsites WHERE SITEID " +
                    "IN((" +
                    " SELECT SITEID FROM Sites " +
                    "WHERE COMPANYID IN (SELECT DISTINCT COMPANYID FROM Sites  " +
                    "WHERE STATUS = 1  " +
                    "AND SITEID IN ((SELECT SITEID FROM userextension WITH (NOLOCK)" +
                    " WHERE USERID = :userId AND [Status] = 1 UNION ALL " +
                    "SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK)" +
                    " WHERE USERID = :userId AND [Status] = 1 ))))))");
        }
        // Bound on every call, even when the authorization clause is skipped. An unused named
        // parameter is simply ignored by the template.
        parameterSource.addValue("userId", userId);

        query.append(" ORDER BY NAME");
        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(parameterSource));
        return jdbcTemplateNamed.query(query.toString(), parameterSource,
                (resultSet, rowNum) -> GenericFilterModal
                        .builder()
                        .value(resultSet.getInt("ID"))
                        .text(resultSet.getString("NAME").trim())
                        .build());
    }

    /**
     * Mirrors getPbxListBySites in the other direction. It returns up to 50 active sites ordered
     * by name, narrowed by PBX link, by the user's company reach when not fully authorized, and by
     * a name match. The name filter comes after the authorization clause, which changes nothing
     * since every clause is joined with AND.
     */
    @Override
    public List<GenericFilterModal> getSiteListByPbxId(Integer pbxId, boolean isFullAuthorized, String search) {
        StringBuilder query = new StringBuilder();
        Integer userId = ContextManager.get().getUser().getUserId();
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        query.append("select TOP 50 SITEID, SITENAME FROM Sites WHERE STATUS  = 1 ");

        if (Objects.nonNull(pbxId)) {
            query.append(" AND SITEID IN( SELECT SITEID FROM Pbxsites WHERE PBXID = :pbxId) ");
            parameterSource.addValue("pbxId", pbxId);
        }

        // if user not read from all company or dept or all his subs companies and depts , this filter apply
        if (!isFullAuthorized) {
            query.append(" AND SITEID IN (SELECT SITEID FROM Sites " +
                    "WHERE COMPANYID IN(SELECT DISTINCT COMPANYID FROM Sites " +
                    "WHERE STATUS = 1 AND SITEID IN ((" +
                    "SELECT SITEID FROM userextension WITH (NOLOCK) " +
                    "WHERE USERID = :userId AND [Status] = 1 " +
                    "UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) " +
                    "WHERE USERID = :userId AND [Status] = 1 ))))");
        }
        parameterSource.addValue("userId", userId);
        if (!StringUtils.isEmpty(search)) {
            parameterSource.addValue("search", "%" + search + "%");
            query.append(" AND SITENAME LIKE :search COLLATE Latin1_General_CI_AI ");
        }
        query.append(" ORDER BY SITENAME");
        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(parameterSource));
        return jdbcTemplateNamed.query(query.toString(), parameterSource,
                (resultSet, rowNum) -> GenericFilterModal
                        .builder()
                        .value(resultSet.getInt("SITEID"))
                        .text(resultSet.getString("SITENAME").trim())
                        .build());
    }

    /**
     * Runs in a set order. It first marks every import still without a status and older than 15
     * minutes with STATUS 4, then reads the caller's write permission for the sites page. With
     * write 6 it counts any TYPE 2 import begun in the last 15 minutes that has no status. With
     * write 5 it counts TYPE 3 imports whose comma-separated COMPANIES hold a company of one of
     * the user's sites. Any other value returns false. True means the count is above zero.
     */
    @Override
    public Boolean doesImportContinue() {

        User user = ContextManager.get().getUser();
        Integer write = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.sites").getWriteF();

        StringBuilder query2 = new StringBuilder();
        StringBuilder query = new StringBuilder("UPDATE ImportHistory " +
                "SET STATUS = 4 " +
                "WHERE CREATEDATETIME < (DATEADD(MINUTE,-15, GETDATE())) " +
                "AND (STATUS IS NULL) ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        // The stale-import update runs on every call, before the permission branch, so even a
        // false result still marks old rows. An import created 20 minutes ago with no status gets
        // STATUS 4 here and is then left out of either count.
        jdbcTemplateNamed.update(query.toString(), param);
        if (write == 6) {
            query2.append(" SELECT COUNT(*) FROM ImportHistory " +
                    "WHERE TYPE = 2 AND (STATUS IS NULL)  " +
                    "AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 ");
        } else if (write == 5) {
            query2.append(" SELECT COUNT(*) FROM ( " +
                    "(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') " +
                    "WHERE TYPE = 3 AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 " +
                    "AND (STATUS IS NULL) " +
                    "AND VALUE IN (SELECT COMPANYID FROM Company)) " +
                    ")b WHERE value in " +
                    "(SELECT DISTINCT * FROM ( SELECT COMPANYID from Users u JOIN " +
                    "Userextension us on us.USERID = u.USERID JOIN Sites s on us.SITEID = s.SITEID " +
                    "WHERE u.USERID = " + user.getUserId() + " " +
                    "UNION ALL " +
                    "SELECT COMPANYID from Users u  JOIN " +
                    "Sites s on u.DEFAULTSITEID = s.SITEID " +
                    "WHERE u.USERID = " + user.getUserId() + " )A) ");
        } else {
            return false;
        }

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));

        // Executes the count chosen above. The parameter set stays empty because this SQL has no
        // named parameters.
        return jdbcTemplateNamed.queryForObject(query2.toString(), param, Integer.class) > 0;

    }

    @Override
    public Boolean doesCompanyImportContinue(Integer companyId) {
        // Each row's COMPANIES value is split at its commas and every id is compared with the id
        // as text, with NULL read as ''. Rows holding "7" and "7,9" both match companyId 7.
        String query = "SELECT  ISNULL(COMPANIES,'')  FROM ImportHistory " +
                " where TYPE = 2  " +
                "and  DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 " +
                " AND ISAVAIBLENOW = 0";
        MapSqlParameterSource param = new MapSqlParameterSource();

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));

        // Only TYPE 2 rows from the last 15 minutes with ISAVAIBLENOW 0 are read; with no such
        // rows the stream is empty and the result is false. Ids are compared without trimming, so
        // a stored "7, 9" yields " 9", which does not equal "9".
        List<String> result = jdbcTemplateNamed.queryForList(query, param, String.class);

        return result.stream().anyMatch(companies -> Arrays.asList(companies.split(",")).contains(companyId.toString()));
    }
}
