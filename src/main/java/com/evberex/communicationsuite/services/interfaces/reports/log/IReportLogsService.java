/*
 * Declares the general report-log service: it fetches logs as a ReportResponse, records one page
 * log or a batch of Starling logs, and resolves a link URL into a URL id, a parameter map and a
 * JSON response.
 */
package com.evberex.communicationsuite.services.interfaces.reports.log;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.StarlingReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IReportLogsService {

    ReportResponse getReportLogs(ReportLogsReportRequest reportLogsReportRequest) throws BadRequestException, UnprocessableEntityException;

    /**
     * Reports whether storing the page log worked as a boolean and declares no checked exception,
     * while the batch insert below can throw BadRequestException.
     */
    boolean insertPageLog(ReportLogs reportLogs);

    boolean insertStarlingLogs(List<StarlingReportLogs> starlingReportLogs) throws BadRequestException;

    /**
     * Resolves the URL id from request headers together with the link URL; the two methods below
     * take only the link URL.
     */
    String getUrlIdInfo(Map<String, String> headers, String linkUrl);

    Map<String, Object> getParameters(String linkUrl);

    JSONObject getResponse(String linkUrl);
}
