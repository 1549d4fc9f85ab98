/*
 * Declares two void, parameterless operations; their signatures share no inputs or outputs.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface IMaintenanceEngineRepository {
    void runMaintenanceJobs();

    void markDuplicateEntriesCompleted();
}
