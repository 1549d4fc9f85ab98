/*
 * Manages a user's favourite-report folders: listing them, creating, renaming, hiding and deleting
 * folders, moving reports between folders, and reordering reports and folders. Each operation
 * reads the current user, locale and login type from ContextManager, validates input through the
 * folder repository, and throws BadRequestException with a localized message on failure. Mutating
 * operations clear the shared favourite and frequent-search caches before writing, then call
 * updateFavouriteReportCache to rebuild the user's favourite list.
 */
package com.evberex.communicationsuite.services.reports.favourite;

import com.evberex.communicationsuite.enums.UsedInEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportUserGroupsEntity;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportFolderRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.IFavouriteReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportFolderService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CachePut;
import org.springframework.stereotype.Service;

@Service
public class FavouriteReportFolderService implements IFavouriteReportFolderService {

    /**
     * Read only by updateFavouriteReportCache, to get the user's read flag for the favourite page.
     */
    private IPermissionsRepository permissionsRepository;

    /**
     * Used only to clear every frequent-search cache entry before a folder change is written.
     */
    private IReportSearchRepository reportSearchRepository;

    /**
     * Used only to clear favourite caches, either for everything or for one user id.
     */
    private IFavouriteReportService favouriteReportService;

    private IFavouriteReportRepository favouriteReportRepository;

    private IFavouriteReportFolderRepository favouriteReportFolderRepository;

    /**
     * Returns the current user's folders filtered by login type, where the login type decides
     * which folder sets are visible.
     */
    @Override
    public List<FavouriteReportFolderEntity> getList() {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        List<String> loginType;
        // A "cc" login also sees folders created under "cs", so the filter widens to both values;
        // any other login type sees only its own folders.
        if(cxt.getLoginType().equals("cc")){
            loginType = new ArrayList<>(Arrays.asList("cs", "cc"));
        }else{
            loginType = Collections.singletonList(cxt.getLoginType());
        }
        return this.favouriteReportFolderRepository.getList(user.getUserId(),loginType);
    }

    @Override
    public Map<String, String> updateHideValue(final FavouriteReportFolderEntity folderEntity) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Negative values are rejected; 0 means shown and any positive value means hidden, as the
        // message choice below reflects.
        if(folderEntity.getHide() < 0) throw new BadRequestException("Invalid Parameter");

        // Only an explicit FALSE from the repository counts as a missing folder; a TRUE or a null
        // result both continue.
        if(Boolean.FALSE.equals(this.favouriteReportFolderRepository.updateHideValue(folderEntity))) throw new BadRequestException(bundle.getString("Folder_not_found"));

