/*
 * Declares the storage contract for favourite report folders and for the
 * FavouriteReportUserGroupsEntity records that tie reports to folders and hold their order. Reads
 * return folder or entity lists, and most writes return an Integer. Several Boolean checks (name
 * clashes, folder existence, permission to edit a folder or a report's order) take the same entity
 * and user id as the writes, so a caller can run a check before the matching write. Only
 * updateReportFolder and getFavouriteReportFolderAndOrder declare checked exceptions.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.favourite;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportUserGroupsEntity;

import java.util.List;

public interface IFavouriteReportFolderRepository {

    List<FavouriteReportFolderEntity> getList(Integer userId, List<String> accessUrls);
    Boolean updateHideValue(FavouriteReportFolderEntity entity);
    /**
     * The third parameter is a String named userIs, unlike the Integer userId that the other
     * folder writes take.
     */
    Integer addFolder(FavouriteReportFolderEntity folder, Integer folderCount, String userIs);
    Integer updateFolderName(FavouriteReportFolderEntity folder, Integer userId);
    /**
     * Callers must handle or rethrow both UnprocessableEntityException and BadRequestException.
     */
    Integer updateReportFolder(FavouriteReportFolderEntity folder, FavouriteReportUserGroupsEntity favouriteReportOrder, Integer userId) throws UnprocessableEntityException, BadRequestException;
    void updateReportOrder(FavouriteReportUserGroupsEntity entity);
    void updateFolderOrder(FavouriteReportFolderEntity entity);
    Integer deleteFolder(FavouriteReportFolderEntity folder, Integer userId);
    Integer deleteViewAuthorizationRevokedReports(Integer userGroupId,Integer userId,Integer companyId);
    List<FavouriteReportUserGroupsEntity> getUserListOfFavouriteReportsAndFolders(Integer id);
    FavouriteReportUserGroupsEntity getFavouriteReportFolderAndOrder(Integer userId, Integer savedReportOrderId) throws UnprocessableEntityException;
    List<Integer> getFavouriteReportIdListInAFolder(Integer folderId);
    Boolean folderNameAlreadyExists(FavouriteReportFolderEntity entity, Integer userId);
    Boolean folderNameAlreadyExistsById(FavouriteReportFolderEntity entity, Integer userId);
    Boolean folderExists(FavouriteReportFolderEntity folder, Integer userId);
    Boolean isUserAllowedToEditOrderOfFavReport(Integer userId, FavouriteReportUserGroupsEntity favouriteReportOrder);
    Boolean isUserAllowedToEditFavReportFolder(Integer userId, FavouriteReportFolderEntity favouriteReportFolder);
}
