/*
 * Returns the organization extension data for a page after checking the caller's permissions on
 * that page. The request must carry a page id, and the caller's read and write permission levels
 * for that page are then looked up. Only the administrator, company and site levels are accepted.
 * On success, the repository result is wrapped under the "data" key.
 */
package com.evberex.communicationsuite.services.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsExtensionRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsExtensionService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class SettingsExtensionService implements ISettingsExtensionService {

    private IPermissionsRepository permissionsRepository;
    private ISettingsExtensionRepository settingsExtensionRepository;


    @Override
    public Map<String, Object> getOrganizationExtension(OrganizationExtensionRequest organizationExtensionRequest, User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> response = new HashMap<>();
        Integer userId = user.getUserId();

        // The page id is checked first because both permission lookups are keyed on it; a null id
        // fails with the localized "Invalid_pageID" message.
        if (Objects.isNull(organizationExtensionRequest.getPageId())) {
            throw new BadRequestException(bundle.getString("Invalid_pageID"));
        }


        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(userId, organizationExtensionRequest.getPageId());
        Integer read = permissionsRepository.findReadPermissionByUserIdAndPageId(userId, organizationExtensionRequest.getPageId());

        // Because of the else-if, the read check still runs when the write check passes. A request
        // with pwrite 1 therefore needs both levels to be administrator, company or site. A null
        // or other pwrite skips only the write check.
        if (Objects.nonNull(organizationExtensionRequest.getPwrite()) && organizationExtensionRequest.getPwrite() == 1 &&
                (!write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) && !write.equals(PermissionTypeEnums.COMPANY.getValue()) && !write.equals(PermissionTypeEnums.SITE.getValue()))) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        } else if ((!read.equals(PermissionTypeEnums.ADMINISTRATOR.getValue()) && !read.equals(PermissionTypeEnums.COMPANY.getValue()) && !read.equals(PermissionTypeEnums.SITE.getValue()))) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        }


        response.put("data", settingsExtensionRepository.getOrganizationExtension(organizationExtensionRequest));
        return response;
    }

    /**
     * Both repositories arrive through this single constructor and are never reassigned.
     */
    public SettingsExtensionService(final IPermissionsRepository permissionsRepository, final ISettingsExtensionRepository settingsExtensionRepository) {
        this.permissionsRepository = permissionsRepository;
        this.settingsExtensionRepository = settingsExtensionRepository;
    }


}
