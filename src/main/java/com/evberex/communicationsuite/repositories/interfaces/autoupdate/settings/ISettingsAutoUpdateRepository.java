/*
 * Declares the contract for managing auto-updater clients, jobs and sources: lookups by id, add,
 * edit and delete operations, name checks, status updates and import history. Jobs and sources are
 * attached to a client through the clientId parameter that addJob, addSource and getAllJobs take.
 * Most writes receive an AllAutoUpdaterFieldsEntity that carries the submitted fields. Only
 * editJob and validateClientIsRunning declare BadRequestException, so only those two let callers
 * catch it as a checked exception.
 */
package com.evberex.communicationsuite.repositories.interfaces.autoupdate.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterJobsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;
import com.evberex.communicationsuite.models.autoupdate.ImportResultEntity;
import com.evberex.communicationsuite.models.autoupdate.ReadyJobEntity;

import java.util.List;
import java.util.ResourceBundle;

public interface ISettingsAutoUpdateRepository
{
    /**
     * The sort and search strings come from the caller and are narrowed by a client id.
     */
    List<ReadyJobEntity> getAllJobs(String sort, String search, Integer clientId);
    AutoUpdaterClientsEntity  getClientById(Integer clientId);
    void addClient(AllAutoUpdaterFieldsEntity allAutoUpdaterFieldsEntity);
    void editClient(Integer clientId, AllAutoUpdaterFieldsEntity allAutoUpdaterFieldsEntity);
    /**
     * Returns an int from the delete, while deleteSource returns nothing.
     */
    int deleteClient(Integer clientId);
    /**
     * Returns a list even though only one job id is given.
     */
    List<AutoUpdaterJobsEntity> getJobById(Integer jobId);
    int deleteJob(Integer jobId);
    AutoUpdaterSourcesEntity getSourceById(Integer sourceId);
    /**
     * Adds a company id to the plain getSourceById lookup.
     */
    AutoUpdaterSourcesEntity getSourceByIdAndCompany(Integer sourceId, Integer companyId);
    void deleteSource(Integer sourceId);
    /**
     * The excludeId parameter names a record to leave out of the name check.
     */
    boolean doesClientNameExists(String clientName, Integer excludeId);
    void addJob(AllAutoUpdaterFieldsEntity allAutoUpdaterFieldsEntity, Integer clientId);
    boolean doesJobNameExists(String jobName, Integer clientId, Integer excludeId);
    /**
     * Declares BadRequestException. editJobSource is passed as a separate Integer alongside the
     * fields.
     */
    void editJob(Integer jobId, AllAutoUpdaterFieldsEntity allAutoUpdaterFieldsEntity, Integer editJobSource) throws BadRequestException;
    /**
     * Takes a ResourceBundle, so the message of any thrown BadRequestException can come from
     * localized text.
     */
    void validateClientIsRunning(Integer clientId, ResourceBundle messages) throws BadRequestException;
    void updateStatusAndErrorMessageForRunNowStatusJobs(Integer clientId, String message);
    /**
     * Takes a list of property names alongside the fields, as editSource does with
     * authorizedProps.
     */
    void addSource(AllAutoUpdaterFieldsEntity allAutoUpdaterFieldsEntity, Integer clientId, Integer companyId, List<String> validUserProps);
    void editSource(Integer sourceId, AllAutoUpdaterFieldsEntity props, List<String> authorizedProps);
    /**
     * Takes only a list of source ids and no separate position values.
     */
    void sortSources(List<Integer> sourceIds);
    /**
     * Takes no arguments, so the implementation alone chooses which jobs it touches.
     */
    void updateStatusOfDelayedJobs();
    List<ImportResultEntity> getImportHistoryOfSource(Integer sourceId, AllAutoUpdaterFieldsEntity params);
    List<String> getMatchStringsOfGivenJob(Integer jobId);
    Integer getJobIdOfGivenSource(Integer sourceId);
    /**
     * Stores one String per job id, and the next method reads a String back by job id.
     */
    void setAffectedFieldsOfJob(String affectedFields, Integer jobId);
    String getAffectedFieldsOfPersonnel(Integer jobId);
}
