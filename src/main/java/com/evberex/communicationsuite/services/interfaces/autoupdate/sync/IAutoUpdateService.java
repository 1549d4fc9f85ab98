/*
 * Declares the calls made for a named auto-update client: fetching its jobs, recording last-seen,
 * job status, errors and version info, and an import lock.
 */
package com.evberex.communicationsuite.services.interfaces.autoupdate.sync;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;

import java.util.Map;

import org.springframework.util.MultiValueMap;

public interface IAutoUpdateService {

    Map<Object, Object> getJobList(String client);

    void updateClientLastSeen(String client);

    void setStatusOfJob(Integer jobId, MultiValueMap<String, String> form, String msg) throws UnprocessableEntityException;

    void registerErroneousJob(String jobBatch, String source, String exceptionMsg, Integer clientId);

    void addUpdaterVersionInfo(String updaterVersion, String clientIp, String clientVersion);

    /**
     * The boolean reports whether the acquire succeeded; releaseImportLock is its counterpart.
     */
    boolean tryAcquireImportLock();

    void releaseImportLock();

    boolean isNotReadyToReceive(Integer clientId);

}
