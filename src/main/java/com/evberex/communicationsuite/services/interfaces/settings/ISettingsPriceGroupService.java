/*
 * Declares one price group listing for a user id and page number, returning named lists of row
 * maps.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import java.util.List;
import java.util.Map;

public interface ISettingsPriceGroupService {
    Map<String, List<Map<String,Object>>> getPriceGroups(Integer userId, Integer page);
}
