/*
 * Reads and writes profile data over JDBC: Profiles rows, the Rights rows linked to a profile
 * through Profileright, and the Users assigned to a profile. Each method builds its SQL, logs it
 * at debug level and runs it on one of the two injected templates, JdbcTemplate for positional
 * parameters or NamedParameterJdbcTemplate for named ones. A copied profile's Rights rows carry
 * the profile name in DESCRIPTION. copyProfile writes that link, deleteProfile removes Rights rows
 * by it and setProfileInfo renames it along with the profile. The login type from ContextManager
 * filters which pages getPageList returns and decides whether setProfileInfo may change the
 * notification and auto-suspend flags.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.PageRightModal;
import com.evberex.communicationsuite.models.PageRightUpdateRequest;
import com.evberex.communicationsuite.models.entities.ProfileListEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.Profile;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.settings.responses.ProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ProfilesRepository extends BaseService implements IProfilesRepository, LoggerSupport
{
    /**
     * Runs statements with positional "?" parameters; used by the plain selects in getUserProfiles
     * and getProfiles and by the batch update in updatePageRights.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Runs statements with ":name" parameters taken from a MapSqlParameterSource; most methods use
     * this one.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    /**
     * This method returns the profiles with a positive id, ordered by name.
     *
     * @return List<ProfileResponse>
     */
    @Override
    public List<ProfileResponse> getUserProfiles()
    {
       // Only rows with PROFILEID above zero are returned, so zero and negative ids never appear
       // in this list.
       var query = "SELECT PROFILEID, PROFILENAME FROM Profiles WHERE PROFILEID > 0 ORDER BY PROFILENAME";
       getLogger().debug("QUERY:: " + query);
       // Each row maps to a ProfileResponse holding just the id and name; no matching rows gives
       // an empty list.
       return jdbcTemplate.query(
               query,
               (resultSet, rowNum) -> ProfileResponse.builder()
                                        .profileId(resultSet.getInt("PROFILEID"))
                                        .profileName(resultSet.getString("PROFILENAME"))
                                            .build()
       );
    }

    /**
     * This method returns profileName from PROFILES table by profileId.
     *
     * @param profileId
     * @return String
     */
    @Override
    public String getUserProfileNameById(Integer profileId)
    {
        var query = "SELECT PROFILENAME FROM Profiles WHERE PROFILEID = :profileId";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        // queryForObject expects exactly one row, so an unknown profileId throws an
        // EmptyResultDataAccessException instead of returning null.
        return jdbcTemplateNamed.queryForObject(query,mapParams,String.class);
    }

    /**
     * This method returns profiles from PROFILES table for the given selection.
     *  For 3, it returns all the profiles except ids 6 and 5.
     *  For 5, it returns all the profiles except id 6.
     *  For 6, it returns all the profiles.
     *  Otherwise it returns an empty list.
     * @param write 3 or 5 or 6
     * @return List<ProfileListEntity>
     */
    @Override
    public List<ProfileListEntity> getProfiles(Integer write)
    {
        // Each case returns its own query result, so no case falls through to the next; a null
        // write would throw NullPointerException when the switch unboxes it.
        switch(write){
            case 3:
                // For 3 both ids 5 and 6 are left out; rows map to ProfileListEntity with the name
                // as text and the id as value.
                var queryCC = "SELECT PROFILEID,PROFILENAME FROM Profiles WHERE PROFILEID NOT IN (6,5) ORDER BY PROFILENAME";
                getLogger().debug("QUERY:: "+queryCC);
                return jdbcTemplate.query(
                        queryCC,
                        (resultSet, rowNum) -> ProfileListEntity.builder()
                                .text(resultSet.getString("PROFILENAME"))
                                .value(resultSet.getInt("PROFILEID"))
                                .build()
                );
                case 5:
                    // For 5 only id 6 is left out, so id 5 is included, unlike case 3.
                    var queryCall = "SELECT PROFILEID,PROFILENAME FROM Profiles WHERE PROFILEID != 6 ORDER BY PROFILENAME";
                    getLogger().debug("QUERY:: "+queryCall);
                    return jdbcTemplate.query(
                            queryCall,
                            (resultSet, rowNum) -> ProfileListEntity.builder()
                                    .text(resultSet.getString("PROFILENAME"))
                                    .value(resultSet.getInt("PROFILEID"))
                                    .build()
                    );
            case 6:
                // For 6 no filter is applied and every profile is returned, still ordered by name.
                var querySett = "SELECT PROFILEID,PROFILENAME FROM Profiles ORDER BY PROFILENAME";
                getLogger().debug("QUERY:: "+querySett);
                return jdbcTemplate.query(
                        querySett,
                        (resultSet, rowNum) -> ProfileListEntity.builder()
                                .text(resultSet.getString("PROFILENAME"))
                                .value(resultSet.getInt("PROFILEID"))
                                .build()
                );
        }
        // Any other value, such as 4, skips the switch and gives an immutable empty list without
        // touching the database.
        return Collections.emptyList();
        
    }

    /**
     * This method updates the user Profile information.
     * @param profileId
     * @param userId
     * @return Integer
     */
    @Override
    public Integer updateUserProfileId(Integer profileId, Integer userId)
    {
        // Only users whose STATUS is '1' are changed, so an inactive or unknown user gives 0.
        String query = "UPDATE Users SET PROFILEID = :profileId WHERE USERID = :userId AND STATUS = '1'";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId", profileId);
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        // Returns the number of rows updated, which is 1 for an active user and 0 otherwise.
        return jdbcTemplateNamed.update(query,mapParams);
    }

    /**
     * This method deletes any Profile by the given profileId. It deletes the Profile from
     * three tables : Profiles,Profileright,Rights
     * @param profileId
     */
    @Override
    public void deleteProfile(Integer profileId)
    {
        // The name is read first because the Rights rows of the profile are matched by DESCRIPTION
        // equal to this name, and it can no longer be read once the Profiles row is gone.
        String query = "SELECT PROFILENAME FROM Profiles WHERE PROFILEID = :profileId";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId", profileId);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        // If the profile does not exist, queryForObject throws here and none of the deletes below
        // run.
        var profileName = jdbcTemplateNamed.queryForObject(query,mapParams,String.class);

        // The link rows go first; the same mapParams with profileId is reused for this delete and
        // the last one.
        query = "DELETE FROM Profileright WHERE PROFILEID= :profileId";
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query,mapParams);

        // A separate parameter source holds the name, because the Rights delete is keyed by
        // DESCRIPTION and not by id.
        var mapParamsForName = new MapSqlParameterSource();
        mapParamsForName.addValue("profileName",profileName);
        // Removes every Rights row whose DESCRIPTION equals the profile name, which is how
        // copyProfile tags the rights it creates for a profile.
        query = "DELETE FROM Rights WHERE DESCRIPTION = :profileName";
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParamsForName));
        jdbcTemplateNamed.update(query,mapParamsForName);

        // The Profiles row is deleted last, once nothing above still needs its name or id.
        query = "DELETE FROM Profiles WHERE PROFILEID = :profileId";
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query,mapParams);
    }

    /**
     * This method copies any Profile to a new one by the given ProfileId and bundle variable.
     * It copies the Profile from three tables : Profiles,Profileright,Rights
     * @param profileId,bundle
     * @throws UnprocessableEntityException
     */
    @Override
    public void copyProfile(Integer profileId, ResourceBundle bundle) throws UnprocessableEntityException
    {
        // Collects one INSERT per copied right so that all of them go to the database in a single
        // update call.
        StringBuilder insertPermissions = new StringBuilder();
        // Collects one Profileright INSERT per new right id, sent together at the end.
        StringBuilder insertPageRight = new StringBuilder();

        // Loads every column of the source profile; an unknown id makes queryForObject throw
        // before anything is written.
        String query = "SELECT * FROM Profiles WHERE PROFILEID = :profileId";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        // Boolean flags are stored as small integers and read as true only when equal to 1. The
        // new name is the bundle's Copy_string text, a space and the source name, so a source
        // named Sales becomes "<Copy_string> Sales".
        Profile tempProfile = jdbcTemplateNamed.queryForObject(
                query,
                mapParams,
                (resultSet, row) -> Profile.builder()
                        .askBoss(resultSet.getShort("ASKBOSS") == 1)
                        .askUser(resultSet.getShort("ASKUSER") == 1)
                        .loginPeriod(resultSet.getInt("LOGINPERIOD"))
                        .missedCallWarnType(resultSet.getShort("MISSEDCALLWARNTYPE"))
                        .missedCallWarnPeriod(resultSet.getInt("MISSEDCALLWARNPERIOD"))
                        .undefinedTelNoRemainderPeriod(resultSet.getInt("UNDEFINEDTELNOREMAINDERPERIOD"))
                        .unconfirmedTelNoRemainderPeriod(resultSet.getInt("UNCONFIRMEDTELNOREMAINDERPERIOD"))
                        .undefinedTelsPageRight(resultSet.getShort("UNDEFINEDTELSPAGERIGHT"))
                        .visualEffects(resultSet.getShort("VISUALEFFECTS") == 1)
                        .showFavouriteReports(resultSet.getShort("SHOWFAVOURITEREPORTS") == 1)
                        .showAddNote(resultSet.getShort("SHOWADDNOTE") == 1)
                        .showPhoneBooks(resultSet.getShort("SHOWPHONEBOOKS") == 1)
                        .showDefinitions(resultSet.getShort("SHOWDEFINITIONS") == 1)
                        .menuId(resultSet.getInt("MENUID"))
                        .sendMobileNotification(resultSet.getShort("SENDMOBILENOTIFICATION") == 1)
                        .sendMailNotification(resultSet.getShort("SENDMAILNOTIFICATION") == 1)
                        .sendApiNotification(resultSet.getShort("SENDAPINOTIFICATION") == 1)
                        .autoSuspend(resultSet.getShort("AUTOSUSPEND") == 1)
                        .profileName(bundle.getString("Copy_string").concat(" ").concat(resultSet.getString("PROFILENAME")))
                        .build()
        );
        // control whether given profileName exists
        if(checkProfileNameExists(tempProfile.getProfileName())){
            throw new UnprocessableEntityException(bundle.getString("Profile_name_exists"));
        }
        // Named parameters for the new Profiles row, copied field by field from the loaded source
        // profile.
        var tempEntity = new MapSqlParameterSource();
        tempEntity.addValue("profileName",tempProfile.getProfileName());
        tempEntity.addValue("askBoss",tempProfile.getAskBoss());
        tempEntity.addValue("askUser",tempProfile.getAskUser());
        tempEntity.addValue("loginPeriod",tempProfile.getLoginPeriod());
        tempEntity.addValue("missedCallWarnType",tempProfile.getMissedCallWarnType());
        tempEntity.addValue("missedCallWarnPeriod",tempProfile.getMissedCallWarnPeriod());
        tempEntity.addValue("undefinedTelNoRemainderPeriod",tempProfile.getUndefinedTelNoRemainderPeriod());
        tempEntity.addValue("unconfirmedTelNoRemainderPeriod",tempProfile.getUnconfirmedTelNoRemainderPeriod());
        tempEntity.addValue("undefinedTelsPageRight",tempProfile.getUndefinedTelsPageRight());
        tempEntity.addValue("visualEffects",tempProfile.getVisualEffects());
        tempEntity.addValue("showFavouriteReports",tempProfile.getShowFavouriteReports());
        tempEntity.addValue("showAddNote",tempProfile.getShowAddNote());
        tempEntity.addValue("showPhoneBooks",tempProfile.getShowPhoneBooks());
        tempEntity.addValue("showDefinitions",tempProfile.getShowDefinitions());
        tempEntity.addValue("menuId",tempProfile.getMenuId());
        tempEntity.addValue("sendMobileNotification",tempProfile.getSendMobileNotification());
        tempEntity.addValue("sendMailNotification",tempProfile.getSendMailNotification());
        tempEntity.addValue("sendApiNotification",tempProfile.getSendApiNotification());
        tempEntity.addValue("autoSuspend",tempProfile.getAutoSuspend());

        // The VALUES list has no column names, so its order has to match the column order of the
        // Profiles table. OUTPUT INSERTED.PROFILEID returns the new row's id as a result, which is
        // why this insert runs through queryForObject.
        query = "INSERT INTO Profiles OUTPUT INSERTED.PROFILEID VALUES(:profileName,:askBoss,:askUser,:loginPeriod,"
                + ":missedCallWarnType,:missedCallWarnPeriod,:undefinedTelNoRemainderPeriod,:unconfirmedTelNoRemainderPeriod,"
                + ":undefinedTelsPageRight,:visualEffects,:showFavouriteReports,:showAddNote,:showPhoneBooks,:showDefinitions,"
                + ":menuId,:sendMobileNotification,:sendMailNotification,:sendApiNotification,:autoSuspend)";
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(tempEntity));
        // generatedId is the new profile's id and is used below as PROFILEID in every Profileright
        // row.
        Integer generatedId = jdbcTemplateNamed.queryForObject(query,tempEntity,Integer.class);

        // Reads every Rights row linked to the source profile through Profileright; the original
        // mapParams still holds the source id.
        query ="SELECT * FROM Rights WHERE RIGHTID IN (SELECT RIGHTID FROM Profileright WHERE PROFILEID = :profileId)";
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        var permissions = jdbcTemplateNamed.query(
                query,
                mapParams,
                (resultSet, row) -> PermissionEntity.builder()
                        .url(resultSet.getString("URL"))
                        .superReadF(resultSet.getString("SUPERREADF"))
                        .readF(resultSet.getInt("READF"))
                        .writeF(resultSet.getInt("WRITEF"))
                        .type(resultSet.getInt("TYPE"))
                        .menuId(resultSet.getInt("MENUID"))
                        .pageId(resultSet.getString("PAGEID"))
                        .urlId(resultSet.getInt("URLID"))
                        .build()
        );
        // URLIDs of the pages whose GROUPID is 29; copied rights on these pages get no read or
        // write access.
        List<Integer> systemDefinitionsUrlIds = jdbcTemplateNamed.queryForList("SELECT URLID FROM Pages WHERE GROUPID = 29",
                new MapSqlParameterSource(),Integer.class);
        // One parameter source for the whole batch, with each statement's string values stored
        // under names suffixed by its loop index.
        var insertParams = new MapSqlParameterSource();
        // The index keeps the parameter names of each statement apart; with two rights the batch
        // uses url0, superReadF0, pageId0 and then url1, superReadF1, pageId1.
        int i = 0;
        for(var p :permissions){

            // For a right whose URLID is in the group-29 list, READF and WRITEF are set to 0
            // before it is inserted. Example: a right with READF 3 and WRITEF 2 on such a page is
            // copied with 0 and 0.
            if(systemDefinitionsUrlIds.stream().anyMatch(s -> s.equals(p.getUrlId()))){
                p.setReadF(0);
                p.setWriteF(0);                
            }       

            // The numeric fields go straight into the SQL text, and the string fields go in as
            // indexed parameters. Every statement shares the single :description parameter, which
            // holds the new profile name.
            insertPermissions.append("INSERT INTO Rights (URL, SUPERREADF, READF, WRITEF, TYPE, MENUID, PAGEID, DESCRIPTION, URLID)"
                    + " values(:url" + i + ",:superReadF" + i + "," + p.getReadF() + "," + p.getWriteF() + "," + p.getType()
                    + "," + p.getMenuId() + ",:pageId" + i + ",:description,"+ p.getUrlId()+");");
            insertParams.addValue("url" + i, p.getUrl());
            insertParams.addValue("superReadF" + i, p.getSuperReadF());
            insertParams.addValue("pageId" + i, p.getPageId());
            i++;
        }
        // insertion to rights table
        getLogger().debug("QUERY:: " + insertPermissions.toString());
        // Added once after the loop because all copied rights carry the same DESCRIPTION, the new
        // profile name.
        insertParams.addValue("description",tempProfile.getProfileName());
        // Runs all the Rights inserts at once; the statements are separated by semicolons inside
        // one SQL string.
        jdbcTemplateNamed.update(insertPermissions.toString(),insertParams);

        // get inserted rightIds to insert Profileright table
        var mapForProfileName = new MapSqlParameterSource();
        mapForProfileName.addValue("description",tempProfile.getProfileName());
        // The new RIGHTIDs are found again by DESCRIPTION, so every Rights row whose DESCRIPTION
        // equals the new name is linked to the new profile, not only the rows just inserted.
        query= "SELECT RIGHTID FROM Rights WHERE DESCRIPTION = :description";
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapForProfileName));
        // Holds one id for each Rights row that matched the new name; these become the links of
        // the new profile.
        var insertedRightIds = jdbcTemplateNamed.queryForList(query,mapForProfileName,Integer.class);

        // insertion to profileright table
        for(var rightId : insertedRightIds){
            // Both ids are integers written straight into the SQL; for generatedId 12 and right
            // ids 40 and 41 this appends two INSERTs pairing 12 with 40 and 12 with 41.
            insertPageRight.append("INSERT INTO Profileright (PROFILEID, RIGHTID) VALUES(" + generatedId + "," + rightId + ");");
        }
        getLogger().debug("QUERY:: " + insertPageRight.toString());
        // Runs all the link inserts at once with an empty parameter source, because the statements
        // have no placeholders.
        jdbcTemplateNamed.update(insertPageRight.toString(), new MapSqlParameterSource());
    }

    /**
     * This method checks whether a given name exists in the profiles table.
     * @param profileName
     * @return Boolean
     */
    private Boolean checkProfileNameExists(String profileName)
    {
        // The name must match exactly as the database compares it; any count above zero means the
        // name is already taken.
        String query = "SELECT COUNT(*) FROM Profiles WHERE PROFILENAME = :profileName";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileName",profileName);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        Integer count = jdbcTemplateNamed.queryForObject(query,mapParams,Integer.class);
        // count is unboxed for the comparison, so the result is TRUE for one or more matching rows
        // and FALSE for none.
        return Boolean.TRUE.equals(count>0);
    }

    /**
     * This method returns active users info who has the given profileID.
     * @param profileId
     * @return List<User>
     */
    @Override
    public List<User> getUsersOfGivenProfile(Integer profileId)
    {
        // Returns at most 50 active users (STATUS 1) ordered by first name. The site and
        // department names come from correlated subqueries, so a user with no matching site or
        // department gets NULL in that column rather than being dropped.
        var query = "SELECT TOP 50 FIRSTNAME,LASTNAME, EMAIL, TITLE, (SELECT SITENAME FROM Sites" 
                    + " WHERE Users.DEFAULTSITEID = Sites.SITEID) AS SITE, (SELECT DEPARTMENTNAME FROM Department" 
                    + " WHERE Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID) AS DEPARTMENT FROM Users" 
                    + " WHERE PROFILEID = :profileId AND STATUS = 1 ORDER BY FIRSTNAME";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));
        // NULL email, site, department and title become "-". The name is FIRSTNAME followed
        // directly by LASTNAME, or FIRSTNAME alone when LASTNAME is NULL, so "Ann" and "Lee" give
        // "AnnLee".
        return jdbcTemplateNamed.query(
                query,
            mapParams,
            (resultSet, rowNum) -> User.builder()
                    .mail(resultSet.getString("EMAIL") != null ? resultSet.getString("EMAIL") : "-")
                    .name(resultSet.getString("FIRSTNAME")
                                    .concat(resultSet.getObject("LASTNAME") != null ? resultSet.getString("LASTNAME")
                                             : ""))
                    .siteName(resultSet.getString("SITE") != null ? resultSet.getString("SITE") : "-")
                    .departmentName(resultSet.getString("DEPARTMENT") != null ? resultSet.getString("DEPARTMENT") : "-")
                    .title(resultSet.getString("TITLE") != null ? resultSet.getString("TITLE") : "-")
                    .build());
    }

    /**
     * This method returns pages and their rights for given profileId.
     * @param profileId
     * @return List<ProfileDefinitionEntity>
     */
    @Override
    public List<ProfileDefinitionEntity> getPageList(Integer profileId){
        // The login type of the current request decides which visibility column is used to filter
        // the pages.
        var loginType = ContextManager.get().getLoginType();
        StringBuilder query = new StringBuilder();
        // Pages reach the profile through Rights (matched by URLID) and Profileright. The LEFT
        // JOIN keeps pages that have no NewURLGroup row, and pages with a NULL PAGEID are left
        // out.
        query.append("SELECT n.ID AS groupid, n.GROUPKEY AS groupkey,n.GROUPORDER as grouporder , n.WRITABLE AS writable,")
             .append(" p.PAGEID AS pageid, p.TITLE AS title,p.URLID AS urlid,r.WRITEF AS writef,r.READF AS readf FROM Pages p")
             .append(" LEFT JOIN NewURLGroup n ON p.GROUPID = n.ID")
             .append(" INNER JOIN Rights r ON r.URLID = p.URLID INNER JOIN Profileright pr ON pr.RIGHTID = r.RIGHTID")
             .append(" WHERE pr.PROFILEID = :profileId AND p.PAGEID IS NOT NULL ");
        // Adds one visibility condition, or none for "qwert"; see addLoginTypeCondition.
        query.append(addLoginTypeCondition(loginType));
        // ORDER is a reserved word in SQL, so the column name is bracketed. Pages are sorted by
        // their group's order first and then by their own order.
        query.append(" ORDER BY n.GROUPORDER,p.[ORDER]");

        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        getLogger().debug("QUERY:: "+query);
        getLogger().debug(getParameterString(mapParams));

        // When the LEFT JOIN found no group, groupid is NULL and urlGroupId is set to the string
        // "ungroupped" instead of a number. READF and WRITEF are read as shorts.
        return jdbcTemplateNamed.query(query.toString(),
            mapParams,
            (resultSet, rowNum) -> ProfileDefinitionEntity.builder()
                    .urlGroupId(resultSet.getObject("groupid") == null ? "ungroupped" : resultSet.getInt("groupid"))
                    .urlGroupName(resultSet.getString("groupkey"))
                    .urlGroupOrder(resultSet.getInt("grouporder"))
                    .writable(resultSet.getShort("writable"))
                    .pageId(resultSet.getString("pageid"))
                    .title(resultSet.getString("title"))
                    .read(resultSet.getShort("readf"))
                    .write(resultSet.getShort("writef"))
                    .build());
    }
    /**
     * Returns the name of the profile with the given id. queryForObject needs exactly one row and
     * throws an EmptyResultDataAccessException for an unknown id.
     */
    @Override
    public String getProfileNameById(Integer profileId) {
        // Same lookup as getUserProfileNameById; the lower-case table name works only if the
        // database compares identifiers without regard to case.
        String query = "SELECT PROFILENAME FROM profiles WHERE PROFILEID =  :profileId";
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId", profileId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
    }

    /**
     * Returns a list instead of a single object, so an unknown id gives an empty list rather than
     * an exception. The flag columns become true only when their value is 1.
     */
    @Override
    public List<Profile> getProfileNameAndMissedCallWarnAndAutoSuspendById(Integer profileId) {
        // Only the name, the missed call warn type and the four flag columns are read; every other
        // Profile field stays unset in the result.
        String query = "SELECT PROFILENAME, MISSEDCALLWARNTYPE, AUTOSUSPEND, SENDAPINOTIFICATION, SENDMAILNOTIFICATION, SENDMOBILENOTIFICATION FROM Profiles WHERE PROFILEID = :profileId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId", profileId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(
                query,
                mapParams,
                (resultSet, rowNum) -> Profile.builder()
                        .profileName(resultSet.getString("PROFILENAME"))
                        .missedCallWarnType(resultSet.getShort("MISSEDCALLWARNTYPE"))
                        .autoSuspend(resultSet.getShort("AUTOSUSPEND") == 1 ? true : false)
                        .sendApiNotification(resultSet.getShort("SENDAPINOTIFICATION") == 1 ? true : false)
                        .sendMailNotification(resultSet.getShort("SENDMAILNOTIFICATION") == 1 ? true : false)
                        .sendMobileNotification(resultSet.getShort("SENDMOBILENOTIFICATION") == 1 ? true : false)
                        .build()
        );
    }

    /**
     * This method update read/write right of a list of pages
     * @param profileId - profile to update
     * @param pages - list of pages
     */
    @Override
    public void updatePageRights(Integer profileId, List<PageRightModal> pages) {
        // Gathers one UPDATE per page into a single SQL string that is run once at the end.
        var query = new StringBuilder();
        // Positional values in the order their "?" marks appear: for each page, read if present,
        // then write if present, then profileId, then pageId.
        var parameters = new ArrayList<Object>();

        // Each page's value is checked and the statement is built in the same pass, so the value
        // that gets clamped is the one that is bound.
        for(var page : pages){
            // A read value outside 0 to 6 is replaced with 0, and a null read is left null; for
            // example 7 becomes 0, while 4 is kept.
            if(Objects.nonNull(page.getRead()) && (page.getRead() < 0 || page.getRead() > 6))
                page.setRead((short)0);

            if(Objects.nonNull(page.getWrite()) && (page.getWrite() < 0 || page.getWrite() > 6))
                page.setWrite((short)0);

            // Only the non-null values of a page become SET clauses, so a page can change just one
            // of the two flags.
            query.append("UPDATE Rights SET ");

            // When both values are present the clause reads "READF = ? ,WRITEF = ?"; when only
            // write is present the comma is left out.
            if(page.getRead() != null){
                query.append("READF = ? ");
                parameters.add(page.getRead());
                if(page.getRead() != null && page.getWrite() != null) query.append(",");
            }

            if(page.getWrite() != null) {
                query.append("WRITEF = ? ");
                parameters.add(page.getWrite());
            }

            // The update reaches only the Rights rows linked to this profile through Profileright,
            // and only for the URLID of the first Pages row with the given PAGEID.
            query.append("FROM Rights INNER JOIN (SELECT RIGHTID FROM Profileright")
                    .append(" WHERE PROFILEID = ? ) tb ON Rights.RIGHTID = tb.RIGHTID WHERE URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = ? );");
            // profileId and pageId are added after the SET values, which keeps the list in the
            // same order as the "?" marks in this page's statement.
            parameters.add(profileId);
            parameters.add(page.getPageId());
        }

        getLogger().debug("QUERY:: " + query);

        // A single update call sends every page's statement together with the combined parameter
        // array.
        jdbcTemplate.update(query.toString(), parameters.toArray());
    }

    /**
     * check if a profile has an active user or not
     * @param profileId
     * @return boolean value
     */
    @Override
    public boolean doesProfileHasActiveUser(Integer profileId)
    {
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        // Counts only users with STATUS 1; the Integer from queryForObject is unboxed for the
        // comparison, so any active user makes this true.
        return jdbcTemplateNamed.queryForObject("SELECT COUNT(*) FROM Users WHERE PROFILEID= :profileId AND STATUS=1",
                mapParams,Integer.class)>0;
    }

    /**
     * check if a profile has an auto authorisation
     * @param profileId
     * @return boolean
     */
    @Override
    public boolean doesProfileHasAutoAuthorisation(Integer profileId){
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        // True when at least one BulkAuthorization row references the profile.
        return jdbcTemplateNamed.queryForObject("SELECT COUNT(*) FROM BulkAuthorization WHERE PROFILEID = :profileId",
                mapParams,Integer.class)>0;
    }

    /**
     * check if  a profile exist or not given profileId
     * @param profileId
     * @return boolean
     */
    @Override
    public boolean doesProfileExists(Integer profileId){
        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        // True when a Profiles row with this id exists; because it counts rows, an unknown id
        // gives false instead of an exception.
        return jdbcTemplateNamed.queryForObject("SELECT COUNT(*) FROM Profiles WHERE PROFILEID = :profileId ",
                mapParams,Integer.class)>0;
    }

    /**
     * set profile info
     * @param profileId, profile
     */
    @Override
    public void setProfileInfo(Integer profileId, PageRightUpdateRequest profile){


        // Only a "cc" login type, in any letter case, may change the four notification and
        // auto-suspend flags below; for any other type those fields are ignored.
        Boolean isCareCenter = ContextManager.get().getLoginType().equalsIgnoreCase("cc");
        // Stays empty unless the name changes; then it holds a second statement that renames the
        // matching Rights rows.
        String updateRights = "";
        // Stays true until the first SET clause is written; after that each further clause is
        // preceded by a comma.
        Boolean isFirst = true;

        var mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId",profileId);
        // The current name is read before the update so the Rights rows still carrying it can be
        // found; an unknown profileId throws here.
        String currentProfileName = jdbcTemplateNamed.queryForObject("SELECT PROFILENAME FROM Profiles WHERE PROFILEID=:profileId",
                mapParams,String.class);
        mapParams.addValue("currentName",currentProfileName);

        StringBuilder query = new StringBuilder();
        query.append("UPDATE Profiles SET");

        // A null field means "leave unchanged"; only non-null fields add a SET clause.
        if(Objects.nonNull(profile.getProfileName())){
            query.append(" PROFILENAME = :profileName ");
            mapParams.addValue("profileName",profile.getProfileName());
            // The Rights rows tagged with the old name take the new name, which keeps them matched
            // by the DESCRIPTION lookups in deleteProfile and copyProfile.
            updateRights = "; UPDATE Rights SET DESCRIPTION= :profileName WHERE DESCRIPTION = :currentName ";
            isFirst = false;
        }

        // Each flag is stored as 1 for TRUE and 0 for FALSE. Example for "cc" with no name,
        // apiNotification TRUE and autoSuspend FALSE: "UPDATE Profiles SET SENDAPINOTIFICATION =
        // :apiNot , AUTOSUSPEND = :autoSus WHERE PROFILEID = :profileId" with apiNot 1 and autoSus
        // 0.
        if(isCareCenter && Objects.nonNull(profile.getApiNotification())){
            mapParams.addValue("apiNot", Boolean.TRUE.equals(profile.getApiNotification()) ? 1 : 0);
            if(Boolean.FALSE.equals(isFirst)) query.append(",");
            query.append(" SENDAPINOTIFICATION = :apiNot ");
            isFirst = false;
        }

        if(isCareCenter && Objects.nonNull(profile.getMailNotification())){
            mapParams.addValue("mailNot", Boolean.TRUE.equals(profile.getMailNotification()) ? 1 : 0);
            if(Boolean.FALSE.equals(isFirst)) query.append(",");
            query.append(" SENDMAILNOTIFICATION = :mailNot ");
            isFirst= false;
        }

        if(isCareCenter && Objects.nonNull(profile.getMobileNotification())){
            mapParams.addValue("mobilNot",Boolean.TRUE.equals(profile.getMobileNotification()) ? 1 : 0);
            if(Boolean.FALSE.equals(isFirst))  query.append(",");
            query.append(" SENDMOBILENOTIFICATION = :mobilNot ");
            isFirst = false;
        }

        if(isCareCenter && Objects.nonNull(profile.getAutoSuspend())){
            mapParams.addValue("autoSus",Boolean.TRUE.equals(profile.getAutoSuspend()) ? 1 : 0 );
            if(Boolean.FALSE.equals(isFirst))  query.append(",");
            query.append(" AUTOSUSPEND = :autoSus ");
            isFirst = false;
        }

        // When no field added a clause, isFirst is still true and nothing is written, so an empty
        // request leaves the database untouched.
        if(Boolean.FALSE.equals(isFirst)){
            // The Rights rename, when present, is appended after a semicolon and runs in the same
            // update call as the Profiles update.
            query.append(" WHERE PROFILEID = :profileId").append(updateRights);
            jdbcTemplateNamed.update(query.toString(), mapParams);
        }
    }

    /**
     * add login type condition
     * @param loginType
     * @return query
     */
    @Override
    public StringBuilder addLoginTypeCondition(String loginType) {
        // Returns the text that getPageList appends after its WHERE clause, which is why each
        // non-empty condition starts with AND.
        StringBuilder condition = new StringBuilder();
        // Matching is exact and case-sensitive, and a null loginType would make the switch throw
        // NullPointerException.
        switch(loginType){
            case "cs":
                condition.append(" AND p.CSVISIBLE=1 ");
                return condition;

            case "cc":
                condition.append(" AND p.CCVISIBLE=1 ");
                return condition;

            case "vcr":
                condition.append(" AND p.VCRVISIBLE=1 ");
                return condition;

            case "bill":
                condition.append(" AND p.BILLVISIBLE=1 ");
                return condition;

            // "qwert" adds only a space, so pages are not filtered by any visibility column.
            case "qwert":
                condition.append(" ");
                return condition;

            // Any other login type adds a condition that CSVISIBLE equals -1, without the p.
            // prefix the other cases use.
            default:
                condition.append(" AND CSVISIBLE=-1 ");
                return condition;
        }
    }


    /**
     * Spring supplies both templates through this constructor; each is stored once and used by
     * every query method.
     */
    public ProfilesRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate jdbcTemplateNamed)
    {
        this.jdbcTemplate = jdbcTemplate;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }
}
