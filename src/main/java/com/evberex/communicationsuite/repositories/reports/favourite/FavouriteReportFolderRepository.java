/*
 * Stores and reorders a user's favourite-report folders and the links that place favourite reports
 * in them. It runs named-parameter SQL on FavouriteReportFolders and FavouriteReportUserGroups,
 * and reads FavouriteReport for existence and application checks. Folder and link positions are
 * 1-based ROWORDER values: new entries go after the current maximum, and reorder calls renumber
 * from 1 in the order of the given list. Moving, removing and reading a report's placement all go
 * through getUsersFolderId, which signals "not placed for this user" with
 * EmptyResultDataAccessException, so callers branch on that exception. Every statement and its
 * parameters are logged at debug level before it runs.
 */
package com.evberex.communicationsuite.repositories.reports.favourite;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportUserGroupsEntity;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportFolderRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Registered as a Spring repository bean and built through the constructor at the end of the
 * class.
 */
@Repository
public class FavouriteReportFolderRepository implements IFavouriteReportFolderRepository, LoggerSupport {

    /**
     * Shared by every method and set only by the constructor; each call builds its own parameter
     * source, so no query state is carried between calls.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    @Override
    public List<FavouriteReportFolderEntity> getList(Integer userId, List<String> loginType) {
        // Returns the user's folders for the requested applications. When 'cs' is requested, it
        // also returns 'cc' folders that hold at least one 'cs' favourite report. The LEFT JOINs
        // can yield one row per held report, so DISTINCT collapses them back to one row per
        // folder, sorted by ROWORDER.
        final String query = "SELECT DISTINCT frf.* FROM FavouriteReportFolders frf LEFT JOIN FavouriteReportUserGroups frg ON frg.FOLDERID=frf.ID LEFT JOIN FavouriteReport f ON f.ID=frg.FAVORITEREPORTID WHERE USERID = :userId AND (frf.APPLICATION IN (:app) OR ('cs' IN (:app) AND frf.APPLICATION = 'cc' AND f.APPLICATION='cs')) ORDER BY frf.ROWORDER ASC";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("userId", userId);
        // NamedParameterJdbcTemplate expands the list into one placeholder per element, so the
        // single :app parameter feeds both IN clauses.
        sqlParameterSource.addValue("app",loginType);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // HIDE is kept only when it equals 1; any other stored value, such as 0, maps to a null
        // hide flag on the entity.
        return parameterJdbcTemplate.query(query, sqlParameterSource, (rs,rowNum) ->
                FavouriteReportFolderEntity.builder()
                        .id(rs.getInt("ID"))
                        .folderName(rs.getString("GROUPNAME"))
                        .hide(rs.getShort("HIDE") == 1 ? rs.getShort("HIDE") : null)
                        .build());
    }

    @Override
    public Boolean updateHideValue(FavouriteReportFolderEntity folderEntity) {
        // Writes the entity's hide value as it is, so a null value stores NULL; the update is not
        // limited to one user.
        final String query = "UPDATE FavouriteReportFolders SET HIDE = :hide WHERE ID = :folderId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("hide", folderEntity.getHide());
        mapParams.addValue("folderId", folderEntity.getId());
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(mapParams));
        Integer rowAffected = parameterJdbcTemplate.update(query, mapParams);
        // True only when exactly one row changed; an unknown folder id updates 0 rows and gives
        // false.
        return rowAffected == 1;
    }

    @Override
    public Integer addFolder(FavouriteReportFolderEntity folderEntity, Integer userId, String loginType) {
        final String query = "INSERT INTO FavouriteReportFolders(GROUPNAME, USERID, ROWORDER, APPLICATION) VALUES(:folderName, :userId, :rowOrder, :app)";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderName",folderEntity.getFolderName());
        sqlParameterSource.addValue("userId",userId);
        // Places the new folder after the user's highest ROWORDER across all applications. A user
        // with no folders gets 1 (0 + 1), and one whose top folder has order 4 gets 5.
        sqlParameterSource.addValue("rowOrder", this.getMaxRowOrderByUserId(userId)+1);
        sqlParameterSource.addValue("app", loginType);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // Returns the affected row count, not the generated folder id.
        return parameterJdbcTemplate.update(query, sqlParameterSource);
    }

    @Override
    public Integer updateFolderName(FavouriteReportFolderEntity folderEntity, Integer userId) {
        final String query = "UPDATE FavouriteReportFolders SET GROUPNAME = :folderName WHERE ID = :folderId AND USERID = :userId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderName", folderEntity.getFolderName());
        sqlParameterSource.addValue("folderId", folderEntity.getId());
        sqlParameterSource.addValue("userId", userId);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // Matching on USERID as well means another user's folder id updates nothing and returns 0.
        return parameterJdbcTemplate.update(query, sqlParameterSource);
    }

    @Override
    public Integer updateReportFolder(FavouriteReportFolderEntity favouriteReportFolderEntity, FavouriteReportUserGroupsEntity favouriteReportUserGroupsEntity, Integer userId) throws UnprocessableEntityException, BadRequestException {
        // One parameter source is shared by every step below. Later steps add order and
        // oldFolderId to it, and getUsersFolderId reads favReportId and userId from it.
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("favReportId",favouriteReportUserGroupsEntity.getFavouriteReportId());
        sqlParameterSource.addValue("newFolderId",favouriteReportFolderEntity.getId());
        sqlParameterSource.addValue("userId", userId);
        // A target folder id of 0 removes the report from the user's folder
        if(!favouriteReportFolderEntity.getId().equals(0)) {
            // Both checks run before the placement lookup. For a folder id with no row, the
            // ownership query's queryForObject throws EmptyResultDataAccessException here, outside
            // the try, so it reaches the caller instead of the insert branch.
            boolean isAuthorized = isUserAllowedToEditFavReportFolder(userId,favouriteReportFolderEntity);
            boolean isExistFavReport = isExistsFavReport(favouriteReportUserGroupsEntity);
            final String orderQuery = "SELECT MAX(ROWORDER) FROM FavouriteReportUserGroups WHERE FOLDERID = :newFolderId";
            this.getLogger().debug("QUERY:: ".concat(orderQuery));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            // MAX is null for an empty folder, which gives order 1; a folder whose links reach
            // ROWORDER 3 gives 4, so the report lands last.
            Integer order = parameterJdbcTemplate.queryForObject(orderQuery, sqlParameterSource, Integer.class);
            sqlParameterSource.addValue("order", Objects.nonNull(order) ? order+1 : 1);

            try{
                // If the report already sits in one of the user's folders, it is moved by update.
                // Otherwise getUsersFolderId throws EmptyResultDataAccessException and the catch
                // below inserts a new link instead.
                Integer oldFolderId = getUsersFolderId(sqlParameterSource);
                sqlParameterSource.addValue("oldFolderId",oldFolderId);
                if(isAuthorized && isExistFavReport){
                    // The subquery checks again that oldFolderId belongs to the user, so only this
                    // user's link row for the report gets the new folder and order.
                    final String updateQuery = "UPDATE FavouriteReportUserGroups SET FOLDERID = :newFolderId, ROWORDER = :order WHERE FOLDERID = (SELECT ID FROM FavouriteReportFolders WHERE USERID = :userId AND ID = :oldFolderId) AND FAVORITEREPORTID = :favReportId";
                    this.getLogger().debug("QUERY:: ".concat(updateQuery));
                    this.getLogger().debug(this.getParameterString(sqlParameterSource));
                    return parameterJdbcTemplate.update(updateQuery, sqlParameterSource);
                }
                else {
                    // UnprocessableEntityException is not an EmptyResultDataAccessException, so
                    // the catch below does not intercept it.
                    throw new UnprocessableEntityException();
                }
            }
            catch(EmptyResultDataAccessException e) {
                if(isAuthorized && isExistFavReport) {
                    // VALUES without a column list relies on the table's columns being report id,
                    // folder id and row order, in that order.
                    final String insertQuery = "INSERT INTO FavouriteReportUserGroups VALUES(:favReportId, :newFolderId, :order)";
                    this.getLogger().debug("QUERY:: ".concat(insertQuery));
                    this.getLogger().debug(this.getParameterString(sqlParameterSource));
                    return parameterJdbcTemplate.update(insertQuery, sqlParameterSource);
                }
                else {
                    throw new UnprocessableEntityException();
                }
            }
        }
        else {
            try {
                final String deleteQuery = "DELETE FROM FavouriteReportUserGroups WHERE FOLDERID = (SELECT ID FROM FavouriteReportFolders WHERE USERID = :userId AND ID = :oldFolderId)  AND FAVORITEREPORTID = :favReportId";
                // A report that is not placed in any of the user's folders has nothing to remove,
                // and the catch reports this as BadRequestException.
                Integer oldFolderId = getUsersFolderId(sqlParameterSource);
                sqlParameterSource.addValue("oldFolderId", oldFolderId);
                this.getLogger().debug("QUERY:: ".concat(deleteQuery));
                this.getLogger().debug(this.getParameterString(sqlParameterSource));
                // Returns the number of link rows removed from the user's folder.
                return parameterJdbcTemplate.update(deleteQuery, sqlParameterSource);
            }
            catch (EmptyResultDataAccessException e){
                throw new BadRequestException();
            }
        }
    }

    // Finds the folder of the given user that currently holds the favourite report
    private Integer getUsersFolderId(MapSqlParameterSource sqlParameterSource){
        // Works in two queries: first every folder that holds the report, whoever owns it, then
        // the one among them that belongs to the user. Example: links in folders 4 and 9 build
        // "... AND ID IN (4,9)".
        StringBuilder queryBuilder = new StringBuilder("SELECT ID FROM FavouriteReportFolders WHERE USERID=:userId AND ID IN (");
        final String folderIdQuery = "SELECT FOLDERID FROM FavouriteReportUserGroups WHERE FAVORITEREPORTID = :favReportId";
        this.getLogger().debug("QUERY:: ".concat(folderIdQuery));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        List<Integer> folderIds = parameterJdbcTemplate.queryForList(folderIdQuery, sqlParameterSource, Integer.class);
        // An empty list would leave "IN ()", so it becomes the same exception a missing row
        // raises, which callers read as "not placed".
        if(CollectionUtils.isEmpty(folderIds))
            throw new EmptyResultDataAccessException(0);

        for (Integer i: folderIds){
            queryBuilder.append(i).append(",");
        }
        // Cuts off the trailing comma. The ids are Integers read from the database and are
        // appended as literals, not bound as parameters.
        String query = queryBuilder.substring(0, queryBuilder.lastIndexOf(","));
        query = query.concat(")");
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // queryForObject throws EmptyResultDataAccessException when none of the folders is the
        // user's, and IncorrectResultSizeDataAccessException when the report sits in two or more
        // of them; callers catch only the former.
        Integer folderId = parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class);
        if(Objects.isNull(folderId))
            throw new EmptyResultDataAccessException(0);
        return folderId;
    }

    @Override
    public void updateReportOrder(FavouriteReportUserGroupsEntity favouriteReportUserGroupsEntity) {
        // Renumbers links from 1 in list order: ids [7, 3, 5] get ROWORDER 1, 2 and 3. Ids not
        // linked to the folder update nothing, an empty list changes nothing, and no user check is
        // made here.
        final String query = "UPDATE FavouriteReportUserGroups SET ROWORDER = :order WHERE FAVORITEREPORTID = :favId AND FOLDERID = :folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderId", favouriteReportUserGroupsEntity.getFolderId());
        // The same parameter source is reused, and each pass overwrites order and favId before its
        // update.
        for(int i = 0; i < favouriteReportUserGroupsEntity.getFavouriteReportIdList().size(); i++) {
            sqlParameterSource.addValue("order", i+1);
            sqlParameterSource.addValue("favId", favouriteReportUserGroupsEntity.getFavouriteReportIdList().get(i));
            this.getLogger().debug("QUERY:: ".concat(query));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            parameterJdbcTemplate.update(query, sqlParameterSource);
        }
    }

    @Override
    public void updateFolderOrder(FavouriteReportFolderEntity favouriteReportFolderEntity) {
        // Uses the same 1-based renumbering for folders, limited to the entity's user, so another
        // user's folder id updates no row.
        final String query = "UPDATE FavouriteReportFolders SET ROWORDER = :order WHERE USERID = :userId AND ID = :id";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("userId", favouriteReportFolderEntity.getUserId());
        for(int i = 0; i < favouriteReportFolderEntity.getFolderIdList().size(); i++) {
            sqlParameterSource.addValue("order", i+1);
            sqlParameterSource.addValue("id", favouriteReportFolderEntity.getFolderIdList().get(i));
            this.getLogger().debug("QUERY:: ".concat(query));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            parameterJdbcTemplate.update(query, sqlParameterSource);
        }
    }

    @Override
    public Integer deleteFolder(FavouriteReportFolderEntity folderEntity, Integer userId) {
        final String deleteWithUserIdQuery = "DELETE FROM FavouriteReportFolders WHERE ID = :folderId and USERID = :userId";
        final String deleteQuery = "DELETE FROM FavouriteReportUserGroups WHERE FOLDERID = :folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderId", folderEntity.getId());
        sqlParameterSource.addValue("userId",userId);
        this.getLogger().debug("QUERY:: ".concat(deleteWithUserIdQuery));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // Deletes the folder row first, scoped to the user. Its links are removed only when that
        // delete succeeded, so links of a folder the user does not own stay untouched.
        int r = parameterJdbcTemplate.update(deleteWithUserIdQuery, sqlParameterSource);
        if (r > 0) {
            this.getLogger().debug("QUERY:: ".concat(deleteQuery));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            r += parameterJdbcTemplate.update(deleteQuery, sqlParameterSource);
        }
        // Sum of both deletes: a folder with three links returns 4, and a missing or foreign
        // folder returns 0.
        return r;
    }

    @Override
    public Integer deleteViewAuthorizationRevokedReports(Integer favId, Integer userId, Integer oldFolderId) {
        // If oldFolderId is not one of the user's folders, the subquery yields no id, the FOLDERID
        // comparison matches nothing and 0 rows are deleted.
        final String query = "DELETE FROM FavouriteReportUserGroups WHERE FOLDERID = (SELECT ID FROM FavouriteReportFolders WHERE USERID = :userId AND ID = :oldFolderId)  AND FAVORITEREPORTID = :favReportId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("favReportId", favId);
        sqlParameterSource.addValue("userId", userId);
        sqlParameterSource.addValue("oldFolderId", oldFolderId);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        return parameterJdbcTemplate.update(query, sqlParameterSource);
    }

    @Override
    public List<FavouriteReportUserGroupsEntity> getUserListOfFavouriteReportsAndFolders(Integer userId) {
        final String idQuery = "SELECT ID FROM FavouriteReportFolders WHERE USERID=:userId";
        final String favReportQuery = "SELECT FAVORITEREPORTID, FOLDERID, ROWORDER FROM FavouriteReportUserGroups WHERE FOLDERID =:folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("userId", userId);
        this.getLogger().debug("QUERY:: ".concat(idQuery));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // Runs one link query per folder id. A user without folders gets an empty list, and links
        // come out grouped by folder in the order the ids are returned.
        List<Integer> ids = parameterJdbcTemplate.queryForList(idQuery, sqlParameterSource, Integer.class);
        List<FavouriteReportUserGroupsEntity> list = new ArrayList<>();
        for (Integer o : ids){
            sqlParameterSource.addValue("folderId", o);
            this.getLogger().debug("QUERY:: ".concat(favReportQuery));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            // Rebinds folderId on the shared source for each folder before its query.
            list.addAll(parameterJdbcTemplate.query(favReportQuery, sqlParameterSource, (rs,rowNum) -> FavouriteReportUserGroupsEntity.builder().favouriteReportId(rs.getInt("FAVORITEREPORTID")).folderId(rs.getInt("FOLDERID")).rowOrder(rs.getInt("ROWORDER")).build()));
        }
        return list;
    }

    @Override
    public FavouriteReportUserGroupsEntity getFavouriteReportFolderAndOrder(Integer favouriteReportId, Integer userId) throws UnprocessableEntityException {
        // First finds the user's folder that holds the report, then reads that single link row. If
        // either query finds nothing, the report is not placed for this user and the catch turns
        // this into UnprocessableEntityException.
        final String query = "SELECT * FROM FavouriteReportUserGroups WHERE FAVORITEREPORTID = :favReportId and FOLDERID = :folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("favReportId", favouriteReportId);
        sqlParameterSource.addValue("userId",userId);
        try {
            Integer folderId = getUsersFolderId(sqlParameterSource);
            sqlParameterSource.addValue("folderId", folderId);
            this.getLogger().debug("QUERY:: ".concat(query));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            return parameterJdbcTemplate.queryForObject(query, sqlParameterSource, (rs,rowNum) -> FavouriteReportUserGroupsEntity.builder().favouriteReportId(rs.getInt("FAVORITEREPORTID")).folderId(rs.getInt("FOLDERID")).rowOrder(rs.getInt("ROWORDER")).build());
        }
        catch (EmptyResultDataAccessException  e){
            throw new UnprocessableEntityException();
        }

    }

    @Override
    public List<Integer> getFavouriteReportIdListInAFolder(Integer folderId) {
        // Not limited to a user; an unknown folder id yields an empty list.
        final String query = "SELECT FAVORITEREPORTID FROM FavouriteReportUserGroups WHERE FOLDERID = :folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderId", folderId);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        return parameterJdbcTemplate.queryForList(query, sqlParameterSource, Integer.class);
    }

    @Override
    public Boolean folderNameAlreadyExists(FavouriteReportFolderEntity folderEntity, Integer userId) {
        // The count covers all of the user's folders whatever their application; folders of other
        // users never match.
        final String query = "SELECT COUNT(*) FROM FavouriteReportFolders WHERE GROUPNAME = :folderName AND USERID = :userId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderName", folderEntity.getFolderName());
        sqlParameterSource.addValue("userId", userId);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        Integer count = parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class);
        return Objects.nonNull(count) && count > 0;
    }

    @Override
    public Boolean folderNameAlreadyExistsById(FavouriteReportFolderEntity folderEntity, Integer userId) {
        // Excludes the folder being renamed, so keeping folder 5's own name gives count 0 and
        // false, while another of the user's folders with that name gives true.
        final String query = "SELECT COUNT(*) FROM FavouriteReportFolders WHERE GROUPNAME = :folderName AND USERID = :userId AND ID != :id";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderName", folderEntity.getFolderName());
        sqlParameterSource.addValue("id", folderEntity.getId());
        sqlParameterSource.addValue("userId", userId);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        Integer count = parameterJdbcTemplate.queryForObject(query, sqlParameterSource,Integer.class);
        return Objects.nonNull(count) && count > 0;
    }

    private int getMaxRowOrderByUserId(Integer userId){
        final String query = "SELECT MAX(ROWORDER) FROM FavouriteReportFolders WHERE USERID=:userId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("userId", userId);
        try {
            this.getLogger().debug("QUERY:: ".concat(query));
            this.getLogger().debug(this.getParameterString(sqlParameterSource));
            Integer rowOrder = parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class);
            // MAX over no rows returns one null row, which becomes 0, so a first folder gets order
            // 1; the catch also maps an empty result to 0.
            return Objects.nonNull(rowOrder) ? rowOrder : 0;
        }
        catch (EmptyResultDataAccessException e){
            return 0;
        }
    }

    @Override
    public Boolean folderExists(FavouriteReportFolderEntity folderEntity, Integer userId) {
        // True only when the folder id exists and belongs to this user.
        final String query = "SELECT COUNT(*) FROM FavouriteReportFolders WHERE ID = :folderId AND USERID = :userId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("folderId",folderEntity.getId());
        sqlParameterSource.addValue("userId",userId);
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        Integer count = parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class);
        return Objects.nonNull(count) && count > 0;
    }

    @Override
    public Boolean isUserAllowedToEditOrderOfFavReport(Integer userId, FavouriteReportUserGroupsEntity favouriteReportUserGroupsEntity) {
        // getUsersFolderId already limits its result to this user's folders, so once a folder is
        // found the owner comparison below matches; a report in none of them returns false.
        final String query = "SELECT USERID FROM FavouriteReportFolders WHERE ID = :folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("favReportId", favouriteReportUserGroupsEntity.getFavouriteReportId());
        sqlParameterSource.addValue("userId",userId);
        try {
            Integer folderId = getUsersFolderId(sqlParameterSource);
            sqlParameterSource.addValue("folderId", folderId);
        }
        catch (EmptyResultDataAccessException e){
            return false;
        }
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        return Objects.equals(parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class), userId);
    }

    @Override
    public Boolean isUserAllowedToEditFavReportFolder(Integer userId, FavouriteReportFolderEntity favouriteReportFolderEntity) {
        final String query = "SELECT USERID FROM FavouriteReportFolders WHERE ID = :folderId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("userId",userId);
        sqlParameterSource.addValue("folderId",favouriteReportFolderEntity.getId());
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        // Objects.equals gives false for a folder owned by someone else. A folder id with no row
        // makes queryForObject throw EmptyResultDataAccessException rather than return false.
        return Objects.equals(parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class), userId);
    }

    public Boolean isExistsFavReport(FavouriteReportUserGroupsEntity favouriteReportUserGroupsEntity){
        // Counts rows in FavouriteReport itself, so the result tells whether the report exists at
        // all, not whether the user has placed it in a folder.
        final String query = "SELECT COUNT(*) FROM FavouriteReport WHERE ID = :favId";
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValue("favId", favouriteReportUserGroupsEntity.getFavouriteReportId());
        this.getLogger().debug("QUERY:: ".concat(query));
        this.getLogger().debug(this.getParameterString(sqlParameterSource));
        Integer count = parameterJdbcTemplate.queryForObject(query, sqlParameterSource, Integer.class);
        return Objects.nonNull(count) && count > 0;
    }

    public FavouriteReportFolderRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate){
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
