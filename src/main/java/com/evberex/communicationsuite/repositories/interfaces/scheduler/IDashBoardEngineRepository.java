/*
 * Declares one parameterless void operation, so any result shows only through side effects.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface IDashBoardEngineRepository {
    void runEngine();
}
