/*
 * Declares one method that returns license information as a keyed map for a given string key.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import java.util.Map;

public interface ILicenceInfoService {
    Map<String,Object> getLicenseInfo (String key);
}
