/*
 * Declares three delete operations keyed by a Long item id, and each returns a boxed Boolean.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard;

public interface IDashboardSeriesRepository {
    Boolean deleteDashboardSerial(Long itemId, Integer getUserId);
    Boolean deleteDashboardSerialData(Long itemId);
    Boolean deleteData(Long itemId);
}
