/*
 * Declares travel record operations on OrganizationGsm filters: add, list, read, bulk edit, update
 * and delete records. It also covers lookups for users, numbers, countries and notification
 * bodies. Many methods return TravelsReportResponse lists, and many take a pageId alongside the
 * filter.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.travels;

import com.evberex.communicationsuite.models.entities.reports.TravelsReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;

import java.util.List;
import java.util.Map;

public interface ITravelsAllRepository {

    /**
     * Returns a list of integers rather than a single value, and takes the page id together with
     * the travel.
     */
    List<Integer> addTravels(OrganizationGsm travel, Integer pageId);

    List<OrganizationGsm> getDescription(OrganizationGsm organizationGsm);

    List<OrganizationGsm> getNumberByUser(OrganizationGsm organizationGsm);

    List<TravelsReportResponse> getTravelsAll(OrganizationGsm pagedFilter, Integer pageId);

    List<TravelsReportResponse> getTravelRecordInfo(Integer recordId);

    List<TravelsReportResponse> getTravelBulkEditInfo(OrganizationGsm organizationGsm);

    List<TravelsReportResponse> getTravelBulkEditNotify(OrganizationGsm organizationGsm, Integer pageId);

    /**
     * Update and delete address a record through pageId, and neither returns a result.
     */
    void updateTravelRecord(Integer pageId, OrganizationGsm organizationGsm);

    void deleteTravelRecord(Integer pageId);

    List<TravelsReportResponse> getUserByPageIdAndWriteF(Integer id, Integer pageId);

    List<TravelsReportResponse> getUserByPageIdAndWriteForBulk(OrganizationGsm organizationGsm, Integer pageId);

    List<TravelsReportResponse> getUsersWithTravelReportRights();

    List<TravelsReportResponse> getUserByPageIdAndWriteForPost(OrganizationGsm organizationGsm, Integer pageId);

    List<TravelsReportResponse> getNotifyBodyForAddTravel(OrganizationGsm organizationGsm, Integer id);

    /**
     * The boolean flag tells the query whether origin and destination are the same.
     */
    List<TravelsReportResponse> getTravelInfo(OrganizationGsm organizationGsm, Integer pageId, boolean isSameOriginAndDestination);

    List<TravelsReportResponse> getTravelInfoList(OrganizationGsm organizationGsm);

    String getCountryName(Integer cityId);

    /**
     * Returns a string-to-string map instead of a boolean, so validation can report values and not
     * only pass or fail.
     */
    Map<String, String> validateCountryName(String name);

    List<String> getNumberFromEmployeeRecordNumber(String numberInfo);

    List<String> getNumberFromEmployeeRecordNumberWithNumber(String userId, String number);

    /**
     * Returns a single response, unlike the list-returning record lookups above.
     */
    TravelsReportResponse findByIds(Integer number);
}
