/*
 * Declares one void, parameterless operation with nothing returned.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface IUserBossSyncRepository {
    void run();
}
