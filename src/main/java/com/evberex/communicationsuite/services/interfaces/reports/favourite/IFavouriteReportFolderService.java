/*
 * Declares maintenance of favourite-report folders: listing, renaming, adding, hiding, reordering
 * folders, moving a report into a parent folder, reordering reports, and deleting. Every method
 * except getList declares BadRequestException. addFolder and deleteFolder report their outcome as
 * a boolean, and updateHideValue returns a map of strings.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportUserGroupsEntity;

import java.util.List;
import java.util.Map;

public interface IFavouriteReportFolderService {
    List<FavouriteReportFolderEntity> getList();

    void updateFolderName(FavouriteReportFolderEntity favouriteReportFolder) throws BadRequestException;

    boolean addFolder(FavouriteReportFolderEntity favouriteReportFolder) throws BadRequestException;

    Map<String, String> updateHideValue(FavouriteReportFolderEntity favouriteReportFolder) throws BadRequestException;

    /**
     * Takes both the report and its parent folder, while updateReportOrder takes only the report.
     */
    void updateReportFolder(FavouriteReportUserGroupsEntity favouriteReport, FavouriteReportFolderEntity parentFolder) throws BadRequestException;

    void updateReportOrder(FavouriteReportUserGroupsEntity favouriteReport) throws BadRequestException;

    void updateFolderOrder(FavouriteReportFolderEntity favouriteReportFolder) throws BadRequestException;

    boolean deleteFolder(FavouriteReportFolderEntity favouriteReportFolder) throws BadRequestException;
}
