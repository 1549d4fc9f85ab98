/*
 * Declares access to device model data: a map of all models, an update tied to an access code that
 * may throw BadRequestException, and clearing of every cached model value.
 */
package com.evberex.communicationsuite.services.interfaces.settings.devices;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.DeviceModelEntity;

import java.util.Map;

public interface IDeviceModelService {

    /**
     * Get all device models
     */
    Map<Object, Object> getDevices();

    Boolean updateDevice(DeviceModelEntity device, String accessCode) throws BadRequestException;

    /**
     * Deletes all cached device model values
     *
     */
    void deleteAllDeviceModelsCacheValues();
}
