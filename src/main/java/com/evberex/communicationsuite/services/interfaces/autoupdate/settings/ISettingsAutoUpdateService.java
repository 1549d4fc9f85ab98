/*
 * Declares the settings operations for auto-update clients, jobs and sources: lookups by Integer
 * id, adding, editing and deleting each kind, paged job listing and source parameter and import
 * history queries. Every add and edit takes the shared AllAutoUpdaterFieldsEntity, with edits also
 * taking the target id.
 */
package com.evberex.communicationsuite.services.interfaces.autoupdate.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterJobsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterSourcesEntity;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.util.MultiValueMap;

public interface ISettingsAutoUpdateService {

    /**
     * Filters are passed as strings and page_num picks the page; the result comes back as a
     * generic map.
     */
    Map<String,Object> getJobList(String status,String clientId,Integer page_num) throws Exception;

    AutoUpdaterClientsEntity getClientById(Integer id) throws BadRequestException;

    void addClient(AllAutoUpdaterFieldsEntity newClient) throws Exception;

    void editClient(Integer id,AllAutoUpdaterFieldsEntity newClient) throws Exception;

    void deleteClient(Integer id) throws UnprocessableEntityException;

    AutoUpdaterJobsEntity getJobById(Integer id) throws BadRequestException;

    void deleteJob(Integer id) throws UnprocessableEntityException;

    AutoUpdaterSourcesEntity getSourceById(Integer id)  throws BadRequestException;

    /**
     * Unlike deleteClient and deleteJob, this declares no checked exception.
     */
    void deleteSource(Integer id);

    void addJob(AllAutoUpdaterFieldsEntity newJob) throws Exception;

    void editJob(Integer id,AllAutoUpdaterFieldsEntity editedJob) throws Exception;

    void addSource(AllAutoUpdaterFieldsEntity newSource) throws Exception;

    void editSource(Integer id,AllAutoUpdaterFieldsEntity editedSource) throws Exception;

    /**
     * Two overloads: this one reads its input from a form and may throw BadRequestException or
     * UnprocessableEntityException, while the no-argument version declares no checked exceptions.
     */
    JSONObject getSourceParameterList(MultiValueMap<String, String> form) throws BadRequestException, UnprocessableEntityException;

    JSONObject getSourceParameterList();

    /**
     * History is selected by sourceId, with further criteria carried in the same all-fields entity
     * that the add and edit methods use.
     */
    Map<String,Object> getImportHistoryOfGivenSource(Integer sourceId,AllAutoUpdaterFieldsEntity params);

}
