/*
 * Declares one lookup returning the PriceGroups for an Integer app id and area id.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.PriceGroups;

import java.util.List;

public interface ISettingsPriceGroupRepository {
    List<PriceGroups> getPriceGroupsByArea(Integer appId, Integer areaId);
}
