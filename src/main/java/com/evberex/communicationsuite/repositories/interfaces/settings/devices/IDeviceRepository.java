/*
 * Declares device lookups by name or id, a filtered listing, a deletion by String id and an
 * update, with listing and update both driven by a DeviceListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings.devices;

import com.evberex.communicationsuite.models.entities.reports.DevicesEntity;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IDeviceRepository {
    void deleteUserById(String userId);

    List<DevicesEntity> list(DeviceListReportRequest request, ResourceBundle bundle);

    DevicesEntity getDeviceByDeviceName(String deviceName);

    /**
     * The return type is a boxed Boolean, and unboxing a null result into a boolean throws
     * NullPointerException.
     */
    Boolean doesDeviceExist(Integer deviceId);

    Integer updateDeviceModel(DeviceListReportRequest device);
}
