/*
 * Declares listing, updating and an availability check for device models, keyed by a
 * DeviceModelEntity or an Integer model id.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.devices;

import com.evberex.communicationsuite.models.entities.DeviceModelEntity;

import java.util.List;

public interface IDeviceModelRepository {
    List<DeviceModelEntity> getDevices();

    Integer updateDeviceModel(DeviceModelEntity deviceModel);

    boolean isDeviceModelAvailable(Integer modelId);
}
