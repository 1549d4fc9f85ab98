/*
 * Serves the device model list as value/text pairs and lets administrators update a single model.
 * Results of getDevices are cached under "deviceModels" by the Guava24HourCacheManager, and
 * deleteAllDeviceModelsCacheValues clears that cache. updateDevice does not evict it, so cached
 * lists keep their earlier text until the eviction method runs.
 */
package com.evberex.communicationsuite.services.settings.devices;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.DeviceModelEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceModelRepository;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceModelService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * All the methods related to device model is in this class.
 */

@Service
public class DeviceModelService implements IDeviceModelService {

    // /////////////////////////////////////////////////////////////////////////////////
    // Constructor Injections
    // /////////////////////////////////////////////////////////////////////////////////

    private IDeviceModelRepository deviceModelRepository;
    private IPermissionsRepository permissionsRepository;


    // /////////////////////////////////////////////////////////////////////////////////
    // Service Method
    // /////////////////////////////////////////////////////////////////////////////////


    /**
     * @return device models
     */
    @Override
    @Cacheable(value = "deviceModels", cacheManager = "Guava24HourCacheManager", unless = "#result == null")
    public Map<Object, Object> getDevices() {
        // Each model becomes a map with "value" holding its id and "text" holding its name
        // followed by its group in parentheses, e.g. "A (B)"; the whole list is stored under the
        // single key "data".
        ArrayList<Object> deviceModelList = new ArrayList<>();
        Map<Object, Object> result = new HashMap<>();
        List<DeviceModelEntity> deviceModels = this.deviceModelRepository.getDevices();

        for (DeviceModelEntity devices : deviceModels) {
            Map<Object, Object> device = new HashMap<>();
            device.put("value", devices.getId());
            device.put("text", devices.getName() + " (" + devices.getGroup() + ")");
            deviceModelList.add(device);
        }
        result.put("data", deviceModelList);
        return result;
    }

    /**
     * This method updates device model.
     *
     * @param deviceModel device model
     * @param id          identifier
     * @return {@link Boolean}
     * @throws BadRequestException exception
     */
    @Override
    public Boolean updateDevice(DeviceModelEntity deviceModel, String id) throws BadRequestException {
        // The user comes from the current context rather than a parameter, so this method only
        // works where ContextManager has a user set.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Integer writePermission = this.permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "settings.devices.list");

        // Only a write permission at or above the ADMINISTRATOR level on the device list page may
        // update.
        if (writePermission < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            throw new BadRequestException(bundle.getString("Unauthorized_process"));
        }

        // The id from the argument overrides any id in the body, and a non-numeric id is reported
        // as an undefined device.
        try {
            deviceModel.setId(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            throw new BadRequestException(bundle.getString("Device_id_undefined"));
        }

        // The update runs only for an existing model and returns true when at least one row
        // changed, false when none did; an unknown id throws instead.
        if (!Objects.isNull(deviceModel.getId()) && this.deviceModelRepository.isDeviceModelAvailable(deviceModel.getId())) {
            Integer res = this.deviceModelRepository.updateDeviceModel(deviceModel);

            return res > 0;
        }
        throw new BadRequestException(bundle.getString("Device_id_undefined"));
    }

    @Override
    @CacheEvict(value = "deviceModels", allEntries = true, cacheManager = "Guava24HourCacheManager")
    public void deleteAllDeviceModelsCacheValues() {
        return;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // Constructor Injection
    // /////////////////////////////////////////////////////////////////////////////////
    public DeviceModelService(final IDeviceModelRepository deviceModelRepository, final IPermissionsRepository permissionsRepository) {
        // Both repositories are injected by Spring through this constructor.
        this.deviceModelRepository = deviceModelRepository;
        this.permissionsRepository = permissionsRepository;
    }
}
