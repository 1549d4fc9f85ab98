/*
 * Declares three scheduler calls: one takes a process id and returns an int, and two update
 * records by run id.
 */
package com.evberex.communicationsuite.scheduleds.interfaces;

public interface IScheduler {
    int engineStart(int processId);

    void updateEngineRunTime(int engineId, int runId, String status, long keepAliveSeconds);

    void updateEngineRunning(int runId);
}
