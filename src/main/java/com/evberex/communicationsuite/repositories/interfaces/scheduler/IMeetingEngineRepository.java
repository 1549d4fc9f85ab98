/*
 * Declares two void, parameterless operations; neither returns anything to the caller.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface IMeetingEngineRepository {
    void runEngine();

    void p2pMPCorrection();
}
