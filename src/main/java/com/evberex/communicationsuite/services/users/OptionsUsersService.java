/*
 * Lists, creates and renames user types under the "settings.personnel.users.list" permission page.
 * The current user comes from the request context, and error texts come from that user's locale
 * bundle. Create and update share one authorisation gate that combines the write level with the
 * set of companies the user is authorised for. After the gate come the duplicate-name and
 * blank-name checks. Update also refuses types whose view type is 0.
 */
package com.evberex.communicationsuite.services.users;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IOptionsUsersRepository;
import com.evberex.communicationsuite.services.interfaces.users.IOptionsUsersService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class OptionsUsersService implements IOptionsUsersService {

    private IOptionsUsersRepository optionsUsersRepository;

    private IPermissionsRepository permissionsRepository;
    private ISettingsCompanyRepository settingsCompanyRepository;

    /**
     * Option User list , \n
     * params : List , page_id, site_id, user_count \n
     *
     * @param pageId
     * @param siteId
     * @param usercount
     */
    @Override
    public Map<String, List<UserTypeEntity>> findAll(String pageId, Integer siteId, Integer usercount) {
        // The returned map holds a single key, "data".
        Map<String, List<UserTypeEntity>> result = new HashMap<>();
        List<UserTypeEntity> findAll;
        User user = ContextManager.get().getUser();
        // The permission is read for the users-list page regardless of the pageId argument. It
        // only affects the lookup when no siteId is given.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.users.list");
        // With a siteId, types are fetched for that site alone, and neither the permission nor
        // usercount is used.
        if (Objects.isNull(siteId))
            findAll = optionsUsersRepository.findAll(permissionEntity, usercount);
        else
            findAll = optionsUsersRepository.findAllWithSiteId(siteId);

        result.put("data", findAll);

        return result;
    }

    /**
     * Method for add user type
     *
     * @param userType
     * @throws UnprocessableEntityException basic
     */
    @Override
    public void addUser(UserTypeEntity userType) throws Exception, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.users.list");
        // The caller is rejected for any of three reasons: a write level below 5; the COMPANY
        // level while the target company is not among the user's authorised companies; or the
        // COMPANY level while the target company id is 0. Comparing the Integer with the ordinal
        // unboxes it, so a null write permission throws NullPointerException.
        if (
                        (writePermission == PermissionTypeEnums.COMPANY.ordinal()
                                        && !settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId()).contains(userType.getCompanyId()))
                        || writePermission < 5 ||
                                        (writePermission == PermissionTypeEnums.COMPANY.ordinal() && userType.getCompanyId().equals(0))) {
            throw new AuthorizedException(messages.getString("Unauthorized"));
        }

        // Duplicates are checked by company id and type name before the blank-name check. A
        // whitespace-only name is therefore first looked up as a name.
        Boolean doesUserExist = optionsUsersRepository.doesUserExists(userType.getCompanyId(), userType.getTypeName());
        if (Boolean.TRUE.equals(doesUserExist)) {
            throw new UnprocessableEntityException(messages.getString("Invalid_usertype"));
        }

        // Trimming catches whitespace-only names such as "  ". A null name throws
        // NullPointerException here.
        if (!StringUtils.hasLength(userType.getTypeName().trim())) {
            throw new UnprocessableEntityException(messages.getString("Invalid_usertype"));
        }

        optionsUsersRepository.addUser(userType);
    }

    /**
     * Method for update user
     *
     * @param userType
     */
    @Override
    public void updateUser(UserTypeEntity userType) throws Exception, UnprocessableEntityException {
        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer writePermission = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.users.list");

        if (
                        (writePermission == PermissionTypeEnums.COMPANY.ordinal()
                                        && !settingsCompanyRepository.getUserAuthorizedCompanies(user.getUserId()).contains(userType.getCompanyId()))
                        || writePermission < 5 ||
                                        (writePermission == PermissionTypeEnums.COMPANY.ordinal() && userType.getCompanyId().equals(0))) {
            throw new AuthorizedException(messages.getString("Unauthorized"));
        }

        // A view type of 0 marks a type that cannot be edited, and this check runs before any name
        // validation.
        if (optionsUsersRepository.getViewType(userType.getId()).equals(0)) {
            throw new UnprocessableEntityException(messages.getString("Unchangeable_usertype"));
        }

        // The duplicate check leaves out the type's own id, so saving an unchanged name does not
        // count as a conflict.
        Boolean doesUserExist = optionsUsersRepository.doesUserExistsExceptGivenId(userType);
        if (Boolean.TRUE.equals(doesUserExist)) {
            throw new UnprocessableEntityException(messages.getString("already_exist_user_type"));
        }

        if (!StringUtils.hasLength(userType.getTypeName().trim())) {
            throw new UnprocessableEntityException(messages.getString("Invalid_usertype"));
        }

        optionsUsersRepository.updateUsers(userType);

    }

    /**
     * Constructor
     *  @param optionsUsersRepository
     * @param permissionsRepository
     * @param settingsCompanyRepository
     */
    public OptionsUsersService(final IOptionsUsersRepository optionsUsersRepository, final IPermissionsRepository permissionsRepository, final ISettingsCompanyRepository settingsCompanyRepository) {
        this.optionsUsersRepository = optionsUsersRepository;
        this.permissionsRepository = permissionsRepository;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }

}
