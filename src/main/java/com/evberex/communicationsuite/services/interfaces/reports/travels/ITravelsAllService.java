/*
 * Declares the travel-record service for a GSM organization: it adds travels and returns a result
 * map, mails errors, notifies users, lists all travels as a grid, updates and deletes one record
 * or many, and gathers travel info for a logged-in user. Most calls take a calledBy string or
 * declare BadRequestException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.travels;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.Set;

public interface ITravelsAllService {

    Map<String, Object> addTravels(OrganizationGsm organizationGsm) throws BadRequestException;

    void sendTravelsErrorMail(String mailAddress, OrganizationGsm organizationGsm);

    /**
     * Receives the processed user ids as a Set next to the message, a user string and start and
     * end times given as strings.
     */
    void notify(OrganizationGsm organizationGsm, User searchUser, Set<Integer> processedUserIds, String message, String users, String starTime, String endTime);

    GridResponse<ReportModel> getTravelsAll(OrganizationGsm organizationGsm, User loggedUser, String calledBy) throws UnprocessableEntityException;

    void updateTravelRecord(OrganizationGsm organizationGsm, Integer travelRecordId, String updateTravelJSON) throws BadRequestException;

    /**
     * Batch counterpart of updateTravelRecord, taking one JSON string and no separate record id.
     */
    void updateTravelRecords(OrganizationGsm organizationGsm, String updateTravelsJSON) throws BadRequestException;

    void deleteTravelRecord(OrganizationGsm organizationGsm, Integer travelRecordId, String calledBy) throws BadRequestException;

    /**
     * Deletes with no record id, unlike deleteTravelRecord, and both carry the same calledBy
     * string.
     */
    void deleteTravelRecords(OrganizationGsm organizationGsm, String calledBy) throws BadRequestException;

    Map<String, Object> getTravelsInfo(OrganizationGsm organizationGsm, User loggedUser, String calledBy) throws BadRequestException;
}