        Map<String, String> response = new HashMap<>();
        if (folderEntity.getHide() == 0) {
            response.put("message", bundle.getString("Hide_change_to_show"));
        } else {
            response.put("message", bundle.getString("Hide_change_to_hidden"));
        }
        // The favourite cache is cleared for every user here too, as the lists are cached per
        // user, comparison and usedIn.
        favouriteReportService.deleteFavouriteCacheValues(user.getUserId());
        return response;
    }

    @Override
    public boolean addFolder(final FavouriteReportFolderEntity folderEntity) throws BadRequestException {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        String loginType = cxt.getLoginType();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A name of exactly 50 characters is accepted; 51 is rejected before any duplicate lookup
        // or cache clearing.
        if(folderEntity.getFolderName().length() > 50) throw new BadRequestException(bundle.getString("Folder_Name_Too_Long"));

        // The duplicate check is by name within this user's folders, so two users may each have a
        // folder with the same name.
        if(Boolean.TRUE.equals(this.favouriteReportFolderRepository.folderNameAlreadyExists(folderEntity,user.getUserId()))) throw new BadRequestException(bundle.getString("Folder_Name_Duplicate"));

        // Caches are cleared before the insert so no stale list survives the write; the user's
        // favourite list is rebuilt right after.
        favouriteReportService.deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();
        boolean success = this.favouriteReportFolderRepository.addFolder(folderEntity,user.getUserId(),loginType) > 0;
        updateFavouriteReportCache(user.getUserId());
        return success;
    }

    @Override
    public boolean deleteFolder(final FavouriteReportFolderEntity folderEntity) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Existence is checked against this user's id, so another user's folder id is reported as
        // invalid rather than deleted.
        if(Boolean.FALSE.equals(this.favouriteReportFolderRepository.folderExists(folderEntity, user.getUserId()))) throw new BadRequestException(bundle.getString("Folder_Invalid"));

        favouriteReportService.deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();
        boolean success = this.favouriteReportFolderRepository.deleteFolder(folderEntity,user.getUserId()) > 0;
        updateFavouriteReportCache(user.getUserId());
        return success;
    }

    @Override
    public void updateFolderName(final FavouriteReportFolderEntity folderEntity) throws BadRequestException {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The check compares names by folder id, so renaming a folder to its current name is left
        // to the repository to decide.
        if(Boolean.TRUE.equals(this.favouriteReportFolderRepository.folderNameAlreadyExistsById(folderEntity,user.getUserId()))) throw new BadRequestException(bundle.getString("Folder_Name_Duplicate"));

        favouriteReportService.deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();
        boolean updated = this.favouriteReportFolderRepository.updateFolderName(folderEntity,user.getUserId()) > 0;
        // Zero updated rows means no matching folder for this user; the caches were already
        // cleared and are not rebuilt on this path.
        if(!updated) {
            throw new BadRequestException(bundle.getString("Folder_Invalid"));
        }
        updateFavouriteReportCache(user.getUserId());
    }

    @Override
    public void updateReportFolder(final FavouriteReportUserGroupsEntity favouriteReportUserGroupsEntity, final FavouriteReportFolderEntity favouriteReportFolderEntity) throws BadRequestException {
        User user = ContextManager.get().getUser();
        Integer rows;
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A folder id of 0 skips the existence check entirely; any other id must belong to the
        // current user.
        if(!favouriteReportFolderEntity.getId().equals(0) && Boolean.TRUE.equals(!this.favouriteReportFolderRepository.folderExists(favouriteReportFolderEntity,user.getUserId()))) throw new BadRequestException(bundle.getString("Folder_Invalid"));

        favouriteReportService.deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();
        try {
            rows = this.favouriteReportFolderRepository.updateReportFolder(favouriteReportFolderEntity,favouriteReportUserGroupsEntity,user.getUserId());
        } catch(UnprocessableEntityException unprocessableEntityException) {
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        } catch(BadRequestException badRequestException) {
            // A BadRequestException from the repository is reported as an invalid folder; the
            // caches cleared above are not rebuilt on this path.
            throw new BadRequestException(bundle.getString("Folder_Invalid"));
        }
        // The rows result is unboxed here, so the repository is expected to return a non-null
        // count.
        if(rows > 0){
            updateFavouriteReportCache(user.getUserId());
        } else{
            throw new BadRequestException(bundle.getString("Folder_Invalid"));
        }
    }

    @Override
    public void updateReportOrder(final FavouriteReportUserGroupsEntity favouriteReportUserGroupsEntity) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Only the list and its first element are checked for null, because the first id alone is
        // used to find the folder and current order.
        if(Objects.isNull(favouriteReportUserGroupsEntity.getFavouriteReportIdList()) || Objects.isNull(favouriteReportUserGroupsEntity.getFavouriteReportIdList().get(0))){
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        }

        FavouriteReportUserGroupsEntity getId;

        try{
            getId = this.favouriteReportFolderRepository.getFavouriteReportFolderAndOrder(favouriteReportUserGroupsEntity.getFavouriteReportIdList().get(0),user.getUserId());
        }catch(UnprocessableEntityException unprocessableEntityException) {
            throw new BadRequestException(bundle.getString("Invalid_Report"));
        }

        // Stops the reorder when the repository reports that the user may not edit this folder's
        // order.
        if(Boolean.FALSE.equals(this.favouriteReportFolderRepository.isUserAllowedToEditOrderOfFavReport(user.getUserId(),getId))) throw new BadRequestException(bundle.getString("Invalid_Report"));

        List<Integer> listOfFav = this.favouriteReportFolderRepository.getFavouriteReportIdListInAFolder(getId.getFolderId());
        List<Integer> listOfParams = new ArrayList<>(favouriteReportUserGroupsEntity.getFavouriteReportIdList());

        // Each report currently in the folder but absent from the submitted list goes to the
        // revocation cleanup; e.g. folder holds 3, 5, 7 and the request lists 5, 3, so only 7 is
        // passed.
        for(Integer i : listOfFav){
            if(!listOfParams.contains(i)){
                this.favouriteReportFolderRepository.deleteViewAuthorizationRevokedReports(i,user.getUserId(),getId.getFolderId());
            }
        }

        favouriteReportService.deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();
        // The folder id is overwritten with the looked-up one, so the order update applies to the
        // folder that owns the first report.
        favouriteReportUserGroupsEntity.setFolderId(getId.getFolderId());
        this.favouriteReportFolderRepository.updateReportOrder(favouriteReportUserGroupsEntity);
        updateFavouriteReportCache(user.getUserId());
    }

    @Override
    public void updateFolderOrder(final FavouriteReportFolderEntity favouriteReportFolderEntity) throws BadRequestException {
        Context cxt = ContextManager.get();
        User user = cxt.getUser();
        List<String> loginTypeList;
        // Uses the same login-type widening as getList, so a "cc" user's order may include folders
        // created under "cs".
        if(cxt.getLoginType().equals("cc")){
            loginTypeList = new ArrayList<>(Arrays.asList("cs", "cc"));
        }else{
            loginTypeList = Collections.singletonList(cxt.getLoginType());
        }
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if(Objects.isNull(favouriteReportFolderEntity.getFolderIdList()) || Objects.isNull(favouriteReportFolderEntity.getFolderIdList().get(0))){
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }

        List<Integer> listOfIds = this.favouriteReportFolderRepository.getList(user.getUserId(),loginTypeList).stream().map(FavouriteReportFolderEntity::getId).collect(Collectors.toList());
        List<Integer> listOfParameters = favouriteReportFolderEntity.getFolderIdList();

        // With folders 1, 2, 3, the list [3, 1, 2] passes both checks, while [3, 1] fails on size
        // and [3, 1, 4] fails on membership.
        if(listOfIds.size() != listOfParameters.size()) throw new BadRequestException(bundle.getString("Folder_Invalid"));

        for(Integer i : listOfParameters){
            if(!listOfIds.contains(i)){
                throw new BadRequestException(bundle.getString("Folder_Invalid"));
            }
        }

        favouriteReportService.deleteAllFavouriteCacheValues();
        reportSearchRepository.deleteAllFrequentSearchCacheValues();
        // The user id is set from the context so the repository updates only the current user's
        // folders, not one named by the caller.
        favouriteReportFolderEntity.setUserId(user.getUserId());
        this.favouriteReportFolderRepository.updateFolderOrder(favouriteReportFolderEntity);
        updateFavouriteReportCache(user.getUserId());
    }

    /**
     * The returned list is stored in the favouriteReports cache under a key such as userId_42 for
     * user 42, through the 24-hour cache manager.
     */
    @CachePut(value="favouriteReports", key = "'userId_' + #userId", cacheManager = "Guava24HourCacheManager")
    public List<FavouriteReport> updateFavouriteReportCache(final Integer userId){
        // The favourite page's permission row supplies the read flag; the lookup must return a
        // row, since getReadF is called on it without a null check.
        PermissionEntity permissionEntity = this.permissionsRepository.getUserPermissionByUserIdAndPageId(userId, "report.favourite");
        return this.favouriteReportRepository.getFavouriteReportList(userId, permissionEntity.getReadF(), 0, UsedInEnums.ALL.getValue());
    }

    /**
     * All five collaborators are supplied through this constructor and never reassigned
     * afterwards.
     */
    public FavouriteReportFolderService(final IPermissionsRepository permissionsRepository, final IReportSearchRepository reportSearchRepository, final IFavouriteReportService favouriteReportService, final IFavouriteReportRepository favouriteReportRepository, final IFavouriteReportFolderRepository favouriteReportFolderRepository) {
        this.permissionsRepository = permissionsRepository;
        this.reportSearchRepository = reportSearchRepository;
        this.favouriteReportService = favouriteReportService;
        this.favouriteReportRepository = favouriteReportRepository;
        this.favouriteReportFolderRepository = favouriteReportFolderRepository;
    }

}
