/*
 * Declares reading, listing and saving of executive summaries. Two readers take a summary id and a
 * token and return different response types, the V5 one a Nuxt response, and both declare
 * UnprocessableEntityException. getReportSummary takes only the id and returns the entity. Listing
 * filters by request, start and end dates given as strings, and a status number.
 */
package com.evberex.communicationsuite.services.interfaces.reports.executive;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummary;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponseNuxt;

import java.util.List;

public interface IExecutiveSummaryService {
    ExecutiveSummaryResponse getReportExecutive(Long execId, String token) throws UnprocessableEntityException;
    List<ExecutiveSummary> getReportSummaryList(CallListReportRequest requestData, String startDate, String endDate, Integer numStatus);
    void insert(ExecutiveSummary fReport) throws BadRequestException;
    /**
     * Unlike insert, update also receives an insertedBy string; both declare BadRequestException.
     */
    void update(ExecutiveSummary fReport, String insertedBy) throws BadRequestException;
    ExecutiveSummary getReportSummary(Long execId);
    ExecutiveSummaryResponseNuxt getReportExecutiveV5(Long execId, String token)
            throws UnprocessableEntityException;
}
