/*
 * Declares a single lookup that returns an extension's organization properties as a String-keyed
 * map. The lookup is driven by an OrganizationExtensionRequest and the requesting User.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISettingsExtensionService {
    /*Get an extension object with organization properties by extension number*/
    Map<String, Object> getOrganizationExtension(OrganizationExtensionRequest filter, User user) throws BadRequestException;
}
