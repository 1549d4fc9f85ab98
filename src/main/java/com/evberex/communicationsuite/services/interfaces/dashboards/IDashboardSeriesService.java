/*
 * Declares three deletions that each report their outcome as a map of string keys to Boolean
 * flags.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import java.util.Map;

public interface IDashboardSeriesService {
Map<String, Boolean> deleteItemSerial(Integer dashboardId,Long serialId);
Map<String, Boolean> deleteLastMonthData(Long itemId);
Map<String, Boolean> deleteData(Long itemId);
}
