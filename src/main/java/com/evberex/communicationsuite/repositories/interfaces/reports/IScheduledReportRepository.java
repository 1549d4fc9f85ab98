/*
 * Declares storage and queries for ScheduledReport records: lookup by Long id, writes through
 * save, insert or update, listing against a CallListReportRequest filter, status changes, deletion
 * and receiver handling. Receiver checking and deletion declare checked exceptions, so callers
 * must handle BadRequestException and UnprocessableEntityException.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

import org.json.JSONObject;

/****************************************************************************
 * Interface for performing CRUD operations on SCHEDULED_REPORT table
 *****************************************************************************/
public interface IScheduledReportRepository {

    ScheduledReport getScheduledReportById(Long id);

    /**
     * Each of save, insert and update returns a long.
     */
    long save(ScheduledReport scheduledReport);

    long insert(ScheduledReport scheduledReport);

    long update(ScheduledReport scheduledReport);

    /**
     * Receivers arrive as a plain Object paired with an Integer user id. Rejection is signalled by
     * the declared BadRequestException rather than a return value.
     */
    void checkReceiver(Object receivers, Integer userId) throws BadRequestException;

    List<ScheduledReport> getScheduledReportList(ScheduledReport scheduledReports, CallListReportRequest callListReportRequest);

    JSONObject getScheduledReportListById(Integer id, Integer userId);

    List<ScheduledFavouriteReportEntity> getRelatedSReports(Integer id);

    void changeStatus(int status, long id);

    /**
     * Takes a list of organization units and a String named dell, and returns one String.
     */
    String getOrganizationUnit(List<Object> organizationUnits, String dell);

    /**
     * Deletion is scoped by an Integer user id and a CallListReportRequest filter, not by a single
     * report id.
     */
    void deleteScheduledReport(Integer userId, CallListReportRequest reportFilter) throws UnprocessableEntityException;

    public void updateScheduledReportStatus(ScheduledReport scheduledReport, Integer value);

    List<SearchResponse> getFavouriteAndScheduledReportsWithFavouriteReportFilterById(Integer userId);

    List<String> getReceiverFilterAsTotalString(String receiver);

}
