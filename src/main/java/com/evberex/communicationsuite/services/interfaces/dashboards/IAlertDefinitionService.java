/*
 * Declares four alert lookups that each take an AlertRequest: one returns a SeriesList, and three
 * return a LogList, the last narrowed by an extra Integer id.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import com.evberex.communicationsuite.models.dashboards.AlertRequest;
import com.evberex.communicationsuite.models.dashboards.LogList;
import com.evberex.communicationsuite.models.dashboards.SeriesList;

public interface IAlertDefinitionService {
    SeriesList getSeriesList(AlertRequest alertRequest);
    LogList getAlertLogList(AlertRequest alertRequest);
    LogList getPastAlertLogList(AlertRequest alertRequest);
    LogList getSeriesLogList(AlertRequest alertRequest,Integer id);
}
