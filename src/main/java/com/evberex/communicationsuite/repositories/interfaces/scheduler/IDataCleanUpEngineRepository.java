/*
 * Declares a single void, argument-free operation with no return value to inspect.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface IDataCleanUpEngineRepository {
    void cleanData();
}
