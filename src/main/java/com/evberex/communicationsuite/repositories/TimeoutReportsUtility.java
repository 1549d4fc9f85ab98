/*
 * Runs report queries on a background thread pool and waits with an optional time limit, read from
 * settings on each call. A timeout becomes ReportTimeoutException, and other failures become
 * RuntimeException. isNoTimeoutEnabled decides from a request whether the limit is skipped.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.exceptions.ReportTimeoutException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.stereotype.Component;

@Component
public class TimeoutReportsUtility {

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private IPropertiesRepository propertiesRepository;

    /**
     * With noTimeout the caller blocks until the task ends. Otherwise the wait is capped, and on
     * expiry the task is cancelled with interruption before the exception is thrown. A task
     * failure is rethrown with the task's own exception as its cause.
     */
    public <T> T runWithTimeout(Callable<T> task, boolean noTimeout) {
        int timeout = propertiesRepository.getReportTimeoutSeconds();
        Future<T> future = executorService.submit(task);
        try {
            return noTimeout ? future.get() : future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new ReportTimeoutException(
                    String.format("Report query timed out after %d seconds", timeout), e
            );
        } catch (ExecutionException e) {
            throw new RuntimeException("Error during report query execution", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Report execution interrupted", e);
        }
    }

    public Boolean isNoTimeoutEnabled(CallListReportNuxtRequest request) {
        // Export requests always run without a limit, as do requests with noTimeOut set to 1.
        return (request.getNoTimeOut() != null && request.getNoTimeOut() == 1) || request.getExportDefinition() != null;
    }

    /**
     * After this the pool rejects new tasks, so later runWithTimeout calls fail.
     */
    public void shutdown() {
        executorService.shutdownNow();
    }

    public TimeoutReportsUtility(IPropertiesRepository propertiesRepository) {
        this.propertiesRepository = propertiesRepository;
    }

}
