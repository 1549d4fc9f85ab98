/*
 * Declares two operations: building a ReportResponse from a DeviceListReportRequest filter for a
 * given User, and supplying an Integer-to-Integer map of Excel column formats.
 */
package com.evberex.communicationsuite.services.interfaces.settings.devices;

import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDeviceLocationReportService {

    ReportResponse listByLocation(DeviceListReportRequest filter, User user);

    Map<Integer, Integer> getExcelColumnFormat();
}
