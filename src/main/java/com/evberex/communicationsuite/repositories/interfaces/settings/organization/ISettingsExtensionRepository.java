/*
 * Declares one query that turns an OrganizationExtensionRequest into a list of
 * OrganizationExtensionEntity rows; every filter must travel inside that request, since the method
 * takes no other argument.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.OrganizationExtensionEntity;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;

import java.util.List;

public interface ISettingsExtensionRepository {
    List<OrganizationExtensionEntity> getOrganizationExtension(OrganizationExtensionRequest model);
}
