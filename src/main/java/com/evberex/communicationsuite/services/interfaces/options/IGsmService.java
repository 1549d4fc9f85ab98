/*
 * Declares building a string-keyed map of GSM data from an OrganizationGsm and a referenced
 * organization User, with BadRequestException as a possible outcome.
 */
package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IGsmService {
    public Map<String, Object> getOrganizationGsm(OrganizationGsm organizationGsm, User refOrganization) throws BadRequestException;
}
