/*
 * Lists the price groups for an area and country code as simple id/name maps under a single "data"
 * key, in the same response shape the port-group list uses.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.models.settings.PriceGroups;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPriceGroupRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPriceGroupService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettingsPriceGroupService implements ISettingsPriceGroupService {
    private ISettingsPriceGroupRepository settingsPriceGroupRepository;

    @Override
    public Map<String, List<Map<String,Object>>> getPriceGroups(Integer area, Integer country) {
        Map<String, List<Map<String,Object>>> response = new HashMap<>();
        List<Map<String,Object>> data = new ArrayList<>();
        // Both filters go to the repository unchanged, including nulls.
        List< PriceGroups > priceGroupsList = settingsPriceGroupRepository.getPriceGroupsByArea(area, country);
        // Rows keep the repository's order, and an empty result still returns "data" with an empty
        // list.
        for (PriceGroups priceGroup: priceGroupsList) {
            Map<String,Object> entity = new HashMap<>();
            entity.put("id",priceGroup.getPriceGroupId());
            entity.put("name", priceGroup.getPriceGroupName());
            data.add(entity);
        }
        response.put("data",data);
        return response;
    }

    /**
     * Spring injects the only collaborator through this constructor.
     */
    public SettingsPriceGroupService(final ISettingsPriceGroupRepository settingsPriceGroupRepository) {
        this.settingsPriceGroupRepository = settingsPriceGroupRepository;
    }
}
