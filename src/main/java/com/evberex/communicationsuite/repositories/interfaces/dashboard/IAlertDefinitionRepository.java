/*
 * Declares queries for alert log entries, which can be current, past or per series, plus the
 * series names for an item.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard;

import com.evberex.communicationsuite.models.dashboards.AlertRequest;
import com.evberex.communicationsuite.models.dashboards.Log;
import com.evberex.communicationsuite.models.dashboards.Series;

import java.util.ArrayList;

public interface IAlertDefinitionRepository {
    ArrayList<Log> getAlertLogArray(AlertRequest post);
    ArrayList<Log> getPastAlertLogArray(AlertRequest post);
    /**
     * Takes the whole AlertRequest plus a boxed Integer row count.
     */
    ArrayList<Log> getSeriesAlertLogArray(AlertRequest seriesId, Integer rowCount);
    /**
     * The item id is a String here, unlike the numeric ids elsewhere.
     */
    ArrayList<Series> getSeriesNameList(String itemId);
}
