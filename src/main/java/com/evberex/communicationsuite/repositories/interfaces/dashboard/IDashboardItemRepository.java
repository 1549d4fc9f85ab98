/*
 * Declares data access for dashboard items and their series. It covers reading items, series,
 * values, x-axis labels and alarm count and level maps. It also covers creating, updating and
 * deleting items and series, plus two methods that take a raw SQL request string.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard;

import com.evberex.communicationsuite.models.dashboards.DashboardItem;
import com.evberex.communicationsuite.models.dashboards.DashboardSeries;
import com.evberex.communicationsuite.models.dashboards.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IDashboardItemRepository {
    List<DashboardItem> getItemListArray();
    DashboardItem getItemByID(Integer itemId);
    List<DashboardSeries> getDashboardSeries(Long itemId);
    /**
     * Takes a window from startPointTop to startPointEnd plus type list and data source strings.
     * getDashboardXAxis takes the same window and strings.
     */
    List<Values> getDashboardValues(String defaultAlaseName, int startPointTop, int startPointEnd, String typeList, String dataSource);
    List<String> getDashboardXAxis(Long itemId, int startPointTop, int startPointEnd, String typeList, String dataSource);
    Map<String, Object> getAlarmCount(Long itemId);
    Map<String, Object> getAlarmLevel(Long itemId);
    Boolean createDashboardItem(DashboardItem postData);
    Boolean createDashboardSeries(DashboardSeries dashboardSerial, Long itemId);
    Boolean updateDashboardItem(DashboardItem postData);
    /**
     * This overload also takes the item id and an adapter type.
     */
    Boolean updateDashboardItem(DashboardItem postData, Long itemId, Integer adapterType);
    Boolean updateDashboardSeries(DashboardSeries dashboardSerial);

    /**
     * Returns an untyped list of Object built from the request string and an int start.
     */
    ArrayList<Object> rewriteSQLQuery(String request, int start);
    String checkIfSQLQWorksProperly(String request);
    /**
     * Takes the user id along with the item id.
     */
    Boolean deleteDashboardItem(Long itemId, Integer getUserId);
    Boolean deleteDashboardItemSeriesData(Long itemId);
}
