/*
 * Declares log list and count queries, plus inserts and string lookups keyed by page id.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.StarlingReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IReportLogsRepository {

    public List<ReportLogs> getLogList(ReportLogsReportRequest apiRequest, ResourceBundle messageSite);

    public CountsOfReports getCount(ReportLogsReportRequest apiRequest);

    /**
     * Both insert methods return a boolean outcome; the Starling variant takes a whole list in one
     * call.
     */
    boolean insertPageLog(ReportLogs pageLog);

    boolean insertStarlingLogs(List<StarlingReportLogs> starlingLogs);

    /**
     * These are string lookups keyed by page id; getUrlIdInfo takes a page parameter string, the
     * same type this method returns.
     */
    String getPageParameters(Integer pageId);

    String getUrlIdInfo(String parameter, String pageParameter);

    String getResponse(Integer pageId);

}
