/*
 * Declares one GSM info lookup that takes an OrganizationGsm filter model and the acting User,
 * returns a keyed map, and may throw BadRequestException.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISettingsGsmInfoService {
    Map<String,Object> getGsmInfo(OrganizationGsm filters, User user) throws BadRequestException;
}
