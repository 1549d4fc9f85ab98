/*
 * Declares a check that returns a list of EngineRunningEntity records, and a boolean lookup keyed
 * by a String.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

import com.evberex.communicationsuite.models.entities.Engine.EngineRunningEntity;

import java.util.List;

public interface IEngineHealthRepository {
    List<EngineRunningEntity> runEngineHealthCheckups();

    boolean isNotified(String key);
}
