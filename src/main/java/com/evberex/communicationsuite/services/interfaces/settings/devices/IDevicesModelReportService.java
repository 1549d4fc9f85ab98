/*
 * Declares listByModel, which builds a ReportResponse from a DeviceListReportRequest filter for a
 * User, plus an Integer-to-Integer map of Excel column formats.
 */
package com.evberex.communicationsuite.services.interfaces.settings.devices;

import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDevicesModelReportService {


    ReportResponse listByModel(DeviceListReportRequest filter, User user);

    Map<Integer, Integer> getExcelColumnFormat();

}
