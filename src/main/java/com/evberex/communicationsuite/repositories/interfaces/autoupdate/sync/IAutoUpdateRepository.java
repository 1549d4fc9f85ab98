/*
 * Declares the calls used when an auto-update client syncs. They record last seen, resolve a
 * client id from its name, fetch and reschedule ready jobs, and write job status, duration, error
 * text and version changes. Some methods are keyed by client name and others by numeric client id,
 * and getClientIdByName links the two.
 */
package com.evberex.communicationsuite.repositories.interfaces.autoupdate.sync;

import com.evberex.communicationsuite.models.autoupdate.ImportResultEntity;
import com.evberex.communicationsuite.models.autoupdate.ReadyJobEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;

import java.util.List;

public interface IAutoUpdateRepository {
    
    void updateLastSeen(Integer id);
    Integer getClientIdByName(String clientName);
    /**
     * Takes the ids of the ready jobs as a list so that all of them can be rescheduled in one
     * call.
     */
    void updateNextRunsOfReadyJobs(List<Integer> readyJobsId);
    boolean isBatchUpdateRunning();
    boolean areOtherClientsRunning(Integer clientId);
    List<ReadyJobEntity> getReadyJobs(Integer clientId);
    String getValidCompaniesOfClient(String clientName);
    void updateClientJobErrorMessagesAnsStatus(String clientName);
    List<String> getRecipients(List<Integer> groups);
    List<UserEntity> getRecipientsForMail(List<Integer> groups);
    /**
     * Applies one status to a batch of job ids. setNextRunWhileExecuting is a boxed Boolean, so it
     * can carry null as well as true and false.
     */
    void updateStatusOfJob(List<Integer> jobIds, int status, Boolean setNextRunWhileExecuting, String output);
    boolean doesSendInfoMail(String clientName);
    void setErrorMessage(Integer clientId, Integer jobId, String errorMessage);
    void setDurationOfJob(Integer jobId, Long duration);
    /**
     * Unlike the settings repository's method of the same name, this one takes only the source id
     * and no filter fields.
     */
    List<ImportResultEntity> getImportHistoryOfSource(Integer sourceId);
    String getNewWebIp();
    void alterVersion(String clientName, String oldVersion, String newVersion);
    Integer getJobNotificationType(Integer clientId);
}
