/*
 * Declares device operations: deleting by a String id, listing devices as a ReportResponse for the
 * authenticated user, changing device models chosen through a filter, and supplying Excel column
 * formats.
 */
package com.evberex.communicationsuite.services.interfaces.settings.devices;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDeviceService {

    void deleteDevice(String id);

    ReportResponse list(DeviceListReportRequest filter, User authenticatedUser);

    /**
     * The result is a primitive boolean, so it is never null.
     */
    boolean updateDeviceModel(DeviceListReportRequest filter, User authenticatedUser) throws BadRequestException;

    Map<Integer, Integer> getExcelColumnFormat();
}
