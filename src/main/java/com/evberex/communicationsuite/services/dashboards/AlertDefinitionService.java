/*
 * Fetches alert logs and series names from the alert definition repository and shapes them for
 * dashboard tables. The three log queries differ only in the repository call and the isCurrent
 * flag they pass to setAlertListResult. Current alerts get a list-icon link, while past and series
 * alerts get their reset time normalised. Every log also gets a text level derived from its
 * numeric alert degree.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.evberex.communicationsuite.enums.Alerts;
import com.evberex.communicationsuite.models.dashboards.AlertRequest;
import com.evberex.communicationsuite.models.dashboards.Log;
import com.evberex.communicationsuite.models.dashboards.LogList;
import com.evberex.communicationsuite.models.dashboards.Series;
import com.evberex.communicationsuite.models.dashboards.SeriesList;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IAlertDefinitionRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.IAlertDefinitionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class AlertDefinitionService implements IAlertDefinitionService {

    private IAlertDefinitionRepository alertDefinitionRepository;

    @Override
    public LogList getAlertLogList(AlertRequest log) {
        ArrayList<Log> logs = alertDefinitionRepository.getAlertLogArray(log);

        return setAlertListResult(logs, true);
    }

    @Override
    public LogList getPastAlertLogList(AlertRequest log) {
        ArrayList<Log> logs = alertDefinitionRepository.getPastAlertLogArray(log);

        return setAlertListResult(logs, false);
    }

    @Override
    public LogList getSeriesLogList(AlertRequest log, Integer seriesId) {
        ArrayList<Log> logs = alertDefinitionRepository.getSeriesAlertLogArray(log, seriesId);

        return setAlertListResult(logs, false);
    }

    @Override
    public SeriesList getSeriesList(AlertRequest request) {
        SeriesList seriesList = new SeriesList();
        ArrayList<Series> seriesArrayList = alertDefinitionRepository.getSeriesNameList(request.getSeriesFilter());

        seriesList.setSeries(seriesArrayList);

        return seriesList;
    }

    /**
     * Changes the given Log objects in place and returns them in a LogList whose logList and data
     * refer to the same list.
     */
    protected LogList setAlertListResult(ArrayList<Log> logs, boolean isCurrent) {
        ArrayList<Log> logsOut = new ArrayList<>();
        LogList logListOut = new LogList();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (Log log : logs) {
            // The level text is resolved for every log; a degree that matches no level leaves the
            // level null.
            String level = getAlertLevelString(log.getAlertDegree());

            log.setAlertLevel(level);
            if (!isCurrent) {
                log.setIsColored(log.getIsColored());
                try {
                    // "-" marks a missing reset time and is passed through unchanged. Other values
                    // are parsed and reformatted with the same pattern, so any text after the
                    // seconds is dropped. A null reset time throws inside the try and, like a
                    // parse failure, is only printed, leaving the value as it was.
                    if (!log.getResetTime().equals("-")) {
                        Date date2 = simpleDateFormat.parse(log.getResetTime());
                        log.setResetTime(simpleDateFormat.format(date2));
                    } else {
                        log.setResetTime("-");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isCurrent) {
                // The icon is raw HTML markup placed into the table cell.
                log.setIcon("<a href=\"#\"><i class='fa fa-list'></i></a>");
            }
            logsOut.add(log);
        }

        logListOut.setLogList(logs);
        logListOut.setData(logListOut.getLogList());

        return logListOut;
    }

    /**
     * Compares against enum ordinals, so the mapping depends on the declaration order of Alerts.
     * The Integer is unboxed for the comparison, so a null degree throws, and any other unmatched
     * value returns null.
     */
    private String getAlertLevelString(Integer alertLevel) {
        if (alertLevel == Alerts.EMERGENCY.ordinal()) {
            return "EMERGENCY";
        } else if (alertLevel == Alerts.ALERT.ordinal()) {
            return "ALERT";
        } else if (alertLevel == Alerts.CRITICAL.ordinal()) {
            return "CRITICAL";
        } else if (alertLevel == Alerts.ERROR.ordinal()) {
            return "ERROR";
        } else if (alertLevel == Alerts.WARNING.ordinal()) {
            return "WARNING";
        }

        return null;
    }

    public AlertDefinitionService(final IAlertDefinitionRepository alertDefinitionRepository) {
        this.alertDefinitionRepository = alertDefinitionRepository;
    }

}
