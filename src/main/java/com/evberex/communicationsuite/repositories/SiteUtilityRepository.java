/*
 * Groups SQL reads and updates about sites through a named-parameter template. It covers site
 * lookups by id or by a user's default site, company membership, telephone numbers, linked PBXs,
 * extension-range conflicts between sites on shared PBXs, and bulk changes to a site's UPDATETYPE
 * 0 users. The id and entity lookups use queryForObject and throw when no row matches.
 * getSiteNameById and checkExtensionConflict instead catch the failure and return a fallback. The
 * write methods send one or more statements in a single update call.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SiteUtilityRepository implements ISiteUtilityRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Only active sites count, with STATUS compared as the text '1'.
     */
    @Override
    public boolean companyHasSite(Integer companyId) {

        String query = "SELECT COUNT(*) FROM Sites WHERE COMPANYID = :companyId AND STATUS='1'";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyId", companyId);

        Integer confirmation = parameterJdbcTemplate.queryForObject(query, mapParams, Integer.class);

        return confirmation != null && confirmation > 0;
    }

    /**
     * Rewrites each of the company's site names by replacing its leading part, as long as the old
     * company name, with the new name. Example: old name 'Acme' (4 characters) and site 'Acme
     * North' keep characters from position 5, ' North', which gives 'Beta North'. The old name is
     * read from the company table inside the batch, so this must run before the company row itself
     * is renamed.
     */
    @Override
    public void changeCompanyName(Company company, Integer companyId) {
        String query = "DECLARE @oldCompanyName VARCHAR(100) = (SELECT COMPANYNAME FROM company WHERE  COMPANYID = :companyId )" +
                "DECLARE @newCompanyName VARCHAR(100) = :companyName " +
                "UPDATE Sites " +
                "SET SITENAME = @newCompanyName + Substring(SITENAME, Len( @oldCompanyName ) + 1, Len(SITENAME)) " +
                "WHERE  COMPANYID = :companyId ";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("companyId", companyId);
        parameters.addValue("companyName", company.getName());

        parameterJdbcTemplate.update(query, parameters);
    }

    @Override
    public Long getCompanyIdOfSite(Integer id){

        String query = "SELECT COMPANYID FROM Sites WHERE SITEID = :id";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);

        return parameterJdbcTemplate.queryForObject(query,parameters,Long.class);
    }
    @Override
    public Long getSiteIdOfUser(Long userId){
        String query = "SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);

        return  parameterJdbcTemplate.queryForObject(query,parameters,Long.class);
    }

    /**
     * Unlike getSiteIdOfUser, the join returns no row, and so throws, when the user's default site
     * has no Sites row.
     */
    @Override
    public Integer getSiteIdByUserId(Integer userId) {
        String query = "SELECT SITEID FROM Users JOIN Sites ON Users.DEFAULTSITEID = Sites.SITEID WHERE USERID =:userId";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        return parameterJdbcTemplate.queryForObject(query, mapParams,Integer.class);
    }

    /**
     * The site is matched through the user's DEFAULTSITEID; a user without one yields no row, and
     * queryForObject throws.
     */
    @Override
    public SiteEntity getSiteOfUser(Integer userId) {

        String query = "SELECT SITEID,SITENAME FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId)";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        return parameterJdbcTemplate.queryForObject(query,mapParams,(resultSet, i) ->
                SiteEntity.builder()
                        .siteId(resultSet.getInt("SITEID"))
                        .siteName(resultSet.getString("SITENAME"))
                .build());
    }

    /**
     * Only telephone rows of TYPE 2 are returned; a site with none gives an empty list.
     */
    @Override
    public List<TelNumbersEntity> getSiteTelephoneNumbers(Integer siteId) {

        String query = "SELECT COUNTRYCODE,AREACODE,TELNO,TELNUMBERSID FROM Telnumbers WHERE SITEID = :siteId AND TYPE = 2";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        return parameterJdbcTemplate.query(query,mapParams,(RowMapper<TelNumbersEntity>) (rs, rowNum) ->
                TelNumbersEntity.builder()
                        .countryCode(rs.getInt("COUNTRYCODE"))
                        .areaCode(rs.getInt("AREACODE"))
                        .telNo(rs.getLong("TELNO"))
                        .telNumbersId(rs.getInt("TELNUMBERSID"))
                .build());
    }

    @Override
    public List<Integer> getSitePbx(Integer siteId){

        String query = "SELECT ID FROM Pbxsites INNER JOIN Pbxs ON Pbxs.ID = Pbxsites.PBXID WHERE SITEID = :siteId";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        return parameterJdbcTemplate.queryForList(query, mapParams, Integer.class);
    }

    /**
     * Counts sites of any status, unlike companyHasSite. Unboxing the count is safe from null
     * because COUNT always returns one row.
     */
    @Override
    public Boolean doesSiteExist(Integer siteId){

        String query = "SELECT COUNT(*) FROM Sites WHERE SITEID = :siteId";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        return parameterJdbcTemplate.queryForObject(query, mapParams, Integer.class) > 0;
    }

    @Override
    public String getSiteNameById(Integer siteId) {

        String query = "SELECT SITENAME FROM Sites WHERE SITEID = :siteId";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        try {
            return parameterJdbcTemplate.queryForObject(query, mapParams, String.class);
        } catch (EmptyResultDataAccessException e) {
            // A missing site gives an empty string instead of an exception.
            return "";
        }

    }

    /**
     * Looks for an active site on any of the given PBXs whose extension range overlaps extStart to
     * extEnd. When siteId is given, that site is left out so a site being edited does not clash
     * with itself. Ranges overlap when an existing start or end falls inside the new range, or the
     * existing range covers it; ranges with a zero start or end are ignored. Example: existing
     * 100-199 and new 150-250 conflict because 199 lies between 150 and 250. Returns the first
     * matching site name, or null both when none matches and when the query fails.
     */
    @Override
    public String checkExtensionConflict(List<Integer> pbxIdList, String extStart, String extEnd, Long siteId) {

        try{
            StringBuilder query = new StringBuilder("SELECT TOP 1 SITENAME FROM Sites WHERE SITEID IN (SELECT SITEID FROM Pbxsites WHERE PBXID in (:pbxs) AND Sites.STATUS = 1");
            StringBuilder siteIdClause = new StringBuilder(" AND SITEID != :siteId ");
            StringBuilder query2 = new StringBuilder(" ) AND (((CAST(EXTSTART as int) BETWEEN :extStart AND :extEnd) OR (CAST(EXTEND as int) BETWEEN :extStart AND :extEnd)) OR " +
                    " (CAST(EXTSTART as int) <= :extStart AND CAST(EXTEND as int) >= :extEnd)) and (CAST(EXTSTART as int) != 0 AND CAST(EXTEND as int) != 0)");

            MapSqlParameterSource mapParams = new MapSqlParameterSource();
            mapParams.addValue("pbxs",pbxIdList);
            mapParams.addValue("extStart", extStart);
            mapParams.addValue("extEnd", extEnd);
            mapParams.addValue("siteId", siteId);

            // The exclusion goes in before query2's closing parenthesis, so it filters inside the
            // Pbxsites subquery.
            if (siteId != null)
                query.append(siteIdClause);
            query.append(query2);

            return parameterJdbcTemplate.queryForObject(query.toString(), mapParams, String.class);
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public void setInactiveUndefinedUser(Long siteId, Integer viewerId) {

        // Three statements in one batch. The first ends the extensions of the site's UPDATETYPE 0
        // users, the second deactivates those users and stamps the viewer, and the third clears
        // the site's unified undefined-user settings.
        String sql =    "UPDATE Userextension SET STATUS=0, ENDDATE=GETDATE() WHERE USERID IN (SELECT USERID FROM Users WHERE UPDATETYPE=0 AND DEFAULTSITEID = :siteId) ; " +
                        "UPDATE Users SET STATUS=0, UPDATEDON=GETDATE(), UPDATEDBY=:viewerId WHERE USERID IN (SELECT USERID FROM Users WHERE UPDATETYPE=0 AND DEFAULTSITEID = :siteId); " +
                        "UPDATE Sites SET UNIFIEDUNDEFINEDUSERS=0 , UNIFIEDUNDEFINEDUSERID=NULL WHERE SITEID=:siteId";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        mapParams.addValue("viewerId", viewerId);

        parameterJdbcTemplate.update(sql, mapParams);

    }

    @Override
    public void updateUndefinedUserName(Long siteId, Integer viewerId, String oldName, String newName) {

        // REPLACE substitutes every occurrence of oldName inside FIRSTNAME, not only a whole-name
        // match, for the site's active UPDATETYPE 0 users.
        String sql = "UPDATE Users SET FIRSTNAME = REPLACE(Users.FIRSTNAME,:oldName , :newName) , UPDATEDON=GETDATE(), UPDATEDBY=:viewerId " +
                "WHERE DEFAULTSITEID= :siteId and UPDATETYPE=0 AND STATUS=1";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        mapParams.addValue("viewerId", viewerId);
        mapParams.addValue("oldName", oldName);
        mapParams.addValue("newName", newName);

        parameterJdbcTemplate.update(sql, mapParams);

    }

    /**
     * Deactivates TYPE 0 extensions on the site's PBXs within an extension range, along with the
     * users holding them. Each bound comes from site, or from currentSite when site's bound is
     * null. Integer.parseInt throws NumberFormatException on a non-numeric bound. TRY_PARSE yields
     * NULL for non-numeric extensions, so those fall outside the range.
     */
    @Override
    public void deleteUndefinedUngrouppeds(SiteEntity site, SiteEntity currentSite, Integer viewerId) {

        String sql = "UPDATE Users SET STATUS=0, UPDATEDON=GETDATE(), UPDATEDBY = :viewerId WHERE USERID IN (SELECT USERID FROM Userextension WHERE PBXID in (:pbxId) and TRY_PARSE(EXTENSION AS BIGINT) BETWEEN :extStart AND :extEnd AND TYPE= 0); " +
                        "UPDATE Userextension SET STATUS=0, ENDDATE=GETDATE() WHERE PBXID in (:pbxId) and TRY_PARSE(EXTENSION AS BIGINT) BETWEEN :extStart AND :extEnd AND TYPE= 0 ";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pbxId",site.getPbxIDList());
        mapParams.addValue("extStart", (Objects.isNull(site.getExtStart())) ?
                Integer.parseInt(currentSite.getExtStart()) : Integer.parseInt(site.getExtStart()));
        mapParams.addValue("extEnd", (Objects.isNull(site.getExtEnd())) ?
                Integer.parseInt(currentSite.getExtEnd()) : Integer.parseInt(site.getExtEnd()));
        mapParams.addValue("siteId", site.getSiteId());
        mapParams.addValue("viewerId", viewerId);

        parameterJdbcTemplate.update(sql, mapParams);

    }

    @Override
    public void updateSiteSearchColumn(Long siteId) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        parameterJdbcTemplate.update("EXEC SP_SITESSEARCHCOLUMN @SITEID = :siteId", mapParams);

    }


    public SiteUtilityRepository (final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
