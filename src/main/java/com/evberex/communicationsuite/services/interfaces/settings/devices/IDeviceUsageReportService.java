/*
 * Declares a usage report built from a DeviceListReportRequest filter for a User, alongside an
 * Integer-to-Integer map of Excel column formats.
 */
package com.evberex.communicationsuite.services.interfaces.settings.devices;

import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDeviceUsageReportService {

    ReportResponse listByUsage(DeviceListReportRequest filter, User user);

    Map<Integer, Integer> getExcelColumnFormat();
}
